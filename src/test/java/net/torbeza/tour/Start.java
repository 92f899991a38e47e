/*
 * Opens every screen of the app under Robolectric and saves a picture of each. start() builds
 * MainActivity, then opens each tab's activity from the tab's recorded intent, waits for
 * background requests, and passes each activity to screenshot(). screenshot() lays out the
 * window's root at the display size and writes a PNG named by position and tag.
 */
package net.torbeza.tour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.activity.FavoriteActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.activity.RecommendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test command): runs the app in Robolectric against the stand-in
 * server, opens MainActivity and each tab's activity, and writes a screenshot of each screen to
 * target/screens/.  mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		MainActivity main = AppHost.startMain();
		screenshot(main, "0-main");
		String[] tags = {"Map", "Metro", "Bus", "Favorite", "Recommend"};
		// tags and screens are parallel arrays: index i pairs a tab tag with the activity class
		// its intent must start, so both keep the same order and length.
		Class<?>[] screens = {MapActivity.class, MetroActivity.class, BusActivity.class, FavoriteActivity.class, RecommendActivity.class};
		for (int i = 0; i < tags.length; i++) {
			// The cast is needed because the array holds Class<?> while openTab requires a Class
			// of an Activity type.
			@SuppressWarnings("unchecked")
			Activity screen = AppHost.openTab(main, tags[i], (Class<Activity>) screens[i]);
			AppHost.settle(1500);
			// Names count on from main's 0, so "Map" at i = 0 gives "1-map".
			screenshot(screen, (i + 1) + "-" + tags[i].toLowerCase());
		}
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// The root is measured and laid out at exactly the display size before drawing, so draw()
		// works from the full screen size.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and mkdirs creates the folder on the
		// first run.
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("opened " + activity.getClass().getSimpleName() + " -> " + file);
	}
}
