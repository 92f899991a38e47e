package net.torbeza.tour.activity;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.baidu.location.LocationClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.torbeza.tour.adapter.MapNearPoiViewAdapter;
import net.torbeza.tour.adapter.MapPublicPathAdapter;
import net.torbeza.tour.adapter.MapRecentWordAdapter;
import net.torbeza.tour.adapter.MapSearchAdapter;
import net.torbeza.tour.adapter.MapSearchAutoCompleteAdapter;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.VertexQueue;
import net.torbeza.tour.widget.CommonMarker;
import net.torbeza.tour.widget.RotatingMarker;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.input.ScaleListener;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Map screen activity. Holds the view references, adapters, map layers,
 * location and search state, and public transit and route planning state
 * used across the screen.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener,
        SensorEventListener {
    private MapPublicPathAdapter mapPublicPathAdapter = null;
    protected View popupTaxiFareView=null;
    private View popupDeleteConfirmView=null;
    
    private EditText etSearch = null;
    private LinearLayout llNearPoiView = null;
    private LinearLayout llLeftMenuParent = null;
    private LinearLayout llSearch = null;
    private LinearLayout llSearchRoot = null;
    private ListView lvSearch = null;
    private ListView lvPublicPath = null;
    private LinearLayout llMapSearchFooter = null;
    private LinearLayout llPublicPathFooter = null;
    private LinearLayout llSearchList = null;
    private HorizontalScrollView hsCategory = null;
    private LinearLayout llPathTitle = null;
    private TextView tvPathTitle = null;
    private LinearLayout llLocation = null;
    private LinearLayout llMapView = null;
    private LinearLayout llPathView = null;
    private TextView tvPath = null;
    private LinearLayout llMapTab = null;
    private LinearLayout llMetroTab = null;
    private LinearLayout llBusTab = null;
    private LinearLayout llRecommendTab = null;
    private LinearLayout llFavoriteTab = null;
    private ScrollView svPublicPathRoute = null;
    private View vTabMenu = null;
    private View vSearchShadow = null;
    private View vPathTitleMargin = null;

    private GPSTracker gps = null;

    private ScaleListener sl = null;

    private MapSearchAdapter searchAdapter = null;
    private MapRecentWordAdapter recentWordAdapter = null;
    private MapSearchAutoCompleteAdapter searchAutoCompleteAdapter = null;
    private MapNearPoiViewAdapter nearPoiViewAdapter = null;

    private ArrayList<ArrayList<String>> contentType = null;
    /**
     * This is held as a String, so compare it with equals, not ==. The starting value is "0".
     */
    private String menuContentType = "0";
    private String addressSearchText = "";
    private boolean addressSearchEmpty = false;
    private boolean searchLogState = false;
    private String searchLogWord = "";

    private DataTable pois = null;
    private DataTable updatePois = null;
    private byte[] poiLocs = null;
    private byte[] stationExits = null;

    private byte[] busStations = null;
    private byte[] metroVertexes = null;
    private byte[] metroEdges = null;
    private DataTable metroLines = null;
    private byte[] busLines = null;
    private byte[] busSLs = null;
    private byte[] busStationDuration = null;

    private ArrayList<String> walkingRouteFormat = null;
    private ArrayList<String> carRouteFormat = null;
    private ArrayList<String> bikeRouteFormat = null;

    private DataTable search = null;
    private DataTable addressPois = null;
    private DataTable favorite = null;
    private DataTable recommend = null;
    private DataTable recommends = null;

    private Handler hdProcess = null;
    private boolean isThreadValid = true;

    /**
     * This is held as a String like menuContentType, so compare it with equals, not ==.
     */
    private String searchAddressSeq = "0";
    private DataTable recentSearchWord = null;

    private DataTable recentSearchPlace = null;
    private boolean recentKeywordLogState = false;

    /**
     * The ten llContentType, tvContentType and ivContentType fields run in parallel by number.
     * Adding or removing a slot means changing all three sets together.
     */
    private LinearLayout llContentType1 = null;
    private LinearLayout llContentType2 = null;
    private LinearLayout llContentType3 = null;
    private LinearLayout llContentType4 = null;
    private LinearLayout llContentType5 = null;
    private LinearLayout llContentType6 = null;
    private LinearLayout llContentType7 = null;
    private LinearLayout llContentType8 = null;
    private LinearLayout llContentType9 = null;
    private LinearLayout llContentType10 = null;
    private TextView tvContentType1 = null;
    private TextView tvContentType2 = null;
    private TextView tvContentType3 = null;
    private TextView tvContentType4 = null;
    private TextView tvContentType5 = null;
    private TextView tvContentType6 = null;
    private TextView tvContentType7 = null;
    private TextView tvContentType8 = null;
    private TextView tvContentType9 = null;
    private TextView tvContentType10 = null;
    private TextView tvViewPath = null;
    private ImageView ivSearch = null;
    private ImageView ivSearchClear = null;
    private ImageView ivContentType1 = null;
    private ImageView ivContentType2 = null;
    private ImageView ivContentType3 = null;
    private ImageView ivContentType4 = null;
    private ImageView ivContentType5 = null;
    private ImageView ivContentType6 = null;
    private ImageView ivContentType7 = null;
    private ImageView ivContentType8 = null;
    private ImageView ivContentType9 = null;
    private ImageView ivContentType10 = null;
    private LinearLayout llBadgeNew = null;

    private TextView otOpenStreetMap = null;

    private int currentMarkerMode = 0;
    private RotatingMarker currentMarker = null;
    private CommonMarker searchMarker = null;
    private CommonMarker favoritMarker = null;
    private Marker bubbleMarker = null;

    private DisplayMetrics dm = null;

    private List<Layer> poiLayer = null;
    private List<Layer> poiLayerBefore = null;
    private List<Layer> captionLayer = null;
    private List<Layer> pathLayer = null;
    private List<Layer> favoriteLayer = null;
    private List<Layer> favoriteLayerBefore = null;
    private List<Layer> eventPoiLayer = null;
    private List<Layer> eventPoiLayerBefore = null;

    /**
     * Each Mapsforge zoom level doubles the scale. Level 16 therefore draws station exits at four
     * times the scale of level 14, the navigation mode level.
     */
    private int stationExitZoomLevel = 16;
    private int navigationModeZoomLevel = 14;

    /**
     * Coordinates are stored as float, whose step near 128 is 2^-16, about 0.000015 degrees or
     * under 2 m on the ground. A value of 0.0 is itself a valid position, so these fields alone do
     * not show whether a fix has arrived.
     */
    private float currentLat = 0.0f;
    private float currentLon = 0.0f;
    private int currentZoom = 0;

    private LatLong currentLocation = null;
    private LatLong searchLocation = null;
    private LatLong currentLocationTemp = null;
    private LatLong searchMarkerLocation = null;

    private boolean userUpdateLocation = false;
    private boolean locationUpdateLogged = false;
    private boolean mapZoomLogged = false;

    private boolean messageShowState = false;

    private int updateLocationRequestCount = 0;
    private int stopUpdateLocationCount = 0;

    private boolean searchingLocation = true;

    private BoundingBox boundingBox = null;

    private Sensor accelerometer = null;
    private Sensor magnetometer = null;

    private boolean logState = true;

    /**
     * These are half extents of the update region. The full region spans twice these values, 2.0
     * by 1.2.
     */
    private float regionUpdateHalfRangeX = 1.0f;
    private float regionUpdateHalfRangeY = 0.6f;

    private String captionText = "";
    private Point captionPoint = null;
    private Tile captionTile = null;
    private int captionTextHeight = 0;

    private boolean recommendAlertStat = false;

    private boolean mapMoving = false;
    private boolean zooming = false;
    private int zoomBefore = 0;
    private long exitTimestamp=0;

    /**
     * The value -1 is below every valid index, so this starts out naming no favorite.
     */
    private int deleteFavoriteSeq = -1;
    private String locationPathTitle = "";
    private Polyline polyline = null;

    private LocationClient locationClient = null;
    private Polyline planRoutePath = null;
    private DataTable planRouteList = null;

    private ProgressDialog progressDialog = null;

    /**
     * These route endpoints are also floats, so the same step of about 0.000015 degrees near 128
     * applies to them.
     */
    private float startLat = 0.0f;
    private float startLon = 0.0f;
    private float endLat = 0.0f;
    private float endLon = 0.0f;
    private String startTitle = "";
    private String endTitle = "";
    private String startPoiId = "";
    private String endPoiId = "";

    private DataTable publicPath = null;
    private DataTable publicPathStarts = null;
    private DataTable publicPathEnds = null;
    /**
     * The keys are boxed Integer. A lookup with a Long or Short key of the same number never
     * matches, so callers must pass an int or Integer.
     */
    private Map<Integer, VertexQueue> publicPathResultAll = null;
    private Map<Integer, VertexQueue> publicPathResultAllT = null;
    private DataTable publicPathBusStarts = null;
    private DataTable publicPathBusEnds = null;
    private DataTable publicPathBusResultAll = null;

    private LinearLayout llPublicPathDetail = null;
    private LinearLayout llPublicPathRoute = null;

    private String busStationTitle = "";

    /**
     * The value -1 is below every valid list index, so these fields start out pointing at no
     * entry.
     */
    private int busStartPoiIndex = -1;
    private int busEndPoiIndex = -1;
    private String busStartPoiId = "";
    private String busEndPoiId = "";
    private String busStartTitle = "";
    private String busEndTitle = "";
    private float busStartLat = 0.0f;
    private float busStartLon = 0.0f;
    private float busEndLat = 0.0f;
    private float busEndLon = 0.0f;
    private int busDuration = 0;
    private int busLineMapIndex = -1;
    private int busLineIndex = -1;

    private String metroStartPoiId = "";
    private String metroEndPoiId = "";
    private String metroStartTitle = "";
    private String metroEndTitle = "";
    private String latestSearchWord = "";
    private float metroStartLat = 0.0f;
    private float metroStartLon = 0.0f;
    private float metroEndLat = 0.0f;
    private float metroEndLon = 0.0f;

    private boolean publicWalkingPath = false;

    private boolean makePlanState = false;

    private LinearLayout llBack = null;
    private LinearLayout llViewPathParent = null;
    public boolean isNearPoiViewClicked = false;
    private boolean isSearched=false;
    public boolean llViewPathParentFlag=false;
    private Resources res = null;
}
