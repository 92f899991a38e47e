/*
 * Plain stand-in for a map renderer's scale bar unit (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.scalebar;

/**
 * A unit of length for the map's scale bar.
 */
public interface DistanceUnitAdapter {
	/** How many metres one unit is. */
	double getMeterRatio();

	/** The lengths the scale bar may show, in units, largest first. */
	int[] getScaleBarValues();

	/** The label for a length in units. */
	String getScaleText(int value);
}
