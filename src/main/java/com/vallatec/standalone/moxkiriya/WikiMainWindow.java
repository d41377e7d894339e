package com.vallatec.standalone.moxkiriya;

import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The main window of a party: its layout with a WikiMainWindowController, opened on MainPage.
 */
public class WikiMainWindow {

	/**
	 * What the start does when the window has closed.
	 */
	public enum CloseType {
		/** the program ends */
		EXIT,
		/** the window opens again on the party then selected */
		RESTART
	}

	private Stage stage_;

	private WikiMainWindowController controller_;

	public WikiMainWindow(Stage stage, ResourceBundle resourceBundle, WikiEngine wikiEngine) throws Exception {
		stage_ = stage;
		controller_ = new WikiMainWindowController();
		// initialize builds the preview window with the stage, so the stage goes in before loading.
		controller_.setStage(stage);
		FXMLLoader loader = new FXMLLoader(WikiMainWindow.class.getResource("WikiMainWindow.fxml"), resourceBundle);
		// setController must be called before load.
		loader.setController(controller_);
		Parent root = loader.load();
		// The engine is given only after load, so initialize runs without it.
		controller_.setWikiEngine(wikiEngine);
		// The page map is set before the content loads, so the window opens on MainPage.
		wikiEngine.setPageDataMap("MainPage");
		controller_.loadWikiContent();
		stage.setTitle(resourceBundle.getString("key.MainWindow.Title") + " - " + SettingManager.getInstance().getSelectedParty());
		stage.setScene(new Scene(root));
	}

	public WikiMainWindowController getController() {
		return controller_;
	}

	/**
	 * Shows the window until it closes.
	 */
	public CloseType showAndWait() {
		stage_.showAndWait();
		// The close type the controller holds when the stage closed.
		return controller_.getCloseType();
	}
}
