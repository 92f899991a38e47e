/*
 * Plain stand-in for a map renderer's paint style (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.core.graphics;

public enum Style {
	/** Shapes are filled (a new paint's style). */
	FILL,
	/** Only outlines are drawn. */
	STROKE
}
