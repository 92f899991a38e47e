/*
 * Lets the user pick a route start and end, fill one of them with the current position, and send
 * walking, driving or public transit route requests to the map screen held by the application
 * object. The start and end title, latitude, longitude and POI id fields are the shared state:
 * intent extras, list picks, recent-route rows, the reverse button and location fixes write them,
 * and the three route buttons read them. Location comes from both a Baidu LocationClient and a
 * GPSTracker. The first usable fix stops both sources, and a 10 second timer stops them anyway.
 * onCreate registers this instance with the application and onDestroy clears it, so selectList,
 * setEtIndex, carRouoteResult and the getters can be called from outside this class. Recent route
 * pairs and picked places are kept in the tb_search_word table of tour.db.
 */
package net.torbeza.tour.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapPathRecentPathAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.Utils;

import org.mapsforge.core.model.LatLong;

/**
 * Class mapPathActivity
 */
public class MapPathActivity extends BaseActivity implements LocationListener {
    /// Final variables
    private static final int UPDATE_TIME = 2000;

    /// Public variable start title
    public String startTitle = "";
    /// Public variable start latitude
    public float startLat = 0;
    /// Public variable start longitude
    public float startLon = 0;
    /// Public variable start poi id
    public String startPoiId = "";

    /// Public variable end title
    public String endTitle = "";
    /// Public variable end latitude
    public float endLat = 0;
    /// Public variable end longitude
    public float endLon = 0;
    /// Public variable end points of interest(poi) id
    public String endPoiId = "";

    /// Variables for popup window
    private PopupWindow popupTaxiFare = null;
    /**
     * Root view of the taxi fare popup. carRouoteResult rebuilds it on every call.
     */
    private View popupTaxiFareView = null;

    /// Variables for view, button, layout
    private LinearLayout llCancel = null;
    /**
     * Close button. It finishes the screen and restores the map view that matches the map
     * activity's flags, including the search-view flag.
     */
    private LinearLayout llXbtn = null;

    /// Search mode
    /// :: Search list view
    private ListView lvSearch = null;
    /**
     * Tapping this box or etEnd opens MapPathSearchActivity and sends the current text and etIndex
     * 1 for the start or 2 for the end.
     */
    private EditText etStart = null;
    private EditText etEnd = null;
    private TextView tvWalk = null;
    private TextView tvPublic = null;
    private TextView tvTaxi = null;
    private View vEnd = null;
    private LinearLayout llStartSearchClean = null;
    private LinearLayout llEndSearchClean = null;
    private LinearLayout llMapPathButtonParent = null;
    private LinearLayout llReverse = null;

    /// :: Search button linear layout
    private LinearLayout llSearchPublic = null;
    private LinearLayout llSearchPath = null;
    private LinearLayout llSearchCarPath = null;
    private LinearLayout llLeftMenu = null;
    private LinearLayout llFavorite = null;

    /// Variable for path adpater
    private MapPathRecentPathAdapter mapPathRecentSearchPathAdapter = null;

    /// Variable for address
    private String addressSearchText = "";
    /// Variable for empty address
    private boolean addressSearchEmpty = false;


    /// Variables from search method
    private DataTable search = null;
    /// Variables from favorite method
    private DataTable favorite = null;
    /// Variables from address search method
    private DataTable addressPois = null;
    /**
     * Packed POI location records taken from the application. searchPoiBIndex reads each record as
     * 16 bytes whose first four bytes are a little-endian float latitude.
     */
    private byte[] poiLocs = null;

    /// Handler variable
    private Handler hdProcess = null;

    private boolean isThreadValid = true;

    private String searchAddressSeq = "0";

    /**
     * Chooses which box selectList, searchLog and searchAddressLog act on: 1 means the start box
     * and any other value means the end box. It is set from outside through setEtIndex.
     */
    private int etIndex = 0;

    private DataTable pois = null;

    /// :: Favorites mode variables
    private DataTable recentSearchWord = null;
    private DataTable recentSearchPlace = null;
    /**
     * Created again on every loadCurrent call with this activity as its LocationListener, so
     * onLocationChanged receives its fixes.
     */
    private GPSTracker gps = null;
    /**
     * True while a location request is waiting. The 10 second timer in loadCurrent shows a toast
     * only if no fix has cleared it by then.
     */
    private boolean gpsMessageState = false;
    /**
     * False means the next location fix may write the current-location marker into the start box.
     * True means the boxes have already been filled from the intent or from a fix.
     */
    private boolean editted = false;
    /**
     * Last known position, refreshed from GPSTracker each time a route button is tapped and set by
     * onLocationLoad.
     */
    private LatLong currentLocation = null;

    /// :: Progress dialog
    private ProgressDialog progressDialog = null;

    /// :: Boolean for check
    private boolean firstLoadCheck = false;
    /// :: Variable for location client
    private LocationClient locationClient = null;

    /**
     * Taken from the intent's flagStatus extra, or set to true when loadCurrent gets an immediate
     * GPS fix. It chooses which message the public and walking buttons show when no position is
     * known.
     */
    private boolean loadCurrentFlag = false;

    /// Resources of the current locale
    private Resources res = null;

