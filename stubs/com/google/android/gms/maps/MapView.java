// Stand-in for the Google Maps SDK's MapView: a FrameLayout that hosts one GoogleMap, forwards the
// activity lifecycle to it, and turns touches into map taps and drags.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private GoogleMap map;
    private Bundle restoredState;
    private boolean resumed;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The GoogleMap is handed to the callback on the main looper, never during this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map()));
    }

    /** Restores the camera and map settings saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        restoredState = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
        if (restoredState != null && map != null) {
            map.restoreState(restoredState);
            restoredState = null;
        }
    }

    /** The my-location layer gets location fixes only while the view is resumed. */
    public void onResume() {
        resumed = true;
        if (map != null) {
            map.setPaused(false);
        }
    }

    public void onPause() {
        resumed = false;
        if (map != null) {
            map.setPaused(true);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        if (map != null) {
            map.saveState(state);
        } else if (restoredState != null) {
            state.putAll(restoredState);
        }
        outState.putBundle(STATE_KEY, state);
    }

    /** Drops pending map callbacks, stops location updates and clears the map. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        resumed = false;
        if (map != null) {
            map.setPaused(true);
            map.clear();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        // Only one-finger drags and taps are handled; unlike the real MapView, pinches and double
        // taps never zoom.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    map.pan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.panEnd();
                } else {
                    performClick();
                    map.tap(event.getX(), event.getY());
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    map.panEnd();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private GoogleMap map() {
        if (map == null) {
            map = new GoogleMap(this);
            if (restoredState != null) {
                map.restoreState(restoredState);
                restoredState = null;
            }
            map.setPaused(!resumed);
        }
        return map;
    }
}
