/*
 * Triggers one vibration through MediaUtil and reports code 0 on the slot straight away. The
 * delegate callbacks do nothing, and type is empty.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;

// -- 设备震动
public class ActionDeviceVibrate implements IAction,IAction.Delegate {
    int _slot;
    int _vid;
    TreeNode _cfg;

    @Override
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        MediaUtil.onVibrate();
        // Success is sent as soon as onVibrate returns, so the slot never waits on the callbacks.
        CmdHelper.sendMessage(slot,0,null);// exe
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
}
