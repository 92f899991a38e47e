/*
 * Plain stand-in for a map renderer's tile (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.core.model;

/**
 * One square tile of the map at a zoom level, as a renderer hands it to
 * TileRendererLayer.renderCaption.
 */
public class Tile {
	public final long tileX;
	public final long tileY;
	public final byte zoomLevel;
	public final int tileSize;

	public Tile(long tileX, long tileY, byte zoomLevel, int tileSize) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoomLevel = zoomLevel;
		this.tileSize = tileSize;
	}
}
