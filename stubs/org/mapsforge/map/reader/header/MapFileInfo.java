/*
 * Plain stand-in for a map renderer's map file header (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.reader.header;

import org.mapsforge.core.model.BoundingBox;

/**
 * What the header of a map file says.
 */
public class MapFileInfo {
	/** The area the map file covers. */
	public final BoundingBox boundingBox;

	public MapFileInfo(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}
}
