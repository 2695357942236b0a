package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Server;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;

import carserver.CarServer;

/** J17 the config update at start, and the command channel's error paths. */
@RunWith(RobolectricTestRunner.class)
public class ServerEdgeTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void newerConfigOnTheServerIsStored() throws Exception {
		CarServer srv = TestSupport.startServer();
		String dir = "/app/istartcar/cfg/1.0.0/";
		srv.putFile(dir + "infojson", "1.0.1");
		for (String f : new String[]{"application", "actions", "widget_en", "dict_en", "string_en"})
			srv.putFile(dir + "1.0.1/" + f + ".xml", "<config><item key=\"" + f + "\" value=\"1\"/></config>");
		TestSupport.loggedOut();
		TestSupport.launch();
		assertEquals("1.0.0", Distribute.getAppVersion());
		assertTrue(TestSupport.waitFor(() -> UtilsVar.cfgVer().equals("1.0.1")));
		assertTrue(DbUtil.getInstance().getString("sys_cfg.widget_en1.0.1.xml").contains("widget_en"));
	}

	@Test
	public void unreachableAndSilentServersGiveTheirErrors() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));

		TestSupport.stopServer();
		TestSupport.tap("lock");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("No server could be reached.")));

		// A server that takes the request and never answers: the read times out.
		Server._timeout = 500;
		try (ServerSocket silent = new ServerSocket(3050, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			Socket[] held = new Socket[1];
			new Thread(() -> {
				try {
					held[0] = silent.accept();
				} catch (Exception e) {
					// closed
				}
			}).start();
			Thread.sleep(1000);
			TestSupport.tap("unlock");
			assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("The server did not answer in time.")));
		}
	}
}
