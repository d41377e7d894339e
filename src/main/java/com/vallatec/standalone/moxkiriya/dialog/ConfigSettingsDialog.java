package com.vallatec.standalone.moxkiriya.dialog;

import com.vallatec.standalone.moxkiriya.SettingManager;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.stage.Stage;

/**
 * The settings of a new party (name null or empty), made by its controller, or of the named party, kept here on OK.
 */
public class ConfigSettingsDialog extends DialogBase {
	private String partyName_;
	/**
	 * Stays CANCEL unless OK is clicked.
	 */
	private CloseType closeType_ = CloseType.CANCEL;

	public ConfigSettingsDialog(String partyName) {
		partyName_ = partyName;
	}

	@Override
	protected String getFXML() {
		return "ConfigSettingsDialog.fxml";
	}

	@Override
	protected DialogController getController() {
		ConfigSettingsDialogController controller = loader_.<ConfigSettingsDialogController>getController();
		// scene_ is already on its stage, since DialogBase sets the scene before it calls this.
		controller.setWindow(scene_.getWindow());
		controller.setPartyName(partyName_);
		// OK closes the window itself; only its click makes the close type OK.
		scene_.lookup("#buttonOK").addEventHandler(ActionEvent.ACTION, event -> closeType_ = CloseType.OK);
		((Button)scene_.lookup("#buttonCancel")).setOnAction(event -> scene_.getWindow().hide());
		return controller;
	}

	@Override
	protected CloseType getCloseType() {
		return closeType_;
	}

	@Override
	public CloseType showDialog(Stage stage, ResourceBundle resource) throws Exception {
		CloseType closeType = super.showDialog(stage, resource);
		// A new party (null or empty name) is not saved here; its controller makes it.
		if (closeType == CloseType.OK && partyName_ != null && !partyName_.isEmpty()) {
			ConfigSettingsDialogController controller = (ConfigSettingsDialogController)controller_;
			SettingManager settingMgr = SettingManager.getInstance();
			String path = settingMgr.get(SettingManager.SETTINGSKEY_MOXKIRIYA_USER_DIR);
			// The settings are saved under the name now in the dialog. The party config is saved
			// after putParty, so it holds that entry.
			settingMgr.saveSettingConfig(path, controller.getPartyName(), controller.getSettingsTable());
			settingMgr.putParty(controller.getPartyName(), controller.getDefaultPartyCheckValue());
			settingMgr.savePartyConfig(path);
		}
		return closeType;
	}
}
