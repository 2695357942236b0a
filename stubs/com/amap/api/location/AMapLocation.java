// Stand-in for the AMap location SDK's AMapLocation: an Android Location plus its street address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final String address;

    AMapLocation(Location fix, String address) {
        super(fix);
        this.address = address;
    }

    /** The street address of the fix, or "" when none was asked for or found. */
    public String getAddress() {
        return address;
    }
}
