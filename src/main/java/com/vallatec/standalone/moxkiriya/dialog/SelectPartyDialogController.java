/*
 * Lists every party sorted by name, with the current selected party chosen. OK and Edit stay
 * disabled until a party is chosen. New and Edit open ConfigSettingsDialog, and on its OK the list
 * is built again. OK stores the chosen party as the selected party before it closes the dialog.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import com.vallatec.standalone.moxkiriya.SettingManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/**
 * Lists the parties; OK makes the chosen one the selected party. Parties' settings open from here.
 */
public class SelectPartyDialogController extends DialogControllerBase {
	@FXML
	private ListView<String> listViewParty;
	@FXML
	private Button buttonEditParty;
	@FXML
	private Button buttonOK;

	/**
	 * This is the owner of the settings dialog, set through setStage; while it is unset, that
	 * dialog opens with no owner.
	 */
	private Stage stage_;
	private DialogBase.CloseType closeType_ = DialogBase.CloseType.CANCEL;

	@Override
	public void initialize(URL url, ResourceBundle resource) {
		super.initialize(url, resource);
		// One binding drives both buttons, so they become enabled together as soon as a row is
		// chosen.
		BooleanBinding noneChosen = listViewParty.getSelectionModel().selectedItemProperty().isNull();
		buttonOK.disableProperty().bind(noneChosen);
		buttonEditParty.disableProperty().bind(noneChosen);
		buildListView(SettingManager.getInstance().getSelectedParty());
	}

	public void setStage(Stage stage) {
		stage_ = stage;
	}

	@Override
	public DialogBase.CloseType getCloseType() {
		return closeType_;
	}

	private void buildListView(String partyName) {
		ArrayList<String> partyList = SettingManager.getInstance().getPartyList();
		Collections.sort(partyList);
		listViewParty.getItems().setAll(partyList);
		// The index is looked up after sorting, so it points at the row as shown. The result is -1
		// when the party is not in the list.
		listViewParty.getSelectionModel().select(partyList.indexOf(partyName));
	}

	@FXML
	void onActionButtonNewParty(ActionEvent event) {
		showConfigSettingsDialog(null);
	}

	@FXML
	void onActionButtonEditParty(ActionEvent event) {
		showConfigSettingsDialog(listViewParty.getSelectionModel().getSelectedItem());
	}

	/**
	 * On OK the list is rebuilt with the party of the dialog chosen; a new party is the one
	 * its dialog made the selected party.
	 */
	private void showConfigSettingsDialog(String partyName) {
		try {
			if (new ConfigSettingsDialog(partyName).showDialog(stage_, resource_) == DialogBase.CloseType.OK) {
				// After a new party the chosen row is the selected party from the settings; after
				// an edit it is the edited name.
				buildListView((partyName == null) ? SettingManager.getInstance().getSelectedParty() : partyName);
			}
		} catch (Exception e) {
			// A failure is only printed, and the list stays as it was.
			e.printStackTrace();
		}
	}

	@FXML
	void onActionButtonOK(ActionEvent event) {
		try {
			// If setSelectedParty throws, the close type stays CANCEL and the window stays open.
			SettingManager.getInstance().setSelectedParty(listViewParty.getSelectionModel().getSelectedItem());
			closeType_ = DialogBase.CloseType.OK;
			((Node)event.getSource()).getScene().getWindow().hide();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	void onActionButtonCancel(ActionEvent event) {
		((Node)event.getSource()).getScene().getWindow().hide();
	}
}
