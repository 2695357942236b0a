/*
 * Starts a device in a requested mode and waits until the device reports that mode. With action
 * "set", execute writes the mode into lloc.eng, pushes an update and answers the slot at once.
 * Otherwise it only shows loading texts, and the slot is answered later by the delegate callbacks.
 * finishExecute reports success. exceptinExecute reports success if getStAcc of lloc already
 * equals the mode. If not, the first call shows a confirm dialog whose handlers recheck or give
 * up, and a later call fails with -1. _wait holds this state between the callbacks and the
 * handlers.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDeviceStart implements IAction,IAction.Delegate {
    int _slot;
    int _vid;
    int _wait;
    TreeNode _cfg;

    @Override
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        String action = cfg.get("action");
        int mode = cfg.getInt("mode");
        // _cfg must be saved here because exceptinExecute and h1 read the requested mode from it
        // later.
        _cfg = cfg; _slot = slot; _vid = vid;
        TreeNode dev = UtilsField.curdev();
        if(action.equals("set")){
            if(dev!=null){
                TreeNode lloc = dev.node("lloc");
                // An update is pushed in both branches; eng is rewritten only when it differs from
                // the requested mode.
                if(lloc.get("eng").equals(""+mode)){
                    UtilsField.sendUpdate(0, dev);// update engine
                }else{
                    lloc.set("eng",""+mode);
                    UtilsField.sendUpdate(0, dev);// update engine
                }
            }
            CmdHelper.sendMessage(slot,0,null);
            return 0;
        }else{
            if(dev!=null){
                dev.has("lloc");
            }
            // Resetting _wait to 0 makes the next failure show the confirm dialog instead of
            // failing at once.
            _wait = 0; // tips
            // This branch returns without answering the slot; one of the callbacks or handlers
            // must do it.
            ControllerHelper.addLoadingText("lang.tips.share_hand");
            ControllerHelper.addLoadingText("lang.tips.wait_start");
        }
        return 0;
    }

    @Override
    public void beginExecute(int code, TreeNode msg) {
    }

    @Override
    public void finishExecute(int code, TreeNode msg) {
        CmdHelper.sendMessage(_slot,0,null);// exe
    }
    @Override
    public void exceptinExecute(int code, TreeNode msg) {
        // Callbacks arriving after the slot is gone are ignored.
        if(!CmdHelper.hasSlot(_slot)) return;
        TreeNode dev = UtilsField.curdev();
        if(dev!=null){
            int mode = _cfg.getInt("mode");
            // Success if the device already reports the requested mode.
            if(UtilsField.getStAcc(dev.node("lloc"))==mode){
                CmdHelper.sendMessage(_slot,0,null);
                return;
            }
            dev.set("start_wait","0");
        }
        // First failure with _wait 0 asks the user. _wait becomes 1, so the next failure sends -1.
        if(_wait==0) {
            _wait=1;
            // The dialog is shown on the UI thread of the top activity, because this callback may
            // arrive on another thread.
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UtilsDialog.showConfirm("lang.device.alert.303120_wait", h1,h2);
                }
            });
        }else{
            CmdHelper.sendMessage(_slot,-1,null);
        }
    }
    @Override
    public void endExecute(int code, TreeNode msg) {
    }
    @Override
    public void finish(TreeNode cfg, TreeNode msg) {
    }
    @Override
    public String type() {
        return "";
    }

    /**
     * First handler passed to showConfirm. It rechecks the device. If the mode still differs,
     * _wait stays 1 and the loading texts show again, so the next exceptinExecute fails with -1.
     * If the mode matches, it clears start_wait and reports 0.
     */
    Handler h1= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            int mode = _cfg.getInt("mode");
            TreeNode dev = UtilsField.curdev();
            if(dev==null||UtilsField.getStAcc(dev.node("lloc"))!=mode) {
                _wait=1;// again
                ControllerHelper.addLoadingText("lang.tips.share_hand");
                ControllerHelper.addLoadingText("lang.tips.wait_start");
            }else{
                dev.set("start_wait","0");
                CmdHelper.sendMessage(_slot,0,null);// exe
            }
        }
    };
    /**
     * Second dialog handler; it fails the slot with -1.
     */
    Handler h2= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            CmdHelper.sendMessage(_slot,-1,null);
        }
    };
}
