// Stand-in for the Baidu location SDK's result (com.baidu.location.BDLocation): one result of the
// LocationClient stand-in, built from an android.location fix. The type says which provider gave it;
// a scan without any fix gives TypeCriteriaException at 0, 0.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(Location fix) {
        if (fix == null) {
            locType = TypeCriteriaException;
            latitude = 0;
            longitude = 0;
        } else {
            locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                    ? TypeGpsLocation : TypeNetWorkLocation;
            latitude = fix.getLatitude();
            longitude = fix.getLongitude();
        }
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
