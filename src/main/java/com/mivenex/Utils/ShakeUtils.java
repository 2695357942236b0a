package com.mivenex.Utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer shake detector: a reading whose strength (total acceleration minus gravity,
 * m/s^2) passes the sensitivity is one shake, at most one every 300 ms.
 */
public class ShakeUtils implements SensorEventListener {
	public interface Listener {
		void hearShake();
	}

	static final long GAP = 300;
	final Listener _listener;
	SensorManager _sm;
	float _sensitivity = 13;
	long _last;

	public ShakeUtils(Listener listener) {
		_listener = listener;
	}

	// False when the phone has no accelerometer.
	public boolean start(SensorManager sm) {
		if (sm == null)
			return false;
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (s == null)
			return false;
		_sm = sm;
		// False also when registration fails.
		return sm.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (_sm != null)
			_sm.unregisterListener(this);
		_sm = null;
	}

	public void setSensitivity(float v) {
		_sensitivity = v;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// At rest this is about 0. abs() lets sharp drops count too.
		double a = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		// _last starts at 0, so the first strong reading always fires.
		if (Math.abs(a) > _sensitivity && now - _last > GAP) {
			_last = now;
			_listener.hearShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
