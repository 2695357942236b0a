/*
 * Pauses an action chain for the action's delay value in milliseconds, then reports 0 to the slot
 * on the UI thread. A delay of zero or less continues at once.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

import java.util.Timer;
import java.util.TimerTask;

public class ActionMngDelay implements IAction {

	public int execute(TreeNode act, TreeNode param, int slot, int vid) {
		int delay = act.getInt("delay");
		_cfg = act;
		_slot = slot;
		_vid = vid;
		if (delay > 0) {
			TimerTask task = new TimerTask() {
                @Override
                public void run() {
        			// The TimerTask runs on the Timer's own thread, so the result is posted back
        			// through the top activity's UI thread.
        			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
        				@Override
        				public void run() {                    
        					CmdHelper.sendMessage(_slot, 0, null);		
        				}
        			});
                }
            };		
            Timer timer = new Timer();
            timer.schedule(task, delay);
            return 0;
		}
    	CmdHelper.sendMessage(slot, 0, null);		
		return 0;
	}

	@Override
	public void finish(TreeNode act, TreeNode param) {
	}

	@Override
	public String type() {
		return "delay";
	}
	
	int _vid;
	protected TreeNode _cfg;
	int _slot;
}
