/*
 * Plain stand-in for a map renderer's Android helpers (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.android.util;

import java.io.File;

import android.app.Activity;
import android.content.Context;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.DistanceUnitAdapter;

public final class AndroidUtil {
	private AndroidUtil() {
	}

	/**
	 * A tile cache for a map view. The sizes and the file-saving options only matter to a cache
	 * that stores tiles; this stand-in renders none.
	 */
	public static TileCache createTileCache(Context context, String id, int tileSize, float screenRatio,
			double overdraw, boolean threadedFileSave, int queueSize) {
		return new TileCache();
	}

	/** A tile layer over the map file, styled by the render theme. */
	public static TileRendererLayer createTileRendererLayer(TileCache tileCache, MapViewPosition mapViewPosition,
			File mapFile, XmlRenderTheme renderTheme, boolean isTransparent, boolean renderLabels) {
		TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapViewPosition, isTransparent,
				renderLabels, AndroidGraphicFactory.INSTANCE);
		tileRendererLayer.setMapFile(mapFile);
		tileRendererLayer.setXmlRenderTheme(renderTheme);
		return tileRendererLayer;
	}

	/** Closes the activity and starts it again with the same intent. */
	public static void restartActivity(Activity activity) {
		activity.finish();
		activity.startActivity(activity.getIntent());
	}

	/** Shows the map view's scale bar in the primary unit and, if not null, the secondary one. */
	public static void setMapScaleBar(MapView mapView, DistanceUnitAdapter primaryDistanceUnitAdapter,
			DistanceUnitAdapter secondaryDistanceUnitAdapter) {
		mapView.setScaleBar(primaryDistanceUnitAdapter, secondaryDistanceUnitAdapter);
	}
}
