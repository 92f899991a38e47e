/*
 * Plain stand-in for a map renderer's bounding box (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.core.model;

/**
 * A geographic area between two latitudes and two longitudes, in degrees.
 */
public class BoundingBox {
	public final double minLatitude;
	public final double minLongitude;
	public final double maxLatitude;
	public final double maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}
}
