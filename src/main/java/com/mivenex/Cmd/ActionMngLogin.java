/*
 * Runs the login and logout steps of the command chain. Logout clears and saves the field data,
 * drops the Bluetooth link, reports 0 to the slot and unregisters push. Login resets the field and
 * login state, fills the request map with push channel, token and timezone, and sends it over TCP
 * under the configured code. The reply arrives later at finish, which rebuilds the runtime state
 * and device list from the reply body, marks the login done and refreshes the main screen. finish
 * reads the mode from the _cfg saved by execute.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsVar;
import com.mivenex.push.PushUtils;

public class ActionMngLogin implements IAction, IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot2;
	protected int _vid;
	protected int _slot;	
	
	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		String smode = cfg.get("mode");		
		
		_cfg = cfg;
		Log.e("lzhActionMngLogin", "exec");
		if (smode.equals("logout")){
			UtilsField.clear();
			UtilsField.save();
			BluetoothControl.disconnect();
			CmdHelper.sendMessage(slot, 0, null);
			PushUtils.unregXgPush();
		} else {		
			String scode = cfg.get("code");		
			String free = cfg.get("free");		
			int cmdMode = UtilsField.getCmdMode(cfg);		
			_cfg = cfg;	
			
			UtilsField.clear();
			// Login is set to 0 here and set back to 1 only in finish, after a non-null reply.
			UtilsField.setLogin(0);
			BluetoothControl.disconnect();
			// The name the user entered is recorded before the free branch below overwrites map's
			// name.
			UtilsApp.gsRuntime().set("config.lname", map.get("name"));
			
			// With free "1", fixed credentials replace whatever the user entered, and the reset
			// flag is cleared.
			if (free.equals("1")){
				map.set("pushchnl", UtilsVar.pushChnl());
				map.set("name", "888888");
				map.set("paswd", "DEMO_PASSWORD_HASH_PLACEHOLDER");
				map.set("pushid", UtilsVar.pushToken());
				map.set("timezone", ""+DateTime.timezone());
				UtilsVar.setResetPaswd(0);
				
				Command.sendTcp(scode,cfg,map,cmdMode,slot);
			} else { 
				map.set("pushchnl", UtilsVar.pushChnl());
				map.set("pushid", UtilsVar.pushToken());

				map.set("timezone", ""+DateTime.timezone());

				// When lockphone is "1", the request also carries the client serial under cli_key.
				if (UtilsApp.gsAppCfg().get("application.config.lockphone").equals("1")){
					map.set("cli_key",UtilsUUID.getClientSSN());
				}
					
				// A password equal to this fixed hash sets the reset flag to 1; any other value
				// clears it.
				if ( map.get("paswd").equals("7C4A8D09CA3762AF61E59520943DC26494F8941B") ){
					UtilsVar.setResetPaswd(1);
				}else {
					UtilsVar.setResetPaswd(0);
				}
				
				Command.sendTcp(scode,cfg,map,cmdMode,slot);

			}
		}

		return 0;
	}	
	

	
	@Override
	public void finish(TreeNode cfg, TreeNode result) {
		// The mode comes from the _cfg saved in execute, not from the cfg argument.
		String smode = _cfg.get("mode");		

        Log.i("lzhActionMngLogin", "finish");
		if (!smode.equals("logout")){
			// A null result leaves the state as execute left it: fields cleared and login at 0.
			if (result == null) {
				Log.i("lzhActionMngLogin", "null");
				return;
			}
			TreeNode body = result.node("body");
			TreeNode map = new TreeNode();
			UtilsApp.gsRuntime().clear();
			TreeNode rt = UtilsField.runtime();
			
			// The dev node is taken into map for updateDevList and then cleared in the body,
			// before the body becomes the runtime.
			map.replace(body.node("dev"));
			body.node("dev").clear();
			UtilsVar.setString("lphone", body.get("lphone"));
						
			rt.clear();
			UtilsField.updateDevList(map);
			UtilsField.setRuntime(body);
			UtilsField.setDefaultTid();
			CmdHelper.runUpdateState();
			UtilsField.saveall();
			// Login is marked 1 only after the runtime, default tid, state update and save are all
			// done.
			UtilsField.setLogin(1);
			
			UtilsBt.clear();
			
			MainActivity._mainAct.updMain();
			PushUtils.sendXgPush();
		}
	}	

	@Override
	public void beginExecute(int state, TreeNode cfg) {}
	@Override
	public void finishExecute(int state, TreeNode cfg) {}
	@Override
	public void endExecute(int state, TreeNode cfg) {}

	Handler h1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int id = msg.arg1; 
			if (id == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {		    
			    String name = String.format("button%d", id); 
			    if (_cfg.has(name)){
			    	TreeNode sc = _cfg.node(name);
			    	CmdHelper.execute(sc,_vid,ActionMngLogin.this,false,_cfg.get("session_trans"));
			    } else 
			    	CmdHelper.sendMessage(_slot, -1, null);
		    }
        };
	};

	Handler h2 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int id = msg.arg1; 
			if (id == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {		    
			    String name = String.format("button%d", id); 
			    if (_cfg.has(name)){
			    	TreeNode sc = _cfg.node(name);
			    	CmdHelper.execute(sc,_vid,ActionMngLogin.this,false,_cfg.get("session_trans"));
			    } else 
			    	CmdHelper.sendMessage(_slot, -1, null);
		    }
        };
	};

	@Override
	public void exceptinExecute(int code, TreeNode msg) {
		CmdHelper.sendMessage(_slot2, code, msg);
	}
	
}
