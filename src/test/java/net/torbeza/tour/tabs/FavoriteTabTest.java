/*
 * Drives the Favorite tab: setup opens the Map tab, writes three rows into tb_favorite, selects
 * tab 3 and opens the Favorite tab so that its list is built from those rows. Tests click row
 * controls and then check which tab is current, what the Map tab's path title shows, which
 * activity intent was started and what remains in the database. Rows are read from the
 * RecyclerView's bound view holders, so a position must be laid out before it can be read. The map
 * activity serves as the context for database access, and route intents are read from it.
 */
package net.torbeza.tour.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusStationActivity;
import net.torbeza.tour.activity.FavoriteActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPathActivity;
import net.torbeza.tour.activity.MapPoiActivity;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Favorite tab (J37): saved places listed by title; show, route, details, delete. */
@RunWith(AppTestRunner.class)
public class FavoriteTabTest {
	private MainActivity main;
	private MapActivity map;
	private FavoriteActivity favorites;
	private RecyclerView list;

	@Before
	public void openFavoriteTab() {
		main = AppHost.startMain();
		AppHost.settle(300);
		// Tab 0 is started first on a device; the rows' actions hand over to it.
		map = AppHost.openTab(main, "Map", MapActivity.class);
		// Saved out of title order so that the list's sorting shows. Poi id 2002 is a bus stop,
		// 3001 a place, and -1 a spot with no place behind it.
		save("Namsan Library", 126.9815, 37.5530, 2002);
		save("Gyeongbokgung Palace", 126.9770, 37.5796, 3001);
		save("My spot", 126.9800, 37.5600, -1);
		// Tab 3 is selected before the Favorite activity is looked up in it.
		main.menuSelect(3);
		favorites = AppHost.openTab(main, "Favorite", FavoriteActivity.class);
		list = favorites.findViewById(R.id.rvFavorite);
		AppHost.settle(0);
	}

	@Test
	public void listedByTitleAndShownOrRoutedOnTheMap() {
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		assertEquals(3, tabs.getCurrentTab());
		// Listed alphabetically by title, not in insertion order.
		assertEquals(Arrays.asList("Gyeongbokgung Palace", "My spot", "Namsan Library"), titles());

		// Showing a row on the map switches the host to tab 0 and puts the title, as passed
		// through Utils.subStringTitle, into the map's path bar.
		row(0).findViewById(R.id.llMarkLocation).performClick();
		assertEquals(0, tabs.getCurrentTab());
		assertEquals(Utils.subStringTitle("Gyeongbokgung Palace"), ((TextView) map.findViewById(R.id.tvPathTitle)).getText().toString());
		row(1).findViewById(R.id.llMarkLocation).performClick();
		assertEquals("My spot", ((TextView) map.findViewById(R.id.tvPathTitle)).getText().toString());

		// Routing starts MapPathActivity from the map activity, carrying the end point's title,
		// poi id and latitude as string extras.
		row(0).findViewById(R.id.llPath).performClick();
		Intent path = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPathActivity.class.getName(), path.getComponent().getClassName());
		assertEquals("Gyeongbokgung Palace", path.getStringExtra("endTitle"));
		assertEquals("3001", path.getStringExtra("endPoiId"));
		assertEquals(37.5796, Double.parseDouble(path.getStringExtra("endLat")), 1e-4);
	}

	@Test
	public void detailsOpenThePlaceOrTheStop() {
		// A place row opens MapPoiActivity with poiIndex "9" for poi id 3001 in the test data.
		row(0).findViewById(R.id.llViewInfo).performClick();
		Intent place = shadowOf(favorites).getNextStartedActivity();
		assertEquals(MapPoiActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("9", place.getStringExtra("poiIndex"));

		// A stop row (poi id 2002) opens BusStationActivity with the stop's station id instead.
		row(2).findViewById(R.id.llViewInfo).performClick();
		Intent stop = shadowOf(favorites).getNextStartedActivity();
		assertEquals(BusStationActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals("102900002", stop.getStringExtra("stationId"));

		// A spot saved with poi id -1 has no details, so only the m0057 toast appears.
		row(1).findViewById(R.id.llViewInfo).performClick();
		assertEquals(favorites.getString(R.string.m0057), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletedOnlyAfterConfirming() {
		// A long press shows the row's delete button.
		row(1).findViewById(R.id.llFavoriteParent).performLongClick();
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.tvBtnDeleteFavorite).getVisibility());

		row(1).findViewById(R.id.llBtnDeleteFavorite).performClick();
		// Cancelling the confirmation popup leaves all three rows in the database.
		popup().findViewById(R.id.btCancel).performClick();
		assertEquals(3, savedTitles().size());

		row(1).findViewById(R.id.llBtnDeleteFavorite).performClick();
		// Confirming deletes "My spot" from both the table and the list.
		popup().findViewById(R.id.btOK).performClick();
		AppHost.settle(0);
		assertEquals(Arrays.asList("Gyeongbokgung Palace", "Namsan Library"), savedTitles());
		assertEquals(Arrays.asList("Gyeongbokgung Palace", "Namsan Library"), titles());
	}

	private static View popup() {
		// The popup window shown most recently by the app, which holds the confirmation buttons.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private View row(int position) {
		// Returns the item view of the bound holder; a position that is not laid out has no
		// holder, and the call then fails.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.tvTitle)).getText().toString());
		}
		return titles;
	}

	private void save(String title, double lon, double lat, int poiId) {
		// Values are bound as parameters; each row gets an empty description, sort 0 and city 1.
		SQLiteDatabase db = new DatabaseHelper(map, "tour.db").getWritableDatabase();
		db.execSQL("insert into tb_favorite (favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_sort, city_id) values (?, '', ?, ?, ?, 0, 1)",
				new Object[] {title, lon, lat, poiId});
		db.close();
	}

	private List<String> savedTitles() {
		List<String> titles = new ArrayList<String>();
		SQLiteDatabase db = new DatabaseHelper(map, "tour.db").getReadableDatabase();
		// Ordered by title so that comparisons do not depend on which rows were deleted or in what
		// order they were added.
		Cursor cursor = db.rawQuery("select favorite_title from tb_favorite order by favorite_title", null);
		while (cursor.moveToNext()) {
			titles.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return titles;
	}
}
