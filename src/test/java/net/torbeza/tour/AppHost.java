package net.torbeza.tour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.utility.DatabaseHelper;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The host's part of the start: MainActivity, then a tab's activity from the tab's intent. */
public final class AppHost {
	private AppHost() {
	}

	public static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Robolectric's TabHost records each tab's intent without starting it; start it here. */
	public static <T extends Activity> T openTab(MainActivity main, String tag, Class<T> activityClass) {
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Runs the main looper until the background web calls have answered, or the time is up. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper's clock and in real time (background threads). */
	public static void idleFor(long millis) {
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Column 0 of each row the query gives in tour.db, joined with ';'. */
	public static String query(Context context, String sql) {
		SQLiteDatabase db = new DatabaseHelper(context, "tour.db").getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return String.join(";", rows);
	}

	/** Every text shown in the view and its children, each followed by a space. */
	public static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	public static MapView mapView(MapActivity map) {
		return ReflectionHelpers.getField(map, "mapView");
	}

	/** The layers drawn at this position on the map screen. */
	public static List<Layer> layersAt(MapActivity map, double lat, double lon) {
		Layers layers = mapView(map).getLayerManager().getLayers();
		List<Layer> found = new ArrayList<Layer>();
		synchronized (layers) {
			for (int i = 0; i < layers.size(); i++) {
				LatLong p = layers.get(i).getPosition();
				if (p != null && Math.abs(p.latitude - lat) < 1e-5 && Math.abs(p.longitude - lon) < 1e-5) {
					found.add(layers.get(i));
				}
			}
		}
		return found;
	}
}
