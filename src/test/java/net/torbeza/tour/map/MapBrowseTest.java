/*
 * Checks how the map screen browses under Robolectric. It covers the map file the tile layer
 * reads, which place, exit and region layers appear at each zoom, the user's position arrow and
 * its heading, the refusal of a position outside the map's area, and event points fetched from the
 * backend. Each test opens the map through openMap. It then acts through synthetic touches and
 * shadowed sensors and location, and reads the results back as layers found at a latitude and
 * longitude, as toasts and as popups. The touch helpers turn positions into view pixels with
 * pixelOf, which depends on the map's current centre and zoom.
 */
package net.torbeza.tour.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.widget.RotatingMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapDatabase;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J9 browse the map, J10 my position, J20 event POIs, and the map file the map screen opens. */
@RunWith(AppTestRunner.class)
public class MapBrowseTest {

	@Test
	public void tileLayerReadsTheBoundingBoxOfTheCopiedMapFile() {
		MapActivity map = openMap();
		// Index 0 is read because the test expects the tile layer to be the first layer added,
		// below every marker.
		Layer first = AppHost.mapView(map).getLayerManager().getLayers().get(0);
		assertTrue(first instanceof TileRendererLayer);
		BoundingBox box = ((TileRendererLayer) first).getMapDatabase().getMapFileInfo().boundingBox;

		// the header of the kr.map Application copied to external storage
		MapDatabase copied = new MapDatabase();
		// A separate MapDatabase reads the copy on external storage. The assertions first compare
		// that file's header with the one the layer uses, then pin its south and east edges to 33
		// and 132 degrees.
		copied.openFile(new java.io.File(Environment.getExternalStorageDirectory(), "data/net/torbeza/tour/kr.map"));
		assertEquals(copied.getMapFileInfo().boundingBox.minLatitude, box.minLatitude, 1e-9);
		assertEquals(copied.getMapFileInfo().boundingBox.maxLongitude, box.maxLongitude, 1e-9);
		assertEquals(33.0, box.minLatitude, 1e-6);
		assertEquals(132.0, box.maxLongitude, 1e-6);
	}

	@Test
	public void browsingShowsPlacesThenExitsWhenZoomedInAndRegionNamesWhenZoomedOut() {
		MapActivity map = openMap();
		MapView view = AppHost.mapView(map);
		// The map opens at zoom 15. The counts below come from AppHost.layersAt, which matches
		// layer positions within 1e-5 degrees, so each coordinate must equal the app's to about
		// five decimals.
		assertEquals(15, view.getModel().mapViewPosition.getZoomLevel());
		// City Hall station (zoom 13) has its icon and label; the guesthouse (zoom 16) and the exits do not show yet
		assertEquals(2, AppHost.layersAt(map, 37.5657, 126.9770).size());
		assertEquals(0, AppHost.layersAt(map, 37.5625, 126.9850).size());
		assertEquals(0, AppHost.layersAt(map, 37.5658 - 0.0001, 126.9821).size());

		// A span from 200 to 400 pixels doubles the finger distance, which the next assertion
		// expects to be one zoom level in, from 15 to 16.
		pinch(view, 200, 400);
		assertEquals(16, view.getModel().mapViewPosition.getZoomLevel());
		assertEquals(1, AppHost.layersAt(map, 37.5658 - 0.0001, 126.9821).size());   // Euljiro 1-ga exit 5
		assertEquals(2, AppHost.layersAt(map, 37.5625, 126.9850).size());

		// Each pinch shrinks the span to a quarter. Three of them take the zoom from 16 to 10, two
		// levels per pinch.
		pinch(view, 800, 200);
		pinch(view, 800, 200);
		pinch(view, 800, 200);
		assertEquals(10, view.getModel().mapViewPosition.getZoomLevel());
		// the region name "Seoul" and no place icons
		assertEquals(1, AppHost.layersAt(map, 37.56619325112915, 126.98275953154177).size());
		assertEquals(0, AppHost.layersAt(map, 37.5657, 126.9770).size());
		assertEquals(0, AppHost.layersAt(map, 37.5658 - 0.0001, 126.9821).size());
	}

