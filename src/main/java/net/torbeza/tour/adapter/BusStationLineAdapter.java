/*
 * Builds the rows of a bus-line list. Each row is decoded from fixed-size little-endian binary
 * records: line records come from the application's busLines array, station records from
 * busStations, and place names from the pois table. When type is 1, a row shows the line label, a
 * live status text matched against busApiFormat entries, and a destination name. Any other type
 * builds a timetable grid of departure times for the line, split into rows that fit the screen
 * width. The constructor takes its data from the activity and its application, getData reloads the
 * lines and status map and redraws, and tapping a row hands the decoded line to
 * activity.viewRoute.
 */
package net.torbeza.tour.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusStationActivity;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;

/**
 * Every field is filled by the constructor from the activity or its application; only lines and
 * mCurrentPositionInfo are fetched again, by getData.
 */
public class BusStationLineAdapter extends BaseAdapter {
	private BusStationActivity activity=null;
	private DataTable pois=null;
	/**
	 * Line records of 24 bytes each, addressed as lineIndex*24 by the decoding in getView.
	 */
	private byte[] busLines=null;
	/**
	 * Station records of 20 bytes each; getView reads the second int of a record as a row index
	 * into pois.
	 */
	private byte[] busStations=null;
	private byte[] busLSs=null;
	private byte[] busStationTime=null;
	/**
	 * Each row holds the line index into busLines in column 0 and a signed direction in column 1.
	 */
	private DataTable lines=null;
	/**
	 * Timetable rows: column 0 is a line index, column 1 a flag where "1" opens a second section,
	 * column 2 a time as an hhmm integer, and column 3 a station index or a negative value.
	 */
	private DataTable times=null;
	/**
	 * getView only reads this when it has at least 9 entries: entries 4, 5 and 8 are compared
	 * literally with the status text, and entries 6 and 7 are regular expressions.
	 */
	private ArrayList<String> busApiFormat=null;
	/**
	 * Maps a line id, written as a decimal string, to its current status text.
	 */
	private HashMap<String,String> mCurrentPositionInfo=null;
	/**
	 * 1 selects the live-status row; any other value selects the timetable row.
	 */
	private int type=1;
	
	public BusStationLineAdapter(BusStationActivity activity) {
		this.activity = activity;
		
		pois=this.activity.application.getPois();
		busLines=this.activity.application.getBusLines();
		busStations=this.activity.application.getBusStations();
		busLSs=this.activity.application.getBusLS();
		busStationTime=this.activity.application.getBusStationTime();
	    
	    lines=this.activity.getLines();
		times=this.activity.getTimes();
		busApiFormat=this.activity.application.getBusApiFormat();
		mCurrentPositionInfo=this.activity.getCurrentPositionInfo();		
	}

