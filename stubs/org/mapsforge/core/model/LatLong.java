/*
 * Plain stand-in for a map renderer's geographic point (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.core.model;

/**
 * A geographic position in degrees (WGS 84).
 */
public class LatLong {
	public final double latitude;
	public final double longitude;

	public LatLong(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "latitude=" + this.latitude + ", longitude=" + this.longitude;
	}
}
