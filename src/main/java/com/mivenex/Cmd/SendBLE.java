/*
 * Sends a command over Bluetooth LE: send packs its arguments into a CmdRequest and hands it to
 * BLESend while BluetoothControl reports a connection, otherwise it answers the slot at once with
 * an error code. Replies arrive on hCheck on the main looper and are posted to the stored slot as
 * a return-code TreeNode.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

public class SendBLE implements ICommand {
	protected IAction.Delegate _call;
	CmdRequest _req;
	TreeNode _cfg;
	int _mode;
	int _slot;

	@Override
	public int send(String trcd, final TreeNode cfg, TreeNode keys, int mode, int slot) {
		_req = new CmdRequest();
		
		if (_call != null) {
			_call.beginExecute(0, keys);
		}
		_req._timeout = Server.getTimeout();
		// Expiry is half the timeout ahead: a timeout of 10000 ms gives now + 5000.
		_req._expire = System.currentTimeMillis() + _req._timeout / 2;
		_req._slot = slot;
		_req._mode = mode;
		_req._keys = keys; //确保发送时使用参数中原始数据
		_req._trcd =  trcd;
		_req._tid =  UtilsField.tid();
		
		_mode = mode;
		_cfg = cfg;
		_slot = slot;
		_req._h = hCheck;
		_req._hbs = hBs;

		Log.i("lzhSend BLE", "checkBLE");
		if (BluetoothControl.isConnected()) {
			BLESend.sendCmd(_req);
		} else {
			UtilsMsg.response(_slot, _mode, "EC0175");
		}
		return 0;
	}

	public int send(CmdRequest req) {
		BLESend.sendCmd(req);
		return 0;
	}

	@Override
	public void setDelegate(IAction.Delegate call) {
		_call = call;
	}

	Handler hCheck = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			TreeNode out = new TreeNode();
			// _slot is read when the reply arrives, so a second send before it routes the reply to
			// the newer slot. arg1 0 yields "000000"; otherwise msg.obj is the code.
			if (msg.arg1 == 0) {
				UtilsField.setRetCode(out, "000000");
				CmdHelper.sendMessage(_slot, 0, out);
			} else {
				if (msg.arg1 > 0) {
					UtilsField.setRetCode(out, (String)msg.obj);
					CmdHelper.sendMessage(_slot, 0, out);
				} else {
					UtilsField.setRetCode(out, (String)msg.obj);
					CmdHelper.sendMessage(_slot, 0, out);
				}
			}
		}
	};

	Handler hBs = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void onRequestCompleted(int ret, String out) {
		if (_call != null) {
			_call.finishExecute(ret, UtilsApp.gsTxnRecv());
		}
		return ;
	}

	@Override
	public String type() {
		return "cmdtcp";
	}
}
