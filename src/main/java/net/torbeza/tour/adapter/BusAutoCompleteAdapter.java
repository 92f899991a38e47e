/*
 * Supplies suggestion rows for the bus search box using one layout, with its delete control
 * hidden, for both modes. Type 1 rows are bus lines titled by the same 24-byte record layout and
 * naming rules as the bus list; other types are stations named from POI rows. Tapping a row
 * records it through the activity as a recent search word and then runs a search for its title.
 * getData re-reads the activity's search table and dataChange re-reads the application's data,
 * each followed by a list refresh.
 */
package net.torbeza.tour.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.utility.DataTable;

public class BusAutoCompleteAdapter extends BaseAdapter {
	private BusActivity activity;
	/**
	 * 1 renders bus-line suggestions; every other value renders station suggestions.
	 */
	private int type;
	private DataTable pois;
	private byte[] poiLocs;
	private byte[] busLines;
	private byte[] busStations;
	private DataTable search;

	public BusAutoCompleteAdapter(BusActivity activity, int type) {
		this.activity = activity;
		this.type = type;
		this.pois = this.activity.application.getPois();
		this.poiLocs = this.activity.application.getPoiLocs();
		this.busLines = this.activity.application.getBusLines();
		this.busStations = this.activity.application.getBusStations();
		this.search = this.activity.getSearch();
	}

	@Override
	public int getCount() {
		// A null or empty search table gives an empty list.
		if (search != null && search.size() > 0)
			return search.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return search.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void Remove(int position) {
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout row = null;

		if (convertView != null) {
			row = (LinearLayout) convertView;
		}

		switch (type) {
		case 1:
			// Both modes inflate the same layout, but the tag still keeps rows of one mode from
			// being recycled into the other.
			if (convertView == null
					|| !convertView.getTag().equals("1")) {
				row = (LinearLayout) LayoutInflater.from(activity)
						.inflate(R.layout.map_recent_search_word_adapter,
								parent, false);
				row.setTag("1");
			}
			LinearLayout llDelete = (LinearLayout) row
					.findViewById(R.id.llDelete);
			TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			// The shared layout's delete control is hidden because suggestions cannot be removed
			// here.
			llDelete.setVisibility(View.GONE);

			// Each bus line is a 24-byte little-endian record
			int bi = Integer.parseInt(search.get(position).get(0));
			ByteBuffer busLine = ByteBuffer.wrap(busLines, bi * 24, 24);
			final int BusLineID = busLine.order(ByteOrder.LITTLE_ENDIAN)
					.getInt();
			final short BusNum = busLine.order(ByteOrder.LITTLE_ENDIAN)
					.getShort();
			// Signed byte: only values from 1 to 127 produce a suffix below.
			int routeNumSub = busLine.order(ByteOrder.LITTLE_ENDIAN).get();
			// Unneeded fields are still read so the cursor reaches lineCategory at offset 20.
			busLine.order(ByteOrder.LITTLE_ENDIAN).get();
			busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			int StartPoint = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			int EndPoint = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			busLine.order(ByteOrder.LITTLE_ENDIAN).get();
			busLine.order(ByteOrder.LITTLE_ENDIAN).get();
			short lineCategory = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();

			ByteBuffer BusStartPoint = ByteBuffer.wrap(busStations,
					StartPoint * 20, 20);
			BusStartPoint.order(ByteOrder.LITTLE_ENDIAN).getInt();
			BusStartPoint.order(ByteOrder.LITTLE_ENDIAN).getInt();
			ByteBuffer BusEndPoint = ByteBuffer.wrap(busStations,
					EndPoint * 20, 20);
			BusEndPoint.order(ByteOrder.LITTLE_ENDIAN).getInt();
			BusEndPoint.order(ByteOrder.LITTLE_ENDIAN).getInt();

			String suffixText = "";
			String BusNumText = "";
			// Same naming rule as the bus list: ids above 500000000 use resource "m" plus the
			// four-digit BusNum, others the padded number plus an optional letter or "-n" suffix.
			if (BusLineID > 500000000) {
				String PACKAGE_NAME = activity.getPackageName();
				int resId = activity
						.getResources()
						.getIdentifier(String.format("m%04d", BusNum), "string",
								PACKAGE_NAME);
				BusNumText = activity.getString(resId);
			} else {
				if (routeNumSub > 0) {
					if (lineCategory == 1) {
						routeNumSub += 0x40;
						suffixText = String.valueOf((char) routeNumSub);
					} else {
						suffixText = "-" + routeNumSub;
					}
				}
				BusNumText = String.format("%02d", BusNum) + suffixText;
			}
			tvTitle.setText(BusNumText);

			final String busNum = BusNumText;
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Bus lines are recorded with their line id and zero coordinates, since a line
					// has no single position.
					activity.addRecentSearchWord(busNum, BusLineID, 0, 0);
					activity.searchResult(busNum);
				}
			});

			break;

		default:
			if (convertView == null
					|| !convertView.getTag().equals("2")) {
				row = (LinearLayout) LayoutInflater.from(activity)
						.inflate(R.layout.map_recent_search_word_adapter,
								parent, false);
				row.setTag("2");
			}

			LinearLayout llDelete2 = (LinearLayout) row
					.findViewById(R.id.llDelete);
			TextView tvTitle2 = (TextView) row.findViewById(R.id.tvTitle);
			llDelete2.setVisibility(View.GONE);

			// Column 0 is a POI row index; column 5 of that POI is its location-record index,
			// blank meaning none.
			int poi = Integer.parseInt(search.get(position).get(0));
			int loc = -1;
			if (pois.get(poi).get(5)
					.trim().length() != 0) {
				loc = Integer.parseInt(pois.get(poi)
						.get(5));
			}
			final String[] TitleSplit = pois.get(poi)
					.get(1).split("\\|", -1);
			tvTitle2.setText(TitleSplit[1]);

			// Each bus station is a 20-byte record: station id, then POI index
			int StationID = 0;
			// First station record whose POI index matches supplies the id; it stays 0 if none
			// does.
			for (int bi2 = 0; bi2 < busStations.length / 20; bi2++) {
				ByteBuffer busStation = ByteBuffer.wrap(busStations, bi2 * 20,
						20);
				final int SID = busStation.order(ByteOrder.LITTLE_ENDIAN)
						.getInt();
				final int poiIdx = busStation.order(ByteOrder.LITTLE_ENDIAN)
						.getInt();

				if (poi == poiIdx) {
					StationID = SID;
					break;
				}
			}

			// Only POIs with a positive location index become tappable; their coordinates are read
			// now and captured by the listener.
			if (loc > 0) {
				ByteBuffer locByBuffer = ByteBuffer.wrap(poiLocs, loc * 16,
						12);
				final float lat = locByBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				final float lng = locByBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();

				final int finalStationID = StationID;
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.addRecentSearchWord(TitleSplit[1], finalStationID,
								lat, lng);
						activity.searchResult(TitleSplit[1]);
					}
				});
			} else {
				// A recycled row may still carry an earlier listener, so it is cleared and the row
				// made unclickable.
				row.setOnClickListener(null);
				row.setClickable(false);
			}
			break;
		}
		
		return row;
	}

	public void getData() {
		search = activity.getSearch();
		notifyDataSetChanged();
	}

	public void dataChange() {
		pois = activity.application.getPois();
		poiLocs = activity.application.getPoiLocs();
		busLines = activity.application.getBusLines();
		busStations = activity.application
				.getBusStations();
		notifyDataSetChanged();
	}

	/**
	 * Lets callers tell which suggestion mode this adapter serves.
	 */
	public int getType() {
		return type;
	}

}
