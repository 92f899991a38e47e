/*
 * Plain stand-in for a map renderer's Android bitmap (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.android.graphics;

import org.mapsforge.core.graphics.Bitmap;

/**
 * A map bitmap backed by an android.graphics.Bitmap that it owns.
 */
class AndroidBitmap implements Bitmap {
	final android.graphics.Bitmap bitmap;
	private int refCount = 1;

	AndroidBitmap(android.graphics.Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int getWidth() {
		return this.bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return this.bitmap.getHeight();
	}

	@Override
	public synchronized void incrementRefCount() {
		this.refCount++;
	}

	@Override
	public synchronized void decrementRefCount() {
		this.refCount--;
		if (this.refCount == 0) {
			this.bitmap.recycle();
		}
	}
}
