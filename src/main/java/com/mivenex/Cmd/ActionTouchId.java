/*
 * Turns on fingerprint unlock when the config's mode is "set" and the device reports it can
 * authenticate. On success it sets touchid to 1 and drawpwd to 0, refreshes the view and saves the
 * config, then sends 0 to the slot. A failed match stores touchid 0 and sends nothing. If
 * authentication is unavailable, -1 is sent at once.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.touchid.fingerprint.FingerprintCallback;
import com.touchid.fingerprint.FingerprintVerifyManager;

public class ActionTouchId implements IAction {
    protected TreeNode _cfg;
    protected int _slot;
	protected int _vid;
	
	@Override
	public String type() {
		return "settouch";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode argv, int slot, int vid) {
		String  key_info = Lang.get("lang.common.keys.info");
		String  key_usebt = Lang.get("lang.bluetooth.usebt");
		String  key_cancel = Lang.get("lang.common.keys.cancel");
        _cfg = cfg;
        _slot = slot;
		_vid = vid;
		String  key_msg = Lang.get("lang.usr.touch.touchmsg");
        
        // A result above 0 means available; any other mode than "set" does nothing and returns 0.
        if(FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity()) > 0){
			if(_cfg.get("mode").equals("set")){
				FingerprintVerifyManager.authenticate(ConfigActivity.topActivity(), new FingerprintCallback() {
					@Override
					public void onSucceeded() {
						UtilsField.config().set("touchid", "1");
						UtilsField.config().set("drawpwd", "0");
						// The view is updated before the save, so it shows the new values even if
						// saving fails.
						ViewHelper.updateField(_vid, UtilsField.config());
						UtilsField.saveConfig();
						CmdHelper.sendMessage(_slot, 0, null);
					}

					@Override
					public void onFailed() {
						UtilsField.config().set("touchid", "0");
						UtilsField.saveConfig();
					}

					@Override
					public void onUsepwd() {
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onHwUnavailable() {
					}

					@Override
					public void onNoneEnrolled() {
					}
				});
			}
		}else{
			CmdHelper.sendMessage(_slot, -1, null);
		}
		
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode argv) {
	}
}
