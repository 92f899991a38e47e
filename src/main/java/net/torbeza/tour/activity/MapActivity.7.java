package net.torbeza.tour.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.baidu.location.LocationClient;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapSearchAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.widget.RotatingMarker;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * MapActivity Class
 * Map Application Main Class
 *
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback,LocationListener,SensorEventListener {
    public Application application = null;

    private LinearLayout llBack;
    public boolean cancelFlag = false;
    private EditText etSearch;

    private LinearLayout llNearPoiView;

    private LinearLayout llSearch;
    private ListView lvSearch;
    private ListView lvPublicPath;
    private LinearLayout llMapSearchFooter;
    private LinearLayout llSearchList;
    private HorizontalScrollView hsCategory;


    private LinearLayout llPathTitle;
    private TextView tvPathTitle;

    private LinearLayout llLocation;

    private LinearLayout llMapView;
    private LinearLayout llPathView;

    private View vTabMenu;
    private View vSearchShadow;

    private LinearLayout llViewPathParent;

    private GPSTracker gps = null;
    private MapSearchAdapter searchAdapter = null;

    private String addressSearchText = "";
    private DataTable search = null;
    private SensorManager mSensorManager;
    private int currentMarkerMode = 0;
    private RotatingMarker currentMarker = null;

    private DisplayMetrics dm = null;
    private List<Layer> pathLayer = null;

    /**
     * My-location centering needs the map zoom strictly greater than this value.
     */
    private int navigationModeZoomLevel = 14;
    private LatLong currentLocation = null;
    private LatLong searchMarkerLocation = null;
    private boolean userUpdateLocation = false;
    private boolean locationUpdateLogged = false;

    private int updateLocationRequestCount = 0;
    private int stopUpdateLocationCount = 0;
    private boolean searchingLocation = true;
    private boolean recommendAlertStat = false;

    private Polyline polyline = null;
    public boolean isNearPoiViewClicked = false;

    private LocationClient locationClient = null;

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

    private LinearLayout llPublicPathDetail;

    private String latestSearchWord = "";
    private boolean publicWalkingPath = false;
    private boolean makePlanState = false;

    private Resources res = null;

    /**
     * alert to recommend application rating
     */
    private void recommendAlert() {
        // 중복 호출 방지
        if (recommendAlertStat == true) return;
        // The flag is set before the time check, so a call made during daytime still blocks every
        // later call on this activity instance.
        recommendAlertStat = true;

        Calendar koreanCal = Calendar.getInstance();
        // The zone is forced so the hour does not depend on the device's own time zone.
        koreanCal.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        int hourOfDay = koreanCal.get(Calendar.HOUR_OF_DAY);
        int minute = koreanCal.get(Calendar.MINUTE);
        int second = koreanCal.get(Calendar.SECOND);
        boolean alertCondition = false;
        // 한국 시간 06:00:00 ~ 18:00:00 이외의 시간에만 alert 표시
        if (hourOfDay < 6 || hourOfDay > 18 || hourOfDay == 18 && (minute > 0 || second > 0)) {
            alertCondition = true;
        }
        if (alertCondition) {
            application.action("600", "", true);
            AlertDialog.Builder mDialog = new AlertDialog.Builder(this)
                    .setTitle(res.getString(R.string.m0074))
                    .setMessage(res.getString(R.string.m0073))
                    .setPositiveButton(res.getString(R.string.m0015), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            application.action("601", "", true);
                            SharedPreferences preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // The positive answer stores "3" and the negative answer stores "2"
                            // under "recommendState" in "UserInfo". apply() writes in the
                            // background.
                            editor.putString("recommendState", "3");
                            editor.apply();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(res.getString(R.string.m0020), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            application.action("602", "", true);
                            SharedPreferences preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("recommendState", "2");
                            editor.apply();
                        }
                    });
            mDialog.show();
        }
    }

    /**
     * type 1 moves to or refreshes my location. type 2 handles Back for the current screen state.
     * Other values do nothing.
     */
    private void process(int type) {
        if (type == 1) {
            //내 위치로 이동처리
            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());

            double pixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double pixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);
            // Adding half the width moves east and subtracting half the height moves north, so lu
            // is the north-east screen corner and rl the south-west one. The halves use integer
            // division, so a width of 1081 gives 540.
            LatLong lu = MercatorProjection.fromPixels(pixelX + dm.widthPixels / 2, pixelY - dm.heightPixels / 2, mapSize);
            LatLong rl = MercatorProjection.fromPixels(pixelX - dm.widthPixels / 2, pixelY + dm.heightPixels / 2, mapSize);

            // The zoom must be strictly above navigationModeZoomLevel, so zoom 14 itself takes the
            // else branch. The location must also lie strictly inside the screen. A null
            // currentLocation always falls to the else branch.
            if (mapView.getModel().mapViewPosition.getZoomLevel() > navigationModeZoomLevel && currentLocation != null && currentLocation.longitude < lu.longitude && currentLocation.longitude > rl.longitude
                    && currentLocation.latitude < lu.latitude && currentLocation.latitude > rl.latitude) {

                // 내 위치를 중앙에서 바라보도록 이동
                if (userUpdateLocation) {
                    mapView.getModel().mapViewPosition.animateTo(currentLocation);
                }
                updateLocationRequestCount++;
                gps.getLocation();

                if (locationClient == null) {
                    locationClient = new LocationClient(application);
                }
                if (!locationClient.isStarted()) {
                    locationClient.start();
                }
                locationClient.requestLocation();

                //'내 위치로 이동'인 경우 한 번만 기록
                if (userUpdateLocation && !locationUpdateLogged) {
                    // The coordinates are narrowed to float, so about 7 significant digits reach
                    // nearPoi. This is logged at most once until the else branch resets
                    // locationUpdateLogged.
                    application.action("130", String.valueOf(nearPoi((float) currentLocation.latitude, (float) currentLocation.longitude)), true);
                    locationUpdateLogged = true;
                    toast(R.string.m0059);

                }
            } else {
                if (userUpdateLocation && !locationUpdateLogged) {
                    toast(R.string.m0071);
                }

                // Reset order: the marker is taken off the map before the reference is dropped,
                // the compass listener is removed, and then both location sources are stopped
                // before a fresh tracker is created.
                currentMarkerMode = 0;
                if (currentMarker != null) {
                    mapView.getLayerManager().getLayers().remove(currentMarker);
                    currentMarker = null;
                }
                mSensorManager.unregisterListener(this);

                gps.stopUsingGPS();
                if (locationClient != null && locationClient.isStarted()) {
                    locationClient.stop();
                }

                locationUpdateLogged = false;
                stopUpdateLocationCount = 0;
                searchingLocation = true;
                updateLocationRequestCount++;

                // The old tracker is stopped first and then replaced. The check below uses this
                // new instance.
                gps = new GPSTracker(this, this);
                if (!locationClient.isStarted()) {
                    locationClient.start();
                }
                locationClient.requestLocation();
                if(userUpdateLocation){
                    // Only a user-requested update schedules stopUpdateLocation after 10,000 ms
                    // (10 s).
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopUpdateLocation();
                        }
                    }, 10000);
                }
                gps.getLocation();
            }

            //GPS가 켜져 있지 않는 경우 사용자 지역을 0으로 설정
            if (gps.canGetLocation() == false) {
                application.setUserRegion(0);
                // The region event is sent at most once, guarded by the application-wide flag.
                if (application.getIsUserRegionLogged() == false) {
                    application.setIsUserRegionLogged(true);
                    application.action("410", "0,0", true);
                }
            }
        } else if (type == 2) {
            // Every branch below falls through to allowInteraction at the end. A return added
            // inside would leave interaction disabled.
            application.disallowInteraction(this);
            mapView.getLayerManager().getLayers().remove(pathLayer);
            pathLayer = new ArrayList<Layer>();

            // The visibility checks run in order and only the first matching screen state is
            // handled, so reordering them changes which screen Back leaves.
            if (llMapView.getVisibility() == View.VISIBLE && llLocation.getVisibility() == View.GONE && llPublicPathDetail.getVisibility() == View.GONE) {
                if (cancelFlag == true) {
                    cancelFlag = false;
                    llPublicPathDetail.setVisibility(View.VISIBLE);
                    lvPublicPath.setVisibility(View.GONE);
                } else {
                    Intent intent = new Intent(this, MapPathActivity.class);
                    // When the start title equals R.string.m0106, no start coordinates or id are
                    // sent, only the end side. The next branch is the mirror case. If both or
                    // neither match, both sides are sent.
                    if (startTitle.equals(res.getString(R.string.m0106)) && !endTitle.equals(res.getString(R.string.m0106))) {
                        intent.putExtra("startTitle", res.getString(R.string.m0106));
                        intent.putExtra("endTitle", endTitle);
                        intent.putExtra("endLat", endLat);
                        intent.putExtra("endLon", endLon);
                        intent.putExtra("endPoiId", endPoiId);
                        intent.putExtra("flagStatus", false);
                    } else if (!startTitle.equals(res.getString(R.string.m0106)) && endTitle.equals(res.getString(R.string.m0106))) {
                        intent.putExtra("endTitle", res.getString(R.string.m0106));
                        intent.putExtra("startTitle", startTitle);
                        intent.putExtra("startLat", startLat);
                        intent.putExtra("startLon", startLon);
                        intent.putExtra("startPoiId", startPoiId);
                        intent.putExtra("flagStatus", false);
                    } else {
                        intent.putExtra("startTitle", startTitle);
                        intent.putExtra("startLat", startLat);
                        intent.putExtra("startLon", startLon);
                        intent.putExtra("startPoiId", startPoiId);
                        intent.putExtra("endTitle", endTitle);
                        intent.putExtra("endLat", endLat);
                        intent.putExtra("endLon", endLon);
                        intent.putExtra("endPoiId", endPoiId);
                        intent.putExtra("flagStatus", false);
                    }
                    startActivity(intent);
                    // After launching the path screen, this screen returns to its default layout.
                    changeViewToMapActivityDefault();
                }
            } else if (llViewPathParent.getVisibility() == View.VISIBLE && llPathTitle.getVisibility() == View.VISIBLE && llLocation.getVisibility() == View.VISIBLE && llNearPoiView.getVisibility() == View.GONE) {
                setLogState(false);
                // Returning from a path view goes back to the screen that opened it: an active
                // search first, then the near-POI view, then a favorite marker, then a bus
                // station, and otherwise the last POI.
                if (etSearch.getText().toString().isEmpty() == false) {
                    changeViewToOnSearch();
                } else if (isNearPoiViewClicked == true) {
                    changeViewToOnNearPoiViewClicked();
                } else if ((application.getFavoriteActivity() != null && application.getFavoriteActivity().markLocationFlag == true)) {
                    // The flag is cleared first so this favorite case is not taken again on the
                    // next Back.
                    application.getFavoriteActivity().markLocationFlag = false;
                    application.getMainActivity().menuSelect(3);
                    changeViewToMapActivityDefault();
                    removeAllMarkers();
                } else if(application.isLastFinishedActivityIsBusStation() == true){
                    Intent intent = new Intent(this, BusStationActivity.class);
                    intent.putExtra("stationId", String.valueOf(application.getLatestStationId()));
                    startActivity(intent);
                } else {
                    application.startActivityIfHavePreStationPoi();
                    Intent intent = new Intent(this, MapPoiActivity.class);
                    intent.putExtra("poiIndex", String.valueOf(application.getLatestPoiIndex()));
                    intent.putExtra("poiLocIndex", String.valueOf(application.getLatestPoiLocIndex()));
                    startActivity(intent);
                }
            } else if (hsCategory.getVisibility() == View.VISIBLE && llBack.getVisibility() == View.VISIBLE) {
                //검색 분류 화면
                if (etSearch.getText().toString().isEmpty()) {
                    changeViewToMapActivityDefault();
                } else {
                    changeEtSearchToFocusOut();
                    etSearch.clearFocus();
                    etSearch.setText("");
                    changeViewToOnNearPoiViewClicked();
                }
            }else if (llBack.getVisibility() == View.VISIBLE && llLocation.getVisibility() == View.GONE && etSearch.getVisibility() == View.VISIBLE && lvSearch.getVisibility() == View.VISIBLE) {
                if (!isNearPoiViewClicked)
                    changeViewToMapActivityDefault();
                else
                    changeViewToOnNearPoiViewClicked();
                changeEtSearchToFocusOut();
                etSearch.clearFocus();
                etSearch.setText("");
            } else if (lvPublicPath.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(this, MapPathActivity.class);
                if (startTitle.equals(res.getString(R.string.m0106)) && !endTitle.equals(res.getString(R.string.m0106))) {
                    intent.putExtra("startTitle", res.getString(R.string.m0106));
                    intent.putExtra("endTitle", endTitle);
                    intent.putExtra("endLat", endLat);
                    intent.putExtra("endLon", endLon);
                    intent.putExtra("endPoiId", endPoiId);
                    intent.putExtra("flagStatus", false);
                } else if (!startTitle.equals(res.getString(R.string.m0106)) && endTitle.equals(res.getString(R.string.m0106))) {
                    intent.putExtra("endTitle", res.getString(R.string.m0106));
                    intent.putExtra("startTitle", startTitle);
                    intent.putExtra("startLat", startLat);
                    intent.putExtra("startLon", startLon);
                    intent.putExtra("startPoiId", startPoiId);
                    intent.putExtra("flagStatus", false);
                } else {
                    intent.putExtra("startTitle", startTitle);
                    intent.putExtra("startLat", startLat);
                    intent.putExtra("startLon", startLon);
                    intent.putExtra("startPoiId", startPoiId);
                    intent.putExtra("endTitle", endTitle);
                    intent.putExtra("endLat", endLat);
                    intent.putExtra("endLon", endLon);
                    intent.putExtra("endPoiId", endPoiId);
                    intent.putExtra("flagStatus", false);
                }
                startActivity(intent);
            } else if (llPublicPathDetail.getVisibility() == View.VISIBLE) {
                // Only the list is shown again. The detail view stays visible underneath.
                lvPublicPath.setVisibility(View.VISIBLE);
            }
            application.allowInteraction(this);
        }
    }

    private void moveMapViewPosition() {
        if (llViewPathParent.getVisibility() == View.VISIBLE) {
            // This needs currentLocation and searchMarkerLocation to be non-null whenever the path
            // view is visible.
            application.action("131", String.valueOf(nearPoi((float) currentLocation.latitude, (float) currentLocation.longitude)), true);

            // 카메라 이동: 내 위치와 검색 마커가 모두 보이도록
            LatLong myLatlong = new LatLong(currentLocation.latitude, currentLocation.longitude);

            double LatBegin;
            double LatFinish;

            // The four comparisons build a bounding box. LatBegin/LonBegin hold the larger values
            // and LatFinish/LonFinish the smaller. Example: me (37.50, 127.00) and marker (37.56,
            // 126.98) give a center of (37.53, 126.99).
            if (myLatlong.latitude > searchMarkerLocation.latitude) {
                LatBegin = myLatlong.latitude;
            } else {
                LatBegin = searchMarkerLocation.latitude;
            }

            double LonBegin;
            double LonFinish;

            if (myLatlong.longitude > searchMarkerLocation.longitude) {
                LonBegin = myLatlong.longitude;
            } else {
                LonBegin = searchMarkerLocation.longitude;
            }

            if (myLatlong.latitude < searchMarkerLocation.latitude) {
                LatFinish = myLatlong.latitude;
            } else {
                LatFinish = searchMarkerLocation.latitude;
            }

            if (myLatlong.longitude < searchMarkerLocation.longitude) {
                LonFinish = myLatlong.longitude;
            } else {
                LonFinish = searchMarkerLocation.longitude;
            }

            double lat = (LatBegin + LatFinish) / 2;
            double lng = (LonBegin + LonFinish) / 2;

            LatLong center = new LatLong(lat, lng);
            int i = 0;

            // 두 지점이 화면의 90% 안에 들어오는 가장 큰 확대율 찾기 (18 ~ 11)
            for (i = 18; i >= 11; i--) {
                long mapSize = MercatorProjection.getMapSize((byte) i, mapView.getModel().displayModel.getTileSize());

                double pixelX = MercatorProjection.longitudeToPixelX(center.longitude, mapSize);
                double pixelY = MercatorProjection.latitudeToPixelY(center.latitude, mapSize);
                LatLong lu = MercatorProjection.fromPixels(pixelX + dm.widthPixels * 0.45, pixelY - dm.heightPixels * 0.45, mapSize);
                LatLong rl = MercatorProjection.fromPixels(pixelX - dm.widthPixels * 0.45, pixelY + dm.heightPixels * 0.45, mapSize);

                if (LatBegin <= lu.latitude && LatFinish > rl.latitude && LonBegin < lu.longitude && LonFinish > rl.longitude) {
                    break;
                }
            }

            // If no level fits, the loop leaves i at 10, so it is raised back to the minimum of
            // 11.
            if (i < 11) {
                i = 11;
            }

            // The zoom is set before animating, so the move to the center happens at the chosen
            // zoom.
            mapView.getModel().mapViewPosition.setZoomLevel((byte)i);
            mapView.getModel().mapViewPosition.animateTo(center);
        }
    }

    /**
     * cancel favorite
     */
    public void cancelFavorite(){
        makePlanState = false;
        clearPath();
        vTabMenu.setVisibility(View.VISIBLE);
        llPathView.setVisibility(View.VISIBLE);
        llNearPoiView.setVisibility(View.VISIBLE);
    }

    /**
     * public walking Path cancel
     */
    public void cancelPath() {
        // path clear
        changeViewToMapActivityDefault();
        clearPath();
        vTabMenu.setVisibility(View.VISIBLE);
    }

    /**
     * clear path
     */
    private void clearPath() {
        // The path title is cleared and the default view restored only outside public walking mode
        // and while the search panel is hidden.
        if (publicWalkingPath == false && llSearch.getVisibility() == View.GONE) {
            tvPathTitle.setText("");
            changeViewToMapActivityDefault();
        }
        if (polyline != null) {
            mapView.getLayerManager().getLayers().remove(polyline);
            polyline = null;
        }
        // The route list is dropped together with its polyline, and favorites are reloaded with
        // true.
        if (planRoutePath != null) {
            mapView.getLayerManager().getLayers().remove(planRoutePath);
            planRoutePath = null;
            planRouteList = null;
            loadFavoriteFromDb(true);
        }
    }
    public void loadNearby() {
        // Event 102 is sent when there are results and address text, 100 for results only, and 101
        // when search is null or empty.
        if (search != null && search.size() > 0 && addressSearchText.length() > 0)
            application.action("102", etSearch.getText().toString().trim() + ";" + addressSearchText, true);
        else if (search != null && search.size() > 0)
            application.action("100", etSearch.getText().toString().trim(), true);
        else
            application.action("101", etSearch.getText().toString().trim(), true);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        hsCategory.setVisibility(View.VISIBLE);
        vSearchShadow.setVisibility(View.GONE);

        searchAdapter = new MapSearchAdapter(this);
        // A new adapter is always created but is attached only when the near-POI view was not
        // clicked.
        if (!isNearPoiViewClicked)
            lvSearch.setAdapter(searchAdapter);
        lvSearch.requestLayout();
        llMapSearchFooter.setVisibility(View.VISIBLE);

        llSearchList.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        searchContentType(1);
        etSearch.clearFocus();
        vSearchShadow.setVisibility(View.GONE);
    }

    /**
     * Logging runs before etSearch.setText(text), so the logged word is the field's previous
     * content, not text.
     */
    public void searchResult(String text) {
        if (search != null && search.size() > 0 && addressSearchText.length() > 0)
            application.action("102", etSearch.getText().toString().trim() + ";" + addressSearchText, true);
        else if (search != null && search.size() > 0)
            application.action("100", etSearch.getText().toString().trim(), true);
        else
            application.action("101", etSearch.getText().toString().trim(), true);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        etSearch.setText(text);
        latestSearchWord = text;

        hsCategory.setVisibility(View.VISIBLE);
        vSearchShadow.setVisibility(View.GONE);

        searchAdapter = new MapSearchAdapter(this);
        if (!isNearPoiViewClicked)
            lvSearch.setAdapter(searchAdapter);
        lvSearch.requestLayout();
        llMapSearchFooter.setVisibility(View.VISIBLE);

        llSearchList.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        searchContentType(1);
        etSearch.clearFocus();
        vSearchShadow.setVisibility(View.GONE);
    }

}
