package com.mivenex.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.Map;
import java.util.TreeMap;

/**
 * The AMap (Gaode) engine. It draws the cars of the device list (track) in every mode; history,
 * geofence and flow drawings are the Google engine's. Device positions are GPS and are moved to
 * GCJ-02 for AMap.
 */
public class GaodeMapImp extends IMap implements AMap.OnMarkerClickListener, AMap.OnMapClickListener {
	MapView _mapview;
	AMap _amap;
	// car markers by tid; the marker title keeps the colour key its icon was drawn for
	final Map<String, Marker> _marks = new TreeMap<>();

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
		_marks.clear();
		if (_amap != null)
			_amap.clear();
	}

	static LatLng mars(double lat, double lng) {
		MapUtils.LatLng p = MapUtils.gdMars(lat, lng);
		return new LatLng(p.latitude, p.longitude);
	}

	static boolean rotate() {
		return !UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0");
	}

	@Override
	public void setMode(int mode) {
		super.setMode(mode);
		if (_amap == null)
			return;
		release();
		initTrack();
	}

	void initTrack() {
		TreeNode devs = UtilsField.devices();
		String tid = UtilsField.tid();
		LatLng focus = null;
		for (String k : devs.enumerator(-1)) {
			TreeNode item = devs.node(k);
			TreeNode lloc = item.node("lloc");
			LatLng pos = mars(lloc.getDouble("lat"), lloc.getDouble("lng"));
			String stid = item.get("tid");
			MarkerOptions mop = new MarkerOptions().position(pos).anchor(0.5f, 0.5f).snippet(stid)
					.title(UtilsField.getVeclColor(item))
					.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(_wideget, item)));
			if (rotate())
				mop.rotateAngle(lloc.getFloat("dir"));
			_marks.put(stid, _amap.addMarker(mop));
			if (stid.equals(tid) || focus == null)
				focus = pos;
		}
		if (focus != null)
			_amap.moveCamera(CameraUpdateFactory.newLatLngZoom(focus, 15));
	}

	// Moves the cars; a changed device list draws them again. The camera follows the current car.
	@Override
	public void updateLocation() {
		if (_amap == null)
			return;
		TreeNode devs = UtilsField.devices();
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
		return true;
	}

	@Override
	public void onMapClick(LatLng point) {
		if (_mapevt != null)
			_mapevt.OnMapClick(null);
	}
}
