package com.mivenex.Utils;

import android.provider.Settings;

import java.util.UUID;

/** Phone identifiers: a per-install id kept in the database, and keys derived from it. */
public class UtilsUUID {
	static String _ssn;

	public static synchronized String getClientSSN() {
		// Cached after the first read. It is made once and stored, so it stays the same across
		// restarts while the database keeps it.
		if (_ssn == null) {
			_ssn = DbUtil.getInstance().getString("sys.client.ssn");
			if (_ssn.isEmpty()) {
				// 32 upper-case hex digits.
				_ssn = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				DbUtil.getInstance().setString("sys.client.ssn", _ssn);
			}
		}
		return _ssn;
	}

	// The DES key of the saved files, from the Android id (8 bytes or more).
	public static String getClientPaswd() {
		String id = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		return Password.encode("mivenex" + id).substring(0, 16);
	}

	// A MAC-like id of this phone for the BLE key: 6 bytes of the client SSN.
	public static String getClientBtMac() {
		// A generated SSN has 32 characters, so there are enough for the 12-character cut.
		return getClientSSN().substring(0, 12);
	}
}
