package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The key protocols' frames and the replies they read, per family, with frames made here. */
@RunWith(RobolectricTestRunner.class)
public class BleProtocolTest {
	static final String BTKEY = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
	TreeNode keys = new TreeNode();

	@Before
	public void setUp() {
		UtilsField.clear();
		TreeNode d = UtilsField.devices().node("T1");
		d.set("tid", "T1");
		d.set("btkey", BTKEY);
		UtilsField.updateSelDev("T1");
	}

	static TreeNode lloc() {
		return UtilsField.curdev().node("lloc");
	}

	static String ascii(String hex) {
		return new String(Hex.hexStringToBytes(hex), StandardCharsets.ISO_8859_1);
	}

	static String hex(String ascii) {
		return Hex.bytesToHex(ascii.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String aes(int mode, String keyHex, String hex) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(Hex.hexStringToBytes(keyHex), "AES"));
		return Hex.bytesToHex(c.doFinal(Hex.hexStringToBytes(hex))).toUpperCase();
	}

	// CRC-16/XMODEM (poly 1021, init 0) as the C0AA frames carry it.
	static String crc(String hex) {
		int crc = 0;
		for (byte b : Hex.hexStringToBytes(hex)) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
		}
		return String.format("%04X", crc);
	}

	static int sum(String hex) {
		int s = 0;
		for (byte b : Hex.hexStringToBytes(hex))
			s += b & 0xFF;
		return s % 256;
	}

	// "(t,seq,d)" frames of one data byte answer a pending command and set the state: lock 02
	// (TQ03), acc 06 (TQ031), trunk 10 (TQ09).
	@Test
	public void asciiStatusByte() {
		BleTQ03 tq03 = new BleTQ03();
		tq03._req = new CmdRequest();
		tq03.onRecvice(tq03.getCmd("\u0002", "\u0000", true));
		assertNull(tq03._req);
		assertEquals("1", lloc().get("lockst"));
		BleTQ031 tq031 = new BleTQ031();
		tq031._req = new CmdRequest();
		tq031.onRecvice(tq031.getCmd("\u0006", "\u0001", true));
		assertEquals("1", lloc().get("acc"));
		BleTQ09 tq09 = new BleTQ09();
		tq09._req = new CmdRequest();
		tq09.onRecvice(tq09.getCmd("\u0010", "\u0001", true));
		assertEquals("1", lloc().get("trunk"));
	}

	// A connected TQ09 key is valid only once it answers the PIN.
	@Test
	public void tq09LogsInWithThePin() {
		BleTQ09 tq = new BleTQ09();
		tq.setConnect(true);
		assertFalse(tq.isValid());
		tq.onRecvice(hex("(1,001,1)"));
		assertTrue(tq.isValid());
	}

	// FF12 frames, AES under the btkey: the key's 31 logs in, status 69 sets the state; the
	// remote and phone commands carry their slot.
	@Test
	public void aod02Frames() throws Exception {
		BleAod02 aod = new BleAod02();
		BleAod02.btmode = BleAod02.MODE_GET_RAND;
		aod.onRecvice(aod.getCmd("31", "", true));
		assertTrue(aod.isValid());
		aod.onRecvice(aod.getCmd("69", "00" + "112233" + "44" + "55" + "0C" + "28" + "32" + "0001E240", true));
		TreeNode l = lloc();
		assertEquals("1122335544000000", l.get("vst"));
		assertEquals("12", l.get("volt"));
		assertEquals("123456", l.get("mileage"));

		keys.set("idx", "3");
		keys.set("pname", "ab");
		keys.set("paswd", "1234");
		assertEquals("0103", aes(Cipher.DECRYPT_MODE, BTKEY, aod.getCmd("303331", keys).substring(6, 38)).substring(4, 8));
		assertEquals("0203", aes(Cipher.DECRYPT_MODE, BTKEY, aod.getCmd("303332", keys).substring(6, 38)).substring(4, 8));
		assertEquals("0400", aes(Cipher.DECRYPT_MODE, BTKEY, aod.getCmd("303334", keys).substring(6, 38)).substring(4, 8));
	}

	// The YH01 key's polled status frame sets the state with no request pending.
	@Test
	public void yh01PolledStatus() {
		BleYH01 yh = new BleYH01();
		yh.onRecvice("28" + "0000000000" + "000000" + "29");
		assertEquals("1", lloc().get("eng"));
	}

	// A host frame with a length past the limit is skipped and the next frame is read.
	@Test
	public void yzgl1SkipsABadLength() {
		BleYZGL1 yz = new BleYZGL1();
		yz.onDataRecvice("2130");
		yz.onDataRecvice(yz.getCmd("21", "8422", false));
		assertEquals("1", lloc().get("lockst"));
		assertEquals("1", lloc().get("eng"));
	}

	// Connecting the YZ03 key sets no readings of its own.
	@Test
	public void yz03ConnectSetsNoReadings() {
		new BleYZ03().setConnect(true);
		assertEquals("", lloc().get("temp"));
		assertEquals("", lloc().get("airclean"));
	}

	// A YZ03 register read waits for its answer past the next tick.
	@Test
	public void yz03SwapWaitsForItsAnswer() {
		BleYZ03 yz = new BleYZ03();
		yz.btmode = BleYZ03.MODE_VALID;
		CmdRequest req = new CmdRequest();
		req._trcd = "303420";
		req._keys.set("addr", "0010");
		req._keys.set("operator", "0");
		BluetoothControl._state = android.bluetooth.BluetoothProfile.STATE_CONNECTED;
		try {
			yz.sendCmd(req);
			yz.checkThread();
			assertEquals(req, yz._req);
		} finally {
			BluetoothControl._state = android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
		}
	}

	@Test
	public void protocolFollowsTheDeviceType() {
		UtilsField.curdev().set("dtype", "TQ03");
		assertTrue(BLESend.cmd() instanceof BleTQ03);
		UtilsField.curdev().set("dtype", "AT06");
		assertTrue(BLESend.cmd() instanceof BleAT06);
		UtilsField.curdev().set("dtype", "ZZ99");	// no such protocol: the shipped default
		UtilsApp.gsAppCfg().set("application.btble.OF.dtype", "TQ09");
		assertTrue(BLESend.cmd() instanceof BleTQ09);
	}

	// "(cmd,seq,data)": PIN from the key's digits, control codes, login answer, status 39.
	@Test
	public void asciiFamily() {
		BleTQ07 tq = new BleTQ07();
		BleTQ07.getkey();
		assertTrue(ascii(tq.cmdValid(BleTQ07._paswd)).matches("\\(1,\\d{3},123456\\)"));
		UtilsField.curdev().set("btkey", "AB7C");
		BleTQ07.getkey();
		assertEquals("712121", BleTQ07._paswd);
		assertTrue(ascii(tq.getCmd("303110", keys)).matches("\\(3,\\d{3},5\\)"));
		assertTrue(ascii(tq.getCmd("303115", keys)).matches("\\(3,\\d{3},4\\)"));
		assertTrue(ascii(tq.getCmd("303120", keys)).matches("\\(3,\\d{3},1\\)"));
		assertEquals("", tq.getCmd("303103", keys));
		assertTrue(ascii(new BleTQ03().getCmd("303103", keys)).matches("\\(3,\\d{3},D\\)"));

		// A refused PIN asks for the factory PIN and a new one; an accepted one logs in.
		BleTQ07.btmode = BleTQ07.MODE_GET_RAND;
		tq.onRecvice(hex("(1,001,0)"));
		assertEquals(0, BleTQ07._spaswd);
		assertFalse(tq.isValid());
		tq.onRecvice(hex("(1,002,1)"));
		assertTrue(tq.isValid());

		// A control answer ends the request; status 39, split over two notifications.
		tq._req = new CmdRequest();
		tq.onRecvice(hex("(3,003,5)"));
		assertNull(tq._req);
		String st = hex("(9,004,") + "57000C8005" + hex(")");
		tq.onRecvice(st.substring(0, 10));
		tq.onRecvice(st.substring(10));
		TreeNode l = lloc();
		assertEquals("1", l.get("acc"));
		assertEquals("1", l.get("lockst"));
		assertEquals("1", l.get("dor_rf"));
		assertEquals("0", l.get("dor_lf"));
		assertEquals("1", l.get("dorst"));
		assertEquals("0", l.get("trunk"));
		assertEquals("12V", l.get("fmvolt"));
		assertEquals("-5°C", l.get("fmtmp"));
	}

	// FF55 frames, AES-ECB body: the login under the device's btkey, then the session key.
	@Test
	public void aesFamily() throws Exception {
		BleBt03 bt = new BleBt03();
		BleBt03.btrand = "";
		BleBt03.btmode = BleBt03.MODE_GET_RAND;
		String f = bt.cmdValid();
		assertEquals("FF5514010311", f.substring(0, 12));
		String body = aes(Cipher.DECRYPT_MODE, BTKEY, f.substring(12, 44));
		assertEquals("31", body.substring(0, 2));
		assertEquals(BleBt03.btrandkey, body.substring(4));
		assertEquals(BleBt03.btrandkey + "FFFF", BleBt03.btrand);
		assertEquals(String.format("%02X", sum("FF5514010311" + body)), f.substring(44));

		// The key's answer 31 (under the session key) logs in; commands then go under that key.
		String key = BleBt03.btrand;
		bt.onRecvice("FF5514010312" + aes(Cipher.ENCRYPT_MODE, key, "3101" + "0".repeat(28)) + "00");
		assertTrue(bt.isValid());
		f = bt.getCmd("303110", keys);
		assertEquals("FF5514010312", f.substring(0, 12));
		body = aes(Cipher.DECRYPT_MODE, key, f.substring(12, 44));
		assertEquals("12", body.substring(0, 2));
		assertEquals("00010000" + "0".repeat(20), body.substring(4));

		// Status 69: vst bytes, volt, speed, fuel, mileage.
		String st = "6905" + "00" + "112233" + "44" + "55" + "0C" + "28" + "32" + "0001E240" + "00";
		bt.onRecvice("FF5514010312" + aes(Cipher.ENCRYPT_MODE, key, st) + "00");
		TreeNode l = lloc();
		assertEquals("1122335544000000", l.get("vst"));
		assertEquals("12", l.get("volt"));
		assertEquals("40", l.get("speed"));
		assertEquals("50", l.get("fuel"));
		assertEquals("123456", l.get("mileage"));
	}

	// C0AA frames with CRC-16 (host terminal and AT06): control codes, status 21, temperature 23.
	@Test
	public void c0aaFamily() {
		BleTermAod term = new BleTermAod();
		String f = term.getCmd("303110", keys);
		assertEquals("C0AA040000828000" + crc("040000828000"), f);
		f = term.getCmd("303120", keys);
		assertEquals("0000848300", f.substring(6, 16));
		assertEquals(crc(f.substring(4, 16)), f.substring(16));
		f = new BleAT06().getCmd("303115", keys);
		assertEquals("C0AA050000828100" + crc("050000828100"), f);

		// Status 21: byte 0 acc 04, door lf 80; byte 1 locked 02, trunk open 20. It ends a
		// pending lock.
		term.setConnect(true);
		term._req = new CmdRequest();
		term._req._trcd = "303110";
		term.onRecvice("C0AA01000021" + "8422" + crc("010000218422"));
		TreeNode l = lloc();
		assertEquals("1", l.get("acc"));
		assertEquals("1", l.get("dor_lf"));
		assertEquals("0", l.get("dor_rb"));
		assertEquals("1", l.get("lockst"));
		assertEquals("1", l.get("trunk"));
		assertNull(term._req);
		term.onRecvice("C0AA02000023" + "04E2" + crc("02000023" + "04E2"));
		assertEquals("25", lloc().get("temp"));
	}

	// AT03 frames: a status header whose length is past the limit is skipped and the frame after
	// it read; a bare FF status reply with only the queued query pending answers that query; a
	// query's FF reply ends the pending request.
	@Test
	public void at03Frames() {
		BleAT03 at = new BleAT03();
		at.onDataRecvice("21FE" + "21028402");
		assertEquals("1", lloc().get("acc"));
		assertEquals("1", lloc().get("lockst"));
		at._qreq = new CmdRequest();
		at._qreq._trcd = "303402";
		at.onDataRecvice("FF048500");
		assertNull(at._qreq);
		at._req = new CmdRequest();
		at._req._trcd = "303402";
		at._req._h = new android.os.Handler(android.os.Looper.getMainLooper());
		at.onDataRecvice("FF0581" + hex("V1"));
		assertNull(at._req);
	}

	// AT04 frames: an FF header of length 0 and a status header past the limit are skipped and
	// the frame after them read; the brand and 303408 replies carry their byte and end the request.
	@Test
	public void at04Frames() throws Exception {
		BleAT04 at = new BleAT04();
		Thread t = new Thread(() -> at.onDataRecvice("FF00"));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
		at.onDataRecvice("21FE" + "2102840200");
		assertEquals("1", lloc().get("acc"));
		assertEquals("1", lloc().get("lockst"));
		String[][] replies = {{"FF048241", "body.brand", "A"}, {"FF048631", "body.303407", "31"}};
		for (String[] r : replies) {
			CmdRequest req = new CmdRequest();
			req._trcd = "303424";
			req._h = new android.os.Handler(android.os.Looper.getMainLooper());
			at._req = req;
			at.onDataRecvice(r[0]);
			assertNull(at._req);
			TreeNode rsp = new TreeNode();
			com.mivenex.Utils.TreeJson.parse(rsp, req._rsp);
			assertEquals(r[2], rsp.get(r[1]));
		}
	}

	// AT04 requests: a trunk open answered by the status before its delayed frame goes out is not
	// answered again; a rename is sent and answered at once.
	@Test
	public void at04Requests() {
		BleAT04 at = new BleAT04();
		at._req = new CmdRequest();
		at._req._trcd = "303130";
		at.getCmd("303130", keys);
		at._req = null;
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
		TreeNode k = new TreeNode();
		k.set("name", "CAR1");
		at._req = new CmdRequest();
		at._req._trcd = "303335";
		at.getCmd("303335", k);
		assertNull(at._req);
	}

	// AT06: a bare FF status reply while only a queued query is pending answers that query.
	@Test
	public void at06QueuedReply() {
		BleAT06 at = new BleAT06();
		at._qreq = new CmdRequest();
		at._qreq._trcd = "303402";
		at.onDataRecvice("C0AA010000FF8500" + crc("010000FF8500"));
		assertNull(at._qreq);
	}
}
