/*
 * Plain stand-in for a map renderer's layer (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.map.layer;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.model.DisplayModel;

/**
 * Something drawn on the map. A layer belongs to at most one map's Layers list; while it does,
 * displayModel is that map's display model and requestRedraw repaints the map.
 */
public abstract class Layer {
	protected DisplayModel displayModel;
	private Runnable redrawer;

	/**
	 * Draws this layer.
	 *
	 * @param boundingBox the geographic area the canvas shows
	 * @param zoomLevel the zoom level the map is drawn at
	 * @param canvas the map view's canvas
	 * @param topLeftPoint the absolute map pixel, at zoomLevel, of the canvas's top-left corner
	 */
	public abstract void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint);

	/**
	 * Called for a single tap, on the top layer first, until one returns true.
	 *
	 * @param tapLatLong the geographic position tapped
	 * @param layerXY this layer's position (getPosition) in view pixels, or null if it has none
	 * @param tapXY the tap in view pixels
	 * @return true if this layer handled the tap
	 */
	public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		return false;
	}

	/** Like onTap, for a long press. */
	public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
		return false;
	}

	/** The geographic position of this layer, or null if it has none. */
	public LatLong getPosition() {
		return null;
	}

	/** Called when the map is destroyed; releases what the layer holds. */
	public void onDestroy() {
	}

	/** Repaints the map this layer is on, if any. */
	public void requestRedraw() {
		Runnable r;
		synchronized (this) {
			r = this.redrawer;
		}
		if (r != null) {
			r.run();
		}
	}

	synchronized void assign(DisplayModel displayModel, Runnable redrawer) {
		if (this.redrawer != null) {
			throw new IllegalStateException("layer already assigned");
		}
		this.displayModel = displayModel;
		this.redrawer = redrawer;
	}

	synchronized void unassign() {
		this.redrawer = null;
	}
}
