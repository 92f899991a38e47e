/*
 * Drives the language popup reached from a screen's left menu on the Map, Bus and Favorite tabs.
 * Each test checks the results on the tabs already open: the language code stored by the
 * Application, the first bus list row, the tab and menu labels, and the Map's nearby list.
 * chooseLanguage taps three things in turn and each getLatestPopupWindow call finds the popup that
 * the previous tap opened, so the steps must stay in that order. Cancel, or choosing the language
 * already in use, must keep the same POI table object.
 */
package net.torbeza.tour.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.activity.FavoriteActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J2: the language chosen in a screen's left menu reloads the data and the open screens. */
@RunWith(AppTestRunner.class)
public class LanguageTest {

	@Test
	public void koreanFromMapMenuReloadsMapAndBusScreens() {
		MainActivity main = AppHost.startMain();
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		BusActivity bus = AppHost.openTab(main, "Bus", BusActivity.class);
		assertTrue(busLine(bus).contains("Seoul Station Bus Transfer Center"));

		// The choice is made on the Map tab, but the Bus tab, which is already open, must change
		// too; its first row shows this.
		chooseLanguage(map, R.id.btKorean);

		assertEquals("1", app().getUserLang());
		// Passing the row text as the assert message prints what was actually shown when the check
		// fails.
		assertTrue(busLine(bus), busLine(bus).contains("서울역버스환승센터"));
		// The app's own words follow: the tab bar and the left menu.
		assertEquals("지하철", tabLabel(bus, R.id.tvMetroTap));
		map.findViewById(R.id.llLeftMenuParent).performClick();
		assertEquals("길찾기", ((TextView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tvFindWay)).getText().toString());
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.llMainMenuParent).performClick();
		// The map's nearby list (nearest to the map centre first) now lists Korean names.
		map.findViewById(R.id.llNearPoiView).performClick();
		// The nearby list is filled after a short delay, so the looper runs before the list is
		// read.
		AppHost.settle(300);
		ListView lvSearch = (ListView) map.findViewById(R.id.lvSearch);
		String nearest = AppHost.texts(lvSearch.getAdapter().getView(0, null, lvSearch));
		assertTrue(nearest, nearest.contains("을지로입구"));
	}

	@Test
	public void busAndFavoriteMenusChangeTheLanguage() {
		MainActivity main = AppHost.startMain();
		BusActivity bus = AppHost.openTab(main, "Bus", BusActivity.class);
		FavoriteActivity favorite = AppHost.openTab(main, "Favorite", FavoriteActivity.class);

		chooseLanguage(bus, R.id.btJapanese);
		assertEquals("5", app().getUserLang());
		assertTrue(busLine(bus), busLine(bus).contains("ソウル駅バス乗換センター"));
		assertEquals("バス", tabLabel(favorite, R.id.tvBusTap));

		chooseLanguage(favorite, R.id.btKorean);
		assertEquals("1", app().getUserLang());
		assertTrue(busLine(bus), busLine(bus).contains("서울역버스환승센터"));
	}

	@Test
	public void cancelOrTheSameLanguageKeepsTheData() {
		MainActivity main = AppHost.startMain();
		BusActivity bus = AppHost.openTab(main, "Bus", BusActivity.class);
		// Kept so that assertSame below can prove the table was not reloaded; equal contents alone
		// would not show this.
		DataTable pois = app().getPois();

		chooseLanguage(bus, R.id.btCancel);
		// English is expected to be the language already in use ("4"), so neither this choice nor
		// Cancel reloads anything.
		chooseLanguage(bus, R.id.btEnglish);

		assertEquals("4", app().getUserLang());
		assertSame(pois, app().getPois());
		// The latest popup is the language popup; after the choice it must be closed.
		assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
	}

	private static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/** Menu button, then the menu's language entry, then a button of the language popup. */
	private static void chooseLanguage(Activity screen, int buttonId) {
		screen.findViewById(R.id.llLeftMenuParent).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.llLanguageSetting).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
		// Lets the reload of the data and the screens finish before the caller reads them.
		AppHost.settle(100);
	}

	private static String tabLabel(Activity screen, int labelId) {
		return ((TextView) screen.findViewById(R.id.tab_menu).findViewById(labelId)).getText().toString();
	}

	private static String busLine(BusActivity bus) {
		ListView lvBus = (ListView) bus.findViewById(R.id.lvBus);
		// getView with a null convertView builds a fresh row from the adapter's current data, so
		// the text reflects the language after any reload.
		return AppHost.texts(lvBus.getAdapter().getView(0, null, lvBus));
	}

}
