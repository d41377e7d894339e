package com.vallatec.standalone.moxkiriya;

import com.vallatec.standalone.moxkiriya.dialog.DialogBase;
import com.vallatec.standalone.moxkiriya.dialog.SelectPartyDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The start of the program.
 */
public class WikiMain extends Application {
	/** The files of a party that the start puts in place from the defaults shipped with the program. */
	static final String[] DEFAULT_FILES = {
		"templateHtmlHead.txt", "fixedstylesheet.css", "defaultstylesheet.css", "user.css",
		WikiRepository.REPOSITORY_LOCAL_FILENAME, WikiRepository.REPOSITORY_CUSTER_FILENAME
	};

	/**
	 * Opens the selected party's repository, built with its MainPage, in a new WikiEngine.
	 */
	static WikiEngine openWikiEngine() throws Exception {
		// The repository files are among the defaults, so they are put in place before the
		// repository opens.
		copyDefaultFiles();
		// The wiki root of the selected party.
		WikiRepository wikiRepository = new WikiRepository(new File(SettingManager.getInstance().get(SettingManager.SETTINGSKEY_WIKIROOT)));
		PageData mainPage = new PageData();
		mainPage.setNamespace(WikiRepository.PROPERTY_MAIN);
		mainPage.setTitle("MainPage");
		mainPage.setContent("Welcome to the wiki.");
		wikiRepository.buildWikiRepository(mainPage);
		WikiEngine wikiEngine = new WikiEngine();
		wikiEngine.setWikiRepository(wikiRepository);
		return wikiEngine;
	}

	/**
	 * Copies each default file of the selected party into place when it is missing.
	 */
	static void copyDefaultFiles() throws Exception {
		SettingManager settingMgr = SettingManager.getInstance();
		for (String filename : DEFAULT_FILES) {
			File file = new File(settingMgr.getAbsolutePath(filename));
			if (!file.exists()) {
				// A new party's folder may not exist yet.
				file.getParentFile().mkdirs();
				// The path is relative to WikiMain's package.
				try (InputStream in = WikiMain.class.getResourceAsStream("resources/default/" + filename)) {
					Files.copy(in, file.toPath());
				}
			}
		}
	}

	/**
	 * Asks for a party when none is selected, then shows the main window on the selected party
	 * for as long as it closes with RESTART.
	 */
	@Override
	public void start(Stage stage) throws Exception {
		// On RESTART no window shows between one main window and the next, and the runtime must
		// not end in that gap.
		Platform.setImplicitExit(false);
		ResourceBundle resourceBundle = ResourceBundle.getBundle("com.vallatec.standalone.moxkiriya.resources.messages");
		String party = SettingManager.getInstance().getSelectedParty();
		// A party is asked for only when none is selected; anything but OK ends the program.
		if (((party == null) || party.isEmpty())
				&& (new SelectPartyDialog().showDialog(null, resourceBundle) != DialogBase.CloseType.OK)) {
			Platform.exit();
			return;
		}
		WikiMainWindow.CloseType closeType;
		do {
			WikiEngine wikiEngine = openWikiEngine();
			// A stage of its own: the primary stage cannot wait in showAndWait.
			closeType = new WikiMainWindow(new Stage(), resourceBundle, wikiEngine).showAndWait();
			// The session is closed before the loop opens the repository of the next party.
			wikiEngine.getWikiRepository().closeSession();
		} while (closeType == WikiMainWindow.CloseType.RESTART);
		Platform.exit();
	}

	public static void main(String[] args) {
		// Set before launch, so it is in place before any repository opens.
		System.setProperty("jackrabbit.jndi.enabled", "true");
		launch(args);
		// Ends the repository's threads too; its shutdown hook closes it.
		System.exit(0);
	}
}
