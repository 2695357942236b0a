/*
 * Implements a Bluetooth vehicle-control protocol on top of BleYZ. Outgoing requests go from
 * sendCmd(CmdRequest) to getCmd(trcd, keys), which builds a hex frame with one of two frame
 * builders and sends it itself through BluetoothControl. Incoming hex text piles up in buf, is cut
 * into frames by onDataRecvice and getResponse, split by parseMsg, and dispatched to parserStatus
 * or parserFF. All of these share the single pending request _req: it is answered by a matching
 * status frame, an FF reply, a delayed success post, or the timeout check in runThread, which
 * sendCmd runs before each send.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleYZGL1 extends BleYZ {
	/**
	 * Time of the latest runThread tick, compared against the request deadlines.
	 */
	private long _stimer;
	private Timer _timer;
	/**
	 * Counts runThread ticks and paces the periodic validation and RSSI reads.
	 */
	private int _validseq = 0;
	
	/**
	 * Last frame built by getCmd2; _retry is reset to zero alongside it.
	 */
	String _lscmd = "";
	int _retry = 0;
	
	@Override
	public void setValid() {
	}
	
	/**
	 * The firmware-update hooks below have empty bodies, so calling them does nothing here.
	 */
	@Override
	public void sendFirmInfo(String path) {
	}
	@Override
	public void sendFirmUpdate(String path) {
	}	
	@Override
	public void sendFirm(String path) {
	}
	@Override
	public void sendFirmCheck(String path) {
	}	
	@Override
	public void initFrimUpdate(OnBleMsg listener, int mode) {
	}	
	
	@Override
	public void sendCmd(CmdRequest req) {
		// Runs the keep-alive and timeout tick first, so a stale _req is answered with EC0177
		// before the new request replaces it.
		checkThread();
		if (btmode==MODE_VALID && BluetoothControl.isConnected()){
			_cmdlock.lock();
			_req = req;
			
			_req._seq = "";
			String cmd = getCmd(_req._trcd, _req._keys);
			_stime = System.currentTimeMillis();
			// Absolute deadline 12000 ms after the send; runThread answers EC0177 once a tick
			// passes it.
			_thtime = _stime+12000;
			// getCmd already sent the frame, so the returned text only decides whether the request
			// was recognised. An unknown code yields "" and leaves _req set until timeout.
			if (cmd.isEmpty()){
				_cmdlock.unlock();
				return;
			}
			
			_cmdlock.unlock();
			return;
		}else{
			// Without a connection, the caller's handler (else its slot) is answered at once with
			// EC0175 and the request is dropped.
			if (req._hb!=null){
				TreeNode rsp = new TreeNode();
				rsp.clear();
				UtilsField.setRetCode(rsp, "EC0175");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = rsp.toJson();
				req._hb.sendMessage(msg);
			}else{
				UtilsMsg.response(req._slot, req._mode, "EC0175");
			}
			_req = null;
		}
	}

	/**
	 * Hex text is appended to buf and whole frames are peeled off; the method always returns
	 * false.
	 */
	@Override
	public boolean onDataRecvice(String msg){
		buf += msg;
		while(buf.length() >= 4){
			// For a 21/22/23 frame, the length byte plus 8 gives the frame size in hex characters.
			// "2102…" gives 10, and a result over 24 is taken as noise: two characters are dropped
			// to resync.
			if (buf.substring(0,2).equals("21")
					||buf.substring(0,2).equals("22")
					||buf.substring(0,2).equals("23")){
				mlen = Integer.parseInt(buf.substring(2,4),16)+8;
				if (mlen>24){
					mlen = 0;
					buf = buf.substring(2);
				}
			}else if (buf.substring(0,2).equals("FF")){
				// For an FF frame, the length byte is the whole frame size in bytes. "FF03…"
				// therefore takes 6 hex characters, and a zero length discards the buffer.
				mlen = Integer.parseInt(buf.substring(2,4),16)*2;
				if (mlen==0){
					buf = "";
				}
			}else{
				buf = buf.substring(2);
			}
			
			if (mlen<=0){
				continue;
			}
			// Wait for more data when the frame is still incomplete; mlen is kept and recomputed
			// from the head on the next call.
			if (buf.length() < mlen){
			    break;
			}
			onMessage();
		}
	    return false;
	}
	
	/**
	 * Handles FF replies. Type 81 is hex-decoded text, 82 one byte, 83 seven bytes, and 86 one
	 * decoded byte; a 4-character payload is a bare acknowledgement.
	 */
	public void parserFF(IBleCmd.BtMsg msg){
		CmdRequest req = _req;
		String trcd = ""; 
		TreeNode rsp = new TreeNode();
		
		String ret = "EC0101";
		String type = "";

		if (msg.msg.length()<2){
			return; 
		}else if (req==null){
			if (_qreq==null){
				return;
			}else{
				trcd = _qreq._trcd;
			}
		}else{
			trcd = req._trcd;
		}
				
		// Any exception, such as an 83 payload shorter than seven bytes, ends parsing silently and
		// sends no reply.
		try{ 
			type = msg.msg.substring(0, 2);
			if (type.equals("81")){
				String op = Hex.hexStringToString(msg.msg.substring(2));
				rsp.set("body.firmware", op);
			}else if (type.equals("82")){
				String op = msg.msg.substring(2,4);
				rsp.set("body.brand", op);
			}else if (type.equals("83")){
				String op = msg.msg.substring(2,16);
				rsp.set("body.field1",op);
			}else if (type.equals("86")){
				String op = Hex.hexStringToString(msg.msg.substring(2,4));
				rsp.set("body.303408",op);
			}else if (msg.msg.length()==4){
				String op = msg.msg.substring(2);
				// Only the acknowledgement code 00 produces a reply; any other code returns
				// without answering.
				if (op.equals("00")){
					if (req!=null){
						if (req._h!=null){
							UtilsField.setRetCode(rsp, "000000");
							Message mt = new Message();
							mt.what = 0;
							mt.arg1 = 0;
							mt.arg2 = 999;
							mt.obj = req;
							// The JSON reply travels on the request itself; arg2 999 and obj=req
							// go to the request's own handler.
							req._rsp = rsp.toJson();
							req._h.sendMessage(mt);
						}else{
							UtilsField.setRetCode(rsp, "EC0180");
							Message mt = new Message();
							mt.what = 0;	
							mt.obj = rsp.toJson();
							req._hb.sendMessage(mt);
						}
					}else{
						UtilsField.setRetCode(rsp, ret);
						Message mt = new Message();
						mt.what = 0;
						mt.arg1 = 0;
						mt.arg2 = 999;
						mt.obj = req;
						req._rsp = rsp.toJson();
						req._h.sendMessage(mt);
					}					
				}
				return;
			}
							
			// Data replies (81–86) reach the caller only when a request is pending; otherwise the
			// parsed fields are discarded.
			if (req!=null){
				if (req._h!=null){
					UtilsField.setRetCode(rsp, "000000");
					Message mt = new Message();
					mt.what = 0;
					mt.arg1 = 0;
					mt.arg2 = 999;
					mt.obj = req;
					req._rsp = rsp.toJson();
					req._h.sendMessage(mt);
				}else{
					UtilsField.setRetCode(rsp, "EC0180");
					Message mt = new Message();
					mt.what = 0;	
					mt.obj = rsp.toJson();
					req._hb.sendMessage(mt);
				}
			}				
		} catch(Exception e) {
			return;
		}					
	}

	/**
	 * Decodes status bits into a copy of the device's lloc node and pushes it to SendTcpStatus.
	 * Only frames whose code is 21 change anything; 22 and 23 arrive here but are not handled.
	 */
	public void parserStatus(IBleCmd.BtMsg msg){
		TreeNode dev = UtilsField.curdev();
		TreeNode rsp = new TreeNode();
		TreeNode st = new TreeNode();
		char[] bytes = Hex.hex2char(msg.msg);

		if (dev==null) return;
		if (msg.msg.length()<2) return;

		st.copy(dev.node("lloc"));

		if (msg.trcd.equals("21")){

			// Engine/ACC is bit 0x04 of byte 0. A pending 303120 completes when the engine reports
			// on, and 303125 when it reports off.
			if ((bytes[0]&0x04)>0){
				st.set("eng", "1");
				st.set("acc", "1");
				if (_req!=null){
					if (_req._trcd.equals("303120")){
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						MediaUtil.onCommand(_req._trcd);
						// Clearing _req here means later checks in the same frame cannot answer
						// the same request twice.
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}
			}else{
				st.set("eng", "0");
				st.set("acc", "0");
				if (_req!=null){
					if (_req._trcd.equals("303125")){
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						MediaUtil.onCommand(_req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}				
			}
			
			st.set("dor_rb", ((bytes[0]&0x10)>0)?"1":"0");
			st.set("dor_lb", ((bytes[0]&0x20)>0)?"1":"0");
			st.set("dor_rf", ((bytes[0]&0x40)>0)?"1":"0");
			st.set("dor_lf", ((bytes[0]&0x80)>0)?"1":"0");
			st.set("brk_fot", ((bytes[0]&0x08)>0)?"1":"0");
			st.set("brk_han", ((bytes[1]&0x08)>0)?"1":"0");
				
			// Locked is reported by either bit 0x02 or 0x40 of byte 1. 303110 completes when
			// locked and 303115 when unlocked.
			if (((bytes[1]&0x02)>0)||((bytes[1]&0x40)>0)){
				st.set("lockst", "1");
				if (_req!=null){
					if (_req._trcd.equals("303110")){
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						MediaUtil.onCommand(_req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}
			}else{
				st.set("lockst", "0");
				if (_req!=null){
					if (_req._trcd.equals("303115")){
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						MediaUtil.onCommand(_req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}
			}
			// Trunk is bit 0x20 of byte 1. 303130 completes when that bit is set and 303131 when
			// it is clear.
			if ((bytes[1]&0x20)>0){
				st.set("trunk", "1");
				if (_req!=null){
					if (_req._trcd.equals("303130")){
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						MediaUtil.onCommand(_req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}				
			}else{
				st.set("trunk", "0");
				if (_req!=null){
					if (_req._trcd.equals("303131")){						
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						MediaUtil.onCommand(_req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}								
			}
			st.set("dor_frn", ((bytes[0]&0x10)>0)?"1":"0");

			SendTcpStatus.onStatusBt(st);
		}
	}	
	
	public void onMessage(){
		IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
		TreeNode rsp = new TreeNode();
		
		// getResponse cuts the next mlen characters off buf and resets mlen, which lets the loop
		// in onDataRecvice advance.
		if (!getResponse(msg)) return;
		if (msg.trcd==null) return;
		if (msg.type==null) return;
		
		if (msg.type.equals("21")){
			parserStatus(msg);
		}else if (msg.type.equals("22")){
			parserStatus(msg);			
		}else if (msg.type.equals("23")){
			parserStatus(msg);			
		}else if (msg.type.equals("FF")){
			parserFF(msg);
		}
	}
	
	@Override
	public boolean getResponse(IBleCmd.BtMsg msg) {
		String pack = "";
		
		if (buf.length()>=mlen){
			pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(pack, msg);
		}
		return false;
	}
	
	/**
	 * Accepts every packet; no checksum is compared.
	 */
	public boolean chkRsp(String msg){
		return true;
	}
	
	public boolean parseMsg(String pack, IBleCmd.BtMsg msg){
		if (pack.length()<4) return false;

		if (chkRsp(pack)){
			try { 
				msg.pack = pack;
				// The frame is split into type (2 chars), trsq (2 chars) and payload; trcd simply
				// repeats the type.
				msg.type = pack.substring(0, 2);
				msg.trsq = pack.substring(2, 4);
				msg.trcd = msg.type;
				msg.msg = pack.substring(4);
			} catch(StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}		
			return true;
		}
		
		return false;		
	}
	
	@Override
	public void clear() {
		if (_timer!=null){
			_timer.cancel();
			_timer = null;
		}
	}
 
	@Override
	public void checkThread(){
		runThread();
	}
	
	/**
	 * Each call is one tick. While connected, every 4th tick sends validation if not yet
	 * validated, and every 2nd tick reads RSSI (tick 4 does both).
	 */
	private void runThread(){
		_stimer = System.currentTimeMillis();
		_validseq++;
		
		if (BluetoothControl.isConnected()){
			if ((btmode<MODE_VALID)&&((_validseq%4)==0)){
				sendValid();
			}
			if ((_validseq%2)==0){
				BluetoothControl.onReadRemoteRssi();
			}
		}
		try{
			if (_req!=null){
				if (_stimer>_thtime){
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");	
					_req = null;					
				}else if (_stimer>_req._expire-12){
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");	
					_req = null;
				}
			}			
		} catch(Exception e) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}	
	}		
	
	/**
	 * Builds trcd + length byte + body + checksum, where the checksum is the low byte of the byte
	 * sum XOR FF. "82","0080" gives 82+02+00+80 = 0x104 → 04 → FB, so the frame is "82020080FB".
	 */
	public String getCmd(String trcd, String body, boolean encode) {
		String msg = "";
		String frame = "";
		char[] chMsg = null;
		UtilsField.btkey(null);
		
		// The sequence wraps from FF back to 0. It is stamped on _req but is not part of this
		// frame.
		gsSequence++;
		if (gsSequence>0xff){
			gsSequence = 0;
		}
		if (_req!=null){
			_req._seq = String.format("%02X", gsSequence);
		}

		msg = String.format("%s%02X%s", trcd,body.length()/2,body);		
		
		// checksum: inverted low byte of the byte sum
		chMsg = Hex.hex2char(msg);
		int sum = 0;
		for (char mc:chMsg){
			sum+=mc;
		}
		sum%=0x100;
		int tsum = sum^0xff;
		frame = String.format("%s%02X",msg,tsum);
		
		return frame;		
	}

	/**
	 * Builds FA + length (body bytes + 3) + code + body + XOR checksum + 0A + sequence. "01" with
	 * an empty body gives FA^03^01 = F8, so the frame is "FA0301F80A" followed by the sequence.
	 */
	public String getCmd2(String trcd, String body, boolean encode) {
		String msg = "";
		String frame = "";
		char[] chMsg = null;
		
		gsSequence++;
		if (gsSequence>0xff){
			gsSequence = 0;
		}
		if (_req!=null){
			_req._seq = String.format("%02X", gsSequence);
		}

		msg = String.format("FA%02X%s%s", body.length()/2+3,trcd,body);
		
		// checksum: xor of all bytes
		chMsg = Hex.hex2char(msg);
		int sum = 0;
		for (char mc:chMsg){
			sum^=mc;			
		}
		sum%=0x100;
		frame = String.format("%s%02X0A%02X",msg,sum,gsSequence);
		_lscmd = frame;
		_retry = 0;
		
		return frame;		
	}	
	
	@Override
	public String cmdTimer(){
		return getCmd("34", "", btencode);
	}
	
	@Override
	public String cmdBeacon(String type){
		return getCmd("39", type, btencode);
	}
	
	@Override
	public String getValid(){
		return cmdValid();
	}	
	
	/**
	 * When suc is true, a pending request is reported as successful 1200 ms after sending, unless
	 * a status frame answered it first. The delayed post runs on the calling thread's looper.
	 */
	public void sendCmd(String cmd, final boolean suc){
		BluetoothControl.sendCfg(cmd);
		if (suc){
			try{
				Handler mainHandler = new Handler(Looper.myLooper()); 
				mainHandler.postDelayed(new Runnable() { 
					@Override 
					public void run() { 
						if (suc && _req!=null){
							TreeNode rsp = new TreeNode();
							rsp.clear();
							UtilsField.setRetCode(rsp, "000000");
							CmdHelper.sendMessage(_req._slot, 0, rsp);
							MediaUtil.onCommand(_req._trcd);
							_req = null;
							UtilsDialog.hideWaiting();
						}
					} 
				}, 1200);				
			} catch(Exception e) {
			}			
		}
	}
	
	/**
	 * Before the real command, sends a timing configuration taken from setting 303413 (default 15,
	 * minimum 5), converted to ((val/5)-1)<<5. 15 → 3 → 0x40 gives "E1024000AC"; the command
	 * follows 1000 ms later.
	 */
	public void sendCmd2(final String cmd){
		int val = 15;
		String s = DataHelper.getcfg("config.devcfg.303413", "15");
		
		try{
			val = Integer.parseInt(s);
		} catch(Exception e) {
			
		}		
		
		if (val<5) val=5;
		val /= 5;
		
		val = (val-1)<<5;
		s = String.format("E102%02X00AC", val);
		
		BluetoothControl.sendCfg(s);
			
		// send the actual command after the configuration has been applied
		Handler mainHandler = new Handler(Looper.myLooper()); 
		mainHandler.postDelayed(new Runnable() { 
			@Override 
			public void run() { 
				BluetoothControl.sendCfg(cmd);
			} 
		}, 1000);				
	}
	
	@Override
	public String getCmd(String trcd, TreeNode keys) {
		String cmd = "";
		String param = "";
		
		UtilsField.curdev();
	
		_trcd = trcd;
		_t_ctl = System.currentTimeMillis();
		
		if (trcd.equals("303130")){
			cmd = getCmd("82", "0080", false);
			sendCmd(cmd, true);
		}else if (trcd.equals("303131")){
			cmd = getCmd("82", "0080", false);
			sendCmd(cmd, true);
		}else if (trcd.equals("303125")){
			cmd = getCmd("82", "0010", false);
			sendCmd(cmd, false);
		}else if (trcd.equals("303120")){
			cmd = getCmd("82", "0010", false);
			sendCmd2(cmd);
		}else if (trcd.equals("303101")){
			cmd = getCmd("82", "0100", false);
			sendCmd(cmd, true);
		}else if (trcd.equals("303110")){
			cmd = getCmd("82", "4000", false);
			sendCmd(cmd, false);
		}else if (trcd.equals("303115")){
			cmd = getCmd("82", "0800", false);
			sendCmd(cmd, false);
		}else if (trcd.equals("303112")){
			cmd = getCmd("82", "4000", false);
			sendCmd(cmd, false);
		}else if (trcd.equals("303117")){
			cmd = getCmd("82", "0800", false);
			sendCmd(cmd, false);
		}else if (trcd.equals("303132")){
			cmd = getCmd("82", "8000", false);
			sendCmd(cmd, false);
		}else if (trcd.equals("303103")){
			cmd = getCmd("82", "0008", false);
			sendCmd(cmd, true);
		}else if (trcd.equals("303402")){
			cmd = getCmd2("01", "", false);
			sendCmd(cmd, false);
		}else if (trcd.equals("303408")){
			cmd = getCmd2("06", "", false);
			sendCmd(cmd, false);			
		}else if (trcd.equals("303420")){
			// operator "1" selects the write variant carrying the supplied value; anything else
			// selects the read variant.
			if (keys.get("operator").equals("1")){
				cmd = getCmd2("05", keys.get("field1"), false);
			}else{
				cmd = getCmd2("03", "", false);
			}
			sendCmd(cmd, false);
		}else if (trcd.equals("303424")){
			if (keys.get("operator").equals("1")){
				cmd = getCmd2("04", keys.get("brand"), false);
			}else{
				cmd = getCmd2("02", "", false);
			}
			sendCmd(cmd, false);
		}else if (trcd.equals("303335")){
			// The name is sent as hex bytes behind C333 by a different channel, and "" is returned
			// so the request is not registered.
			param = Hex.bytesToHex(keys.get("name").getBytes());
			cmd = "C333"+param;			
			BluetoothControl.sendCtrl(cmd);
			return "";			
		}else if (trcd.equals("303417")){
			param = Hex.bytesToHex(keys.get("name").getBytes());
			cmd = "C333"+param;			
			BluetoothControl.sendCtrl(cmd);
			return "";
		}

		// Only sent frames with a pending request are registered with ActionBleSync.
		if (!cmd.isEmpty()&& _req!=null){
			ActionBleSync.addCtrl(_req);
		}
		return cmd;
	}
	
	@Override
	public int bleShake(){
		TreeNode dev = UtilsField.curdev();
		if (!isValid()) return 0;
		if (dev==null) return 0;
		
		CmdRequest req = new CmdRequest();
		req._keys = new TreeNode();

		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();

		req._expire = System.currentTimeMillis()+req._timeout;
		req._tmsend = System.currentTimeMillis();
		// Slot -1 with mode 1 marks a request raised locally, with no caller waiting on it.
		req._slot = -1;
		req._mode = 1;			

		if (dev.get("lloc.lockst").equals("1")){
			req._trcd = "303115";
			dev.set("lloc.lockst", "0");
		}else{
			req._trcd = "303110";
			dev.set("lloc.lockst", "1");
		}
		sendCmd(req);
		MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
		return 1;
	}	
	
	@Override
	public int bleLock(){
		return 0;
	}
	
	@Override
	public int bleUnLock(){
		return 0;
	}

}
