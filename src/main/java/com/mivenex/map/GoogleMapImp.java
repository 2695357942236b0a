/*
 * Drives a Google Maps view for vehicle tracking through the IMap interface, with four modes: live
 * markers for all devices (mode 1), playback of a recorded path (2), a movable geofence circle
 * with crosshair (5), and following one device with a line from the phone (6). init hands over the
 * MapView and requests the map asynchronously, and onMapReady stores the GoogleMap, registers this
 * object as its listener and calls initMode. initMode then dispatches on _curMode. Until the map
 * is ready, most methods return early. mMarks and mTexts keep markers by device tid so later
 * updates move them instead of adding new ones, and clear() wipes the map and mMarks before each
 * mode is drawn. The host must forward onCreate, onResume, onPause and onSaveInstanceState, as
 * MapView requires.
 */
package com.mivenex.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.PermissionUtils;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance is registered in onMapReady as the map's marker-click, map-click, camera and
 * my-location listener, so every map callback lands on the same shared fields.
 */
public class GoogleMapImp extends IMap implements LocationListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener,
		GoogleMap.OnCameraMoveListener, GoogleApiClient.ConnectionCallbacks, GoogleMap.OnMyLocationChangeListener
{

	private static final String TAG = "GoogleMapImp";
	/**
	 * Same view as _mapview; used only for its Context and Resources when building geocoders,
	 * GoogleApiClient and label bitmaps.
	 */
	View _layout;
	GoogleMap _gmap;
	MapView _mapview = null;
	private GoogleApiClient mGoogleApiClient;
	private GoogleSignInClient mSignInClient;
	boolean _lphone = false;
	/**
	 * Car markers keyed by device tid; flow mode also stores its markers under "begin" and "dev".
	 * clear() empties this map.
	 */
	private Map<String, Marker> mMarks = new TreeMap<String, Marker>();
	/**
	 * Label markers keyed by tid, filled together with mMarks in initTrack; clear() does not empty
	 * it, so entries are replaced by tid on the next initTrack.
	 */
	private Map<String, Marker> mTexts = new TreeMap<String, Marker>();
	private Marker _hmark;// 历史指针
	private int _hcount;// 历史数量
	private int _maxspd;// 最大速度
	private Geocoder geocoderSearch;
	private Marker _curMark;
	FusedLocationProviderClient fusedLocationClient;
	private static final int TITLE_MARGIN = 3;
	/**
	 * Text size used when measuring the tid in initTrack.
	 */
	private static final int FONT_SIZE = 25;

	/**
	 * Keeps the widget config node used by AssetsUtil for icons. getMapAsync later calls
	 * onMapReady on this object, and _gmap is reset to null so map calls no-op until then.
	 */
	public void init(TreeNode treeNode, View mapview) {
		_wideget = treeNode;
		_mapview = (MapView)mapview;
		_layout = _mapview;
		_gmap = null;
		try {
			_mapview.getMapAsync(this);
    	}
    	catch (ClassCastException e) {
    	    e.printStackTrace();
    	}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        if (_mapview != null) {
			_mapview.onCreate(savedInstanceState);

			mGoogleApiClient = new GoogleApiClient.Builder(_layout.getContext())
					.addConnectionCallbacks(this)
					.addApi(LocationServices.API)
					.build();
			mGoogleApiClient.connect();

			fusedLocationClient = LocationServices.getFusedLocationProviderClient(MyApplication.getInstance());
        } 
    }

	@Override
	public void release() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (_mapview != null) {
			_mapview.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (_mapview != null) {
			_mapview.onPause();
		}
	}

	@Override
    public void onResume() {
	    if (_mapview != null) {
			_mapview.onResume();
		}
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public View getMap() {
		return _mapview;
	}

	/**
	 * Applies the stored mode once both view and map exist, using the same dispatch as setMode.
	 */
	public void initMode() {
		if (_layout == null || _gmap == null) {
			return;
		}
		clear();
		switch (_curMode) {
			case 1:
				initTrack();
				break;
			case 2:
				initHistory();
				break;
			case 5:
				initGeoFence();
				break;
			// Flow mode also fetches the phone's last fix and stores the device-to-phone distance
			// as "lloc.pcdis": the MapUtils.getDistance value divided by 1000 with two decimals,
			// so 2500 becomes "2.50".
			case 6:
				initFlow();
				if (fusedLocationClient != null) {
					try {
						fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
							@Override
							public void onSuccess(Location location) {
								// A fix within 0.001 degree of zero on either axis is treated as
								// no fix and ignored.
								if (null != location && Math.abs(location.getLatitude()) > 0.001 && Math.abs(location.getLongitude()) > 0.001) {
									_plat = location.getLatitude();
									_plng = location.getLongitude();
									TreeNode node = UtilsField.curdev();
									if (node != null) {
										node.set("lloc.pcdis", String.format("%.2f",
												MapUtils.getDistance(node.getDouble("lloc.lat"), node.getDouble("lloc.lng"), _plat, _plng)/1000.0));
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void setMode(int mode) {
		clear();
		_curMode = mode;
		if (_gmap == null) return;
		switch (mode) {
			case 1:
				initTrack();
				break;
			case 2:
				initHistory();
				break;
			case 5:
				initGeoFence();
				break;
			case 6:
				initFlow();
				break;
			default:
				break;
		}
	}

	@Override
	public void setLocation(double lat, double lng) {
		if (_gmap == null) return;
		_gmap.clear();
		LatLng pos = new LatLng(lat, lng);
		_gmap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(pos));
		_gmap.animateCamera(CameraUpdateFactory.newLatLng(pos));
		_gmap.animateCamera(CameraUpdateFactory.zoomTo(15));
	}

	public void clear() {
		if (_gmap != null) {
			_gmap.clear();
			// onPhone(false) only refreshes the phone's position (_plat/_plng); the camera stays on
			// what the mode shows.
			onPhone(false);
		}
		// Runs even without a map, so stale marker references never survive a mode switch.
		mMarks.clear();
	}

	/**
	 * Jumps without animation: the position built here carries only the target, and zoom is
	 * applied as a second move.
	 */
	public void setCamera(LatLng pos, float z) {
		if (_gmap == null) return;
		CameraPosition cp = CameraPosition.builder().target(pos).build();
		_gmap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
		_gmap.moveCamera(CameraUpdateFactory.zoomTo(z));
	}

	/**
	 * Animates to the point at the current zoom; requires _gmap to be non-null, since there is no
	 * check here.
	 */
	public void setCamera(LatLng pos) {
		_gmap.animateCamera(CameraUpdateFactory.newLatLng(pos));
	}

	private void setCamera(double lat, double lng) {
		setCamera(new LatLng(lat, lng));
	}

    /**
     * Draws the recorded path from UtilsMapPath.path(), whose children hold s (speed), t (lat), g
     * (lng) and d (direction). It adds a start marker plus the playback pointer _hmark at the
     * first point, and records the point count and top speed.
     */
    void initHistory() {
		if (_gmap == null) return;
		_gmap.clear();
		TreeNode node = UtilsMapPath.path();
		int count = node.size();
		// With fewer than two points the map is left empty, after the clear above.
		if (count < 2) {
			return;
		}
		
		if (count > 10000) {
			count = 10000;
		}
		_hcount = count;
		_maxspd = 0;
		TreeNode oset = null;
		TreeNode last = null;
		int iind = 0;
		// An empty configured colour falls back to a fixed red-orange; otherwise DensityUtil
		// parses the configured value.
		String vcolor = UtilsApp.gsAppCfg().get("widget.map.config.trip.color");
		PolylineOptions line = null;
		if (vcolor.isEmpty()) {
			line = new PolylineOptions().width(10).color(Color.rgb(0xff, 0x22, 0x00));
		}
		else {
			line = new PolylineOptions().width(10).color(DensityUtil.getRgb(vcolor));
		}
		Iterator<String> iter = node.enumerator(-1).iterator();
		// hasNext is tested first and iind is post-incremented, so at most count items are read:
		// with count 3, iind values 0, 1 and 2 pass and 3 stops the loop.
		while(iter.hasNext() && iind++ < count)
		{
			String skey = iter.next();
			TreeNode item = node.node(skey);
			last = item;
			int speed = item.getInt("s");
			double lat = item.getDouble("t");
			double lng = item.getDouble("g");
			if (_maxspd < speed) {
				_maxspd = speed;
			}

			// oset keeps the first item, and last ends as the final one read.
			oset = (oset != null ? oset : item);
			LatLng pos = new LatLng(lat, lng);
			line.add(pos);
		}
		_gmap.addPolyline(line);
		TreeNode begin = oset;
        double lat = begin.getDouble("t");
        double lng = begin.getDouble("g");
		double rot = begin.getDouble("d");

        LatLng pos = new LatLng(lat, lng);
		MarkerOptions mop = new MarkerOptions();
        mop.position(pos);
		mop.draggable(false);
		mop.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip(_wideget, "begin")));
        _gmap.addMarker(mop);
		mop = new MarkerOptions();
		mop.position(pos);
		mop.draggable(false);
		// The icon is centred only when rotation is enabled, so it turns about its middle instead
		// of its bottom edge.
		if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
			mop.anchor(0.5f, 0.5f);
		}
		mop.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapHistory(_wideget)));
		_hmark = _gmap.addMarker(mop);
		if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
			_hmark.setRotation((float)rot);
		}
        
		lat = last.getDouble("t");
		lng = last.getDouble("g");
		
		mop = new MarkerOptions();
		mop.position(new LatLng(lat, lng));
		mop.draggable(false);
		mop.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip(_wideget, "end")));
		// The camera starts on the first point at zoom 13, where playback begins.
		setCamera(pos, 13);
	}

	@Override
	public void onPlay() {
		onPlayMove();
	}

	protected void onPlayMove() {
		if (_gmap == null) return;
		// Advances the playback cursor first, then reads the new position. The camera follows only
		// when fixed() returns 0.
		UtilsMapPath.next();
		double lat = UtilsMapPath.lat();
		double lng = UtilsMapPath.lng();
		float rot = (float)UtilsMapPath.rotate();
		LatLng pos = new LatLng(lat, lng);
		if (_hmark != null) {
			if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
				_hmark.setRotation(rot);
			}
			_hmark.setPosition(pos);
			if (UtilsMapPath.fixed() == 0) {
				setCamera(pos);
			}
		}
	}

	/**
	 * Adds two markers per device: the car icon, and a label bitmap with the device name. Both are
	 * stored by tid, and the camera goes to the selected device.
	 */
	public void initTrack() {
		clear();
		Double lat = null, lng = null;
		TreeNode node = UtilsField.devices();
		String tid = UtilsField.tid();
		if (_gmap == null) return;
		LatLng focus = null;

		if (node != null) {
			for (String skey : node.enumerator(-1)) {
				TreeNode item = node.node(skey);
				TreeNode lloc = item.node("lloc");
				lat = lloc.getDouble("lat");
				lng = lloc.getDouble("lng");
				LatLng pos = new LatLng(lat, lng);
				String stid = item.get("tid");
				String title = item.get("dev_name");
				// A device reporting about 0,0 asks CmdHelper for a state refresh; its marker is
				// still placed at 0,0.
				if (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001) {
					CmdHelper.runUpdateState();
				}

				MarkerOptions mop = new MarkerOptions();
				mop.position(pos);
				// The snippet holds the tid, which onMarkerClick reports. The title holds the
				// colour value so updateVecl can tell when the icon must be rebuilt.
				mop.snippet(stid);
				mop.title(UtilsField.getVeclColor(item));
				mop.draggable(false);
				// The car hangs above its point (bottom-centre anchor), while the label below uses
				// top-centre, so the two do not overlap.
				mop.anchor(0.5f, 1f);
				mop.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(_wideget, item)));
				Marker car = _gmap.addMarker(mop);
    			if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
    				car.setRotation(lloc.getInt("dir"));
    			}
				mMarks.put(stid, car);

				TextPaint textpain = new TextPaint();
				Paint textbackPainter = new Paint();
				Rect bounds = new Rect();
				textpain.setTextSize(FONT_SIZE);
				textpain.getTextBounds(stid, 0, stid.length(), bounds);
				Bitmap.Config config = Bitmap.Config.ARGB_8888;

				// Canvas needs a mutable bitmap, so the decoded label background is copied as
				// ARGB_8888 before drawing.
				Bitmap bg = BitmapFactory.decodeResource(_layout.getResources(), R.drawable.vecl_label).copy(Bitmap.Config.ARGB_8888,true);
				Canvas canvas = new Canvas(bg);

				Paint text_paint = new Paint();
				text_paint.setColor(Color.BLUE);
				text_paint.setTextAlign(Paint.Align.CENTER);
				text_paint.setTextSize(26f);
				text_paint.setStyle(Paint.Style.STROKE);

				// The name is centred horizontally, with its baseline on the bitmap's vertical
				// middle.
				canvas.drawText(title, bg.getWidth()/2, bg.getHeight()/2, text_paint);
				BitmapDrawable d = new BitmapDrawable(_layout.getResources(), bg);//bitmap 转换成bitmapDrawable
				Bitmap bmaps = d.getBitmap();//bitmapDrawable转换成bitmap
				mop = new MarkerOptions();
				mop.position(pos);
				mop.draggable(false);
				mop.anchor(0.5f, 0f);
				// The snippet stores the drawn name so updateVecl redraws the label only when the
				// name changes.
				mop.snippet(title);
				mop.icon(BitmapDescriptorFactory.fromBitmap(bmaps));
				Marker m = _gmap.addMarker(mop);
				if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
					m.setRotation(lloc.getInt("dir"));
				}
				mTexts.put(stid, m);

				// The selected tid always wins; otherwise the first device is kept. For devices A,
				// B (selected), C, focus goes A then B, and C is skipped.
				if (stid.equals(tid) || focus == null) {
					focus = pos;
				}
			}
		}
		if (focus != null) {
			setCamera(focus, 15);
		}
	}

	@Override
	public void updateLocation() {
		updateVecl();
	}

	/**
	 * Moves existing markers to the latest device positions without adding any. Devices without a
	 * marker from initTrack can only affect where the camera goes.
	 */
	public void updateVecl() {
		Double lat = null, lng = null;
		String tid = UtilsField.tid();
		if (_gmap == null) return;
		TreeNode node = UtilsField.devices();
		LatLng focus = null;
		if (node != null) {
			for(String skey : node.enumerator(-1)) {
				TreeNode item = node.node(skey);
				TreeNode lloc = item.node("lloc");
				String stid = item.get("tid");
				lat = lloc.getDouble("lat");
				lng = lloc.getDouble("lng");
				// Only positions more than 0.001 degree from zero on both axes move markers.
				if (Math.abs(lat) > 0.001 && Math.abs(lng) > 0.001) {
					LatLng pos = new LatLng(lat, lng);
					String name = item.get("tid");
					String title = item.get("dev_name");
					Marker car = mMarks.get(name);
					if (car != null) {
						Marker text = mTexts.get(name);
						// The label marker is looked up by the same tid and is expected wherever
						// the car marker exists, since initTrack adds them in pairs.
						text.setPosition(pos);
						car.setPosition(pos);

						// A colour value that differs from the one stored in the title means the
						// device state changed, so the car icon is re-rendered.
						if (!car.getTitle().equals(UtilsField.getVeclColor(item))) {
							car.setIcon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(_wideget, item)));
						}
						if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
							car.setRotation(lloc.getInt("dir"));
							text.setRotation(lloc.getInt("dir"));
						}
						if (!text.getSnippet().equals(title)) {

							Bitmap.Config config = Bitmap.Config.ARGB_8888;
							Bitmap bg = BitmapFactory.decodeResource(_layout.getResources(), R.drawable.vecl_label).copy(Bitmap.Config.ARGB_8888,true);
							Canvas canvas = new Canvas(bg);

							Paint text_paint = new Paint();
							text_paint.setColor(Color.BLUE);
							text_paint.setTextAlign(Paint.Align.CENTER);
							text_paint.setTextSize(26f);
							text_paint.setStyle(Paint.Style.STROKE);

							canvas.drawText(title, bg.getWidth()/2, bg.getHeight()/2, text_paint);
							BitmapDrawable d = new BitmapDrawable(_layout.getResources(), bg);//bitmap 转换成bitmapDrawable
							Bitmap bmaps = d.getBitmap();//bitmapDrawable转换成bitmap

							text.setIcon(BitmapDescriptorFactory.fromBitmap(bmaps));
						}

						// The selected device is geocoded only while its stored address is empty.
						if (name.compareTo(tid) == 0 && item.get("lloc.addr").isEmpty()) {
							getLocalAddress(lat, lng);
						}
						// For any other device, only those flagged ontrack "1" go on: the flag is
						// reset so the geocode and focus happen once, and continue skips the focus
						// for the rest.
						if (!name.equals(tid)) {
							if (!item.get("ontrack").equals("1")) continue;
							item.set("ontrack", "0");
							getLocalAddress(lat, lng);
						}
						focus = pos;
					}
				}
				else if (stid.equals(tid)) {
					focus = new LatLng(lat, lng);
				}
				else if (item.get("ontrack").equals("1")) {
					focus = new LatLng(lat, lng);
					item.set("ontrack", "0");
				}
			}
		}
		// The last focus set in the loop wins, and the camera pans at the current zoom.
		if (focus != null) {
			setCamera(focus);
		}
	}

	/**
	 * Last drawn device position; the next segment in updateFlow starts here.
	 */
	LatLng flow_latlng;
	/**
	 * Raw lat/lng strings from the last draw, compared as text to detect a change.
	 */
	String flow_lat;
	String flow_lng;
	/**
	 * Straight line from the phone to the device, reshaped on every update.
	 */
	Polyline flow_plpc;
	/**
	 * Places a start marker and the device marker at the device's current position, plus a line
	 * from the phone, then zooms to 13.
	 */
	public void initFlow() {
		clear();
		TreeNode dev = UtilsField.curdev();
		if (_layout == null || _gmap == null || dev == null) {
			return ;
		}
		TreeNode lloc = dev.node("lloc");

		flow_lat = lloc.get("lat");
		flow_lng = lloc.get("lng");
		double lat = lloc.getDouble("lat");
		double lng = lloc.getDouble("lng");

		flow_latlng = new LatLng(lat, lng);
		MarkerOptions mop = new MarkerOptions();
		mop.position(flow_latlng);
		mop.draggable(false);
		mop.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip(_wideget, "begin")));
		Marker begin = _gmap.addMarker(mop);
		mMarks.put("begin", begin);

		mop = new MarkerOptions();
		mop.position(flow_latlng);
		mop.draggable(false);
		mop.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(_wideget, dev)));
		Marker device = _gmap.addMarker(mop);
		if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
			device.setRotation(lloc.getInt("dir"));
		}
		// Raising the z-index by 100 keeps the device icon drawn above the start marker at the
		// same spot.
		device.setZIndex(begin.getZIndex() + 100);
		mMarks.put("dev", device);
		// Also stored under the tid so onCar and onTrack can find it.
		mMarks.put(dev.get("tid"), device);

		PolylineOptions line = new PolylineOptions().width(10).color(Color.rgb(0xff, 0x22, 0x00));
		// Uses whatever _plat/_plng hold now; the refresh that clear() starts through onPhone
		// finishes asynchronously.
		line.add(new LatLng(_plat, _plng));
		line.add(flow_latlng);
		flow_plpc = _gmap.addPolyline(line);

		setCamera(flow_latlng, 13);
	}

	@Override
	public void updateFlow() {
		TreeNode dev = UtilsField.curdev();
		if (_layout == null || _gmap == null || dev == null) {
			return ;
		}
		TreeNode lloc = dev.node("lloc");
		// Identical strings mean no movement, so the method returns without drawing a zero-length
		// segment.
		if (lloc.get("lat").equals(flow_lat) && lloc.get("lng").equals(flow_lng)) {
			return;
		}
		flow_lat = lloc.get("lat");
		flow_lng = lloc.get("lng");
		double lat = lloc.getDouble("lat");
		double lng = lloc.getDouble("lng");

		LatLng end = new LatLng(lat, lng);
		PolylineOptions line = new PolylineOptions().width(10).color(Color.rgb(0xff, 0x22, 0x00));
		line.add(flow_latlng);
		line.add(end);
		// Segments are not kept in fields; they build up as a trail until the next clear.
		_gmap.addPolyline(line);

		Marker device = mMarks.get("dev");

		if (device != null) {
			if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
				device.setRotation((float)dev.getDouble("lloc.dir"));
			}
			device.setPosition(end);
		}

		flow_latlng = end;

		if (flow_plpc != null) {
			List<LatLng> list = new ArrayList<LatLng>();
			list.add(new LatLng(_plat, _plng));
			list.add(flow_latlng);
			flow_plpc.setPoints(list);
		}

		// Geocodes every move; the Geocoder lookup blocks the calling thread.
		getLocalAddress(lat, lng);
		setCamera(end);
	}

	void initNavi() {

	}

	/**
	 * Shows only the selected device's marker and centres on it. The fence overlays come from
	 * onGeoFence, which the camera callbacks call while in mode 5.
	 */
	public void initGeoFence() {
		clear();
		TreeNode node = UtilsField.devices();
		String tid = UtilsField.tid();
		if (_layout == null || _gmap == null) {
			return ;
		}

		TreeNode dev = UtilsField.curdev();
		if (dev == null) {
			return ;
		}
		TreeNode lloc = dev.node("lloc");

		double lat = lloc.getDouble("lat");
		double lng = lloc.getDouble("lng");

		LatLng pos = new LatLng(lat, lng);
		String stid = dev.get("tid");
		String title = dev.get("dev_name");

		MarkerOptions mop = new MarkerOptions();
		mop.position(pos);
		mop.title(title);
		mop.snippet(stid);
		mop.draggable(false);
		mop.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(_wideget, dev)));
		Marker car = _gmap.addMarker(mop);
		if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
			car.setRotation(lloc.getInt("dir"));
		}
		mMarks.put(stid, car);
		setCamera(pos);

	}

	/**
	 * Fence centre, moved by the camera callbacks; circle is the fence, polygon the horizontal
	 * crosshair arm and polygon2 the vertical one.
	 */
	LatLng centerLatLng;
	Circle circle;
	Polyline polygon;
	@Override
	public void onGeoFence(int mode) {
		if (_gmap == null) return;
		String tid = UtilsField.tid();
		TreeNode dev = UtilsField.curdev();
		double clat;
		double clng;
		if (mode == 2) {
			clat = UtilsApp.gsSwap().getFloat("geo.circle.lat");
			clng = UtilsApp.gsSwap().getFloat("geo.circle.lng");
			centerLatLng = new LatLng(clat, clng);
		}
		else if (mode == 0 || centerLatLng == null) {// 初始化时：有参数用参数，没有用车位置
			clat = UtilsApp.gsSwap().getFloat("geo.circle.lat");
			clng = UtilsApp.gsSwap().getFloat("geo.circle.lng");
			if (Math.abs(clat) > 1 && Math.abs(clng) > 2) {
				centerLatLng = new LatLng(clat, clng);
			} else {
				if (dev != null) {
					clat = dev.getDouble("lloc.lat");
					clng = dev.getDouble("lloc.lng");
					centerLatLng = new LatLng(clat, clng);
				}
			}
		}

		// 围栏级别大小不同
		String reset_circle = UtilsApp.gsSwap().get("geo.circle.reset");
		double _geo_distance = UtilsApp.gsSwap().getDouble("geo.circle.radius");
		// The reset flag is consumed once and sets the zoom from the radius: 50000 gives 8, 20000
		// gives 9, 5000 gives 11.
		if (reset_circle.equals("1")) {
			UtilsApp.gsSwap().set("geo.circle.reset", "0");
			if (_geo_distance > 40000) {
				setCamera(centerLatLng, 8);
			} else if (_geo_distance > 30000) {
				setCamera(centerLatLng, 8);
			} else if (_geo_distance > 12000) {
				setCamera(centerLatLng, 9);
			} else if (_geo_distance > 100000) {
				setCamera(centerLatLng, 10);
			} else {
				setCamera(centerLatLng, 11);
			}
		}

		updateGeoFenceCross();
	}

	Polyline polygon2;
	/**
	 * Redraws crosshair and circle around centerLatLng and writes the centre back to the swap
	 * store with six decimals, so the next mode 0 or 2 call reads it.
	 */
	void updateGeoFenceCross() {
		Point ptl = new Point();
		Point prc = new Point();
		Point ptp = new Point();
		Point pbtm = new Point();
		Point pcen = new Point();
		Projection proj = _gmap.getProjection();
		double lat = centerLatLng.latitude;
		double lng = centerLatLng.longitude;
		LatLng pcenter = new LatLng(lat, lng);
		UtilsApp.gsSwap().set("geo.circle.lat", String.format("%.6f", pcenter.latitude));
		UtilsApp.gsSwap().set("geo.circle.lng", String.format("%.6f", pcenter.longitude));

        // Screen anchors: left and right arms at 5% and 95% of the width on the vertical middle;
        // top and bottom at 45% of the width above and below it. With width 1080 and height 1920
        // that gives (54,960), (1026,960), (540,474) and (540,1446).
        ptl.x = (int)(ConfigActivity._width * 0.05);
        ptl.y = (int)(ConfigActivity.appheight() * 0.5);
        prc.x = (int)(ConfigActivity._width * 0.95);
        prc.y = (int)(ConfigActivity.appheight() * 0.5);
        ptp.x = (int)(ConfigActivity._width * 0.5);
        ptp.y = (int)(ConfigActivity.appheight() * 0.5 - ConfigActivity._width * 0.45);
        pbtm.x = (int)(ConfigActivity._width * 0.5);
        pbtm.y = (int)(ConfigActivity.appheight() * 0.5 + ConfigActivity._width * 0.45);
        pcen.x = (int)(ConfigActivity._width * 0.5);
        pcen.y = (int)(ConfigActivity.appheight() * 0.5);

		List<LatLng> square_line = new ArrayList<LatLng>();
		List<LatLng> round_line = new ArrayList<LatLng>();

		// 描绘区域

		LatLng fromlt = proj.fromScreenLocation(ptl);
		LatLng fromrt = proj.fromScreenLocation(prc);
		LatLng fromtp = proj.fromScreenLocation(ptp);
		LatLng frombt = proj.fromScreenLocation(pbtm);

		// The horizontal arm reuses the centre's latitude with the projected longitudes, so it
		// passes exactly through the centre point.
		LatLng fromlt_y = new LatLng(pcenter.latitude, fromlt.longitude);
		LatLng fromrt_y = new LatLng(pcenter.latitude, fromrt.longitude);

		square_line.add(fromlt_y);
		square_line.add(pcenter);
		square_line.add(fromrt_y);
		round_line.add(fromtp);
		round_line.add(frombt);

		// Line widths are configured in dp and converted to pixels.
		int scross = DensityUtil.dip2px(_layout.getContext(), UtilsApp.gsAppCfg().getInt("widget.map.config.geofence.cross.width"));
		int scrile = DensityUtil.dip2px(_layout.getContext(), UtilsApp.gsAppCfg().getInt("widget.map.config.geofence.circle.width"));
		// Used as the circle radius, in metres as CircleOptions expects.
		int dis = UtilsApp.gsSwap().getInt("geo.circle.radius");
		// The previous overlays are removed so the block below adds fresh ones with the current
		// points and config.
		if (polygon != null) {
			polygon.remove();
			polygon2.remove();
			circle.remove();
			polygon = null;
		}
		if (polygon == null) {
			polygon = _gmap.addPolyline(new PolylineOptions().addAll(square_line)
					.width(scross).color(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.cross.color"))));

			polygon2 = _gmap.addPolyline(new PolylineOptions().addAll(round_line)
					.width(scross).color(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.cross.color"))));

			circle = _gmap.addCircle(new CircleOptions()
					.center(pcenter)
					.radius(dis)
					.fillColor(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.circle.fill.color")))
					.strokeColor(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.circle.stroke.color")))
					.strokeWidth(scrile));
		} else {
			polygon.setPoints(square_line);
			polygon2.setPoints(round_line);
			circle.setRadius(dis);
			circle.setCenter(pcenter);
		}
	}

	@Override
	public void onPhone(final boolean enable) {
		// Does nothing when onCreate never created the fused client.
		if (fusedLocationClient != null) {
			try {
				// enable recentres the camera on the phone; a fix at about 0,0 only records the flag.
				fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						if (null != location) {
							if (Math.abs(location.getLatitude()) > 0.001 && Math.abs(location.getLongitude()) > 0.001) {
								_plat = location.getLatitude();
								_plng = location.getLongitude();
								if (enable)
									setCamera(_plat, _plng);
							} else {
								_lphone = enable;
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCar() {
		String tid = UtilsField.tid();
		if (_gmap == null) return;
		Marker car = mMarks.get(tid);
		if (car != null) {
			setCamera(car.getPosition());
		}
	}

	@Override
	public void onTrack(boolean enable) {
		String tid = UtilsField.tid();
		if (_gmap == null) return;
		_curMark = mMarks.get(tid);
	}

	@Override
	public void setSatellite(boolean satellite) {
		if (_gmap == null) return;
		if (satellite) {
			_gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
		else {
			_gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void setTraffic(boolean traffic) {
		if (_gmap == null) return;
		_gmap.setTrafficEnabled(traffic);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		_gmap = map;
		_gmap.setOnMyLocationButtonClickListener(this);
		_gmap.setOnMapClickListener(this);
		_gmap.setOnMarkerClickListener(this);
		_gmap.setOnCameraIdleListener(this);
		_gmap.setOnCameraMoveListener(this);
		_gmap.setOnMyLocationChangeListener(this);

		if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			PermissionUtils.requestPermission(ConfigActivity.topActivity(), 100, Manifest.permission.ACCESS_FINE_LOCATION, true);
		} else {
			if (_gmap != null) {
				_gmap.setMyLocationEnabled(true);
			}
		}
		_gmap.getUiSettings().setMyLocationButtonEnabled(false);

		initMode();
	}

	/**
	 * Reverse-geocodes one result and passes addr, city (locality followed by sublocality) and
	 * province to _mapevt. An empty result, a missing listener or a thrown exception produces no
	 * callback.
	 */
	public void getLocalAddress(double lat, double lng) {
		if (geocoderSearch == null) {
			// Created lazily, once, from the top activity.
			geocoderSearch = new Geocoder(ConfigActivity.topActivity());
		}
		try {
			List<Address> address = geocoderSearch.getFromLocation(lat, lng, 1);
			if (address.size() > 0 && _mapevt != null) {
				TreeNode item = new TreeNode();
				item.set("addr", address.get(0).getAddressLine(0));
				item.set("city", address.get(0).getLocality() + address.get(0).getSubLocality());
				item.set("province", address.get(0).getAdminArea());
				_mapevt.OnGetAddress(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (_curMode == 1 || _curMode == 1) {
			if (_curMark != null && mMarks.get(_curMark.getSnippet()) != null) {
				_curMark.hideInfoWindow();
			}
			_curMark = marker;
			if (_mapevt != null) {
				TreeNode node = new TreeNode();
				node.set("tid", marker.getSnippet());
				_mapevt.OnMarkClick(node);
			}
			marker.hideInfoWindow();
			return true;
		}
		return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		if (_curMode == 1 || _curMode == 1) {
			if (_mapevt != null) _mapevt.OnMapClick(null);
			if (_curMark != null && mMarks.get(_curMark.getSnippet()) != null) {
	            _curMark.hideInfoWindow();
	            _curMark = null;
	        }
	        else {
	        	_curMark = null;
	        }
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onCameraIdle() {
		if (_curMode == 5) {
			centerLatLng = _gmap.getCameraPosition().target;
			onGeoFence(1);
		}
	}

	@Override
	public void onCameraMove() {
		if (_curMode == 5) {
			centerLatLng = _gmap.getCameraPosition().target;
			onGeoFence(1);
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		_plng = location.getLongitude();
		_plat = location.getLatitude();

		TreeNode node = UtilsField.curdev();
		if (node != null) {
			node.set("lloc.pcdis", String.format("%.2f",
					MapUtils.getDistance(node.getDouble("lloc.lat"), node.getDouble("lloc.lng"), _plat, _plng)/1000.0));
		}
	}
}
