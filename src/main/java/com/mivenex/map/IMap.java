package com.mivenex.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.mivenex.Utils.TreeNode;

import java.util.concurrent.Executor;

/**
 * A map engine shown by a map screen. Modes (_curMode): 1 track, 2 history, 5 geofence, 6 flow.
 * create() builds the engine's view and hands it to init(); the screen forwards its lifecycle.
 * As an Executor it runs tasks (location callbacks) on the main looper.
 */
public abstract class IMap implements Executor {
	// What the map tells its screen.
	public interface MapEvent {
		// addr, city, province of a looked-up position
		void OnGetAddress(TreeNode item);

		// tid of the tapped car
		void OnMarkClick(TreeNode item);

		void OnMapClick(TreeNode item);
	}

	public TreeNode _wideget;
	public int _curMode = 0;
	public double _plat, _plng; // the phone's last position
	public MapEvent _mapevt;
	/**
	 * A main-looper handler, so execute() runs tasks on the UI thread whatever thread calls it.
	 */
	final Handler _h = new Handler(Looper.getMainLooper());

	public void create(Context context, TreeNode widget, MapEvent evt) {
		_mapevt = evt;
		// The event sink is set first so init() can already report through it; newView() runs
		// before init() as its argument.
		init(widget, newView(context));
	}

	// The engine's map view; Google's MapView unless the engine says otherwise.
	protected View newView(Context context) {
		return new MapView(context);
	}

	public void init(TreeNode widget, View mapview) {
		_wideget = widget;
	}

	public abstract View getMap();

	@Override
	public void execute(Runnable task) {
		// Always posted, never run inline, even from the main thread: the task runs after the
		// current message.
		_h.post(task);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	public void release() {
	}

	public void setMode(int mode) {
		// Only records the mode here; engines override this to redraw for it.
		_curMode = mode;
	}

	public void setLocation(double lat, double lng) {
	}

	// Next step of the history playback.
	public void onPlay() {
	}

	// The devices' positions changed (track mode).
	public void updateLocation() {
	}

	// The current device moved (flow mode).
	public void updateFlow() {
	}

	public void onGeoFence(int mode) {
	}

	public void onPhone(boolean enable) {
	}

	public void onCar() {
	}

	public void onTrack(boolean enable) {
	}

	public void setSatellite(boolean satellite) {
	}

	public void setTraffic(boolean traffic) {
	}
}
