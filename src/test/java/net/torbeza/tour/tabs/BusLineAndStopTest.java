/*
 * Robolectric tests that open the screens reached from the Bus tab and check a line's stops, its
 * reversal and live bus positions, and a stop's arrivals and timetable. Each test starts from
 * openBusTab, which pins the backend clock and opens the tab. Every screen built through open is
 * kept in opened so closeScreens can take it down afterwards. The line-screen tests send HTTP
 * through a local Proxy thread that records request lines and either relays them to the backend
 * property's URL or answers 503. The polling helpers run the main looper until a condition holds,
 * and the list helpers bind each adapter row afresh to read its texts.
 */
package net.torbeza.tour.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.activity.BusRouteActivity;
import net.torbeza.tour.activity.BusStationActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screens the Bus tab opens: a line's stops with live buses (J34), a stop's arrivals and timetable (J35). */
@RunWith(AppTestRunner.class)
public class BusLineAndStopTest {
	private MainActivity main;
	private BusActivity bus;
	/**
	 * Filled by open; JUnit builds a new instance per test, so this holds only the current test's
	 * screens.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void openBusTab() {
		// The stand-in's buses run on this time of day: the 08:00 01A from Seoul Station last
		// stopped at Namsan Library (08:03); the next 02 leaves Myeongdong at 08:10.
		System.setProperty("backend.clock", "08:05");
		main = AppHost.startMain();
		AppHost.settle(300);
		bus = AppHost.openTab(main, "Bus", BusActivity.class);
	}

	/** Stops the screens' 30-second refresh timers. */
	@After
	public void closeScreens() {
		// System properties are JVM-wide, so the clock is cleared to keep it out of later tests.
		System.clearProperty("backend.clock");
		for (ActivityController<?> controller : opened) {
			// Moves each screen through the lifecycle in order down to destroy, which is where the
			// refresh timers end.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void lineShowsItsStopsBothWaysWithTheLiveBuses() throws Exception {
		ListView lines = bus.findViewById(R.id.lvBus);
		row(lines, 0).findViewById(R.id.llViewLocationContent).performClick();
		// Robolectric only records the started intent, so the route screen is built separately
		// from it below.
		Intent intent = shadowOf(bus).getNextStartedActivity();
		assertEquals(BusRouteActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("100900001", intent.getStringExtra("busId"));
		assertEquals("01A", intent.getStringExtra("busNum"));

		BusRouteActivity route = openWithProxy(intent, true);
		ListView stops = route.findViewById(R.id.lvBusRoute);
		assertEquals(Arrays.asList("Seoul Station Bus Transfer Center", "Namsan Library", "Namsan Seoul Tower"), texts(stops, R.id.tvStation));
		// The dot colour sits in a private field named color on the dot view, so it is read by
		// reflection; row 1 is the middle stop.
		assertEquals(route.getResources().getColor(R.color.BusRouteDotColor),
				(int) ReflectionHelpers.getField(row(stops, 1).findViewById(R.id.llCircleSmallTop), "color"));

		route.findViewById(R.id.llReverse).performClick();
		assertEquals("Namsan Seoul Tower", ((TextView) route.findViewById(R.id.tvStartTitle)).getText().toString());
		// The same ListView is read again, so the reverse is done in place on its adapter.
		assertEquals(Arrays.asList("Namsan Seoul Tower", "Namsan Library", "Seoul Station Bus Transfer Center"), texts(stops, R.id.tvStation));

		// With three stops the middle row is Namsan Library in either direction, so its stationId
		// is the same as before the reverse.
		row(stops, 1).performClick();
		Intent stop = shadowOf(route).getNextStartedActivity();
		assertEquals(BusStationActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals("102900002", stop.getStringExtra("stationId"));
	}

	@Test
	public void linePositionsFallBackToTheBusCurrentFormat() throws Exception {
		ListView lines = bus.findViewById(R.id.lvBus);
		row(lines, 0).findViewById(R.id.llViewLocationContent).performClick();
		// With relay false every position request gets a 503; all checks are made inside
		// openWithProxy.
		openWithProxy(shadowOf(bus).getNextStartedActivity(), false);
	}

	@Test
	public void stopShowsLiveArrivalsAndTheTimetable() {
		// The stop's title needs the map screen (tab 0, started first on a device).
		AppHost.openTab(main, "Map", MapActivity.class);
		EditText search = bus.findViewById(R.id.etSearch);
		ListView results = bus.findViewById(R.id.lvBus);
		search.setText("Namsan Library");
		// Advances the looper's fake clock by 250 ms after typing, before the Done action submits
		// the search.
		later(250);
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The row is found by its title, so the test does not depend on the order of the results.
		row(results, texts(results, R.id.tvTitle).indexOf("Namsan Library")).findViewById(R.id.llViewInfo).performClick();
		Intent intent = shadowOf(bus).getNextStartedActivity();
		assertEquals("102900002", intent.getStringExtra("stationId"));

		BusStationActivity station = open(BusStationActivity.class, intent);
		final ListView lines = station.findViewById(R.id.lvLines);
		final String none = station.getString(R.string.m0084);
		// Polls until no row still shows the m0084 text, for at most 3 seconds.
		waitFor(() -> !texts(lines, R.id.tvInfo).contains(none), 3000);
		assertEquals(Arrays.asList("01A", "02"), texts(lines, R.id.tvLineNumber));
		// 01A comes back down from the tower at 08:11; 02 reaches the stop at 08:15.
		assertEquals(Arrays.asList("6 min (2 stops away)", "10 min (1 stops away)"), texts(lines, R.id.tvInfo));

		lines.getAdapter().getView(0, null, lines).findViewById(R.id.llBusTime).performClick();
		assertEquals(station.getString(R.string.m0121), ShadowToast.getTextOfLatestToast());
		// Rows 1 and 2 are read whole; the expected strings only need to appear among their texts,
		// in any order.
		List<String> weekday01A = allTexts(row(lines, 1));
		assertTrue(weekday01A.toString(), weekday01A.containsAll(Arrays.asList("Weekdays", "07:05", "07:20", "07:35", "08:05", "08:35")));
		List<String> line02 = allTexts(row(lines, 2));
		assertTrue(line02.toString(), line02.containsAll(Arrays.asList("07:40", "08:00", "08:20", "Times in blue end at Namsan Seoul Tower")));

		Intent unknown = new Intent(bus, BusStationActivity.class).putExtra("stationId", "999");
		// An unknown stationId makes the screen finish while it is set up.
		assertTrue(open(BusStationActivity.class, unknown).isFinishing());
	}

	/**
	 * Opens the line screen while its position service (a host written into BusRouteActivity) is
	 * reached through a proxy on 127.0.0.1 that relays to the stand-in or refuses, so the screen
	 * falls back to the bus_current format (127.* itself is never proxied). Either way the one
	 * bus on the road at 08:05 is marked at Namsan Library.
	 */
	private BusRouteActivity openWithProxy(Intent intent, boolean relay) throws Exception {
		// The proxy socket is closed when the try ends, and the finally block then removes the
		// proxy settings.
		try (Proxy proxy = new Proxy(relay)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.socket.getLocalPort()));
			BusRouteActivity route = open(BusRouteActivity.class, intent);
			final ListView stops = route.findViewById(R.id.lvBusRoute);
			// Waits for a recorded request and a shown bus; on timeout it returns, and the asserts
			// below fail.
			waitFor(() -> !proxy.requests.isEmpty() && !busesShown(stops).isEmpty(), 3000);
			// A proxied request line carries the full URL, so the route id is checked in its
			// query.
			assertTrue(proxy.requests.toString(), proxy.requests.get(0).contains("busRouteId=100900001"));
			assertEquals(Arrays.asList("Namsan Library"), busesShown(stops));
			return route;
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Records each proxied request line; relays it to the stand-in or answers 503. */
	private static final class Proxy implements Closeable {
		/**
		 * Port 0 takes any free port; the socket listens on loopback only, with a backlog of 10.
		 */
		final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		/**
		 * Copy-on-write because the proxy thread adds entries while the test thread reads them.
		 */
		final List<String> requests = new CopyOnWriteArrayList<String>();

		Proxy(final boolean relay) throws IOException {
			Thread thread = new Thread(() -> {
				// close() makes accept throw; the exception is caught, and the loop then sees the
				// closed socket and ends.
				while (!socket.isClosed()) {
					try (Socket client = socket.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
						String line = in.readLine();
						// Headers are read up to the blank line and dropped; no request body is
						// read.
						for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
						}
						requests.add(line);
						byte[] body = new byte[0];
						if (relay) {
							String base = System.getProperty("net.torbeza.tour.backend");
							// The second token is the absolute URL; getFile gives path and query,
							// and substring(1) drops the leading slash so the base URL supplies
							// it, e.g. /a/b?x=1 becomes a/b?x=1 after the base.
							try (InputStream reply = new URL(base + new URL(line.split(" ")[1]).getFile().substring(1)).openStream()) {
								body = reply.readAllBytes();
							}
						}
						OutputStream out = client.getOutputStream();
						// Connection: close with an exact Content-Length tells the client where
						// the reply ends; a 503 has an empty body.
						out.write(((relay ? "HTTP/1.1 200 OK" : "HTTP/1.1 503 Service Unavailable") + "\r\nContent-Length: " + body.length
								+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
						out.write(body);
					} catch (IOException e) {
						// closed
					}
				}
			});
			// A daemon thread does not keep the JVM running if the proxy is left open.
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
		// setup runs the screen through create, start and resume before it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	private static void waitFor(BooleanSupplier condition, long millis) {
		// The deadline is wall-clock time, while each settle runs the looper for a further 50 ms.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			AppHost.settle(50);
		}
	}

	private static void later(long millis) {
		// Unlike waitFor, this moves only the looper's fake clock and does not wait in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static List<String> busesShown(ListView stops) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < stops.getAdapter().getCount(); i++) {
			View row = row(stops, i);
			// A stop counts as holding a bus when its llBusCurrent view is visible.
			if (row.findViewById(R.id.llBusCurrent).getVisibility() == View.VISIBLE) {
				names.add(((TextView) row.findViewById(R.id.tvStation)).getText().toString());
			}
		}
		return names;
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter bind a new view on every call.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of one view in every row (list headers have none and are skipped). */
	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView view = row(list, i).findViewById(id);
			// Rows without this id, such as headers, return null here and are skipped.
			if (view != null) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	private static List<String> allTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// Walks the view tree depth first, so texts come back in layout order.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
