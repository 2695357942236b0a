package com.mivenex.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The kind of network the phone is on. */
public class NetworkUtil {
	public enum NetworkType {
		NETWORK_WIFI, NETWORK_MOBILE, NETWORK_ETHERNET, NETWORK_UNKNOWN, NETWORK_NO
	}

	public interface NetStateChangeObserver {
		void onNetDisconnected();

		void onNetConnected(NetworkType networkType);
	}

	public static NetworkType getNetworkType(Context context) {
		// A null context is UNKNOWN, not NO.
		if (context == null)
			return NetworkType.NETWORK_UNKNOWN;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts as NO.
		if (info == null || !info.isConnected())
			return NetworkType.NETWORK_NO;
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return NetworkType.NETWORK_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return NetworkType.NETWORK_MOBILE;
			case ConnectivityManager.TYPE_ETHERNET:
				return NetworkType.NETWORK_ETHERNET;
			default:
				// Any other transport type is UNKNOWN.
				return NetworkType.NETWORK_UNKNOWN;
		}
	}
}
