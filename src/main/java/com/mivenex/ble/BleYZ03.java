/*
 * Runs a BLE command channel to a device over fixed 40-hex-character frames. onRecvice gathers
 * incoming text into buf, getResponse cuts one frame, parseMsg splits it and decrypts it when
 * btencode is set, and onMessage dispatches on the type byte. The handshake moves btmode from
 * UNKNOWN to GET_RAND on connect, then to VALID once a type-33 reply stores btrand, the key for
 * later FF12 frames. sendCmd tracks at most one pending request in _req, plus a multi-frame
 * exchange in _swapreq. Each checkThread pass resends the handshake, keeps the link alive and
 * expires those requests.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Command set for one device protocol, plugged into IBleCmd so callers can use it without knowing
 * its frame format.
 */
public class BleYZ03 extends IBleCmd {
	public final static int TST_STATUS1 = 0x01;
	public final static int TST_STATUS2 = 0x02;
	public final static char TST_AUTO_LEFT = ' ';
	public final static char TST_VCL_LOK = ' ';
	public final static char TST_VCL_ENG = 0x10;
	
	static	int			gsi;
	/**
	 * Handshake stages in increasing order, so a test such as btmode < MODE_VALID means the link
	 * is not yet validated; MODE_SET_RAND is entered only when a frame starting FF050200 arrives.
	 */
	final static 	int	MODE_UNKNOWN	= 0;
	final static 	int	MODE_GET_RAND 	= 1;
	final static 	int	MODE_SET_RAND	= 2;
	final static 	int	MODE_VALID		= 3;

	int		btmode = MODE_UNKNOWN;
	/**
	 * When true, getCmd encrypts outgoing bodies and parseMsg decrypts FF11/FF12 frames.
	 */
	public boolean	btencode = false;				//通讯是否加密
	long		_contime;
	
	//串行通讯相关变量
	long 				_stime;
	/**
	 * Deadline for the pending request: send time plus 3900 ms for a single frame, or the swap
	 * expiry for a multi-frame exchange; runThread answers EC0177 once it passes.
	 */
	long				_thtime;
	CmdRequest			_req;				//应答的正在处理的消息
	/**
	 * Kept apart from _req so a multi-frame E0 exchange can stay open while single-frame replies
	 * are matched against _req.
	 */
	CmdRequest			_swapreq;			//应答的正在处理的消息
	/**
	 * Sequence byte written into every E0 fragment built by getCmds.
	 */
	long				_packseq = 1;		//发送包序号
	/**
	 * Last frames built for the beacon lock, unlock and shake codes.
	 */
	String 		_blelockcmd;
	String 		_bleunlockcmd;
	String 		_bleshakecmd;	
	
	/**
	 * Advanced before each frame is built, and wraps from 255 back to 0 so it always fits one hex
	 * byte.
	 */
	int 	gsSequence = 0;							//请求应答序号
	final String gsFill		= "00000000000000000000000000000000";
	/**
	 * Set by cmdValid to the same value it sends as the handshake body.
	 */
	String	_paswd;							//当前使用的蓝牙校验码
	
	/**
	 * Hex text received but not yet consumed; mlen is the length of the frame being waited for, or
	 * 0 while no header has been found.
	 */
	String buf = "";
	int mlen = 0;
	/**
	 * Holds 32 hex chars once the type-33 reply arrives; runThread keeps resending the handshake
	 * while the length differs.
	 */
	String btrand = "";
	String _lscode = "";
	/**
	 * _cmds holds the outgoing E0 frames, and _cmdrsp holds reply fragments keyed by their
	 * two-hex-digit index, so TreeMap key order gives fragment order ("09" sorts before "0A").
	 */
	List<String> _cmds = new ArrayList<String>();
	Map<String, String> _cmdrsp = new TreeMap<String, String>();
	
	public BleYZ03() {
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}
	
	/**
	 * True in every handshake stage after a connect, not only when validated.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}
	
	/**
	 * A disconnect resets the stage and cancels the timer; a connect records the time, restarts
	 * the handshake at MODE_GET_RAND and runs one maintenance pass at once.
	 */
	@Override
	public void	setConnect(boolean yn) {
		if (!yn) {
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		} else {
			_contime = System.currentTimeMillis();
			btmode = MODE_GET_RAND;
			checkThread();
			UtilsField.updateBtSt();
		}
	}
	
	@Override
	public String getValid() {
		// Goes through getCmd, so each call also uses up a sequence number.
		return cmdValid();
	}

	/**
	 * Accepts every frame, so parseMsg never rejects one here.
	 */
	public boolean chkRsp(String v) {
		return true;
	}

