/*
 * Drives a Bluetooth vehicle module that exchanges hex-string frames laid out as 28, length,
 * command, payload, sequence, XOR checksum, 29. Outgoing requests go through sendCmd, which builds
 * a frame with getCmd, records it as the single pending request in _req and sends it. Incoming hex
 * is buffered by onDataRecvice, cut into whole frames, and passed through getResponse and parseMsg
 * to onMessage. onMessage sends status frames to parserStatus and takes a B3 frame as the
 * acknowledgement of the pending request. runThread runs on every sendCmd and uses a call counter
 * and the shared _req, _lscmd and _retry fields to send the key, resend, poll status and time out
 * requests.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleAT02 extends BleAT {
	public BleAT02() {
		_baud = "34";
	}

	@Override
	public void sendCmd(CmdRequest req) {
		// Runs the periodic tick first, so an earlier request that has passed its deadline is
		// answered and cleared before _req is overwritten below.
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			_req = req;
			_req._seq = "";
			String dat = getCmd(req._trcd, req._keys);
			_stime = System.currentTimeMillis();
			// This is the deadline runThread checks: once five seconds have passed since sending,
			// the request is answered with EC0177.
			_thtime = _stime + 5000;
			// An empty frame comes from an unmapped code or from the rename path, which has
			// already answered, so nothing is sent.
			if (dat.isEmpty()) {
				_cmdlock.unlock();
				return;
			}
			BluetoothControl.sendCfg(dat);
			_cmdlock.unlock();
		}
		else {
			// Without a validated connection, the caller's handler gets EC0175 with what set to 0,
			// and no request stays pending.
			if (req._hb != null) {
				TreeNode rsp = new TreeNode();
				rsp.clear();
				UtilsField.setRetCode(rsp, "EC0175");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = rsp.toJson();
				req._hb.sendMessage(msg);
			}
			_req = null;
		}
	}

	@Override
	public boolean onDataRecvice(String data) {
		buf += data;
		while (buf.length() >= 4) {
			// The byte N after 28 counts the command, payload and sequence bytes, so a whole frame
			// is N+4 bytes or N*2+8 hex characters; for example, N=03 gives 14.
			if (buf.substring(0, 2).equals("28")) {
				mlen = Integer.parseInt(buf.substring(2, 4), 16) * 2 + 8;
			}
			else {
				// Drops one byte at a time until the buffer starts on a 28 byte.
				buf = buf.substring(2);
			}
			if (mlen <= 0)
				continue;
			// If the frame is still partial, the loop waits for more data, and the header is read
			// again on the next call.
			if (buf.length() < mlen)
				break;
			onMessage();
		}
		return false;
	}

	public void parserStatus(IBleCmd.BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode lloc = new TreeNode();
		char devst[] = Hex.hex2char(msg.msg);
		if (dev == null || msg.msg.length() < 1)
			return;
		// Fills the working node from the device's lloc node, then changes only the acc, eng and
		// lockst keys before reporting it.
		lloc.copy(dev.node("lloc"));
		if (msg.type.equals("C1")) {
			if ((devst[0] & 4) > 0) // 车辆ACC:bit2;
			{
				// eng is set from the same ACC bit as acc.
				lloc.set("acc", "1");
				lloc.set("eng", "1");
			}
			else {
				lloc.set("acc", "0");
				lloc.set("eng", "0");
			}

			if ((devst[0] & 8) > 0) // 车锁:bit3;
			{
				lloc.set("lockst", "1"); // 已上锁
			}
			else {
				lloc.set("lockst", "0"); // 已解锁
			}

			SendTcpStatus.onStatusBt(lloc);
			UtilsField.updateBtSt();
		}
		else if (msg.type.equals("C2")) // 告警位
		{
			// Each of the six low bits of the first status byte raises its own warning tip; bits 0
			// and 1 show the same text.
			if ((devst[0] & 1) > 0) {
				UtilsTips.showTips(Lang.get("lang.device.tooltip.301601"), "images/icon_warn.png");
			}
			if ((devst[0] & 2) > 0) {
				UtilsTips.showTips(Lang.get("lang.device.tooltip.301601"), "images/icon_warn.png");
			}
			if ((devst[0] & 4) > 0) {
				UtilsTips.showTips(Lang.get("lang.device.tooltip.301609"), "images/icon_warn.png");
			}
			if ((devst[0] & 8) > 0) {
				UtilsTips.showTips(Lang.get("lang.device.tooltip.30160X"), "images/icon_warn.png");
			}

			if ((devst[0] & 16) > 0) {
				UtilsTips.showTips(Lang.get("lang.device.tooltip.301603"), "images/icon_warn.png");
			}
			if ((devst[0] & 32) > 0) {
				UtilsTips.showTips(Lang.get("lang.device.tooltip.301511"), "images/icon_warn.png");
			}

		}
		else if (msg.type.equals("C3")) {
		}
	}

	@Override
	public void onMessage() {
		CmdRequest req = _req;
		IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
		TreeNode rsp = new TreeNode();
		// getResponse removes one frame from buf whether or not it parses, so the same frame is
		// never handled twice.
		if (getResponse(msg)) {
			if (msg.trcd == null || msg.type == null)
				return;
			// Status frames are recognised only in the 28-framed form, where the type is the
			// command byte after the length.
			if (msg.type.equals("C1") && msg.trsq.equals("28")) {
				parserStatus(msg);
			}
			else if (msg.type.equals("C2") && msg.trsq.equals("28")) {
				parserStatus(msg);
			}
			else if (msg.type.equals("C3") && msg.trsq.equals("28")) {
				parserStatus(msg);
			}
			else if (msg.type.equals("B3") && req != null) {
				// Lock and unlock acknowledgements record their times in BLESend and clear pkecmd.
				if (req._trcd.equals("303117")) {
					BLESend._tmunlock = System.currentTimeMillis();
					pkecmd = "";
				}
				else if (req._trcd.equals("303112")) {
					BLESend._tmlock = System.currentTimeMillis();
					pkecmd = "";
				}
				rsp.clear();
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(req._slot, 0, rsp);
				MediaUtil.onCommand(req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
				// Sends a door-status query (31/01) after each acknowledgement.
				timerQuery();
			}
		}
	}

	@Override
	public boolean getResponse(IBleCmd.BtMsg msg) {
		if (buf.length() >= mlen) {
			String s = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			// Resetting mlen makes onDataRecvice read a fresh header for the next frame.
			mlen = 0;
			return parseMsg(s, msg);
		}
		return false;
	}

	@Override
	public boolean parseMsg(String pmsg, IBleCmd.BtMsg msg) {
		if (pmsg.length() < 4)
			return false;
		if (!chkRsp(pmsg))
			return false;
		try {
			msg.pack = pmsg;
			msg.type = pmsg.substring(2, 4);
			msg.trsq = pmsg.substring(0, 2);
			// In a 28 frame the type is the command byte at characters 4-5, and the payload leaves
			// out the last six characters, which hold the sequence, checksum and 29; other strings
			// use characters 2-3 as the type.
			if (msg.trsq.equals("28")) {
				msg.type = pmsg.substring(4, 6);
				msg.trcd = msg.type;
				msg.msg = pmsg.substring(6, pmsg.length() - 6);
			}
			else {
				msg.trcd = msg.type;
				msg.msg = pmsg.substring(4);
			}
		}
		catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void clear() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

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

	private long _stimer = 0;
	private int _validseq = 0;

	@Override
	public void checkThread() {
		runThread();
	}

	private void runThread() {
		_stimer = System.currentTimeMillis();
		// _validseq counts ticks: every fourth tick sends the key or polls, and every second tick
		// reads RSSI.
		_validseq++;
		if (BluetoothControl.isConnected()) {
			if (btmode < MODE_VALID) {
				if (_validseq % 4 == 0) // 定时发送密钥
				{
					sendValid();
				}
			}
			else if (_validseq % 4 == 0) {
				if (_req != null) // 等待命令回应
				{
					timerQuery(); // 发送状态查询
				}
				else if (!_lscmd.isEmpty() && _retry < 3) // 定时重发
				{
					BluetoothControl.sendCfg(_lscmd);
					_retry++;
				}
				else // 定时查询状态
				{
					timerQuery();
				}
			}

			if (_validseq % 2 == 0) // 定时查询信号
			{
				BluetoothControl.onReadRemoteRssi();
			}
		}

		try {
			if (_req != null) {
				// _thtime is five seconds after the send in sendCmd; passing it, or passing the
				// request's own _expire less 3, answers EC0177 and clears _req.
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
				else if (_stimer > _req._expire - 3) // 请求即将到期，按超时回应
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		}
		catch (Exception e) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}

	private Timer _timer;

	public String getCmd(String cmd, String data, boolean btencode) {
		String frame = "";
		UtilsField.btkey(null);
		// The sequence byte counts up to FF, wraps to 00, and is copied into the pending request.
		gsSequence++;
		if (gsSequence > 0xff)
			gsSequence = 0x00;
		if (_req != null) {
			_req._seq = String.format("%02X", gsSequence);
		}
		frame = String.format(
				"28%02X%s%s%02X",
				(data.length() / 2 + 2),
				cmd,
				data,
				gsSequence);
		// The checksum is the XOR of every frame byte from 28 through the sequence; for 28 03 31
		// 01 05 it is 1E, which gives 28033101051E29.
		char[] s = Hex.hex2char(frame);
		int d = 0;
		for (char c : s)
			d ^= c;
		frame = String.format("%s%02X%s", frame, d % 0x100, "29");
		// The frame is kept with a zero retry count so runThread can resend it up to three times
		// while no request is pending.
		_lscmd = frame;
		_retry = 0;
		return frame;
	}

	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}

	public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}

	public String cmdBeacon(String g) {
		return getCmd("39", g, btencode);
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	@Override
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public String getValid() {
		return cmdValid();
	}

	@Override
	public boolean chkRsp(String msg) {
		// Because this always returns true, parseMsg rejects only strings shorter than four
		// characters.
		return true;
	}

	/**
	 * 车机模块命令，帧类型：31
	 * 
	名称			值
	寻车命令		20
	车窗控制		10
	后备箱控制	08
	自定义1		04
	自定义2		02
	车门查询命令	01
	上锁命令		80
	解锁命令		40
	 */
	
	
	public void timerQuery() {
		// Door query: frame type 31 with command 01 from the table above.
		String cmd = "31";
		String msg = "01";
		BluetoothControl.sendCfg(getCmd(cmd, msg, false));
	}

	@Override
	public String getCmd(String trcd, TreeNode node) {
		TreeNode dev = UtilsField.curdev();
		// Transaction codes map to the frame-type-31 command bytes in the table above; 303110 and
		// 303112 send the same lock byte, but only 303112 and 303117 record lock times when
		// acknowledged.
		if (trcd.equals("303130")) {
			return getCmd("31", "20", false);
		}
		else if (trcd.equals("303131")) {
			return getCmd("31", "20", false);
		}
		else if (trcd.equals("303125")) {
			return getCmd("31", "04", false);
		}
		else if (trcd.equals("303120")) {
			return getCmd("31", "08", false);
		}
		else if (trcd.equals("303101")) {
			return getCmd("31", "10", false);
		}
		else if (trcd.equals("303110")) {
			return getCmd("31", "80", false);
		}
		else if (trcd.equals("303115")) {
			return getCmd("31", "40", false);
		}
		else if (trcd.equals("303112")) {
			return getCmd("31", "80", false);
		}
		else if (trcd.equals("303117")) {
			return getCmd("31", "40", false);
		}
		else if (trcd.equals("303335")) {
			// The rename is sent directly as a control string and answered at once, and this path
			// still returns an empty frame.
			BluetoothControl.sendCtrl("C333" + Hex.bytesToHex(node.get("name").getBytes()));
			UtilsDialog.hideWaiting();
			UtilsMsg.response(_req._slot, _req._mode, "000000");
			_req = null;
		}
		// Unknown codes return an empty string, which sendCmd treats as nothing to send.
		return "";
	}

}
