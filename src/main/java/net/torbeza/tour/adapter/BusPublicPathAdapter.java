/*
 * Draws the stops of one bus route as a vertical timeline of dots and labels. Each busRoute row
 * from the activity gives a station-record index; that 20-byte record yields a POI whose
 * "|"-separated title supplies the stop name and, when present, a direction. The first and last
 * stops show start and end labels and hide the connector outside the route, while middle stops
 * show the plain dot. getData re-reads the route from the activity and refreshes the list.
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
import net.torbeza.tour.activity.BusPublicPathActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.widget.DrawPoint;

public class BusPublicPathAdapter extends BaseAdapter {
	private BusPublicPathActivity activity;
	private DataTable pois;
	private byte[] busLines;
	private byte[] busStations;
	/**
	 * Index of this route's 24-byte record in the bus-line bytes.
	 */
	private int busIdx;
	private DataTable busRoute;

	/**
	 * Drawing type given to each DrawPoint connector for a plain route segment.
	 */
	private static final int TYPE_ROUTE_PLAIN = 1000;

	public BusPublicPathAdapter(BusPublicPathActivity activity, int busIdx) {
		this.activity = activity;
		this.pois = this.activity.application
				.getPois();
		this.busLines = this.activity.application
				.getBusLines();
		this.busStations = this.activity.application
				.getBusStations();
		this.busRoute = this.activity.getBusRoute();
		this.busIdx = busIdx;
	}

	@Override
	public int getCount() {
		if (busRoute != null && busRoute.size() > 0)
			return busRoute.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return busRoute.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void Remove(int position) {
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LinearLayout row = null;
		// Every row uses the same layout, so any recycled view can be reused without checking.
		if (convertView != null) {
			row = (LinearLayout) convertView;
		} else {
			row = (LinearLayout) LayoutInflater.from(activity)
					.inflate(R.layout.bus_route_adapter, parent, false);
		}

		TextView tvStation = (TextView) row.findViewById(R.id.tvStation);
		TextView tvDirection = (TextView) row.findViewById(R.id.tvDirection);
		TextView tvCircleStartEnd = (TextView) row
				.findViewById(R.id.tvCircleStartEnd);
		DrawPoint llCircleSmallTop = (DrawPoint) row
				.findViewById(R.id.llCircleSmallTop);
		DrawPoint llCircleSmallBottom = (DrawPoint) row
				.findViewById(R.id.llCircleSmallBottom);
		LinearLayout llBusCurrent = (LinearLayout) row
				.findViewById(R.id.llBusCurrent);
		LinearLayout llCircleStartEnd = (LinearLayout) row
				.findViewById(R.id.llCircleStartEnd);
		LinearLayout llCircle = (LinearLayout) row.findViewById(R.id.llCircle);

		// Colors and types are set on every bind so recycled rows draw consistently.
		llCircleSmallTop.setColor(activity.getResources().getColor(R.color.BusRouteDotColor));
		llCircleSmallTop.setType(TYPE_ROUTE_PLAIN);
		llCircleSmallBottom.setColor(activity.getResources().getColor(R.color.BusRouteDotColor));
		llCircleSmallBottom.setType(TYPE_ROUTE_PLAIN);

		// Position 0 is tested first, so a one-stop route shows only the start label and no top
		// connector.
		if (position == 0) {
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llCircle.setVisibility(View.GONE);
			tvCircleStartEnd.setVisibility(View.VISIBLE);
			tvCircleStartEnd.setText(activity.getString(R.string.m0151));
		} else if (position == busRoute.size() - 1) {
			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);
			llCircle.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.VISIBLE);
			tvCircleStartEnd.setVisibility(View.VISIBLE);
			tvCircleStartEnd.setText(activity.getString(R.string.m0152));
		} else {
			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			llCircle.setVisibility(View.VISIBLE);
			llCircleStartEnd.setVisibility(View.GONE);
			tvCircleStartEnd.setVisibility(View.GONE);
		}

		// Column 0 of a route row is the station-record index used below.
		int stationIdx = Integer.parseInt(busRoute.get(position)
				.get(0));
		Integer.parseInt(busRoute.get(position).get(1));

		// Each bus line is a 24-byte little-endian record
		ByteBuffer busLine = ByteBuffer.wrap(busLines, busIdx * 24, 24);
		busLine.order(ByteOrder.LITTLE_ENDIAN).getInt();
		busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
		busLine.order(ByteOrder.LITTLE_ENDIAN).get();
		busLine.order(ByteOrder.LITTLE_ENDIAN).get();
		busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
		busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
		busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
		busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
		busLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
		busLine.order(ByteOrder.LITTLE_ENDIAN).get();
		busLine.order(ByteOrder.LITTLE_ENDIAN).get();

		// Each bus station is a 20-byte record: station id, then POI index
		ByteBuffer BusStationPoint = ByteBuffer.wrap(busStations, stationIdx * 20, 20);
		BusStationPoint.order(ByteOrder.LITTLE_ENDIAN).getInt();
		int poiIdx = BusStationPoint.order(ByteOrder.LITTLE_ENDIAN)
				.getInt();

		// Part 1 of the POI title is the stop name; the -1 limit keeps empty parts so part 3 stays
		// addressable.
		final String[] TitleSplit = pois.get(poiIdx)
				.get(1).split("\\|", -1);
		tvStation.setText(TitleSplit[1]);
		// The direction needs at least four parts: "a|b|c|d" shows "d", while "a|b" shows no
		// direction.
		if (TitleSplit.length > 3)
			tvDirection.setText(TitleSplit[3]);
		else
			tvDirection.setText("");

		// The current-bus marker is always hidden in this list.
		llBusCurrent.setVisibility(View.GONE);

		return row;
	}

	/**
	 * Re-reads the route table from the activity and redraws.
	 */
	public void getData() {
		busRoute = activity.getBusRoute();
		notifyDataSetChanged();
	}
}
