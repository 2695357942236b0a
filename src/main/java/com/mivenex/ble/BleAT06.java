/*
 * Drives one Bluetooth LE vehicle-control protocol. It turns app transaction codes into hex
 * frames, sends them through BluetoothControl, and reads back fixed-length replies that complete
 * the pending request. sendCmd(CmdRequest) stores the request in _req. getCmd(trcd, opack) then
 * builds a frame of "C0AA", a 0-15 sequence, a sub-code, a payload and a CRC-16, and sends it, for
 * some codes with two timed resends. Incoming hex text collects in buf: onDataRecvice cuts
 * 20-character frames, parseMsg splits them, and onMessage routes types 21-23 to parserStatus and
 * type FF to parserFF, which update device or host values and answer _req or _qreq. runThread runs
 * before each send and drives periodic validation, RSSI reads and the timeouts that fail a stuck
 * _req.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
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

public class BleAT06 extends BleAT{
	/**
	 * Start value passed to do_crc_16 for every outgoing frame; it is static, so all instances
	 * share it.
	 */
	static int _crckey = 0;
	private Timer _timer;
	/**
	 * Time of the latest runThread tick, compared against _thtime and the request's _expire.
	 */
	private long _stimer;
	private boolean _bound = false;
	/**
	 * Hex text received but not yet consumed; onDataRecvice appends to it and getResponse removes
	 * each complete frame from its front.
	 */
	String buf = "";
	/**
	 * Counts runThread ticks; the remainder mod 4 paces validation frames and the remainder mod 2
	 * paces RSSI reads.
	 */
	private int _validseq = 0;
    String _lscmd = "";
    int _retry = 0;
    
    public BleAT06(){
    	super();
    	_baud = "34";
    }
	
    /**
     * When the link is not validated or not connected, the request is rejected with EC0175 on its
     * _hb handler and any pending request is dropped. Otherwise _req is set before the frame is
     * built, because getCmd writes the sequence into _req and the resends test _req. A 12-second
     * hard deadline is then stored in _thtime for runThread.
     */
    @Override
    public void sendCmd(CmdRequest p)
	{
    	// Runs the housekeeping tick first, so an earlier request that is past its deadline is
    	// answered with EC0177 before _req is overwritten.
    	checkThread();
    	if(btmode != MODE_VALID || ! BluetoothControl.isConnected()) {
    		if(p._hb != null){
        	    TreeNode oret = new TreeNode();
        	    oret.clear();
        	    UtilsField.setRetCode(oret, "EC0175");
        		Message msg = new Message();
        		msg.what = 0;
        		msg.obj = oret.toJson();
        		p._hb.sendMessage(msg);
    		}
    		_req = null;
    		return;
    	}
    	
    	_cmdlock.lock();
		_req = p;
		// Cleared here; getCmd fills it with the two-hex-digit sequence of the frame it sends.
		p._seq = "";
    	// Builds and sends in one call; an empty result means the transaction code has no mapping
    	// here and nothing was sent.
    	String cmd = getCmd(p._trcd, p._keys);
        _stime = System.currentTimeMillis();
        _thtime = _stime + 12000;
        if(cmd.isEmpty()) {
        	_cmdlock.unlock();
        	return;
        }
		_cmdlock.unlock();
	}
    
    /**
     * Sets _uuid to the client's Bluetooth MAC and fills _paswd, which cmdValid sends under
     * sub-code 33; the method always returns 0.
     */
    @Override
    int getkey() {
	    String btKey = UtilsField.btkey();
	    TreeNode odev = UtilsField.curdev();
	    
	    _uuid = UtilsUUID.getClientBtMac();
	    _paswd = "";
	    if( UtilsApp.gsAppCfg().get("application.btble.OF.mode").equals("01") && ! UtilsBt.getBlePaswd().isEmpty() )
	    {
	        if( odev != null )
	            _paswd = "01" + odev.get("paswd");
	        if( _paswd.equals("01") )
	            _paswd = "";
	    }
	    else if( UtilsApp.gsAppCfg().get("application.btble.OF.mode").equals("02") && ! btKey.isEmpty() )
	    {
	        // Needs a key of at least 28 characters, or substring throws out of getkey; the mode
	        // 03 branch likewise needs 14 characters from getBlePaswd.
	        _paswd = "02" + btKey.substring(0, 28);
	    }
	    else if( UtilsApp.gsAppCfg().get("application.btble.OF.mode").equals("03") && ! UtilsBt.getBlePaswd().isEmpty() )
	    {
	        _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
	    }
	    _paswd = "888888";
	    return 0;
    }

    /**
     * Reassembles frames from chunks split at any point. A front of "C0AA" marks a 20-character
     * frame; anything else is discarded two characters (one byte) at a time until a header appears
     * or fewer than four characters remain. For example, "12C0AA…" loses "12" on the first pass
     * and finds the header on the second. The method always returns false.
     */
    @Override
    public boolean onDataRecvice(String data) {
    	buf += data;
    	while(true) {
    		if(buf.length() >= 4) {
		    	if(buf.substring(0, 4).equals("C0AA"))
		        	mlen = 20;
		        else {
		        	buf = buf.substring(2);
		        }
		        // With no frame length set, the loop restarts to test the new front of buf.
		        if(mlen <= 0)
		        	continue;
		        if(buf.length() >= mlen) {
	        		// getResponse removes exactly mlen characters, so each pass through here
	        		// shortens buf.
	        		onMessage();
		    	}else {
		    		break;
		    	}
    		}else {
    			break;
    		}
    	}
    	return false;
    }
    
    /**
     * Answers the active _req or, when none exists, the queued _qreq; with neither, the reply is
     * ignored. Codes 81, 82, 83 and 86 store a host value under the terminal id and pass it to
     * ActionBleSync for _qreq, and 11 reports key settings. Any exception, such as a payload too
     * short for a code's substring, ends handling without a reply.
     */
    public void parserFF(BtMsg msg) {
	    TreeNode oret = new TreeNode();
		CmdRequest p = _req;
	    if( msg.msg.length() < 2 )
	        return;
	    String trcd = "";
	    if( p == null ){
	    	if(_qreq == null) {
	    		return;
	    	}else {
	    		trcd = _qreq._trcd;
	    	}
	    }else {
	    	trcd = p._trcd;
	    }
	    try{
		    String code = msg.msg.substring(0, 2);
		    // Codes 84 and 85 only clear a stored value here and then reach the generic status
		    // branch below, since that chain handles only 81-86 and 11 by name.
		    if( code.equals("84") ){
		        UtilsBt.setString(UtilsField.tid() + "_host.brand", "");
		    }else if( code.equals("85") ){
		        UtilsBt.setString(UtilsField.tid() + "_host.hcfg", "");
		    }
		    if( code.equals("81") ){
		        String val = Hex.hexStringToString(msg.msg.substring(2));
		        oret.set("body.firmware", val);
		        UtilsBt.setString(UtilsField.tid() + "_host.hver", val);
		        if(_qreq != null) {
		        	ActionBleSync.addResponse(trcd, val);
		        	_qreq = null;
		        }
		    }else if( code.equals("82") ){
		        String val = msg.msg.substring(2, 4);
		        oret.set("body.brand", val);
		        UtilsBt.setString(UtilsField.tid() + "_host.brand", val);
		        if(_qreq != null) {
		        	ActionBleSync.addResponse(trcd, val);
		        	_qreq = null;
		        }
		    }else if( code.equals("83") ){
		        String val = msg.msg.substring(2, 16);
		        oret.set("body.field1", val);
		        UtilsBt.setString(UtilsField.tid() + "_host.hcfg", val);
		        if(_qreq != null) {
		        	ActionBleSync.addResponse(trcd, val);
		        	_qreq = null;
		        }
		    }else if( code.equals("86") ){
		        String val = Hex.hexStringToString(msg.msg.substring(2, 4));
		        oret.set("body.303408", val);
		        UtilsBt.setString(UtilsField.tid() + "_host.303408", val);
		        if(_qreq != null) {
		        	ActionBleSync.addResponse(trcd, val);
		        	_qreq = null;
		        }
		    }else if( ! code.equals("11") ){
		        // A four-character reply is one status byte: "00" answers the request or _qreq.
		        // The method returns here for any status, so the shared reply at the end is not
		        // sent, and a non-zero status leaves the request to runThread's timeout.
		        if( msg.msg.length() == 4 ) {
		        	if( msg.msg.substring(2).equals("00") ){
		        		if(p != null) {
			        		if( p._h != null ) {
			                    UtilsField.setRetCode(oret, "000000");
			            		Message msgResp = new Message();
			            		msgResp.what = 0;
			            		msgResp.arg1 = 0;
			            		// This form carries the request itself in obj and its JSON result
			            		// in p._rsp, while the _hb form carries the JSON in obj.
			            		msgResp.arg2 = 999;
			            		msgResp.obj = p;
			            		p._rsp = oret.toJson();
			            		p._h.sendMessage(msgResp);
			                }else{
			                	UtilsField.setRetCode(oret, "EC0180");
			            		Message msgResp = new Message();
			            		msgResp.what = 0;
			            		msgResp.obj = oret.toJson();
			            		p._hb.sendMessage(msgResp);
			                }
		        		}else {
		        			ActionBleSync.addResponse(trcd, msg.msg.substring(2));
		        			_qreq = null;
		        		}
		        	}
		        	return;
		        }
		    }else {
			    String val = msg.msg.substring(2, 4);
			    try{
		        	// One byte per hex pair: byte 1 is the status, byte 2 the btpke flag ("00"
		        	// gives "0", else "1"), then the rate, three key options and powdey as
		        	// decimals. For example, "1100010A" gives btpke "1" and btpkerate "10".
		        	// Payloads of 8-15 characters yield only those two fields.
		        	if( val.equals("00") && msg.msg.length() >= 16 ){
		            	oret.set("body.btpke", msg.msg.substring(4, 6).equals("00") ? "0" : "1");
		            	oret.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
		            	oret.set("body.key_303110", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
		            	oret.set("body.key_303115", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
		            	oret.set("body.key_303130", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
		            	oret.set("body.key_powdey", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
		        	}else if( val.equals("00") && msg.msg.length() >= 8 ){
		            	oret.set("body.btpke", msg.msg.substring(4, 6).equals("00") ? "0" : "1");
		            	oret.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
		        	}
			    }catch(Exception ex) {
			    	// a malformed body still gets a response
			    }
		        if(_qreq != null) {
		        	ActionBleSync.addResponse(trcd, val);
		        	_qreq = null;
		        }
		    }
	        // Shared reply for each path that did not return above, sent only when an active _req
	        // exists.
	        if(p != null) {
        		if( p._h != null ) {
                    UtilsField.setRetCode(oret, "000000");
            		Message msgResp = new Message();
            		msgResp.what = 0;
            		msgResp.arg1 = 0;
            		msgResp.arg2 = 999;
            		msgResp.obj = p;
            		p._rsp = oret.toJson();
            		p._h.sendMessage(msgResp);
                }else{
                	UtilsField.setRetCode(oret, "EC0180");
            		Message msgResp = new Message();
            		msgResp.what = 0;
            		msgResp.obj = oret.toJson();
            		p._hb.sendMessage(msgResp);
                }
	        }
	    }catch(Exception ex) {
	    	
	    }
	}
	
	/**
	 * Decodes status frames into lloc fields: type 21 carries state bits, 22 voltage and 23
	 * temperature, read from the payload bytes in bystr. Nothing changes without a current device
	 * or with a payload under two characters.
	 */
	public void parserStatus(BtMsg msg) {
	    TreeNode odev = UtilsField.curdev();
	    TreeNode onode = new TreeNode();
	    TreeNode nlloc = new TreeNode();
	    CmdRequest p = _req;
	    char[] bystr = Hex.hex2char(msg.msg);
	    if( odev == null ){
	        return;
	    }
	    int recvlen = msg.msg.length();
	    if( recvlen < 2 ){
	        return;
	    }
	    // Type 21 fills nlloc from the device's lloc and hands it to SendTcpStatus, while types 22
	    // and 23 rebind nlloc to odev.node("lloc"), write into it and call UtilsField.sendUpdate.
	    nlloc.copy(odev.node("lloc"));
	    
	    if( msg.trcd.equals("21") )
	            { //state
	        // Byte 0 bit 0x04 drives both eng and acc. A pending 303120 or 303125 completes only
	        // when the reported state matches it: success on its slot, its media cue and a hidden
	        // waiting dialog. Otherwise it waits for runThread's timeout.
	        if( (bystr[0] & 0x04) > 0 )
	        {
	            nlloc.set("eng", "1");
	            nlloc.set("acc", "1");
	            if( p != null && p._trcd.equals("303120") )
	            {
	                onode.clear();
	                UtilsField.setRetCode(onode, "000000");
	                CmdHelper.sendMessage(p._slot, 0, onode);
	                MediaUtil.onCommand(p._trcd);
	                _req = null;
	                UtilsDialog.hideWaiting();
	            }
	        }
	        else
	        {
	            nlloc.set("eng", "0");
	            nlloc.set("acc", "0");
	            if( p != null && p._trcd.equals("303125") )
	            {
	                onode.clear();
	                UtilsField.setRetCode(onode, "000000");
	                CmdHelper.sendMessage(p._slot, 0, onode);
	                MediaUtil.onCommand(p._trcd);
	                _req = null;
	                UtilsDialog.hideWaiting();
	            }
	        }
	        // Byte 0 bits 0x10, 0x20, 0x40 and 0x80 map to dor_rb, dor_lb, dor_rf and dor_lf, 0x08
	        // to brk_fot, and byte 1 bit 0x08 to brk_han; each reads "1" when its bit is set.
	        nlloc.set("dor_rb", (bystr[0] & 0x10) > 0 ? "1" : "0");
	        nlloc.set("dor_lb", (bystr[0] & 0x20) > 0 ? "1" : "0");
	        nlloc.set("dor_rf", (bystr[0] & 0x40) > 0 ? "1" : "0");
	        nlloc.set("dor_lf", (bystr[0] & 0x80) > 0 ? "1" : "0");
	        nlloc.set("brk_fot",(bystr[0] & 0x08) > 0 ? "1" : "0");
	        nlloc.set("brk_han",(bystr[1] & 0x08) > 0 ? "1" : "0");
	        // Either byte 1 bit 0x02 or 0x40 sets lockst; for example, byte 1 = 0x40 gives "1" and
	        // completes a pending 303110.
	        if( (bystr[1] & 0x02) > 0 || (bystr[1] & 0x40) > 0 )
	        {
	            nlloc.set("lockst", "1");
	            if( p != null && p._trcd.equals("303110") )
	            {
	                onode.clear();
	                UtilsField.setRetCode(onode, "000000");
	                CmdHelper.sendMessage(p._slot, 0, onode);
	                MediaUtil.onCommand(p._trcd);
	                _req = null;
	                UtilsDialog.hideWaiting();
	            }
	        }
	        else
	        {
	            nlloc.set("lockst", "0");
	            if( p != null && p._trcd.equals("303115") )
	            {
	                onode.clear();
	                UtilsField.setRetCode(onode, "000000");
	                CmdHelper.sendMessage(p._slot, 0, onode);
	                MediaUtil.onCommand(p._trcd);
	                _req = null;
	                UtilsDialog.hideWaiting();
	            }
	        }
	        // Byte 1 bit 0x20 sets trunk "1" and completes a pending 303130; a clear bit completes
	        // 303131.
	        if( (bystr[1] & 0x20) > 0 )
	        {
	            if( p != null && p._trcd.equals("303130") )
	            {
	                onode.clear();
	                UtilsField.setRetCode(onode, "000000");
	                CmdHelper.sendMessage(p._slot, 0, onode);
	                MediaUtil.onCommand(p._trcd);
	                _req = null;
	                UtilsDialog.hideWaiting();
	            }
	            nlloc.set("trunk", "1");
	        }
	        else
	        {
	            if( p != null && p._trcd.equals("303131") )
	            {
	                onode.clear();
	                UtilsField.setRetCode(onode, "000000");
	                CmdHelper.sendMessage(p._slot, 0, onode);
	                MediaUtil.onCommand(p._trcd);
	                _req = null;
	                UtilsDialog.hideWaiting();
	            }
	            nlloc.set("trunk", "0");
	        }
	        nlloc.set("dor_frn",(bystr[0] & 0x10) > 0 ? "1" : "0");
	        
		    SendTcpStatus.onStatusBt(nlloc);
	    }
	    else if( msg.trcd.equals("22") )
	    {
	        // Voltage is read only from a 16-character payload, taking its fourth byte (characters
	        // 6-8) as a decimal.
	        if( recvlen == 16 )
	        {
	        	nlloc = odev.node("lloc");
	            nlloc.set("volt", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
	            nlloc.set("fmvolt", UtilsField.getStVoltStr(odev));
	            UtilsField.sendUpdate(0, null);
	        }
	    }
	    else if( msg.trcd.equals("23") )
	    {
	        nlloc = odev.node("lloc");
	        // Big-endian 16-bit value offset by 1000 and divided by 10 in integer math: bytes 05
	        // DC give 1500, and (1500-1000)/10 = 50.
	        nlloc.set("temp", ((Integer.parseInt(msg.msg.substring(0, 2), 16) * 256 + Integer.parseInt(msg.msg.substring(2, 4), 16) - 1000) / 10) + "");
	        nlloc.set("fmtmp", UtilsField.getStTempStr(odev));
	        UtilsField.sendUpdate(0, null);
	    }
	}

    /**
     * Consumes one buffered frame and routes it by sub-code; frames of any other type are dropped
     * once consumed.
     */
    @Override
    public void onMessage() {
		BtMsg msg = new BtMsg();
    	if(getResponse(msg)) {
    		if(msg.trcd != null && msg.type != null) {
        		if(msg.type.equals("21")) {
        			parserStatus(msg);
        		}else if(msg.type.equals("22")) {
    				parserStatus(msg);
    			}else if(msg.type.equals("23")) {
    				parserStatus(msg);
    			}else if(msg.type.equals("FF")) {
    				parserFF(msg);
    			}
        	}
    	}
	}
    
    /**
     * Resets mlen after taking the frame, so onDataRecvice must see a fresh header before the next
     * one.
     */
    @Override
    public boolean getResponse(BtMsg outmsg) 
    {
    	if(buf.length() >= mlen) {		
    		String msg = buf.substring(0, mlen);
    		buf = buf.substring(mlen);
    		mlen = 0;
    		return parseMsg(msg, outmsg);
    	}
        return false;
    }

    /**
     * Offsets follow the frames getCmd builds: characters 4-5 are the sequence, 10-11 the sub-code
     * (stored as both type and trcd) and 12-15 a two-byte payload. Packs under 10 characters are
     * rejected.
     */
    @Override
    public boolean parseMsg(String pack, BtMsg outmsg) 
    {
        if( pack.length() < 10 )
        {
            return false ;
        }
        if( chkRsp(pack) == false ){
            return false;
        }
        try{
            outmsg.pack = pack;
            outmsg.type = pack.substring(10, 12);
            outmsg.trsq = pack.substring(4, 6);
            outmsg.trcd = outmsg.type;
            outmsg.msg = pack.substring(12, 16);
        }catch(StringIndexOutOfBoundsException ex){
        	ex.printStackTrace();
        }catch(NumberFormatException ex){
        	ex.printStackTrace();
        }
        return true;
    }
	
	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	@Override
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	/**
	 * Returns the validation frame text without sending it.
	 */
	@Override
	public String getValid() {
		return cmdValid();
	}

	/**
	 * Only cancels _timer if one is set; buf and the pending request are left unchanged.
	 */
	@Override
	public void clear() {
		if( _timer != null ){
        	_timer.cancel();
            _timer = null;
        }
	}

    @Override
    public void checkThread()
    {
    	runThread();
    }
    
    /**
     * While connected, every fourth tick sends validation until btmode reaches MODE_VALID, and
     * every second tick reads RSSI. A pending request fails with EC0177 either 12 s after sendCmd
     * or 12 ms before its _expire. For example, a 5000 ms timeout sent at t fails at the first
     * tick after t+4988.
     */
    private void runThread() {
    	_stimer = System.currentTimeMillis();
    	_validseq ++;
    	if(BluetoothControl.isConnected()) {
            if( btmode < MODE_VALID && _validseq % 4 == 0){
                sendValid();
            }
            if( _validseq % 2 == 0){
                BluetoothControl.onReadRemoteRssi();
            }
    	}
        try{
            if( _req != null )
            {
            	if(_stimer > _thtime) {
	                UtilsDialog.hideWaiting();
	            	UtilsMsg.response(_req._slot, _req._mode, "EC0177");
	                _req = null;
	                
            	}else if(_stimer > _req._expire - 12)
                {//超时
	                UtilsDialog.hideWaiting();
	            	UtilsMsg.response(_req._slot, _req._mode, "EC0177");
	                _req = null;
                }
            }
        }catch(Exception e){
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, most significant bit first, starting from crc_val.
     * Each input char is shifted into the high byte of ss. The 0xFFFF masks keep both values at 16
     * bits inside 32-bit ints.
     */
    public int do_crc_16(char[] bufs, int crc_val)
    {
        int crc = crc_val;
        int ss = 0;
        for(int s = 0; s < bufs.length; ++s)
        {
            ss = bufs[s] << 8;
            ss = ss & 0xFFFF;
            for( int k=0; k<8; k++ )
            {
                // test the top bit of crc xor data
                if (((short) crc ^ (short) ss) < 0)
                    crc = (crc<<1) ^ 0x1021;
                else
                    crc = crc << 1;
                crc = crc & 0xFFFF;
                ss = ss<<1;
                ss = ss & 0xFFFF;
            }
        }
        return (crc & 0xFFFF);
    }

    /**
     * Builds "C0AA", the sequence, "0000", subcd, cbuf, then a CRC over everything after the
     * header. For example, sequence 2 with "82"/"8200" becomes "C0AA030000828200" plus four CRC
     * digits, which is the 20 characters onDataRecvice expects. btencode is not read.
     */
    public String getCmd(String subcd, String cbuf, boolean btencode)
    {
        String gTraceBuf = "";
        gsSequence++;
        // The sequence counts 0-15 and wraps, but payloads 8000 and 8100 pin it to 4 and 5.
        if( gsSequence > 15 ){
            gsSequence = 0;
        }
        if( cbuf.equals("8000") ){
            gsSequence = 4;
        }else if( cbuf.equals("8100") ){
            gsSequence = 5;
        }
        if( _req != null )
        {
            _req._seq = String.format("%02X", gsSequence);
        }
        gTraceBuf = "";
        gTraceBuf = String.format("%02X0000%s%s", gsSequence, subcd, cbuf);
        int crc;
        try{
            // The CRC runs over the hex-decoded bytes; a decode failure returns an empty string.
            crc = do_crc_16(Hex.hex2char(gTraceBuf), _crckey);
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
        gTraceBuf += String.format("%04X", crc);
        return String.format("C0AA%s", gTraceBuf);
    }

    /**
     * Heartbeat uses sub-code 34 with no payload; validation uses 33 carrying _paswd; beacon uses
     * 39.
     */
    public String cmdTimer() {//心跳
        return getCmd("34", "", btencode);
    }

    public String cmdValid() {//登录验证
        return getCmd("33", _paswd, btencode);
    }    

    public String cmdBeacon(String tcmd) {//开启广播
        return getCmd("39", tcmd, btencode);
    }    

    /**
     * With resend, the frame goes out again after 600 ms and 1200 ms on the main looper, each only
     * while some request is pending in _req.
     */
    public void sendCmd(final String cmd, boolean resend) {
    	BluetoothControl.sendCfg(cmd);
    	if(resend) {
    		// send again twice while the request is still pending
    		try {
    			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					if(BleAT06.this._req != null) {
    						BluetoothControl.sendCfg(cmd);
    					}
    				}
    			}, 600L);
    			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					if(BleAT06.this._req != null) {
    						BluetoothControl.sendCfg(cmd);
    					}
    				}
    			}, 1200L);
    		}catch(Exception e) {
    		}
    	}
    }

	/**
	 * Sends the frame as soon as it is built, so the returned string serves only the caller's
	 * checks. 303130, 303131, 303101, 303110 and 303115 use the resend path; 303125, 303120,
	 * 303112 and 303117 go once. 303130 and 303131 build the same frame. An unknown code returns
	 * "" and sends nothing, and any built frame for an active request is registered with
	 * ActionBleSync.addCtrl.
	 */
	@Override
	public String getCmd(String trcd, TreeNode opack) {//其他协议转蓝牙协议，发到车端
        String cmd = "";
        TreeNode odev = UtilsField.curdev();
        CmdRequest p = _req;

        // Records the last control code and when it was issued.
        _trcd = trcd;
        _t_ctl = System.currentTimeMillis();
	    if(trcd.equals("303130")){//后备箱打开
	        cmd = getCmd("83", "8200", false);
	        sendCmd(cmd, true);
	    }else if(trcd.equals("303131")){//后备箱关闭
	        cmd = getCmd("83", "8200", false);
	        sendCmd(cmd, true);
	    }else if(trcd.equals("303125")){//熄火
	        cmd = getCmd("84", "8000", false);
	        sendCmd(cmd, false);
	    }else if(trcd.equals("303120")){//启动
	        cmd = getCmd("84", "8300", false);
	        sendCmd(cmd, false);
	    }else if(trcd.equals("303101")){//寻车
	        cmd = getCmd("82", "8200", false);
	        sendCmd(cmd, true);
	    }else if(trcd.equals("303110")){//开锁
	        cmd = getCmd("82", "8000", false);
	        sendCmd(cmd, true);
	    }else if(trcd.equals("303115")){//关锁
	        cmd = getCmd("82", "8100", false);
	        sendCmd(cmd, true);
	    }else if(trcd.equals("303112")){//解防
	        cmd = getCmd("82", "8000", false);
	        sendCmd(cmd, false);
	    }else if(trcd.equals("303117")){//设防
	        cmd = getCmd("82", "8100", false);
	        sendCmd(cmd, false);
	    }else {
	    	cmd = "";
	    }
	    if(! cmd.isEmpty() && p != null)
	    	ActionBleSync.addCtrl(p);
		return cmd;
	}

	@Override
	public void setValid() {

	}

	/**
	 * Both lock helpers return 0 without sending; bleShake is the path that sends lock commands.
	 */
	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	/**
	 * Chooses from the cached lockst: "1" sends 303115, anything else 303110, and the cache flips
	 * before any reply. Returns 0 without sending when the link is not validated or there is no
	 * device, otherwise 1 after the shake sound.
	 */
	@Override
	public int bleShake() {
		TreeNode odev = UtilsField.curdev();
		if(! isValid() || odev == null)
			return 0;
	    CmdRequest p = new CmdRequest();
	    p._keys = new TreeNode();
	    p._ip = Server.getIp();
	    p._domain = Server.getDomain();
	    p._domain2 = Server.getDomain2();
	    p._domain3 = Server.getDomain3();
	    p._port = Server.getPortCmd();
	    p._timeout = Server.getTimeout();
	    p._expire = System.currentTimeMillis() + p._timeout;
	    p._tmsend = System.currentTimeMillis();
	    p._slot = -1;
	    p._mode = 1;
	    if(odev.get("lloc.lockst").equals("1")) {
	        p._trcd = "303115";
	        odev.set("lloc.lockst", "0");
	    }else {
	        p._trcd = "303110";
	        odev.set("lloc.lockst", "1");
	    }
	    sendCmd(p);
	    MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
	    return 1;
	}

	/**
	 * Accepts every pack, so parseMsg checks only its length.
	 */
	@Override
	public boolean chkRsp(String pack) {
		return true;
	}

	/**
	 * Firmware transfer is not handled; this and the following firmware overrides do nothing.
	 */
	@Override
	public void sendFirm(String fname) {
	}

	@Override
	public void sendFirmInfo(String fname) {

	}

	@Override
	public void sendFirmUpdate(String fname) {

	}

	@Override
	public void sendFirmCheck(String fname) {

	}

	@Override
	public void initFrimUpdate(OnBleMsg listener, int mode) {

	}
}
