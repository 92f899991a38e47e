/*
 * Plain stand-in for a map renderer's Android canvas (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.android.graphics;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;

/**
 * A map canvas that draws on an android.graphics.Canvas of the given size (the map view's).
 */
public class AndroidCanvas implements Canvas {
	final android.graphics.Canvas canvas;
	private final int width;
	private final int height;

	public AndroidCanvas(android.graphics.Canvas canvas, int width, int height) {
		this.canvas = canvas;
		this.width = width;
		this.height = height;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public void drawBitmap(Bitmap bitmap, int left, int top) {
		this.canvas.drawBitmap(((AndroidBitmap) bitmap).bitmap, left, top, null);
	}
}
