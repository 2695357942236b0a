/*
 * Measures display geometry for layout code: the real screen height, the status bar height, the
 * navigation bar height, and whether a navigation bar exists and is currently shown. Whether a bar
 * exists comes from a framework resource, which a system property read through reflection can
 * override. Whether it is shown then reads a Settings.Global key chosen per brand by
 * getDeviceInfo. getNavHeight chains these checks so it yields 0 for a hidden bar, while
 * getNavigationBarHeight does not check visibility.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.mivenex.Controller.ConfigActivity;

import java.lang.reflect.Method;

public class ScreenUtil{

	// 屏幕方向
	private static final int LANDSCAPE = 1;
	private static final int PORTRAIT = 0;

	// 用于保存屏幕尺寸，垂直保存在索引[0]的位置
	private static volatile Point[] mRealSizes = new Point[2];
	public static int getScreenRealHeight(Context context) {
		// Display.getRealSize exists only from API 17, so older devices use the DisplayMetrics
		// height instead.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return getScreenHeight(context);
		} else {
			// The size is measured once, and later calls return the cached y even after rotation,
			// so the value reflects the orientation at the first call.
			if (mRealSizes[PORTRAIT] == null) {
				WindowManager windowManager;
				if (context != null) {
					windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				} else {
					windowManager = (WindowManager) ConfigActivity._mainAct.getSystemService(Context.WINDOW_SERVICE);
				}
				// Without a window manager the fallback returns 0 for a null context, and nothing
				// is cached, so the next call tries again.
				if(windowManager == null) return getScreenHeight(context);
				Display display = windowManager.getDefaultDisplay();
				Point screenSize = new Point();

				display.getRealSize(screenSize);
				mRealSizes[PORTRAIT] = screenSize;
			}
			return mRealSizes[PORTRAIT].y;
		}
	}

	public static int getScreenHeight(Context context) {
		int height=0;
		if(context != null) {
			Resources resources = context.getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();
			height = dm.heightPixels;
		}
		return height;
	}

	/**
	 * 检查设备是否存在虚拟按键栏
	 * @param context
	 * @return
	 */
	private static boolean checkDeviceHasNavigationBar(Context context) {
		boolean hasNavigationBar = false;
		Resources rs = context.getResources();
		int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			hasNavigationBar = rs.getBoolean(id);
		}
		try {
			Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method m = systemPropertiesClass.getMethod("get", String.class);
			// The property overrides the resource: "1" forces no bar and "0" forces one. Any other
			// value, or a reflection failure, keeps the resource result.
			String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
			if ("1".equals(navBarOverride)) {
				hasNavigationBar = false;
			} else if ("0".equals(navBarOverride)) {
				hasNavigationBar = true;
			}
		} catch (Exception e) {

		}
		return hasNavigationBar;

	}

	/**
	 * 判断虚拟导航键是否打开
	 * @param context
	 * @return
	 */
	public static boolean isNavigationBarShowing(Context context) {

		boolean show = false;
		if(ScreenUtil.checkDeviceHasNavigationBar(context) && android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
			String deviceInfo = getDeviceInfo();
			// The key defaults to 0 when absent, and 0 counts as showing, so an unset key gives
			// true and a stored 1 gives false.
			show = Settings.Global.getInt(context.getContentResolver(), deviceInfo, 0) == 0;
		}
		return show;
	}

	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		Resources resources = context.getApplicationContext().getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = context.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	public static boolean showFullScreen() {
		return true;
	}
	/**
	 * Build.BRAND is compared case-insensitively. An empty brand and every unlisted brand share
	 * the default key.
	 */
	public static String getDeviceInfo() {
		String brand = Build.BRAND;
		if(TextUtils.isEmpty(brand))
			return "navigationbar_is_min";
		if (brand.equalsIgnoreCase("HUAWEI")) {
			return "navigationbar_is_min";
		} else if (brand.equalsIgnoreCase("XIAOMI")) {
			return "force_fsg_nav_bar";
		} else if (brand.equalsIgnoreCase("VIVO")) {
			return "navigation_gesture_on";
		} else if (brand.equalsIgnoreCase("OPPO")) {
			return "navigation_gesture_on";
		} else {
			return "navigationbar_is_min";
		}
	}

	/**
	 * 获取正在显示的虚拟按键高度
	 * @param context
	 * @return
	 */
	public static int getNavHeight(Context context) {
		int result = 0;
		Resources resources = context.getResources();
		// 获取 虚拟按键的高度
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		// The dimension lookup happens first, so the settings query is skipped when the resource
		// is missing.
		if (id > 0 && isNavigationBarShowing(context)) {
			result = resources.getDimensionPixelSize(id);
		}
		return result;
	}

	/**
	 * 获取虚拟按键的高度，默认为0
	 *
	 * @param context
	 * @return  虚拟按键高度，未找到时返回0
	 */
	public static int getNavigationBarHeight(Context context) {
		int navHeight = 0;
		Resources resources = context.getResources();
		// The framework dimension is returned even when the bar is hidden, and 0 is returned when
		// the dimension is undefined.
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (id > 0) {
			navHeight = context.getResources().getDimensionPixelSize(id);
		}
		return navHeight;
	}

}
