/*
 * Lists search results on the bus screen in one of two modes fixed at construction. Type 1 shows
 * bus lines decoded from packed little-endian records in the application's bus-line bytes; any
 * other type shows bus stations backed by POI rows, marked with favorite state and GPS distance.
 * Taps are passed back to the activity's viewRoute, viewStation, viewLocation and addFavorite. The
 * activity calls getData after its search or favorites tables change, and dataChange after the
 * application's data or locale changes; both reassign the cached references before notifying the
 * list.
 */
package net.torbeza.tour.adapter;

import android.content.res.Resources;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.Utils;

public class BusAdapter extends BaseAdapter {
	private BusActivity activity;
	/**
	 * Mode selector: 1 renders bus-line rows, any other value renders station rows.
	 */
	private int type;
	private DataTable pois;
	/**
	 * Location records are 16 bytes apart; latitude and longitude are the first two little-endian
	 * floats of each.
	 */
	private byte[] poiLocs;
	private byte[] busLines;
	private byte[] busStations;
	private DataTable search;
	private DataTable favorite;
	private GPSTracker gps;
	/**
	 * Locale-specific resources for the fixed labels, re-read in dataChange so the labels follow a
	 * language switch.
	 */
	private Resources res;

	public BusAdapter(BusActivity activity, int type) {
		this.activity = activity;
		this.type = type;
		this.pois = this.activity.application.getPois();
		this.poiLocs = this.activity.application
				.getPoiLocs();
		this.busLines = this.activity.application
				.getBusLines();
		this.busStations = this.activity.application
				.getBusStations();
		this.search = this.activity.getSearch();
		this.favorite = this.activity.getFavorite();
		this.gps = new GPSTracker(activity);
		this.res = Utils.getCurrentLocaleResources(activity);
	}

