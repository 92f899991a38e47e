/*
 * Lets the user pick a route start or end point: it lists recent places from the local
 * tb_search_word table and, as text is typed, searches places and addresses and fills the search
 * table that the list shows. Keystrokes go through a TextWatcher that cancels and reposts a
 * delayed message on hdProcess, whose handler calls onSearch with the field's current text.
 * onSearch either scores the in-memory pois table and the packed poiLocs records near the map
 * center, or, for address-like text, sends a web request whose reply onLoadAddressSearchInfo turns
 * into address, poi and mark rows. Replies are matched to the newest request through
 * searchAddressSeq, and addressSearchEmpty makes a failed address lookup fall back to the text
 * search.
 */
package net.torbeza.tour.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapPathRecentPlaceAdapter;
import net.torbeza.tour.adapter.MapPathSearchAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataSet;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.SearchItem;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThread;

import org.mapsforge.core.model.LatLong;

public class MapPathSearchActivity extends BaseActivity {
	private LinearLayout llCancel = null;
	private LinearLayout llCurrent = null;
	private LinearLayout llFavorite = null;
	private TextView tvNavigationTitle = null;
	private TextView tvCurrent = null;
	private TextView tvFavorite = null;
	private ListView lvSearch = null;
	private EditText etSearch = null;

	private MapPathSearchAdapter searchAdapter = null;
	private MapPathRecentPlaceAdapter mapPathRecentPlaceAdapter = null;
	
	/**
	 * Rebuilt on each onSearch; a split address of "A", "B", "12", "3" gives "A B 12-3", and an
	 * empty fourth part leaves "A B 12".
	 */
	private String addressSearchText = "";
	/**
	 * Set when an address lookup yields nothing usable, so the next onSearch call takes the text
	 * path even for address-like input; that text path clears it again.
	 */
	private boolean addressSearchEmpty = false;

	/**
	 * Result rows of three strings: index, score or squared distance, and type. Type 1 indexes
	 * pois, type 0 indexes a poiLocs record, and type 3 indexes addressPois.
	 */
	private DataTable search = null;
	/**
	 * Address rows from the last matching web reply: the 17 reply columns plus the built road
	 * address at column 17 and the parcel address at column 18.
	 */
	private DataTable addressPois = null;
	private DataTable pois = null;
	private DataTable recentSearchPlace = null;
	
	/**
	 * Packed 16-byte little-endian records: latitude float, longitude float, pois row number int,
	 * then a byte tested for zero and one more byte; they must be sorted ascending by latitude for
	 * searchPoiBIndex.
	 */
	private byte[] poiLocs = null;
	
	/**
	 * Timestamp of the newest address request, sent as seq; a reply is only applied when the seq
	 * in its last accepted row equals it.
	 */
	private String searchAddressSeq = "0";

	/**
	 * Cleared on every keystroke and set again when onSearch starts; onSearch discards its results
	 * and resets it if it finds it cleared.
	 */
	private boolean isThreadValid = true;
	private Handler hdProcess = null;
	private boolean editted = false;
	
	/**
	 * Becomes true when a typed word is still the field's text 3 seconds later; each keystroke
	 * resets it to false.
	 */
	private boolean searchLogState = false;
	private String searchLogWord = "";
	
	/**
	 * 1 when choosing the start point, any other value for the end point; 0 unless the intent
	 * carries it.
	 */
	private int etIndex = 0;
	private String currentTitle = "";
	private Resources res = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		res = Utils.getCurrentLocaleResources(this);
		
