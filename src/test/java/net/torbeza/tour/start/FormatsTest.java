/*
 * Checks that starting the app downloads five service format lists from the backend, keeps them in
 * the Application and saves each to the "UserInfo" preferences as newline-joined text. It also
 * checks that a restart with the backend unreachable reloads a saved list only when its line count
 * is right, and otherwise falls back to a built-in list. refreshed() polls those preferences until
 * all five saved values begin with the backend address. The second test points the backend
 * property at a closed port, so online() runs after every test to put the captured address back.
 */
package net.torbeza.tour.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.application.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J45: the route and bus service formats are refreshed from the backend when the app starts. */
@RunWith(AppTestRunner.class)
public class FormatsTest {
	/**
	 * Read when the test object is built, before either test changes the property, so online()
	 * always has the original address to restore.
	 */
	private final String backend = System.getProperty("net.torbeza.tour.backend");

	@After
	public void online() {
		System.setProperty("net.torbeza.tour.backend", backend);
	}

	@Test
	public void startFetchesAndSavesTheFormats() {
		Application app = refreshed();

		assertEquals(9, app.getBusApiFormat().size());
		assertEquals(backend + "ext/arrival?arsId=%@", app.getBusApiFormat().get(0));
		assertEquals(11, app.getWalkingRouteFormat().size());
		assertTrue(app.getWalkingRouteFormat().get(0).startsWith(backend + "ext/walk?"));
		assertTrue(app.getCarRouteFormat().get(0).startsWith(backend + "ext/car?"));
		assertTrue(app.getBikeRouteFormat().get(0).startsWith(backend + "ext/bike?"));
		assertEquals(backend + "ext/buspos?busRouteId=%ld", app.getBusCurrentFormat().get(0));
		// Saved, so the next start begins with them.
		assertEquals(app.getBusApiFormat(), List.of(prefs().getString("BusApiFormat", "").split("\n")));
	}

	@Test
	public void nextStartUsesSavedFormatsOfTheRightLengthOnly() throws Exception {
		Application app = refreshed();
		List<String> bus = new ArrayList<>(app.getBusApiFormat());
		List<String> walking = new ArrayList<>(app.getWalkingRouteFormat());
		// A saved bike format of 7 lines (needs 8) and a bus position format of 7 (needs exactly 6).
		String seven = "a\nb\nc\nd\ne\nf\ng";
		// commit() writes synchronously, so the onCreate call below reads these values and not
		// older ones.
		prefs().edit().putString("BikeRouteFormat", seven).putString("BusCurrentFormat", seven).commit();

		// The next start, with the backend unreachable.
		try (ServerSocket socket = new ServerSocket(0)) {
			// Port 0 makes the system pick a free port; the socket closes when the try block ends,
			// so nothing listens there and every request to the backend fails to connect.
			System.setProperty("net.torbeza.tour.backend", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
		// Calling onCreate again on the same Application object plays the part of the next start;
		// settle gives the failed requests time to end.
		app.onCreate();
		AppHost.settle(300);

		assertEquals(bus, app.getBusApiFormat());
		assertEquals(walking, app.getWalkingRouteFormat());
		// The seven-line bike save is refused, so the built-in eight-line list is used; for the
		// bus position format, seven lines are refused in favour of the built-in six.
		assertEquals(8, app.getBikeRouteFormat().size());
		assertTrue(app.getBikeRouteFormat().get(0).startsWith("http://map.naver.com/spirra/findCarRoute.nhn?call=route3"));
		assertEquals(6, app.getBusCurrentFormat().size());
		assertEquals("http://m.bus.go.kr/mBus/bus/getRouteAndPos.bms?busRouteId=%ld", app.getBusCurrentFormat().get(0));
	}

	/** The started app once all five replies have arrived. */
	private Application refreshed() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		String[] keys = {"BusApiFormat", "WalkingRouteFormat", "CarRouteFormat", "BikeRouteFormat", "BusCurrentFormat"};
		// At most 150 rounds of 30 ms, about 4.5 s; after that the app is returned anyway, and the
		// asserts of the calling test fail instead.
		for (int i = 0; i < 150; i++) {
			boolean all = true;
			for (String key : keys) {
				// The empty default never starts with the backend address, so a key not yet saved
				// keeps all false and the wait goes on.
				all &= prefs().getString(key, "").startsWith(backend);
			}
			if (all) {
				break;
			}
			AppHost.settle(30);
		}
		return app;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
	}
}
