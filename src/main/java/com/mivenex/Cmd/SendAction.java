/*
 * Static entry points that turn app events into named actions dispatched through
 * CmdHelper.ctrlAction, mostly with -1 and an empty string as value and parameter, some also
 * passing a delegate. Periodic queries, wake-ups and saves are throttled by static last-send
 * timestamps in milliseconds compared with System.currentTimeMillis() before dispatching.
 * onVoiceFinsh matches recognized speech against keywords in a fixed order and either dispatches
 * an action, starts an activity from ConfigActivity.topActivity(), or returns an empty string.
 * onVoice maps text to a reply through a language table.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;

import androidx.core.content.FileProvider;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.File;

public class SendAction {
	/**
	 * Holds the same action string as gsctlStop, so foreStop and stop dispatch the same action.
	 */
	static final String gsForceStop = "actions.device.303124";
	
	static final String gsHistoryCtrl = "actions.map.showHistory";
	static final String gsNaviCtrl = "actions.map.naviCar";
	static final String gsPayCtrl = "actions.sys.pay";
	static final String gsPayExpireCtrl = "actions.sys.payexpire";

	static final String gsctlStart = "actions.device.303120";
	static final String gsctlStop = "actions.device.303124";
	static final String gsctlLock = "actions.device.303110";
	static final String gsctlUnLock = "actions.device.303115";
	/**
	 * The Bg names reuse the plain lock and unlock strings.
	 */
	static final String gsctlLockBg = "actions.device.303110";
	static final String gsctlUnLockBg = "actions.device.303115";
	static final String gsctlPainc = "actions.device.303101";

	static final String gsctlOilCut = "actions.device.303005";
	static final String gsctlOilSet = "actions.device.303004";

	static final String gsctlTrunk = "actions.device.303130";
	/**
	 * gsctlTrunk and gsctlTrunkOpen share one string, and both trunk and trunk_open send it.
	 */
	static final String gsctlTrunkOpen = "actions.device.303130";
	static final String gsctlTrunkClose = "actions.device.303131";
	
	/**
	 * Each int-returning method here returns 0 whatever happens, so the return value carries no
	 * status.
	 */
	public static int stop() {
		CmdHelper.ctrlAction(gsctlStop, -1, "");
		return 0;
	}
	
	public static int start() {
		CmdHelper.ctrlAction(gsctlStart, -1, "");
		return 0;
	}
	
	public static int unlock() {
		CmdHelper.ctrlAction(gsctlUnLock, -1, "");
		return 0;
	}
	
	public static void unlockbg() {
	}

	public static int lock() {
		CmdHelper.ctrlAction(gsctlLock, -1, "");
		return 0;
	}

	public static int trunk_open() {
		CmdHelper.ctrlAction(gsctlTrunkOpen, -1, "");
		return 0;
	}

	public static int trunk() {
		CmdHelper.ctrlAction(gsctlTrunkOpen, -1, "");
		return 0;
	}

	public static int trunk_close() {
		CmdHelper.ctrlAction(gsctlTrunkClose, -1, "");
		return 0;
	}

	public static int painc() {
		CmdHelper.ctrlAction(gsctlPainc, -1, "");
		return 0;
	}

	public static int oilcut() {
		CmdHelper.ctrlAction(gsctlOilCut, -1, "");
		return 0;
	}

	public static int oilset() {
		CmdHelper.ctrlAction(gsctlOilSet, -1, "");
		return 0;
	}

	/**
	 * Methods taking a delegate hand it to ctrlAction together with the action name.
	 */
	public static int delHistory(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsDelHistory, call, -1, "");
		return 0;
	}

	public static int delWarn(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsDelWarn, call, -1, "");
		return 0;
	}

	public static int queryWarn(TreeNode keys) {
		return 0;
	}
	
	public static int historyController(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsHistoryCtrl, call, -1, "");
		return 0;
	}
	
	public static int payController(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsPayCtrl, call, -1, "");
		return 0;
	}
	
	public static int payExpireController(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsPayExpireCtrl, call, -1, "");
		return 0;
	}
	
	public static int trackController(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsMapTrack, call, -1, "");
		return 0;
	}
	
	public static int naviToCar(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsNaviCtrl, call, -1, "");
		return 0;
	}
	
	/**
	 * Declared after the methods that use them; placement does not matter because they are
	 * compile-time constants.
	 */
	static final String gsDelWarn = "actions.device.103211";
	static final String gsDelHistory = "actions.device.103210";
	static final String gsPayCallForce = "actions.manager.pay.online_force";
	static final String gsDeviceExpireQry = "actions.device.201018";
	static final String gsPayCallQry = "actions.manager.pay.query_result";
	
	public static int payCallForce(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsPayCallForce, call, -1, "");
		return 0;
	}
	
	public static int devExpireQry(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsDeviceExpireQry, call, -1, "");
		return 0;		
	}
	
	public static int payCallQry(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsPayCallQry, call, -1, "");
		return 0;		
	}
	
	static final String gsLearn = "actions.device.303103";

	public static int foreStop() {
		CmdHelper.ctrlAction(gsForceStop, -1, "");
		return 0;
	}

	public static int learn() {
		CmdHelper.ctrlAction(gsLearn, -1, "");
		return 0;
	}

	/**
	 * Acts on the first keyword hit and returns "success" once an action or activity was started,
	 * otherwise an empty string. Order matters: "导航去商场" contains 商, so the shop action runs and
	 * the navigation branch is never reached.
	 */
	public static String onVoiceFinsh(String cmd) {
		Lang.node("lang.voice");
		// toLowerCase only changes Latin letters; the Chinese keywords are compared unchanged.
		String text = cmd.toLowerCase();
		String val = "";
		
		if (text.contains("斗") || text.contains("抖")) {
			CmdHelper.ctrlAction("actions.third.web.douyin", -1, "");
			return "success";
		}
		if (text.contains("喜马拉雅")) {
			CmdHelper.ctrlAction("actions.third.web.ximalayafm", -1, "");
			return "success";
		}
		if (text.contains("头条")) {
			CmdHelper.ctrlAction("actions.third.web.toutiao", -1, "");
			return "success";
		}
		if (text.contains("抖音")) {
			CmdHelper.ctrlAction("actions.third.web.douyin", -1, "");
			return "success";
		}
		
		// With 警 present the next test picks the number: 火 gives 119, else 救 or 急 gives 120, else
		// 交 or 通 gives 122, else 报 gives 110. A text with 警 but none of these leaves val empty and
		// returns an empty string without trying any later keyword.
		if (text.contains("警")) {
			if (text.contains("火")) {
				val = "119";
			}else if (text.contains("救") || text.contains("急")) {
				val = "120";
			}else if (text.contains("交") || text.contains("通")) {
				val = "122";
			}else if (text.contains("报")) {
				val = "110";
			}
			if (!val.isEmpty()){
				// ACTION_DIAL only fills in the dialer; the user still has to place the call.
				Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + val)); 
				telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        ConfigActivity.topActivity().startActivity(telIntent);		        
				return "success";
			}
		}else {
			//电话
			if (text.equals("110") || text.contains("110。")){
				Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:110")); 
				telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        ConfigActivity.topActivity().startActivity(telIntent);		        
				return "success";
			}
			// As with 110 above, a number is dialed only when the text equals it or contains it
			// followed by 。, so "拨120。" matches while "1205" does not.
			if (text.equals("120") || text.contains("120。")){
				Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:120")); 
				telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        ConfigActivity.topActivity().startActivity(telIntent);		        
				return "success";
			}
			if (text.equals("119") || text.contains("119。")){
				Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:119")); 
				telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        ConfigActivity.topActivity().startActivity(telIntent);		        
				return "success";
			}
			if (text.equals("122") || text.contains("122。")){
				Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:122")); 
				telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        ConfigActivity.topActivity().startActivity(telIntent);		        
				return "success";
			}
			// A text with 救 returns "success" only if it also has 援 or 要, and starts nothing; any
			// other 救 text returns an empty string, and the media, shop and map keywords below are
			// not tried for it.
			if (text.contains("救")) {
				if (text.contains("援") || text.contains("要")) {
					return "success";
				}
			}else {
				if (text.contains("音")) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/playlist");
					intent.putExtra("withtabs", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Intent chooserIntent = Intent.createChooser(intent, "Choose an application to open with:");
			        if (chooserIntent == intent) {
			        	ConfigActivity.topActivity().startActivity(chooserIntent); 
			        }else {
						Intent player = new Intent("android.intent.action.MUSIC_PLAYER");
						player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        ConfigActivity.topActivity().startActivity(player);		            	
			        }
			        
					return "success";				
				}else if (text.contains("视")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the fixed file 1.mp4 at the external storage root, handed over as a
					// content URI the player may read.
					String uri = Environment.getExternalStorageDirectory().getPath() + "/1.mp4";
					// The authority is the package name plus ".fileprovider" and must match a
					// provider declared for the app; FileProvider.getUriForFile throws
					// IllegalArgumentException when no configured path covers the file.
					Uri data = FileProvider.getUriForFile(ConfigActivity.topActivity(),
							ConfigActivity.topActivity().getPackageName() + ".fileprovider", new File(uri));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(data, "video/*");
			        ConfigActivity.topActivity().startActivity(intent);
					return "success";				
				}else if (text.contains("商")){
					CmdHelper.ctrlAction("actions.third.web.shop", -1, "");
					return "success";
				}else if (text.contains("违章")) {
					CmdHelper.ctrlAction("actions.wz.call_wz", -1, "");
					return "success";
				}else if (!text.contains("导航") && (text.contains("车") && (text.contains("在") || text.contains("哪里")) ||
						text.contains("我的车")) ) { // "导航到我的车" is navigation, below
					CmdHelper.ctrlAction(gsMapTrack, -1, "");
					return "success";	
				}else if (text.contains("导航")) {
					// "导航到" is three characters, so +3 skips it: "导航到机场" becomes "机场"; otherwise
					// the text after the first 导航 is kept. "导航" alone leaves an empty string,
					// which still goes on to the search path below.
					if (text.contains("导航到")) {
						text = text.substring(text.indexOf("导航到") + 3);
					}else {
						text = text.substring(text.indexOf("导航") + 2);
					}
					// The remainder gets the same car test, so "导航到我的车" becomes "我的车" and
					// dispatches actions.map.navi instead of a search.
					if (text.contains("车") && (text.contains("在") || text.contains("哪里")) ||
							text.contains("我的车") ) {
						CmdHelper.ctrlAction("actions.map.navi", -1, "");
						return "success";	
					}else {
						// Other destinations are written to the gsSwap keys with mode "nav" before
						// poiswap is dispatched.
						UtilsApp.gsSwap().set("map.search.key", text);
						UtilsApp.gsSwap().set("map.search.mode", "nav");
						CmdHelper.ctrlAction("actions.map.poiswap", -1, "");	
						return "success";	
					}
				}else if (text.contains("去")) {
					// "我要去机场" becomes "机场"; without 要去 the text after the first 去 is kept, so
					// "去机场吧" becomes "机场吧".
					if (text.contains("要去")) {
						text = text.substring(text.indexOf("要去") + 2);
					}else {
						text = text.substring(text.indexOf("去") + 1);
					}
					UtilsApp.gsSwap().set("map.search.key", text);
					UtilsApp.gsSwap().set("map.search.mode", "nav");
					CmdHelper.ctrlAction("actions.map.poiswap", -1, "");	
					return "success";
				}
			}
		}
		return "";
	}

	static final String gsMapTrack = "actions.map.track";

	/**
	 * Tries each key the table yields as a substring of the lowercased text and returns the value
	 * of the first match, so with several matching keys the enumeration order decides. The toast
	 * shows the original text and is posted to the UI thread, so this may be called from any
	 * thread.
	 */
	public static String onVoice(final String text) {
		TreeNode keys = Lang.node("lang.voice.keys");
		String lower = text.toLowerCase();
		for (final String val : keys.enumerator(-1)) {
			if (lower.indexOf(val) >= 0) {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.makeText(text, Gravity.TOP);
					}
				});
				return keys.get(val);
			}
		}
		return "";
	}
	
	public static void chkupdate() {
		CmdHelper.ctrlAction("actions.sys.chkupdate", -1, "");
	}
	
	public static void chkupdateslience() {
		CmdHelper.ctrlAction("actions.sys.chkupdate_slience", -1, "");
	}
	
	/**
	 * Shared by listtermst and listinstst: either call stamps it, so the other is skipped for the
	 * next 3000 ms.
	 */
	public static long t_listtermst = 0;

	public static int listtermst() {
		long cur = System.currentTimeMillis();
		// Both gates must pass: 1800000 ms (30 minutes) since the time stored under sys.qrydevs,
		// and 3000 ms since the last list call. If sys.qrydevs was 10 minutes ago, nothing is sent
		// however long since the last call.
		if ((cur - UtilsVar.getLong("sys.qrydevs") > 1800000) && (cur - t_listtermst) > 3000 ) {
			t_listtermst = cur;
			CmdHelper.ctrlAction("actions.device.listtermst", -1, "");
		}
		return 0;
	}

	/**
	 * Only the 3000 ms gate applies, using the timestamp shared with listtermst.
	 */
	public static int listinstst() {
		long cur = System.currentTimeMillis();
		if ((cur - t_listtermst) > 3000 ) {
			t_listtermst = cur;
			CmdHelper.ctrlAction("actions.device.listinstst", -1, "");
		}
		return 0;
	}

	public static int bleOflScan() {
		CmdHelper.ctrlAction("actions.sys.bleoflcon", -1, "");
		return 0;
	}

	/**
	 * Does nothing when there is no top activity; otherwise posts to the UI thread, hiding the
	 * waiting dialog before the login screen is shown.
	 */
	public static int login() {
		if (ConfigActivity.topActivity() == null ) {
			return 0;
		}
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UtilsDialog.hideWaiting();
				ControllerHelper.showLogin("LoginController");
			}
		});
		return 0;
	}

	static final String gsLockPhoneModify = "actions.usr.unlock_login";

	public static int resetLoignPhone() {
		// Unlike login, the waiting dialog is hidden on the caller's own thread.
		UtilsDialog.hideWaiting();
		CmdHelper.ctrlAction(gsLockPhoneModify, -1, "");
		return 0;
	}

	static final String gsPaswdModify = "actions.user.paswd.modify_alert";

	public static int checkBindPhone() {
		UtilsDialog.hideWaiting();
		CmdHelper.ctrlAction("actions.check.bphone", -1, "");
		return 0;
	}
	
	public static int modifyPasswd() {
		CmdHelper.ctrlAction(gsPaswdModify, -1, "");
		return 0;
	}

	public static void bindqq() {
		CmdHelper.ctrlAction("actions.third.bind.showqq", -1, "");
	}
	
	public static void bindwx() {
		CmdHelper.ctrlAction("actions.third.bind.showwx", -1, "");
	}
	
	/**
	 * Last-send times in milliseconds, one per throttled call. Starting at 0 lets the first call
	 * through because the current time far exceeds any window.
	 */
	static long tmst = 0;	
	static long tmofcmd = 0;	
	static long tmwakeup = 0;	
	static long gssaveAppCfg = 0;
	static long gssaveUsrInfo = 0;
	static long gssaveDevInfo = 0;

	/**
	 * Throttled device status query that routes some device types to the offline-command query.
	 */
	public static void queryDevSt() {
		boolean xsend = false;
		long cur = System.currentTimeMillis();
		TreeNode dev = UtilsField.curdev();
		int timeout = 5000;
		// The window is 5000 ms, or 30000 ms while the TCP link is connected: with a connection
		// and a last send 20 s ago, the call is skipped.
		if (SendTcpStatus.isConnect()) {
			timeout = 30000;
		}
		xsend = (cur - tmst > timeout);
		if (!xsend) {
			return ;
		}
		// Stamped before the device-type checks, so a call that returns for an empty type or takes
		// the offline path still starts a new window.
		tmst = cur;

		String type = UtilsField.getDevType(null);
		if (type.isEmpty()) {
			return ;
		}
		// Types starting with AT or BA go through queryOfflineCmd, which has its own 30 s
		// throttle, but only when a current device exists; with no device they fall through and
		// send the status action.
		if (dev != null && (type.startsWith("AT") || type.startsWith("BA"))) {
			queryOfflineCmd(false);
			return ;
		}

		Log.i("203110", cur + "send");

		CmdHelper.ctrlAction("actions.device.203100", -1, "");
		//定时查询设备在线状态和心跳数据
	}

	/**
	 * A send within 30000 ms of the last, inclusive, is skipped unless force is set: last at t, a
	 * call at t+30000 is skipped and one at t+30001 sends. A forced send still restamps the
	 * window.
	 */
	public static void queryOfflineCmd(boolean force) {
		boolean recent = false;
		long cur = System.currentTimeMillis();
		int timeout = 30000;
		recent = (cur - tmofcmd <= timeout);
		if (recent && !force) {
			return ;
		}
		tmofcmd = cur;
		CmdHelper.ctrlAction("actions.device.203181", -1, "");
	}
	/**
	 * Sends at once and restamps tmst, so throttled queryDevSt calls in the following 5 or 30 s
	 * are skipped.
	 */
	public static void queryDevStForce() {
		tmst = System.currentTimeMillis();
		CmdHelper.ctrlAction("actions.device.203100", -1, "");
	}

	public static void wakeUp() {
		boolean xsend = false;
		long cur = System.currentTimeMillis();
		xsend = (cur - tmwakeup > 3000);
		if (xsend) {
			tmwakeup = cur;
			CmdHelper.ctrlAction("actions.device.303599", -1, "");
		}
	}
	/**
	 * Only stamps the time without sending, suppressing wakeUp for the next 3000 ms.
	 */
	public static void wakeUpForce() {
		tmwakeup = System.currentTimeMillis();
	}

	static public void queryAddr() {
		CmdHelper.ctrlAction("actions.map.203201",  -1, "");
	}
	
	static public void queryWeather() {
		CmdHelper.ctrlAction("actions.map.203202",  -1, "");
	}
	
	/**
	 * Calls within 3000 ms of the last save are dropped, not deferred: a second call 1 s later
	 * sends nothing and is not retried. The three save methods each keep their own timestamp.
	 */
	static public void saveAppCfg() {
		long cur = System.currentTimeMillis();
		boolean xsend = (cur - gssaveAppCfg > 3000);
		if (xsend) {
			gssaveAppCfg = cur;
			CmdHelper.ctrlAction("actions.sys.save_appcfg",  -1, "");
		}			
	}
	
	static public void saveUsrInfo() {
		long cur = System.currentTimeMillis();
		boolean xsend = (cur - gssaveUsrInfo > 3000);
		if (xsend) {
			gssaveUsrInfo  = cur;
			CmdHelper.ctrlAction("actions.sys.save_usrinfo",  -1, "");
		}
	}

	static public void saveDevInfo() {
		long cur = System.currentTimeMillis();
		boolean xsend = (cur - gssaveDevInfo > 3000);
		if (xsend) {
			gssaveDevInfo  = cur;
			CmdHelper.ctrlAction("actions.sys.save_definfo",  -1, "");
		}
	}

	static public void queryTrip() {
		CmdHelper.ctrlAction("actions.map.203211",  -1, "");
	}
	
	public static void queryAcct() {
		CmdHelper.ctrlAction("actions.acct.601810",  -1, "");
	}
	
	public static void queryDevMap() {
		CmdHelper.ctrlAction("actions.device.203122",  -1, "");
	}

	public static void bindDevice() {
		CmdHelper.ctrlAction("actions.device.binddev",  -1, "");
	}
	
	public static void queryDevLight(int mode) {
		// mode is passed as the value argument in place of -1.
		CmdHelper.ctrlAction("actions.device.203104",  mode, "");
	}
	
	public static void showUrlFull() {
		CmdHelper.ctrlAction("actions.web.urlfull",  -1, "");
	}
	
	public static void modSync(int val, IAction.Delegate call, String par) {
		CmdHelper.ctrlAction("actions.module.sync",  call, val, par);
	}
	
	/**
	 * modExpire and modBuy build the same action name; mod "x" gives "actions.module.pay_x".
	 */
	public static void modExpire(String mod, int val, IAction.Delegate call, String par) {
		CmdHelper.ctrlAction("actions.module.pay_" + mod,  call, val, par);
	}

	public static void modBuy(String mod, int val, IAction.Delegate call, String par) {
		CmdHelper.ctrlAction("actions.module.pay_" + mod,  call, val, par);
	}

}
