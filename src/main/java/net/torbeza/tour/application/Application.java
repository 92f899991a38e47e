/*
 * Holds process-wide state for the tour app as its android.app.Application subclass. onCreate sets
 * up crash reporting, settles the user's language, city and region, and copies the offline map
 * file out of the assets when it is missing. It then applies map-renderer preferences, configures
 * the image loader and seeds the five web-API format lists. loadPois decrypts and inflates the
 * language-specific asset tables and binary graph blobs that screens read through getters,
 * choosing file names from the current language code. action records each usage event in the local
 * tb_action table and, for categorised codes, uploads the whole pending log and deletes the rows
 * the server acknowledges, while registered activity references let language changes, badge clears
 * and event refreshes reach open screens.
 */
package net.torbeza.tour.application;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import net.torbeza.tour.activity.BaseActivity;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.activity.BusRouteActivity;
import net.torbeza.tour.activity.BusStationActivity;
import net.torbeza.tour.activity.FavoriteActivity;
import net.torbeza.tour.activity.MainActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPathActivity;
import net.torbeza.tour.activity.MapPathFavoriteActivity;
import net.torbeza.tour.activity.MapPathSearchActivity;
import net.torbeza.tour.activity.MapPoiActivity;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.activity.NewMapPathActivity;
import net.torbeza.tour.activity.RecommendActivity;
import net.torbeza.tour.utility.Crypto;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataSet;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.utility.VertexQueue;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThread;
import net.torbeza.tour.webservice.WebServiceThreadXml;

import org.mapsforge.core.model.Rectangle;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.renderer.MapWorker;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapDatabase;

/**
 * One instance lives for the whole process and every screen reaches it through its context; state
 * here is held in memory unless a setter writes it to the UserInfo preferences file.
 */
public class Application extends android.app.Application {
    /**
     * Keys into the default SharedPreferences; onCreate reads scale, wayfiltering,
     * wayfiltering_distance and debug_timing to configure mapsforge, and scale and distance are
     * stored as text rather than numbers.
     */
    public static final String SETTING_DEBUG_TIMING = "debug_timing";
    public static final String SETTING_SCALE = "scale";
    public static final String SETTING_TEXTWIDTH = "textwidth";
    public static final String SETTING_TILECACHE_QUEUESIZE = "tilecache_queuesize";
    public static final String SETTING_TILECACHE_THREADING = "tilecache_threading";
    public static final String SETTING_WAYFILTERING = "wayfiltering";
    public static final String SETTING_WAYFILTERING_DISTANCE = "wayfiltering_distance";

    /**
     * These defaults matter only when the package lookup in onCreate throws; otherwise onCreate
     * replaces them with the installed values, and the code is written into every tb_action row.
     */
    private int appVersionCode = 286;
    private String appVersionName = "2.8.6";
    /**
     * Written as an extra tab column into every uploaded log line by writeAction and exposed
     * through getMarketType; nothing in this class changes it.
     */
    private int marketType = 4;
    /**
     * Set once in onCreate to the library singleton after init(config); null until onCreate runs.
     */
    private ImageLoader imageLoader = null;

    //region > activityHolder

    private MainActivity mainActivity = null;
    /**
     * Screens register themselves here through the setters below; each reference stays null until
     * set, and every fan-out method (languageChange, clearMenuBadge, clearTabBarBadge, loadPois,
     * the event updates) skips the ones that are null.
     */
    private MapActivity mapActivity = null;
    private MapPoiActivity mapPoiActivity = null;
    private MapPoiActivity metroMapPoiActivity = null;
    private MapPathActivity mapPathActivity = null;
    private MetroActivity metroActivity = null;
    private BusActivity busActivity = null;
    private BusRouteActivity busRouteActivity = null;
    private BusStationActivity busStationActivity = null;
    private FavoriteActivity favoriteActivity = null;
    private MapPathFavoriteActivity mapPathFavoriteActivity = null;
    private MapPathSearchActivity mapPathSearchActivity = null;
    private RecommendActivity recommendActivity = null;
    private NewMapPathActivity newMapPathActivity = null;
    /**
     * Bus popup screens in push order; removeBusPopupActivityStack finishes all of them and
     * empties the list. Created in onCreate, so it is null before then.
     */
    private ArrayList<BaseActivity> busPopupActivityStack = null;
    /**
     * Distinct classes of the pushed popups in first-seen order; a class already present is not
     * added again, and the getter may swap the first two entries.
     */
    private ArrayList<Class> busPopupActivityClassStack = null;

    //endregion

    private String userLang = "0";
    /**
     * Loaded by getUserRegion in onCreate; recommendLogCounter raises its regional counter only
     * while this is 10 or more, and action writes it into each tb_action row except for code 410.
     */
    private int userRegion = 0;
    /**
     * Cached city code; getUserCity overwrites it from preferences on every call, and onCreate
     * stores 1 on every start.
     */
    private int userCity = 1;

    /**
     * Tables built by loadPois, one row per tab-split line of a decrypted asset. Each loadPois
     * call replaces them with new objects, so a caller that kept an earlier reference keeps the
     * earlier rows.
     */
    private DataTable pois = null;
    private DataTable recommends = null;
    /**
     * Unlike the other tables, this one is kept across loadPois calls once it holds rows, because
     * its asset name does not depend on the language.
     */
    private DataTable recommendImagesIndex = null;
    private DataTable areas = null;
    private DataTable categorys = null;
    private DataTable metroLines = null;
    private DataTable updatePois = null;

    /**
     * Decrypted and inflated binary blobs from loadPois, handed out as the same array instances;
     * they are not reset before loading, so a failed load keeps whatever the field held before,
     * null on a first failure.
     */
    private byte[] poiLocs = null;
    private byte[] stationExits = null;
    private byte[] metroVertex = null;
    private byte[] metroEdge = null;
    private byte[] busLines = null;
    private byte[] busStations = null;
    private byte[] busSL = null;
    private byte[] busLS = null;
    private byte[] busStationTime = null;
    private byte[] busStationDuration = null;

    /**
     * Web-API format lines, one string per line. They are created empty in onCreate, seeded from
     * stored preference text or built-in defaults, then cleared and refilled in place when the
     * server sends a long enough version, so references from the getters see the new lines.
     */
    private ArrayList<String> busApiFormat = null;
    private ArrayList<String> walkingRouteFormat = null;
    private ArrayList<String> carRouteFormat = null;
    private ArrayList<String> bikeRouteFormat = null;
    private ArrayList<String> busCurrentFormat = null;

    /**
     * Rows parsed from stored or downloaded event text; cleared and refilled in place so the
     * object returned by getEventPois stays the same.
     */
    private DataTable eventPois = null;
    /**
     * Created empty in onCreate and handed out by getters; this class only creates them, and
     * callers fill and read them.
     */
    private ArrayList<Rectangle> commonMarkerArea = null;
    private ArrayList<Rectangle> captionMarkerArea = null;

    /**
     * Route-search inputs shared between screens; plain in-memory holders that are lost when the
     * process ends.
     */
    private String departFrom = "";
    private String arriveAt = "";
    private String searchSurround = "";
    private boolean routeSearchDepartureState = false;
    private boolean routeSearchArriveState = false;

    /**
     * Plain flags kept for the life of the process; both start false on every process start.
     */
    private boolean isUserRegionLogged = false;
    private boolean isToasting = false;
    private String uuid = "";

    /**
     * Utils.timestamp() value of the last accepted web event refresh; it stays 0 until the first
     * success, so the first non-local updateEventPois call is not held back by the throttle.
     */
    private long eventPoisUpdateTime = 0L;
    private VertexQueue metroResult = null;

    private String busStationTitle = "";
    /**
     * Most recent bus selection shared between screens; -1 means nothing chosen yet, and most
     * setters below ignore negative input, so a value once set cannot be put back to -1 through
     * them.
     */
    private int latestStartStationId = -1;
    private int latestEndStationId = -1;
    private int busLineMapIndex = -1;
    private int busLineIndex = -1;
    private int busDuration = -1;

    private int latestStationId = -1;
    private int latestBusMapIndex = -1;
    private int latestBusId = -1;

    /**
     * Most recent POI selection; unlike the bus fields, these setters accept any value, including
     * -1.
     */
    private int latestPoiIndex = -1;
    private int latestPoiLocIndex = -1;

    private boolean viewPoiFromSearchAdapter = false;
    private String latestPoiTitle = "";

    private boolean lastFinishedActivityIsBusStation = false;

    //region > 지하철 타고가는
    private Integer metroPoiIndex;
    /**
     * Pending MapPoiActivity launch arguments; startActivityIfHavePreStationPoi launches only when
     * all three are non-null and clears them afterwards.
     */
    private Integer metroPoiLocIndex;
    private Integer metroRecommendDetail;
    //endregion

    //region > 관광지 타고가는
    private Integer poiIndex;
    /**
     * A second pending launch set, kept apart from the station set so the two cannot overwrite
     * each other.
     */
    private Integer poiLocIndex;
    private Integer recommendDetail;
    //endregion

