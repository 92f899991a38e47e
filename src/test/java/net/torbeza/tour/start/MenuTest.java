/*
 * Covers the bottom tab bars, the left main menu and its entries, the automatic rate prompt and
 * the double Back on the main tabs. Before each test, offline() points the backend property at a
 * port with nothing listening. Logged actions therefore cannot be sent, and the tests check them
 * through UsageLogTest.logged() as "code/screen" strings. The rate prompt depends on counters in
 * the "UserInfo" preferences: recommendDate, recommendDayCount, recommendLogCount and
 * recommendState. The tests seed these with use() or by writing recommendState directly. openMenu
 * returns the popup that the menu button has just opened, and the tests act on entries inside it.
 */
package net.torbeza.tour.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.activity.FavoriteActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPathActivity;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.activity.RecommendActivity;
import net.torbeza.tour.application.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J3-J8: bottom bars, the left main menu and its entries (version, share, rate), the automatic
 * rate prompt and the double Back. The backend is unreachable here, so every logged action stays
 * queued in tb_action, where the tests read it.
 */
@RunWith(AppTestRunner.class)
public class MenuTest {
	/**
	 * The real backend address, saved in offline() and restored in online() after every test.
	 */
	private String backend;

	@Before
	public void offline() throws Exception {
		backend = System.getProperty("net.torbeza.tour.backend");
		// A port from ServerSocket(0) is free, and closing the socket at the end of the block
		// leaves it unbound, so every upload to this address fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("net.torbeza.tour.backend", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
	}

	@After
	public void online() {
		System.setProperty("net.torbeza.tour.backend", backend);
	}

	@Test
	public void bottomBarsSwitchTabs() {
		MainActivity main = AppHost.startMain();
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		MetroActivity metro = AppHost.openTab(main, "Metro", MetroActivity.class);
		BusActivity bus = AppHost.openTab(main, "Bus", BusActivity.class);
		FavoriteActivity favorite = AppHost.openTab(main, "Favorite", FavoriteActivity.class);
		RecommendActivity recommend = AppHost.openTab(main, "Recommend", RecommendActivity.class);

		// Each tap goes through the tab bar inside the screen now shown, not through the TabHost,
		// so the switch comes from the screen's own click handling.
		tap(map, R.id.llBusTap);
		assertEquals("Bus", tabHost.getCurrentTabTag());
		tap(bus, R.id.llFavoriteTap);
		assertEquals("Favorite", tabHost.getCurrentTabTag());
		tap(favorite, R.id.llRecommendTap);
		assertEquals("Recommend", tabHost.getCurrentTabTag());
		tap(recommend, R.id.llMetroTap);
		assertEquals("Metro", tabHost.getCurrentTabTag());
		tap(metro, R.id.llMapTap);
		assertEquals("Map", tabHost.getCurrentTabTag());
		// Each switch is logged with the screen it came from (0 map, 2 bus, 3 favorite, 4 recommend).
		assertTrue(UsageLogTest.logged().containsAll(List.of("442/0", "443/2", "444/3", "441/4")));
	}

	@Test
	public void leftMenuOpensAndItsEntriesAct() {
		MainActivity main = AppHost.startMain();
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);

