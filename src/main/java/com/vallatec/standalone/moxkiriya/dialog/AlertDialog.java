/*
 * Shows a modal alert: the message type picks both the text from the resource bundle and the
 * dialog type, and the dialog type picks the icon and whether Cancel is offered.
 */
package com.vallatec.standalone.moxkiriya.dialog;

/**
 * A message from the bundle beside the icon of its type; only ConfirmEditCancel offers Cancel.
 */
public class AlertDialog extends DialogBase {
	public enum DialogType {
		Error,
		Alert,
		Info,
		Confirm
	}

	public enum MessageType {
		/**
		 * Each message is tied to one dialog type; only Confirm makes the Cancel button visible.
		 */
		SuccessImport(DialogType.Info),
		FailureImport(DialogType.Error),
		SuccessExport(DialogType.Info),
		FailureExport(DialogType.Error),
		AlertTitleEmpty(DialogType.Alert),
		ConfirmEditCancel(DialogType.Confirm);

		private final DialogType dialogType_;

		MessageType(DialogType dialogType) {
			dialogType_ = dialogType;
		}
	}

	private MessageType messageType_;

	public AlertDialog(MessageType messageType) {
		messageType_ = messageType;
	}

	@Override
	protected String getFXML() {
		return "AlertDialog.fxml";
	}

	@Override
	protected DialogController getController() {
		// The loader has already loaded the layout here, because DialogBase.showDialog calls this
		// after load.
		AlertDialogController controller = loader_.<AlertDialogController>getController();
		// The key is built from the enum name; for example, FailureImport reads
		// "key.AlertDialog.Message.FailureImport".
		String message = loader_.getResources().getString("key.AlertDialog.Message." + messageType_);
		controller.setMessage(messageType_.dialogType_, message);
		return controller;
	}
}
