/*
 * Checks two form fields against each other before an action chain goes on. The entry names come
 * from the action's first and second keys. On a mismatch (or, with compare set to eq, on a match)
 * it shows an alert and returns -1; otherwise it sends 0 to the caller's slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Callback.Alert;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionFieldCompare implements IAction {

	public int execute(TreeNode act, TreeNode fields, int slot, int vid) {
		String ftn = act.get("first");
		String stn = act.get("second");
		String input = act.get("input");
		String f = fields.get(ftn);
		String s = fields.get(stn);
		String compare = act.get("compare");
		_slot = slot;
		// Password input ignores compare and always demands equal values, showing a fixed alert
		// text.
		if (input.equals("paswd")) {
        	if (f.compareTo(s) != 0) {
				UtilsDialog.showAlert("lang.usr.field.paswdcmp", hCall);	
                return -1;
        	}
		} else if (compare.equals("eq")) {
			if (f.compareTo(s) == 0) {
				UtilsDialog.showAlert(act.get("alert"), hCall);	
                return -1;
				
			}
		} else {
        	if (f.compareTo(s) != 0) {
				UtilsDialog.showAlert(act.get("alert"), hCall);
                return -1;
        	}
		}
		
		CmdHelper.sendMessage(_slot, 0, null);		
		return 0;
	}
	
	protected int _slot;
	/**
	 * Handler passed to each alert; any message it receives reports -1 to the slot saved in _slot.
	 */
	Handler hCall = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
    };

	public void finish(TreeNode act, TreeNode fields) {
	}

	public String type() {
		return "fldcmp";
	}

	protected TreeNode _cfg;
	static Alert alertCallback = new Alert() {
        @Override
        public void execute(int button) {
        }
	};
}
