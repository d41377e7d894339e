/*
 * Ties the about box to its FXML layout and hands back the controller the loader created from that
 * layout.
 */
package com.vallatec.standalone.moxkiriya.dialog;

public class AboutMoxkiriyaDialog extends DialogBase{
	
	@Override
	protected String getFXML() {
		return "AboutMoxkiriyaDialog.fxml";
	}

	@Override
	protected DialogController getController() throws Exception{
		return loader_.<AboutMoxkiriyaDialogController>getController();
	}

}
