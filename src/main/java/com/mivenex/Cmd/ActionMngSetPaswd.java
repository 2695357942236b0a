/*
 * Confirms the user before a protected step, either by fingerprint or by a password dialog, and
 * reports 0 or -1 to the slot. In mode "start" the check is skipped unless the startconfirm
 * setting is "1". When touchid is "1" and _usepwd is unset, a device that can authenticate gets
 * the fingerprint prompt; otherwise the password dialog is shown. The fingerprint fallbacks set
 * _usepwd and call execute again, so the second pass takes the password branch.
 */
package com.mivenex.Cmd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.touchid.fingerprint.FingerprintCallback;
import com.touchid.fingerprint.FingerprintVerifyManager;

public class ActionMngSetPaswd implements IAction, IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	// Set when the fingerprint gives way to the password dialog.
	protected boolean _usepwd;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		
		_cfg = cfg;
		_slot = slot;

		// 如果是启动，需要判断是否某个设置
		if (cfg.get("mode").equals("start") && !DataHelper.getcfg("config.setting.startconfirm", "1")
				.equals("1")) {
			// Reports success without prompting.
			CmdHelper.sendMessage(_slot, 0, null);
			return 0;
		}
		// _usepwd is never reset, so once it is set, later runs on this instance go straight to
		// the password dialog.
		if (UtilsField.config().get("touchid").equals("1") && !_usepwd) {
			//判断下有没有指纹权限
			if(FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity())>0)
				openFingerprintLogin();
			else{
				// This is the same password dialog as the non-touchid branch below, with the same
				// rules.
				final EditText passwdInput = new EditText(ConfigActivity.topActivity());
				passwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ConfigActivity.topActivity());
				builder.setTitle(Lang.get("lang.usr.info.hintpaswd"))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(passwdInput)
						.setNegativeButton(Lang.get("lang.usr.info.cancel"),
								new OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										// Cancel ends the step as a failure.
										CmdHelper.sendMessage(_slot, -1, null);
									}

								});
				builder.setPositiveButton(Lang.get("lang.usr.info.set"),
						new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String s = passwdInput.getText().toString();
								// Fewer than 6 characters shows an alert whose handler h1 reports
								// -1, so a short entry fails the step rather than asking again.
								if (s.length() < 6)
									UtilsDialog.showAlert("lang.usr.field.paswd", h1);
								else {
									// With a configured "paswd" the text must match it; a mismatch
									// reports -1.
									if (!_cfg.get("paswd").isEmpty()) {
										if (_cfg.get("paswd").equals(s))
											CmdHelper.sendMessage(_slot, 0, null);
										else
											CmdHelper.sendMessage(_slot, -1, null);
									} else {
										// Without a configured password, the encoded input is
										// stored and accepted: the command that follows hands it
										// on to the car server, which checks it (Command).
										UtilsApp.gsSwap().set("ctrl.passwd",
												Password.encode(s));
										CmdHelper.sendMessage(_slot, 0, null);
									}
								}
							}
						}).setCancelable(false);
				builder.show();
			}
		}else {
			final EditText passwdInput = new EditText(ConfigActivity.topActivity());
			passwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ConfigActivity.topActivity());
			builder.setTitle(Lang.get("lang.usr.info.hintpaswd"))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(passwdInput)
					.setNegativeButton(Lang.get("lang.usr.info.cancel"),
							new OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									CmdHelper.sendMessage(_slot, -1, null);
								}

							});
			builder.setPositiveButton(Lang.get("lang.usr.info.set"),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String s = passwdInput.getText().toString();
							// The same length rule, match rule and swap-store rule as in the
							// fingerprint-fallback dialog apply here.
							if (s.length() < 6)
								UtilsDialog.showAlert("lang.usr.field.paswd", h1);
							else {
								if (!_cfg.get("paswd").isEmpty()) {
									if (_cfg.get("paswd").equals(s))
										CmdHelper.sendMessage(_slot, 0, null);
									else
										CmdHelper.sendMessage(_slot, -1, null);
								} else {
									UtilsApp.gsSwap().set("ctrl.passwd",
											Password.encode(s));
									CmdHelper.sendMessage(_slot, 0, null);
								}
							}
						}
					}).setCancelable(false);
			builder.show();
		}
		return 0;
	}

	/**
	 * canAuthenticate is checked again before prompting. Success reports 0, and failure or cancel
	 * reports -1.
	 */
	private void openFingerprintLogin() {
		if(FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity())>0) {
			FingerprintVerifyManager.authenticate(ConfigActivity.topActivity(), new FingerprintCallback() {
				@Override
				public void onSucceeded() {
					CmdHelper.sendMessage(_slot, 0, null);
				}
				@Override
				public void onFailed() {
					CmdHelper.sendMessage(_slot, -1, null);
				}

				@Override
				public void onCancel() {
					CmdHelper.sendMessage(_slot, -1, null);
				}

				// Without a usable sensor, or when the user asks for it, the password dialog is
				// shown instead.
				@Override
				public void onHwUnavailable() {
					onUsepwd();
				}

				@Override
				public void onNoneEnrolled() {
					onUsepwd();
				}

				@Override
				public void onUsepwd() {
					// Setting the flag before re-running execute makes that pass take the password
					// branch; the null map and vid 0 are not read on that path.
					_usepwd = true;
					execute(_cfg, null, _slot, 0);
				}
			});
		}
	}

	@Override
	public void finish(TreeNode cfg, TreeNode result) {}

	@Override
	public void beginExecute(int state, TreeNode cfg) {}
	@Override
	public void finishExecute(int state, TreeNode cfg) {}
	@Override
	public void endExecute(int state, TreeNode cfg) {}
	@Override
	public void exceptinExecute(int state, TreeNode cfg) {}

	/**
	 * Target of the short-password alert; its message reports -1.
	 */
	Handler h1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		};
	};

}
