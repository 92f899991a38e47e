/*
 * Plain stand-in for a map renderer's display settings (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.model;

/**
 * Display settings of one map view. The tile size, in screen pixels, sets the scale of every
 * projection: 256 pixels times the screen density times the user's scale factor.
 */
public class DisplayModel {
	private static final int DEFAULT_TILE_SIZE = 256;

	private static float defaultUserScaleFactor = 1f;
	private static float deviceScaleFactor = 1f;

	private float userScaleFactor = defaultUserScaleFactor;
	/** Share of a tile's width a map label may take; kept for a renderer, none runs here. */
	private float maxTextWidthFactor = 0.7f;

	/** The user scale factor that new display models start with. */
	public static synchronized float getDefaultUserScaleFactor() {
		return defaultUserScaleFactor;
	}

	public static synchronized void setDefaultUserScaleFactor(float scaleFactor) {
		defaultUserScaleFactor = scaleFactor;
	}

	/** Set from the screen density when the application starts. */
	public static synchronized void setDeviceScaleFactor(float scaleFactor) {
		deviceScaleFactor = scaleFactor;
	}

	public synchronized int getTileSize() {
		return (int) (DEFAULT_TILE_SIZE * deviceScaleFactor * this.userScaleFactor);
	}

	public synchronized void setUserScaleFactor(float scaleFactor) {
		this.userScaleFactor = scaleFactor;
	}

	public synchronized void setMaxTextWidthFactor(float maxTextWidthFactor) {
		this.maxTextWidthFactor = maxTextWidthFactor;
	}
}
