package net.torbeza.tour.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Reads the device position from the GPS and network providers. The one-argument form only
 * reads the last known fix; with a listener, getLocation() also registers it for updates, which
 * arrive on the main thread until stopUsingGPS().
 * The constructors only keep their arguments: the one-argument form runs in field initialisers,
 * before the activity has a base context.
 */
public class GPSTracker {
	// The minimum time (ms) and distance (m) between updates.
	private static final long MIN_TIME_BW_UPDATES = 1000 * 5;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 5;

	private final Context context;
	private final LocationListener listener;
	private LocationManager locationManager = null;
	private boolean updating = false;
	private Location location = null;

	public GPSTracker(Context context) {
		this(context, null);
	}

	public GPSTracker(Context context, LocationListener listener) {
		this.context = context;
		this.listener = listener;
	}

	private LocationManager getLocationManager() {
		if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager;
	}

	/**
	 * The newest last-known fix of the enabled providers, or null. The first call with a
	 * listener starts the updates.
	 */
	public Location getLocation() {
		LocationManager lm = getLocationManager();
		boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (listener != null && !updating && (gpsEnabled || networkEnabled)) {
			if (networkEnabled)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, listener, Looper.getMainLooper());
			if (gpsEnabled)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, listener, Looper.getMainLooper());
			updating = true;
		}

		Location best = null;
		if (gpsEnabled)
			best = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (networkEnabled) {
			Location network = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (network != null && (best == null || network.getTime() > best.getTime()))
				best = network;
		}
		if (best != null)
			location = best;
		return location;
	}

	public boolean canGetLocation() {
		LocationManager lm = getLocationManager();
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	/**
	 * Removes the listener's updates; does nothing when none were started.
	 */
	public void stopUsingGPS() {
		if (updating) {
			getLocationManager().removeUpdates(listener);
			updating = false;
		}
	}
}