		PopupWindow menu = openMenu(map);
		assertTrue(menu.isShowing());
		// The Map, Metro and Bus entries are hidden; the others are shown.
		assertEquals(View.GONE, menu.getContentView().findViewById(R.id.llBusTap).getVisibility());
		assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.llPath).getVisibility());
		// The entry closes the menu and starts the planner with nothing filled in for the end.
		menu.getContentView().findViewById(R.id.llPath).performClick();
		assertFalse(menu.isShowing());
		Intent path = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPathActivity.class.getName(), path.getComponent().getClassName());
		assertEquals("", path.getStringExtra("endTitle"));
		// The default is true, so this passes only when the extra was sent and set to false.
		assertFalse(path.getBooleanExtra("flagStatus", true));

		// The menu button toggles: a second tap closes the menu.
		menu = openMenu(map);
		// A second tap on the same menu button, with the menu open, must close it instead of
		// opening another one.
		map.findViewById(R.id.llLeftMenuParent).performClick();
		assertFalse(menu.isShowing());

		BusActivity bus = AppHost.openTab(main, "Bus", BusActivity.class);
		// From the Bus screen the Favorite entry starts FavoriteActivity as a new activity; the
		// test reads the started intent and does not switch tabs.
		openMenu(bus).getContentView().findViewById(R.id.llFavoriteTap).performClick();
		assertEquals(FavoriteActivity.class.getName(), shadowOf(bus).getNextStartedActivity().getComponent().getClassName());
		// The Favorite screen's menu opens the route planner from the same entry.
		FavoriteActivity favorite = AppHost.openTab(main, "Favorite", FavoriteActivity.class);
		openMenu(favorite).getContentView().findViewById(R.id.llPath).performClick();
		assertEquals(MapPathActivity.class.getName(), shadowOf(favorite).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UsageLogTest.logged().containsAll(List.of("430/0", "431/0", "430/2", "435/2", "431/3")));
	}

	@Test
	public void versionPopupShowsTheVersion() {
		MainActivity main = AppHost.startMain();
		// The same version popup has to work from the menu of each of these three screens.
		for (Activity screen : new Activity[] {AppHost.openTab(main, "Map", MapActivity.class),
				AppHost.openTab(main, "Bus", BusActivity.class), AppHost.openTab(main, "Favorite", FavoriteActivity.class)}) {
			openMenu(screen).getContentView().findViewById(R.id.llVersion).performClick();
			PopupWindow version = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(version.isShowing());
			assertEquals("Tour 2.8.6", ((TextView) version.getContentView().findViewById(R.id.tvVersionCode)).getText().toString());
			// The OK button is the only way the test closes the popup, and it must hide it.
			version.getContentView().findViewById(R.id.btOK).performClick();
			assertFalse(version.isShowing());
		}
	}

	@Test
	public void shareOpensAChooserWithTheLanguageLink() {
		// Two messaging apps on the device that take a shared text.
		for (String pkg : new String[] {"jp.naver.line.android", "com.facebook.katana"}) {
			// Each ResolveInfo is registered for a plain-text ACTION_SEND, so the package manager
			// reports two apps that can take a shared text.
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Share";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		MainActivity main = AppHost.startMain();
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);

		openMenu(map).getContentView().findViewById(R.id.llShare).performClick();

		// Started for a result, because the screen logs the outcome when the chooser returns.
		Intent chooser = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("http://travel-guide.example/app/en/", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		List<String> apps = new ArrayList<>();
		// Each initial intent targets one of the registered packages, in the order they were
		// added, and carries the same link text.
		for (Parcelable extra : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			Intent app = (Intent) extra;
			apps.add(app.getComponent().getPackageName());
			assertTrue(app.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://travel-guide.example/app/en/"));
		}
		assertEquals(List.of("jp.naver.line.android", "com.facebook.katana"), apps);

		// Coming back from the chooser logs whether something was shared.
		shadowOf(map).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(UsageLogTest.logged().containsAll(List.of("520/", "436/0", "500/")));
	}

	@Test
	public void rateEntryOpensTheStore() {
		MainActivity main = AppHost.startMain();
		for (Activity screen : new Activity[] {AppHost.openTab(main, "Map", MapActivity.class), AppHost.openTab(main, "Bus", BusActivity.class)}) {
			openMenu(screen).getContentView().findViewById(R.id.llRecommend).performClick();
			Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=net.torbeza.tour", store.getDataString());
			// State 3 is stored after rating, so it is checked after each of the two screens.
			assertEquals("3", prefs().getString("recommendState", ""));
		}
		assertTrue(UsageLogTest.logged().containsAll(List.of("603/", "437/0", "437/2")));
	}

	@Test
	public void recommendStateNeedsThreeDaysThirtyLogsKoreaAndAFavorite() {
		Application app = (Application) RuntimeEnvironment.getApplication();

		// Two earlier days of use, in Korea (region 10 and up), one favorite: the 30th counted log
		// sets the state. Foreground, background, region and 230 logs are not counted.
		use(app, 10, "300", 28);
		// None of these four codes moves the counter, which is why it still reads 29 after them.
		for (String code : new String[] {"400", "401", "410", "230"}) {
			app.action(code, "", false);
		}
		assertEquals("29", prefs().getString("recommendLogCount", ""));
		assertEquals("0", prefs().getString("recommendState", "0"));
		// The 30th counted log, on the third day of use in Korea with a favorite, sets state 1.
		app.action("441", "0", false);
		assertEquals("1", prefs().getString("recommendState", "0"));
		// From then on the counters stay as they are.
		app.action("441", "0", false);
		// Once the state is 1 the counter stops, so a 31st log leaves it at 30.
		assertEquals("30", prefs().getString("recommendLogCount", ""));

		// Outside Korea, or with a favorite saved another way (302), there is no prompt.
		use(app, 0, "300", 29);
		assertEquals("0", prefs().getString("recommendState", "0"));
		use(app, 10, "302", 29);
		assertEquals("0", prefs().getString("recommendState", "0"));
	}

	@Test
	public void ratePromptComesAtNightOnceEnoughUseIsCounted() {
		// The counter has found enough use (recommendLogCounter stores state 1).
		prefs().edit().putString("recommendState", "1").commit();
		// Seoul time, not the local time, decides whether the prompt may appear.
		boolean night = seoulNight();
		MainActivity main = AppHost.startMain();
		MapActivity map = AppHost.openTab(main, "Map", MapActivity.class);
		// Three seconds of looper time let any delayed prompt show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (!night) {
			// By day (06:00-18:00 in Seoul) the prompt waits for another foreground.
			assertNull(prompt);
			return;
		}
		assertNotNull(prompt);
		assertTrue(prompt.isShowing());
		assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posts queued by the button, among them the start of the store page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=net.torbeza.tour", shadowOf(map).getNextStartedActivity().getDataString());
		assertEquals("3", prefs().getString("recommendState", ""));
	}

	@Test
	public void doubleBackLeavesTheApp() {
		String[] tags = {"Map", "Bus", "Recommend"};
		Class<?>[] screens = {MapActivity.class, BusActivity.class, RecommendActivity.class};
		for (int i = 0; i < tags.length; i++) {
			// A fresh main screen each round, because the previous round finished the last one.
			MainActivity main = AppHost.startMain();
			@SuppressWarnings("unchecked")
			Activity screen = AppHost.openTab(main, tags[i], (Class<Activity>) screens[i]);
			// Earlier toasts have gone (one toast at a time across the app).
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			ShadowToast.reset();

			screen.onBackPressed();
			assertEquals("Press Back again to exit.", ShadowToast.getTextOfLatestToast());
			assertFalse(main.isFinishing());
			screen.onBackPressed();
			// The second Back, given before the toast time runs out, finishes the main activity
			// and not only the tab screen.
			assertTrue(main.isFinishing());
		}
	}

	/** The user spent two earlier days with the app and logs one favorite and then other actions. */
	private static void use(Application app, int region, String favoriteCode, int logs) {
		// Clearing first resets every counter and state between calls, so each call starts from a
		// stored earlier date and a day count of 2.
		prefs().edit().clear().putString("recommendDate", "earlier").putString("recommendDayCount", "2").commit();
		// Region 10 or more counts as Korea, as the test comment above says.
		app.setUserRegion(region);
		app.action(favoriteCode, "", false);
		for (int i = 0; i < logs; i++) {
			app.action("440", "0", false);
		}
	}

	private static boolean seoulNight() {
		Calendar seoul = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
		int hour = seoul.get(Calendar.HOUR_OF_DAY);
		// Worked cases: 05:59 and 19:00 are night, 06:00 and 18:00:00 exactly are day, and
		// 18:00:01 is night.
		return hour < 6 || hour > 18 || (hour == 18 && (seoul.get(Calendar.MINUTE) > 0 || seoul.get(Calendar.SECOND) > 0));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
	}

	private static void tap(Activity screen, int tabId) {
		// The tab bar is searched inside the screen, so the tap reaches the tab bar of that
		// screen.
		screen.findViewById(R.id.tab_menu).findViewById(tabId).performClick();
	}

	private static PopupWindow openMenu(Activity screen) {
		screen.findViewById(R.id.llLeftMenuParent).performClick();
		// Valid only right after the tap, because the latest popup is the one the tap just opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
