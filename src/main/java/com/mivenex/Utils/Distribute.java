/*
 * Reads app-wide identity: the distribution name, server URLs, the app name and version, the
 * display language, and checks of the device manufacturer. getDistribute prefers the value from
 * MyApplication and, when that is empty, falls back to the manifest meta-data "app_distribute";
 * distribute() returns only the value from MyApplication.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import com.mivenex.Data.DataHelper;
import com.mivenex.core.R;

import java.util.Locale;

public class Distribute {
	public static String getDistribute() {
		String distri = MyApplication.getInstance().distribute();
		if(!distri.isEmpty()) return distri;
		
		return Utils.getMetaValue(MyApplication.getInstance(), "app_distribute");
	}

	public static String distribute() {
		return MyApplication.getInstance().distribute();
	}

	public static String getImageUrl() {
		// Both URLs use plain http with the host from Server.getDomain().
		return "http://" + Server.getDomain()+"/app";
	}

	public static String getUrl() {
		return "http://" + Server.getDomain();
	}

	public static String getAppName() {
		return getAppName(MyApplication.getInstance());
	}
	
	/**
	 * Looks up the label resource id from the package info, and returns "" when the package is not
	 * found.
	 */
	public static String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			int nameId = pm.getPackageInfo(context.getPackageName(),0).applicationInfo.labelRes;
			return context.getResources().getString(nameId);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * When the llang resource is "en", the code returns the device locale's language; otherwise it
	 * returns llang. On API 24 and later the locale comes from LocaleList, and if that throws, it
	 * is read from the resource configuration.
	 */
	public static String getLangCode(Context context) {
		String llang = context.getResources().getString(R.string.llang);
		Locale locale = null;
		try{
	        if (Build.VERSION.SDK_INT >= 24) {
	            locale = LocaleList.getDefault().get(0);//android 7.0 and above
	        } else {
	        	locale = Locale.getDefault();
	        }
		}catch(Exception e){
			if (Build.VERSION.SDK_INT >= 24) {
	            locale = context.getResources().getConfiguration().getLocales().get(0);//android 7.0 and above
	        } else {
	        	locale = context.getResources().getConfiguration().locale;
	        }
		}
		return (llang.equals("en") ) ? locale.getLanguage() : llang;
	}
	public static String getLanguage() {
		// A stored setting that is empty or "00" means no choice has been made, so the code falls
		// back to getLangCode.
		String slang = DataHelper.getcfg("config.setting.lang", "");
		if (slang.isEmpty() || slang.equals("00")){
			return getLangCode(MyApplication.getInstance());
		}
		return slang;
	}

	public static String getAppVersion() {
		PackageInfo pi = null;
		String versionName = "";
		try {
			pi = MyApplication.getInstance().getPackageManager().getPackageInfo(
					MyApplication.getInstance().getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static boolean isMeiZu() {
		// Each manufacturer check compares Build.MANUFACTURER against fixed names, ignoring case;
		// some checks accept either of two names.
		String ma = Build.MANUFACTURER;
		if ("meizu".equalsIgnoreCase(ma)) return true;
		return false;
	}
	
	public static boolean isXiaomi() {
		String ma = Build.MANUFACTURER;
		if (("xiaomi".equalsIgnoreCase(ma)) || ("redmi".equalsIgnoreCase(ma))) return true;
		return false;
	}	
	
	public static boolean isHuawei() {
		String ma = Build.MANUFACTURER;
		if (("huawei".equalsIgnoreCase(ma)) || ("honor".equalsIgnoreCase(ma))) return true;
		return false;
	}	
	
	public static boolean isOPPO() {
		String ma = Build.MANUFACTURER;
		if ("oppo".equalsIgnoreCase(ma)) return true;
		return false;
	}		
	
	public static boolean isVivo() {
		String ma = Build.MANUFACTURER;
		if ("vivo".equalsIgnoreCase(ma)) return true;
		return false;
	}		
	
	public static String getUpdateUrl(){
        	return "";
	}
}
