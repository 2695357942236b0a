package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

/**
 * A key wired to the car's host terminal: the link needs no login of its own, so it is valid
 * while connected and all data goes to onDataRecvice.
 */
public abstract class IBleHost extends IBleCmd {
	CmdRequest _req, _qreq;
	long _stime, _thtime, _t_ctl;
	String _baud = "", buf = "", _trcd = "";
	int mlen, gsSequence;
	boolean _conn;
	int _tick;

	public abstract boolean onDataRecvice(String hex);

	// Request timeouts, once a tick.
	public void onTimer() {
	}

	public int blePKE() {
		return 0;
	}

	public String getBaud() {
		return _baud;
	}

	@Override
	public void setConnect(boolean connect) {
		_conn = connect;
		// A partly received frame is dropped on any change of the link.
		clear();
		if (!connect && _req != null) {
			// A request still pending when the link is lost is answered with EC0175, so nothing
			// keeps waiting for it.
			UtilsMsg.response(_req._slot, _req._mode, "EC0175");
			_req = null;
		}
		UtilsField.setBtOnline(UtilsField.tid(), connect);
	}

	@Override
	public boolean onRecvice(String hex) {
		// Data before setConnect(true) or after setConnect(false) is ignored.
		if (!_conn)
			return false;
		return onDataRecvice(hex);
	}

	@Override
	public void sendValid() {
		// No login is needed, so validating is just one tick.
		checkThread();
	}

	@Override
	public void checkThread() {
		// The RSSI is read every second tick, so about every 2 s while connected.
		if (_conn && ++_tick % 2 == 0)
			BluetoothControl.onReadRemoteRssi();
		onTimer();
	}

	@Override
	public void clear() {
		buf = "";
		mlen = 0;
	}

	@Override
	public String getValid() {
		return "";
	}

	@Override
	public boolean isValid() {
		return _conn;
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

	@Override
	public void sendFirm(String prm) {
	}

	@Override
	public void sendFirmInfo(String prm) {
	}

	@Override
	public void sendFirmCheck(String prm) {
	}

	@Override
	public void sendFirmUpdate(String prm) {
	}

	@Override
	public void initFrimUpdate(OnBleMsg listener, int mode) {
	}
}