	@Test
	public void myPositionShowsAnArrowTurnedByTheHeading() {
		Context app = RuntimeEnvironment.getApplication();
		// The permission, the sensor features and both sensors are set up before openMap, so the
		// activity finds them when it starts.
		allowLocation();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		MapActivity map = openMap();

		// Pressing the location button shows the toast for a pending position request;
		// positionFound then supplies the position.
		map.findViewById(R.id.llLocation).performClick();
		assertEquals(map.getString(R.string.m0071), ShadowToast.getTextOfLatestToast());
		positionFound(37.5657, 126.9770);

		assertEquals(map.getString(R.string.m0059), ShadowToast.getTextOfLatestToast());
		RotatingMarker me = null;
		// Several layers can sit at the position, so the loop keeps the RotatingMarker among them.
		for (Layer layer : AppHost.layersAt(map, 37.5657, 126.9770)) {
			if (layer instanceof RotatingMarker) {
				me = (RotatingMarker) layer;
			}
		}
		assertNotNull(me);
		// with a compass the position is drawn as the direction arrow
		org.mapsforge.core.graphics.Bitmap arrow = ReflectionHelpers.getField(me, "bp");
		// The marker's bitmap is read from its private field and compared by width with the
		// direction drawable, which shows the arrow icon was chosen.
		assertEquals(map.getResources().getDrawable(R.drawable.direction).getIntrinsicWidth(), arrow.getWidth());
		// Gravity only on z means the device lies flat. With equal x and y field components the
		// heading falls on a 45-degree diagonal, and the marker's rotation is expected at -45
		// within half a degree.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {20f, 20f, -40f}).build());
		assertEquals(-45f, me.rotation, 0.5f);
	}

	@Test
	public void aPositionOutsideKoreaIsRefusedAndTheMapStaysInKorea() {
		allowLocation();
		MapActivity map = openMap();
		map.findViewById(R.id.llLocation).performClick();
		positionFound(35.6812, 139.7671);   // Tokyo
		// The position is refused with a toast, no marker is placed there, and the centre keeps
		// its opening longitude of 126.982491.
		assertEquals(map.getString(R.string.m0029), ShadowToast.getTextOfLatestToast());
		assertEquals(0, AppHost.layersAt(map, 35.6812, 139.7671).size());
		assertEquals(126.982491, AppHost.mapView(map).getModel().mapViewPosition.getCenter().longitude, 1e-6);

		// dragging far to the east stops before the map's eastern edge (132 E)
		MapView view = AppHost.mapView(map);
		long down = SystemClock.uptimeMillis();
		// The finger then moves left 30000 pixels per step and lifts 300000 pixels from where it
		// started. The centre must stop at the map's 132-degree edge within 0.01 degrees.
		touch(view, down, MotionEvent.ACTION_DOWN, 300, 200, 0, 1);
		for (int step = 1; step <= 10; step++) {
			touch(view, down, MotionEvent.ACTION_MOVE, 300 - 30000 * step, 200, 0, 1);
		}
		touch(view, down, MotionEvent.ACTION_UP, 300 - 300000, 200, 0, 1);
		assertEquals(132.0, view.getModel().mapViewPosition.getCenter().longitude, 0.01);
	}

