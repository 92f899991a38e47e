package net.torbeza.tour.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.activity.FavoriteActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.activity.RecommendActivity;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.widget.CommonMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J1 start and the start of issue 11: the app starts, shows its five tabs and their data. */
@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void mainShowsFiveTabsAndEachScreenShowsShippedData() {
		MainActivity main = AppHost.startMain();

		// Map: a POI marker at City Hall station (37.5657, 126.9770 in the sample).
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		AppHost.settle(300);
		assertTrue(hasMarkerAt((MapView) map.findViewById(R.id.mapView), 37.5657, 126.9770));

		// Metro: the metro map page from the assets.
		MetroActivity metro = AppHost.openTab(main, "Metro", MetroActivity.class);
		WebView page = (WebView) metro.findViewById(R.id.wvMetro);
		assertEquals("file:///android_asset/metro.html", shadowOf(page).getLastLoadedUrl());

		// Bus: the two sample lines with their termini.
		BusActivity bus = AppHost.openTab(main, "Bus", BusActivity.class);
		ListView lvBus = (ListView) bus.findViewById(R.id.lvBus);
		assertEquals(2, lvBus.getAdapter().getCount());
		String line = AppHost.texts(lvBus.getAdapter().getView(0, null, lvBus));
		assertTrue(line, line.contains("01A") && line.contains("Seoul Station Bus Transfer Center"));

		// Favorite: nothing saved yet, an empty list under its title.
		FavoriteActivity favorite = AppHost.openTab(main, "Favorite", FavoriteActivity.class);
		assertEquals("Favorite", ((TextView) favorite.findViewById(R.id.tvFavoriteTitle)).getText().toString());
		assertEquals(0, ((RecyclerView) favorite.findViewById(R.id.rvFavorite)).getAdapter().getItemCount());

		// Recommend: the header plus the five sample cards.
		RecommendActivity recommend = AppHost.openTab(main, "Recommend", RecommendActivity.class);
		AppHost.settle(300);
		assertEquals(6, ((RecyclerView) recommend.findViewById(R.id.rvRecommend)).getAdapter().getItemCount());
	}

	@Test
	public void startSetsLanguageCopiesMapAndLoadsAssets() throws Exception {
		MainActivity main = AppHost.startMain();
		Application app = (Application) RuntimeEnvironment.getApplication();

		// Device locale en-US gives English (4), and the English assets are loaded.
		assertEquals("4", app.getUserLang());
		assertEquals(20, app.getPois().size());
		assertTrue(app.getPois().get(0).get(1).startsWith("Seoul|"));

		// kr.map is copied byte for byte to external storage.
		File mapFile = new File(Environment.getExternalStorageDirectory(), "data/net/torbeza/tour/kr.map");
		assertArrayEquals(asset(app, "kr.map"), Files.readAllBytes(mapFile.toPath()));

		// The five tabs, each opening its screen.
		String[] tags = {"Map", "Metro", "Bus", "Favorite", "Recommend"};
		Class<?>[] screens = {MapActivity.class, MetroActivity.class, BusActivity.class, FavoriteActivity.class, RecommendActivity.class};
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tags.length; i++) {
			Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
		}

		// On the next start an existing map file is kept as it is.
		Files.write(mapFile.toPath(), new byte[] {1, 2, 3});
		app.onCreate();
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(mapFile.toPath()));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void loadPoisFillsEveryTableInKoreanAndEnglish() {
		AppHost.startMain();
		Application app = (Application) RuntimeEnvironment.getApplication();

		// A Korean device starts in Korean (1).
		assertEquals("1", app.getUserLang());
		assertLoaded(app);
		String korean = app.getPois().get(0).get(1);
		byte[] koreanLocs = app.getPoiLocs();
		assertTrue(korean, korean.startsWith("서울|"));

		app.setUserLang("4");
		app.loadPois();
		assertLoaded(app);
		String english = app.getPois().get(0).get(1);
		assertTrue(english, english.startsWith("Seoul|"));
		assertNotEquals(korean, english);
		// Same places in both languages, so the location records match.
		assertArrayEquals(koreanLocs, app.getPoiLocs());
	}

	/** Every table and array filled, record arrays in whole records, as the sample holds them. */
	private static void assertLoaded(Application app) {
		assertEquals(20, app.getPois().size());
		assertEquals(21 * 16, app.getPoiLocs().length);
		assertTrue(app.getStationExits().length > 0 && app.getStationExits().length % 16 == 0);
		assertEquals(2 * 24, app.getBusLines().length);
		assertTrue(app.getBusStations().length > 0 && app.getBusStations().length % 20 == 0);
		assertTrue(app.getBusSL().length > 0 && app.getBusSL().length % 8 == 0);
		assertTrue(app.getBusLS().length > 0 && app.getBusLS().length % 8 == 0);
		assertTrue(app.getBusStationTime().length > 0);
		assertTrue(app.getBusStationDuration().length > 0);
		assertTrue(app.getMetroVertex().length > 0 && app.getMetroVertex().length % 4 == 0);
		assertTrue(app.getMetroEdge().length > 0 && app.getMetroEdge().length % 8 == 0);
		assertEquals(2, app.getMetroLines().size());
		assertFalse(app.getAreas().isEmpty());
		assertFalse(app.getCategorys().isEmpty());
		assertEquals(5, app.getRecommendImagesIndex().size());
		// Each recommendation gets the pois row of its POI appended.
		DataTable recommends = app.getRecommends();
		assertEquals(5, recommends.size());
		for (int i = 0; i < recommends.size(); i++) {
			int row = Integer.parseInt(recommends.get(i).get(5));
			assertEquals(recommends.get(i).get(0), app.getPois().get(row).get(0));
		}
	}

	private static boolean hasMarkerAt(MapView mapView, double lat, double lon) {
		Layers layers = mapView.getLayerManager().getLayers();
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i) instanceof CommonMarker) {
				CommonMarker marker = (CommonMarker) layers.get(i);
				if (Math.abs(marker.getLatLong().latitude - lat) < 1e-4 && Math.abs(marker.getLatLong().longitude - lon) < 1e-4) {
					return true;
				}
			}
		}
		return false;
	}


	private static byte[] asset(Application app, String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
