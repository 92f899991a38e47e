/*
 * Plain stand-in for a map renderer's layer manager (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.layer;

import org.mapsforge.map.model.DisplayModel;

/**
 * Holds the layers of one map view.
 */
public class LayerManager {
	private final Layers layers;

	/**
	 * @param redrawer repaints the map view; run after every change of the layers
	 */
	public LayerManager(DisplayModel displayModel, Runnable redrawer) {
		this.layers = new Layers(displayModel, redrawer);
	}

	public Layers getLayers() {
		return this.layers;
	}
}
