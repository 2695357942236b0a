package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;

import com.mivenex.Data.DataHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.TestSupport;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import carserver.CarServer;

/** The device's status frame decoded and formatted: on the panel, then the codecs' and formatters' rules. */
@RunWith(RobolectricTestRunner.class)
public class DataFormatTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	static CreatorAbsImg img(String name) {
		return (CreatorAbsImg) TestSupport.widget(name);
	}

	// "k=v k2=v2" as a node
	static TreeNode cfg(String kv) {
		// Splits on single spaces and at the first '='. A value may hold '=' but no space,
		// "defval=" sets an empty value, and every part must contain '='.
		TreeNode n = new TreeNode();
		for (String p : kv.split(" ")) {
			int i = p.indexOf('=');
			n.set(p.substring(0, i), p.substring(i + 1));
		}
		return n;
	}

	static TreeNode frame(int... b) {
		// Values are cast to byte, so 0x80 and 0xFF keep their low 8 bits.
		byte[] a = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			a[i] = (byte) b[i];
		TreeNode r = new TreeNode();
		// Stored as Base64 without line breaks under lloc.dinfo, where the dinfo codecs read.
		r.set("lloc.dinfo", Base64.encodeToString(a, Base64.NO_WRAP));
		return r;
	}

	static String get(String desc, TreeNode rec) {
		return DataHelper.get(cfg("field=dinfo " + desc), rec);
	}

	static String fmt(String kv, TreeNode node) {
		return FormatterHelper.get(cfg(kv), node);
	}

	@Test
	public void panelShowsTheDecodedStatusFrame() throws Exception {
		CarServer srv = TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		assertTrue(TestSupport.waitFor(() -> "images/volt_ok.png".equals(img("battery")._simg)));
		assertEquals("images/door_closed.png", img("door")._simg);

		srv.setDeviceField("T0001", "dorst", "1");
		srv.setDeviceField("T0001", "volt", "11.2");
		assertTrue(TestSupport.waitFor(() -> "images/door_open.png".equals(img("door")._simg)
				&& "images/volt_low.png".equals(img("battery")._simg)));

		// no reading (FFFF, the invalid mark) hides the battery
		srv.setDeviceField("T0001", "volt", "");
		assertTrue(TestSupport.waitFor(() -> img("battery")._view.getVisibility() == View.GONE));
		assertEquals(View.VISIBLE, img("door")._view.getVisibility());
	}

	@Test
	public void codecsReadAndWriteTheFrame() {
		TreeNode r = frame(0x34, 0x01, 0x02, 0x80);
		// bits: 0x34 = 00110100, bits 2..4 = 101; adj; a hex bit index; runs past bit 7 and short frames
		assertEquals("5", get("type=bits len=4 off=2 size=3", r));
		assertEquals("6", get("type=bits len=4 off=2 size=3 adj=1", r));
		// 0x1F is bit 31: byte 3, bit 7, which is set in 0x80.
		assertEquals("1", get("type=bits len=4 index=1F", r));
		// Bits 6 to 8 run past byte 0, so the read gives 0.
		assertEquals("0", get("type=bits len=4 off=6 size=3", r));
		// len=5 asks for more than the 4 bytes, so the default comes back.
		assertEquals("x", get("type=bits len=5 defval=x", r));
		// int: high byte first, low byte first with bigend, the invalid mark, bounds, short frames
		assertEquals("258", get("type=int len=4 pos=1 size=2", r));
		assertEquals("513", get("type=int len=4 pos=1 size=2 bigend=1", r));
		// Bytes 02 80 give 0x0280 = 640; adj=-2 makes 638.
		assertEquals("638", get("type=int len=4 pos=2 size=2 adj=-2", r));
		// A byte reads unsigned: 0x80 is 128, not -128.
		assertEquals("128", get("type=int len=4 pos=3 size=1", r));
		// 258 equals the invalid mark, so the default 7 is returned.
		assertEquals("7", get("type=int len=4 pos=1 size=2 invalid=258 defval=7", r));
		// Bytes 3 and 4 run past the end of the frame.
		assertEquals("0", get("type=int len=4 pos=3 size=2", r));
		assertEquals("-", get("type=int len=5 pos=1 size=2 defval=-", r));
		// hex and str
		assertEquals("0102", get("type=hex len=4 pos=1 size=2", r));
		// A string whose first byte is zero reads as empty.
		assertEquals("", get("type=str len=3 pos=0 size=2", frame(0, 'A', 'B')));
		assertEquals("AB", get("type=str len=3 pos=1 size=2", frame(0, 'A', 'B')));
		TreeNode vin = cfg("vin=LSV123");
		// encode=0 takes the field as plain text, so the read covers characters 3 to 5.
		assertEquals("123", DataHelper.get(cfg("type=str field=vin encode=0 len=6 pos=3 size=3"), vin));

		// writing: a missing frame is made of zeros, adj comes off, other bits stay
		TreeNode w = new TreeNode();
		// 12700 less adj 100 is 12600 = 0x3138, written into a new three-byte zero frame: 00 31
		// 38.
		assertEquals(0, DataHelper.set(cfg("type=int field=dinfo len=3 pos=1 size=2 adj=100"), w, "12700"));
		assertEquals("12700", get("type=int len=3 pos=1 size=2 adj=100", w));
		// Sets bit 2 of byte 0, which becomes 0x04.
		assertEquals(0, DataHelper.set(cfg("type=bits field=dinfo len=3 off=2 size=1"), w, "1"));
		// len=4 grows the frame by one byte for 0x7F, giving 04 31 38 7F.
		assertEquals(0, DataHelper.set(cfg("type=hex field=dinfo len=4 pos=3 size=1"), w, "7F"));
		assertEquals("0431387F", get("type=hex len=4 pos=0 size=4", w));
		// Bytes 2 and 3 do not fit in len=3, so the write returns -1.
		assertEquals(-1, DataHelper.set(cfg("type=int field=dinfo len=3 pos=2 size=2"), w, "1"));
		assertEquals(-1, DataHelper.set(cfg("type=none field=dinfo len=3"), w, "1"));

		// config values: a missing struct, no binding, no type, a bound record
		TreeNode ds = UtilsApp.gsAppCfg().node("data.struct.t");
		ds.node("flag").replace(cfg("type=bits bind=runtime field=dinfo len=1 off=2 size=1"));
		ds.node("nobind").replace(cfg("type=bits defval=9"));
		ds.node("notype").replace(cfg("bind=runtime defval="));
		// A single byte 4 = 00000100, so the flag's bit 2 reads 1.
		UtilsField.runtime().set("lloc.dinfo", Base64.encodeToString(new byte[]{4}, Base64.NO_WRAP));
		// There is no struct named none, so the read gives "0".
		assertEquals("0", DataHelper.getcfg("t.none"));
		assertEquals("1", DataHelper.getcfg("t.flag"));
		// Without a binding, the default is returned.
		assertEquals("9", DataHelper.getcfg("t.nobind"));
		assertEquals("1", DataHelper.getcfg("t.notype"));
		// Writing through the config clears that bit in the runtime frame.
		assertEquals(0, DataHelper.setcfg("t.flag", "0"));
		assertEquals("0", DataHelper.getcfg("t.flag"));
	}

	@Test
	public void formattersShapeTheValue() {
		UtilsApp.load(); // the shipped widget config
		TreeNode n = new TreeNode();
		// the shipped panel formats: frame -> struct -> multiply -> whole volts
		TreeNode battery = UtilsApp.gsAppCfg().node("widget.model.MainController.views.battery");
		// 0x3138 is 12600, shown as 13. 0xFFFF is the invalid mark and an empty record has no
		// frame, so both give 0.
		assertEquals("13", FormatterHelper.get(battery, frame(0, 0x31, 0x38)));
		assertEquals("0", FormatterHelper.get(battery, frame(0, 0xFF, 0xFF)));
		assertEquals("0", FormatterHelper.get(battery, n));
		TreeNode door = UtilsApp.gsAppCfg().node("widget.model.MainController.views.door");
		assertEquals("1", FormatterHelper.get(door, frame(5, 0, 0)));

		// no type: the default fills an empty value; an unknown type leaves it raw
		n.set("v", "");
		assertEquals("d", fmt("field=v defval=d", n));
		n.set("v", "42");
		assertEquals("42", fmt("field=v format.type=nosuch", n));

		// dict: the value's label, then .empty, then .default, then the raw value
		Lang.node("lang.t.st").set("1", "On");
		String dict = "field=v format.type=dict format.dict=lang.t.st";
		n.set("v", "1");
		assertEquals("On", fmt(dict, n));
		n.set("v", "9");
		// No label for 9 and no default or empty entry yet, so the raw value shows.
		assertEquals("9", fmt(dict, n));
		Lang.node("lang.t.st").set("default", "Other");
		Lang.node("lang.t.st").set("empty", "None");
		assertEquals("Other", fmt(dict, n));
		n.set("v", "");
		assertEquals("None", fmt(dict, n));

		// multiply, both ways
		String mul = "field=v format.type=multiply format.multiply=0.1 format.fmt=%.1f defval=-";
		n.set("v", "123");
		assertEquals("12.3", fmt(mul, n));
		n.set("v", "3");
		// As a double, 3 * 0.1 is 0.30000000000000004, yet the result reads 0.3.
		assertEquals("0.3", fmt("field=v format.type=multiply format.multiply=0.1", n));
		n.set("v", "");
		assertEquals("-", fmt(mul, n));
		// Writing divides: 4.5 / 0.1 stores 45.
		assertEquals(0, FormatterHelper.set(cfg(mul), n, "4.5"));
		assertEquals("45", n.get("v"));

		// expiry: none, past (marked), the same day from seconds and milliseconds
		n.set("v", "-1");
		String exp = "field=v format.type=expdate format.fmt=Y-m-d";
		assertEquals("Unlimited", fmt(exp, n));
		n.set("v", "1");
		assertEquals("Unlimited", fmt(exp, n));
		n.set("v", "1000000000");
		String past = fmt(exp, n);
		assertTrue(past, past.endsWith("(expired)"));
		// The same instant given in milliseconds formats like the seconds value.
		n.set("v", "1000000000000");
		assertEquals(past, fmt(exp, n));
		// Thirty days ahead is not expired.
		n.set("v", "" + (System.currentTimeMillis() / 1000 + 86400 * 30));
		assertTrue(!fmt(exp, n).contains("expired"));

		// trip times: the two largest units; decimal hours, from minutes in "min" mode
		String[][] trips = {{"90061", "1d1h1min"}, {"3720", "1h2min"}, {"61", "1min1s"}, {"5", "5s"}, {"", ""}};
		for (String[] t : trips) {
			n.set("v", t[0]);
			assertEquals(t[1], fmt("field=v format.type=triptime", n));
		}
		n.set("v", "5400");
		// 5400 s and 90 min are both 1.5 h, shown with two decimals.
		assertEquals("1.50h", fmt("field=v format.type=datetrip", n));
		n.set("v", "90");
		assertEquals("1.50h", fmt("field=v format.type=datetrip format.mode=min", n));

		// bits and ints of a hex field (the 10th byte is reachable); a short value gives the default
		n.set("h", "00000000000000000034");
		// 20 hex digits make 10 bytes. pos=9 is the last byte, 0x34, whose bits 2 to 4 are 101 =
		// 5.
		assertEquals("5", fmt("field=h format.type=bits format.pos=9 format.off=2 format.size=3", n));
		n.set("h", "0102");
		assertEquals("513", fmt("field=h format.type=int format.len=2 format.size=2 format.bigend=1", n));
		// Read high byte first, 0x0102 = 258 is the invalid mark; with no default the result is 0.
		assertEquals("0", fmt("field=h format.type=int format.len=2 format.size=2 invalid=258", n));
		// len=4 on a two-byte value gives the default.
		assertEquals("d", fmt("field=h format.type=int format.len=4 format.pos=1 format.size=2 defval=d", n));
		// Sets bit 7 of byte 1: 0x02 | 0x80 = 0x82.
		assertEquals(0, FormatterHelper.set(cfg("field=h format.type=bits format.len=2 format.pos=1 format.off=7"), n, "1"));
		assertEquals("0182", n.get("h"));

		// data: an inline codec over the record's frame
		assertEquals("258", fmt("field=x format.type=data format.data.type=int format.data.field=dinfo"
				+ " format.data.len=3 format.data.pos=1 format.data.size=2", frame(0, 1, 2)));

		// sub, latlng, phone mask, hex text
		n.set("a", "10");
		n.set("b", "4");
		// 10 - 4.
		assertEquals("6", fmt("field=a format.type=sub format.opr1=a format.opr2=b", n));
		n.set("lat", "22.5");
		n.set("lng", "114.1");
		assertEquals("22.5,114.1", fmt("field=lat format.type=latlng", n));
		n.set("addr", "Shenzhen");
		// When the address field is present, it shows instead of the coordinates.
		assertEquals("Shenzhen", fmt("field=lat format.type=latlng format.addr=addr", n));
		n.set("v", "13812345678");
		// Only the last four of the eleven digits remain.
		assertEquals("*******5678", fmt("field=v format.type=phoneMask", n));
		n.set("v", "414243");
		assertEquals("ABC", fmt("field=v format.type=hex2asc", n));
	}

	@Test
	public void shortValuesAndMissingDeviceKeepTheFrame() {
		TestSupport.loggedOut(); // no current device
		// a dev-bound value with no current device reads the record given
		assertEquals("1", get("type=bits bind=dev len=3 off=0 size=1", frame(1, 0, 0)));
		// a short frame keeps its bytes; a value shorter than the field is zero-filled
		TreeNode w = frame(0x11);
		// The one-byte frame keeps 0x11 and is zero-filled to len 3; bit 0 of byte 2 then gives 11
		// 00 01.
		assertEquals(0, DataHelper.set(cfg("type=bits field=dinfo len=3 pos=2 off=0 size=1"), w, "1"));
		assertEquals("110001", get("type=hex len=3 pos=0 size=3", w));
		// One byte for a two-byte field fills from the left: 7F 00 at bytes 2 and 3, which grows
		// the frame to four bytes.
		assertEquals(0, DataHelper.set(cfg("type=hex field=dinfo len=4 pos=2 size=2"), w, "7F"));
		assertEquals("11007F00", get("type=hex len=4 pos=0 size=4", w));
		// "A" is 0x41, and the field's second byte becomes 00.
		assertEquals(0, DataHelper.set(cfg("type=str field=dinfo len=4 pos=0 size=2"), w, "A"));
		assertEquals("41007F00", get("type=hex len=4 pos=0 size=4", w));
		TreeNode n = cfg("h=01");
		// "01" grows to two bytes, and bit 0 of the new byte 1 is set.
		assertEquals(0, FormatterHelper.set(cfg("field=h format.type=bits format.len=2 format.pos=1 format.off=0"), n, "1"));
		assertEquals("0101", n.get("h"));
	}

	@Test
	public void shiftMinusOneShowsUtc() {
		TimeZone tz = TimeZone.getDefault();
		// Fixed at GMT+8 so the result does not depend on the machine's zone, and put back in
		// finally.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			// Shift -1 formats in UTC and shift 0 in local time, so the two results are eight
			// hours apart.
			assertEquals("2023-11-14 22:13:20", DateTime.format(1700000000L, "Y-m-d h:i:s", -1));
			assertEquals("2023-11-15 06:13:20", DateTime.format(1700000000L, "Y-m-d h:i:s", 0));
		} finally {
			TimeZone.setDefault(tz);
		}
	}
}
