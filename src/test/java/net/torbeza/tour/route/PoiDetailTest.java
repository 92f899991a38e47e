/*
 * Opens place detail pages the way a map search result's details action opens them, and checks the
 * title, description, images, ratings, hashtag photos and nearby places. openDetail calls
 * MapActivity.poiView with a place row index, takes the intent that call started and builds
 * MapPoiActivity from it. openLoadedDetail then polls with await until the rating number is filled
 * and either the image counter is filled or the no-image view is shown. Outside pages are checked
 * through the uri extras they receive and the URL their WebView loads, and favorites by counting
 * tb_favorite rows in tour.db.
 */
package net.torbeza.tour.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.InstagramWebViewActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPoiActivity;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.activity.RatingWebViewActivity;
import net.torbeza.tour.utility.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The place detail page (J23-J27), opened as a map search result's "details" action opens it
 * (MapActivity.poiView), with the stand-in server's info and poi_rating replies. Sample rows:
 * 4 Euljiro 3(sam)-ga station, 9 Gyeongbokgung (3001), 10 N Seoul Tower (3002), 12 Cheonggyecheon
 * (3004, nothing on the server), 13 Deoksugung (3005, no outside ratings).
 */
@RunWith(AppTestRunner.class)
public class PoiDetailTest {
	/**
	 * Each expected outside page address is this base plus a path, for example BASE +
	 * "rating/2/3001.html".
	 */
	private static final String BASE = System.getProperty("net.torbeza.tour.backend");

	private MainActivity main;
	private MapActivity map;

	private void startMap() {
		main = AppHost.startMain();
		map = AppHost.openTab(main, "Map", MapActivity.class);
	}