	@Override
	public int getCount() {
		// A null search table counts as empty, so the list shows nothing instead of failing.
		if (search == null || search.isEmpty()) {
			return 0;
		} else {
			return search.size();
		}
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

		if (type == 1) {
			// The tag records which layout a recycled row was inflated from, so a station row is
			// never reused as a line row.
			if (convertView == null
					|| !convertView.getTag().equals("1")) {
				row = (LinearLayout) LayoutInflater.from(activity)
						.inflate(R.layout.bus_line_adapter,
								parent, false);
				row.setTag("1");
			}

			LinearLayout llViewLocationContent = (LinearLayout) row
					.findViewById(R.id.llViewLocationContent);
			TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			TextView tvSubTitle = (TextView) row.findViewById(R.id.tvSubTitle);
			TextView tvOverview = (TextView) row.findViewById(R.id.tvOverview);
			TextView tvFirst = (TextView) row.findViewById(R.id.tvFirst);
			TextView tvLast = (TextView) row.findViewById(R.id.tvLast);
			TextView tvInterval = (TextView) row.findViewById(R.id.tvInterval);
			TextView tvFirstBus = (TextView) row.findViewById(R.id.tvFirstBus);
			TextView tvLastBus = (TextView) row.findViewById(R.id.tvLastBus);
			TextView tvBusInterval = (TextView) row
					.findViewById(R.id.tvBusInterval);

			// Labels are set on every bind from res so recycled rows pick up the current locale.
			tvFirstBus.setText(res.getString(R.string.m0078));
			tvLastBus.setText(res.getString(R.string.m0079));
			tvBusInterval.setText(res.getString(R.string.m0080));

			// Each bus line is a 24-byte little-endian record
			int lineIndex = Integer.parseInt(search.get(position).get(0));
			// wrap limits the buffer to this one record, so reading past its 24 bytes throws. For
			// example, lineIndex = 3 reads bytes 72 to 95.
			ByteBuffer busLine = ByteBuffer.wrap(busLines, lineIndex * 24, 24);
			// Fields are read in sequence, each get advancing the cursor: id at offset 0, BusNum
			// at 4, routeNumSub at 6, a skipped byte at 7, map index at 8, start and end station
			// indices at 10 and 12, first and last times at 14 and 16, interval at 18, a skipped
			// byte at 19 and lineCategory at 20.
			final int BusLineID = busLine.order(ByteOrder.LITTLE_ENDIAN)
					.getInt();
			final short BusNum = busLine.order(ByteOrder.LITTLE_ENDIAN)
					.getShort();
			// get returns a signed byte, so stored values above 127 come out negative and later
			// get no suffix.
			int routeNumSub = busLine.order(ByteOrder.LITTLE_ENDIAN).get();
			busLine.order(ByteOrder.LITTLE_ENDIAN).get();
			final short buslsMapIdx = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			short StartPoint = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			short EndPoint = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			final short FirstBus = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			final short LastBus = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			final byte BusInterval = busLine.order(ByteOrder.LITTLE_ENDIAN).get();
			busLine.order(ByteOrder.LITTLE_ENDIAN).get();
			short lineCategory = busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();

			int array = busStations.length;
			// Each bus station is a 20-byte record: station id, then POI index
			ByteBuffer BusStartPoint = ByteBuffer.wrap(busStations,
					StartPoint * 20, 20);
			// The station id is skipped; only the POI index after it is needed.
			BusStartPoint.order(ByteOrder.LITTLE_ENDIAN).getInt();
			int startPoiIdx = BusStartPoint.order(ByteOrder.LITTLE_ENDIAN)
					.getInt();
			ByteBuffer BusEndPoint = ByteBuffer.wrap(busStations,
					EndPoint * 20, 20);
			BusEndPoint.order(ByteOrder.LITTLE_ENDIAN).getInt();
			int endPoiIdx = BusEndPoint.order(ByteOrder.LITTLE_ENDIAN).getInt();

			String suffixText = "";
			String BusNumText = "";
			// Ids above 500000000 take their title from a string resource named "m" plus BusNum
			// padded to four digits, so BusNum 12 looks up m0012.
			if (BusLineID > 500000000) {
				String PACKAGE_NAME = activity.getPackageName();
				int resId = activity
						.getResources()
						.getIdentifier(String.format("m%04d", BusNum), "string",
								PACKAGE_NAME);
				BusNumText = activity.getString(resId);
			} else {
				if (routeNumSub > 0) {
					// A lineCategory of 1 turns the byte into a letter (1 becomes 'A', 2 becomes 'B').
					// Other values append it as "-n". For example, BusNum 7 with routeNumSub 2 gives
					// "07B", or "07-2" when lineCategory is not 1.
					if (lineCategory == 1) {
						routeNumSub += 0x40;
						suffixText = String.valueOf((char) routeNumSub);
					} else {
						suffixText = "-" + routeNumSub;
					}
				}
				// %02d pads to two digits only: 7 becomes "07", 123 stays "123".
				BusNumText = String.format("%02d", BusNum) + suffixText;
			}
			tvTitle.setText(BusNumText);

			// POI column 1 holds "|"-separated title parts and part 1 is shown; the -1 limit keeps
			// trailing empty parts so the indices stay stable.
			String[] TitleSplit = pois
					.get(startPoiIdx).get(1).split("\\|", -1);
			String[] TitleSplit2 = pois
					.get(endPoiIdx).get(1).split("\\|", -1);
			tvOverview.setText(TitleSplit[1] + " \u21c4 " + TitleSplit2[1]);

			// Times are stored as HHMM integers: 930 gives "09:30" and 2215 gives "22:15".
			String FirstBusText = String.format("%02d", FirstBus / 100) + ":"
					+ String.format("%02d", FirstBus % 100);
			String LastBusText = String.format("%02d", LastBus / 100) + ":"
					+ String.format("%02d", LastBus % 100);
			String BusIntervalText = BusInterval + activity.getString(R.string.m0081);
			tvFirst.setText(FirstBusText);
			tvLast.setText(LastBusText);
			tvInterval.setText(BusIntervalText);

			// The anonymous listener can only capture final locals, so the title is copied
			// first.
			final String busNum = BusNumText;
			llViewLocationContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The record index and map index go along with the id so the activity can
					// locate this line's data.
					activity.viewRoute(BusLineID, busNum, lineIndex, (int)buslsMapIdx);
				}
			});
		} else {

			if (convertView == null
					|| !convertView.getTag().equals("2")) {
				row = (LinearLayout) LayoutInflater.from(activity)
						.inflate(R.layout.bus_station_adapter,
								parent, false);
				row.setTag("2");
			}

			TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			final TextView tvDistance = (TextView) row
					.findViewById(R.id.tvDistance);
			final TextView tvOverview = (TextView) row
					.findViewById(R.id.tvOverview);
			TextView tvLocation = (TextView) row
					.findViewById(R.id.tvLocation);
			final TextView tvInfo = (TextView) row.findViewById(R.id.tvInfo);

			final ImageView ivFavorite = (ImageView) row
					.findViewById(R.id.ivFavorite);
			LinearLayout llMarkLocation = (LinearLayout) row
					.findViewById(R.id.llMarkLocation);
			LinearLayout llViewInfo = (LinearLayout) row
					.findViewById(R.id.llViewInfo);
			final LinearLayout llFavoriteTap = (LinearLayout) row
					.findViewById(R.id.llFavoriteTap);
			LinearLayout llBusStationParent = (LinearLayout) row
					.findViewById(R.id.llBusStationParent);

			TextView tvKm = (TextView) row.findViewById(R.id.tvKm);
			TextView tvHotel = (TextView) row.findViewById(R.id.tvHotel);
			TextView tvFindWay = (TextView) row.findViewById(R.id.tvFindWay);
			tvFindWay.setText(res.getString(R.string.m0103));
			tvHotel.setText(res.getString(R.string.m0090));
			tvKm.setVisibility(View.VISIBLE);

			// Column 0 of a search row is a POI row index; column 5 of that POI is its
			// location-record index, and a blank value leaves loc at -1.
			final int poi = Integer.parseInt(search.get(position).get(0));
			int loc = -1;
			if (pois.get(poi).get(5)
					.trim().length() != 0) {
				loc = Integer.parseInt(pois.get(poi)
						.get(5));
			}
			String[] TitleSplit = pois.get(poi).get(1)
					.split("\\|", -1);
			tvTitle.setText(TitleSplit[1]);
			float lat = 0, lng = 0;
			Location location = null;
			// Without a GPS fix or a location record the distance is left blank.
			if (gps.canGetLocation()) {
				location = gps.getLocation();
			}

			if (location != null && loc != -1) {
				ByteBuffer locByBuffer = ByteBuffer.wrap(poiLocs, loc * 16,
						12);
				lat = locByBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				lng = locByBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				// The distance from the current position is shown with one decimal place.
				tvDistance.setText(String.format("%.1f", Utils.distFrom(
						(float) location.getLatitude(),
						(float) location.getLongitude(), lat, lng)));
			} else {
				tvDistance.setText("");
			}

			// The unit label was made visible above because a recycled row may have hidden it; it
			// is hidden again whenever no distance is shown.
			if (tvDistance.getText().toString().isEmpty()) {
				tvKm.setVisibility(View.GONE);
			}

			tvOverview.setText(pois.get(poi).get(2));
			tvLocation.setText(res.getString(R.string.m0040));
			tvInfo.setText(res.getString(R.string.m0041));

			// Linear scan for the first station record whose POI index matches; StationID stays 0
			// when no station points at this POI.
			int StationID = 0;
			for (int bi = 0; bi < busStations.length / 20; bi++) {
				ByteBuffer busStation = ByteBuffer.wrap(busStations, bi * 20,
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

			boolean isFavorite = false;
			// A POI is a favorite when its column 0 equals column 4 of any favorite row; a null
			// table means no favorites.
			if (favorite != null) {
				for (int f = 0; f < favorite.size(); f++) {
					if (pois.get(poi).get(0).equals(favorite.get(f).get(4))) {
						isFavorite = true;
						break;
					}
				}
			}
			// Both branches set a background so a recycled row never keeps the previous row's
			// star.
			if (isFavorite)
				ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
			else
				ivFavorite.setBackgroundResource(R.drawable.btn_favoriteoff);

			// Effectively-final copy of the looked-up id so the listeners below can capture it.
			final int StationID2 = StationID;
			llViewInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.viewStation(StationID2, poi);
				}
			});

			llMarkLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.viewLocation(StationID2, poi);
				}
			});

			// Tapping anywhere on the row opens the station, the same as the info button.
			llBusStationParent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.viewStation(StationID2, poi);
				}
			});

			llFavoriteTap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.addFavorite(poi);
				}
			});
		}
		return row;
	}

	/**
	 * Re-reads the activity's search and favorite tables, then redraws.
	 */
	public void getData() {
		search = activity.getSearch();
		favorite = activity.getFavorite();
		notifyDataSetChanged();
	}

	/**
	 * Re-reads every application data source and the locale resources before redrawing, so rows
	 * never mix old and new data.
	 */
	public void dataChange() {
		pois = activity.application.getPois();
		poiLocs = activity.application.getPoiLocs();
		busLines = activity.application.getBusLines();
		busStations = activity.application
				.getBusStations();
		res = Utils.getCurrentLocaleResources(activity);
		notifyDataSetChanged();
	}
}
