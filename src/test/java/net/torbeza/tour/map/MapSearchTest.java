/*
 * Drives the map tab's search panel under Robolectric and checks what the result rows, their
 * action buttons and the map layers show. Each test opens the Map tab through openMap and then
 * feeds text through search, which taps the search bar, types, idles the looper and submits. The
 * result list is read back through list, rowCount, row and titles, which unwrap any header adapter
 * and inflate rows on demand. Each action is clicked on such a row, and its effect is read from
 * the next started intent, a database query, the latest toast, or the activity's mapView layers
 * and searchMarker field, read by reflection.
 */
package net.torbeza.tour.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.FavoriteAddActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPathActivity;
import net.torbeza.tour.activity.MapPoiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J11 keyword search, J12 road addresses, J13 categories, J14 recent searches, J15 nearby, J22 back. */
@RunWith(AppTestRunner.class)
public class MapSearchTest {

	/**
	 * All four actions are clicked on the same inflated row, and each getNextStartedActivity call
	 * takes the oldest unread intent. The route intent must therefore be read before the details
	 * click, or the second assertion would see the route intent.
	 */
	@Test
	public void keywordSearchListsThePlaceAndItsActionsWork() {
		MapActivity map = openMap();
		search(map, "Gyeongbokgung");
		assertEquals(1, rowCount(map));
		View row = row(map, 0);
		assertEquals("Gyeongbokgung Palace", text(row, R.id.tvTitle));

		row.findViewById(R.id.llPath).performClick();
		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPathActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("Gyeongbokgung Palace", route.getStringExtra("endTitle"));
		// Extras travel as strings, so the coordinate is parsed and compared within 1e-4 degrees,
		// while the poi id is compared as the text "3001".
		assertEquals("3001", route.getStringExtra("endPoiId"));
		assertEquals(37.5796, Double.parseDouble(route.getStringExtra("endLat")), 1e-4);

		row.findViewById(R.id.llViewInfo).performClick();
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPoiActivity.class.getName(), details.getComponent().getClassName());
		// The details action passes the row index in the places table, 9 for this palace, not its
		// poi id 3001.
		assertEquals("9", details.getStringExtra("poiIndex"));

		row.findViewById(R.id.llFavoriteTap).performClick();
		// A place with a poi id is saved as a favorite at once. The query joins title and id with
		// '|' so that one string checks both columns.
		assertEquals("Gyeongbokgung Palace|3001", AppHost.query(map, "select favorite_title || '|' || favorite_poi_id from tb_favorite"));

