package com.mivenex.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.TitleController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;

/**
 * A map screen: its configured widgets over a map of the user's engine (UtilsField.getMapType()).
 * Config "mode": 1 track (default), 2 history, 5 geofence, 6 flow.
 * - track/flow: the device positions are queried like a map screen (_updst 2) and the map follows
 *   them once a second;
 * - history: the chain "query" (default actions.map.history) is run with gsTrans "map_history"
 *   (tid, begin, end: the last "hours", default 24), its reply's body.rows become the path, which
 *   is played back one point each "play_delay" ms (default 500);
 * - geofence: a circle of gsSwap geo.circle.radius metres ("radius" when unset, default 1000)
 *   follows the map centre.
 */
public class MapController extends TitleController implements IMap.MapEvent, IAction.Delegate {
	IMap _map;
	int _mode;
	boolean _playing = false;
	String _devs = "", _locs = "";
	final Handler _h = new Handler(Looper.getMainLooper());
	final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			tick();
			// The tick reschedules itself: every play_delay ms in history mode, else once a
			// second. viewDidDisappear and viewDidUnload remove it.
			_h.postDelayed(this, _mode == 2 ? playDelay() : 1000);
		}
	};

	public MapController(Context context) {
		super(context);
	}

	int playDelay() {
		int ms = _vcfg.getInt("play_delay");
		// A missing, zero or negative play_delay falls back to 500 ms.
		return ms > 0 ? ms : 500;
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		if (_vcfg == null)
			return;
		_mode = _vcfg.getInt("mode");
		if (_mode == 0)
			_mode = 1;
		_map = MapUtils.newMap(UtilsField.getMapType());
		// An engine name that is not registered falls back to google; if that is missing too, the
		// screen stays without a map.
		if (_map == null)
			_map = MapUtils.newMap("google");
		if (_map == null)
			return;
		_map.create(getContext(), UtilsApp.gsAppCfg(), this);
		// under the screen's widgets
		_layout.addView(_map.getMap(), 0, new RelativeLayout.LayoutParams(_layout._iw, _layout._ih));
		_map.onCreate(null);
		if (_mode == 1 || _mode == 6)
			_updst = 2;
		if (_mode == 5) {
			// A radius already in gsSwap is kept, so the config's radius only seeds the first
			// value.
			if (UtilsApp.gsSwap().get("geo.circle.radius").isEmpty())
				UtilsApp.gsSwap().set("geo.circle.radius", _vcfg.get("radius").isEmpty() ? "1000" : _vcfg.get("radius"));
			UtilsApp.gsSwap().set("geo.circle.reset", "1");
		}
		// Primes _devs and _locs, so the first tick reports only what changed after load.
		changed();
		_map.setMode(_mode);
	}

	// Back closes the screen.
	@Override
	protected void initTitleView() {
		if (_vcfg != null)
			initFormTitleView();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		if (_map == null)
			return;
		_map.onResume();
		// While playback runs, returning to the screen keeps the current path instead of querying
		// again.
		if (_mode == 2 && !_playing)
			queryHistory();
		// Removing first keeps repeated appears from stacking a second tick loop.
		_h.removeCallbacks(_tick);
		_h.postDelayed(_tick, 1000);
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		_h.removeCallbacks(_tick);
		if (_map != null)
			_map.onPause();
	}

	@Override
	public void viewDidUnload() {
		_h.removeCallbacks(_tick);
		if (_map != null) {
			_map.onDestroy();
			_map.release();
			// Nulling the engine turns later lifecycle callbacks and ticks into no-ops.
			_map = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_map != null)
			_map.onResume();
	}

	@Override
	public void onPause() {
		if (_map != null)
			_map.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (_map != null)
			_map.onSaveInstanceState(outState);
	}

	// 2 when the device list changed, 1 when a device's position, heading, colour or name did,
	// else 0.
	int changed() {
		StringBuilder devs = new StringBuilder(), locs = new StringBuilder();
		TreeNode list = UtilsField.devices();
		for (String k : list.enumerator(-1)) {
			TreeNode d = list.node(k);
			devs.append(k).append(';');
			locs.append(d.get("lloc.lat")).append(',').append(d.get("lloc.lng")).append(',')
					.append(d.get("lloc.dir")).append(',').append(d.get("vcolor")).append(',')
					.append(d.get("dev_name")).append(';');
		}
		// A changed device list wins over changed positions, so 2 is returned even when both
		// differ.
		int ret = !_devs.equals(devs.toString()) ? 2 : !_locs.equals(locs.toString()) ? 1 : 0;
		_devs = devs.toString();
		_locs = locs.toString();
		return ret;
	}

	void tick() {
		if (_map == null)
			return;
		if (_mode == 1) {
			int c = changed();
			// A new device list rebuilds the markers through setMode(1); a position change only
			// moves them.
			if (c == 2)
				_map.setMode(1);
			else if (c == 1)
				_map.updateLocation();
		} else if (_mode == 6) {
			_map.updateFlow();
		} else if (_mode == 2 && _playing) {
			_map.onPlay();
			// Playback stops at the path's end, but the tick keeps running at the play delay.
			if (UtilsMapPath.end())
				_playing = false;
		}
	}

	void queryHistory() {
		TreeNode q = UtilsApp.gsTrans().node("map_history");
		long now = System.currentTimeMillis() / 1000;
		int hours = _vcfg.getInt("hours") > 0 ? _vcfg.getInt("hours") : 24;
		// Clearing drops fields left by an earlier query.
		q.clear();
		q.set("tid", UtilsField.tid());
		// 3600L keeps the product in long arithmetic; 24 hours gives begin = now - 86400.
		q.set("begin", "" + (now - hours * 3600L));
		q.set("end", "" + now);
		String key = _vcfg.get("query");
		CmdHelper.ctrlAction(key.isEmpty() ? "actions.map.history" : key, this, _vid, "map_history");
	}

	void showHistory() {
		if (_map == null)
			return;
		UtilsMapPath.reset();
		_map.setMode(2);
		// With fewer than two points there is nothing to play back, though the path is still
		// shown.
		_playing = UtilsMapPath.path().size() >= 2;
	}

	@Override
	public void beginExecute(int code, TreeNode msg) {
	}

	@Override
	public void finishExecute(int code, TreeNode msg) {
		// A null reply keeps the previous path.
		if (msg != null)
			UtilsMapPath.setPath(msg.node("body.rows"));
		showHistory();
	}

	// No history came: whatever path is kept is shown.
	@Override
	public void exceptinExecute(int code, TreeNode msg) {
		showHistory();
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}

	@Override
	public void OnGetAddress(TreeNode item) {
		TreeNode dev = UtilsField.curdev();
		if (dev != null && !item.get("addr").isEmpty()) {
			dev.set("lloc.addr", item.get("addr"));
			UtilsField.sendUpdate(0, null);
		}
	}

	// A tapped car becomes the current device.
	@Override
	public void OnMarkClick(TreeNode item) {
		String tid = item.get("tid");
		if (UtilsField.getDevice(tid) != null) {
			UtilsField.updateSelDev(tid);
			if (_map != null)
				_map.onCar();
		}
	}

	@Override
	public void OnMapClick(TreeNode item) {
	}
}
