/*
 * Drives a Bluetooth terminal using fixed 20-hex-character frames. Transaction codes are mapped to
 * a type and a command, wrapped as C0AA + sequence + 0000 + type + command + CRC-16, and written
 * through BluetoothControl, repeated while a request is pending. Incoming hex text is buffered in
 * onDataRecvice, resynchronised on the C0AA header, cut into frames by getResponse and parseMsg,
 * and routed by onMessage to parserStatus or parserFF. The pending control request lives in _req
 * and a pending query in _qreq; parsers answer and clear them, and onTimer fails _req with EC0177
 * once its deadline passes.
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
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleTermAod extends IBleHost {
    /**
     * Initial CRC register value that getCmd passes to do_crc_16; static, so every instance shares
     * it.
     */
    static int _crckey = 0;

    private Timer _timer;
    /**
     * Time of the latest onTimer tick, compared against the request deadlines.
     */
    private long _stimer;	//检测时间
    String _lscmd = "";
    int _retry = 0;

    /**
     * Sets the inherited baud code to the same value getBaud returns.
     */
    public BleTermAod() {
        _baud  = "34";
    }

    /**
     * Makes ctl the pending request before building the frame, because getCmd stamps _req._seq and
     * registers the request with ActionBleSync, and its retry callbacks only resend while _req is
     * non-null. getCmd already transmits the frame, so nothing more is sent here.
     */
    @Override
    public synchronized void sendCmd(CmdRequest ctl) {
        _req = ctl;

        // Left empty for codes getCmd does not map; mapped codes overwrite it with the frame's
        // sequence.
        _req._seq = "";

        String ncmd = getCmd(ctl._trcd, ctl._keys);

        _stime = System.currentTimeMillis();
        // 12 * 1000 ms, so onTimer answers EC0177 if nothing completes the request within 12 s of
        // sending.
        _thtime = _stime + 12*1000;

        if (ncmd.isEmpty())
            return;
    }

    /** 接收数据 */
    @Override
    public boolean onDataRecvice(String datas) {
        // Appends new hex text to the shared buffer and consumes every complete frame present; a
        // partial frame stays in buf for the next call. Returns false in all cases.
        buf += datas;

        // Four characters are needed to test for the C0AA header.
        while (buf.length() >= 4) {
            // Without the header, one byte (two hex chars) is dropped and the scan retries, so
            // "00C0AA..." loses "00" and matches on the next pass.
            if (!buf.substring(0, 4).equals("C0AA")) {
                buf = buf.substring(2);
            } else {
                // Every frame is 20 hex chars: C0AA, sequence, 0000, type, 4-char body, 4-char
                // CRC.
                mlen = 20;
            }
            // mlen is 0 when no header has been seen since the last consumed frame, so scanning
            // continues.
            if (mlen <= 0)
                continue;

            // onMessage consumes mlen chars and resets mlen to 0; with too little data the loop
            // waits for the next call.
            if (buf.length() >= mlen)
                onMessage();
            else
                break;
        }
        return false;
    }

    /**
     * Handles type-FF frames, whose body starts with a two-char sub-code. Query replies (81, 82,
     * 83, 86, 11) are stored under the terminal id and, if a query is pending in _qreq, handed to
     * ActionBleSync.addResponse before the query is cleared; the control request, if any, is then
     * answered through its handler. A bare four-char body counts as an acknowledgement only when
     * it ends in 00.
     */
    public void parserFF(IBleCmd.BtMsg btmsg) {
        CmdRequest ctl = _req;

        TreeNode response = new TreeNode();
        String trcd = "";

        if (btmsg.msg.length() < 2)
            return;
        // The transaction code comes from the control request, or from the pending query when
        // there is none; with neither, the frame is dropped.
        if (ctl == null) {
            if (_qreq == null)
                return;
            trcd = _qreq._trcd;
        } else {
            trcd = ctl._trcd;
        }

        try {
            String ocmd = "";
            String ncmd = btmsg.msg.substring(0, 2);
            // 84 and 85 clear the stored brand or host config; neither is matched in the chain
            // below, so such bodies continue into it.
            if (ncmd.equals("84")) {
                UtilsBt.setString(UtilsField.tid() + "_" + "host"+".brand", "");
            }else if (ncmd.equals("85")) {
                UtilsBt.setString(UtilsField.tid() + "_" + "host"+".hcfg", "");
            }
            if (ncmd.equals("81")) {
                // Everything after the sub-code is hex-decoded to text as the firmware version.
                String hver = Hex.hexStringToString(btmsg.msg.substring(2));
                response.set("body.firmware", hver);
                UtilsBt.setString(UtilsField.tid() + "_" + "host"+".hver", hver);
                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, hver);
                    _qreq = null;
                }
            }else if (ncmd.equals("82")) {
                String brand = btmsg.msg.substring(2,4);
                response.set("body.brand", brand);
                UtilsBt.setString(UtilsField.tid() + "_" + "host"+".brand", brand);
                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, brand);
                    _qreq = null;
                }
            }else if (ncmd.equals("83")) {
                // Needs at least 16 chars; a shorter body throws, and the outer catch returns
                // without replying.
                String cfg_btn = btmsg.msg.substring(2,16);
                response.set("body.field1", cfg_btn);
                UtilsBt.setString(UtilsField.tid() + "_" + "host"+".hcfg", cfg_btn);
                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, cfg_btn);
                    _qreq = null;
                }
            }else if (ncmd.equals("86")) {
                String f30340 = Hex.hexStringToString(btmsg.msg.substring(2,4));
                response.set("body.303408", f30340);
                UtilsBt.setString(UtilsField.tid() + "_" + "host"+".303408", f30340);
                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, f30340);
                    _qreq = null;
                }
            }else if (ncmd.equals("11")) {
                // Only operation 00 is decoded. With 16+ chars the body holds the PKE flag, its
                // rate and four key settings, one hex byte each; with 8 to 15 chars only the flag
                // and rate. E.g. "1100013C" gives btpke 1 and btpkerate 60.
                ocmd = btmsg.msg.substring(2, 4);
                try {
                    if (ocmd.equals("00") && btmsg.msg.length() >= 16) {
                        response.set("body.btpke", btmsg.msg.substring(4, 6).equals("00") ? "0" : "1");
                        response.set("body.btpkerate", "" + Integer.parseInt(btmsg.msg.substring(6, 8),16));
                        response.set("body.key_303110", "" + Integer.parseInt(btmsg.msg.substring(8, 10),16));
                        response.set("body.key_303115", "" + Integer.parseInt(btmsg.msg.substring(10, 12),16));
                        response.set("body.key_303130", "" + Integer.parseInt(btmsg.msg.substring(12, 14),16));
                        response.set("body.key_powdey", "" + Integer.parseInt(btmsg.msg.substring(14, 16),16));
                    } else if (ocmd.equals("00") && btmsg.msg.length() >= 8) {
                        response.set("body.btpke", btmsg.msg.substring(4, 6).equals("00") ? "0" : "1");
                        response.set("body.btpkerate", "" + Integer.parseInt(btmsg.msg.substring(6, 8),16));
                    }
                } catch (Exception e) {}
                // Parse failures above are ignored; a pending query is still answered with the
                // operation byte.
                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, ocmd);
                    _qreq = null;
                }
            }
            else if (btmsg.msg.length() == 4) {
                // Only a 00 result acknowledges; any other code is ignored and the request stays
                // pending until onTimer.
                if (!btmsg.msg.substring(2).equals("00"))
                    return;

                if (ctl != null) {
                    // With a handler the request gets 000000, arg2 999 and its JSON in _rsp;
                    // otherwise the fallback handler _hb receives EC0180 with the JSON as the
                    // message object.
                    if (ctl._h != null) {
                        UtilsField.setRetCode(response, "000000");
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = 0;
                        msg.arg2 = 999;
                        msg.obj = ctl;
                        ctl._rsp = response.toJson();
                        ctl._h.sendMessage(msg);
                    }
                    else  {
                        UtilsField.setRetCode(response, "EC0180");
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = response.toJson();
                        ctl._hb.sendMessage(msg);
                    }
                }
                else {
                    UtilsField.setRetCode(response, "EC0101");
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = 0;
                    msg.arg2 = 999;
                    msg.obj = ctl;
                    ctl._rsp = response.toJson();
                    ctl._h.sendMessage(msg);
                }
                // Acknowledgements return here so the generic reply below is not sent a second
                // time.
                return;
            }
        } catch (Exception e) {
            return;
        }
        // Data replies reach this point and answer the control request the same way as an
        // acknowledgement.
        try {
            if (ctl != null) {
                if (ctl._h != null) {
                    UtilsField.setRetCode(response, "000000");
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = 0;
                    msg.arg2 = 999;
                    msg.obj = ctl;
                    ctl._rsp = response.toJson();
                    ctl._h.sendMessage(msg);
                }
                else  {
                    UtilsField.setRetCode(response, "EC0180");
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = response.toJson();
                    ctl._hb.sendMessage(msg);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Updates device state from types 21, 22 and 23. Type 21 decodes status bits into a working
     * node seeded from lloc and forwards it via SendTcpStatus. When a bit reaches the state a
     * pending request asked for, that request gets 000000 on its slot, its sound plays, _req is
     * cleared and the waiting dialog hides. Types 22 and 23 write voltage or temperature into lloc
     * and push an update.
     */
    public void parserStatus(IBleCmd.BtMsg btmsg) {
        TreeNode dev = UtilsField.curdev();
        TreeNode response = new TreeNode();
        TreeNode nst = new TreeNode();

        CmdRequest ctl = _req;
        // devst[0] and devst[1] are the two status values of the 4-char body.
        char[] devst = Hex.hex2char(btmsg.msg);

        if (dev == null) return;
        if (btmsg.msg.length() < 2) return;

        // Starts from the current lloc values so fields absent from this frame keep their last
        // state.
        nst.copy(dev.node("lloc"));
        if (btmsg.trcd.equals("21")) {
            // Bit 0x04 of the first value sets both engine and ACC; 303120 completes when it is
            // on, 303125 when it is off.
            if ((devst[0] & 0x4) > 0) {
                nst.set("eng", "1");
                nst.set("acc", "1");
                if(ctl != null && ctl._trcd.equals("303120")){
                    response.clear();
                    UtilsField.setRetCode(response, "000000");
                    CmdHelper.sendMessage(ctl._slot, 0, response);
                    MediaUtil.onCommand(ctl._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }else {
                nst.set("eng", "0");
                nst.set("acc", "0");
                if(ctl != null && ctl._trcd.equals("303125")){
                    response.clear();
                    UtilsField.setRetCode(response, "000000");
                    CmdHelper.sendMessage(ctl._slot, 0, response);
                    MediaUtil.onCommand(ctl._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            // Door and foot-brake bits come from the first value; the hand brake uses bit 0x08 of
            // the second.
            nst.set("dor_rb", (devst[0] & 0x10) > 0 ? "1" : "0");
            nst.set("dor_lb", (devst[0] & 0x20) > 0 ? "1" : "0");
            nst.set("dor_rf", (devst[0] & 0x40) > 0 ? "1" : "0");
            nst.set("dor_lf", (devst[0] & 0x80) > 0 ? "1" : "0");
            nst.set("brk_fot", (devst[0] & 0x08) > 0 ? "1" : "0");
            nst.set("brk_han", (devst[1] & 0x08) > 0 ? "1" : "0");
            // Either 0x02 or 0x40 in the second value means locked, so devst[1] = 0x40 completes a
            // pending 303110; with neither bit set, 303115 completes.
            if ((devst[1] & 0x2) > 0||(devst[1] & 0x40) > 0) {
                nst.set("lockst", "1");
                if(ctl != null && ctl._trcd.equals("303110")){
                    response.clear();
                    UtilsField.setRetCode(response, "000000");
                    CmdHelper.sendMessage(ctl._slot, 0, response);
                    MediaUtil.onCommand(ctl._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }else {
                nst.set("lockst", "0");
                if(ctl != null && ctl._trcd.equals("303115")){
                    response.clear();
                    UtilsField.setRetCode(response, "000000");
                    CmdHelper.sendMessage(ctl._slot, 0, response);
                    MediaUtil.onCommand(ctl._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            // Bit 0x20 of the second value is the trunk; on completes 303130, off completes
            // 303131.
            if ((devst[1] & 0x20) > 0) {
                nst.set("trunk", "1");
                if(ctl != null && ctl._trcd.equals("303130")){
                    response.clear();
                    UtilsField.setRetCode(response, "000000");
                    CmdHelper.sendMessage(ctl._slot, 0, response);
                    MediaUtil.onCommand(ctl._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }else {
                nst.set("trunk", "0");
                if(ctl != null && ctl._trcd.equals("303131")){
                    response.clear();
                    UtilsField.setRetCode(response, "000000");
                    CmdHelper.sendMessage(ctl._slot, 0, response);
                    MediaUtil.onCommand(ctl._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            // Reads the same 0x10 bit as dor_rb.
            nst.set("dor_frn", (devst[0] & 0x10) > 0 ? "1" : "0");
            SendTcpStatus.onStatusBt(nst);
        }else if (btmsg.trcd.equals("22")){
            // Voltage is one hex byte at chars 6-8, read only from a 16-char body.
            if (btmsg.msg.length() == 16) {
                TreeNode gps = dev.node("lloc");
                gps.set("volt", "" + Integer.parseInt(btmsg.msg.substring(6, 8),16));
                gps.set("fmvolt", UtilsField.getStVoltStr(dev));
                UtilsField.sendUpdate(0, null);
            }
        }else if (btmsg.trcd.equals("23")){
            TreeNode gps = dev.node("lloc");
            // A big-endian 16-bit value offset by 1000, in tenths: bytes 0x05,0x14 give
            // (1280+20-1000)/10 = 30. Integer division truncates toward zero, so a raw 995 gives
            // 0.
            int temp = (Integer.parseInt(btmsg.msg.substring(0,2),16)*256+Integer.parseInt(btmsg.msg.substring(2,4),16)-1000)/10;
            gps.set("temp",""+temp);
            gps.set("fmtmp", UtilsField.getStTempStr(dev));
            UtilsField.sendUpdate(0, null);
        }
    }

    /**
     * 解析数据
     */
    public void onMessage() {
        // Cuts one frame from the buffer and routes it by type; frames whose type or code stays
        // null after parsing, and types other than 21, 22, 23 and FF, are dropped.
        IBleCmd.BtMsg btmsg = new IBleCmd.BtMsg();
        // 解析处理
        if (getResponse(btmsg)) {
            if (btmsg.trcd == null)
                return;
            if (btmsg.type == null)
                return;

            if (btmsg.type.equals("21")) {
                parserStatus(btmsg);
            }else if (btmsg.type.equals("22")){
                parserStatus(btmsg);
            }else if (btmsg.type.equals("23")){
                parserStatus(btmsg);
            }  else if (btmsg.type.equals("FF")) {
                parserFF(btmsg);
            }
        }
    }

    /**
     * Removes exactly mlen chars from the front of buf and resets mlen, so the next frame needs a
     * fresh header match in onDataRecvice; returns false when too little is buffered.
     */
    public boolean getResponse(IBleCmd.BtMsg btmsg) {
        if (buf.length() < mlen)
            return false;
        String msg = buf.substring(0, mlen);
        buf = buf.substring(mlen);
        mlen = 0;

        return parseMsg(msg, btmsg);
    }

    /**
     * Splits a frame at the offsets getCmd builds: chars 4-6 sequence, 10-12 type (also used as
     * trcd), 12-16 body. Frames under 10 chars are rejected. A substring failure is printed but
     * still returns true with later fields null, and onMessage then drops the frame.
     */
    public boolean parseMsg(String msg, IBleCmd.BtMsg btmsg) {
        if (msg.length() < 10)
            return false;
        if (chkRsp(msg)) {
            try {
                btmsg.pack = msg;
                btmsg.type = msg.substring(10, 12);
                btmsg.trsq = msg.substring(4, 6);
                btmsg.trcd = btmsg.type;
                btmsg.msg = msg.substring(12,16);
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Fails the pending request with EC0177 on its slot and mode once the time passes _thtime or
     * the request's _expire minus 12. Clearing _req also stops any retries still scheduled.
     */
    @Override
    public void onTimer() {
        _stimer = System.currentTimeMillis();

        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else {
                    if (_stimer > _req._expire - 12)  {
                        UtilsDialog.hideWaiting();
                        UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                        _req = null;
                    }
                }
            }
        } catch (Exception ex) {
            UtilsDialog.hideWaiting();
            ex.printStackTrace();
        }
    }

    /**
     * CRC-16 校验（多项式 0x1021）
     */
    public int do_crc_16(char [] src, int n)
    {
        // Bitwise CRC, MSB first, with the register seeded by n; with seed 0 from _crckey this
        // matches the XMODEM variant. Each char of src goes into the top byte of data and is
        // folded in one bit at a time.
        int     data;
        int     i, j;

        for (i = 0; i< src.length; i++)
        {
            data	= src[i] << 8 & 0xFFFF;

            for (j = 0; j < 8; j++)
            {
                // The short casts make bit 15 the sign bit, so a negative XOR means the top bits
                // of register and data differ, and the polynomial is applied after the shift.
                n	= (((short)n ^ (short)data) < 0) ? n << 1 ^ 0x1021 : n << 1;
                // Keeps the register to 16 bits, since the int shift grows past bit 15.
                n   &= 0xffff;
                data= data << 1 & 0xffff;
            }
        }
        return(n & 0xffff);
    }

    /**
     * Accepts any string, so parseMsg parses every frame of at least 10 chars.
     */
    public boolean chkRsp(String msg) {
        return true;
    }
    /**
     * Builds one 20-char frame. The sequence counts 0 to 15 and wraps (15 becomes 0), but commands
     * 8000 and 8100 always use 4 and 5. E.g. ntype 82 with cmd 8000 gives body 040000828000 and
     * frame C0AA040000828000 plus four CRC hex digits. Returns an empty string if the CRC step
     * throws.
     */
    public String getCmd(String ntype, String cmd, boolean isctrl) {
        String scmd = "";
        gsSequence++;
        if (gsSequence > 15)
            gsSequence = 0;
        if (cmd.equals("8000"))
            gsSequence = 4;
        else if (cmd.equals("8100"))
            gsSequence = 5;
        // The pending request records the sequence it was sent with, as two hex digits.
        if (_req != null)
            _req._seq = String.format("%02X", gsSequence);
        scmd = String.format("%02X0000%s%s", gsSequence, ntype, cmd);
        int crc = 0;
        try {
            crc = do_crc_16(Hex.hex2char(scmd), _crckey);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        scmd = String.format("C0AA%s%04X", scmd, crc);

        return scmd;
    }

    /**
     * Writes the frame once. With retry it is written again at 600 ms and 1200 ms on the main
     * thread, each only while a request is pending, so completion or timeout stops the repeats.
     */
    public void sendCmd(final String cmd, boolean retry) {
        BluetoothControl.sendCfg(cmd);
        if (!retry)
            return;
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (_req != null)
                        BluetoothControl.sendCfg(cmd);
                }
            }, 600);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (_req != null)
                        BluetoothControl.sendCfg(cmd);
                }
            }, 1200);
        } catch (Exception ex) {}
    }

    /**
     * Maps a transaction code to a type and command and transmits it at once. Lock, unlock, 303101
     * and both trunk codes use retries; 303120, 303125, 303112 and 303117 use a single write.
     * Unknown codes return an empty string and send nothing. A pending request is registered with
     * ActionBleSync only when a frame was built.
     */
    public String getCmd(String trcd, TreeNode keys) {
        String ncmd = "";

        UtilsField.curdev();

        CmdRequest ctl = _req;
        // Code and send time are recorded before mapping, even for unknown codes.
        _trcd = trcd;
        _t_ctl = System.currentTimeMillis();
        if (trcd.equals("303130")) {ncmd = getCmd("83", "8200", false);
            sendCmd(ncmd, true);

        } else if (trcd.equals("303131")) {ncmd = getCmd("83", "8200", false);
            sendCmd(ncmd, true);

        } else if (trcd.equals("303125")) {ncmd = getCmd("84", "8000", false);
            sendCmd(ncmd, false);

        } else if (trcd.equals("303120")) {ncmd = getCmd("84", "8300", false);
            sendCmd(ncmd, false);

        } else if (trcd.equals("303101")) {ncmd = getCmd("82", "8200", false);
            sendCmd(ncmd, true);

        } else if (trcd.equals("303110")) {ncmd = getCmd("82", "8000", false);
            sendCmd(ncmd, true);

        } else if (trcd.equals("303115")) {ncmd = getCmd("82", "8100", false);
            sendCmd(ncmd, true);

        } else if (trcd.equals("303112")) {ncmd = getCmd("82", "8000", false);
            sendCmd(ncmd, false);

        } else if (trcd.equals("303117")) {ncmd = getCmd("82", "8100", false);
            sendCmd(ncmd, false);

        } else {
            ncmd = "";
        }
        if (!ncmd.isEmpty()) {
            if (ctl != null)
                ActionBleSync.addCtrl(ctl);
        }
        return ncmd;
    }

    /**
     * Toggles the lock from a shake: stored lockst 1 picks unlock (303115), anything else lock
     * (303110), and lockst flips at once, before any reply. The request takes server settings,
     * expires after the server timeout, and replies on slot -1 in mode 1. Returns 0 without a
     * current device, otherwise 1 after sending and playing the shake sound.
     */
    @Override
    public int bleShake() {
        TreeNode dev = UtilsField.curdev();

        if (dev == null)
            return 0;
        CmdRequest ctl = new CmdRequest();
        int rc = 1;


        ctl._keys = new TreeNode();
        ctl._ip=Server.getIp();
        ctl._domain=Server.getDomain();
        ctl._domain2=Server.getDomain2();
        ctl._domain3=Server.getDomain3();
        ctl._port=Server.getPortCmd();
        ctl._timeout=Server.getTimeout();
        ctl._expire = System.currentTimeMillis() + ctl._timeout;
        ctl._tmsend = System.currentTimeMillis();
        ctl._slot = -1;
        ctl._mode = 1;
        if (dev.get("lloc.lockst").equals("1")) {
            ctl._trcd = "303115";
            dev.set("lloc.lockst", "0");
        } else {
            ctl._trcd = "303110";
            dev.set("lloc.lockst", "1");
        }
        sendCmd(ctl);
        MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
        return rc;
    }


    /**
     * Returns 0 and does nothing else.
     */
    @Override
    public int blePKE() {
        return 0;
    }

    /**
     * Same value the constructor stores in _baud.
     */
    @Override
    public String getBaud() {
        return "34";
    }
}
