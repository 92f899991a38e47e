package net.torbeza.tour.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.baidu.location.LocationClient;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Set;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapSearchAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.Utils;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * Main map screen. It draws the offline map with a map boundary, handles search and favorites,
 * follows the current location, and logs foreground and background periods.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {

    /* 전체 컨트롤 변수 선언 */
    private SensorManager mSensorManager;

    public Application application = null;

    private PopupWindow popupMainMenu = null;            //팝업
    private PopupWindow popupVersion = null;            //팝업
    private PopupWindow popupMenu = null;                //팝업
    private PopupWindow popupTaxiFare = null;            //팝업
    private PopupWindow popupDeleteConfirm = null;        //팝업
    private View popupDeleteConfirmView = null;            //팝업

    private EditText etSearch = null;                    //검색창

    private LinearLayout llNearPoiView = null;            //주변 장소 화면

    private LinearLayout llLeftMenuParent = null;        //왼쪽 메뉴 화면
    private LinearLayout llSearchRoot = null;            //검색창 부모
    private ListView lvSearch = null;                    //검색 결과 리스트뷰
    private LinearLayout llMapSearchFooter = null;        //검색 결과 푸터
    private LinearLayout llSearchList = null;            //검색어리스트박스 리니어레이아웃
    private HorizontalScrollView hsCategory = null;        //카테고리 가로리스트
    private TextView tvPathTitle = null;                // 경로탐색 메뉴
    private LinearLayout llLocation = null;                //경로탐색명 리니어레이아웃
    private View vSearchShadow = null;                    //검색창 그림자 화면

    private GPSTracker gps = null;

    private MapSearchAdapter searchAdapter = null;        //검색화면 어댑터

    private String addressSearchText = "";                //주소추천 검색어
    private boolean searchLogState = false;                //검색 결과 로그를 기록했는지
    private String searchLogWord = "";

    private DataTable pois = null;

    private DataTable search = null;
    private DataTable favorite = null;

    private boolean recentKeywordLogState = false;

    private ImageView ivSearch = null;

    /* 전체 변수 선언 */
    private int currentMarkerMode = 0;

    private DisplayMetrics dm = null;
    private int navigationModeZoomLevel = 14;

    private LatLong currentLocationTemp = null;    //GPS가 잠깐 끊어졌을 때 이전 GPS 좌표
    private LatLong currentLocation = null;        //현재 위치

    private boolean userUpdateLocation = false;
    private int updateLocationRequestCount = 0;
    private int stopUpdateLocationCount = 0;
    private boolean searchingLocation = true;

    private BoundingBox boundingBox = null;                //지도의 bounding box

    private String captionText = "";                //지도 글자 캡션
    private Point captionPoint = null;
    private Tile captionTile = null;
    private int captionTextHeight = 0;

    private long exitTimestamp = 0;

    private LocationClient locationClient = null;

    private String latestSearchWord = "";
    private LinearLayout llViewPathParent = null;
    public boolean isNearPoiViewClicked = false;
    private boolean isSearched = false;
    private Resources res = null;

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        }

        // Cleared so that code checking getMapActivity, such as removeFavorite, skips this
        // destroyed screen.
        application.setMapActivity(null);

        if (popupMainMenu != null) {        //팝업이 이미 있으면
            popupMainMenu.dismiss();
            popupMainMenu = null;
        }

        if (popupVersion != null) {        //팝업이 이미 있으면
            popupVersion.dismiss();
            popupVersion = null;
        }

        if (popupMenu != null) {        //팝업이 이미 있으면
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (popupTaxiFare != null) {        //팝업이 이미 있으면
            popupTaxiFare.dismiss();
            popupTaxiFare = null;
        }

        if (popupDeleteConfirm != null) {        //팝업이 이미 있으면
            popupDeleteConfirm.dismiss();
            popupDeleteConfirm = null;
        }
    }

    /* 검색 포커스 아웃 */
    public void changeEtSearchToFocusOut() {
        ivSearch.setVisibility(View.VISIBLE);
        llSearchRoot.setBackgroundColor(res.getColor(R.color.SearchBarBackgroundColor));
        etSearch.setBackgroundColor(res.getColor(R.color.SearchBarBackgroundColor));
        etSearch.setTextSize(14.0f);
        vSearchShadow.setVisibility(View.VISIBLE);

        // 키보드 숨기기
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    public void changeEtSearchToFocusIn() {
        ivSearch.setVisibility(View.GONE);
        llSearchRoot.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        etSearch.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        etSearch.setTextSize(18.0f);
    }

    /* 즐겨찾기 로딩 */
    private void loadFavoriteFromDb() {

        DataTable dt = new DataTable();

        DatabaseHelper myDbHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = myDbHelper.getReadableDatabase();
        // The column order fixes the row indices used elsewhere, for example index 4 holds
        // favorite_poi_id. Coordinates are stored as the text of a double.
        Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq, favorite_select from tb_favorite where city_id=" + application.getUserCity() + " order by favorite_title", null);

        while (cursor.moveToNext()) {
            DataRow row = new DataRow();
            row.add(cursor.getString(0));
            row.add(cursor.getString(1));
            row.add(String.valueOf(cursor.getDouble(2)));
            row.add(String.valueOf(cursor.getDouble(3)));
            row.add(cursor.getString(4));
            row.add(cursor.getString(5));
            row.add(cursor.getString(6));
            dt.add(row);
        }

        cursor.close();
        db.close();

        // The existing table is cleared and refilled rather than replaced, so favorite must
        // already be non-null here.
        favorite.clear();
        if (dt.size() > 0) {
            favorite.addAll(dt);
        }

        searchAdapter.getData();
    }

    /* 즐겨찾기 지우기 */
    private void removeFavorite(int pos) {
        // Column 0 of a search row is an index into pois, not a place id.
        int ji = Integer.parseInt(search.get(pos).get(0));    //poi 인덱스

        String favoriteTitle = Utils.fullTitle(pois.get(ji).get(1));
        String address = pois.get(ji).get(2);

        // Commas are replaced by spaces because the log payload is a comma-joined title and
        // address.
        application.action("310", favoriteTitle.replace(",", " ") + "," + address.replace(",", " "), true);

        DatabaseHelper myDbHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = myDbHelper.getWritableDatabase();
        // Deletes by place id, so every favorite for that place is removed, whatever its city.
        db.execSQL("delete from tb_favorite where favorite_poi_id=?", new Object[]{pois.get(ji).get(0)});
        db.close();

        loadFavoriteFromDb();

        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }

    }

    /* 즐겨찾기 추가 및 제거 */
    public void recommendFavorite(int pos) {
        DataRow recommendRow = search.get(pos);
        int ji = Integer.parseInt(recommendRow.get(0)); //poi 인덱스

        boolean isContain = false;
        if (favorite != null) {
            for (int j = 0; j < favorite.size(); j++) {
                // Compares the place id with favorite_poi_id, column 4 of the query in
                // loadFavoriteFromDb.
                if (pois.get(ji).get(0).equals(favorite.get(j).get(4))) {
                    isContain = true;
                    break;
                }
            }
        }

        if (isContain) {
            /* 즐겨찾기 제거 */
            removeFavorite(pos);
        } else {
            /* 즐겨찾기 추가 */
            addFavorite(pos);
        }
    }

    /* 즐겨찾기 삭제 confirm */
    private void removeRecommendFavoriteConfirm(final int position) {
        // Each call inflates a new popup and replaces the field.
        popupDeleteConfirmView = View.inflate(this, R.layout.favorite_delete_confirm, null);
        popupDeleteConfirm = new PopupWindow(popupDeleteConfirmView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout llMenuParent = (RelativeLayout) popupDeleteConfirmView.findViewById(R.id.llMenuParent);
        Button btCancel = (Button) popupDeleteConfirmView.findViewById(R.id.btCancel);
        Button btOK = (Button) popupDeleteConfirmView.findViewById(R.id.btOK);
        TextView tvDeleteFavorite = (TextView) popupDeleteConfirmView.findViewById(R.id.tvDeleteFavorite);

        tvDeleteFavorite.setText(res.getString(R.string.m0056));

        llMenuParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
            }
        });

        Resources r = Utils.getCurrentLocaleResources(this);

        btCancel.setText(r.getText(R.string.m0020));

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is closed before removal, because removal reloads the list beneath it.
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;

                removeFavorite(position);
            }
        });

        btOK.setText(r.getText(R.string.m0026));

        popupDeleteConfirm.showAtLocation(lvSearch, Gravity.CENTER, 0, 0);
    }
    
    /* 현재 activity가 다시 보여질 떄 */
    @Override
    public void onResume() {
        super.onResume();

        // 주변시설 화면에서 돌아온 경우 이전 검색어를 복원한다.
        if ((etSearch.getText().toString().isEmpty()) && (isNearPoiViewClicked) && (isSearched) && (llViewPathParent.getVisibility() == View.GONE)) {
            etSearch.setText(latestSearchWord);
        }

        // 검색어가 없으면 검색창 포커스 아웃 상태로
        if (etSearch.getText().toString().isEmpty()) {
            changeEtSearchToFocusOut();
        }

        // 카테고리 표시 중에는 그림자 표시 않기
        if (hsCategory.getVisibility() == View.VISIBLE) {
            vSearchShadow.setVisibility(View.GONE);
        }

        loadFavoriteFromDb();

        application.updateEventPois(false);

        // Runs once per foreground period. The stored timestamp is what onPause subtracts to
        // report the time spent in the foreground.
        if (!application.getForegroundLogState()) {
            SharedPreferences user = getSharedPreferences("UserInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = user.edit();
            editor.putString("foregroundTimestamp", String.valueOf(Utils.timestamp()));
            editor.apply();

            application.setForegroundLogState("1");
            application.action("400", "", true);

            application.setIsUserRegionLogged(false);

            // The preference holds the number as text and defaults to "0". The alert is delayed by
            // 3000 ms.
            int recommendState = Integer.parseInt(user.getString("recommendState", "0"));
            if (recommendState == 1) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        recommendAlert();
                    }
                }, 3000);
            }
        }

        // Re-enabled on every resume, because leaving for another screen clears it.
        setLogState(true);

        if (!application.getSearchSurround().equals("")) {
            searchSurround(application.getSearchSurround());
        } else { // 현재 위치가 화면 안에 있는지에 따라 위치 갱신 방식을 정한다.
            // Works out the screen's corners in latitude and longitude at the current zoom: the
            // centre pixel plus or minus half the screen, e.g. ±540 px on a 1080 px wide display.
            // Pixel Y grows southward, so the northern edge subtracts.
            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
            double displayPixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double displayPixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            LatLong llMax = MercatorProjection.fromPixels(displayPixelX + dm.widthPixels / 2, displayPixelY - dm.heightPixels / 2, mapSize);
            LatLong llMin = MercatorProjection.fromPixels(displayPixelX - dm.widthPixels / 2, displayPixelY + dm.heightPixels / 2, mapSize);

            byte zoom = mapView.getModel().mapViewPosition.getZoomLevel();

            // 현재 위치가 없으면 이전 GPS 좌표로 채워놓기
            if (currentLocation == null && currentLocationTemp != null) {
                currentLocation = currentLocationTemp;
            }

            // Follow mode starts only above zoom 14 and when the position lies strictly inside the
            // visible screen. A point exactly on an edge falls to the other branch.
            if (zoom > navigationModeZoomLevel && currentLocation != null &&
                    currentLocation.longitude < llMax.longitude && currentLocation.longitude > llMin.longitude &&
                    currentLocation.latitude < llMax.latitude && currentLocation.latitude > llMin.latitude) {
                currentMarkerMode = 1;

                updateLocationRequestCount++;
                stopUpdateLocationCount = 0;
                userUpdateLocation = false;
                searchingLocation = true;
                process(1);

                startUpdatingHeading();
            } else {
                // Outside follow mode, location updates run for only 10 seconds after resuming.
                process(1);

                // 10초 후 위치 갱신을 멈춘다.
                stopUpdateLocationCount = 0;
                userUpdateLocation = false;
                searchingLocation = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        stopUpdateLocation();
                    }
                }, 10000);
            }
        }
    }

    /* 현재 activity가 일시 중지될 때 */
    @Override
    public void onPause() {
        super.onPause();

        // Saves the search word so that onResume can restore it.
        if (!etSearch.getText().toString().isEmpty()) {
            latestSearchWord = etSearch.getText().toString();
            isSearched = true;
        } else {
            isSearched = false;
        }

        // Skipped when this screen opened another activity, so only a real trip to the background
        // logs event 401.
        if (getLogState()) {
            SharedPreferences user = getSharedPreferences("UserInfo", MODE_PRIVATE);
            long foregroundTimestamp = Long.parseLong(user.getString("foregroundTimestamp", "0"));
            long timeGap = Utils.timestamp() - foregroundTimestamp;
            // With no stored start time, the gap is reported as 0 rather than as the whole
            // timestamp.
            if (foregroundTimestamp == 0) {
                timeGap = 0;
            }

            application.setForegroundLogState("0");
            application.action("401", String.valueOf(timeGap), true);
        }

        currentMarkerMode = 0;

        mSensorManager.unregisterListener(this);

        gps.stopUsingGPS();

        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }

        // Keeps the last known position in the application after this screen stops receiving
        // updates.
        if (currentLocation != null) {
            application.setCurrentLat(String.valueOf(currentLocation.latitude));
            application.setCurrentLon(String.valueOf(currentLocation.longitude));
        }
    }

    // this in TileRendererLayer is inner class
    @Override
    protected void createLayers() {
        TileRendererLayer tileRendererLayerNuua = new TileRendererLayer(
                tileCaches.get(0), mapView.getModel().mapViewPosition, false, false,
                AndroidGraphicFactory.INSTANCE) {

            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                setLogState(false);

                // 즐겨찾기 add
                Intent intent = new Intent(MapActivity.this, FavoriteAddActivity.class);
                intent.putExtra("lat", String.valueOf(tapLatLong.latitude));
                intent.putExtra("lon", String.valueOf(tapLatLong.longitude));
                intent.putExtra("desc", "");
                startActivity(intent);

                return true;
            }

            @Override
            public void renderCaption(String caption, Point tilePixel, Tile tile, int captionTextHeight) {
                captionText = caption;
                captionPoint = tilePixel;
                captionTile = tile;
                MapActivity.this.captionTextHeight = captionTextHeight;

                regionUpdate(0, false);
            }
        };

        tileRendererLayerNuua.setMapFile(getMapFile());
        tileRendererLayerNuua.setXmlRenderTheme(getRenderTheme());

        mapView.getLayerManager().getLayers().add(tileRendererLayerNuua);

        // Converts 44 dp to pixels: at 480 dpi this is 480 / 160 * 44 = 132.
        int tileSize = (int) (getResources().getDisplayMetrics().densityDpi / 160f * 44);

        /* 지도 영역 설정 */
        LatLong llMax;
        LatLong llMin;
        // The limit depends on the zoom level at the time layers are created.
        long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());

        // The limit box is the area between latitude 33 and 39 and longitude 124 and 132, shrunk
        // by half a screen on each side so the map centre stays where the whole screen remains
        // inside that area. Here the south-west corner is moved up and right, so llMax holds the
        // lower-left corner.
        double displayPixelY = MercatorProjection.latitudeToPixelY(32.999999, mapSize);
        double displayPixelX = MercatorProjection.longitudeToPixelX(123.999999, mapSize);
        // The vertical shift is half the screen height less tileSize, so the bottom edge may come
        // tileSize pixels closer than a strict half screen.
        llMax = MercatorProjection.fromPixels(displayPixelX + (getResources().getDisplayMetrics().widthPixels / 2), displayPixelY - (getResources().getDisplayMetrics().heightPixels / 2) + tileSize, mapSize);

        displayPixelY = MercatorProjection.latitudeToPixelY(39.0, mapSize);
        displayPixelX = MercatorProjection.longitudeToPixelX(131.999999, mapSize);
        llMin = MercatorProjection.fromPixels(displayPixelX - (getResources().getDisplayMetrics().widthPixels / 2), displayPixelY + (getResources().getDisplayMetrics().heightPixels / 2) - tileSize, mapSize);

        // When half a screen is taller than the area at this zoom, the shrunk box turns inside out
        // and the map file's own bounds are used instead.
        if (llMin.latitude < llMax.latitude) {
            boundingBox = tileRendererLayerNuua.getMapDatabase().getMapFileInfo().boundingBox;
        } else {
            // llMax supplies the minimum and llMin the maximum, matching the corners computed
            // above.
            boundingBox = new BoundingBox(llMax.latitude, llMax.longitude, llMin.latitude, llMin.longitude);
        }

        mapView.getModel().mapViewPosition.setMapLimit(boundingBox);
    }

    @Override
    protected XmlRenderTheme getRenderTheme() {
        try {
            return new AssetsRenderTheme(this, getRenderThemePrefix(), getRenderThemeFile(), this);
        } catch (IOException e) {
            // A theme that cannot be read yields null instead of an exception.
            return null;
        }
    }

    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu) {
        this.renderThemeStyleMenu = renderThemeStyleMenu;
        String defaultCategory = this.renderThemeStyleMenu.getDefaultValue();
        String selectedStyle = sharedPreferences.getString(this.renderThemeStyleMenu.getId(), defaultCategory);
        XmlRenderThemeStyleLayer baseLayer = this.renderThemeStyleMenu.getLayer(selectedStyle);
        // A selected style missing from the theme gives null categories.
        if (baseLayer == null) {
            return null;
        }

        Set<String> result = baseLayer.getCategories();
        for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
            // Overlays are added only when enabled in preferences, with the theme's own setting as
            // the default.
            if (sharedPreferences.getBoolean(overlay.getId(), overlay.isEnabled())) {
                result.addAll(overlay.getCategories());
            }
        }
        return result;
    }

    /* 다른 activity로 넘어갈 때 로그를 발생시키기 위한 변수 */
    private boolean logState = true;
    /**
     * False while another activity is being opened from this screen. It suppresses the background
     * log in onPause until onResume sets it again.
     */
    private boolean getLogState() {
        return logState;
    }
    public void setLogState(boolean logState) {
        this.logState = logState;
    }

    /* 다른 activity로 넘어갔다가 돌아왔을 때 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            // -1 is Activity.RESULT_OK.
            if (resultCode == -1) {
                application.action("500", "", true);
            } else {
                application.action("510", "", true);
            }
        }
    }

    /* 백키로 activity 종료 및 처리 */
    @Override
    public void onBackPressed() {
        // 검색창 포커스 아웃 (키보드 숨기기)
        changeEtSearchToFocusOut();


        // 둘러보기 버튼 상태에서는 주변시설 flag는 백키를 누르면 off 시킨다
        if(llLocation.getVisibility() == View.GONE &&
                llLeftMenuParent.getVisibility() == View.GONE &&
                hsCategory.getVisibility() == View.VISIBLE &&
                etSearch.getVisibility() == View.VISIBLE) {
            isNearPoiViewClicked = false;
        }

        // 검색 화면에서의 백키 처리
        if (llSearchList.getVisibility() == View.VISIBLE) {

            if (etSearch.getText().toString().trim().length() > 0) {
                // The recent word is saved once, only when the search had results and the field
                // still holds the last searched word.
                if (recentKeywordLogState && search != null && search.size() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                    recentKeywordLogState = false;

                    addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
                }

                // Logged once per search: 800 with "1," when address suggestions exist, 800 with
                // "0," for other results, and 801 when nothing was found.
                if (!searchLogState && searchLogWord.equals(etSearch.getText().toString().trim())) {
                    searchLogState = true;
                    if ((search != null && search.size() > 0) && addressSearchText.length() > 0) {
                        application.action("800", "1," + etSearch.getText().toString().trim(), true);
                    } else if (search != null && search.size() > 0) {
                        application.action("800", "0," + etSearch.getText().toString().trim(), true);
                    } else {
                        application.action("801", "0," + etSearch.getText().toString().trim(), true);
                    }
                }
            }

            // 키보드가 보여질 때는 기본 화면으로 돌아가지 않는다
            View rootView = findViewById(R.id.mainView);
            // A gap of more than 200 pixels between the root view and this layout is taken to mean
            // the keyboard is showing. In that case back only hides the keyboard.
            int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
            if (etSearch.isFocused() && heightDiff > 200) {

            } else {

                // 카테고리 목록이 보이면 기본 화면으로 돌아간다
                if ( hsCategory.getVisibility() == View.GONE) {

                } else {
                    changeViewToMapActivityDefault();
                }
            }

            // 백키로 검색화면에서 명시적으로 빠져나왔다면, focusOut 시키기
            etSearch.clearFocus();
        } else {        //일반 화면에서의 백키는 종료를 위함이다
            // A second back press within 2 timestamp units finishes the main activity. The first
            // one only stores the time and shows a hint.
            if (exitTimestamp != 0 && Utils.timestamp() - exitTimestamp < 2) {
                if (application.getMainActivity() != null) {
                    application.getMainActivity().finish();
                }
            } else {
                exitTimestamp = Utils.timestamp();
                toast(R.string.m0100);
            }
        }

        // 왼쪽 메뉴, 경로탐색명, 주변 장소 화면이 모두 보이면 검색어를 지운다
        if (llLeftMenuParent.getVisibility() == View.VISIBLE &&
                llLocation.getVisibility() == View.VISIBLE &&
                llNearPoiView.getVisibility() == View.VISIBLE) {
            etSearch.setText("");
        }
    }

    public void loadUri(String szUrl) {

        if (szUrl.startsWith("nuua://")) {
            application.getMainActivity().menuSelect(0);

            changeViewToMapActivityDefault();

            tvPathTitle.setText("");
            clearPath();

            if (application.getMapPathActivity() != null) {
                application.getMapPathActivity().finish();
            }

            if (szUrl.startsWith("nuua://place/")) {
                int findJi = -1;
                int findJimuk = -1;
                for (int ji = 0; ji < pois.size(); ji++) {
                    if (pois.get(ji).get(7).equals(szUrl.substring(13))) {
                        try {
                            // Column 5 must parse as an integer. Otherwise findJimuk stays -1 and
                            // the link is ignored below.
                            findJimuk = Integer.parseInt(pois.get(ji).get(5));
                        } catch (Exception e) {
                        }

                        findJi = ji;
                    }
                }

                // Unknown places, and places without a valid location index, return silently after
                // the map has already been reset.
                if ((findJi < 0) || (findJimuk < 0)) {
                    return;
                }

                setLogState(false);

                Intent intent = new Intent(MapActivity.this, MapPoiActivity.class);
                intent.putExtra("poiIndex", String.valueOf(findJi));
                intent.putExtra("poiLocIndex", String.valueOf(findJimuk));
                startActivity(intent);

                application.action("127", szUrl.substring(13), false);
            } else if (szUrl.startsWith("nuua://search/")) {
                try {
                    etSearch.setText(URLDecoder.decode(szUrl.substring(14), "utf-8"));
                    etSearch.requestFocus();

                    application.action("104", URLDecoder.decode(szUrl.substring(14), "utf-8"), false);

                    // keyboard close
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                    // ui set up
                    hsCategory.setVisibility(View.VISIBLE);
                    vSearchShadow.setVisibility(View.GONE);

                    searchAdapter = new MapSearchAdapter(MapActivity.this);
                    // While the near-place view is active, the new adapter is created but not
                    // attached to the list.
                    if (!isNearPoiViewClicked) {
                        lvSearch.setAdapter(searchAdapter);
                    }
                    lvSearch.requestLayout();
                    llMapSearchFooter.setVisibility(View.VISIBLE);
                    llSearchList.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));

                    searchContentType(1);

                    etSearch.clearFocus();
                } catch (Exception e) {

                }
            }
        }
    }
}
