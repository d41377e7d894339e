package com.vallatec.standalone.moxkiriya.dialog;

public class SelectPartyDialog extends DialogBase {

	@Override
	protected String getFXML() {
		return "SelectPartyDialog.fxml";
	}

	@Override
	protected DialogController getController() {
		SelectPartyDialogController controller = (SelectPartyDialogController)loader_.getController();
		controller.setStage(parentStage_);
		return controller;
	}

	@Override
	protected CloseType getCloseType() {
		return controller_.getCloseType();
	}
}
