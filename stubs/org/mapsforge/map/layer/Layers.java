/*
 * Plain stand-in for a map renderer's layer list (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.map.layer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mapsforge.map.model.DisplayModel;

/**
 * The layers of one map, in drawing order: later layers are drawn above earlier ones and get taps
 * first. Every change repaints the map. Safe to use from any thread; a caller that reads several
 * entries in a row can hold this object's lock.
 */
public class Layers {
	private final List<Layer> layers = new ArrayList<Layer>();
	private final DisplayModel displayModel;
	private final Runnable redrawer;

	Layers(DisplayModel displayModel, Runnable redrawer) {
		this.displayModel = displayModel;
		this.redrawer = redrawer;
	}

	/**
	 * @throws IllegalStateException if the layer is already on a map
	 */
	public synchronized void add(Layer layer) {
		layer.assign(this.displayModel, this.redrawer);
		this.layers.add(layer);
		this.redrawer.run();
	}

	/**
	 * @throws IllegalStateException if the layer is already on a map
	 */
	public synchronized void add(int index, Layer layer) {
		layer.assign(this.displayModel, this.redrawer);
		this.layers.add(index, layer);
		this.redrawer.run();
	}

	public synchronized void addAll(Collection<Layer> layers) {
		for (Layer layer : layers) {
			layer.assign(this.displayModel, this.redrawer);
			this.layers.add(layer);
		}
		this.redrawer.run();
	}

	public synchronized Layer get(int index) {
		return this.layers.get(index);
	}

	/** @return false if the layer was not on this map */
	public synchronized boolean remove(Layer layer) {
		if (!this.layers.remove(layer)) {
			return false;
		}
		layer.unassign();
		this.redrawer.run();
		return true;
	}

	/** Removes each of the layers that is on this map. */
	public synchronized void remove(List<Layer> layers) {
		for (Layer layer : layers) {
			if (this.layers.remove(layer)) {
				layer.unassign();
			}
		}
		this.redrawer.run();
	}

	public synchronized int size() {
		return this.layers.size();
	}
}
