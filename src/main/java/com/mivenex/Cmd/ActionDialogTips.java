package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsTips;

// 提示信息
public class ActionDialogTips implements IAction,IAction.Delegate {
    protected int _slot;
    protected int _slot2;
    protected TreeNode _msg;
    protected TreeNode _cfg;

    @Override
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        // The info key names a localized node that holds the message and an optional image path.
        TreeNode info = Lang.node(cfg.get("info"));
        String mess = info.get("message");
        String img = info.get("image");
        _slot = slot;
        _cfg = cfg;
        _msg = msg;
        // An empty image falls back to the bundled success icon.
        UtilsTips.showTips(mess,img.isEmpty() ? "images/cmd_suc.png" : img);
        // The tip is not waited on; the slot succeeds at once.
        CmdHelper.sendMessage(_slot,0,null);// exe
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
        // Forwards a failure code and message unchanged to this command's slot.
        CmdHelper.sendMessage(_slot,code,msg);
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

    Handler h2= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            CmdHelper.sendMessage(_slot,0,null);// exe
        }
    };
}
