package net.torbeza.tour.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J44: actions are queued in tour.db, uploaded, and deleted up to the seq the backend replies. */
@RunWith(AppTestRunner.class)
public class UsageLogTest {
	private final String backend = System.getProperty("net.torbeza.tour.backend");

	@After
	public void online() {
		System.setProperty("net.torbeza.tour.backend", backend);
	}

	@Test
	public void actionsAreQueuedUploadedAndDeleted() throws Exception {
		// Offline: opening the Bus tab logs the foreground (400); the upload fails, the row stays.
		offline();
		MainActivity main = AppHost.startMain();
		BusActivity bus = AppHost.openTab(main, "Bus", BusActivity.class);
		AppHost.settle(300);
		assertEquals(List.of("400/"), logged());

		// Online again: the next action uploads the whole queue and the reply empties it.
		System.setProperty("net.torbeza.tour.backend", backend);
		bus.findViewById(R.id.tab_menu).findViewById(R.id.llMapTap).performClick();
		assertEquals(List.of("400/", "440/2"), logged());
		waitForQueueSize(0);
	}

	@Test
	public void foregroundAndBackgroundAreLoggedOncePerStay() throws Exception {
		offline();
		MainActivity main = AppHost.startMain();
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag("Bus")).getContentAsIntent();
		ActivityController<BusActivity> bus = Robolectric.buildActivity(BusActivity.class, intent).setup();

		// Going to another tab is not leaving the app: no 401, and no new 400 on return.
		bus.get().findViewById(R.id.tab_menu).findViewById(R.id.llMapTap).performClick();
		bus.pause().resume();
		// Leaving the app logs 401 with the seconds spent, coming back logs 400 again.
		bus.pause().resume();

		List<String> rows = logged();
		assertEquals(4, rows.size());
		assertEquals(List.of("400/", "440/2"), rows.subList(0, 2));
		assertTrue(rows.get(2), rows.get(2).matches("401/\\d+"));
		assertEquals("400/", rows.get(3));
	}

	@Test
	public void onlyRowsUpToTheRepliedSeqAreDeleted() throws Exception {
		AppHost.startMain();
		Application app = (Application) RuntimeEnvironment.getApplication();

		// A code in no upload category is stored but sends nothing by itself.
		app.action("1300", "0", true);
		AppHost.settle(300);
		assertEquals(List.of("1300/0"), logged());

		// A row stored after an upload was sent stays queued when its reply arrives.
		app.action("440", "0", true);
		app.action("1320", "3001", false);
		waitForQueueSize(1);
		assertEquals(List.of("1320/3001"), logged());
	}

	private static void offline() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("net.torbeza.tour.backend", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
	}

	private static void waitForQueueSize(int size) {
		for (int i = 0; i < 150 && logged().size() != size; i++) {
			AppHost.settle(30);
		}
		assertEquals(size, logged().size());
	}

	/** Queued log rows as "action/desc". */
	static List<String> logged() {
		List<String> rows = new ArrayList<>();
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "tour.db").getReadableDatabase();
		try (Cursor cursor = db.rawQuery("select action_id, action_desc from tb_action order by action_seq", null)) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0) + "/" + cursor.getString(1));
			}
		}
		db.close();
		return rows;
	}
}