	@Override
	public int getCount() {
		// A null or empty lines table yields 0 rows, so getView is never asked for a row.
		if (lines!=null && lines.size()>0) {
			return lines.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the lines row itself; the list only asks for positions below getCount.
		return lines.get(position);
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
		if (type==1) {
			LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_line_adapter, parent,false);
	 		final LinearLayout llViewLocationContent=(LinearLayout)layout.findViewById(R.id.llViewLocationContent);
			LinearLayout llUpLine=(LinearLayout)layout.findViewById(R.id.llUpLine);			
			LinearLayout llDownLine=(LinearLayout)layout.findViewById(R.id.llDownLine);			
			LinearLayout llBox=(LinearLayout)layout.findViewById(R.id.llBox);			
			TextView tvLineNumber=(TextView)layout.findViewById(R.id.tvLineNumber);
			TextView tvInfo=(TextView)layout.findViewById(R.id.tvInfo);
			TextView tvDirection=(TextView)layout.findViewById(R.id.tvDirection);
			
			// Both columns are parsed as integers, so a non-numeric value throws
			// NumberFormatException here.
			int lineIndex=Integer.parseInt(lines.get(position).get(0));
			int direction=Integer.parseInt(lines.get(position).get(1));
			
			// each bus line record is 24 little-endian bytes
			ByteBuffer bbBusLine=ByteBuffer.wrap(busLines, lineIndex*24, 24);
			// Record layout: int id at 0, short route at 4, sub byte at 6, map index at 8,
			// end-station indexes A and B at 10 and 12, linetype byte at 19 and trainLineType
			// short at 20; the skipped reads keep the offsets aligned. For example, lineIndex 3
			// starts at byte 72.
			int lineId=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getInt();
			short routeNumber=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			// get() returns a signed byte, so a stored value above 127 comes out negative and the
			// routeNumSub>0 test below skips it.
			int routeNumSub=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).get();
			bbBusLine.order(ByteOrder.LITTLE_ENDIAN).get();
			final short buslsMapIdx=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort(); //buslsMapIdx
			short stationIdxA=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			short stationIdxB=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			bbBusLine.order(ByteOrder.LITTLE_ENDIAN).get();//ignore1
			byte linetype=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).get();
			short trainLineType=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			String busNum="";
			// Ids above 500000000 take their label from a string resource named m plus the
			// four-digit route number, so route 12 looks up m0012; getIdentifier returns 0 when no
			// such resource exists, and getString then throws.
			if (lineId>500000000) {
				String packageName=activity.getPackageName();
				int resourceId=activity.getResources().getIdentifier(String.format("m%04d", routeNumber), "string", packageName);
				busNum=activity.getString(resourceId);
			} else {
				String changeWord="";
				// When trainLineType is 1, adding 64 turns sub 1 into 'A' and sub 2 into 'B'; any
				// other type appends "-n". Route 5 with sub 2 gives "05B" or "05-2", because %02d
				// pads the route to two digits.
				if (routeNumSub>0) {
					if (trainLineType==1) {
						routeNumSub=routeNumSub+64;
						changeWord=String.valueOf((char)routeNumSub);
					} else {
						changeWord="-"+routeNumSub;
					}
				}
				busNum=String.format("%02d", routeNumber)+changeWord;
			}
			// A final copy is needed because the click listener below captures it.
			final String busNumber=busNum;
			tvLineNumber.setText(busNumber);
			
			// No status entry for this line shows m0084. With fewer than 9 format entries, tvInfo
			// keeps its inflated text.
			if (mCurrentPositionInfo.containsKey(String.valueOf(lineId))) {
				if (busApiFormat.size()>=9) {
					String strCurrent=mCurrentPositionInfo.get(String.valueOf(lineId));
					
					String strDepartureFormat=busApiFormat.get(4);
					String strPassByFormat=busApiFormat.get(5);
					String strInfoTypeK1=busApiFormat.get(6);
					String strInfoTypeK2=busApiFormat.get(7);
					// The literal comparisons run first, then the two patterns. matches() has to
					// match the whole status string, and the patterns are compiled again for every
					// row.
					if (strCurrent.equals(busApiFormat.get(8))) {
						tvInfo.setText(activity.getString(R.string.m0132));
					} else if (strCurrent.equals(strDepartureFormat)) {
						tvInfo.setText(activity.getString(R.string.m0088));
					} else if (strCurrent.equals(strPassByFormat)) {
						tvInfo.setText(activity.getString(R.string.m0093));
					} else {				
						Matcher matcherK1=Pattern.compile(strInfoTypeK1).matcher(strCurrent);
						Matcher matcherK2=Pattern.compile(strInfoTypeK2).matcher(strCurrent);
						if (matcherK1.matches()) {
							int firstStation=0;
							int currentStation=0;
							try {
								// Group 1 is shown as is and group 3 is shown plus one, so "4"
								// displays as 5. If either parse fails, firstStation is reset to 0
								// and the m0132 fallback is used instead.
								firstStation=Integer.parseInt(matcherK1.group(1));
								currentStation=Integer.parseInt(matcherK1.group(3));
							} catch (Exception error) {
								firstStation=0;
							}
							int currentStationPlus=currentStation+1;
							if (firstStation>0) {
								tvInfo.setText(String.format(activity.getString(R.string.m0082), matcherK1.group(1), String.valueOf(currentStationPlus)));
							} else {
								tvInfo.setText(activity.getString(R.string.m0132));
							}
						} else if (matcherK2.matches()) {							
							// Only group 1 is parsed, as a positive guard; groups 1 and 2 are
							// shown unparsed. If neither pattern matches, tvInfo keeps its
							// inflated text.
							int leftStation=0;
							try {
								leftStation=Integer.parseInt(matcherK2.group(1));
							} catch (Exception error) {								
							}
							if (leftStation>0) {
								tvInfo.setText(String.format(activity.getString(R.string.m0082), matcherK2.group(1), matcherK2.group(2)));
							} else {
								tvInfo.setText(activity.getString(R.string.m0132));
							}
						}
					}
				}				
			} else {
				tvInfo.setText(activity.getString(R.string.m0084));
			}
			
