/*
 * Plain stand-in for a map renderer's tile cache (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.map.layer.cache;

/**
 * Where a tile layer keeps rendered tiles. This stand-in renders no map tiles, so its cache holds
 * none.
 */
public class TileCache {
}
