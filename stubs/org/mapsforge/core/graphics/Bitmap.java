/*
 * Plain stand-in for a map renderer's bitmap type (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.core.graphics;

/**
 * An image that markers draw. It is reference counted: a new bitmap holds one reference, its
 * creator's; whoever keeps it calls incrementRefCount, and each holder calls decrementRefCount when
 * it lets go. When the count reaches zero the pixels are released.
 */
public interface Bitmap {
	int getWidth();

	int getHeight();

	void incrementRefCount();

	void decrementRefCount();
}
