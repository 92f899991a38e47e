/*
 * A map marker that draws its bitmap rotated by the public rotation value. On each draw it turns
 * the Android canvas about the bitmap centre at the marker position, then lets the mapsforge
 * Marker draw as usual, and then restores the canvas. The position and bitmap used for the pivot
 * are copied at construction, so changing the superclass position or bitmap later does not move
 * the pivot.
 */
package net.torbeza.tour.widget;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class RotatingMarker extends Marker{
	
	private LatLong llPosition;
	private Bitmap bp;
	/**
	 * Angle in degrees passed to Canvas.rotate; positive values turn clockwise. It is read on
	 * every draw.
	 */
	public float rotation = 0;
	
	public RotatingMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
		this.bp = bitmap;
		this.llPosition = latLong;
	}
	
	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint){

		android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);
	    // The save and restore pair keeps the rotation from carrying over to other layers drawn on
	    // the same canvas.
	    androidCanvas.save();
		
		long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
		double pixelX = MercatorProjection.longitudeToPixelX(llPosition.longitude, mapSize);
		double pixelY = MercatorProjection.latitudeToPixelY(llPosition.latitude, mapSize); 
		// rotate around the center of the bitmap at the marker position
		int halfBitmapWidth = bp.getWidth() / 2;
		int halfBitmapHeight = bp.getHeight() / 2;
		// left + halfBitmapWidth gives back pixelX - topLeftPoint.x, less integer truncation, so
		// the pivot is the marker point on screen; the marker offsets are not part of it.
		int left = (int) (pixelX - topLeftPoint.x - halfBitmapWidth);
		int top = (int) (pixelY - topLeftPoint.y - halfBitmapHeight);
		
		androidCanvas.rotate(rotation,
				left+halfBitmapWidth,
				top+halfBitmapHeight);
		
		super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		androidCanvas.restore();
	}
	
}
