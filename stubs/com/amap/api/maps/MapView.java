// Stand-in for the AMap map SDK's MapView: a FrameLayout that hosts one AMap, forwards the
// activity lifecycle to it and turns a tap into a marker or map click.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private AMap map;

    public MapView(Context context) {
        super(context);
    }

    /** The map exists as soon as it is asked for. */
    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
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
        if (map != null) {
            map.clear();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        // Only a tap acts here; the real MapView also pans and zooms on gestures.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
