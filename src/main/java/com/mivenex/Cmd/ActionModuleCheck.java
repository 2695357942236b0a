/*
 * Decides whether the step's module_id is usable on the current device. With no device it starts
 * device binding, and with an empty tid it passes. checkModule tests the cached modules first, and
 * a missing, undated or expired entry triggers modSync with this object as delegate. The sync
 * reply reaches finishExecute, which stores the rows and lets qryCheckModule make the final
 * decision to pass or to open the expiry or buy flow. _cfg, _slot, _vid and _tid are set in
 * execute and read by the later callbacks.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionModuleCheck implements IAction, IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	protected int _vid;
	protected String _tid;

	@Override
	public String type() {
		return "if";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		TreeNode dev = UtilsField.curdev();
		
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		
		// With no device, binding starts and nothing is reported to the slot here.
		if (dev == null) {
			SendAction.bindDevice();
			UtilsDialog.hideWaiting();
			return 0;
		}
		
		_tid = UtilsField.getTid(dev);
		// A device without a tid passes the check.
		if (_tid.isEmpty()) {
			CmdHelper.sendMessage(_slot, 0, null);
			return 0;
		}
		
		TreeNode modules = UtilsField.modules(UtilsField.getTid(dev));
		// A null or empty cache goes straight to sync.
		if (modules != null && modules.size() > 0) {
			checkModule(modules);
		} else {
			SendAction.modSync(_vid, this, "");
		}
		
		
		return 0;
	}

	public void checkModule(TreeNode modules) {
		// Seconds, to match the units of expire_date.
		long ct = System.currentTimeMillis() / 1000;
		String smodid = _cfg.get("module_id");
		if (modules.has(smodid)) {
			TreeNode md2 = modules.node(smodid);
			if (!md2.get("expire_date").isEmpty()){
				long ed = md2.getLong("expire_date");
				// Passes when expire_date is negative, exactly 1, or later than now; with now
				// 1000, ed 1200 gives 200 > 0 and passes, while ed 900 syncs.
				if (ed < 0 || ed == 1 || ed - ct > 0) {
					CmdHelper.sendMessage(_slot, 0, null);
				} else {
					SendAction.modSync(_vid, this, "");
				}
			} else {
				UtilsDialog.hideWaiting();
				SendAction.modSync(_vid, this, "");
			}
		} else {
			UtilsDialog.hideWaiting();
			SendAction.modSync(_vid, this, "");
		}
	}

	Handler h1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int id = msg.arg1;
			onAction(id);
		};
	};
	
	Handler h2 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int id = msg.arg1;
			onAction(id);
		};
	};

	/**
	 * Maps a result id to the sub-step "case<id>": -1 fails, and an id with no matching case
	 * passes with 0.
	 */
	public void onAction(int id) {
		if (id == -1) {
			CmdHelper.sendMessage(_slot, -1, null);
		} else {		    
		    String name = "case" + id; 
		    if (_cfg.has(name)){
		    	TreeNode sc = _cfg.node(name);
		    	CmdHelper.execute(sc,_vid,ActionModuleCheck.this,false,_cfg.get("session_trans"));
		    } else 
		    	CmdHelper.sendMessage(_slot, 0, null);
	    }
	}
	
	
	/**
	 * Used after a sync and does no further sync. Negative dates are not accepted here, only 1 or
	 * a date in the future. The check is decided here: the step's timeout no longer re-asks it (it
	 * would open the pay chain again).
	 */
	public void qryCheckModule(TreeNode modules) {
		long ct = System.currentTimeMillis() / 1000;
		CmdHelper.delSlot(_slot);

		String smodid = _cfg.get("module_id");
		if (modules.has(smodid)) {
			TreeNode md2 = modules.node(smodid);
			if (!md2.get("expire_date").isEmpty()){
				long ed = md2.getLong("expire_date");
				// Negative dates fail here. With now 1000, ed 1 or 1001 passes, while ed 1000 or
				// -5 goes to modExpire.
				if (ed == 1 || ed - ct > 0) {
					CmdHelper.sendMessage(_slot, 0, null);
				} else {
					SendAction.modExpire(smodid,_vid, this,"");
				}
			} else {
				UtilsDialog.hideWaiting();
				SendAction.modBuy(smodid,_vid,null,"");
			}
			
		} else {
			// When the module is absent from the rows, the buy flow opens if trials are off for
			// this module or for all modules; otherwise the check passes.
			if ((UtilsApp.gsAppCfg().get("application.module.trial_" + smodid).equals("0"))
					|| (UtilsApp.gsAppCfg().get("application.module.trial").equals("0"))) {
				UtilsDialog.hideWaiting();
				SendAction.modBuy(smodid,_vid,null,"");
			} else {
				CmdHelper.sendMessage(_slot, 0, null);
			}
		}
		
	}
	
	
	@Override
	public void beginExecute(int state, TreeNode cfg) {}

	@Override
	public void finishExecute(int state, TreeNode cfg) {
		if (cfg != null) {
			// Only a reply whose head code is "201110" is read as module rows; any other reply is
			// ignored and nothing is reported.
			if (cfg.get("sys_head.code").equals("201110")){
				TreeNode modules = cfg.node("body.rows");
				UtilsField.updateModules(UtilsField.tid(), modules);
				modules = UtilsField.modules(_tid);
				qryCheckModule(modules);
			}
		} else {
			// A null reply only hides the waiting indicator.
			UtilsDialog.hideWaiting();
		}
	}

	@Override
	public void endExecute(int state, TreeNode cfg) {}

	@Override
	public void finish(TreeNode cfg, TreeNode result) {}

	@Override
	public void exceptinExecute(int slot, TreeNode cfg) {
		// On an exception, the cached modules are judged as they stand, without another sync.
		TreeNode modules = UtilsField.modules(_tid);
		qryCheckModule(modules);
	}
	
}
