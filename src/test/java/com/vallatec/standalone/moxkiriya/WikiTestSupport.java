package com.vallatec.standalone.moxkiriya;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * One temporary home for the whole test run, and its parties made as the settings dialog makes them.
 */
public class WikiTestSupport {
	private static File home_;

	/**
	 * Made once per JVM. user.home is pointed here so that the settings of every test class stay
	 * out of the real home.
	 */
	public static synchronized File home() throws Exception {
		if (home_ == null) {
			home_ = Files.createTempDirectory("wikihome").toFile();
			System.setProperty("user.home", home_.getAbsolutePath());
			System.setProperty("jackrabbit.jndi.enabled", "true");
		}
		return home_;
	}

	/**
	 * Makes the local party when it is new, selects it and opens its repository with the start's
	 * own code.
	 */
	public static synchronized WikiEngine openParty(String partyName) throws Exception {
		SettingManager settingMgr = selectParty(partyName);
		// A party with no wikiroot is new. An existing one is reopened with its pages.
		if (settingMgr.get(SettingManager.SETTINGSKEY_WIKIROOT) == null) {
			String root = new File(home(), partyName).getAbsolutePath();
			settingMgr.put(SettingManager.SETINGKEY_MOXKIRIYAROOT, root);
			settingMgr.put(SettingManager.SETTINGSKEY_WIKIROOT, root + "/wikiroot");
			settingMgr.put(SettingManager.SETINGKEY_CLUSTER, "false");
			new File(root + "/wikiroot").mkdirs();
			settingMgr.save();
		}
		return WikiMain.openWikiEngine();
	}

	public static SettingManager selectParty(String partyName) throws Exception {
		home();
		SettingManager settingMgr = SettingManager.getInstance();
		settingMgr.putParty(partyName, true);
		settingMgr.setSelectedParty(partyName);
		return settingMgr;
	}

	public static void startToolkit() {
		try {
			// startup throws IllegalStateException when another test class has already started the
			// toolkit.
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started
		}
		// Without this, hiding the last window would end the toolkit for the tests that follow.
		Platform.setImplicitExit(false);
	}

	/** Starts work on the FX thread without waiting, for work that waits on a dialog. */
	public static <T> CompletableFuture<T> later(Callable<T> work) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				// Errors such as failed assertions also reach the future, so the waiting thread
				// sees them.
				result.complete(work.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result;
	}

	/** Runs work on the FX thread and waits for its result. */
	public static <T> T fx(Callable<T> work) throws Exception {
		// Must not be called on the FX thread. The work would queue behind its own caller and wait
		// out the 60 s.
		return later(work).get(60, TimeUnit.SECONDS);
	}
}
