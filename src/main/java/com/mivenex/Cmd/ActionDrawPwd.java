/*
 * Opens the drawn-pattern lock screen in the state chosen by the configured mode. The state is
 * passed through the app swap store under drawlock.mode. "set", "valid" and "reset" map to "set",
 * "check" and "reset". execute never answers the slot, so completion depends on the DrawLock
 * screen. A mode other than the three leaves the swap untouched and shows nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

//
//  手势密码
public class ActionDrawPwd implements IAction {

    protected int _slot;
    protected int _vid;
    protected TreeNode _cfg;

    @Override
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        String tit = Lang.get("lang.common.keys.info");
        String msg1 = Lang.get("lang.bluetooth.usebt");
        String btn1 = Lang.get("lang.common.keys.cancel");

        // ok
        _cfg = cfg;
        _slot = slot;
        _vid = vid;

        String mode = Lang.get("lang.usr.touch.touchmsg");
         mode = _cfg.get("mode");

         if (mode.equals("set")){

             // The swap value is written before showLogin, so the mode is in place when the
             // DrawLock screen is opened.
             UtilsApp.gsSwap().set("drawlock.mode","set");

             ControllerHelper.showLogin("DrawLock");// not action, not finish
         } else if (mode.equals("valid")) {

             // The config word "valid" becomes "check" in the swap store.
             UtilsApp.gsSwap().set("drawlock.mode","check");

             ControllerHelper.showLogin("DrawLock");// not action, not finish

         }else if (mode.equals("reset")) {

             UtilsApp.gsSwap().set("drawlock.mode","reset");

             ControllerHelper.showLogin("DrawLock");// not action, not finish
         }
        // Returns 0 on every path without answering the slot.
        return 0;
    }
    @Override
    public void finish(TreeNode cfg, TreeNode msg) {
    }
    @Override
    public String type() {
        return "drawpwd";
    }
}
