/*
 * Closes the current screen at the end of an action chain and reports 0 to the slot. When
 * UtilsField.bleMode() is true it only reports success. With popall set to 1 it returns to the
 * main screen; otherwise widget mode removes the top activity's widget and any other mode pops the
 * current controller.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionMngFinish implements IAction, IAction.Delegate {

	public int execute(TreeNode act, TreeNode param, int slot, int vid) {	
		if (UtilsField.bleMode()) {
    		CmdHelper.sendMessage(slot, 0, null);		
			return 0;
		}		
		if (act.get("popall").equals("1")) {
			ControllerHelper.showMain(); 
	    	CmdHelper.sendMessage(slot, 0, null);		
		}
		else {
			int animated = 0;
			if (act.has("animated")) {
				animated = act.getInt("animated");
			}
			if (act.get("mode").equals("widget")) {
				ConfigActivity.topActivity().removeWidget();  
			}
			else {
				ControllerHelper.popControler(true);
			}
	    	CmdHelper.sendMessage(slot, 0, null);		
		}
		return 0;
	}

	@Override
	public void finish(TreeNode act, TreeNode param) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
	
	protected int _slot;
	protected int _slot2;
	protected TreeNode _cfg;

	@Override
	public void beginExecute(int status, TreeNode param) {
	}

	@Override
	public void finishExecute(int status, TreeNode param) {
	}

	@Override
	public void exceptinExecute(int status, TreeNode param) {
    	// Forwards the failing status and param to the slot held in _slot2.
    	CmdHelper.sendMessage(_slot2, status, param);		
	}

	@Override
	public void endExecute(int status, TreeNode param) {
	}
}
