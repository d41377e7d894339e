/*
 * Opens the add-category form from its FXML layout; showDialog just defers to the base class and
 * returns its close type unchanged.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import java.util.ResourceBundle;

import javafx.stage.Stage;

public class AddCategoryDialog extends DialogBase{
	
	@Override
	protected String getFXML() {
		return "AddCategoryDialog.fxml";
	}

	@Override
	protected DialogController getController() {
		return loader_.getController();
	}

	@Override
	public CloseType showDialog(Stage stage, ResourceBundle resource) throws Exception {
		return super.showDialog(stage, resource);
	}
}
