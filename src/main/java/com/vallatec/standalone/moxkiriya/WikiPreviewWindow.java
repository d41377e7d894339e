package com.vallatec.standalone.moxkiriya;

import java.util.ResourceBundle;

import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * A second window that renders the text being edited in the main window.
 */
public class WikiPreviewWindow {

	private Stage stage_;

	private WebView webView_ = new WebView();

	private WikiMainWindowController mainWindowController_;

	private WikiRepository wikiRepository_;

	public WikiPreviewWindow(Stage owner, ResourceBundle resourceBundle) {
		stage_ = new Stage();
		// An owned stage stays in front of the main window.
		stage_.initOwner(owner);
		stage_.setTitle(resourceBundle.getString("key.PreviewWindow.Title"));
		stage_.setScene(new Scene(webView_, 800.0d, 600.0d));
	}

	public void setMainWindowController(WikiMainWindowController mainWindowController) {
		mainWindowController_ = mainWindowController;
	}

	public void setWikiRepository(WikiRepository wikiRepository) {
		wikiRepository_ = wikiRepository;
	}

	/**
	 * Renders the editor's latest text through an engine whose page map holds that page alone.
	 */
	public void show() throws Exception {
		// A new engine each time, so the preview neither adds to the main engine's history nor
		// changes the page it shows.
		WikiEngine wikiEngine = new WikiEngine();
		wikiEngine.setWikiRepository(wikiRepository_);
		wikiEngine.setPageDataMap(mainWindowController_.getLatestContents());
		webView_.getEngine().loadContent(wikiEngine.parse());
		stage_.show();
		// Brings the window up when it is already shown behind others.
		stage_.toFront();
	}

	public void hide() {
		stage_.hide();
	}
}
