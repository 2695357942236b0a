package com.mivenex.ble;

/**
 * Distance to the key from its signal strength (log-distance model: -59 dBm at 1 m, path loss
 * exponent 2).
 */
public class UtilsIBeacon {
	static final int TX_POWER = -59;
	static final double PATH_LOSS = 2.0;
	int _rssi;		// 0 until a reading arrives

	public UtilsIBeacon() {
	}

	public void onRssi(int rssi) {
		_rssi = rssi;
	}

	// Whole metres, 0..255; 255 (far) when there is no reading.
	public int getDis() {
		if (_rssi >= 0)
			return 255;
		// -59 dBm gives 1 m, -79 gives 10^(20/20) = 10 m, and -108 gives about 282 m, capped at
		// 255.
		double d = Math.pow(10, (TX_POWER - _rssi) / (10 * PATH_LOSS));
		return (int) Math.min(255, Math.round(d));
	}
}
