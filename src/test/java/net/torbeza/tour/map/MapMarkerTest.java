/*
 * Checks the popups that open when map markers are tapped and what their buttons do. It also
 * covers marking places from the search list, the Favorite tab and the app's links, and saving and
 * removing favorites. Each test drives the activities through clicks and synthetic touches. It
 * then checks the intents started via the activity's shadow, popup views, tab indexes, layers at a
 * position, and tour.db rows read through AppHost.query. tapAt waits, taps a converted pixel and
 * returns the latest popup's content; longPressAt holds the press; saveFavorite writes favorites
 * straight into the database before the map reads them.
 */
package net.torbeza.tour.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.FavoriteActivity;
import net.torbeza.tour.activity.FavoriteAddActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPathActivity;
import net.torbeza.tour.activity.MapPoiActivity;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.utility.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J16 marker popup, J17 mark from another screen, J18 long-press save, J19 favorite hearts, J21 links. */
@RunWith(AppTestRunner.class)
public class MapMarkerTest {

	@Test
	public void placeMarkerPopupOffersRouteDetailsDepartureAndFavorite() {
		MainActivity main = AppHost.startMain();
		// The Metro tab's activity is built before the map, so the departure button has a Metro
		// screen whose label can be checked.
		MetroActivity metro = AppHost.openTab(main, "Metro", MetroActivity.class);
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		AppHost.settle(300);

		// Each button below is pressed on the popup from a new tap, since tapAt asserts a showing
		// popup every time.
		View popup = tapAt(map, 37.5657, 126.9770);   // City Hall station
		assertEquals("City Hall station", text(popup, R.id.tvTitle));
		assertEquals(View.VISIBLE, popup.findViewById(R.id.llDepartFrom).getVisibility());
		popup.findViewById(R.id.btPath).performClick();
		// getNextStartedActivity takes the intent the button started; the route carries the place
		// id and its latitude as strings.
		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPathActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("1002", route.getStringExtra("endPoiId"));
		assertEquals(37.5657, Double.parseDouble(route.getStringExtra("endLat")), 1e-4);

		tapAt(map, 37.5657, 126.9770).findViewById(R.id.btViewInfo).performClick();
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPoiActivity.class.getName(), details.getComponent().getClassName());
		// The details screen gets the place's index "1", not its id "1002".
		assertEquals("1", details.getStringExtra("poiIndex"));

		tapAt(map, 37.5657, 126.9770).findViewById(R.id.btDepartFrom).performClick();
		// Departing from the station switches the tab host to index 1, the Metro tab, and fills in
		// its departure label.
		assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals("Start City Hall", text(metro.findViewById(android.R.id.content), R.id.tvDepartFrom));

