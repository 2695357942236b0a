/*
 * Shows an alert dialog chosen by the configured mode and answers the slot when the dialog is
 * handled. The Bluetooth-related modes use showAlert with h1; h1 runs the button0 sub-command with
 * this object as its delegate and then reports 0. bledoze shows that alert only while battery
 * optimizations are on, and otherwise succeeds at once. Any other mode uses showAlertConfig with
 * h2, which simply reports 0.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.PowerSaver;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

// 弹窗提示
public class ActionDialogAlert implements IAction,IAction.Delegate {
    protected int _slot;
    protected int _slot2;
    protected int _vid;
    protected TreeNode _msg;
    protected TreeNode _cfg;

    @Override
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        _slot = slot;
        // _slot2 starts equal to _slot and is only read by exceptinExecute.
        _slot2 = slot;
        _vid = vid;
        _cfg = cfg;
        _msg = msg;
        String mode = cfg.get("mode");
        // These four modes and bledoze, when it shows an alert, all end in h1 and run button0.
        if(mode.equals("blepke")||mode.equals("btpke")){
            UtilsDialog.showAlert(cfg,h1);
        }
        else if(mode.equals("blepower")){
            UtilsDialog.showAlert(cfg,h1);
        }
        else if(mode.equals("bleautorun")){
            UtilsDialog.showAlert(cfg,h1);
        }
        else if(mode.equals("blebgforce")){
            UtilsDialog.showAlert(cfg,h1);
        }
        else if(mode.equals("bledoze")){
            // With battery optimizations already off, no dialog appears and the slot succeeds
            // immediately.
            if (PowerSaver.isBatteryOptimizations()) UtilsDialog.showAlert(cfg,h1);
            else {
                CmdHelper.sendMessage(_slot,0,null);
            }
        }
        else{
            UtilsDialog.showAlertConfig(cfg,h2);
        }
        // Returns before the user answers; h1 or h2 answers the slot later, except on the bledoze
        // shortcut.
        return 0;
    }

    @Override
    public void beginExecute(int code, TreeNode msg) {
    }

    @Override
    public void finishExecute(int code, TreeNode msg) {
    }

    @Override
    public void exceptinExecute(int code, TreeNode msg) {
        // Forwards to _slot2, the command's own slot.
        CmdHelper.sendMessage(_slot2,code,msg);
    }

    @Override
    public void endExecute(int code, TreeNode msg) {
    }

    @Override
    public void finish(TreeNode cfg, TreeNode msg) {
    }

    @Override
    public String type() {
        return "fldcmp";
    }

    Handler h1= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
             TreeNode next = _cfg.node("button0");
             // This object is passed as the delegate, so a failure in button0 reaches
             // exceptinExecute. Success is still sent on the next line right after starting
             // button0.
             CmdHelper.execute(next,_vid,ActionDialogAlert.this,false,_cfg.get("session_trans"));
            CmdHelper.sendMessage(_slot,0,null);// exe
        }
    };
    Handler h2= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            CmdHelper.sendMessage(_slot,0,null);// exe
        }
    };
}
