package net.torbeza.tour.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database: the action-log queue, favourites, recent searches and the recommend
 * caches. All tables hold user data, so a new database starts empty.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Uploaded rows are deleted up to the acknowledged seq; AUTOINCREMENT keeps seqs from
		// being reused once the queue is empty.
		db.execSQL("create table tb_action ("
				+ "action_seq integer primary key autoincrement, "
				+ "action_user text, "
				+ "action_lang_id integer, "
				+ "action_id text, "
				+ "action_desc text, "
				+ "action_timestamp integer, "
				+ "action_app_ver integer, "
				+ "action_user_region integer, "
				+ "city_id integer)");

		// Spots saved by long-press leave out favorite_desc, and no insert sets favorite_select,
		// yet both are read back as non-null text and numbers.
		db.execSQL("create table tb_favorite ("
				+ "favorite_seq integer primary key autoincrement, "
				+ "favorite_title text, "
				+ "favorite_desc text not null default '', "
				+ "favorite_lon real, "
				+ "favorite_lat real, "
				+ "favorite_poi_id integer default -1, "
				+ "favorite_sort integer default 0, "
				+ "favorite_select integer not null default 0, "
				+ "city_id integer)");

		// Keyword rows leave out the poi id and coordinates, which readers parse as numbers; the
		// route-pair insert of NewMapPathActivity leaves out city_id.
		db.execSQL("create table tb_search_word ("
				+ "search_word_seq integer primary key autoincrement, "
				+ "search_word_title text, "
				+ "search_word_poi_id integer default -1, "
				+ "search_word_lat real default 0, "
				+ "search_word_lon real default 0, "
				+ "search_word_type integer, "
				+ "search_word_destination_title text, "
				+ "search_word_destination_lat real default 0, "
				+ "search_word_destination_lon real default 0, "
				+ "search_word_destination_poi_id integer default -1, "
				+ "city_id integer default 1)");

		// poi_lang_id is compared as text with the user language ("1", not "1.0").
		db.execSQL("create table tb_recommend_rating ("
				+ "city_id integer, "
				+ "poi_id integer, "
				+ "avg_rating real, "
				+ "poi_lang_id integer)");

		db.execSQL("create table tb_recommend_view ("
				+ "city_id integer, "
				+ "recommend_view_type integer, "
				+ "poi_id integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}
