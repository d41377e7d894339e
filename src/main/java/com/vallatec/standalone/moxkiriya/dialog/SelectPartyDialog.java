/*
 * Shows the party selection dialog from SelectPartyDialog.fxml, passes the parent stage to the
 * loaded controller, and takes the dialog's result from that controller's close type. showDialog
 * wraps the base dialog and records the selected party before the dialog opens, so that any close
 * other than OK can put it back.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import com.vallatec.standalone.moxkiriya.SettingManager;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.stage.Stage;

public class SelectPartyDialog extends DialogBase {

	@Override
	protected String getFXML() {
		return "SelectPartyDialog.fxml";
	}

	@Override
	protected DialogController getController() {
		SelectPartyDialogController controller = loader_.getController();
		controller.setStage(parentStage_);
		return controller;
	}

	@Override
	protected CloseType getCloseType() {
		return controller_.getCloseType();
	}

	/**
	 * Closed without OK, the party selected when it opened is selected again, even after a new party's dialog selected that one.
	 */
	@Override
	public CloseType showDialog(Stage stage, ResourceBundle resource) throws Exception {
		SettingManager settingMgr = SettingManager.getInstance();
		String selectedParty = settingMgr.getSelectedParty();
		CloseType closeType = super.showDialog(stage, resource);
		// Objects.equals accepts a null recorded party, and the setter runs only when the
		// selection actually changed.
		if (closeType != CloseType.OK && !Objects.equals(selectedParty, settingMgr.getSelectedParty())) {
			settingMgr.setSelectedParty(selectedParty);
		}
		return closeType;
	}
}
