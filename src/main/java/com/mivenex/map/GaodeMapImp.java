package com.mivenex.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The AMap (Gaode) engine; it draws each mode as the Google engine does: the cars (track), the
 * history path and its moving car, the geofence following the map centre, the trip. Positions
 * are kept in GPS and moved to GCJ-02 for AMap.
 */
public class GaodeMapImp extends IMap implements AMap.OnMarkerClickListener, AMap.OnMapClickListener,
		AMap.OnCameraChangeListener {
	MapView _mapview;
	AMap _amap;
	// car markers by tid; the marker title keeps the colour key its icon was drawn for
	final Map<String, Marker> _marks = new TreeMap<>();
	Marker _hmark;	// the history's moving car
	MapUtils.LatLng _center;	// the geofence's centre (GPS)
	Circle _circle;
	Polyline _cross, _cross2;
	LatLng _flow;	// the trip's last point
	String _flowAt;	// and its position as reported
	Polyline _phoneLine;	// the phone to the car

	@Override
	protected View newView(Context context) {
		return new MapView(context);
	}

	@Override
	public void init(TreeNode widget, View mapview) {
		super.init(widget, mapview);
		_mapview = (MapView) mapview;
	}

	@Override
	public View getMap() {
		return _mapview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (_mapview == null)
			return;
		_mapview.onCreate(savedInstanceState);
		_amap = _mapview.getMap();
		_amap.setOnMarkerClickListener(this);
		_amap.setOnMapClickListener(this);
		_amap.setOnCameraChangeListener(this);
		// The mode is drawn here, now that the map exists; before onCreate, setMode only records
		// the mode.
		setMode(_curMode);
	}

	@Override
	public void onResume() {
		if (_mapview != null)
			_mapview.onResume();
	}

	@Override
	public void onPause() {
		if (_mapview != null)
			_mapview.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (_mapview != null)
			_mapview.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		if (_mapview != null)
			_mapview.onDestroy();
	}

	@Override
	public void release() {
		// The references go before clear() removes every overlay, so no later update touches a
		// removed one.
		_marks.clear();
		_hmark = null;
		_circle = null;
		_phoneLine = null;
		if (_amap != null)
			_amap.clear();
	}

	/**
	 * A GPS point moved to GCJ-02 for AMap.
	 */
	static LatLng mars(double lat, double lng) {
		MapUtils.LatLng p = MapUtils.gdMars(lat, lng);
		return new LatLng(p.latitude, p.longitude);
	}

	// GCJ-02 back to GPS: the GPS point whose shift lands on p, a few steps from p itself.
	static MapUtils.LatLng gps(LatLng p) {
		MapUtils.LatLng g = new MapUtils.LatLng(p.latitude, p.longitude);
		// Each step moves g by what is still missing, p - shift(g). The shift changes slowly, so
		// four steps from p come close.
		for (int i = 0; i < 4; i++) {
			MapUtils.LatLng m = MapUtils.gdMars(g.latitude, g.longitude);
			g = new MapUtils.LatLng(g.latitude + p.latitude - m.latitude, g.longitude + p.longitude - m.longitude);
		}
		return g;
	}

	static boolean rotate() {
		// Rotation is on unless the config is "0"; an empty value counts as on.
		return !UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0");
	}

	@Override
	public void setMode(int mode) {
		super.setMode(mode);
		if (_amap == null)
			return;
		// Every mode starts from an empty map.
		release();
		if (mode == 1)
			initTrack();
		else if (mode == 2)
			initHistory();
		else if (mode == 5)
			initGeoFence();
		else if (mode == 6)
			initFlow();
	}

	// A car's marker at its position, kept by tid.
	Marker addCar(TreeNode item) {
		TreeNode lloc = item.node("lloc");
		MarkerOptions mop = new MarkerOptions().position(mars(lloc.getDouble("lat"), lloc.getDouble("lng")))
				.anchor(0.5f, 0.5f).snippet(item.get("tid")).title(UtilsField.getVeclColor(item))
				.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(_wideget, item)));
		if (rotate())
			mop.rotateAngle(lloc.getFloat("dir"));
		Marker car = _amap.addMarker(mop);
		_marks.put(item.get("tid"), car);
		return car;
	}

	void initTrack() {
		TreeNode devs = UtilsField.devices();
		String tid = UtilsField.tid();
		LatLng focus = null;
		for (String k : devs.enumerator(-1)) {
			TreeNode item = devs.node(k);
			LatLng pos = addCar(item).getPosition();
			// The camera goes to the current device, else to the first device.
			if (item.get("tid").equals(tid) || focus == null)
				focus = pos;
		}
		if (focus != null)
			_amap.moveCamera(CameraUpdateFactory.newLatLngZoom(focus, 15));
	}

	// The path (10000 points at most) as a line, the start's flag and the car on it.
	void initHistory() {
		TreeNode path = UtilsMapPath.path();
		// With fewer than 2 points there is no line and no car.
		if (path.size() < 2)
			return;
		String vcolor = UtilsApp.gsAppCfg().get("widget.map.config.trip.color");
		PolylineOptions line = new PolylineOptions().width(10)
				.color(vcolor.isEmpty() ? Color.rgb(0xff, 0x22, 0x00) : DensityUtil.getRgb(vcolor));
		TreeNode begin = null;
		int n = 0;
		for (String k : path.enumerator(-1)) {
			// The loop stops once 10000 points are added.
			if (n++ == 10000)
				break;
			TreeNode item = path.node(k);
			begin = begin != null ? begin : item;
			// "t" and "g" are a point's latitude and longitude.
			line.add(mars(item.getDouble("t"), item.getDouble("g")));
		}
		_amap.addPolyline(line);
		LatLng pos = mars(begin.getDouble("t"), begin.getDouble("g"));
		_amap.addMarker(new MarkerOptions().position(pos)
				.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip(_wideget, "begin"))));
		MarkerOptions mop = new MarkerOptions().position(pos)
				.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapHistory(_wideget)));
		if (rotate())
			mop.anchor(0.5f, 0.5f).rotateAngle(begin.getFloat("d"));
		_hmark = _amap.addMarker(mop);
		_amap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 13));
	}

	// The car steps to the path's next point; the camera follows unless the history is fixed.
	@Override
	public void onPlay() {
		if (_amap == null)
			return;
		UtilsMapPath.next();
		LatLng pos = mars(UtilsMapPath.lat(), UtilsMapPath.lng());
		if (_hmark != null) {
			if (rotate())
				_hmark.setRotateAngle((float) UtilsMapPath.rotate());
			_hmark.setPosition(pos);
			if (UtilsMapPath.fixed() == 0)
				_amap.moveCamera(CameraUpdateFactory.changeLatLng(pos));
		}
	}

	// The current car; the camera goes to it, and the fence is then drawn around the map centre.
	void initGeoFence() {
		TreeNode dev = UtilsField.curdev();
		if (dev != null)
			_amap.moveCamera(CameraUpdateFactory.changeLatLng(addCar(dev).getPosition()));
	}

	/**
	 * Draws the fence: a circle of gsSwap geo.circle.radius metres and a cross on its centre, which
	 * is written back to gsSwap geo.circle.lat/lng. Mode 2 takes the centre from gsSwap; mode 0 (or
	 * no centre yet) from gsSwap when set, else the car; mode 1 keeps it (the map centre). After a
	 * reset (geo.circle.reset 1) the camera is zoomed to the radius, once.
	 */
	@Override
	public void onGeoFence(int mode) {
		if (_amap == null)
			return;
		TreeNode swap = UtilsApp.gsSwap();
		TreeNode dev = UtilsField.curdev();
		float clat = swap.getFloat("geo.circle.lat"), clng = swap.getFloat("geo.circle.lng");
		// A stored centre counts only with |lat| > 1 and |lng| > 2, so 0,0 means no centre. Mode 2
		// always takes it.
		if (mode == 2 || ((mode == 0 || _center == null) && Math.abs(clat) > 1 && Math.abs(clng) > 2))
			_center = new MapUtils.LatLng(clat, clng);
		else if ((mode == 0 || _center == null) && dev != null)
			_center = new MapUtils.LatLng(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
		if (_center == null)
			return;
		LatLng c = mars(_center.latitude, _center.longitude);
		double radius = swap.getDouble("geo.circle.radius");
		if (swap.get("geo.circle.reset").equals("1")) {
			// The flag is cleared before the camera move, so the zoom happens only once.
			swap.set("geo.circle.reset", "0");
			// A radius of 50000 m gives zoom 8, 20000 m gives 9, 5000 m gives 11.
			_amap.moveCamera(CameraUpdateFactory.newLatLngZoom(c, radius > 30000 ? 8 : radius > 12000 ? 9 : 11));
		}
		// Six decimals of a degree, about 0.1 m.
		swap.set("geo.circle.lat", String.format("%.6f", _center.latitude));
		swap.set("geo.circle.lng", String.format("%.6f", _center.longitude));

		// the cross's arms: 5% to 95% of the screen's width across its middle, and as high
		Projection proj = _amap.getProjection();
		int w = ConfigActivity._width, h = ConfigActivity.appheight();
		LatLng l = proj.fromScreenLocation(new Point((int) (w * 0.05), h / 2));
		LatLng r = proj.fromScreenLocation(new Point((int) (w * 0.95), h / 2));
		// The vertical arm is 0.45 of the width above and below the middle, as long as the
		// horizontal arm.
		LatLng t = proj.fromScreenLocation(new Point(w / 2, (int) (h * 0.5 - w * 0.45)));
		LatLng b = proj.fromScreenLocation(new Point(w / 2, (int) (h * 0.5 + w * 0.45)));
		TreeNode cfg = UtilsApp.gsAppCfg();
		int scross = DensityUtil.dip2px(_mapview.getContext(), cfg.getInt("widget.map.config.geofence.cross.width"));
		int color = DensityUtil.getArgb(cfg.get("widget.map.config.geofence.cross.color"));
		// A circle means an earlier fence from this mode, which is removed first; release() leaves
		// none behind.
		if (_circle != null) {
			_cross.remove();
			_cross2.remove();
			_circle.remove();
		}
		// The horizontal arm keeps the centre's latitude and takes its ends' longitudes from the
		// screen edges.
		_cross = _amap.addPolyline(new PolylineOptions().add(new LatLng(c.latitude, l.longitude)).add(c)
				.add(new LatLng(c.latitude, r.longitude)).width(scross).color(color));
		_cross2 = _amap.addPolyline(new PolylineOptions().add(t).add(b).width(scross).color(color));
		_circle = _amap.addCircle(new CircleOptions().center(c).radius(radius)
				.fillColor(DensityUtil.getArgb(cfg.get("widget.map.config.geofence.circle.fill.color")))
				.strokeColor(DensityUtil.getArgb(cfg.get("widget.map.config.geofence.circle.stroke.color")))
				.strokeWidth(DensityUtil.dip2px(_mapview.getContext(), cfg.getInt("widget.map.config.geofence.circle.width"))));
	}

	// In geofence mode the fence follows the map's centre.
	@Override
	public void onCameraChange(CameraPosition position) {
		if (_curMode == 5) {
			// The camera target is turned back to GPS because _center is kept in GPS; mode 1 then
			// keeps it.
			_center = gps(position.target);
			onGeoFence(1);
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		onCameraChange(position);
	}

	// The trip: the start's flag, the car over it, a line from the phone to the car. The phone's
	// position is located once; it gives the car's distance (lloc.pcdis, km).
	void initFlow() {
		TreeNode dev = UtilsField.curdev();
		if (dev == null)
			return;
		// The position as text; updateFlow compares it to skip a position that has not changed.
		_flowAt = dev.get("lloc.lat") + "," + dev.get("lloc.lng");
		_flow = mars(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
		_amap.addMarker(new MarkerOptions().position(_flow)
				.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip(_wideget, "begin"))));
		addCar(dev);
		_phoneLine = _amap.addPolyline(new PolylineOptions().width(10).color(Color.rgb(0xff, 0x22, 0x00))
				.add(mars(_plat, _plng)).add(_flow));
		_amap.moveCamera(CameraUpdateFactory.newLatLngZoom(_flow, 13));

		AMapLocationClient client = new AMapLocationClient(_mapview.getContext());
		client.setLocationOption(new AMapLocationClientOption().setOnceLocation(true).setNeedAddress(false));
		client.setLocationListener(loc -> {
			// A fix near 0,0 is treated as no fix.
			if (Math.abs(loc.getLatitude()) < 0.001 && Math.abs(loc.getLongitude()) < 0.001)
				return;
			_plat = loc.getLatitude();
			_plng = loc.getLongitude();
			TreeNode cur = UtilsField.curdev();
			if (cur != null)
				cur.set("lloc.pcdis", String.format("%.2f", MapUtils.getDistance(cur.getDouble("lloc.lat"),
						cur.getDouble("lloc.lng"), _plat, _plng) / 1000.0));
			if (_phoneLine != null)
				_phoneLine.setPoints(Arrays.asList(mars(_plat, _plng), _flow));
		});
		client.startLocation();
	}

	// A new position of the car: the trail grows by a segment, the car and the phone's line follow,
	// its address is looked up and the camera goes with it.
	@Override
	public void updateFlow() {
		TreeNode dev = UtilsField.curdev();
		Marker car = dev == null ? null : _marks.get(dev.get("tid"));
		// Nothing happens when the car has no marker or its position text has not changed.
		if (_amap == null || car == null || _flowAt.equals(dev.get("lloc.lat") + "," + dev.get("lloc.lng")))
			return;
		_flowAt = dev.get("lloc.lat") + "," + dev.get("lloc.lng");
		LatLng end = mars(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
		// Each new position adds one segment from the last point, so the trail grows.
		_amap.addPolyline(new PolylineOptions().width(10).color(Color.rgb(0xff, 0x22, 0x00)).add(_flow).add(end));
		_flow = end;
		if (rotate())
			car.setRotateAngle(dev.getFloat("lloc.dir"));
		car.setPosition(end);
		_phoneLine.setPoints(Arrays.asList(mars(_plat, _plng), end));
		getLocalAddress(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
		_amap.moveCamera(CameraUpdateFactory.changeLatLng(end));
	}

	void getLocalAddress(double lat, double lng) {
		try {
			// A failed lookup, such as no geocoder service, is logged, and no address is reported.
			List<Address> found = new Geocoder(_mapview.getContext()).getFromLocation(lat, lng, 1);
			if (found != null && !found.isEmpty() && _mapevt != null) {
				TreeNode item = new TreeNode();
				item.set("addr", found.get(0).getAddressLine(0));
				item.set("city", found.get(0).getLocality() + found.get(0).getSubLocality());
				item.set("province", found.get(0).getAdminArea());
				_mapevt.OnGetAddress(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Moves the cars; a changed device list draws them again. The camera follows the current car.
	@Override
	public void updateLocation() {
		if (_amap == null)
			return;
		TreeNode devs = UtilsField.devices();
		// A different device count means a full redraw of the mode.
		if (devs.size() != _marks.size()) {
			setMode(_curMode);
			return;
		}
		for (String k : devs.enumerator(-1)) {
			TreeNode item = devs.node(k);
			Marker car = _marks.get(item.get("tid"));
			if (car == null) {
				setMode(_curMode);
				return;
			}
			TreeNode lloc = item.node("lloc");
			// A car reporting near 0,0 keeps its marker where it was.
			if (Math.abs(lloc.getDouble("lat")) < 0.001 && Math.abs(lloc.getDouble("lng")) < 0.001)
				continue;
			car.setPosition(mars(lloc.getDouble("lat"), lloc.getDouble("lng")));
			if (rotate())
				car.setRotateAngle(lloc.getFloat("dir"));
			if (!car.getTitle().equals(UtilsField.getVeclColor(item)))
				car.setIcon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(_wideget, item)));
		}
		onCar();
	}

	// A GPS point: the map shows a marker there, alone, and centres on it.
	@Override
	public void setLocation(double lat, double lng) {
		if (_amap == null)
			return;
		// This clears everything, the cars too.
		release();
		LatLng pos = mars(lat, lng);
		_amap.addMarker(new MarkerOptions().position(pos).anchor(0.5f, 0.5f));
		_amap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
	}

	@Override
	public void onCar() {
		Marker car = _marks.get(UtilsField.tid());
		if (_amap != null && car != null)
			_amap.moveCamera(CameraUpdateFactory.changeLatLng(car.getPosition()));
	}

	@Override
	public void setSatellite(boolean satellite) {
		if (_amap != null)
			_amap.setMapType(satellite ? AMap.MAP_TYPE_SATELLITE : AMap.MAP_TYPE_NORMAL);
	}

	@Override
	public void setTraffic(boolean traffic) {
		if (_amap != null)
			_amap.setTrafficEnabled(traffic);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (_mapevt != null && marker.getSnippet() != null) {
			TreeNode node = new TreeNode();
			node.set("tid", marker.getSnippet());
			_mapevt.OnMarkClick(node);
		}
		// Returning true takes the click, so AMap does not do its own marker handling.
		return true;
	}

	@Override
	public void onMapClick(LatLng point) {
		// A map click is reported with no node.
		if (_mapevt != null)
			_mapevt.OnMapClick(null);
	}
}
