/*
 * Runs one Bluetooth device protocol over hex text. The link is first validated with a six-digit
 * pin. App transaction codes are turned into hex-encoded "(cmd,seq,data)" frames, and incoming
 * chunks are reassembled into fixed-length frames. setConnect starts validation. onRecvice buffers
 * chunks until a whole frame is present, then onMessage parses it through getResponse and parseMsg
 * and either marks the link valid, turns a status frame into a status tree, or completes the
 * pending request. sendCmd keeps a single pending request in _req, and runThread, reached through
 * checkThread, retries validation and answers that request once its deadline passes.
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

public class BleTQ07 extends IBleCmd {
    /**
     * mlen is the length, in hex characters, of the frame being assembled; zero means no frame
     * header has been found yet. gsi counts validation attempts sent.
     */
    int mlen; static int gsi;
    static String btfirm="",enbtfirm="";
    static String btrand="",enbtrand="",btrandkey="";
    /**
     * btmode is static, so every instance of this class shares one link state.
     */
    static int btmode;
    public static boolean btencode=true;
    final static int MODE_UNKNOWN =0;
    final static int MODE_GET_RAND=1;
    final static int MODE_SET_RAND=2;
    final static int MODE_VALID   =3;
    /**
     * _paswd holds the six-digit pin built by getkey. When _spaswd is zero, sendValid sets the pin
     * on the device before validating with it.
     */
    static String _paswd=""; static int _spaswd; static int _crckey;
    static String _trcd="";
    static String _cmd ="";

    @Override public boolean isValid()
    {
        // This becomes true only after the device answers a validation frame with body "31".
        return (btmode==MODE_VALID);
    }
    public boolean isConnect()
    {
        return (btmode!=MODE_UNKNOWN);
    }
    //get 6 byte password
    public static int getkey()
    {
        // Collects at most six decimal digits of the stored key, then pads and cuts to six
        // characters. For example, key "A7B3" gives "73", which becomes "731212". A key with no
        // digits gives "121212".
        char[] p =UtilsField.btkey().toCharArray();
        _paswd="";
        for(int i=0; i<p.length && (_paswd.length()<6); i++) {
            if(p[i]>='0' && p[i]<='9') {
                _paswd=_paswd+p[i];
            }
        }
        _paswd=_paswd+"1212121212";
        _paswd=_paswd.substring(0,6);
        // A nonzero _spaswd makes the next sendValid try the pin directly instead of setting it
        // first.
        _spaswd=0xff; _crckey=0x5AA5;
        return 0;
    }
    CmdRequest _req;
    long _stime, _thtime; @Override public synchronized void sendCmd(CmdRequest req)
    {
        // Runs the timeout check first, so an expired earlier request is answered before _req is
        // replaced.
        checkThread();
        if ((btmode==MODE_VALID) && BluetoothControl.isConnected()) {
            _req=req;
            String s=getCmd(req._trcd,req._keys);
            _stime=System.currentTimeMillis();
            // runThread compares this 3000 ms deadline against the clock and fails the request
            // once it has passed.
            _thtime=_stime+3000;
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(s);
            ControllerHelper.addLoadingText("lang.tips.response");
        } else {
            // The link is not validated or not connected, so the request fails at once through its
            // handler, if it has one.
            if (req._hb!=null) {
                req._hb.sendEmptyMessage(0);
            }
            _req=null;
        }
    }
    //validate with pin code
    public String cmdValid(String pin)
    {
        return this.getCmd("1",pin,btencode);
    }
    @Override public void sendValid()
    {
        // Sends only before validation and while connected. Each call sends one validation
        // attempt, or a set-pin sequence after a rejection.
        if ((btmode<MODE_VALID) && BluetoothControl.isConnected()) {
            if (_spaswd==0) {
                sendSetPaswd();
            } else {
                BluetoothControl.sendCfg(cmdValid(_paswd));
            }
            gsi=gsi+1;
        }
        checkThread();
    }

    String cmdSetPaswd(String pin) {
        return this.getCmd("2",pin,btencode);
    }
    void sendSetPaswd() {
        // Validates with the fixed default pin, waits 300 ms on the calling thread, then sends
        // command "2" carrying the derived pin.
        BluetoothControl.sendCfg(cmdValid("123456"));
        SystemClock.sleep(300);
        BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }
    @Override public void setConnect(boolean connect) {
        if(!connect) {
            // Disconnecting drops back to unknown and cancels any timer under the lock.
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        } else {
            // The mode must be below MODE_VALID for sendValid to send, and getkey must run first
            // so that _paswd is filled.
            btmode=MODE_GET_RAND;
            getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }
    String buf="";
    @Override public synchronized boolean onRecvice(String s)
    {
        // While no header is known, whole bytes (two hex characters) are dropped from the front
        // until the buffer starts with "28". For example, "AB2839…" drops "AB", then sees type
        // "39" and expects 26 characters; any other type expects 18.
        if (mlen<=0) {
            buf=buf+s;
            while (buf.length()>=6) {
                String prefix=buf.substring(0,2);
                if (prefix.equals("28")) {
                    String type=buf.substring(2,4);
                    if (type.equals("39")) {
                        mlen=26;
                    } else {
                        mlen=18;
                    }
                    break;
                } else {
                    buf=buf.substring(2);
                }
            }
        } else {
            // Once a header is found, chunks are only appended until the buffer reaches mlen
            // characters.
            buf=buf+s;
        }
        // Returns true after one whole frame is handled. Characters past that frame stay in buf
        // and are rescanned on the next call.
        if (mlen>0) {
            if (buf.length()>=mlen) {
                onMessage();
                return true;
            }
        }
        return false;
    }
    public void parserStatus(BtMsg msg)
    {
        TreeNode dev=UtilsField.curdev();
        TreeNode node = new TreeNode();
        // Needs at least ten hex characters (five bytes). Starting from a copy of the device's
        // "lloc" node keeps any field not set here at its stored value.
        if (dev != null && msg.msg.length()>=10) {
            char[] p=Hex.hex2char(msg.msg);
            node.copy(dev.node("lloc"));
            node.set("wnd_lf","0");//wnd_lf
            node.set("wnd_lb","0");//wnd_lb
            node.set("wnd_rf","0");//wnd_rf
            node.set("wnd_rb","0");//wnd_rb
            // In the first byte, bit 0 set means acc and engine on. A cleared bit 1–4 marks that
            // door open and sets dorst to 1. A cleared bit 5 sets lockst to 1, and a cleared bit 6
            // sets trunk to 1. For example, 0x3F gives acc on, all doors "0", lockst "0" and trunk
            // "1".
            if ((p[0]&0x0001)>0) {
                node.set("acc","1");//acc
                node.set("eng","1");//eng
            } else {
                node.set("acc","0");//acc
                node.set("eng","0");//eng
            }
            node.set("dorst","0");//dor status
            if ((p[0]&0x0002)>0) {
                node.set("dor_lf","0");//dor_lf
            } else {
                node.set("dor_lf","1");
                node.set("dorst","1");//dor status
            }
            if ((p[0]&0x0004)>0) {
                node.set("dor_lb","0");//dor_lb
            } else {
                node.set("dor_lb","1");
                node.set("dorst","1");//dor status
            }
            if ((p[0]&0x0008)>0) {
                node.set("dor_rf","0");//dor_rf
            } else {
                node.set("dor_rf","1");
                node.set("dorst","1");//dor status
            }
            if ((p[0]&0x0010)>0) {
                node.set("dor_rb","0");//dor_rb
            } else {
                node.set("dor_rb","1");
                node.set("dorst","1");//dor status
            }
            if ((p[0]&0x0020)>0) {
                node.set("lockst","0");//lockst
                node.set("vcl_ant","0");//vcl_ant
            } else {
                node.set("lockst","1");
                node.set("vcl_ant","1");//vcl_ant
            }
            if ((p[0]&0x0040)>0) {
                node.set("trunk","0");//trunk
            } else {
                node.set("trunk","1");//trunk
            }
            // Voltage is the third byte read as an unsigned number, so "7C" gives 124.
            int voltvalue = Integer.parseInt(msg.msg.substring(4,6),16);
            node.set("volt", voltvalue + "");//volt
            try {
                // The magnitude comes from hex characters 8–10, so "14" gives 20. It gets a minus
                // sign when p[3] exceeds 127. A parse failure leaves temp at its copied value.
                if (p[3] > 127) {
                    int tempvalue=Integer.parseInt(msg.msg.substring(8,10),16);
                    node.set("temp", "-"+tempvalue+"");//temp
                } else {
                    int tempvalue=Integer.parseInt(msg.msg.substring(8,10),16);
                    node.set("temp", tempvalue + "");//temp
                }
            } catch (Exception e) {
            }
            // These formatted strings are derived only after volt and temp have been written to
            // the node.
            node.set("fmvolt", UtilsField.getStVoltStr(node));
            node.set("fmtmp", UtilsField.getStTempStr(node));
            SendTcpStatus.onStatusBt(node);
        }
    }
    public void onMessage() {
        boolean b; BtMsg msg = new BtMsg();
        TreeNode node; CmdRequest req=_req;
        b=this.getResponse(msg);
        if(b && (msg.trcd != null) && (msg.type != null)) {
            // Type "31" is the validation reply. Any body other than "31" zeroes _spaswd, so the
            // immediate retry goes through sendSetPaswd.
            if (msg.type.equals("31")) {
                if (msg.msg.equals("31")) {
                    btmode = MODE_VALID;
                    UtilsField.setBtOnline(UtilsField.tid(),true);
                } else {
                    _spaswd =0; sendValid();
                }
            } else if (msg.type.equals("32")) {

            } else if (msg.type.equals("39")) {
                // Type "39" is the 26-character status frame. Its ten-character body meets
                // parserStatus's length check.
                parserStatus(msg);
            } else {
                // Any other type counts as the reply to the pending command and reports return
                // code "000000", whatever the body says. The waiting dialog is hidden even if
                // building the reply throws.
                if (req != null) {
                    try {
                        node = new TreeNode(); node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(req._slot, 0, node);
                        _req = null;
                    } catch (NullPointerException e) {
                    }
                    UtilsDialog.hideWaiting();
                }
            }
        }
    }
    public boolean chkRsp(String s)
    {
        return true;
    }
    @Override
    public boolean getResponse(BtMsg msg) {
        boolean b = false; String s;
        // Takes exactly mlen characters off the front and resets mlen, so that onRecvice looks for
        // the next header.
        if (buf.length()>=mlen) {
            s=buf.substring(0,mlen);
            buf=buf.substring(mlen);
            mlen=0;
            b = this.parseMsg(s,msg);
        }
        return b;
    }
    public boolean parseMsg(String s, BtMsg msg)
    {
        boolean b = false;
        // Fields are cut by hex-character offsets: type 2–4, trsq 6–12, and the body from 14 up to
        // the last two characters. An 18-character frame therefore has a two-character body.
        if (s.length()>=18) {
            if (chkRsp(s)) {
                msg.type = s.substring(2,4);
                msg.trsq = s.substring(6,12);
                msg.msg = s.substring(14,s.length()-2);
                msg.trcd = msg.type; msg.pack=s;
                b = true;
            } else {
                Log.e("appBLECY002", "invalid response:" + s);
            }
        }
        return b;
    }
    @Override public void clear()
    {
        // The lock guards _timer against a concurrent clear.
        _lock.lock();
        if (_timer != null) {
            _timer.cancel(); _timer = null;
        }
        _lock.unlock();
    }
    @Override public synchronized void checkThread()
    {
        runThread();
    }
    private long _stimer;
    public void runThread()
    {
        // Each call advances _validseq. Every fourth call retries validation while the link is not
        // yet valid, and every second call requests an RSSI reading.
        _validseq=_validseq+1;
        _stimer=System.currentTimeMillis();
        if (BluetoothControl.isConnected() ) {
            if ((btmode<MODE_VALID) && ((_validseq%4)==0)) this.sendValid();
            if ((_validseq%2)==0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }
        try {
            if (_req != null) {
                // After the 3 s deadline the request fails through its handler or with EC0174.
                // Otherwise, past its own expiry minus 3 it fails with EC0177. Both branches clear
                // _req, so this path answers a request once. Any exception here only hides the
                // waiting dialog.
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                } else if (_stimer > (_req._expire-3)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }
    private Lock _lock = new ReentrantLock();
    /**
     * The sequence counter is static, so every instance numbers its frames from the same counter.
     */
    static int gsSequence=0;
    final String gsFill="00000000000000000000000000000000";
    private Timer  _timer;
    private int _validseq=0;

    public String getCmd(String cmd, String data, boolean encoding)
    {
        int k;
        String frame;
        char[] p;
        p=data.toCharArray();
        k=p.length/2;
        // The sequence runs 1 through 255, then wraps to 0.
        gsSequence=gsSequence+1;
        if (gsSequence>255) gsSequence= 0;
        // Copies the sequence into the pending request as three digits, for example 7 becomes
        // "007".
        if (_req != null) _req._seq=String.format("%03d",gsSequence);
        // For example, getCmd("3","5",…) with sequence 7 frames "(3,007,5)". Its bytes in the
        // platform default charset are then printed as hex text.
        frame=String.format("(%s,%03d,%s)",cmd,gsSequence,data);
        return Hex.printHexString(frame.getBytes());
    }
    //open lock
    public String cmdLock(String reqno)
    {
        return getCmd("3","5",btencode);
    }
    //close lock
    public String cmdUnLock(String reqno)
    {
        return  getCmd("3","4",btencode);
    }

    @Override
    public String getValid()
    {
        // Returns the cmdUnLock frame, which carries command "3" with data "4".
        return cmdUnLock("4");
    }

    //ble control command
    @Override
    public String getCmd(String trcd, TreeNode node)
    {
        String s;
        s="";
        // Maps transaction codes to command "3" with a one-digit action. The node argument is not
        // read. Unmatched codes and the empty branches return "".
        if (trcd.equals("303130")) {
            s=getCmd("3","6",btencode); //stop voice
        } else if (trcd.equals("303131")) {
            s=getCmd("3","6",btencode); //stop voice
        } else if (trcd.equals("303101")) {
            s=getCmd("3","3",btencode); //play locate voice
        } else if (trcd.equals("303124")) {
            s=getCmd("3","2",btencode); //L sigle
        } else if (trcd.equals("303125")) {
            s=getCmd("3","2",btencode); //L sigle
        } else if (trcd.equals("303126")) {
            s=getCmd("3","2",btencode); //R sigle
        } else if (trcd.equals("303127")) {
            s=getCmd("3","2",btencode); //R sigle
        } else if (trcd.equals("303120")) {
            s=getCmd("3","1",btencode); //L sigle
        } else if (trcd.equals("303121")) {
            s=getCmd("3","1",btencode); //L sigle
        } else if (trcd.equals("303122")) {
            s=getCmd("3","1",btencode); //R sigle
        } else if (trcd.equals("303103")) {

        } else if (trcd.equals("303110")) {
            s=getCmd("3","5",btencode); //unlock
        } else if (trcd.equals("303111")) {
            s=getCmd("3","5",btencode); //unlock
        } else if (trcd.equals("303115")) {
            s=getCmd("3","4",btencode); //lock
        } else if (trcd.equals("303116")) {
            s=getCmd("3","4",btencode); //lock
        } else if (trcd.equals("303132")) {

        } else if (trcd.equals("303133")) {

        }
        return s;
    }

    /**
     * These three methods return 0 without sending anything.
     */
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

    /**
     * The firmware methods that follow do nothing.
     */
    @Override//firm
    public void sendFirm(String info) { }

    @Override
    public void sendFirmInfo(String info) { }

    @Override
    public void sendFirmCheck(String info) { }

    @Override
    public void sendFirmUpdate(String info) { }

    @Override
    public void initFrimUpdate(OnBleMsg listener, int mode) { }
}
