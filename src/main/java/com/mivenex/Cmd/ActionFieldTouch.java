/*
 * Handles a touch on a bound view. It sets the bound value, either by toggling it or by writing
 * the action's value, optionally fires a trigger carrying the action's trigger_event, refreshes,
 * and reports 0 to the slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionFieldTouch implements IAction  {

	public int execute(TreeNode act, TreeNode fields, int slot, int vid) {
		String mode = act.get("mode");
		String value = act.get("value");
		String bind = act.get("bind");
		// A null fields node is replaced so the trigger_event write below has a target.
		if (fields == null) {
			fields = new TreeNode();
		}		

		_cfg = act;
		_vid = vid;
        // With bind set to dev, the trigger data is written onto the current device node itself.
        if (bind.equals("dev") && UtilsField.curdev() != null) {
        	fields = UtilsField.curdev();
        }		
		
		if (mode.equals("switch")) {
	        String ov = ViewHelper.getBind(act);
	        TreeNode dev = UtilsField.curdev();
	        if (dev != null) {
	        	//记录切换时间
	        	long dt = System.currentTimeMillis();
	        	dev.set("sw_sdt", ""+dt);
	        }
	        // Toggle rule: 1 becomes 0, and any other value, including empty, becomes 1.
	        if (ov.equals("1")) {
        		ViewHelper.setBind(_vid, act, "0");
        		if (_cfg.get("trigger").equals("1")) {
        			fields.set("trigger_event", _cfg.get("trigger_event"));
        	        ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), fields);
        		}
        		UtilsField.sendUpdate(0, null);
	        }
	        else {
	        	ViewHelper.setBind(_vid, act, "1");
        		if (_cfg.get("trigger").equals("1")) {
        			fields.set("trigger_event", _cfg.get("trigger_event"));
        	        ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), fields);
        		}
        		UtilsField.sendUpdate(0, null);
	        }				
		} else {
			ViewHelper.setBind(_vid, act, value);	
			if (_cfg.get("trigger").equals("1")) {
				fields.set("trigger_event", _cfg.get("trigger_event"));
		        ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), fields);
			}				
	        // Unlike switch mode, this path refreshes fields only when a current device exists.
	        if (UtilsField.curdev() != null) {
	        	ViewHelper.updateField(vid, fields);
	        }
		}
    	CmdHelper.sendMessage(slot, 0, null);		
		return 0;
	}

	public void finish(TreeNode act, TreeNode fields) {
	}

	public String type() {
		return "fldtouch";
	}
	
	protected int _vid;
	protected int _slot;
	protected TreeNode _cfg;
}
