package net.torbeza.tour.activity;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.CommonMarker;
import net.torbeza.tour.widget.RotatingMarker;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener{

	public Application application = null;

	private PopupWindow popupMenu = null;
	private View popupMenuView = null;
	private LinearLayout llLeftMenuParent = null;
	private TextView tvPathTitle = null;

	// DB
	private DataTable pois = null;
	private byte[] poiLocs = null;

	private RotatingMarker currentMarker = null;
	private CommonMarker   searchMarker = null;
	private CommonMarker   favoritMarker = null;

	private DisplayMetrics dm = null;

	private List<Layer> favoriteLayer = null;
	private List<Layer> favoriteLayerBefore = null;
	private List<Layer> eventPoiLayer = null;
	private List<Layer> eventPoiLayerBefore = null;

	// Location, Sensor
	private LatLong currentLocation = null;
	private LatLong searchLocation = null;

	private int deleteFavoriteSeq = -1;
	private Polyline polyline = null;
	private Polyline planRoutePath = null;
	private DataTable planRouteList = null;
	private boolean makePlanState = false;
	private Resources res = null;

	private void favoriteSearchMarkerMenu(LatLong dLatLong, String title) {
		String remark = "";
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Coordinates are cast to float before going into the SQL text. A row matches only if its
		// stored value equals that float rendering.
		Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_poi_id from tb_favorite where favorite_lon="+(float)dLatLong.longitude+" and favorite_lat="+(float)dLatLong.latitude, null);
		if (cursor.moveToNext()) {
			title = cursor.getString(0);
			// The description is shown only for favorites with an empty favorite_poi_id.
			remark = (cursor.getString(2).equals("") ? cursor.getString(1) : "");
		}
		cursor.close();
		db.close();

		RelativeLayout llMenuParent = (RelativeLayout) popupMenuView.findViewById(R.id.llMenuParent);
		LinearLayout llViewInfo = (LinearLayout) popupMenuView.findViewById(R.id.llViewInfo);
		LinearLayout llFavoriteTap = (LinearLayout) popupMenuView.findViewById(R.id.llFavoriteTap);
		LinearLayout llRemoveMarker = (LinearLayout) popupMenuView.findViewById(R.id.llRemoveMarker);
		LinearLayout llPath = (LinearLayout) popupMenuView.findViewById(R.id.llPath);

		llViewInfo.setVisibility(View.GONE);
		llFavoriteTap.setVisibility(View.GONE);
		llPath.setVisibility(View.GONE);
		
		TextView tvTitle = (TextView) popupMenuView.findViewById(R.id.tvTitle);
		TextView tvSubTitle = (TextView) popupMenuView.findViewById(R.id.tvSubTitle);
		tvTitle.setText(title);
		tvSubTitle.setText(remark);
		
		Button btCancel = (Button) popupMenuView.findViewById(R.id.btCancel);
		Button btRemoveMarker = (Button) popupMenuView.findViewById(R.id.btRemoveMarker);
		btRemoveMarker.setText(res.getString(R.string.m0102));
		
		llMenuParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupMenu != null) {
					popupMenu.dismiss();
					popupMenu = null;
				}
			}
		});
		
		llRemoveMarker.setVisibility(View.VISIBLE);
		btRemoveMarker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (popupMenu != null) {
					popupMenu.dismiss();
					popupMenu = null;
				}
				if (searchMarker != null) {
					mapView.getLayerManager().getLayers().remove(searchMarker);
				}	
				searchMarker = null;
				searchLocation = null;
			}
		});
		
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupMenu != null) {
					popupMenu.dismiss();
					popupMenu = null;
				}
			}
		});
		btCancel.setText(Utils.getCurrentLocaleResources(this).getText(R.string.m0020));
		// popupMenu and popupMenuView must already exist; the click handlers set popupMenu to null
		// after dismissing.
		popupMenu.showAtLocation(llLeftMenuParent, Gravity.CENTER, 0, 0);
	}

	private void deleteFavoriteSeq() {
		String title = "";
		String desc = "";
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq from tb_favorite where favorite_seq ="+deleteFavoriteSeq+" limit 1", null);
		while(cursor.moveToNext()) {
			cursor.getString(4);
			title = cursor.getString(0);
			desc = cursor.getString(1);
			cursor.getString(3);
			cursor.getString(2);
		}
		cursor.close();

		db.execSQL("delete from tb_favorite where favorite_seq="+deleteFavoriteSeq);
		db.close();

		// The title and description are read before the delete so they can be logged. Commas
		// become spaces because the payload is comma-separated. With no matching row, two empty
		// fields are logged.
		application.action("311",title.replace(",", " ")+","+desc.replace(",", " "), true);
		regionUpdate(2,true);
	}

	// 리스트에서 플랜표시
	public void viewPlanRoute(DataTable plans) {
		planRouteList = new DataTable();
		planRouteList = plans;

		// Runs after planRouteList is set, so favorites on the plan get numbered markers.
		loadFavoriteFromDb(true);

		float strokeDensityPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
		Paint polylinePaint = AndroidGraphicFactory.INSTANCE.createPaint();
		polylinePaint.setColor(res.getColor(R.color.PlanRouteColor));
		polylinePaint.setStrokeWidth(strokeDensityPixels);
		polylinePaint.setStyle(Style.STROKE);

		if (polyline != null) {
			mapView.getLayerManager().getLayers().remove(polyline);
			polyline = null;
		}

		if (planRoutePath != null) {
			mapView.getLayerManager().getLayers().remove(planRoutePath);
			planRoutePath = null;
		}

		planRoutePath = new Polyline(polylinePaint, AndroidGraphicFactory.INSTANCE);
		List<LatLong> geoPointList = planRoutePath.getLatLongs();

		// These starting bounds only work for positive coordinates and at least one stop.
		double max_lat = 0;
		double min_lat = 1000;
		double max_lon = 0;
		double min_lon = 1000;
		LatLong latLong = null;

		String planOut = "";
		for (int i = 0; i < planRouteList.size(); i ++) {
			latLong = new LatLong(Double.parseDouble(planRouteList.get(i).get(3)), Double.parseDouble(planRouteList.get(i).get(2)));
			geoPointList.add(latLong);
			if (max_lat < latLong.latitude) max_lat = latLong.latitude;
			if (max_lon < latLong.longitude) max_lon = latLong.longitude;
			if (min_lat > latLong.latitude) min_lat = latLong.latitude;
			if (min_lon > latLong.longitude) min_lon = latLong.longitude;
			// Each stop adds three comma-separated fields: column 4, then latitude and longitude
			// only when column 4 is not positive. Stops with 7 and then 0 at 37.5/127.0 give
			// "7,,,0,37.5,127.0".
			if (i == 0) { 
				if (Integer.parseInt(planRouteList.get(i).get(4)) > 0) {
					planOut = planRouteList.get(i).get(4)+",,";
				} else {
					planOut = planRouteList.get(i).get(4)+","+planRouteList.get(i).get(3)+","+planRouteList.get(i).get(2);
				}
			} else {
				if (Integer.parseInt(planRouteList.get(i).get(4)) > 0) {
					planOut += ","+planRouteList.get(i).get(4)+",,";
				} else {
					planOut += ","+planRouteList.get(i).get(4)+","+planRouteList.get(i).get(3)+","+planRouteList.get(i).get(2);
				}
			}
		}
		application.action("320", planOut, true);	

		mapView.getLayerManager().getLayers().add(planRoutePath);
		LatLong midLatLong = new LatLong((max_lat+min_lat)/2, (max_lon+min_lon)/2);
		// highest zoom level whose view still holds the whole route, at least 9
		byte level = 9;
			
		// Tries zoom levels from 18 down to 9. The first level whose box, 90% of the screen width
		// and height around the midpoint, contains every stop is used.
		for (byte zoomLevel = 18; zoomLevel >= 9; --zoomLevel) { 
			long mapSize = MercatorProjection.getMapSize((byte)zoomLevel, this.mapView.getModel().displayModel.getTileSize());
			double pointX = MercatorProjection.longitudeToPixelX(midLatLong.longitude, mapSize);
			double pointY = MercatorProjection.latitudeToPixelY(midLatLong.latitude, mapSize);
			LatLong ur = MercatorProjection.fromPixels(pointX+dm.widthPixels*0.45, pointY-dm.heightPixels*0.45, mapSize);
			LatLong ll = MercatorProjection.fromPixels(pointX-dm.widthPixels*0.45, pointY+dm.heightPixels*0.45, mapSize);
			if (max_lat <= ur.latitude && min_lat > ll.latitude && max_lon < ur.longitude && min_lon > ll.longitude) {
				level = zoomLevel;
				break;
			}
		}
		this.mapView.getModel().mapViewPosition.setZoomLevel((byte)level);
		this.mapView.getModel().mapViewPosition.animateTo(midLatLong);

		tvPathTitle.setText(res.getString(R.string.m0150));
		changeViewToOnWalkingRouteClicked();
		
		if (searchMarker != null) {
			mapView.getLayerManager().getLayers().remove(searchMarker);
			searchMarker = null;
		}
		
		if (application.getRecommendActivity() != null) application.getRecommendActivity().dismissProgress();
		if (application.getMainActivity() != null) { 
			setLogState(false);
			application.getMainActivity().menuSelect(0);
		}
		// makePlanState is set before the delayed regionUpdate, which runs on this thread's Looper
		// after 500 ms.
		makePlanState = true;
		new Handler().postDelayed(new Runnable(){
			public void run() {
				regionUpdate(1, false);
			}
		},500);
	}

	/**
	 * Only the first halving happens here; after that the search continues in searchPoiBIndex with
	 * the same rules.
	 */
	private int searchStationExitBIndex(float longitude, int iHigh, int iLow, byte[] aiBuffer) {
		int mid = (int) Math.ceil((iHigh + iLow) / 2);
		float Long = ByteBuffer.wrap(aiBuffer, mid * 16, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();

		if (mid == iHigh)
			return mid;
		else if (Long > longitude)
			return searchPoiBIndex(longitude, iHigh, mid, aiBuffer);
		else
			return searchPoiBIndex(longitude, mid, iLow, aiBuffer);
	}

	/**
	 * Binary search over 16-byte records sorted by a little-endian float longitude at offset 0.
	 * The division is integer division before Math.ceil, so mid is always rounded down. The search
	 * stops when mid equals iHigh, i.e. once iLow - iHigh is at most 1. For iHigh 0 and iLow 9,
	 * the first mid is 4. aiBuffer must hold at least one record, or the first read throws.
	 */
	private int searchPoiBIndex(float longitude, int iHigh, int iLow, byte[] aiBuffer) {
		int mid = (int) Math.ceil((iHigh + iLow) / 2);
		float Long = ByteBuffer.wrap(aiBuffer, mid * 16, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();

		if (mid == iHigh)
			return mid;
		else if (Long > longitude)
			return searchPoiBIndex(longitude, iHigh, mid, aiBuffer);
		else
			return searchPoiBIndex(longitude, mid, iLow, aiBuffer);
	}

	/**
	 * Binary search over 8-byte records sorted by a little-endian short id at offset 0, returning
	 * the index of the first record with poiId, or -1 once the range collapses. The id is read as
	 * a short, so poiId values above 32767 never match.
	 */
	private int searchEdgeBIndex(int poiId, int iHigh, int iLow, byte[] aiBuffer) {
		int mid = (int) Math.ceil((iHigh + iLow) / 2);
		if (iHigh == iLow) {
			return -1;
		} else if (iHigh == 0 && iLow == 1) {
			mid = 0;
		}
		// In a two-record range the floor midpoint equals iHigh, so the upper record is checked
		// instead and the search still advances.
		if (mid > 0 && mid == iHigh && mid < iLow) {
			mid++;
		}
		//line_id 찾기
		short id = ByteBuffer.wrap(aiBuffer, mid * 8, 8).order(ByteOrder.LITTLE_ENDIAN).getShort();

		// line_id가 같은지 비교 시작
		if (id == poiId) {
			// Walks back to the first record of a run of equal ids; reaching the start of the
			// buffer returns 0.
			for (int j = mid-1; j >= 0; j--) { 
				id = ByteBuffer.wrap(aiBuffer, j * 8, 8).order(ByteOrder.LITTLE_ENDIAN).getShort();
				if (id != poiId) {
					return j+1;
				}
			}
			return 0;
		} else { 
			if (id > poiId) {
				return searchEdgeBIndex(poiId, iHigh, mid, aiBuffer);
			} else {
				return searchEdgeBIndex(poiId, mid, iLow, aiBuffer);
			}
		}
	}

	/******************* 신규 지역코드 로직 *******************/
	private int userRegionNew() {
		int result = 1;
		// Outside the box of 124–132 E and 33–39 N the result is 2. Inside it, the result stays 1
		// unless some center lies under 200 by Utils.distFrom. currentLocation must be set.
		if (currentLocation.longitude < 124.0 || currentLocation.longitude > 132.0 || currentLocation.latitude < 33.0 || currentLocation.latitude > 39.0) return 2;
		float nowDist = 1000000;
		// region centers; a region code is the list index plus 10
		List<LatLong> areaList = new ArrayList<LatLong>();
		areaList.add(new LatLong(37.5, 127.0));
		areaList.add(new LatLong(38.0, 124.7));
		areaList.add(new LatLong(37.8, 127.7));
		areaList.add(new LatLong(37.8, 128.9));
		areaList.add(new LatLong(36.4, 127.4));
		areaList.add(new LatLong(36.6, 127.5));
		areaList.add(new LatLong(35.8, 127.1));
		areaList.add(new LatLong(35.2, 126.8));
		areaList.add(new LatLong(35.9, 128.6));
		areaList.add(new LatLong(35.2, 129.1));
		areaList.add(new LatLong(37.5, 130.9));
		areaList.add(new LatLong(33.5, 126.5));
		for (int i=0; i < areaList.size(); i++) {
			float distance = Utils.distFrom((float)currentLocation.latitude, (float)currentLocation.longitude, (float)areaList.get(i).latitude, (float)areaList.get(i).longitude);
			if (distance < 200) {				
				if (distance < nowDist) {
					// 지역 파악한 경우 
					result = i + 10;
					nowDist = distance;
				}
			}
		}
		return result;
	}

	/* Event Poi */
	private void loadEventPois() {		
		eventPoiLayer.clear();

		if (application.getEventPois() != null) {
			for (int i=0; i<application.getEventPois().size(); i++) {
				// Event POI columns are latitude, longitude, drawable name and title.
				LatLong latLong = new LatLong(Double.parseDouble(application.getEventPois().get(i).get(0)), Double.parseDouble(application.getEventPois().get(i).get(1)));
				String title = Utils.subStringTitle(application.getEventPois().get(i).get(3));

				int resource = getResources().getIdentifier(application.getEventPois().get(i).get(2), "drawable", getPackageName());

				CommonMarker marker = createEventMarker(resource, latLong, i, title);
				eventPoiLayer.add(marker);
			}
			mapView.getLayerManager().getLayers().addAll(eventPoiLayer); 
		}

		// Same swap as the favorites: new event markers first, then the previous set is removed
		// and remembered for the next reload.
		for (int i=0; i<eventPoiLayerBefore.size(); i++) {
			mapView.getLayerManager().getLayers().remove(eventPoiLayerBefore.get(i));
		}
		eventPoiLayerBefore.clear();
		eventPoiLayerBefore.addAll(eventPoiLayer);
	}
	
	/*********************************** Favorite DB Load *****************************************/
	public void loadFavoriteFromDb(boolean update) {
		// Loads once; later calls do nothing unless update is true.
		if (favoriteLayer.size() > 0 && !update) return;
		
		favoriteLayer.clear();
		// DB Open

		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq from tb_favorite where city_id = "+application.getUserCity(), null);
		while (cursor.moveToNext()) {
			LatLong latLong = new LatLong(cursor.getDouble(3), cursor.getDouble(2));
			String title = Utils.subStringTitle(cursor.getString(0));
			int resId = R.drawable.heart;
			// While a plan is shown, only favorites whose favorite_seq matches column 5 of a plan
			// row are drawn. Each gets the numbered heart for its position. Positions after 15
			// keep the plain heart.
			if (planRouteList != null && planRouteList.size() > 0) {
				for(int i = 0; i < planRouteList.size(); i ++) {
					if (cursor.getInt(5) == Integer.parseInt(planRouteList.get(i).get(5))) {
						Log.i("POI", "this.planRouteList.get("+i+").get(5) : " + Integer.parseInt(planRouteList.get(i).get(5)));
						if (i == 0) {
							resId = R.drawable.heart1;
						} else if (i == 1) {
							resId = R.drawable.heart2;
						} else if (i == 2) { 
							resId = R.drawable.heart3;
						} else if (i == 3) { 
							resId = R.drawable.heart4;
						} else if (i == 4) { 
							resId = R.drawable.heart5;
						} else if (i == 5) {
							resId = R.drawable.heart6;
						} else if (i == 6) { 
							resId = R.drawable.heart7;
						} else if (i == 7) { 
							resId = R.drawable.heart8;
						} else if (i == 8) { 
							resId = R.drawable.heart9;
						} else if (i == 9) { 
							resId = R.drawable.heart10;
						} else if (i == 10) {
							resId = R.drawable.heart11;
						} else if (i == 11) { 
							resId = R.drawable.heart12;
						} else if (i == 12) { 
							resId = R.drawable.heart13;
						} else if (i == 13) { 
							resId = R.drawable.heart14;
						} else if (i == 14) { 
							resId = R.drawable.heart15;
						}
						favoritMarker = createFavoriteMarker(resId, latLong, cursor.getInt(4), title);
						favoriteLayer.add(favoritMarker);
						break;
					}
				}
			} else {
				CommonMarker marker = createFavoriteMarker(resId, latLong, (int)cursor.getInt(4), title);
				favoriteLayer.add(marker);
			}
		}
		mapView.getLayerManager().getLayers().addAll(favoriteLayer);
		cursor.close();
		db.close();

		// New markers are added before the previous set is removed. The Before list then records
		// what is now on the map, for the next reload.
		for (int i=0; i<favoriteLayerBefore.size(); i++) {
			mapView.getLayerManager().getLayers().remove(favoriteLayerBefore.get(i));
		}
		favoriteLayerBefore.clear();
		favoriteLayerBefore.addAll(favoriteLayer);
		// Removing and re-adding moves the current and search markers to the end of the layer
		// list, so they draw above the favorites.
		if (currentMarker != null) {
			mapView.getLayerManager().getLayers().remove(currentMarker);
			mapView.getLayerManager().getLayers().add(currentMarker);
		}
		if (searchMarker != null) {
			mapView.getLayerManager().getLayers().remove(searchMarker);
			mapView.getLayerManager().getLayers().add(searchMarker);
		}
	}
	
	private int nearPoi(float lon, float lat) {
		float nowLongitude;
		float nowLatitude;
		float dx, dy, distance;
		int nowPoiId = -1;
		float nowDistance = 100000;

		// Starts near the first record 0.01 degrees west of lon. Because records are sorted by
		// longitude, the loop can stop at the first one more than 0.01 degrees east.
		int minpoi = searchPoiBIndex(lon -(float) 0.01, 0, poiLocs.length / 16 - 1, poiLocs);
		cont: for (int i = minpoi; i < poiLocs.length / 16; i++) {
			// 위치, POI검색
			ByteBuffer bb = ByteBuffer.wrap(poiLocs, i * 16, 12);
			nowLongitude = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			nowLatitude = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			int poi_id = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();

			if (lon + (float) 0.01 < nowLongitude)
				break;

			// POIs whose column 4 is above zero are skipped. So is any record whose pois row is
			// missing or does not parse. The distance is squared degrees and is used only to
			// compare candidates.
			try { 
				if (Integer.parseInt(pois.get(poi_id).get(4)) > 0) continue cont;
				if (!(nowLatitude >= lat - (float) 0.01 && nowLatitude <= lat + (float) 0.01)) continue cont;
				dy = nowLatitude - lat;
				dx = nowLongitude - lon;
				distance = dx * dx + dy * dy;
				if (!(nowDistance > distance)) continue cont;
			} catch (Exception e) {
				continue cont;
			}
			nowPoiId = Integer.parseInt(pois.get(poi_id).get(0));
			nowDistance = distance;
		}
		// 0 means no POI was found within the ±0.01 degree box.
		if (nowPoiId > 0) {
			return nowPoiId;
		} else {
			return 0;
		}
	}
}
