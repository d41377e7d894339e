/*
 * Fills in the alert layout from a dialog type and a message, and records which button closed the
 * window.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import com.vallatec.standalone.moxkiriya.ResourceManager;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * Shows an alert's icon and text; the close type is the button clicked, CANCEL when closed otherwise.
 */
public class AlertDialogController extends DialogControllerBase {
	@FXML
	private ImageView imageViewIcon;
	@FXML
	private Label labelMessage;
	@FXML
	private Button buttonCancel;

	/**
	 * The value starts as CANCEL, so closing with Cancel or from the window frame reports CANCEL.
	 */
	private DialogBase.CloseType closeType_ = DialogBase.CloseType.CANCEL;

	public void setMessage(AlertDialog.DialogType dialogType, String message) {
		imageViewIcon.setImage(ResourceManager.IconTable.get(dialogType));
		labelMessage.setText(message);
		boolean isConfirm = (dialogType == AlertDialog.DialogType.Confirm);
		buttonCancel.setVisible(isConfirm);
		// When Cancel is hidden it is also left out of the layout, so it takes up no space beside
		// OK.
		buttonCancel.setManaged(isConfirm);
	}

	@Override
	public DialogBase.CloseType getCloseType() {
		return closeType_;
	}

	@FXML
	void onActionButtonOK(ActionEvent event) {
		// OK is the only way to get OK as the close type; it is set before the window is hidden
		// and showAndWait returns.
		closeType_ = DialogBase.CloseType.OK;
		((Node)event.getSource()).getScene().getWindow().hide();
	}

	@FXML
	void onActionButtonCancel(ActionEvent event) {
		((Node)event.getSource()).getScene().getWindow().hide();
	}
}