		// Translucent status and navigation bars are only requested above API 18.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Window window = getWindow();
			window.setTitleColor(Color.BLUE);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, 
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, 
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);

		setContentView(R.layout.map_path_search_activity);
		
		// Missing or malformed extras leave currentTitle empty and etIndex 0; because currentText
		// is read first, a missing currentText also skips reading etIndex.
		try {
			Intent intent = getIntent();
			currentTitle = intent.getExtras().get("currentText").toString();
			etIndex = Integer.parseInt(intent.getExtras().get("etIndex").toString());
		} catch (Exception ex) {}

		search = new DataTable();
		addressPois = new DataTable();
		recentSearchPlace = new DataTable();
		
		// Both come from the application object; the int in each poiLocs record is a row number
		// into pois.
		pois = application.getPois();
		poiLocs = application.getPoiLocs();
		
		searchAdapter = new MapPathSearchAdapter(this);
		searchAdapter.notifyDataSetChanged();

		mapPathRecentPlaceAdapter = new MapPathRecentPlaceAdapter(this);
		mapPathRecentPlaceAdapter.notifyDataSetChanged();
		
		llCancel = (LinearLayout) findViewById(R.id.llCancel);
		llCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLogState(false);
				finish();
			}
		});
		
		llCurrent = (LinearLayout) findViewById(R.id.llCurrent);
		llCurrent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// etIndex 1 writes the current location into the start title, otherwise into the
				// end title; the map path screen then loads it before this screen closes.
				if(etIndex == 1) {
					application.action("192", "0", true);
				} else {
					application.action("192", "1", true);
				}
				
				if(etIndex == 1) {
					application.getMapPathActivity().setStartTitle(res.getString(R.string.m0106));
				} else {
					application.getMapPathActivity().setEndTitle(res.getString(R.string.m0106));
				}

				application.getMapPathActivity().loadCurrent();
				setLogState(false);
				finish();
			}
		});

		llFavorite = (LinearLayout) findViewById(R.id.llFavoriteTap);
		llFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(etIndex == 1) {
					application.action("193", "0", true);
				} else {
					application.action("193", "1", true);
				}
				setLogState(false);

				// This screen stays open beneath the favorites screen.
				Intent intent = new Intent(MapPathSearchActivity.this, MapPathFavoriteActivity.class);
				startActivity(intent);
			}
		});

		tvNavigationTitle = (TextView) findViewById(R.id.tvNavigationTitle);
		tvCurrent = (TextView) findViewById(R.id.tvCurrent);
		tvFavorite = (TextView) findViewById(R.id.tvFavorite);
		
		tvCurrent.setText(res.getString(R.string.m0106));
		tvNavigationTitle.setText(res.getString(R.string.m0055));
		tvFavorite.setText(res.getString(R.string.m0107));
		
		lvSearch = (ListView) findViewById(R.id.lvSearch);

		etSearch = (EditText) findViewById(R.id.etSearch);
		if(etIndex == 1) {
			etSearch.setHint(res.getString(R.string.m0108));
		} else {
			etSearch.setHint(res.getString(R.string.m0109));
		}

		// Setting the title before the watcher is added keeps it from starting a search; the
		// cursor is moved to the end of it.
		etSearch.setText(currentTitle);
		etSearch.setSelection(etSearch.getText().toString().length());

		etSearch.setTextSize(18.0f);
		etSearch.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
		
		// Shows recent places at once; if there are none the list has no adapter until the first
		// keystroke.
		loadRecentSearchPlaceFromDb();
		
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editted = true;
				
				// Each keystroke switches the list back to search results; blank text then swaps
				// to recent places, but only when saved ones exist.
				lvSearch.setAdapter(searchAdapter);
				lvSearch.requestLayout();
				
				final String text = s.toString();
				if(text.trim().length() == 0) {
					loadRecentSearchPlaceFromDb();
					return;
				}
				int lang = text.trim().length();
				// The trimmed length first stored in lang is replaced; a positive result from
				// Utils.isAddress marks address-like text.
				lang = Utils.isAddress(text, application.getUserLang());

				searchLogWord = s.toString();

				searchLogState = false;
				
				// Address-like text that Utils.checkAddress flags goes down the query path with a
				// toast instead of calling the address service.
				boolean isAddressZeroPage = Utils.checkAddress(text, application.getUserLang());
				if (lang > 0 && isAddressZeroPage == false) {
					/* 주소 변환 */

					isThreadValid = false;

					// Removing the pending message before posting a new one debounces typing: only
					// the last keystroke within 300 ms (200 ms for plain queries) runs onSearch,
					// which reads the field again rather than msg.obj.
					hdProcess.removeMessages(0);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = etSearch.getText().toString();
					hdProcess.sendMessageDelayed(msg, 300);
					
					if(text.trim().length() > 0) {
						// After 3 seconds the logger only marks the word if the field's text still
						// equals it, meaning typing has stopped.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								searchAddressLog(text);
							}
						}, 3000);
					}
				} else {
					/* 쿼리 */
					if(isAddressZeroPage == true) {
						toast(R.string.m0061);
					}
					
					isThreadValid = false;
	
					hdProcess.removeMessages(0);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = etSearch.getText().toString();
					hdProcess.sendMessageDelayed(msg, 200);
					
					if(text.trim().length() > 0) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								searchLog(text);
							}
						}, 3000);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Created after the watcher is registered but still inside onCreate, so it exists before
		// any keystroke can reach hdProcess.
		hdProcess = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					onSearch(etSearch.getText().toString());
					break;
				}
			}
		};
	}

	public void onResume() {
		super.onResume();

		// Registered on each resume and cleared on destroy, so the application can reach this
		// screen while it exists.
		application.setMapPathSearchActivity(this);
	}
	
	public void onDestroy() {
		super.onDestroy();

		application.setMapPathSearchActivity(null);
	}

	public void onPause() {
		super.onPause();
	}

	private void onSearch(String itemName) {
		if(itemName.trim().length() == 0) {
			itemName = "";
		}
		
		isThreadValid = true;

		LatLong position = null;
		// Without a map screen there is no center, so the region scan and all distance work are
		// skipped.
		if(application.getMapActivity() != null) {
			position = application.getMapActivity().getMap().getModel().mapViewPosition.getCenter();
		}
		
		boolean containAlphabet = false;
		boolean containHangul = false;
		if(application.getUserLang().equals("4") == false) {
			containAlphabet = Utils.isAlphabet(itemName);
		}
		if(application.getUserLang().equals("1") == false) {
			containHangul = Utils.isHangul(itemName);
		}
		
		// The address path needs a positive type from Utils.isAddress and no earlier failed
		// lookup; this lang is also sent as lang_id.
		int lang = Utils.isAddress(itemName, application.getUserLang());
		addressSearchText = "";
		if (lang > 0 && addressSearchEmpty == false) {
			/* 주소 검색 */
			String[] addressArray = Utils.splitAddress(itemName, lang);
			// Only a four-part split is sent; any other count makes no request and leaves search
			// unchanged.
			if (addressArray.length == 4) {
				addressSearchText = addressArray[0] + " "
						+ addressArray[1] + " "
						+ addressArray[2];
				
				if(addressArray[3].length() > 0) {
					addressSearchText = addressSearchText.trim() + "-" + addressArray[3];
				}
				/* 서비스 호출 */
				loadAddressSearchInfo(addressArray[0],
						addressArray[1],
						addressArray[2],
						addressArray[3],
						lang);
			}
		} else {
			// Reset here so the next address-like input tries the web service again.
			addressSearchEmpty = false;
			
			boolean isAlphabet = Utils.isAlphabet(itemName);
			ArrayList<String> tokens = null;
			
			if(isAlphabet == true) {
				// Alphabetic text is lower-cased before tokenizing, and the same flag goes to
				// every compareText call.
				tokens = Utils.tokenizeText(itemName.toLowerCase());
			} else {
				tokens = Utils.tokenizeText(itemName);
			}
			
			int maxScore = Utils.calculateScore(tokens);
			
			DataTable tmpSearch = new DataTable();
			ArrayList<SearchItem> tmpPois = new ArrayList<SearchItem>();
			
			/* 쿼리 */
			if(itemName.length() > 0 && pois != null && pois.size() > 0) {
				for(int i = 0 ; i < pois.size() ; i++) {
					SearchItem item = new SearchItem();
					
					if(isThreadValid == false) {
						isThreadValid = true;
						return;
					}

					// Only rows whose column 4 is not above 0 are text-matched here; rows above 0
					// are found only by the region scan below.
					if(!(Double.parseDouble(pois.get(i).get(4)) > 0)) {
						try {
							Integer.parseInt(pois.get(i).get(5));
						} catch(Exception ex) { }

						// Column 1 is scored against the tokens with column 3 as an int argument;
						// a nonzero score keeps the row as type 1 with its pois row number as
						// index.
						float order = Utils.compareText(pois.get(i).get(1), tokens, maxScore, Integer.parseInt(pois.get(i).get(3)), isAlphabet);
						if(order != 0) {
							item.setIndex(i);
							item.setOrder(order);
							item.setType(1);
							tmpPois.add(item);
						}
					}
				}
			}

			Utils.sortSearch(tmpPois, 0);

			ArrayList<SearchItem> tmpRegion = new ArrayList<SearchItem>();
			
			// Needs text and a map center; it adds type 0 rows for places whose pois column 4 is
			// above 0, the counterpart of the loop above.
			if(itemName.length() > 0 && position != null) {
				float lat = (float) position.latitude;
				float lng = (float) position.longitude;

				float min = lat;
				min -= 0.1f;
				// The scan starts near the record whose first float is about lat - 0.1 and stops
				// at the first record above lat + 0.01.
				int startIndex = searchPoiBIndex(min, 0, poiLocs.length / 16 - 1, poiLocs);
				
				// Sorted records let the loop stop early instead of scanning the whole array.
				for(int i = startIndex ; i < poiLocs.length / 16 ; i++) {
					ByteBuffer buffer = ByteBuffer.wrap(poiLocs, 16 * i, 16);
					buffer.order(ByteOrder.LITTLE_ENDIAN);

					float locLat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
					float locLon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
					int index = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
					
					byte gubun = buffer.order(ByteOrder.LITTLE_ENDIAN).get();
					byte loc2 = buffer.order(ByteOrder.LITTLE_ENDIAN).get();

					if(lat + 0.01f < locLat) {
						break;
					}

					// Records whose byte at offset 12 is 0 are skipped before any text scoring.
					if(gubun == 0) {
						continue;
					}

					float order = Utils.compareText(pois.get(index).get(1),
						tokens, maxScore, Integer.parseInt(pois.get(index).get(3)), isAlphabet); 
					
					if(order != 0) {
						// without coordinates the text score is kept as the order
						float min_dist = order;

						// Squared distance in degrees, used only for ordering; offsets of 0.003
						// and 0.004 give 0.000025.
						if(locLon != 0 && locLat != 0) {
							float dLng = locLon - lng;
							float dLat = locLat - lat;
							min_dist = dLng * dLng + dLat * dLat;
						}

						// Only records within 0.01 degrees of both center coordinates qualify;
						// with center 37.50, 127.00 that is latitude 37.49 to 37.51 and longitude
						// 126.99 to 127.01, so records read from lat - 0.1 up to 37.49 are scored
						// but dropped.
						if(Integer.parseInt(pois.get(index).get(4)) > 0
								&& locLat >= lat - 0.01f
								&& locLat <= lat + 0.01f
								&& locLon >= lng - 0.01f
								&& locLon <= lng + 0.01f) {
							SearchItem item = new SearchItem();
							// Type 0 rows store the poiLocs record position i, not the pois row,
							// so readers must resolve them through the packed array.
							item.setIndex(i);
							item.setOrder(min_dist);
							item.setType(0);
							tmpRegion.add(item);
						}
					}
				}
			}
			
			Utils.sortSearch(tmpRegion, 0);

			// Text matches are listed before region matches, each list having been sorted on its
			// own by Utils.sortSearch.
			for(int i = 0 ; i < tmpPois.size() ; i++) {
				DataRow row = new DataRow();
				row.add(String.valueOf(tmpPois.get(i).getIndex()));
				row.add(String.valueOf(tmpPois.get(i).getOrder()));
				row.add(String.valueOf(tmpPois.get(i).getType()));
				tmpSearch.add(row);
			}

			for(int i = 0 ; i < tmpRegion.size() ; i++) {
				DataRow row = new DataRow();
				row.add(String.valueOf(tmpRegion.get(i).getIndex()));
				row.add(String.valueOf(tmpRegion.get(i).getOrder()));
				row.add(String.valueOf(tmpRegion.get(i).getType()));
				tmpSearch.add(row);
			}

			// Checked again before search is replaced, so an interrupted run leaves the previous
			// results visible.
			if(isThreadValid == false) {
				isThreadValid = true;
				return;
			}

			search.clear();
			search.addAll(tmpSearch);

			if(searchAdapter != null) {
				searchAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the station suffix for the user language code; code "4" and any unknown code get "
	 * station" with a leading space so it can follow a word directly.
	 */
	public String getStation() {
		if(application.getUserLang().equals("1")) {
			return "역";
		}
		
		if(application.getUserLang().equals("2")) {
			return "站";
		}
		
		if(application.getUserLang().equals("3")) {
			return "站";
		}
		
		if(application.getUserLang().equals("4")) {
			return " station";
		}
		
		if(application.getUserLang().equals("5")) {
			return "駅";
		}
		
		return " station";
	}

	/**
	 * Same as searchAddressLog: flags the word once if the field still holds it when the delayed
	 * check runs; null or blank input does nothing.
	 */
	private void searchLog(String itemName) {
		if(itemName != null && itemName.trim().length() > 0) {
			if(searchLogState == false && searchLogWord.equals(itemName)) {
				searchLogState = true;
			}
		}
	}
	
	private void searchAddressLog(String itemName) {
		if(itemName != null && itemName.trim().length() > 0) {
			if(searchLogState == false && searchLogWord.equals(itemName)) {
				searchLogState = true;
			}
		}
	}

	/**
	 * Every request gets s=1 added; the handler passed in is built on the main thread, so its
	 * callback runs there.
	 */
	private void callAsync(WebServiceParam param, Handler hd) {
		WebService webService = new WebService();
		WebServiceThread thread = new WebServiceThread();

		param.add("s", "1");

		thread.create(webService, param, hd);
	}

	private void loadAddressSearchInfo(String addr0, String addr1, String addr2, String addr3, int type) {
		Handler hd = new Handler() {
			public void handleMessage(Message msg) {
				onLoadAddressSearchInfo(msg);
			}
		};

		// A new timestamp per request makes a slower reply to an earlier request fail the seq
		// check in onLoadAddressSearchInfo.
		searchAddressSeq = String.valueOf(Utils.timestamp());
		
		WebServiceParam param = new WebServiceParam();
		param.setUrl(Utils.urlWithRoute("address"));
		param.add("sgg_nm", addr0);
		param.add("rd_nm", addr1);
		param.add("bd_ma", addr2);
		param.add("bd_sb", addr3);
		param.add("lang_id", String.valueOf(type));
		param.add("user_lang_id", application.getUserLang());
		param.add("seq", String.valueOf(searchAddressSeq));
		callAsync(param, hd);
	}

	private void onLoadAddressSearchInfo(Message msg) {
		// Only what 1, carrying a DataSet, is handled; other messages are ignored.
		switch (msg.what) {
		case 1:
			DataSet dset = (DataSet) msg.obj;
			// A nonzero code or empty set shows a toast, sets addressSearchEmpty and reruns
			// onSearch, which then does the text search.
			if (dset.getCode() == 0 && dset.size() > 0) {
				DataTable tmp = new DataTable();
				LatLong position = null;
				if(application.getMapActivity() != null) {
					position = application.getMapActivity().getMap().getModel().mapViewPosition.getCenter();
				}
				String seq = "";
				
				for(int i = 0 ; i < dset.get(0).size() ; i++) {
					// Only rows of exactly 17 columns are used; others are skipped and don't
					// update seq.
					if (dset.get(0).get(i).size() == 17) {
						DataRow tmpAddress = new DataRow();
						for(int j = 0 ; j < 17 ; j++) {
							tmpAddress.add(dset.get(0).get(i).get(j));
						}

						String roadAddress = "";
						// Column 5 picks the road address layout: 1 and 5 join columns 6 to 8 with
						// spaces, 4 lists them in reverse after an optional building number, any
						// other value joins them without spaces. Columns 9 and 10 are added as "
						// 9" and "-10" only when non-blank and above 0, and must parse as integers
						// when non-blank.
						if (Integer.parseInt(dset.get(0).get(i).get(5)) == 1) {
							roadAddress = dset.get(0).get(i).get(6) + " "
									+ dset.get(0).get(i).get(7) + " "
									+ dset.get(0).get(i).get(8);
							if (dset.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(9)) > 0) {
								roadAddress = roadAddress + " " + dset.get(0).get(i).get(9);
							}
							
							if (dset.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(10)) > 0) {
								roadAddress = roadAddress + "-" + dset.get(0).get(i).get(10);
							}
						} else if (Integer.parseInt(dset.get(0).get(i).get(5)) == 5) {
							roadAddress = dset.get(0).get(i).get(6) + " "
									+ dset.get(0).get(i).get(7) + " "
									+ dset.get(0).get(i).get(8);
							if (dset.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(9)) > 0) {
								roadAddress = roadAddress + " " + dset.get(0).get(i).get(9);
							}
							
							if (dset.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(10)) > 0) {
								roadAddress = roadAddress + "-" + dset.get(0).get(i).get(10);
							}
						} else if (Integer.parseInt(dset.get(0).get(i).get(5)) == 4) {
							// For layout 4, columns 9 "12" and 10 "3" with columns 6 to 8 "A",
							// "B", "C" give "12-3, C, B, A"; both zero give "C, B, A".
							String buildingName = "";
							
							if (dset.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(9)) > 0) {
								buildingName = dset.get(0).get(i).get(9);
							}
							
							if (dset.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(10)) > 0) {
								buildingName = buildingName + "-" + dset.get(0).get(i).get(10);
							}
							
							if(buildingName.length() > 0) {
								buildingName = buildingName + ", ";
							}
							
							roadAddress = buildingName + dset.get(0).get(i).get(8)
									+ ", " + dset.get(0).get(i).get(7)
									+ ", " + dset.get(0).get(i).get(6);
						} else {
							roadAddress = dset.get(0).get(i).get(6)
									+ dset.get(0).get(i).get(7)
									+ dset.get(0).get(i).get(8);
							if (dset.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(9)) > 0) {
								roadAddress = roadAddress + " " + dset.get(0).get(i).get(9);
							}
							
							if (dset.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(10)) > 0) {
								roadAddress = roadAddress + "-" + dset.get(0).get(i).get(10);
							}
						}
						
						tmpAddress.add(roadAddress);

						// The parcel address mirrors the road address, with column 11 choosing the
						// layout, columns 12 to 14 as parts and 15 to 16 as numbers.
						String parcelAddress = "";
						if (Integer.parseInt(dset.get(0).get(i).get(11)) == 1) {
							parcelAddress = dset.get(0).get(i).get(12) + " "
									+ dset.get(0).get(i).get(13) + " "
									+ dset.get(0).get(i).get(14);
							if (dset.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(15)) > 0) {
								parcelAddress = parcelAddress + " " + dset.get(0).get(i).get(15);
							}
							
							if (dset.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(16)) > 0) {
								parcelAddress = parcelAddress + "-" + dset.get(0).get(i).get(16);
							}
						} else if (Integer.parseInt(dset.get(0).get(i).get(11)) == 5) {
							parcelAddress = dset.get(0).get(i).get(12) + " "
									+ dset.get(0).get(i).get(13) + " "
									+ dset.get(0).get(i).get(14);
							if (dset.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(15)) > 0) {
								parcelAddress = parcelAddress + " " + dset.get(0).get(i).get(15);
							}
							
							if (dset.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(16)) > 0) {
								parcelAddress = parcelAddress + "-" + dset.get(0).get(i).get(16);
							}
						} else if (Integer.parseInt(dset.get(0).get(i).get(11)) == 4) {
							String buildingName = "";
							
							if (dset.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(15)) > 0) {
								buildingName = dset.get(0).get(i).get(15);
							}
							
							if (dset.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(16)) > 0) {
								buildingName = buildingName + "-" + dset.get(0).get(i).get(16);
							}
							
							if(buildingName.length() > 0) {
								buildingName = buildingName + ", ";
							}
							
							parcelAddress = buildingName + dset.get(0).get(i).get(14)
									+ ", " + dset.get(0).get(i).get(13)
									+ ", " + dset.get(0).get(i).get(12);
						} else {
							parcelAddress = dset.get(0).get(i).get(12)
									+ dset.get(0).get(i).get(13)
									+ dset.get(0).get(i).get(14);
							if (dset.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(15)) > 0) {
								parcelAddress = parcelAddress + " " + dset.get(0).get(i).get(15);
							}
							
							if (dset.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(dset.get(0).get(i).get(16)) > 0) {
								parcelAddress = parcelAddress + "-" + dset.get(0).get(i).get(16);
							}
						}

						tmpAddress.add(parcelAddress);

						tmp.add(tmpAddress);

						// seq ends up as column 0 of the last 17-column row, and that value is
						// what gets compared with searchAddressSeq.
						seq = dset.get(0).get(i).get(0);
					}
				}

				// The else branch covers an empty table 0 or a last seq that doesn't match the
				// newest request: the address rows are shown as they are, then addressSearchEmpty
				// is set and onSearch reruns the text search, which replaces them.
				if(dset.get(0).size() > 0 && searchAddressSeq.equals(seq)) {
					DataTable tmpSearch = new DataTable();
					
					// visitPoi dedupes pois by column 0 across all address rows; visitMark dedupes
					// marks by record position.
					HashMap<String, String> visitPoi = new HashMap<String, String>();
					HashMap<String, String> visitMark = new HashMap<String, String>();

					DataTable poiSearch = new DataTable();
					DataTable markSearch = new DataTable();

					if(tmp.size() > 0) {
						// With no map center no rows are built, so the list ends up empty for this
						// reply.
						if(position != null) {
							double middleLat = position.latitude;
							double middleLng = position.longitude;

							float markX = 0;
							float markY = 0;
							
							for(int i = 0 ; i < tmp.size() ; i++) {
								DataRow row = new DataRow();
								
								double poiX = Double.parseDouble(tmp.get(i).get(1));
								double poiY = Double.parseDouble(tmp.get(i).get(2));
								// Column 1 is longitude and column 2 latitude; a zero in either
								// keeps the fixed distance 10000.
								double addressDist = 10000;

								if(poiX != 0 && poiY != 0) {
									double dX = poiX - middleLng;
									double dY = poiY - middleLat;
									addressDist = dX * dX + dY * dY;
								}

								row.add(String.valueOf(i));
								row.add(String.valueOf(addressDist));
								row.add(String.valueOf(3));
								tmpSearch.add(row);

								String sub5 = "";
								int sub5Int = 0;
								// Column 9 must be an integer when non-blank; when it is above 0
								// the box half-width comes from column 4 instead of column 3 and
								// marks are searched too. An address at 37.5, 127.0 with
								// half-width 0.002 gives latitude 37.498 to 37.502 and longitude
								// 126.998 to 127.002.
								if(tmp.get(i).get(9).trim().length() > 0) {
									sub5 = tmp.get(i).get(9);
									sub5Int = Integer.parseInt(sub5);
								}

								float addrLat = Float.parseFloat(tmp.get(i).get(2));
								float addrLon = Float.parseFloat(tmp.get(i).get(1));
								
								float extent = Float.parseFloat(tmp.get(i).get(3));
								
								if(sub5Int > 0) {
									extent = Float.parseFloat(tmp.get(i).get(4));
								}
								
								float latMin = addrLat - extent;
								float latMax = addrLat + extent;

								int startIndex = searchPoiBIndex(latMin, 0, poiLocs.length / 16 - 1, poiLocs);

								for(int j = startIndex ; j < poiLocs.length / 16 ; j++) {
									// Only the first 12 bytes are wrapped, since the two trailing
									// bytes aren't read here.
									ByteBuffer buffer = ByteBuffer.wrap(poiLocs, 16 * j, 12);
									buffer.order(ByteOrder.LITTLE_ENDIAN);
									float locLat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
									float locLon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
									int index = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

									if(latMax < locLat) {
										break;
									}

									// Rows whose pois column 4 is above 0 are left out of the
									// address box search.
									if(Double.parseDouble(pois.get(index).get(4)) > 0) {
										continue;
									}

									if(locLat >= latMin && locLat <= latMax) {
									} else {
										continue;
									}
									if(locLon >= addrLon - extent && locLon <= addrLon + extent) {
									} else {
										continue;
									}
									
									if(visitPoi.containsKey(pois.get(index).get(0))) {
										continue;
									}
									// Poi rows are pois row, squared distance to the map center
									// (10000 with zero coordinates) and type 1; poiSearch gathers
									// rows for every address and is sorted again after each one.
									visitPoi.put(pois.get(index).get(0), pois.get(index).get(0));

									DataRow item = new DataRow();
									float d = 10000;
									if(locLon != 0 && locLat != 0) {
										double dLng = locLon - middleLng;
										double dLat = locLat - middleLat;
										d = (float) (dLng * dLng + dLat * dLat);
									}
									item.add(String.valueOf(index));
									item.add(String.valueOf(d));
									item.add(String.valueOf(1));
									poiSearch.add(item);
								}
								
								Utils.sort(poiSearch, 1, 0);

								if(sub5Int > 0) {
									// The mark scan reuses startIndex and keeps only records whose
									// pois column 4 is above 0 and whose longitude is in range;
									// its distance is measured to the address point, not the map
									// center, and the index is the record position j with type 0.
									for(int j = startIndex ; j < poiLocs.length / 16 ; j++) {
										ByteBuffer buffer = ByteBuffer.wrap(poiLocs, 16 * j, 16);
										buffer.order(ByteOrder.LITTLE_ENDIAN);

										float locLat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
										float locLon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
										int index = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

										if(latMax < locLat) {
											break;
										}

										if(Integer.parseInt(pois.get(index).get(4)) <= 0) {
											continue;
										}

										if(locLon >= addrLon - extent && locLon <= addrLon + extent) {
										} else {
											continue;
										}
										
										if(visitMark.containsKey(String.valueOf(j))) {
											continue;
										}
										visitMark.put(String.valueOf(j), String.valueOf(j));

										DataRow item = new DataRow();

										markX = locLon - addrLon;
										markY = locLat - addrLat;

										item.add(String.valueOf(j));
										item.add(String.valueOf((double) (markX * markX + markY * markY)));
										item.add(String.valueOf(0));

										markSearch.add(item);
									}

									Utils.sort(markSearch, 1, 0);
								}
							}
						}
					}

					if(searchAddressSeq.equals(seq) == false) {
						return;
					}

					// The final order is address rows (type 3), then poi rows (type 1), then mark
					// rows (type 0); addressPois is replaced together with search because type 3
					// indices point into it.
					addressPois.clear();
					addressPois.addAll(tmp);

					poiSearch.addAll(markSearch);

					search.clear();
					search.addAll(tmpSearch);
					search.addAll(poiSearch);

					searchAdapter.notifyDataSetChanged();
				} else {
					search.clear();
					search.addAll(tmp);

					searchAdapter.notifyDataSetChanged();

					addressSearchEmpty = true;
					onSearch(etSearch.getText().toString());
				}
			} else {
				addressSearchEmpty = true;
				toast(R.string.m0060);
				onSearch(etSearch.getText().toString());
			}
			break;
		}
	}
	
	/**
	 * Deletes the saved word by its seq with a bound argument, then reloads the recent list so the
	 * removal shows.
	 */
	public void removeRecentSearchWord(String searchWordSeq) {
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		db = dbHelper.getReadableDatabase();

		String query = "delete from tb_search_word where search_word_seq=?";

		db.execSQL(query, new Object[] { searchWordSeq });

		db.close();
		
		loadRecentSearchPlaceFromDb();
	}

	/**
	 * Binary search over the packed 16-byte records, which must be sorted ascending by their first
	 * little-endian float. It needs at least one record, and it returns low once the range
	 * shrinks to two neighbours, without ever reading the high record. For example, with (0, 2) it
	 * reads record 1 and returns 0 if that key is above lat, otherwise 1.
	 */
	private int searchPoiBIndex(float lat, int low, int high, byte[] loc) { 
		// midIndex is the floor of (low + high) / 2 because the division is on ints; (3, 6) reads
		// record 4, and (3, 4) returns 3.
		int midPosition = (low + high);
		int midIndex = (int) Math.ceil(midPosition / 2);

		// Only the 4-byte latitude at the start of the record is read.
		ByteBuffer buffer = ByteBuffer.wrap(loc, 16 * midIndex, 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		float midLat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();

		if(midIndex == low) {
			return midIndex;
		} else if(midLat > lat) {
			return searchPoiBIndex(lat, low, midIndex, loc);
		} else {
			return searchPoiBIndex(lat, midIndex, high, loc);
		}
	}
	
	/**
	 * Loads recent places of types 0 and 1 for the user's city, newest seq first, with six string
	 * columns per row.
	 */
	private void loadRecentSearchPlaceFromDb() {
		DataTable recentSearchPlaceDb = new DataTable();
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		db = dbHelper.getReadableDatabase();

		Cursor cursor = null;

		String query = "select search_word_seq, search_word_title, search_word_poi_id, "
						+ "search_word_lat, search_word_lon, search_word_type from tb_search_word "
						+ "where search_word_type in (0, 1) and city_id=" + application.getUserCity() + " "
						+ "order by search_word_seq desc";

		cursor = db.rawQuery(query, null);
		while (cursor.moveToNext()) {
			DataRow row = new DataRow();
			row.add(cursor.getString(0));
			row.add(cursor.getString(1));
			row.add(cursor.getString(2));
			row.add(cursor.getString(3));
			row.add(cursor.getString(4));
			row.add(cursor.getString(5));
			recentSearchPlaceDb.add(row);
		}
		cursor.close();

		db.close();
		
		// The table is cleared even when nothing is found, but the list adapter is only switched
		// when rows exist.
		recentSearchPlace.clear();
		
		if(recentSearchPlaceDb.size() > 0) {
			recentSearchPlace.addAll(recentSearchPlaceDb);

			lvSearch.setAdapter(mapPathRecentPlaceAdapter);
			lvSearch.requestLayout();
		}

		mapPathRecentPlaceAdapter.notifyDataSetChanged();
	}
	
	public void setLogState(boolean state) {
		super.setLogState(state);
	}

	public DataTable getRecentSearchPlace() {
		return recentSearchPlace;
	}
	
	public int getEtIndex() {
		return etIndex;
	}

	public void setEtIndex(int etIndex) {
		this.etIndex = etIndex;
	}

	/**
	 * These getters return the live tables themselves, so changes made through them affect what
	 * this screen lists.
	 */
	public DataTable getSearch() {
		return search;
	}
	
	public DataTable getAddressSearch() {
		return addressPois;
	}
}
