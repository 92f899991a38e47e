/*
 * Plain stand-in for a map renderer's map model (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.map.model;

/**
 * The state of one map view.
 */
public class Model {
	public final DisplayModel displayModel = new DisplayModel();
	public final FrameBufferModel frameBufferModel = new FrameBufferModel();
	public final MapViewPosition mapViewPosition = new MapViewPosition();
}
