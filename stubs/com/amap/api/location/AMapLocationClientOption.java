// Stand-in for the AMap location SDK's AMapLocationClientOption: how AMapLocationClient locates.
package com.amap.api.location;

public class AMapLocationClientOption {

    /** Hight_Accuracy (sic, as in the SDK) uses every enabled provider, GPS first. */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    /**
     * Never read here; the SDK picks its providers by the mode.
     */
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    boolean onceLocation;
    boolean needAddress = true;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
        return this;
    }

    /** true: one fix, then the client stops; false: a fix every two seconds until stopLocation. */
    public AMapLocationClientOption setOnceLocation(boolean once) {
        this.onceLocation = once;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean need) {
        this.needAddress = need;
        return this;
    }
}
