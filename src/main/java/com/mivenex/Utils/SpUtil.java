package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared preferences: the fallback copy of the saved config and the BLE AES key (hex). */
public class SpUtil {
	private static SpUtil _instance;
	private final SharedPreferences _sp;

	private SpUtil(Context context) {
		// MODE_PRIVATE: readable only by this app.
		_sp = context.getSharedPreferences("sp_cfg", Context.MODE_PRIVATE);
	}

	public static synchronized SpUtil getInstance() {
		// Created on first use. synchronized keeps it to one instance.
		if (_instance == null)
			_instance = new SpUtil(MyApplication.getInstance());
		return _instance;
	}

	public String getConfig() {
		return _sp.getString("config", "");
	}

	public void setConfig(String v) {
		// apply() changes memory at once and writes to disk in the background.
		_sp.edit().putString("config", v).apply();
	}

	public String getBtKey() {
		return _sp.getString("btkey", "");
	}

	public void setBtKey(String v) {
		_sp.edit().putString("btkey", v).apply();
	}
}
