/*
 * Controller for the about box: its only action, the OK button, hides whatever window holds the
 * clicked button.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;

public class AboutMoxkiriyaDialogController extends DialogControllerBase {

	@FXML
	private Button buttonOK;

	@FXML
	void onActionButtonOK(ActionEvent event){
		
		((Node)event.getSource()).getScene().getWindow().hide();
		
	}
	
}
