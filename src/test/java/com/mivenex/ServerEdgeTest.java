package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpBg;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.LockTest;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.UtilsFile;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import carserver.CarServer;

/** The config update at start, and the command channel's error paths. */
@RunWith(RobolectricTestRunner.class)
public class ServerEdgeTest {
	@After
	public void tearDown() {
		// Clearing the stored config version makes the next test start from the shipped config.
		TestSupport.stopServer();
		UtilsVar.setCfgVer("");
	}

	// Offers the shipped file as version 1.0.1's, with another login title.
	static void offer(CarServer srv, String name) throws Exception {
		// Only the exact line "login.title\tLog in" changes; everything else is offered as
		// shipped.
		try (InputStream in = MyApplication.getInstance().getAssets().open(name)) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Version 1.0.1's files are served under the 1.0.0 folder's 1.0.1 subfolder.
			srv.putFile("/app/istartcar/cfg/1.0.0/1.0.1/" + name, text.replace("login.title\tLog in", "login.title\tWelcome"));
		}
	}

	static TextView title(String text) {
		return PayTest.find(ConfigActivity.topActivity().getWindow().getDecorView(), text);
	}

	@Test
	public void newerConfigRunsTheNextStartOnceFetchedWhole() throws Exception {
		CarServer srv = TestSupport.startServer();
		// The infojson in the 1.0.0 folder names the newer version.
		srv.putFile("/app/istartcar/cfg/1.0.0/infojson", "1.0.1");
		// Every shipped xml and lang file is offered except this one, so version 1.0.1 is
		// incomplete.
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
		// Lets the app finish with the failed fetch before the restart.
		Thread.sleep(500);
		LockTest.restart();
		assertEquals("0.0.0", UtilsVar.cfgVer());
		assertNotNull(title("Log in"));

		// whole, it is taken, and the next start runs on it
		offer(srv, missing);
		// The first restart fetches the now whole version; the second one runs on it.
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

		// With the server down, the lock command finds no server.
		TestSupport.stopServer();
		TestSupport.tap("lock");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("No server could be reached.")));

		// A server that takes the request and never answers: the read times out.
		Server._timeout = 500;
		// Takes port 3050 after the server has stopped; it accepts connections but never writes.
		try (ServerSocket silent = new ServerSocket(3050, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			// The accepted socket stays referenced, so the connection stays open and the app's
			// read waits.
			Socket[] held = new Socket[1];
			new Thread(() -> {
				try {
					held[0] = silent.accept();
				} catch (Exception e) {
					// closed
				}
			}).start();
			// Gives the accepting thread time to start before the tap.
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

	@Test
	public void anUnresolvableServerNameFallsBackToTheNextAddress() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		String domain = Server._domain;
		// A .invalid name never resolves, so login has to use the next address.
		Server._domain = "carserver.invalid";
		try {
			TestSupport.tap("demo");
			assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		} finally {
			Server._domain = domain;
		}
	}

	// Writes a reply in two parts, cut inside the first character of text, as the network may.
	static void split(OutputStream os, byte[] head, String body, String text) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(head);
		all.write(body.getBytes(StandardCharsets.UTF_8));
		byte[] b = all.toByteArray();
		// The cut falls one byte into text. For "深", which is 3 bytes in UTF-8, the first part
		// ends after its first byte.
		int cut = head.length + body.substring(0, body.indexOf(text)).getBytes(StandardCharsets.UTF_8).length + 1;
		os.write(b, 0, cut);
		os.flush();
		// The pause makes the reader see the reply as two reads.
		Thread.sleep(300);
		os.write(b, cut, b.length - cut);
		os.flush();
	}

	@Test
	public void statusAndBackgroundChannelsCountAndDecodeBytes() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		TestSupport.stopServer(); // its status answers would overwrite the car's address
		// Port 0 takes any free port; the 5 s accept timeout fails the test instead of hanging it.
		try (ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			ss.setSoTimeout(5000);

			// A background request's answer with an address in Chinese.
			CmdRequest req = new CmdRequest();
			// Points the request at this socket instead of the car server.
			req._domain = "127.0.0.1";
			req._port = ss.getLocalPort();
			req._timeout = 5000;
			req._req = "{}";
			ConnTcpBg.putRequest(req);
			String addr = "深圳市南山区";
			String body = "{\"sys_head\":{\"ret\":\"000000\"},\"body\":{\"tid\":\"T0001\",\"lloc\":{\"addr\":\"" + addr + "\"}}}";
			try (Socket s = ss.accept()) {
				// The answer is an 8-digit decimal byte length, then the UTF-8 body. Each Chinese
				// character counts 3, so a 100-byte body gets "00000100".
				split(s.getOutputStream(), String.format("%08d", body.getBytes(StandardCharsets.UTF_8).length)
						.getBytes(StandardCharsets.US_ASCII), body, addr);
				// The address matches only if the reader joins the bytes before decoding them.
				assertTrue(TestSupport.waitFor(() -> addr.equals(UtilsField.curdev().get("lloc.addr"))));
			}

			// The status channel: its request counted in bytes, a pushed status in Chinese; once
			// closed it does not connect again.
			ConnTcpStatus st = new ConnTcpStatus();
			CmdRequest sub = new CmdRequest();
			sub._domain = "127.0.0.1";
			sub._port = ss.getLocalPort();
			sub._req = "{\"uid\":\"" + UtilsField.uid() + "\",\"ssk\":\"" + UtilsField.ssk() + "\",\"tid\":\"T0001\",\"name\":\"我的车\"}";
			st.putRequest(sub);
			String addr2 = "广州市天河区";
			String push = "{\"tid\":\"T0001\",\"lloc\":{\"addr\":\"" + addr2 + "\"}}";
			try (Socket s = ss.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				in.readFully(new byte[2]); // '$', version 2
				// A 2-byte big-endian length of the text, counted in bytes.
				byte[] text = new byte[in.readUnsignedShort()];
				in.readFully(new byte[9]); // uid, 0x02
				in.readFully(text);
				// The length counts bytes, so the Chinese name must arrive whole.
				assertEquals(sub._req, new String(text, StandardCharsets.UTF_8));
				int n = push.getBytes(StandardCharsets.UTF_8).length;
				// A status frame is '$', 2, then the byte length as a high and a low byte.
				split(s.getOutputStream(), new byte[]{'$', 2, (byte) (n >> 8), (byte) n}, push, addr2);
				assertTrue(TestSupport.waitFor(() -> addr2.equals(UtilsField.curdev().get("lloc.addr"))));
				st.close();
				// 1.5 s without a connection shows the channel stayed closed.
				ss.setSoTimeout(1500);
				try (Socket again = ss.accept()) {
					fail("the closed status channel connected again");
				} catch (SocketTimeoutException e) {
					// closed for good
				}
			}
		}
	}
}
