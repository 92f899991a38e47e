package net.torbeza.tour.activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.utility.VertexQueue;
import net.torbeza.tour.widget.CaptionMarker;
import net.torbeza.tour.widget.DrawPoint;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Map screen that builds the public-transport route details for bus and metro results and places
 * caption markers on the map.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
	public Application application = null;
	/**
	 * Set to true whenever a walking leg is opened from the route detail.
	 */
	public boolean cancelFlag = false;

	private ListView lvPublicPath = null;
	private DataTable pois = null;
	/**
	 * POI location records, 16 bytes each, with latitude and longitude as little-endian floats in
	 * the first 8 bytes.
	 */
	private byte[] poiLocs = null;
	private byte[] busStations = null;
	/**
	 * Metro vertex records, 4 bytes each: a short station index, a skipped byte and a byte line
	 * index.
	 */
	private byte[] metroVertexes = null;
	private DataTable metroLines = null;
	/**
	 * Bus line records, 24 bytes each, laid out as read in viewPublicPathDetail.
	 */
	private byte[] busLines = null;
	private DisplayMetrics dm = null;

	private List<Layer> captionLayer = null;
	private String captionText = "";
	private Point captionPoint = null;
	private int captionTextHeight = 0;

	private String startTitle = "";
	private String endTitle = "";

	private DataTable publicPath = null;
	private DataTable publicPathStarts = null;
	private DataTable publicPathEnds = null;
	private Map<Integer, VertexQueue> publicPathResultAll = null;
	private Map<Integer, VertexQueue> publicPathResultAllT = null;
	private DataTable publicPathBusStarts = null;
	private DataTable publicPathBusEnds = null;
	private DataTable publicPathBusResultAll = null;
	private LinearLayout llPublicPathDetail = null;
	private LinearLayout llPublicPathRoute = null;

	private String busStationTitle = "";
	private int busStartPoiIndex = -1;
	private int busEndPoiIndex = -1;
	private String busStartPoiId = "";
	private String busEndPoiId = "";
	private String busStartTitle = "";
	private String busEndTitle = "";
	/**
	 * These coordinates keep their previous values when a stop has no usable location index.
	 */
	private float busStartLat = 0f;
	private float busStartLon = 0f;
	private float busEndLat = 0f;
	private float busEndLon = 0f;
	private int busDuration = 0;
	private int busLineMapIndex = -1;
	private int busLineIndex = -1;

	private String metroStartPoiId = "";
	private String metroEndPoiId = "";
	private String metroStartTitle = "";
	private String metroEndTitle = "";
	private float metroStartLat = 0f;
	private float metroStartLon = 0f;
	private float metroEndLat = 0f;
	private float metroEndLon = 0f;

	private Resources res = null;

	/**
	 * Builds the detail panel for row position of publicPath. It fills the summary cards in llPath
	 * and the step list in llPublicPathRoute, shows the detail panel, hides the list and logs the
	 * chosen path. pathType 3 reads publicPathBusResultAll; every other type reads a VertexQueue.
	 */
	public void viewPublicPathDetail(final int position) {
		TextView tvTitlePrefix = null;
		TextView tvTotalTime = null;
		TextView tvTransferCount = null;
		TextView tvWalkingTime = null;
		TextView tvRoutePath = null;
		LinearLayout llRoutePath = null;
		LinearLayout llPath = null;

		TextView tvTotalTimeTitle = null;
		TextView tvWalkingTimeTitle = null;
		TextView tvTransferCountTitle = null;

		tvTitlePrefix = (TextView) llPublicPathDetail.findViewById(R.id.tvTitlePrefix);
		tvTotalTime = (TextView) llPublicPathDetail.findViewById(R.id.tvTotalTime);
		tvTransferCount = (TextView) llPublicPathDetail.findViewById(R.id.tvTransferCount);
		tvWalkingTime = (TextView) llPublicPathDetail.findViewById(R.id.tvWalkingTime);
		tvRoutePath = (TextView) llPublicPathDetail.findViewById(R.id.tvRoutePath);
		llRoutePath = (LinearLayout) llPublicPathDetail.findViewById(R.id.llRoutePath);
		llPath = (LinearLayout) llPublicPathDetail.findViewById(R.id.llPath);

		tvTotalTimeTitle = (TextView) llPublicPathDetail.findViewById(R.id.tvTotalTimeTitle);
		tvWalkingTimeTitle = (TextView) llPublicPathDetail.findViewById(R.id.tvWalkingTimeTitle);
		tvTransferCountTitle = (TextView) llPublicPathDetail.findViewById(R.id.tvTransferCountTitle);

		tvTotalTimeTitle.setText(res.getString(R.string.m0175));
		tvWalkingTimeTitle.setText(res.getString(R.string.m0176));
		tvTransferCountTitle.setText(res.getString(R.string.m0177));

		// The panel is reused between calls, so the old summary rows are cleared before
		// rebuilding.
		llPath.removeAllViews();

		// row columns: result index, path type, result type
		final int resultIndex = Integer.parseInt(publicPath.get(position).get(0));
		final int pathType = Integer.parseInt(publicPath.get(position).get(1));
		final int resultType = Integer.parseInt(publicPath.get(position).get(2));

		llRoutePath.setVisibility(View.VISIBLE);
		tvRoutePath.setText(res.getString(R.string.m0188));

		if (pathType == 0) {
			tvTitlePrefix.setText(res.getString(R.string.m0200) + " " + res.getString(R.string.m0182));
		} else if (pathType == 1) {
			tvTitlePrefix.setText(res.getString(R.string.m0200) + " " + res.getString(R.string.m0183));
		} else if (pathType == 2) {
			tvTitlePrefix.setText(res.getString(R.string.m0200) + " " + res.getString(R.string.m0184));
		} else if (pathType == 6) {
			tvTitlePrefix.setText(res.getString(R.string.m0200) + " " + res.getString(R.string.m0204));
		} else {
			tvTitlePrefix.setText(res.getString(R.string.m0187));
			tvRoutePath.setText(res.getString(R.string.m0190));
			llRoutePath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewBusPublicPath();
				}
			});
		}

		// The log is pathType followed by comma-separated poi ids. For bus it adds the start and
		// end stops. For metro it adds the boarding station, then each transfer station in travel
		// order, then the alighting station.
		StringBuilder log = new StringBuilder(String.valueOf(pathType));

		if (pathType == 3) {
			// publicPathBusResultAll columns: 0 is a row in publicPathBusStarts, 1 is a row in
			// publicPathBusEnds, 2 is ride minutes and 3 is the bus line record index.
			final int busLineId = Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(3));
			ByteBuffer databb;
			int bId;
			short num;
			int suffix;
			short mapIndex;
			short startStation;
			short endStation;
			short direction;

			// Each bus line record is 24 bytes, read little-endian: int id, short number, signed
			// byte suffix, one skipped byte, short map index, short start station, short end
			// station, two skipped shorts, two skipped bytes, short direction; the last 2 bytes
			// are not read. For example, busLineId 5 starts at byte 120.
			databb = ByteBuffer.wrap(busLines, busLineId * 24, 24);
			bId = databb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			num = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			// get() returns a signed byte, so stored suffix values above 127 come back negative
			// and fail the suffix > 0 test below, which leaves the title with no route suffix.
			suffix = databb.order(ByteOrder.LITTLE_ENDIAN).get();
			databb.order(ByteOrder.LITTLE_ENDIAN).get();
			mapIndex = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			startStation = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			endStation = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			databb.order(ByteOrder.LITTLE_ENDIAN).get();
			databb.order(ByteOrder.LITTLE_ENDIAN).get();
			direction = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();

			if (direction == 1) {
				tvTitlePrefix.setText(res.getString(R.string.m0187));
			} else {
				tvTitlePrefix.setText(res.getString(R.string.m0205));
			}

			databb = ByteBuffer.wrap(busStations, startStation * 20, 20);
			databb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			databb.order(ByteOrder.LITTLE_ENDIAN).getInt();

			databb = ByteBuffer.wrap(busStations, endStation * 20, 20);
			databb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			databb.order(ByteOrder.LITTLE_ENDIAN).getInt();

			String sTitle = "";

			// Ids above 500000000 take their title from a string resource named from num, e.g. num
			// 42 looks up "m0042". If that name does not exist, getIdentifier returns 0 and
			// getString throws Resources.NotFoundException.
			if (bId > 500000000) {
				final String packageName = getPackageName();
				final int stationResId = getResources().getIdentifier(String.format("m%04d", num), "string", packageName);
				sTitle = res.getString(stationResId);
			} else {
				String route = "";
				// The title is num padded to two digits plus an optional suffix. With direction 1
				// the suffix becomes a capital letter (1 + 64 = 'A'), so num 7 with suffix 2 gives
				// "07B". Any other direction gives "-" and the number, so the same line shows
				// "07-2".
				if (suffix > 0) {
					if (direction == 1) {
						suffix += 64;
						route = String.valueOf((char) suffix);
					} else {
						route = "-" + suffix;
					}
				}
				sTitle = String.format("%02d", num) + route;
			}

			busStationTitle = sTitle;

			// Unit 1 is TypedValue.COMPLEX_UNIT_DIP. At density 2.0, dp4 is 8 px and the 46 dp
			// side padding is 92 px, so a 1080 px wide screen gives maxWidth 988.
			final int dp2 = (int) TypedValue.applyDimension(1, 2, dm);
			final int dp4 = (int) TypedValue.applyDimension(1, 4, dm);
			final int paddingLeftRight = (int) TypedValue.applyDimension(1, 23 * 2, dm);
			final int maxWidth = dm.widthPixels - paddingLeftRight;
			int totalWidth = 0;
			int divWidth = 0;
			int lineCount = 1;

			LinearLayout containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
			LinearLayout card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col_num, null, false);

			final TextView btnText = (TextView) card.findViewById(R.id.tvCol);
			btnText.setText(sTitle);
			btnText.measure(0, 0);
			divWidth = btnText.getMeasuredWidth();
			totalWidth += divWidth;
			totalWidth += dp4;

			// The summary is a manual flow layout. totalWidth tracks the current row in pixels
			// plus dp4 per item. When an item does not fit, the row is flushed to llPath and the
			// item starts a new row with totalWidth reset to its own width plus dp4. With the <
			// test, an item landing exactly on maxWidth also wraps.
			if (totalWidth < maxWidth) {
				containRow.addView(card);
			} else {
				totalWidth = divWidth + dp4;
				lineCount = 2;
				llPath.addView(containRow);
				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
				containRow.addView(card);
			}

			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) card.getLayoutParams();
			param.setMargins(0, 0, dp2, 0);
			card.setLayoutParams(param);

			GradientDrawable drawable = (GradientDrawable) card.getBackground();
			drawable.setColor(res.getColor(R.color.MainColor));

			btnText.setTextColor(Color.parseColor("#ffffff"));

			// Bus start and end rows hold a pois index in column 0 and a walking distance in
			// column 1. pois rows hold the id in column 0, the title in column 1 and the location
			// index in column 5.
			final int startPublicPathIndex = Integer.parseInt(publicPathBusStarts.get(Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(0))).get(0));
			final int endPublicPathIndex = Integer.parseInt(publicPathBusEnds.get(Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(1))).get(0));

			final String startPoiTitle = Utils.fullTitle(pois.get(startPublicPathIndex).get(1));
			final String endPoiTitle = Utils.fullTitle(pois.get(endPublicPathIndex).get(1));

			// These fields are kept so the bus route view and the walking route loaders can use
			// the selected stops after this method returns.
			busStartPoiIndex = startPublicPathIndex;
			busEndPoiIndex = endPublicPathIndex;
			busStartPoiId = pois.get(startPublicPathIndex).get(0);
			busEndPoiId = pois.get(endPublicPathIndex).get(0);
			busStartTitle = startPoiTitle;
			busEndTitle = endPoiTitle;

			log.append(",");
			log.append(busStartPoiId);
			log.append(",");
			log.append(busEndPoiId);

			int startLocationIndex = -1;
			int endLocationIndex = -1;
			try {
				startLocationIndex = Integer.parseInt(pois.get(startPublicPathIndex).get(5));
				endLocationIndex = Integer.parseInt(pois.get(endPublicPathIndex).get(5));
			} catch (Exception e) {
			}

			// A location index that is 0 or fails to parse leaves busStartLat/busStartLon with the
			// values from an earlier call. Location records are 16 bytes apart, and only the first
			// 8 are read, as two little-endian floats. Index 3, for example, reads bytes 48 to 55.
			if (startLocationIndex > 0) {
				databb = ByteBuffer.wrap(poiLocs, startLocationIndex * 16, 8);
				busStartLat = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				busStartLon = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			}

			if (endLocationIndex > 0) {
				databb = ByteBuffer.wrap(poiLocs, endLocationIndex * 16, 8);
				busEndLat = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				busEndLon = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			}

			final double startDistance = Double.parseDouble(publicPathBusStarts.get(Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(0))).get(1));
			final double endDistance = Double.parseDouble(publicPathBusEnds.get(Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(1))).get(1));
			double startDuration = publicDuration(startDistance, 0);
			double endDuration = publicDuration(endDistance, 0);

			// A zero walking duration is raised to 1 so each walking leg counts, and is displayed,
			// as at least one minute.
			if (startDuration == 0) {
				startDuration = 1;
			}
			if (endDuration == 0) {
				endDuration = 1;
			}

			// Total bus minutes are the ceiling of both walking legs plus the ride minutes from
			// column 2. For example, walks of 2.3 and 0 (raised to 1) with a 20-minute ride give 3
			// + 1 + 20 = 24, of which 4 are walking.
			int time = ((int) Math.ceil(startDuration)) + ((int) Math.ceil(endDuration)) + Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(2));
			final int trueTime = time % 60;
			final int trueHour = time / 60;
			final int walkTime = ((int) Math.ceil(startDuration)) + ((int) Math.ceil(endDuration));
			// A bus result is a single ride, so the transfer count shown is always 0.
			int count = 0;

			tvTotalTime.setText(String.format(res.getString(R.string.m0180), String.valueOf(time)));
			tvWalkingTime.setText(String.format(res.getString(R.string.m0180), String.valueOf(walkTime)));
			tvTransferCount.setText(String.format(res.getString(R.string.m0181), String.valueOf(count)));

			// busDuration, busLineMapIndex and busLineIndex record the chosen line for the bus
			// route view opened from llRoutePath.
			busDuration = Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(2));
			busLineMapIndex = mapIndex;
			busLineIndex = busLineId;

			final LinearLayout startCard = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);

			TextView stationTitleTextView = (TextView) startCard.findViewById(R.id.tvCol);
			stationTitleTextView.setText(startPoiTitle);
			stationTitleTextView.measure(0, 0);

			divWidth = stationTitleTextView.getMeasuredWidth();
			totalWidth += divWidth;
			totalWidth += dp4;

			// A title that overflows the row is split in proportion to the part that still fits.
			// Example: maxWidth 988, totalWidth 1088, title width 400 and length 9 give percent
			// 0.75, so the first (8 * 0.75) = 6 characters end this row and substring(6) starts a
			// new one.
			if (totalWidth > maxWidth) {
				float percent = 1 - ((float) (totalWidth - maxWidth) / (float) stationTitleTextView.getMeasuredWidth());
				int minCount = (int) ((startPoiTitle.length() - 1) * percent);

				stationTitleTextView.setText(startPoiTitle.substring(0, minCount));

				containRow.addView(startCard);
				llPath.addView(containRow);
				lineCount++;

				card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
				final TextView stationTitleTextViewOther = (TextView) card.findViewById(R.id.tvCol);

				stationTitleTextViewOther.setText(startPoiTitle.substring(minCount));
				stationTitleTextViewOther.measure(0, 0);

				divWidth = stationTitleTextViewOther.getMeasuredWidth();
				totalWidth = divWidth + dp4;

				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
				containRow.addView(card);
			} else {
				containRow.addView(startCard);
			}

			param = (LinearLayout.LayoutParams) startCard.getLayoutParams();
			param.setMargins(0, 0, dp2, 0);
			startCard.setLayoutParams(param);

			card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
			final TextView arrow = (TextView) card.findViewById(R.id.tvCol);
			arrow.setText(" \u2192 ");
			arrow.measure(0, 0);
			divWidth = arrow.getMeasuredWidth();
			totalWidth += divWidth;
			totalWidth += dp4;

			if (totalWidth < maxWidth) {
				containRow.addView(card);
			} else {
				totalWidth = divWidth + dp4;
				lineCount++;
				llPath.addView(containRow);
				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);

				containRow.addView(card);
			}

			param = (LinearLayout.LayoutParams) card.getLayoutParams();
			param.setMargins(0, 0, dp2, 0);
			card.setLayoutParams(param);

			final LinearLayout endCard = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
			final TextView tvStopTitle = (TextView) endCard.findViewById(R.id.tvCol);
			tvStopTitle.setText(endPoiTitle);
			tvStopTitle.measure(0, 0);
			divWidth = tvStopTitle.getMeasuredWidth();
			totalWidth += divWidth;
			totalWidth += dp4;

			if (totalWidth > maxWidth) {
				final float percent = 1 - ((float) (totalWidth - maxWidth) / (float) tvStopTitle.getMeasuredWidth());
				final int minCount = (int) ((endPoiTitle.length() - 1) * percent);

				tvStopTitle.setText(endPoiTitle.substring(0, minCount));

				containRow.addView(endCard);
				llPath.addView(containRow);
				lineCount++;

				card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
				final TextView tvStopTitleOther = (TextView) card.findViewById(R.id.tvCol);

				tvStopTitleOther.setText(endPoiTitle.substring(minCount));
				tvStopTitleOther.measure(0, 0);

				divWidth = tvStopTitleOther.getMeasuredWidth();
				totalWidth = divWidth + dp4;

				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
				containRow.addView(card);
			} else {
				containRow.addView(endCard);
			}

			// margins are applied to the start title column again here
			param = (LinearLayout.LayoutParams) startCard.getLayoutParams();
			param.setMargins(0, 0, dp2, 0);
			startCard.setLayoutParams(param);

			llPath.addView(containRow);
			// When everything fit on one row, an empty row is appended, so llPath always ends up
			// with at least two rows.
			if (lineCount == 1) {
				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
				llPath.addView(containRow);
			}

			// The step list is rebuilt from scratch on each call. Its rows are start, walk, board
			// stop, alight stop, walk and end.
			llPublicPathRoute.removeAllViews();

			LinearLayout metro = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);
			TextView tvCircleStartEnd = null;
			LinearLayout llCircleStartEnd = null;
			DrawPoint llUpLine = null;
			DrawPoint llDownLine = null;
			TextView tvExchange = null;
			TextView tvTitle = null;
			TextView tvSubTitle = null;
			DrawPoint llCircleSmallTop = null;
			DrawPoint llCircleSmallBottom = null;

			tvCircleStartEnd = (TextView) metro.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) metro.findViewById(R.id.llCircleStartEnd);
			llUpLine = (DrawPoint) metro.findViewById(R.id.llUpLine);
			llDownLine = (DrawPoint) metro.findViewById(R.id.llDownLine);
			tvExchange = (TextView) metro.findViewById(R.id.tvExchange);
			tvTitle = (TextView) metro.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) metro.findViewById(R.id.tvSubTitle);
			llCircleSmallTop = (DrawPoint) metro.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) metro.findViewById(R.id.llCircleSmallBottom);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);

			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(startTitle);
			tvCircleStartEnd.setText(res.getString(R.string.m0151));
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.VISIBLE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llDownLine.setColor(Color.parseColor("#dadada"));
			llDownLine.setType(1001);

			llPublicPathRoute.addView(metro);

			LinearLayout startStep = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			TextView tvWalkingPath = null;
			LinearLayout llWalkingPath = null;
			ImageView llCircle = null;
			TextView tvLineTitle = null;
			TextView tvLineNumber = null;
			ImageView ivExchange = null;

			tvCircleStartEnd = (TextView) startStep.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) startStep.findViewById(R.id.llCircleStartEnd);
			llDownLine = (DrawPoint) startStep.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) startStep.findViewById(R.id.llUpLine);
			tvExchange = (TextView) startStep.findViewById(R.id.tvExchange);
			tvTitle = (TextView) startStep.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) startStep.findViewById(R.id.tvSubTitle);
			tvLineTitle = (TextView) startStep.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) startStep.findViewById(R.id.tvLineNumber);
			llCircleSmallTop = (DrawPoint) startStep.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) startStep.findViewById(R.id.llCircleSmallBottom);
			llCircle = (ImageView) startStep.findViewById(R.id.llCircle);
			ivExchange = (ImageView) startStep.findViewById(R.id.ivExchange);
			llWalkingPath = (LinearLayout) startStep.findViewById(R.id.llWalkingPath);
			tvWalkingPath = (TextView) startStep.findViewById(R.id.tvWalkingPath);

			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(1001);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(1001);

			llWalkingPath.setVisibility(View.VISIBLE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(String.format(res.getString(R.string.m0186), String.valueOf(((int) Math.ceil(startDuration)))));

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.VISIBLE);

			llCircle.setVisibility(View.GONE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			// Bus walking legs request mode 1 with leg 0 for the start side. cancelFlag is set
			// after the request is issued and before the view changes.
			llWalkingPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPublicWalkingRouteFromWeb(1, 0);
					cancelFlag = true;
					changeViewToOnSearchPathClicked();
				}
			});

			llPublicPathRoute.addView(startStep);

			LinearLayout busWithDistance = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvExchange = (TextView) busWithDistance.findViewById(R.id.tvExchange);
			tvTitle = (TextView) busWithDistance.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) busWithDistance.findViewById(R.id.tvSubTitle);
			tvLineTitle = (TextView) busWithDistance.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) busWithDistance.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) busWithDistance.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) busWithDistance.findViewById(R.id.llUpLine);
			llCircleStartEnd = (LinearLayout) busWithDistance.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) busWithDistance.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) busWithDistance.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) busWithDistance.findViewById(R.id.llCircleSmallBottom);
			llCircle = (ImageView) busWithDistance.findViewById(R.id.llCircle);
			ivExchange = (ImageView) busWithDistance.findViewById(R.id.ivExchange);
			ImageView ivBusTap = (ImageView) busWithDistance.findViewById(R.id.ivBusTap);

			llDownLine.setType(1002);
			llUpLine.setType(1002);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(1001);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(1001);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(startPoiTitle);

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.GONE);

			ivBusTap.setVisibility(View.VISIBLE);

			llCircle.setVisibility(View.GONE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			llPublicPathRoute.addView(busWithDistance);

			LinearLayout busEndStop = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvExchange = (TextView) busEndStop.findViewById(R.id.tvExchange);
			tvTitle = (TextView) busEndStop.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) busEndStop.findViewById(R.id.tvSubTitle);
			tvLineTitle = (TextView) busEndStop.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) busEndStop.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) busEndStop.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) busEndStop.findViewById(R.id.llUpLine);
			llCircleStartEnd = (LinearLayout) busEndStop.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) busEndStop.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) busEndStop.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) busEndStop.findViewById(R.id.llCircleSmallBottom);
			llCircle = (ImageView) busEndStop.findViewById(R.id.llCircle);
			ivExchange = (ImageView) busEndStop.findViewById(R.id.ivExchange);
			ivBusTap = (ImageView) busEndStop.findViewById(R.id.ivBusTap);

			llUpLine.setType(1002);
			llDownLine.setType(1002);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(1001);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(1001);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(endPoiTitle);

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.GONE);

			ivBusTap.setVisibility(View.VISIBLE);

			llCircle.setVisibility(View.GONE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			llPublicPathRoute.addView(busEndStop);

			LinearLayout busToGoalWalking = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvExchange = (TextView) busToGoalWalking.findViewById(R.id.tvExchange);
			tvTitle = (TextView) busToGoalWalking.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) busToGoalWalking.findViewById(R.id.tvSubTitle);
			tvLineTitle = (TextView) busToGoalWalking.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) busToGoalWalking.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) busToGoalWalking.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) busToGoalWalking.findViewById(R.id.llUpLine);
			llCircleStartEnd = (LinearLayout) busToGoalWalking.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) busToGoalWalking.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) busToGoalWalking.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) busToGoalWalking.findViewById(R.id.llCircleSmallBottom);
			llCircle = (ImageView) busToGoalWalking.findViewById(R.id.llCircle);
			ivExchange = (ImageView) busToGoalWalking.findViewById(R.id.ivExchange);
			llWalkingPath = (LinearLayout) busToGoalWalking.findViewById(R.id.llWalkingPath);
			tvWalkingPath = (TextView) busToGoalWalking.findViewById(R.id.tvWalkingPath);

			llDownLine.setType(1002);
			llUpLine.setType(1002);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(1001);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(1001);

			llWalkingPath.setVisibility(View.VISIBLE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(String.format(res.getString(R.string.m0186), String.valueOf(((int) Math.ceil(endDuration)))));

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.VISIBLE);

			llCircle.setVisibility(View.GONE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			// The end-side bus walk requests mode 1 with leg 1.
			llWalkingPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPublicWalkingRouteFromWeb(1, 1);
					cancelFlag = true;
					changeViewToOnSearchPathClicked();
				}
			});

			llPublicPathRoute.addView(busToGoalWalking);

			LinearLayout endStep = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) endStep.findViewById(R.id.tvTitle);
			tvCircleStartEnd = (TextView) endStep.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) endStep.findViewById(R.id.llCircleStartEnd);
			llUpLine = (DrawPoint) endStep.findViewById(R.id.llUpLine);
			llDownLine = (DrawPoint) endStep.findViewById(R.id.llDownLine);
			llCircleSmallTop = (DrawPoint) endStep.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) endStep.findViewById(R.id.llCircleSmallBottom);
			tvSubTitle = (TextView) endStep.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) endStep.findViewById(R.id.tvExchange);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(endTitle);
			tvCircleStartEnd.setText(res.getString(R.string.m0152));
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llUpLine.setVisibility(View.VISIBLE);
			llDownLine.setVisibility(View.GONE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llUpLine.setColor(Color.parseColor("#dadada"));
			llUpLine.setType(1001);

			llPublicPathRoute.addView(endStep);
		} else {
			// resultType 0 reads publicPathResultAll and any other value reads
			// publicPathResultAllT. A missing key leaves tempQueue null. The summary, times and
			// route click are then skipped, but the step list below is still built.
			VertexQueue tempQueue = null;

			if (resultType == 0) {
				if (publicPathResultAll.containsKey(resultIndex)) {
					tempQueue = publicPathResultAll.get(resultIndex);
				}
			} else {
				if (publicPathResultAllT.containsKey(resultIndex)) {
					tempQueue = publicPathResultAllT.get(resultIndex);
				}
			}

			// For metro results, resultIndex packs the start and end choice as start * 3 + end, so
			// each start has three end slots. For example, 7 decodes to start row 2 and end row 1
			// of publicPathStarts and publicPathEnds.
			final int trueStart = resultIndex / 3;
			final int trueEnd = resultIndex % 3;

			double startDistance = 0;
			double endDistance = 0;

			double startDuration = 0;
			double endDuration = 0;
			String line = "";
			String lineColor = "";
			int count = 0;
			String startStationTitle = "";
			String endStationTitle = "";

			DataTable transfer = new DataTable();

			if (tempQueue != null) {
				llRoutePath.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewMetroPublicPath(resultType, resultIndex);
					}
				});

				// Metro start and end rows hold the walking distance in column 1, a cable flag in
				// column 2 and the cable-side distance in column 3.
				startDistance = Double.parseDouble(publicPathStarts.get(trueStart).get(1));
				endDistance = Double.parseDouble(publicPathEnds.get(trueEnd).get(1));

				startDuration = publicDuration(startDistance, 0);
				endDuration = publicDuration(endDistance, 0);

				if (startDuration == 0) {
					startDuration = 1;
				}
				if (endDuration == 0) {
					endDuration = 1;
				}

				if (pathType == 6) {
					int isStartCable = Integer.parseInt(publicPathStarts.get(trueStart).get(2));
					int isEndCable = Integer.parseInt(publicPathEnds.get(trueEnd).get(2));

					// On path type 6 the cable side replaces its walking duration with one
					// computed from column 3. Because of the else-if, when both sides are flagged
					// only the start side is replaced.
					if (isStartCable == 1) {
						startDuration = publicDuration(Double.parseDouble(publicPathStarts.get(trueStart).get(3)), 0);
					} else if (isEndCable == 1) {
						endDuration = publicDuration(Double.parseDouble(publicPathEnds.get(trueEnd).get(3)), 0);
					}
				}

				int time = (int) (Math.ceil(startDuration)) + (int) Math.ceil(endDuration);
				count = 0;

				// Path type 6 adds a flat 15 minutes, the same "15" shown in the cable step rows
				// below.
				if (pathType == 6) {
					time = time + 15;
				}

				ByteBuffer databb;
				String stationTitle;
				int stationIndex;
				short station;
				byte stationLine;

				final int dp2 = (int) TypedValue.applyDimension(1, 2, dm);
				final int dp4 = (int) TypedValue.applyDimension(1, 4, dm);
				final int paddingLeftRight = (int) TypedValue.applyDimension(1, 23 * 2, dm);
				final int maxWidth = dm.widthPixels - paddingLeftRight;
				int totalWidth = 0;
				int divWidth = 0;
				int lineCount = 1;

				LinearLayout containRow = null;
				LinearLayout card = null;

				final int indicesSize = tempQueue.size();
				// The queue is walked from its last entry down to 0. Entry size-1 is therefore the
				// boarding station and entry 0 is the alighting station. With a single entry only
				// the first branch runs, so endStationTitle and lineColor stay "" and the queue
				// distance is never added to time.
				for (int i = indicesSize - 1; i >= 0; i--) {
					stationIndex = tempQueue.get(i).getIndex();
					// Each metro vertex record is 4 bytes: a little-endian short station index
					// into pois, one skipped byte, and a byte line index into metroLines. For
					// example, vertex 10 starts at byte 40.
					databb = ByteBuffer.wrap(metroVertexes, stationIndex * 4, 8);
					station = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
					databb.order(ByteOrder.LITTLE_ENDIAN).get();
					stationLine = databb.order(ByteOrder.LITTLE_ENDIAN).get();
					stationTitle = Utils.fullTitle(pois.get(station).get(1));
					if (i == indicesSize - 1) {
						log.append(",");
						log.append(pois.get(station).get(0));
						// metroLines rows hold a short label in column 0 and a hex color without
						// '#' in column 1. The boarding line's color draws the first stroke of the
						// step list.
						line = metroLines.get(stationLine).get(1);
						metroStartTitle = stationTitle;
						// The boarding and alighting station ids, titles and coordinates are
						// stored in fields for later use by the metro route view and the walking
						// loaders.
						metroStartPoiId = pois.get(station).get(0);

						int locationId = -1;
						try {
							locationId = Integer.parseInt(pois.get(station).get(5));
						} catch (Exception e) {
						}

						if (locationId > 0) {
							databb = ByteBuffer.wrap(poiLocs, locationId * 16, 8);
							metroStartLat = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
							metroStartLon = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						}

						containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);

						card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col_num, null, false);

						final TextView btnText = (TextView) card.findViewById(R.id.tvCol);
						btnText.setText(metroLines.get(stationLine).get(0));
						btnText.measure(0, 0);
						divWidth = btnText.getMeasuredWidth();
						totalWidth += divWidth;
						totalWidth += dp4;

						if (totalWidth < maxWidth) {
							containRow.addView(card);
						} else {
							totalWidth = divWidth + dp4;
							lineCount++;
							llPath.addView(containRow);
							containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
							containRow.addView(card);
						}

						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) card.getLayoutParams();
						param.setMargins(0, 0, dp2, 0);
						card.setLayoutParams(param);

						GradientDrawable drawable = (GradientDrawable) card.getBackground();
						drawable.setColor(Color.parseColor("#" + metroLines.get(stationLine).get(1)));

						btnText.setTextColor(Color.parseColor("#ffffff"));

						card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
						TextView stationTitleTextView = (TextView) card.findViewById(R.id.tvCol);
						stationTitleTextView.setText(stationTitle);
						stationTitleTextView.measure(0, 0);

						divWidth = stationTitleTextView.getMeasuredWidth();
						totalWidth += divWidth;
						totalWidth += dp4;

						if (totalWidth < maxWidth) {
							containRow.addView(card);
						} else {
							totalWidth = divWidth + dp4;
							lineCount++;
							llPath.addView(containRow);
							containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
							containRow.addView(card);
						}
						param = (LinearLayout.LayoutParams) card.getLayoutParams();
						param.setMargins(0, 0, dp2, 0);
						card.setLayoutParams(param);

						startStationTitle = stationTitle;
					} else if (i == 0) {
						log.append(",");
						log.append(pois.get(station).get(0));
						lineColor = metroLines.get(stationLine).get(1);

						metroEndTitle = stationTitle;
						metroEndPoiId = pois.get(station).get(0);
						int locationId = -1;
						try {
							locationId = Integer.parseInt(pois.get(station).get(5));
						} catch (Exception e) {
						}

						if (locationId > 0) {
							databb = ByteBuffer.wrap(poiLocs, locationId * 16, 8);
							metroEndLat = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
							metroEndLon = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						}

						// Only the entry at index 0 adds its getDistance() to the total time.
						// Walking minutes and any cable minutes were added before the loop.
						time += tempQueue.get(i).getDistance();

						final LinearLayout endCard = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
						TextView stationTitleTextView = (TextView) endCard.findViewById(R.id.tvCol);
						endStationTitle = stationTitle;
						// The arrow is prepended before measuring, so the split point below counts
						// the arrow's characters as part of the title.
						stationTitle = " \u2192 " + stationTitle;
						stationTitleTextView.setText(stationTitle);
						stationTitleTextView.measure(0, 0);

						divWidth = stationTitleTextView.getMeasuredWidth();

						totalWidth += divWidth;
						totalWidth += dp4;

						if (totalWidth > maxWidth) {
							float percent = 1 - ((float) (totalWidth - maxWidth) / (float) stationTitleTextView.getMeasuredWidth());
							int minCount = (int) ((stationTitle.length() - 1) * percent);
							stationTitleTextView.setText(stationTitle.substring(0, minCount));

							containRow.addView(endCard);
							llPath.addView(containRow);
							lineCount++;
							card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);

							TextView stationTitleTextViewOther = (TextView) card.findViewById(R.id.tvCol);
							stationTitleTextViewOther.setText(stationTitle.substring(minCount));
							stationTitleTextViewOther.measure(0, 0);

							divWidth = stationTitleTextViewOther.getMeasuredWidth();
							totalWidth = divWidth + dp4;

							containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
							containRow.addView(card);
						} else {
							containRow.addView(endCard);
						}

						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) endCard.getLayoutParams();
						param.setMargins(0, 0, dp2, 0);
						endCard.setLayoutParams(param);
					}

					if (i > 0) {
						final int nextIndex = tempQueue.get(i - 1).getIndex();
						databb = ByteBuffer.wrap(metroVertexes, nextIndex * 4, 4);
						final short nextStation = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
						databb.order(ByteOrder.LITTLE_ENDIAN).get();
						final byte stationLine1 = databb.order(ByteOrder.LITTLE_ENDIAN).get();
						// same station on two consecutive vertexes means a transfer
						if (station == nextStation) {
							log.append(",");
							log.append(pois.get(station).get(0));
							count++;
							DataRow r = new DataRow();
							r.add(stationTitle);
							r.add(String.valueOf(metroLines.get(stationLine).get(1)));
							r.add(String.valueOf(metroLines.get(stationLine1).get(1)));
							transfer.add(r);

							card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);

							final TextView btnText = (TextView) card.findViewById(R.id.tvCol);
							btnText.setText(" \u2192 ");
							btnText.measure(0, 0);
							divWidth = btnText.getMeasuredWidth();
							totalWidth += divWidth;
							totalWidth += dp4;

							if (totalWidth < maxWidth) {
								containRow.addView(card);
							} else {
								totalWidth = divWidth + dp4;
								lineCount++;
								llPath.addView(containRow);
								containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);

								containRow.addView(card);
							}

							LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) card.getLayoutParams();
							param.setMargins(0, 0, dp2, 0);
							card.setLayoutParams(param);

							card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col_num, null, false);

							final TextView btnText1 = (TextView) card.findViewById(R.id.tvCol);
							btnText1.setText(metroLines.get(stationLine1).get(0));
							btnText1.measure(0, 0);
							divWidth = btnText1.getMeasuredWidth();
							totalWidth += divWidth;
							totalWidth += dp4;

							// A line-number card that follows a transfer arrow wraps 2 * dp4
							// earlier than the other cards.
							if (totalWidth + (dp4 * 2) > maxWidth) {
								lineCount++;
								totalWidth = divWidth + dp4;
								llPath.addView(containRow);

								containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
								containRow.addView(card);
							} else {
								containRow.addView(card);
							}

							param = (LinearLayout.LayoutParams) card.getLayoutParams();
							param.setMargins(0, 0, dp2, 0);
							card.setLayoutParams(param);

							GradientDrawable drawable = (GradientDrawable) card.getBackground();
							drawable.setColor(Color.parseColor("#" + metroLines.get(stationLine1).get(1)));

							btnText1.setTextColor(Color.parseColor("#ffffff"));

							final LinearLayout titleCard = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
							TextView stationTitleTextView = (TextView) titleCard.findViewById(R.id.tvCol);
							stationTitleTextView.setText(stationTitle);
							stationTitleTextView.measure(0, 0);

							divWidth = stationTitleTextView.getMeasuredWidth();
							totalWidth += divWidth;
							totalWidth += dp4;

							if (totalWidth > maxWidth) {
								float percent = 1 - ((float) (totalWidth - maxWidth) / (float) stationTitleTextView.getMeasuredWidth());
								int minCount = (int) ((stationTitle.length() - 1) * percent);
								stationTitleTextView.setText(stationTitle.substring(0, minCount));

								containRow.addView(titleCard);
								llPath.addView(containRow);
								card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);

								lineCount++;
								TextView stationTitleTextViewOther = (TextView) card.findViewById(R.id.tvCol);
								stationTitleTextViewOther.setText(stationTitle.substring(minCount));
								stationTitleTextViewOther.measure(0, 0);

								divWidth = stationTitleTextViewOther.getMeasuredWidth();
								totalWidth = divWidth + dp4;

								containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
								containRow.addView(card);
							} else {
								containRow.addView(titleCard);
							}

							param = (LinearLayout.LayoutParams) titleCard.getLayoutParams();
							param.setMargins(0, 0, dp2, 0);
							titleCard.setLayoutParams(param);
						}
					}
				}

				llPath.addView(containRow);
				// As in the bus summary, a single-row result gets an extra empty row appended.
				if (lineCount == 1) {
					containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
					llPath.addView(containRow);
				}

				// For resultType 1 the total is reduced by 10 minutes per transfer. For example,
				// 42 minutes with 2 transfers shows 22.
				if (resultType == 1) {
					time = time - (count * 10);
				}
				final int trueTime = time % 60;
				final int trueHour = time / 60;

				final int walkTime = ((int) Math.ceil(startDuration)) + ((int) Math.ceil(endDuration));

				tvTotalTime.setText(String.format(res.getString(R.string.m0180), String.valueOf(time)));
				tvWalkingTime.setText(String.format(res.getString(R.string.m0180), String.valueOf(walkTime)));
				tvTransferCount.setText(String.format(res.getString(R.string.m0181), String.valueOf(count)));
			}

			// The metro step list is start, optional start cable, walk to station, boarding
			// station, then mid, transfer walk and departure rows per transfer, then alighting
			// station, walk, optional end cable and end.
			llPublicPathRoute.removeAllViews();

			LinearLayout metro = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);
			TextView tvCircleStartEnd = null;
			LinearLayout llCircleStartEnd = null;
			DrawPoint llUpLine = null;
			DrawPoint llDownLine = null;
			ImageView llCircle = null;
			TextView tvLineTitle = null;
			TextView tvLineNumber = null;
			TextView tvExchange = null;
			TextView tvTitle = null;
			TextView tvSubTitle = null;
			DrawPoint llCircleSmallTop = null;
			DrawPoint llCircleSmallBottom = null;
			ImageView ivExchange = null;
			TextView tvWalkingPath = null;
			LinearLayout llWalkingPath = null;

			tvCircleStartEnd = (TextView) metro.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) metro.findViewById(R.id.llCircleStartEnd);
			llUpLine = (DrawPoint) metro.findViewById(R.id.llUpLine);
			llDownLine = (DrawPoint) metro.findViewById(R.id.llDownLine);
			tvExchange = (TextView) metro.findViewById(R.id.tvExchange);
			tvTitle = (TextView) metro.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) metro.findViewById(R.id.tvSubTitle);
			llCircleSmallTop = (DrawPoint) metro.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) metro.findViewById(R.id.llCircleSmallBottom);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(startTitle);
			tvCircleStartEnd.setText(res.getString(R.string.m0151));
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.VISIBLE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llDownLine.setColor(Color.parseColor("#dadada"));
			llDownLine.setType(1001);
			llPublicPathRoute.addView(metro);

			// When the start side is a cable leg, a cable step with the fixed "15" is inserted and
			// its walking link is hidden.
			if (pathType == 6) {
				int isStartCable = Integer.parseInt(publicPathStarts.get(trueStart).get(2));
				if (isStartCable == 1) {
					LinearLayout startWalking = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

					tvCircleStartEnd = (TextView) startWalking.findViewById(R.id.tvCircleStartEnd);
					llCircleStartEnd = (LinearLayout) startWalking.findViewById(R.id.llCircleStartEnd);
					llDownLine = (DrawPoint) startWalking.findViewById(R.id.llDownLine);
					llUpLine = (DrawPoint) startWalking.findViewById(R.id.llUpLine);
					tvExchange = (TextView) startWalking.findViewById(R.id.tvExchange);
					tvTitle = (TextView) startWalking.findViewById(R.id.tvTitle);
					tvSubTitle = (TextView) startWalking.findViewById(R.id.tvSubTitle);
					tvLineTitle = (TextView) startWalking.findViewById(R.id.tvLineTitle);
					tvLineNumber = (TextView) startWalking.findViewById(R.id.tvLineNumber);
					llCircleSmallTop = (DrawPoint) startWalking.findViewById(R.id.llCircleSmallTop);
					llCircleSmallBottom = (DrawPoint) startWalking.findViewById(R.id.llCircleSmallBottom);
					llCircle = (ImageView) startWalking.findViewById(R.id.llCircle);
					ivExchange = (ImageView) startWalking.findViewById(R.id.ivExchange);
					llWalkingPath = (LinearLayout) startWalking.findViewById(R.id.llWalkingPath);
					tvWalkingPath = (TextView) startWalking.findViewById(R.id.tvWalkingPath);

					llDownLine.setType(1002);
					llUpLine.setType(1002);
					llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
					llCircleSmallBottom.setType(1001);
					llCircleSmallTop.setColor(Color.parseColor("#dadada"));
					llCircleSmallTop.setType(1001);

					llWalkingPath.setVisibility(View.VISIBLE);

					tvTitle.setVisibility(View.GONE);
					tvSubTitle.setVisibility(View.GONE);
					tvExchange.setVisibility(View.VISIBLE);
					tvExchange.setText(String.format(res.getString(R.string.m0206), "15"));
					llCircleSmallTop.setVisibility(View.VISIBLE);
					llCircleSmallBottom.setVisibility(View.VISIBLE);
					ivExchange.setVisibility(View.VISIBLE);
					llCircle.setVisibility(View.GONE);

					llUpLine.setVisibility(View.GONE);
					llDownLine.setVisibility(View.GONE);
					llCircleStartEnd.setVisibility(View.GONE);

					ivExchange.setBackgroundResource(R.drawable.icon_cable);

					llWalkingPath.setVisibility(View.GONE);

					llPublicPathRoute.addView(startWalking);
				}
			}
			LinearLayout goStation = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) goStation.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) goStation.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) goStation.findViewById(R.id.tvExchange);
			tvLineTitle = (TextView) goStation.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) goStation.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) goStation.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) goStation.findViewById(R.id.llUpLine);
			llCircle = (ImageView) goStation.findViewById(R.id.llCircle);
			llCircleStartEnd = (LinearLayout) goStation.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) goStation.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) goStation.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) goStation.findViewById(R.id.llCircleSmallBottom);
			ivExchange = (ImageView) goStation.findViewById(R.id.ivExchange);
			llWalkingPath = (LinearLayout) goStation.findViewById(R.id.llWalkingPath);
			tvWalkingPath = (TextView) goStation.findViewById(R.id.tvWalkingPath);

			llDownLine.setType(1002);
			llUpLine.setType(1002);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(1001);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(1001);

			llWalkingPath.setVisibility(View.VISIBLE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(String.format(res.getString(R.string.m0186), String.valueOf(((int) Math.ceil(startDuration)))));

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.VISIBLE);
			llCircle.setVisibility(View.GONE);

			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			llWalkingPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Metro walking legs request mode 0. Cable sides switch to mode 2 below, which
					// replaces this listener.
					loadPublicWalkingRouteFromWeb(0, 0);
					cancelFlag = true;
					changeViewToOnSearchPathClicked();
				}
			});

			if (pathType == 6) {
				int isStartCable = Integer.parseInt(publicPathStarts.get(trueStart).get(2));
				if (isStartCable == 1) {
					llWalkingPath.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadPublicWalkingRouteFromWeb(2, 0);
							cancelFlag = true;
							changeViewToOnSearchPathClicked();
						}
					});
				}
			}

			llPublicPathRoute.addView(goStation);

			LinearLayout first = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) first.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) first.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) first.findViewById(R.id.tvExchange);
			tvLineTitle = (TextView) first.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) first.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) first.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) first.findViewById(R.id.llUpLine);
			llCircle = (ImageView) first.findViewById(R.id.llCircle);
			llCircleStartEnd = (LinearLayout) first.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) first.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) first.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) first.findViewById(R.id.llCircleSmallBottom);
			ivExchange = (ImageView) first.findViewById(R.id.ivExchange);

			llUpLine.setType(1002);
			llDownLine.setType(1002);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(1001);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(1001);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llUpLine.setVisibility(View.INVISIBLE);
			llDownLine.setVisibility(View.VISIBLE);

			tvExchange.setText(startStationTitle);
			llDownLine.setColor(Color.parseColor("#" + line));
			llCircle.setColorFilter(Color.parseColor("#" + line), PorterDuff.Mode.SRC_IN);

			llPublicPathRoute.addView(first);

			// Each transfer adds three rows: arrival on the old line's color, a walking row, then
			// departure on the new line's color.
			for (int t = 0; t < transfer.size(); t++) {
				LinearLayout mid = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

				tvTitle = (TextView) mid.findViewById(R.id.tvTitle);
				tvSubTitle = (TextView) mid.findViewById(R.id.tvSubTitle);
				tvExchange = (TextView) mid.findViewById(R.id.tvExchange);
				tvLineTitle = (TextView) mid.findViewById(R.id.tvLineTitle);
				tvLineNumber = (TextView) mid.findViewById(R.id.tvLineNumber);
				llDownLine = (DrawPoint) mid.findViewById(R.id.llDownLine);
				llUpLine = (DrawPoint) mid.findViewById(R.id.llUpLine);
				llCircle = (ImageView) mid.findViewById(R.id.llCircle);
				llCircleStartEnd = (LinearLayout) mid.findViewById(R.id.llCircleStartEnd);
				tvCircleStartEnd = (TextView) mid.findViewById(R.id.tvCircleStartEnd);
				llCircleSmallTop = (DrawPoint) mid.findViewById(R.id.llCircleSmallTop);
				llCircleSmallBottom = (DrawPoint) mid.findViewById(R.id.llCircleSmallBottom);
				ivExchange = (ImageView) mid.findViewById(R.id.ivExchange);

				llUpLine.setType(1002);
				llDownLine.setType(1002);
				llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
				llCircleSmallBottom.setType(1001);
				llCircleSmallTop.setColor(Color.parseColor("#dadada"));
				llCircleSmallTop.setType(1001);

				tvTitle.setVisibility(View.GONE);
				tvSubTitle.setVisibility(View.GONE);
				tvExchange.setVisibility(View.VISIBLE);
				llCircleSmallTop.setVisibility(View.INVISIBLE);
				llCircleSmallBottom.setVisibility(View.VISIBLE);

				llUpLine.setVisibility(View.VISIBLE);
				llDownLine.setVisibility(View.GONE);

				tvExchange.setText(transfer.get(t).get(0));
				llUpLine.setColor(Color.parseColor("#" + transfer.get(t).get(1)));
				llCircle.setColorFilter(Color.parseColor("#" + transfer.get(t).get(1)), PorterDuff.Mode.SRC_IN);

				llPublicPathRoute.addView(mid);

				LinearLayout midWalking = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

				tvTitle = (TextView) midWalking.findViewById(R.id.tvTitle);
				tvSubTitle = (TextView) midWalking.findViewById(R.id.tvSubTitle);
				tvExchange = (TextView) midWalking.findViewById(R.id.tvExchange);
				tvLineTitle = (TextView) midWalking.findViewById(R.id.tvLineTitle);
				tvLineNumber = (TextView) midWalking.findViewById(R.id.tvLineNumber);
				llDownLine = (DrawPoint) midWalking.findViewById(R.id.llDownLine);
				llUpLine = (DrawPoint) midWalking.findViewById(R.id.llUpLine);
				llCircle = (ImageView) midWalking.findViewById(R.id.llCircle);
				llCircleStartEnd = (LinearLayout) midWalking.findViewById(R.id.llCircleStartEnd);
				tvCircleStartEnd = (TextView) midWalking.findViewById(R.id.tvCircleStartEnd);
				llCircleSmallTop = (DrawPoint) midWalking.findViewById(R.id.llCircleSmallTop);
				llCircleSmallBottom = (DrawPoint) midWalking.findViewById(R.id.llCircleSmallBottom);
				ivExchange = (ImageView) midWalking.findViewById(R.id.ivExchange);

				llUpLine.setType(1002);
				llDownLine.setType(1002);
				llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
				llCircleSmallBottom.setType(1001);
				llCircleSmallTop.setColor(Color.parseColor("#dadada"));
				llCircleSmallTop.setType(1001);

				tvTitle.setVisibility(View.GONE);
				tvSubTitle.setVisibility(View.GONE);
				tvExchange.setVisibility(View.VISIBLE);
				tvExchange.setText(res.getString(R.string.m0153));
				llCircleSmallTop.setVisibility(View.VISIBLE);
				llCircleSmallBottom.setVisibility(View.VISIBLE);
				ivExchange.setVisibility(View.VISIBLE);
				llCircle.setVisibility(View.GONE);

				llUpLine.setVisibility(View.GONE);
				llDownLine.setVisibility(View.GONE);
				llCircleStartEnd.setVisibility(View.GONE);

				llPublicPathRoute.addView(midWalking);

				final LinearLayout closeEnd = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

				tvTitle = (TextView) closeEnd.findViewById(R.id.tvTitle);
				tvSubTitle = (TextView) closeEnd.findViewById(R.id.tvSubTitle);
				tvExchange = (TextView) closeEnd.findViewById(R.id.tvExchange);
				tvLineTitle = (TextView) closeEnd.findViewById(R.id.tvLineTitle);
				tvLineNumber = (TextView) closeEnd.findViewById(R.id.tvLineNumber);
				llDownLine = (DrawPoint) closeEnd.findViewById(R.id.llDownLine);
				llUpLine = (DrawPoint) closeEnd.findViewById(R.id.llUpLine);
				llCircle = (ImageView) closeEnd.findViewById(R.id.llCircle);
				llCircleStartEnd = (LinearLayout) closeEnd.findViewById(R.id.llCircleStartEnd);
				tvCircleStartEnd = (TextView) closeEnd.findViewById(R.id.tvCircleStartEnd);
				llCircleSmallTop = (DrawPoint) closeEnd.findViewById(R.id.llCircleSmallTop);
				llCircleSmallBottom = (DrawPoint) closeEnd.findViewById(R.id.llCircleSmallBottom);
				ivExchange = (ImageView) closeEnd.findViewById(R.id.ivExchange);

				llUpLine.setType(1002);
				llDownLine.setType(1002);
				llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
				llCircleSmallBottom.setType(1001);
				llCircleSmallTop.setColor(Color.parseColor("#dadada"));
				llCircleSmallTop.setType(1001);

				tvTitle.setVisibility(View.GONE);
				tvSubTitle.setVisibility(View.GONE);
				tvExchange.setVisibility(View.VISIBLE);
				llCircleSmallTop.setVisibility(View.VISIBLE);
				llCircleSmallBottom.setVisibility(View.INVISIBLE);

				llUpLine.setVisibility(View.INVISIBLE);
				llDownLine.setVisibility(View.VISIBLE);

				tvExchange.setText(transfer.get(t).get(0));
				llDownLine.setColor(Color.parseColor("#" + transfer.get(t).get(2)));
				llCircle.setColorFilter(Color.parseColor("#" + transfer.get(t).get(2)), PorterDuff.Mode.SRC_IN);

				llPublicPathRoute.addView(closeEnd);
			}

			LinearLayout endMetro = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) endMetro.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) endMetro.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) endMetro.findViewById(R.id.tvExchange);
			tvLineTitle = (TextView) endMetro.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) endMetro.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) endMetro.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) endMetro.findViewById(R.id.llUpLine);
			llCircle = (ImageView) endMetro.findViewById(R.id.llCircle);
			llCircleStartEnd = (LinearLayout) endMetro.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) endMetro.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) endMetro.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) endMetro.findViewById(R.id.llCircleSmallBottom);
			ivExchange = (ImageView) endMetro.findViewById(R.id.ivExchange);

			llUpLine.setType(1002);
			llDownLine.setType(1002);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(1001);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(1001);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);

			llUpLine.setVisibility(View.VISIBLE);
			llDownLine.setVisibility(View.GONE);

			tvExchange.setText(endStationTitle);
			// lineColor is set only when the loop reaches i == 0 from a larger index. The guard
			// avoids Color.parseColor("#"), which throws IllegalArgumentException, for
			// single-entry queues.
			if (!lineColor.isEmpty()) {
				llUpLine.setColor(Color.parseColor("#" + lineColor));
				llCircle.setColorFilter(Color.parseColor("#" + lineColor), PorterDuff.Mode.SRC_IN);
			}

			llPublicPathRoute.addView(endMetro);

			LinearLayout endWalking = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) endWalking.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) endWalking.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) endWalking.findViewById(R.id.tvExchange);
			tvLineTitle = (TextView) endWalking.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) endWalking.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) endWalking.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) endWalking.findViewById(R.id.llUpLine);
			llCircle = (ImageView) endWalking.findViewById(R.id.llCircle);
			llCircleStartEnd = (LinearLayout) endWalking.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) endWalking.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) endWalking.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) endWalking.findViewById(R.id.llCircleSmallBottom);
			ivExchange = (ImageView) endWalking.findViewById(R.id.ivExchange);
			llWalkingPath = (LinearLayout) endWalking.findViewById(R.id.llWalkingPath);
			tvWalkingPath = (TextView) endWalking.findViewById(R.id.tvWalkingPath);

			llUpLine.setType(1002);
			llDownLine.setType(1002);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(1001);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(1001);

			llWalkingPath.setVisibility(View.VISIBLE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(String.format(res.getString(R.string.m0186), String.valueOf(((int) Math.ceil(endDuration)))));

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.VISIBLE);
			llCircle.setVisibility(View.GONE);

			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			llWalkingPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPublicWalkingRouteFromWeb(0, 1);
					cancelFlag = true;
					changeViewToOnSearchPathClicked();
				}
			});

			// The end-side listener is replaced by mode 2 only when the end side is a cable leg.
			if (pathType == 6) {
				int isEndCable = Integer.parseInt(publicPathEnds.get(trueEnd).get(2));
				if (isEndCable == 1) {
					llWalkingPath.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadPublicWalkingRouteFromWeb(2, 1);
							cancelFlag = true;
							changeViewToOnSearchPathClicked();
						}
					});
				}
			}

			llPublicPathRoute.addView(endWalking);

			// An end-side cable leg adds a cable step after the walk, mirroring the start-side
			// one.
			if (pathType == 6) {
				int isEndCable = Integer.parseInt(publicPathEnds.get(trueEnd).get(2));
				if (isEndCable == 1) {
					LinearLayout endCable = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

					tvTitle = (TextView) endCable.findViewById(R.id.tvTitle);
					tvSubTitle = (TextView) endCable.findViewById(R.id.tvSubTitle);
					tvExchange = (TextView) endCable.findViewById(R.id.tvExchange);
					tvLineTitle = (TextView) endCable.findViewById(R.id.tvLineTitle);
					tvLineNumber = (TextView) endCable.findViewById(R.id.tvLineNumber);
					llDownLine = (DrawPoint) endCable.findViewById(R.id.llDownLine);
					llUpLine = (DrawPoint) endCable.findViewById(R.id.llUpLine);
					llCircle = (ImageView) endCable.findViewById(R.id.llCircle);
					llCircleStartEnd = (LinearLayout) endCable.findViewById(R.id.llCircleStartEnd);
					tvCircleStartEnd = (TextView) endCable.findViewById(R.id.tvCircleStartEnd);
					llCircleSmallTop = (DrawPoint) endCable.findViewById(R.id.llCircleSmallTop);
					llCircleSmallBottom = (DrawPoint) endCable.findViewById(R.id.llCircleSmallBottom);
					ivExchange = (ImageView) endCable.findViewById(R.id.ivExchange);
					llWalkingPath = (LinearLayout) endCable.findViewById(R.id.llWalkingPath);
					tvWalkingPath = (TextView) endCable.findViewById(R.id.tvWalkingPath);

					llUpLine.setType(1002);
					llDownLine.setType(1002);
					llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
					llCircleSmallBottom.setType(1001);
					llCircleSmallTop.setColor(Color.parseColor("#dadada"));
					llCircleSmallTop.setType(1001);

					llWalkingPath.setVisibility(View.VISIBLE);

					tvTitle.setVisibility(View.GONE);
					tvSubTitle.setVisibility(View.GONE);
					tvExchange.setVisibility(View.VISIBLE);
					tvExchange.setText(String.format(res.getString(R.string.m0206), "15"));
					llCircleSmallTop.setVisibility(View.VISIBLE);
					llCircleSmallBottom.setVisibility(View.VISIBLE);
					ivExchange.setVisibility(View.VISIBLE);
					llCircle.setVisibility(View.GONE);

					llUpLine.setVisibility(View.GONE);
					llDownLine.setVisibility(View.GONE);
					llCircleStartEnd.setVisibility(View.GONE);

					llWalkingPath.setVisibility(View.GONE);

					ivExchange.setBackgroundResource(R.drawable.icon_cable);

					llPublicPathRoute.addView(endCable);
				}
			}

			LinearLayout end = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);
			tvTitle = (TextView) end.findViewById(R.id.tvTitle);
			tvCircleStartEnd = (TextView) end.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) end.findViewById(R.id.llCircleStartEnd);
			llUpLine = (DrawPoint) end.findViewById(R.id.llUpLine);
			llDownLine = (DrawPoint) end.findViewById(R.id.llDownLine);
			llCircleSmallTop = (DrawPoint) end.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) end.findViewById(R.id.llCircleSmallBottom);
			tvSubTitle = (TextView) end.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) end.findViewById(R.id.tvExchange);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(endTitle);
			tvCircleStartEnd.setText(res.getString(R.string.m0152));
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llUpLine.setVisibility(View.VISIBLE);
			llDownLine.setVisibility(View.GONE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llUpLine.setColor(Color.parseColor("#dadada"));
			llUpLine.setType(1001);
			llPublicPathRoute.addView(end);
		}

		// The list and the detail panel swap visibility, so only one of them is shown after this
		// call.
		llPublicPathDetail.setVisibility(View.VISIBLE);
		lvPublicPath.setVisibility(View.GONE);

		application.action("910", log.toString(), true);
	}

	/**
	 * Region types 1, 2 and 3 hand off to their own loaders. Every other value places a single
	 * caption marker from captionText at captionPoint. The method is synchronized, so concurrent
	 * callers run one at a time.
	 */
	public synchronized void regionUpdate(final int regionType, final boolean flush) {
		if (regionType == 1) {
			regionUpdate(flush);
		} else if (regionType == 2) {
			loadFavoriteFromDb(flush);
		} else if (regionType == 3) {
			loadEventPois();
		} else {
			// Any exception while building or placing the caption marker is swallowed. In that
			// case no marker is added for this call.
			try {
				// captionTextHeight is divided by density and converted back through
				// Utils.convertDpToPx. For example, 48 px at 480 dpi becomes 16 before the
				// conversion.
				float tmp = captionTextHeight / (dm.densityDpi / 160f);
				Bitmap bitmap = Utils.textToBitmap(this,
						captionText, Utils.convertDpToPx(this, tmp), Color.parseColor("#e5aaaaaa"), -1, -1, Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

				// Mapsforge bitmaps are reference counted. The count is raised before the bitmap
				// is handed to the marker that keeps it.
				bitmap.incrementRefCount();

				CaptionMarker item = new CaptionMarker(captionPoint, bitmap, 0, bitmap.getHeight() / 2);

				// A marker is added only when checkCaptionMarkerOverlap returns true for its
				// rectangle. When more than 200 are held, the oldest is removed from the map
				// layers, from captionLayer and from the application's caption area list. All
				// three must stay in the same order, because index 0 is removed from each.
				if (checkCaptionMarkerOverlap(getRectAreaCaptionMarker(item))) {
					// The check is size() > 200, so the oldest marker is dropped when a 201st
					// would otherwise be added.
					if (captionLayer.size() > 200) {
						mapView.getLayerManager().getLayers().remove(captionLayer.get(0));
						captionLayer.remove(0);

						application.getCaptionMarkerArea().remove(0);
					}
					captionLayer.add(item);
					mapView.getLayerManager().getLayers().add(item);
				}
			} catch (Exception e) {
			}
		}
	}

}
