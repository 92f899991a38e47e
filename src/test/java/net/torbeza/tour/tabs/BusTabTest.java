/*
 * Drives the Bus tab under Robolectric: before each test the main activity is started and the Bus
 * tab opened, then each test types into the search field, clicks controls and reads rows back from
 * the tab's list view. Every step that sets off work in the tab is followed by advancing the
 * paused main looper, so posted and delayed work has run before anything is asserted. Rows are
 * read by asking the list's adapter for a fresh view at each position, so what is read matches the
 * adapter's current data. Favorites are checked directly in the tour.db favorite table.
 */
package net.torbeza.tour.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.utility.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Bus tab's own lists: search (J32), stops near me (J33), a stop's heart (J36). */
@RunWith(AppTestRunner.class)
public class BusTabTest {
	/**
	 * Set again by openBusTab before every test; the helpers below all read the tab through these
	 * three fields.
	 */
	private BusActivity bus;
	private EditText search;
	private ListView list;

	@Before
	public void openBusTab() {
		// The main activity is given 300 ms of settling before the Bus tab is opened inside it.
		MainActivity main = AppHost.startMain();
		AppHost.settle(300);
		bus = AppHost.openTab(main, "Bus", BusActivity.class);
		search = bus.findViewById(R.id.etSearch);
		list = bus.findViewById(R.id.lvBus);
	}

	@Test
	public void lineSuggestionIsPickedAndKeptInHistory() {
		// With the field focused, typing "02" must list exactly one row, the line itself.
		search.requestFocus();
		type("02");
		assertEquals(Arrays.asList("02"), titles());

		// Clicking the suggestion replaces the list with the line's own row (number, route text
		// and first departure), which is read after 250 ms of looper time.
		row(0).performClick();
		later(250);
		View line = row(0);
		assertEquals("02", text(line, R.id.tvTitle));
		assertEquals("Myeongdong \u21c4 Namsan Seoul Tower", text(line, R.id.tvOverview));
		assertEquals("07:30", text(line, R.id.tvFirst));

		// Clearing the field brings back a list that still holds the picked line.
		bus.findViewById(R.id.ivSearchClear).performClick();
		assertEquals(Arrays.asList("02"), titles());
	}

	@Test
	public void stopSearchMapsPlacesToStopsAndFiltersByCategory() {
		// A place name such as "Guesthouse" lists the stop it maps to, not the place itself.
		bus.findViewById(R.id.llSearch).performClick();
		type("Guesthouse");
		assertEquals(Arrays.asList("Myeongdong"), titles());

		// A submitted search lists full results, and the stop must be among them.
		type("Myeongdong");
		submit();
		assertTrue(titles().contains("Myeongdong"));
		// Chips 2, 3 and 4 select categories 1 (line 01A), 2 (01A and 02) and 3 (no line).
		bus.findViewById(R.id.llCategoryType2).performClick();
		assertEquals(new ArrayList<String>(), titles());
		bus.findViewById(R.id.llCategoryType3).performClick();
		assertTrue(titles().contains("Myeongdong"));

		// After Cancel the chips filter all lines instead of a search: category 2 keeps only 01A
		// here, and category 3 has no line at all.
		bus.findViewById(R.id.llCancel).performClick();
		bus.findViewById(R.id.llCategoryType2).performClick();
		assertEquals(Arrays.asList("01A"), titles());
		bus.findViewById(R.id.llCategoryType4).performClick();
		assertEquals(new ArrayList<String>(), titles());

		// A word that matches nothing leaves the adapter with zero rows.
		type("zzz");
		submit();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void nearMeListsEveryStopNearestFirst() {
		LocationManager lm = (LocationManager) bus.getSystemService(Context.LOCATION_SERVICE);
		// Only GPS is enabled, and it is given a last known fix, so that fix is the only location
		// the tab can get.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5611);
		here.setLongitude(126.9860);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		bus.findViewById(R.id.llLocation).performClick();
		later(250);

		// Every stop is listed, nearest to 37.5611, 126.9860 first.
		assertEquals(Arrays.asList("Myeongdong", "Namsan Library", "Namsan Seoul Tower", "Seoul Station Bus Transfer Center"), titles());
		assertEquals(View.VISIBLE, bus.findViewById(R.id.llCancel).getVisibility());
	}

	@Test
	public void nearMeWithLocationOffSaysSo() {
		LocationManager lm = (LocationManager) bus.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off, so no fix can ever arrive.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		bus.findViewById(R.id.llLocation).performClick();
		// 10.5 s of looper time passes, so any delayed step the tab has posted within that time
		// has run before the toast is read.
		later(10500);

		assertEquals(bus.getString(R.string.m0025), ShadowToast.getTextOfLatestToast());
		// The list still holds two rows after the failed lookup.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void stopHeartTogglesTheFavorite() {
		type("Namsan Library");
		submit();
		// The row is found by title, so the test does not depend on where the search places the
		// library.
		int library = titles().indexOf("Namsan Library");

		// The first tap writes the stop's poi id 2002 into tb_favorite and redraws the heart as
		// on; the second tap removes the row and turns the heart off again.
		row(library).findViewById(R.id.llFavoriteTap).performClick();
		assertEquals(Arrays.asList("2002"), favoritePoiIds());
		assertEquals(R.drawable.btn_favorite, heart(library));

		row(library).findViewById(R.id.llFavoriteTap).performClick();
		assertEquals(new ArrayList<String>(), favoritePoiIds());
		assertEquals(R.drawable.btn_favoriteoff, heart(library));
	}

	private int heart(int position) {
		// Robolectric's shadow reports the resource id the background drawable was built from, so
		// the heart can be compared with drawable ids.
		return shadowOf(row(position).findViewById(R.id.ivFavorite).getBackground()).getCreatedFromResId();
	}

	private List<String> favoritePoiIds() {
		List<String> ids = new ArrayList<String>();
		// A new helper opens tour.db for each call and closes it afterwards; ids are read back as
		// text.
		SQLiteDatabase db = new DatabaseHelper(bus, "tour.db").getReadableDatabase();
		Cursor cursor = db.rawQuery("select favorite_poi_id from tb_favorite", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return ids;
	}

	private void type(String text) {
		// Setting the text fires the field's text watchers, just as typing would; the 250 ms let
		// the results they schedule arrive.
		search.setText(text);
		later(250);
	}

	private void submit() {
		// Sends the keyboard's Done action, which runs the field's editor-action listener.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		later(250);
	}

	private static void later(long millis) {
		// Runs every task on the paused main looper that becomes due within the given time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private View row(int position) {
		// No view is passed for recycling, so each call returns a newly bound row whose click
		// listeners are those the adapter sets.
		return list.getAdapter().getView(position, null, list);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Titles come in adapter order; an empty adapter gives an empty list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(text(row(i), R.id.tvTitle));
		}
		return titles;
	}

	private static String text(View row, int id) {
		// The id must name a TextView inside the row, or the cast fails.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
