/*
 * Fills a list with one summary row per public transport route option, each showing a title, total
 * time, walking time, transfer count and a wrapped strip of line badges and station names. Each
 * publicPath row supplies an index i, a route type and a flag that picks between two sets of
 * computed metro paths. Type 3 rows describe a single bus ride decoded from packed little-endian
 * bus line records. Other types walk a VertexQueue of packed metro vertexes from origin to
 * destination. The data tables come from the activity and its application at construction, and
 * getData reloads some of them before asking the list to redraw.
 */
package net.torbeza.tour.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.utility.VertexQueue;

public class MapPublicPathAdapter extends BaseAdapter {
	/**
	 * Point-of-interest table; column 1 holds the raw title passed to Utils.fullTitle for every
	 * station name shown.
	 */
	private DataTable pois;
	private byte[] poiLocs;
	/**
	 * Packed bus line records of 24 bytes each, addressed by the bus line index in column 3 of
	 * publicPathBusResultAll.
	 */
	private byte[] busLines;
	private byte[] busStations;
	/**
	 * Packed metro vertex records of 4 bytes each: a little-endian short POI index, one skipped
	 * byte, then a signed byte indexing metroLines.
	 */
	private byte[] metroVertexes;
	
	/**
	 * One row per list entry: column 0 is the index i, column 1 the route type and column 2 the
	 * flag selecting publicPathResultAll (0) or publicPathResultAllT (anything else).
	 */
	private DataTable publicPath;
	/**
	 * Start and end candidate rows for metro routes, chosen by i/3 and i%3: column 1 is a
	 * duration, column 2 a flag equal to 1 for walk-to-metro, and column 3 the walking duration
	 * used with that flag.
	 */
	private DataTable publicPathStarts;
	private DataTable publicPathEnds;
	/**
	 * Computed metro paths keyed by i; a missing key leaves the row without a path strip or times.
	 */
	private Map<Integer, VertexQueue> publicPathResultAll;
	private Map<Integer, VertexQueue> publicPathResultAllT;
	/**
	 * Bus start and end candidate rows: column 0 is a POI index and column 1 a duration. They are
	 * addressed by columns 0 and 1 of a publicPathBusResultAll row.
	 */
	private DataTable publicPathBusStarts;
	private DataTable publicPathBusEnds;
	/**
	 * Bus results keyed by i: columns 0 and 1 select the start and end candidate, column 2 is a
	 * ride time added to the total, and column 3 is the bus line index.
	 */
	private DataTable publicPathBusResultAll;
	/**
	 * Metro lines indexed by the line byte of a vertex: column 0 is the badge label and column 1 a
	 * hex color that has no leading '#'.
	 */
	private DataTable metroLines;
	/**
	 * Resources for the app's current locale, used for titles and the main color. dm converts dp
	 * to pixels and supplies the screen width used for wrapping.
	 */
	private Resources res;
	private DisplayMetrics dm;

	private MapActivity activity;

	/**
	 * Stores references to the activity's and application's tables rather than copies. Tables the
	 * activity later replaces are picked up only through getData.
	 */
	public MapPublicPathAdapter(MapActivity activity) {
		this.activity = activity;
		this.pois = this.activity.application.getPois();
		this.poiLocs = this.activity.application.getPoiLocs();
		this.busLines = this.activity.application.getBusLines();
		this.busStations = this.activity.application.getBusStations();
		this.metroVertexes = this.activity.application.getMetroVertex();
		this.publicPath = this.activity.getPublicPath();
		this.publicPathStarts = this.activity.getPublicPathStarts();
		this.publicPathEnds = this.activity.getPublicPathEnds();
		this.publicPathResultAll = this.activity.getPublicPathResultAll();
		this.publicPathResultAllT = this.activity.getPublicPathResultAllT();
		this.publicPathBusStarts = this.activity.getPublicPathBusStarts();
		this.publicPathBusEnds = this.activity.getPublicPathBusEnds();
		this.publicPathBusResultAll = this.activity.getPublicPathBusResultAll();
		this.metroLines = this.activity.application.getMetroLines();
		res = Utils.getCurrentLocaleResources(activity);
		dm = res.getDisplayMetrics();
	}
	
