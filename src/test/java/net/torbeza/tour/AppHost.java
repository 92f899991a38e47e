package net.torbeza.tour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import net.torbeza.tour.activity.MainActivity;

import org.robolectric.Robolectric;

/** The host's part of the start: MainActivity, then a tab's activity from the tab's intent. */
public final class AppHost {
	private AppHost() {
	}

	public static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Robolectric's TabHost records each tab's intent without starting it; start it here. */
	public static <T extends Activity> T openTab(MainActivity main, String tag, Class<T> activityClass) {
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Runs the main looper until the background web calls have answered, or the time is up. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
