/*
 * Extends mapsforge's MapViewerTemplate to supply the layout, the map view id, the offline map
 * file path and a start position at zoom 15. It creates one tile cache, one tile renderer layer on
 * top of it, and a metric scale bar. createTileCaches and setMaxTextWidthFactor read
 * sharedPreferences, so createSharedPreferences must run first. Preference changes to scale, text
 * width or tile cache settings restart the activity because those values are read only during
 * setup. The scale bar, debug timing and way filtering are updated in place.
 */
package net.torbeza.tour.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.torbeza.tour.R;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.util.MapViewerTemplate;
import org.mapsforge.map.layer.renderer.MapWorker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

public abstract class MapBaseActivity extends MapViewerTemplate implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String SETTING_SCALEBAR = "scalebar";
	public static final String SETTING_SCALEBAR_BOTH = "both";
	public static final String SETTING_SCALEBAR_IMPERIAL = "imperial";
	public static final String SETTING_SCALEBAR_METRIC = "metric";
	public static final String SETTING_SCALEBAR_NAUTICAL = "nautical";
	public static final String SETTING_SCALEBAR_NONE = "none";
	protected static final int DIALOG_ENTER_COORDINATES = 2923878;
	SharedPreferences sharedPreferences;

	@Override
	protected MapPosition getDefaultInitialPosition()
	{
		// The cast gives zoom level 15.
		return new MapPosition(new LatLong(37.56604, 126.982491), (byte) 15);
	}

	@Override
	protected void createLayers()
	{
		// 지도 레이어 생성
		final TileRendererLayer tileRendererLayer = AndroidUtil.createTileRendererLayer(this.tileCaches.get(0),
				this.mapView.getModel().mapViewPosition, getMapFile(), getRenderTheme(), false, true);
		// Uses tileCaches.get(0), the only cache createTileCaches adds, so the caches must exist
		// before the layers are created.
		this.mapView.getLayerManager().getLayers().add(tileRendererLayer);
		setMaxTextWidthFactor();
	}

	@Override
	protected void createControls()
	{
		setMapScaleBar();
	}

	@Override
	protected void createTileCaches()
	{
		boolean threadedFileSave = this.sharedPreferences.getBoolean("tilecache_threading", true);
		// The queue size is stored as a string and parsed, defaulting to "4"; a non-numeric value
		// throws NumberFormatException.
		int queueSize = Integer.parseInt(this.sharedPreferences.getString("tilecache_queuesize", "4"));

		this.tileCaches.add(AndroidUtil.createTileCache(this, getPersistableId(),
				this.mapView.getModel().displayModel.getTileSize(), getScreenRatio(),
				this.mapView.getModel().frameBufferModel.getOverdrawFactor(),
				threadedFileSave, queueSize));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the listener registered in createSharedPreferences.
		this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void createSharedPreferences()
	{
		super.createSharedPreferences();
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.sharedPreferences.edit().clear();
		this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ("scale".equals(key))
		{
			// The user scale factor is reset to the default before the restart rebuilds the view.
			this.mapView.getModel().displayModel.setUserScaleFactor(DisplayModel.getDefaultUserScaleFactor());
			AndroidUtil.restartActivity(this);
		}
		if ("textwidth".equals(key))
		{
			AndroidUtil.restartActivity(this);
		}

		if ("tilecache_queuesize".equals(key) || "tilecache_threading".equals(key))
		{
			AndroidUtil.restartActivity(this);
		}

		if (SETTING_SCALEBAR.equals(key))
		{
			setMapScaleBar();
		}

		if ("debug_timing".equals(key))
		{
			MapWorker.DEBUG_TIMING = sharedPreferences.getBoolean("debug_timing", false);
		}

		if ("wayfiltering_distance".equals(key) || "wayfiltering".equals(key))
		{
			// The distance is parsed only when filtering is on, defaulting to "20"; when filtering
			// is off, the previous distance stays in place.
			MapDatabase.wayFilterEnabled = sharedPreferences.getBoolean("wayfiltering", true);
			if (MapDatabase.wayFilterEnabled)
				MapDatabase.wayFilterDistance = Integer.parseInt(sharedPreferences.getString(
						"wayfiltering_distance", "20"));
		}
	}

	private void setMapScaleBar()
	{
		// Installs the metric unit adapter on every call, including when the scalebar preference
		// changes.
		AndroidUtil.setMapScaleBar(this.mapView, MetricUnitAdapter.INSTANCE, null);
	}

	private void setMaxTextWidthFactor()
	{
		// The text width is parsed from a string preference, defaulting to 0.7.
		this.mapView.getModel().displayModel.setMaxTextWidthFactor(Float.valueOf(this.sharedPreferences.getString("textwidth", "0.7")));
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.map_activity;
	}

	@Override
	protected String getMapFileName()
	{
		return "data/net/torbeza/tour/kr.map";
	}

	@Override
	protected int getMapViewId()
	{
		return R.id.mapView;
	}
}