    @Override
    public void onCreate() {
        // The format lists are created further down before their update methods run, because those
        // methods add to the lists directly and would fail on null.
        super.onCreate();

        /*******************************************************************************************
         *******************************************************************************************
         ** 크래시 추적 도구를 실행한다.
         *******************************************************************************************
         *******************************************************************************************/
        Fabric.with(this, new Crashlytics());


        /*******************************************************************************************
         ** 현재 앱의 버전 정보를 알아낸다.
         *******************************************************************************************/
        try {
            // Integer division by 10 drops the last digit of the installed versionCode: 2861
            // becomes 286. Any exception from the lookup leaves the field defaults in place.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode / 10;
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }


        /*******************************************************************************************
         *******************************************************************************************
         ** 추천 서비스를 위한 기본 환경변수를 설정한다.
         *******************************************************************************************
         *******************************************************************************************/
        setUserCity(1);
        // setUserCity(1) just above stores city 1 on every start; this call returns nothing and
        // only loads the stored region (default 0) into userRegion for later log rows.
        getUserRegion();

        //region 앱이 설치된 후 첫 실행인 경우 기기의 Locale 정보를 기반으로 사용자의 언어를 설정한다.
        if (getUserLang().equals("0")) {
            // getUserLang() above refreshed userLang from preferences, where "0" means nothing
            // stored yet. Locale.equals needs language and country to match exactly, so ko_KR or
            // plain ko give "1", zh_CN "2", zh_TW "3", en_US "4", ja_JP or ja "5", and anything
            // else, such as en_GB or fr_FR, falls back to "4". This branch only stores the code
            // and leaves the locale untouched.
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) {
                setUserLang("1");   //한국어
            } else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                setUserLang("2");   //중국어 간체
            } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                setUserLang("3");   //중국어 번체
            } else if (locale.equals(Locale.US)) {
                setUserLang("4");   //영어
            } else if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
                setUserLang("5");   //일본어
            } else {
                //나머지 국가의 경우 일단 영어를 쓸 수 있도록 한다.
                setUserLang("4");   //영어
            }
        } else {
            // A stored code re-applies its locale on every start; a code outside 1 to 5 matches no
            // case and the locale stays as the device set it.
            switch (userLang) {
                case "1":
                    setLocale("1");
                    break;
                case "2":
                    setLocale("2");
                    break;
                case "3":
                    setLocale("3");
                    break;
                case "4":
                    setLocale("4");
                    break;
                case "5":
                    setLocale("5");
                    break;
            }
        }
        //endregion
        /*******************************************************************************************
         ** 기본 환경변수를 설정했다면 mapfile의 존재여부를 확인한다. 없으면 asset에서 복사한다.
         *******************************************************************************************/
        File directory = new File(Environment.getExternalStorageDirectory(), "data/net/torbeza/tour");
        // Files live under data/net/torbeza/tour on external storage; mkdirs also creates missing
        // parents, and its result is not checked.
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }

        // The asset is copied only when kr.map does not exist, so an existing file is never
        // overwritten; any failure is only logged with the storage path and the exception message.
        if (!(new File(Environment.getExternalStorageDirectory(), "data/net/torbeza/tour/kr.map").exists())) {
            try {
                InputStream asset = getAssets().open("kr.map");

                File file = new File(Environment.getExternalStorageDirectory(), "data/net/torbeza/tour/kr.map");
                file.createNewFile();
                FileOutputStream writer = new FileOutputStream(file);
                // Copies in 8192-byte chunks, writing exactly the count each read returned, until
                // read returns -1.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = asset.read(buffer)) != -1) {
                    writer.write(buffer, 0, count);
                }
                asset.close();
                writer.flush();
                writer.close();
            } catch (Exception e) {
                Log.e("path : ", Environment.getExternalStorageDirectory().getAbsolutePath());
                Log.e("error : ", e.getMessage());
            }
        }


        /*******************************************************************************************
         ** mapsforge 관련 설정을 적용한다.
         *******************************************************************************************/
        AndroidGraphicFactory.createInstance(this);
        // mapsforge options come from the default SharedPreferences, a different file from the
        // UserInfo preferences used by the rest of this class.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // With nothing stored the default is the current default factor as text, so the comparison
        // below is equal and nothing changes; a stored value must be numeric text or Float.valueOf
        // throws NumberFormatException.
        float scale = Float.valueOf(sharedPreferences.getString(SETTING_SCALE, Float.toString(DisplayModel.getDefaultUserScaleFactor())));
        if (scale != DisplayModel.getDefaultUserScaleFactor()) {
            DisplayModel.setDefaultUserScaleFactor(scale);
        }

        // The distance is read only when filtering is on, defaulting to 20; when filtering is off,
        // wayFilterDistance keeps its previous value.
        MapDatabase.wayFilterEnabled = sharedPreferences.getBoolean(SETTING_WAYFILTERING, true);
        if (MapDatabase.wayFilterEnabled) {
            MapDatabase.wayFilterDistance = Integer.parseInt(sharedPreferences.getString(SETTING_WAYFILTERING_DISTANCE, "20"));
        }

        // Renderer timing output stays off unless the preference is set to true.
        MapWorker.DEBUG_TIMING = sharedPreferences.getBoolean(SETTING_DEBUG_TIMING, false);


        /*******************************************************************************************
         ** Image Loader를 실행한다.
         *******************************************************************************************/
        File cacheDirectory = StorageUtils.getCacheDirectory(getApplicationContext());

        // Decoded images are kept at up to 1024x1024 in memory and on disk as JPEG at quality 75.
        // Memory is capped at 524288 bytes (512 KB), disk at 10 * 1024 * 1024 = 10485760 bytes or
        // 1000 files, LIFO ordering serves the newest requests first, and only one size per image
        // is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(1024, 1024)
                .discCacheExtraOptions(1024, 1024, Bitmap.CompressFormat.JPEG, 75, null)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(524288))
                .memoryCacheSize(524288)
                .discCache(new UnlimitedDiscCache(cacheDirectory))
                .discCacheSize(10 * 1024 * 1024)
                .discCacheFileCount(1000)
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();

        // The singleton must be initialised before any display call; getImageLoader hands out this
        // same instance.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);


        // Every list here must exist before the update calls below, which add to them without
        // creating them.
        commonMarkerArea = new ArrayList<>();
        captionMarkerArea = new ArrayList<>();

        busApiFormat = new ArrayList<>();
        busPopupActivityStack = new ArrayList<>();
        busPopupActivityClassStack = new ArrayList<>();

        walkingRouteFormat = new ArrayList<>();
        carRouteFormat = new ArrayList<>();
        bikeRouteFormat = new ArrayList<>();
        busCurrentFormat = new ArrayList<>();

        // Each call first seeds its list synchronously from stored text or defaults, then starts
        // an asynchronous fetch whose handler may replace the list later on the main thread.
        updateBusApiFormatInfo();
        updateWalkingRouteFormatInfo();
        updateCarRouteFormatInfo();
        updateBikeRouteFormatInfo();
        updateBusCurrentFormatInfo();

        // Starts empty; nothing loads it during startup, and updateEventPois fills it when a
        // screen calls it.
        eventPois = new DataTable();
    }

    //region > ASYNC CALL HELPER

    /**
     * [Method]
     * WebServiceThread Class를 이용하여 AsyncTask를 실행한다.
     *
     * @param service
     * Parameter Object
     * @param handler
     * Callback Function
     */
    private void callAsync(WebServiceParam service, Handler handler) {
        // Each call builds its own WebService and WebServiceThread; the outcome arrives as a
        // Message on the given handler.
        WebService callService = new WebService();
        WebServiceThread thread = new WebServiceThread();

        // Adds s=1 to every request sent through this path, which only the log upload uses; the
        // XML path below adds nothing, which is why the event request writes s=1 into its URL.
        service.add("s", "1");

        thread.create(callService, service, handler);
    }

    /**
     * [Method]
     * WebServiceThreadXml Class를 이용하여 AsyncTask를 실행한다.
     *
     * @param service
     * Parameter Object
     * @param handler
     * Callback Function
     */
    private void callAsyncXml(WebServiceParam service, Handler handler) {
        // Same as callAsync but through WebServiceThreadXml and without extra parameters; the
        // format and event refreshes use it and turn message.obj into text.
        WebService callService = new WebService();
        WebServiceThreadXml thread = new WebServiceThreadXml();

        thread.create(callService, service, handler);
    }

    //endregion

    //region > 로그 및 추천서비스

    /**
     * [Method]
     * 사용자의 추천서비스 이용 현황을 확인하기 위한 내부 메소드이다.
     *
     * @param action
     * 현재 로그 발생 Action 코드
     */
    private void recommendLogCounter(String action) {
        // Counters live in the UserInfo preferences as strings parsed with Integer.parseInt, so
        // each stored value must be numeric text. action calls this only while recommendState is
        // "0".
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String date = sharedPreferences.getString("recommendDate", "0");
        long dayCount = Integer.parseInt(sharedPreferences.getString("recommendDayCount", "0"));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        // Concatenates year, zero-based month and day of month in Seoul time with no separators: a
        // year followed by month index 0 and day 5 gives the year digits then "05". A stored key
        // that differs from this one means a new day.
        String compareStr = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH);

        //region 날짜 관련 데이터 갱신
        if (dayCount == 0 || (!compareStr.equals(date))) {
            // dayCount counts distinct days with activity: the first ever call forces this branch
            // because the count is 0, setting it to 1, and each later change of day key adds one.
            dayCount = dayCount + 1;

            editor.putString("recommendDate", compareStr);
            editor.putString("recommendDayCount", String.valueOf(dayCount));
            editor.apply();
        }
        //endregion

        //의미 있는 서비스 로그가 아닌 것에 대해서는 예외 처리하여 미발동하도록 한다.
        if ((action.equals("400")) || (action.equals("401")) || (action.equals("410")) || (action.equals("230"))) {
            // Codes 400, 401, 410 and 230 still advance the day count above but stop here, so they
            // never raise the log, regional or favourite counters.
            return;
        }

        //region 사용자의 현재 로그 및 즐겨찾기와 관련된 세부 데이터 갱신
        int koreaLogCount = Integer.parseInt(sharedPreferences.getString("recommendKoreaLogCount", "0"));
        int logCount = Integer.parseInt(sharedPreferences.getString("recommendLogCount", "0"));
        int favoriteCount = Integer.parseInt(sharedPreferences.getString("recommendFavoriteCount", "0"));

        if (userRegion >= 10) {
            koreaLogCount = koreaLogCount + 1;
        }

        logCount = logCount + 1;

        //즐겨찾기 관련 서비스들의 경우에만 즐겨찾기 갯수에 합산한다.
        if ((action.equals("300")) || (action.equals("301"))) {
            favoriteCount = favoriteCount + 1;
        }
        //endregion

        //region 상태값을 변경한다.
        //3일 이상, 한국에서 이용한 로그가 5회 이상, 이용로그 30회 이상, 즐겨찾기 1회 이상
        if ((koreaLogCount >= 5) && (logCount >= 30) && (favoriteCount >= 1) && (dayCount >= 3)) {
            // The state flips to "1" only when all four thresholds hold in the same call, for
            // example the 30th counted log arriving with 5 regional logs, one favourite and a
            // third distinct day. From then on action stops calling this method, so the counters
            // freeze.
            editor.putString("recommendState", "1");
        }
        //endregion

        editor.putString("recommendKoreaLogCount", String.valueOf(koreaLogCount));
        editor.putString("recommendLogCount", String.valueOf(logCount));
        editor.putString("recommendFavoriteCount", String.valueOf(favoriteCount));
        editor.apply();
    }

    /**
     * [Method]
     * 사용자 이용 로그를 발생시키기 위한 메소드이다.
     *
     * @param action
     * 로그 Action 코드
     * @param desc
     * 로그 기록 상세 메시지
     */
    public void action(String action, String desc, boolean isInit) {
        // Steps run in a fixed order: update the recommendation counters while the state is
        // inactive, make sure a UUID exists, append the event to tb_action, then upload the
        // pending log when the code falls in one of six categories. isInit is passed through to
        // writeAction, which uploads only when it is true.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String recommendState = sharedPreferences.getString("recommendState", "0");
        // recommendState is stored as text and only ever becomes "1" through recommendLogCounter,
        // so once set the counters are no longer updated.
        if (Integer.parseInt(recommendState) == 0) {
            recommendLogCounter(action);
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 사용자의 UUID 값이 등록되어 있지 않은 경우 현재 기기에 대한 값을 재생성한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        if (getUUID().equals("") || (getUUID().trim().length() == 0)) {
            // getUUID refreshes the uuid field and setUUID assigns it, so the field is current
            // before the insert below reads it; a missing or blank ID is replaced with a new
            // random one on the first logged event.
            setUUID(CreateDeviceUUID());
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 로컬 SQLite에 action 정보를 기록한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        SQLiteDatabase sqLiteDatabase = (new DatabaseHelper(this, "tour.db")).getWritableDatabase();
        // Tabs and newlines become spaces because writeAction joins columns with tabs and rows
        // with newlines; a raw tab in a description would shift every later column on upload.
        String logDesc = desc.replace("\t", " ").replace("\n", " ");
        try {
            // Code 410 carries its region inside the description: the first comma-separated field
            // goes into action_user_region instead of the userRegion field, so "12,extra" stores
            // 12. With no comma, split keeps the whole description as that field.
            if (action.equals("410")) {
                String regionCode = logDesc.split(",", -1)[0]; //첫번째는 지역 코드
                sqLiteDatabase.execSQL("insert into tb_action"
                        + " (action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id) values ("
                        + Utils.q(uuid) + ", " + userLang + ", " + Utils.q(action) + ", " + Utils.q(logDesc) + ", " + Utils.timestamp() + ", "
                        + appVersionCode + ", " + Utils.q(regionCode) + ", " + getUserCity() + ");");
            } else {
                // Every other code stores the cached userRegion; an insert failure is swallowed,
                // so that event is simply not recorded.
                sqLiteDatabase.execSQL("insert into tb_action"
                        + " (action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id) values ("
                        + Utils.q(uuid) + ", " + userLang + ", " + Utils.q(action) + ", " + Utils.q(logDesc) + ", " + Utils.timestamp() + ", "
                        + appVersionCode + ", " + userRegion + ", " + getUserCity() + ");");
            }
        } catch (Exception e) {
        }
        // Closed before the upload starts, since writeAction and the response handler each open
        // their own connection.
        sqLiteDatabase.close();

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** Action 코드에 따라 로그 분류를 정하여 서버에 전송한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/

        //region init 로그로 전송하는 Action
        if (action.equals("400") || action.equals("401") || action.equals("410")
                || action.equals("420") || action.equals("140")) {
            // Category 0 (init route): codes 400, 401, 410, 420 and 140. A code found in none of
            // the six lists is stored but starts no upload and waits for the next categorised
            // action.
            writeAction(0, isInit);
        }
        //endregion

        //region search 로그로 전송하는 Action
        else if (action.equals("100") || action.equals("101") || action.equals("102") || action.equals("103") || action.equals("106")
                || action.equals("107") || action.equals("108") || action.equals("109") || action.equals("110") || action.equals("111")
                || action.equals("112") || action.equals("113") || action.equals("114") || action.equals("115") || action.equals("117")
                || action.equals("130") || action.equals("131") || action.equals("132") || action.equals("180") || action.equals("181")
                || action.equals("182") || action.equals("183") || action.equals("184") || action.equals("185") || action.equals("187")
                || action.equals("188") || action.equals("186") || action.equals("200") || action.equals("201") || action.equals("210")
                || action.equals("211") || action.equals("230") || action.equals("700") || action.equals("701") || action.equals("702")
                || action.equals("703") || action.equals("730") || action.equals("750") || action.equals("751") || action.equals("800")
                || action.equals("801") || action.equals("810") || action.equals("811") || action.equals("104") || action.equals("127")
                || action.equals("450")) {
            // Category 1 (search route). The lists are tested in order, so a code listed twice
            // goes to the first match: 127 appears in both the search and detail lists and is
            // always sent as search.
            writeAction(1, isInit);
        }
        //endregion

        //region detail 로그로 전송하는 Action
        else if (action.equals("120") || action.equals("121") || action.equals("122") || action.equals("123") || action.equals("124")
                || action.equals("125") || action.equals("126") || action.equals("127") || action.equals("150") || action.equals("151")
                || action.equals("160") || action.equals("170") || action.equals("710") || action.equals("711") || action.equals("720")
                || action.equals("721") || action.equals("722") || action.equals("723") || action.equals("724") || action.equals("725")
                || action.equals("727") || action.equals("740") || action.equals("760") || action.equals("1340") || action.equals("1341")
                || action.equals("1342") || action.equals("1343") || action.equals("1344")
                || action.equals("161")) {
            // Category 2 (detail route); its 127 entry is never reached because the search list
            // matches that code first.
            writeAction(2, isInit);
        }
        //endregion

        //region route 로그로 전송하는 Action
        else if (action.equals("220") || action.equals("221") || action.equals("222") || action.equals("240") || action.equals("241")
                || action.equals("242") || action.equals("243") || action.equals("250") || action.equals("251") || action.equals("430")
                || action.equals("431") || action.equals("432") || action.equals("433") || action.equals("434") || action.equals("435")
                || action.equals("436") || action.equals("437") || action.equals("438") || action.equals("439") || action.equals("440")
                || action.equals("441") || action.equals("442") || action.equals("443") || action.equals("444") || action.equals("445")
                || action.equals("190") || action.equals("191") || action.equals("192") || action.equals("193") || action.equals("194")
                || action.equals("195") || action.equals("196") || action.equals("197") || action.equals("198") || action.equals("320")
                || action.equals("900") || action.equals("901") || action.equals("910") || action.equals("920") || action.equals("921")
                || action.equals("922") || action.equals("930") || action.equals("931")) {
            // Category 3 (route route), covering the 190s, the 220s to 250s, 320, 430 to 445 and
            // the 900s.
            writeAction(3, isInit);
        }
        //endregion

        //region favorite 로그로 전송하는 Action
        else if (action.equals("300") || action.equals("301") || action.equals("302") || action.equals("303") || action.equals("304")
                || action.equals("305") || action.equals("310") || action.equals("311") || action.equals("500") || action.equals("510")
                || action.equals("520") || action.equals("530") || action.equals("531") || action.equals("501") || action.equals("511")
                || action.equals("521") || action.equals("600") || action.equals("601") || action.equals("602") || action.equals("603")
                || action.equals("1010") || action.equals("1020") || action.equals("1030") || action.equals("1040")
                || action.equals("1050") || action.equals("1060") || action.equals("1070") || action.equals("1080")
                || action.equals("1081") || action.equals("1011") || action.equals("1021")) {
            // Category 4 (favorite route), covering the 300s, 500s, 600s and the 1000s codes
            // listed.
            writeAction(4, isInit);
        }
        //endregion

        //region content 로그로 전송하는 Action
        else if (action.equals("152") || action.equals("153") || action.equals("154") || action.equals("1330")
                || action.equals("1331") || action.equals("1332") || action.equals("1333") || action.equals("1334")
                || action.equals("1335")) {
            // Category 5 (content route). The category only chooses the URL; writeAction sends
            // every pending row whatever its code.
            writeAction(5, isInit);
        }
        //endregion
    }
    //endregion

    //region [SQLiteDatabase] 로컬 저장 로그 SYNC 관련
    /**
     * [Method]
     * 로컬 저장한 로그를 서버에 전송한다. 서버가 응답한 순번까지의 로그는 DB에서 삭제한다.
     *
     * @param type
     * 로그의 분류코드
     */
    private void writeAction(int type, boolean init) {
        // Serialises every tb_action row into one text block: columns joined by tabs, rows by
        // newlines, with marketType inserted before city_id, giving ten fields per line. Database
        // errors are swallowed, so the text may be partial or empty.
        StringWriter stringWriter = null;
        BufferedWriter writer = null;
        String logText;
        try {
            stringWriter = new StringWriter();
            writer = new BufferedWriter(stringWriter);
            try {
                SQLiteDatabase sqLiteDatabase = (new DatabaseHelper(this, "tour.db")).getReadableDatabase();

                // No WHERE clause: rows leave the table only when the server acknowledges them, so
                // unacknowledged rows are sent again with every later upload.
                Cursor cursor = sqLiteDatabase.rawQuery("select action_seq, action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id from tb_action", null);
                int i = 0;
                while (cursor.moveToNext()) {
                    // A newline goes before every row but the first, so the block has no trailing
                    // newline; three rows give two separators.
                    if (i > 0) {
                        writer.newLine();
                    }
                    writer.write(cursor.getString(0) + "\t" + cursor.getString(1) + "\t" + cursor.getString(2) + "\t" + cursor.getString(3) + "\t" + cursor.getString(4) + "\t" + cursor.getString(5) + "\t" + cursor.getString(6) + "\t" + cursor.getString(7) + "\t" + marketType + "\t" + cursor.getString(8));
                    i++;
                }
                cursor.close();
                sqLiteDatabase.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        // If the writers were never created, flush throws and logText falls back to empty, which
        // stops the upload below.
        try {
            writer.flush();
            logText = stringWriter.toString();
            try {
                stringWriter.close();
                writer.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            logText = "";
        }

        // Uploads only when isInit is true and at least one row was read; action passes only types
        // 0 to 5, each mapped to its route name.
        if (init && (logText.length() > 0)) {
            String url = "";
            if (type == 0) {
                url = Utils.urlWithRoute("init");
            } else if (type == 1) {
                url = Utils.urlWithRoute("search");
            } else if (type == 2) {
                url = Utils.urlWithRoute("detail");
            } else if (type == 3) {
                url = Utils.urlWithRoute("route");
            } else if (type == 4) {
                url = Utils.urlWithRoute("favorite");
            } else if (type == 5) {
                url = Utils.urlWithRoute("content");
            }

            try {
                // The text is encoded as UTF-8 and then Base64 with DEFAULT flags, which wrap the
                // output into lines; any encoding failure is swallowed and nothing is sent.
                writeActionTomWeb(url, Base64.encodeToString(logText.getBytes("UTF-8"), Base64.DEFAULT));
            } catch (Exception e) {
            }
        }
    }

    /**
     * [Method]
     * 액션 로그를 웹 서버에 전달하는 메소드이다.
     *
     * @param url
     * 웹 서버의 기능 URL
     * @param action
     * 전달할 로그 데이터
     */
    private void writeActionTomWeb(String url, String action) {
        // The Handler binds to the Looper of the calling thread, so the response is handled on
        // that thread; action must therefore be called on a thread that has a Looper.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                onWriteActionTomWeb(message);
            }
        };

        // The encoded log is the single action parameter, plus the s=1 that callAsync adds.
        WebServiceParam service = new WebServiceParam();
        service.add("action", action);
        service.setUrl(url);
        callAsync(service, handler);
    }

    /**
     * [Event]
     * 위 Method에 대한 결과 이벤트를 처리하는 메소드이다.
     *
     * @param message
     * 서버로부터 객체를 전달받는다.
     */
    private void onWriteActionTomWeb(Message message) {
        // Only DID_SUCCEED is handled; any other outcome leaves tb_action untouched, so the same
        // rows go out again with the next upload.
        switch (message.what) {
            case WebServiceThread.DID_SUCCEED: {
                DataSet dataSet = (DataSet) message.obj;
                // Needs a zero result code and at least one table; the first column of the first
                // row is read as the sequence number the server acknowledges.
                if ((dataSet.getCode() == 0) && (dataSet.size() > 0)) {
                    DataTable table = dataSet.get(0);
                    DataRow row = table.get(0);

                    int seq = Integer.parseInt(row.get(0));
                    if (seq > 0) {
                        SQLiteDatabase sqLiteDatabase = (new DatabaseHelper(this, "tour.db")).getWritableDatabase();
                        // Deletes every row up to and including seq: if the server answers 57,
                        // rows 1 to 57 go while a row inserted meanwhile, such as 58, stays for
                        // the next upload. A seq of 0 or less deletes nothing.
                        sqLiteDatabase.execSQL("delete from tb_action where action_seq <= " + seq);
                        sqLiteDatabase.close();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    //endregion

    //region > 언어셋 선택

    /**
     * [Method]
     * 파라메터에 지정된 언어로 앱의 언어를 변동시키기 위하여 현재의 Locale 정보를 변경하는 메소드이다.
     *
     * @param lang
     * [0:언어 미지정(현지 언어), 1:한국어, 2:중국어(간체), 3:중국어(번체), 4:영어, 5:일본어]
     */
    private void setLocale(String lang) {
        // Maps codes 1 to 5 to Locale.KOREAN, SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE, US and
        // JAPANESE; any other code, including "0", returns below without changing anything.
        Locale locale = null;
        if (lang.equals("1")) {
            locale = Locale.KOREAN;
        } else if (lang.equals("2")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (lang.equals("3")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (lang.equals("4")) {
            locale = Locale.US;
        } else if (lang.equals("5")) {
            locale = Locale.JAPANESE;
        }
        if (locale == null) {
            return;
        }

        // Both the JVM default locale and the base context's resource configuration change, so
        // later resource lookups through this context resolve in the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * [Method]
     * 앱의 언어 설정을 지정한 언어로 변경하기 위한 사용자 메소드이다. 변경에 필요한 액션을 호출한다.
     *
     * @param lang
     * [0:언어 미지정(현지 언어), 1:한국어, 2:중국어(간체), 3:중국어(번체), 4:영어, 5:일본어]
     */
    public void languageChange(String lang) {
        // The 420 event is logged and uploaded before the equality check, with old and new codes
        // joined by a comma such as "1,4", so picking the current language is still recorded.
        action("420", userLang + "," + lang, true);
        if (userLang.equals(lang)) {
            return;
        }

        // setUserLang must come before loadPois, because loadPois picks every language-specific
        // asset from userLang; loadPois then applies the locale again itself.
        setLocale(lang);
        setUserLang(lang);
        loadPois();

        // Each registered screen reloads from the new tables; the recommendation screen is flagged
        // for a language change before its reload.
        if (mapActivity != null) {
            mapActivity.dataChange();
        }
        if (metroActivity != null) {
            metroActivity.dataChange();
        }
        if (busActivity != null) {
            busActivity.dataChange();
        }
        if (favoriteActivity != null) {
            favoriteActivity.dataChange();
        }
        if (recommendActivity != null) {
            recommendActivity.setLangChangeFlag(true);
            recommendActivity.dataChange();
        }
        if (busStationActivity != null) {
            busStationActivity.dataChange();
        }

        // Event POIs are fetched again with the new lang_id; this path bypasses the
        // eventPoisUpdateTime throttle.
        updateEventPoisFromWeb();
    }
    //endregion

    //region > badge 및 tapbar / menu

    /**
     * [Method]
     * 화면의 Menu Badge를 제거할 메소드를 처리한다.
     */
    public void clearMenuBadge() {
        // Reaches only the four tab screens that show badges, skipping unregistered ones; the
        // stored NewMenuBadge flag is not changed here.
        if (mapActivity != null) {
            mapActivity.clearMenuBadge();
        }
        if (metroActivity != null) {
            metroActivity.clearMenuBadge();
        }
        if (busActivity != null) {
            busActivity.clearMenuBadge();
        }
        if (recommendActivity != null) {
            recommendActivity.clearMenuBadge();
        }
    }

    /**
     * [Method]
     * 화면의 TabBar Badge를 제거할 메소드를 처리한다.
     */
    public void clearTabBarBadge() {
        // Same fan-out as clearMenuBadge for the tab bar badge; the stored NewRecommendTapbarMenu
        // flag is not changed here.
        if (mapActivity != null) {
            mapActivity.clearTabBarBadge();
        }
        if (metroActivity != null) {
            metroActivity.clearTabBarBadge();
        }
        if (busActivity != null) {
            busActivity.clearTabBarBadge();
        }
        if (recommendActivity != null) {
            recommendActivity.clearTabBarBadge();
        }
    }
    //endregion

    //region > 관광지 정보 데이터 생성

    /**
     * [Method]
     * 가장 핵심적인 관광지 등 목록을 적재한다. Application Run 기준
     */
    public void loadPois() {
        // Applies the stored language first so resources match the data being loaded. Each block
        // below reads a whole asset into an array sized by available() with one read call,
        // decrypts it with Crypto.decryptAES, inflates it, and on any exception skips just that
        // block.
        setLocale(userLang);

        // New empty tables replace the old ones, so a block that fails leaves its table empty
        // rather than holding the previous language's rows. pois must be filled before the
        // recommend block, which looks titles up in it.
        pois = new DataTable();
        recommends = new DataTable();
        // The thumbnail index is reset and reloaded further down only when it is absent or empty.
        if (recommendImagesIndex == null || recommendImagesIndex.size() == 0) {
            recommendImagesIndex = new DataTable();
        }
        areas = new DataTable();
        categorys = new DataTable();
        metroLines = new DataTable();

        // The POI, location, bus line, bus station, recommend, area, category and metro line
        // assets are per language; the exit, bus graph, timing and metro graph assets use one
        // shared file each.
        String poiData = "",
                poiLocData = "",
                busLineData = "",
                busStationData = "",
                recommendData = "",
                areaData = "",
                categoryData = "",
                metroLineData = "";

        // Each language code selects a two-letter tag in every name: 1 kr, 2 cn, 3 tw, 4 en, 5 jp.
        // Any other code leaves all these names empty.
        if (userLang.equals("1")) {
            poiData = "poi.kr.nz.mid";
            poiLocData = "loc.kr.nz.mid";
            busLineData = "busln.kr.nz.mid";
            busStationData = "busst.kr.nz.mid";
            recommendData = "recommend.kr.nz.mid";
            areaData = "area.kr.nz.mid";
            categoryData = "category.kr.nz.mid";
            metroLineData = "metroline.kr.nz.mid";
        } else if (userLang.equals("2")) {
            poiData = "poi.cn.nz.mid";
            poiLocData = "loc.cn.nz.mid";
            busLineData = "busln.cn.nz.mid";
            busStationData = "busst.cn.nz.mid";
            recommendData = "recommend.cn.nz.mid";
            areaData = "area.cn.nz.mid";
            categoryData = "category.cn.nz.mid";
            metroLineData = "metroline.cn.nz.mid";
        } else if (userLang.equals("3")) {
            poiData = "poi.tw.nz.mid";
            poiLocData = "loc.tw.nz.mid";
            busLineData = "busln.tw.nz.mid";
            busStationData = "busst.tw.nz.mid";
            recommendData = "recommend.tw.nz.mid";
            areaData = "area.tw.nz.mid";
            categoryData = "category.tw.nz.mid";
            metroLineData = "metroline.tw.nz.mid";
        } else if (userLang.equals("4")) {
            poiData = "poi.en.nz.mid";
            poiLocData = "loc.en.nz.mid";
            busLineData = "busln.en.nz.mid";
            busStationData = "busst.en.nz.mid";
            recommendData = "recommend.en.nz.mid";
            areaData = "area.en.nz.mid";
            categoryData = "category.en.nz.mid";
            metroLineData = "metroline.en.nz.mid";
        } else if (userLang.equals("5")) {
            poiData = "poi.jp.nz.mid";
            poiLocData = "loc.jp.nz.mid";
            busLineData = "busln.jp.nz.mid";
            busStationData = "busst.jp.nz.mid";
            recommendData = "recommend.jp.nz.mid";
            areaData = "area.jp.nz.mid";
            categoryData = "category.jp.nz.mid";
            metroLineData = "metroline.jp.nz.mid";
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** POI를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open(poiData);

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            // Text assets are inflated to a String; the binary ones further down go through
            // gzipInflateData and stay byte arrays.
            String contents = Crypto.gzipInflate(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));

            // Rows split on newline and columns on tab with limit -1, so trailing empty columns
            // survive: "a\t\t" gives three fields, "a", "" and "". Trailing empty rows are dropped
            // by split.
            String[] lines = contents.split("\n");
            DataTable table = new DataTable();
            for (String line : lines) {
                String[] item = line.split("\t", -1);

                DataRow row = new DataRow();
                Collections.addAll(row, item);
                table.add(row);
            }
            // Rows are appended only after the whole file has parsed, so an exception midway adds
            // nothing to pois.
            pois.addAll(table);
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** POI 위치 정보 데이터를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open(poiLocData);

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            // On failure poiLocs keeps its previous array, unlike the tables above, because the
            // byte fields are not reset at the start.
            poiLocs = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 지하철 출입구 정보를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            // Station exits come from one shared asset for every language.
            InputStream asset = getAssets().open("exit.nz.mid");

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            stationExits = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 시내 버스 노선 목록을 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open(busLineData);

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            busLines = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 시내 버스 정류소 목록을 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open(busStationData);

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            busStations = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 정류소 - 노선 그래프 데이터를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            // The two bus graph blobs, station-to-line and line-to-station, are loaded from
            // separate shared files.
            InputStream asset = getAssets().open("busls.nz.mid");

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            busLS = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 노선 - 정류소 그래프 데이터를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open("bussl.nz.mid");

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            busSL = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 버스 노선 - 정류소 상세 배차 데이터를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open("bussttm.nz.mid");

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            busStationTime = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 버스 노선 - 정류소 소요 시간 데이터를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open("busstdr.nz.mid");

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            busStationDuration = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 지하철 경로를 계산하기 위한 지하철 노드 정보를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            // Metro vertices and edges are loaded as two separate shared blobs.
            InputStream asset = getAssets().open("metrovertex.nz.mid");

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            metroVertex = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 지하철 경로를 계산하기 위한 지하철 에지 정보를 업데이트 한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open("metroedge.nz.mid");

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            metroEdge = Crypto.gzipInflateData(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));
        } catch (Exception e) {
        }


        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 관광 추천서비스 기초데이터를 로딩한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            // Recommend rows are parsed like the other tables, then matched against pois by column
            // 0.
            InputStream asset = getAssets().open(recommendData);

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            String contents = Crypto.gzipInflate(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));

            String[] lines = contents.split("\n");
            DataTable table = new DataTable();
            for (String line : lines) {
                String[] item = line.split("\t", -1);

                DataRow row = new DataRow();
                Collections.addAll(row, item);
                table.add(row);
            }

            // 각 항목에 POI 목록에서 찾은 관광지 인덱스를 덧붙이고, 찾지 못한 항목은 제외한다.
            DataTable filtered = new DataTable();
            // For each row, pois is searched linearly for the first row with the same column 0,
            // and that POI index is appended as a new last column; the cost grows with recommend
            // rows times POIs.
            for (int i = 0; i < table.size(); i++) {
                String poiTitle = table.get(i).get(0);
                DataRow item = table.get(i);
                for (int j = 0; j < pois.size(); j++) {
                    if (poiTitle.equals(pois.get(j).get(0))) {
                        item.add(String.valueOf(j));
                        break;
                    }
                }
                // A row is kept only when it now has more than five columns, so a five-column row
                // survives only if a POI index was appended, ending as six columns with the index
                // last.
                if (item.size() > 5) {
                    filtered.add(item);
                }
            }

            // For rows that had five columns, the last column is now an index into the pois table
            // of this same load.
            recommends.addAll(filtered);
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 추천코스 썸네일 Index 정보를 로딩한다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        if (recommendImagesIndex == null || recommendImagesIndex.size() == 0) {
            // Loaded once and kept across language changes; a failure leaves it empty, so the next
            // loadPois tries again.
            try {
                InputStream asset = getAssets().open("recommendimageindex.nz.mid");

                byte[] data = new byte[asset.available()];
                asset.read(data);
                asset.close();

                String contents = Crypto.gzipInflate(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));

                String[] lines = contents.split("\n");
                DataTable table = new DataTable();
                for (String line : lines) {
                    String[] item = line.split("\t", -1);

                    DataRow row = new DataRow();
                    Collections.addAll(row, item);
                    table.add(row);
                }

                recommendImagesIndex.addAll(table);
            } catch (Exception e) {

            }
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 지역 정보를 가져온다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open(areaData);

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            String contents = Crypto.gzipInflate(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));

            String[] lines = contents.split("\n");
            DataTable table = new DataTable();
            for (String line : lines) {
                String[] item = line.split("\t", -1);

                DataRow row = new DataRow();
                Collections.addAll(row, item);
                table.add(row);
            }
            areas.addAll(table);
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 카테고리 정보를 가져온다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open(categoryData);

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            String contents = Crypto.gzipInflate(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));

            String[] lines = contents.split("\n");
            DataTable table = new DataTable();
            for (String line : lines) {
                String[] item = line.split("\t", -1);

                DataRow row = new DataRow();
                Collections.addAll(row, item);
                table.add(row);
            }
            categorys.addAll(table);
        } catch (Exception e) {
        }

        /***************************************************************************************************************************
         ***************************************************************************************************************************
         ** 지하철 노선 정보를 가져온다.
         ***************************************************************************************************************************
         ***************************************************************************************************************************/
        try {
            InputStream asset = getAssets().open(metroLineData);

            byte[] data = new byte[asset.available()];
            asset.read(data);
            asset.close();

            String contents = Crypto.gzipInflate(Crypto.decryptAES(data, Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX")));

            String[] lines = contents.split("\n");
            DataTable table = new DataTable();
            for (String line : lines) {
                String[] item = line.split("\t", -1);

                DataRow row = new DataRow();
                Collections.addAll(row, item);
                table.add(row);
            }
            metroLines.addAll(table);
        } catch (Exception e) {
        }

        // The main screen rebuilds only after every block has been attempted, whether or not each
        // one succeeded.
        if (mainActivity != null) {
            mainActivity.loadView();
        }
    }
    //endregion

    //region > (기타) 버스실시간도착 및 여행경로 검색 설정 정보 갱신

    /**
     * [Method]
     * 버스 API 데이터를 세팅한다. (서버에서 받은 정보는 SharedPreferences에 저장한다.)
     */
    private void updateBusApiFormatInfo() {
        // Stored text with at least 7 lines replaces the list; shorter or absent text adds the
        // nine built-in lines. The default branches add without clearing, which relies on the list
        // being empty as it is when onCreate calls this. A server fetch follows either way.
        String busApiFormatString = getBusApiFormatString();
        if (busApiFormatString.length() > 0) {
            String[] lines = busApiFormatString.split("\n");
            if (lines.length >= 7) {
                ArrayList<String> formats = new ArrayList();
                Collections.addAll(formats, lines);
                busApiFormat.clear();
                busApiFormat.addAll(formats);
            } else {
                // The built-in set holds nine lines: a URL prefix, three names, two fixed texts,
                // two regular expressions and one more fixed text. The first expression matches
                // "3분20초후[2번째 전]" and captures 3, 20 and 2.
                busApiFormat.add("http://bus.go.kr/xmlRequest/getStationByUid.jsp?strBusNumber=");
                busApiFormat.add("stationList");
                busApiFormat.add("rtId");
                busApiFormat.add("arrmsg1");
                busApiFormat.add("첫 번째 버스 출발대기");
                busApiFormat.add("운행종료");
                busApiFormat.add("(\\d+)분(\\d+)초후\\[(\\d+)번째 전\\]");
                busApiFormat.add("(\\d+)분후\\[(\\d+)번째 전\\]");
                busApiFormat.add("곧 도착");
            }
        } else {
            busApiFormat.add("http://bus.go.kr/xmlRequest/getStationByUid.jsp?strBusNumber=");
            busApiFormat.add("stationList");
            busApiFormat.add("rtId");
            busApiFormat.add("arrmsg1");
            busApiFormat.add("첫 번째 버스 출발대기");
            busApiFormat.add("운행종료");
            busApiFormat.add("(\\d+)분(\\d+)초후\\[(\\d+)번째 전\\]");
            busApiFormat.add("(\\d+)분후\\[(\\d+)번째 전\\]");
            busApiFormat.add("곧 도착");
        }

        // Runs even when stored text was used, so every start asks the server for the latest
        // format.
        updateBusApiFormatInfoFromWeb();
    }

    /***
     * [Method]
     * 버스 API 정보를 웹 서비스에서 읽어온다.
     */
    private void updateBusApiFormatInfoFromWeb() {
        // The handler runs on the Looper of the creating thread, the main thread when reached from
        // onCreate.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                onUpdateBusApiFormatInfoFromWeb(message);
            }
        };

        WebServiceParam service = new WebServiceParam();
        // The bus route is requested through the XML path with no parameters.
        String url = Utils.urlWithRoute("bus");
        service.setUrl(url);
        callAsyncXml(service, handler);
    }

    /**
     * [Event]
     * 위 Method에 대한 결과 이벤트를 처리하는 메소드이다.
     *
     * @param message
     * 서버로부터 객체를 전달받는다.
     */
    private void onUpdateBusApiFormatInfoFromWeb(Message message) {
        switch (message.what) {
            case WebServiceThread.DID_SUCCEED: {
                // String.valueOf turns a null object into the text null, which is one line long
                // and so fails the line count below.
                String result = String.valueOf(message.obj);
                if (result.length() > 0) {
                    String[] lines = result.split("\n");
                    // Server text needs at least 7 lines to replace the list and be stored; the
                    // list is cleared and refilled in place. A shorter reply leaves both the list
                    // and the stored text unchanged.
                    if (lines.length >= 7) {
                        ArrayList<String> formats = new ArrayList();
                        Collections.addAll(formats, lines);
                        busApiFormat.clear();
                        busApiFormat.addAll(formats);
                        // Stored raw so the next start can rebuild the same list before the
                        // network answers.
                        setBusApiFormat(result);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * [Method]
     * 자전거 경로검색 API 정보를 설정한다. (서버에서 받은 정보는 SharedPreferences에 저장한다.)
     */
    private void updateBikeRouteFormatInfo() {
        // Same pattern as the bus API seed, with a threshold of 8 lines and an 8-line built-in
        // set.
        String bikeRouteFormatString = getBikeRouteFormatString();
        if (bikeRouteFormatString.length() > 0) {
            String[] lines = bikeRouteFormatString.split("\n");
            if (lines.length >= 8) {
                ArrayList<String> formats = new ArrayList();
                Collections.addAll(formats, lines);
                bikeRouteFormat.clear();
                bikeRouteFormat.addAll(formats);
            } else {
                // The first line is a URL template with two positional slots in Java format
                // syntax, %1$s and %2$s; the next six are tab- and pipe-separated descriptors
                // parsed elsewhere, and the last is the plain word path.
                bikeRouteFormat.add("http://map.naver.com/spirra/findCarRoute.nhn?call=route3&output=json&search=8&result=web3&coord_type=naver&start=%1$s&destination=%2$s&via=");
                bikeRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\tdistance");
                bikeRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\tduration");
                bikeRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\ttaxi_fare");
                bikeRouteFormat.add("A\t0\troutes|O\tsummary|O\tstart|V\tS\tlocation");
                bikeRouteFormat.add("A\t0\troutes|O\tsummary|O\tend|V\tS\tlocation");
                bikeRouteFormat.add("A\t0\troutes|A\t0\tlegs|A\tsteps");
                bikeRouteFormat.add("path");
            }
        } else {
            bikeRouteFormat.add("http://map.naver.com/spirra/findCarRoute.nhn?call=route3&output=json&search=8&result=web3&coord_type=naver&start=%1$s&destination=%2$s&via=");
            bikeRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\tdistance");
            bikeRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\tduration");
            bikeRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\ttaxi_fare");
            bikeRouteFormat.add("A\t0\troutes|O\tsummary|O\tstart|V\tS\tlocation");
            bikeRouteFormat.add("A\t0\troutes|O\tsummary|O\tend|V\tS\tlocation");
            bikeRouteFormat.add("A\t0\troutes|A\t0\tlegs|A\tsteps");
            bikeRouteFormat.add("path");
        }
        // The server fetch follows whichever branch ran.
        updateBikeRouteFormatInfoFromWeb();
    }

    /**
     * Requests the bike_route_android route through the XML path; the reply goes to
     * onUpdateBikeRouteFormatInfoFromWeb on the creating thread.
     */
    private void updateBikeRouteFormatInfoFromWeb() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                onUpdateBikeRouteFormatInfoFromWeb(message);
            }
        };

        WebServiceParam service = new WebServiceParam();
        String url = Utils.urlWithRoute("bike_route_android");
        service.setUrl(url);
        callAsyncXml(service, handler);
    }

    /**
     * Replaces bikeRouteFormat in place and stores the raw text only when the reply has at least 8
     * lines; otherwise both stay as they were.
     */
    private void onUpdateBikeRouteFormatInfoFromWeb(Message message) {
        switch (message.what) {
            case WebServiceThread.DID_SUCCEED: {
                String result = String.valueOf(message.obj);
                if (result.length() > 0) {
                    String[] lines = result.split("\n");
                    if (lines.length >= 8) {
                        ArrayList<String> formats = new ArrayList();
                        Collections.addAll(formats, lines);
                        bikeRouteFormat.clear();
                        bikeRouteFormat.addAll(formats);
                        setBikeRouteFormat(result);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * [Method]
     * 자동차 경로검색 API 정보를 설정한다. (서버에서 받은 정보는 SharedPreferences에 저장한다.)
     */
    private void updateCarRouteFormatInfo() {
        // The threshold is 8 lines while the built-in set holds 9, the ninth being one more
        // descriptor, so accepted stored or server text may have one line fewer than the defaults.
        String carRouteFormatString = getCarRouteFormatString();
        if (carRouteFormatString.length() > 0) {
            String[] lines = carRouteFormatString.split("\n");
            if (lines.length >= 8) {
                ArrayList<String> formats = new ArrayList();
                Collections.addAll(formats, lines);
                carRouteFormat.clear();
                carRouteFormat.addAll(formats);
            } else {
                // The template takes start and destination through %1$s and %2$s, filled in that
                // order by Java formatting.
                carRouteFormat.add("http://map.naver.com/spirra/findCarRoute.nhn?route=route3&output=json&result=web3&coord_type=naver&search=2&car=0&mileage=12.4&start=%1$s&destination=%2$s&via=");
                carRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\tdistance");
                carRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\tduration");
                carRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\ttaxi_fare");
                carRouteFormat.add("A\t0\troutes|O\tsummary|O\tstart|V\tS\tlocation");
                carRouteFormat.add("A\t0\troutes|O\tsummary|O\tend|V\tS\tlocation");
                carRouteFormat.add("A\t0\troutes|A\t0\tlegs|A\tsteps");
                carRouteFormat.add("path");
                carRouteFormat.add("A\tsteps");
            }
        } else {
            carRouteFormat.add("http://map.naver.com/spirra/findCarRoute.nhn?route=route3&output=json&result=web3&coord_type=naver&search=2&car=0&mileage=12.4&start=%1$s&destination=%2$s&via=");
            carRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\tdistance");
            carRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\tduration");
            carRouteFormat.add("A\t0\troutes|O\tsummary|V\tI\ttaxi_fare");
            carRouteFormat.add("A\t0\troutes|O\tsummary|O\tstart|V\tS\tlocation");
            carRouteFormat.add("A\t0\troutes|O\tsummary|O\tend|V\tS\tlocation");
            carRouteFormat.add("A\t0\troutes|A\t0\tlegs|A\tsteps");
            carRouteFormat.add("path");
            carRouteFormat.add("A\tsteps");
        }

        updateCarRouteFormatInfoFromWeb();
    }

    /**
     * Requests car_route_android; the reply is handled by onUpdateCarRouteFormatInfoFromWeb.
     */
    private void updateCarRouteFormatInfoFromWeb() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                onUpdateCarRouteFormatInfoFromWeb(message);
            }
        };

        WebServiceParam service = new WebServiceParam();
        String url = Utils.urlWithRoute("car_route_android");
        service.setUrl(url);
        callAsyncXml(service, handler);
    }

    /**
     * Accepts only replies of 8 or more lines, then clears and refills carRouteFormat and stores
     * the raw text for the next start.
     */
    private void onUpdateCarRouteFormatInfoFromWeb(Message message) {
        switch (message.what) {
            case WebServiceThread.DID_SUCCEED: {
                String result = String.valueOf(message.obj);
                if (result.length() > 0) {
                    String[] lines = result.split("\n");
                    if (lines.length >= 8) {
                        ArrayList<String> formats = new ArrayList();
                        Collections.addAll(formats, lines);
                        carRouteFormat.clear();
                        carRouteFormat.addAll(formats);
                        setCarRouteFormat(result);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * [Method]
     * 도보 경로검색 API 정보를 설정한다. (서버에서 받은 정보는 SharedPreferences에 저장한다.)
     */
    private void updateWalkingRouteFormatInfo() {
        // The walking format needs at least 11 lines, exactly the size of its built-in set.
        String walkingRouteFormatString = getWalkingRouteFormatString();
        if (walkingRouteFormatString.length() > 0) {
            String[] lines = walkingRouteFormatString.split("\n");
            if (lines.length >= 11) {
                ArrayList<String> formats = new ArrayList();
                Collections.addAll(formats, lines);
                walkingRouteFormat.clear();
                walkingRouteFormat.addAll(formats);
            } else {
                walkingRouteFormat.add("http://map.naver.com/findroute2/findWalkRoute.nhn?call=route2&output=json&coord_type=naver&search=0&start=%1$s&destination=%2$s");
                walkingRouteFormat.add("O\tresult|O\tsummary|V\tI\treturnCode");
                // Unlike the descriptors around it, the third built-in line is a pipe-separated
                // pair of values, 0 and 5.
                walkingRouteFormat.add("0|5");
                walkingRouteFormat.add("O\tresult|O\tsummary|V\tI\ttotalDistance");
                walkingRouteFormat.add("O\tresult|O\tsummary|V\tI\ttotalTime");
                walkingRouteFormat.add("O\tresult|O\tsummary|O\tstartPoint|V\tI\tx");
                walkingRouteFormat.add("O\tresult|O\tsummary|O\tstartPoint|V\tI\ty");
                walkingRouteFormat.add("O\tresult|O\tsummary|O\tendPoint|V\tI\tx");
                walkingRouteFormat.add("O\tresult|O\tsummary|O\tendPoint|V\tI\ty");
                walkingRouteFormat.add("O\tresult|A\t0\troute|A\tpoint");
                walkingRouteFormat.add("path");
            }
        } else {
            walkingRouteFormat.add("http://map.naver.com/findroute2/findWalkRoute.nhn?call=route2&output=json&coord_type=naver&search=0&start=%1$s&destination=%2$s");
            walkingRouteFormat.add("O\tresult|O\tsummary|V\tI\treturnCode");
            walkingRouteFormat.add("0|5");
            walkingRouteFormat.add("O\tresult|O\tsummary|V\tI\ttotalDistance");
            walkingRouteFormat.add("O\tresult|O\tsummary|V\tI\ttotalTime");
            walkingRouteFormat.add("O\tresult|O\tsummary|O\tstartPoint|V\tI\tx");
            walkingRouteFormat.add("O\tresult|O\tsummary|O\tstartPoint|V\tI\ty");
            walkingRouteFormat.add("O\tresult|O\tsummary|O\tendPoint|V\tI\tx");
            walkingRouteFormat.add("O\tresult|O\tsummary|O\tendPoint|V\tI\ty");
            walkingRouteFormat.add("O\tresult|A\t0\troute|A\tpoint");
            walkingRouteFormat.add("path");
        }

        updateWalkingRouteFormatInfoFromWeb();
    }

    /**
     * Requests walking_route_android; the reply is handled by
     * onUpdateWalkingRouteFormatInfoFromWeb.
     */
    private void updateWalkingRouteFormatInfoFromWeb() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                onUpdateWalkingRouteFormatInfoFromWeb(message);
            }
        };

        WebServiceParam service = new WebServiceParam();
        String url = Utils.urlWithRoute("walking_route_android");
        service.setUrl(url);
        callAsyncXml(service, handler);
    }

    /**
     * Accepts only replies of 11 or more lines, then clears and refills walkingRouteFormat and
     * stores the raw text.
     */
    private void onUpdateWalkingRouteFormatInfoFromWeb(Message message) {
        switch (message.what) {
            case WebServiceThread.DID_SUCCEED: {
                String result = String.valueOf(message.obj);
                if (result.length() > 0) {
                    String[] lines = result.split("\n");
                    if (lines.length >= 11) {
                        ArrayList<String> formats = new ArrayList();
                        Collections.addAll(formats, lines);
                        walkingRouteFormat.clear();
                        walkingRouteFormat.addAll(formats);
                        setWalkingRouteFormat(result);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * [Method]
     * 버스 실시간 위치검색 API 정보를 설정한다. (서버에서 받은 정보는 SharedPreferences에 저장한다.)
     */
    private void updateBusCurrentFormatInfo() {
        // The only format that needs exactly 6 lines: both 5 and 7 lines are rejected, and stored
        // text of any other size falls back to the six built-in lines.
        String busCurrentFormatString = getBusCurrentFormatString();

        if (busCurrentFormatString.length() > 0) {
            String[] lines = busCurrentFormatString.split("\n");
            if (lines.length == 6) {
                ArrayList<String> formats = new ArrayList();
                Collections.addAll(formats, lines);
                busCurrentFormat.clear();
                busCurrentFormat.addAll(formats);
            } else {
                // The six built-in lines are a URL template, two descriptors and pipe-separated
                // value pairs, followed by the name station.
                busCurrentFormat.add("http://m.bus.go.kr/mBus/bus/getRouteAndPos.bms?busRouteId=%ld");
                busCurrentFormat.add("O\terror|V\tS\terrorCode");
                busCurrentFormat.add("0000|1002");
                busCurrentFormat.add("A\tresultList");
                busCurrentFormat.add("existYn|Y");
                busCurrentFormat.add("station");
            }
        } else {
            busCurrentFormat.add("http://m.bus.go.kr/mBus/bus/getRouteAndPos.bms?busRouteId=%ld");
            busCurrentFormat.add("O\terror|V\tS\terrorCode");
            busCurrentFormat.add("0000|1002");
            busCurrentFormat.add("A\tresultList");
            busCurrentFormat.add("existYn|Y");
            busCurrentFormat.add("station");
        }

        updateBusCurrentFormatInfoFromWeb();
    }

    /**
     * Requests bus_current; the reply is handled by onUpdateBusCurrentFormatInfoFromWeb.
     */
    private void updateBusCurrentFormatInfoFromWeb() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                onUpdateBusCurrentFormatInfoFromWeb(message);
            }
        };

        WebServiceParam service = new WebServiceParam();
        String url = Utils.urlWithRoute("bus_current");
        service.setUrl(url);
        callAsyncXml(service, handler);
    }

    /**
     * Applies a reply only when it has exactly 6 lines, then clears and refills busCurrentFormat
     * and stores the raw text.
     */
    private void onUpdateBusCurrentFormatInfoFromWeb(Message message) {
        switch (message.what) {
            case WebServiceThread.DID_SUCCEED: {
                String result = String.valueOf(message.obj);
                if (result.length() > 0) {
                    String[] lines = result.split("\n");
                    if (lines.length == 6) {
                        ArrayList<String> formats = new ArrayList();
                        Collections.addAll(formats, lines);
                        busCurrentFormat.clear();
                        busCurrentFormat.addAll(formats);
                        setBusCurrentFormat(result);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * [Method]
     * 저장된 이벤트 관광지 정보를 먼저 표시한 뒤 웹에서 새로 가져온다. 마지막 갱신 후 1시간이 지나야 다시 불러온다.
     *
     * @param local
     * true이면 마지막 갱신 시각과 관계없이 갱신한다.
     */
    public void updateEventPois(boolean local) {
        // A non-local call returns early when fewer than 3600 Utils.timestamp() units have passed
        // since the last accepted web refresh; local=true always proceeds. With a last refresh at
        // 10000, a non-local call at 12000 returns and one at 13600 proceeds.
        if (!local && ((Utils.timestamp() - eventPoisUpdateTime) < 3600L)) {
            return;
        }

        // Stored text goes on the map first, so it has data before the network answers; it is the
        // trimmed text saved by the last accepted web refresh.
        String eventData = getEventPoisString();
        String tempEventData = eventData.trim();
        if (tempEventData.length() > 0) {
            String[] lines = tempEventData.split("\n");
            if (lines.length > 0) {
                DataTable table = new DataTable();
                boolean v = true;
                for (String line : lines) {
                    String[] item = line.split("\t", -1);

                    // Each line needs at least 5 tab fields, and its first field must parse as a
                    // nonzero number; one bad line marks the whole batch invalid and eventPois
                    // keep their rows.
                    if (item.length < 5) {
                        v = false;
                        break;
                    }

                    double minX = 0;
                    double maxX = 0;
                    try {
                        minX = Double.parseDouble(item[0]);
                        maxX = Double.parseDouble(item[0]);
                    } catch (Exception e) {
                    }
                    if (minX == 0 || maxX == 0) {
                        v = false;
                        break;
                    }

                    DataRow row = new DataRow();
                    for (int i = 0; i < item.length; i++) {
                        // The fifth field stores line breaks as the two characters /n, turned back
                        // into real newlines here: "Open/nDaily" becomes two lines.
                        if (i == 4) {
                            row.add(item[i].replace("/n", "\n"));
                        } else {
                            row.add(item[i]);
                        }
                    }
                    table.add(row);
                }

                // Replaced in place, so the object from getEventPois stays the same.
                if (v) {
                    eventPois.clear();
                    eventPois.addAll(table);
                }
            } else {
                eventPois.clear();
            }
        }

        // The map redraws with whatever eventPois now holds, even when the stored text was empty
        // or invalid and nothing changed.
        if (mapActivity != null) {
            mapActivity.regionUpdate(3, false);
        }

        // A web fetch follows every call that passed the throttle; only its success moves
        // eventPoisUpdateTime.
        updateEventPoisFromWeb();
    }

    /**
     * Requests events for the current language with s=1 and lang_id written into the URL, because
     * the XML path adds no parameters; getUserLang also refreshes the cached code.
     */
    private void updateEventPoisFromWeb() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                OnUpdateEventPoisFromWeb(message);
            }
        };

        WebServiceParam service = new WebServiceParam();
        String url = Utils.urlWithRoute("event") + "?s=1&lang_id=" + getUserLang();
        service.setUrl(url);
        callAsyncXml(service, handler);
    }

    /**
     * Parses with the same rules as updateEventPois, but an empty reply counts as valid: it clears
     * eventPois and stores empty text, so a reply with no events removes the cached ones.
     */
    private void OnUpdateEventPoisFromWeb(Message message) {
        switch (message.what) {
            case WebServiceThread.DID_SUCCEED: {
                String result = String.valueOf(message.obj);
                // The null check runs on message.obj itself, so a null reply is ignored entirely
                // even though result already holds the text null.
                if (message.obj != null) {
                    String[] lines = result.split("\n");

                    DataTable table = new DataTable();
                    boolean v = true;
                    if (result.length() > 0) {
                        for (String line : lines) {
                            String[] item = line.split("\t", -1);

                            if (item.length < 5) {
                                v = false;
                                break;
                            }

                            double minX = 0;
                            double maxX = 0;
                            try {
                                minX = Double.parseDouble(item[0]);
                                maxX = Double.parseDouble(item[0]);
                            } catch (Exception e) {
                            }
                            if (minX == 0 || maxX == 0) {
                                v = false;
                                break;
                            }

                            DataRow row = new DataRow();
                            for (int i = 0; i < item.length; i++) {
                                if (i == 4) {
                                    row.add(item[i].replace("/n", "\n"));
                                } else {
                                    row.add(item[i]);
                                }
                            }
                            table.add(row);
                        }
                    }

                    // Only a fully valid reply is applied, stored trimmed for the next local load,
                    // stamped for the throttle and pushed to the map; an invalid reply changes
                    // nothing and leaves the throttle open for the next call.
                    if (v) {
                        eventPois.clear();
                        eventPois.addAll(table);

                        setEventPois(result.trim());
                        eventPoisUpdateTime = Utils.timestamp();
                        if (mapActivity != null) {
                            mapActivity.regionUpdate(3, false);
                        }
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * [Method]
     * 저장된 버스 API 기본 정보를 조회한다. 저장된 정보가 없는 경우 공백을 반환한다.
     *
     * @return 버스 API 정보 문자열 데이터
     */
    private String getBusApiFormatString() {
        // These readers take text from the UserInfo preferences; an absent key gives empty text,
        // which the update methods answer with their built-in defaults.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return sharedPreferences.getString("BusApiFormat", "");
    }

    /**
     * [Method]
     * 저장된 자동차 경로검색 API 기본 정보를 조회한다. 저장된 정보가 없는 경우 공백을 반환한다.
     *
     * @return 자동차 경로검색  API 정보 문자열 데이터
     */
    private String getCarRouteFormatString() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return sharedPreferences.getString("CarRouteFormat", "");
    }

    /**
     * [Method]
     * 저장된 자전거 경로검색 API 기본 정보를 조회한다. 저장된 정보가 없는 경우 공백을 반환한다.
     *
     * @return 자전거 경로검색  API 정보 문자열 데이터
     */
    private String getBikeRouteFormatString() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return sharedPreferences.getString("BikeRouteFormat", "");
    }

    /**
     * [Method]
     * 저장된 도보 경로검색 API 기본 정보를 조회한다. 저장된 정보가 없는 경우 공백을 반환한다.
     *
     * @return 도보 경로검색  API 정보 문자열 데이터
     */
    private String getWalkingRouteFormatString() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return sharedPreferences.getString("WalkingRouteFormat", "");
    }

    /**
     * [Method]
     * 저장된 버스 실시간 위치검색 API 기본 정보를 조회한다. 저장된 정보가 없는 경우 공백을 반환한다.
     *
     * @return 버스 실시간 위치검색  API 정보 문자열 데이터
     */
    private String getBusCurrentFormatString() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return sharedPreferences.getString("BusCurrentFormat", "");
    }

    /**
     * [Method]
     * 저장된 이벤트 관광지 목록 문자열을 반환한다.
     *
     * @return 이벤트 관광지 목록
     */
    private String getEventPoisString() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return sharedPreferences.getString("EventPois", "");
    }

    //region > getter, setter
    public ArrayList<String> getBusApiFormat() {
        // Returns the live list; server refreshes clear and refill it, so callers see new lines
        // through the same reference.
        return busApiFormat;
    }
    /**
     * Stores raw server text so the next start can rebuild the list offline; apply writes in the
     * background.
     */
    private void setBusApiFormat(String format) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("BusApiFormat", format);
        editor.apply();
    }

    public ArrayList<String> getCarRouteFormat() {
        return carRouteFormat;
    }
    private void setCarRouteFormat(String format) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CarRouteFormat", format);
        editor.apply();
    }

    public ArrayList<String> getBikeRouteFormat() {
        return bikeRouteFormat;
    }
    private void setBikeRouteFormat(String format) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("BikeRouteFormat", format);
        editor.apply();
    }

    public ArrayList<String> getWalkingRouteFormat() {
        return walkingRouteFormat;
    }
    private void setWalkingRouteFormat(String format) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("WalkingRouteFormat", format);
        editor.apply();
    }

    public ArrayList<String> getBusCurrentFormat() {
        return busCurrentFormat;
    }
    private void setBusCurrentFormat(String format) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("BusCurrentFormat", format);
        editor.apply();
    }

    public DataTable getEventPois() {
        return eventPois;
    }
    /**
     * Stores the trimmed event text that updateEventPois reads back before fetching.
     */
    private void setEventPois(String format) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("EventPois", format);
        editor.apply();
    }

    /**
     * [Method]
     * 최종 사용자의 설정언어를 조회한다.
     *
     * @return 사용자가 설정한 언어코드
     */
    public String getUserLang() {
        // Side effect: the stored code is copied into userLang, so methods that read the field
        // directly see the latest stored value after any call here; "0" means no language chosen.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        userLang = sharedPreferences.getString("UserLang", "0");
        return userLang;
    }
    /**
     * Persists and caches the code only; the locale itself changes only through setLocale.
     */
    public void setUserLang(String lang) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UserLang", lang);
        editor.apply();
        userLang = lang;
    }

    /**
     * [Method]
     * 저장된 위도 데이터를 조회한다.
     *
     * @return 최종 위치의 위도
     */
    public String getCurrentLat() {
        // Coordinates are stored and returned as text, "0" when nothing is saved; no parsing
        // happens here.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return sharedPreferences.getString("CurrentLat", "0");
    }
    public void setCurrentLat(String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CurrentLat", value);
        editor.apply();
    }

    /**
     * [Method]
     * 저장된 경도 데이터를 조회한다.
     *
     * @return 최종 위치의 경도
     */
    public String getCurrentLon() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return sharedPreferences.getString("CurrentLon", "0");
    }
    public void setCurrentLon(String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CurrentLon", value);
        editor.apply();
    }

    /**
     * [Method]
     * 사용자의 로그처리값을 얻기 위함
     *
     * @return 사용자의 로그 처리값
     */
    public boolean getForegroundLogState() {
        // Flags are stored as "0"/"1" strings; only exactly "1" reads as true, and any other
        // stored text reads as false.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return (sharedPreferences.getString("ForegroundLogState", "0").equals("1"));
    }
    public void setForegroundLogState(String state) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ForegroundLogState", state);
        editor.apply();
    }

    /**
     * [Method]
     * 사용자의 menu badge 처리값을 얻기 위함
     *
     * @return 사용자의 badge 처리값
     */
    public boolean getNewMenuBadge() {
        // Same string-flag convention as the foreground log state.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return (sharedPreferences.getString("NewMenuBadge", "0").equals("1"));
    }
    public void setNewMenuBadge(String state) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NewMenuBadge", state);
        editor.apply();
    }

    /**
     * [Method]
     * 사용자의 추천 탭바 메뉴 처리값을 얻기 위함
     *
     * @return 사용자의 탭바 메뉴 처리값
     */
    public boolean getNewRecommendTapbarMenu() {
        // Same string-flag convention, default "0" and so false.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return (sharedPreferences.getString("NewRecommendTapbarMenu", "0").equals("1"));
    }
    public void setNewRecommendTapbarMenu(String state) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NewRecommendTapbarMenu", state);
        editor.apply();
    }

    /**
     * Setters store whatever is passed; passing null unregisters a screen, since every fan-out
     * checks for null.
     */
    public MainActivity getMainActivity() {
        return mainActivity;
    }
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MapActivity getMapActivity() {
        return mapActivity;
    }
    public void setMapActivity(MapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    public MapPoiActivity getMapPoiActivity() {
        return mapPoiActivity;
    }
    public void setMapPoiActivity(MapPoiActivity mapPoiActivity) {
        this.mapPoiActivity = mapPoiActivity;
    }

    public MapPoiActivity getMetroMapPoiActivity() {
        return metroMapPoiActivity;
    }
    public void setMetroMapPoiActivity(MapPoiActivity metroMapPoiActivity) {
        this.metroMapPoiActivity = metroMapPoiActivity;
    }

    public NewMapPathActivity getNewMapPathActivity() {
        return newMapPathActivity;
    }
    public void setNewMapPathActivity(NewMapPathActivity newMapPathActivity) {
        this.newMapPathActivity = newMapPathActivity;
    }

    public MapPathActivity getMapPathActivity() {
        return mapPathActivity;
    }
    public void setMapPathActivity(MapPathActivity mapPathActivity) {
        this.mapPathActivity = mapPathActivity;
    }

    public MetroActivity getMetroActivity() {
        return metroActivity;
    }
    public void setMetroActivity(MetroActivity metroActivity) {
        this.metroActivity = metroActivity;
    }

    public BusActivity getBusActivity() {
        return busActivity;
    }
    public void setBusActivity(BusActivity busActivity) {
        this.busActivity = busActivity;
    }

    public FavoriteActivity getFavoriteActivity() {
        return favoriteActivity;
    }
    public void setFavoriteActivity(FavoriteActivity favoriteActivity) {
        this.favoriteActivity = favoriteActivity;
    }

    public BusRouteActivity getBusRouteActivity() {
        return busRouteActivity;
    }
    public void setBusRouteActivity(BusRouteActivity busRouteActivity) {
        this.busRouteActivity = busRouteActivity;
    }

    public BusStationActivity getBusStationActivity() {
        return busStationActivity;
    }
    public void setBusStationActivity(BusStationActivity busStationActivity) {
        this.busStationActivity = busStationActivity;
    }

    public RecommendActivity getRecommendActivity() {
        return recommendActivity;
    }
    public void setRecommendActivity(RecommendActivity recommendActivity) {
        this.recommendActivity = recommendActivity;
    }

    public MapPathFavoriteActivity getMapPathFavoriteActivity() {
        return mapPathFavoriteActivity;
    }
    public void setMapPathFavoriteActivity(MapPathFavoriteActivity mapPathFavoriteActivity) {
        this.mapPathFavoriteActivity = mapPathFavoriteActivity;
    }

    public MapPathSearchActivity getMapPathSearchActivity() {
        return mapPathSearchActivity;
    }
    public void setMapPathSearchActivity(MapPathSearchActivity mapPathSearchActivity) {
        this.mapPathSearchActivity = mapPathSearchActivity;
    }

    /**
     * Returns the current table object; loadPois replaces it, so a caller that kept an older
     * reference keeps the previous language's rows.
     */
    public DataTable getPois() {
        return pois;
    }

    public DataTable getUpdatePois() {
        return updatePois;
    }

    /**
     * Byte-array getters return the field arrays themselves, so a write by one caller is visible
     * to every other caller.
     */
    public byte[] getPoiLocs() {
        return poiLocs;
    }

    public byte[] getStationExits() {
        return stationExits;
    }

    public byte[] getBusLines() {
        return busLines;
    }

    public byte[] getBusStations() {
        return busStations;
    }

    public byte[] getBusSL() {
        return busSL;
    }
    public byte[] getBusLS() {
        return busLS;
    }

    public byte[] getBusStationTime() {
        return this.busStationTime;
    }

    public byte[] getBusStationDuration() {
        return this.busStationDuration;
    }

    public byte[] getMetroVertex() {
        return this.metroVertex;
    }

    public byte[] getMetroEdge() {
        return this.metroEdge;
    }

    /**
     * Rows carry an appended POI index as their last column; see the matching step in loadPois.
     */
    public DataTable getRecommends() {
        return recommends;
    }

    /**
     * Survives language changes, unlike the other tables.
     */
    public DataTable getRecommendImagesIndex() {
        return recommendImagesIndex;
    }

    public DataTable getAreas() {
        return areas;
    }

    public DataTable getCategorys() {
        return categorys;
    }

    public DataTable getMetroLines() {
        return metroLines;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * A random version-4 UUID in uppercase: 36 characters, 32 hex digits and 4 hyphens.
     */
    private String CreateDeviceUUID() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    public ArrayList<Rectangle> getCommonMarkerArea() {
        return commonMarkerArea;
    }

    public ArrayList<Rectangle> getCaptionMarkerArea() {
        return captionMarkerArea;
    }

    /**
     * [Method]
     * 사용자의 관광정보대상 도시코드를 조회한다.
     *
     * @return 사용자의 도시 코드
     */
    public int getUserCity() {
        // Refreshes userCity from preferences with a default of 0; since onCreate stores 1 on
        // every start, this returns 1 unless setUserCity stored another value since.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        userCity = Integer.parseInt(sharedPreferences.getString("UserCity", "0"));
        return userCity;
    }
    /**
     * Persists and caches the city; action writes this value into every tb_action row through
     * getUserCity.
     */
    public void setUserCity(int city) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UserCity", String.valueOf(city));
        editor.apply();
        userCity = city;
    }

    /**
     * [Method]
     * 사용자의 관광정보대상 지역코드를 조회한다.
     */
    private void getUserRegion() {
        // Named like a getter but returns nothing: it only loads userRegion from preferences,
        // defaulting to 0, and must parse as an integer.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        userRegion = Integer.parseInt(sharedPreferences.getString("UserRegion", "0"));
    }
    /**
     * Persists the region and updates the field at once, so the next action call logs the new
     * region and counts regional logs by it.
     */
    public void setUserRegion(int region) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UserRegion", String.valueOf(region));
        editor.apply();
        userRegion = region;
    }

    /**
     * [Method]
     * 사용자의 Unique ID를 조회한다.
     *
     * @return Unique ID
     */
    public String getUUID() {
        // Refreshes the uuid field; empty text means no ID yet, which action replaces on the next
        // logged event.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        uuid = sharedPreferences.getString("UUID", "");
        return uuid;
    }
    /**
     * Private, so an ID is only created by action.
     */
    private void setUUID(String uuid) {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UUID", uuid);
        editor.apply();
        this.uuid = uuid;
    }

    /**
     * In-memory only; resets to false on each process start.
     */
    public boolean getIsUserRegionLogged() {
        return isUserRegionLogged;
    }
    public void setIsUserRegionLogged(boolean logged) {
        isUserRegionLogged = logged;
    }

    public boolean getIsToasting() {
        return isToasting;
    }
    public void setIsToasting(boolean toasting) {
        isToasting = toasting;
    }

    public String getDepartFrom() {
        return departFrom;
    }
    public void setDepartFrom(String from) {
        this.departFrom = from;
    }

    public String getArriveAt() {
        return arriveAt;
    }
    public void setArriveAt(String to) {
        this.arriveAt = to;
    }

    /**
     * Departure and arrival search states are plain booleans with no persistence.
     */
    public boolean getRouteSearchDepartureState() {
        return routeSearchDepartureState;
    }
    public void setRouteSearchDepartureState(boolean departureState) {
        this.routeSearchDepartureState = departureState;
    }

    public boolean getRouteSearchArriveState() {
        return routeSearchArriveState;
    }
    public void setRouteSearchArriveState(boolean arriveState) {
        this.routeSearchArriveState = arriveState;
    }

    public String getSearchSurround() {
        return searchSurround;
    }
    public void setSearchSurround(String surround) {
        this.searchSurround = surround;
    }

    /**
     * Every popup instance is added, duplicates included, while the class list keeps each class
     * once: pushing two BusRouteActivity screens gives two instances but one class entry.
     */
    public void setBusPopupActivityStack(BaseActivity popupActivity) {
        this.busPopupActivityStack.add(popupActivity);

        if (!busPopupActivityClassStack.contains(popupActivity.getClass())) {
            busPopupActivityClassStack.add(popupActivity.getClass());
        }
    }

    public VertexQueue getMetroResult() {
        return metroResult;
    }
    public void setMetroResult(VertexQueue result) {
        metroResult = result;
    }

    public int getMarketType() {
        return marketType;
    }
    //endregion

    //region > removeBusPopupActivityStack
    public void removeBusPopupActivityStack() {
        // Walks from the end toward index 0, turning off logging on each non-null popup before
        // finishing it; an exception from one entry is swallowed so the rest are still reached,
        // and the list is emptied afterwards. The class list is left as is.
        for (int i = busPopupActivityStack.size(); i >= 0; i--) {
            try {
                if (busPopupActivityStack.get(i) != null) {
                    busPopupActivityStack.get(i).setLogState(false);
                    busPopupActivityStack.get(i).finish();
                }
            } catch(Exception e) {
            }
        }
        busPopupActivityStack.clear();
    }

    public ArrayList<Class> getBusPopupActivityClassStack() {
        // With two or more classes and BusStationActivity first, the first two entries swap in the
        // stored list itself: [BusStationActivity, BusRouteActivity] becomes [BusRouteActivity,
        // BusStationActivity]. Classes are unique, so later calls find another class first and do
        // not swap back.
        if (busPopupActivityClassStack.size() > 1) {
            if (busPopupActivityClassStack.get(0) == BusStationActivity.class) {
                Collections.swap(busPopupActivityClassStack, 0, 1);
            }
        }
        return busPopupActivityClassStack;
    }

    /**
     * Separate from removeBusPopupActivityStack, so callers clear the class order themselves.
     */
    public void removeBusPopupActivityClassStack() {
        busPopupActivityClassStack.clear();
    }

    /**
     * The latest-bus getters return -1, or an empty title, until first set.
     */
    public String getLatestBusStationTitle() {
        return busStationTitle;
    }

    public int getLatestStartStationId() {
        return latestStartStationId;
    }

    public int getLatestEndStationId() {
        return latestEndStationId;
    }

    public int getLatestBusLineMapIndex() {
        return busLineMapIndex;
    }

    public int getLatestBusLineIndex() {
        return busLineIndex;
    }

    public int getLatestBusDuration() {
        return busDuration;
    }

    public int getLatestStationId() {
        return latestStationId;
    }

    public int getLatestBusMapIndex() {
        return latestBusMapIndex;
    }

    public int getLatestBusId() {
        return latestBusId;
    }

    public void setLatestBusStationTitle(String title) {
        busStationTitle = title;
    }

    /**
     * Negative values are ignored and the previous value kept: after setLatestStartStationId(5), a
     * call with -1 leaves 5. The same guard applies to the other latest-bus setters except
     * setLatestBusId.
     */
    public void setLatestStartStationId(int startStationId) {
        if (startStationId >= 0) {
            latestStartStationId = startStationId;
        }
    }

    public void setLatestEndStationId(int endStationId) {
        if (endStationId >= 0) {
            latestEndStationId = endStationId;
        }
    }

    public void setLatestBusLineMapIndex(int busLineMapIndex) {
        if (busLineMapIndex >= 0) {
            this.busLineMapIndex = busLineMapIndex;
        }
    }

    public void setLatestBusLineIndex(int busLineIndex) {
        if (busLineIndex >= 0) {
            this.busLineIndex = busLineIndex;
        }
    }

    public void setLatestBusDuration(int busDuration) {
        if (busDuration >= 0) {
            this.busDuration = busDuration;
        }
    }

    public void setLatestStationId(int stationId) {
        if (stationId >= 0) {
            latestStationId = stationId;
        }
    }

    public void setLatestBusMapIndex(int busMapIndex) {
        if (busMapIndex >= 0) {
            latestBusMapIndex = busMapIndex;
        }
    }

    /**
     * Unlike the setters above, any value is stored, including -1.
     */
    public void setLatestBusId(int busId) {
        latestBusId = busId;
    }

    public int getLatestPoiIndex() {
        return latestPoiIndex;
    }

    public int getLatestPoiLocIndex() {
        return latestPoiLocIndex;
    }

    public boolean getViewPoiFromSearchAdapter() {
        return viewPoiFromSearchAdapter;
    }

    public String getLatestPoiTitle() {
        return latestPoiTitle;
    }

    /**
     * Stored as given, with no guard against negative values.
     */
    public void setLatestPoiIndex(int poiIndex) {
        latestPoiIndex = poiIndex;
    }

    public void setLatestPoiLocIndex(int poiLocIndex) {
        latestPoiLocIndex = poiLocIndex;
    }

    public void setViewPoiFromSearchAdapter(boolean fromSearchAdapter) {
        viewPoiFromSearchAdapter = fromSearchAdapter;
    }

    public void setLatestPoiTitle(String title) {
        latestPoiTitle = title;
    }

    /**
     * Sets FLAG_NOT_TOUCHABLE on the activity's window so it ignores touches; the flag stays until
     * allowInteraction clears it, so each call needs a matching allowInteraction on the same
     * activity.
     */
    public void disallowInteraction(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Clears only the flag set by disallowInteraction; it has no effect when the flag is not set.
     */
    public void allowInteraction(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    //endregion

    //region > setPreStationPoi (지하철 타고가는)
    public void setPreStationPoi(int poiIndex, int recommendDetail, int poiLocIndex) {
        // Stores a pending MapPoiActivity launch; setPreMapPoi keeps a separate set, so the two
        // pending launches do not overwrite each other.
        metroPoiIndex = poiIndex;
        metroRecommendDetail = recommendDetail;
        metroPoiLocIndex = poiLocIndex;
    }
    public void startActivityIfHavePreStationPoi() {
        // Launches only when all three values are set, as they are after setPreStationPoi.
        if (this.metroPoiIndex != null && this.metroRecommendDetail != null && this.metroPoiLocIndex != null) {
            Intent intent = new Intent(this, MapPoiActivity.class);
            intent.putExtra("poiIndex", metroPoiIndex);
            intent.putExtra("recommendDetail", metroRecommendDetail);
            intent.putExtra("poiLocIndex", metroPoiLocIndex);
            // FLAG_ACTIVITY_NEW_TASK is required because the Intent starts from the Application
            // context, not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

        // Clears the pending values whether or not a launch happened, so each stored request fires
        // at most once.
        removePreStationPoi();
    }
    public void removePreStationPoi() {
        this.metroPoiIndex = null;
        this.metroRecommendDetail = null;
        this.metroPoiLocIndex = null;
    }

    /**
     * Pending arguments for the same MapPoiActivity launch, kept apart from the station set.
     */
    public void setPreMapPoi(int poiIndex, int recommendDetail, int poiLocIndex) {
        this.poiIndex = poiIndex;
        this.recommendDetail = recommendDetail;
        this.poiLocIndex = poiLocIndex;
    }
    public void startActivityIfHavePreMapPoi() {
        // Same one-shot launch as the station variant, using this second set of values.
        if (this.poiIndex != null && this.recommendDetail != null && this.poiLocIndex != null) {
            Intent intent = new Intent(this, MapPoiActivity.class);
            intent.putExtra("poiIndex", poiIndex);
            intent.putExtra("recommendDetail", recommendDetail);
            intent.putExtra("poiLocIndex", poiLocIndex);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

        // Cleared in every case, so a half-filled set never lingers for a later call.
        removePreMapPoi();
    }
    public void removePreMapPoi() {
        this.poiIndex = null;
        this.recommendDetail = null;
        this.poiLocIndex = null;
    }
    //endregion

    //region > lastFinishedActivityIsBusStation
    public boolean isLastFinishedActivityIsBusStation() {
        // Plain in-memory flag; false after every process start.
        return lastFinishedActivityIsBusStation;
    }

    public void setLastFinishedActivityIsBusStation(boolean lastFinishedActivityIsBusStation) {
        this.lastFinishedActivityIsBusStation = lastFinishedActivityIsBusStation;
    }
    //endregion
}
