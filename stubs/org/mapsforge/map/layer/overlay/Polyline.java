/*
 * Plain stand-in for a map renderer's polyline overlay (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.layer.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.graphics.Path;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

/**
 * A line through geographic points, drawn with the given paint.
 */
public class Polyline extends Layer {
	private final List<LatLong> latLongs = new CopyOnWriteArrayList<LatLong>();
	private final Paint paintStroke;

	public Polyline(Paint paintStroke, GraphicFactory graphicFactory) {
		this.paintStroke = paintStroke;
	}

	/** The live list of points: points added to it, before or after the line is on the map, are drawn. */
	public List<LatLong> getLatLongs() {
		return this.latLongs;
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (this.latLongs.size() < 2 || this.paintStroke == null) {
			return;
		}
		long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
		Path path = new Path();
		boolean first = true;
		for (LatLong latLong : this.latLongs) {
			float x = (float) (MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize) - topLeftPoint.x);
			float y = (float) (MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize) - topLeftPoint.y);
			if (first) {
				path.moveTo(x, y);
				first = false;
			} else {
				path.lineTo(x, y);
			}
		}
		AndroidGraphicFactory.getCanvas(canvas).drawPath(path, AndroidGraphicFactory.getPaint(this.paintStroke));
	}
}
