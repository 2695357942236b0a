// Stand-in for the AMap location SDK's AMapLocationClient: locates the device through Android's
// LocationManager and looks the address up with android.location.Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class AMapLocationClient {

    private static final String TAG = "AMapLocationClient";
    private static final long INTERVAL_MS = 2000L;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener updates = this::deliver;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /**
     * Fixes arrive on the main looper. With onceLocation the provider's last known fix is used
     * when there is one, else a single update is requested; without it updates keep coming.
     */
    @SuppressWarnings("deprecation")
    public void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager != null ? pickProvider(manager) : null;
        if (provider == null) {
            // Without a provider or permission the listener is never told; AMap's client delivers
            // an AMapLocation with its error code set.
            Log.w(TAG, "no enabled location provider");
            return;
        }
        started = true;
        try {
            if (option.onceLocation) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    handler.post(() -> deliver(last));
                } else {
                    manager.requestSingleUpdate(provider, updates, Looper.getMainLooper());
                }
            } else {
                manager.requestLocationUpdates(provider, INTERVAL_MS, 0f, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            started = false;
            Log.w(TAG, "no location permission", e);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(updates);
        }
    }

    private String pickProvider(LocationManager manager) {
        List<String> enabled = manager.getProviders(true);
        if (enabled.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (enabled.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return enabled.isEmpty() ? null : enabled.get(0);
    }

    private void deliver(Location fix) {
        if (!started) {
            return;
        }
        if (option.onceLocation) {
            started = false;
        }
        String address = option.needAddress ? lookUpAddress(fix) : "";
        if (listener != null) {
            // The coordinates are the platform's raw fix; AMap's own client gives GCJ-02
            // coordinates in mainland China.
            listener.onLocationChanged(new AMapLocation(fix, address));
        }
    }

    @SuppressWarnings("deprecation")
    private String lookUpAddress(Location fix) {
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found == null || found.isEmpty() || found.get(0).getMaxAddressLineIndex() < 0) {
                return "";
            }
            String line = found.get(0).getAddressLine(0);
            return line != null ? line : "";
        } catch (Exception e) {
            Log.w(TAG, "address look-up failed", e);
            return "";
        }
    }
}
