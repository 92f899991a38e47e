/*
 * A mapsforge layer that draws one bitmap centred on a point given in map pixels, shifted by
 * horizontal and vertical offsets. contains tests taps against that same rectangle. Every member
 * that reads or writes state is synchronized on the marker, so point, bitmap and offsets can
 * change between frames from other threads. The held bitmap's reference count is decremented when
 * it is replaced or the layer is destroyed.
 */
package net.torbeza.tour.widget;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

public class CaptionMarker extends Layer {

	private Bitmap bitmap;
	private int horizontalOffset;
	private int verticalOffset;

	private Point point;

	public CaptionMarker(Point point, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		this.point = point;
		this.bitmap = bitmap;
		this.horizontalOffset = horizontalOffset;
		this.verticalOffset = verticalOffset;
	}

	public synchronized boolean contains(Point layerPosition, Point tapPosition) {
		// For example, a 40x20 bitmap at (100,50) with offsets (0,-10) accepts taps in x 80 to 120
		// and y 30 to 50.
		return new Rectangle(layerPosition.x - (bitmap.getWidth() / 2f) + horizontalOffset, layerPosition.y - (bitmap.getHeight() / 2f) + verticalOffset, layerPosition.x + (bitmap.getWidth() / 2f) + horizontalOffset, layerPosition.y + (bitmap.getHeight() / 2f) + verticalOffset).contains(tapPosition);
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// A marker with no position or bitmap draws nothing.
		if (this.point == null || this.bitmap == null) {
			return;
		}

		MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

		// the marker position is already given in pixel coordinates
		final double pointX = this.point.x;
		final double pointY = this.point.y;

		final int halfBitmapWidth = this.bitmap.getWidth() / 2;
		final int halfBitmapHeight = this.bitmap.getHeight() / 2;
		// Subtracting topLeftPoint turns map pixels into canvas pixels. For example, point
		// (500,300), top-left (400,200) and a 40x20 bitmap with zero offsets put the corner at
		// (80,90).
		final int bitmapX = (int) (pointX - topLeftPoint.x - halfBitmapWidth + this.horizontalOffset);
		final int bitmapY = (int) (pointY - topLeftPoint.y - halfBitmapHeight + this.verticalOffset);

		int right = bitmapX + this.bitmap.getWidth();
		int bottom = bitmapY + this.bitmap.getHeight();

		Rectangle bitmapRectangle = new Rectangle(bitmapX, bitmapY, right, bottom);

		Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
		// A bitmap lying wholly outside the canvas is skipped.
		if (!canvasRectangle.intersects(bitmapRectangle)) {
			return;
		}

		canvas.drawBitmap(this.bitmap, bitmapX, bitmapY);
	}

	public synchronized Bitmap getBitmap() {
		return this.bitmap;
	}

	public synchronized void setBitmap(Bitmap bitmap) {
		// Setting an equal bitmap returns early so its count is not dropped. The incoming bitmap's
		// count is left as passed in.
		if (this.bitmap != null && this.bitmap.equals(bitmap)) {
			return;
		}
		if (this.bitmap != null) {
			this.bitmap.decrementRefCount();
		}
		this.bitmap = bitmap;
	}

	public synchronized int getHorizontalOffset() {
		return this.horizontalOffset;
	}

	public synchronized void setHorizontalOffset(int horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}

	/**
	 * @return the position of this marker (null if there is none).
	 */
	public synchronized Point getPoint() {
		return this.point;
	}

	public synchronized int getVerticalOffset() {
		return this.verticalOffset;
	}

	public synchronized void setVerticalOffset(int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

	/**
	 * Call when this object should clean up. Currently, releases reference to bitmap.
	 */
	@Override
	public synchronized void onDestroy() {
		if (this.bitmap != null) {
			this.bitmap.decrementRefCount();
		}
	}

	/**
	 * Sets the position of this marker. A value of null is allowed.
	 *
	 * @param position the new position of this marker (may be null).
	 */
	public synchronized void setPosition(Point position) {
		this.point = position;
	}
}
