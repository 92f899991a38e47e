package net.torbeza.tour.activity;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GeoPoint;
import net.torbeza.tour.utility.GeoTrans;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.CommonMarker;
import net.torbeza.tour.widget.RotatingMarker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * The map screen. It draws walking routes with their start and end markers, and it receives
 * location and sensor callbacks.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
    public Application application = null;                                                                                                    // application

    private TextView tvPathTitle = null; // path title bar
    private ArrayList<String> walkingRouteFormat = null;
    private RotatingMarker currentMarker = null;
    private CommonMarker searchMarker = null;
    private CommonMarker favoritMarker = null;
    private Marker bubbleMarker = null;
    private DisplayMetrics dm = null;
    private List<Layer> pathLayer = null;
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

    private Resources res = null;

    /**
     * callback of walking route
     */
    private void onLoadWalkingRouteFromWeb(Message msg, float sLat, float sLon, float eLat, float eLon) {
        // msg.what 1 carries the response text in msg.obj. msg.what 2 is handled like an empty
        // response: toast m0126 and outcome "1,". Other values do nothing.
        switch (msg.what) {
            case 1: {
                String html = String.valueOf(msg.obj);
                String titleString = "";
                if (html.length() > 0) {
                    try {
                        html = html.trim();
                        JSONObject jsonobj = new JSONObject(html);

                        // check result
                        String[] path = walkingRouteFormat.get(1).split("\\|");
                        int status = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        path = walkingRouteFormat.get(2).split("\\|");

                        // Status 6 is checked before walkingRouteFormat entry 2 is parsed. It
                        // hands the same endpoints to the bike route loader and skips all walking
                        // drawing.
                        if (status == 6) { // try bike
                            application.getMapPathActivity().dismissProgress();
                            loadBikeRouteFromWeb(sLat, sLon, eLat, eLon);
                            return;
                        } else if(status == Integer.parseInt(path[1])) {
                            if (application.getMapPathActivity() != null) {
                                String startId = application.getMapPathActivity().getStartPoiId();
                                String endId = application.getMapPathActivity().getEndPoiId();
                                // A start or end id equal to the m0106 string is replaced by
                                // nearPoi of that endpoint's coordinates before being logged.
                                // Every outcome branch repeats this step.
                                startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                                endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                                // Action "191" is logged for failures, and its first field
                                // separates the outcomes: 0 for other status or exception, 1 for
                                // an empty response or what == 2, 2 for the path[1] status. "190"
                                // is logged only on success.
                                application.action("191", "2," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                                application.getMapPathActivity().dismissProgress();
                                application.getMapPathActivity().toast(R.string.m0110);
                            }
                            return;
                        } else if(status != Integer.parseInt(path[0])) { // other status
                            if (application.getMapPathActivity() != null) {
                                String startId = application.getMapPathActivity().getStartPoiId();
                                String endId = application.getMapPathActivity().getEndPoiId();
                                startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                                endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                                application.action("191", "0," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                                application.getMapPathActivity().dismissProgress();
                                application.getMapPathActivity().toast(R.string.m0123);
                            }
                            return;
                        }

                        // get info
                        path = walkingRouteFormat.get(3).split("\\|");
                        // The distance value is divided by 1000 and shown with one decimal place.
                        // For example, 2500 becomes "2.5". String.format uses the default locale
                        // here, so the decimal separator can vary.
                        float km = Utils.getJsonResultInt(jsonobj, path, 0, path.length) / 1000f;
                        path = walkingRouteFormat.get(4).split("\\|");
                        int costTime = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        // Splits costTime by 60. For example, 135 gives 2 and 15 (m0115), 120
                        // gives 2 and 0 (m0128, hour only), and 45 gives 0 and 45 (m0114).
                        int hour = costTime / 60;
                        int mins = costTime % 60;
                        if(hour > 0 && mins > 0){
                            titleString = String.format(res.getString(R.string.m0115), String.format("%.1f", km), String.valueOf(hour), String.valueOf(mins));
                        }
                        else if(hour > 0){
                            titleString = String.format(res.getString(R.string.m0128), String.format("%.1f", km), String.valueOf(hour));
                        }
                        else {
                            titleString = String.format(res.getString(R.string.m0114), String.format("%.1f", km), String.valueOf(mins));
                        }

                        // get path
                        path = walkingRouteFormat.get(5).split("\\|");
                        double tmpLon = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        // Raw coordinates come back as offset integers: subtract the offset, then
                        // divide by 10. For example, 340001230 becomes (340001230 - 340000000) /
                        // 10 = 123.0. Every route coordinate below goes through the same offsets
                        // and the same GeoTrans.convert(4, 0, ...) call, so change them together.
                        tmpLon = (tmpLon - 340000000) / 10;
                        path = walkingRouteFormat.get(6).split("\\|");
                        double tmpLat = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        tmpLat = (tmpLat - 130000000) / 10;
                        GeoPoint g = GeoTrans.convert(4, 0, new GeoPoint(tmpLon, tmpLat));
                        LatLong top = new LatLong(g.getY(), g.getX());
                        path = walkingRouteFormat.get(7).split("\\|");
                        tmpLon = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        tmpLon = (tmpLon - 340000000) / 10;
                        path = walkingRouteFormat.get(8).split("\\|");
                        tmpLat = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        tmpLat = (tmpLat - 130000000) / 10;
                        g = GeoTrans.convert(4, 0, new GeoPoint(tmpLon, tmpLat));
                        LatLong bottom = new LatLong(g.getY(), g.getX());

                        path = walkingRouteFormat.get(9).split("\\|");
                        JSONArray json = Utils.getJsonResultArray(jsonobj, path, 0, path.length);

                        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                        Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
                        paintStroke.setColor(res.getColor(R.color.PlanRouteColor));
                        paintStroke.setStrokeWidth(lineWidth);
                        paintStroke.setStyle(Style.STROKE);

                        // z1/z2 hold the largest latitude/longitude and y1/y2 the smallest. They
                        // start from the two corner points and are widened by every route point in
                        // the loop below.
                        double z1 = top.latitude > bottom.latitude ? top.latitude : bottom.latitude;
                        double z2 = top.longitude > bottom.longitude ? top.longitude : bottom.longitude;
                        double y1 = top.latitude < bottom.latitude ? top.latitude : bottom.latitude;
                        double y2 = top.longitude < bottom.longitude ? top.longitude : bottom.longitude;

                        // Only one route is drawn at a time. A previous plan route is dropped
                        // along with its list, and favorites are reloaded in its place.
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

                        polyline = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
                        List<LatLong> latlngs = polyline.getLatLongs();
                        // The polyline always runs from the top corner, through the parsed points,
                        // to the bottom corner, even when no points parse.
                        latlngs.add(top);
                        for (int i = 0; i < json.length(); i++) {
                            // Entry 10 is used as a plain key, not split. Each line holds
                            // space-separated "x,y" pairs. Empty lines are skipped, and so are
                            // pairs with fewer than two parts.
                            String line = json.getJSONObject(i).getString(walkingRouteFormat.get(10));
                            if(line.length() == 0){ continue; }
                            String[] points = line.split(" ");
                            if(points.length > 0){
                                for(int j = 0; j < points.length; j++){
                                    String[] xy = points[j].split(",");
                                    if(xy.length > 1){
                                        tmpLon = Double.parseDouble(xy[0]);
                                        tmpLon = (tmpLon - 340000000) / 10;
                                        tmpLat = Double.parseDouble(xy[1]);
                                        tmpLat = (tmpLat - 130000000) / 10;
                                        g = GeoTrans.convert(4, 0, new GeoPoint(tmpLon, tmpLat));
                                        latlngs.add(new LatLong(g.getY(), g.getX()));
                                        LatLong pos = latlngs.get(latlngs.size()-1);
                                        if(z1 < pos.latitude){ z1 = pos.latitude; }
                                        if(z2 < pos.longitude){ z2 = pos.longitude; }
                                        if(y1 > pos.latitude){ y1 = pos.latitude; }
                                        if(y2 > pos.longitude){ y2 = pos.longitude; }
                                    }
                                }
                            }
                        }
                        latlngs.add(bottom);
                        mapView.getLayerManager().getLayers().add(polyline);

                        LatLong mid = new LatLong((z1+y1)/2, (z2+y2)/2);
                        // highest zoom level (not below 11) at which the whole route fits on screen
                        int zoom = 18;
                        // Tries zoom 18 down to 11 and stops at the first level whose box, 45% of
                        // the screen in each direction from mid, holds the whole bounding box. If
                        // none fits, the loop ends with zoom 10.
                        for (; zoom >= 11; zoom--) {
                            long size = MercatorProjection.getMapSize((byte) zoom, mapView.getModel().displayModel.getTileSize());
                            double x = MercatorProjection.longitudeToPixelX(mid.longitude, size);
                            double y = MercatorProjection.latitudeToPixelY(mid.latitude, size);
                            // Pixel x grows eastward and y grows southward, so topLeft here is
                            // really the north-east corner and bottomRight the south-west one. The
                            // test below relies on that.
                            LatLong topLeft = MercatorProjection.fromPixels(x+dm.widthPixels*0.45, y-dm.heightPixels*0.45, size);
                            LatLong bottomRight = MercatorProjection.fromPixels(x-dm.widthPixels*0.45, y+dm.heightPixels*0.45, size);

                            if(z1 <= topLeft.latitude && y1 > bottomRight.latitude && z2 < topLeft.longitude && y2 > bottomRight.longitude){
                                break;
                            }
                        }
                        // Clamps the no-fit case, where the loop exited at 10, back to the lowest
                        // allowed level.
                        if (zoom < 11) {
                            zoom = 11;
                        }
                        mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
                        mapView.getModel().mapViewPosition.animateTo(mid);

                        tvPathTitle.setText(titleString);

                        if (searchMarker != null) {
                            mapView.getLayerManager().getLayers().remove(searchMarker);
                            // Cleared on success, so the search marker is not re-added further
                            // down.
                            searchMarker = null;
                        }

                        application.removeBusPopupActivityStack();
                        if (application.getMapPathActivity() != null) {
                            String startId = application.getMapPathActivity().getStartPoiId();
                            String endId = application.getMapPathActivity().getEndPoiId();
                            startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                            endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                            application.action("190", application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                            application.getMapPathActivity().dismissProgress();
                            // The path activity is closed only after the route, zoom and title are
                            // set. The POI activity is closed and its reference cleared as well.
                            application.getMapPathActivity().finish();
                        }

                        if(application.getMapPoiActivity() != null){
                            application.getMapPoiActivity().finish();
                            application.setMapPoiActivity(null);
                        }

                        // new Handler() binds to the calling thread's Looper. The region refresh
                        // runs 500 ms later on that thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                regionUpdate(1, false);
                            }
                        }, 500);
                    } catch (Exception e) {
                        // Any parse or JSON failure above lands here with outcome "0," and toast
                        // m0123. Execution then continues to the marker code below.
                        if (application.getMapPathActivity() != null) {
                            String startId = application.getMapPathActivity().getStartPoiId();
                            String endId = application.getMapPathActivity().getEndPoiId();
                            startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                            endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                            application.action("191", "0," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);
                            application.getMapPathActivity().dismissProgress();
                            application.getMapPathActivity().toast(R.string.m0123);
                        }
                    }
                } else {
                    if (application.getMapPathActivity() != null) {
                        String startId = application.getMapPathActivity().getStartPoiId();
                        String endId = application.getMapPathActivity().getEndPoiId();
                        startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                        endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                        application.action("191", "1," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                        application.getMapPathActivity().dismissProgress();
                        application.getMapPathActivity().toast(R.string.m0126);
                    }
                }

                // Reached after success, after an exception and after an empty response. The early
                // status returns above skip it. Start and end markers use the passed sLat/sLon and
                // sLat/eLon values, not the parsed corners.
                removeAllMarkers();

                CommonMarker startMarker = null;
                CommonMarker endMarker = null;
                String language = Locale.getDefault().getLanguage();
                // Marker images are picked by the default locale. "zh" uses set 3 only for country
                // TW and set 2 otherwise. "en" and every other language use set 4.
                switch (language) {
                    case "ko":
                        startMarker = createMarker(R.drawable.path_marker_start1, new LatLong(sLat, sLon));
                        endMarker = createMarker(R.drawable.path_marker_end1, new LatLong(eLat, eLon));
                        break;
                    case "ja":
                        startMarker = createMarker(R.drawable.path_marker_start5, new LatLong(sLat, sLon));
                        endMarker = createMarker(R.drawable.path_marker_end5, new LatLong(eLat, eLon));
                        break;
                    case "zh":
                        if(Locale.getDefault().getCountry().equals("TW")){
                            startMarker = createMarker(R.drawable.path_marker_start3, new LatLong(sLat, sLon));
                            endMarker = createMarker(R.drawable.path_marker_end3, new LatLong(eLat, eLon));
                        }
                        else{
                            startMarker = createMarker(R.drawable.path_marker_start2, new LatLong(sLat, sLon));
                            endMarker = createMarker(R.drawable.path_marker_end2, new LatLong(eLat, eLon));
                        }
                        break;
                    case "en":
                    default:
                        startMarker = createMarker(R.drawable.path_marker_start4, new LatLong(sLat, sLon));
                        endMarker = createMarker(R.drawable.path_marker_end4, new LatLong(eLat, eLon));
                        break;
                }
                // The start and end markers go into pathLayer. That list is added to the map last,
                // so in mapsforge's draw order they appear above the other markers.
                pathLayer.add(startMarker);
                pathLayer.add(endMarker);

                // bubble marker
                if (bubbleMarker != null) {
                    mapView.getLayerManager().getLayers().add(bubbleMarker);
                }

                // search marker
                if (searchMarker != null) {
                    mapView.getLayerManager().getLayers().add(searchMarker);
                }

                // favorit marker
                if(favoritMarker != null){
                    mapView.getLayerManager().getLayers().add(favoritMarker);
                }

                // current location marker
                if(currentMarker != null){
                    mapView.getLayerManager().getLayers().add(currentMarker);
                }

                // overlays
                if(pathLayer != null){
                    mapView.getLayerManager().getLayers().addAll(pathLayer);
                }
            }
            break;

            case 2: {
                if (application.getMapPathActivity() != null) {
                    String startId = application.getMapPathActivity().getStartPoiId();
                    String endId = application.getMapPathActivity().getEndPoiId();
                    startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                    endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                    application.action("191", "1," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                    application.getMapPathActivity().dismissProgress();
                    application.getMapPathActivity().toast(R.string.m0126);
                }
            }
            break;
        }
    }

    /**
     * 移除所有的地圖上有新增的marker
     */
    private void removeAllMarkers() {
        if (currentMarker != null) { // current location marker
            mapView.getLayerManager().getLayers().remove(currentMarker);
        }

        if(favoritMarker != null){ // favorit marker
            mapView.getLayerManager().getLayers().remove(favoritMarker);
        }

        if(searchMarker != null){ // search marker
            mapView.getLayerManager().getLayers().remove(searchMarker);
        }

        if(bubbleMarker != null){ // bubble marker
            mapView.getLayerManager().getLayers().remove(bubbleMarker);
        }

        if(pathLayer != null){ // start / end marker
            mapView.getLayerManager().getLayers().remove(pathLayer);
            // pathLayer is replaced with an empty list, so the start and end markers of an earlier
            // route are not added again. If pathLayer is null, it stays null.
            pathLayer = new ArrayList<>();
        }
    }

    /**
     * 載入公共路線
     */
    public void loadPublicRoute() {
        // A startLat of 0 is treated as "no endpoints set", as is a missing path activity. In that
        // case the user is told to retry and the default map view is restored.
        if (application.getMapPathActivity() != null  &&  application.getMapPathActivity().startLat != 0) {
            // Endpoints, titles and POI ids are copied into this activity's fields before the
            // delayed view load reads them.
            startLat = application.getMapPathActivity().startLat;
            startLon = application.getMapPathActivity().startLon;
            endLat = application.getMapPathActivity().endLat;
            endLon = application.getMapPathActivity().endLon;
            startTitle = application.getMapPathActivity().startTitle;
            endTitle = application.getMapPathActivity().endTitle;
            startPoiId = application.getMapPathActivity().startPoiId;
            endPoiId = application.getMapPathActivity().endPoiId;
        } else {
            Toast.makeText(this, "plz retry", Toast.LENGTH_SHORT).show();
            // Wrapped because the path activity may be null on this branch.
            try {
                application.getMapPathActivity().dismissProgress();
            } catch (Exception e) {
            }
            changeViewToMapActivityDefault();
            return;
        }

        // load the route view after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadPublicRouteView();

            }
        }, 500);
    }

}
