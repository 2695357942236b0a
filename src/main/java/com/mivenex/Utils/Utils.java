package com.mivenex.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Small helpers: number parsing that reads bad text as 0, meta-data, installed apps. */
public class Utils {
	public static boolean canWrite() {
		return MyApplication.getInstance().getFilesDir() != null;
	}

	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get(key) != null)
				return String.valueOf(ai.metaData.get(key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty when the key is missing, its value is null, or the lookup throws.
		return "";
	}

	public static int getInt(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			// Text such as "12.7" fails integer parsing, so it is read as a float and cut toward
			// zero, giving 12.
			return (int) getFloat(v);
		}
	}

	public static float getFloat(String v) {
		try {
			return Float.parseFloat(v.trim());
		} catch (Exception e) {
			// Null, empty or non-numeric text all read as 0.
			return 0;
		}
	}

	public static boolean isInstallApp(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
