/*
 * Checks that two wiki engines set up as cluster parties on one Derby network server see each
 * other's work. The test starts the server on a free port and waits until it answers pings. It
 * then opens two parties that point at the server and saves a page through the first. It polls the
 * second, refreshing its session each time, until the page appears, and does the same again for a
 * later edit. The polling loops bound the wait, because the change need not be visible to the
 * second engine at once.
 */
package com.vallatec.standalone.moxkiriya;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.Test;

class WikiClusterTest {

	/**
	 * A cluster party, made as the settings dialog makes it, on the database server at the port.
	 */
	private static WikiEngine openClusterParty(String partyName, int port) throws Exception {
		// The party is selected and its settings are saved before openWikiEngine, which takes no
		// arguments, is called.
		SettingManager settingMgr = WikiTestSupport.selectParty(partyName);
		String root = new File(WikiTestSupport.home(), partyName).getAbsolutePath();
		settingMgr.put(SettingManager.SETINGKEY_MOXKIRIYAROOT, root);
		settingMgr.put(SettingManager.SETTINGSKEY_WIKIROOT, root + "/wikiroot");
		settingMgr.put(SettingManager.SETINGKEY_CLUSTER, "true");
		settingMgr.put(SettingManager.SETINGKEY_DBSERVER_URL, "localhost");
		settingMgr.put(SettingManager.SETINGKEY_DBSERVER_PORT, String.valueOf(port));
		settingMgr.put(SettingManager.SETINGKEY_JDBC_DRIVER, "org.apache.derby.jdbc.ClientDriver");
		new File(root + "/wikiroot").mkdirs();
		settingMgr.save();
		return WikiMain.openWikiEngine();
	}

	@Test
	void twoProgramsOnOneServerSeeEachOthersPages() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, and the socket is closed at once so
		// Derby can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Derby keeps its databases under derby.system.home, so this is set before the server
		// starts and the databases land in the test's temporary home.
		System.setProperty("derby.system.home", new File(WikiTestSupport.home(), "derby").getAbsolutePath());
		NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), port);
		server.start(new PrintWriter(System.out));
		// start can return before the server listens, so the ping is retried 200 ms apart; the
		// 52nd failed ping, after about 10 seconds of waiting, rethrows its error.
		for (int tries = 0; ; tries++) {
			try {
				server.ping();
				break;
			} catch (Exception e) {
				if (tries > 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}

		WikiEngine first = openClusterParty("clusterfirst", port);
		WikiEngine second = openClusterParty("clustersecond", port);
		PageData pageData = new PageData();
		pageData.setNamespace("Main");
		pageData.setTitle("Shared");
		pageData.setContent("saved by the first program");
		first.checkin(pageData);

		int found = 0;
		// Up to 100 polls 200 ms apart, about 20 seconds, and the loop stops as soon as the title
		// query finds the page.
		for (int tries = 0; found == 0 && tries < 100; tries++) {
			Thread.sleep(200);
			second.refreshSession();
			found = second.queryPageTitle("Shared").size();
		}
		assertEquals(1, found);
		assertEquals(1, second.queryPageTitle("MainPage").size(), "the second program found the wiki already built");

		// The second engine is pointed at the page now, so each parse in the loop below renders
		// Shared after its session is refreshed.
		second.setPageDataMap("Shared");
		first.setPageDataMap("Shared");
		// The first engine checks the page out before editing it, because a JCR versionable node
		// must be checked out before a new checkin.
		first.checkout();
		pageData = first.getPageDataMap().values().iterator().next();
		pageData.setContent("edited by the first program");
		first.checkin(pageData);
		String shown = "";
		for (int tries = 0; !shown.contains("edited by the first program") && tries < 100; tries++) {
			Thread.sleep(200);
			second.refreshSession();
			shown = second.parse();
		}
		assertTrue(shown.contains("edited by the first program"), "Reload shows the other program's save");
	}
}