	@Test
	public void eventPoisFromTheBackendAreDrawnAndOpenTheirPopup() {
		MapActivity map = openMap();
		// Both event points from the backend are drawn once the map settles, one layer each.
		assertEquals(1, AppHost.layersAt(map, 37.5700, 126.9996).size());   // Gwangjang Market food festival
		assertEquals(1, AppHost.layersAt(map, 37.5512, 126.9882).size());

		// The point is centred first, so the tap lands in the middle of the view rather than
		// wherever the opening position puts it.
		dragTo(map, 37.5700, 126.9996);
		tapAt(map, 37.5700, 126.9996);
		// Robolectric records the newest PopupWindow. The title and description come from the
		// backend's event data, and OK must dismiss the popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		assertEquals("Gwangjang Market Food Festival", ((TextView) content.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Mung bean pancakes and mini gimbap\nDaily 18:00-23:00",
				((TextView) content.findViewById(R.id.tvDesc)).getText().toString());
		content.findViewById(R.id.btOK).performClick();
		assertFalse(popup.isShowing());
	}

	/**
	 * Grants fine and coarse location to the application; tests that press the location button
	 * call this before opening the map.
	 */
	private static void allowLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** A few seconds after the request the device's location provider has a fix. */
	private static void positionFound(double lat, double lon) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		// The position is stamped with the current time and sent through the shadow
		// LocationManager as a GPS reading. One second of real and looper time then passes, so
		// listeners on both threads run.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppHost.idleFor(1000);
	}

	private static MapActivity openMap() {
		// Opens MainActivity, builds the Map tab's activity from its intent, and lets background
		// requests answer for 300 ms before tests read layers.
		MainActivity main = AppHost.startMain();
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		AppHost.settle(300);
		return map;
	}




	/** Two fingers on the map moving from one span to another, then lifted; waits for the map to refresh. */
	private static void pinch(MapView view, float fromSpan, float toSpan) {
		// Both fingers sit on the view's centre line, one span apart, so the pinch is symmetric
		// about the centre.
		float cx = view.getWidth() / 2f;
		float cy = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, cx, cy, fromSpan, 1);
		// The second finger's index 1 is shifted into the action bits, so the event reads as
		// pointer 1 going down; the pointer-up event below does the same.
		touch(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, fromSpan, 2);
		for (int step = 1; step <= 10; step++) {
			// The span changes linearly over ten steps; for 200 to 400, step 5 gives 200 + 200 * 5
			// / 10 = 300.
			touch(view, down, MotionEvent.ACTION_MOVE, cx, cy, fromSpan + (toSpan - fromSpan) * step / 10, 2);
		}
		touch(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toSpan, 2);
		touch(view, down, MotionEvent.ACTION_UP, cx, cy, toSpan, 1);
		// settle waits 900 ms, so the map redraws before the zoom and layer counts are read.
		AppHost.settle(900);
	}

	/** Drags the map with one finger until the position is in the middle. */
	private static void dragTo(MapActivity map, double lat, double lon) {
		MapView view = AppHost.mapView(map);
		float[] at = pixelOf(map, lat, lon);
		// dx and dy are how far the target lies from the view centre, in pixels.
		float dx = at[0] - view.getWidth() / 2f;
		float dy = at[1] - view.getHeight() / 2f;
		float cx = view.getWidth() / 2f;
		float cy = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// The finger starts half that offset past the centre and ends half before it, so it
		// travels -dx, -dy over ten moves and carries the target to the middle. For a target 100
		// pixels right of centre, the finger goes from +50 to -50.
		touch(view, down, MotionEvent.ACTION_DOWN, cx + dx / 2, cy + dy / 2, 0, 1);
		for (int step = 1; step <= 10; step++) {
			touch(view, down, MotionEvent.ACTION_MOVE, cx + dx / 2 - dx * step / 10, cy + dy / 2 - dy * step / 10, 0, 1);
		}
		touch(view, down, MotionEvent.ACTION_UP, cx - dx / 2, cy - dy / 2, 0, 1);
		// idleFor also advances the looper's clock, unlike settle, so callbacks posted with a
		// delay run as well.
		AppHost.idleFor(900);
	}

	private static void tapAt(MapActivity map, double lat, double lon) {
		float[] at = pixelOf(map, lat, lon);
		long down = SystemClock.uptimeMillis();
		touch(AppHost.mapView(map), down, MotionEvent.ACTION_DOWN, at[0], at[1], 0, 1);
		touch(AppHost.mapView(map), down, MotionEvent.ACTION_UP, at[0], at[1], 0, 1);
		// The short idle lets the tap be handled and its popup open before the caller checks.
		AppHost.idleFor(100);
	}

	/** Where the position is on the map view, in view pixels. */
	private static float[] pixelOf(MapActivity map, double lat, double lon) {
		MapView view = AppHost.mapView(map);
		LatLong center = view.getModel().mapViewPosition.getCenter();
		// Map size is the world's width in pixels at this zoom and tile size. The point's Mercator
		// pixels minus the centre's, plus half the view, give view pixels, so a point at the
		// centre maps to (width / 2, height / 2). No rotation is applied.
		long mapSize = MercatorProjection.getMapSize(view.getModel().mapViewPosition.getZoomLevel(),
				view.getModel().displayModel.getTileSize());
		return new float[] {
				(float) (MercatorProjection.longitudeToPixelX(lon, mapSize) - MercatorProjection.longitudeToPixelX(center.longitude, mapSize)) + view.getWidth() / 2f,
				(float) (MercatorProjection.latitudeToPixelY(lat, mapSize) - MercatorProjection.latitudeToPixelY(center.latitude, mapSize)) + view.getHeight() / 2f };
	}

	private static void touch(View view, long down, int action, float cx, float cy, float span, int fingers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 goes span / 2 left of cx and every other finger span / 2 right. With span
			// 0, a single finger lands exactly on (cx, cy).
			coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Sleeping 10 ms before each event gives consecutive events rising event times, all
		// measured from the same down time.
		SystemClock.sleep(10);
		// The arguments after the coordinates set no meta or button state, a precision of 1 on
		// both axes, and zero for the device, edge flags, source and flags.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// The view handles the event synchronously, so it can be recycled right after dispatch.
		event.recycle();
	}
}
