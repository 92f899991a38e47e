/*
 * Plain stand-in for a map renderer's metric scale bar unit (mapsforge 0.5.0 API, as this project
 * calls it).
 */
package org.mapsforge.map.scalebar;

/**
 * Metres, labelled in m below one kilometre and in km from there on.
 */
public final class MetricUnitAdapter implements DistanceUnitAdapter {
	public static final MetricUnitAdapter INSTANCE = new MetricUnitAdapter();

	private static final int[] SCALE_BAR_VALUES = { 10000000, 5000000, 2000000, 1000000, 500000, 200000, 100000,
			50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1 };

	private MetricUnitAdapter() {
	}

	@Override
	public double getMeterRatio() {
		return 1;
	}

	@Override
	public int[] getScaleBarValues() {
		return SCALE_BAR_VALUES;
	}

	@Override
	public String getScaleText(int value) {
		if (value < 1000) {
			return value + " m";
		}
		return value / 1000 + " km";
	}
}
