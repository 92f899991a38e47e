/*
 * Plain stand-in for a map renderer's map position (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.core.model;

/**
 * A map centre with a zoom level.
 */
public class MapPosition {
	public final LatLong latLong;
	public final byte zoomLevel;

	public MapPosition(LatLong latLong, byte zoomLevel) {
		this.latLong = latLong;
		this.zoomLevel = zoomLevel;
	}
}
