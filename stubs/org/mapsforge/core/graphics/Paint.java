/*
 * Plain stand-in for a map renderer's paint type (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.core.graphics;

/**
 * How lines are drawn: colour, width, style and dashes.
 */
public interface Paint {
	/** @param color an ARGB colour */
	void setColor(int color);

	/** @param strokeWidth the line width in pixels */
	void setStrokeWidth(float strokeWidth);

	void setStyle(Style style);

	/** @param strokeDasharray alternating dash and gap lengths in pixels */
	void setDashPathEffect(float[] strokeDasharray);
}
