package net.torbeza.tour.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapRecentWordAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Utils;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Map screen: search, favorites, recent search words and route endpoints. Map-wide POI coordinates
 * are read from the packed poiLocs byte array, and favorites and recent words live in tour.db,
 * filtered by the user's city.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener{
	public Application application = null;
	
	private EditText etSearch = null;
	
	private MapRecentWordAdapter recentWordAdapter = null;
	
	private ArrayList<ArrayList<String>> contentType = null;
	
	private String addressSearchText = "";
	private boolean searchLogState = false;
	private String searchLogWord = "";
	
	private DataTable pois = null;
	private DataTable updatePois = null;
	private byte[] poiLocs = null;
	private DataTable search = null;
	private DataTable addressPois = null;
	private DataTable recentSearchWord = null;
	private DataTable recentSearchPlace = null;
	private boolean recentKeywordLogState = false;
	
	private LinearLayout llContentType1 = null;
	private LinearLayout llContentType2 = null;
	private LinearLayout llContentType3 = null;
	private LinearLayout llContentType4 = null;
	private LinearLayout llContentType5 = null;
	private LinearLayout llContentType6 = null;
	private LinearLayout llContentType7 = null;
	private LinearLayout llContentType8 = null;
	private LinearLayout llContentType9 = null;
	private LinearLayout llContentType10 = null;
	
	private Resources res = null;
	
	public void addFavorite(int position){
		// Column 2 of a search row gives its source: 3 address, 0 poiLocs record, 2 updatePois,
		// anything else pois. Column 0 is the index into that source.
		if(Integer.parseInt(search.get(position).get(2)) == 3){
			// 주소 검색
			int addressPosition = Integer.valueOf(search.get(position).get(0));
			
			setLogState(false);
			
			Intent favoriteAddIntent = new Intent(MapActivity.this, FavoriteAddActivity.class);
			// The address row keeps lat in column 2 and lon in column 1.
			favoriteAddIntent.putExtra("lat", addressPois.get(addressPosition).get(2));
			favoriteAddIntent.putExtra("lon", addressPois.get(addressPosition).get(1));
			favoriteAddIntent.putExtra("desc", addressPois.get(addressPosition).get(17));
			// startActivity returns at once, so the reload below runs before the add screen is
			// finished.
			startActivity(favoriteAddIntent);
			
			loadFavoriteFromDb();
		} else {
			int poiPosition = -1;
			int updatePoiPosition = -1;
			
			float lat = 0.0f;
			float lon = 0.0f;
			if(Integer.parseInt(search.get(position).get(2)) == 0){
				int id = Integer.parseInt(search.get(position).get(0));
				
				// 위치 버퍼의 세 번째 값이 POI 위치
				ByteBuffer buffer = ByteBuffer.wrap(poiLocs, id * 16, 12);
				// order() returns the same buffer, so each get continues where the previous one
				// stopped.
				lat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				lon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				// After this branch, poiPosition points into pois, and the duplicate check and
				// insert below use that row.
				poiPosition = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
			} else if (Integer.parseInt(search.get(position).get(2)) == 2){
				// 업데이트 POI 검색
				updatePoiPosition = Integer.parseInt(search.get(position).get(0));
				
				lat = Float.parseFloat(updatePois.get(updatePoiPosition).get(4));
				lon = Float.parseFloat(updatePois.get(updatePoiPosition).get(5));
			} else {
				// 저장된 POI 검색
				poiPosition = Integer.parseInt(search.get(position).get(0));
				
				try {
					int id = Integer.parseInt(pois.get(poiPosition).get(5));
					
					// A negative column 5 means no stored record. It falls back to the latest
					// record unless column 4 is "0". If it stays negative, wrap throws and the
					// catch leaves 0,0.
					if (id < 0 && !pois.get(poiPosition).get(4).equals("0")) {
						id = application.getLatestPoiLocIndex();
					}
					
					ByteBuffer buffer = ByteBuffer.wrap(poiLocs, id * 16, 12);
					lat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
					lon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				} catch(Exception e) {
					lat = 0;
					lon = 0;
				}
			}
			DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    	
	    	String sql = "";
	    	String[] sqlArgs = null;
	    	
		    if(Integer.parseInt(search.get(position).get(2)) == 2){
		    	sql = "select * from tb_favorite"
	    				+ " where favorite_poi_id=?" 
	    				+ " and favorite_lon=?" 
	    				+ " and favorite_lat=?"
	    				+ " and city_id=" + application.getUserCity();
		    	// Duplicates match on poi id plus lon and lat as String.valueOf(float) text,
		    	// within the user's city.
		    	sqlArgs = new String[] { updatePois.get(updatePoiPosition).get(0), String.valueOf(lon), String.valueOf(lat) };
		    } else {
		    	sql = "select * from tb_favorite"
	    				+ " where favorite_poi_id=?" 
	    				+ " and favorite_lon=?" 
	    				+ " and favorite_lat=?"
	    				+ " and city_id=" + application.getUserCity();
		    	sqlArgs = new String[] { pois.get(poiPosition).get(0), String.valueOf(lon), String.valueOf(lat) };
		    }	

		    int count = 0;
		    
			Cursor cursor = db.rawQuery(sql, sqlArgs);
			while (cursor.moveToNext()) {
			    ++count;
			}
			
			cursor.close();
			
		    // The POI is already a favorite: only the search logging runs, and nothing is
		    // inserted.
		    if (count > 0) {
		    	if(etSearch.getText().toString().trim().length() > 0){
					// 최근 검색어를 클릭하지 않고 바로 검색결과 즐겨찾기 추가 로깅
					if(recentKeywordLogState && search != null && search.size() > 0 && (searchLogWord.equals(etSearch.getText().toString().trim()))){
						// Cleared first, so the typed word is stored as a recent word only once
						// per search.
						recentKeywordLogState = false;
						// Zero coordinates make addRecentSearchWord store the word as type 1, a
						// keyword with no place.
						addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
					}
					
					// 장소(즐겨찾기), 주소검색 후 즐겨찾기 클릭 시 로그 등록
					if(!searchLogState && (searchLogWord.equals(etSearch.getText().toString().trim()))){
						// Set before logging, so the 800/801 action fires once per search word.
						searchLogState = true;
						
						// 800 with prefix 1 follows an address search and prefix 0 a place search;
						// 801 means the search had no results.
						if(search != null && search.size() > 0 && addressSearchText.length() > 0){
							application.action("800", "1," + etSearch.getText().toString().trim(), true);
						} else if(search != null && search.size() > 0){
							application.action("800", "0," + etSearch.getText().toString().trim(), true);
						} else {
							application.action("801", "0," + etSearch.getText().toString().trim(), true);
						}
					}
				}
		    } else {
		    	if(etSearch.getText().toString().trim().length() > 0){
					// 최근 검색어를 클릭하지 않고 바로 검색결과 즐겨찾기 추가 로깅
					if(recentKeywordLogState && search != null && search.size() > 0 && (searchLogWord.equals(etSearch.getText().toString().trim()))){
						recentKeywordLogState = false;
						addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
					}
					
					// 장소(즐겨찾기), 주소검색 후 즐겨찾기 클릭 시 로그 등록
					if(!searchLogState && (searchLogWord.equals(etSearch.getText().toString().trim()))){
						searchLogState = true;
						
						if(search != null && search.size() > 0 && addressSearchText.length() > 0){
							application.action("800", "1," + etSearch.getText().toString().trim(), false);
						} else if(search != null && search.size() > 0){
							application.action("800", "0," + etSearch.getText().toString().trim(), false);
						} else {
							application.action("801", "0," + etSearch.getText().toString().trim(), false);
						}
					}
				}
				String poiId;
				
				if(Integer.parseInt(search.get(position).get(2)) == 2){
					String title = Utils.fullTitle(updatePois.get(updatePoiPosition).get(1));
					poiId = updatePois.get(updatePoiPosition).get(0);
					String desc = updatePois.get(updatePoiPosition).get(2);
					
					// Column 3 equal to "9" gets the getStation() suffix on the title.
					if(updatePois.get(updatePoiPosition).get(3).equals("9")){
						title += getStation();
					}
					
					db.execSQL("insert into tb_favorite ("
							+ "favorite_title, favorite_desc"
							+ ", favorite_lon, favorite_lat, "
							+ "favorite_poi_id, favorite_sort, "
							+ "city_id"
							+ ") values ("
							+ Utils.q(title) + ", " + Utils.q(desc)
							+ ", " + lon + ", " + lat + ", ?, '0', "
							+ application.getUserCity() + ") ", new Object[] { poiId });
					
					// The log line is comma-separated, so empty fields keep their positions.
					String logMessage = poiId + ",,,0,0," + getSearchText();
					application.action("300", logMessage, true);
				} else {
					String title = Utils.fullTitle(pois.get(poiPosition).get(1));
					poiId = pois.get(poiPosition).get(0);
					String desc = pois.get(poiPosition).get(2);
					
					if(pois.get(poiPosition).get(3).equals("9")){
						title += getStation();
					}

					db.execSQL("insert into tb_favorite ("
							+ "favorite_title, favorite_desc"
							+ ", favorite_lon, favorite_lat, "
							+ "favorite_poi_id, favorite_sort, "
							+ "city_id"
							+ ") values ("
							+ Utils.q(title) + ", " + Utils.q(desc)
							+ ", " + lon + ", " + lat + ", ?, '0', "
							+ application.getUserCity() + ") ", new Object[] { poiId });

					String logMessage = poiId + ",,,0,0," + getSearchText();
					application.action("300", logMessage, true);
				}
			}
			// 완료 후 닫기
			db.close();
			
			loadFavoriteFromDb();
			
			regionUpdate(2, true);
		}
	}
	
	public void addBranchFavorite(String name, float lat, float lon, String poiId){
		// Commas in the name become spaces so the comma-separated log line keeps its field count.
		String logMessage = "0," + name.replace(",", " ") + "," + "," + lat + "," + lon + "," + getSearchText();
		application.action("301", logMessage, true);


		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getWritableDatabase();

	    int count = 0;
	    
	    // Branch favorites are matched by coordinates and city only, not by poi id. Any existing
	    // favorite at the same point blocks the insert.
	    String sql = "select * from tb_favorite"
	    			+ " where favorite_lon=" + lon 
	    			+ " and favorite_lat=" + lat
	    			+ " and city_id=" + application.getUserCity() + ";";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
		    ++count;
		}
		
		cursor.close();
		
		if (count <= 0) {
			db.execSQL("insert into tb_favorite"
					+ " (favorite_title"
					+ ", favorite_lon"
					+ ", favorite_lat"
					+ ", city_id"
					+ ", favorite_poi_id"
					+ ") values ("
					+ Utils.q(name)
					+ ", " + lon
					+ ", " + lat
					+ ", " + application.getUserCity() + ", ?"
					+ ");", new Object[] { poiId });
			
			// The map region is refreshed only when a row was really added.
			regionUpdate(2, true);
		}

		// 완료 후 닫기
		db.close();
	}
	
	private void addPoiFavorite(int position){

		// 장소
		int id = Integer.parseInt(pois.get(position).get(5));
		
		if (id < 0 && !pois.get(position).get(4).equals("0")) {
			id = application.getLatestPoiLocIndex();
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(poiLocs, id * 16, 12);
		float lat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float lon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();		
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		int count = 0;
	    
	    String sql = "select * from tb_favorite"
	    			+ " where favorite_poi_id=?" 
	    			+ " and favorite_lon=?" 
	    			+ " and favorite_lat=?"
	    			+ " and city_id=" + application.getUserCity();
		Cursor cursor = db.rawQuery(sql, new String[] { pois.get(position).get(0), String.valueOf(lon), String.valueOf(lat) });
		while (cursor.moveToNext()) {
		    ++count;
		}
		
		cursor.close();
		
		// Insert and log 304 only if this poi id and coordinate pair is not already saved for the
		// city.
		if (count <= 0) {
			String title = Utils.fullTitle(pois.get(position).get(1));
			String poiId = pois.get(position).get(0);
			String desc = pois.get(position).get(2);
			
			if(pois.get(position).get(3).equals("9")){
				title += getStation();
			}

			db.execSQL("insert into tb_favorite ("
					+ "favorite_title, favorite_desc"
					+ ", favorite_lon, favorite_lat, "
					+ "favorite_poi_id, favorite_sort, "
					+ "city_id"
					+ ") values ("
					+ Utils.q(title) + ", " + Utils.q(desc)
					+ ", " + lon + ", " + lat + ", ?, '0' , "
					+ application.getUserCity() + ") ", new Object[] { poiId });
			
			String logMessage = poiId + ",,,0,0,";
			application.action("304", logMessage, true);
			
			regionUpdate(2, true);
	    }
		// 완료 후 닫기
		db.close();
	}
	
	private void deletePoiFavorite(int position, int index){

		String title = Utils.fullTitle(pois.get(position).get(1));
		String poiId = pois.get(position).get(0);
		String desc = pois.get(position).get(2);

		// The record index comes from the caller, not from column 5 of the pois row.
		int id = index;
		if (id < 0 && !pois.get(position).get(4).equals("0")) {
			id = application.getLatestPoiLocIndex();
		}

		// With no usable record, the method returns before logging or deleting anything.
		if (id < 0) {
			return;
		}

		// Only lat and lon are needed here, so 8 of the 16 bytes are read.
		ByteBuffer buffer = ByteBuffer.wrap(poiLocs, id * 16, 8);

		float lat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float lon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		
		String logMessage = title.replace(",", " ") + "," + desc.replace(",", " ");
		application.action("311", logMessage, true);
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The delete matches on lat and lon alone, so it removes every favorite at that point,
		// whatever its poi id or city.
		db.execSQL("delete from tb_favorite where favorite_lat = " + lat
					+ " and favorite_lon = " + lon);
		// 완료 후 닫기
		db.close();

		regionUpdate(2, true);
	}
	
	public void removeRecentSearchWord(String seq){
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "delete from tb_search_word"
				+ " where search_word_seq=?";
		// seq is bound as a parameter. The list is reloaded afterwards so the adapter shows the
		// deletion.
		db.execSQL(sql, new Object[] { seq });
		
		// 완료 후 닫기
		db.close();

		loadRecentSearchWordFromDb();
	}

	public void addRecentSearchWord(String searchWord, int poiId, float lat, float lon){
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    
		// The old entry with the same title is removed first. The word then appears once and gets
		// a new, higher seq, so it sorts to the top of the load below.
		String deleteSql = "delete from tb_search_word"
				+ " where search_word_type in (0, 1)"
				+ " and search_word_title=" + Utils.q(searchWord)
				+ " and city_id=" + application.getUserCity();
		db.execSQL(deleteSql);
		
		// Coordinates are kept only when both are non-zero (type 0). If either is 0, the word is
		// stored as a plain keyword (type 1).
		if(lat != 0 && lon != 0){
			String insertSql = "insert into tb_search_word ("
					+ "search_word_title, search_word_poi_id, search_word_lat, search_word_lon, "
					+ "search_word_type, city_id"
					+ ") values ("
					+ Utils.q(searchWord)
					+ ", " + poiId
					+ ", " + lat
					+ ", " + lon
					+ ", 0, " + application.getUserCity() + ");";
			db.execSQL(insertSql);	
		} else {
			String insertSql = "insert into tb_search_word ("
					+ "search_word_title, search_word_type"
					+ ", city_id) values ("
					+ Utils.q(searchWord)
					+ ", 1"
					+ ", " + application.getUserCity() + ");";
			db.execSQL(insertSql);
		}

		// 완료 후 닫기
		db.close();
	}
	
	private void loadRecentSearchWordFromDb(){
		
		DataTable temp = new DataTable();
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select search_word_seq, search_word_title, search_word_poi_id"
				+ ", search_word_lat, search_word_lon, search_word_type"
				+ " from tb_search_word"
				+ " where search_word_type in (0, 1)"
				+ " and city_id=" + application.getUserCity()
				+ " order by search_word_seq desc", null);

		// Row columns, in order: seq, title, poi id, lat, lon, type, all as strings.
		while (cursor.moveToNext()) {
			DataRow row = new DataRow();
		    int col = 0;
		    row.add(cursor.getString(col++)); 
		    row.add(cursor.getString(col++));
		    row.add(cursor.getString(col++));
		    row.add(cursor.getString(col++));
		    row.add(cursor.getString(col++));
		    row.add(cursor.getString(col++));
		    
		    temp.add(row);
		}
		
		cursor.close();
		
		// 완료 후 닫기
		db.close();
		
		// The list is cleared in place so the adapter keeps the same DataTable. It is refilled
		// only while the search field is empty.
		recentSearchWord.clear();
		if(temp.size() > 0 && etSearch.getText().toString().trim().length() == 0){
			recentSearchWord.addAll(temp);
		}

		recentWordAdapter.notifyDataSetChanged();
	}
	
	/**
	 * temp equal to 1 logs 243, any other value logs 242. The ",0" suffix marks departure and ",1"
	 * arrival.
	 */
	private void poiMenuDepartFrom(String title, int position, int temp){
		application.setDepartFrom(title);
		if(application.getMainActivity() != null){
			setLogState(false);
			application.getMainActivity().menuSelect(1);
		}
		
		if(application.getMetroActivity() != null){
			application.getMetroActivity().departFrom();
		}
		
		// The departure flag is set before both flags are read, so logState reflects this
		// selection.
		application.setRouteSearchDepartureState(true);
		
		boolean departureState = application.getRouteSearchDepartureState();
		boolean arriveState = application.getRouteSearchArriveState();
		boolean logState = false;
		
		if(temp == 1){
			if(departureState && arriveState){
				logState = false;
			} else {
				logState = true;
			}
			application.action("243", (String)pois.get(position).get(0) + ",0", logState);
		} else {
			if(departureState && arriveState){
				logState = false;
			} else {
				logState = true;
			}
			application.action("242", (String)pois.get(position).get(0) + ",0", logState);
		}
		
		// Once both endpoints are chosen, both flags are reset so the next pair starts fresh and
		// is logged again.
		if(departureState && arriveState){
			application.setRouteSearchDepartureState(false);
			application.setRouteSearchArriveState(false);
		}
	}
	
	private void poiMenuArriveAt(String title, int position, int temp){
		application.setArriveAt(title);
		if(application.getMainActivity() != null){
			setLogState(false);
			application.getMainActivity().menuSelect(1);
		}
		
		if(application.getMetroActivity() != null){
			application.getMetroActivity().arriveAt();
		}
		
		// The arrive flag is set before the read, mirroring poiMenuDepartFrom.
		application.setRouteSearchArriveState(true);
		
		boolean departureState = application.getRouteSearchDepartureState();
		boolean arriveState = application.getRouteSearchArriveState();
		boolean logState = false;
		
		if(temp == 1){
			if(departureState && arriveState){
				logState = false;
			} else {
				logState = true;
			}
			application.action("243", (String)pois.get(position).get(0) + ",1", logState);
		} else {
			if(departureState && arriveState){
				logState = false;
			} else {
				logState = true;
			}
			application.action("242", (String)pois.get(position).get(0) + ",1", logState);
		}
		
		if(departureState && arriveState){
			application.setRouteSearchDepartureState(false);
			application.setRouteSearchArriveState(false);
		}
	}		

	public DataTable getSearch(){
		return search;
	}
	
	public DataTable getRecentSearchWord(){
		return recentSearchWord;
	}
	
	public DataTable getRecentSearchPlace(){
		return recentSearchPlace;
	}

	public DataTable getAddressSearch(){
		return addressPois;
	}

	public MapView getMap(){
		return mapView;
	}
	
	public ArrayList<ArrayList<String>> getContentType(){
		return contentType;
	}
	
	private void loadContentType(){
		
		// Each row holds a type code, "2" and a label, and rows are listed in display order, not
		// code order.
		contentType = new ArrayList<ArrayList<String>>();

		ArrayList<String> ctRow1 = new ArrayList<String>();
		ctRow1.add("0");
		ctRow1.add("2");
		ctRow1.add(res.getString(R.string.m0002));
		contentType.add(ctRow1);
		
		ArrayList<String> ctRow2 = new ArrayList<String>();
		ctRow2.add("9");
		ctRow2.add("2");
		ctRow2.add(res.getString(R.string.m0011));
		contentType.add(ctRow2);
		
		ArrayList<String> ctRow3 = new ArrayList<String>();
		ctRow3.add("1");
		ctRow3.add("2");
		ctRow3.add(res.getString(R.string.m0003));
		contentType.add(ctRow3);
		
		ArrayList<String> ctRow4 = new ArrayList<String>();
		ctRow4.add("6");
		ctRow4.add("2");
		ctRow4.add(res.getString(R.string.m0008));
		contentType.add(ctRow4);
		
		ArrayList<String> ctRow5 = new ArrayList<String>();
		ctRow5.add("2");
		ctRow5.add("2");
		ctRow5.add(res.getString(R.string.m0004));
		contentType.add(ctRow5);
		
		ArrayList<String> ctRow6 = new ArrayList<String>();
		ctRow6.add("5");
		ctRow6.add("2");
		ctRow6.add(res.getString(R.string.m0007));
		contentType.add(ctRow6);
		
		ArrayList<String> ctRow7 = new ArrayList<String>();
		ctRow7.add("7");
		ctRow7.add("2");
		ctRow7.add(res.getString(R.string.m0009));
		contentType.add(ctRow7);
		
		ArrayList<String> ctRow8 = new ArrayList<String>();
		ctRow8.add("4");
		ctRow8.add("2");
		ctRow8.add(res.getString(R.string.m0006));
		contentType.add(ctRow8);
		
		ArrayList<String> ctRow9 = new ArrayList<String>();
		ctRow9.add("3");
		ctRow9.add("2");
		ctRow9.add(res.getString(R.string.m0005));
		contentType.add(ctRow9);
		
		ArrayList<String> ctRow10 = new ArrayList<String>();
		ctRow10.add("8");
		ctRow10.add("2");
		ctRow10.add(res.getString(R.string.m0010));
		contentType.add(ctRow10);
		
		ArrayList<String> ctRow11 = new ArrayList<String>();
		ctRow11.add("10");
		ctRow11.add("2");
		ctRow11.add(res.getString(R.string.m0090));
		contentType.add(ctRow11);
		
		// Each tile passes its 1-based tile number to searchContentType, not the type code in
		// column 0 of a row.
		llContentType1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(1);
			}
		});
		
		llContentType2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(2);
			}
		});
		
		llContentType3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(3);
			}
		});
		
		llContentType4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(4);
			}
		});
		
		llContentType5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(5);
			}
		});
		
		llContentType6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(6);
			}
		});
		
		llContentType7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(7);
			}
		});
		
		llContentType8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(8);
			}
		});
		
		llContentType9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(9);
			}
		});
		
		llContentType10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(10);
			}
		});
	}
}
