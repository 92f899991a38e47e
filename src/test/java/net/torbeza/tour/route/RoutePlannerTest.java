package net.torbeza.tour.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusPublicPathActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPathActivity;
import net.torbeza.tour.activity.MapPathFavoriteActivity;
import net.torbeza.tour.activity.MapPathSearchActivity;
import net.torbeza.tour.activity.MapPoiActivity;
import net.torbeza.tour.activity.MetroPublicPathActivity;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The route planner (J28-J31): opened from a place's detail page, its start filled with the
 * device position, ends chosen on the search, favorite and recent lists, and the walking, car
 * and public transport routes computed through the stand-in server and the shipped metro and bus
 * data. Sample rows: 4 Euljiro 3(sam)-ga station, 9 Gyeongbokgung, 10 N Seoul Tower, 13
 * Deoksugung, 15 Namdaemun Market, 16 Gwangjang Market.
 */
@RunWith(AppTestRunner.class)
public class RoutePlannerTest {
	private static final String BASE = System.getProperty("net.torbeza.tour.backend");
	/** In front of Seoul Station. */
	private static final double SEOUL_STATION_LAT = 37.5550, SEOUL_STATION_LON = 126.9720;

	private Application app;
	private MapActivity map;

	/** The device is at the given place; the app starts and shows the Map tab. */
	private void startAt(double lat, double lon) {
		app = (Application) RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		MainActivity main = AppHost.startMain();
		map = AppHost.openTab(main, "Map", MapActivity.class);
		// The route formats from the backend replace the built-in outside addresses.
		await(() -> app.getWalkingRouteFormat().get(0).startsWith(BASE) && app.getCarRouteFormat().get(0).startsWith(BASE));
	}

	/** The planner, as the route button on a place's detail page opens it. */
	private MapPathActivity plannerTo(int poiIndex) {
		return openPlannerTo(poiIndex).get();
	}

