/*
 * Plain stand-in for a map renderer's Android graphics factory (mapsforge 0.5.0 API, as this
 * project calls it).
 */
package org.mapsforge.map.android.graphics;

import android.app.Application;
import android.graphics.drawable.Drawable;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.model.DisplayModel;

/**
 * Creates the map's graphic objects on Android and converts between them and Android's own.
 */
public final class AndroidGraphicFactory implements GraphicFactory {
	public static final AndroidGraphicFactory INSTANCE = new AndroidGraphicFactory();

	private AndroidGraphicFactory() {
	}

	/**
	 * Called once when the application starts: map sizes follow the screen density.
	 */
	public static void createInstance(Application application) {
		DisplayModel.setDeviceScaleFactor(application.getResources().getDisplayMetrics().density);
	}

	/**
	 * A map bitmap holding the drawable drawn at its intrinsic size.
	 */
	public static Bitmap convertToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
				android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return new AndroidBitmap(bitmap);
	}

	/**
	 * A map bitmap that takes over the given Android bitmap; it is recycled when the map bitmap's
	 * last reference is released.
	 */
	public static Bitmap convertToBitmap(android.graphics.Bitmap bitmap) {
		return new AndroidBitmap(bitmap);
	}

	/** The Android canvas that a map canvas draws on. */
	public static android.graphics.Canvas getCanvas(Canvas canvas) {
		return ((AndroidCanvas) canvas).canvas;
	}

	/** The Android paint behind a map paint. */
	public static android.graphics.Paint getPaint(Paint paint) {
		return ((AndroidPaint) paint).paint;
	}

	@Override
	public Paint createPaint() {
		return new AndroidPaint();
	}
}
