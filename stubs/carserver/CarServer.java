// Stands in for the car server: it speaks the app's command channel (ConnTcp), status channel
// (ConnTcpStatus) and the HTTP config files on 127.0.0.1, answering each transaction from the request
// and from the accounts, devices and states it keeps in memory.
package carserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class CarServer {
	public static final String OK = "000000";
	static final int MAX_CONN = 32, MAX_LOG = 500;
	static final String[] LLOC_KEYS = {"lat", "lng", "acc", "eng", "lockst", "trunk", "dorst", "volt", "temp",
			"speed", "gsmol", "gpsol", "online", "dir", "addr"};

	/** A user account; the free demo account accepts any password. */
	public static class Account {
		public final String name, uid;
		public String password, phone = "";
		public boolean free;
		public final List<String> tids = new CopyOnWriteArrayList<>();
		public final Map<String, String> saved = new ConcurrentHashMap<>();	// save code -> body JSON
		public final Map<String, String> phonePos = new ConcurrentHashMap<>();	// lat, lng, addr (303591)

		Account(String name, String password, String uid) {
			this.name = name; this.password = password; this.uid = uid;
		}
	}

	/** A car: info (dev_name, dtype, btmac, btkey, vcolor, expire_date), its status lloc, modules. */
	public static class Device {
		public final String tid;
		public final Map<String, String> info = new ConcurrentHashMap<>();
		public final Map<String, String> lloc = Collections.synchronizedMap(new LinkedHashMap<>());
		public final Map<String, Long> modules = new ConcurrentHashMap<>();	// module_id -> expire epoch s
		public final Map<String, String> events = new ConcurrentHashMap<>();	// alarm_time, learn_time, wake_time
		public final Map<String, String> saved = new ConcurrentHashMap<>();
		public final List<String[]> track = Collections.synchronizedList(new ArrayList<>());	// lat, lng reported

		Device(String tid) { this.tid = tid; }
	}

	static class Fail extends Exception {
		final String code;

		Fail(String code, String msg) { super(msg); this.code = code; }
	}

	// One status channel subscriber.
	static class Sub {
		final String uid;
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

		Sub(String uid) { this.uid = uid; }
	}

	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();	// ssk -> uid
	private final Map<String, String[]> pushRegs = new ConcurrentHashMap<>();	// uid -> {token, channel}
	private final List<JSONObject> log = new ArrayList<>();
	private final List<String> httpLog = new CopyOnWriteArrayList<>();
	private final Map<String, String> files = new ConcurrentHashMap<>();
	private final List<Sub> subs = new CopyOnWriteArrayList<>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final Semaphore slots = new Semaphore(MAX_CONN);
	private final SecureRandom random = new SecureRandom();
	private final String payKey = hex(16);	// merchant key that signs WeChat pay orders
	private final ServerSocket[] listeners = new ServerSocket[3];
	private volatile boolean running;
	private volatile File configDir;
	private int nextUid = 10001;

	public CarServer() {
		Device d = addDevice("T0001", "My car", "TQ07", 22.5431, 114.0579);
		addAccount("demo", "123456").phone = "13800138000";
		addAccount("888888", "").free = true;
		grant("demo", d.tid);
		grant("888888", d.tid);
	}

	// ---- state for tests and the launcher

	public synchronized Account addAccount(String name, String password) {
		Account a = new Account(name, password, String.valueOf(nextUid++));
		accounts.put(name, a);
		return a;
	}

	public synchronized Device addDevice(String tid, String name, String dtype, double lat, double lng) {
		Device d = new Device(tid);
		d.info.put("dev_name", name);
		d.info.put("dtype", dtype);
		d.info.put("btmac", hex(6).replaceAll("(..)(?!$)", "$1:"));
		d.info.put("btkey", hex(16));
		d.info.put("vcolor", "white");
		d.info.put("expire_date", String.valueOf(now() + 365L * 86400));
		String[] vals = {"" + lat, "" + lng, "0", "0", "1", "0", "0", "12.6", "25", "0", "1", "1", "1", "0",
				"Shenzhen"};
		for (int i = 0; i < LLOC_KEYS.length; i++)
			d.lloc.put(LLOC_KEYS[i], vals[i]);
		d.lloc.put("gtime", String.valueOf(now()));
		devices.put(tid, d);
		return d;
	}

	public synchronized void grant(String name, String tid) {
		Account a = accounts.get(name);
		if (a != null && !a.tids.contains(tid))
			a.tids.add(tid);
	}

	/** Device type of the seeded car T0001 (default TQ07). */
	public void setDeviceType(String dtype) { device("T0001").info.put("dtype", dtype); }
	public Account account(String name) { return accounts.get(name); }
	public Device device(String tid) { return devices.get(tid); }

	/** Sets an info field (dev_name, dtype...) or a status field ("lockst" or "lloc.lockst"); pushes the status. */
	public boolean setDeviceField(String tid, String key, String value) {
		synchronized (this) {
			Device d = devices.get(tid);
			if (d == null)
				return false;
			if (key.startsWith("lloc."))
				key = key.substring(5);
			else if (d.info.containsKey(key)) {
				d.info.put(key, value);
				changed(d);
				return true;
			}
			d.lloc.put(key, value);
			if (key.equals("gsmol") || key.equals("gpsol"))
				online(d);
			changed(d);
		}
		return true;
	}

	/** The last request (whole JSON) with that trcd, or null. */
	public synchronized JSONObject lastRequest(String trcd) {
		for (int i = log.size() - 1; i >= 0; i--)
			if (log.get(i).optJSONObject("sys_head").optString("trcd").equals(trcd))
				return log.get(i);
		return null;
	}

	public synchronized List<JSONObject> requests() { return new ArrayList<>(log); }
	public List<String> httpRequests() { return httpLog; }

	/** Push token / channel registered for the uid (login pushid or 100061), or null. */
	public String pushToken(String uid) { return pushRegs.getOrDefault(uid, new String[2])[0]; }
	public String pushChannel(String uid) { return pushRegs.getOrDefault(uid, new String[2])[1]; }

	/** Drops every session: the next request answers EC1010. */
	public void endSessions() { sessions.clear(); }
	public void setConfigDir(File dir) { configDir = dir; }
	public void putFile(String path, String content) { files.put(path.startsWith("/") ? path : "/" + path, content); }

	// ---- lifecycle

	public synchronized void start(int cmdPort, int statusPort, int httpPort) throws IOException {
		if (running)
			return;
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		int[] ports = {cmdPort, statusPort, httpPort};
		try {
			for (int i = 0; i < 3; i++) {
				listeners[i] = new ServerSocket();
				listeners[i].setReuseAddress(true);
				listeners[i].bind(new InetSocketAddress(lo, ports[i]), 50);
			}
		} catch (IOException e) {
			stop();
			throw e;
		}
		running = true;
		for (int i = 0; i < 3; i++) {
			final ServerSocket ss = listeners[i];
			final int kind = i;
			daemon("carserver-accept-" + i, () -> accept(ss, kind));
		}
	}

	public void stop() {
		running = false;
		for (int i = 0; i < 3; i++)
			close(listeners[i]);
		for (Socket s : open)
			close(s);
		open.clear();
		for (Sub s : subs)
			s.queue.offer("");	// wakes the writer, which then sees running == false
		subs.clear();
	}

	public int cmdPort() { return listeners[0].getLocalPort(); }
	public int statusPort() { return listeners[1].getLocalPort(); }
	public int httpPort() { return listeners[2].getLocalPort(); }

	private void accept(ServerSocket ss, int kind) {
		while (running) {
			Socket s;
			try {
				s = ss.accept();
			} catch (Exception e) {
				return;
			}
			if (!running || !slots.tryAcquire()) {
				close(s);
				continue;
			}
			open.add(s);
			daemon("carserver-conn-" + kind, () -> {
				try {
					s.setSoTimeout(15000);
					if (kind == 0)
						command(s);
					else if (kind == 1)
						status(s);
					else
						http(s);
				} catch (Exception e) {
					// client gone or bad frame: drop the connection
				} finally {
					close(s);
					open.remove(s);
					slots.release();
				}
			});
		}
	}

	// ---- command channel: 8 decimal digits of byte length + JSON, same back, then close

	private void command(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[8];
		in.readFully(head);
		int len = Integer.parseInt(new String(head, StandardCharsets.US_ASCII).trim());
		if (len < 0 || len > (1 << 20))
			return;
		byte[] req = new byte[len];
		in.readFully(req);
		String out = ascii(transact(new String(req, StandardCharsets.UTF_8)));	// ASCII: chars == bytes
		// one write, so the client's single 8-byte read gets the whole length
		s.getOutputStream().write((String.format("%08d", out.length()) + out).getBytes(StandardCharsets.US_ASCII));
	}

	/** Answers one request text; the reply JSON text. */
	public String transact(String text) {
		String trcd = "";
		JSONObject body = new JSONObject();
		String ret = OK, msg = "ok";
		try {
			JSONObject req;
			try {
				req = new JSONObject(text);
			} catch (Exception e) {
				throw new Fail("EC1000", "bad request");
			}
			JSONObject head = req.optJSONObject("sys_head");
			if (head == null)
				req.put("sys_head", head = new JSONObject());
			trcd = head.optString("trcd");
			JSONObject b = req.optJSONObject("body");
			synchronized (this) {
				log.add(req);
				if (log.size() > MAX_LOG)
					log.remove(0);
				body = handle(trcd, head, b == null ? new JSONObject() : b);
			}
		} catch (Fail f) {
			ret = f.code;
			msg = f.getMessage();
		} catch (Exception e) {
			ret = "EC1000";
			msg = "bad request";
		}
		try {
			JSONObject h = new JSONObject().put("code", trcd).put("ret", ret).put("msg", msg);
			return new JSONObject().put("sys_head", h).put("body", body).toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	static final Map<String, String[]> CONTROL = new LinkedHashMap<>();
	static {
		String[][] t = {{"303110", "lockst", "1"}, {"303115", "lockst", "0"}, {"303120", "acc", "1", "eng", "1"},
				{"303124", "acc", "0", "eng", "0"}, {"303130", "trunk", "1"}, {"303131", "trunk", "0"},
				{"303005", "oilcut", "1"}, {"303004", "oilcut", "0"}, {"303101"}, {"303103"}, {"303599", "gsmol", "1"},
				{"303591"}};
		for (String[] r : t)
			CONTROL.put(r[0], Arrays.copyOfRange(r, 1, r.length));
	}
	static final Set<String> DEVICE_QUERIES = Set.of("203100", "203181", "203122", "203104", "201110", "201018", "203210",
			"601830", "201120");
	static final Set<String> USER_CODES = Set.of("100061", "100071", "100072", "100073", "601820", "100081");

	private JSONObject handle(String trcd, JSONObject head, JSONObject body) throws Exception {
		if (trcd.equals("100010"))
			return login(body);
		if (!CONTROL.containsKey(trcd) && !DEVICE_QUERIES.contains(trcd) && !USER_CODES.contains(trcd))
			throw new Fail("EC1099", "unknown transaction");
		String uid = sessions.get(head.optString("ssk"));
		Account acc = uid == null ? null : byUid(uid);
		if (acc == null || (!head.optString("uid").isEmpty() && !head.optString("uid").equals(uid)))
			throw new Fail("EC1010", "session expired");
		// a control password sent with a command (body ctrlpasswd) is checked as a login's
		String cp = body.optString("ctrlpasswd");
		if (!cp.isEmpty() && !acc.free && !cp.equals(acc.password) && !cp.equalsIgnoreCase(sha1(acc.password)))
			throw new Fail("EC1002", "wrong password");
		String tid = head.optString("tid");
		if (tid.isEmpty())
			tid = body.optString("tid");
		Device d = acc.tids.contains(tid) ? devices.get(tid) : null;
		if (USER_CODES.contains(trcd)) {
			if (!tid.isEmpty() && d == null)
				throw new Fail("EC1011", "device not bound to this account");
			if (trcd.equals("100081")) {
				// password change: the old one must match
				if (!body.optString("oldpaswd").equals(acc.password))
					throw new Fail("EC1002", "wrong password");
				acc.password = body.optString("paswd");
				return new JSONObject();
			}
			if (trcd.equals("601820"))
				return messages(acc);
			if (trcd.equals("100061"))
				pushRegs.put(acc.uid, new String[]{body.optString("pushid"), body.optString("pushchnl")});
			else {
				acc.saved.put(trcd, body.toString());
				if (d != null)
					d.saved.put(trcd, body.toString());
			}
			return new JSONObject();
		}
		if (d == null)
			throw new Fail("EC1011", "device not bound to this account");
		switch (trcd) {
			case "203100":
			case "203104":
				return state(d);
			case "203122":
				return state(d).put("lat", d.lloc.get("lat")).put("lng", d.lloc.get("lng"));
			case "203181":
				return new JSONObject().put("tid", d.tid).put("rows", new JSONArray());
			case "201110": {
				JSONObject rows = new JSONObject();
				for (Map.Entry<String, Long> e : d.modules.entrySet())
					rows.put(e.getKey(), new JSONObject().put("expire_date", String.valueOf(e.getValue())));
				return new JSONObject().put("tid", d.tid).put("rows", rows);
			}
			case "203210": {
				// history: the positions the car reported, oldest first
				JSONArray rows = new JSONArray();
				for (String[] p : d.track)
					rows.put(new JSONObject().put("t", p[0]).put("g", p[1]).put("d", "0").put("s", "0"));
				return new JSONObject().put("tid", d.tid).put("rows", rows);
			}
			case "201018":
				return new JSONObject().put("tid", d.tid).put("expire_date", d.info.get("expire_date"));
			case "601830":
				return payOrder(d, body);
			case "201120":
				// the car's invitation code: issued on the first ask, then kept for the car
				return new JSONObject().put("tid", d.tid).put("code", d.info.computeIfAbsent("invite_code", k -> hex(4)));
		}
		// remote control: set the status fields, record events, push the new status
		String[] kv = CONTROL.get(trcd);
		for (int i = 0; i + 1 < kv.length; i += 2)
			d.lloc.put(kv[i], kv[i + 1]);
		String t = String.valueOf(now());
		String ev = Map.of("303101", "alarm_time", "303103", "learn_time", "303599", "wake_time").get(trcd);
		if (ev != null)
			d.events.put(ev, t);
		if (trcd.equals("303591"))
			for (String k : new String[]{"lat", "lng", "addr"})
				acc.phonePos.put(k, body.optString(k));
		online(d);
		d.lloc.put("gtime", t);
		changed(d);
		return state(d);
	}

	// 601830 pay order: a new order for the car's service ("service") or one of its modules (body
	// product), to pay through body channel alipay (the order string in package) or wxpay (the
	// fields of WeChat's PayReq). No payment provider reaches this stand-in: nothing gets paid.
	private JSONObject payOrder(Device d, JSONObject body) throws Exception {
		String product = body.optString("product"), channel = body.optString("channel");
		if (!product.matches("[a-z0-9_]+") || !(channel.equals("alipay") || channel.equals("wxpay")))
			throw new Fail("EC1000", "bad request");
		String ssn = hex(8), amount = product.equals("service") ? "60.00" : "30.00";
		JSONObject o = new JSONObject().put("tid", d.tid).put("sys_ssn", ssn);
		if (channel.equals("alipay"))
			return o.put("package", "out_trade_no=" + ssn + "&subject=" + product + "&tid=" + d.tid
					+ "&total_amount=" + amount);
		String[] kv = {"appid", "WX_APP_ID_PLACEHOLDER", "noncestr", hex(8), "package", "Sign=WXPay",
				"partnerid", "1900000109", "prepayid", "wx" + ssn, "timestamp", String.valueOf(now())};
		StringBuilder signed = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			o.put(kv[i], kv[i + 1]);
			signed.append(kv[i]).append('=').append(kv[i + 1]).append('&');
		}
		return o.put("sign", sha1(signed + "key=" + payKey));
	}

	// the account's messages: one for each event its cars recorded (alarm, learn, wake)
	private JSONObject messages(Account acc) throws Exception {
		JSONArray rows = new JSONArray();
		for (String tid : acc.tids)
			for (Map.Entry<String, String> e : devices.get(tid).events.entrySet())
				rows.put(new JSONObject().put("title", devices.get(tid).info.get("dev_name"))
						.put("content", e.getKey()).put("sdt", e.getValue()));
		return new JSONObject().put("rows", rows);
	}

	private JSONObject login(JSONObject body) throws Exception {
		Account a = accounts.get(body.optString("name"));
		if (a == null)
			throw new Fail("EC1001", "no such account");
		String pw = body.optString("paswd");
		if (!a.free && !pw.equals(a.password) && !pw.equalsIgnoreCase(sha1(a.password)))
			throw new Fail("EC1002", "wrong password");
		String ssk = hex(16);
		sessions.put(ssk, a.uid);
		if (!body.optString("pushid").isEmpty())
			pushRegs.put(a.uid, new String[]{body.optString("pushid"), body.optString("pushchnl")});
		JSONObject menu = new JSONObject().put("auth_temp", "1").put("auth_share", "1").put("auth_watch", "1")
				.put("auth_tempusr", "1");
		JSONObject dev = new JSONObject();
		for (String tid : a.tids) {
			Device d = devices.get(tid);
			if (d == null)
				continue;
			JSONObject o = new JSONObject().put("tid", tid);
			for (String k : new String[]{"dev_name", "dtype", "btmac", "btkey", "vcolor", "expire_date"})
				o.put(k, d.info.getOrDefault(k, ""));
			dev.put(tid, o.put("lloc", lloc(d)));
		}
		return new JSONObject().put("uid", a.uid).put("ssk", ssk).put("lphone", a.phone).put("iid", a.uid)
				.put("deftid", a.tids.isEmpty() ? "" : a.tids.get(0)).put("menu", menu).put("dev", dev);
	}

	private Account byUid(String uid) {
		for (Account a : accounts.values())
			if (a.uid.equals(uid))
				return a;
		return null;
	}

	private static void online(Device d) {
		d.lloc.put("online", "1".equals(d.lloc.get("gsmol")) || "1".equals(d.lloc.get("gpsol")) ? "1" : "0");
	}

	private static JSONObject lloc(Device d) throws Exception {
		JSONObject o = new JSONObject();
		synchronized (d.lloc) {
			for (Map.Entry<String, String> e : d.lloc.entrySet())
				o.put(e.getKey(), e.getValue());
			o.put("dinfo", dinfo(d.lloc));
		}
		return o;
	}

	// The status frame the device reports, base64 of 3 bytes: byte 0 bits 0 a door open (dorst),
	// 1 trunk open, 2 locked; bytes 1-2 the battery in mV (volt), high byte first, FFFF unknown.
	static String dinfo(Map<String, String> l) {
		int flags = ("1".equals(l.get("dorst")) ? 1 : 0) | ("1".equals(l.get("trunk")) ? 2 : 0)
				| ("1".equals(l.get("lockst")) ? 4 : 0);
		int mv;
		try {
			mv = (int) Math.round(Double.parseDouble(l.get("volt")) * 1000);
		} catch (Exception e) {
			mv = 0xFFFF;
		}
		mv = Math.max(0, Math.min(mv, 0xFFFF));
		return Base64.getEncoder().encodeToString(new byte[]{(byte) flags, (byte) (mv >> 8), (byte) mv});
	}

	private static JSONObject state(Device d) throws Exception {
		return new JSONObject().put("tid", d.tid).put("lloc", lloc(d));
	}

	// Queues the device status for every status subscriber whose account sees the device.
	private void changed(Device d) {
		String[] pos = {d.lloc.get("lat"), d.lloc.get("lng")};
		if (d.track.isEmpty() || !Arrays.equals(d.track.get(d.track.size() - 1), pos))
			d.track.add(pos);
		String text;
		try {
			text = state(d).toString();
		} catch (Exception e) {
			return;
		}
		for (Sub s : subs) {
			Account a = byUid(s.uid);
			if (a != null && a.tids.contains(d.tid))
				s.queue.offer(text);
		}
	}

	// ---- status channel: '$' ver len(2|3) uid(8) 0x02 + JSON {"uid","ssk","tid"}; then '$' frames and '^'

	private void status(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		if (in.readUnsignedByte() != 0x24)
			return;
		int ver = in.readUnsignedByte();
		if (ver != 2 && ver != 3)
			return;
		int len = 0;
		for (int i = 0; i < ver; i++)
			len = (len << 8) | in.readUnsignedByte();
		long huid = in.readLong();
		in.readUnsignedByte();
		Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);	// length counts chars
		char[] c = new char[len];
		for (int n = 0; n < len; ) {
			int k = r.read(c, n, len - n);
			if (k < 0)
				return;
			n += k;
		}
		JSONObject sub = new JSONObject(new String(c));
		String uid = sessions.get(sub.optString("ssk"));
		if (uid == null || !uid.equals(String.valueOf(huid)))
			return;	// unknown session: close
		Sub me = new Sub(uid);
		subs.add(me);
		try {
			synchronized (this) {
				Account a = byUid(uid);
				String tid = sub.optString("tid");
				for (String t : a.tids)
					if (tid.isEmpty() || tid.equals(t))
						me.queue.offer(state(devices.get(t)).toString());
			}
			OutputStream os = s.getOutputStream();
			while (running) {
				String text = me.queue.poll(3, TimeUnit.SECONDS);
				if (!running)
					break;
				os.write(text == null ? new byte[]{'^'} : frame(text));
				os.flush();
			}
		} finally {
			subs.remove(me);
		}
	}

	// '$', N (1 or 2), N raw length bytes big-endian (the client hex-encodes them and parses base 16), body.
	static byte[] frame(String text) {
		byte[] b = ascii(text).getBytes(StandardCharsets.US_ASCII);
		if (b.length > 0xFFFF)
			return new byte[]{'^'};
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write('$');
		f.write(b.length < 0x100 ? 1 : 2);
		if (b.length >= 0x100)
			f.write(b.length >> 8);
		f.write(b.length & 0xFF);
		f.writeBytes(b);
		return f.toByteArray();
	}

	// ---- HTTP/1.0 GET of config files

	private void http(Socket s) throws Exception {
		BufferedReader r = new BufferedReader(
				new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String line = r.readLine();
		for (String h = line; h != null && !h.isEmpty(); )
			h = r.readLine();
		String[] p = line == null ? new String[0] : line.split(" ");
		String path = p.length > 1 ? p[1].split("\\?")[0] : "";
		httpLog.add(path);
		byte[] body = null;
		if (p.length > 1 && p[0].equals("GET") && !path.contains("..")) {
			String f = files.get(path);
			if (f != null)
				body = f.getBytes(StandardCharsets.UTF_8);
			else if (configDir != null && new File(configDir, path).isFile())
				body = Files.readAllBytes(new File(configDir, path).toPath());
		}
		String status = body != null ? "200 OK" : "404 Not Found";
		body = body != null ? body : "not found".getBytes(StandardCharsets.US_ASCII);
		OutputStream os = s.getOutputStream();
		os.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		os.write(body);
	}

	// ---- helpers

	// JSON text with non-ASCII chars escaped, so byte and char lengths agree on both channels.
	static String ascii(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char ch : s.toCharArray())
			if (ch < 0x80)
				sb.append(ch);
			else
				sb.append(String.format("\\u%04x", (int) ch));
		return sb.toString();
	}

	static String sha1(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return "";
		}
	}

	// Random upper-case hex of that many bytes.
	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	static long now() { return System.currentTimeMillis() / 1000; }

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
		}
	}
}