    /**
     * Called when activity is start
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class presumably sets up the application field, which is used right after this
        // call.
        super.onCreate(savedInstanceState);

        // Every label and the current-location marker string are looked up through these
        // locale-specific resources. Comparisons with R.string.m0106 therefore match only titles
        // produced in the same locale.
        res = Utils.getCurrentLocaleResources(this);

        /// Set window flags, set view to action bar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window window = this.getWindow();
            window.setTitleColor(Color.BLUE);

            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // The tint manager colours the status bar area that the translucent flag leaves behind the
        // content.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        // Registering here lets other screens reach this instance. onDestroy sets it back to null.
        application.setMapPathActivity(this);
        /// Initialize progress dialog
        progressDialog = new ProgressDialog(this);
        /// Receive end title and postion
        try {
            // Any missing extra throws inside this block, for example a null getExtras() or an
            // endTitle without endLat. The catch then resets every end field and loadCurrentFlag,
            // so a half-filled end never survives.
            Intent intent = getIntent();
            endTitle = intent.getExtras().get("endTitle").toString();
            /// Set latest marking poi
            application.setLatestPoiTitle(endTitle);
            // Coordinates and POI id are read only for a real place. An empty title or the
            // current-location marker m0106 keeps the end coordinates at 0, and they are filled
            // from GPS when a route button is tapped.
            if (!endTitle.equals(res.getString(R.string.m0106))
                    && endTitle.length() != 0) {
                endLat = Float.parseFloat(intent.getExtras().get("endLat")
                        .toString());
                endLon = Float.parseFloat(intent.getExtras().get("endLon")
                        .toString());
                endPoiId = intent.getExtras().get("endPoiId").toString();
            }
            if (intent.getExtras().get("flagStatus") != null) {
                // The cast unboxes the extra. A non-Boolean value throws ClassCastException and
                // falls into the catch below.
                loadCurrentFlag = (boolean) intent.getExtras().get("flagStatus");
            }
            // Marks the boxes as filled, so onLocationLoad and onLocationChanged do not overwrite
            // them with the current location.
            editted = true;
        } catch (Exception ex) {
            endTitle = "";
            endLat = 0;
            endLon = 0;
            endPoiId = "";
            loadCurrentFlag = false;
        }
        /// Receive Start Title and position
        try {
            // Same parsing as the end block. flagStatus is read again here, and a failure in this
            // block resets loadCurrentFlag to false even if the end block had set it.
            Intent intent = getIntent();
            startTitle = intent.getExtras().get("startTitle").toString();
            if (!startTitle.equals(res.getString(R.string.m0106))
                    && startTitle.length() != 0) {
                startLat = Float.parseFloat(intent.getExtras().get("startLat").toString());
                startLon = Float.parseFloat(intent.getExtras().get("startLon").toString());
                startPoiId = intent.getExtras().get("startPoiId").toString();
            }
            if (intent.getExtras().get("flagStatus") != null) {
                loadCurrentFlag = (boolean) intent.getExtras().get("flagStatus");
            }
            editted = true;
        } catch (Exception ex) {
            startTitle = "";
            startLat = 0;
            startLon = 0;
            startPoiId = "";
            loadCurrentFlag = false;
        }

        /// Initialize variables of tables
        search = new DataTable();
        favorite = new DataTable();

        addressPois = new DataTable();

        /// Get pois and poi locations points
        pois = application.getPois();
        poiLocs = application.getPoiLocs();

        // Without the POI tables the screen cannot work. It finishes before setContentView, so
        // none of the views or listeners below exist, and onDestroy copes with the null location
        // client.
        if (pois == null || poiLocs == null) {
            setLogState(false);
            this.finish();
            return;
        }

        recentSearchWord = new DataTable();
        recentSearchPlace = new DataTable();

        setContentView(R.layout.map_path_activity);

        /// :: Left menu
        llLeftMenu = (LinearLayout) findViewById(R.id.llLeftMenu);

        /// :: Linear layout for cleaning search box
        llStartSearchClean = (LinearLayout) findViewById(R.id.llStartSearchClean);
        // The clear buttons for both boxes start hidden. selectList and setRecentSearchWord hide
        // them again.
        llStartSearchClean.setVisibility(View.GONE);
        llEndSearchClean = (LinearLayout) findViewById(R.id.llEndSearchClean);
        llEndSearchClean.setVisibility(View.GONE);

        llMapPathButtonParent = (LinearLayout) findViewById(R.id.llMapPathButtonParent);

        etStart = (EditText) findViewById(R.id.etStart);
        etStart.setText(startTitle);
        // Cursors are hidden because the boxes act only as buttons that open the search screen,
        // not as places to type.
        etStart.setCursorVisible(false);
        etEnd = (EditText) findViewById(R.id.etEnd);
        etEnd.setText(endTitle);
        etEnd.setCursorVisible(false);

        tvWalk = (TextView) findViewById(R.id.tvWalk);
        tvWalk.setText(res.getString(R.string.m0105));
        tvTaxi = (TextView) findViewById(R.id.tvTaxi);
        tvTaxi.setText(res.getString(R.string.m0202));
        tvPublic = (TextView) findViewById(R.id.tvPublic);
        tvPublic.setText(res.getString(R.string.m0170));

        vEnd = findViewById(R.id.vEnd);

        // Clearing the box text leaves startTitle and the start coordinates as they were.
        llStartSearchClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etStart.setText(null);
            }
        });
        llEndSearchClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEnd.setText(null);
            }
        });

        /// Start text listener
        etStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /// Move to MapPathSearchActivity
                Intent intent = new Intent(MapPathActivity.this,
                        MapPathSearchActivity.class);
                intent.putExtra("currentText", etStart.getText().toString());
                intent.putExtra("etIndex", 1);
                startActivity(intent);
            }
        });

        /// End text listener
        etEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapPathActivity.this,
                        MapPathSearchActivity.class);
                intent.putExtra("currentText", etEnd.getText().toString());
                intent.putExtra("etIndex", 2);
                startActivity(intent);
            }
        });

        llReverse = (LinearLayout) findViewById(R.id.llReverse);
        // Swaps start and end, including the current-location marker when one side holds it.
        llReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reverse();
            }
        });

        /// Search public traffic button
        llSearchPublic = (LinearLayout) findViewById(R.id.llSearchPublic);
        llSearchPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh position is required even when neither box holds the marker. Without
                // one, only the m0025 toast is shown and the handler stops.
                Location location = gps.getLocation();
                if (location == null) {
                    toast(R.string.m0025);
                    return;
                } else {
                    currentLocation = new LatLong(location.getLatitude(),
                            location.getLongitude());
                }
                // Only the side whose title is the marker gets the GPS position, rounded to three
                // decimals. For example, 39.91536 times 1000 is 39915.36, which rounds to 39915
                // and divides back to 39.915. If both titles were the marker, only the start would
                // be filled.
                if (startTitle.equals(res.getString(R.string.m0106))
                        && currentLocation != null) {
                    startLat = (float)Math
                            .round(currentLocation.latitude * 1000) / 1000;
                    startLon = (float)Math
                            .round(currentLocation.longitude * 1000) / 1000;
                } else if (endTitle.equals(res.getString(R.string.m0106))
                        && currentLocation != null) {
                    endLat = (float)Math
                            .round(currentLocation.latitude * 1000) / 1000;
                    endLon = (float)Math
                            .round(currentLocation.longitude * 1000) / 1000;
                }

                // Checks run in a fixed order: first the current-location cases, then missing
                // start coordinates, then missing end coordinates, then an identical start and
                // end. A coordinate of exactly 0 counts as not set, because that is the field's
                // default.
                if (startTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null && !loadCurrentFlag) {
                    toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                            .getString(R.string.m0016));
                    return;
                } else if (startTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null && loadCurrentFlag) {
                    toast(R.string.m0999);
                    return;
                } else if (endTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null && !loadCurrentFlag) {
                    toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                            .getString(R.string.m0016));
                    return;
                } else if (endTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null && loadCurrentFlag) {
                    toast(R.string.m0999);
                    return;
                } else if (startLat == 0 || startLon == 0) {
                    toast(R.string.m0111);
                    return;
                } else if (endLat == 0 || endLon == 0) {
                    toast(R.string.m0112);
                    return;
                } else if (startLat == endLat && startLon == endLon) {
                    toast(R.string.m0113);
                    return;
                }

                // The route is computed by the map activity. This screen only switches the main
                // menu to its first entry, shows a progress dialog and asks for the public route.
                // dismissProgress is there to close that dialog from outside.
                if (application.getMapActivity() != null) {
                    /// Turn back to mapActivity
                    application.getMainActivity().menuSelect(0);
                    setLogState(false);

                    progressDialog.show();
                    progressDialog.setContentView(R.layout.loading_progress);

                    application.getMapActivity().loadPublicRoute();
                    application.getMapActivity().changeViewToOnPublicRouteClicked();
                }
            }
        });

        /// Search walking path button
        llSearchPath = (LinearLayout) findViewById(R.id.llSearchPath);
        llSearchPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /// Get current location
                Location location = gps.getLocation();
                if (location == null) {
                    toast(R.string.m0025);
                    return;
                } else {
                    currentLocation = new LatLong(location.getLatitude(),
                            location.getLongitude());
                }

                /// If current position is not null
                if (startTitle.equals(res.getString(R.string.m0106))
                        && currentLocation != null) {
                    // The walking button rounds in float arithmetic: Math.round(float) returns an
                    // int, and dividing by 1000.0F gives three decimals, the same rounding as the
                    // other buttons.
                    float lat = (float)currentLocation.latitude;
                    float lon = (float)currentLocation.longitude;
                    startLat = Math.round(lat * 1000) / 1000.0F;
                    startLon = Math.round(lon * 1000) / 1000.0F;
                } else if (endTitle.equals(res.getString(R.string.m0106))
                        && currentLocation != null) {
                    float lat = (float)currentLocation.latitude;
                    float lon = (float)currentLocation.longitude;
                    endLat = Math.round(lat * 1000) / 1000.0F;
                    endLon = Math.round(lon * 1000) / 1000.0F;
                }

                if (startTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null && !loadCurrentFlag) {
                    toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                            .getString(R.string.m0016));
                    return;
                } else if (startTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null && loadCurrentFlag) {
                    toast(R.string.m0999);
                    return;
                } else if (endTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null && !loadCurrentFlag) {
                    toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                            .getString(R.string.m0016));
                    return;
                } else if (endTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null && loadCurrentFlag) {
                    toast(R.string.m0999);
                    return;
                } else if (startLat == 0 || startLon == 0) {
                    toast(R.string.m0111);
                    return;
                } else if (endLat == 0 || endLon == 0) {
                    toast(R.string.m0112);
                    return;
                } else if (startLat == endLat && startLon == endLon) {
                    toast(R.string.m0113);
                    return;
                }
                // Walking routes are refused when Utils.distFrom between the two points is more
                // than 10, and the m0110 message is shown.
                if (Utils.distFrom(startLat, startLon, endLat, endLon) > 10.0F) {
                    toast(R.string.m0110);
                    return;
                }

                // Open POI detail screens are finished and unregistered first, so the walking
                // route is drawn on the map screen underneath.
                if (application.getMapPoiActivity() != null) {
                    application.getMapPoiActivity().finish();
                    application.setMapPoiActivity(null);
                }
                if (application.getMetroMapPoiActivity() != null) {
                    application.getMetroMapPoiActivity().finish();
                    application.setMetroMapPoiActivity(null);

                }
                if (application.getMapActivity() != null) {
                    /// Turn back to mapActivity
                    application.getMainActivity().menuSelect(0);
                    setLogState(false);

                    // A network status of 0 means no connection, so only the m0126 toast is shown
                    // and no route is requested.
                    if (Utils.getNetworkStatus(MapPathActivity.this) == 0) {
                        toast(R.string.m0126);
                    } else {
                        progressDialog.show();
                        progressDialog.setContentView(R.layout.loading_progress);

                        // The walking request also receives both titles and POI ids, unlike the
                        // car request, which takes only coordinates.
                        application.getMapActivity().loadWalkingRouteFromWeb(
                                startLat, startLon, endLat, endLon, startTitle,
                                endTitle, startPoiId, endPoiId);
                        application.getMapActivity().changeViewToOnWalkingRouteClicked();
                    }
                }
            }
        });

        /// Search car path button
        llSearchCarPath = (LinearLayout) findViewById(R.id.llSearchCarPath);
        llSearchCarPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /// Get current location
                Location location = gps.getLocation();
                // The car handler has no loadCurrentFlag branch. Without a position it always
                // shows m0016.
                if (location == null) {
                    toast(R.string.m0025);
                    return;
                } else {
                    currentLocation = new LatLong(location.getLatitude(),
                            location.getLongitude());
                }

                /// If current location is not null
                if (startTitle.equals(res.getString(R.string.m0106))
                        && currentLocation != null) {
                    startLat = (float)Math
                            .round(currentLocation.latitude * 1000) / 1000;
                    startLon = (float)Math
                            .round(currentLocation.longitude * 1000) / 1000;
                } else if (endTitle.equals(res.getString(R.string.m0106))
                        && currentLocation != null) {
                    endLat = (float)Math
                            .round(currentLocation.latitude * 1000) / 1000;
                    endLon = (float)Math
                            .round(currentLocation.longitude * 1000) / 1000;
                }

                /// If current position is null
                if (startTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null) {
                    toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                            .getString(R.string.m0016));
                    return;
                } else if (endTitle.equals(res.getString(R.string.m0106))
                        && currentLocation == null) {
                    toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                            .getString(R.string.m0016));
                    return;
                } else if (startLat == 0 || startLon == 0) {
                    toast(R.string.m0111);
                    return;
                } else if (endLat == 0 || endLon == 0) {
                    toast(R.string.m0112);
                    return;
                } else if (startLat == endLat && startLon == endLon) {
                    toast(R.string.m0113);
                    return;
                }

                // Only the ordinary POI detail screen is closed here. The metro POI screen that
                // the walking button also closes is left as it is.
                if (application.getMapPoiActivity() != null) {
                    application.getMapPoiActivity().finish();
                    application.setMapPoiActivity(null);
                }

                if (application.getMapActivity() != null) {
                    /// Turn back to mapActivity
                    application.getMainActivity().menuSelect(0);
                    setLogState(false);

                    if (Utils.getNetworkStatus(MapPathActivity.this) == 0) {
                        toast(R.string.m0126);
                    } else {
                        progressDialog.show();
                        progressDialog.setContentView(R.layout.loading_progress);

                        // The car route result comes back later through carRouoteResult, which
                        // shows the taxi fare popup.
                        application.getMapActivity().loadCarRouteFromWeb(startLat,
                                startLon, endLat, endLon);
                    }
                }
            }
        });

        /// Searching result list view
        lvSearch = (ListView) findViewById(R.id.lvSearch);

        /// Initialize cancel button
        llXbtn = (LinearLayout) findViewById(R.id.llXbtn);
        // The flags are checked in this order, and the first one set wins. llViewPathParentFlag is
        // cleared once it has been used, so the next exit does not return to the marked-location
        // view again.
        llXbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLogState(false);
                MapPathActivity.this.finish();
                application.startActivityIfHavePreMapPoi();

                if (application.getMapActivity().llViewPathParentFlag) {
                    application.getMapActivity().changeViewToMarkLocation();
                    application.getMapActivity().llViewPathParentFlag = false;
                } else if (application.getMapActivity().isNearPoiViewClicked) {
                    application.getMapActivity().changeViewToOnNearPoiViewClicked();
                } else if (application.getMapActivity().isViewClickedFromSearch) {
                    application.getMapActivity().isViewClickedFromSearch =
                            false;
                    application.getMapActivity().changeViewToOnSearch();
                } else {
                    application.getMapActivity().changeViewToMapActivityDefault();
                }
            }
        });

        /// Erase current position button
        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        // Same as the close button, except that it also finishes the POI detail screen and does
        // not check the search-view flag.
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLogState(false);
                MapPathActivity.this.finish();
                application.startActivityIfHavePreMapPoi();

                if (application.getMapPoiActivity() != null) {
                    application.getMapPoiActivity().finish();
                    application.setMapPoiActivity(null);
                }

                if (application.getMapActivity().llViewPathParentFlag) {
                    application.getMapActivity().changeViewToMarkLocation();
                    application.getMapActivity().llViewPathParentFlag = false;
                } else if (application.getMapActivity().isNearPoiViewClicked) {
                    application.getMapActivity().changeViewToOnNearPoiViewClicked();
                } else {
                    application.getMapActivity().changeViewToMapActivityDefault();
                }
            }
        });

        // The Baidu client asks for a high-accuracy fix every UPDATE_TIME milliseconds in bd09ll
        // coordinates and without an address. loadCurrent starts it, and onLocationLoad, the 10
        // second timer or onDestroy stops it.
        locationClient = new LocationClient(application);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);/// Set high accuracy
        option.setCoorType("bd09ll");/// Coordinate Format
        option.setPriority(1);
        option.setScanSpan(UPDATE_TIME);/// Set the interval for position searches in ms.
        option.setIsNeedAddress(false);/// Set include address in return position
        option.setIgnoreKillProcess(true);

        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {

                // Only GPS and network fixes are used. Any other result type still sets
                // firstLoadCheck, so a failed lookup counts as the first load having happened.
                if (location.getLocType() == BDLocation.TypeGpsLocation) {

                    onLocationLoad(location.getLatitude(),
                            location.getLongitude());

                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {

                    onLocationLoad(location.getLatitude(),
                            location.getLongitude());

                }

                // This runs after onLocationLoad returns, so the first fix still sees
                // firstLoadCheck as false and may fill the start box.
                firstLoadCheck = true;
            }

        });

        /// Generate adapter
        mapPathRecentSearchPathAdapter = new MapPathRecentPathAdapter(this);
        // The recent-route adapter is attached to the list only when loadRecentSearchWordFromDb
        // finds rows, or when a selection rebinds it.
        mapPathRecentSearchPathAdapter.notifyDataSetChanged();

        /// Load current location
        loadCurrent();

        /// Load recent searched routes
        loadRecentSearchWordFromDb();
        /// Remove MapPath Path
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (application.getMapActivity() != null) {
                    application.getMapActivity().cancelPath();
                }
            }
        }, 100);
    }

    /**
     * The location client is stopped only if it is still running. The GPSTracker is not stopped
     * here; the timer in loadCurrent or a location fix stops it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
                locationClient = null;
            }
        }

        /// Remove taxi fare popup
        if (popupTaxiFare != null) {
            popupTaxiFare.dismiss();
            popupTaxiFare = null;
        }

        application.setMapPathActivity(null);

    }

    /**
     * Applies the same map view restore as the cancel button after the default back handling
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {
        setLogState(false);
        super.onBackPressed();
        application.startActivityIfHavePreMapPoi();

        if (application.getMapActivity().llViewPathParentFlag) {
            application.getMapActivity().changeViewToMarkLocation();
            application.getMapActivity().llViewPathParentFlag = false;
        } else if (application.getMapActivity().isNearPoiViewClicked) {
            application.getMapActivity().changeViewToOnNearPoiViewClicked();
        } else {
            application.getMapActivity().changeViewToMapActivityDefault();
        }
    }

    /**
     * A word is logged only when it equals searchLogWord.
     */
    private String searchLogWord = "";
    /**
     * Once true, it blocks every later searchLog or searchAddressLog call on this instance.
     */
    private boolean searchLogState = false;

