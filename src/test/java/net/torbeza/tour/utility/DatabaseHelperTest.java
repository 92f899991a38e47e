package net.torbeza.tour.utility;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.torbeza.tour.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * tour.db takes the app's own insert statements (copied as the code builds them, values filled
 * in) and gives back what the readers parse.
 */
@RunWith(AppTestRunner.class)
public class DatabaseHelperTest {
	@Test
	public void schemaTakesTheAppsInserts() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "tour.db").getWritableDatabase();
		db.execSQL("delete from tb_action");

		// Application.action: any action, then 410 with the region taken from desc.
		db.execSQL("insert into tb_action"
				+ " (action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id) values ("
				+ Utils.q("uuid-1") + ", " + "4" + ", " + Utils.q("300") + ", " + Utils.q("1001,,,0,0,") + ", " + 1700000000L + ", "
				+ 286 + ", " + 0 + ", " + 1 + ");");
		db.execSQL("insert into tb_action"
				+ " (action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id) values ("
				+ Utils.q("uuid-1") + ", " + "4" + ", " + Utils.q("410") + ", " + Utils.q("12,abc") + ", " + 1700000001L + ", "
				+ 286 + ", " + Utils.q("12") + ", " + 1 + ");");
		// The upload reads every column as text; an acknowledged seq deletes up to it, and seqs
		// are not reused.
		assertEquals("1\tuuid-1\t4\t300\t1001,,,0,0,\t1700000000\t286\t0\t1|2\tuuid-1\t4\t410\t12,abc\t1700000001\t286\t12\t1",
				rows(db, "select action_seq, action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id from tb_action"));
		db.execSQL("delete from tb_action where action_seq <= " + 2);
		db.execSQL("insert into tb_action (action_user, action_id, city_id) values ('uuid-1', '401', 1)");
		assertEquals("3", rows(db, "select action_seq from tb_action"));

		// FavoriteAddActivity (a spot saved by long-press), then MapActivity's branch favorite
		// without description or sort.
		db.execSQL("insert into tb_favorite (favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_sort, city_id) values ("
				+ Utils.q("Kim's cafe") + ", " + Utils.q("") + ", ?, ?, '-1', '0', " + 1 + ") ", new Object[] {126.98f, 37.56f});
		db.execSQL("insert into tb_favorite (favorite_title, favorite_lon, favorite_lat, city_id, favorite_poi_id) values ("
				+ Utils.q("Myeongdong branch") + ", " + 126.9838f + ", " + 37.5637f + ", " + 1 + ", ?);", new Object[] {"3006"});
		assertEquals("Kim's cafe\t\t-1\t0|Myeongdong branch\t\t3006\t0",
				rows(db, "select favorite_title, favorite_desc, favorite_poi_id, favorite_select from tb_favorite where city_id=1 order by favorite_title"));

		// Recent words: Bus keyword (type 5), Map keyword (type 1), a route pair (type 6) and a
		// metro station (type 2), read back as numbers where the readers parse them.
		db.execSQL("insert into tb_search_word (search_word_title, search_word_type, city_id) values (" + Utils.q("01A") + ", 5, " + 1 + ");");
		db.execSQL("insert into tb_search_word (search_word_title, search_word_type, city_id) values (" + Utils.q("palace") + ", 1, " + 1 + ");");
		db.execSQL("insert into tb_search_word (search_word_title, search_word_lat, search_word_lon, search_word_poi_id, "
				+ "search_word_destination_title, search_word_destination_lat, search_word_destination_lon, search_word_destination_poi_id, search_word_type, city_id) values ("
				+ Utils.q("My position") + ", " + 37.55f + ", " + 126.97f + ", ?, " + Utils.q("N Seoul Tower") + ", " + 37.5512f + ", " + 126.9882f + ", "
				+ Utils.q("3002") + ", 6, " + 1 + ");", new Object[] {"-1"});
		db.execSQL("insert into tb_search_word (search_word_title, search_word_poi_id, search_word_type, city_id) values (?, ?, 2, ?)",
				new Object[] {"1005%3BLine+2", 5, 1});
		assertEquals("01A\t-1\t0\t0|palace\t-1\t0\t0|My position\t-1\t37.55\t126.97|1005%3BLine+2\t5\t0\t0",
				rows(db, "select search_word_title, search_word_poi_id, search_word_lat, search_word_lon from tb_search_word where city_id=1 order by search_word_seq"));
		assertEquals("3002", rows(db, "select search_word_destination_poi_id from tb_search_word where search_word_type=6"));

		// RecommendActivity's rating cache is read back by the language id as text.
		db.execSQL("insert into tb_recommend_rating(city_id, poi_id, avg_rating, poi_lang_id) values (" + 1 + ", " + 3001 + ", " + 4.5f + ", " + 4 + ")");
		assertEquals("3001\t4.5", rows(db, "select poi_id, avg_rating from tb_recommend_rating where city_id=1 and poi_lang_id=" + "4"));
		db.close();
	}

	/** Rows joined by '|', cells by tab, each read with getString as the readers do. */
	private static String rows(SQLiteDatabase db, String sql) {
		StringBuilder text = new StringBuilder();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			if (text.length() > 0) {
				text.append('|');
			}
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				text.append(i > 0 ? "\t" : "").append(cursor.getString(i));
			}
		}
		cursor.close();
		return text.toString();
	}
}
