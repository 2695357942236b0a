/*
 * Drives a Bluetooth link to a vehicle unit using fixed 20-hex-character frames. On connect,
 * setConnect derives a six-digit password with getkey and sends a validation frame. An "FF" reply
 * of "01" moves btmode to MODE_VALID; any other reply sends the initial password and then sets the
 * derived one. Once valid, sendCmd keeps one pending CmdRequest and runThread times it out, while
 * onRecvice reassembles incoming chunks for onMessage to complete that request. The mode, password
 * and sequence counter are static and shared by every instance.
 */
package com.mivenex.ble;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleYH01 extends IBleCmd {
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;

	public BleYH01() {
	}

	@Override
	public synchronized void checkThread() {
		runThread();
	}

	private Timer _timer;
	private Lock _lock = new ReentrantLock();
	private int _validseq = 0;

	/**
	 * Each call is one tick of a counter. While connected, every 4th tick retries validation until
	 * valid, every 2nd reads RSSI and every 6th sends an "00" status poll. The counter is bumped
	 * before the tests, so the tick run by sendValid's checkThread is not a multiple of 4 and does
	 * not resend.
	 */
	public void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) { // 车机连接成功
			if (btmode < MODE_VALID && _validseq % 4 == 0)
				sendValid();
			if (_validseq % 2 == 0)
				BluetoothControl.onReadRemoteRssi();
			if (_validseq % 6 == 0) // 轮询状态
				BluetoothControl.sendCfg(getCmd("00", "00", btencode));
		}
		// A pending request is failed once 5000 ms have passed since sendCmd set _thtime, or else
		// once the clock passes its _expire minus 3. Any exception only hides the waiting dialog.
		try {
			if (_req != null) {
				if (_stimer > _thtime) {
					if (_req._hb != null)
						_req._hb.sendEmptyMessage(0);
					else
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					_req = null;
				} else if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	CmdRequest _req;
	long _stime;
	long _thtime;

	@Override
	public synchronized void sendCmd(CmdRequest req) {
		checkThread();
		if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
			if (req._hb != null)
				req._hb.sendEmptyMessage(0);
			else
				UtilsMsg.response(req._slot, req._mode, "EC0175");
			_req = null;
			return;
		}
		_req = req;
		String cmd = getCmd(_req._trcd, _req._keys);
		_stime = System.currentTimeMillis();
		_thtime = _stime + 5000;
		if (!cmd.isEmpty())
			BluetoothControl.sendCfg(cmd);
		else
			UtilsDialog.hideWaiting();
	}

	private long _stimer;

	/**
	 * Builds "2A" + terminal id + code + data + sequence + "23" as hex text. The shared sequence
	 * runs 1..255 and then wraps to 0 (0xFF increments to 0x100 and is reset), and the same two
	 * digits are stored on the pending request.
	 */
	@SuppressLint("DefaultLocale")
	public String getCmd(String cmd, String keys, boolean bencode) {
		int len = keys.length() / 2;
		gsSequence++;
		if (gsSequence > 0xff)
			gsSequence = 0x00;
		if (_req != null)
			_req._seq = String.format("%02X", gsSequence);
		return String.format("2A%s%s%s%02X23",
				UtilsField.tid(), cmd, keys, gsSequence);
	}

	public String cmdValid(String keys) {
		return getCmd("FF", keys, btencode);
	}

	public String cmdLock(String keys) {
		return getCmd("3", "5", btencode);
	}

	public String cmdUnLock(String keys) {
		return getCmd("3", "4", btencode);
	}

	static String enbtfirm = "";
	static String btfirm = "";
	static String btrand = "";
	static String btrandkey = "";
	static String enbtrand = "";
	public static boolean btencode = true;
	static int btmode = 0;
	static int gsSequence = 0x00;
	final String gsFill = "00000000000000000000000000000000";
	String buf = "";
	int mlen = 0;
	static int gsi = 0;

	public boolean chkRsp(String result) {
		return true;
	}

	@Override
	public void sendValid() {
		if (btmode < MODE_VALID && BluetoothControl.isConnected()) {
			if (_spaswd == 0)
				sendSetPaswd();
			else
				BluetoothControl.sendCfg(cmdValid(_paswd));
			gsi++;
		}
		checkThread();
	}

	@Override
	public void initFrimUpdate(OnBleMsg listener, int mode) {}
	@Override
	public void sendFirm(String fkey) {}
	@Override
	public void sendFirmCheck(String fkey) {}
	@Override
	public void sendFirmInfo(String fkey) {}
	@Override
	public void sendFirmUpdate(String fkey) {}

	static int _spaswd = 0;
	static int _crckey = 0;
	static String _cmd = "";
	static String _paswd = "";	// 当前密码
	static String _trcd="";
	String cmdSetPaswd(String pswd) {
		return getCmd("05", pswd, btencode);
	}

	/**
	 * Blocks the calling thread for 300 ms between the validation write and the set-password
	 * write.
	 */
	void sendSetPaswd() {
		BluetoothControl.sendCfg(cmdValid("123456")); // 初始密码
		SystemClock.sleep(300);
		BluetoothControl.sendCfg(cmdSetPaswd(_paswd)); // 设置密码
	}

	/**
	 * Bitwise CRC-16, polynomial 0x1021, most significant bit first. Only the low 8 bits of each
	 * char are fed, shifted into the top byte; the caller supplies the start value.
	 */
	public int do_crc_16(char[] data_p, int crc16) {
		// 计算CRC16 校验
		int i, j;
		int c, bit_value;

		for (j = 0; j < data_p.length; j++) {
			c = 0xffff & (data_p[j] << 8);
			for (i = 0; i < 8; i++) {
				// The short casts make the XOR negative exactly when bit 15 of crc and data
				// differ, which selects the polynomial step.
				bit_value = (short) crc16 ^ (short) c; // 求当前bit位异或值
				if (bit_value < 0)
					crc16 = 0xffff & ((crc16 << 1) ^ 0x1021);
				else
					crc16 = 0xffff & (crc16 << 1);
				c = 0xffff & (c << 1);
			}
		}
		return 0xffff & crc16;
	}

	/**
	 * Keeps the first six decimal digits of btkey and pads short results from "1212121212". For
	 * example, "a1b2c3" gives "123", then "1231212121212", cut to "123121". A non-zero _spaswd
	 * makes sendValid send cmdValid(_paswd) directly.
	 */
	public static int getkey() {
		char keys[] = (UtilsField.btkey()).toCharArray();
		_paswd = "";
		int i=0;
		for(int n = 0; n < keys.length; n++){
			if(keys[n] >= '0' && keys[n] <= '9'){
				_paswd+=keys[n];
				i++;
			}
			if(i==6)
				break;
		}
		_paswd+="1212121212";
		_paswd = _paswd.substring(0, 6);

		_spaswd = 0xff;
		_crckey = 0xffff & (23205);
		return 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public synchronized boolean onRecvice(String szMsg) {
		if (mlen <= 0) {
			buf += szMsg;
			while (buf.length() >= 6) {
				if (buf.substring(0, 2).equals("2A")) {
					mlen = 20;
					break;
				}
				if (buf.substring(0, 2).equals("28")) {
					mlen = 20;
					break;
				}
				buf = buf.substring(2);
			}
		} else
			buf += szMsg;
		if (mlen > 0) {
			if (buf.length() >= mlen) {
				if (buf.substring(18, 20).equals("23")){
					onMessage();
					return true;
				}else if (buf.substring(18, 20).equals("29")){
					onMessage();
					return true;
				}else{
					buf=buf.substring(2);
					return false;
				}
			} else
				return false;
		}
		return false;
	}

	/**
	 * Returns without sending when there is no current device or fewer than 4 hex chars. Otherwise
	 * it builds on the device's "lloc" values and passes the result to SendTcpStatus.
	 */
	public void parserStatus(BtMsg msg) { // 状态判断
		TreeNode tNode = UtilsField.curdev();
		TreeNode lnode = new TreeNode();
		long ltime = System.currentTimeMillis() / 1000;
		char[] trl = Hex.hex2char(msg.msg);

		if (tNode == null || msg.msg.length() < 4)
			return;
		lnode.copy(tNode.node("lloc"));
		lnode.get("lig_trl");
		// A set bit 0 writes "0" to lig_trl and eng and resets rdt. A clear bit writes "1", and
		// rdt takes the current epoch seconds only if it was 10 or less, so an existing timestamp
		// is kept.
		if ((trl[0] & 0X01) > 0) {
			lnode.set("lig_trl", "0");
			lnode.set("eng", "0");
			lnode.set("rdt", "0");
		} else {
			lnode.set("lig_trl", "1");
			lnode.set("eng", "1");
		}
		if (lnode.getInt("lig_trl") > 0) {
			if (lnode.getInt("rdt") <= 10) {
				lnode.set("rdt", "" + ltime);
			}
		}

		if ((trl[0] & 0X02) > 0) {
			lnode.set("lig_trr", "0");
		} else {
			lnode.set("lig_trr", "1");
		}

		// Voltage is the byte at chars 4-6. Temperature is the 12-bit value at chars 7-10 in
		// tenths, negated when char 6 is "F": "0C8" reads 20.0, "F0C8" reads -20.0.
		if (msg.msg.length() >= 10) {
			lnode.set("volt", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));
			if (msg.msg.substring(6, 7).equals("F")) {
				lnode.set("temp", "" + (-Integer.parseInt(msg.msg.substring(7, 10), 16)) / 10f);
			} else {
				lnode.set("temp", "" + (Integer.parseInt(msg.msg.substring(7, 10), 16)) / 10f);
			}
		}
		SendTcpStatus.onStatusBt(lnode);
	}

	@Override
	public boolean getResponse(BtMsg msg) {
		String str = "";
		boolean ret = false;
		if (buf.length() >= mlen) {
			str = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			ret = parseMsg(str, msg);
		}
		return ret;

	}

	/**
	 * A "2A" frame gives the code at chars 12-14, one data byte at 14-16 and the sequence at
	 * 16-18. A "28" frame gives three data bytes at 12-18, tagged "RS". Any other start leaves msg
	 * unchanged and still returns true.
	 */
	public boolean parseMsg(String szMsg, BtMsg msg) {
		if (szMsg.length() != 20)
			return false;
		if (!chkRsp(szMsg)) {
			Log.e("lzhBLECY002", "invalid response:" + szMsg);
			return false;
		}
		if (szMsg.substring(0, 2).equals("2A")) {
			msg.trcd = szMsg.substring(12, 14);
			msg.trsq = szMsg.substring(16, 18);
			msg.msg = szMsg.substring(14, 16);
			msg.type = "2A";
			if (msg.msg == null)
				msg.msg = "";
		} else if (szMsg.substring(0, 2).equals("28")) {
			msg.msg = szMsg.substring(12, 18);
			msg.type = "RS";
			msg.trcd = "RS";
			if (msg.msg == null)
				msg.msg = "";
		}
		return true;
	}

	@Override
	public String getCmd(String cmd, TreeNode node) {
		String szMsg = "";
		if(cmd.equals("303130")){
			szMsg = getCmd("05", "00", btencode); 
		}else if(cmd.equals("303131")){
			szMsg = getCmd("05", "00", btencode); 
		}else if(cmd.equals("303101")){
			szMsg = getCmd("06", "00", btencode);
		}else if(cmd.equals("303124")){
			szMsg = getCmd("04", "00", btencode);
		}else if(cmd.equals("303125")){
			szMsg = getCmd("04", "00", btencode);
		}else if(cmd.equals("303126")){
			szMsg = getCmd("04", "00", btencode);
		}else if(cmd.equals("303127")){
			szMsg = getCmd("04", "00", btencode);
		}else if(cmd.equals("303120")){
			szMsg = getCmd("03", "00", btencode);
		}else if(cmd.equals("303121")){
			szMsg = getCmd("03", "00", btencode);
		}else if(cmd.equals("303122")){
			szMsg = getCmd("03", "00", btencode);
		}else if(cmd.equals("303103")){
		}else if(cmd.equals("303110")){
			szMsg = getCmd("02", "00", btencode);
		}else if(cmd.equals("303111")){
			szMsg = getCmd("02", "00", btencode);
		}else if(cmd.equals("303115")){
			szMsg = getCmd("01", "00", btencode);
		}else if(cmd.equals("303116")){
			szMsg = getCmd("01", "00", btencode);
		}else if(cmd.equals("303145")){//车辆温度低于15度才可支持使用
			// With no current device it returns "" without a tip.
			TreeNode curdev = UtilsField.curdev();
			if (curdev == null)
				return "";
			float temp = curdev.getFloat("lloc.temp");
			if(temp >= 15){
				UtilsTips.showTips("请在15°C度以下操作","");
				UtilsDialog.hideWaiting();
				return "";
			}
			szMsg = getCmd("03", "00", btencode);			
		}else if(cmd.equals("303146")){
			szMsg = getCmd("04", "00", btencode);
		}else if(cmd.equals("303147")){
			szMsg = getCmd("01", "00", btencode);
		}else if(cmd.equals("303148")){
			szMsg = getCmd("02", "00", btencode);
		}else if(cmd.equals("303132")){
		}else if(cmd.equals("303133")){
		}
		if (szMsg.isEmpty())
			return "";

		return szMsg;
	}

	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleShake() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public String getValid() {
		return cmdUnLock("4");
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	@Override
	public void setConnect(boolean bret) {
		if (!bret){
			btmode = MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
		}else{
			btmode = MODE_GET_RAND;
			getkey();
			checkThread();
			sendValid();
			UtilsField.updateBtSt();
		}
	}

	public void onMessage() {
		BtMsg msg = new BtMsg();
		TreeNode node = new TreeNode();
		
		if(!getResponse(msg) || msg.trcd == null || msg.type == null)
			return;	
		
		// On "FF", any reply other than "01" clears _spaswd, so the following sendValid runs the
		// initial-then-set password sequence.
		if (msg.trcd.equals("FF")) {
			if (msg.msg.equals("01")) {
				btmode = MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(), true);
			}else{
				_spaswd = 0;
				sendValid();
			}
		}else if(msg.trcd.equals("07")){
			
		}else if(msg.type.equals("2A")){
			if(_req != null){
				try {
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
					_req = null;
				} catch (NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}else if(msg.type.equals("RS")){
			if(_req != null){
				try {
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
					_req = null;
				} catch (NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
			parserStatus(msg);
		}		
	}
}
