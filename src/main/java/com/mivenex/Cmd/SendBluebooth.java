/*
 * Sends a command over classic Bluetooth: send fills a CmdRequest with the server timeout, keys,
 * mode and slot, calls the delegate's beginExecute, clears the slot through CmdHelper.delSlot, and
 * passes the request to ConnBluetooth.checkEnv. The reply arrives on hCall on the main looper,
 * which posts a return-code TreeNode to the stored slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class SendBluebooth implements ICommand {
    protected IAction.Delegate _call;
    TreeNode _cfg;
    int _mode;
    CmdRequest _req;
    int _slot;

    public int send(String trcd, final TreeNode cfg, TreeNode keys, int mode, int slot) {
        this._req = new CmdRequest();
        if (this._call != null) {
            this._call.beginExecute(0, keys);
        }
        this._req._timeout = Server.getTimeout();
        this._req._slot = slot;
        this._req._mode = mode;
        this._req._keys = keys;
        this._req._trcd = trcd;
        this._req._tid = UtilsField.tid();
        this._mode = mode;
        this._cfg = cfg;
        this._slot = slot;
        this._req._h = this.hCall;
        // The slot is cleared before the request goes out.
        CmdHelper.delSlot(slot);
        ConnBluetooth.checkEnv(this._req);
        return 0;
    }

    public void setDelegate(IAction.Delegate call) {
        this._call = call;
    }

    public void onRequestCompleted(int ret, String out) {
        if (this._call != null) {
            this._call.finishExecute(ret, UtilsApp.gsTxnRecv());
        }
    }

    public String type() {
        return "cmdtcp";
    }

    Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            TreeNode out = new TreeNode();
            // arg1 0 maps to "000000"; any other value takes the code string from msg.obj. _slot
            // is read when the reply arrives, so one instance serves one request at a time.
            if (msg.arg1 == 0) {
                UtilsField.setRetCode(out, "000000");
                CmdHelper.sendMessage(SendBluebooth.this._slot, 0, out);
            } else if (msg.arg1 > 0) {
                out.clear();
                UtilsField.setRetCode(out, (String) msg.obj);
                CmdHelper.sendMessage(SendBluebooth.this._slot, 0, out);
            } else {
                out.clear();
                UtilsField.setRetCode(out, (String) msg.obj);
                CmdHelper.sendMessage(SendBluebooth.this._slot, 0, out);
            }
        }
    };
}
