/*
 * Plain stand-in for a map renderer's tile layer (mapsforge 0.5.0 API, as this project calls it,
 * plus the renderCaption hook).
 */
package org.mapsforge.map.layer.renderer;

import java.io.File;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

/**
 * The base-map layer: a map file, styled by a render theme. This stand-in draws no base map (the
 * map view's plain background shows through) and places no labels, so renderCaption is never
 * called here; what it does keep is the map file's header, read by setMapFile.
 */
public class TileRendererLayer extends Layer {
	private final TileCache tileCache;
	private final MapViewPosition mapViewPosition;
	private final boolean isTransparent;
	private final boolean renderLabels;
	private final GraphicFactory graphicFactory;
	private final MapDatabase mapDatabase = new MapDatabase();
	private XmlRenderTheme xmlRenderTheme;

	public TileRendererLayer(TileCache tileCache, MapViewPosition mapViewPosition, boolean isTransparent,
			boolean renderLabels, GraphicFactory graphicFactory) {
		this.tileCache = tileCache;
		this.mapViewPosition = mapViewPosition;
		this.isTransparent = isTransparent;
		this.renderLabels = renderLabels;
		this.graphicFactory = graphicFactory;
	}

	/**
	 * Opens the map file and reads its header.
	 *
	 * @throws IllegalArgumentException if the file cannot be read
	 */
	public void setMapFile(File mapFile) {
		this.mapDatabase.closeFile();
		this.mapDatabase.openFile(mapFile);
	}

	public MapDatabase getMapDatabase() {
		return this.mapDatabase;
	}

	/** @param xmlRenderTheme the theme that styles the map, or null */
	public synchronized void setXmlRenderTheme(XmlRenderTheme xmlRenderTheme) {
		this.xmlRenderTheme = xmlRenderTheme;
	}

	/**
	 * Called by a renderer for each map label it places.
	 *
	 * @param caption the label text
	 * @param tilePixel the label's centre as an absolute map pixel at the tile's zoom level
	 * @param tile the tile being rendered
	 * @param captionTextHeight the height of the label text in pixels
	 */
	public void renderCaption(String caption, Point tilePixel, Tile tile, int captionTextHeight) {
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
	}

	@Override
	public void onDestroy() {
		this.mapDatabase.closeFile();
	}
}
