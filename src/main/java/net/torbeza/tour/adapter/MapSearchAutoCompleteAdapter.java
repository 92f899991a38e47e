/*
 * Backs the map search autocomplete list, where each row of the activity's search table is one hit
 * and its column 2 picks the source: 0 means column 0 indexes a record in the packed location
 * bytes, 3 means it indexes the address table, and any other value means it indexes the POI table.
 * getView turns the hit into a title, plus a category icon for POI hits, and attaches a click
 * listener that hands a title, and coordinates when known, to the activity. The tables and byte
 * arrays are fetched once in the constructor, so Remove and getData only call notifyDataSetChanged
 * and the list shows whatever those same table objects hold at that moment.
 */
package net.torbeza.tour.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;

public class MapSearchAutoCompleteAdapter extends BaseAdapter {
	private MapActivity activity;
	
	private DataTable search;
	private DataTable pois;
	private DataTable addressPois;
	
	/**
	 * Holds 16-byte little-endian records: float latitude, float longitude, then an int POI row
	 * index, so record n starts at byte n * 16.
	 */
	private byte[] poiLocs;
	private byte[] busStations;

	public MapSearchAutoCompleteAdapter(final MapActivity activity) {
		this.activity = activity;
		this.search = this.activity.getSearch();
		this.addressPois = this.activity.getAddressSearch();
		this.pois = this.activity.application.getPois();
		this.poiLocs = this.activity.application.getPoiLocs();
		this.busStations = this.activity.application.getBusStations();
	}

	@Override
	public int getCount() {
		// A null search table shows an empty list instead of throwing.
		return search != null ? search.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return search.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	public void Remove(int position) {
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// 取得view
		// A recycled row is reused as is, so each branch below sets its own title and click
		// listener.
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.map_path_adapter, parent, false);
		}
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		ImageView ivPoiCircle = (ImageView) view.findViewById(R.id.ivPoiCircle);
		// Cleared on every call because only the POI branch sets an icon, and a recycled row could
		// otherwise keep the icon of an earlier POI.
		ivPoiCircle.setImageDrawable(null);

		// Column 2 must be numeric, because a non-numeric value throws NumberFormatException out
		// of getView.
		if (Integer.parseInt(search.get(position).get(2)) == 0) {

			int locIndex = Integer.parseInt(search.get(position).get(0));
			// Only the first 12 bytes of the record are read, the two floats and the POI row int;
			// for locIndex 3 that is bytes 48 to 59. The byte order is set before each read
			// because a wrapped buffer starts big-endian.
			ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, locIndex * 16, 12);
			// 取得經緯度
			final float lat = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			final float lng = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			int poiIndex = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

			String[] titles = pois.get(poiIndex).get(1).split("\\|", -1);

			String fullTitle = Utils.fullTitle(pois.get(poiIndex).get(1));

			// 文字
			if (pois.get(poiIndex).get(3).equals("9")) {
				// Categories "9" and "10" both get the station suffix that the activity returns.
				tvTitle.setText(fullTitle + activity.getStation());
			} else if (pois.get(poiIndex).get(3).equals("10")) {
				tvTitle.setText(fullTitle + activity.getStation());
			} else {
				tvTitle.setText(fullTitle);
			}

			// 點到文字
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// -1 stands where the POI branch passes the POI's column 0 value, since a
					// location-only hit carries no POI id here.
					activity.addRecentSearchWord(fullTitle, -1, lat, lng);
					activity.searchResult(fullTitle);
				}
			});

		} else if (Integer.parseInt(search.get(position).get(2)) == 3) {
			int j = Integer.parseInt(search.get(position).get(0));
			// The address table stores longitude in column 1 and latitude in column 2, the
			// opposite order to the byte records; column 17 is the display title.
			final float lng = Float.parseFloat(addressPois.get(j).get(1));
			final float lat = Float.parseFloat(addressPois.get(j).get(2));
			final String title = addressPois.get(j).get(17);

			tvTitle.setText(addressPois.get(j).get(17));

			// 點到文字
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.addRecentSearchWord(title, -1, lat, lng);
					activity.searchResult(title);
				}
			});
		} else {
			int poiIndex = Integer.parseInt(search.get(position).get(0));
			// -1 stays when column 5 is missing or not numeric, and this sends the row to the
			// listener without coordinates below.
			int locIndex = -1;
			try {
				locIndex = Integer.parseInt(pois.get(poiIndex).get(5));
			} catch (Exception e) {

			}

			String[] titles = pois.get(poiIndex).get(1).split("\\|", -1);

			String fullTitle = Utils.fullTitle(pois.get(poiIndex).get(1));

			tvTitle.setText(fullTitle);
			// Category values "0" to "8" pick the matching drawable; any other value, including
			// "9" and "10", gets the last drawable and the station suffix.
			if (pois.get(poiIndex).get(3).equals("0")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on0));
			} else if (pois.get(poiIndex).get(3).equals("1")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on1));
			} else if (pois.get(poiIndex).get(3).equals("2")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on2));
			} else if (pois.get(poiIndex).get(3).equals("3")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on3));
			} else if (pois.get(poiIndex).get(3).equals("4")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on4));
			} else if (pois.get(poiIndex).get(3).equals("5")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on5));
			} else if (pois.get(poiIndex).get(3).equals("6")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on6));
			} else if (pois.get(poiIndex).get(3).equals("7")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on7));
			} else if (pois.get(poiIndex).get(3).equals("8")) {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on8));
			} else {
				ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on9));
				tvTitle.setText(fullTitle + activity.getStation());
			}

			float lat = 0, lng = 0;

			// Only a positive location index reads coordinates; the int that follows is read and
			// discarded.
			if (locIndex > 0) {
				ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, locIndex * 16, 12);
				lat = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				lng = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

				// Copied into final locals so the anonymous listener can capture them.
				final float mapLatStch = lat;
				final float mapLngStch = lng;

				// 點到搜尋
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The click is logged with the current search text under a different code
						// depending on whether coordinates were found.
						activity.application.action("106", activity.getSearchText(), false);
						activity.addRecentSearchWord(fullTitle, Integer.parseInt(pois.get(poiIndex).get(0)), mapLatStch,
								mapLngStch);
						activity.searchResult(fullTitle);
					}
				});
			} else {
				// 點到搜尋
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.application.action("107", activity.getSearchText(), false);
						activity.searchResult(fullTitle);
					}
				});
			}
		}
		return view;
	}

	public void getData() {
		notifyDataSetChanged();
	}
}
