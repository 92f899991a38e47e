package net.torbeza.tour.widget;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

/**
 * This class represents an overlay item that is identified by a {@link Bitmap} based Marker.
 * If the Bitmap is null the Marker is not drawn.
 */
public class CommonMarker extends Layer {
	/**
	 * All four fields are guarded by this object's monitor. draw and contains lock it too, so a
	 * setter never changes a value partway through a calculation.
	 */
	private LatLong latLong;
	private Bitmap bitmap;
	private int horizontalOffset;
	private int verticalOffset;
	
	/**
	 * Constructs a marker that is displayed at the specific geographical position with the given
	 * icon and offset values.
	 * 
	 * @param latLong the geographical position of the Marker.
	 * @param bitmap the Bitmap of the Marker.
	 * @param horizontalOffset the horizontal offset of the Bitmap.
	 * @param verticalOffset the vertical offset of the Bitmap.
	 */
	public CommonMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		super();
		
		this.latLong = latLong;
		this.bitmap = bitmap;
		this.horizontalOffset = horizontalOffset;
		this.verticalOffset = verticalOffset;
	}
	
	/**
	 * Hit test in layer pixels. The box is one bitmap wide, centred on the position and shifted by
	 * both offsets. It needs a non-null bitmap.
	 */
	public boolean contains(Point layerPixelPosition, Point tapPoint) {
		synchronized (this) {
			// the hit area spans the full bitmap height above and below the position
			return new Rectangle(layerPixelPosition.x - this.bitmap.getWidth() / 2f
					+ this.horizontalOffset, layerPixelPosition.y - this.bitmap.getHeight()
					+ this.verticalOffset, layerPixelPosition.x
					+ this.bitmap.getWidth() / 2f + this.horizontalOffset, layerPixelPosition.y
					+ this.bitmap.getHeight() + this.verticalOffset)
					.contains(tapPoint);
		}
	}
	
	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		synchronized (this) {
			if (this.latLong != null && this.bitmap != null) {
				// calculate the left and top of the marker
				long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
				double pixelX = MercatorProjection.longitudeToPixelX(this.latLong.longitude, mapSize);
				double pixelY = MercatorProjection.latitudeToPixelY(this.latLong.latitude, mapSize);
				// The bitmap is centred on the position, then shifted by the offsets. For example,
				// a 40x60 bitmap at pixel (1000, 500) with top-left (900, 400) and offsets (0,
				// -30) gives left 80 and top 40. Odd sizes round the half down.
				int halfBitmapWidth = this.bitmap.getWidth() / 2;
				int halfBitmapHeight = this.bitmap.getHeight() / 2;
				int left = (int) (pixelX - topLeftPoint.x - halfBitmapWidth + this.horizontalOffset);
				int top = (int) (pixelY - topLeftPoint.y - halfBitmapHeight + this.verticalOffset);
				int right = left + this.bitmap.getWidth();
				int bottom = top + this.bitmap.getHeight();
				
				Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(),
						canvas.getHeight());
				Rectangle markerRectangle = new Rectangle(left, top, right, bottom);
				// Nothing is drawn when the marker lies wholly off the canvas.
				if (!canvasRectangle.intersects(markerRectangle)) {
					return;
				}
				
				canvas.drawBitmap(this.bitmap, left, top);
			}
		}
	}
	
	/**
	 * @return the current bitmap of this Marker (may be null).
	 */
	public synchronized Bitmap getBitmap() {
		return this.bitmap;
	}
	
	/**
	 * @param bitmap
	 *        the new bitmap of this overlay item (may be null).
	 */
	public synchronized void setBitmap(Bitmap bitmap) {
		// Returning early on an equal bitmap keeps its reference count intact. Otherwise the old
		// bitmap is released, and the new one's reference is taken over without being incremented.
		if (this.bitmap != null && this.bitmap.equals(bitmap)) {
			return;
		}
		if (this.bitmap != null) {
			this.bitmap.decrementRefCount();
		}
		this.bitmap = bitmap;
	}
	
	/**
	 * @return the horizontal marker offset.
	 */
	public synchronized int getHorizontalOffset() {
		return this.horizontalOffset;
	}
	
	/**
	 * @param horizontalOffset
	 *        the horizontal marker offset.
	 */
	public synchronized void setHorizontalOffset(int horizontalOffset) { this.horizontalOffset = horizontalOffset; }
	
	/**
	 * @return the geographical position of the Marker
	 */
	public synchronized LatLong getLatLong() {
		return this.latLong;
	}
	
	/**
	 * @param latLong
	 *        the latLong to set
	 */
	public synchronized void setLatLong(LatLong latLong) {
		this.latLong = latLong;
	}
	
	@Override
	public synchronized LatLong getPosition() {
		return this.latLong;
	}
	
	/**
	 * @return the vertical marker offset.
	 */
	public synchronized int getVerticalOffset() {
		return this.verticalOffset;
	}
	
	/**
	 * @param verticalOffset
	 *        the vertical marker offset.
	 */
	public synchronized void setVerticalOffset(int verticalOffset) { this.verticalOffset = verticalOffset; }
	
	@Override
	public synchronized void onDestroy() {
		// Releases this marker's reference to its bitmap.
		if (this.bitmap != null) {
			this.bitmap.decrementRefCount();
		}
	}
}
