package net.torbeza.tour.activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.EditText;
import com.baidu.location.LocationClient;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.PoiItem;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.CaptionMarker;
import net.torbeza.tour.widget.CommonMarker;
import net.torbeza.tour.widget.RotatingMarker;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

// the map
public class MapActivity extends MapBaseActivity
        implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {

    // the POI items found in the visible region
    private ArrayList<PoiItem> arrayItems;

    // the sensor manager
    private SensorManager mSensorManager;

    // the application
    public Application application = null;

    // the search text field
    private EditText etSearch = null;

    // the gps tracker
    private GPSTracker gps = null;

    // the POI table
    private DataTable pois = null;

    // the POI locations
    private byte[] poiLocs = null;

    // the station exits
    private byte[] stationExits = null;

    // the process handler
    private Handler hdProcess = null;

    // the current marker mode
    private int currentMarkerMode = 0;

    // the current marker
    private RotatingMarker currentMarker = null;

    // the search marker
    private CommonMarker searchMarker = null;

    // the bubble marker
    private Marker bubbleMarker = null;

    // display metrics
    private DisplayMetrics dm = null;

    // the POI layer
    private List<Layer> poiLayer = null;

    // the previous POI layer
    private List<Layer> poiLayerBefore = null;

    // the caption layer
    private List<Layer> captionLayer = null;

    // minimum zoom level to show station exit
    private int stationExitZoomLevel = 16;

    // zoom level above which the navigation mode is enabled
    private int navigationModeZoomLevel = 14;

    // the last updated latitude
    private float currentLat = 0.0f;

    // the last updated longitude
    private float currentLon = 0.0f;

    // the last updated zoom level
    private int currentZoom = 0;

    // the user's current location
    private LatLong currentLocation = null;

    // whether the user requested a location update
    private boolean userUpdateLocation = false;

    // whether the location update has been logged
    private boolean locationUpdateLogged = false;

    // whether the map zoom has been logged
    private boolean mapZoomLogged = false;

    // the number of location update requests
    private int updateLocationRequestCount = 0;

    // the stop update location count
    private int stopUpdateLocationCount = 0;

    // whether the location is being searched
    private boolean searchingLocation = true;

    // the regionUpdate half range along x-axis
    private float regionUpdateHalfRangeX = 1.0f;

    // the regionUpdate half range along y-axis
    private float regionUpdateHalfRangeY = 0.6f;

    // the location client
    private LocationClient locationClient = null;

    // the resources object
    private Resources res = null;

    // regional search
    private void regionUpdate(boolean force) {
        // centre
        long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(),
                mapView.getModel().displayModel.getTileSize());
        // Both pixel coordinates are at the current zoom's map size, so the region below is
        // measured in screen pixels. X spans the full screen width on each side of the centre and
        // Y spans 0.6 of the height. For a 1080x1920 screen that is ±1080 px and ±1152 px.
        double pixelX = MercatorProjection.longitudeToPixelX(
                mapView.getModel().mapViewPosition.getCenter().longitude,
                mapSize);
        // Pixel Y grows southward, so the top-right corner uses pixelY minus the range and the
        // bottom-left corner uses pixelY plus it.
        double pixelY = MercatorProjection.latitudeToPixelY(
                mapView.getModel().mapViewPosition.getCenter().latitude,
                mapSize);

        // top right
        LatLong tr = MercatorProjection.fromPixels(
                pixelX + dm.widthPixels * regionUpdateHalfRangeX,
                pixelY - dm.heightPixels * regionUpdateHalfRangeY,
                mapSize);

        // bottom left
        LatLong bl = MercatorProjection.fromPixels(
                pixelX - dm.widthPixels * regionUpdateHalfRangeX,
                pixelY + dm.heightPixels * regionUpdateHalfRangeY,
                mapSize);

        // center lat
        float centerLat = (float) mapView.getModel().mapViewPosition.getCenter().latitude;

        // center lon
        float centerLon = (float) mapView.getModel().mapViewPosition.getCenter().longitude;

        // zoom level
        byte zoom = (byte) mapView.getModel().mapViewPosition.getZoomLevel();

        // 320dp
        int px320 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                    320f,
                                                    dm);

        // the screen width in pixels
        int dpi = dm.widthPixels;

        // check if need update
        if (!force && currentLat != 0 && currentLon != 0 && currentZoom == zoom &&
                Utils.distFrom(currentLat, currentLon, centerLat, centerLon) < 0.05)
            return;

        // remove the bubble marker
        if (null != bubbleMarker)
            mapView.getLayerManager().getLayers().remove(bubbleMarker);

        // update current lat {
        currentLat = centerLat;
        // }

        // update current lon {
        currentLon = centerLon;
        // }

        // update zoom level {
        currentZoom = zoom;
        // }

        // zoomed out, notify the handler {
        if (!mapZoomLogged && zoom <= 10) {
            // The search text is sent with what = 1 whenever the zoom is 10 or less and
            // mapZoomLogged is false. This method only clears that flag and never sets it.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = etSearch.getText().toString();
            hdProcess.sendMessage(msg);
        }
        // }

        // zoom in {
        if (zoom > 10) {
            // Clearing the flag above zoom 10 lets the next zoom-out to 10 or less send the
            // message again.
            mapZoomLogged = false;
        }
        // }

        // clear marker area
        application.getCommonMarkerArea().clear();

        // remove POI layer {
        poiLayer.clear();
        // }

        // start searching poi to show when zoom level greater than 10 {
        if (zoom > 10) {

            // update station exit to screen
            if (zoom >= stationExitZoomLevel) {

                // binary search station exits
                int j = searchStationExitBIndex(
                        (float) bl.latitude - 0.1f,
                        0,
                        stationExits.length / 16 - 1,
                        stationExits
                );

                // go till the end of stationExits
                for (int i = j; i < stationExits.length / 16; i++) {
                    // wrap bytebuffer
                    ByteBuffer bb = ByteBuffer.wrap(stationExits, i * 16, 12);

                    // lat
                    float lat = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // lon
                    float lon = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // exit type
                    int exitType = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // break at top right
                    if (tr.latitude < lat) break;

                    // continue if lat is out of range
                    if (lat < bl.latitude || lat > tr.latitude) continue;

                    // continue if lon is out of range
                    if (lon < bl.longitude || lon > tr.longitude) continue;

                    // the exit icon
                    int icon = 0;

                    // exit type 1
                    if (exitType == 1)
                        icon = R.drawable.exit1;

                        // exit type 2
                    else if (exitType == 2)
                        icon = R.drawable.exit2;

                        // exit type 3
                    else if (exitType == 3)
                        icon = R.drawable.exit3;

                        // exit type 4
                    else if (exitType == 4)
                        icon = R.drawable.exit4;

                        // exit type 5
                    else if (exitType == 5)
                        icon = R.drawable.exit5;

                        // exit type 6
                    else if (exitType == 6)
                        icon = R.drawable.exit6;

                        // exit type 7
                    else if (exitType == 7)
                        icon = R.drawable.exit7;

                        // exit type 8
                    else if (exitType == 8)
                        icon = R.drawable.exit8;

                        // exit type 9
                    else if (exitType == 9)
                        icon = R.drawable.exit9;

                        // exit type 10
                    else if (exitType == 10)
                        icon = R.drawable.exit10;

                        // exit type 11
                    else if (exitType == 11)
                        icon = R.drawable.exit11;

                        // exit type 12
                    else if (exitType == 12)
                        icon = R.drawable.exit12;

                        // exit type 13
                    else if (exitType == 13)
                        icon = R.drawable.exit13;

                        // exit type 14
                    else if (exitType == 14)
                        icon = R.drawable.exit14;

                        // exit type 15
                    else if (exitType == 15)
                        icon = R.drawable.exit15;

                        // exit type 21
                    else if (exitType == 21)
                        icon = R.drawable.exit2_1;

                        // exit type 22
                    else if (exitType == 22)
                        icon = R.drawable.exit3_1;

                        // exit type 23
                    else if (exitType == 23)
                        icon = R.drawable.exit4_1;

                        // exit type 24
                    else if (exitType == 24)
                        icon = R.drawable.exit4_2;

                        // exit type 25
                    else if (exitType == 25)
                        icon = R.drawable.exit6_1;

                        // exit type 26
                    else if (exitType == 26)
                        icon = R.drawable.exit8_1;

                        // exit type 27
                    else if (exitType == 27)
                        icon = R.drawable.exit8_2;

                        // exit type 28
                    else if (exitType == 28)
                        icon = R.drawable.exit9_1;

                        // default to exit 1
                    else
                        icon = R.drawable.exit1;

                    // add the exit to map
                    LatLong ll = new LatLong(lat - 0.0001f, lon);
                    // Station exit records are also 16 bytes and sorted by ascending latitude, but
                    // only the first 12 bytes are read. The marker sits 0.0001 degrees south of
                    // the stored latitude. The exit is added only when the overlap check with true
                    // accepts its area.
                    CommonMarker mMarker = createMarker(
                            icon,
                            ll,
                            -1,
                            "",
                            -1,
                            0
                    );

                    // add to poiLayer if pass marker check
                    if (checkMarkerOverlap(getRectArea(
                            mMarker,
                            (byte) zoom,
                            ll
                    ), true))
                        poiLayer.add(mMarker);
                }
            }

            // poi check
            {
                // search poi binary
                int j = searchPoiBIndex(
                        (float) bl.latitude - 0.1f,
                        0,
                        poiLocs.length / 16 - 1,
                        poiLocs
                );

                // poiLocs is read as 16-byte little-endian records: lat float, lon float, POI
                // index int, display zoom short and sort short. The scan starts from a binary
                // search at 0.1 degrees south of the region and stops at the first record north of
                // it, so the records must be sorted by ascending latitude.
                arrayItems = new ArrayList<>();

                // wrap bytebuffer
                ByteBuffer bb = null;

                // go till the end of poiLoc
                for (int i = j; i < poiLocs.length / 16; i++) {
                    // wrap bytebuffer
                    bb = ByteBuffer.wrap(poiLocs, i * 16, 16);

                    // poi lat
                    float lat = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // poi lon
                    float lon = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // poi index
                    int index = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // poi display zoom level
                    short dzoom = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

                    // poi sort
                    short sort = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

                    // break at top right
                    if (tr.latitude < lat) break;

                    // continue if dzoom is 0
                    if (dzoom == 0) continue;

                    // continue if lat is out of range
                    if (lat < bl.latitude || lat > tr.latitude) continue;

                    // continue if lon is out of range
                    if (lon < bl.longitude || lon > tr.longitude) continue;

                    // continue if current zoom level less than dzoom
                    if (zoom < dzoom) continue;

                    // the new poi item
                    PoiItem item = new PoiItem();

                    // set the latitude
                    item.setLat(lat);

                    // set the longitude
                    item.setLon(lon);

                    // set the index
                    item.setPoiIndex(index);

                    // set the sort
                    item.setSort(sort);

                    // set the poi loc index
                    item.setPoiLocIndex(i);

                    // add the poi item
                    arrayItems.add(item);
                }

                // load icons {
                Bitmap icon1 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_1));
                // All icons and colors are loaded once per pass rather than once per POI.
                int icon1Color = res.getColor(R.color.IconLableCategoryTextColor1);
                Bitmap icon2 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_2));
                int icon2Color = res.getColor(R.color.IconLableCategoryTextColor2);
                Bitmap icon4 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_4));
                int icon4Color = res.getColor(R.color.IconLableCategoryTextColor4);
                Bitmap icon5 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_5));
                int icon5Color = res.getColor(R.color.IconLableCategoryTextColor5);
                Bitmap icon6 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_6));
                int icon6Color = res.getColor(R.color.IconLableCategoryTextColor6);
                Bitmap icon7 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_7));
                int icon7Color = res.getColor(R.color.IconLableCategoryTextColor7);
                Bitmap icon8 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_8));
                int icon8Color = res.getColor(R.color.IconLableCategoryTextColor8);
                Bitmap icon9 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_9));
                int icon9Color = res.getColor(R.color.IconLableCategoryTextColor9);
                Bitmap icon10 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_10));
                int icon10Color = res.getColor(R.color.IconLableCategoryTextColor10);
                Bitmap icon100 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_branch_100));
                int icon100Color = res.getColor(R.color.IconLableBranchTextColor100);
                // Branch 200 reuses the category 7 drawable, 400 reuses branch 300's and 600
                // reuses category 6's. The iconSource chosen for each range below names the same
                // drawable, and the two must stay in step.
                Bitmap icon200 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_7));
                int icon200Color = res.getColor(R.color.IconLableBranchTextColor200);
                Bitmap icon300 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_branch_300));
                int icon300Color = res.getColor(R.color.IconLableBranchTextColor300);
                Bitmap icon400 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_branch_300));
                int icon400Color = res.getColor(R.color.IconLableBranchTextColor400);
                Bitmap icon600 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_6));
                int icon600Color = res.getColor(R.color.IconLableBranchTextColor600);
                // }

                // bubble color
                int bubbleColor = Color.parseColor("#bfffffff");

                // bubble size
                int bubbleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                 5f,
                                                                 dm);

                // build the marker {
                for (int i = 0; i < arrayItems.size(); i++) {

                    // only build 500 icons every time
                    if (i >= 50 * 10) break;
                    // lat
                    double lat = arrayItems.get(i).getLat();

                    // lon
                    double lon = arrayItems.get(i).getLon();

                    // poi index
                    int index = arrayItems.get(i).getPoiIndex();

                    // poiLocIndex
                    int poiLocIndex = arrayItems.get(i).getPoiLocIndex();

                    // title
                    String title = pois.get(index)
                            .get(1)
                            .split("\\|", -1)[1];
                    // The title is the second '|' field of column 1. The -1 limit keeps a trailing
                    // empty field, so "x|" yields an empty title, which is skipped below.
                    title = Utils.subStringTitle(title);

                    // don't show empty poi title
                    if (title.isEmpty())
                        continue;

                    // category
                    int category = Integer.parseInt(pois.get(index).get(3));

                    // branch type
                    int branchType = Integer.parseInt(pois.get(index).get(4));

                    // the icon bitmap
                    Bitmap icon = icon8;

                    // the icon color
                    int iconColor = icon8Color;

                    // the icon text size
                    int sp = 11;

                    // the icon resource
                    int iconSource = R.drawable.poi_category_8;

                    // category 1
                    if (category == 1) {
                        // Categories without a branch here, including 3 and 8, keep the category 8
                        // icon, color and resource set as defaults above.
                        icon = icon1;
                        iconColor = icon1Color;
                        iconSource = R.drawable.poi_category_1;
                    }

                    // category 2
                    else if (category == 2) {
                        icon = icon2;
                        iconColor = icon2Color;
                        iconSource = R.drawable.poi_category_2;
                    }

                    // category 4
                    else if (category == 4) {
                        icon = icon4;
                        iconColor = icon4Color;
                        iconSource = R.drawable.poi_category_4;
                    }

                    // category 5
                    else if (category == 5) {
                        icon = icon5;
                        iconColor = icon5Color;
                        iconSource = R.drawable.poi_category_5;
                    }

                    // category 6
                    else if (category == 6) {
                        icon = icon6;
                        iconColor = icon6Color;
                        iconSource = R.drawable.poi_category_6;
                    }

                    // category 7
                    else if (category == 7) {
                        icon = icon7;
                        iconColor = icon7Color;
                        iconSource = R.drawable.poi_category_7;
                    }

                    // category 9
                    else if (category == 9) {
                        icon = icon9;
                        iconColor = icon9Color;
                        iconSource = R.drawable.poi_category_9;
                        // Only category 9 uses 12sp text. Every matched branch range resets it to
                        // 11.
                        sp = 12;
                    }

                    // category 10
                    else if (category == 10) {
                        icon = icon10;
                        iconColor = icon10Color;
                        iconSource = R.drawable.poi_category_10;
                    }

                    // branch type set
                    if (branchType != 0) {
                        // branch type 100-199
                        if (branchType >= 100 && branchType <= 199) {
                            // A branch type in a listed range overrides the category icon, color,
                            // size and resource. Branch types 500-599 and from 700 up keep the
                            // category look.
                            icon = icon100;
                            iconColor = icon100Color;
                            sp = 11;
                            iconSource = R.drawable.poi_branch_100;
                        }

                        // branch type 200-299
                        else if (branchType >= 200 && branchType <= 299) {
                            icon = icon200;
                            iconColor = icon200Color;
                            sp = 11;
                            iconSource = R.drawable.poi_category_7;
                        }

                        // branch type 300-399
                        else if (branchType >= 300 && branchType <= 399) {
                            icon = icon300;
                            iconColor = icon300Color;
                            sp = 11;
                            iconSource = R.drawable.poi_branch_300;
                        }

                        // branch type 400-499
                        else if (branchType >= 400 && branchType <= 499) {
                            icon = icon400;
                            iconColor = icon400Color;
                            sp = 11;
                            iconSource = R.drawable.poi_branch_300;
                        }

                        // branch type 600-699
                        else if (branchType >= 600 && branchType <= 699) {
                            icon = icon600;
                            iconColor = icon600Color;
                            sp = 11;
                            iconSource = R.drawable.poi_category_6;
                        }
                    }

                    // the poi location
                    LatLong ll = new LatLong(lat,
                                             lon);

                    // continue if the icon overlaps another marker
                    if (category != 9 || zoom < stationExitZoomLevel)
                        if (!checkMarkerOverlap(getRectAreaLableMarkerCheck(
                                                        icon,
                                                        title,
                                                        (byte) zoom,
                                                        ll,
                                                        sp),
                                                false))
                            continue;

                    // create the marker
                    CommonMarker mMarker = null;

                    // branch type shouldn't show address
                    if (branchType == 0)
                        mMarker = createMarker(
                                iconSource,
                                ll,
                                index,
                                title,
                                branchType,
                                0
                        );

                        // branch type should show address {
                    else
                        mMarker = createMarker(
                                iconSource,
                                ll,
                                poiLocIndex,
                                title,
                                branchType,
                                5
                        );
                    // }
                    Bitmap bitmap = null;

                    // Only category 9 POIs with branch type 0 or below get the 5dp translucent
                    // white bubble behind their text. All others get plain text.
                    if (branchType > 0 || category != 9)
                        bitmap = Utils.textToBitmap(
                                this,
                                title,
                                Utils.convertDpToPx(this, sp),
                                iconColor,
                                -1,
                                -1,
                                null);

                    else
                        bitmap = Utils.textToBitmap(
                                this,
                                title,
                                Utils.convertDpToPx(this, sp),
                                iconColor,
                                bubbleSize,
                                bubbleColor,
                                null);

                    // the final marker item
                    final int _markerItem = index;

                    // the final marker poi loc item
                    final int _markerPoiLocItem = poiLocIndex;

                    // the branch type
                    final int _brachType = branchType;

                    // the title
                    final String _title = title;

                    // the location
                    final LatLong _ll = ll;

                    // the icon height
                    final int _markerHeight = mMarker.getBitmap().getHeight();

                    // lable icon
                    bitmap.incrementRefCount();

                    // add lable marker
                    final CommonMarker mLableMarker = new CommonMarker(
                            ll,
                            bitmap,
                            0,
                            bitmap.getHeight() / 2) {
                        // A tap on the label opens the same box the icon marker uses. Branch type
                        // 0 passes the POI index with mode 0, and other branch types pass the
                        // poiLocs record index with mode 5, matching the createMarker call above.
                        @Override
                        public boolean onTap(LatLong geoPoint, Point viewPosition,
                                             Point tapPoint) {
                            // The tap counts only when it falls inside this label's bitmap.
                            if (contains(viewPosition, tapPoint)) {

                                // shouldn't shown address
                                if (_brachType == 0)
                                    MapActivity.this.showMarkerBox(_ll,
                                                  _markerItem,
                                                  _title,
                                                  _markerHeight,
                                                  _brachType,
                                                  0);
                                    // should show address
                                else
                                    MapActivity.this.showMarkerBox(_ll,
                                                  _markerPoiLocItem,
                                                  _title,
                                                  _markerHeight,
                                                  _brachType,
                                                  5);

                                // Returning true consumes the tap so that no other marker reacts
                                // to it.
                                return true;
                            }
                            // Returning false lets the tap reach other layers.
                            return false;
                        }
                    };

                    // register the lable marker area
                    checkMarkerOverlap(getRectAreaLableMarker(
                                               mMarker,
                                               mLableMarker,
                                               (byte) zoom,
                                               ll
                                       ),
                                       true
                    );

                    // add to poiLayer
                    poiLayer.add(mMarker);

                    // don't add lable marker to poi layer if category 10
                    if (category != 10)
                        poiLayer.add(mLableMarker);
                }
                // }
            }

            // remove caption on marker area
            for (int i = 0; i < captionLayer.size(); i++) {
                // The area list is filled during this pass by overlap checks that register their
                // rectangles, so captions are tested against this pass's markers.
                for (int j = 0; j < application.getCommonMarkerArea().size(); j++) {
                    try {
                        // Each caption is tested against every area registered this pass. An
                        // overlapping caption is taken off both the map and captionLayer. Any
                        // exception from a comparison skips only that comparison.
                        if (((Rectangle) application.getCommonMarkerArea().get(j)).intersects(
                                getRectAreaCaptionMarker(
                                        (CaptionMarker) captionLayer.get(i)
                                )
                        )) {
                            // remove from map
                            mapView.getLayerManager().getLayers().remove(captionLayer.get(i));

                            // remove from list
                            captionLayer.remove(i);
                        }
                    } catch (Exception e) {
                        // A failed comparison moves on to the next area.
                        continue;
                    }
                }

            }

        }

        // zoom out {
        else {
            // sido index
            int idx = Integer.parseInt(application.getUserLang());

            // sido index {
            if (idx > 0) idx--;
            else idx = 3;
            // }

            // show sido area name on map
            for (int i = 0; i < sido.length; i++) {

                // split by '|'
                String[] entities = sido[i].split("\\|");

                // title
                String title = entities[idx];

                // continue if title is empty
                if (title.isEmpty())
                    continue;

                // the landmark lat
                double lat = Double.parseDouble(entities[5]);

                // the landmark lon
                double lon = Double.parseDouble(entities[6]);

                // the zoom level
                int lZoom = Integer.parseInt(entities[7]);

                // lon out of bond
                if (lon >= tr.longitude || lon <= bl.longitude) continue;

                // lat out of bond
                if (lat >= tr.latitude || lat <= bl.latitude) continue;

                // text size
                int textSize = 16;

                // text size by the sido zoom level
                if (lZoom == 0) {
                    // Size level 0 gives 18sp, 1 gives 16sp, 2 and 3 give 12sp, and any other
                    // level keeps the 16sp default.
                    textSize = 18;
                } else if (lZoom == 1) {
                    // Size level 1 matches the default size.
                    textSize = 16;
                } else if (lZoom == 2 || lZoom == 3) {
                    // The two smallest levels share one size.
                    textSize = 12;
                }

                // create the landmark
                LatLong ll = new LatLong(lat, lon);

                // text to icon
                Bitmap bitmap = Utils.textToBitmap(
                        this,
                        title,
                        Utils.convertDpToPx(this, textSize),
                        Color.parseColor("#e5aaaaaa"),
                        -1,
                        -1,
                        null);

                // lable icon
                bitmap.incrementRefCount();

                // add lable marker
                final CommonMarker mLableMarker = new CommonMarker(
                        ll,
                        bitmap,
                        0,
                        bitmap.getHeight() / 2);

                // Area names that overlap an already registered area are skipped. The language
                // index is taken from the user language minus 1, and 0 or less maps to field 3.
                // Fields 5, 6 and 7 hold lat, lon and the size level.
                if (!checkMarkerOverlap(getRectAreaLableMarker(
                                                null,
                                                mLableMarker,
                                                (byte) zoom,
                                                ll
                                        ),
                                        false
                )) continue;

                // Area names go into poiLayer, so the swap below replaces them on the next pass as
                // it does POI markers.
                poiLayer.add(mLableMarker);
            }
            // }
        }
        // }

        // add the remaining layers {
        try {
            // multi layer check
            if (mapView.getLayerManager().getLayers().size() > 1)
                for (int i = poiLayer.size() - 1; i >= 0; i--)
                    mapView.getLayerManager().getLayers().add(1, poiLayer.get(i));

                // single layer check
            else
                for (int i = 0; i < poiLayer.size(); i++)
                    mapView.getLayerManager().getLayers().add(poiLayer.get(i));

            // remove previous marker
            for (int i = 0; i < poiLayerBefore.size(); i++)
                mapView.getLayerManager().getLayers().remove(poiLayerBefore.get(i));
            // poiLayerBefore must stay a separate list from poiLayer, because poiLayer is cleared
            // at the start of every pass. It keeps references to this pass's markers so that the
            // next pass can take them off the map. The new markers are added before the old ones
            // are removed. When the map has more than one layer, they are inserted at index 1 in
            // reverse order, so they keep their list order just above the first layer.
            poiLayerBefore.clear();
            // The copy is shallow, and only references are kept for removal on the next pass.
            poiLayerBefore.addAll(poiLayer);
        } catch (Exception e) {
        }
        // }

        // enable/disable the current function based on several factors {
        if (zoom <= navigationModeZoomLevel || currentLocation == null || currentLocation != null &&
                (currentLocation.longitude >= tr.longitude ||
                        currentLocation.longitude <= bl.longitude ||
                        currentLocation.latitude >= tr.latitude ||
                        currentLocation.latitude <= bl.latitude)) {
            // Mode 0 applies when zoomed out to the navigation level or below, when there is no
            // location yet, or when the location lies outside the search region. All location and
            // heading updates stop in this mode.
            currentMarkerMode = 0;

            // stop loading gps
            gps.stopUsingGPS();
            // The client is stopped only when it exists and is running.
            if (locationClient != null && locationClient.isStarted())
                locationClient.stop();

            // unregister sensor listener
            mSensorManager.unregisterListener(this);

            // the current marker is null and location is not null
            if (null == currentMarker && currentLocation != null) {
                // add the current marker
                currentMarker = Utils.createRotatingMarker(this,
                                                           R.drawable.current,
                                                           mapView.getModel().mapViewPosition.getCenter()
                );

                // add the current marker
                mapView.getLayerManager().getLayers().add(currentMarker);
            }
        } else if (currentMarkerMode == 0 || currentMarker == null) {
            // This block runs only when switching into mode 1 or when no current marker exists.
            // Once in mode 1, later refreshes do not restart the trackers.
            if (checkCompass() && null != currentLocation) {
                // current mark rotation
                float rotation = 0;

                // need to remove the other marker
                if (currentMarker != null) {
                    // The old marker's rotation is carried over so that the heading does not jump
                    // back to 0 when the icon is swapped.
                    rotation = currentMarker.rotation;
                    // The old marker is removed before the new one is added, so the map never
                    // holds two current markers.
                    mapView.getLayerManager().getLayers().remove(currentMarker);
                }

                // current compass marker
                currentMarker = Utils.createRotatingMarker(this,
                                                           R.drawable.direction,
                                                           mapView.getModel().mapViewPosition.getCenter()
                );

                // update rotation
                currentMarker.rotation = rotation;

                // show current marker
                mapView.getLayerManager().getLayers().add(currentMarker);
            }

            // update current mode
            currentMarkerMode = 1;

            // increment update location request count
            updateLocationRequestCount++;

            // start loading gps
            gps = new GPSTracker(this, this);
            // A new tracker is created and started on every entry into mode 1.
            gps.getLocation();

            // start baidu location
            if (!locationClient.isStarted())
                locationClient.start();
            // An immediate fix is requested in addition to the started client's regular updates.
            locationClient.requestLocation();

            // start compass
            startUpdatingHeading();

            // reset stopUpdateLocationCount
            stopUpdateLocationCount = 0;

            // update search location {
            if (userUpdateLocation) {
                locationUpdateLogged = false;
            }

            // update current marker
            searchingLocation = true;

            // }
        }

        // }

        // change current location icon {
        if (checkCompass() && zoom > navigationModeZoomLevel) {
            // With a compass and a zoom above the navigation level the direction icon is used.
            // Otherwise the plain current icon is used.
            if (null != currentMarker) {
                // The heading is saved before the marker is replaced.
                float rotation = currentMarker.rotation;
                // The old icon is removed before the new one is added.
                mapView.getLayerManager().getLayers().remove(currentMarker);
                // The marker is rebuilt at currentLocation. This also moves a marker that mode 0
                // placed at the map centre.
                currentMarker = Utils.createRotatingMarker(this,
                                                           R.drawable.direction,
                                                           currentLocation
                );
                // The previous heading is kept on the rebuilt marker.
                currentMarker.rotation = rotation;
                // The current and search markers are removed and added again at the end of this
                // method, after favorites reload, so they stay the last layers added.
                mapView.getLayerManager().getLayers().add(currentMarker);
            }
        } else {
            // The plain icon is used when there is no compass or when zoomed out to the navigation
            // level or below.
            if (null != currentMarker) {
                // save previous rotation
                float rotation = currentMarker.rotation;

                // remove previous marker
                mapView.getLayerManager().getLayers().remove(currentMarker);

                // add marker
                currentMarker =
                        Utils.createRotatingMarker(this, R.drawable.current, currentLocation);

                // update default rotation
                currentMarker.rotation = rotation;

                // add current marker to map
                mapView.getLayerManager().getLayers().add(currentMarker);
            }
        }
        // }

        // refresh favorite markers from db
        loadFavoriteFromDb(false);

        // current marker {
        if (null != currentMarker) {
            // remove the current marker
            mapView.getLayerManager().getLayers().remove(currentMarker);

            // add the new current marker
            mapView.getLayerManager().getLayers().add(currentMarker);
        }
        // }

        // search marker {
        if (null != searchMarker) {
            // remove the search marker
            mapView.getLayerManager().getLayers().remove(searchMarker);

            // add the new search marker
            mapView.getLayerManager().getLayers().add(searchMarker);
        }
        // }
    }
}
