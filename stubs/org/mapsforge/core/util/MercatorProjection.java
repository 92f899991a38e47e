/*
 * Plain stand-in for a map renderer's projection helpers (mapsforge 0.5.0 API, as this project
 * calls it).
 */
package org.mapsforge.core.util;

import org.mapsforge.core.model.LatLong;

/**
 * Web Mercator (spherical Mercator) between degrees and absolute map pixels. At a zoom level the
 * whole world is a square of mapSize pixels; x grows eastwards from longitude -180 and y grows
 * southwards from the northern limit of the projection.
 */
public final class MercatorProjection {
	/** Circumference of the earth at the equator, in metres. */
	private static final double EARTH_CIRCUMFERENCE = 40075016.686;
	/** Latitude at which the projection's square ends. */
	private static final double LATITUDE_MAX = 85.05112877980659;

	private MercatorProjection() {
	}

	/** The width and height of the whole map in pixels at this zoom level. */
	public static long getMapSize(byte zoomLevel, int tileSize) {
		return (long) tileSize << zoomLevel;
	}

	public static double longitudeToPixelX(double longitude, long mapSize) {
		return (longitude + 180) / 360 * mapSize;
	}

	/** Latitudes beyond the projection's limit give the top or bottom edge. */
	public static double latitudeToPixelY(double latitude, long mapSize) {
		double sinLatitude = Math.sin(Math.toRadians(Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude))));
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		return Math.min(Math.max(0, y * mapSize), mapSize);
	}

	/** The inverse of the two functions above; pixels outside the map are projected all the same. */
	public static LatLong fromPixels(double pixelX, double pixelY, long mapSize) {
		double longitude = pixelX / mapSize * 360 - 180;
		double y = 0.5 - pixelY / mapSize;
		double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
		return new LatLong(latitude, longitude);
	}

	/** How many pixels a distance in metres covers at this latitude. */
	public static double metersToPixels(double meters, double latitude, long mapSize) {
		double metersPerPixel = Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / mapSize;
		return meters / metersPerPixel;
	}
}
