/*
 * Plain stand-in for a map renderer's tile worker settings (mapsforge 0.5.0 API, as this project
 * calls it).
 */
package org.mapsforge.map.layer.renderer;

/**
 * Settings of the thread that renders map tiles. This stand-in renders none; the setting is kept
 * for its callers.
 */
public final class MapWorker {
	/** Whether tile rendering times are logged. */
	public static boolean DEBUG_TIMING = false;

	private MapWorker() {
	}
}
