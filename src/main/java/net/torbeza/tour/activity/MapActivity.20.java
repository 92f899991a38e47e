package net.torbeza.tour.activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.CommonMarker;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Map screen that shows a popup menu for the tapped marker (POI, favorite, search result, event or
 * branch) and opens routing, detail, bus station or favorite actions from it.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
	
	/** application class - global object, function */
	public Application application = null;
	/**  dialog view variable that location show menu */
	private PopupWindow popupMenu = null;
	/**  dialog view that location show menu */
	private View popupMenuView = null;
	/**  dialog view that location show menu layout */
	private LinearLayout llLeftMenuParent = null;
	/**  tab menu view */
	private View vTabMenu = null;
	/**  temporary variable store search places info  */
	private DataTable pois = null;
	/**  temporary variable store search places coordinate */
	private byte[] poiLocs = null;
	/**  bus station records, 20byte each : BusStationId(int) + poi index(int) + ... */
	private byte[] busStations = null;
	/**  variable used when searched location mark */
	private CommonMarker searchMarker = null;
	/**  variable used when searched location coordinate */
	private LatLong searchLocation = null;
	/**  map moving state variable */
	private boolean mapMoving = false;
	/**
	 * Zoom in progress. Together with mapMoving, it keeps marker popups from opening mid-gesture.
	 */
	private boolean zooming = false;
	/**  favorite delete item sequence */
	private int deleteFavoriteSeq = -1;
	/** favorite title */
	private String locationPathTitle = "";
	/**  resources to handle multi language */
	private Resources res = null;
	

	/**
	 * Location marker click event
	 * @param latlong click location coordinate
	 * @param index pois data index number
	 * @param title Location title - used for the search marker menu
	 * @param subtitle
	 * @param branchType branch type passed to poiView
	 * @param favoriteType - 1 : favorite item 3 : search marker 4 : event item 5, 6 : branch location
	 */
	private void showMarkerBox(LatLong latlong, final int index, String title, int subtitle, final int branchType, final int favoriteType) {
				
		// tab menu hidden
		if(vTabMenu.getVisibility() == View.GONE) {
			return;
		}
		
		// 지도 이동중 instance 사용 중지
		// touch 후 marker display 전 check type
		if(mapMoving == true || zooming) {
			return;
		}
		
		// Only one popup at a time. An open one is closed before a new one is built.
		if(popupMenu != null) {
			popupMenu.dismiss();
		}
		
		if(favoriteType == 4) {
			application.action("170", "", true);
			// popupMenu
			popupMenuView = View.inflate(this, R.layout.event_popup, null);
			// The full-screen window lets a tap on the background layer close the popup.
			popupMenu = new PopupWindow(popupMenuView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			RelativeLayout llMenuParent = (RelativeLayout)popupMenuView.findViewById(R.id.llMenuParent);
			TextView tvTitle = (TextView)popupMenuView.findViewById(R.id.tvTitle);
			TextView tvDesc = (TextView)popupMenuView.findViewById(R.id.tvDesc);
			Button btOK = (Button)popupMenuView.findViewById(R.id.btOK);
			
			// index here points into the application's event list. Columns 3 and 4 hold the title
			// and description.
			tvTitle.setText(application.getEventPois().get(index).get(3));
			tvDesc.setText(application.getEventPois().get(index).get(4));
			
			// event 및 popup 무조건 닫힘 기능
			llMenuParent.setOnClickListener(new View.OnClickListener() {
					// Each handler nulls popupMenu after dismissing, so the null check stops a
					// second dismiss.
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
					}
			});
			
			// event 및 popup 무조건 닫힘 기능
			btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
					}
			});
			
			btOK.setText(Utils.getCurrentLocaleResources(this).getText(R.string.m0015));
			
			// 팝업 위치
			popupMenu.showAtLocation(llLeftMenuParent, Gravity.CENTER, 0, 0);
			
		}else {
			// popupMenu
			popupMenuView = View.inflate(this, R.layout.map_popup_menu, null);
			
			application.action("161", "", true);
			
			popupMenu = new PopupWindow(popupMenuView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			// A negative index means there is no pois row. The marker is handled by its
			// coordinates instead, as a favorite (type 1) or a search marker.
			if(index < 0) {
				// 즐겨찾기 아이템, 검색 마커 선택시, 찾은 위치 처리 	
				if(favoriteType == 1) {
					favoriteMarkerMenu(latlong);
				}else {
					favoriteSearchMarkerMenu(latlong, title);
				}
				return;
			}
			
			RelativeLayout llMenuParent = (RelativeLayout)popupMenuView.findViewById(R.id.llMenuParent);
			TextView tvTitle = (TextView)popupMenuView.findViewById(R.id.tvTitle);
			TextView tvSubTitle = (TextView)popupMenuView.findViewById(R.id.tvSubTitle);
			ImageView ivCategory = (ImageView)popupMenuView.findViewById(R.id.ivCategory);
			Button btPath = (Button)popupMenuView.findViewById(R.id.btPath);
			Button btViewInfo = (Button)popupMenuView.findViewById(R.id.btViewInfo);
			Button btFavorite = (Button)popupMenuView.findViewById(R.id.btFavorite);
			LinearLayout llRemoveMarker = (LinearLayout)popupMenuView.findViewById(R.id.llRemoveMarker);
			Button btRemoveMarker = (Button)popupMenuView.findViewById(R.id.btRemoveMarker);
			LinearLayout llDepartFrom = (LinearLayout)popupMenuView.findViewById(R.id.llDepartFrom);
			Button btDepartFrom = (Button)popupMenuView.findViewById(R.id.btDepartFrom);
			LinearLayout llArriveAt = (LinearLayout)popupMenuView.findViewById(R.id.llArriveAt);
			Button btArriveAt = (Button)popupMenuView.findViewById(R.id.btArriveAt);
			Button btCancel = (Button)popupMenuView.findViewById(R.id.btCancel);
			
			btRemoveMarker.setText(res.getString(R.string.m0102));
			
			int pos = -1;
			
			// For favorites, index is a POI id held in column 0, not a row, so the row is looked
			// up by id. Any failure while reading rows drops the popup.
			if(favoriteType == 1) {
				
				for(int i=0; i<pois.size(); i++) {
					try{
						if(pois.get(i).get(0).equals(String.valueOf(index))) {
							pos = i;
							break;
						}
					}catch(Exception e) {
						return;
					}
				}
				
				// An id with no loaded row falls back to the coordinate-based favorite menu.
				if(pos < 0) {
					favoriteMarkerMenu(latlong);
					return;
				}
				
				System.out.println("TEST123 : " + index + " = " + pos);
				
				application.action("160", "", true);
				
			}else {
				pos = index;
			}
			
			int poiloc = -1;
			if(favoriteType == 5 || favoriteType == 6) {
				
				// poi loc record : lat - float + lon - float + poi index - int
				ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, pos*16, 12);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				int p = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				poiloc = pos;
				// From here pos is a row in pois, while poiloc keeps the poiLocs record number for
				// routing and branch favorites.
				pos = p;
				
			}else {
				// Column 5 holds the poiLocs record number. When it is empty, the record is found
				// by matching the marker's coordinates.
				if(pois.get(pos).get(5).isEmpty()) {
					poiloc = searchPoiLocIndex((float)latlong.latitude, (float)latlong.longitude);
				}else {
					poiloc = Integer.valueOf(pois.get(pos).get(5));
				}
			}
			
			// The poi index read from a branch record can be negative. That case, or a failed
			// lookup, shows no popup.
			if(pos < 0) {
				return;
			}
			
			String codename = "";
			// Column 3 is the category code, matched against column 0 of the content types. Column
			// 2 gives the subtitle. Codes other than "0" to "9" get the on10 icon.
			for(int i=0; i<getContentType().size(); i++) {
				if(pois.get(pos).get(3).equals(getContentType().get(i).get(0))) {
					codename = getContentType().get(i).get(2);
					if(pois.get(pos).get(3).equals("0")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on0));
					}else if(pois.get(pos).get(3).equals("1")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on1));
					}else if(pois.get(pos).get(3).equals("2")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on2));
					}else if(pois.get(pos).get(3).equals("3")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on3));
					}else if(pois.get(pos).get(3).equals("4")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on4));
					}else if(pois.get(pos).get(3).equals("5")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on5));
					}else if(pois.get(pos).get(3).equals("6")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on6));
					}else if(pois.get(pos).get(3).equals("7")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on7));
					}else if(pois.get(pos).get(3).equals("8")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on8));
					}else if(pois.get(pos).get(3).equals("9")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on9));
					}else {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on10));
					}
					
					ivCategory.setVisibility(View.VISIBLE);
					break;
				}
			}
			
			String title2 = pois.get(pos).get(1);
			// The -1 limit keeps trailing empty fields. The display title is the second
			// '|'-separated field.
			String[] poi = title2.split("\\|", -1);
			
			Resources rs = Utils.getCurrentLocaleResources(this);
			title2 = Utils.subStringTitle(poi[1]);
			
			// Category "9" entries get the departure and arrival buttons and have the station text
			// appended to the title.
			if(pois.get(pos).get(3).equals("9")) {
				// 출도 or 도착 메뉴 표시 
				llDepartFrom.setVisibility(View.VISIBLE);
				llArriveAt.setVisibility(View.VISIBLE);
				tvTitle.setText(title2 + getStation());
			}else {
				tvTitle.setText(title2);
			}
			
			tvSubTitle.setText(codename);
			
			// event 및 popup 무조건 닫힘 기능
			llMenuParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(popupMenu != null) {
						popupMenu.dismiss();
						popupMenu = null;
					}
				}
			});
			
			//  길찾기
			btPath.setText(rs.getString(R.string.m0104));
			
			final String title3 = title2;
			final int pos3 = pos;
			final int poiloc3 = poiloc;
			
			btPath.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						// Branch markers reuse their record number. Other markers need column 5 to
						// parse as an int; otherwise the route button does nothing, even when
						// poiloc was found by coordinates.
						int poiloc3_ = -1;
						if(favoriteType == 5 || favoriteType == 6) {
							poiloc3_ = poiloc3;
						}else {
							try {
								poiloc3_ = Integer.parseInt(pois.get(pos3).get(5));
							}catch(Exception e) {
								poiloc3_ = -1;
							}
						}
						
						if(poiloc3_ < 0) {
							return;
						}
						
						// Only the lat and lon floats of the record are needed for the route
						// target.
						ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, poiloc3_*16, 8);
						float latf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						float lonf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						
						setLogState(false);
						
						Intent intent = new Intent(MapActivity.this, MapPathActivity.class);
						intent.putExtra("endTitle", String.valueOf(title3));
						intent.putExtra("endLat", String.valueOf(latf));
						intent.putExtra("endLon", String.valueOf(lonf));
						intent.putExtra("endPoiId", pois.get(pos3).get(0));
						startActivity(intent);
						
						// Called only after the route activity has been started.
						application.removePreMapPoi();
						
						if(favoriteType == 1) {
							application.action("186", pois.get(pos3).get(0), true);
						}else {
							application.action("183", pois.get(pos3).get(0), true);
						}
						
					}
				});
			
			//  상세 보기
			btViewInfo.setText(rs.getString(R.string.m0041));
			
			final int pos4 = pos;
			final int poiloc4 = poiloc;
			
			btViewInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						// 버스정류장 메뉴인경우
						if(pois.get(pos4).get(3).equals("10")) {
							int stationId = 0;
							// busStations holds 20-byte records. Only the leading station id and
							// poi index are read, and the first record whose poi index equals pos4
							// wins.
							for(int i=0; i < busStations.length/20; i++) {
								ByteBuffer byteBuffer = ByteBuffer.wrap(busStations, i*20, 20);
								int s = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
								int p = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
								
								if(pos4 == p) {
									stationId = s;
									break;
								}
							}
							
							// A station id of 0 counts as not found, and no activity is started.
							if(stationId == 0) {
								return;
							}
							
							setLogState(false);
							
							if(favoriteType == 1){
								application.action("725", pois.get(pos4).get(0), true);
							}else {
								application.action("723", pois.get(pos4).get(0), true);
							}
							
							Intent intent = new Intent(MapActivity.this, BusStationActivity.class);
							intent.putExtra("stationId", String.valueOf(stationId));
							application.setLatestStationId(stationId);
							startActivity(intent);
							
							return;
						}
						
						
						if(favoriteType == 1) {
							application.action("126", pois.get(pos4).get(0), true);
						}else {
							application.action("122", pois.get(pos4).get(0), true);
						}	
						
						// With no record number from either source, column 5 is parsed here. An
						// empty or non-numeric value throws.
						if(poiloc4 == -1) {
							poiView(pos4, -1, branchType, Integer.valueOf(pois.get(pos4).get(5)));
						}else {
							poiView(pos4, -1, branchType, poiloc4);
						}
					}
				});
			
			
			//  즐겨찾기에 추가, 즐겨찾기에서 제거
			if(favoriteType == 1) {
				btFavorite.setText(rs.getString(R.string.m0099));
				final int pos5 = pos;
				btFavorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						deletePoiFavorite(pos5, poiloc4);
					}
				});
			}else {
				btFavorite.setText(rs.getString(R.string.m0042));
				final int pos6 = pos;
				btFavorite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(popupMenu != null) {
								popupMenu.dismiss();
								popupMenu = null;
							}
							
							// Branch favorites are saved by the record's coordinates and the POI
							// id, not by row.
							if(favoriteType == 5 || favoriteType == 6) {
								ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, poiloc4*16, 8);
								float latf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
								float lonf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
								addBranchFavorite(title3, latf, lonf, pois.get(pos6).get(0));
							}else {
								addPoiFavorite(pos6);
							}
						}
					});
			}
			
			// Departure and arrival share the same row and title captures.
			final int pos7 = pos;
			//  출발
			btDepartFrom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						poiMenuDepartFrom(title3, pos7, favoriteType);
					}
				});
			btDepartFrom.setText(rs.getText(R.string.m0021));
			
			//  도착
			btArriveAt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						poiMenuArriveAt(title3, pos7, favoriteType);
						
					}
				});
			btArriveAt.setText(rs.getText(R.string.m0022));
			
			//  검색 마커 제거
			if(favoriteType == 3) {
				llRemoveMarker.setVisibility(View.VISIBLE);
				btRemoveMarker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						if(searchMarker != null) {
							mapView.getLayerManager().getLayers().remove(searchMarker);
						}
						
						searchMarker = null;
						searchLocation = null;
					}
				});
			}
			
			//  취소
			btCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
					}
				});
			btCancel.setText(rs.getText(R.string.m0020));
			
			// 팝업 위치
			popupMenu.showAtLocation(llLeftMenuParent, Gravity.CENTER, 0, 0);
		}
	}
	
	// POI Loc 정보에서 poi index를 가져옴
	public int getPoiIndexWithPoiLocIndex(int poilocindex) {
		
		// poi loc record(16byte) - lat - float + lon - float + poi index - int
		ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, poilocindex*16, 16);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		int p = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
		
		return p;
		
	}
	
	// return poi location data index number
	public int searchPoiLocIndex(float lat, float lon) {
		// Linear scan for exact float equality. The callers narrow doubles to float first, so a
		// coordinate must round to the stored float bit for bit. Returns -1 when nothing matches.
		for(int i=0; i<poiLocs.length/16; i++) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, i*16, 16);
			float latf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			float lonf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			if(lat == latf && lon == lonf) {
				return i; 
			}
		}
		
		return -1;
	}
	
	// favorite location marker menu
	private void favoriteMarkerMenu(LatLong latlong) {
		DatabaseHelper helper = new DatabaseHelper(MapActivity.this, "tour.db");
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// The favorite is matched by exact equality on the doubles written into the SQL text. Only
		// the first matching row is used.
		String sql = "select favorite_seq, favorite_title, favorite_desc from tb_favorite where favorite_lon="+latlong.longitude + " and favorite_lat = " + latlong.latitude;
		
		Cursor cursor =  db.rawQuery(sql, null);
		// With no matching row nothing is shown, and the popup built by the caller stays hidden.
		if(cursor.moveToNext()) {
			
			// 즐겨찾기 삭제 SEQ 저장
			deleteFavoriteSeq = cursor.getInt(0);	
			// Kept in fields rather than read from the cursor, because the click handlers run
			// after the cursor and database are closed below.
			locationPathTitle = cursor.getString(1);
			
			// popupMenuView and popupMenu are built by showMarkerBox before this method is called.
			RelativeLayout llMenuParent = (RelativeLayout)popupMenuView.findViewById(R.id.llMenuParent);
			LinearLayout llPath = (LinearLayout)popupMenuView.findViewById(R.id.llPath);
			LinearLayout llViewInfo = (LinearLayout)popupMenuView.findViewById(R.id.llViewInfo);
			Button btPath = (Button)popupMenuView.findViewById(R.id.btPath);
			llViewInfo.setVisibility(View.GONE);
			Button btFavorite = (Button)popupMenuView.findViewById(R.id.btFavorite);
			TextView tvTitle = (TextView)popupMenuView.findViewById(R.id.tvTitle);
			tvTitle.setText(cursor.getString(1));
			Button btCancel = (Button)popupMenuView.findViewById(R.id.btCancel);
			
			// event 및 popup 무조건 닫힘 기능
			llMenuParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(popupMenu != null) {
						popupMenu.dismiss();
						popupMenu = null;
					}
				}
			});
			
			//  길찾기
			btPath.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						setLogState(false);
						
						Intent intent = new Intent(MapActivity.this, MapPathActivity.class);
						intent.putExtra("endTitle", locationPathTitle);
						// Routes to the tapped coordinates with POI id "0", because a favorite
						// found by position has no POI row.
						intent.putExtra("endLat", String.valueOf(latlong.latitude));
						intent.putExtra("endLon", String.valueOf(latlong.longitude));
						intent.putExtra("endPoiId", "0");
						startActivity(intent);
						
						application.action("186", "", true);
					}
				});
			
			
			//  즐겨찾기에서 제거
			btFavorite.setText(res.getString(R.string.m0099));
			btFavorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						// Deletes the favorite whose seq was stored from the most recent lookup.
						deleteFavoriteSeq();
					}
				});
			
			//  취소
			btCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
					}
				});
			btCancel.setText(Utils.getCurrentLocaleResources(this).getText(R.string.m0020));
			
			// 팝업 위치
			popupMenu.showAtLocation(llLeftMenuParent, Gravity.CENTER, 0, 0);
		}
		
		// The handlers set above do not read the cursor, so closing it here does not affect them.
		cursor.close();
		db.close();
	}
}
