/*
 * Plain stand-in for a map renderer's map activity template (mapsforge 0.5.0 API, as this project
 * calls it).
 */
package org.mapsforge.map.android.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * An activity showing one map view. onCreate runs, in this order: createSharedPreferences, the map
 * view (the layout's MapView, its position restored or the default one), createTileCaches,
 * createLayers and createControls. The map position is saved when the activity pauses and restored
 * when it is created again.
 */
public abstract class MapViewerTemplate extends Activity {
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_ZOOM_LEVEL = "zoomLevel";

	protected MapView mapView;
	protected List<TileCache> tileCaches = new ArrayList<TileCache>();
	protected XmlRenderThemeStyleMenu renderThemeStyleMenu;
	/** Where the map position is kept across pauses. */
	private SharedPreferences positionStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createSharedPreferences();
		createMapView();
		createTileCaches();
		createLayers();
		createControls();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MapViewPosition position = this.mapView.getModel().mapViewPosition;
		LatLong center = position.getCenter();
		this.positionStore.edit()
				.putLong(KEY_LATITUDE, Double.doubleToLongBits(center.latitude))
				.putLong(KEY_LONGITUDE, Double.doubleToLongBits(center.longitude))
				.putInt(KEY_ZOOM_LEVEL, position.getZoomLevel())
				.apply();
	}

	/** Takes every layer off the map and lets each release what it holds. */
	@Override
	protected void onDestroy() {
		Layers layers = this.mapView.getLayerManager().getLayers();
		List<Layer> removed = new ArrayList<Layer>();
		synchronized (layers) {
			for (int i = 0; i < layers.size(); i++) {
				removed.add(layers.get(i));
			}
			layers.remove(removed);
		}
		for (Layer layer : removed) {
			layer.onDestroy();
		}
		super.onDestroy();
	}

	/** Opens the preferences the map position is kept in, named by getPersistableId. */
	protected void createSharedPreferences() {
		this.positionStore = getSharedPreferences(getPersistableId(), MODE_PRIVATE);
	}

	protected abstract void createTileCaches();

	protected abstract void createLayers();

	protected abstract void createControls();

	protected abstract int getLayoutId();

	protected abstract int getMapViewId();

	protected abstract String getMapFileName();

	protected abstract XmlRenderTheme getRenderTheme();

	/** The position shown when none has been saved. */
	protected abstract MapPosition getDefaultInitialPosition();

	/** The map file: getMapFileName under the root of external storage. */
	protected File getMapFile() {
		return new File(Environment.getExternalStorageDirectory(), getMapFileName());
	}

	/** Names what this activity keeps: its class's simple name. */
	protected String getPersistableId() {
		return getClass().getSimpleName();
	}

	/** The share of the screen the map view takes, for sizing tile caches: all of it. */
	protected float getScreenRatio() {
		return 1.0f;
	}

	private void createMapView() {
		setContentView(getLayoutId());
		this.mapView = (MapView) findViewById(getMapViewId());
		MapViewPosition position = this.mapView.getModel().mapViewPosition;
		if (this.positionStore.contains(KEY_LATITUDE)) {
			position.setCenter(new LatLong(Double.longBitsToDouble(this.positionStore.getLong(KEY_LATITUDE, 0)),
					Double.longBitsToDouble(this.positionStore.getLong(KEY_LONGITUDE, 0))));
			position.setZoomLevel((byte) this.positionStore.getInt(KEY_ZOOM_LEVEL, 0));
		} else {
			MapPosition initial = getDefaultInitialPosition();
			position.setCenter(initial.latLong);
			position.setZoomLevel(initial.zoomLevel);
		}
	}
}