			// Linetype 0 shows the fixed m0095 text. Otherwise the destination end is chosen: for
			// linetype 1 a negative direction picks station B and any other direction picks A, and
			// for other linetypes this is swapped.
			if (linetype==0) {
				tvDirection.setText(activity.getString(R.string.m0095));
			} else {
				if (direction<0) {
					short stationIdx=(linetype==1?stationIdxB:stationIdxA);
					// each bus station record is 20 little-endian bytes
					ByteBuffer bbStation=ByteBuffer.wrap(busStations, stationIdx*20, 20);
					bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
					int poiIdx=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
					
					String poi=pois.get(poiIdx).get(1);
					tvDirection.setText(poi.split("\\|", -1)[1]);
				} else {
					short stationIdx=(linetype==1?stationIdxA:stationIdxB);
					ByteBuffer bbStation=ByteBuffer.wrap(busStations, stationIdx*20, 20);
					bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
					int poiIdx=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
					
					String poi=pois.get(poiIdx).get(1);
					tvDirection.setText(poi.split("\\|", -1)[1]);
				}
			}
			
			// Clears the activity's log state before opening the route view, passing the decoded
			// id, label, line index and map index.
			llViewLocationContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.setLogState(false);					
					activity.viewRoute(lineId,busNumber,lineIndex,buslsMapIdx);
				}
			});
			
			return layout;
		} else {
			// The same row layout is used, but the time block is filled and later shown, and the
			// direction block is hidden.
			LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_line_adapter, parent,false);
	 		final LinearLayout llViewLocationContent=(LinearLayout)layout.findViewById(R.id.llViewLocationContent);
			LinearLayout llUpLine=(LinearLayout)layout.findViewById(R.id.llUpLine);			
			LinearLayout llDownLine=(LinearLayout)layout.findViewById(R.id.llDownLine);			
			LinearLayout llBox=(LinearLayout)layout.findViewById(R.id.llBox);
			LinearLayout llDirection=(LinearLayout)layout.findViewById(R.id.llDirection);
			LinearLayout llTime=(LinearLayout)layout.findViewById(R.id.llTime);			
			TextView tvLineNumber=(TextView)layout.findViewById(R.id.tvLineNumber);
			TextView tvInfo=(TextView)layout.findViewById(R.id.tvInfo);
			TextView tvDirection=(TextView)layout.findViewById(R.id.tvDirection);
			llTime.setVisibility(View.VISIBLE);
			
			int lineIndex=Integer.parseInt(lines.get(position).get(0));
			int direction=Integer.parseInt(lines.get(position).get(1));
			
			ByteBuffer bbBusLine=ByteBuffer.wrap(busLines, lineIndex*24, 24);
			final int lineId=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getInt();
			short routeNumber=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			int routeNumSub=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).get();
			bbBusLine.order(ByteOrder.LITTLE_ENDIAN).get();
			final short buslsMapIdx=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort(); //buslsMapIdx
			short stationIdxA=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			short stationIdxB=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			bbBusLine.order(ByteOrder.LITTLE_ENDIAN).getShort();
			// The byte at offset 18, skipped in the type-1 layout, is read here as a count and
			// shown only when no time index is set.
			final byte count=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).get();
			final byte linetype=bbBusLine.order(ByteOrder.LITTLE_ENDIAN).get();
			String changeWord="";
			// Unlike type 1, a positive sub-number always becomes a letter here, since
			// trainLineType is not read.
			if (routeNumSub>0) {
				routeNumSub=routeNumSub+64;
				changeWord=String.valueOf((char)routeNumSub);
			}
			final String busNumber=String.format("%02d", routeNumber)+changeWord;
			tvLineNumber.setText(busNumber);
			
			tvDirection.setText(activity.getString(R.string.m0120));
			
			// A non-negative time index builds the timetable; a negative one shows only the count
			// summary in the else branch.
			if (activity.getTimeIndex()>=0) {
				final int padding=80;
				String poi="";
				TextView tvCol; 
				DataTable table=new DataTable();
				// Columns are 80dp wide within the screen width less 40dp, and one column is
				// subtracted. For example, at density 2.0 a 1080px screen gives (1080-80)/160 = 6,
				// minus 1, so 5 columns.
				int layoutsize=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,padding,activity.dm);
				int layouttimesize=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40.0F,activity.dm);
				int timeLayoutMarginLeft=activity.dm.widthPixels-layouttimesize;
				// number of time columns that fit in one row
				int timeLayoutSize=(timeLayoutMarginLeft/layoutsize)-1;
				LinearLayout llTimeRow=null;
				LinearLayout llCol=null;
				boolean isTimeTitle=false;
				int idx=0;
				
				// The first title row is added before the scan, and tvTimeTitle keeps its text
				// view so the title can be rewritten after the scan depending on what was found.
				llTimeRow=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_title_row, parent,false);					
				llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);					
				tvCol=(TextView)llCol.findViewById(R.id.tvCol);
				final TextView tvTimeTitle=tvCol;
				tvCol.setTextSize(13F);
				tvCol.setTextColor(activity.getResources().getColor(R.color.BoxListSubTextColor));
				tvCol.setText(activity.getString(R.string.m0119));
				llTimeRow.addView(llCol);
				llTime.addView(llTimeRow);
				// Every times row is scanned, and only rows for this line index are kept, in table
				// order. table collects pending cells until a grid row is full.
				for (int i=0; i<times.size();i++) {					
					if (lineIndex==Integer.parseInt(times.get(i).get(0))) {
						// The first matching row flagged "1" flushes pending times as a partial
						// row and adds a second title row. isTimeTitle then stops any later "1"
						// row from opening another section.
						if (!isTimeTitle) {
							if (times.get(i).get(1).equals("1")) {
								if (table.size()>0) {
									llTimeRow=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_row, parent,false);
									for (int j=0; j<table.size(); j++) {
										LinearLayout.LayoutParams param = null;
										// Only the last cell of a full row uses the end layout
										// with wrap_content width; other cells share the width
										// equally through weight 1.
										if (j==table.size()-1 && timeLayoutSize==table.size()) {
											param=new LinearLayout.LayoutParams(
													LinearLayout.LayoutParams.WRAP_CONTENT,
													LinearLayout.LayoutParams.MATCH_PARENT);
											llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col_end, parent,false);
										} else {
											param=new LinearLayout.LayoutParams(
													LinearLayout.LayoutParams.MATCH_PARENT,
													LinearLayout.LayoutParams.MATCH_PARENT,
													1.0F);
											llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);
										}
										tvCol=(TextView)llCol.findViewById(R.id.tvCol);
										tvCol.setText(table.get(j).get(0));
										if (table.get(j).get(1).equals("1")) {
    										tvCol.setTextColor(Color.parseColor("#0000C0"));
										} else {
											tvCol.setTextColor(activity.getResources().getColor(R.color.BoxListTextColor));
										}
										llTimeRow.addView(llCol,param);
									}
									// Filler cells showing "00:00" pad a partial row out to
									// timeLayoutSize columns so its columns line up with full
									// rows; the last filler uses the end layout.
									if (timeLayoutSize-table.size()>0) {
										for (int j=0; j<timeLayoutSize-table.size(); j++) {
											LinearLayout.LayoutParams param = null;
											if (j==timeLayoutSize-table.size()-1) {
												param=new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.WRAP_CONTENT,
														LinearLayout.LayoutParams.MATCH_PARENT);
												llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col_end, parent,false);
											} else {
												param=new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.MATCH_PARENT,
														LinearLayout.LayoutParams.MATCH_PARENT,
														1.0F);
												llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);
											}
											tvCol=(TextView)llCol.findViewById(R.id.tvCol);
											tvCol.setText("00:00");
                									tvCol.setTextColor(Color.parseColor("#ffffff"));
											llTimeRow.addView(llCol,param);
										}
									}
									llTime.addView(llTimeRow);								
									table.clear();
								}
								isTimeTitle=true;
								llTimeRow=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_title_row, parent,false);					
								llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);					
								tvCol=(TextView)llCol.findViewById(R.id.tvCol);
								tvCol.setTextSize(13F);
								tvCol.setTextColor(activity.getResources().getColor(R.color.BoxListSubTextColor));
								tvCol.setText(activity.getString(R.string.m0119));
								llTimeRow.addView(llCol);
								llTime.addView(llTimeRow);
							}
						}
						
						// The hhmm integer is split by /100 and %100, so 930 becomes "09:30" and
						// 1415 becomes "14:15".
						String timeText=String.format("%02d", Integer.parseInt(times.get(i).get(2))/100)+":"+String.format("%02d", Integer.parseInt(times.get(i).get(2))%100);
						String timeType="";
						// A non-negative station index highlights the time and records that
						// station's name. poi keeps only the last such name and is shown once
						// after the grid using m0122.
						if (Integer.parseInt(times.get(i).get(3))>=0) {
							ByteBuffer bbStation=ByteBuffer.wrap(busStations, Integer.parseInt(times.get(i).get(3))*20, 20);
							bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
							int poiIdx=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
							
							poi=pois.get(poiIdx).get(1).split("\\|", -1)[1];
							timeType="1";
						}
						DataRow row=new DataRow();
						row.add(timeText);
						row.add(timeType);						
						table.add(row);
						
						// A full row is written out at once and table is cleared, so each grid row
						// holds exactly timeLayoutSize cells.
						if (table.size()==timeLayoutSize) {
							llTimeRow=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_row, parent,false);
							for (int j=0; j<table.size(); j++) {
								LinearLayout.LayoutParams param = null;
								if (j==table.size()-1 && timeLayoutSize==table.size()) {
									param=new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.MATCH_PARENT);
									llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col_end, parent,false);
								} else {
									param=new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.MATCH_PARENT,
											1.0F);
									llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);
								}
								tvCol=(TextView)llCol.findViewById(R.id.tvCol);
								tvCol.setText(table.get(j).get(0));
								if (table.get(j).get(1).equals("1")) {
    									tvCol.setTextColor(Color.parseColor("#0000C0"));
								} else {
									tvCol.setTextColor(activity.getResources().getColor(R.color.BoxListTextColor));
								}
								llTimeRow.addView(llCol,param);
							}
							if (timeLayoutSize-table.size()>0) {
								for (int j=0; j<timeLayoutSize-table.size(); j++) {
									LinearLayout.LayoutParams param = null;
									if (j==timeLayoutSize-table.size()-1) {
										param=new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.MATCH_PARENT);
										llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col_end, parent,false);
									} else {
										param=new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT,
												LinearLayout.LayoutParams.MATCH_PARENT,
												1.0F);
										llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);
									}
									tvCol=(TextView)llCol.findViewById(R.id.tvCol);
									tvCol.setText("00:00");
                							tvCol.setTextColor(Color.parseColor("#ffffff"));
									llTimeRow.addView(llCol,param);
								}
							}
							llTime.addView(llTimeRow);								
							
							table.clear();
						}
						// Counts this line's matching times; after the scan, the count decides
						// between a timetable title and a destination name.
						idx++;
					}
				}
				// Flushes any times left over after the scan as a final padded row.
				if (table.size()>0) {
					llTimeRow=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_row, parent,false);
					for (int j=0; j<table.size(); j++) {
						LinearLayout.LayoutParams param = null;
						if (j==table.size()-1 && timeLayoutSize==table.size()) {
							param=new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.MATCH_PARENT);
							llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col_end, parent,false);
						} else {
							param=new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT,
									1.0F);
							llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);
						}
						tvCol=(TextView)llCol.findViewById(R.id.tvCol);
						tvCol.setText(table.get(j).get(0));
						if (table.get(j).get(1).equals("1")) {
    							tvCol.setTextColor(Color.parseColor("#0000C0"));
						} else {
							tvCol.setTextColor(activity.getResources().getColor(R.color.BoxListTextColor));
						}
						llTimeRow.addView(llCol,param);
					}
					if (timeLayoutSize-table.size()>0) {
						for (int j=0; j<timeLayoutSize-table.size(); j++) {
							LinearLayout.LayoutParams param = null;
							if (j==timeLayoutSize-table.size()-1) {
								param=new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.MATCH_PARENT);
								llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col_end, parent,false);
							} else {
								param=new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.MATCH_PARENT,
										1.0F);
								llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);
							}
							tvCol=(TextView)llCol.findViewById(R.id.tvCol);
							tvCol.setText("00:00");
							tvCol.setTextColor(Color.parseColor("#ffffff"));
							llTimeRow.addView(llCol,param);
						}
					}
					llTime.addView(llTimeRow);								
					
					table.clear();
				}
				// Adds one highlighted note row naming the last station recorded during the scan.
				if (poi.length()>0) {					
					llTimeRow=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_row, parent,false);
					llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);
					tvCol=(TextView)llCol.findViewById(R.id.tvCol);
					tvCol.setTextColor(Color.parseColor("#0000C0"));
					tvCol.setText(String.format(activity.getString(R.string.m0122), poi));
					llTimeRow.addView(llCol);							
					llTime.addView(llTimeRow);								
				}
				// When times were found, the first title becomes m0125 if a second section was
				// opened, otherwise m0124. With no times, the first title falls back to the same
				// linetype and direction choice as the type-1 row.
				if (idx>0) {
					if (isTimeTitle) {
						tvTimeTitle.setTextSize(13F);
						tvTimeTitle.setTextColor(activity.getResources().getColor(R.color.BoxListSubTextColor));
						tvTimeTitle.setText(activity.getString(R.string.m0125));
					} else {
						tvTimeTitle.setTextSize(13F);
						tvTimeTitle.setTextColor(activity.getResources().getColor(R.color.BoxListSubTextColor));
						tvTimeTitle.setText(activity.getString(R.string.m0124));
					}
					llTime.setVisibility(View.VISIBLE);
					llDirection.setVisibility(View.GONE);
				} else {
					if (linetype==0) {
						tvTimeTitle.setText(activity.getString(R.string.m0095));
					} else {
						if (direction<0) {
							short stationIdx=(linetype==1?stationIdxB:stationIdxA);
							ByteBuffer bbStation=ByteBuffer.wrap(busStations, stationIdx*20, 20);
							bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
							int poiIdx=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
							
							final String poiString=pois.get(poiIdx).get(1);
							tvTimeTitle.setText(poiString.split("\\|", -1)[1]);
						} else {
							short stationIdx=(linetype==1?stationIdxA:stationIdxB);
							ByteBuffer bbStation=ByteBuffer.wrap(busStations, stationIdx*20, 20);
							bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
							int poiIdx=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
							
							final String poiString=pois.get(poiIdx).get(1);
							tvTimeTitle.setText(poiString.split("\\|", -1)[1]);
						}
					}
				}
			} else {
				// Without a time index, the time block shows a single title row with the record's
				// count formatted into m0131.
				LinearLayout llTimeRow=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_title_row, parent,false);					
				LinearLayout llCol=(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.bus_station_time_col, parent,false);					
				TextView tvCol=(TextView)llCol.findViewById(R.id.tvCol);
				if (direction<0) {
					short stationIdx=(linetype==1?stationIdxB:stationIdxA);
					ByteBuffer bbStation=ByteBuffer.wrap(busStations, stationIdx*20, 20);
					int stationId=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
					int poiIdx=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
				} else {
					short stationIdx=(linetype!=1?stationIdxB:stationIdxA);
					ByteBuffer bbStation=ByteBuffer.wrap(busStations, stationIdx*20, 20);
					int stationId=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
					int poiId=bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
				}
				tvCol.setText(String.format(activity.getString(R.string.m0131), String.valueOf(count)));
				llTimeRow.addView(llCol);
				llTime.addView(llTimeRow);
			}
			// Both timetable paths end with the time block visible and the direction block hidden.
			llTime.setVisibility(View.VISIBLE);
			llDirection.setVisibility(View.GONE);
			
			llViewLocationContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.setLogState(false);
					activity.viewRoute(lineId,busNumber,lineIndex,buslsMapIdx);
				}
			});
			return layout;
		}
	}	
	/**
	 * Fetches the lines table and status map from the activity again and redraws; the byte arrays,
	 * pois and times stay as the constructor fetched them.
	 */
	public void getData() {
		lines=activity.getLines();
		mCurrentPositionInfo=activity.getCurrentPositionInfo();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Does not redraw by itself; the new type applies to rows built on the next getView calls.
	 */
	public void setType(int type) {
		this.type=type;
	}
}
