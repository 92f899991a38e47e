/*
 * Plain stand-in for a map renderer's pinch-zoom listener (mapsforge 0.5.0 API, as this project
 * calls it).
 */
package org.mapsforge.map.android.input;

import android.view.ScaleGestureDetector;

import org.mapsforge.map.model.MapViewPosition;

/**
 * Pinch zoom. While the pinch goes on the map is shown scaled by the pinch (the same for every
 * listener on the same gesture); when it ends the zoom level changes by the nearest whole power
 * of two of the scale, and the map is shown unscaled again.
 */
public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
	private final MapViewPosition mapViewPosition;
	private double scaleFactor = 1;

	public ScaleListener(MapViewPosition mapViewPosition) {
		this.mapViewPosition = mapViewPosition;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		this.scaleFactor = 1;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		this.scaleFactor *= detector.getScaleFactor();
		this.mapViewPosition.setScaleFactorAdjustment(this.scaleFactor);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		int zoomLevelDiff = (int) Math.round(Math.log(this.scaleFactor) / Math.log(2));
		if (zoomLevelDiff != 0) {
			this.mapViewPosition.setZoomLevel((byte) (this.mapViewPosition.getZoomLevel() + zoomLevelDiff));
		}
		this.mapViewPosition.setScaleFactorAdjustment(1);
	}
}