		row.findViewById(R.id.llMarkLocation).performClick();
		// Exactly one layer, the searchMarker object, must sit at the palace within 1e-4 degrees.
		// The path title and its panel must then show the place.
		assertEquals(1, searchMarkersAt(map, 37.5796, 126.9770));
		assertTrue(text(map.findViewById(android.R.id.content), R.id.tvPathTitle).startsWith("Gyeongbokgung"));
		assertEquals(View.VISIBLE, map.findViewById(R.id.llViewPathParent).getVisibility());
	}

	/**
	 * Ranking follows place priority rather than data order: the alley at 300 comes before the two
	 * stations at 250.
	 */
	@Test
	public void resultsRankByPlacePriority() {
		MapActivity map = openMap();
		search(map, "Euljiro");
		// the alley (priority 300) before the two stations (250), although the stations come first in the data
		assertEquals("Euljiro Nogari Alley;Euljiro 1(il)-ga station;Euljiro 3(sam)-ga station", titles(map));
	}

	@Test
	public void searchWithoutAMatchListsNothing() {
		MapActivity map = openMap();
		search(map, "Zzyzx");
		assertEquals(0, rowCount(map));
	}

	/**
	 * An address result has no place row. Its route intent carries endPoiId "-1", and its favorite
	 * action opens FavoriteAddActivity instead of writing a row.
	 */
	@Test
	public void roadAddressSearchAsksTheBackendAndMarksTheAddress() {
		MapActivity map = openMap();
		search(map, "Sejong-daero 175");
		assertEquals(1, rowCount(map));
		View row = row(map, 0);
		assertEquals("175, Sejong-daero, Jongno-gu, Seoul", text(row, R.id.tvTitle));

		row.findViewById(R.id.llPath).performClick();
		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPathActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("-1", route.getStringExtra("endPoiId"));
		assertEquals(126.9769, Double.parseDouble(route.getStringExtra("endLon")), 1e-4);

		row.findViewById(R.id.llFavoriteTap).performClick();
		Intent save = shadowOf(map).getNextStartedActivity();
		assertEquals(FavoriteAddActivity.class.getName(), save.getComponent().getClassName());
		// Latitude and description arrive as plain strings, here "37.5723" and the formatted
		// address.
		assertEquals("37.5723", save.getStringExtra("lat"));
		assertEquals("175, Sejong-daero, Jongno-gu, Seoul", save.getStringExtra("desc"));

		row.findViewById(R.id.llViewInfo).performClick();
		// Without a place row, the details action starts no page and only shows the toast text of
		// string m0057.
		assertEquals(map.getString(R.string.m0057), ShadowToast.getTextOfLatestToast());

		row.findViewById(R.id.llMarkLocation).performClick();
		assertEquals(1, searchMarkersAt(map, 37.5723, 126.9769));

		// The places near an address follow it.
		search(map, "Sajik-ro 161");
		// The address row comes first, followed by the places near it.
		assertEquals("161, Sajik-ro, Jongno-gu, Seoul;Gyeongbokgung Palace", titles(map));
	}

	@Test
	public void unknownBuildingNumberFindsNoAddress() {
		MapActivity map = openMap();
		search(map, "Sejong-daero 999");
		assertEquals(0, rowCount(map));
	}

	/**
	 * The tiles filter the four Myeongdong results in place, and tile 1 brings all four back.
	 */
	@Test
	public void categoryTilesFilterTheResults() {
		MapActivity map = openMap();
		search(map, "Myeongdong");
		assertEquals("Myeongdong Shopping Street;Myeongdong Guesthouse;Myeongdong Tourist Information Center;Myeongdong station",
				titles(map));
		map.findViewById(R.id.llContentType5).performClick();   // shopping
		assertEquals("Myeongdong Shopping Street", titles(map));
		map.findViewById(R.id.llContentType3).performClick();   // bus stops
		assertEquals("Myeongdong station", titles(map));
		map.findViewById(R.id.llContentType1).performClick();   // all
		assertEquals(4, rowCount(map));
	}

	@Test
	public void recentSearchesAreReusedAndDeleted() {
		MapActivity map = openMap();
		search(map, "Gyeongbokgung");
		// Clearing the field switches the list to recent search words, so the single row now shows
		// the saved word "Gyeongbokgung" rather than a place title.
		map.findViewById(R.id.ivSearchClear).performClick();
		assertEquals("Gyeongbokgung", titles(map));

		// Tapping a recent word writes it back into the field and runs its search again.
		row(map, 0).performClick();
		assertEquals("Gyeongbokgung", ((EditText) map.findViewById(R.id.etSearch)).getText().toString());
		assertEquals("Gyeongbokgung Palace", titles(map));

		map.findViewById(R.id.ivSearchClear).performClick();
		row(map, 0).findViewById(R.id.llDelete).performClick();
		assertEquals(0, rowCount(map));
		// Once the only recent word is deleted, the table yields no title, and the query returns
		// the empty string.
		assertEquals("", AppHost.query(map, "select search_word_title from tb_search_word"));
	}

	@Test
	public void nearbyListsPlacesByDistanceFromTheMapCentre() {
		MapActivity map = openMap();
		map.findViewById(R.id.llNearPoiView).performClick();
		// every place but the bus stops, nearest to the map centre (37.56604, 126.98249) first
		assertEquals("Euljiro 1(il)-ga station;Myeongdong Tourist Information Center;Myeongdong Shopping Street;"
				+ "Jonggak station;Myeongdong Guesthouse;Cheonggyecheon Stream;City Hall station;Deoksugung Palace;"
				+ "Namdaemun Market;Euljiro 3(sam)-ga station;Euljiro Nogari Alley;Namsan Cable Car;"
				+ "Gyeongbokgung Palace;Seoul station;N Seoul Tower;Gwangjang Market", titles(map));
		View nearest = row(map, 0);

		// The nearest row, Euljiro 1(il)-ga station, puts its poi id 1004 into the route intent.
		nearest.findViewById(R.id.llPath).performClick();
		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPathActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("1004", route.getStringExtra("endPoiId"));
	}

	@Test
	public void backFromAShownResultReturnsToTheResults() {
		MapActivity map = openMap();
		search(map, "Gyeongbokgung");
		row(map, 0).findViewById(R.id.llMarkLocation).performClick();
		// Marking a result hides the result list. Back must show the list again, remove the marker
		// layer and set the field to null.
		assertEquals(View.GONE, map.findViewById(R.id.llSearchList).getVisibility());

		map.findViewById(R.id.llBack).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.llSearchList).getVisibility());
		assertEquals("Gyeongbokgung Palace", titles(map));
		assertEquals(0, searchMarkersAt(map, 37.5796, 126.9770));
		assertEquals(null, ReflectionHelpers.getField(map, "searchMarker"));
	}

	/**
	 * Rows are inflated one by one and their titles joined with ';', so an empty list gives "".
	 */
	private static String titles(MapActivity map) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rowCount(map); i++) {
			titles.add(text(row(map, i), R.id.tvTitle));
		}
		return String.join(";", titles);
	}

	private static MapActivity openMap() {
		MainActivity main = AppHost.startMain();
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		// The 300 ms settle lets the freshly opened map tab finish its startup work before a test
		// touches it.
		AppHost.settle(300);
		return map;
	}

	/** Taps the search bar, types the text, waits for the results and submits. */
	private static void search(MapActivity map, String text) {
		map.findViewById(R.id.llSearch).performClick();
		EditText box = (EditText) map.findViewById(R.id.etSearch);
		box.setText(text);
		// The 800 ms idle lets the typed text's results arrive before the done action is sent. The
		// 100 ms afterwards lets the submit's own work run.
		AppHost.idleFor(800);
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppHost.idleFor(100);
	}

	/**
	 * ListView wraps its adapter in HeaderViewListAdapter when headers or footers are added.
	 * Unwrapping keeps counts and positions to the results alone, so position 0 is the first
	 * result.
	 */
	private static Adapter list(MapActivity map) {
		Adapter adapter = ((ListView) map.findViewById(R.id.lvSearch)).getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static int rowCount(MapActivity map) {
		return list(map).getCount();
	}

	private static View row(MapActivity map, int position) {
		// With a null convertView, each call inflates a fresh row view from the adapter. Clicks on
		// that view reach the listeners the adapter gave it.
		return list(map).getView(position, null, (ListView) map.findViewById(R.id.lvSearch));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** How many search markers (the activity's searchMarker) are on the map at this position. */
	private static int searchMarkersAt(MapActivity map, double lat, double lon) {
		// Both fields are read by name, so renaming mapView or searchMarker in the activity breaks
		// this helper.
		MapView view = ReflectionHelpers.getField(map, "mapView");
		Object searchMarker = ReflectionHelpers.getField(map, "searchMarker");
		Layers layers = view.getLayerManager().getLayers();
		int found = 0;
		for (int i = 0; i < layers.size(); i++) {
			LatLong p = layers.get(i).getPosition();
			// A layer counts only when it is the very object held in searchMarker and lies within
			// 1e-4 degrees on both axes. After back clears the field, the count is 0.
			if (layers.get(i) == searchMarker && Math.abs(p.latitude - lat) < 1e-4 && Math.abs(p.longitude - lon) < 1e-4) {
				found++;
			}
		}
		return found;
	}


}
