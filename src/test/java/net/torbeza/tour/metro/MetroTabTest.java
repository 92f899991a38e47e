package net.torbeza.tour.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.javascript.MetroJavascriptInterface;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.widget.CommonMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Metro tab (J42, J43, issue 10) from MainActivity's tab intent, on the shipped sample
 * (Line 1: Seoul, City Hall, Jonggak; Line 2: City Hall, Euljiro 1(il)-ga, Euljiro 3(sam)-ga).
 */
@RunWith(AppTestRunner.class)
public class MetroTabTest {
	private MainActivity main;
	private MetroActivity metro;

	private void openMetro() {
		main = AppHost.startMain();
		metro = AppHost.openTab(main, "Metro", MetroActivity.class);
	}

	/** Taps the search bar, types the word and presses the keyboard's search key. */
	private void search(String word) {
		metro.findViewById(R.id.llSearch).performClick();
		EditText etSearch = (EditText) metro.findViewById(R.id.etSearch);
		etSearch.setText(word);
		if (word.length() > 0) {
			etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
	}

	/** The rows the list shows, laid out as on a phone screen. */
	private static List<View> rows(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Search rows' station names, or route rows' names with "-" for a transfer row. */
	private List<String> titles(int listId) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows((RecyclerView) metro.findViewById(listId))) {
			boolean transfer = row.findViewById(R.id.tvExchange) != null
					&& row.findViewById(R.id.tvExchange).getVisibility() == View.VISIBLE;
			titles.add(transfer ? "-" : text(row, R.id.tvTitle));
		}
		return titles;
	}

