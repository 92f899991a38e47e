/*
 * Plain stand-in for a map renderer's map position model (mapsforge 0.5.0 API, as this project
 * calls it).
 */
package org.mapsforge.map.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

/**
 * Centre and zoom level of a map view. It may be read and changed from any thread; observers are
 * told of every change. Whenever the centre is set it is kept inside the map limit, if one is set.
 */
public class MapViewPosition {
	private static final byte ZOOM_LEVEL_MAX = 22;
	/** animateTo moves in this many steps, one every ANIMATION_STEP_MILLIS. */
	private static final int ANIMATION_STEPS = 20;
	private static final long ANIMATION_STEP_MILLIS = 10;

	private final List<Runnable> observers = new CopyOnWriteArrayList<Runnable>();
	private LatLong center = new LatLong(0, 0);
	private byte zoomLevel;
	private BoundingBox mapLimit;
	/** Pinch scale shown until the pinch ends and the zoom level changes. */
	private double scaleFactorAdjustment = 1;
	/** Counts animateTo and setCenter calls, so a running animation stops when a newer move starts. */
	private int moveCount;

	/** The observer runs after every change of centre, zoom or pinch scale. */
	public void addObserver(Runnable observer) {
		this.observers.add(observer);
	}

	public synchronized LatLong getCenter() {
		return this.center;
	}

	public synchronized byte getZoomLevel() {
		return this.zoomLevel;
	}

	public synchronized double getScaleFactorAdjustment() {
		return this.scaleFactorAdjustment;
	}

	/**
	 * The area the centre must stay in, or null for none. It applies the next time the centre is
	 * set.
	 */
	public synchronized void setMapLimit(BoundingBox mapLimit) {
		this.mapLimit = mapLimit;
	}

	public void setCenter(LatLong center) {
		synchronized (this) {
			this.moveCount++;
			this.center = clamp(center);
		}
		notifyObservers();
	}

	/** Zoom levels run from 0 to 22. */
	public void setZoomLevel(byte zoomLevel) {
		synchronized (this) {
			this.zoomLevel = boundedZoomLevel(zoomLevel);
		}
		notifyObservers();
	}

	public void zoomIn() {
		zoom(1);
	}

	public void zoomOut() {
		zoom(-1);
	}

	public void setScaleFactorAdjustment(double scaleFactorAdjustment) {
		synchronized (this) {
			this.scaleFactorAdjustment = scaleFactorAdjustment;
		}
		notifyObservers();
	}

	/**
	 * Moves the centre to the position (kept inside the map limit) in a short animation on a
	 * background thread; it ends about 200 ms later.
	 */
	public void animateTo(LatLong position) {
		final LatLong start;
		final LatLong end;
		final int move;
		synchronized (this) {
			start = this.center;
			end = clamp(position);
			move = ++this.moveCount;
		}
		Thread animation = new Thread("MapViewPosition.animateTo") {
			@Override
			public void run() {
				for (int step = 1; step <= ANIMATION_STEPS; step++) {
					try {
						sleep(ANIMATION_STEP_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
					double f = (double) step / ANIMATION_STEPS;
					synchronized (MapViewPosition.this) {
						if (move != moveCount) {
							return;
						}
						center = new LatLong(start.latitude + (end.latitude - start.latitude) * f,
								start.longitude + (end.longitude - start.longitude) * f);
					}
					notifyObservers();
				}
			}
		};
		animation.setDaemon(true);
		animation.start();
	}

	private void zoom(int zoomLevelDiff) {
		synchronized (this) {
			this.zoomLevel = boundedZoomLevel(this.zoomLevel + zoomLevelDiff);
		}
		notifyObservers();
	}

	private static byte boundedZoomLevel(int zoomLevel) {
		return (byte) Math.max(0, Math.min(ZOOM_LEVEL_MAX, zoomLevel));
	}

	private LatLong clamp(LatLong position) {
		if (this.mapLimit == null) {
			return position;
		}
		double latitude = Math.max(this.mapLimit.minLatitude, Math.min(this.mapLimit.maxLatitude, position.latitude));
		double longitude = Math.max(this.mapLimit.minLongitude, Math.min(this.mapLimit.maxLongitude, position.longitude));
		return new LatLong(latitude, longitude);
	}

	private void notifyObservers() {
		for (Runnable observer : this.observers) {
			observer.run();
		}
	}
}