	/**
	 * Each chunk is appended to buf. At most one frame is dispatched per call; text past the first
	 * 40 chars stays in buf for the next call.
	 */
	@Override
	public synchronized boolean onRecvice(String v) {
		buf = buf + v;
		LogManager.i("EXTRA_DATA recv", v);
		// Resyncs by dropping one byte (two hex chars) at a time until buf starts with a known
		// header: "00AAFF12..." loses "00" and then "AA".
		if (buf.length() > 2) {
			// frames start with FF00/FF11/FF12 and are 40 hex chars long
			if (mlen == 0 && buf.length() >= 6) {
				while (buf.length() >= 6 && !(buf.substring(0, 4).equals("FF00") || buf.substring(0, 4).equals("FF11") || buf.substring(0, 4).equals("FF12"))) {
					buf = buf.substring(2);
				}
				// Every accepted header means a fixed 40-char frame, that is 20 bytes.
				if (buf.length() >= 6)
					mlen = 40;
			}
			// Returns true only when a whole frame was handed to onMessage.
			if (mlen > 0 && buf.length() >= mlen) {
				onMessage();
				return true;
			}
		}
		return false;
	}
	
	//解析状态数据
	public void	parserStatus69(IBleCmd.BtMsg msg) {
		// Turns a status frame into device fields; it needs a current device and at least 10
		// payload chars.
		TreeNode	dev = UtilsField.curdev();
		Hex.hex2char(msg.msg);
		if (dev == null || msg.msg.length() < 10)
			return;
		LogManager.i("EXTRA_DATA st69", msg.msg);
		TreeNode	node = dev.node("lloc");
		try {
			// parseMsg split the sequence byte off, but for this type it is payload, so it is
			// joined back: 2 + 30 chars gives 32.
			String v = msg.trsq + msg.msg;
			node.get("airclean");
			// The three 4-char values are reordered: the first 14 chars, pm2.5, pm10, chars 26 to
			// 32, then pm1, which makes 32 chars again before Base64 encoding.
			String sai_pm25 = v.substring(14, 18);
			String sai_pm10 = v.substring(18, 22);
			String sai_pm1 = v.substring(22, 26);
			v = v.substring(0, 14) + sai_pm25 + sai_pm10 + v.substring(26, 32) + sai_pm1;
			// The byte at chars 10 to 12 minus 40; for example "5A" is 90, which gives 50.
			int temp = Integer.parseInt(v.substring(10, 12), 16) - 40;
			node.set("temp", temp + "");
			dev.set("fmtmp", UtilsField.getStTempStr(dev));
			node.set("airclean", Base64Encoder.encode(Hex.hexStringToBytes(v)));
			dev.set("sys_dev", "1");
			int pm25 = Integer.parseInt(sai_pm25, 16);
			int pm10 =  Integer.parseInt(sai_pm10, 16);
			int pm1 = Integer.parseInt(sai_pm1, 16);
			// The task flag becomes "1" when any of the three values exceeds 32768.
			if (pm25 <= 32768 && pm10 <= 32768 && pm1 <= 32768) {
				node.set("pm25_task_enable", "0");
			} else {
				node.set("pm25_task_enable", "1");
			}

			UtilsField.sendUpdate(0, null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Dispatches one parsed frame by type. Types 69, 33, 34, 3F, E0 and 3B return at once; 39 and
	 * an unmatched 35 fall through to the generic sequence match against _req at the end.
	 */
	public void onMessage() {
		boolean ret = false;
		IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
		TreeNode	node = new TreeNode();
		if (!getResponse(msg))
			return;
		if (msg.trcd == null)
			return;
		if (msg.type == null)
			return;
		if (msg.type.equals("69")) {
			parserStatus69(msg);
			return;
		}
		// The handshake reply: trsq plus payload makes the 32-char key used for FF12 frames, and
		// receiving it is what validates the link.
		if (msg.type.equals("33")) {
			btrand = msg.trsq + msg.msg;
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
			return;
		}
		// Type 34 answers cmdTimer; nothing is kept.
		if (msg.type.equals("34")) {
			return;
		}
		if (msg.type.equals("3F")) {
			node.set("body.data", msg.msg);
			UtilsField.parseAir(msg.msg);
			UtilsField.sendUpdate(0, null);
			return;
		}
		// A reply fragment. Chars 0 to 2 give the fragment count, 2 to 4 the index, and 4 to 6 the
		// byte length. Data starts at char 6, or at char 10 for fragment 01. For example, index
		// "02" with length 05 stores chars 6 to 16.
		if (msg.type.equals("E0")) {
			if (_swapreq == null)
				return;
			try{
				if (msg.msg.substring(2, 4).equals("01")) {
					_cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(10, Integer.parseInt(msg.msg.substring(4, 6), 16) * 2 + 6));
				}else{
					_cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(6, Integer.parseInt(msg.msg.substring(4, 6), 16) * 2 + 6));
				}

				// The exchange completes when the number of distinct indices equals the count; a
				// repeated index overwrites its entry and is not counted twice.
				int ret_size = Integer.parseInt(msg.msg.substring(0, 2), 16);
				if (_cmdrsp.size() == ret_size) {
					String build_data = "";
					Iterator<String> it = _cmdrsp.keySet().iterator();
					while (it.hasNext()) {
						build_data += _cmdrsp.get(it.next());
					}
					if (_swapreq._trcd.equals("303420")) {
						msg.msg = build_data;
						_swapreq._keys.get("value");
						node.clear();
						// Address and value are filled only when the joined data has at least 38
						// chars; the address is chars 2 to 6 and the value is everything after
						// them.
						if (msg.msg.length() >= 38) {
							node.set("body.addr", msg.msg.substring(2, 6));
							node.set("body.value", msg.msg.substring(6));
						}
						// Replies through the request's handler with 000000, then drops all swap
						// state so a new exchange can start.
						if (_swapreq._hb != null) {
							UtilsField.setRetCode(node, "000000");
							Message message = new Message();
							message.what = 0;
							message.obj = node.toJson();
							_swapreq._hb.sendMessage(message);
							_swapreq = null;
							_cmds.clear();
							_cmdrsp.clear();
						} else {
							UtilsField.setRetCode(node, "EC0180");
							Message message = new Message();
							message.what = 0;
							message.obj = node.toJson();
							_swapreq._hb.sendMessage(message);
							_swapreq = null;
							_cmds.clear();
							_cmdrsp.clear();
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            return;
		}
		// Acknowledges a beacon frame. It stamps BLESend's lock or unlock time, which
		// sendBleUnlock checks later, and clears pkecmd. It uses _req when one is pending and
		// pkecmd otherwise.
		if (msg.type.equals("39")) {
			if(_req!=null) {
				if (_req._trcd.equals("303117")) {
					BLESend._tmunlock = System.currentTimeMillis();
					pkecmd = "";
				} else if (_req._trcd.equals("303112")) {
					BLESend._tmlock = System.currentTimeMillis();
					pkecmd = "";
				} else if (_req._trcd.equals("303119")) {
					pkecmd = "";
				}
				_req = null;
			}else{
				if (pkecmd.equals("303117")) {
					BLESend._tmunlock = System.currentTimeMillis();
					pkecmd = "";
				} else if (pkecmd.equals("303112")) {
					BLESend._tmlock = System.currentTimeMillis();
					pkecmd = "";
				} else if (pkecmd.equals("303119")) {
					pkecmd = "";
				}
			}
		}
		// Because parseMsg copies type into trcd, every type-35 frame with a pending request
		// completes it here.
		if (msg.type.equals("35")) {
			do {
				if (_req == null)
					break;
				if (msg.trcd.equals("35")) {
					if (_req._hbs != null)
						_req._hbs.sendEmptyMessage(0);
					_req._bleparm = "suc";
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
					UtilsDialog.hideWaiting();
					_req = null;
					return;
				}
				if (_req._seq.equals(msg.trsq)) {
					ret = true;
					if (_req._hbs != null)
						_req._hbs.sendEmptyMessage(0);
					_req._bleparm = "suc";
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
					UtilsDialog.hideWaiting();
					_req = null;
				}
			} while (false);
			if (ret)
				return;
		}
		// Completes only requests whose _bleparm holds a 3032xx code, as set by getCmd's air-clean
		// branches; 303432 and 303433 do not match.
		if (msg.type.equals("3B")) {
			if (_req == null || _req._bleparm == null || !_req._bleparm.contains("3032"))
				return;
			if (_req._hbs != null)
				_req._hbs.sendEmptyMessage(0);
			_req._bleparm = "suc";
			node.clear();
			UtilsField.setRetCode(node, "000000");
			CmdHelper.sendMessage(_req._slot, 0, node);
			UtilsDialog.hideWaiting();
			_req = null;
			return;
		}
		// Every remaining case only completes a pending request.
		if (_req == null)
			return;
		if (_req._seq == null && msg.trcd.equals("12")) {
			if (_req._hbs != null)
				_req._hbs.sendEmptyMessage(0);
			_req._bleparm = "suc";
			node.clear();
			UtilsField.setRetCode(node, "000000");
			CmdHelper.sendMessage(_req._slot, 0, node);
			_req = null;
			UtilsDialog.hideWaiting();
			return;
		}
        // Matches the sequence byte echoed back against the one getCmd stamped into _req._seq.
        if (_req._seq.equals(msg.trsq)) {
            if (_req._hbs != null)
                _req._hbs.sendEmptyMessage(0);
            _req._bleparm = "suc";
            node.clear();
            UtilsField.setRetCode(node, "000000");
            CmdHelper.sendMessage(_req._slot, 0, node);
            _req = null;
            UtilsDialog.hideWaiting();
            return;
        }
	}
		
	/**
	 * Consumes exactly mlen chars and resets mlen, so the next onRecvice searches for a new
	 * header.
	 */
	@Override
	public boolean getResponse(BtMsg msg) {
		if (buf.length() >= mlen) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(pack, msg);
		} else {
			return false;
		}
	}
	
	/**
	 * Splits a frame into header (0-4), type (4-6), sequence (6-8), payload and a 2-char trailer.
	 * It returns true even after a caught exception, which can leave trcd or type null; onMessage
	 * checks for that.
	 */
	public boolean parseMsg(String v, BtMsg msg) {
		if (v.length() < 6)
			return false;
		if (v.substring(0, 8).equals("FF050200")) {
			btmode = MODE_SET_RAND;
			return false;
		}
		if (!chkRsp(v))
			return false;
		try {
			msg.pack = v;
			if (btencode) {
				// FF11 frames are decrypted with the key from UtilsField.btkey, and FF12 frames
				// with btrand. For a 40-char frame the body is 32 chars, one 16-byte block, which
				// decrypts to sequence plus payload. It is spliced back between the first 6 chars
				// and the trailer, so the offsets below match plain frames.
				if (v.substring(2, 4).equals("11")) {
					String body = v.substring(6, v.length() - 2);
					if ((body.length() % 32) != 0)
						return false;
					String oldkey = UtilsField.btkey(null);
					SpUtil.getInstance().setBtKey(oldkey);
					String plain = AESEbcHelper.decrypt(body);
					v = v.substring(0, 6) + plain + v.substring(v.length() - 2);
				}
				else if (v.substring(2, 4).equals("12")) {
					String body = v.substring(6, v.length() - 2);
					if ((body.length() % 32) != 0)
						return false;
					SpUtil.getInstance().setBtKey(btrand);
					String plain = AESEbcHelper.decrypt(body);
					v = v.substring(0, 6) + plain + v.substring(v.length() - 2);
				}
			}
			msg.type = v.substring(4, 6);
			msg.trsq = v.substring(6, 8);
			msg.msg = v.substring(8, v.length() - 2);
			msg.trcd = msg.type;
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace ();
		} catch (NumberFormatException e) {
			e.printStackTrace ();
		}
		return true;
	}

	/**
	 * Firmware update is not handled by this protocol, so this method and the ones below do
	 * nothing.
	 */
	@Override
	public void initFrimUpdate(OnBleMsg listener, int mode) {

	}

	@Override
	public void sendFirmInfo(String v) {

	}

	@Override
	public void sendFirmCheck(String v) {

	}

	@Override
	public void sendFirmUpdate(String v) {

	}

	@Override
	public void sendFirm(String v) {

	}

	/**
	 * Guarded by _lock so that concurrent calls cancel the timer only once.
	 */
	@Override
	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	
	private Timer _timer;
	/**
	 * Time of the current maintenance pass; every timeout in that pass compares against it.
	 */
	private long	_stimer;
	private Lock _lock = new ReentrantLock();
	/**
	 * Counts passes: every 4th pass resends the handshake and every 2nd reads RSSI.
	 */
	private int _validseq = 0;
	
	@Override
	public void checkThread() {
		runThread();
	}
	
	/**
	 * One maintenance pass: resend the handshake, keep the link alive, then expire _req and
	 * _swapreq.
	 */
	private synchronized void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		do {
			if (BluetoothControl.isConnected()) {
				if (btmode < MODE_VALID || btrand.length() != 32) {
					if ((_validseq % 4) == 0)
						sendValid();
				}
				if ((_validseq % 2) == 0) {
					BluetoothControl.onReadRemoteRssi();
				}
			}
			// When nothing has been sent for 4500 ms, a distance frame keeps the link busy;
			// sendDis does this only once validated.
			if ((_stimer - BluetoothControl.tmsend) > 1000 * 4 + 500)
				sendDis();
			try {
				if (_req != null) {
					do {
						// Beacon commands are resent instead of failed. For a send at t, a pass at
						// t+1200 resends and sets _ret to 11 so this happens only once; a pass at
						// t+2100 resends again and drops the request.
						if (_req._trcd != null && (_req._trcd.equals("303119") || _req._trcd.equals("303112") || _req._trcd.equals("303117"))) {
							if ((_stimer - _req._tmsend) > 2000) {
								BluetoothControl.sendCfg(_req._blecmd);
								_req = null;
								break;
							} else if ((_stimer - _req._tmsend) > 1000 && _req._ret != 11) {
								_req._ret = 11;
								BluetoothControl.sendCfg(_req._blecmd);
							}
							break;
						}
						if (_stimer > _thtime) {
							if (_req._hb != null)
								_req._hb.sendEmptyMessage(0);
							else
								UtilsMsg.response(_req._slot, _req._mode, "EC0177");
							_req = null;
							break;
						}
						// The 3 ms margin makes the request expire just before its _expire time.
						if (_stimer > _req._expire - 3) {
							UtilsDialog.hideWaiting();
							UtilsMsg.response(_req._slot, _req._mode, "EC0177");
							_req = null;
							break;
						}
					} while (false);
				}
				// An expired exchange is reported with -1, but it is cleared only when it has a
				// handler.
				if (_swapreq != null && _stimer > _swapreq._expire) {
					if (_swapreq._hb != null) {
						_swapreq._hb.sendEmptyMessage(-1);
						_swapreq = null;
					}
				}
			} catch (Exception e) {
				UtilsDialog.hideWaiting();
			}
		} while (false);
	}
	
	private void sendDis() {
		if (btmode != MODE_VALID)
			return;
		BluetoothControl.sendCfg(cmdTimer());
	}	
	
	@Override
	public void sendValid() {
		if (btmode != MODE_VALID && BluetoothControl.isConnected())
			BluetoothControl.sendCfg(cmdValid());
	}
	
	@Override
	public synchronized void sendCmd(CmdRequest req)	{
		checkThread();
		String 		cmd = "";
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_req = req;
			// An empty sequence lets getCmd stamp the sequence number it is about to use.
			req._seq = "";
			if (req._trcd.equals("303420")){
				_cmds.clear();
				_cmdrsp.clear();
				_cmds = getCmdSwap(req._trcd, req._keys);
				_swapreq = req;
				String swapcmd = "";
				ControllerHelper.addLoadingText("lang.tips.command");
				ControllerHelper.addLoadingText("lang.tips.conn_tcp");
				ControllerHelper.addLoadingText("lang.tips.request");
				ControllerHelper.addLoadingText("lang.tips.wait_srv");
				// Allows 5000 ms per fragment: 3 frames give now + 15000. All the frames go out in
				// one sendCfg call.
				_swapreq._expire = System.currentTimeMillis();
				for (int i=0;i<_cmds.size();i++) {
					_swapreq._expire += 1000 * 5;
					swapcmd += _cmds.get(i);
				}
				_thtime = _swapreq._expire;
				BluetoothControl.sendCfg(swapcmd);
				ControllerHelper.addLoadingText("lang.tips.response");
			}else {
				cmd = getCmd(req._trcd, req._keys);
				_req._blecmd = cmd;
				_stime = System.currentTimeMillis();
				_thtime = _stime + 1000 * 3 + 900;
				ControllerHelper.addLoadingText("lang.tips.command");
				ControllerHelper.addLoadingText("lang.tips.conn_tcp");
				ControllerHelper.addLoadingText("lang.tips.request");
				ControllerHelper.addLoadingText("lang.tips.wait_srv");
				BluetoothControl.sendCfg(cmd);
				ControllerHelper.addLoadingText("lang.tips.response");
				// These two codes get no tracked reply: clearing _req means neither a timeout nor
				// a completion will be reported for them.
				if (req._trcd.equals("303433") || req._trcd.equals("303432"))
					_req = null;
			}
			return;
		}
		if (req._hb != null) {
			TreeNode node = new TreeNode();
			node.clear();
			UtilsField.setRetCode(node, "EC0175");
			Message message = new Message();
			message.what = 0;
			message.obj = node.toJson();
			req._hb.sendMessage(message);
			req._hb.sendEmptyMessage(0);
		} else {
			UtilsMsg.response(req._slot, req._mode, "EC0175");
		}
		_req = null;
		return;
	}

	/**
	 * Builds one 40-char frame: header, trcd, sequence, 30-char body and checksum. The checksum is
	 * the byte sum mod 256 of the plain frame. For example, FF00 34 05 with a zero body gives
	 * 0xFF+0x34+0x05 = 312, and 312 mod 256 = 56, so the trailer is 38. When ebtc is set, sequence
	 * plus body are AES-encrypted and the checksum still covers the plain bytes.
	 */
	public String getCmd(String trcd, String body, boolean ebtc) {
		String msg = "";
		String seq = "";
		String makmsg = "";
		String header;
		int i, len;
		int sum = 0;
		char[] 		bytes;
		UtilsField.btkey(null);
		if (++gsSequence > 255)
			gsSequence = 0;
		// Pads with zeros and cuts to 30 chars, so body must have at least 2 chars or substring
		// fails.
		body = (body + "0000000000000000000000000000").substring(0, 30);
		// Stamps the request only while its sequence is empty, so later frames do not overwrite
		// the first one.
		if (_req != null && _req._seq.isEmpty()) {
			_req._seq = String.format("%02X", gsSequence);
		}
		if (ebtc) {
			if (btmode < MODE_VALID)
				header = "FF11";
			else
				header = "FF12";
            msg = String.format(header+"%s"+"%02X", trcd, gsSequence) + body;
		} else {
			header = "FF00";
            msg = String.format(header+"%s"+"%02X", trcd, gsSequence) + body;
		}
		LogManager.i("EXTRA_DATA BLE Send", msg);
		bytes = Hex.hex2char(msg);
		len = bytes.length;
		for (i=0; i<len; i++)
			sum += bytes[i];
		sum %= 256;
		if (ebtc) {
			seq = String.format("%02X", gsSequence);
			makmsg = seq + body;
			String oldkey = btrand;
			// Before validation the key comes from UtilsField.btkey; after it, the key is btrand
			// from the handshake.
			if (btmode < MODE_VALID)
				oldkey = UtilsField.btkey(null);
			SpUtil.getInstance().setBtKey(oldkey);
			String cipher = AESEbcHelper.encrypt(makmsg);
			if (btmode < MODE_VALID)
				msg = String.format("FF11%s", trcd) + cipher;
			else
				msg = String.format("FF12%s", trcd) + cipher;
		} else {
            msg = String.format("FF00%s"+"%02X", trcd, gsSequence) + body;
		}
		msg += String.format("%02X", sum);
		return msg;
	}	
	
	/**
	 * Wraps the data as EF, a length byte (data bytes + 1) and an op byte: 0x57 with addr and
	 * value, or 0x52 with addr alone. It then cuts the result into 24-char chunks. A 24-char
	 * addr+value gives 30 chars, so there are 2 fragments, of 24 and 6 chars.
	 */
	public  List<String> getCmdSwap(String trcd, TreeNode node){
		String msg = "";
		List<String> frames = new ArrayList<>();
		if (trcd.equals("303420")) {
			String data = node.get("addr") + node.get("value");
			if(node.get("operator").equals("1")){
				msg = String.format("EF%02X%02X", data.length()/2+1,0x57) + data;
			}else{
				msg = String.format("EF%02X%02X", node.get("addr").length()/2+1,0x52) + node.get("addr");
			}
			int msg_number = msg.length()/24 + (msg.length()%24>0?1:0);
			int msg_index = 1;
			while (msg.isEmpty() == false){
				String msg_send = "";
				if (msg.length() > 24){
					msg_send = msg.substring(0,24);
					msg = msg.substring(24);
				}else{
					msg_send = msg;
					msg = "";
				}
				frames.add(getCmds("E0",_packseq,msg_number,msg_index, msg_send, false));
				msg_index++;
			}
		}
		return frames;
	}

	/**
	 * Prefixes each chunk with count, index and chunk byte length; 6 + 24 chars fits the 30-char
	 * body exactly, and shorter chunks are zero-padded.
	 */
	private String getCmds(String trcd, long packseq,int total,int current, String body, boolean ebtc) {
		String msg = "";
		int i, len;
		int sum = 0;
		char[] 		bytes;
		UtilsField.btkey(null);
		body = String.format("%02X%02X%02X",total,current,body.length()/2) +body+ "0000000000000000000000000000";
		body = body.substring(0, 30);
		if (_swapreq!=null&&_swapreq._seq.isEmpty()) {
			_swapreq._seq = String.format("%02X", packseq);
		}
		
		if (ebtc) {
            msg = String.format("FF12%s"+"%02X", trcd, packseq) + body;
		} else {
            msg = String.format("FF00%s"+"%02X", trcd, packseq) + body;
		}
		LogManager.i("EXTRA_DATA BLE Send", msg);
		bytes = Hex.hex2char(msg);
		len = bytes.length;
		for (i=0; i<len; i++)
			sum += bytes[i];
		sum %= 256;
		if (ebtc) {
			String makmsg = String.format("%02X", packseq) + body;
			String oldkey = btrand;
			SpUtil.getInstance().setBtKey(oldkey);
			String cipher = AESEbcHelper.encrypt(makmsg);
			if (btmode < MODE_VALID)
				msg = String.format("FF11%s", trcd) + cipher;
			else
				msg = String.format("FF12%s", trcd) + cipher;
		} else {
            msg = String.format("FF00%s"+"%02X", trcd, packseq) + body;
		}
		msg += String.format("%02X", sum);
		return msg;
	}
	
	/**
	 * Sends the beacon distance as one byte; type 34 replies are ignored.
	 */
	public	String	cmdTimer()		{
		return getCmd("34", String.format("%02X", UtilsApp.gsIbeacon().getDis()), false);
	}
	
	public	String	cmdValid() {
		_paswd = "303030303030";
		return getCmd("33", "303030303030", btencode);
	}
	
	public	String	cmdBeacon(String cmd)	{
		return getCmd("39", cmd, btencode);
	}	
	
	/**
	 * Wraps cmd as AA55, a length byte (cmd bytes + 2), cmd and a checksum over every byte after
	 * AA55. For example "0102" gives AA55040102, then 04+01+02 = 07.
	 */
	public	String	cmdMake(String cmd) {
		char[]			bytes;
		String			msg = "AA55" + String.format("%02X", cmd.length() / 2 + 2) + cmd;
		int i, len, sum = 0;
		
		bytes = Hex.hex2char(msg);
		len = bytes.length;
		for (i=2; i<len; i++)
			sum += bytes[i];
		sum %= 256;
		msg += String.format("%02X", sum);
		return getCmd("35", msg, btencode);
	}
	
	/**
	 * Appends the device's stop delay as one byte; 0x1E is used when there is no device or the
	 * value is 0.
	 */
	public	String	cmdStart(String cmd) {
		TreeNode dev = UtilsField.curdev();
		String stopdelay = "1E";
		if (dev != null) {
			dev.get("stopdelay");
			stopdelay = String.format("%02X",dev.getInt("stopdelay"));
		}
		if (stopdelay.equals("00"))
			stopdelay = "1E";
		cmd = cmd + stopdelay;
		return getCmd("3A", cmd, btencode);
	}	
	
	public	String	cmdLock(String cmd)		{
		return getCmd("3A", cmd, btencode);
	}	
	
	public	String	cmdStop(String cmd)		{
		return getCmd("3A", cmd, btencode);
	}
	
	public	String	cmdPainc()		{
		return getCmd("3A", "00000100", btencode);
	}
	
	public	String	cmdAirclean(String cmd)		{
		return getCmd("3B", "82" + cmd, btencode);
	}
	
	@Override
	public void sendShake() {
		if (UtilsApp.gsRuntime().getInt("config.bleshake") <= 0)
			return;
		if (isValid()) {
			CmdRequest request = new CmdRequest();
			request._keys = new TreeNode();
			request._ip = Server.getIp();
			request._domain = Server.getDomain();
			request._domain2 = Server.getDomain2();
			request._domain3 = Server.getDomain3();
			request._port = Server.getPortCmd();
			request._timeout = Server.getTimeout();
			request._expire = System.currentTimeMillis() + request._timeout;
			request._tmsend = System.currentTimeMillis();
			request._slot = -1;
			request._mode = 1;
			request._trcd = "303119";
			sendCmd(request);
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
		}
	}
	
	/**
	 * Sends the lock code only after an unlock is outstanding (_unlocked > _locked) and more than
	 * 4000 ms have passed since it. For example, unlocked 3, locked 2 and an unlock 5000 ms ago
	 * sends, then sets locked to 3. It returns 0 when sent and -1 otherwise.
	 */
	@Override
	public int sendBleLock()
	{
		if (!UtilsField.isBlePke())
			return -1;
		if (!isValid())
			return -1;
		if (BLESend._unlocked != BLESend._locked || BLESend._tmlock != 0) {
			if (BLESend._unlocked <= BLESend._locked) {
				return -1;
			}
		} else if (BLESend._unlocked <= BLESend._locked){
			// With equal counters, a new lock is refused within 900 ms of the last one.
			if (BLESend._tmlock != 0 || System.currentTimeMillis() - BLESend._timelock < 900)
				return -1;
		}
		if (BLESend._timeunlock > 0) {
			long delta = System.currentTimeMillis() - BLESend._timeunlock;
			if (delta > 4000) {
				
			} else {
				return -1;
			}
		} else {
			return -1;
		}
		CmdRequest	request = new CmdRequest();
		request._keys = new TreeNode();
		request._ip = "";
		request._domain = "";
		request._domain2 = "";
		request._domain3 = "";
		request._port = Server.getPortCmd();
		request._timeout = Server.getTimeout();
		request._expire = System.currentTimeMillis() + request._timeout;
		request._slot = -1;
		request._mode = 1;
		request._trcd = "303112";
		sendCmd(request);
		BLESend._locked = BLESend._unlocked;
		BLESend._tmlock = 0;
		BLESend._timelock = System.currentTimeMillis();
		return 0;
	}
	
	/**
	 * Records a lock without sending anything, under the same condition of an outstanding unlock
	 * more than 4000 ms old.
	 */
	@Override
	public int sendBleLockSet()
	{
		if (!UtilsField.isBlePke())
			return -1;
		if (BLESend._unlocked <= BLESend._locked) {
			return -1;
		}
		if (BLESend._timeunlock > 0) {
			long delta = System.currentTimeMillis() - BLESend._timeunlock;
			if (delta > 4000) {
				BLESend._locked = BLESend._unlocked;
				BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();
				return 0;
			} else {
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Unlock is sent when both counters are still 0 and nothing is outstanding, and it sets
	 * unlocked to locked + 1. An outstanding unlock with no type-39 ack is resent only between
	 * 2200 and 4000 ms after it. Past 4000 ms it is marked in _tmunlock and refused.
	 */
	@Override
	public int sendBleUnlock()
	{
		if (!UtilsField.isBlePke())
			return -1;
		if (!isValid())
			return -1;
		if (BLESend._unlocked != BLESend._locked) {
			if (BLESend._tmunlock != 0) {
				return -1;
			} else {
				long delta = System.currentTimeMillis() - BLESend._timeunlock;
				if (delta < 2200)
					return -1;
				if (System.currentTimeMillis() - BLESend._timeunlock > 4000) {
					BLESend._tmunlock = System.currentTimeMillis();
					return -1;
				}
			}
		} else {
			if (BLESend._unlocked > 0)
				return -1;
		}
		CmdRequest	request = new CmdRequest();
		request._keys = new TreeNode();
		request._ip = "";
		request._domain = "";
		request._domain2 = "";
		request._domain3 = "";
		request._port = Server.getPortCmd();
		request._timeout = Server.getTimeout();
		request._expire = System.currentTimeMillis() + request._timeout;
		request._slot = -1;
		request._mode = 1;
		request._trcd = "303117";
		sendCmd(request);
		BLESend._unlocked = BLESend._locked + 1;
		BLESend._tmunlock = 0;
		BLESend._timeunlock = System.currentTimeMillis();
		return 0;
	}

	/**
	 * These three entry points do nothing and report 0.
	 */
	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}
	@Override
	public int bleShake() {
		return 0;
	}

	/**
	 * Maps a transaction code to a frame, and returns "" for 303399 or an unknown code. Branches
	 * that set _req._bleparm assume sendCmd has already set _req. The beacon branches set pkecmd
	 * so a type-39 ack can be matched when _req is gone.
	 */
	@Override
	public String getCmd(String trcd, TreeNode node)	{
		long	tmds = System.currentTimeMillis() / 1000;
		_lscode = "";
		if (trcd.equals("303130")) {
			return cmdLock("08000000");
		}
		if (trcd.equals("303131")) {
			return cmdLock("00080000");
		}
		if (trcd.equals("303124")) {
			return cmdStop("00002000");
		}
		if (trcd.equals("303125")) {
			return cmdStop("00020000");
		}
		if (trcd.equals("303126")) {
			return cmdStop("00030000");
		}
		if (trcd.equals("303127")) {
			return cmdStop("00070000");
		}
		if (trcd.equals("303120")) {
			return cmdStart("020000");
		}
		if (trcd.equals("303121")) {
			return cmdStart("030000");
		}
		if (trcd.equals("303122")) {
			return cmdStart("070000");
		}
		if (trcd.equals("303101"))	{
			return	cmdPainc();
		}
		if (trcd.equals("303103"))	{
			return	cmdStart("00004000");
		}
		if (trcd.equals("303110"))	{
			return	cmdLock("00010000");
		}
		if (trcd.equals("303111"))	{
			return	cmdLock("00050000");
		}
		if (trcd.equals("303115"))	{
			return	cmdLock("01000000");
		}
		if (trcd.equals("303116"))	{
			return	cmdLock("05000000");
		}
		if (trcd.equals("303132"))	{
			return	cmdStart("00040000");
		}
		if (trcd.equals("303133"))	{
			return	cmdStart("04000000");
		}
		if (trcd.equals("303432"))	{
			_req._bleparm = "303432";
			return	getCmd("3E", "02"+node.get("data0") + node.get("data1"), btencode);
		}
		if (trcd.equals("303433"))	{
			_req._bleparm = "303433";
			return	getCmd("3E", "01", btencode);
		}
		if (trcd.equals("303112"))	{
			_blelockcmd = cmdBeacon("00010000");
			pkecmd = trcd;
			return _blelockcmd;
		}
		if (trcd.equals("303117"))	{
			_bleunlockcmd = cmdBeacon("01000000");
			pkecmd = trcd;
			return _bleunlockcmd;
		}
		if (trcd.equals("303119"))	{
			_bleshakecmd = cmdBeacon("80000000");
			pkecmd = trcd;
			return _bleshakecmd;
		}
		if (trcd.equals("303210"))	{
			_req._bleparm = "303210";
			return	cmdAirclean("01" + String.format("%04X", node.getInt("delay")) + "00000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303211"))	{
			_req._bleparm = "303211";
			return	cmdAirclean("09000000000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303212"))	{
			_req._bleparm = "303212";
			return	cmdAirclean("02000000000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303213"))	{
			_req._bleparm = "303213";
			return	cmdAirclean("0A000000000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303214"))	{
			_req._bleparm = "303214";
			return	cmdAirclean("03000000000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303215"))	{
			_req._bleparm = "303215";
			return	cmdAirclean("0B000000000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303220"))	{
			_req._bleparm = "303220";
			return	cmdAirclean("010F0100000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303222"))	{
			_req._bleparm = "303222";
			return	cmdAirclean("04000000000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303225"))	{
			_req._bleparm = "303225";
			// A positive pm25_sound selects 0C, otherwise 0D.
			if (node.getInt("pm25_sound") > 0)
				return	cmdAirclean("0C000000000000" + DateTime.format(tmds, "ymdhi", 0));
			else
				return	cmdAirclean("0D000000000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303223"))	{
			_req._bleparm = "303223";
			// Mode 09 maps to 08, 08 to 07, 07 to 06, and any other mode to 05.
			String mode = node.get("mode");
			if (mode.equals("09"))
				return	cmdAirclean("08000000000000" + DateTime.format(tmds, "ymdhi", 0));
			else if (mode.equals("08"))
				return	cmdAirclean("07000000000000" + DateTime.format(tmds, "ymdhi", 0));
			else if (mode.equals("07"))
				return	cmdAirclean("06000000000000" + DateTime.format(tmds, "ymdhi", 0));
			else
				return	cmdAirclean("05000000000000" + DateTime.format(tmds, "ymdhi", 0));
		}
		if (trcd.equals("303399")) {
			_req._bleparm = "303399";
			return "";
		}
		// The body is 100000, upload1, upload2, the current time, then upload3.
		if (trcd.equals("303221"))	{
			_req._bleparm = "303221";
			String ret = "100000";
			ret += node.get("upload1");
			ret += node.get("upload2");
			ret += DateTime.format(tmds, "ymdhi", 0);
			ret += node.get("upload3");
			return	cmdAirclean(ret);
		}
		return "";
	}
}
