/*
 * Talks to a vehicle device over Bluetooth by sending hex-encoded ASCII frames of the form
 * "(cmd,seq,payload)" through BluetoothControl. Incoming hex text is reassembled into fixed-length
 * frames, parsed into BtMsg, and turned into status trees that are pushed through SendTcpStatus.
 * setConnect(true) derives a six-digit password and starts validation. A "31" reply carrying "31"
 * moves btmode to MODE_VALID, and only then does sendCmd transmit requests. checkThread/runThread
 * is the periodic tick that re-sends validation, reads RSSI and times out the pending _req; mode,
 * password and sequence are static, while buf, mlen and _req belong to the instance.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTQ03 extends IBleCmd {

    /**
     * The checks btmode < MODE_VALID rely on MODE_VALID being the largest of these ordered values.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    static String _trcd = "";
    static String _cmd = "";
    /**
     * Zero makes sendValid take the set-password path; getkey sets it to 0xFF, and a failed
     * validation reply resets it to 0.
     */
    static int _spaswd = 0;
    static int _crckey = 0;
    static String _paswd = "";
    static int btmode = MODE_UNKNOWN;
    public static boolean btencode = true;
    static int gsi = 0;
    /**
     * Stays within 0..255 and is printed as three digits in every frame.
     */
    static int gsSequence = 0;
    final String gsFill = "00000000000000000000000000000000";
    CmdRequest _req = null;
    /**
     * Send time of the current request; _thtime is its reply deadline, 3000 ms later, which
     * runThread checks.
     */
    long _stime = 0;
    long _thtime = 0;
    private Timer _timer = null;
    static String btrand = "";
    static String btrandkey = "";
    static String btfirm = "";
    static String enbtfirm = "";
    static String enbtrand = "";
    public BleTQ03() {
    }

    /**
     * Computes a bitwise MSB-first CRC-16 with polynomial 0x1021, starting from the caller's crc
     * value; each char contributes only its low 8 bits. Empty input returns crc masked to 16 bits.
     */
    public int do_crc_16(char[] fdata, int crc) {
        int data[] = new int[fdata.length];
        for (int i = 0; i < fdata.length; i++) {
            data[i] = fdata[i];
        }

        int len=fdata.length;
        int i,j;

        for(i=0; i<len; i++)
        {
            // Shifting the byte into the high half and masking drops any bits of the char above
            // 0xFF.
            int xor = (data[i]<<8)&0xffff;
            //对于输入的每一个bit, 如果该bit与当前CRC高位异或为1, 则CRC左移1位后与
            //0x1021异或, 否则只将CRC左移1位.
            for(j=0; j<8; j++)
            {
                short mm = (short)crc;
                short nn = (short)xor;
                // Casting to short turns bit 15 into the sign bit, so a negative XOR means the CRC
                // top bit differs from the current data bit.
                if ((mm ^ nn) < 0)
                    crc = ((crc<<1)^0x1021) & 0xffff;
                else
                    crc = (crc<<1) & 0xffff;
                xor = (xor<<1);
                xor = (xor) & 0xffff;
            }
        }
        crc = crc & 0xffff;
        return crc;
    }

    /**
     * Builds _paswd from the first six decimal digits of UtilsField.btkey(), padded with
     * "1212121212" and cut to six. For example, key "A1B2C3" gives "123" + padding, which becomes
     * "123121", and a key with no digits gives "121212". It always returns 0.
     */
    public static int getkey() {
        char[] key = UtilsField.btkey().toCharArray();
        // 验证信息加密
        _paswd = "";
        // The loop ends after six digits or at the end of the key, whichever comes first.
        for (int i = 0, t = 0; t < 6; i++) {
            if (i >= key.length) {
                break;
            }

            if (key[i] >= '0' && key[i] <= '9') {
                _paswd += key[i];
                t++;
            }
        }
        _paswd += "1212121212";
        _paswd = _paswd.substring(0, 6);
        _spaswd = 0xFF;
        _crckey = 0x5AA5;
        return 0;
    }

    @Override
    public synchronized void sendCmd(CmdRequest req) {
        checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            // 已验证
            _req = req;
            // getCmd stamps _req._seq with the new sequence, so _req has to be assigned before
            // this call.
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 3000L;
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
        } else {
            // 命令执行失败
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            } else {
                UtilsMsg.response(req._slot, req._mode, "EC0175");
            }
            _req = null;
        }
    }


    /**
     * Accepts every frame; parseMsg's only real check is the length.
     */
    public boolean chkRsp(String buf) {
        return true;
    }

    public String cmdValid(String paswd) {
        return getCmd("1", paswd, btencode);
    }

    @Override
    public void sendFirmInfo(String cmd) {

    }

    @Override
    public void sendValid() {
        if (btmode < MODE_VALID && BluetoothControl.isConnected()) {
            if (_spaswd == 0) {
                sendSetPaswd();
            } else {
                BluetoothControl.sendCfg(cmdValid(_paswd));
            }
            gsi++;
        }
        checkThread();
    }

    String cmdSetPaswd(String paswd) {
        return getCmd("2", paswd, btencode);
    }

    /**
     * Validates with "123456", then sets _paswd as the new password; the 300 ms sleep blocks the
     * calling thread between the two frames.
     */
    void sendSetPaswd() {
        BluetoothControl.sendCfg(cmdValid("123456"));
        SystemClock.sleep(300);
        BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }


    @Override
    public String getValid() {
        // Produces the same frame as cmdUnLock: command "3" with payload "4".
        return cmdUnLock("4");
    }

    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID);
    }

    /**
     * True as soon as a connection starts, even before validation succeeds.
     */
    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public void setConnect(boolean value) {
        if (!value) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        } else {
            btmode = MODE_GET_RAND;
            getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }

    /**
     * Unconsumed hex text from the link; mlen is the expected length of the frame at its head, or
     * 0 when not yet known.
     */
    String buf = "";
    int mlen = 0;

    @Override
    public synchronized boolean onRecvice(String data) {
        buf += data;
        while(buf.length()>=6) {
            // skip to the next frame header "28" and pick the frame length
            while (buf.length()>=6) {
                if (buf.substring(0,2).equals("28")) {
                    if (buf.substring(2,4).equals("39"))
                        mlen = 26;
                    else
                        mlen = 18;
                    break;
                } else {
                    buf = buf.substring(2);
                }
            }
            if ( mlen>0) {
                if (buf.length()>=mlen) {
                    onMessage();
                    mlen = 0;
                } else {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Maps a one-byte reply onto a copy of the device's "lloc" node. Type 02 covers the lock,
     * where "00" means locked; 06 covers ACC/engine, where "00" means off; 10 covers the trunk,
     * where "00" means closed. Other types push the copied node unchanged.
     */
    public void parserStatus(BtMsg o) {
        TreeNode dev = UtilsField.curdev();
        TreeNode status = new TreeNode();
        Hex.hex2char(o.msg);
        if (dev!=null && o.msg.length()>=2) {
            status.copy(dev.node("lloc"));
            if (o.type.equals("02")) {
                // lock
                if (o.msg.substring(0, 2).equals("00")) {
                    status.set("lockst", "1");
                    status.set("vcl_ant", "1");
                } else {
                    status.set("lockst", "0");
                    status.set("vcl_ant", "0");
                }
            } else if (o.type.equals("06")) {
                // acc
                if (o.msg.substring(0, 2).equals("00")) {
                    status.set("acc", "0");
                    status.set("eng", "0");
                } else {
                    status.set("acc", "1");
                    status.set("eng", "1");
                }
            } else if (o.type.equals("10")) {
                // trunk
                if (o.msg.substring(0, 2).equals("00")) {
                    //00 关闭
                    status.set("trunk", "0");
                } else {
                    status.set("trunk", "1");
                }
            }
            SendTcpStatus.onStatusBt(status);
        }
    }

    /**
     * Decodes a five-byte "39" status. In byte 0, bit0 means ACC on. A set bit in bits 1–4 means
     * that door is closed, and a clear bit marks it open and sets dorst. Bit5 set means unlocked,
     * and bit6 set means the trunk is closed.
     */
    public void parserStatus69(BtMsg o) {
        TreeNode dev = UtilsField.curdev();
        TreeNode status = new TreeNode();
        if (dev!=null && o.msg.length()>=10) {
            char[] ch = Hex.hex2char(o.msg);
            status.copy(dev.node("lloc"));
            status.set("wnd_lf", "0");
            status.set("wnd_lb", "0");
            status.set("wnd_rf", "0");
            status.set("wnd_rb", "0");

            if ((ch[0]&0x01)>0) {
                status.set("acc", "1");
                status.set("eng", "1");
            } else {
                status.set("acc", "0");
                status.set("eng", "0");
            }
            status.set("dorst", "0");
            if ((ch[0]&0x02)>0) {
                status.set("dor_lf", "0");
            } else{
                status.set("dor_lf", "1");
                status.set("dorst", "1");
            }
            if ((ch[0]&0x04)>0) {
                status.set("dor_lb", "0");
            } else{
                status.set("dor_lb", "1");
                status.set("dorst", "1");
            }
            if ((ch[0]&0x08)>0) {
                status.set("dor_rf", "0");
            } else{
                status.set("dor_rf", "1");
                status.set("dorst", "1");
            }
            if ((ch[0]&0x10)>0) {
                status.set("dor_rb", "0");
            } else {
                status.set("dor_rb", "1");
                status.set("dorst", "1");
            }
            if ((ch[0]&0x20)>0) {
                status.set("lockst", "0");
                status.set("vcl_ant", "0");
            } else  {
                status.set("lockst", "1");
                status.set("vcl_ant", "1");
            }
            if ((ch[0]&0x40)>0) {
                status.set("trunk", "0");
            }   else  {
                status.set("trunk", "1");
            }
            // Raw voltage from byte 2, e.g. "7C" gives "124".
            status.set("volt", "" + Integer.parseInt(o.msg.substring(4, 6), 16));
            try {
                // The sign comes from byte 3 and the magnitude from byte 4; for example,
                // ch[3]=0x80 with "19" gives "-25".
                if (ch[3]>0x7F) {
                    status.set("temp", "-" + Integer.parseInt(o.msg.substring(8, 10), 16));
                } else {
                    status.set("temp", "" + Integer.parseInt(o.msg.substring(8, 10), 16));
                }
            } catch (Exception e) {

            }
            // These formatted values are derived from volt and temp, so they must be set after
            // those.
            status.set("fmvolt", UtilsField.getStVoltStr(status));
            status.set("fmtmp", UtilsField.getStTempStr(status));
            SendTcpStatus.onStatusBt(status);
        }
    }

    /**
     * Snapshots _req because runThread may clear it. Type "31" is the validation reply, "39" is
     * full status, and "32" is ignored. Any other type completes the pending request with return
     * code 000000 and parses its one-byte status.
     */
    public void onMessage() {
        BtMsg obj = new BtMsg();
        CmdRequest req = _req;
        if (getResponse(obj)) {
            if (obj.trcd == null) {
                return;
            }
            if (obj.type==null) {
                return;
            } else if (obj.type.equals("31")) {
                if (obj.msg.equals("31")) {
                    btmode = MODE_VALID;
                    UtilsField.setBtOnline(UtilsField.tid(), true);
                } else {
                    // Forces sendValid to go through sendSetPaswd with the default password.
                    _spaswd = 0;
                    sendValid();
                }
            } else if (obj.type.equals("39")) {
                parserStatus69(obj);
            } else if (!obj.type.equals("32")) {
                if (req != null) {
                    try {
                        TreeNode node = new TreeNode();
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(req._slot, 0, node);
                        parserStatus(obj);
                        _req = null;
                    } catch (NullPointerException e) {
                    }
                    UtilsDialog.hideWaiting();
                }
            }
        }
    }

    @Override
    public boolean getResponse(BtMsg obj) {
        if (buf.length()>=mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, obj);
        }
        return false;
    }

    /**
     * Frame layout in hex characters: 0–2 is the header, 2–4 the type, 6–12 the sequence, and 14
     * up to the last byte the payload. So an 18-character frame carries one payload byte and a
     * 26-character frame carries five.
     */
    public boolean parseMsg(String pack, BtMsg obj) {
        if (pack.length() < 18) {
            return false;
        }
        if (chkRsp(pack)) {
            obj.type = pack.substring(2, 4);
            obj.trsq = pack.substring(6, 12);
            obj.msg = pack.substring(14, (pack.length()-2));
            obj.trcd = obj.type;
            obj.pack = pack;


            return true;
        }
        Log.e("lzhBLECY002", "invalid response:"+pack);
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

    private Lock _lock = new ReentrantLock();
    /**
     * Time of the latest tick; _validseq counts ticks.
     */
    private long _stimer = 0L;
    private int _validseq = 0;
    @Override
    public synchronized void checkThread() {
        runThread();
    }

    /**
     * Every 4th tick re-sends validation while not yet validated, and every 2nd tick requests
     * RSSI. A pending request past its 3 s deadline fails with EC0174, or through its handler.
     * Otherwise, once the tick passes _req._expire - 3, it fails with EC0177.
     */
    public void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID && (_validseq%4)==0) {
                sendValid();
            }
            if ((_validseq%2)==0)
                BluetoothControl.onReadRemoteRssi();
        }
        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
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
     * Increments the sequence first, so after 255 the next frame uses 0. It then hex-encodes
     * "(cmd,seq,str)", e.g. cmd "3", seq 7, str "4" gives "(3,007,4)" as hex bytes.
     */
    public String getCmd(String cmd, String str, boolean secret) {
        String msg = "";
        int len = str.length() / 2;
        gsSequence++;
        if (gsSequence > 255) {
            gsSequence = 0;
        }
        if (_req!=null)
            _req._seq = String.format("%03d", gsSequence);

        String dat = String.format("(%s,%03d,%s)", cmd,gsSequence, str);
        msg = Hex.printHexString(dat.getBytes());
        return msg;
    }

    /**
     * Always builds command "3" with payload "5", whatever trcd is.
     */
    public String cmdLock(String trcd) {
        return getCmd("3", "5", btencode);
    }

    public String cmdUnLock(String trcd) {
        return getCmd("3", "4", btencode);
    }

    @Override
    public String getCmd(String trcd, TreeNode keys) {
        String cmd = "";
        if (trcd.equals("303130")) {
            cmd = getCmd("3", "6", btencode);
        } else if (trcd.equals("303131")) {
            cmd = getCmd("3", "6", btencode);
        } else if (trcd.equals("303101")) {
            cmd = getCmd("3", "3", btencode);
        } else if (trcd.equals("303124")) {
            cmd = getCmd("3", "2", btencode);
        } else if (trcd.equals("303125")) {
            cmd = getCmd("3", "2", btencode);
        } else if (trcd.equals("303126")) {
            cmd = getCmd("3", "2", btencode);
        } else if (trcd.equals("303127")) {
            cmd = getCmd("3", "2", btencode);
        } else if (trcd.equals("303120")) {
            cmd = getCmd("3", "1", btencode);
        } else if (trcd.equals("303121")) {
            cmd = getCmd("3", "1", btencode);
        } else if (trcd.equals("303122")) {
            cmd = getCmd("3", "1", btencode);
        } else if (trcd.equals("303103")) {
            cmd = getCmd("3", "D", btencode);
        } else if (trcd.equals("303110")) {
            cmd = getCmd("3", "5", btencode);
        } else if (trcd.equals("303111")) {
            cmd = getCmd("3", "5", btencode);
        } else if (trcd.equals("303115")) {
            cmd = getCmd("3", "4", btencode);
        } else if (trcd.equals("303116")) {
            cmd = getCmd("3", "4", btencode);
        } else if (trcd.equals("303132")) {
            cmd = getCmd("3", "A", btencode);
        } else if (trcd.equals("303133")) {
            cmd = getCmd("3", "B", btencode);
        }
        if (cmd.isEmpty())
            return cmd;
        return cmd;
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
    public void initFrimUpdate(OnBleMsg listener, int mode) {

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
}
