/*
 * Plain stand-in for a map renderer's graphics factory (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.core.graphics;

/**
 * Creates the platform's graphic objects.
 */
public interface GraphicFactory {
	Paint createPaint();
}
