/*
 * Plain stand-in for a map renderer's rectangle (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.core.model;

/**
 * An area in pixels between left and right and between top and bottom; the edges belong to it.
 */
public class Rectangle {
	public final double left;
	public final double top;
	public final double right;
	public final double bottom;

	public Rectangle(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public boolean contains(Point point) {
		return this.left <= point.x && this.right >= point.x && this.top <= point.y && this.bottom >= point.y;
	}

	/** True when the two rectangles overlap or touch. */
	public boolean intersects(Rectangle rectangle) {
		return this.left <= rectangle.right && rectangle.left <= this.right && this.top <= rectangle.bottom
				&& rectangle.top <= this.bottom;
	}
}
