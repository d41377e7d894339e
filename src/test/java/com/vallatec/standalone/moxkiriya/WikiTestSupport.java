package com.vallatec.standalone.moxkiriya;

import java.io.File;
import java.nio.file.Files;

/**
 * One temporary home for the whole test run, and its parties made as the settings dialog makes them.
 */
public class WikiTestSupport {
	private static File home_;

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
}
