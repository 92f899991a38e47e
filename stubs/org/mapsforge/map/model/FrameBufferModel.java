/*
 * Plain stand-in for a map renderer's frame buffer settings (mapsforge 0.5.0 API, as this project
 * calls it).
 */
package org.mapsforge.map.model;

/**
 * Frame buffer settings of one map view.
 */
public class FrameBufferModel {
	/** How much larger than the screen the buffered map area is; tile caches are sized by it. */
	private double overdrawFactor = 1.2;

	public synchronized double getOverdrawFactor() {
		return this.overdrawFactor;
	}
}
