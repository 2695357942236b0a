package com.mivenex.map;

import java.util.TreeMap;

/**
 * The map engines by name ("google", "gaode") and coordinate helpers. Positions are stored as
 * GPS (WGS-84); maps in China use GCJ-02 ("Mars"), Baidu uses BD-09.
 */
public class MapUtils {
	public interface mapCreator {
		IMap newObject();
	}

	public static class LatLng {
		public double latitude, longitude;

		public LatLng(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	/**
	 * Shared across threads; every access holds its lock.
	 */
	static final TreeMap<String, mapCreator> _maps = new TreeMap<>();

	// A later registration under the same name replaces the earlier one.
	public static void regMap(String name, mapCreator creator) {
		synchronized (_maps) {
			_maps.put(name, creator);
		}
	}

	// A new engine of that name, null when none is registered.
	public static IMap newMap(String name) {
		mapCreator c;
		synchronized (_maps) {
			c = _maps.get(name);
		}
		// The creator runs outside the lock, so a slow engine constructor never blocks
		// registration.
		return c == null ? null : c.newObject();
	}

	/**
	 * Mean earth radius in metres.
	 */
	static final double EARTH_R = 6371000.0;

	// Great-circle distance in metres (haversine).
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double dlat = Math.toRadians(lat2 - lat1);
		double dlng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
		// The atan2 form stays accurate for both very close and nearly antipodal points. One
		// degree of latitude comes to about 111195 m.
		return 2 * EARTH_R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// GCJ-02 offset (Krasovsky 1940 ellipsoid); applies inside China only.
	static final double A = 6378245.0;
	static final double EE = 0.00669342162296594323;

	static boolean outOfChina(double lat, double lng) {
		// A rough bounding box, not the border, so points in neighbouring countries inside the box
		// are shifted too.
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	static double transformLat(double x, double y) {
		double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return r;
	}

	static double transformLng(double x, double y) {
		double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return r;
	}

	// WGS-84 to GCJ-02: {lat, lng}.
	public static double[] transform2Mars(double lat, double lng) {
		// Outside the box the position comes back unchanged.
		if (outOfChina(lat, lng))
			return new double[]{lat, lng};
		// Both offsets are computed relative to 105E, 35N.
		double dlat = transformLat(lng - 105.0, lat - 35.0);
		double dlng = transformLng(lng - 105.0, lat - 35.0);
		double rad = lat / 180.0 * Math.PI;
		double magic = Math.sin(rad);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Converts the offsets to degrees: latitude by the meridian radius of curvature, longitude
		// by the parallel's radius.
		dlat = (dlat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dlng = (dlng * 180.0) / (A / sqrtMagic * Math.cos(rad) * Math.PI);
		return new double[]{lat + dlat, lng + dlng};
	}

	static final double X_PI = Math.PI * 3000.0 / 180.0;

	// WGS-84 to Baidu's BD-09 (through GCJ-02): {lat, lng}, what Baidu's navigation takes.
	public static double[] bdMars(double lat, double lng) {
		double[] gcj = transform2Mars(lat, lng);
		// x is longitude and y latitude here.
		double x = gcj[1], y = gcj[0];
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		// Returns {lat, lng}: the sine term is latitude, the cosine term longitude.
		return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
	}

	// WGS-84 to GCJ-02 for Gaode (AMap).
	public static LatLng gdMars(double lat, double lng) {
		double[] ll = transform2Mars(lat, lng);
		return new LatLng(ll[0], ll[1]);
	}
}