    /**
     * Search log method
     *
     * @param word
     */
    private void searchLog(final String word) {
        // Empty or blank words, a log already sent, and words other than searchLogWord are all
        // ignored. A matching word sends action 194 once, prefixed "0," for the start box and "1,"
        // for the end box.
        if (word == null || word.trim().length() <= 0) return;
        if (searchLogState) return;
        if (!searchLogWord.equals(word)) return;

        searchLogState = true;

        if (etIndex == 1) {
            application.action("194", "0," + word, true);
        } else {
            application.action("194", "1," + word, true);
        }
    }

    /**
     * Searching log for address
     *
     * @param word
     */
    private void searchAddressLog(final String word) {
        // Same checks and the same action 194 payload as searchLog, and it shares the same
        // one-time searchLogState.
        if (word == null || word.trim().length() <= 0) return;
        if (searchLogState) return;
        if (!searchLogWord.equals(word)) return;

        searchLogState = true;

        if (etIndex == 1) {
            application.action("194", "0," + word, true);
        } else {
            application.action("194", "1," + word, true);
        }
    }

    /**
     * Fill in the current location and start locating
     */
    public void loadCurrent() {
        // A null position after a location attempt has already run clears editted, so the next fix
        // can write the marker into the start box again. Otherwise the marker goes into the start
        // box when both titles are empty, or when only the start is empty and the boxes were
        // already filled.
        if (currentLocation == null && firstLoadCheck) {
            editted = false;
        } else {
            if (startTitle.equals("") && endTitle.equals("")
                    || startTitle.equals("") && !endTitle.equals("")
                    && editted == true) {
                etStart.setText(res.getString(R.string.m0106));
                etStart.setTextColor(res.getColor(R.color.MainColor));
                startTitle = res.getString(R.string.m0106);
                startPoiId = res.getString(R.string.m0106);
            }
            // Makes sure that exactly one box shows the marker. If both titles were the marker,
            // neither branch runs.
            if (startTitle.equals(res.getString(R.string.m0106))
                    && !endTitle.equals(res.getString(R.string.m0106))) {
                etStart.setText(res.getString(R.string.m0106));
                etStart.setTextColor(res.getColor(R.color.MainColor));
                startTitle = res.getString(R.string.m0106);
                startPoiId = res.getString(R.string.m0106);
            } else if (endTitle.equals(res.getString(R.string.m0106))
                    && !startTitle.equals(res.getString(R.string.m0106))) {
                etEnd.setText(res.getString(R.string.m0106));
                etEnd.setTextColor(res.getColor(R.color.MainColor));
                endTitle = res.getString(R.string.m0106);
                endPoiId = res.getString(R.string.m0106);
            }
        }

        gpsMessageState = true;
        // A new tracker is created on every call, and the lambda below holds on to this exact
        // instance so it can stop it later.
        gps = new GPSTracker(this, this);
        final GPSTracker tracker = gps;

        /// Start the Baidu location client
        if (!locationClient.isStarted()) {
            locationClient.start();
        }

        // Asks for an immediate Baidu fix in addition to the periodic scans. The result arrives
        // through the listener registered in onCreate.
        locationClient.requestLocation();

        // The tracker's position is checked right away. A position whose latitude and longitude
        // are both exactly 0 counts as no fix, and any failure shows the m0016 message.
        if (gps.getLocation() != null) {
            if (gps.getLocation().getLatitude() != 0
                    || gps.getLocation().getLongitude() != 0) {
                /// If GPS check is available
                if (gps.canGetLocation()) {
                    gpsMessageState = false;
                    // These calls only read the tracker's values. The coordinates themselves are
                    // taken again when a route button is tapped.
                    gps.getLatitude();
                    gps.getLongitude();
                    loadCurrentFlag = true;
                }
                /// If GPS is not available
                else {
                    /// show locator message
                    toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                            .getString(R.string.m0016));
                }
            } else {
                /// Show locator message
                toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                        .getString(R.string.m0016));
            }
        } else {
            /// Show locator message
            toast(Utils.getCurrentLocaleResources(MapPathActivity.this)
                    .getString(R.string.m0016));
        }


        // The timer may fire after the activity is finished and still acts on this instance.

        /// If GPS Message is on
        new Handler().postDelayed(() -> {
            // After 10 seconds, an unanswered request shows m0025, and both location sources are
            // stopped whether or not a fix arrived.
            if (gpsMessageState == true) {
                toast(R.string.m0025);
            }
            tracker.stopUsingGPS();
            if (locationClient != null) {
                if (locationClient.isStarted()) {
                    locationClient.stop();
                }
            }
        }, 10000);

    }

    /**
     * Returns a station suffix for the user's language code. Codes 1 to 5 choose a suffix, and any
     * other code keeps the default " station".
     */
    public String getStation() {
        String temp = " station";
        String language = application.getUserLang();

        switch (language) {
            case "1":
                temp = "역";
                break;
            case "2":
                temp = "站";
                break;
            case "3":
                temp = "站";
                break;
            case "4":
                temp = " station";
                break;
            case "5":
                temp = "駅";
                break;
        }
        return temp;
    }

    /**
     * This function is to add word in database
     */
    public void addRecentSearchWord() {
        // Removes the stored route with the same start and end titles in this city before
        // inserting it again, so the pair appears once, as the newest row by search_word_seq. Type
        // 6 marks a route pair.
        DatabaseHelper maker = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = maker.getReadableDatabase();

        db.execSQL("delete from tb_search_word where search_word_type=6 and search_word_title="
                + Utils.q(startTitle)
                + " and search_word_destination_title="
                + Utils.q(endTitle)
                + " and city_id=" + application.getUserCity());

        // Marker or empty POI ids are stored as "-1". This also changes the startPoiId and
        // endPoiId fields themselves, so they hold "-1" after the call.
        if (startPoiId.equals(res.getString(R.string.m0106))) startPoiId = "-1";
        if (endPoiId.equals(res.getString(R.string.m0106))) endPoiId = "-1";
        if (endPoiId.isEmpty()) endPoiId = "-1";
        if (startPoiId.isEmpty()) startPoiId = "-1";

        // The start POI id is bound as a parameter. The titles go through Utils.q, and the
        // coordinates and city id are written into the statement text.
        db.execSQL("insert into tb_search_word ("
                + "search_word_title, search_word_lat, search_word_lon, search_word_poi_id, "
                + "search_word_destination_title, search_word_destination_lat, search_word_destination_lon, search_word_destination_poi_id, "
                + "search_word_type, city_id"
                + ") values ("
                + Utils.q(startTitle) + ", " + startLat + ", " + startLon + ", ?, "
                + Utils.q(endTitle) + ", " + endLat + ", " + endLon + ", " + Utils.q(endPoiId) + ", "
                + "6, " + application.getUserCity() + ""
                + ");", new Object[]{startPoiId});

        db.close();
    }

    /**
     * This function is to add place word in database
     *
     * @param searchWordTitle
     * @param searchWordLat
     * @param searchWordLon
     * @param searchWordPoiId
     */
    private void addRecentSearchPlaceWord(String searchWordTitle,
                                          float searchWordLat, float searchWordLon, int searchWordPoiId) {
        // Any earlier type 0 or 1 entry with the same title in this city is deleted, then the
        // place is inserted as type 0. Each place title is kept once.
        DatabaseHelper maker = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = maker.getReadableDatabase();

        db.execSQL("delete from tb_search_word where search_word_type in (0, 1) and search_word_title="
                + Utils.q(searchWordTitle)
                + " and city_id="
                + application.getUserCity()
                + "");
        db.execSQL("insert into tb_search_word ("
                + "search_word_title, search_word_poi_id, search_word_lat, search_word_lon, "
                + "search_word_type, city_id" + ") values ("
                + Utils.q(searchWordTitle) + ", " + searchWordPoiId + ", " + searchWordLat + ", " + searchWordLon + ", " + "0, "
                + application.getUserCity() + ");");

        db.close();
    }

    /**
     * Load recent search word and add to list view
     */
    private void loadRecentSearchWordFromDb() {
        // Reads every type 6 route for the user's city, newest first. Columns 0 to 8 are seq,
        // start title, lat, lon, POI id, then destination title, lat, lon, POI id.
        // setRecentSearchWord depends on exactly this order.
        DataTable result = new DataTable();

        DatabaseHelper maker = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = maker.getReadableDatabase();

        /// Make read query text
        StringBuilder query = new StringBuilder();
        query.append("select ");
        query.append("search_word_seq, search_word_title, search_word_lat, search_word_lon, search_word_poi_id, ");
        query.append("search_word_destination_title, search_word_destination_lat, search_word_destination_lon, search_word_destination_poi_id ");
        query.append("from tb_search_word where search_word_type=6 ");
        query.append("and city_id=" + application.getUserCity() + " order by search_word_seq desc");
        Cursor cursor = db.rawQuery(query.toString(), null);
        while (cursor.moveToNext()) {
            DataRow row = new DataRow();
            row.add(cursor.getString(0));
            row.add(cursor.getString(1));
            row.add(cursor.getString(2));
            row.add(cursor.getString(3));
            row.add(cursor.getString(4));
            row.add(cursor.getString(5));
            row.add(cursor.getString(6));
            row.add(cursor.getString(7));
            row.add(cursor.getString(8));
            result.add(row);
        }
        cursor.close();
        db.close();

        // The shared table is refilled in place. When the query returns no rows it is just left
        // empty, and the list view keeps whatever adapter it already had.
        recentSearchWord.clear();
        if (result.size() > 0) {
            recentSearchWord.addAll(result);

            lvSearch.setAdapter(mapPathRecentSearchPathAdapter);
            lvSearch.requestLayout();

            mapPathRecentSearchPathAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Remove recent search word from db
     *
     * @param searchWordSeq
     */
    public void removeRecentSearchWord(String searchWordSeq) {
        // After deleting the row by its sequence number, the list is reloaded, so the adapter sees
        // the shortened table.
        DatabaseHelper maker = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = maker.getReadableDatabase();
        db.execSQL("delete from tb_search_word where search_word_seq=" + searchWordSeq);
        db.close();
        loadRecentSearchWordFromDb();
    }

    /**
     * Set recent search place
     *
     * @param index
     */
    public void setRecentSearchPlace(int index) {
        // Column 1 holds the place title. It is written into the start box when that box is
        // visible and into the end box otherwise. Only the text changes, not the stored
        // coordinates.
        String getSearchValue = recentSearchPlace.get(index).get(1);

        if (etStart.getVisibility() == View.VISIBLE) {
            etStart.setText(getSearchValue);
            etStart.setTextColor(res.getColor(R.color.MainColor));
        } else {
            etEnd.setText(getSearchValue);
            etEnd.setTextColor(res.getColor(R.color.MainColor));
        }
    }

    /**
     * Set Recent Search Word
     *
     * @param index
     */
    public void setRecentSearchWord(int index) {
        // Row columns 1 to 8 follow the select order in loadRecentSearchWordFromDb. A non-numeric
        // coordinate throws NumberFormatException after startTitle has already been changed.
        startTitle = recentSearchWord.get(index).get(1);
        startLat = Float.parseFloat(recentSearchWord.get(index).get(2));
        startLon = Float.parseFloat(recentSearchWord.get(index).get(3));
        startPoiId = recentSearchWord.get(index).get(4);
        endTitle = recentSearchWord.get(index).get(5);
        endLat = Float.parseFloat(recentSearchWord.get(index).get(6));
        endLon = Float.parseFloat(recentSearchWord.get(index).get(7));
        endPoiId = recentSearchWord.get(index).get(8);
        etStart.setText(startTitle);
        etStart.setTextColor(res.getColor(R.color.MainColor));
        etEnd.setText(endTitle);
        etEnd.setTextColor(res.getColor(R.color.MainColor));

        // The soft keyboard is hidden for both boxes, because either one may have had focus.
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);

        llStartSearchClean.setVisibility(View.GONE);
        llEndSearchClean.setVisibility(View.GONE);

        lvSearch.setAdapter(mapPathRecentSearchPathAdapter);
        lvSearch.requestLayout();
    }

    /*
     * Public methods
     */
    public void toast(final String text) {
        // Only one toast at a time across the app. A call made while the application flag is set
        // is dropped rather than queued.
        if (application.getIsToasting()) {
            return;
        }

        application.setIsToasting(true);

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

        // Toast.LENGTH_LONG shows for about 3.5 seconds, so toastEnd runs once the current toast
        // has gone.
        new Handler().postDelayed(() -> {
            toastEnd();
        }, 3500);
    }

    /**
     * Binary search of a poi index by latitude
     */
    private int searchPoiBIndex(float lat, int start, int end, byte[] poiLocs) {
        // The midpoint is rounded up, so mid is greater than start until the range is narrowed to
        // a single step. For example, start 0 and end 10 give mid 5, whose latitude is read from
        // bytes 80 to 83. A record latitude above the target keeps the lower half, and anything
        // else keeps the upper half.
        int mid = (int) Math.ceil((start + end) / 2f);
        byte[] bytes = new byte[4];
        System.arraycopy(poiLocs, mid * 16, bytes, 0, 4);
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        float newLat = buf.getFloat();

        if (mid == start) {
            return mid;
        } else if (newLat > lat) {
            return searchPoiBIndex(lat, start, mid, poiLocs);
        } else {
            return searchPoiBIndex(lat, mid, end, poiLocs);
        }
    }

    /**
     * Called when list item is clicked
     */
    @SuppressWarnings("deprecation")
    public void selectList(String title, float lat, float lon, String poiId, int checkMode) {
        // Whichever box was edited, the route buttons come back into view and the clear buttons
        // and end divider are hidden.
        llMapPathButtonParent.setVisibility(View.VISIBLE);
        vEnd.setVisibility(View.GONE);

        llReverse.setVisibility(View.VISIBLE);
        llStartSearchClean.setVisibility(View.GONE);
        llEndSearchClean.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);

        // A latitude can never exceed 90, so a value above 100 paired with one below 100 is taken
        // as swapped coordinates. For example, lat 116.4 and lon 39.9 become lat 39.9 and lon
        // 116.4.
        if (lat > 100 && lon < 100) {
            float clat = lat;
            lat = lon;
            lon = clat;
        }

        // etIndex 1 writes the pick into the start fields and box. Any other value writes it into
        // the end fields and box.
        if (etIndex == 1) {
            startTitle = title;
            startLat = lat;
            startLon = lon;
            startPoiId = poiId;

            etStart.setText(title);
            etStart.setSelection(etStart.getText().toString().length());
            etStart.setTextColor(res.getColor(R.color.MainColor));
            etStart.setVisibility(View.VISIBLE);
            etStart.setBackgroundResource(R.drawable.map_search_text_box);
            etEnd.setVisibility(View.VISIBLE);
            llReverse.setVisibility(View.VISIBLE);
            llStartSearchClean.setVisibility(View.GONE);
            llEndSearchClean.setVisibility(View.GONE);
            llCancel.setVisibility(View.GONE);
            llXbtn.setVisibility(View.VISIBLE);

            lvSearch.setAdapter(mapPathRecentSearchPathAdapter);
            lvSearch.requestLayout();

            // poiId must parse as an integer. Otherwise NumberFormatException is thrown after the
            // fields and views have already been updated.
            addRecentSearchPlaceWord(title, lat, lon, Integer.parseInt(poiId));
        } else {
            endTitle = title;
            endLat = lat;
            endLon = lon;
            endPoiId = poiId;

            etEnd.setText(title);
            etEnd.setSelection(etEnd.getText().toString().length());
            etEnd.setTextColor(res.getColor(R.color.MainColor));
            etEnd.setVisibility(View.VISIBLE);
            etEnd.setBackgroundResource(R.drawable.map_search_text_box);
            etStart.setVisibility(View.VISIBLE);
            llReverse.setVisibility(View.VISIBLE);
            llStartSearchClean.setVisibility(View.GONE);
            llEndSearchClean.setVisibility(View.GONE);
            llCancel.setVisibility(View.GONE);
            llXbtn.setVisibility(View.VISIBLE);

            lvSearch.setAdapter(mapPathRecentSearchPathAdapter);
            lvSearch.requestLayout();

            addRecentSearchPlaceWord(title, lat, lon, Integer.parseInt(poiId));
        }

        // checkMode 0 sends action 196 and any other mode sends 195. The payload "0" or "1" says
        // whether the start or end box was filled.
        if (checkMode == 0) {
            if (etIndex == 1) {
                application.action("196", "0", true);
            } else {
                application.action("196", "1", true);
            }
        } else {
            if (etIndex == 1) {
                application.action("195", "0", true);
            } else {
                application.action("195", "1", true);
            }
        }
    }

    private void reverse() {
        // All four start values are saved first, because the end values overwrite them before they
        // are copied back.
        String sTitle = startTitle;
        float sLat = startLat;
        float sLon = startLon;
        String sPoiId = startPoiId;

        startTitle = endTitle;
        startLat = endLat;
        startLon = endLon;
        startPoiId = endPoiId;

        endTitle = sTitle;
        endLat = sLat;
        endLon = sLon;
        endPoiId = sPoiId;

        etStart.setText(startTitle);
        etEnd.setText(endTitle);

        // Both branches set the same colour, so after a swap each box shows MainColor whether or
        // not it holds the marker.
        if (startTitle.equals(res.getString(R.string.m0106))) {
            etStart.setTextColor(res.getColor(R.color.MainColor));
        } else {
            etStart.setTextColor(res.getColor(R.color.MainColor));
        }
        if (endTitle.equals(res.getString(R.string.m0106))) {
            etEnd.setTextColor(res.getColor(R.color.MainColor));
        } else {
            etEnd.setTextColor(res.getColor(R.color.MainColor));
        }

        // Rebinding the adapter makes the list draw again after the swap.
        lvSearch.setAdapter(mapPathRecentSearchPathAdapter);
        lvSearch.requestLayout();
    }

    public DataTable getSearch() {
        return this.search;
    }

    public DataTable getFavorite() {
        return this.favorite;
    }

    public DataTable getAddressSearch() {
        return this.addressPois;
    }

    /// Getter, Setter methods
    public DataTable getRecentSearchWord() {
        return this.recentSearchWord;
    }

    public DataTable getRecentSearchPlace() {
        return this.recentSearchPlace;
    }

    public String getStartTitle() {
        return this.startTitle;
    }

    public String getStartPoiId() {
        return this.startPoiId;
    }

    public String getEndTitle() {
        return this.endTitle;
    }

    public String getEndPoiId() {
        return this.endPoiId;
    }

    public int getEtIndex() {
        return this.etIndex;
    }

    public void setEtIndex(int etIndex) {
        this.etIndex = etIndex;
    }

    public void setStartTitle(String startTitle) {
        this.startTitle = startTitle;
    }

    public void setEndTitle(String endTitle) {
        this.endTitle = endTitle;
    }

    public void dismissProgress() {
        // It is safe to call before any route request, because the dialog is created in onCreate
        // and dismiss does nothing when it is not showing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Method to draw car route
     *
     * @param startTitle
     * @param taxiFare
     * @param taxiTime
     * @param taxiDistance
     */
    @SuppressLint({"Recycle", "InflateParams"})
    public void carRouoteResult(String startTitle, String taxiFare,
                                int taxiTime, float taxiDistance) {
        // An earlier popup is dismissed before a new one is built, so repeated results never stack
        // popups.
        if (popupTaxiFare != null) {
            popupTaxiFare.dismiss();
        }

        /// Set popup view
        popupTaxiFareView = View.inflate(this, R.layout.map_path_popup_taxi, null);
        popupTaxiFare = new PopupWindow(popupTaxiFareView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout llMenuParent = (RelativeLayout) popupTaxiFareView.findViewById(R.id.llMenuParent);
        TextView tvSubTitle = (TextView) popupTaxiFareView.findViewById(R.id.tvSubTitle);
        Button btClose = (Button) popupTaxiFareView.findViewById(R.id.btClose);
        Button btTaxiFare = (Button) popupTaxiFareView.findViewById(R.id.btTaxiFare);
        Button btTaxiTime = (Button) popupTaxiFareView.findViewById(R.id.btTaxiTime);
        Button btTaxiDistance = (Button) popupTaxiFareView.findViewById(R.id.btTaxiDistance);
        Button btFare = (Button) popupTaxiFareView.findViewById(R.id.btFare);
        Button btTime = (Button) popupTaxiFareView.findViewById(R.id.btTime);
        Button btDistance = (Button) popupTaxiFareView.findViewById(R.id.btDistance);
        TextView tvTitle = (TextView) popupTaxiFareView.findViewById(R.id.tvTitle);

        btFare.setText(res.getString(R.string.m0162));
        btTime.setText(res.getString(R.string.m0163));
        btDistance.setText(res.getString(R.string.m0164));
        btClose.setText(res.getString(R.string.m0165));
        tvTitle.setText(res.getString(R.string.m0129));

        tvSubTitle.setText(startTitle);
        btTaxiFare.setText(taxiFare);
        // The time and distance get localized unit suffixes. The distance is formatted to one
        // decimal, for example 3.46 becomes "3.5". String.format uses the default locale, so the
        // decimal separator may be a comma.
        btTaxiTime.setText(String.valueOf(taxiTime) + res.getString(R.string.m0167));
        btTaxiDistance.setText(String.format("%.1f", taxiDistance) + res.getString(R.string.m0168));

        // Tapping the backdrop or the close button dismisses the popup and clears the field, so
        // onDestroy does not dismiss it a second time.
        llMenuParent.setOnClickListener(v -> {
            if (popupTaxiFare != null) {
                popupTaxiFare.dismiss();
                popupTaxiFare = null;
            }
        });
        btClose.setOnClickListener(v -> {
            if (popupTaxiFare != null) {
                popupTaxiFare.dismiss();
                popupTaxiFare = null;
            }
        });
        // lvSearch supplies only the window token. Gravity.CENTER with zero offsets centres the
        // full-screen popup.
        popupTaxiFare.showAtLocation(lvSearch, Gravity.CENTER, 0, 0);
    }

    /**
     * Method to load geo location
     *
     * @param lat
     * @param lon
     */
    private void onLocationLoad(double lat, double lon) {
        // Both sources are stopped on the first usable fix, so later fixes do not overwrite the
        // boxes. gps is assumed non-null here because loadCurrent creates it before starting the
        // client.
        gps.stopUsingGPS();
        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
        }

        gpsMessageState = false;
        /// Get current location
        currentLocation = new LatLong(lat, lon);

        // The boxes are filled only once per attempt, and only before firstLoadCheck is set. If
        // the start is not already the marker, the marker moves to the start, an end marker is
        // cleared and its coordinates reset to 0, and the start takes this fix.
        if (editted == false) {
            editted = true;

            if (firstLoadCheck == false) {
                firstLoadCheck = true;

                if (startTitle.equals(res
                        .getString(R.string.m0106)) == false) {
                    if (endTitle.equals(res.getString(R.string.m0106))) {
                        etEnd.setText("");
                        etEnd.setTextColor(res.getColor(R.color.MainColor));
                        endTitle = "";
                        endLat = 0;
                        endLon = 0;
                        endPoiId = "";
                    }
                    etStart.setText(res.getString(R.string.m0106));
                    etStart.setTextColor(res.getColor(R.color.MainColor));
                    startTitle = res.getString(R.string.m0106);
                    startLat = (float)lat;
                    startLon = (float)lon;
                    startPoiId = res.getString(R.string.m0106);
                }
            }
        }
    }

    //********** LocationListener methods*****************//

    @Override
    public void onLocationChanged(Location location) {
        // Matches onLocationLoad for GPSTracker fixes, but it does not check firstLoadCheck or
        // update currentLocation. GPS is stopped even when the location is null.
        gps.stopUsingGPS();
        gpsMessageState = false;
        /// If current location is not null
        if (location != null) {
            if (editted == false) {
                editted = true;

                double lat = location.getLatitude();
                double lon = location.getLongitude();

                if (startTitle.equals(res.getString(R.string.m0106)) == false) {
                    if (endTitle.equals(res.getString(R.string.m0106))) {
                        etEnd.setText("");
                        etEnd.setTextColor(res.getColor(R.color.MainColor));
                        endTitle = "";
                        endLat = 0;
                        endLon = 0;
                        endPoiId = "";
                    }
                    etStart.setText(res.getString(R.string.m0106));
                    etStart.setTextColor(res.getColor(R.color.MainColor));
                    startTitle = res.getString(R.string.m0106);
                    startLat = (float)lat;
                    startLon = (float)lon;
                    startPoiId = res.getString(R.string.m0106);
                }
            }
        }
    }

    /**
     * Provider state changes are ignored. A disabled provider is instead caught by the 10 second
     * timeout in loadCurrent.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
