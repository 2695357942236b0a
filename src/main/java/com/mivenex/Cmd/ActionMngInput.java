/*
 * Shows a modal dialog for one command step and reports the outcome to the waiting slot through
 * CmdHelper.sendMessage: 0 for success, -1 for cancel, a key press or empty input. execute stores
 * cfg, map and slot in fields that the click and key listeners read later, so the listeners act on
 * the most recent step. Mode "close" reports 0 without opening anything. Otherwise an empty
 * "widget" gives a text-input dialog labelled from Lang keys built on "info", and a named widget
 * gives a dialog built from that widget's app config. One dialog is held in the static
 * loadingDialog, and execute dismisses any earlier one before going on.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class ActionMngInput implements IAction, IAction.Delegate{
	protected TreeNode _cfg;
	protected TreeNode _map;
	protected int _slot;
	EditText edit;
	/**
	 * Static, so execute or closeWnd on any instance can dismiss a dialog opened by another
	 * instance.
	 */
	private static Dialog loadingDialog;
	private static int lastslot;
	
	/**
	 * Nulls the field after dismissing, so execute and later calls see no open dialog; does
	 * nothing when none is open.
	 */
	public static void closeWnd(){
		if (loadingDialog != null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		String strTitle = cfg.get("info");		
		String smode = cfg.get("mode");
		_cfg = cfg;
		_slot = slot;
		_map = map;
		
		// This runs before the mode check, so mode "close" also removes a dialog left open by an
		// earlier step.
		if( loadingDialog != null ){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
		// Mode "close" reports success to the slot at once and opens no dialog.
		if (smode.equals("close")){
			CmdHelper.sendMessage(_slot, 0, null);			
		} else {
			// An empty "widget" selects the built-in text-input layout; any other value names the
			// app-config node whose view becomes the dialog content.
			if (cfg.get("widget").isEmpty()){
				createLoadingDialog(strTitle);
			} else {
				  createLoadingDialog2(cfg, vid);
				  UtilsField.sendUpdate(0, null);
			 }
			lastslot = slot;
		}

		return 0;
	}	

	Handler h1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		};
	};
	
	/**
	 * Every visible text comes from a Lang key formed as info plus a suffix: for example, info
	 * "lang.x" gives the title key "lang.x.title" and the button keys "lang.x.ok" and
	 * "lang.x.cancel".
	 */
	public Dialog createLoadingDialog(final String info) {
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity
				.topActivity());
		View v = inflater.inflate(R.layout.dialog_input, null);
		RelativeLayout layout = v.findViewById(R.id.dialog_view);
		Button ok = v.findViewById(R.id.ok);
		Button cancel = v.findViewById(R.id.cancel);
		TextView tv_unit = v.findViewById(R.id.unit);
		TextView tv_title = v.findViewById(R.id.title);
		TextView tv_label = v.findViewById(R.id.label);
		edit = v.findViewById(R.id.editText);
		
		ok.setText(Lang.get(info+".ok")); 
		cancel.setText(Lang.get(info+".cancel"));		
		tv_unit.setText(Lang.get(info+".unit"));
		tv_title.setText(Lang.get(info+".title"));
		tv_label.setText(Lang.get(info+".label")); 
		
		loadingDialog = new Dialog(ConfigActivity.topActivity(),
				R.style.loading_dialog);// 创建自定义样式dialog
		// Back and outside touches cannot cancel it, so the buttons and dlbBack are the only ways
		// out, and each of them reports to _slot.
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT)); // 设置布局
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Full screen width, with height fitted to the content.
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);
		
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingDialog.dismiss();
				// Empty text counts as a cancel: the waiting indicator is hidden and -1 is
				// reported.
				if (!edit.getText().toString().isEmpty() ){
					// The key info.field names the target field, and the text is written under
					// that name to both the swap store and the step's map.
					String field = Lang.get(info+".field");
					String res = edit.getText().toString();
					UtilsApp.gsSwap().set(field, res);
					// When a factor is configured, the map gets the float product as text and the
					// swap store keeps the raw text; for example, "2.5" times "4" stores "10.0".
					if (!Lang.get(info+"multiply").isEmpty()){						
						if (res.isEmpty())
							_map.set(field, "0");
						else 
							_map.set(field, ""+Float.parseFloat(res)*Float.parseFloat(Lang.get(info+"multiply")));
					} else {
						_map.set(field, res);
					}
					// Success is reported only after the map is filled, so the next step reads the
					// entered value.
					CmdHelper.sendMessage(_slot, 0, null);
				} else {
					UtilsDialog.hideWaiting();
					CmdHelper.sendMessage(_slot, -1, null);
				}
								
				return;
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingDialog.dismiss();
				UtilsDialog.hideWaiting();
				CmdHelper.sendMessage(_slot, -1, null);
				return;
			}
		});
		loadingDialog.setOnKeyListener(dlbBack);
		// Posted to the UI thread so show() runs there whichever thread built the dialog.
		ConfigActivity.topActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				loadingDialog.show();
			}
			
		});

		return loadingDialog;
	}

	/**
	 * Consumes every key, not just back, and dismisses the dialog as cancel does, reporting -1 to
	 * the slot.
	 */
	DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			loadingDialog.dismiss();
			UtilsDialog.hideWaiting();
			CmdHelper.sendMessage(_slot, -1, null);
			return true;
		}
	};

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
	 * Builds the named widget's view from the app config into the empty layout. No buttons or key
	 * listener are attached here, so this dialog reports nothing to the slot on its own.
	 */
	public Dialog createLoadingDialog2(final TreeNode sc, final int pvid) {
		sc.get("info");
		final String wname = sc.get("widget");
		final TreeNode wc = UtilsApp.gsAppCfg().node(wname);	
		MyRelativeLayout dview;
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity
				.topActivity());
		View v = inflater.inflate(R.layout.dialog_empty, null);
		RelativeLayout layout = v.findViewById(R.id.dialog_view);
		RelativeLayout inner = v.findViewById(R.id.context_layout);
		
		dview = new MyRelativeLayout(MainActivity.topActivity());
	    
		ViewHelper.createView(wc,dview,wc,pvid);
	    inner.addView(dview);
	    
		loadingDialog = new Dialog(ConfigActivity.topActivity(),
				R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);
		// Outside touches close it only when "cancelable" is "1"; the back key stays disabled
		// either way.
		loadingDialog.setCanceledOnTouchOutside(sc.get("cancelable").equals("1"));
		loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT)); // 设置布局
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The window takes its width and height from the built view rather than filling the
		// screen.
		lp.width = dview._iw;
		lp.height = dview._ih;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);
				
		ConfigActivity.topActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				loadingDialog.show();
			}
			
		});
		
		return loadingDialog;
	}

}
