/*
 * Drives the Recommend tab. Each test calls open, which starts the main activity, opens the tab
 * and polls for up to 3 s of wall time until the RecyclerView has an adapter. Adapter position 0
 * is a header that holds the category tabs, so cards start at position 1, and titles counts one
 * item fewer than the adapter does. Cards are read through bound view holders, which exist only
 * for laid-out positions; this is why @Config sets a tall screen. Ratings that the tab stored in
 * tb_recommend_rating are read back from tour.db and compared with each card's rating text.
 */
package net.torbeza.tour.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torbeza.tour.AppHost;
import net.torbeza.tour.AppTestRunner;
import net.torbeza.tour.R;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapPoiActivity;
import net.torbeza.tour.activity.RecommendActivity;
import net.torbeza.tour.utility.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The Recommend tab: cards by category with ratings (J39), a card's details (J40), its heart (J41). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class RecommendTabTest {
	/**
	 * The card titles in the All category, in display order.
	 */
	private static final List<String> ALL = Arrays.asList("Gyeongbokgung Palace", "N Seoul Tower",
			"Myeongdong Shopping Street", "Gwangjang Market", "Cheonggyecheon Stream");

	private RecommendActivity recommend;
	private RecyclerView cards;

	@Test
	public void cardsCarryTheServedRatingsAndFollowTheCategory() {
		open();
		assertEquals(ALL, titles());
		// Maps each poi id to its stored average rating, read as text.
		Map<String, String> served = servedRatings();
		assertEquals(5, served.size());
		assertTrue(Float.parseFloat(served.get("3001")) > 0);
		// Poi ids in the same order as ALL, so card i is checked against the rating of ids[i].
		String[] ids = {"3001", "3002", "3006", "3008", "3004"};
		for (int i = 0; i < ids.length; i++) {
			// The card shows the rating as a float's string form: a stored "4.5" is shown as
			// "4.5", and a stored "4" would be shown as "4.0".
			assertEquals(ALL.get(i), String.valueOf(Float.parseFloat(served.get(ids[i]))), text(card(i), R.id.tvPoiAverageRating));
		}

		// Header tabs filter the cards to one category each; the All tab restores the full list in
		// its original order.
		tab(R.id.rlFoodTab);
		assertEquals(Arrays.asList("Gwangjang Market"), titles());
		tab(R.id.rlTourTab);
		assertEquals(Arrays.asList("N Seoul Tower", "Cheonggyecheon Stream"), titles());
		tab(R.id.rlCultureTab);
		assertEquals(Arrays.asList("Gyeongbokgung Palace"), titles());
		tab(R.id.rlAllTab);
		assertEquals(ALL, titles());

		// The bar above the cards: each tab loads its own category, whatever was chosen before.
		topTab(R.id.topRlCultureTab);
		assertEquals(Arrays.asList("Gyeongbokgung Palace"), titles());
		topTab(R.id.topRlStoreTab);
		assertEquals(Arrays.asList("Myeongdong Shopping Street"), titles());
		topTab(R.id.topRlFoodTab);
		assertEquals(Arrays.asList("Gwangjang Market"), titles());
	}

	@Test
	public void cardsWithoutTheRatingServiceShowNoStars() {
		// The backend address is pointed at port 1 on loopback, where no service runs, and
		// restored in the finally block so later tests see the real address.
		String backend = System.getProperty("net.torbeza.tour.backend");
		System.setProperty("net.torbeza.tour.backend", "http://127.0.0.1:1/");
		try {
			open();
		} finally {
			System.setProperty("net.torbeza.tour.backend", backend);
		}
		assertEquals(ALL, titles());
		// With no ratings available, the card hides both the rating text and the first star.
		assertEquals(View.GONE, card(0).findViewById(R.id.tvPoiAverageRating).getVisibility());
		assertEquals(View.GONE, card(0).findViewById(R.id.llStarOn1).getVisibility());
	}

	@Test
	public void cardOpensThePlaceAsARecommendation() {
		open();
		// Opening a card starts MapPoiActivity with the place's poiIndex, plus recommendDetail
		// "1".
		card(0).findViewById(R.id.cvRecommendContent).performClick();
		Intent intent = shadowOf(recommend).getNextStartedActivity();
		assertEquals(MapPoiActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("9", intent.getStringExtra("poiIndex"));
		assertEquals("1", intent.getStringExtra("recommendDetail"));
	}

	@Test
	public void heartTogglesTheFavorite() {
		open();
		// Each heart tap toggles the row for poi id 3002 in tb_favorite and redraws the heart to
		// match.
		card(1).findViewById(R.id.ivFavorite).performClick();
		AppHost.settle(0);
		assertEquals(Arrays.asList("3002"), favoritePoiIds());
		assertEquals(R.drawable.btn_favorite, heart(1));

		card(1).findViewById(R.id.ivFavorite).performClick();
		AppHost.settle(0);
		assertEquals(new ArrayList<String>(), favoritePoiIds());
		assertEquals(R.drawable.btn_favoriteoff, heart(1));
	}

	private void open() {
		MainActivity main = AppHost.startMain();
		AppHost.settle(300);
		recommend = AppHost.openTab(main, "Recommend", RecommendActivity.class);
		cards = recommend.findViewById(R.id.rvRecommend);
		// The loop is bounded by real time, not looper time; if no adapter arrives within 3 s,
		// later calls on the adapter fail.
		long end = System.currentTimeMillis() + 3000;
		while (cards.getAdapter() == null && System.currentTimeMillis() < end) {
			AppHost.settle(50);
		}
		AppHost.settle(0);
	}

	private void tab(int id) {
		// Category tabs sit in the header at adapter position 0.
		cards.findViewHolderForAdapterPosition(0).itemView.findViewById(id).performClick();
		AppHost.settle(0);
	}

	private void topTab(int id) {
		recommend.findViewById(id).performClick();
		AppHost.settle(0);
	}

	private View card(int index) {
		// Offset by one past the header, so card 0 is adapter position 1.
		return cards.findViewHolderForAdapterPosition(index + 1).itemView;
	}

	private int heart(int index) {
		return shadowOf(card(index).findViewById(R.id.ivFavorite).getBackground()).getCreatedFromResId();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// The count minus one leaves out the header.
		for (int i = 0; i < cards.getAdapter().getItemCount() - 1; i++) {
			titles.add(text(card(i), R.id.tvTitle));
		}
		return titles;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private Map<String, String> servedRatings() {
		Map<String, String> ratings = new HashMap<String, String>();
		// Only rows with poi_lang_id 4 are read, keyed by poi_id.
		for (List<String> row : query("select poi_id, avg_rating from tb_recommend_rating where poi_lang_id=4")) {
			ratings.put(row.get(0), row.get(1));
		}
		return ratings;
	}

	private List<String> favoritePoiIds() {
		List<String> ids = new ArrayList<String>();
		for (List<String> row : query("select favorite_poi_id from tb_favorite")) {
			ids.add(row.get(0));
		}
		return ids;
	}

	private List<List<String>> query(String sql) {
		List<List<String>> rows = new ArrayList<List<String>>();
		SQLiteDatabase db = new DatabaseHelper(recommend, "tour.db").getReadableDatabase();
		// Every cell is read with getString, so numbers come back as text; the database is opened
		// and closed on each call.
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				row.add(cursor.getString(i));
			}
			rows.add(row);
		}
		cursor.close();
		db.close();
		return rows;
	}
}
