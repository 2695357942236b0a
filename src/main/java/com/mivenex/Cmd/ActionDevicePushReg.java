package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

/**
 * Sends the phone's push token to the car server, while logged in: transaction cfg "code"
 * (default 100061) with pushid, pushchnl, distribute and timezone. A good reply clears the
 * push.update flag; without a login or a token the step passes at once.
 */
public class ActionDevicePushReg implements IAction {
	static final String CODE = "100061";
	static final ActionDevicePushReg _instance = new ActionDevicePushReg();
	static final Handler _h = new Handler(Looper.getMainLooper());

	public static ActionDevicePushReg instance() {
		return _instance;
	}

	@Override
	public int execute(final TreeNode cfg, final TreeNode msg, final int slot, final int vid) {
		// Tokens arrive on SDK threads; requests start from the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// The reposted run answers the slot; this call returns at once.
			_h.post(() -> execute(cfg, msg, slot, vid));
			return 0;
		}
		String token = UtilsVar.pushToken();
		if (UtilsField.login() <= 0 || UtilsField.uid().isEmpty() || token.isEmpty()) {
			// Status 0: a missing login or token lets the chain go on rather than fail it.
			CmdHelper.sendMessage(slot, 0, null);
			return 0;
		}
		TreeNode fields = new TreeNode();
		fields.set("pushid", token);
		fields.set("pushchnl", UtilsVar.pushChnl());
		fields.set("distribute", Distribute.distribute());
		fields.set("timezone", "" + DateTime.timezone());
		String code = cfg.get("code");
		// A cfg "code" overrides the default 100061.
		Command.sendTcp(code.isEmpty() ? CODE : code, cfg, fields, 0, slot);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode result) {
		// Called only for a good reply (CmdHelper.reply), so a failed send leaves push.update as
		// it was.
		UtilsVar.setPushUpdate("0");
	}

	@Override
	public String type() {
		return "";
	}
}
