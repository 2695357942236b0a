package com.mivenex.ble;

import com.mivenex.Cmd.ActionBleCmdOff;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BleAT extends IBleCmd {
    protected Lock _cmdlock = new ReentrantLock();
    String _paswd;
    long _stime;
    long _thtime = 0;//超时时间
    CmdRequest _req;//发送出去的命令
    CmdRequest _lsreq;
    CmdRequest _qreq;
    String _setpaswd;
    String _uuid;
    static int gsSequence = 0;// 当前发送序号
    final String gsFill = "00000000000000000000000000000000";
    static String _bt_mod_name = "";
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_BRAUD = 4;
    static final int MODE_BRAUD_SET = 5;
    static final int MODE_RESTART = 6;
    static final int MODE_VALID = 7;
    char[] _mac = new char[6];
    char _cncc;
    static int btmode = MODE_UNKNOWN;
    static String btrand = "";
    static public boolean btencode = true;

    public BleAT() {
    }

    int getkey() {
        String btKey = UtilsField.btkey();

        TreeNode dev = UtilsField.curdev();
        _uuid = UtilsUUID.getClientBtMac();
        _paswd = "";

        String ble_mode = UtilsApp.gsAppCfg().get("");
        if (ble_mode.equals("") && !UtilsBt.getBlePaswd().isEmpty()) {
            if (dev != null) {
                _paswd = "" + dev.get("");
                if (_paswd.equals("")) {
                    _paswd = "";
                }
            }
        } else if (ble_mode.equals("") && !btKey.isEmpty()) {
            _paswd = "" + btKey.substring(0, 28);
        } else if (ble_mode.equals("") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        }

        _paswd = "888888";

        return 0;
    }

    /**
     * 由设备返回的字节计算异或密钥
     *
     * @return 异或密钥
     */
    char app_get_cnt_mac(char[] buffer, int type, char[] keys) {
        byte[] mdata = BLESend.scanRecord;
        char cRet = 0;

        getkey();
        if (type == 3) {
            char b0 = buffer[0];
            char adv_sum = 0x59;
            _cncc = (char) (b0 ^ adv_sum);
            cRet = _cncc;
        }
        return cRet;
    }

    // 发送与密钥异或后的密码
    void app_send_pss(char[] buffers, char keys) {
        char setc[] = new char[8];
        if (_paswd.length() < 6)
            getkey();
        char pswd_def[] = _paswd.toCharArray();
        _mac = pswd_def;
        try {
            setc[0] = '\u00EF';
            setc[1] = '\u00C4';

            setc[2] = (char) (pswd_def[0] ^ _cncc);
            setc[3] = (char) (pswd_def[1] ^ _cncc);
            setc[4] = (char) (pswd_def[2] ^ _cncc);
            setc[5] = (char) (pswd_def[3] ^ _cncc);
            setc[6] = (char) (pswd_def[4] ^ _cncc);
            setc[7] = (char) (pswd_def[5] ^ _cncc);

            String hec = Hex.char2hex(setc);
            BluetoothControl.sendCtrl(hec);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    void app_send_reset(String rddata) {
        char setc[] = new char[12];
        char keys[] = Hex.hex2char(rddata);
        setc[0] = '\u00EF';
        setc[1] = '\u00CA';

        setc[2] = (char) (keys[0] ^ _cncc);
        setc[3] = (char) (keys[1] ^ _cncc);
        setc[4] = (char) (keys[2] ^ _cncc);
        setc[5] = (char) (keys[3] ^ _cncc);
        setc[6] = (char) (keys[4] ^ _cncc);
        setc[7] = (char) (keys[5] ^ _cncc);

        setc[8] = '\u00C1';
        setc[9] = '\u00C2';

        setc[10] = '\u0001';
        setc[11] = '\u00A1';
        String hec = Hex.char2hex(setc);
        BluetoothControl.sendCtrl(hec);
    }

    void app_send_pssmod(char[] buffers) {
        char setc[] = new char[14];

        setc[0 + 0] = '\u00EE';
        setc[0 + 1] = '\u00C5';

        setc[2 + 0] = (char) (_mac[0] ^ _cncc);
        setc[2 + 1] = (char) (_mac[1] ^ _cncc);

        setc[2 + 2] = (char) (_mac[2] ^ _cncc);
        setc[2 + 3] = (char) (_mac[3] ^ _cncc);
        setc[2 + 4] = (char) (_mac[4] ^ _cncc);
        setc[2 + 5] = (char) (_mac[5] ^ _cncc);

        setc[2 + 6] = (char) (buffers[0] ^ _cncc);
        setc[2 + 7] = (char) (buffers[1] ^ _cncc);

        setc[2 + 8] = (char) (buffers[2] ^ _cncc);
        setc[2 + 9] = (char) (buffers[3] ^ _cncc);

        setc[2 + 10] = (char) (buffers[4] ^ _cncc);
        setc[2 + 11] = (char) (buffers[5] ^ _cncc);

        String hec = Hex.char2hex(setc);
        BluetoothControl.sendCtrl(hec);
    }

    void app_send_baud_set(String baud) {
        char buffer[] = new char[]{};
        btmode = MODE_BRAUD_SET;
        String hec = Hex.char2hex(buffer);
        BluetoothControl.sendCtrl(hec + baud);
    }

    void app_send_baud_get() {
        char buffer[] = new char[]{};
        btmode = MODE_BRAUD;
        String hec = Hex.char2hex(buffer);
        BluetoothControl.sendCtrl(hec);
    }

    @Override
    public synchronized void sendValid() {
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            if (btmode == MODE_GET_RAND) {
                BluetoothControl.sendCtrl("");
            } else if (btmode == MODE_SET_RAND) {
                if (_paswd == null)
                    getkey();
                if (_paswd != null)
                    app_send_pss(Hex.hex2char(_paswd), _cncc);
            } else if (btmode == MODE_BRAUD)
                app_send_baud_get();
            else if (btmode == MODE_BRAUD_SET) {
                app_send_baud_set(_baud);
            } else {
                BluetoothControl.disconnect();
            }
        }
        checkThread();
    }

    @Override
    public void setConnect(boolean connect) {
        if (!connect) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
            return;
        }
        _paswd = null;
        btmode = MODE_GET_RAND;
        checkThread();
        sendValid();
        if (++_recheck > 2) {
            UtilsBt.setPaswd("");
            _paswd = "";
        }
        UtilsField.updateBtSt();
    }

    int _recheck = 0;
    String buf = "";
    int mlen = 0;

    @Override
    public void initFrimUpdate(OnBleMsg listener, int mode) {

    }

    public boolean onDataRecvice(final String msg) {

        return false;
    }

    @Override
    public boolean onRecvice(final String msg) {
        char[] cAdertmac;
        if (btmode < MODE_VALID) {
            buf += msg;
            while (buf.length() > 4) {
                if (buf.contains("")) {
                    if (buf.length() >= 6) {
                        btmode = MODE_SET_RAND;
                        int nIndex = buf.lastIndexOf("");
                        buf = buf.substring(nIndex);
                        cAdertmac = Hex.hex2char(buf.substring(2 * 2, 3 * 2));
                        app_get_cnt_mac(cAdertmac, 3, null);
                        sendValid();
                        buf = "";
                        UtilsField.updateBtSt();
                        return true;
                    }
                } else if (btmode == MODE_SET_RAND) {
                    if (msg.contains("")) {
                        btmode = MODE_BRAUD; // 读取波特率
                        app_send_baud_get();
                        buf = "";
                        return true;
                    } else if (msg.contains("")) {
                        _paswd = null;
                        btmode = MODE_GET_RAND;
                        sendValid();
                        buf = "";
                        return true;
                    }
                } else if (btmode == MODE_BRAUD) {
                    if (buf.contains("")) {
                        buf = buf.substring(buf.indexOf(""));
                        if (buf.length() >= 6) {
                            if (!buf.substring(4, 6).equals(_baud)) {
                                btmode = MODE_BRAUD_SET;
                                app_send_baud_set(_baud);
                            } else {
                                btmode = MODE_VALID;
                                setValid();
                                UtilsField.updateBtSt();
                                ActionBleCmdOff.get();
                            }
                            buf = "";
                            return true;
                        }
                    }
                } else if (btmode == MODE_BRAUD_SET) {
                    if (buf.contains("")) {
                        btmode = MODE_RESTART;
                        BluetoothControl.sendCtrl("");
                        buf = "";
                        return true;
                    }
                }
                buf = buf.substring(2);
            }
        } else {
            onDataRecvice(msg);
        }
        return false;
    }

    public void setValid() {
    }

    public void onMessage() {
        BtMsg msg = new BtMsg();

        if (getResponse(msg)) {
            if (msg.trcd == null || msg.type == null)
                return;
            if (msg.type.equals("")) {
                char[] cAdertmac = Hex.hex2char(msg.pack.substring(4));
                app_get_cnt_mac(cAdertmac, 3, null);
                sendValid();
                return;
            }
            return;
        }
    }

    @Override
    public boolean getResponse(BtMsg msg) {
        if (buf.length() < mlen)
            return false;
        String pack = buf.substring(0, mlen);
        buf = buf.substring(mlen);
        mlen = 0;
        return parseMsg(pack, msg);
    }

    public boolean parseMsg(String pack, BtMsg rsp) {
        if (pack.length() < 4)
            return false;
        if (chkRsp(pack)) {
            try {
                rsp.pack = pack;
                rsp.type = pack.substring(2, 4);
                rsp.trsq = pack.substring(0, 2);
                rsp.trcd = rsp.type;
                rsp.msg = pack.substring(4);
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    int _retry = 0;
    private int _validseq = 0;

    @Override
    public void checkThread() {
        runThread();
    }

    private Timer _timer;
    private long _stimer;

    private void runThread() {

        _validseq++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID && _validseq % 4 == 0)
                sendValid();
            if (_validseq % 2 == 0)
                BluetoothControl.onReadRemoteRssi();
        }

        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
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

    public boolean chkRsp(String rsp) {
        return true;
    }

    String _baud = "";
    String _trcd = "";
    long _t_ctl = 0;
    String _lscmd = "";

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
}
