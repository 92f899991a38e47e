package net.torbeza.tour.activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import java.util.Map;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.utility.VertexQueue;
import net.torbeza.tour.widget.RotatingMarker;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Map screen that tracks the user's position from two sources, the GPS tracker and a Baidu
 * LocationClient, and turns the location marker by compass heading.
 */
@SuppressWarnings("deprecation")
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
    public Application application = null;
    private EditText etSearch = null;
    private LinearLayout llNearPoiView = null;
    private LinearLayout llSearch = null;
    private ListView lvSearch = null;
    private ListView lvPublicPath = null;
    private HorizontalScrollView hsCategory = null;
    private LinearLayout llPathTitle = null;
    private TextView tvPathTitle = null;
    private LinearLayout llLocation = null;
    private LinearLayout llMapView = null;
    private LinearLayout llPathView = null;
    private LinearLayout llSearchList = null;
    private View vTabMenu = null;
    private View vSearchShadow = null;
    private View vPathTitleMargin = null;
    private GPSTracker gps = null;
    private DataTable favorite = null;
    private LinearLayout llBadgeNew = null;
    /**
     * Set to 1 when stopUpdateLocation enters direction mode.
     */
    private int currentMarkerMode = 0;
    private RotatingMarker currentMarker = null;
    private DisplayMetrics dm = null;
    /**
     * The zoom must be above this level, not equal to it, for direction mode.
     */
    private int navigationModeZoomLevel = 14;
    private LatLong currentLocation = null;
    private LatLong currentLocationTemp = null;
    private boolean userUpdateLocation = false;
    private boolean locationUpdateLogged = false;
    private boolean messageShowState = false;
    private int updateLocationRequestCount = 0;
    /**
     * 0 means the 3 s delay in stopUpdateLocation has not been taken yet.
     */
    private int stopUpdateLocationCount = 0;
    private boolean searchingLocation = true;
    private BoundingBox boundingBox = null;
    private LocationClient locationClient = null;
    private DataTable planRouteList = null;
    private DataTable publicPath = null;
    private DataTable publicPathStarts = null;
    private DataTable publicPathEnds = null;
    private Map<Integer, VertexQueue> publicPathResultAll = null;
    private Map<Integer, VertexQueue> publicPathResultAllT = null;
    private DataTable publicPathBusStarts = null;
    private DataTable publicPathBusEnds = null;
    private DataTable publicPathBusResultAll = null;
    private LinearLayout llPublicPathDetail = null;
    private LinearLayout llLeftMenuParent = null;
    private LinearLayout llBack = null;
    private LinearLayout llViewPathParent = null;

    public boolean isNearPoiViewClicked = false;

    private Resources res = null;

    /**
     * Ends a location search. While a user-requested search is still running, the first call only
     * reschedules itself 3 s later. The second call, or any call when that is not the case, does
     * the teardown.
     */
    private void stopUpdateLocation() {
        if (stopUpdateLocationCount == 0 && userUpdateLocation && searchingLocation) {
            // Marks the delay as taken, so the re-entry falls through to the else branch.
            stopUpdateLocationCount++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopUpdateLocation();
                }
            }, 3000);
        } else {
            // A message appears only when a user request got no fix. Which message depends on
            // whether the GPS tracker can get a location.
            if (userUpdateLocation && searchingLocation && updateLocationRequestCount >= 1) {
                if (gps.canGetLocation()) {
                    toast(R.string.m0016);
                } else {
                    toast(R.string.m0025);
                }
            }

            // Decremented on every teardown and incremented again only when direction mode is
            // entered below.
            updateLocationRequestCount--;
            userUpdateLocation = false;
            searchingLocation = false;
            messageShowState = false;

            gps.stopUsingGPS();
            if (locationClient != null && locationClient.isStarted()) {
                locationClient.stop();
            }

            locationUpdateLogged = false;

            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(),
                    mapView.getModel().displayModel.getTileSize());
            double dCenterLocationPixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double dCenterLocationPixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            // Center plus half the width and minus half the height is the screen's top-right
            // corner, because pixel Y grows southward. This becomes the upper-right bound.
            double fLeftBoundLongitudePixel = dCenterLocationPixelX + (dm.widthPixels / 2);
            double fUpBoundLatitudePixel = dCenterLocationPixelY - (dm.heightPixels / 2);
            LatLong latlngRightBound = MercatorProjection.fromPixels(fLeftBoundLongitudePixel, fUpBoundLatitudePixel, mapSize);

            // Center minus half the width and plus half the height is the bottom-left corner.
            double fRightBoundLongitudePixel = dCenterLocationPixelX - (dm.widthPixels / 2);
            double fDownBoundLatitudePixel = dCenterLocationPixelY + (dm.heightPixels / 2);
            LatLong latlngLeftBound = MercatorProjection.fromPixels(fRightBoundLongitudePixel, fDownBoundLatitudePixel, mapSize);

            // DIRECTION MODE CHANGE ON UPDATE LOCATION
            if (mapView.getModel().mapViewPosition.getZoomLevel() > navigationModeZoomLevel && currentLocation != null &&
                    currentLocation.longitude < latlngRightBound.longitude && currentLocation.longitude > latlngLeftBound.longitude &&
                    currentLocation.latitude < latlngRightBound.latitude && currentLocation.latitude > latlngLeftBound.latitude) {
                // Reached only above zoom 14 with the current location strictly inside the visible
                // area. Mode 1 then starts the compass heading.
                currentMarkerMode = 1;
                updateLocationRequestCount++;

                process(currentMarkerMode);
                startUpdatingHeading();

                // Resetting these makes the next stopUpdateLocation call wait the 3 s again, and
                // keeps searchingLocation true.
                stopUpdateLocationCount = 0;
                userUpdateLocation = false;
                searchingLocation = true;
            }
        }
    }

    /**
     * Registers this activity for both sensors only when the device declares an accelerometer and
     * a compass. onSensorChanged needs both.
     */
    private void startUpdatingHeading() {
        if (checkCompass()) {
            // Add the accelerometer
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            // Add the compass
            mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] mGeomagnetic;
    private float[] mGravity;
    /**
     * Azimuth in radians; null until the first valid rotation matrix.
     */
    private Float azimut;

    private boolean checkCompass() {
        PackageManager packageManager = getPackageManager();

        boolean hasAccelerometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        return hasAccelerometer && hasCompass;
    }

    /**
     * Handles a fix from the Baidu LocationClient. The out-of-area check applies only to
     * user-requested updates; other fixes always take the in-area path.
     */
    private void onLocationLoad(BDLocation location) {
        searchingLocation = false;
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        LatLong latLong = new LatLong(lat, lng);

        if (currentLocation != null) {
            currentLocation = latLong;
        } else {
            currentLocation = latLong;
        }

        currentLocationTemp = currentLocation;

        // Outside longitude 124–132 or latitude 33–39, the user region becomes 2 and the map is
        // not moved.
        if (userUpdateLocation && (currentLocation.longitude < 124.0 ||
                currentLocation.longitude > 132.0 ||
                currentLocation.latitude < 33.0 ||
                currentLocation.latitude > 39.0)) {
            // messageShowState keeps this message to one per request and also suppresses the
            // success toast below. stopUpdateLocation clears it.
            if (!messageShowState) {
                messageShowState = true;

                toast(R.string.m0029);
            }

            application.setUserRegion(2);
            // The region event is logged once, guarded by the application-wide flag.
            if (!application.getIsUserRegionLogged()) {
                application.setIsUserRegionLogged(true);
                application.action("410", "2," + nearPoi((float) currentLocation.latitude, (float) currentLocation.longitude), true);
            }
        } else {
            application.setUserRegion(userRegionNew());
            if (!application.getIsUserRegionLogged()) {
                application.setIsUserRegionLogged(true);
                application.action("410", userRegionNew() + ",0", true);
            }
            // Same top-right and bottom-left corners of the visible area as in stopUpdateLocation.
            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
            double dCenterLocationPixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double dCenterLocationPixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            double fLeftBoundLongitudePixel = dCenterLocationPixelX + (dm.widthPixels / 2);
            double fUpBoundLatitudePixel = dCenterLocationPixelY - (dm.heightPixels / 2);
            LatLong latlngRightBound = MercatorProjection.fromPixels(fLeftBoundLongitudePixel, fUpBoundLatitudePixel, mapSize);

            double fRightBoundLongitudePixel = dCenterLocationPixelX - (dm.widthPixels / 2);
            double fDownBoundLatitudePixel = dCenterLocationPixelY + (dm.heightPixels / 2);
            LatLong latlngLeftBound = MercatorProjection.fromPixels(fRightBoundLongitudePixel, fDownBoundLatitudePixel, mapSize);

            int markerIcon = R.drawable.current;
            // The direction icon needs a compass, zoom above 14 and the fix strictly inside the
            // visible area. Otherwise the plain current-location icon is used.
            if (checkCompass() && mapView.getModel().mapViewPosition.getZoomLevel() > navigationModeZoomLevel && currentLocation != null &&
                    currentLocation.longitude < latlngRightBound.longitude && currentLocation.longitude > latlngLeftBound.longitude &&
                    currentLocation.latitude < latlngRightBound.latitude && currentLocation.latitude > latlngLeftBound.latitude) {
                markerIcon = R.drawable.direction;
            }

            // The marker is recreated on every fix. Carrying its last bearing over keeps the arrow
            // from snapping back to 0 before the next sensor event.
            float fLastBearing = 0.0f;
            if (currentMarker != null) {
                fLastBearing = currentMarker.rotation;
                mapView.getLayerManager().getLayers().remove(currentMarker);
            }
            if (userUpdateLocation && !locationUpdateLogged) {
                currentMarker = Utils.createRotatingMarker(MapActivity.this, markerIcon, currentLocation);
                mapView.getLayerManager().getLayers().add(currentMarker);
                currentMarker.rotation = fLastBearing;
                currentMarker.requestRedraw();
            } else {
                currentMarker = Utils.createRotatingMarker(MapActivity.this, markerIcon, currentLocation);
                mapView.getLayerManager().getLayers().add(currentMarker);
                currentMarker.rotation = fLastBearing;
                currentMarker.requestRedraw();
            }

            // These are scheduled before userUpdateLocation is cleared below, so the move and
            // region update still happen for this request. The region update at 600 ms runs after
            // the move at 300 ms.
            if (userUpdateLocation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This matches the layout set by changeViewToMarkLocation with a non-empty
                        // path title. In that layout the map is placed by moveMapViewPosition
                        // instead of being centered on the fix.
                        if (llViewPathParent.getVisibility() == View.VISIBLE && llBack.getVisibility() == View.VISIBLE && llLocation.getVisibility() == View.VISIBLE && llPathTitle.getVisibility() == View.VISIBLE && !tvPathTitle.getText().toString().isEmpty() && llMapView.getVisibility() == View.VISIBLE && vTabMenu.getVisibility() == View.GONE && llNearPoiView.getVisibility() == View.GONE) {
                            moveMapViewPosition();
                        } else {
                            mapView.getModel().mapViewPosition.animateTo(currentLocation);
                        }
                    }
                }, 300);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        regionUpdate(1, false);
                    }
                }, 600);
            }
        }

        // Runs once per user request. Setting locationUpdateLogged and clearing userUpdateLocation
        // stop later fixes from logging or toasting again.
        if (userUpdateLocation && !locationUpdateLogged) {
            if (!messageShowState) {
                toast(R.string.m0059);
            }

            locationUpdateLogged = true;
            userUpdateLocation = false;
            // Coordinates are narrowed to float for nearPoi, which keeps about 7 significant
            // digits.
            application.action("130", "" + nearPoi((float) lat, (float) lng), true);
        }
    }

    /**
     * Handles fixes from android.location the same way as onLocationLoad. Here a user update
     * always re-centers on the fix, whatever the layout.
     */
    @Override
    public void onLocationChanged(Location location) {
        searchingLocation = false;
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        LatLong latLong = new LatLong(lat, lng);

        if (currentLocation != null) {
            currentLocation = latLong;
        } else {
            currentLocation = latLong;
        }

        currentLocationTemp = currentLocation;

        if (userUpdateLocation && (currentLocation.longitude < 124.0 ||
                currentLocation.longitude > 132.0 ||
                currentLocation.latitude < 33.0 ||
                currentLocation.latitude > 39.0)) {
            if (!messageShowState) {
                messageShowState = true;

                toast(R.string.m0029);
            }

            application.setUserRegion(2);
            if (!application.getIsUserRegionLogged()) {
                application.setIsUserRegionLogged(true);
                application.action("410", "2," + nearPoi((float) currentLocation.latitude, (float) currentLocation.longitude), true);
            }
        } else {
            application.setUserRegion(userRegionNew());
            if (!application.getIsUserRegionLogged()) {
                application.setIsUserRegionLogged(true);
                application.action("410", userRegionNew() + ",0", true);
            }
            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
            double dCenterLocationPixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double dCenterLocationPixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            double fLeftBoundLongitudePixel = dCenterLocationPixelX + (dm.widthPixels / 2);
            double fUpBoundLatitudePixel = dCenterLocationPixelY - (dm.heightPixels / 2);
            LatLong latlngRightBound = MercatorProjection.fromPixels(fLeftBoundLongitudePixel, fUpBoundLatitudePixel, mapSize);

            double fRightBoundLongitudePixel = dCenterLocationPixelX - (dm.widthPixels / 2);
            double fDownBoundLatitudePixel = dCenterLocationPixelY + (dm.heightPixels / 2);
            LatLong latlngLeftBound = MercatorProjection.fromPixels(fRightBoundLongitudePixel, fDownBoundLatitudePixel, mapSize);

            int markerIcon = R.drawable.current;
            if (checkCompass() && mapView.getModel().mapViewPosition.getZoomLevel() > navigationModeZoomLevel && currentLocation != null &&
                    currentLocation.longitude < latlngRightBound.longitude && currentLocation.longitude > latlngLeftBound.longitude &&
                    currentLocation.latitude < latlngRightBound.latitude && currentLocation.latitude > latlngLeftBound.latitude) {
                markerIcon = R.drawable.direction;
            }

            float fLastBearing = 0.0f;
            if (currentMarker != null) {
                fLastBearing = currentMarker.rotation;
                mapView.getLayerManager().getLayers().remove(currentMarker);
            }
            if (userUpdateLocation && !locationUpdateLogged) {
                currentMarker = Utils.createRotatingMarker(MapActivity.this, markerIcon, currentLocation);
                currentMarker.rotation = fLastBearing;
                mapView.getLayerManager().getLayers().add(currentMarker);
            } else {
                currentMarker = Utils.createRotatingMarker(MapActivity.this, markerIcon, currentLocation);
                currentMarker.rotation = fLastBearing;
                mapView.getLayerManager().getLayers().add(currentMarker);
            }

            if (userUpdateLocation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getModel().mapViewPosition.animateTo(currentLocation);
                    }
                }, 300);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        regionUpdate(1, false);
                    }
                }, 600);
            }
        }

        if (userUpdateLocation && !locationUpdateLogged) {
            if (!messageShowState) {
                toast(R.string.m0059);
            }

            locationUpdateLogged = true;
            userUpdateLocation = false;
            application.action("130", String.valueOf(nearPoi((float) lat, (float) lng)), true);
        }
    }

    /**
     * Turns accelerometer and magnetometer readings into a compass bearing for the location
     * marker. No bearing exists until both sensors have reported at least once.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Copies the values because Android may reuse the event's array for later events.
            mGeomagnetic = event.values.clone();
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values.clone();
        }

        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];

            // Returns false when the readings give no valid rotation, for example near free fall.
            // The last azimut is then kept.
            boolean success = SensorManager.getRotationMatrix(R, null, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimut = orientation[0];
            }
        }

        float mAzimuth = 0.0f;
        if (azimut != null) {
            // Converts radians to degrees. getOrientation gives -π..π, so the result is -180..180;
            // π/2 becomes 90.
            mAzimuth = azimut * 360.0f / (2.0f * (float) Math.PI);
        }

        int device_default_orientation = getDeviceDefaultOrientation();

        // Sensor axes follow the device's natural orientation. On landscape-first devices the
        // bearing is turned back 90 degrees and wrapped into 0..360: 45 becomes -45, then 315.
        // Portrait devices keep the -180..180 range.
        if (device_default_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAzimuth -= 90;

            if (mAzimuth < 0) {
                mAzimuth += 360;
            }

            if (mAzimuth >= 360) {
                mAzimuth -= 360;
            }
        }

        // 0.0 stands for "no bearing yet", so an exact 0.0 reading leaves the marker untouched.
        // Each update also moves the marker to currentLocation.
        if (currentMarker != null && mAzimuth != 0.0f) {
            currentMarker.rotation = mAzimuth;
            currentMarker.setLatLong(currentLocation);
            currentMarker.requestRedraw();
        }
    }

    /**
     * Finds the device's natural orientation. It is landscape if the screen is landscape while
     * unrotated (0 or 180), or portrait while turned 90 or 270.
     */
    private int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Configuration config = res.getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Limits where the map center may go, so that at the current zoom the whole screen, minus a 44
     * dp header, stays inside longitude 124–132 and latitude 33–39.
     */
    private void updateBoundingBox() {
        // Converts 44 dp to pixels; at 480 dpi this is 44 * 3 = 132 px.
        int iHeaderHeight = (int) (44 * (dm.densityDpi / 160f));

        long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
        // Pixel Y grows southward, so latitude 33 gives the larger Y (the southern edge) and
        // latitude 39 the northern edge.
        double dUpBoundLatitudePixel = MercatorProjection.latitudeToPixelY(32.999999, mapSize);
        double dLeftBoundLongitudePixel = MercatorProjection.longitudeToPixelX(123.999999, mapSize);
        double dDownBoundLatitudePixel = MercatorProjection.latitudeToPixelY(39.000000, mapSize);
        double dRightBoundLongitudePixel = MercatorProjection.longitudeToPixelX(131.999999, mapSize);

        // Moves half a screen in from the south-west corner, so a center placed there still shows
        // only the region. The half sizes use integer division: 1081 px gives 540.
        double dCenterLocationPixelX = dLeftBoundLongitudePixel + (dm.widthPixels / 2);
        double dCenterLocationPixelY = dUpBoundLatitudePixel - (dm.heightPixels / 2) + iHeaderHeight;
        LatLong latlngLeftUpCorner = MercatorProjection.fromPixels(dCenterLocationPixelX, dCenterLocationPixelY, mapSize);

        // Same half-screen inset from the north-east corner. The header height is taken off both
        // vertical insets.
        dCenterLocationPixelX = dRightBoundLongitudePixel - (dm.widthPixels / 2);
        dCenterLocationPixelY = dDownBoundLatitudePixel + (dm.heightPixels / 2) - iHeaderHeight;
        LatLong latlngRightDownCorner = MercatorProjection.fromPixels(dCenterLocationPixelX, dCenterLocationPixelY, mapSize);

        // The inset box exists only when the region is taller than the screen at this zoom.
        // Otherwise the previous boundingBox, possibly null, is passed on unchanged.
        if (latlngRightDownCorner.latitude > latlngLeftUpCorner.latitude) {
            boundingBox = new BoundingBox(latlngLeftUpCorner.latitude, latlngLeftUpCorner.longitude, latlngRightDownCorner.latitude, latlngRightDownCorner.longitude);
        }

        mapView.getModel().mapViewPosition.setMapLimit(boundingBox);
        // Animating to the present center makes the new limit apply to the current position.
        mapView.getModel().mapViewPosition.animateTo(mapView.getModel().mapViewPosition.getCenter());

        // Compares the region's width in pixels with the screen height. With 256 px tiles at zoom
        // 7 the map is 32768 px wide and 8 degrees is about 728 px, so on a 1920 px screen this
        // zooms in one level.
        if (dRightBoundLongitudePixel - dLeftBoundLongitudePixel < dm.heightPixels) {
            mapView.getModel().mapViewPosition.zoomIn();
        }
    }

    public void clearMenuBadge() {
        application.setNewMenuBadge("1");

        llBadgeNew.setVisibility(View.GONE);
    }

    public void clearTabBarBadge() {
        application.setNewRecommendTapbarMenu("1");
    }

    /**
     * Shows one long toast at a time across the app. While the shared flag is set, further
     * messages are dropped, not queued. The 3500 ms delay equals Toast.LENGTH_LONG.
     */
    private void toast(@StringRes int nResId) {
        if (!application.getIsToasting()) {
            application.setIsToasting(true);

            Toast.makeText(this, res.getString(nResId), Toast.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastEnd();
                }
            }, 3500);
        }
    }

    private void toastEnd() {
        application.setIsToasting(false);
    }

    /**
     * Trimmed, so input of only spaces returns an empty string.
     */
    public String getSearchText() {
        return etSearch.getText().toString().trim();
    }

    public DataTable getPublicPath() {
        return publicPath;
    }

    public DataTable getPublicPathStarts() {
        return publicPathStarts;
    }

    public DataTable getPublicPathEnds() {
        return publicPathEnds;
    }

    public Map<Integer, VertexQueue> getPublicPathResultAll() {
        return publicPathResultAll;
    }

    public Map<Integer, VertexQueue> getPublicPathResultAllT() {
        return publicPathResultAllT;
    }

    public DataTable getPublicPathBusStarts() {
        return publicPathBusStarts;
    }

    public DataTable getPublicPathBusEnds() {
        return publicPathBusEnds;
    }

    public DataTable getPublicPathBusResultAll() {
        return publicPathBusResultAll;
    }

    public DataTable getPlanRouteList() {
        return planRouteList;
    }

    public DataTable getFavorite() {
        return favorite;
    }

    /**
     * With isNearPoiViewClicked set, the near-POI layout is restored instead of this default one.
     */
    public void changeViewToMapActivityDefault() {
        if (isNearPoiViewClicked) {
            changeViewToOnNearPoiViewClicked();
        } else {
            llLeftMenuParent.setVisibility(View.VISIBLE);
            llBack.setVisibility(View.GONE);
            llLocation.setVisibility(View.VISIBLE);
            llSearch.setVisibility(View.VISIBLE);
            llPathTitle.setVisibility(View.GONE);
            vPathTitleMargin.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            llMapView.setVisibility(View.VISIBLE);
            llNearPoiView.setVisibility(View.VISIBLE);
            llPathView.setVisibility(View.VISIBLE);
            llSearchList.setVisibility(View.GONE);
            lvSearch.setVisibility(View.GONE);
            hsCategory.setVisibility(View.GONE);
            lvPublicPath.setVisibility(View.GONE);
            llPublicPathDetail.setVisibility(View.GONE);
            vTabMenu.setVisibility(View.VISIBLE);
            llViewPathParent.setVisibility(View.GONE);
        }
    }

    public void changeViewToMarkLocation() {
        llLeftMenuParent.setVisibility(View.GONE);
        llBack.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.VISIBLE);
        llSearch.setVisibility(View.GONE);
        llPathTitle.setVisibility(View.VISIBLE);
        vPathTitleMargin.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        llMapView.setVisibility(View.VISIBLE);
        llNearPoiView.setVisibility(View.GONE);
        llPathView.setVisibility(View.GONE);
        llSearchList.setVisibility(View.GONE);
        lvSearch.setVisibility(View.GONE);
        hsCategory.setVisibility(View.GONE);
        lvPublicPath.setVisibility(View.GONE);
        llPublicPathDetail.setVisibility(View.GONE);
        vTabMenu.setVisibility(View.GONE);
        llViewPathParent.setVisibility(View.VISIBLE);
    }

    public void changeViewToOnSearchPathClicked() {
        llLeftMenuParent.setVisibility(View.GONE);
        llBack.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.GONE);
        llSearch.setVisibility(View.GONE);
        llPathTitle.setVisibility(View.VISIBLE);
        vPathTitleMargin.setVisibility(View.VISIBLE);
        // Only this layout sets vSearchShadow; the other layouts leave it as it was.
        vSearchShadow.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.VISIBLE);
        llMapView.setVisibility(View.VISIBLE);
        llNearPoiView.setVisibility(View.GONE);
        llPathView.setVisibility(View.GONE);
        llSearchList.setVisibility(View.GONE);
        lvSearch.setVisibility(View.GONE);
        hsCategory.setVisibility(View.GONE);
        lvPublicPath.setVisibility(View.GONE);
        llPublicPathDetail.setVisibility(View.GONE);
        vTabMenu.setVisibility(View.GONE);
        llViewPathParent.setVisibility(View.GONE);
    }
}
