/*
 * Requests one high-accuracy location fix with address from the AMap SDK and lets the action chain
 * go on at once. When the fix arrives, the listener stores it in the current device's lloc node,
 * copies latitude, longitude and address into the shared locale node, and starts the 303591 device
 * action. The client and listener are static, so all instances share one client and each call
 * restarts it.
 */
package com.mivenex.Cmd;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

//实时定位查询
public class ActionLocaleUpdate implements IAction, IAction.Delegate {
	TreeNode _cfg;
	int _slot;
	int _vid;
	/**
	 * Starts a one-shot location fix and goes on with the chain; the fix arrives later through
	 * mLocationListener.
	 */
	public int execute(TreeNode act, TreeNode param, int slot, int vid) {
		_cfg = act;
		_slot = slot;
		_vid = vid;
		
		// The client is created once, on the first call, with the application context; the
		// listener is attached only here.
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(MyApplication.getInstance());
			mLocationClient.setLocationListener(mLocationListener);
		}

		if (null != mLocationClient) {
			// The client is stopped before new options are set, so the single-fix option applies
			// to a fresh start.
			mLocationClient.stopLocation();
			//设置定位参数
			AMapLocationClientOption option = new AMapLocationClientOption();
			//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置只定位一次
			option.setOnceLocation(true);
			//返回地址信息
			option.setNeedAddress(true);
			//给定位客户端对象设置定位参数
			mLocationClient.setLocationOption(option);
			//启动定位
			mLocationClient.startLocation();			
		}
		// Success is reported here, before the fix arrives, so later chain steps cannot rely on
		// lloc being updated.
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}
	
	public static AMapLocationClient mLocationClient = null;
	public static AMapLocationListener mLocationListener = new AMapLocationListener() {		

		@Override
		public void onLocationChanged(AMapLocation aLocation) {
							
			double lat = aLocation.getLatitude();
			double lng = aLocation.getLongitude();
			String addr = aLocation.getAddress();
			
			TreeNode dev = UtilsField.curdev();
			// Without a current device the fix is dropped and no 303591 action is started.
			if (dev != null) {
				TreeNode lloc = dev.node("lloc");
				lloc.set("lat", ""+lat);
				lloc.set("lng", ""+lng);
				lloc.set("addr", addr);
				// sdt and tdt hold whole seconds from milliseconds by integer division; for
				// example, 123456 ms becomes 123.
				lloc.set("sdt", ""+System.currentTimeMillis()/1000);
				lloc.set("tdt", ""+System.currentTimeMillis()/1000);
				// 303591 sends the fix (lat, lng, addr) as its body.
				TreeNode fix = UtilsApp.gsTrans().node("locale");
				fix.set("lat", lloc.get("lat"));
				fix.set("lng", lloc.get("lng"));
				fix.set("addr", lloc.get("addr"));
				CmdHelper.ctrlAction("actions.device.303591", -1, "locale");
			}
		}
	};

	@Override
	public void beginExecute(int status, TreeNode param) {
	}

	@Override
	public void finishExecute(int status, TreeNode param) {
	}

	@Override
	public void exceptinExecute(int status, TreeNode param) {
	}

	@Override
	public void endExecute(int status, TreeNode param) {
	}

	@Override
	public void finish(TreeNode param, TreeNode result) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
	
	static long _lastqry = 0;
	static boolean _first = true;
}
