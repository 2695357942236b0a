/*
 * Drives a Bluetooth LE command channel to a vehicle device. Remote actions such as lock, unlock,
 * trunk, engine start/stop and settings writes become fixed-size hex frames, optionally
 * AES-encrypted, that are sent through BluetoothControl. Incoming hex text is buffered in
 * onRecvice and split into frames by an FF marker and a length byte. getResponse and parseMsg then
 * decode each frame, and onMessage routes it to status parsing, validation completion, or
 * completion of the pending request. The static btmode handshake state, the rolling gsSequence
 * counter and the single pending request _req are shared across calls; sendCmd refuses to send
 * until btmode reaches MODE_VALID, and runThread expires stale requests.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleAod02 extends IBleCmd {
    /**
     * Read by setConnect to choose the starting handshake mode, and passed by the command builders
     * into getCmd to select the encrypted or plain frame layout.
     */
    public static boolean btencode = true;     //使用加密还是非加密(true 加密 false 非加密)
    final static String TAG = "BleAod";
    /**
     * The mode values are ordered so that comparisons such as btmode < MODE_VALID mean "handshake
     * not finished": UNKNOWN 0 < GET_RAND 1 < SET_RAND 2 < VALID 3.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    /**
     * Static, so every instance shares one handshake state.
     */
    static int btmode = MODE_UNKNOWN;
    /**
     * getCmd increments this for each frame and wraps it from 255 back to 0; Ble_Authmsg also
     * increments it and sends it as two bytes.
     */
    static int gsSequence = 0;
    static int gsi = 0;
    static byte[] bt_key = new byte[16];
    static int i = 0;
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Received hex characters accumulate here across onRecvice calls until a whole frame is
     * present.
     */
    String buf;
    /**
     * Length in hex characters of the frame at the head of buf, or 0 while the length byte has not
     * been read yet.
     */
    int mlen = 0;
    /**
     * The one request awaiting a reply. sendCmd sets it; onMessage clears it on a matching
     * response, and runThread clears it on timeout.
     */
    CmdRequest _req;
    /**
     * Set nonzero once sendBleUnlock fires a forced unlock, which blocks further ones. It is reset
     * by setConnect and by the timeout of a 303117 request.
     */
    long _bleunlocked = 0;
    private Lock _lock = new ReentrantLock();
    /**
     * Serializes sendCmd and onMessage around _req, so a reply is matched only against a fully
     * prepared request.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Timer _timer;
    private int _validseq = 0;
    long _stime;
    /**
     * Reply deadline, 2000 ms after _stime, which runThread compares against.
     */
    long _thtime;
    private long _stimer;
    byte ctr_cmd;
    byte ctr_resp;
    /**
     * Time of the last forced unlock; sendBleUnlock allows at most one per 900 ms.
     */
    public long _lstime=0;

    @Override
    public synchronized void sendCmd(CmdRequest req) {
        // Runs the timeout check first, so an expired earlier request is reported before _req is
        // overwritten.
        checkThread();
        // Without a validated and connected link, the caller is notified through req._hb if it is
        // present, otherwise through an error response on its slot.
        if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
            if (req._hb != null)
                req._hb.sendEmptyMessage(0);
            else
                UtilsMsg.response(req._slot, req._mode, "EC0175");
            return;
        }

        _cmdlock.lock();
        _req = req;
        // Emptying _seq lets getCmd stamp it with this frame's sequence number, which onMessage
        // later compares with the reply's trsq.
        _req._seq = "";
        String str = getCmd(_req._trcd, _req._keys);
        _stime = System.currentTimeMillis();
        // For example, a send at 10000 ms gives a deadline of 12000 ms; a runThread call after
        // that reports a timeout.
        _thtime = _stime + 2000;
        BluetoothControl.sendCfg(str);
        _cmdlock.unlock();
    }

    @Override
    public void sendValid() {
        // During the handshake (mode 1 or 2) the validation frame is resent. Otherwise, while the
        // link is connected, the handshake restarts from MODE_GET_RAND; gsi counts the attempts.
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {        //未验证
            BluetoothControl.sendCfg(cmdValid());
            gsi++;
        } else {
            if (BluetoothControl.connState() == BluetoothProfile.STATE_CONNECTED) {
                btmode = MODE_GET_RAND;
                BluetoothControl.sendCfg(cmdValid());
                gsi++;
            }
        }
    }

    @Override
    public void setConnect(boolean connect) {
        // On disconnect the mode drops to UNKNOWN and the timer is cancelled, so isConnect and
        // isValid both turn false.
        if (!connect) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
            return;
        }

        // With encryption on, the link must pass the random-number handshake. Without it, the link
        // is usable at once.
        if (btencode) {
            btmode = MODE_GET_RAND;
        } else {
            btmode = MODE_VALID;
        }
        _bleunlocked = 0;
        checkThread();
        UtilsField.updateBtSt();
    }

    @Override
    public synchronized boolean onRecvice(String str) {
        buf += str;
        // Each frame starts with FF, followed by a payload length in bytes, so its total size is
        // length*2+4 hex characters. For example, "FF12…" gives 0x12=18, which is 40 characters.
        while (buf.length() > 2) {
            if (mlen == 0) {
                // Leading characters are dropped two at a time, one byte, until FF is at the head.
                while (buf.length() >= 4 && !buf.substring(0, 2).equals("FF")) {
                    buf = buf.substring(2);
                }
                if (buf.length() >= 4) {
                    mlen = (Integer.parseInt(buf.substring(2, 4), 16) * 2) + 4;
                }
            }
            if (mlen <= 0)
                continue;
            if (buf.length() >= mlen) {
                // onMessage consumes one frame through getResponse and resets mlen, so the loop
                // then looks for the next frame.
                onMessage();
            } else
                return false;
        }
        return false;
    }

    /**
     * Merges a status frame into a copy of the current device's lloc node and forwards it to
     * UtilsField.parseVstStatus and SendTcpStatus. Fields holding all FF keep their stored value.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode curdev = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
        char[] buf = Hex.hex2char(msg.msg);
        if (curdev == null)
            return;
        if (msg.msg.length() < 10)
            return;
        lloc.copy(curdev.node("lloc"));
        try {
            String vst = lloc.get("vst");
            // A stored vst of the wrong length, or all zeros, is replaced with the default before
            // its tail is reused.
            if (vst.length() != 16 || vst.equals("0000000000000000"))
                vst = "0000001000000000";     //defvalue
            // The new vst is 16 characters: payload bytes 1–3, then bytes 5 and 4 swapped, then
            // the last 6 characters of the old vst.
            lloc.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst.substring(10));

            if (!msg.msg.substring(12, 14).equals("FF")) {
                lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
            }
            if (!msg.msg.substring(14, 16).equals("FF")) {
                lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
            }
            // A payload shorter than 26 characters, or a mileage above 0x7FFFFFFF, throws inside
            // this block; the catch drops the whole update, so nothing is forwarded.
            if (!msg.msg.substring(16, 18).equals("FF")) {
                lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
            }
            if (!msg.msg.substring(18, 26).equals("FFFFFFFF")) {
                lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26), 16));
            }
            UtilsField.parseVstStatus(lloc);
            SendTcpStatus.onStatusBt(lloc);
        } catch (Exception ex) {

        }
    }

    /**
     * Type 69 carries status. Type 31 completes validation and, when btpke is set, triggers the
     * automatic unlock. Any other frame may complete the pending request.
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        if (!getResponse(msg))
            return;

        if (msg.trcd == null || msg.type == null)
            return;

        if( msg.type.equals("69") ){
            parserStatus(msg);
            return;
        }

        if (msg.type.equals("31")) {
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
            if (UtilsField.btpke()) {
                sendBleUnlock();
            }
            return;
        }

        _cmdlock.lock();
        TreeNode rsp = new TreeNode();
        if (_req != null) {
            // A type 12 reply completes the request whatever its sequence number. Other types
            // complete it only when trsq equals the recorded _seq.
            if (msg.trcd.equals("12")) {
                if (_req._hbs != null)
                    _req._hbs.sendEmptyMessage(0);
                _req._bleparm = "suc";
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(_req._slot, 0, rsp);
                _req = null;
                UtilsDialog.hideWaiting();
            } else {
                if (_req._seq.equals(msg.trsq)) {
                    if (_req._hbs != null)
                        _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
        }
        _cmdlock.unlock();
    }

    @Override
    public boolean getResponse(BtMsg msg) {
        // Cuts exactly one frame of mlen characters from buf and resets mlen before parsing.
        if (buf.length() >= mlen) {
            String str = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(str, msg);
        }
        return false;
    }

    /**
     * Frame layout in hex characters: 0–2 FF, 2–4 length, 4–6 encryption flag, then the body, with
     * the checksum as the last 2 characters. Frames shorter than 12 characters are rejected.
     */
    public boolean parseMsg(String resp, BtMsg msg) {
        if (resp.length() < 12)
            return false;

        // This frame only moves the handshake to MODE_SET_RAND and is not passed on as a message.
        if (resp.startsWith("FF050200")) {
            btmode = MODE_SET_RAND;
            return false;
        }

        if (chkRsp(resp)) {
            // A nonzero flag marks an encrypted body. The key is stored through SpUtil first, then
            // the part between the flag and the checksum is decrypted in place.
            if (btencode && !resp.substring(4, 6).equals("00")) {
                SpUtil.getInstance().setBtKey(UtilsField.btkey(null));
                resp = resp.substring(0, 6) + AESEbcHelper.decrypt(resp.substring(6, resp.length() - 2)) + resp.substring(resp.length() - 2);
            }
            msg.pack = resp;
            // After decryption, body byte 1 is the type, reused as trcd, and body byte 2 is the
            // sequence echoed as trsq.
            msg.type = resp.substring(6, 8);
            msg.trsq = resp.substring(8, 10);
            msg.msg = resp.substring(10, resp.length() - 2);
            msg.trcd = msg.type;
            return true;
        }

        return false;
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
    public void checkThread() {
        runThread();
    }

    public int sendCmd(String trcd, TreeNode keys) {
        return 0; //notsupport
    }

    private synchronized void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();

        try {
            if (_req != null) {
                // A 303117 request expires 1500 ms after _tmsend with no response to the caller,
                // and the forced-unlock flag is reset.
                if (_req._trcd.equals("303117") && System.currentTimeMillis() - _req._tmsend > 1500) {
                    _bleunlocked = 0;
                    _req = null;
                    return;
                }

                // Past the 2000 ms reply deadline, the caller is notified through _hb if set,
                // otherwise with EC0174. Before that, a request past _expire - 3 gets EC0177.
                if (_stimer > _thtime) {
                    if (_req._hb != null)
                        _req._hb.sendEmptyMessage(0);
                    else
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    _req = null;
                } else if (_stimer > (_req._expire - 3)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception ex) {
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * A frame is FF, a length of 0x12 (18 bytes), a flag (00 plain, 11 before validation, 12
     * after), the body, and a checksum. The body is cmd + sequence + 14 data bytes, which is 16
     * bytes, one AES block. For example, 2+2+2+32+2 = 40 characters, matching what onRecvice
     * expects.
     */
    public String getCmd(String cmd, String param, boolean encode) {
        String req;
        String dev_key;
        String reqencode;
        dev_key = UtilsField.btkey(null);
        int length = 28;
        gsSequence++;
        if (gsSequence > 0xff)
            gsSequence = 0;
        // The parameter is padded with zeros or cut to 28 hex characters. For example, "01000000"
        // becomes "01000000" followed by 20 zeros.
        String data = param + "0000000000000000000000000000";
        data = data.substring(0, length);
        // Only the first frame built for a request records its sequence number.
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }
        if (encode) {
            if (btmode < MODE_VALID)
                req = String.format("FF%02X11%s%02X%s", 0x12, cmd, gsSequence, data);
            else
                req = String.format("FF%02X12%s%02X%s", 0x12, cmd, gsSequence, data);
        } else
            req = String.format("FF%02X00%s%02X%s", 0x12, cmd, gsSequence, data);

        LogManager.i("EXTRA_DATA BLE Send", req);
        // checksum over the plain frame
        char[] reqd = Hex.hex2char(req);
        int check = 0;
        for (char aReqd : reqd) {
            check += aReqd;
        }
        // The checksum is the byte sum of the plain frame, header included, modulo 256. It is
        // appended unencrypted after the body, which may be encrypted.
        check = check % 256;
        if (encode) {
            reqencode = String.format("%s%02X%s", cmd, gsSequence, data);
            if (btmode < MODE_VALID) {
                dev_key = UtilsField.btkey(null);
            }

            //加密
            SpUtil.getInstance().setBtKey(dev_key);

            String encrypted = AESEbcHelper.encrypt(reqencode);
            if (btmode < MODE_VALID)
                reqencode = String.format("FF%02X11%s", 0x12, encrypted);
            else
                reqencode = String.format("FF%02X12%s", 0x12, encrypted);

        } else
            reqencode = String.format("FF%02X00%s%02X%s", 0x12, cmd, gsSequence, data);
        return String.format("%s%02X", reqencode, check);
    }


    @Override
    public String getValid() {
        // The validation frame is the same type 12 frame that cmdUnLock builds with parameter
        // 01000000.
        return cmdUnLock("01000000");
    }

    @Override
    public String getCmd(String cmd, TreeNode pkt) {   //返回命令字符串
        if (cmd.equals("303130"))     //开后备箱
            return cmdTrunkOpen();

        if (cmd.equals("303131"))
            return cmdTrunkClose();

        if (cmd.equals("303096")) {         //车窗操作
            if (pkt.get("mode").equals("1"))        //close
                return getCmd("12", "02000000", btencode);
            else
                return getCmd("12", "00020000", btencode);
        }

        if (cmd.equals("303124"))
            return cmdStop("00002000");

        if (cmd.equals("303125"))
            return cmdStop("00020000");

        if (cmd.equals("303126"))
            return cmdStop("00030000");

        if (cmd.equals("303127"))
            return cmdStop("00070000");

        if (cmd.equals("303120"))
            return cmdStart("020000");

        if (cmd.equals("303121"))
            return cmdStart("030000");

        if (cmd.equals("303122"))
            return cmdStart("070000");

        if (cmd.equals("303101"))
            return cmdPainc();

        if (cmd.equals("303103"))
            return cmdStart("00004000");

        if (cmd.equals("303098")) {
            if (pkt.get("mode").equals("1"))
                return cmdLock("00010000");     //关门
            else
                return cmdUnLock("01000000");   //开门
        }

        if (cmd.equals("303110"))     //锁门
            return cmdLock("00010000");

        if (cmd.equals("303111"))
            return cmdLock("00050000");

        if (cmd.equals("303115"))   //开锁
            return cmdUnLock("01000000");

        if (cmd.equals("303116"))
            return cmdUnLock("05000000");

        if (cmd.equals("303112"))
            return cmdBeacon("00010000");

        if (cmd.equals("303117"))
            return cmdBeacon("01000000");

        if (cmd.equals("303132"))
            return cmdStart("00040000");

        if (cmd.equals("303133"))
            return cmdStart("04000000");

        if (cmd.equals("303310")) {
            if (UtilsField.curdev() == null)
                return "";
            String paramstr = pkt.getBoolStr("vibrate_enable") +
                    pkt.getBoolStr("vibrate_call") +
                    pkt.getBoolStr("vibrate_sms") +
                    pkt.getBoolStr("dooropen_enable") +
                    pkt.getBoolStr("dooropen_call") +
                    pkt.getBoolStr("dooropen_sms") +  "00" +
                    pkt.getBoolStr("start_enable") +
                    pkt.getBoolStr("start_call") +
                    pkt.getBoolStr("start_sms") +
                    pkt.getBoolStr("") +
                    pkt.getBoolStr("telectrl") +
                    pkt.getBoolStr("slience") +
                    pkt.getBoolStr("voltlow") +
                    pkt.getBoolStr("taskstart");

            // The concatenated flag string, which includes the literal 00, is read as binary and
            // written as four hex digits. For example, the bits 1000000000000001 give 8001.
            int code = Integer.parseInt(paramstr, 2);

            paramstr = String.format("%04X", code);
            return getCmd("38", paramstr,btencode);
        }

        if (cmd.equals("303311")) {
            String paramstr = pkt.getBoolStr("start") +
                    pkt.getBoolStr("stop") +
                    pkt.getBoolStr("lock") +
                    pkt.getBoolStr("unlock") +
                    pkt.getBoolStr("notifylock") +
                    pkt.getBoolStr("notifydoor") + "0000000000";

            // Six flags are followed by ten zero bits. For example, with start and lock set,
            // 1010000000000000 gives A000.
            int code = Integer.parseInt(paramstr, 2);
            paramstr = String.format("%04X", code);
            return getCmd("3A", paramstr,btencode);
        }

        if (cmd.equals("303301"))         //修改车机锁密码
        {
            // The parameter is a subcommand byte, the length as two decimal digits, then the bytes
            // in hex. For example, passwd "1234" gives 0304 followed by 31323334.
            String paramstr = "03" +
                    String.format("%02d", pkt.get("passwd").length());
            return getCmd("39", paramstr + Hex.bytesToHexString(pkt.get("passwd").getBytes()),btencode);
        }

        if (cmd.equals("303321")) {
            String paramstr = "01" +
                    String.format("%02d", pkt.get("drv_phone").length());
            return getCmd("39", paramstr + Hex.bytesToHexString(pkt.get("drv_phone").getBytes()),btencode);
        }

        if (cmd.equals("303322"))           //车机上传管理员手机
        {
            String paramstr = "01" +
                    String.format("%02d", pkt.get("ctlphone1").length());
            return getCmd("39", paramstr + Hex.bytesToHexString(pkt.get("ctlphone1").getBytes()),btencode);
        }

        if (cmd.equals("303323"))           //车机上传管理员手机
        {
            String paramstr = "02" +
                    String.format("%02d", pkt.get("ctlphone2").length());
            return getCmd("39", paramstr + Hex.bytesToHexString(pkt.get("ctlphone2").getBytes()),btencode);
        }

        if (cmd.equals("303331"))       //添加遥控器
        {
            String paramstr = "01" +
                    String.format("%02d", pkt.getInt("idx"));
            // Appending "000" makes short names still yield six hex characters, so exactly three
            // name bytes are sent.
            paramstr = paramstr + Hex.bytesToHexString((pkt.get("pname") + "000").getBytes()).substring(0, 6);

            return getCmd("38", paramstr + Password.encode(pkt.get("paswd")).substring(0, 8),btencode);
        }

        if (cmd.equals("303332"))       //删除遥控器
            return getCmd("38", "02" + String.format("%02d", pkt.getInt("idx")),btencode);

        if (cmd.equals("303333"))
            return getCmd("38", "0300" + Password.encode(UtilsUUID.getClientSSN()).substring(0, 7),btencode);

        if (cmd.equals("303334"))       //删除手机
            return getCmd("38", "0400" + Password.encode(pkt.get("paswd")).substring(0, 13),btencode);
        return "";
    }

    public String cmdValid() {  //配对应获取验证码指令
        return "";
    }

    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }

    public void sendTimer() {
        BluetoothControl.sendCfg(cmdTimer());
    }

    public String cmdBeacon(String param) {
        return getCmd("36", param, btencode);
    }

    public String cmdLock(String param) {       //控制车门窗命令
        return getCmd("12", param, btencode);
    }

    public String cmdUnLock(String param) {
        return getCmd("12", param, btencode);   //控制车门窗命令
    }

    public String cmdTrunkOpen() {
        return getCmd("12", "08000000", btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("12", "00080000", btencode);
    }

    /**
     * The device's stopdelay is appended as one hex byte. 1E is used when no device is selected or
     * stopdelay is 0; for example, stopdelay 10 turns 020000 into 0200000A.
     */
    public String cmdStart(String param) {
        TreeNode curdev = UtilsField.curdev();
        String data = "1E";
        if (curdev != null) {
            data = String.format("%02X", curdev.getInt("stopdelay"));
        }

        if (!data.equals("00"))
            param += data;
        else
            param += "1E";

        return getCmd("12", param, btencode);
    }

    public String cmdStop(String param) {
        return getCmd("12", param, btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", btencode);
    }

    public boolean chkRsp(String resp) {
        return true;
    }

    @Override
    public boolean isValid() {
        // Only a finished handshake counts as valid, while isConnect below is true for any mode
        // other than UNKNOWN.
        return btmode == MODE_VALID;
    }
    public boolean isConnect() {
        return (btmode!=MODE_UNKNOWN);}

    @Override
    public void initFrimUpdate(OnBleMsg listener, int mode) {

    }

    @Override
    public void sendFirm(String s) {

    }

    @Override
    public void sendFirmInfo(String s) {

    }

    @Override
    public void sendFirmCheck(String s) {

    }

    @Override
    public void sendFirmUpdate(String s) {

    }

    @Override
    public void setScreen(boolean isOn) {

    }

    public void Ble_Resp(byte[] results) {

    }

    /**
     * Builds a raw handshake packet: 01, then 01 for a random-number request or 02 for a packet
     * carrying data, then gsSequence as two big-endian bytes. For example, 300 gives 01 01 01 2C;
     * type 2 appends data after these four bytes.
     */
    public void Ble_Authmsg(int type, byte[] data) {
        try {
            synchronized (this) {
                Log.e("aabbcc", "cmd:" + type + " serial" + gsSequence);
                byte[] blebyte = new byte[4];
                blebyte[0] = 0X01;
                blebyte[1] = 0X00;
                blebyte[2] = 0X00;
                blebyte[3] = 0X00;

                blebyte[1] = 0X02;
                blebyte[2] = (byte) (gsSequence / 256);
                blebyte[3] = (byte) (gsSequence % 256);
                // The counter is checked before it is incremented, so after 65535 one more packet
                // is sent before it resets.
                if (gsSequence > 65535) {
                    gsSequence = 0;
                }
                switch (type) {
                    case 1:     //第一次写入 请求获取随机数
                        blebyte[1] = 0X01;
                        break;
                    case 2:     //第二次写入 发送随机数
                        blebyte = new byte[4 + data.length];
                        blebyte[0] = 0X01;
                        blebyte[1] = 0X02;
                        blebyte[2] = (byte) (gsSequence / 256);
                        blebyte[3] = (byte) (gsSequence % 256);
                        for (int a = 0; a < data.length; a++) {
                            blebyte[a+4] = data[a];
                        }
                        break;
                }
                BluetoothControl.sendCfg(blebyte);
                gsSequence++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BleAod01", "Try--sendbluetoothdata");
        }
    }

    @Override
    public int sendBleUnlock() {
        long now = System.currentTimeMillis();
        if (!UtilsField.isBlePke()) {
            return 0;
        }
        if (!Shake.isScreenOn()) {
            return -1;
        }

        if (_bleunlocked != 0)
            return -1;

        if (now - _lstime > 900) {
            _lstime = now;
            BLESend.BleForceUnlock();
            _bleunlocked = 1;
            return 0;
        }

        return -1;
    }

    @Override
    public int bleShake() {
        TreeNode curdev = UtilsField.curdev();
        if (curdev == null || !BLESend.isValid())
            return 1;
        if( !UtilsField.isShake() )
            return 1;
        if (curdev.getInt("lloc.lockst") > 0) {
            //车已经锁上了，开锁
            curdev.set("lloc.lockst", "0");
            BLESend.Unlock();
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            ControllerHelper.sendUpdate(0, null);
        } else {
            //车已经开了，锁门
            BLESend.Lock();
            curdev.set("lloc.lockst", "1");
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            ControllerHelper.sendUpdate(0, null);
        }
        return 1;
    }

    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

}