	private void pick(String word, String station) {
		search(word);
		for (View row : rows((RecyclerView) metro.findViewById(R.id.rvSearch))) {
			if (text(row, R.id.tvTitle).equals(station)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError(station + " not listed for " + word);
	}

	private String label(int id) {
		return ((TextView) metro.findViewById(id)).getText().toString();
	}

	private int recentRows() {
		SQLiteDatabase db = new DatabaseHelper(metro, "tour.db").getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from tb_search_word where search_word_type=2", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}

	/** J42: a station search lists matches; a picked one is kept as a recent word, which can be removed. */
	@Test
	public void stationSearchKeepsRecentWords() {
		openMetro();

		search("euljiro");
		assertEquals(View.VISIBLE, metro.findViewById(R.id.rvSearch).getVisibility());
		assertEquals(Arrays.asList("Euljiro 1(il)-ga", "Euljiro 3(sam)-ga"), titles(R.id.rvSearch));

		pick("euljiro", "Euljiro 3(sam)-ga");
		assertEquals(View.VISIBLE, metro.findViewById(R.id.wvMetro).getVisibility());
		assertTrue(label(R.id.tvDepartFrom), label(R.id.tvDepartFrom).endsWith("Euljiro 3(sam)-ga"));
		assertEquals(1, recentRows());

		// The empty field lists the recent word, with its delete button.
		search("");
		List<View> recent = rows((RecyclerView) metro.findViewById(R.id.rvSearch));
		assertEquals(1, recent.size());
		assertEquals("Euljiro 3(sam)-ga", text(recent.get(0), R.id.tvTitle));
		View delete = recent.get(0).findViewById(R.id.llDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(0, recentRows());
		assertEquals(0, ((RecyclerView) metro.findViewById(R.id.rvSearch)).getAdapter().getItemCount());

		// A word that names no station lists nothing.
		search("zzz");
		assertEquals(0, ((RecyclerView) metro.findViewById(R.id.rvSearch)).getAdapter().getItemCount());
	}

	/** Issue 10: two stations chosen on the tab show the route, changing lines at City Hall. */
	@Test
	public void twoStationsShowRouteWithInterchange() {
		openMetro();

		metro.findViewById(R.id.tvDepartFrom).performClick();
		pick("seoul", "Seoul");
		pick("euljiro 3", "Euljiro 3(sam)-ga");

		assertEquals(View.VISIBLE, metro.findViewById(R.id.rvRoute).getVisibility());
		assertEquals(Arrays.asList("Seoul", "City Hall", "-", "City Hall", "Euljiro 1(il)-ga", "Euljiro 3(sam)-ga"),
				titles(R.id.rvRoute));
		// 5 stations; 2 + 2 + 2 minutes riding and a transfer of 10.
		assertEquals(String.format(metro.getString(R.string.m0024), "5", "16"), label(R.id.tvRouteTitle));

		// The same station at both ends gives no route.
		metro.findViewById(R.id.tvArriveAt).performClick();
		pick("seoul", "Seoul");
		assertEquals(metro.getString(R.string.m0194), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, metro.findViewById(R.id.rvRoute).getVisibility());
	}

	/** J42: the metro page is loaded with the bridge "Nuua"; its station taps choose both ends. */
	@Test
	public void metroPageTapsChooseStations() throws Exception {
		openMetro();

		WebView page = (WebView) metro.findViewById(R.id.wvMetro);
		assertEquals("file:///android_asset/metro.html", shadowOf(page).getLastLoadedUrl());
		final MetroJavascriptInterface nuua = (MetroJavascriptInterface) shadowOf(page).getJavascriptInterface("Nuua");

		// The page's own records, tapped as the page calls them: from its WebView thread.
		tap(nuua, pageRecord("Jonggak"));
		assertTrue(label(R.id.tvDepartFrom), label(R.id.tvDepartFrom).endsWith("Jonggak"));

		tap(nuua, pageRecord("Euljiro 1(il)-ga"));
		assertTrue(label(R.id.tvArriveAt), label(R.id.tvArriveAt).endsWith("Euljiro 1(il)-ga"));
		assertEquals(Arrays.asList("Jonggak", "City Hall", "-", "City Hall", "Euljiro 1(il)-ga"), titles(R.id.rvRoute));
	}

	private static void tap(final MetroJavascriptInterface nuua, final String record) throws InterruptedException {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				nuua.call(record);
			}
		});
		thread.start();
		thread.join();
		AppHost.settle(50);
	}

	/** The record metro.html hands to Nuua.call for the button of this station. */
	private String pageRecord(String station) throws Exception {
		InputStream in = metro.getAssets().open("metro.html");
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		Matcher m = Pattern.compile("tap\\('([^']*)'\\)\">.*?</b> ([^<]*) <small>").matcher(html);
		while (m.find()) {
			if (m.group(2).equals(station)) {
				return m.group(1);
			}
		}
		throw new AssertionError(station + " not on the page");
	}

	/**
	 * J43: the map popup of a station hands over the departure and the arrival (with its
	 * shortened title, "Euljiro 1(il)-…"); the Metro tab shows the route. A title of no station
	 * changes nothing.
	 */
	@Test
	public void departAndArriveHandedOverFromTheMap() {
		main = AppHost.startMain();
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		metro = AppHost.openTab(main, "Metro", MetroActivity.class);
		AppHost.settle(300);

		tapStationThenPopupButton(map, 37.5702, 126.9831, R.id.btDepartFrom);
		assertEquals(1, main.getSelectedMenu());
		assertTrue(label(R.id.tvDepartFrom), label(R.id.tvDepartFrom).endsWith("Jonggak"));

		tapStationThenPopupButton(map, 37.5660, 126.9826, R.id.btArriveAt);
		assertTrue(label(R.id.tvArriveAt), label(R.id.tvArriveAt).endsWith("Euljiro 1(il)-ga"));
		assertEquals(View.VISIBLE, metro.findViewById(R.id.rvRoute).getVisibility());
		assertEquals("Jonggak", titles(R.id.rvRoute).get(0));

		// A place that is no station leaves the departure as it was.
		Application application = (Application) metro.getApplication();
		application.setDepartFrom("Gyeongbokgung Palace");
		application.getMetroActivity().departFrom();
		assertTrue(label(R.id.tvDepartFrom), label(R.id.tvDepartFrom).endsWith("Jonggak"));
	}

	/** Taps the station's icon on the map (as the MapView hands a tap to it), then a popup button. */
	private static void tapStationThenPopupButton(MapActivity map, double lat, double lon, int buttonId) {
		Layers layers = ((MapView) map.findViewById(R.id.mapView)).getLayerManager().getLayers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			if (layers.get(i) instanceof CommonMarker) {
				CommonMarker marker = (CommonMarker) layers.get(i);
				if (Math.abs(marker.getLatLong().latitude - lat) < 1e-4 && Math.abs(marker.getLatLong().longitude - lon) < 1e-4) {
					Point onIcon = new Point(500, 500);
					if (marker.onTap(marker.getLatLong(), onIcon, onIcon)) {
						PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
						popup.getContentView().findViewById(buttonId).performClick();
						return;
					}
				}
			}
		}
		throw new AssertionError("no station marker at " + lat + ", " + lon);
	}
}
