/*
 * Plain stand-in for a map renderer's pixel point (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.core.model;

/**
 * A point in pixels, x to the right and y downwards.
 */
public class Point {
	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
