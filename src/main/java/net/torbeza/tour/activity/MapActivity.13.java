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
import java.util.ArrayList;
import java.util.List;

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

public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
	public Application application = null;
	private TextView tvPathTitle = null;
	private DataTable pois = null;
	private ArrayList<String> walkingRouteFormat = null;
	private CommonMarker searchMarker = null;
	private DisplayMetrics dm = null;
	private Polyline polyline = null;
	private Polyline planRoutePath = null;
	private DataTable planRouteList = null;
	private float startLat = 0;
	private float startLon = 0;
	private float endLat = 0;
	private float endLon = 0;
	private String startTitle = "";
	private String endTitle = "";
	private String startPoiId = "";
	private String endPoiId = "";
	private String busStartPoiId = "";
	private String busEndPoiId = "";
	private String busStartTitle = "";
	private String busEndTitle = "";
	private String metroStartPoiId = "";
	private String metroEndPoiId = "";
	private String metroStartTitle = "";
	private String metroEndTitle = "";
	private boolean publicWalkingPath = false;
	private Resources res = null;

    /**
     * Handles the reply for one walking leg of a transit trip and draws it. startPoi picks the
     * transit endpoints: 0 metro, 1 bus, 2 the POI row whose column 7 is "4195". endPoi 0 means
     * the leg from the trip start to that endpoint; any other value means the leg from it to the
     * trip end. Any other startPoi leaves the ids and titles empty.
     */
    private void onLoadPublicWalkingRouteFromWeb(Message msg, float startLat, float startLon, float endLat, float endLon, int startPoi, int endPoi){
        String startPoiID = "";
        String endPoiID = "";
        String startPoiTitle = "";
        String endPoiTitle = "";

        if (startPoi == 0){
            if (endPoi == 0){
                startPoiID = startPoiId;
                endPoiID = metroStartPoiId;
                startPoiTitle = startTitle;
                endPoiTitle = metroStartTitle;
            }else {
                startPoiID = metroEndPoiId;
                endPoiID = endPoiId;
                startPoiTitle = metroEndTitle;
                endPoiTitle = endTitle;
            }
        }else if (startPoi == 1){
            if (endPoi == 0){
                startPoiID = startPoiId;
                endPoiID = busStartPoiId;
                startPoiTitle = startTitle;
                endPoiTitle = busStartTitle;
            }else {
                startPoiID = busEndPoiId;
                endPoiID = endPoiId;
                startPoiTitle = busEndTitle;
                endPoiTitle = endTitle;
            }
        }else if (startPoi == 2) {
            int poiIndex = -1;

            if (endPoi == 0) {
                String[] poitLst = null;
                // If several rows match, the last one wins. With no match, the method returns
                // before logging, toasting or dismissing the progress.
                for (int i = 0; i < pois.size(); i++) {
                    if (pois.get(i).get(7).equals("4195"))
                        poiIndex = i;
                }
                if (poiIndex < 0)
                    return;

                // The limit of -1 keeps empty trailing fields. The title is field 1, so column 1
                // needs at least two '|' fields. This line is outside the try block.
                poitLst = pois.get(poiIndex).get(1).split("\\|", -1);

                startPoiID = pois.get(poiIndex).get(0);
                endPoiID = metroStartPoiId;
                startPoiTitle = poitLst[1];
                endPoiTitle = metroStartTitle;
			} else {
                String[] poitLst = null;
                for (int i = 0; i < pois.size(); i++) {
                    if (pois.get(i).get(7).equals("4195"))
                        poiIndex = i;
                }
                if (poiIndex < 0)
                    return;

                poitLst = pois.get(poiIndex).get(1).split("\\|", -1);

                startPoiID = metroEndPoiId;
                endPoiID = pois.get(poiIndex).get(0);
                startPoiTitle = metroEndTitle;
                endPoiTitle = poitLst[1];
            }
        }

        // what 1 carries the response body in obj. An empty body there is reported the same way as
        // what 2: result "1" and toast m0126.
        switch (msg.what) {
            case 1:
                String jPath = String.valueOf(msg.obj);
                new DataTable();

                if (jPath != null && jPath.length() > 0) {
                    try {
                        String[] fieldNames = null;
                        JSONArray jPaths = null;
                        String title = "";
                        float DrivingDistance = 0;
                        int DrivingTime = 0;
                        String path = "";

                        jPath = jPath.trim();
                        JSONObject jObjPath = new JSONObject(jPath);

                        fieldNames = walkingRouteFormat.get(1).split("\\|");
                        // fieldNames is reused. Here it is the JSON path of the result code. After
                        // the next line it holds the success code at [0] and the code at [1] that
                        // is logged as "2".
                        int resultCode = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        fieldNames = walkingRouteFormat.get(2).split("\\|");

                        // Only a code equal to fieldNames[0] of entry 2 reaches the drawing code.
                        // Code 6 and every other mismatch are logged as "0", and code [1] is
                        // logged as "2". Each outcome shows its own toast.
                        if (resultCode == 6) {
                            dismissProgress();
                            toast(R.string.m0110);
                            // The m0106 placeholder id is replaced by the nearest POI id. Every
                            // exit that calls application.action does this first, so the logged
                            // ids carry a real POI.
                            if (startPoiID.equals(res.getString(R.string.m0106)))
                                startPoiID = String.valueOf(nearPoi(startLat, startLon));

                            if (endPoiID.equals(res.getString(R.string.m0106)))
                                endPoiID = String.valueOf(nearPoi(endLat, endLon));

                            application.action("931", "0," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);

                            return;
                        } else if (resultCode == Integer.parseInt(fieldNames[1])) {
                            if (startPoiID.equals(res.getString(R.string.m0106)))
                                startPoiID = String.valueOf(nearPoi(startLat, startLon));

                            if (endPoiID.equals(res.getString(R.string.m0106)))
                                endPoiID = String.valueOf(nearPoi(endLat, endLon));

                            application.action("931", "2," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                            dismissProgress();
                            toast(R.string.m0110);

                            return;
                        } else if (resultCode != Integer.parseInt(fieldNames[0])) {
                            if (startPoiID.equals(res.getString(R.string.m0106)))
                                startPoiID = String.valueOf(nearPoi(startLat, startLon));

                            if (endPoiID.equals(res.getString(R.string.m0106)))
                                endPoiID = String.valueOf(nearPoi(endLat, endLon));

                            application.action("931", "0," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                            dismissProgress();
                            toast(R.string.m0123);

                            return;
                        }

                        fieldNames = walkingRouteFormat.get(3).split("\\|");
                        // The raw distance is divided by 1000, so 1500 becomes 1.5. The time is
                        // split into minutes and seconds, so 754 becomes 12 and 34.
                        DrivingDistance = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length) / 1000f;
                        fieldNames = walkingRouteFormat.get(4).split("\\|");
                        DrivingTime = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        int mm = DrivingTime / 60;
                        int ss = DrivingTime % 60;

                        //格式化時間顯示
                        if (mm > 0 && ss > 0) {
                            // With whole minutes and no seconds, the minutes-only format is used.
                            // Under a minute, including 0, the seconds-only format is used.
                            title = String.format(res.getString(R.string.m0115), String.format("%.1f", DrivingDistance), String.valueOf(mm), String.valueOf(ss));
                        } else if (mm > 0) {
                            title = String.format(res.getString(R.string.m0128), String.format("%.1f", DrivingDistance), String.valueOf(mm));
                        } else {
                            title = String.format(res.getString(R.string.m0114), String.format("%.1f", DrivingDistance), String.valueOf(ss));
                        }

                        fieldNames = walkingRouteFormat.get(5).split("\\|");
                        double startLon2 = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        fieldNames = walkingRouteFormat.get(6).split("\\|");
                        double startLat2 = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        // A raw integer has the offset subtracted and is divided by 10 before
                        // GeoTrans.convert. For example, 340001230 becomes 123.0. The end point
                        // and every path vertex go through the same steps, so all points land in
                        // one coordinate system.
                        startLon2 = (startLon2 - 340000000) / 10.0;
                        startLat2 = (startLat2 - 130000000) / 10.0;
                        GeoPoint geoPoint = GeoTrans.convert(4, 0, new GeoPoint(startLon2, startLat2));
                        startLat2 = geoPoint.getY();
                        startLon2 = geoPoint.getX();

                        LatLong startLocal = new LatLong(startLat2, startLon2);

                        fieldNames = walkingRouteFormat.get(7).split("\\|");
                        double endLon2 = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        fieldNames = walkingRouteFormat.get(8).split("\\|");
                        double endLat2 = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        endLon2 = (endLon2 - 340000000) / 10.0;
                        endLat2 = (endLat2 - 130000000) / 10.0;
                        geoPoint = GeoTrans.convert(4, 0, new GeoPoint(endLon2, endLat2));
                        endLat2 = geoPoint.getY();
                        endLon2 = geoPoint.getX();

                        LatLong endLocal = new LatLong(endLat2, endLon2);

                        fieldNames = walkingRouteFormat.get(9).split("\\|");
                        jPaths = Utils.getJsonResultArray(jObjPath, fieldNames, 0, fieldNames.length);

                        //繪製路線圖
                        float lineWidthPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                        Paint myPaint = AndroidGraphicFactory.INSTANCE.createPaint();

                        myPaint.setColor(res.getColor(R.color.PlanRouteColor));
                        myPaint.setStrokeWidth(lineWidthPixel);
                        myPaint.setStyle(Style.STROKE);

                        // The bounding box starts from the two endpoints and is widened by every
                        // vertex in the loop below. Its center and extent drive the zoom search.
                        double mostTop = startLocal.latitude > endLocal.latitude ? startLocal.latitude : endLocal.latitude;
                        double mostRight = startLocal.longitude > endLocal.longitude ? startLocal.longitude : endLocal.longitude;
                        double mostBottom = startLocal.latitude < endLocal.latitude ? startLocal.latitude : endLocal.latitude;
                        double mostLeft = startLocal.longitude < endLocal.longitude ? startLocal.longitude : endLocal.longitude;


                        // Any drawn plan route is removed first, favorites are reloaded, and the
                        // earlier walking polyline is dropped. Only one route is shown at a time.
                        if (planRoutePath != null) {
                            mapView.getLayerManager().getLayers().remove(planRoutePath);
                            planRoutePath = null;
                            planRouteList = null;

                            loadFavoriteFromDb(true);
                        }

                        if (polyline != null) {
                            mapView.getLayerManager().getLayers().remove(polyline);
                            polyline = null;
                        }

                        polyline = new Polyline(myPaint, AndroidGraphicFactory.INSTANCE);
                        List<LatLong> latLongList = polyline.getLatLongs();

                        // The endpoints bracket the vertices. Each path string holds
                        // space-separated "lon,lat" tokens, and a token with fewer than two comma
                        // fields is skipped.
                        latLongList.add(startLocal);

                        for (int i = 0; i < jPaths.length(); i++) {
                            JSONObject JObjRoute = jPaths.getJSONObject(i);

                            path = JObjRoute.getString(walkingRouteFormat.get(10));

                            if (path.length() == 0)
                                continue;

                            String[] p = path.split(" ");

                            if (p.length <= 0)
                                continue;

                            for (int j = 0; j < p.length; j++) {
                                String[] position = p[j].split(",");

                                if (position.length <= 1)
                                    continue;

                                startLon2 = Double.parseDouble(position[0]);
                                startLat2 = Double.parseDouble(position[1]);
                                startLon2 = (startLon2 - 340000000) / 10.0;
                                startLat2 = (startLat2 - 130000000) / 10.0;
                                geoPoint = GeoTrans.convert(4, 0, new GeoPoint(startLon2, startLat2));
                                startLat2 = geoPoint.getY();
                                startLon2 = geoPoint.getX();

                                LatLong gps84 = new LatLong(startLat2, startLon2);

                                latLongList.add(gps84);
                                mostTop = mostTop < gps84.latitude ? gps84.latitude : mostTop;
                                mostRight = mostRight < gps84.longitude ? gps84.longitude : mostRight;
                                mostBottom = mostBottom > gps84.latitude ? gps84.latitude : mostBottom;
                                mostLeft = mostLeft > gps84.longitude ? gps84.longitude : mostLeft;
                            }
                        }

                        latLongList.add(endLocal);

                        mapView.getLayerManager().getLayers().add(polyline);

                        //最佳化比例尺等級
                        LatLong center = new LatLong((mostTop + mostBottom) / 2.0, (mostRight + mostLeft) / 2.0);
                        byte zoomLevel = 11;

                        // Tries zoom 18 down to 11 and keeps the first, closest level where the
                        // bounding box fits within 0.45 of the screen on each side of the center,
                        // which is 90% of the view. On a 1080 px wide screen that is 486 px each
                        // way. If no level fits, zoom stays at 11.
                        for (int i = 18; i >= 11; i--) {
                            long mapTileSize = MercatorProjection.getMapSize((byte) i, mapView.getModel().displayModel.getTileSize());
                            double centerXPixel = MercatorProjection.longitudeToPixelX(center.longitude, mapTileSize);
                            double centerYPixel = MercatorProjection.latitudeToPixelY(center.latitude, mapTileSize);
                            LatLong topRight = MercatorProjection.fromPixels(centerXPixel + dm.widthPixels * 0.45, centerYPixel - dm.heightPixels * 0.45, mapTileSize);
                            LatLong bottomLeft = MercatorProjection.fromPixels(centerXPixel - dm.widthPixels * 0.45, centerYPixel + dm.heightPixels * 0.45, mapTileSize);

                            if (mostTop <= topRight.latitude && mostBottom > bottomLeft.latitude && mostRight < topRight.longitude && mostLeft > bottomLeft.longitude) {
                                zoomLevel = (byte) i;
                                break;
                            }
                        }

                        mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
                        mapView.getModel().mapViewPosition.animateTo(center);
                        tvPathTitle.setText(title);
                        // This is set only once a route has been fully drawn.
                        publicWalkingPath = true;

                        if (searchMarker != null) {
                            mapView.getLayerManager().getLayers().remove(searchMarker);
                            searchMarker = null;
                        }

                        dismissProgress();

                        if (startPoiID.equals(res.getString(R.string.m0106)))
                            startPoiID = String.valueOf(nearPoi(startLat, startLon));

                        if (endPoiID.equals(res.getString(R.string.m0106)))
                            endPoiID = String.valueOf(nearPoi(endLat, endLon));

                        application.action("930", "0," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);

                        // The Handler binds to the current thread's looper, so regionUpdate runs
                        // there 500 ms after the zoom and animation are requested.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                regionUpdate(1, false);
                            }
                        }, 500);

                        return;
                    } catch (Exception ex) {
                        // a failed parse or drawing is reported below as a failed route
                    }
                    // A parse or drawing failure is logged as "0" with toast m0123, the same as an
                    // unexpected result code.
                    if (startPoiID.equals(res.getString(R.string.m0106)))
                        startPoiID = String.valueOf(nearPoi(startLat, startLon));

                    if (endPoiID.equals(res.getString(R.string.m0106)))
                        endPoiID = String.valueOf(nearPoi(endLat, endLon));

                    application.action("931", "0," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                    dismissProgress();
                    toast(R.string.m0123);
                    break;
                }
                if (startPoiID.equals(res.getString(R.string.m0106)))
                    startPoiID = String.valueOf(nearPoi(startLat, startLon));

                if (endPoiID.equals(res.getString(R.string.m0106)))
                    endPoiID = String.valueOf(nearPoi(endLat, endLon));

                application.action("931", "1," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                dismissProgress();
                toast(R.string.m0126);
                break;
            case 2:
                if (startPoiID.equals(res.getString(R.string.m0106)))
                    startPoiID = String.valueOf(nearPoi(startLat, startLon));

                if (endPoiID.equals(res.getString(R.string.m0106)))
                    endPoiID = String.valueOf(nearPoi(endLat, endLon));

                application.action("931", "1," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                dismissProgress();
                toast(R.string.m0126);
                break;
        }
    }

	/**
	 * The endpoints and titles are stored before the format check, so they are kept even when no
	 * request is sent. The format list needs entries 0 to 10.
	 */
	public void loadWalkingRouteFromWeb(final float startLat, final float startLon, final float endLat, final float endLon, String startPoiTitle, String endPoiTitle, String startPoiID, String endPoiID){
        this.startLat = startLat;
        this.startLon = startLon;
        this.endLat = endLat;
        this.endLon = endLon;
        startTitle = startPoiTitle;
        endTitle = endPoiTitle;
        this.startPoiId = startPoiID;
        this.endPoiId = endPoiID;

		if (walkingRouteFormat == null || walkingRouteFormat.size() < 11)
			return;

		// Created on the calling thread, so the reply is handled on that thread's looper.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(final Message msg){
				onLoadWalkingRouteFromWeb(msg, startLat, startLon, endLat, endLon);
			}
		};

		WebServiceParam wp = new WebServiceParam();
		String url = "";

		try {
			// Entry 0 receives the encoded "lon,lat,start" and "lon,lat,end" strings. Any
			// exception leaves url empty, and the request is still made.
			url = String.format(walkingRouteFormat.get(0), URLEncoder.encode(String.valueOf(startLon) + "," + String.valueOf(startLat) + ",start", "utf-8"), URLEncoder.encode(String.valueOf(endLon) + "," + String.valueOf(endLat) + ",end"), "utf-8");
		} catch (Exception ex){
			url = "";
		}

		wp.setUrl(url);
		callAsyncXml(wp, handler);
	}
}