	private ActivityController<MapPathActivity> openPlannerTo(int poiIndex) {
		map.poiView(poiIndex, 0, 0, -1);
		MapPoiActivity poi = Robolectric.buildActivity(MapPoiActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		poi.findViewById(R.id.llToolbarPath).performClick();
		return Robolectric.buildActivity(MapPathActivity.class, shadowOf(map).getNextStartedActivity()).setup();
	}

	/** Taps the start (field 1) or end (field 2) of the planner and opens the search screen. */
	private static MapPathSearchActivity searchFor(MapPathActivity planner, int field) {
		planner.findViewById(field == 1 ? R.id.etStart : R.id.etEnd).performClick();
		Intent intent = shadowOf(planner).getNextStartedActivity();
		return Robolectric.buildActivity(MapPathSearchActivity.class, intent).setup().get();
	}

	private static void type(MapPathSearchActivity search, String text) {
		((EditText) search.findViewById(R.id.etSearch)).setText(text);
		advance(300);
	}

	/** Lets the given time pass on the main looper (delayed posts run). */
	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the background web replies have made the condition true. */
	private static void await(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			AppHost.settle(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return app.getString(id);
	}

	private Polyline routeLine() {
		Layers layers = map.getMap().getLayerManager().getLayers();
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i) instanceof Polyline) {
				return (Polyline) layers.get(i);
			}
		}
		return null;
	}

	/** The walking steps offered in the option's step list. */
	private List<View> walkingLegs() {
		ViewGroup steps = (ViewGroup) map.findViewById(R.id.llPublicPathRoute);
		List<View> legs = new ArrayList<View>();
		for (int i = 0; i < steps.getChildCount(); i++) {
			View leg = steps.getChildAt(i).findViewById(R.id.llWalkingPath);
			if (leg != null && leg.getVisibility() == View.VISIBLE) {
				legs.add(leg);
			}
		}
		return legs;
	}

	private static int count(String where, String... args) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "tour.db").getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from tb_search_word where " + where, args);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		db.close();
		return n;
	}

	@Test
	public void endChosenOnTheSearchScreenAndSwapped() {
		startAt(SEOUL_STATION_LAT, SEOUL_STATION_LON);
		MapPathActivity planner = plannerTo(15);
		assertEquals(string(R.string.m0106), text(planner, R.id.etStart));
		// The detail page passes the short title (Utils.subStringTitle).
		assertEquals("Namdaemun Mark\u2026", text(planner, R.id.etEnd));

		MapPathSearchActivity search = searchFor(planner, 2);
		ListView results = (ListView) search.findViewById(R.id.lvSearch);
		type(search, "zzzz");
		assertEquals(0, results.getAdapter().getCount());
		// The places near an address follow it.
		type(search, "Sajik-ro 161");
		await(() -> results.getAdapter().getCount() == 2);
		assertEquals("Gyeongbokgung Palace", text(results.getAdapter().getView(1, null, results), R.id.tvTitle));
		type(search, "Gwangjang");
		assertEquals(1, results.getAdapter().getCount());
		results.getAdapter().getView(0, null, results).performClick();

		assertTrue(search.isFinishing());
		assertEquals("Gwangjang Market", text(planner, R.id.etEnd));
		assertEquals(1, count("search_word_type = 0 and search_word_title = ?", "Gwangjang Market"));
		planner.findViewById(R.id.llReverse).performClick();
		assertEquals("Gwangjang Market", text(planner, R.id.etStart));
		assertEquals(string(R.string.m0106), text(planner, R.id.etEnd));
	}

	@Test
	public void startFromTheFavoritesAndEndFromTheRecentPlaces() {
		startAt(SEOUL_STATION_LAT, SEOUL_STATION_LON);
		map.poiView(13, 0, 0, -1);
		MapPoiActivity deoksugung = Robolectric.buildActivity(MapPoiActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		deoksugung.findViewById(R.id.llFavoriteTap).performClick();
		MapPathActivity planner = plannerTo(15);

		MapPathSearchActivity search = searchFor(planner, 1);
		search.findViewById(R.id.llFavoriteTap).performClick();
		MapPathFavoriteActivity favorites = Robolectric.buildActivity(MapPathFavoriteActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		ListView list = (ListView) favorites.findViewById(R.id.lvFavorite);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals("Deoksugung Palace", text(planner, R.id.etStart));
		assertTrue(favorites.isFinishing());

		// The place picked is offered again as a recent place, here for the end.
		search = searchFor(planner, 2);
		ListView recent = (ListView) search.findViewById(R.id.lvSearch);
		assertEquals(1, recent.getAdapter().getCount());
		recent.getAdapter().getView(0, null, recent).findViewById(R.id.tvTitle).performClick();
		assertEquals("Deoksugung Palace", text(planner, R.id.etEnd));
		assertTrue(search.isFinishing());
	}

	@Test
	public void walkingRouteIsDrawnOnTheMap() {
		startAt(SEOUL_STATION_LAT, SEOUL_STATION_LON);
		MapPathActivity planner = plannerTo(15);
		planner.findViewById(R.id.llSearchPath).performClick();

		await(() -> routeLine() != null);
		List<LatLong> points = routeLine().getLatLongs();
		assertTrue(points.size() > 2);
		// From the device position (rounded to 0.001) to Namdaemun Market.
		assertEquals(37.555, points.get(0).latitude, 1e-4);
		assertEquals(126.972, points.get(0).longitude, 1e-4);
		assertEquals(37.5592, points.get(points.size() - 1).latitude, 1e-4);
		assertEquals(126.9775, points.get(points.size() - 1).longitude, 1e-4);
		assertTrue(text(map, R.id.tvPathTitle), text(map, R.id.tvPathTitle).matches("\\d\\.\\d km · \\d+ min"));
		assertTrue(planner.isFinishing());
	}

	@Test
	public void walkingRouteLongerThanTenKilometresIsRefused() {
		// Incheon, about 25 km from Namdaemun Market.
		startAt(37.4560, 126.7050);
		MapPathActivity planner = plannerTo(15);
		planner.findViewById(R.id.llSearchPath).performClick();

		assertEquals(string(R.string.m0110), ShadowToast.getTextOfLatestToast());
		AppHost.settle(200);
		assertNull(routeLine());
		assertFalse(planner.isFinishing());
	}

	@Test
	public void walkTooLongAlongTheStreetsFallsBackToTheBikeRoute() {
		// 5.5 km south and 5.5 km west of Namdaemun Market: 7.8 km straight, 11 km along the streets,
		// which the walking service refuses (returnCode 6).
		startAt(37.5100, 126.9150);
		MapPathActivity planner = plannerTo(15);
		planner.findViewById(R.id.llSearchPath).performClick();

		await(() -> routeLine() != null);
		List<LatLong> points = routeLine().getLatLongs();
		assertEquals(37.5592, points.get(points.size() - 1).latitude, 1e-4);
		assertEquals(126.9775, points.get(points.size() - 1).longitude, 1e-4);
		// By bike at 15 km/h; on foot it would take 2 h 45 min.
		assertEquals("11.0 km · 43 min", text(map, R.id.tvPathTitle));
		assertTrue(planner.isFinishing());
	}

	@Test
	public void carRouteShowsTheTaxiFareAndIsKeptAsRecentRoute() {
		startAt(SEOUL_STATION_LAT, SEOUL_STATION_LON);
		MapPathActivity planner = plannerTo(16);
		planner.findViewById(R.id.llSearchCarPath).performClick();

		await(() -> shadowOf(app).getLatestPopupWindow() != null);
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(string(R.string.m0106) + "\n\nGwangjang Mark\u2026", text(popup, R.id.tvSubTitle));
		assertTrue(text(popup, R.id.btTaxiFare), text(popup, R.id.btTaxiFare).matches("₩\\d{1,2},\\d00"));
		assertTrue(text(popup, R.id.btTaxiTime).endsWith(string(R.string.m0167)));
		assertNull(routeLine());

		// The next planner lists the pair; tapping it fills both ends again.
		MapPathActivity next = plannerTo(9);
		ListView recent = (ListView) next.findViewById(R.id.lvSearch);
		View row = recent.getAdapter().getView(0, null, recent);
		assertEquals(string(R.string.m0106) + " \u2192 Gwangjang Mark\u2026", text(row, R.id.tvTitle));
		row.findViewById(R.id.tvTitle).performClick();
		assertEquals("Gwangjang Mark\u2026", text(next, R.id.etEnd));
	}

	@Test
	public void sameStartAndEndIsRefused() {
		startAt(SEOUL_STATION_LAT, SEOUL_STATION_LON);
		MapPathActivity planner = plannerTo(15);
		MapPathSearchActivity search = searchFor(planner, 1);
		type(search, "Namdaemun");
		ListView results = (ListView) search.findViewById(R.id.lvSearch);
		results.getAdapter().getView(0, null, results).performClick();
		planner.findViewById(R.id.llSearchCarPath).performClick();

		assertEquals(string(R.string.m0113), ShadowToast.getTextOfLatestToast());
		AppHost.settle(200);
		assertNull(shadowOf(app).getLatestPopupWindow());
	}

	@Test
	public void publicTransportToEuljiro3gaListsTheMetroStationsAndWalkingLeg() {
		startAt(SEOUL_STATION_LAT, SEOUL_STATION_LON);
		MapPathActivity planner = plannerTo(4);
		planner.findViewById(R.id.llSearchPublic).performClick();
		advance(600);

		ListView options = (ListView) map.findViewById(R.id.lvPublicPath);
		// The options and the list's footer.
		assertTrue(options.getAdapter().getCount() > 1);
		options.getAdapter().getView(0, null, options).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.llPublicPathDetail).getVisibility());

		map.findViewById(R.id.llRoutePath).performClick();
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(MetroPublicPathActivity.class.getName(), intent.getComponent().getClassName());
		MetroPublicPathActivity stations = Robolectric.buildActivity(MetroPublicPathActivity.class, intent).setup().get();
		// Seoul and City Hall on Line 1, the change, City Hall to Euljiro 3(sam)-ga on Line 2.
		ListAdapter rows = ((ListView) stations.findViewById(R.id.lvMetroPublicPath)).getAdapter();
		assertEquals(6, rows.getCount());
		assertEquals("Seoul", stations.getRoute().get(0).get(0));
		assertEquals("Euljiro 3(sam)-ga", stations.getRoute().get(5).get(0));
		assertEquals("5 stations · 16 min", text(stations, R.id.tvTitle));

		// The walk from the device position to Seoul station is drawn on the map.
		walkingLegs().get(0).performClick();
		await(() -> routeLine() != null);
		List<LatLong> walk = routeLine().getLatLongs();
		assertEquals(37.5554, walk.get(walk.size() - 1).latitude, 1e-4);
		assertEquals(126.9722, walk.get(walk.size() - 1).longitude, 1e-4);
	}

	@Test
	public void publicTransportSearchEndsAfterThePlannerIsClosed() {
		startAt(SEOUL_STATION_LAT, SEOUL_STATION_LON);
		ActivityController<MapPathActivity> planner = openPlannerTo(4);
		planner.get().findViewById(R.id.llSearchPublic).performClick();
		planner.get().onBackPressed();
		planner.pause().stop().destroy();
		advance(600);

		ListView options = (ListView) map.findViewById(R.id.lvPublicPath);
		assertTrue(options.getAdapter().getCount() > 1);
	}

	@Test
	public void publicTransportBetweenPlacesUnderOneKilometreIsRefused() {
		startAt(SEOUL_STATION_LAT, SEOUL_STATION_LON);
		MapPathActivity planner = plannerTo(15);
		planner.findViewById(R.id.llSearchPublic).performClick();
		advance(600);

		assertEquals(string(R.string.m0194), ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) map.findViewById(R.id.lvPublicPath)).getAdapter());
	}

	@Test
	public void namsanBusOptionOpensItsStops() {
		// The Seoul Station bus transfer centre, first stop of bus 01A.
		startAt(37.5533, 126.9728);
		MapPathActivity planner = plannerTo(10);
		planner.findViewById(R.id.llSearchPublic).performClick();
		advance(600);

		ListView options = (ListView) map.findViewById(R.id.lvPublicPath);
		options.getAdapter().getView(0, null, options).performClick();
		assertEquals(string(R.string.m0187), text(map, R.id.tvTitlePrefix));
		map.findViewById(R.id.llRoutePath).performClick();
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(BusPublicPathActivity.class.getName(), intent.getComponent().getClassName());

		BusPublicPathActivity bus = Robolectric.buildActivity(BusPublicPathActivity.class, intent).setup().get();
		assertEquals("01A", text(bus, R.id.tvTitle));
		// Seoul Station, Namsan Library, Namsan Seoul Tower: 3 + 4 minutes on the road.
		assertEquals(3, bus.getBusRoute().size());
		assertEquals("3 stops · 7 min", text(bus, R.id.tvDuration));
	}
}
