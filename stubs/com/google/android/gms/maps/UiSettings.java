// Stand-in for the Google Maps SDK's UiSettings: which built-in controls a GoogleMap offers.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        // Only the flag is kept; this stub has no button to show or hide.
        this.myLocationButtonEnabled = enabled;
    }
}
