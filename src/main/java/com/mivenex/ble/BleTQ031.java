/*
 * Runs a Bluetooth command session with a device. setConnect derives a six-digit password,
 * authenticates, and moves btmode from MODE_GET_RAND to MODE_VALID when the device accepts it.
 * onRecvice splits the incoming hex stream into fixed-length frames and passes them through
 * getResponse and parseMsg to onMessage, which handles the auth result, status reports or the
 * reply to the one pending request in _req. Outgoing frames are ASCII "(trcd,seq,keys)" sent as
 * hex. runThread acts as a periodic tick that resends auth, reads RSSI and times out _req, so
 * sendCmd and sendValid call it first.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTQ031 extends IBleCmd{


	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	/**
	 * Static, so the auth state is shared by every instance; isValid and isConnect both read it.
	 */
	static int btmode = MODE_UNKNOWN;
	long _stime;
	long _thtime;
	static int gsi = 0;
	CmdRequest _req;
	/**
	 * Frame sequence number, kept in 0..255 by the three-argument getCmd.
	 */
	static int gsSequence;

	static String _cmd = "";
	public static boolean btencode = true;
	/**
	 * Takes the first six digits of the stored key, pads them with "1212121212" and cuts the
	 * result to six characters. For example, "A1B2C3" gives "123", which becomes "123121". The
	 * nonzero _spaswd makes sendValid authenticate directly with this password.
	 */
	public static int getkey() {
		String btkey = UtilsField.btkey();
		char cs[] = btkey.toCharArray();
		_paswd = "";
		for(int i=0,digits=0;digits<6&&i<cs.length;i++) {
			if(cs[i]>='0'&&cs[i]<='9') {
				_paswd=_paswd+cs[i];
				digits++;
			}
		}
		_paswd=_paswd+"1212121212";
		_paswd=_paswd.substring(0,6);
		_spaswd = 0xff;
		_crckey = 0x5aa5;
		return 0;
	}
	static String btfirm = "";
	static String _paswd = "";
	static int _spaswd = 0;
	static int _crckey = 0;
	final String gsFill="00000000000000000000000000000000";
	static String _trcd = "";
	static String btrandkey = "";
	static String btrand = "";
	static String enbtfirm = "";
	static String enbtrand = "";
	private Timer _timer;
	private long _stimer;

	@Override
	public void sendFirmInfo(String version) {
	}
    @Override
    public void setConnect(boolean st) {
        // On disconnect the mode drops back, so sendCmd refuses commands until a new auth
        // succeeds.
        if(!st) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        }
        else {
            btmode = MODE_GET_RAND;
            // The password must be derived before sendValid builds the auth frame from _paswd.
            getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }
    public boolean chkRsp(String msgre) {
		return true;
    }
	String buf = "";
	int mlen = 0;
	@Override
	public synchronized boolean onRecvice(String re){
		buf += re;
		while(buf.length()>=6){

			if(buf.length()<6) {
				break;
			}
			if(buf.substring(0,2).equals("28")) {
				if(buf.substring(2,4).equals("39")) {
					mlen=26;
				}
				else {
				mlen=18;
				}
			}
			else {
				buf = buf.substring(2);
				continue;
			}
			if(mlen>0) {
				if(buf.length()>=mlen) {
					// onMessage consumes exactly mlen chars through getResponse, so the loop then
					// looks at the next frame.
					onMessage();
					mlen=0;
				}
				else {
					return false;
				}
			}
		}
		return false;
	}
    public void parserStatus(BtMsg msg) {
        TreeNode curdev = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
        Hex.hex2char(msg.msg);
        if(curdev==null||msg.msg.length()<2){
            return;
        }
        lloc.copy(curdev.node("lloc"));
        // Reads only the first payload byte, where "00" means locked or off. Any other type still
        // forwards the unchanged copy of the device's lloc node.
        if( msg.type.equals("02")/* 锁状态*/) {
            if(msg.msg.substring(0,2).equals("00")) {
                lloc.set("lockst", "1");
                lloc.set("vcl_ant", "1");
            }
            else {
                lloc.set("lockst", "0");
                lloc.set("vcl_ant", "0");
            }
        }
        else if(msg.type.equals("06")) {/*acc*/
            if(msg.msg.substring(0,2).equals("00")) {
                lloc.set("acc", "0");
                lloc.set("eng", "0");
            }
            else {
                lloc.set("acc", "1");
                lloc.set("eng", "1");
            }
        }
        else if(msg.type.equals("10")) {/*trunk*/
            if(msg.msg.substring(0,2).equals("00")) {
                lloc.set("trunk", "0");
            }
            else {
                lloc.set("trunk", "1");
            }
        }
        SendTcpStatus.onStatusBt(lloc);
    }
	public void parserStatus69(BtMsg msg) {
		TreeNode curdev = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
        // Needs the five payload bytes that only 26-char frames carry.
        if(curdev==null||msg.msg.length()<10){
            return;
        }
        char cs[] = Hex.hex2char(msg.msg);
        lloc.copy(curdev.node("lloc"));
        lloc.set("wnd_lf", "0");
        lloc.set("wnd_lb", "0");
        lloc.set("wnd_rf", "0");
        lloc.set("wnd_rb", "0");
        // In byte 0 a set bit means off or closed: bit 0 for acc, bits 1 to 4 for the doors, bit 5
        // for the lock and bit 6 for the trunk. Any open door sets dorst to 1. For example, 0x21
        // gives acc 0, lockst 0, all four doors and dorst 1, and trunk 1.
        if((1&cs[0])>0) {
			lloc.set("acc", "0");
			lloc.set("eng", "0");
		}
		else {
			lloc.set("acc", "1");
			lloc.set("eng", "1");
		}
		lloc.set("dorst", "0");
		if((2&cs[0])>0) {
			lloc.set("dor_lf", "0");
		}
		else {
			lloc.set("dor_lf", "1");
			lloc.set("dorst", "1");
		}
		if((4&cs[0])>0) {
			lloc.set("dor_lb", "0");
		}
		else {
			lloc.set("dor_lb", "1");
			lloc.set("dorst", "1");
		}
		if((8&cs[0])>0) {
			lloc.set("dor_rf", "0");
		}
		else {
			lloc.set("dor_rf", "1");
			lloc.set("dorst", "1");
		}
		if((16&cs[0])>0) {
			lloc.set("dor_rb", "0");
		}
		else {
			lloc.set("dor_rb", "1");
			lloc.set("dorst", "1");
		}
		if((32&cs[0])>0) {
			lloc.set("lockst", "0");
			lloc.set("vcl_ant", "0");
		}
		else {
			lloc.set("lockst", "1");
			lloc.set("vcl_ant", "1");
		}
		if((64&cs[0])>0) {
			lloc.set("trunk", "0");
		}
		else {
			lloc.set("trunk", "1");
		}
		// Voltage is payload byte 2 in decimal, so "7C" gives 124.
		lloc.set("volt", ""+Integer.parseInt(msg.msg.substring(4,6),16));
		try {
			// The high bit of byte 3 makes byte 4, the temperature, negative.
			if(cs[3]>127) {
				lloc.set("temp", "-"+Integer.parseInt(msg.msg.substring(8,10),16));
			}
			else {
				lloc.set("temp", ""+Integer.parseInt(msg.msg.substring(8,10),16));
			}
		} catch (Exception e) {
			ToastUtil.makeText("temp"+msg.msg.substring(8), 48);
		}
		lloc.set("fmvolt", UtilsField.getStVoltStr(lloc));
		lloc.set("fmtmp", UtilsField.getStTempStr(lloc));
        SendTcpStatus.onStatusBt(lloc);
	}
	public void onMessage() {
		BtMsg msg = new BtMsg();
		if(getResponse(msg)){
			if(msg.trcd!=null&&msg.type!=null) {
				if(msg.type.equals("31")) { //协商认证
					// A payload of 31 means the password was accepted. Any other value clears
					// _spaswd so that sendValid takes the default-password then set-password path.
					if(msg.msg.equals("31")) { //认证正确
						btmode = MODE_VALID;
		                UtilsField.setBtOnline(UtilsField.tid(), true);
					}
					else {
						_spaswd = 0;
				        sendValid();

					}
				}
				else if(msg.type.equals("39")) { //status report
					    parserStatus69(msg);
				}
				else if(msg.type.equals("32")) {
				}
				else{
                    // Any other type is taken as the reply to the pending request. It answers the
                    // caller's slot with code "000000" and then applies the status byte.
                    if(_req!=null) {
                        try{
                            TreeNode out = new TreeNode();
                            out.clear();
                            UtilsField.setRetCode(out, "000000");
                            CmdHelper.sendMessage(_req._slot,0, out);
                            parserStatus(msg);
                            _req = null;
                        }catch (NullPointerException er) {
                        }
                        UtilsDialog.hideWaiting();
                    }
				}
			}
		}
	}
	@Override
	public boolean getResponse(BtMsg msg) {
		// Relies on onRecvice having set mlen. It removes the frame from buf whether or not
		// parsing succeeds.
		if(buf.length()>=mlen) {
			String re = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen=0;
			return parseMsg(re,msg);
		}
		return false;
	}
	public boolean parseMsg(String msg,BtMsg out) {
			if(msg.length()<14+4) {
				return false;
			}
			if(chkRsp(msg)) {
				out.type=msg.substring(2,4);
				out.trsq=msg.substring(6,12);
				// Drops the leading four header bytes and the trailing byte. An 18-char frame
				// leaves a one-byte payload and a 26-char frame leaves five bytes.
				out.msg=msg.substring(14,msg.length()-2);
				out.trcd=out.type;
				out.pack = msg;
			}
			else {
				Log.e("lzhBLECY002", "invalid response:"+msg);
				return false;
			}
			return true;
	}
	@Override
	public void initFrimUpdate(OnBleMsg listener, int mode) {
	}

	@Override
	public void sendFirm(String firm) {
	}

	@Override
	public void sendFirmUpdate(String msg) {
	}

	@Override
	public void sendFirmCheck(String msg) {
	}
	private Lock _lock = new ReentrantLock();
	private int _validseq = 0;
	@Override
	public void clear() {
		_lock.lock();
		 if (_timer != null)
	        {
	            _timer.cancel();
	            _timer = null;
	        }
		 _lock.unlock();
	}
	@Override
	public synchronized void checkThread() {
		runThread();
	}

	public void runThread() {
		// Incrementing before the modulo checks keeps sendValid from looping, because its own call
		// back into checkThread sees the next count.
		_validseq++;
		_stimer = System.currentTimeMillis();
		if(BluetoothControl.isConnected()) {
			if(btmode<MODE_VALID) {
				if(_validseq%4==0) {
					sendValid();
				}
			}
			if(_validseq%2==0) {
				BluetoothControl.onReadRemoteRssi();
			}
		}
		try {
			if(_req!=null) {
				// _thtime is three seconds after sendCmd sent the frame. Past it, the request gets
				// handler message 0 or EC0174. Before that, it gets EC0177 once the request's own
				// _expire is near.
				if(_stimer>_thtime) {
					if(_req._hb!=null) {
						_req._hb.sendEmptyMessage(0);
					}
					else {
						UtilsMsg.response(_req._slot,_req._mode,"EC0174");
					}
					_req = null;
				}
				else if(_stimer>_req._expire-3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot,_req._mode,"EC0177");
					_req = null;
				}

			}

		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}
	@Override
	public synchronized void sendCmd(CmdRequest req) {
			// The tick runs first so a stale request times out before _req is replaced.
			checkThread();
			if(btmode == MODE_VALID&&BluetoothControl.isConnected()) {
				// _req is set before getCmd so that the three-argument getCmd can stamp the
				// sequence number onto it.
				_req = req;
				String cmd = getCmd(_req._trcd, _req._keys);
				_stime = System.currentTimeMillis();
				_thtime = _stime+3000;
				ControllerHelper.addLoadingText("lang.tips.command");
				ControllerHelper.addLoadingText("lang.tips.conn_tcp");
				ControllerHelper.addLoadingText("lang.tips.request");
				ControllerHelper.addLoadingText("lang.tips.wait_srv");
				BluetoothControl.sendCfg(cmd);
				ControllerHelper.addLoadingText("lang.tips.response");
			}
			else {
                // When not authenticated or not connected, the request ends at once with handler
                // message 0 or EC0175.
                if(req._hb!=null) {
                        req._hb.sendEmptyMessage(0);
                    }
                else {
                    UtilsMsg.response(req._slot, req._mode, "EC0175");
                }
                _req = null;
            }
	}

	// maps a transaction code to the device command code
	@Override
	public String getCmd(String cmd, TreeNode param) {

		String vdata = "";
		if(cmd.equals("303130")) {
			vdata = getCmd("3", "6", btencode);
		}
		else if(cmd.equals("303131")) {
			vdata = getCmd("3", "6", btencode);
		}
		else if(cmd.equals("303101")) {
			vdata = getCmd("3", "3", btencode);
		}
		else if(cmd.equals("303124")) {
			vdata = getCmd("3", "2", btencode);
		}
		else if(cmd.equals("303125")) {
			vdata = getCmd("3", "2", btencode);
		}
		else if(cmd.equals("303126")) {
			vdata = getCmd("3", "2", btencode);
		}
		else if(cmd.equals("303127")) {
			vdata = getCmd("3", "2", btencode);
		}
		else if(cmd.equals("303120")) {
			vdata = getCmd("3", "1", btencode);
		}
		else if(cmd.equals("303121")) {
			vdata = getCmd("3", "1", btencode);
		}
		else if(cmd.equals("303122")) {
			vdata = getCmd("3", "1", btencode);
		}
		else if(cmd.equals("303103")) {
			vdata = getCmd("3", "D", btencode);
		}
		else if(cmd.equals("303110")) {
			vdata = getCmd("3", "5", btencode);
		}
		else if(cmd.equals("303111")) {
			vdata = getCmd("3", "5", btencode);
		}
		else if(cmd.equals("303115")) {
			vdata = getCmd("3", "4", btencode);
		}
		else if(cmd.equals("303116")) {
			vdata = getCmd("3", "4", btencode);
		}
		else if(cmd.equals("303132")) {
			vdata = getCmd("3", "A", btencode);
		}
		else if(cmd.equals("303133")) {
			vdata = getCmd("3", "B", btencode);
		}

		if(vdata.isEmpty()) {
			return "";
		}
		else {
			return vdata;
		}
	}
	@Override
	public boolean isValid() {
        return btmode==MODE_VALID;
    }
    public boolean isConnect() {
        // True from connection onward, even before auth succeeds.
        return btmode!=MODE_UNKNOWN;
    }

	public String cmdValid(String ps) {
		return getCmd("1", ps,btencode);
	}
	@Override
	public String getValid(){
		return cmdUnLock("4");
	}
	@Override
	public void sendValid() {
		// Only acts while not yet authenticated and connected. gsi counts the attempts.
		if(btmode<MODE_VALID) {
			if (BluetoothControl.isConnected()) {
				if (_spaswd == 0) {
					sendSetPaswd();
				} else {
					BluetoothControl.sendCfg(cmdValid(_paswd));
				}
				gsi++;
			}
		}
        checkThread();
    }
	String cmdSetPaswd(String ps) {
		return getCmd("2", ps,btencode);
	}
	void sendSetPaswd() {
		// Authenticates with "123456", waits 300 ms on the calling thread, then sends trcd "2" to
		// set the derived password.
		BluetoothControl.sendCfg(cmdValid("123456"));
        SystemClock.sleep(300);
		BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
	}

	public String cmdUnLock(String ps) {
		return getCmd("3", "4",btencode);
	}
	public String cmdLock(String ps) {
		return getCmd("3", "5",btencode);
	}
	// builds "(trcd,seq,keys)" and returns it as a hex string
	public String getCmd(String trcd,String keys,boolean encode){
		int keylen = keys.length()/2;
		// Wraps from 255 to 0, so the third field is always three digits. For example,
		// "(1,007,123121)" is sent as the hex of its bytes.
		gsSequence+=1;
		if(gsSequence>255) gsSequence=0;
		if(_req!=null) {
			_req._seq = String.format("%03d",gsSequence);
		}
		String regmes = String.format("(%s,%03d,%s)", trcd,gsSequence,keys);
		return Hex.printHexString(regmes.getBytes());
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
}
