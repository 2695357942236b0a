package com.mivenex.Utils;

import android.content.Context;
import android.os.PowerManager;

/** Whether Android's battery optimisation still applies to this app. */
public class PowerSaver {
	public static boolean isBatteryOptimizations() {
		Context ctx = MyApplication.getInstance();
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// No PowerManager gives false. True means the app is not exempt.
		return pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
	}
}
