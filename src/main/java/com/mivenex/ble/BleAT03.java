/*
 * Drives a vehicle control module over BLE using hex-text frames. getCmd maps transaction codes to
 * frames and sends them. onDataRecvice reassembles incoming hex into frames, which parserStatus
 * and parserFF turn into device state and request results. One pending request lives in _req and a
 * background info query in _qreq; each is completed by a parser, by the delayed resend in
 * sendCmd(String, boolean), or by the timeout check that runThread makes on every checkThread
 * call. Frames use two layouts: a sum-checksummed one from getCmd(String, String, boolean) and an
 * FA-prefixed XOR one from getCmd2.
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
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleAT03 extends BleAT {
    /**
     * Time of the latest runThread tick, compared against request deadlines.
     */
    private long _stimer;
    /**
     * Set only when pairing code 303457 finds the device already bonded; runThread polls device
     * info only while this is true.
     */
    private boolean _bound = false;

    /**
     * Received data not yet consumed, as hex text: onDataRecvice appends to it and getResponse
     * cuts complete frames off its front.
     */
    String buf = "";
    /**
     * Tick counter bumped by runThread. Every 4th tick sends validation or polls info, and every
     * 2nd tick reads RSSI.
     */
    private int _validseq = 0;

    private Timer _timer;

    /**
     * Last frame built by getCmd2; building a new one resets _retry to 0.
     */
    String _lscmd = "";
    int _retry = 0;

    public BleAT03() {
        _baud = "32";
    }

    /**
     * Runs a tick first, so a stale request times out before a new one replaces _req. With a
     * valid, connected link the request becomes _req, and getCmd builds and sends its frame and
     * registers it with ActionBleSync. _thtime then gives it a 12 s deadline, which runThread
     * checks. Otherwise the caller's _hb handler, if set, gets EC0175 and nothing is sent.
     */
    @Override
    public void sendCmd(final CmdRequest req) {
        String cmd;

        checkThread();

        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();

            _req = req;
            // Cleared here; the frame builder fills it with the sequence byte of the frame it
            // produces.
            _req._seq = "";

            cmd = getCmd(_req._trcd, _req._keys);
            _stime = System.currentTimeMillis(); _thtime = _stime + 12000;

            // An unknown transaction code gives an empty frame, and nothing was sent.
            if (cmd.isEmpty()) {
                _cmdlock.unlock();
                return;
            }

            _cmdlock.unlock();
        } else {
            if (req._hb != null) {
                TreeNode rsp = new TreeNode(); rsp.clear();
                UtilsField.setRetCode(rsp, "EC0175");

                Message m = new Message(); m.what = 0; m.obj = rsp.toJson();
                req._hb.sendMessage(m);
            }

            _req = null;
        }
    }

    /**
     * Sets _uuid to the client Bluetooth MAC and fills _paswd, which cmdValid sends as the payload
     * of validation frame 33; returns 0.
     */
    @Override
    int getkey() {
        String btKey = UtilsField.btkey();
        TreeNode device = UtilsField.curdev();

        _uuid = UtilsUUID.getClientBtMac();

        _paswd = "";

        // Mode 01 prefixes 01 to the current device's stored password. Mode 02 uses 02 plus the
        // first 28 chars of the BT key. Mode 03 uses 03 plus the first 14 chars of the BLE
        // password and the client MAC.
        String ble_mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
        if (ble_mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            if (device != null) {
                _paswd = "01" + device.get("paswd");
                // An empty stored device password would leave only the prefix, so it is reset to
                // empty.
                if (_paswd.equals("01")) _paswd = "";
            }
        } else if (ble_mode.equals("02") && !btKey.isEmpty())
            _paswd = "02" + btKey.substring(0, 28);
        else if (ble_mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty())
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();

        _paswd = "888888";
        return 0;
    }

    /**
     * Appends a chunk of hex text and hands each complete frame to onMessage. A leading byte that
     * is not a known type is dropped two chars at a time until a header lines up. A partial frame
     * stops the loop until more data arrives. Returns false.
     */
    @Override
    public boolean onDataRecvice(String msg) {
        buf += msg;
        while (buf.length()>=4) {
            if (buf.substring(0, 2).equals("21") || buf.substring(0, 2).equals("22") || buf.substring(0, 2).equals("23")) {
                // For types 21, 22 and 23 the frame length in hex chars is the length byte plus 6,
                // e.g. header 2104 gives 10. Above 24 the header counts as noise and one byte is
                // dropped.
                mlen = Integer.parseInt(buf.substring(2, 4), 16) + 6;
                if (mlen > 24) {
                    mlen = 0;
                    buf = buf.substring(2);
                }
            } else if (buf.substring(0, 2).equals("FF")) {
                // The FF length byte counts the bytes of the whole frame, header included, so FF04
                // gives 8 hex chars. A zero length drops the 4-char header.
                mlen = 2 * Integer.parseInt(buf.substring(2, 4), 16);
                if (mlen == 0) buf = buf.substring(4);
            } else {
                buf = buf.substring(2);
            }

            // mlen is still 0 after a skip, so the loop rescans from the new front.
            if (mlen <= 0) continue;

            // mlen survives the break, but the next call derives it again from the same header,
            // which is still at the front.
            if (buf.length() < mlen) break;

            onMessage();
        }

        return false;
    }

    /**
     * Handles FF replies, whose first payload byte names the reply. The transaction code comes
     * from the pending _req, or from the background _qreq when none is pending. Info replies are
     * reported to ActionBleSync under that code and clear _qreq. Values cached per tid in UtilsBt
     * stop runThread from querying them again. Any exception, such as from a short payload, is
     * swallowed.
     */
    public void parserFF(IBleCmd.BtMsg msg)  {
        CmdRequest req;
        TreeNode rsp = new TreeNode();
        String trcd;

        if (msg.msg.length() < 2) return;

        req = _req;
        if (req == null) {
            if (_qreq == null) return;

            trcd = _qreq._trcd;
        } else
            trcd = req._trcd;

        try {
            String tag = "";
            // Replies 84 and 85 clear the cached brand and line config, so runThread queries them
            // again on a later tick.
            if (msg.msg.substring(0, 2).equals("84"))
                UtilsBt.setString(UtilsField.tid() + "_host.brand", "");
            else if (msg.msg.substring(0, 2).equals("85"))
                UtilsBt.setString(UtilsField.tid() + "_host.hcfg", "");

            if (msg.msg.substring(0, 2).equals("81")) {
                // The payload after the tag is hex-encoded text, decoded into the firmware string.
                tag = Hex.hexStringToString(msg.msg.substring(2));

                rsp.set("body.firmware", tag);
                UtilsBt.setString(UtilsField.tid() + "_host.hver", tag);

                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, tag);
                    _qreq = null;
                }
            } else if (msg.msg.substring(0, 2).equals("82")) {
                tag = msg.msg.substring(2, 4);

                rsp.set("body.brand", tag);
                UtilsBt.setString(UtilsField.tid() + "_host.brand", tag);

                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, tag);
                    _qreq = null;
                }
            } else if (msg.msg.substring(0, 2).equals("83")) {
                // Line config is seven bytes, hex chars 2 to 16.
                tag = msg.msg.substring(2, 16);

                rsp.set("body.field1", tag);
                UtilsBt.setString(UtilsField.tid() + "_host.hcfg", tag);

                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, tag);
                    _qreq = null;
                }
            } else if (msg.msg.substring(0, 2).equals("8F")) {
                tag = "1";

                rsp.set("body.303407", tag);
                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, tag);
                    _qreq = null;
                }
            } else if (msg.msg.substring(0, 2).equals("86")) {
                tag = Hex.hexStringToString(msg.msg.substring(2, 4));

                rsp.set("body.303408", tag);
                UtilsBt.setString(UtilsField.tid() + "_host.303408", tag);

                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, tag);
                    _qreq = null;
                }
            } else if (msg.msg.substring(0, 2).equals("11")) {
                // Reply to config code 303461; its second byte is a status. With status 00, eight
                // or more payload bytes yield all six option values, in the order getCmd writes
                // them. Four to seven bytes yield only the first two.
                tag = msg.msg.substring(2, 4);
                try {
                    if (tag.equals("00")) {
                        if (msg.msg.length() >= 16) {
                            rsp.set("body.btpke", msg.msg.substring(4, 6).equals("00") ? "0" : "1");
                            rsp.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
                            rsp.set("body.key_303110", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
                            rsp.set("body.key_303115", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
                            rsp.set("body.key_303130", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
                            rsp.set("body.key_powdey", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
                        } else if (tag.equals("00") && msg.msg.length() >= 8) {
                            rsp.set("body.btpke", msg.msg.substring(4, 6).equals("00") ? "0" : "1");
                            rsp.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
                        }
                    }
                } catch (Exception ignored) {
                }

                if (_qreq != null) {
                    ActionBleSync.addResponse(trcd, tag);
                    _qreq = null;
                }
            } else if (msg.msg.length() == 4) {
                if (msg.msg.substring(2).equals("00"))
                    if (req != null) {
                        _req = null;
                        if (req._h != null) {
                            UtilsField.setRetCode(rsp, "000000");

                            Message m = new Message(); m.what = 0; m.arg1 = 0; m.arg2 = 999; m.obj = req;
                            req._rsp = rsp.toJson();
                            req._h.sendMessage(m);
                        } else {
                            UtilsField.setRetCode(rsp, "EC0180");

                            Message m = new Message(); m.what = 0; m.obj = rsp.toJson();
                            req._hb.sendMessage(m);
                        }
                    } else {
                        ActionBleSync.addResponse(trcd, msg.msg.substring(2));
                        _qreq = null;
                    }

                return;
            }

            // Any other reply also completes a pending request. With an _h handler it gets
            // success, arg2 999 and the response JSON in _rsp; otherwise EC0180 goes to _hb.
            if (req != null) {
                _req = null;
                if (req._h != null) {
                    UtilsField.setRetCode(rsp, "000000");

                    Message m = new Message(); m.what = 0; m.arg1 = 0; m.arg2 = 999; m.obj = req;
                    req._rsp = rsp.toJson();
                    req._h.sendMessage(m);
                } else {
                    UtilsField.setRetCode(rsp, "EC0180");

                    Message m = new Message(); m.what = 0; m.obj = rsp.toJson();
                    req._hb.sendMessage(m);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Decodes status frames into the current device's lloc fields. For type 21 it also completes a
     * pending control request once the reported state matches that request's target.
     */
    public void parserStatus(IBleCmd.BtMsg msg) {
        char[] devst;
        TreeNode device = UtilsField.curdev(), rsp = new TreeNode();
        TreeNode newLLoc = new TreeNode();

        devst = Hex.hex2char(msg.msg);
        if (device == null) return;

        if (msg.msg.length() < 2) return;

        // Type 21 writes to newLLoc, which starts from the device's lloc values, and passes it to
        // SendTcpStatus at the end.
        newLLoc.copy(device.node("lloc"));
        if (msg.trcd.equals("21")) {
            // Bit 0x04 of the first byte is engine and acc. When set it confirms ignition 303120;
            // when clear it confirms engine off 303125.
            if ((devst[0] & 0x04) > 0) {
                newLLoc.set("eng", "1");
                newLLoc.set("acc", "1");

                if (_req != null && _req._trcd.equals("303120")) {
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            } else {
                newLLoc.set("eng", "0");
                newLLoc.set("acc", "0");

                if (_req != null && _req._trcd.equals("303125")) {
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }

            newLLoc.set("dor_rb", (devst[0] & 0x10) > 0 ? "1":"0");
            newLLoc.set("dor_lb", (devst[0] & 0x20) > 0 ? "1":"0");
            newLLoc.set("dor_rf", (devst[0] & 0x40) > 0 ? "1":"0");
            newLLoc.set("dor_lf", (devst[0] & 0x80) > 0 ? "1":"0");

            newLLoc.set("brk_fot", (devst[0] & 0x08) > 0 ? "1":"0");
            newLLoc.set("brk_han", (devst[1] & 0x08) > 0 ? "1":"0");

            // Bit 0x02 or 0x40 of the second byte means locked, which confirms 303110; unlocked
            // confirms 303115.
            if ((devst[1] & 0x02) > 0 || (devst[1] & 0x40) > 0) {
                newLLoc.set("lockst", "1");
                if (_req != null && _req._trcd.equals("303110")) {
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            } else {
                newLLoc.set("lockst", "0");

                if (_req != null && _req._trcd.equals("303115")) {
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }

            // Bit 0x20 of the second byte: set confirms 303130, clear confirms 303131.
            if ((devst[1] & 0x20) > 0) {
                newLLoc.set("trunk", "1");

                if (_req != null && _req._trcd.equals("303130")) {
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            } else {
                newLLoc.set("trunk", "0");

                if (_req != null && _req._trcd.equals("303131")) {
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }

            // dor_frn reads bit 0x10 of the first byte, the same bit as dor_rb.
            newLLoc.set("dor_frn", (devst[0] & 0x10) > 0 ? "1":"0");
            SendTcpStatus.onStatusBt(newLLoc);
        } else if (msg.trcd.equals("22")) {
            // Voltage is read only from an 8-byte payload, taken from its fourth byte; e.g. 7B
            // gives volt 123.
            if (msg.msg.length() == 16) {
                TreeNode lloc = device.node("lloc");
                lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
                lloc.set("fmvolt", UtilsField.getStVoltStr(device));

                UtilsField.sendUpdate(0, null);
            }
        } else if (msg.trcd.equals("23")) {
            TreeNode lloc = device.node("lloc");
            // Temperature is a big-endian 16-bit value minus 1000, divided by 10 with integer
            // division: bytes 04 B0 give (1200 - 1000) / 10 = 20.
            lloc.set("temp", "" + (Integer.parseInt(msg.msg.substring(0, 2), 16) * 256 + Integer.parseInt(msg.msg.substring(2, 4), 16) - 1000)/10);
            lloc.set("fmtmp", UtilsField.getStTempStr(device));

            UtilsField.sendUpdate(0, null);
        }
    }

    /**
     * Cuts the frame that onDataRecvice measured off buf and routes it by its first byte. Types
     * other than 21, 22, 23 and FF are consumed and dropped.
     */
    @Override
    public void onMessage() {
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();

        if (getResponse(msg)) {
            if (msg.trcd == null || msg.type == null)
                return;

            if (msg.type.equals("21"))
                parserStatus(msg);
            else if (msg.type.equals("22"))
                parserStatus(msg);
            else if (msg.type.equals("23"))
                parserStatus(msg);
            else if (msg.type.equals("FF"))
                parserFF(msg);
        }
    }

    /**
     * Removes exactly mlen hex chars from buf and resets mlen, so the next header is measured
     * afresh.
     */
    @Override
    public boolean getResponse(IBleCmd.BtMsg msg) {
        String pack = "";

        if (buf.length() >= mlen) {
            pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;

            return parseMsg(pack, msg);
        }

        return false;
    }

    @Override
    public boolean chkRsp(String msg) {
        return true;
    }

    /**
     * Splits a frame into type (first byte), trsq (the length byte) and msg (everything after);
     * trcd repeats the type and is what parserStatus compares. Frames shorter than 4 chars return
     * false. Index and number errors are printed, and the method still returns true.
     */
    @Override
    public boolean parseMsg(String pack, IBleCmd.BtMsg rsp) {
        try {
            if (pack.length() < 4) return false;

            if (chkRsp(pack)) {
                rsp.pack = pack;

                rsp.type = pack.substring(0, 2);
                rsp.trsq = pack.substring(2, 4);
                rsp.trcd = pack.substring(0, 2);
                rsp.msg = pack.substring(4);
            } else
                return false;
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public void setValid() {
    }

    @Override
    public void clear() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg listener, int mode) {

    }

    /**
     * Runs one tick synchronously on the caller's thread.
     */
    @Override
    public void checkThread() {
        runThread();
    }

    /**
     * One tick: records the time, does link upkeep and info polling while connected, then fails an
     * overdue pending request.
     */
    private void runThread() {
        _stimer = System.currentTimeMillis();
        ++_validseq;

        if (BluetoothControl.isConnected()) {
            // Until the link is valid, sendValid runs every 4th tick.
            if (btmode < MODE_VALID) if (_validseq % 4 == 0) sendValid();
            if (_validseq % 2 == 0) BluetoothControl.onReadRemoteRssi();

            // Info polling needs confirmed pairing, a valid link, no pending request and a tid not
            // starting with 76321, and runs every 4th tick. Each tick asks for the first uncached
            // item, in the order firmware 303402, brand 303424, line config 303420, light support
            // 303408. parserFF caches each reply, so a later tick moves on to the next item.
            if (_bound && _validseq % 4 == 0 && btmode == MODE_VALID && _req == null && !UtilsField.tid().startsWith("76321"))
                if (UtilsBt.getString(UtilsField.tid() + "_host.hver").isEmpty()) {
                    // A new query becomes both _qreq and _req and is registered with
                    // ActionBleSync. If the same query is already outstanding, only its frame is
                    // sent again.
                    if (_qreq == null || !_qreq._trcd.equals("303402")) {
                        _qreq = new CmdRequest();
                        _qreq._trcd = "303402";
                        _qreq._keys = new TreeNode();
                        _qreq._tid = UtilsField.tid();

                        _req = _qreq;
                        getCmd(_qreq._trcd, _qreq._keys);
                        ActionBleSync.addCtrl(_qreq);
                    } else
                        getCmd(_qreq._trcd, _qreq._keys);

                } else if (UtilsBt.getString(UtilsField.tid() + "_host.brand").isEmpty()) {
                    if (_qreq == null || !_qreq._trcd.equals("303424")) {
                        _qreq = new CmdRequest();
                        _qreq._trcd = "303424";
                        _qreq._keys = new TreeNode();
                        _qreq._keys.set("operator", "0");
                        _qreq._tid = UtilsField.tid();

                        _req = _qreq;
                        getCmd(_qreq._trcd, _qreq._keys);
                        ActionBleSync.addCtrl(_qreq);
                    } else
                        getCmd(_qreq._trcd, _qreq._keys);

                } else if (UtilsBt.getString(UtilsField.tid() + "_host.hcfg").isEmpty()) {
                    if (_qreq == null || !_qreq._trcd.equals("303420")) {
                        _qreq = new CmdRequest();
                        _qreq._trcd = "303420";
                        _qreq._keys = new TreeNode();
                        _qreq._keys.set("operator", "0");
                        _qreq._tid = UtilsField.tid();

                        _req = _qreq;
                        getCmd(_qreq._trcd, _qreq._keys);
                        ActionBleSync.addCtrl(_qreq);
                    } else
                        getCmd(_qreq._trcd, _qreq._keys);

                } else if (UtilsBt.getString(UtilsField.tid() + "_host.303408").isEmpty()) {
                    if (_qreq == null || !_qreq._trcd.equals("303408")) {
                        _qreq = new CmdRequest();
                        _qreq._trcd = "303408";
                        _qreq._keys = new TreeNode();
                        _qreq._tid = UtilsField.tid();

                        _req = _qreq;
                        getCmd(_qreq._trcd, _qreq._keys);
                        ActionBleSync.addCtrl(_qreq);
                    } else
                        getCmd(_qreq._trcd, _qreq._keys);
                }
        }

        try {
            if (_req != null) {
                // A pending request fails with EC0177 once the tick time passes _thtime, or comes
                // within 12 ms of the request's own _expire.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 12) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception ex) {
            UtilsDialog.hideWaiting();
            ex.printStackTrace();
        }
    }

    /**
     * Builds the type frame: trcd, payload length in bytes, payload, checksum, sequence. The
     * checksum is the low byte of the byte sum, XORed with 255. gsSequence runs 1 to 255 then
     * wraps to 0, and the pending request records it. Example: trcd 82 with payload 0080 gives
     * message 82020080. Its sum is 0x104, with low byte 04, so the checksum is FB; with sequence
     * 05 the frame is 82020080FB05.
     */
    public String getCmd(final String trcd, String value, boolean encode) {
        String message = "";
        char[] buf;
        int chk = 0;

        UtilsField.btkey(null);

        ++gsSequence;
        if (gsSequence > 255) gsSequence = 0;
        if (_req != null) _req._seq = String.format("%02X", gsSequence);

        message = String.format("%s%02X%s", trcd, value.length() / 2, value);
        buf = Hex.hex2char(message); for (char c : buf) chk += c;
        return String.format("%s%02X%02X", message, 255 ^ (chk % 256), gsSequence);
    }

    /**
     * Builds the FA layout: FA, payload bytes plus 3, trcd, payload, XOR of all bytes so far, a
     * fixed 0A, then the sequence. Example: trcd 01 with no payload gives FA0301, whose XOR is F8,
     * so the frame is FA0301F80A followed by the sequence.
     */
    public String getCmd2(final String trcd, String value, boolean encode) {
        String message = "";
        char[] buf;
        int chk = 0;

        ++gsSequence;
        if (gsSequence > 255) gsSequence = 0;
        if (_req != null) _req._seq = String.format("%02X", gsSequence);

        message = String.format("FA%02X%s%s", value.length() / 2 + 3, trcd, value);
        buf = Hex.hex2char(message); for (char c : buf) chk ^= c;
        _lscmd = String.format("%s%02X0A%02X", message, chk % 256, gsSequence);
        _retry = 0;

        return _lscmd;
    }

    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }

    /**
     * Validation frame 33 carries the _paswd set by getkey.
     */
    public String cmdValid() {
        return getCmd("33", _paswd, btencode);
    }

    public String cmdBeacon(String guid) {
        return getCmd("39", guid, btencode);
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    @Override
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

    /**
     * Sends a built frame at once. With suc set, the same frame is sent again 600 ms later on the
     * main thread. Then, if a request is still pending, success is reported for the request that
     * was pending at the first send, its cue plays and the waiting dialog hides. Without suc, the
     * request waits for a status or FF reply, or for the runThread timeout.
     */
    public void sendCmd(final String value, final boolean suc) {
        final CmdRequest req = _req;

        BluetoothControl.sendCfg(value);
        if (suc) try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCfg(value);
                    if (suc) {
                        if (_req != null) {
                            TreeNode rsp = new TreeNode();
                            rsp.clear();
                            UtilsField.setRetCode(rsp, "000000");
                            CmdHelper.sendMessage(req._slot, 0, rsp);
                            MediaUtil.onCommand(req._trcd);
                            _req = null;
                        }

                        UtilsDialog.hideWaiting();
                    }
                }
            }, 600);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignition path: the config frame goes out first and the command frame 1000 ms later on the
     * main thread. Completion then comes from status bit 0x04 in parserStatus.
     */
    public void sendCmd2(final String value) {
        String cfg = DataHelper.getcfg("config.devcfg.303413", "15");
        int tmbuzz = 15;

        try {
            tmbuzz = Integer.parseInt(cfg);
        } catch (Exception ignored) {
        }

        if (tmbuzz < 5) tmbuzz = 5;
        // The 303413 value defaults to 15, falls back to 15 if unparsable and is raised to at
        // least 5. It is encoded as (value / 5 - 1) shifted left 5: 15 gives 2 << 5 = 0x40, so the
        // frame is E1024000AC. 17 gives the same, since the division truncates.
        BluetoothControl.sendCfg(String.format("E102%02X00AC", (tmbuzz / 5 - 1) << 5));

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCfg(value);
            }
        }, 1000);
    }

    /**
     * Maps a transaction code to a frame and sends it at once, so the returned string is a frame
     * already sent. Key commands use type 82 with a two-byte mask; device info and config use
     * getCmd2. An unknown code returns an empty string and sends nothing. Sets _trcd and the
     * control time _t_ctl.
     */
    @Override
    public String getCmd(final String trcd, TreeNode params) {
        TreeNode device = UtilsField.curdev();
        CmdRequest req = _req;
        String cmd = "";

        _trcd = trcd;
        _t_ctl = System.currentTimeMillis();

        // Open and close share mask 0080, as ignition and engine off share 0010; parserStatus
        // reads the resulting state back.
        if (trcd.equals("303130")) {            // 打开后备箱
            cmd = getCmd("82", "0080", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303131")) {     // 关闭后备箱
            cmd = getCmd("82", "0080", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303125")) {     // 熄火
            cmd = getCmd("82", "0010", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303120")) {     // 点火
            cmd = getCmd("82", "0010", false);
            sendCmd2(cmd);
        } else if (trcd.equals("303101")) {     // 解防范
            cmd = getCmd("82", "0100", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303110")) {     // 关门
            cmd = getCmd("82", "4000", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303115")) {     // 开门
            cmd = getCmd("82", "0800", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303112")) {     // 电动关门
            cmd = getCmd("82", "4000", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303117")) {     // 电动开门
            cmd = getCmd("82", "0800", false);
            sendCmd(cmd, false);

            // Records the time of this unlock in BLESend.
            BLESend._tmunlock = System.currentTimeMillis();
        } else if (trcd.equals("303132")) {     // 随即键
            cmd = getCmd("82", "8000", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303103")) {     // 寻车
            cmd = getCmd("82", "0008", false);
            sendCmd(cmd, true);
        } else if (trcd.equals("303402")) {     // 获取设备信息
            cmd = getCmd2("01", "", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303407")) {     // 擦写文件
            // The payload is fileid, pos, off and val joined as given, with no length or hex
            // check.
            cmd = getCmd2("1F", params.get("fileid") + params.get("pos") + params.get("off") + params.get("val"), false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303408")) {     // 支持的灯光
            cmd = getCmd2("06", "", false);
            sendCmd(cmd, false);
        } else if (trcd.equals("303420")) {     // 写入产线标识
            if (params.get("operator").equals("1"))  // 写入
                cmd = getCmd2("05", params.get("field1"), false);
            else
                cmd = getCmd2("03", "", false);

            sendCmd(cmd, false);
        } else if (trcd.equals("303424")) {     // 写入品牌标识
            if (params.get("operator").equals("1"))  // 写入
                cmd = getCmd2("04", params.get("brand"), false);
            else
                cmd = getCmd2("02", "", false);

            sendCmd(cmd, false);
        } else if (trcd.equals("303461")) {     // 写入配置选项标识
            // Operator 1 writes 01 plus the six option bytes, in the order parserFF reads them
            // back; otherwise 00 asks for the current values.
            if (params.get("operator").equals("1"))  // 写入
                cmd = getCmd2("11", "01" + String.format("%02X%02X%02X%02X%02X%02X", params.getInt("btpke"), params.getInt("btpkerate"), params.getInt("key_303110"), params.getInt("key_303115"), params.getInt("key_303130"), params.getInt("key_powdey")), false);
            else
                cmd = getCmd2("11", "00", false);

            sendCmd(cmd, false);
        } else if (trcd.equals("303457")) {     // 蓝牙配对
            // An unbonded device gets a 41 01 frame sent directly through sendCtrl, then
            // createBond 500 ms later. An already bonded device turns on info polling in
            // runThread. In both cases the request is reported successful at once.
            if (!UtilsApp.gsBtCtrl().isBound(UtilsField.tid())) {
                cmd = getCmd2("41", "01", false);
                BluetoothControl.sendCtrl(cmd);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UtilsApp.gsBtCtrl().createBond();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }, 500);
            } else
                _bound = true;

            TreeNode rsp = new TreeNode();
            rsp.clear();
            UtilsField.setRetCode(rsp, "000000");
            CmdHelper.sendMessage(req._slot, 0, rsp);
            MediaUtil.onCommand(req._trcd);
            _req = null;
            UtilsDialog.hideWaiting();
        }
        // A request pending on entry is registered with ActionBleSync only when a frame was built.
        if (!cmd.isEmpty()) if (req != null)
            ActionBleSync.addCtrl(req);

        return cmd;
    }

    @Override
    public void sendFirmInfo(final String id) {
    }

    @Override
    public void sendFirmCheck(final String id) {
    }

    @Override
    public void sendFirm(final String line) {
    }

    @Override
    public void sendFirmUpdate(final String id) {
    }

    /**
     * Toggles the lock based on the cached lloc.lockst: locked sends unlock 303115, anything else
     * sends lock 303110. The cached state is flipped before sending, so the next shake picks the
     * opposite command. Returns 0 when the link is not valid or there is no current device,
     * otherwise 1.
     */
    @Override
    public int bleShake() {
        CmdRequest req; TreeNode device = UtilsField.curdev();

        if (!isValid() || device == null) return 0;
        req = new CmdRequest();

        req._keys = new TreeNode();

        req._ip         = Server.getIp();
        req._domain     = Server.getDomain();
        req._domain2    = Server.getDomain2();
        req._domain3    = Server.getDomain3();
        req._port       = Server.getPortCmd();

        req._timeout    = Server.getTimeout();
        // _expire feeds the runThread timeout alongside the 12 s _thtime set in sendCmd.
        req._expire     = System.currentTimeMillis() + req._timeout;
        req._tmsend     = System.currentTimeMillis();

        // Slot -1 and mode 1 are passed back to CmdHelper on success and to UtilsMsg on timeout.
        req._slot = -1;
        req._mode = 1;
        if (device.get("lloc.lockst").equals("1")) {
            req._trcd = "303115";
            device.set("lloc.lockst", "0");
        } else {
            req._trcd = "303110";
            device.set("lloc.lockst", "1");
        }

        sendCmd(req);
        MediaUtil.onMP("shake", MyApplication.getInstance(), 1);

        return 1;
    }
}
