package net.torbeza.tour.activity;

import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GeoPoint;
import net.torbeza.tour.utility.GeoTrans;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.widget.CommonMarker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Map screen that requests car and bike routes from a web service, draws the bike route as a
 * polyline and reports each result to the route-search screen and through application.action.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener{
	
	public Application application = null;
	private TextView tvPathTitle = null;
	
	private ArrayList<String> carRouteFormat = null;
	private ArrayList<String> bikeRouteFormat = null;
	
	private CommonMarker searchMarker = null;
	
	private DisplayMetrics dm = null;

	private Polyline polyline = null;
	private Polyline planRoutePath = null;
	private DataTable planRouteList = null;
	
	private float startLat = 0;
	private float startLon = 0;
	private float endLat = 0;
	private float endLon = 0;
	
	private String startPoiId = "";
	private String endPoiId = "";
	private Resources res = null;
	
	/**
	 * msg.what 1 carries the reply text in msg.obj. msg.what 2 takes the failure branch. The
	 * failure code "198" is prefixed "0," when the reply could not be parsed and "1," when it was
	 * empty or the request failed.
	 */
	private void onLoadCarRouteFromWeb(Message msg){
		switch(msg.what){
			case 1 :
				String jsonStr = String.valueOf(msg.obj);
				DataTable path = new DataTable();
				if(jsonStr != null && jsonStr.length() > 0){
					try{
						JSONObject obj = new JSONObject(jsonStr.trim());

						String[] info = carRouteFormat.get(1).split("\\|");
						// The service value is in metres, so 12345 becomes 12.345 km.
						float dbStanceKm = (float) ((float)Utils.getJsonResultInt(obj, info, 0, info.length) / 1000f);
						
						info = carRouteFormat.get(2).split("\\|");
						int time = Utils.getJsonResultInt(obj, info, 0, info.length);
						int dbTimeMin = time / 60;
						int dbTimeHour = dbTimeMin / 60;
						
						info = carRouteFormat.get(3).split("\\|");
						double carCost = (double) Utils.getJsonResultInt(obj, info, 0, info.length);
						
						// Adds 3% to the fare, then drops it to whole hundreds. Example: 12345
						// becomes 12715.35, then 127.1535, floor 127, so cost is 12700.
						carCost = carCost * 1.03;
						carCost = carCost / 100;
						
						int cost = (int) (Math.floor(carCost) * 100);
						
						String resultPrice = NumberFormat.getCurrencyInstance(Locale.KOREA).format(cost);
						
						// Clearing a shown plan route also reloads favourites, and the old route
						// line is removed so only one route is drawn.
						if(planRoutePath != null){
							mapView.getLayerManager().getLayers().remove(planRoutePath);
							planRoutePath = null;
							planRouteList = null;
			    			
			    			loadFavoriteFromDb(true);
						}
						
						if(polyline != null){
							mapView.getLayerManager().getLayers().remove(polyline);
							polyline = null;
						}

						// With no route-search screen open, the title stays as just the blank
						// separator lines.
						String pathTitle = "\n\n";

						if (application.getMapPathActivity() != null) {
							pathTitle = application.getMapPathActivity().getStartTitle() + "\n\n" + application.getMapPathActivity().getEndTitle();
						}
						application.removeBusPopupActivityStack();

						if (application.getMapPathActivity() != null) {
							String startPoiId = application.getMapPathActivity().getStartPoiId();
							String endPoiId = application.getMapPathActivity().getEndPoiId();

							// A POI id equal to this resource string is replaced by the nearest
							// POI to that point's coordinates before it is reported.
							if (startPoiId.equals(res.getString(R.string.m0106))) {
								startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
							}

							if (endPoiId.equals(res.getString(R.string.m0106))) {
								endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
							}

							application.action("197", application.getMapPathActivity().getStartTitle() +
								"," + application.getMapPathActivity().getEndTitle() +
								"," + startPoiId +
								"," + endPoiId, true);


							application.getMapPathActivity().addRecentSearchWord();
							application.getMapPathActivity().dismissProgress();
							application.getMapPathActivity().carRouoteResult(pathTitle, resultPrice, dbTimeMin, dbStanceKm);
						}
					}
					catch (Exception ex) {
						if (application.getMapPathActivity() != null) {
							String startPoiId = application.getMapPathActivity().getStartPoiId();
							String endPoiId = application.getMapPathActivity().getEndPoiId();

							if (startPoiId.equals(res.getString(R.string.m0106))) {
								startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
							}

							if (endPoiId.equals(res.getString(R.string.m0106))) {
								endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
							}

							application.action("198", "0,"+application.getMapPathActivity().getStartTitle() +
									"," + application.getMapPathActivity().getEndTitle() +
									"," + startPoiId +
									"," + endPoiId, true);

							application.getMapPathActivity().dismissProgress();
							application.getMapPathActivity().toast(R.string.m0123);
						}
					}
				}
				else{
					if (application.getMapPathActivity() != null) {
						String startPoiId = application.getMapPathActivity().getStartPoiId();
						String endPoiId = application.getMapPathActivity().getEndPoiId();

						if (startPoiId.equals(res.getString(R.string.m0106))) {
							startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
						}

						if (endPoiId.equals(res.getString(R.string.m0106))) {
							endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
						}

						application.action("198", "1,"+application.getMapPathActivity().getStartTitle() +
                                "," + application.getMapPathActivity().getEndTitle() +
                                "," + startPoiId +
                                "," + endPoiId, true);

						application.getMapPathActivity().dismissProgress();
						application.getMapPathActivity().toast(R.string.m0126);
					}
				}
				break;
			case 2 :
				if (application.getMapPathActivity() != null) {
					String startPoiId = application.getMapPathActivity().getStartPoiId();
					String endPoiId = application.getMapPathActivity().getEndPoiId();

					if (startPoiId.equals(res.getString(R.string.m0106))) {
						startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
					}

					if (endPoiId.equals(res.getString(R.string.m0106))) {
						endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
					}

					application.action("198", "1,"+application.getMapPathActivity().getStartTitle() +
							"," + application.getMapPathActivity().getEndTitle() +
							"," + startPoiId +
							"," + endPoiId, true);

					application.getMapPathActivity().dismissProgress();
					application.getMapPathActivity().toast(R.string.m0126);
				}
				break;
		}
	}
	
	private void loadBikeRouteFromWeb(float slat, float slon, float elat, float elon){
		// Entries 0 to 7 are all read later, so with fewer than eight entries no request is sent.
		if(bikeRouteFormat == null || bikeRouteFormat.size() < 8){
			return;
		}
		
		Handler mHandle = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				onLoadBikeRouteFromWeb(msg);
			}
		};
		
		WebServiceParam param = new WebServiceParam();
		String url = "";
		try{
			// Entry 0 is the URL template. Each point is passed as "lon,lat,start" or
			// "lon,lat,end", with longitude first.
			url = String.format(bikeRouteFormat.get(0)
							   ,URLEncoder.encode(String.valueOf(slon) + "," + String.valueOf(slat) + ",start", "utf-8")
							   ,URLEncoder.encode(String.valueOf(elon) + "," + String.valueOf(elat) + ",end"), 
							   "utf-8"
							   );
		}
		catch (Exception ex) {
			
		}
		
		param.setUrl(url);

		callAsyncXml(param, mHandle);
	}
	
	/**
	 * Same message contract as the car route. Here "190" reports success and "191" reports failure
	 * with the same "0,"/"1," prefix. Format entries: 1 distance, 2 seconds, 3 price, 4 start xy,
	 * 5 end xy, 6 path array. Each entry is a "|"-separated JSON key path.
	 */
	private void onLoadBikeRouteFromWeb(Message msg){
		switch(msg.what){
			case 1 :
				String jsonStr = String.valueOf(msg.obj);

				DataTable path = new DataTable();
				if(jsonStr != null && jsonStr.length() > 0){
					try{
						JSONObject obj = new JSONObject(jsonStr.trim());

						String[] info = bikeRouteFormat.get(1).split("\\|");
						float distance = (float) ((float)Utils.getJsonResultInt(obj, info, 0, info.length) / 1000f);

						info = bikeRouteFormat.get(2).split("\\|");
						int time = Utils.getJsonResultInt(obj, info, 0, info.length);
						
						// Seconds are split into whole hours and leftover minutes. For example,
						// 3725 s gives 1 h 2 min.
						int hour = time / 3600;
						int min = (time % 3600) / 60;

						String timeStr = "";
						
						// The hour+minute, hour-only and minute-only templates each receive the
						// distance with one decimal. A trip under a minute shows 0 minutes.
						if(hour > 0 && min > 0){
							timeStr = String.format(res.getString(R.string.m0115), 
									String.format("%.1f", distance), 
									String.valueOf(hour), 
									String.valueOf(min));
						}
						else if(hour > 0){
							timeStr = String.format(res.getString(R.string.m0128), 
									String.format("%.1f", distance), 
									String.valueOf(hour));
						}
						else{
							timeStr = String.format(res.getString(R.string.m0114), 
									String.format("%.1f", distance), 
									String.valueOf(min));
						}

						info = bikeRouteFormat.get(3).split("\\|");
						int iPrice = Utils.getJsonResultInt(obj, info, 0, info.length);
						
						info = bikeRouteFormat.get(4).split("\\|");
						String sxy = Utils.getJsonResultString(obj, info, 0, info.length);
						
						String[] sxyArr = sxy.split(",");
						
						double startX = Double.parseDouble(sxyArr[0]);
						double startY = Double.parseDouble(sxyArr[1]);
						
						// The service sends offset, scaled coordinates; undo that before converting
						startX = (startX - 340000000) / 10;
						startY = (startY - 130000000) / 10;
						
						GeoPoint start = new GeoPoint(startX, startY);
						GeoPoint startGP = GeoTrans.convert(4, 0, start);	
						
						// The converted point keeps longitude in X and latitude in Y, while
						// LatLong takes latitude first.
						LatLong startLatLong = new LatLong(startGP.getY(), startGP.getX());
						
						info = bikeRouteFormat.get(5).split("\\|");
						sxy = Utils.getJsonResultString(obj, info, 0, info.length);
						sxyArr = sxy.split(",");
						
						startX = Double.parseDouble(sxyArr[0]);
						startY = Double.parseDouble(sxyArr[1]);
						
						// Same offset and scale as the start point. For example, 341234560 becomes
						// 123456.
						startX = (startX - 340000000) / 10;
						startY = (startY - 130000000) / 10;
						
						start = new GeoPoint(startX, startY);
						startGP = GeoTrans.convert(4, 0, start);
						
						LatLong endLatLong = new LatLong(startGP.getY(), startGP.getX());
						
						double sY;
						double sX;

						info = bikeRouteFormat.get(6).split("\\|");

						JSONArray jsonArr = Utils.getJsonResultArray(obj, info, 0, info.length);

						// A line width of 5 dp is converted to pixels for this screen's density.
						float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
						
            Paint strokePaint = AndroidGraphicFactory.INSTANCE.createPaint();
            strokePaint.setColor(res.getColor(R.color.PlanRouteColor));
            strokePaint.setStrokeWidth(lineWidth);
            strokePaint.setStyle(Style.STROKE);
            
            // maxX and minX hold latitudes and maxY and minY hold longitudes. They are seeded from
            // the two endpoints, so the bounds always include them.
            double maxX = startLatLong.latitude > endLatLong.latitude ? startLatLong.latitude : endLatLong.latitude;
            double maxY = startLatLong.longitude > endLatLong.longitude ? startLatLong.longitude : endLatLong.longitude;
            double minX = startLatLong.latitude < endLatLong.latitude ? startLatLong.latitude : endLatLong.latitude;
            double minY = startLatLong.longitude < endLatLong.longitude ? startLatLong.longitude : endLatLong.longitude;
            
            if(planRoutePath != null){
    			mapView.getLayerManager().getLayers().remove(planRoutePath);
    			planRoutePath = null;
    			planRouteList = null;
    			
    			loadFavoriteFromDb(true);
    		}
    		
    		if(polyline != null){
    			mapView.getLayerManager().getLayers().remove(polyline);
    			polyline = null;
    		}

            polyline = new Polyline(strokePaint, AndroidGraphicFactory.INSTANCE);
    		List<LatLong> latLongList = polyline.getLatLongs();
    		// The order of points sets how the line is drawn: the start point first, then each
    		// path point in reply order, then the end point last.
    		latLongList.add(startLatLong);
    		
    		for(int i=0;i<jsonArr.length();++i){
    			JSONObject paths = jsonArr.getJSONObject(i);
    			String ptm = paths.getString(carRouteFormat.get(7));

    			// Empty segments are skipped. Points are separated by spaces and each is "x,y". A
    			// point without both parts is dropped.
    			if(ptm.length() == 0){
    				continue;
    			}

    			String[] xyArr = ptm.split(" ");
				if(xyArr.length > 0){
    				for(int j=0; j<xyArr.length; ++j) {
    					String[] xy = xyArr[j].split(",");
						
    					if(xy.length > 1){
    						sX = Double.parseDouble(xy[0]);
    						sY = Double.parseDouble(xy[1]);
    						
    						sX = (sX - 340000000) / 10;
    						sY = (sY - 130000000) / 10;
    						
    						start = new GeoPoint(sX, sY);
    						startGP = GeoTrans.convert(4, 0, start);

    						LatLong ptLatLong = new LatLong(startGP.getY(), startGP.getX());

    						latLongList.add(ptLatLong);
    						
    						if(maxX < ptLatLong.latitude){
    							maxX = ptLatLong.latitude;
    						}
    						
    						if(maxY < ptLatLong.longitude){
    							maxY = ptLatLong.longitude;
    						}
    						
    						if(minX > ptLatLong.latitude){
    							minX = ptLatLong.latitude;
    						}
    						
    						if(minY > ptLatLong.longitude){
    							minY = ptLatLong.longitude;
    						}
    					}
    				}
    			}
			}

    		latLongList.add(endLatLong);
    		mapView.getLayerManager().getLayers().add(polyline);
    		
    		LatLong center = new LatLong((maxX + minX)/2, (maxY + minY)/2);

    		// Pick the largest zoom level (not below 11) at which the whole route fits on screen
    		long zoom;
    		byte zoomLevel = 18;
    		for(;;) {
    			if(zoomLevel < 11) {
    				zoomLevel = 11;
    				break;
    			}
    			// The tile size is read on every pass, which gives the map size for the zoom level
    			// being tried.
    			int tileSize = this.mapView.getModel().displayModel.getTileSize();
    			long mapSize = MercatorProjection.getMapSize(zoomLevel, tileSize);
    			double pixelX = MercatorProjection.longitudeToPixelX(center.longitude, mapSize);
    			double pixelY = MercatorProjection.latitudeToPixelY(center.latitude, mapSize);
    			// Moving +x and -y from the centre gives the north-east corner, so minLL holds the
    			// largest latitude and longitude. maxLL is the south-west corner. Both sit 45% of
    			// the screen from the centre, so the route must fit within 90% of the width and
    			// height.
    			LatLong minLL = MercatorProjection.fromPixels(pixelX + this.dm.widthPixels * 0.45, pixelY - this.dm.heightPixels * 0.45, mapSize);
    			LatLong maxLL = MercatorProjection.fromPixels(pixelX - this.dm.widthPixels * 0.45, pixelY + this.dm.heightPixels * 0.45, mapSize);
    			// The loop stops at the first level, counting down from 18, where the whole
    			// bounding box lies inside those corners.
    			if(maxX <= minLL.latitude && minX > maxLL.latitude &&
    					maxY < minLL.longitude && minY > maxLL.longitude
    				) {
    				break;
    			}
    			zoomLevel--;
    		}
    		zoom = zoomLevel;

    		// The zoom is set before the animation, so the move to the centre happens at the zoom
    		// that fits the route.
    		mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
    		mapView.getModel().mapViewPosition.animateTo(center);

    		tvPathTitle.setText(timeStr);
    		changeViewToOnWalkingRouteClicked();
    		
    		if(searchMarker != null){
    			mapView.getLayerManager().getLayers().remove(searchMarker);
    			
    			searchMarker = null;
    		}

    		application.removeBusPopupActivityStack();

    		// On success the route-search screen records the search and is finished. The POI
    		// screen is then finished and its reference cleared.
    		if (application.getMapPathActivity() != null) {
    			String startPoiId = application.getMapPathActivity().getStartPoiId();
    			String endPoiId = application.getMapPathActivity().getEndPoiId();

    			if (startPoiId.equals(res.getString(R.string.m0106))) {
    				startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
    			}

    			if (endPoiId.equals(res.getString(R.string.m0106))) {
    				endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
    			}

    			application.action("190", application.getMapPathActivity().getStartTitle() +
								"," + application.getMapPathActivity().getEndTitle() +
						"," + startPoiId +
						"," + endPoiId, true);

    			application.getMapPathActivity().addRecentSearchWord();
    			application.getMapPathActivity().finish();
    		}

    		if (application.getMapPoiActivity() != null) {
                application.getMapPoiActivity().finish();
                application.setMapPoiActivity(null);
            }

    		// The region refresh is queued 500 ms after the zoom and move are requested.
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				regionUpdate(1, false);
    			}
    		}, 500);

					}
					catch (Exception ex) {
						if (application.getMapPathActivity() != null) {
							String startPoiId = application.getMapPathActivity().getStartPoiId();
							String endPoiId = application.getMapPathActivity().getEndPoiId();

							if (startPoiId.equals(res.getString(R.string.m0106))) {
								startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
							}

							if (endPoiId.equals(res.getString(R.string.m0106))) {
								endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
							}

							application.action("191", "0,"+application.getMapPathActivity().getStartTitle() +
									"," + application.getMapPathActivity().getEndTitle() +
									"," + startPoiId +
									"," + endPoiId, true);

							application.getMapPathActivity().toast(R.string.m0123);
        				}
					}
				}
				else{
					if (application.getMapPathActivity() != null) {
						String startPoiId = application.getMapPathActivity().getStartPoiId();
						String endPoiId = application.getMapPathActivity().getEndPoiId();

						if (startPoiId.equals(res.getString(R.string.m0106))) {
							startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
						}

						if (endPoiId.equals(res.getString(R.string.m0106))) {
							endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
						}

						application.action("191", "1,"+application.getMapPathActivity().getStartTitle() +
								"," + application.getMapPathActivity().getEndTitle() +
								"," + startPoiId +
								"," + endPoiId, true);

						application.getMapPathActivity().toast(R.string.m0126);
					}
				}
				break;
			case 2 :
				if (application.getMapPathActivity() != null) {
					String startPoiId = application.getMapPathActivity().getStartPoiId();
					String endPoiId = application.getMapPathActivity().getEndPoiId();

					if (startPoiId.equals(res.getString(R.string.m0106))) {
						startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
					}

					if (endPoiId.equals(res.getString(R.string.m0106))) {
						endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
					}

					application.action("191", "1,"+application.getMapPathActivity().getStartTitle() +
							"," + application.getMapPathActivity().getEndTitle() +
							"," + startPoiId +
							"," + endPoiId, true);
					application.getMapPathActivity().toast(R.string.m0126);
				}
				break;
		}
	}
}
