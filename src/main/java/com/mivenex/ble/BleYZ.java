/*
 * Handles the validation handshake of a Bluetooth link that uses 40-hex-character frames, handing
 * later traffic to onDataRecvice. setConnect and sendValid send a type "33" frame, encrypted with
 * the btkey(null) key. onRecvice resynchronises on the FF00, FF11 or FF12 headers, and parseMsgYZ
 * decrypts the body. A "33" reply stores its sequence and payload as btrand, switches btmode to
 * MODE_VALID and calls the setValid hook. getCmdYZ builds every outgoing frame, choosing FF11 with
 * the btkey key before validation and FF12 with btrand after.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.crypto.AESEbcHelper;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public abstract class  BleYZ extends IBleCmd {
	
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	
    int     btmode = 0;
    protected Lock _cmdlock = new ReentrantLock();
    public boolean  btencode = true;
    static long _tsvalid;
    int 	gsSequence = 0x00;
    String  buf;
    int     mlen;
    final String gsFill = "00000000000000000000000000000000";
    String btrand = "",btrandkey="",enbtrand="";
    String btfirm = "", enbtfirm = "";
    String pkecmd = "";
    public BleYZ(){
    }
    
    /**
     * Needs btkey to be at least 30 characters.
     */
    int getkey(){
    	_paswd = UtilsField.btkey().substring(0,30);
    	return 0;
    }

    @Override
    public void sendFirmInfo(final String fkey) {
    }
    
    long _contime;

    @Override
    public void sendFirmUpdate(final String fkey) {
    }
    
    public String cmdTimer(){
    	String szMsg = String.format("%02X", UtilsApp.gsIbeacon().getDis());
    	return getCmdYZ("34",szMsg,false);
    };
    
    @Override
    public void sendFirm(final String szCmd){
    };

    @Override
    public void sendFirmCheck(final String fkey) {
    }

    @Override
    public void initFrimUpdate(OnBleMsg listener, int mode) {
    }

	int _init = 0;

    /**
     * _tsvalid is static, so at most one validation attempt passes per second across all
     * instances.
     */
    @Override
    public void sendValid() {
    	long nt=System.currentTimeMillis();
    	if(nt - _tsvalid < 1000)
    		return;
    	_tsvalid = nt;
    	if (btmode < MODE_VALID && BluetoothControl.isConnected()) {
    		getkey();
    		BluetoothControl.sendCfg(cmdValid());
    	}
    }
    
	CmdRequest _qreq;
    CmdRequest _lsreq;
    
    CmdRequest _req;
    String _trcd;
    
    static int gsi = 0;
    String _paswd;
    String _setpaswd;
    char _spaswd;
    long _stime;
    long _t_ctl;
    long _thtime;
    
	public void setValid(){
	}
    
    @Override
	public void setConnect(boolean bret) {
    	if(!bret){
    		btmode = MODE_UNKNOWN;
			clear();
	    	UtilsField.updateBtSt();
    	}else{
    		_contime=System.currentTimeMillis();
			btmode = MODE_GET_RAND;
			checkThread();
    		getkey();
			sendValid();
	    	UtilsField.updateBtSt();
    	}
	}

    public boolean onDataRecvice(String szMsg){
    	return false;
    }
    
    /**
     * Frames are assembled here only before validation: bytes are dropped until one of the three
     * headers leads, then 40 chars are awaited for onMessageYZ. Once valid, each chunk goes to
     * onDataRecvice and this returns false.
     */
    @Override
    public synchronized boolean onRecvice(String szMsg) {
    	if(btmode < MODE_VALID){
    		buf +=szMsg;
    		if(buf.length() <= 2)
    			return false;
    		if(mlen == 0){
				while(buf.length() >= 6 && 
						(!(buf.substring(0,4).equals("FF00") || 
								buf.substring(0,4).equals("FF11") || 
								buf.substring(0,4).equals("FF12"))))
					buf = buf.substring(2);
				if(buf.length() >= 6)
					mlen = 40;
			}
    		if(mlen > 0){
    			if(buf.length() >= mlen){
    				onMessageYZ();
    				return true;
    			}else
    				return false;
    		}
    	}else{
    		onDataRecvice(szMsg);
    	}
    	return false;
    }
	
	
	/** 数据接收 */
	public void onMessageYZ() {
		BtMsg msg = new BtMsg();
		TreeNode node = new TreeNode();
		if(!getResponseYZ(msg) || msg.trcd == null || msg.type == null)
			return;
		if (msg.type.equals("33")) {
			// btrand is the 2-char sequence plus the 30-char payload, 32 hex chars or 16 bytes,
			// and keys every later FF12 frame.
			btrand =msg.trsq+msg.msg;
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
			setValid();
		} else if (msg.type.equals("34")) {
		}
	}
	
	public boolean chkRspYZ(String result){
		return true;
	}
	
	public boolean getResponseYZ(BtMsg msg) {
		String str = "";
		boolean ret = false;
		if (buf.length() >= mlen) {
			str = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			ret = parseMsgYZ(str, msg);
		}
		return ret;
	}
	
	/**
	 * For encrypted frames, the body between the 6-char header and the 2-char checksum is
	 * decrypted with a key chosen by header: btkey for FF11, btrand for FF12. It is then spliced
	 * back, so fields sit at plain-frame offsets. Index or number errors are only logged and still
	 * return true.
	 */
	public boolean parseMsgYZ(String  szMsg,BtMsg msg) {
		if (szMsg.length() < 6)
			return false;
		if(szMsg.substring(0,8).equals("FF050200")){
			btmode = MODE_SET_RAND;
			return false;
		}
		if (!chkRspYZ(szMsg)) {
			return false;
		}
		try {	
			msg.pack = szMsg;
			if(btencode){
				if(szMsg.substring(2, 4).equals("11")){
					String body = szMsg.substring(6, szMsg.length()-2);
					if(body.length()%32!=0)
						return false;
					String key = UtilsField.btkey(null);
					SpUtil.getInstance().setBtKey(key);
					body = AESEbcHelper.decrypt(body);
					szMsg = szMsg.substring(0, 6)+ body + szMsg.substring(szMsg.length()-2);
				}else if(szMsg.substring(2, 4).equals("12")){
					String body = szMsg.substring(6, szMsg.length()-2);
					if(body.length()%32!=0)
						return false;
					SpUtil.getInstance().setBtKey(btrand);
					body = AESEbcHelper.decrypt(body);
					szMsg = szMsg.substring(0, 6)+ body + szMsg.substring(szMsg.length()-2);
				}
			}
			msg.type = szMsg.substring(4, 6);
			msg.trsq = szMsg.substring(6, 8);
			msg.msg = szMsg.substring(8, szMsg.length()-2);
			msg.trcd = msg.type;
			if(msg.msg == null)
				msg.msg="";
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}
	
    private Timer _timer;
    private long _stimer;
    private Lock _lock = new ReentrantLock();
    private int _validseq = 0;
    
    @Override
	public void clear() {
    	_lock.lock();
    	if(_timer != null){
    		_timer.cancel();
    		_timer = null;
    	}
    	_lock.unlock();
	}
    
	@Override
	public String getValid() {
		return cmdValid();
	}
	
	/**
	 * cmd must be at least 2 chars, since it is padded with zeros and cut to 30; "05" becomes "05"
	 * plus 28 zeros. The checksum is the byte sum of the plaintext frame mod 256. For example, FF
	 * 00 34 01 05 and 14 zero bytes sum to 313, giving 0x39.
	 */
	public String getCmdYZ(String szcmd,String cmd, boolean bencode) {
		String szMsg;
		String key = UtilsField.btkey(null);
		gsSequence++;
		if(gsSequence > 0xff)
			gsSequence = 0x00;
		cmd = (cmd + "0000000000000000000000000000").substring(0, 30);
		// The sequence is written only while _seq is empty, so an earlier value on the same
		// request is kept.
		if(_req != null)
			if(_req._seq.isEmpty())
				_req._seq = String.format("%02X", gsSequence);
		if (bencode) {
			if(btmode < MODE_VALID){
				szMsg = String.format("FF11%s%02X%s",szcmd,gsSequence,cmd);
			}else{
				szMsg = String.format("FF12%s%02X%s",szcmd,gsSequence,cmd);
			}
		}else
			szMsg = String.format("FF00%s%02X%s",szcmd,gsSequence,cmd);
		LogManager.i("EXTRA_DATA BLE Send", szMsg);
		// 校验和：明文各字节之和
		char[] data = Hex.hex2char(szMsg);
		int crc = 0x00;
		for(int i = 0; i < data.length; i++)
			crc +=data[i];
		crc %=256;
		String frame = "";
		// When encrypting, the sequence moves inside the block, making sequence plus payload 32
		// hex chars. The key is stored through SpUtil just before encrypt is called, and the
		// checksum still covers the plaintext.
		if (bencode) {
			cmd = String.format("%02X%s",gsSequence,cmd);
			if(btmode < MODE_VALID)
				key = UtilsField.btkey(null);
			else
				key = btrand;
			SpUtil.getInstance().setBtKey(key);
			cmd = AESEbcHelper.encrypt(cmd);
			if(btmode < MODE_VALID)
				frame = String.format("FF11%s%s", szcmd,cmd);
			else
				frame = String.format("FF12%s%s", szcmd,cmd);
		}else
			frame = String.format("FF00%s%02X%s",szcmd,gsSequence,cmd);
		return String.format("%s%02X", frame,crc);
	}
	
	/**
	 * Overwrites the _paswd that getkey set in sendValid with this fixed payload.
	 */
	public String cmdValid(){
    	_paswd = "303030303030";
		return getCmdYZ("33","303030303030",btencode);
    }
	
	public String cmdBeacon(String cmd){
		return getCmdYZ("39", cmd,btencode);
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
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
