package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.LockTest;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.UtilsFile;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import carserver.CarServer;

/** J17 the config update at start, and the command channel's error paths. */
@RunWith(RobolectricTestRunner.class)
public class ServerEdgeTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
		UtilsVar.setCfgVer("");
	}

	// Offers the shipped file as version 1.0.1's, with another login title.
	static void offer(CarServer srv, String name) throws Exception {
		try (InputStream in = MyApplication.getInstance().getAssets().open(name)) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			srv.putFile("/app/istartcar/cfg/1.0.0/1.0.1/" + name, text.replace("login.title\tLog in", "login.title\tWelcome"));
		}
	}

	static TextView title(String text) {
		return PayTest.find(ConfigActivity.topActivity().getWindow().getDecorView(), text);
	}

	@Test
	public void newerConfigRunsTheNextStartOnceFetchedWhole() throws Exception {
		CarServer srv = TestSupport.startServer();
		srv.putFile("/app/istartcar/cfg/1.0.0/infojson", "1.0.1");
		String missing = "istartcar/xml/widget_data.xml";
		for (String dir : new String[]{"istartcar/xml", "istartcar/lang"})
			for (String f : MyApplication.getInstance().getAssets().list(dir))
				if (!(dir + "/" + f).equals(missing))
					offer(srv, dir + "/" + f);
		TestSupport.loggedOut();
		DbUtil.getInstance().clear(); // opened again in this test's app folder
		TestSupport.launch();
		// a version with a file missing changes nothing
		assertTrue(TestSupport.waitFor(() -> srv.httpRequests().contains("/app/istartcar/cfg/1.0.0/1.0.1/" + missing)));
		Thread.sleep(500);
		LockTest.restart();
		assertEquals("0.0.0", UtilsVar.cfgVer());
		assertNotNull(title("Log in"));

		// whole, it is taken, and the next start runs on it
		offer(srv, missing);
		LockTest.restart();
		assertTrue(TestSupport.waitFor(() -> UtilsVar.cfgVer().equals("1.0.1")));
		LockTest.restart();
		assertNotNull(title("Welcome"));
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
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

	@Test
	public void anEmptyStoredConfigLoadsAsAnEmptyObject() {
		SpUtil.getInstance().setConfig("");
		assertEquals("{}", UtilsFile.load("nosuch", "none.cfg"));
	}
}
