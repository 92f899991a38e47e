/*
 * Plain stand-in for a map renderer's drawing surface (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.core.graphics;

/**
 * The surface a layer draws on, the size of the map view.
 */
public interface Canvas {
	int getWidth();

	int getHeight();

	/** Draws the bitmap with its top-left corner at (left, top). */
	void drawBitmap(Bitmap bitmap, int left, int top);
}