		tapAt(map, 37.5657, 126.9770).findViewById(R.id.btFavorite).performClick();
		// The favorite button stores the popup's title together with the place id; the query joins
		// the two with '|'.
		assertEquals("City Hall station|1002", AppHost.query(map, "select favorite_title || '|' || favorite_poi_id from tb_favorite"));
	}

	@Test
	public void searchMarkerPopupRemovesTheMarker() {
		// The controller is kept so that a new intent can be delivered to MainActivity later in
		// the test.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MapActivity map = AppHost.openTab(controller.get(), "Map", MapActivity.class);
		AppHost.settle(300);
		map.findViewById(R.id.llSearch).performClick();
		((EditText) map.findViewById(R.id.etSearch)).setText("Deoksugung");
		// The wait between typing and the editor action lets work started by the text change run
		// before the search is submitted.
		AppHost.idleFor(500);
		((EditText) map.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		ListView results = (ListView) map.findViewById(R.id.lvSearch);
		// getView with no recycled view builds the first result's row straight from the adapter,
		// so its button can be clicked without laying out the list.
		results.getAdapter().getView(0, null, results).findViewById(R.id.llMarkLocation).performClick();
		AppHost.idleFor(600);
		// The marker is read from the activity's private field, so the test can check that this
		// exact layer is drawn and later removed.
		Object searchMarker = ReflectionHelpers.getField(map, "searchMarker");
		assertTrue(AppHost.layersAt(map, 37.5658, 126.9751).contains(searchMarker));
		// a link opened meanwhile puts the map back to its plain view; the marker stays
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nuua://place/4110")));

		View popup = tapAt(map, 37.5658, 126.9751);
		assertTrue(text(popup, R.id.tvTitle).startsWith("Deoksugung"));
		assertEquals(View.VISIBLE, popup.findViewById(R.id.llRemoveMarker).getVisibility());
		// Removing the marker takes the layer off the map and sets the field to null.
		popup.findViewById(R.id.btRemoveMarker).performClick();
		assertFalse(AppHost.layersAt(map, 37.5658, 126.9751).contains(searchMarker));
		assertNull(ReflectionHelpers.getField(map, "searchMarker"));
	}

	@Test
	public void longPressSavesTheSpotAsAFavoriteWithItsHeart() {
		MapActivity map = openMap();
		// Holding the press for 800 ms makes it a long press, which starts FavoriteAddActivity
		// with the spot's coordinates as string extras.
		longPressAt(map, 37.5640, 126.9800);
		Intent add = shadowOf(map).getNextStartedActivity();
		assertEquals(FavoriteAddActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(37.5640, Double.parseDouble(add.getStringExtra("lat")), 1e-5);

		FavoriteAddActivity screen = Robolectric.buildActivity(FavoriteAddActivity.class, add).setup().get();
		screen.findViewById(R.id.llAdd).performClick();     // no title yet
		assertEquals(screen.getString(R.string.m0050), ShadowToast.getTextOfLatestToast());
		// AppHost.query joins rows with ';', so an empty string means no row was written.
		assertEquals("", AppHost.query(map, "select favorite_title from tb_favorite"));

		((EditText) screen.findViewById(R.id.etTitle)).setText("My hotel");
		screen.findViewById(R.id.llAdd).performClick();
		assertTrue(screen.isFinishing());
		// A spot with no place is stored with place id -1. Saving also draws exactly one layer at
		// the saved coordinates on the map that opened the screen.
		assertEquals("My hotel|-1", AppHost.query(map, "select favorite_title || '|' || favorite_poi_id from tb_favorite"));
		assertEquals(1, AppHost.layersAt(map, Double.parseDouble(add.getStringExtra("lat")), Double.parseDouble(add.getStringExtra("lon"))).size());
	}

	@Test
	public void favoriteHeartsOpenTheirPopup() {
		MainActivity main = AppHost.startMain();
		// a spot saved by a long press (no POI) and a saved place (City Hall station)
		saveFavorite(main, "My hotel", "37.564", "126.98", "-1");
		saveFavorite(main, "City Hall station", "37.5657", "126.977", "1002");
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		AppHost.settle(300);
		// Only the heart is drawn at the saved spot.
		assertEquals(1, AppHost.layersAt(map, 37.564, 126.98).size());

		View popup = tapAt(map, 37.564, 126.98);
		assertEquals("My hotel", text(popup, R.id.tvTitle));
		// A spot saved from a long press has no place, so its popup hides the details row; the
		// route it starts carries endPoiId "0".
		assertEquals(View.GONE, popup.findViewById(R.id.llViewInfo).getVisibility());
		popup.findViewById(R.id.btPath).performClick();
		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPathActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("My hotel", route.getStringExtra("endTitle"));
		assertEquals("0", route.getStringExtra("endPoiId"));

		// Pressing the heart on the spot removes its row and its layer, which leaves only the
		// station's favorite.
		tapAt(map, 37.564, 126.98).findViewById(R.id.btFavorite).performClick();
		assertEquals("City Hall station", AppHost.query(map, "select favorite_title from tb_favorite"));
		assertEquals(0, AppHost.layersAt(map, 37.564, 126.98).size());

		popup = tapAt(map, 37.5657, 126.977);
		assertEquals("City Hall station", text(popup, R.id.tvTitle));
		// For a place already saved, the favorite button shows that state's string. Pressing it
		// deletes the station's row as well, which leaves the table empty.
		assertEquals(map.getString(R.string.m0099), text(popup, R.id.btFavorite));
		popup.findViewById(R.id.btFavorite).performClick();
		assertEquals("", AppHost.query(map, "select favorite_title from tb_favorite"));
	}

	@Test
	public void favoriteTabShowsAPlaceOnTheMapAndBackReturnsThere() {
		MainActivity main = AppHost.startMain();
		saveFavorite(main, "Myeongdong Shopping Street", "37.5637", "126.9838", "3006");
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		FavoriteActivity favorites = AppHost.openTab(main, "Favorite", FavoriteActivity.class);
		AppHost.idleFor(300);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Index 3 is the Favorite tab in the host's order; making it current lets the test check
		// later that Back returns to it.
		tabs.setCurrentTab(3);

		RecyclerView list = (RecyclerView) favorites.findViewById(R.id.rvFavorite);
		// The first row's button switches to the Map tab (index 0), draws the place as the search
		// marker and shows its name in the title bar.
		list.getChildAt(0).findViewById(R.id.llMarkLocation).performClick();
		AppHost.idleFor(600);
		assertEquals(0, tabs.getCurrentTab());
		Object searchMarker = ReflectionHelpers.getField(map, "searchMarker");
		assertTrue(AppHost.layersAt(map, 37.5637, 126.9838).contains(searchMarker));
		assertTrue(text(map.findViewById(android.R.id.content), R.id.tvPathTitle).startsWith("Myeongdong"));

		// Back returns to the tab that sent the place and clears the marker.
		map.findViewById(R.id.llBack).performClick();
		assertEquals(3, tabs.getCurrentTab());
		assertNull(ReflectionHelpers.getField(map, "searchMarker"));
	}

	@Test
	public void nuuaLinksOpenAPlaceOrASearch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MapActivity map = AppHost.openTab(controller.get(), "Map", MapActivity.class);
		AppHost.settle(300);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nuua://place/4110"));
		// The manifest routes the view intent for these links to MainActivity.
		assertEquals(MainActivity.class.getName(), map.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		// newIntent delivers the link to the running MainActivity; place 4110 opens the details
		// screen with index "9".
		controller.newIntent(link);
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPoiActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("9", details.getStringExtra("poiIndex"));   // Gyeongbokgung Palace

		// An unknown place id starts no activity.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nuua://place/9999")));
		assertNull(shadowOf(map).getNextStartedActivity());

		// The search link's path is URL-decoded, so %20 arrives in the search box as a space, and
		// the results list is shown with the matching place first.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nuua://search/Namsan%20Cable")));
		AppHost.idleFor(300);
		assertEquals("Namsan Cable", ((EditText) map.findViewById(R.id.etSearch)).getText().toString());
		ListView results = (ListView) map.findViewById(R.id.lvSearch);
		assertEquals(View.VISIBLE, map.findViewById(R.id.llSearchList).getVisibility());
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("Namsan Cable Car", text(row, R.id.tvTitle));
	}

	/** A favorite as the app stores it (tb_favorite of city 1). */
	private static void saveFavorite(MainActivity main, String title, String lat, String lon, String poiId) {
		SQLiteDatabase db = new DatabaseHelper(main, "tour.db").getWritableDatabase();
		// Latitude and longitude are spliced into the SQL as numeric literals, so they must be
		// number strings; title and place id are bound as parameters. favorite_sort is '0' and
		// city_id is 1.
		db.execSQL("insert into tb_favorite (favorite_title, favorite_lon, favorite_lat, favorite_poi_id, favorite_sort, city_id)"
				+ " values (?, " + lon + ", " + lat + ", ?, '0', 1)", new Object[] {title, poiId});
		db.close();
	}

	private static MapActivity openMap() {
		MainActivity main = AppHost.startMain();
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		AppHost.settle(300);
		return map;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}




	/** Taps the map at the position; returns the popup it opened. */
	private static View tapAt(MapActivity map, double lat, double lon) {
		AppHost.idleFor(400);   // apart from the last tap, so not a double tap
		float[] at = pixelOf(map, lat, lon);
		long down = SystemClock.uptimeMillis();
		touch(map, down, MotionEvent.ACTION_DOWN, at);
		touch(map, down, MotionEvent.ACTION_UP, at);
		AppHost.idleFor(100);
		// The latest popup window recorded for the application must exist and be showing; its
		// content view is what the caller inspects.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static void longPressAt(MapActivity map, double lat, double lon) {
		float[] at = pixelOf(map, lat, lon);
		long down = SystemClock.uptimeMillis();
		touch(map, down, MotionEvent.ACTION_DOWN, at);
		// The test relies on 800 ms of looper time between down and up being long enough to count
		// as a long press rather than a tap.
		AppHost.idleFor(800);
		touch(map, down, MotionEvent.ACTION_UP, at);
		AppHost.idleFor(100);
	}

	private static void touch(MapActivity map, long down, int action, float[] at) {
		// A single-pointer event with no meta state. Down and up share the same down time, so they
		// form one gesture.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
		AppHost.mapView(map).dispatchTouchEvent(event);
		event.recycle();
	}

	/** Where the position is on the map view, in view pixels. */
	private static float[] pixelOf(MapActivity map, double lat, double lon) {
		// The same conversion as in the browse tests: the Mercator pixel difference from the
		// centre at the current zoom, plus half the view size.
		MapView view = AppHost.mapView(map);
		LatLong center = view.getModel().mapViewPosition.getCenter();
		long mapSize = MercatorProjection.getMapSize(view.getModel().mapViewPosition.getZoomLevel(),
				view.getModel().displayModel.getTileSize());
		return new float[] {
				(float) (MercatorProjection.longitudeToPixelX(lon, mapSize) - MercatorProjection.longitudeToPixelX(center.longitude, mapSize)) + view.getWidth() / 2f,
				(float) (MercatorProjection.latitudeToPixelY(lat, mapSize) - MercatorProjection.latitudeToPixelY(center.latitude, mapSize)) + view.getHeight() / 2f };
	}

}
