/*
 * Opens turn-by-turn navigation to the current device's stored location. For the google map type
 * it asks for confirmation. Otherwise it lists each installed map app from a fixed set of three in
 * an action sheet, and each item launches that app with a route URL built from converted
 * coordinates and the device name. When none is installed, it falls back straight to a generic geo
 * intent. The slot is told of success as soon as the dialog or sheet is shown, not after the user
 * picks.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.MapUtils;

public class ActionMapNavi implements IAction {

	@Override
	public int execute(TreeNode act, TreeNode fields, int slot, int vid) {
		String mode = act.get("mode");
		_slot = slot;
		if (UtilsField.getMapType().equals("google")) {
			// Both handlers go to the confirm dialog; only mapNaviHandler launches anything.
			UtilsDialog.showConfirm("lang.map.alert.navi_call", mapNaviHandler, cancelHandler);
		}
		else {
			ActionSheetDialog sdlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true);
			// n counts the sheet items added, one per installed app; for example, two installed
			// apps give n = 2.
			int n = 0;
			if (Utils.isInstallApp(ConfigActivity.topActivity(), PN_GAODE_MAP)) {
				++n;
				sdlg.addSheetItem(Lang.get("lang.usr.app.maptype_gaode"), ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
		    			@Override
		    			public void onClick(int which) {
		    				openGaoDeNavi();
		    			}
		    		});
			}
			if (Utils.isInstallApp(ConfigActivity.topActivity(), PN_BAIDU_MAP)) {
				++n;
				sdlg.addSheetItem(Lang.get("lang.usr.app.maptype_baidu"), ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
		    			@Override
		    			public void onClick(int which) {
		    				openBaiDuNavi();
		    			}
		    	});
			}
			if (Utils.isInstallApp(ConfigActivity.topActivity(), PN_TENCENT_MAP)) {
				++n;
				sdlg.addSheetItem(Lang.get("lang.usr.app.maptype_tencent"), ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
		    			@Override
		    			public void onClick(int which) {
		    				openTencentMap();
		    			}
		    	});				
			}
			
			if (n > 0) {
				sdlg.show();
			}
			else {
				// sendEmptyMessage leaves arg1 at 0, so the -1 check in mapNaviHandler passes and
				// the geo intent starts.
				mapNaviHandler.sendEmptyMessage(0);
			}
		}
    	CmdHelper.sendMessage(_slot, 0, null, true);		
		
		return 0;
	}
	protected TreeNode _cfg;
	protected int _slot;
	

	public static Handler mapNaviHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			// An arg1 of -1 is taken as a cancel, and nothing is opened.
			if (msg.arg1 == -1)
				return;
			if (UtilsField.getMapType().equals("google")) {
				
			}
		    TreeNode lloc = UtilsField.curdev().node("lloc");
		    // The stored coordinates are used raw, with no conversion. Lat 31.2 and lng 121.5 give
		    // geo:0,0?q=31.2,121.5( Location vehicle), which asks a map app to place a labelled
		    // pin there.
		    Uri gmmIntentUri = Uri.parse("geo:0,0?q="+lloc.getDouble("lat")+","+lloc.getDouble("lng")+"( Location vehicle)");		    		    		    
		    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		    mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    ConfigActivity.topActivity().startActivity(mapIntent);			
		}
    };
	/**
	 * Consumes the cancel choice and does no work, whatever arg1 holds.
	 */
	public static Handler cancelHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			if (msg.arg1 == -1)
				return;
		}
    };
	
	public static void openTencentMap() {
		// All three launchers read lat and lng from the lloc node of curdev(), which must be
		// non-null here.
		TreeNode lloc = UtilsField.curdev().node("lloc");
		double lat = lloc.getDouble("lat");
		double lng = lloc.getDouble("lng");
		// Tencent takes GCJ-02.
		double[] ll = MapUtils.transform2Mars(lat, lng);
        String url = "qqmap://map/routeplan?type=drive&policy=0&referer=" + "examplevendor" +
                "&to=" + UtilsField.getTName(UtilsField.curdev()) + "&tocoord=" + ll[0] + "," + ll[1];
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // setPackage restricts the intent to that app, which the sheet only offers after
        // isInstallApp has confirmed it.
        intent.setPackage(PN_TENCENT_MAP);
        intent.setData(Uri.parse(url));
        MainActivity._mainAct.startActivity(intent);		
	}
	public static void openBaiDuNavi() {
		TreeNode lloc = UtilsField.curdev().node("lloc");
		double lat = lloc.getDouble("lat");
		double lng = lloc.getDouble("lng");
		// This app gets its own conversion, bdMars, instead of the transform2Mars used by the
		// other two.
		double[] bdll = MapUtils.bdMars(lat, lng);
		String url = "baidumap://map/direction?mode=driving&&destination=latlng:" + bdll[0] + "," + bdll[1] + "|name:"+ UtilsField.getTName(UtilsField.curdev());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(PN_BAIDU_MAP);
		intent.setData(Uri.parse(url));
		MainActivity._mainAct.startActivity(intent);
	}
	public static void openGaoDeNavi() {
		TreeNode lloc = UtilsField.curdev().node("lloc");
		double dLat = lloc.getDouble("lat");
		double dLon = lloc.getDouble("lng");
		double[] ll = MapUtils.transform2Mars(dLat, dLon);
		String url = "amapuri://route/plan?sourceApplication=exampleapp&dlat=" + ll[0] + "&dlon=" + ll[1]
                + "&dname=" + UtilsField.getTName(UtilsField.curdev()) + "&dev=0&t=0";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(PN_GAODE_MAP);
		intent.setData(Uri.parse(url));
		MainActivity._mainAct.startActivity(intent);
	}
	/**
	 * These package names serve both for the install checks and as the intent targets.
	 */
	private static final String PN_GAODE_MAP = "com.autonavi.minimap";
	private static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
	private static final String PN_TENCENT_MAP = "com.tencent.map";
	@Override
	public void finish(TreeNode act, TreeNode fields) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}

}
