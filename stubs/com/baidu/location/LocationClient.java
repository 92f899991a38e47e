// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient). It contacts no server:
// it hands on to Android's LocationManager. start() asks every enabled provider for fixes and, on the
// main looper, gives the registered listeners a BDLocation built from the newest fix (or, before the
// first one, the newest last known location), then again every scan span until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started = false;
    private Location fix = null;

    private final LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            fix = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            BDLocation location = new BDLocation(fix != null ? fix : lastKnownFix());
            for (BDLocationListener listener : listeners) {
                if (!started)
                    return;
                listener.onReceiveLocation(location);
            }
            if (started && option.getScanSpan() > 0)
                handler.postDelayed(this, option.getScanSpan());
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started)
            return;
        started = true;
        fix = null;
        // Without the location permission the scans simply find no fix.
        try {
            for (String provider : locationManager.getProviders(true))
                locationManager.requestLocationUpdates(provider, option.getScanSpan(), 0,
                        providerListener, Looper.getMainLooper());
        } catch (SecurityException e) {
        }
        handler.post(scan);
    }

    /** Delivers a result now instead of at the next scan. */
    public void requestLocation() {
        if (!started)
            return;
        handler.removeCallbacks(scan);
        handler.post(scan);
    }

    public void stop() {
        if (!started)
            return;
        started = false;
        handler.removeCallbacks(scan);
        locationManager.removeUpdates(providerListener);
    }

    private Location lastKnownFix() {
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (newest == null || known.getTime() > newest.getTime()))
                    newest = known;
            }
        } catch (SecurityException e) {
        }
        return newest;
    }
}
