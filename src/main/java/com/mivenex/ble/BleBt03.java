/*
 * Speaks a framed hex protocol to a Bluetooth device. getCmd builds each outgoing command as an
 * "FF55"-headed frame with a length byte, a sequence number, a zero-padded parameter and an
 * additive checksum, optionally AES-encrypted, and BluetoothControl.sendCfg sends it. Incoming
 * text is gathered by onRecvice, cut into frames by getResponse, decrypted and split by parseMsg,
 * then dispatched by onMessage to status parsing, handshake completion or completion of the single
 * pending request held in _req. The static btmode tracks a handshake that sends a random key with
 * command "31". runThread, reached through checkThread, repeats that handshake, polls RSSI and
 * expires the pending request.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.security.SecureRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleBt03 extends IBleCmd {
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Hex text received but not yet consumed as a frame; onRecvice appends to it and getResponse
     * removes whole frames from its front.
     */
    String buf;
    /**
     * Expected length of the current frame in hex characters, header included; 0 means the header
     * has not been read yet.
     */
    int mlen;
    private Thread _timer;
    private Lock _lock = new ReentrantLock();
    /**
     * Time of the latest runThread pass, compared against _thtime and the request's _expire.
     */
    private long _stimer;
    /**
     * Counts runThread passes so that validation goes out on every 4th pass and RSSI reads on
     * every 2nd.
     */
    private long _validseq = 0;
    public static boolean btencode = true;  // 启动加密
    static int gsi = 0;
    CmdRequest _req;
    /**
     * _stime is when the tracked request was sent, and _thtime is its 3000 ms deadline checked in
     * runThread.
     */
    long _stime ;
    long _thtime;
    /**
     * Frame sequence number, one byte wide, so getCmd wraps it from 255 back to 0.
     */
    static int gsSequence = 0;
    /**
     * btrandkey holds the 28 random digits sent in the "31" handshake, and btrand is those digits
     * plus "FFFF", 32 hex characters used as the AES key.
     */
    static String btrandkey = "";
    static String btrand = "";
    static String enbtrand = "";
    static String btfirm = "";
    static String enbtfirm = "";
    /**
     * _cmd keeps the last non-handshake frame so parseMsg can resend it after the device asks for
     * a new handshake.
     */
    static String _cmd = "";            // 已发指令代码
    static String _trcd = "";
    static final int MODE_UNKNOWN = 0; // 模式,未连接
    static final int MODE_GET_RAND = 1; // 连接，但是没有获取到随机数
    static final int MODE_SET_RAND = 2; // 设置完随机数，没有确认
    static final int MODE_VALID = 3;    // 连接，获取到随机数并有效
    /**
     * Handshake state shared by all instances; the modes are ordered, so "btmode < MODE_VALID"
     * means connected but not yet validated, or unknown.
     */
    static int btmode = MODE_UNKNOWN;

    @Override
    public String getValid() {
        return cmdUnLock("01000000");
    }

    @Override
    public synchronized void sendCmd(CmdRequest req) {
        checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            // These three codes are sent without setting _req, so no response is matched to them
            // and no timeout applies.
            if (req._trcd.equals("303112") || req._trcd.equals("303117") || req._trcd.equals("303119")) {
                String msg = getCmd(req._trcd, req._keys);
                if (!msg.isEmpty()){
                    BluetoothControl.sendCfg(msg);
                } else {
                    if (req._hb != null) {
                        req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsDialog.hideWaiting();
                    }
                    _req = null;
                }
            } else {
                // Only one request is tracked at a time; a new one replaces any earlier pending
                // request.
                _req = req;
                // Clearing the sequence makes getCmd assign the next frame sequence, which
                // onMessage later matches against the response's trsq.
                req._seq = "";
                String msg = getCmd(req._trcd, req._keys);
                _stime = System.currentTimeMillis();
                // runThread reports timeout code "EC0174" once the current time passes this
                // deadline.
                _thtime = _stime + 3000;
                if (!msg.isEmpty()){
                    BluetoothControl.sendCfg(msg);
                } else {
                    if (req._hb != null) {
                        req._hb.sendEmptyMessage(0);
                    }else {
                        UtilsDialog.hideWaiting();
                    }
                    _req = null;
                }
            }

        }else{
            // When the link is not validated or not connected, nothing is sent and the caller is
            // released immediately.
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            } else {
                UtilsDialog.hideWaiting();
            }
            _req = null;
        }
    }

    @Override
    public void sendValid() {
        // In MODE_GET_RAND or MODE_SET_RAND the handshake is resent directly; from MODE_UNKNOWN it
        // is sent only when the profile reports connected, and the mode moves to MODE_GET_RAND
        // first.
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            BluetoothControl.sendCfg(cmdValid());
            gsi++;
        } else if (btmode != MODE_VALID){
            if (BluetoothControl.connState() == BluetoothProfile.STATE_CONNECTED) {
                btmode = MODE_GET_RAND;
                BluetoothControl.sendCfg(cmdValid());
                gsi++;
            }
        }
    }

    @Override
    public void initFrimUpdate(OnBleMsg listener, int mode) {

    }

    @Override
    public void sendFirmInfo(String data) {

    }

    @Override
    public void sendFirmCheck(String data) {

    }

    @Override
    public void sendFirm(String data) {

    }

    @Override
    public void sendFirmUpdate(String data) {

    }

    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID);
    }

    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public void setConnect(boolean bconn) {
        // On disconnect the mode falls back to MODE_UNKNOWN; on connect with encryption enabled
        // the handshake must complete first, while without encryption commands are allowed
        // immediately.
        if (!bconn) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        } else {
            if (btencode) {
                gsi = 0;
                btmode = MODE_GET_RAND;
            } else {
                btmode = MODE_VALID;
            }
            checkThread();
            UtilsField.updateBtSt();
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

    /**
     * Toggles the lock state stored under "lloc.lockst": a value above 0 sends unlock and stores
     * "0", otherwise it sends lock and stores "1". It always returns 1, even when no device exists
     * or the link is not valid.
     */
    @Override
    public int bleShake() {
        TreeNode device = UtilsField.curdev();
        if (device != null){
            if (BLESend.isValid()) {
                if (device.getInt("lloc.lockst") > 0) {
                    device.set("lloc.lockst", "0");
                    BLESend.Unlock();
                    MediaUtil.onMP("shake", MyApplication.getInstance(),1);
                    ControllerHelper.sendUpdate(0,null);
                }else{
                    BLESend.Lock();
                    device.set("lloc.lockst", "1");
                    MediaUtil.onMP("shake", MyApplication.getInstance(),1);
                    ControllerHelper.sendUpdate(0,null);
                }
            }
        }
        return 1;
    }

    @Override
    public boolean onRecvice(String in) {
        buf += in;
        // Resynchronises on the "FF55" header by dropping one byte (two hex characters) at a time.
        // For example, "00FF5514..." loses "00". The length byte then gives the frame size: 0x14
        // becomes 20*2+6 = 46 characters.
        if (buf.length() > 2) { // 至少有一段长度
            if (mlen == 0) { //没有长度 , 取帧头
                while (buf.length() >= 6) {
                    if (buf.substring(0, 2).equals("FF") && buf.substring(2, 4).equals("55"))
                        break;
                    else
                        buf = buf.substring(2);
                }
                if (buf.length() >= 6) {
                    mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 6;
                }
            }
            // Only one frame is dispatched per call, so any bytes after it wait in buf for the
            // next call.
            if (mlen > 0 && buf.length() >= mlen) {
                onMessage();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads a pushed status payload. The device state string vst is rebuilt from payload bytes
     * 1–3, then byte 5, then byte 4, followed by the last 6 characters of the stored vst. Single
     * bytes give voltage, speed and fuel, and bytes 9–12 give mileage. A value of FF, or FFFFFFFF
     * for mileage, means not available and leaves the old value. A payload shorter than 26
     * characters throws partway through, and the catch silently drops the update.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode device = UtilsField.curdev();
        TreeNode node = new TreeNode();
        char[] cp = Hex.hex2char(msg.msg);
        if (device == null)
            return;
        if (msg.msg.length() >= 10){
            node.copy(device.node("lloc"));
            try {
                String vst = node.get("vst");
                // A stored vst that is malformed or all zero is replaced by a default so its tail
                // can still be reused.
                if (vst.length() != 16 || vst.equals("0000000000000000"))
                    vst = "0000001000000000";

                // Example: a payload of "00112233445566..." gives "112233" + "55" + "44" followed
                // by the stored tail of 6 characters.
                vst = msg.msg.substring(2, 8) + msg.msg.substring(10, 12)+ msg.msg.substring(8, 10)+ vst.substring(10, vst.length());
                node.set("vst", vst);
                Log.e("devvst",vst);

                if (!msg.msg.substring(12,14).equals("FF"))
                    node.set("volt",  Integer.parseInt(msg.msg.substring(12,14), 16)+"");
                if (!msg.msg.substring(14,16).equals("FF"))
                    node.set("speed",  Integer.parseInt(msg.msg.substring(14,16), 16)+"");
                if (!msg.msg.substring(16,18).equals("FF"))
                    node.set("fuel", Integer.parseInt(msg.msg.substring(16,18), 16)+"");
                if (!msg.msg.substring(18,26).equals("FFFFFFFF"))
                    node.set("mileage",Integer.parseInt(msg.msg.substring(18,26), 16) + "");

                UtilsField.parseVstStatus( node);
                SendTcpStatus.onStatusBt(node);

           } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the frame now at the front of buf. Type "69" is a status push, and type "31"
     * acknowledges the handshake, which makes the link valid. Any other type completes the pending
     * request when its sequence matches trsq, or whenever the response code is "12". Success
     * reports "suc" through _hbs and return code "000000" to the request's slot.
     */
    public synchronized void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode rsp = new TreeNode();
        // The request is read once into a local so that the checks below all use the same object.
        CmdRequest req = _req;
        if (getResponse(msg)) {
            if (msg.trcd == null || msg.type == null)
                return;
            if (msg.type.equals("69")) { //推送状态
                parserStatus(msg);
            } else if (msg.type.equals("31")) {//随机数校验应答
                btmode = MODE_VALID;    // 校验通过
                UtilsField.updateBtSt();
            } else {
                if (req != null) {
                    if (req._seq == null && msg.trcd.equals("12")) {
                        UtilsDialog.hideWaiting();
                        req._bleparm = "suc";
                        if (req._hbs != null) {
                            req._hbs.sendEmptyMessage(0);
                        }
                        rsp.clear();
                        UtilsField.setRetCode(rsp,"000000");
                        CmdHelper.sendMessage(req._slot,0,rsp);
                        _req = null;
                    }else if (req._seq.equals(msg.trsq)) {
                        UtilsDialog.hideWaiting();
                        req._bleparm = "suc";
                        if (req._hbs != null) {
                            req._hbs.sendEmptyMessage(0);
                        }
                        rsp.clear();
                        UtilsField.setRetCode(rsp,"000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        _req = null;
                    }else if (msg.trcd.equals("12")) {
                        req._bleparm = "suc";
                        if (req._hbs != null) {
                            req._hbs.sendEmptyMessage(0);
                        }
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }else{
                    if (msg.trcd.equals("12")) {
                        UtilsDialog.hideWaiting();
                    }
                }
            }
        }
    }

    // 从缓冲区取出一帧并解析
    @Override
    public boolean getResponse(BtMsg msg) {
        // Removes exactly one frame of mlen characters and resets mlen so the next header is read
        // fresh.
        if (buf.length() >= mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, msg);
        }
        return false;
    }

    /**
     * The frame byte at characters 10–12 flags encryption: "00" means plaintext. Otherwise
     * everything between that byte and the trailing checksum is AES-decrypted with btrand and must
     * be a whole number of 32-character blocks. After that, type, sequence and payload sit at
     * fixed offsets 12, 14 and 16, and the last byte is the checksum.
     */
    public boolean parseMsg(String pack, BtMsg msg) {
        if (pack.length() < 14)
            return false;
        if (chkRsp(pack)) {
            try {
                msg.pack = pack;
                if (btencode && !pack.substring(10,12).equals("00")) {
                    //encode
                    String ect = pack.substring(12, (pack.length() - 2));
                    if (ect.length() % 32 != 0) {
                        Log.e("devble invalid response", pack);
                        return false;
                    }
                    SpUtil.getInstance().setBtKey(btrand);
                    String dect = AESEbcHelper.decrypt(ect);
                    pack = pack.substring(0, 12) + dect + pack.substring(pack.length() - 2);
                }
                // A type of "00" means the device did not accept the handshake key. The mode drops
                // back to MODE_GET_RAND, the handshake is resent, and the last non-handshake
                // command is replayed once, after which _trcd is cleared so it is not replayed
                // again.
                if (pack.substring(12, 14).equals("00")) { //求随机应答, 设置不成功

                    btmode = MODE_GET_RAND; // 回到请求随机数模式
                    if (!_trcd.equals("31")) {
                        // _cmd is copied first because sendValid calls getCmd for "31", and that
                        // path leaves _cmd unchanged.
                        String cmd = _cmd;
                        sendValid();
                        BluetoothControl.sendCfg(cmd);
                        _trcd = "";
                    } else
                        sendValid();
                    return false;
                }
                msg.type = pack.substring(12, 14);//响应类型
                msg.trsq = pack.substring(14, 16);
                msg.msg = pack.substring(16, pack.length() - 2);
                msg.trcd = msg.type;
                if (msg.msg == null)
                    msg.msg = "";
            } catch (StringIndexOutOfBoundsException se) {
                se.printStackTrace();
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            // Index errors are only printed, so the frame still counts as parsed and msg may hold
            // partial fields.
            return true;
        } else
            Log.e("devBLECY002", "invalid response:" + pack);
        return false;
    }

    public boolean chkRsp(String pack) {
        return true;
    }

    @Override
    public void clear() {
        _lock.lock();
        if (_timer != null)
            _timer = null;
        _lock.unlock();
    }

    @Override
    public void checkThread() {
        runThread();
        return;
    }

    /**
     * Runs once for each checkThread call rather than on a timer of its own. Expiry is checked
     * first against the 3000 ms deadline and then against the request's own _expire minus 3.
     */
    private synchronized void runThread() {
        _stimer = System.currentTimeMillis();
        _validseq++;
        if (BluetoothControl.isConnected() ) {
            // The handshake is repeated while not validated or while no 32-character key exists.
            if ((btmode < MODE_VALID || btrand.length() != 32) && (_validseq % 4 == 0))
                sendValid();
            if (_validseq % 2 == 0)
                BluetoothControl.onReadRemoteRssi();
        }
        try {
            if (_req != null) {
                if (_stimer > _thtime){
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    }else {
                        UtilsDialog.hideWaiting();
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                }else if (_stimer > _req._expire - 3) {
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
     * Builds one frame. The parameter is padded or cut to 28 hex characters (14 bytes), so the
     * frame is always length byte 0x14: 5 header bytes + 14 parameter bytes + 1 checksum byte. For
     * example, "01000000" becomes "01000000" followed by 20 zeros.
     */
    public String getCmd(String trcd, String parm, boolean encrypt) {
        String ret;
        int lrc = 0;

        UtilsField.btkey(null);
        gsSequence++;
        if (gsSequence > 255) gsSequence = 0;

        String initparm = (parm + "00000000000000000000000000000");
        initparm = initparm.substring(0, 28);
        if (_req != null) {
            if (_req._seq == null || _req._seq.isEmpty())
                _req._seq = String.format("%02X", gsSequence);
        }
        if (btmode < MODE_VALID) {
            // Byte "11" marks frames encrypted with the preset btkey before validation, and "12"
            // marks frames using btrand afterwards.
            ret = String.format("FF55%02X010311%s%02X%s", 0x14, trcd, gsSequence, initparm);
        } else {
            ret = String.format("FF55%02X010312%s%02X%s", 0x14, trcd, gsSequence, initparm);
        }
        // 只记录指令代码和序号, 参数中可能含有密钥或密码
        LogManager.i("send", String.format("%s%02X", trcd, gsSequence));
        // 校验和计算
        char[] cp = Hex.hex2char(ret);
        // The checksum is the byte sum modulo 256 of the plaintext frame, computed before any
        // encryption.
        for (char c : cp) {
            lrc += c;
        }
        lrc %= 256;

        if (encrypt) {
            // Code, sequence and parameter form 16 bytes, one AES block, which replaces them in
            // the frame.
            String src = String.format("%s%02X%s", trcd, gsSequence, initparm);
            String key;
            if (btmode < MODE_VALID)
                key = UtilsField.btkey(null);
            else
                key = btrand;

            SpUtil.getInstance().setBtKey(key);
            String ect = AESEbcHelper.encrypt(src);
            if (btmode < MODE_VALID) {
                ret = String.format("FF55%02X010311%s", 0x14, ect);
            } else {
                ret = String.format("FF55%02X010312%s", 0x14, ect);
            }
        } else {
            // Plaintext frames carry "00" as the flag byte that parseMsg checks, and the length is
            // 28/2+6 = 20 = 0x14.
            ret = String.format("FF55%02X010100%s%02X%s", initparm.length() / 2 + 6, trcd, gsSequence, initparm);
        }
        ret = String.format("%s%02X", ret, lrc);

        // Handshake frames are not remembered, so a forced re-handshake replays the last real
        // command instead.
        if (!trcd.equals("31")) {
            _trcd = trcd;
            _cmd = ret;
        }

        return ret;
    }

    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }

    public String cmdValid() {
        // The key is generated only once while btrand is empty or malformed; later handshakes
        // resend the same 28 digits, which exactly fill the 28-character parameter.
        if (btrand.length() != 32) {
            SecureRandom random = new SecureRandom();
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 28; i++)
                key.append(random.nextInt(10));
            btrandkey = key.toString();
            btrand = btrandkey + "FFFF";
        }
        return getCmd("31", btrandkey, btencode);
    }

    public String cmdLock(String parm) {
        return getCmd("12", parm, btencode);
    }

    public String cmdBeacon(String parm) {
        return getCmd("36", parm, btencode);
    }

    public String cmdUnLock(String parm) {
        return getCmd("12", parm, btencode);
    }

    public String cmdTrunkOpen() {
        return getCmd("12", "08000000", btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("12", "00080000", btencode);
    }

    /**
     * Appends two bytes to parm. The first comes from key "303413" when it is above 0, otherwise
     * from config "303413", and "00" becomes "1E". The second is config "303410" in hex. Example:
     * 10 and 2 give "020000" + "0A02". A parse failure stops the appending, so whatever was built
     * so far is sent.
     */
    public String cmdStart(TreeNode keys, String parm) {
        String ret = "1E";
        TreeNode device = UtilsField.curdev();
        try {
            if (keys.getInt("303413") > 0)
                ret = String.format("%02X", keys.getInt("303413"));
            else if (device == null) {
                ret = "1E";
            } else {
                ret = DataHelper.getcfg("config.devcfg.303413");
                ret = String.format("%02X", Integer.parseInt(ret));
            }
            if (ret.equals("00"))
                ret = "1E";
            String tp = DataHelper.getcfg("config.devcfg.303410");
            ret += String.format("%02X", Integer.parseInt(tp));
        } catch (Exception ex) {

        }
        return getCmd("12", parm + ret, btencode);
    }

    public String cmdStop(String parm) {
        return getCmd("12", parm, btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", btencode);
    }

    @Override
    public String getCmd(String trcd, TreeNode node) {
        String ret = "";
        if (trcd.equals("303130"))    //开尾箱
            ret = cmdTrunkOpen();
        else if (trcd.equals("303131"))    //关尾箱
            ret = cmdTrunkClose();
        else if (trcd.equals("303124"))    //熄火
            ret = cmdStop("00002000");
        else if (trcd.equals("303125"))    //锁车开车门
            ret = cmdStop("00020000");
        else if (trcd.equals("303126"))    //锁车关车门
            ret = cmdStop("00020000");
        else if (trcd.equals("303127"))    //关车门
            ret = cmdStop("00020000");
        else if (trcd.equals("303120"))    //启动发动机
            ret = cmdStart(node, "020000");
        else if (trcd.equals("303121"))    //启动空调
            ret = cmdStart(node, "030000");
        else if (trcd.equals("303122"))    //启动空调 + 后除霜
            ret = cmdStart(node, "070000");
        else if (trcd.equals("303101"))    //紧急闭锁
            ret = cmdPainc();
        else if (trcd.equals("303103"))    //极限闭锁
            ret = cmdLock("00004000");
        else if (trcd.equals("303110"))    //点控闭锁
            ret = cmdLock("00010000");
        else if (trcd.equals("303111"))   //电子围栏
            ret = cmdLock("00050000");
        else if (trcd.equals("303115"))   //打开子设备电源
            ret = cmdUnLock("01000000");
        else if (trcd.equals("303116"))   //关闭子设备电源
            ret = cmdUnLock("05000000");
        else if (trcd.equals("303112"))   //智能行车+打开子设备电源
            ret = cmdBeacon("01000000");
        else if (trcd.equals("303117"))   //智能行车+关闭子设备电源
            ret = cmdBeacon("00010000");
        else if (trcd.equals("303132"))   //离开锁车
            ret = cmdLock("00040000");
        else if (trcd.equals("303133"))   //离开恢复
            ret = cmdLock("04000000");
        else if (trcd.equals("303310")) {   // 修改并发送功能开关设置
            if (UtilsField.curdev() == null) {
                return "";
            }
            // The flags are joined into a binary string, read as base 2, and sent as hex of at
            // least four digits; the literal "00" pairs fill reserved bit positions.
            String tp = "00" + node.getBoolStr("vibrate_enable") + node.getBoolStr("vibrate_call") + node.getBoolStr("vibrate_sms");
            tp += node.getBoolStr("dooropen_enable") + node.getBoolStr("dooropen_call") + node.getBoolStr("dooropen_sms");
            tp += "00" + node.getBoolStr("start_enable") + node.getBoolStr("start_call") + node.getBoolStr("start_sms");
            tp += node.getBoolStr("") + node.getBoolStr("telectrl") + node.getBoolStr("slience");
            tp += node.getBoolStr("voltlow") + node.getBoolStr("taskstart");
            ret = getCmd("38",String.format("%04X", Integer.parseInt(tp,2)), btencode);
        }else if (trcd.equals("303311")){  //报警功能设置
            // The ten trailing zeros fill the low bits below the six flags.
            String tp = node.getBoolStr("start") + node.getBoolStr("stop") + node.getBoolStr("lock");
            tp += node.getBoolStr("unlock") + node.getBoolStr("notifylock") + node.getBoolStr("notifydoor");
            tp += "0000000000";
            ret = getCmd("3A",String.format("%04X", Integer.parseInt(tp,2)), btencode);
        }else if (trcd.equals("303301")) { //密码设置
            // The parameter is a type byte, the text length as two decimal digits (not hex), then
            // the ASCII bytes in hex. For example, "1234" gives "03" + "04" + "31323334". Because
            // getCmd keeps only 28 characters, text longer than 12 characters is cut off.
            String tp = "03" +  String.format("%02d", node.get("passwd").length());
            tp += Hex.bytesToHexString(node.get("passwd").getBytes());
            ret = getCmd("39",tp, btencode);
        }else if (trcd.equals("303321")){ // 设置驾驶电话号码
            String tp = "01" +  String.format("%02d", node.get("drv_phone").length());
            tp += Hex.bytesToHexString(node.get("drv_phone").getBytes());
            ret = getCmd("39",tp, btencode);
        }else if (trcd.equals("303322")){ // 设置控制电话1
            String tp = "01" +  String.format("%02d", node.get("ctlphone1").length());
            tp += Hex.bytesToHexString(node.get("ctlphone1").getBytes());
            ret = getCmd("39",tp, btencode);
        }else if (trcd.equals("303323")){// 设置控制电话2
            String tp = "02" +  String.format("%02d", node.get("ctlphone2").length());
            tp += Hex.bytesToHexString(node.get("ctlphone2").getBytes());
            ret = getCmd("39",tp, btencode);
        }
        else
            ret = "";
        return ret;
    }
}
