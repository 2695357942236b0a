/*
 * Checks one field of the incoming message against a rule named by the config "input" key. lname
 * needs at least 4 characters, phone and paswd need at least 6, agreement must equal "1", and
 * field applies optional minLen and maxLen limits. A pass reports 0 and returns 0. A failure shows
 * a dialog through showAlert and returns -1, and the dialog handlers later answer the slot. An
 * unknown rule always passes.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

// 字段验证
public class ActionFieldCheck implements IAction,IAction.Delegate {
    protected int _slot;
    protected int _vid;
    protected TreeNode _cfg;


    @Override
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        String col = cfg.get("field");
        String mode = cfg.get("input");
        // The config field value is a key into msg, so the checked text comes from the message,
        // not from the config.
        String sVal = msg.get(col);
        _cfg = cfg;
        _slot = slot;
        _vid = vid;

        if(mode.equals("lname")){
            if(sVal.length()<4)  {
                // Length is counted in Java chars.
                showAlert("lang.usr.field.lname",h1);// 用户名长度至少为4个字符或汉字
                return -1;
            }
        }
        else if(mode.equals("phone")){
            if(sVal.length()<6) {
                showAlert("lang.usr.field.phone",h1);
                return -1;
            }
        }
        else if(mode.equals("paswd")) {
            if(sVal.length()<6) {
                showAlert("lang.usr.field.paswd",h1);
                return -1;
            }
        }
        else if(mode.equals("agreement")){
            if(!sVal.equals("1")) {
                showAlert("lang.usr.field.agreement",h1);
                return -1;
            }
        }
        else if(mode.equals("field")){
             // A limit of zero or less disables that side. With minLen 2 and maxLen 8, a
             // 9-character value fails on maxLen and shows the configured alert text.
             int minLen = cfg.getInt("minLen");
             int maxLen = cfg.getInt("maxLen");
             if(minLen>0){
               if(sVal.length()<minLen) {
                   showAlert(cfg.get("alert"),h1);
                return -1;
               }
             }
            if(maxLen>0){
                if(sVal.length()>maxLen) {
                    showAlert(cfg.get("alert"),h1);
                return -1;
                }
            }
        }

        CmdHelper.sendMessage(_slot,0,null);// exe
        return 0;
    }
    /**
     * In confirm mode it shows the config's alert text with hc1 and hc2. Otherwise it shows the
     * given text with h1.
     */
    public void showAlert(String alert,Handler h){
        String mode = _cfg.get("mode");
        if(mode.equals("confirm")){
            UtilsDialog.showConfirm(_cfg.get("alert"),hc1,hc2);
        }else{
            UtilsDialog.showAlert(alert,h1);
        }
    }

    @Override
    public void beginExecute(int code, TreeNode msg) {
    }

    @Override
    public void finishExecute(int code, TreeNode msg) {
    }

    @Override
    public void exceptinExecute(int code, TreeNode msg) {
        // Passes the failure on, then deletes the slot so it counts as failed.
        CmdHelper.sendMessage(_slot,code,msg);
        CmdHelper.delSlot(_slot);// set fail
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

    /**
     * A plain alert always ends in failure, since the value did not pass the check.
     */
    Handler h1= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
                CmdHelper.sendMessage(_slot,-1,null);
        }
    };
    /**
     * With arg1 -1 it fails. Otherwise it runs button0 with this object as the delegate, so that
     * sub-command's failures come back through exceptinExecute. Without button0 it fails.
     */
    Handler hc1= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            if(msg.arg1==-1){
                CmdHelper.sendMessage(_slot,-1,null);
            }else if(_cfg.has("button0")){
                TreeNode next = _cfg.node("button0");
                CmdHelper.execute(next,_vid,ActionFieldCheck.this,false,_cfg.get("session_trans"));
            }else{
                CmdHelper.sendMessage(_slot,-1,null);
            }
        }
    };
    /**
     * The same as hc1 but for button1, and the slot is deleted right after button1 starts.
     */
    Handler hc2= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            if(msg.arg1==-1){
                CmdHelper.sendMessage(_slot,-1,null);
            }else if(_cfg.has("button1")) {
                TreeNode next = _cfg.node("button1");
                CmdHelper.execute(next,_vid,ActionFieldCheck.this,false,_cfg.get("session_trans"));
                CmdHelper.delSlot(_slot);// set fail
            }else{
                CmdHelper.sendMessage(_slot,-1,null);
            }
        }
    };
}
