/*
 * Plain stand-in for a map renderer's marker overlay (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.layer.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

/**
 * A bitmap centred on a geographic position, shifted by a horizontal and a vertical offset in
 * pixels. The marker holds one reference to its bitmap and releases it in onDestroy.
 */
public class Marker extends Layer {
	private LatLong latLong;
	private final Bitmap bitmap;
	private final int horizontalOffset;
	private final int verticalOffset;

	public Marker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		this.latLong = latLong;
		this.bitmap = bitmap;
		this.horizontalOffset = horizontalOffset;
		this.verticalOffset = verticalOffset;
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (this.latLong == null || this.bitmap == null) {
			return;
		}
		long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
		double pixelX = MercatorProjection.longitudeToPixelX(this.latLong.longitude, mapSize);
		double pixelY = MercatorProjection.latitudeToPixelY(this.latLong.latitude, mapSize);
		int left = (int) (pixelX - topLeftPoint.x - this.bitmap.getWidth() / 2 + this.horizontalOffset);
		int top = (int) (pixelY - topLeftPoint.y - this.bitmap.getHeight() / 2 + this.verticalOffset);
		Rectangle bitmapArea = new Rectangle(left, top, left + this.bitmap.getWidth(), top + this.bitmap.getHeight());
		if (!new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()).intersects(bitmapArea)) {
			return;
		}
		canvas.drawBitmap(this.bitmap, left, top);
	}

	@Override
	public synchronized LatLong getPosition() {
		return this.latLong;
	}

	public synchronized void setLatLong(LatLong latLong) {
		this.latLong = latLong;
	}

	@Override
	public synchronized void onDestroy() {
		if (this.bitmap != null) {
			this.bitmap.decrementRefCount();
		}
	}
}
