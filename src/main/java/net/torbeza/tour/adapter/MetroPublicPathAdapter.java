/*
 * Draws a transit route as a vertical timeline, one row per route entry: column 0 holds the stop
 * name, 1 a subtitle, 2 a hex line colour without '#' and 3 the line title. A row with an empty
 * name marks a transfer and shows the transfer label with grey small circles. Other rows check
 * their neighbours to decide whether they start a segment, end one or sit in the middle, which
 * sets the upper and lower connectors, and the first and last rows also get start and end labels.
 * Any exception inside getView is caught, so a bad row is left partly drawn and the list keeps
 * going.
 */
package net.torbeza.tour.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MetroPublicPathActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.DrawPoint;

public class MetroPublicPathAdapter extends BaseAdapter {
	/**
	 * Values passed to DrawPoint.setType: the grey small circles use the exchange type and the
	 * coloured line connectors use the metro type.
	 */
	private static final int TYPE_ROUTE_EXCHANGE = 1001;
	private static final int TYPE_ROUTE_METRO = 1002;

	private MetroPublicPathActivity activity;
	private Resources res;
	private DataTable route;

	public MetroPublicPathAdapter(final MetroPublicPathActivity activity) {
		this.activity = activity;
		this.route = this.activity.getRoute();
		res = Utils.getCurrentLocaleResources(activity);
	}

	@Override
	public int getCount() {
		return route != null ? route.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return route.get(position);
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
		if (view == null) {

			view = LayoutInflater.from(activity).inflate(R.layout.metro_route_adapter, parent, false);

		}

		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvSubTitle = (TextView) view.findViewById(R.id.tvSubTitle);
		TextView tvExchange = (TextView) view.findViewById(R.id.tvExchange);
		TextView tvLineTitle = (TextView) view.findViewById(R.id.tvLineTitle);
		TextView tvLineNumber = (TextView) view.findViewById(R.id.tvLineNumber);
		TextView tvPublicPathLineTitle = (TextView) view.findViewById(R.id.tvPublicPathLineTitle);
		DrawPoint llUpLine = (DrawPoint) view.findViewById(R.id.llUpLine);
		DrawPoint ivDownLine = (DrawPoint) view.findViewById(R.id.llDownLine);
		ImageView ivCircle = (ImageView) view.findViewById(R.id.llCircle);
		LinearLayout llCircleStartEnd = (LinearLayout) view.findViewById(R.id.llCircleStartEnd);
		TextView tvCircleStartEnd = (TextView) view.findViewById(R.id.tvCircleStartEnd);
		DrawPoint llCircleSmallTop = (DrawPoint) view.findViewById(R.id.llCircleSmallTop);
		DrawPoint llCircleSmallBottom = (DrawPoint) view.findViewById(R.id.llCircleSmallBottom);
		ImageView ivExchange = (ImageView) view.findViewById(R.id.ivExchange);

		// The grey circles are set up again on every call because views are recycled.
		llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
		llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
		llCircleSmallTop.setColor(Color.parseColor("#dadada"));
		llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

		tvLineTitle.setVisibility(View.GONE);
		tvLineNumber.setVisibility(View.GONE);
		tvPublicPathLineTitle.setVisibility(View.VISIBLE);

		try {

			// 轉乘
			if (route.get(position).get(0).length() == 0) {
				tvTitle.setVisibility(View.GONE);
				tvSubTitle.setVisibility(View.GONE);
				tvExchange.setVisibility(View.VISIBLE);
				tvExchange.setText(activity.getString(R.string.m0153));
				llCircleSmallTop.setVisibility(View.VISIBLE);
				llCircleSmallBottom.setVisibility(View.VISIBLE);
				ivExchange.setVisibility(View.VISIBLE);

				ivCircle.setVisibility(View.GONE);
				llUpLine.setVisibility(View.GONE);
				ivDownLine.setVisibility(View.GONE);

				llCircleStartEnd.setVisibility(View.GONE);
				return view;
			} else {
				tvTitle.setVisibility(View.VISIBLE);
				tvSubTitle.setVisibility(View.VISIBLE);
				tvExchange.setVisibility(View.GONE);
				ivExchange.setVisibility(View.INVISIBLE);
				ivCircle.setVisibility(View.VISIBLE);

				llCircleStartEnd.setVisibility(View.GONE);
			}

			// 起點
			if (position == 0 || route.get(position - 1).get(0).length() == 0) {
				if (position == 0) {
					tvCircleStartEnd.setText(res.getString(R.string.m0151));
					llCircleStartEnd.setVisibility(View.VISIBLE);
					llUpLine.setVisibility(View.GONE);
					ivDownLine.setVisibility(View.VISIBLE);
					llCircleSmallTop.setVisibility(View.INVISIBLE);
					llCircleSmallBottom.setVisibility(View.INVISIBLE);
				} else {
					llUpLine.setVisibility(View.GONE);
					ivDownLine.setVisibility(View.VISIBLE);
					llCircleSmallTop.setVisibility(View.VISIBLE);
					llCircleSmallBottom.setVisibility(View.INVISIBLE);
				}
				// 終點
			} else if (position == route.size() - 1 || route.get(position + 1).get(0).length() == 0) {
				if (position == route.size() - 1) {
					tvCircleStartEnd.setText(res.getString(R.string.m0152));
					llCircleStartEnd.setVisibility(View.VISIBLE);
					llUpLine.setVisibility(View.VISIBLE);
					ivDownLine.setVisibility(View.GONE);
					llCircleSmallTop.setVisibility(View.INVISIBLE);
					llCircleSmallBottom.setVisibility(View.INVISIBLE);
				} else {
					llCircleSmallTop.setVisibility(View.INVISIBLE);
					llCircleSmallBottom.setVisibility(View.VISIBLE);
					llUpLine.setVisibility(View.VISIBLE);
					ivDownLine.setVisibility(View.GONE);
				}
			} else {
				llUpLine.setVisibility(View.VISIBLE);
				ivDownLine.setVisibility(View.VISIBLE);
				llCircleSmallTop.setVisibility(View.INVISIBLE);
				llCircleSmallBottom.setVisibility(View.INVISIBLE);
			}

			tvTitle.setText(route.get(position).get(0));
			tvPublicPathLineTitle.setText(route.get(position).get(3));

			if (route.get(position).get(1).length() > 0) {
				tvSubTitle.setText(route.get(position).get(1));
			} else {
				tvSubTitle.setText("");
			}

			// Column 2 is hex without the '#', so "FF8800" becomes "#FF8800"; an unparsable value
			// throws IllegalArgumentException, which the catch below absorbs.
			llUpLine.setColor(Color.parseColor("#" + route.get(position).get(2)));
			llUpLine.setType(TYPE_ROUTE_METRO);
			ivDownLine.setColor(Color.parseColor("#" + route.get(position).get(2)));
			ivDownLine.setType(TYPE_ROUTE_METRO);
			// The circle is tinted with the same line colour as both connectors.
			ivCircle.setColorFilter(Color.parseColor("#" + route.get(position).get(2)));
		} catch (Exception e) {
		}

		return view;

	}
}