	@Override
	public int getCount() {
		// A null or empty path table gives an empty list, so the adapter can be built before any
		// search has run.
		if (this.publicPath != null && this.publicPath.size() > 0) {
			return this.publicPath.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int index) {
		// Returns the raw DataTable row for the position, with no bounds check; the list only asks
		// for positions below getCount.
		return publicPath.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	public void Remove(int i)
	{
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final LinearLayout ll;
		if (convertView != null) {
			ll = (LinearLayout)convertView;
		} else {
			LayoutInflater inflater = LayoutInflater.from(activity);
			ll = (LinearLayout)inflater.inflate(R.layout.map_public_path_adapter, parent, false);
		}
		
		TextView tvTitlePrefix = (TextView)ll.findViewById(R.id.tvTitlePrefix);
		TextView tvTotalTime = (TextView)ll.findViewById(R.id.tvTotalTime);
		TextView tvTransferCount = (TextView)ll.findViewById(R.id.tvTransferCount);
		TextView tvWalkingTime = (TextView)ll.findViewById(R.id.tvWalkingTime);
		TextView tvWalkingTimeTitle = (TextView)ll.findViewById(R.id.tvWalkingTimeTitle);
		TextView tvTransferCountTitle = (TextView)ll.findViewById(R.id.tvTransferCountTitle);
		LinearLayout llPath = (LinearLayout)ll.findViewById(R.id.llPath);
		LinearLayout.LayoutParams llParams;
		
		// Recycled rows still hold the chips of the position they showed before, so the strip must
		// be emptied before new chips are added.
		llPath.removeAllViews();
		
		
		tvWalkingTimeTitle.setText(res.getString(R.string.m0176));
		tvTransferCountTitle.setText(res.getString(R.string.m0177));
		
		int i = Integer.parseInt(publicPath.get(position).get(0));
		int type = Integer.parseInt(publicPath.get(position).get(1));
		int resultT = Integer.parseInt(publicPath.get(position).get(2));
		
		if (type == 0) {
			tvTitlePrefix.setText(activity.getString(R.string.m0200) + " " + activity.getResources().getString(R.string.m0182));
		} else if (type == 1) {
			tvTitlePrefix.setText(activity.getString(R.string.m0200) + " " + activity.getResources().getString(R.string.m0183));
		} else if (type == 2) {
			tvTitlePrefix.setText(activity.getString(R.string.m0200) + " " + activity.getResources().getString(R.string.m0184));
		} else if (type == 6) {
			tvTitlePrefix.setText(activity.getString(R.string.m0200) + " " + activity.getResources().getString(R.string.m0204));
		} else {
			// Type 3 also ends up here, but its title is replaced below according to the bus
			// line category.
			tvTitlePrefix.setText(activity.getResources().getString(R.string.m0187));
		}
		
		// Stays null on the bus branch; the metro branch fills it from one of the two result maps.
		VertexQueue vertexQueue = null;
		if (type == 3)
		{
			short lineNum;
			ByteBuffer bb;
			
			// For type 3, i indexes the bus result table and not the metro maps, so the line
			// record comes from column 3 of that row.
			int busLineIndex = Integer.parseInt(publicPathBusResultAll.get(i).get(3));
			// Bus line record: 24 bytes, little-endian
			 bb = ByteBuffer.wrap(busLines, busLineIndex*24, 24);
			 // Each read moves the buffer position, so the reads whose values are discarded are
			 // still needed. They put startNum at offset 10, endNum at 12 and lineCategory at 20, and
			 // removing any of them shifts every later field. order() returns the same buffer, so
			 // repeating it has no effect on the position.
			 int lineId = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			 lineNum = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			 int lineSub = bb.order(ByteOrder.LITTLE_ENDIAN).get();
			 bb.order(ByteOrder.LITTLE_ENDIAN).get();
			 bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			 short startNum = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			 short endNum = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			 bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			 bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			 bb.order(ByteOrder.LITTLE_ENDIAN).get();
			 bb.order(ByteOrder.LITTLE_ENDIAN).get();
			 short lineCategory = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			 
			 if(lineCategory == 1)
				 tvTitlePrefix.setText(activity.getString(R.string.m0187));
			 else
				 tvTitlePrefix.setText(activity.getString(R.string.m0205));
			 // Bus station records: 20 bytes each
			 bb = ByteBuffer.wrap(busStations, startNum*20, 20);
			 bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			 bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
				bb = ByteBuffer.wrap(busStations, endNum*20, 20); 
				bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
				bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				String lineNumDisplay = "";
				String lineLabel;
			 // Lines with an id above 500000000 take their label from a string resource named "m"
			 // plus lineNum padded to four digits; lineNum 12 looks up "m0012". If no such
			 // resource exists, getIdentifier returns 0 and getString throws
			 // Resources.NotFoundException.
			 if(lineId > 500000000)
			 {
				 String packageName = activity.getPackageName();
				 int resId = activity.getResources().getIdentifier( String.format("m%04d", lineNum ), "string", packageName);
				 lineLabel = activity.getString( resId);
			 }
			else
			{
				
				// lineSub is read as a signed byte, so only values 1..127 add a suffix. In
				// lineCategory 1 the suffix is the letter lineSub + 64 (1 gives 'A', 2 gives 'B').
				// Otherwise it is "-" plus the number, so lineNum 7 with lineSub 2 shows "07B" or
				// "07-2".
				if(lineSub > 0)
				{
					if(lineCategory == 1)
					{
						char ch1 = (char) (lineSub + 64);
						
						lineNumDisplay = String.valueOf(ch1);
						
					}
					else
						lineNumDisplay = "-" + lineSub;
				}
				// %02d pads to at least two digits: lineNum 7 gives "07", and 123 stays "123".
				lineLabel = String.format("%02d", lineNum) + lineNumDisplay;
			}
			 
	
	
			 // Spacing constants: 2dp right margin between chips, 4dp added to each chip's width
			 // in the running total, and a row limit of the screen width minus 46dp. On a 1080px
			 // screen at density 2 the limit is 1080 - 92 = 988px.
			 int colorPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
			 int startPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
			 int startPadding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, dm);
			 int rowWidth = dm.widthPixels - startPadding2;
			 
			 int rowCurWidth = 0;
			 // Counts rows built for this entry. A count still at 1 at the end triggers the extra
			 // empty row below.
			 int rowLineCnt = 1;
			
				LinearLayout rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
				
				LinearLayout colll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col_num, parent, false);
				TextView colTv = (TextView)colll.findViewById(R.id.tvCol);
				
				colTv.setText(lineLabel);
				// A MeasureSpec of 0 is UNSPECIFIED with size 0, so the measured width is the
				// text's natural width and not a width limited by the parent.
				colTv.measure(0, 0);
				rowCurWidth += colTv.getMeasuredWidth() + startPadding;
			
				
				// A chip that would push the row past the limit closes the current row and starts
				// a new one. The running width then restarts from that chip alone.
				if (rowCurWidth < rowWidth) {
					rowll.addView(colll);
				} else {
					rowLineCnt++;
					rowCurWidth = colTv.getMeasuredWidth() + startPadding;
					llPath.addView(rowll);
					rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
					rowll.addView(colll);
				}

				llParams = (LinearLayout.LayoutParams)colll.getLayoutParams();
				llParams.setMargins(0, 0, colorPadding, 0);
				colll.setLayoutParams(llParams);
				((GradientDrawable)colll.getBackground()).setColor(res.getColor(R.color.MainColor));
				colTv.setTextColor(Color.parseColor("#ffffff"));
				
				// Start and end POIs are found in two steps: the bus result row selects a
				// candidate row, and column 0 of that candidate is the POI index.
				int startPoiIndex = Integer.parseInt(publicPathBusStarts.get(Integer.parseInt(publicPathBusResultAll.get(i).get(0))).get(0));
				int endPoiIndex = Integer.parseInt(publicPathBusEnds.get(Integer.parseInt(publicPathBusResultAll.get(i).get(1))).get(0));

				String startName = Utils.fullTitle( pois.get(startPoiIndex).get(1));
				String endName = Utils.fullTitle( pois.get(endPoiIndex).get(1));
				double startDuration = Double.parseDouble(publicPathBusStarts.get(Integer.parseInt(publicPathBusResultAll.get(i).get(0))).get(1));
				double endDuration = Double.parseDouble(publicPathBusEnds.get(Integer.parseInt(publicPathBusResultAll.get(i).get(1))).get(1));
				startDuration = activity.publicDuration(startDuration, 0);
				endDuration = activity.publicDuration(endDuration, 0);
				// A leg that comes back as 0 from publicDuration is counted as 1, so each walking
				// leg adds at least 1 to both totals.
				if(startDuration == 0)
					startDuration = 1;
				if(endDuration == 0)
					endDuration = 1;
				
				// Total is the rounded-up walking legs plus the ride time. For example, legs of
				// 2.3 and 0 with a ride of 20 give 3 + 1 + 20 = 24.
				int duration = (int) Math.ceil(startDuration) + (int) Math.ceil(endDuration) + Integer.parseInt(publicPathBusResultAll.get(i).get(2));
				int min = duration % 60;
				int hour = duration / 60;
				
				tvTotalTime.setText(String.format(activity.getString(R.string.m0180),
						String.valueOf(duration)
						));
				tvWalkingTime.setText(String.format(activity.getString(R.string.m0180),
						String.valueOf((int)(Math.ceil(startDuration) + Math.ceil(endDuration)))
						));
				// A single bus ride always reports zero transfers.
				tvTransferCount.setText( String.format(activity.getString(R.string.m0181), String.valueOf(0)));
				
				 colll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
				TextView tv = (TextView)colll.findViewById(R.id.tvCol);
				
				tv.setText(startName);
				tv.measure(0, 0);
				rowCurWidth += tv.getMeasuredWidth() + startPadding;
				if (rowCurWidth > rowWidth) {
					// Split the name; the rest continues on a new row
					int textWidth = (int)((startName.length() - 1)*(1 - ((float)(rowCurWidth - rowWidth)/tv.getMeasuredWidth())));
					tv.setText(startName.substring(0, textWidth));
					
					rowll.addView(colll);
					llPath.addView(rowll);
					rowLineCnt++;
					
					LinearLayout restColll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
					TextView restTv = (TextView)restColll.findViewById(R.id.tvCol);
					restTv.setText(startName.substring(textWidth));
					restTv.measure(0, 0);
					
					rowCurWidth = restTv.getMeasuredWidth() + startPadding;
					rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
					rowll.addView(restColll);
				} else {
					
					rowll.addView(colll);
				}

				llParams = (LinearLayout.LayoutParams)colll.getLayoutParams();
				llParams.setMargins(0, 0, colorPadding, 0);
				colll.setLayoutParams(llParams);
				// Keeps the chip holding the start name, or its first part after a split, because
				// colll is reused for the following chips.
				LinearLayout startColll = colll;
				
				
				colll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
				tv = (TextView)colll.findViewById(R.id.tvCol);
				
				// An arrow chip separates the boarding stop from the alighting stop.
				tv.setText(" \u2192 ");
				tv.measure(0, 0);
				rowCurWidth += tv.getMeasuredWidth() + startPadding;
				if (rowCurWidth < rowWidth) {
					rowll.addView(colll);
				} else {
					rowLineCnt++;
					rowCurWidth = tv.getMeasuredWidth() + startPadding;
					llPath.addView(rowll);
					rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
					rowll.addView(colll);
				}

				llParams = (LinearLayout.LayoutParams)colll.getLayoutParams();
				llParams.setMargins(0, 0, colorPadding, 0);
				colll.setLayoutParams(llParams);
				
				colll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
				tv = (TextView)colll.findViewById(R.id.tvCol);
				
				tv.setText(endName);
				tv.measure(0, 0);
				rowCurWidth += tv.getMeasuredWidth() + startPadding;
				// The end name is the last chip. After a split, the running width is not reset
				// because no chip follows.
				if (rowCurWidth > rowWidth) {
					int textWidth = (int)((endName.length() - 1)*(1 -((float)(rowCurWidth - rowWidth)/tv.getMeasuredWidth())));
					tv.setText(endName.substring(0, textWidth));
					
					rowll.addView(colll);
					llPath.addView(rowll);
					rowLineCnt++;
					
					LinearLayout restColll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
					TextView restTv = (TextView)restColll.findViewById(R.id.tvCol);
					restTv.setText(endName.substring(textWidth));
					restTv.measure(0, 0);
					
					rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
					rowll.addView(restColll);
				} else {
					rowll.addView(colll);
				}

				llParams = (LinearLayout.LayoutParams)startColll.getLayoutParams();
				llParams.setMargins(0, 0, colorPadding, 0);
				startColll.setLayoutParams(llParams);
			
				
			// The last row is never closed inside the chip logic, so it is added here.
			llPath.addView(rowll);
			
			// Keep at least two rows in the path area
			if (rowLineCnt == 1) {
				LinearLayout li = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
				llPath.addView(li);
			}
		
		} else {
			
			// resultT 0 takes the path from publicPathResultAll, and any other value from
			// publicPathResultAllT.
			if (resultT == 0) {
				if (publicPathResultAll.containsKey(i)) {
					vertexQueue = publicPathResultAll.get(i);
				}
			} else {
				if (publicPathResultAllT.containsKey(i)) {
					vertexQueue = publicPathResultAllT.get(i);
				}
			}
			// i packs both candidates, with three end candidates per start: i = 7 selects start
			// row 2 and end row 1.
			int startI = i/3;
			int endI = i%3;
			// Without a queue for i, only the title is set for this row and the path strip stays
			// empty.
			if (vertexQueue != null) {
				double startDuration = Double.parseDouble(publicPathStarts.get(startI).get(1));
				double endDuration = Double.parseDouble(publicPathEnds.get(endI).get(1));
				startDuration = activity.publicDuration(startDuration, 0);
				endDuration = activity.publicDuration(endDuration, 0);
				
				// For type 6 only one leg switches to its walking duration. The start is checked
				// first, so the end leg switches only when the start flag is not 1.
				if (type == 6) {
					int startIsWalkMetro = Integer.parseInt(publicPathStarts.get(startI).get(2));
					int endIsWalkMetro = Integer.parseInt(publicPathEnds.get(endI).get(2));
					if (startIsWalkMetro == 1) {
						double startWalkDuration = Double.parseDouble(publicPathStarts.get(startI).get(3));
						startDuration = activity.publicDuration(startWalkDuration, 0);
					} else if (endIsWalkMetro == 1) {
						double endWalkDuration = Double.parseDouble(publicPathEnds.get(endI).get(3));
						endDuration = activity.publicDuration(endWalkDuration, 0);
					}
				}
				
				ByteBuffer bb;
				int duration = (int) (Math.ceil(startDuration) + Math.ceil(endDuration));
				
				if (type == 6) {
					// Type 6 routes add a fixed 15 to the total before the path is walked.
					duration += 15;
				}
				
				 LinearLayout rowll = null;
				 int colorPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
				 int startPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
				 int startPadding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, dm);
				 int rowWidth = dm.widthPixels - startPadding2;
				 int rowCurWidth = 0;
				 int rowLineCnt = 1;
				 int transferCount = 0;
				 // The queue holds the path from destination to origin
				 for (int l = 0, cnt = vertexQueue.size(); l < cnt; l++) {
					 // Reversing the index visits the vertices in travel order, from the origin at
					 // position cnt - 1 down to the destination at position 0.
					 int vertexPosition = cnt - l - 1;
					int vertexIndex = vertexQueue.get(vertexPosition).getIndex();
					bb = ByteBuffer.wrap(metroVertexes, vertexIndex*4, 4);
					short poiNumber = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
					bb.order(ByteOrder.LITTLE_ENDIAN).get();
					// The line number is read as a signed byte, so it indexes metroLines directly.
					int lineNumber = bb.order(ByteOrder.LITTLE_ENDIAN).get();
					
					String stationName = Utils.fullTitle( pois.get(poiNumber).get(1));
					
					// The origin gets a badge in its line's color, followed by its station name.
					// Neither chip is split; each one wraps whole.
					if (l == 0) {
						rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
						LinearLayout colll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col_num, parent, false);
						TextView colTv = (TextView)colll.findViewById(R.id.tvCol);
						
						colTv.setText(metroLines.get(lineNumber).get(0));
						colTv.measure(0, 0);
						rowCurWidth += colTv.getMeasuredWidth() + startPadding;
				
						
						if (rowCurWidth < rowWidth) {
							rowll.addView(colll);
						} else {
							rowLineCnt++;
							rowCurWidth = colTv.getMeasuredWidth() + startPadding;
							llPath.addView(rowll);
							rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
							rowll.addView(colll);
						}

						llParams = (LinearLayout.LayoutParams)colll.getLayoutParams();
						llParams.setMargins(0, 0, colorPadding, 0);
						colll.setLayoutParams(llParams);
						((GradientDrawable)colll.getBackground()).setColor(Color.parseColor("#"+metroLines.get(lineNumber).get(1)));
						colTv.setTextColor(Color.parseColor("#ffffff"));
						
						LinearLayout colll2 = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
						TextView tv = (TextView)colll2.findViewById(R.id.tvCol);
						
						tv.setText(stationName);
						tv.measure(0, 0);
						rowCurWidth += tv.getMeasuredWidth() + startPadding;
						if (rowCurWidth < rowWidth) {
							rowll.addView(colll2);
						} else {
							rowLineCnt++;
							rowCurWidth = tv.getMeasuredWidth() + startPadding;
							llPath.addView(rowll);
							rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
							rowll.addView(colll2);
						}

						llParams = (LinearLayout.LayoutParams)colll2.getLayoutParams();
						llParams.setMargins(0, 0, colorPadding, 0);
						colll2.setLayoutParams(llParams);
						
					} else if (l == cnt -1) {
						// Only the destination entry's getDistance is added to the total.
						// Intermediate vertices add nothing, so it acts as the ride time.
						duration += vertexQueue.get(vertexPosition).getDistance();
						LinearLayout colll2 = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
						TextView tv = (TextView)colll2.findViewById(R.id.tvCol);
								
						stationName = " \u2192 " + stationName;
						tv.setText(stationName);
						tv.measure(0, 0);
						rowCurWidth += tv.getMeasuredWidth() + startPadding;
						if (rowCurWidth > rowWidth) {
							int textWidth = (int)((stationName.length() - 1)*(1 -((float)(rowCurWidth - rowWidth)/tv.getMeasuredWidth())));
							Log.e("ERR", stationName+" : "+textWidth);
							tv.setText(stationName.substring(0, textWidth));
							rowll.addView(colll2);
							llPath.addView(rowll);
							rowLineCnt++;
							
							LinearLayout restColll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
							TextView restTv = (TextView)restColll.findViewById(R.id.tvCol);
							restTv.setText(stationName.substring(textWidth));
							restTv.measure(0, 0);

							rowCurWidth = restTv.getMeasuredWidth() + startPadding;
							rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
							rowll.addView(restColll);
						} else {
							rowll.addView(colll2);
						}
						llParams = (LinearLayout.LayoutParams)colll2.getLayoutParams();
						llParams.setMargins(0, 0, colorPadding, 0);
						colll2.setLayoutParams(llParams);
						
					}	
					
					// Looks ahead to the next vertex in travel order (vertexPosition - 1). A
					// change of line shows up as the same POI appearing twice in a row.
					if (l < cnt -1) {
						int nextVertexIndex = vertexQueue.get(vertexPosition-1).getIndex();
						bb = ByteBuffer.wrap(metroVertexes, nextVertexIndex*4, 4);
						short nextPoiNumber = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
						bb.order(ByteOrder.LITTLE_ENDIAN).get();
						int nextLineNumber = bb.order(ByteOrder.LITTLE_ENDIAN).get();
						
						// Same station on another line: a transfer
						if (poiNumber == nextPoiNumber) {
							// Each transfer adds three chips: an arrow, a badge for the new line
							// in that line's color, and the transfer station's name. Stations
							// passed on the same line get no chip.
							transferCount++;
							
							LinearLayout colll2 = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
							TextView tv = (TextView)colll2.findViewById(R.id.tvCol);
									
							tv.setText(" \u2192 ");
							tv.measure(0, 0);
							rowCurWidth += tv.getMeasuredWidth() + startPadding;
							if (rowCurWidth < rowWidth) {
								rowll.addView(colll2);
							} else {
								rowLineCnt++;
								rowCurWidth = tv.getMeasuredWidth() + startPadding;
								llPath.addView(rowll);
								rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
								rowll.addView(colll2);
							}

							llParams = (LinearLayout.LayoutParams)colll2.getLayoutParams();
							llParams.setMargins(0, 0, colorPadding, 0);
							colll2.setLayoutParams(llParams);
							
							colll2 = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col_num, parent, false);
							tv = (TextView)colll2.findViewById(R.id.tvCol);
							
							tv.setText(metroLines.get(nextLineNumber).get(0));
							tv.measure(0, 0);
							rowCurWidth += tv.getMeasuredWidth() + startPadding;
							// The badge wraps two paddings earlier than the other chips, so it
							// moves to a new row before the station name that follows would
							// overflow.
							if ((rowCurWidth + startPadding * 2) > rowWidth) {
								rowLineCnt++;
								rowCurWidth = tv.getMeasuredWidth() + startPadding;
								llPath.addView(rowll);
								rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
								rowll.addView(colll2);
							} else {
								rowll.addView(colll2);
							}

							llParams = (LinearLayout.LayoutParams)colll2.getLayoutParams();
							llParams.setMargins(0, 0, colorPadding, 0);
							colll2.setLayoutParams(llParams);
							((GradientDrawable)colll2.getBackground()).setColor(Color.parseColor("#"+metroLines.get(nextLineNumber).get(1)));
							tv.setTextColor(Color.parseColor("#ffffff"));
							
							
							colll2 = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
							tv = (TextView)colll2.findViewById(R.id.tvCol);
							tv.setText(stationName);
							tv.measure(0, 0);
							rowCurWidth += tv.getMeasuredWidth() + startPadding;
							if (rowCurWidth > rowWidth) {
								int textWidth = (int)((stationName.length() - 1)*(1 -((float)(rowCurWidth - rowWidth)/tv.getMeasuredWidth())));
								tv.setText(stationName.substring(0, textWidth));
								rowll.addView(colll2);
								llPath.addView(rowll);
								rowLineCnt++;
								
								LinearLayout restColll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_col, parent, false);
								TextView restTv = (TextView)restColll.findViewById(R.id.tvCol);
								restTv.setText(stationName.substring(textWidth));
								restTv.measure(0, 0);

								rowCurWidth = restTv.getMeasuredWidth() + startPadding;
								rowll = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
								rowll.addView(restColll);
							} else {
								rowll.addView(colll2);
							}

							llParams = (LinearLayout.LayoutParams)colll2.getLayoutParams();
							llParams.setMargins(0, 0, colorPadding, 0);
							colll2.setLayoutParams(llParams);
						}
					} 
					 
				}
				
				// The row still open after the loop holds the last chips and is added here.
				llPath.addView(rowll);
				
				// Keep at least two rows in the path area
				if (rowLineCnt == 1) {
					LinearLayout li = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.public_path_row, parent, false);
					llPath.addView(li);
				}
				
				if (resultT == 1) {
					// When the T result set was used, each transfer takes 10 off the total. For
					// example, legs of 3 and 2, the type 6 extra of 15, a destination distance of
					// 40 and 2 transfers give 60 - 20 = 40.
					duration -= transferCount * 10;
				}
				
				
				int min = duration % 60;
				int hour = duration / 60;
				
				tvTotalTime.setText(String.format(activity.getString(R.string.m0180),
						String.valueOf(duration)
						));
				// Walking time repeats the rounded-up legs. For type 6 one leg may have been
				// replaced by its walking duration above.
				tvWalkingTime.setText(String.format(activity.getString(R.string.m0180),
						String.valueOf((int)(Math.ceil(startDuration) + Math.ceil(endDuration)))
						));
				tvTransferCount.setText(String.format(activity.getString(R.string.m0181), String.valueOf(transferCount)));
			}
			
		}
		
		// A new listener is set on every bind, so a recycled row reports its current position to
		// viewPublicPathDetail.
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.viewPublicPathDetail(position);
			}
		});
		
		return ll;
	}
	
	/**
	 * Reloads the POI, bus line, bus station, path, candidate and metro result tables, then asks
	 * the list to redraw. metroVertexes, metroLines and the three bus result tables keep the
	 * references taken at construction.
	 */
	public void getData() {
		this.pois = activity.application.getPois();
		this.poiLocs = activity.application.getPoiLocs();
		this.busLines = activity.application.getBusLines();
		this.busStations = activity.application.getBusStations();
		this.publicPath = activity.getPublicPath();
		this.publicPathStarts = activity.getPublicPathStarts();
		this.publicPathEnds = activity.getPublicPathEnds();
		this.publicPathResultAll = activity.getPublicPathResultAll();
		this.publicPathResultAllT = activity.getPublicPathResultAllT();
		notifyDataSetChanged();
	}
}
