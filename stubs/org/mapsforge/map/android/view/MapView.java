/*
 * Plain stand-in for a map renderer's map view (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.map.android.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidCanvas;
import org.mapsforge.map.android.input.ScaleListener;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.scalebar.DistanceUnitAdapter;

/**
 * Shows the map: a plain background with the layers drawn over it in list order, and optionally a
 * scale bar. Dragging pans, pinching zooms, and taps and long presses go to the layers from the
 * top down. It repaints whenever the layers or the position change.
 */
public class MapView extends View {
	private static final int BACKGROUND_COLOR = Color.rgb(242, 239, 233);
	/** Longest a scale bar may be, in dp. */
	private static final int SCALE_BAR_MAX_WIDTH_DP = 100;
	private static final int SCALE_BAR_MARGIN_DP = 8;

	private final Model model = new Model();
	private final LayerManager layerManager;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;
	private final Paint scaleBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DistanceUnitAdapter[] scaleBarUnits = new DistanceUnitAdapter[0];

	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		Runnable redrawer = this::postInvalidate;
		this.layerManager = new LayerManager(this.model.displayModel, redrawer);
		this.model.mapViewPosition.addObserver(redrawer);
		this.gestureDetector = new GestureDetector(context, new GestureListener());
		this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener(this.model.mapViewPosition));
		float density = getResources().getDisplayMetrics().density;
		this.scaleBarPaint.setColor(Color.BLACK);
		this.scaleBarPaint.setStrokeWidth(2 * density);
		this.scaleBarPaint.setTextSize(12 * density);
	}

	public Model getModel() {
		return this.model;
	}

	public LayerManager getLayerManager() {
		return this.layerManager;
	}

	/**
	 * Whether to show zoom buttons. This stand-in has none to show: the map zooms by pinching.
	 */
	public void setBuiltInZoomControls(boolean showZoomControls) {
	}

	/**
	 * Shows a scale bar in each given unit (null entries are skipped), bottom left; with none, no
	 * scale bar.
	 */
	public void setScaleBar(DistanceUnitAdapter... units) {
		List<DistanceUnitAdapter> shown = new ArrayList<DistanceUnitAdapter>();
		for (DistanceUnitAdapter unit : units) {
			if (unit != null) {
				shown.add(unit);
			}
		}
		this.scaleBarUnits = shown.toArray(new DistanceUnitAdapter[0]);
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.scaleGestureDetector.onTouchEvent(event);
		this.gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(android.graphics.Canvas androidCanvas) {
		androidCanvas.drawColor(BACKGROUND_COLOR);
		int width = getWidth();
		int height = getHeight();
		LatLong center = this.model.mapViewPosition.getCenter();
		byte zoomLevel = this.model.mapViewPosition.getZoomLevel();
		float scale = (float) this.model.mapViewPosition.getScaleFactorAdjustment();
		long mapSize = MercatorProjection.getMapSize(zoomLevel, this.model.displayModel.getTileSize());
		Point topLeftPoint = getTopLeftPoint(center, mapSize);
		LatLong topLeft = MercatorProjection.fromPixels(topLeftPoint.x, topLeftPoint.y, mapSize);
		LatLong bottomRight = MercatorProjection.fromPixels(topLeftPoint.x + width, topLeftPoint.y + height, mapSize);
		BoundingBox boundingBox = new BoundingBox(bottomRight.latitude, topLeft.longitude, topLeft.latitude,
				bottomRight.longitude);

		androidCanvas.save();
		androidCanvas.scale(scale, scale, width / 2f, height / 2f);
		AndroidCanvas canvas = new AndroidCanvas(androidCanvas, width, height);
		for (Layer layer : getLayersInOrder()) {
			layer.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
		androidCanvas.restore();

		drawScaleBars(androidCanvas, center, mapSize, height);
	}

	private List<Layer> getLayersInOrder() {
		Layers layers = this.layerManager.getLayers();
		List<Layer> inOrder = new ArrayList<Layer>();
		synchronized (layers) {
			for (int i = 0; i < layers.size(); i++) {
				inOrder.add(layers.get(i));
			}
		}
		return inOrder;
	}

	/** The absolute map pixel of the view's top-left corner when the view is centred on center. */
	private Point getTopLeftPoint(LatLong center, long mapSize) {
		return new Point(MercatorProjection.longitudeToPixelX(center.longitude, mapSize) - getWidth() / 2.0,
				MercatorProjection.latitudeToPixelY(center.latitude, mapSize) - getHeight() / 2.0);
	}

	/** Each scale bar shows the longest of its unit's values that fits, measured at the centre. */
	private void drawScaleBars(android.graphics.Canvas androidCanvas, LatLong center, long mapSize, int height) {
		float density = getResources().getDisplayMetrics().density;
		float left = SCALE_BAR_MARGIN_DP * density;
		float bottom = height - SCALE_BAR_MARGIN_DP * density;
		for (DistanceUnitAdapter unit : this.scaleBarUnits) {
			double pixelsPerUnit = MercatorProjection.metersToPixels(unit.getMeterRatio(), center.latitude, mapSize);
			for (int value : unit.getScaleBarValues()) {
				float length = (float) (value * pixelsPerUnit);
				if (length <= SCALE_BAR_MAX_WIDTH_DP * density) {
					androidCanvas.drawLine(left, bottom, left + length, bottom, this.scaleBarPaint);
					androidCanvas.drawText(unit.getScaleText(value), left, bottom - 4 * density, this.scaleBarPaint);
					break;
				}
			}
			bottom -= 24 * density;
		}
	}

	/** Hands a tap or long press to the layers, top layer first, until one takes it. */
	private void dispatchTap(MotionEvent event, boolean longPress) {
		LatLong center = this.model.mapViewPosition.getCenter();
		long mapSize = MercatorProjection.getMapSize(this.model.mapViewPosition.getZoomLevel(),
				this.model.displayModel.getTileSize());
		Point topLeftPoint = getTopLeftPoint(center, mapSize);
		Point tapXY = new Point(event.getX(), event.getY());
		LatLong tapLatLong = MercatorProjection.fromPixels(topLeftPoint.x + tapXY.x, topLeftPoint.y + tapXY.y, mapSize);
		List<Layer> layers = getLayersInOrder();
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer layer = layers.get(i);
			LatLong position = layer.getPosition();
			Point layerXY = null;
			if (position != null) {
				layerXY = new Point(MercatorProjection.longitudeToPixelX(position.longitude, mapSize) - topLeftPoint.x,
						MercatorProjection.latitudeToPixelY(position.latitude, mapSize) - topLeftPoint.y);
			}
			boolean handled = longPress ? layer.onLongPress(tapLatLong, layerXY, tapXY) : layer.onTap(tapLatLong,
					layerXY, tapXY);
			if (handled) {
				return;
			}
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/** Moves the centre by the dragged distance, in map pixels at the current zoom level. */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			double scale = model.mapViewPosition.getScaleFactorAdjustment();
			LatLong center = model.mapViewPosition.getCenter();
			long mapSize = MercatorProjection.getMapSize(model.mapViewPosition.getZoomLevel(),
					model.displayModel.getTileSize());
			double x = MercatorProjection.longitudeToPixelX(center.longitude, mapSize) + distanceX / scale;
			double y = MercatorProjection.latitudeToPixelY(center.latitude, mapSize) + distanceY / scale;
			model.mapViewPosition.setCenter(MercatorProjection.fromPixels(x, y, mapSize));
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			dispatchTap(e, false);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			dispatchTap(e, true);
		}
	}
}
