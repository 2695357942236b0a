/*
 * Drives a Bluetooth LE vehicle module by turning request codes into hex command frames and
 * reading hex text that comes back. sendCmd(CmdRequest) stores the request in _req, and
 * getCmd(trcd, keys) builds the frame and also schedules it on the main looper, so building and
 * sending happen together. Incoming text collects in buf until onDataRecvice has a whole frame.
 * onMessage then passes it to parserStatus, which updates cached state and completes a matching
 * request, or to parserFF, which answers information requests. _req is shared by all these paths
 * and is cleared by whichever answers it first, including the timeout check in runThread.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleAT04 extends BleAT {
    private Timer _timer;
    /**
     * Time of the latest runThread pass, checked against the pending request's deadlines.
     */
    private long _stimer;
    /**
     * Counts runThread passes. Its remainders set how often validation and RSSI reads happen.
     */
    private int _validseq=0;

    public BleAT04() {
        super();
        _baud="34";
    }

	@Override
	public void sendCmd(CmdRequest req) {
		// Runs before _req is replaced, so a previous request that has passed its deadline is
		// answered with EC0177 before it is overwritten.
		checkThread();

		if (btmode==MODE_VALID && BluetoothControl.isConnected()) {
            String cmd = "";

            // _cmdlock guards the swap of _req and the frame building. getCmd(trcd, keys) also
            // schedules the send, so nothing is transmitted directly here.
            _cmdlock.lock();
            _req = req;
            _req._seq = "";
            cmd = getCmd(_req._trcd,_req._keys);
          	_stime = System.currentTimeMillis();
           	// The request gets 12 seconds. After that, runThread answers it with EC0177.
           	_thtime = _stime + 12*1000;
           	// An empty frame means the code was not recognised, or was 303335, which getCmd has
           	// already answered.
           	if (cmd.isEmpty()) {
                _cmdlock.unlock();
                return ;
            }
            _cmdlock.unlock();
		} else {
			// When the link is not validated or not connected, the caller's _hb handler, if there
			// is one, receives EC0175 as JSON with what 0. The request is then dropped.
			if (req._hb!=null) {
				TreeNode node = new TreeNode();
				node.clear();
				UtilsField.setRetCode(node, "EC0175");
				Message msg = new Message();
				msg.what = 0;

				msg.obj = node.toJson();
				req._hb.sendMessage(msg);
			}

			_req = null;
		}		
	}
	
	/**
	 * Hex text not yet consumed. It lasts across onDataRecvice calls, so a frame split over
	 * several notifications is joined before parsing.
	 */
	String buf ="";

    @Override
    int getkey() {
        final String key = UtilsField.btkey();
        String mode = "";
        TreeNode dev = UtilsField.curdev();
        _uuid =  UtilsUUID.getClientBtMac();
        _paswd = "";
        mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            if (dev!=null) {
                _paswd = "01" + dev.get("paswd");
                if (_paswd.equals("01")) _paswd = "";
            }
        } else if (mode.equals("02") && !key.isEmpty()) {
            _paswd = "02" + key.substring(0, 28);
        } else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0,14) + UtilsUUID.getClientBtMac();
        }
        _paswd="888888";
        return 0;
	}

	@Override
	public boolean onDataRecvice(String s)  {
		buf+=s;

		// Each pass reads one header and finds the frame length. It stops when fewer than four
		// chars remain or the frame is still incomplete.
		while (buf.length()>=4) {
			if (buf.substring(0,2).equals("21") || buf.substring(0,2).equals("22") || buf.substring(0,2).equals("23")) {
				// For 21, 22 and 23 headers, mlen is the second byte plus 8 hex chars, so "2104"
				// gives 12. Anything above 24 is treated as noise: one byte is dropped and
				// scanning resumes.
				mlen=Integer.parseInt(buf.substring(2,4),16)+8;
				if (mlen>24) {
					mlen=0;
					buf=buf.substring(2);
				}
			} else if (buf.substring(0,2).equals("FF")) {
				buf=buf.substring(2);
				mlen=Integer.parseInt(buf.substring(0,2),16)*2;
				buf="FF"+buf;
				if (mlen==0) buf=buf.substring(4);
			} else {
				// skip bytes until a known packet header
				buf=buf.substring(2);
			}
			// An mlen of 0 means a byte was skipped, so scanning goes on. A short buffer waits for
			// more data. Otherwise onMessage consumes exactly mlen chars through getResponse,
			// which resets mlen.
			if (mlen<=0) continue;
			if (buf.length()<mlen) break;
			onMessage();
		}
		
		return false;
	}

    public void parserFF(IBleCmd.BtMsg msg) {
        CmdRequest req = _req;
        TreeNode mresp = new TreeNode();
        String code = "";
        // Acts only while a request is pending. Without one, or with an empty payload, the frame
        // is ignored.
        if (msg.msg.length() >= 2 && req!=null) {
            try {
                String field;
                code = msg.msg.substring(0, 2);
                // The sub-code selects the field. 81 decodes the rest as text firmware. 82 decodes
                // one byte as text brand. 83 keeps six bytes as raw hex field1. 86 keeps one raw
                // byte. Any other sub-code returns and leaves _req pending.
                if (code.equals("81")) {
                    field = Hex.hexStringToString(msg.msg.substring(2));
                    mresp.set("body.firmware", field);
                } else if (code.equals("82")) {
                    field = Hex.hexStringToString(msg.msg.substring(2,4));
                    mresp.set("body.brand", field);
                } else if (code.equals("83")) {
                    field = msg.msg.substring(2,14);
                    mresp.set("body.field1", field);
                } else if (code.equals("86")) {
                    field = msg.msg.substring(2,4);
                    mresp.set("body.303407", field);
                } else return ;
                // _req is cleared before replying, so runThread will not also answer it with a
                // timeout.
                _req = null;
                // With an _h handler, the request object itself is sent with arg2 999, and the
                // JSON is stored in its _rsp. Otherwise _hb receives the JSON with EC0180.
                if (req._h!=null) {
                    UtilsField.setRetCode(mresp, "000000");
                    Message msg2 = new Message();
                    msg2.what = 0;
                    msg2.arg1 = 0;
                    msg2.arg2 = 999;
                    msg2.obj = req;
                    req._rsp = mresp.toJson();
                    req._h.sendMessage(msg2);
                } else {
                    UtilsField.setRetCode(mresp, "EC0180");
                    Message msg3 = new Message();
                    msg3.what = 0;
                    msg3.obj = mresp.toJson();
                    req._hb.sendMessage(msg3);
                }
            } catch (Exception e) {
            }
        }
	}

	public void parserStatus(IBleCmd.BtMsg msg) {
        CmdRequest req = _req;

        TreeNode dev = UtilsField.curdev();
        final TreeNode mresp = new TreeNode();
        TreeNode locs = new TreeNode();

        // b holds the payload bytes that follow the type and length byte.
        char[] b  = Hex.hex2char(msg.msg);
        if (dev!=null && msg.msg.length() >= 2) {
            // Starts from a copy of the cached lloc, so fields not reported in this frame keep
            // their last values.
            locs.copy(dev.node("lloc"));

            // Only type 21 frames change state. Types 22 and 23 are routed here but pass through
            // untouched.
            if(msg.trcd.equals("21")) {
                // Bit 0x04 of the first byte sets eng and acc together. A pending 303120 (when
                // set) or 303125 (when clear) is completed here. It gets 000000 on its slot, its
                // media is played, _req is cleared and the waiting dialog is hidden.
                if ((b[0]&0x04)>0) {
                    locs.set("eng","1");
                    locs.set("acc","1");
                    if (req!=null && req._trcd.equals("303120")) {
                        //acc_on
                        mresp.clear();
                        UtilsField.setRetCode(mresp,"000000");
                        CmdHelper.sendMessage(req._slot,0,mresp);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                } else {
                    locs.set("eng","0");
                    locs.set("acc","0");
                    if (req!=null && req._trcd.equals("303125")) {
                        //acc_off
                        mresp.clear();
                        UtilsField.setRetCode(mresp,"000000");
                        CmdHelper.sendMessage(req._slot,0,mresp);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
                locs.set("dor_rb",(b[0]&0x10)>0 ? "1" :"0");
                locs.set("dor_lb",(b[0]&0x20)>0 ? "1" :"0");
                locs.set("dor_rf",(b[0]&0x40)>0 ? "1" :"0");
                locs.set("dor_lf",(b[0]&0x80)>0 ? "1" :"0");
                locs.set("brk_fot",(b[0]&0x08)>0 ? "1" :"0");
                locs.set("brk_han",(b[1]&0x08)>0 ? "1" :"0");
                // Either 0x02 or 0x40 in the second byte counts as locked, so 0x42 and 0x02 both
                // give lockst 1. A pending 303110 completes when locked, and 303115 when not.
                if ((b[1]&0x02)>0 || (b[1]&0x40)>0) {
                    //locked
                    locs.set("lockst","1");
                    if (req!=null && req._trcd.equals("303110")) {
                        //lock done
                        mresp.clear();
                        UtilsField.setRetCode(mresp,"000000");
                        CmdHelper.sendMessage(req._slot,0,mresp);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                } else {
                    //not locked
                    locs.set("lockst","0");
                    if (req!=null && req._trcd.equals("303115")) {
                        //unlock done
                        mresp.clear();
                        UtilsField.setRetCode(mresp,"000000");
                        CmdHelper.sendMessage(req._slot,0,mresp);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
                // Bit 0x20 of the second byte completes a pending 303130 when set, or 303131 when
                // clear.
                if ((b[1]&0x20)>0) {
                    //trunk open
                    if (req!=null && req._trcd.equals("303130")) {
                        //trunk open
                        mresp.clear();
                        UtilsField.setRetCode(mresp,"000000");
                        CmdHelper.sendMessage(req._slot,0,mresp);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    locs.set("trunk","1");
                } else {
                    //trunk close
                    if (req!=null && req._trcd.equals("303131")) {
                        //trunk close
                        mresp.clear();
                        UtilsField.setRetCode(mresp,"000000");
                        CmdHelper.sendMessage(req._slot,0,mresp);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    locs.set("trunk","0");
                }
                locs.set("dor_frn",(b[0]&0x10)>0 ? "1" :"0");

                // The merged snapshot is forwarded whether or not a request completed.
                SendTcpStatus.onStatusBt(locs);
            }
		}
	}

	@Override
	public void onMessage() {
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();

        if (getResponse(msg)) {
            if (msg.trcd !=null && msg.type !=null) {
                if (msg.type.equals("21")) {
                    parserStatus(msg);
                } else if (msg.type.equals("22")) {
                    parserStatus(msg);
                } else if (msg.type.equals("23")) {
                    parserStatus(msg);
                } else if (msg.type.equals("FF")) {
                    parserFF(msg);
                }
            }
        }
	}

	@Override
	public boolean getResponse(final IBleCmd.BtMsg msg) {
		if (buf.length()>=mlen) {
			String hstr = buf.substring(0,mlen);
			buf=buf.substring(mlen);
			mlen=0;
			return parseMsg(hstr,msg);
		}
		return false;
	}

	@Override
	public boolean parseMsg(final String hstr, final IBleCmd.BtMsg msg) {
        if (hstr.length() < 4) {
            return false;
        } else if (!chkRsp(hstr)) {
            return false;
        } else {
            try {
                msg.pack = hstr;
                msg.type = hstr.substring(0,2);
                msg.trsq = hstr.substring(2,4);
                msg.trcd = msg.type;
                msg.msg = hstr.substring(4);
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return true;
        }
	}
	
    @Override
    public void clear() {
		if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    public void checkThread() {
        runThread();
    }

    private void runThread() {
        _stimer = System.currentTimeMillis();

        _validseq += 1;

        if (BluetoothControl.isConnected()) {
            // While connected but not yet validated, every fourth pass sends the validation frame.
            // Every second pass requests RSSI. So passes 2 and 6 read RSSI only, and pass 4 can do
            // both.
            if (btmode < MODE_VALID && _validseq % 4 == 0) {
                sendValid();
            }

            if ((_validseq % 2) == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        try {
            // Two deadlines apply: the 12-second window set in sendCmd, and 12 ms before the
            // request's own _expire. Whichever passes first sends EC0177 to the request's slot and
            // mode and clears _req.
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 12L) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e){
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
    }

	/**
	 * The compress argument is not read. The frame is the code, the payload length in bytes, the
	 * payload, a checksum and the sequence byte.
	 */
	public String getCmd(String code,String hexs,boolean compress) {
        String s = "";
		UtilsField.btkey(null);
	
		// gsSequence wraps from 255 to 0. The pending request records it as two hex digits in
		// _seq.
		gsSequence+=1;
		if (gsSequence>255)  gsSequence=0;
		if (_req!=null) _req._seq = String.format("%02X",gsSequence);
	
		s = String.format("%s%02X%s",code,hexs.length()/2,hexs);
        char[] cs = Hex.hex2char(s);
        int sum=0;
        for (int i=0; i<cs.length; i++) sum +=cs[i];
		// % binds tighter than ^, so this is the low byte of the sum XOR 255. For "82020080", the
		// sum is 0x82+0x02+0x00+0x80 = 260. 260 % 256 = 4, and 4^255 = 0xFB, giving "82020080FB"
		// plus the sequence byte.
		sum = sum%256^255;
        s = String.format("%s%02X%02X",s,sum,gsSequence);

		return s;
	}
	
	/**
	 * Builds an FA-led frame: a length of payload bytes plus 3, the code, the payload, an XOR of
	 * every byte, a fixed 0A and the sequence. Code 01 with no payload gives "FA0301"; FA^03^01 =
	 * F8, so the frame is "FA0301F80A" plus the sequence.
	 */
	public String getCmd2(String code,String hexs,boolean compress) {
		gsSequence+=1;
		if (gsSequence>255) gsSequence=0;
		if (_req!=null) _req._seq = String.format("%02X",gsSequence);
		
		String s =String.format("FA%02X%s%s",3+hexs.length()/2,code,hexs);
        char[] cs = Hex.hex2char(s);
        int sum=0;
        for (int i=0; i<cs.length; i++) sum ^=cs[i];
        s =String.format("%s%02X0A%02X",s,sum%256,gsSequence);

		// Only this builder records the frame in _lscmd and resets _retry.
		_lscmd = s;
		_retry = 0;

		return s;
	}

    public String cmdTimer(){
        return getCmd("34","",btencode);
    }

    public String cmdValid() {
        // The payload is whatever getkey last left in _paswd.
        return getCmd("33",_paswd,btencode);
    }

    public String cmdBeacon(String txt){
        return getCmd("39",txt,btencode);
    }

    /**
     * Written only by getCmd2 in this class.
     */
    int  _retry;
    String _lscmd="";

    @Override
    public boolean isValid() {
		return btmode==MODE_VALID;
	}

    @Override
    public boolean isConnect() {
        return btmode!=MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
       return cmdValid();
    }
    @Override
    public boolean chkRsp(String s) {
		// Accepts every frame, so parseMsg rejects only text shorter than four chars.
		return true;
	}

    /**
     * Sends the fixed lead-in config frame at once, then cmd 1200 ms later on the main looper.
     * With suc true, the pending request is answered 000000 right after sending, not on a device
     * reply. _req is read when the delay ends, so it is whichever request is pending then.
     */
    public void sendCmd(final String cmd, final boolean suc) {

        BluetoothControl.sendCfg("AA02550AF4");
        Handler han =  new Handler(Looper.getMainLooper());

        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCfg(cmd);
                if (suc && _req != null) {
                    TreeNode mresp = new TreeNode();
                    mresp.clear();
                    UtilsField.setRetCode(mresp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, mresp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
        }, 1200);
    }

    public void sendCmd2(final String cmd) {

        BluetoothControl.sendCfg("AA02550AF4");

        Handler han =  new Handler(Looper.getMainLooper());

        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                int r;
                String msg;
                // The setting defaults to 15, and non-numeric text also falls back to 15.
                String m = DataHelper.getcfg("config.devcfg.303413","15");
                try {
                    r = Integer.parseInt(m);
                } catch (Exception e) {
                    r = 15;
                }
                // Values below 5 are raised to 5, then mapped to (r/5-1)<<5. So 15 gives 2<<5 =
                // 0x40 and the frame "E1024000AC". 17 rounds down to the same 0x40, and 40 gives
                // 0xE0.
                if (r<5) r=5;
                r = r/5-1;
                r = r<<5;

                msg = String.format("E102%02X00AC",r);

                BluetoothControl.sendCfg(msg);
            }
        }, 1000);

        // All three handlers post at the same moment. The frames therefore go out 1, 2 and 3
        // seconds after the lead-in frame, not one delay after another.
        han =  new Handler(Looper.getMainLooper());

        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCfg("E1027000AC");
            }
        }, 2000);

        han =  new Handler(Looper.getMainLooper());
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCfg(cmd);
            }
        }, 3000);
    }

    @Override
    public String getCmd(String trcd, TreeNode keys) {
        String cmd = "";
        TreeNode dev = UtilsField.curdev();

        _trcd = trcd;
        _t_ctl=System.currentTimeMillis();

        if (trcd.equals("303130")) {
            //car_open
            cmd = getCmd("82", "0080", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303131")) {
            //car_close
            cmd = getCmd("82", "0080", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303125")) {
            //acc_off
            cmd = getCmd("82", "0010", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303120")) {
            //acc_on
            cmd = getCmd("82", "0010", false);
            sendCmd2(cmd);
        } else if (trcd.equals("303101")) {
            //seek
            cmd = getCmd("82", "0100", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303110")) {
            //lock
            cmd = getCmd("82", "4000", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303115")) {
            //unlock
            cmd = getCmd("82", "0800", false);
            sendCmd(cmd, false);

        } else if (trcd.equals("303112")) {
            //lock2
            cmd = getCmd("82", "4000", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303117")) {
            //unlock2
            cmd = getCmd("82", "0800", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303132")) {
            //alarm
            cmd = getCmd("82", "8000", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303103")) {
            //light
            cmd = getCmd("82", "0008", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303402")) {
            //firm
            cmd = getCmd2("01", "",false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303408")) {
            //chassisNo
            cmd = getCmd2("06", "",false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303420")) {
            //setphone
            if (keys.get("operator").equals("1")) {
                cmd = getCmd2("05", keys.get("field1"),false);
            } else {
                cmd = getCmd2("03", "",false);
            }
            sendCmd(cmd, false);
        } else if (trcd.equals("303424")) {
            //brand
            if (keys.get("operator").equals("1")) {
                cmd = getCmd2("04", keys.get("brand"),false);
            } else {
                cmd = getCmd2("02", "",false);
            }
            sendCmd(cmd, false);
        } else if (trcd.equals("303335")) {
            //usb type
            BluetoothControl.sendCtrl("C333"+Hex.bytesToHex(keys.get("name").getBytes()));
            UtilsDialog.hideWaiting();
            UtilsMsg.response(_req._slot, _req._mode, "000000");
            _req = null;
        }

        return cmd;
    }

    @Override
    public int bleShake() {
        CmdRequest req = new CmdRequest();
        TreeNode dev = UtilsField.curdev();
        if (isValid() && dev!=null) {
            req._keys = new TreeNode();
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
            req._tmsend = System.currentTimeMillis();
            req._slot = -1;
            req._mode = 1;

            if (dev.get("lloc.lockst").equals("1")) {
                req._trcd = "303115";
                dev.set("lloc.lockst","0");
            } else {
                req._trcd = "303110";
                dev.set("lloc.lockst","1");
            }
            sendCmd(req);
            MediaUtil.onMP("shake",MyApplication.getInstance(),1);
            return 1;
        } else {
            return 0;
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

    //********************     firmware update    ****************************************************************************************************************
    @Override
    public void sendFirmInfo(String data) {

    }

    @Override
    public void sendFirmUpdate(String data) {

    }

    @Override
    public void sendFirm(String data) {

    }

    @Override
    public void sendFirmCheck(String data) {

    }

    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg listener, int mode) {

    }
}