	/** The detail page of a pois row, as the search results' "details" button opens it. */
	private MapPoiActivity openDetail(int poiIndex) {
		// poiView only starts the detail page. Building the page from that intent with setup()
		// takes it through create, start and resume, so its background requests begin.
		map.poiView(poiIndex, 0, 0, -1);
		Intent intent = shadowOf(map).getNextStartedActivity();
		return Robolectric.buildActivity(MapPoiActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the background web replies have made the condition true. */
	private static void await(BooleanSupplier condition) {
		// The condition is polled for up to 100 rounds of 50 ms, that is 5000 ms of looper time.
		// The assertion after the loop fails with "timed out" if the condition is still false.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			AppHost.settle(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		// The lookup searches the whole window through the decor view.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A general page whose info and rating replies have both arrived. */
	private MapPoiActivity openLoadedDetail(int poiIndex) {
		MapPoiActivity poi = openDetail(poiIndex);
		// A place without images never fills the page counter, so the no-image view is accepted in
		// its place. Place 12 is such a place.
		await(() -> text(poi, R.id.tvMyPoiRatingScoreNumber).length() > 0
				&& (text(poi, R.id.tvCountAllPage).length() > 0 || shown(poi, R.id.ivNoImage)));
		return poi;
	}

	/**
	 * The search is depth first. A view whose id matches is read as a TextView and not searched
	 * further, and the texts come back in layout order.
	 */
	private static List<String> texts(ViewGroup group, int id) {
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getId() == id) {
				found.add(((TextView) child).getText().toString());
			} else if (child instanceof ViewGroup) {
				found.addAll(texts((ViewGroup) child, id));
			}
		}
		return found;
	}

	@Test
	public void detailPageShowsInfoImagesAndRatings() {
		startMap();
		MapPoiActivity poi = openLoadedDetail(9);

		assertEquals("Gyeongbokgung Palace", text(poi, R.id.tvTitle));
		assertEquals("Gyeongbokgung was the main royal palace of the Joseon dynasty, built in 1395.",
				text(poi, R.id.tvOverView));
		ViewGroup extra = (ViewGroup) poi.findViewById(R.id.llInfoFrame);
		assertTrue(texts(extra, R.id.tvAddInfoTitle).contains("Opening hours"));
		assertTrue(texts(extra, R.id.tvAddInfoDesc).contains("09:00-18:00 (closed Tuesdays)"));
		assertEquals("3", text(poi, R.id.tvCountAllPage));
		ViewPager pager = (ViewPager) poi.findViewById(R.id.vpImageView);
		assertEquals(3, pager.getAdapter().getCount());
		// The counter is 1-based, so the second page shows "2 / ". The total, "3", is held in
		// tvCountAllPage.
		pager.setCurrentItem(1);
		View marks = poi.findViewById(R.id.llImageViewMark);
		marks.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertEquals("2 / ", text(poi, R.id.tvCurrentPage));
		assertEquals("4.6", text(poi, R.id.tvPoiAverageRating));
		assertEquals("4.5", text(poi, R.id.tvTripadvisorRating));
		assertEquals("4.6", text(poi, R.id.tvGoogleRating));
	}

	@Test
	public void placeUnknownToTheServerKeepsItsOwnDescription() {
		startMap();
		MapPoiActivity poi = openLoadedDetail(12);

		assertEquals("Cheonggyecheon Stream", text(poi, R.id.tvTitle));
		assertEquals("Restored stream running 11 km through the city centre from Cheonggye Plaza.",
				text(poi, R.id.tvOverView));
		// The server knows nothing of place 12. The page keeps its own description, shows no
		// image, and hides the hashtag and rating sections.
		assertTrue(shown(poi, R.id.ivNoImage));
		assertEquals(View.GONE, poi.findViewById(R.id.llHashtagParent).getVisibility());
		assertEquals(View.GONE, poi.findViewById(R.id.llPoiRatingParent).getVisibility());
		assertTrue(shown(poi, R.id.llOnlineContents));
	}

	@Test
	public void draggingOrTappingTheStarsSendsTheRating() {
		startMap();
		MapPoiActivity poi = openLoadedDetail(10);
		assertEquals("0", text(poi, R.id.tvMyPoiRatingScoreNumber));

		// The user scrolls to the stars, drags onto the fourth one and lets go.
		View fourth = poi.findViewById(R.id.flPoiUserRatingParent4);
		View scroll = poi.findViewById(R.id.nsvDetailContent);
		int top = 0;
		// Summing each ancestor's getTop up to the scroll view gives the star's offset inside the
		// scrolled content. Scrolling to that offset lets getGlobalVisibleRect return true and
		// yield on-screen coordinates.
		for (View v = fourth; v != scroll; v = (View) v.getParent()) {
			top += v.getTop();
		}
		scroll.scrollTo(0, top);
		AppHost.settle(0);
		Rect cell = new Rect();
		assertTrue(fourth.getGlobalVisibleRect(cell));
		long now = SystemClock.uptimeMillis();
		// The drag is sent as a MOVE with no DOWN, and then an UP at the same point. This is the
		// sequence the stars must accept as choosing the fourth.
		fourth.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, cell.exactCenterX(), cell.exactCenterY(), 0));
		fourth.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cell.exactCenterX(), cell.exactCenterY(), 0));

		// The score changes only once the background send has completed, so the test waits for it.
		// After that the fourth star shows and the fifth stays hidden.
		await(() -> text(poi, R.id.tvMyPoiRatingScoreNumber).equals("4"));
		assertTrue(shown(poi, R.id.ivPoiUserRating4));
		assertEquals(View.GONE, poi.findViewById(R.id.ivPoiUserRating5).getVisibility());

		// A plain tap on the second star, with no move, sends two stars.
		View second = poi.findViewById(R.id.flPoiUserRatingParent2);
		assertTrue(second.getGlobalVisibleRect(cell));
		now = SystemClock.uptimeMillis();
		second.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cell.exactCenterX(), cell.exactCenterY(), 0));
		second.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cell.exactCenterX(), cell.exactCenterY(), 0));
		await(() -> text(poi, R.id.tvMyPoiRatingScoreNumber).equals("2"));
		assertEquals(View.GONE, poi.findViewById(R.id.ivPoiUserRating3).getVisibility());
	}

	@Test
	public void ratingRowOpensTheOutsideRatingPage() {
		startMap();
		MapPoiActivity poi = openLoadedDetail(9);

		poi.findViewById(R.id.llGoogleRatingParent).performClick();
		Intent intent = shadowOf(poi).getNextStartedActivity();
		assertEquals(RatingWebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The Google row uses type 2, both in the page path and in the "type" extra, together with
		// poi id 3001.
		assertEquals(BASE + "rating/2/3001.html", intent.getStringExtra("uri"));
		assertEquals("2", intent.getStringExtra("type"));

		RatingWebViewActivity page = Robolectric.buildActivity(RatingWebViewActivity.class, intent).setup().get();
		assertEquals(BASE + "rating/2/3001.html", shadowOf((WebView) page.findViewById(R.id.wvMain)).getLastLoadedUrl());
		page.findViewById(R.id.btHome).performClick();
		// The page's home button finishes it.
		assertTrue(page.isFinishing());
	}

	@Test
	public void sourceWithoutRatingIsGreyAndOpensNothing() {
		startMap();
		MapPoiActivity poi = openLoadedDetail(13);

		assertTrue(shown(poi, R.id.llPoiRatingParent));
		// A source with no rating shows "0.0", and tapping it starts no activity.
		assertEquals("0.0", text(poi, R.id.tvTripadvisorRating));
		poi.findViewById(R.id.llTripadvisorRatingParent).performClick();
		assertNull(shadowOf(poi).getNextStartedActivity());
	}

	@Test
	public void hashtagPhotosOpenTheirPages() {
		startMap();
		MapPoiActivity poi = openLoadedDetail(9);
		RecyclerView grid = (RecyclerView) poi.findViewById(R.id.rvHashtagContent);
		// Nine photos show at first, and the first show-more tap extends the grid to twelve. A
		// second tap opens the hashtag page instead.
		assertEquals(9, grid.getAdapter().getItemCount());

		View more = poi.findViewById(R.id.llHashtagShowMore);
		more.performClick();
		assertEquals(12, grid.getAdapter().getItemCount());
		more.performClick();
		Intent page = shadowOf(poi).getNextStartedActivity();
		assertEquals(InstagramWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(BASE + "hashtag/gyeongbokgung.html", page.getStringExtra("uri"));

		// Settling lets the RecyclerView lay out its items, so findViewHolderForAdapterPosition(0)
		// returns a holder.
		AppHost.settle(0);
		grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llInstagramParent).performClick();
		Intent photo = shadowOf(poi).getNextStartedActivity();
		assertEquals(BASE + "hashtag/gyeongbokgung/1.html", photo.getStringExtra("uri"));
		InstagramWebViewActivity web = Robolectric.buildActivity(InstagramWebViewActivity.class, photo).setup().get();
		assertEquals(BASE + "hashtag/gyeongbokgung/1.html", shadowOf((WebView) web.findViewById(R.id.wvMain)).getLastLoadedUrl());
		web.findViewById(R.id.btBack).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void stationPageListsNearbyPlacesAndHandsTheDepartureToTheMetroTab() {
		startMap();
		MetroActivity metro = AppHost.openTab(main, "Metro", MetroActivity.class);
		// The Metro tab is opened before the station page so that the departure has a tab to land
		// in.
		MapPoiActivity station = openDetail(4);

		assertEquals("Euljiro 3(sam)-ga station", text(station, R.id.tvTitle));
		ListAdapter near = ((ListView) station.findViewById(R.id.lvNear)).getAdapter();
		// The header, one place within 1 km (category 1 or 6) and the footer.
		assertEquals(3, near.getCount());
		// Position 0 is the header, so the first nearby place is at position 1.
		assertEquals("Myeongdong Shopping Street", text(near.getView(1, null, null), R.id.tvTitle));

		station.findViewById(R.id.llDeparture).performClick();
		assertTrue(station.isFinishing());
		// Choosing the departure finishes the station page and selects menu 1. The Metro label is
		// string m0151 followed by the station name without " station".
		assertEquals(1, main.getSelectedMenu());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.m0151) + " Euljiro 3(sam)-ga",
				text(metro, R.id.tvDepartFrom));
	}

	@Test
	public void nearbyRowTogglesItsOwnFavoriteAndOpensItsPage() {
		startMap();
		MapPoiActivity station = openDetail(4);
		// The station itself is saved as a favorite first, so that the nearby row's second tap can
		// be shown to leave the station's favorite in place.
		station.findViewById(R.id.llToolbarFavorite).performClick();
		ListAdapter near = ((ListView) station.findViewById(R.id.lvNear)).getAdapter();
		View row = near.getView(1, null, null);

		row.findViewById(R.id.llFavoriteTap).performClick();
		assertEquals(1, favoriteRows("Myeongdong Shopping Street"));
		// A second tap removes the place's favorite, not the station's.
		row.findViewById(R.id.llFavoriteTap).performClick();
		assertEquals(0, favoriteRows("Myeongdong Shopping Street"));
		assertEquals(1, favoriteRows("Euljiro 3(sam)-ga station"));

		row.findViewById(R.id.llViewInfo).performClick();
		// The nearby row's details intent is started from the map activity. It carries the
		// shopping street's row index "14".
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(MapPoiActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("14", intent.getStringExtra("poiIndex"));
	}

	private static int favoriteRows(String title) {
		// Each call opens tour.db, counts the rows whose title matches through a bound parameter,
		// and closes the cursor and the database.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "tour.db").getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from tb_favorite where favorite_title = ?", new String[] {title});
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
