/*
 * Shows the detail screen for one point of interest, picked by its row index in the shared pois
 * table, and switches to a subway-station variant when the row's category code is "9". onCreate
 * reads the row and its 16-byte location record from poiLocs and builds poiInfo through
 * loadPoiInfo. It then inflates one of two layouts and wires buttons that hand control to the map,
 * metro and main activities held by the application object. The station variant lists nearby rows
 * of category "1" or "6" through loadSearch, search and MetroNearAdapter. The POI variant asks the
 * web service for detail, images, hashtags and ratings through callAsync, and Handler callbacks on
 * the UI thread fill the sections. Favorites are toggled in the local tb_favorite table, matched
 * by coordinates, and both favorite icons follow that state.
 */
package net.torbeza.tour.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapPoiImageViewPagerAdapter;
import net.torbeza.tour.adapter.MapPoiInstagramAdapter;
import net.torbeza.tour.adapter.MetroNearAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataSet;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThread;

/**
 * Other screens reach this instance through the application object: setMapPoiActivity on the POI
 * layout and setMetroMapPoiActivity on the station layout. onDestroy clears those registrations
 * again. getFavorite, getSearch and getContentType return the live field objects, so callers see
 * later refills of favorite and search.
 */
public class MapPoiActivity extends BaseActivity {
    /**
     * Dismissed and set back to null in onDestroy when it is non-null.
     */
    private PopupWindow popupDeleteConfirm = null;
    /**
     * Image addresses for the pager, taken from column 0 of table 2 of the info reply and capped
     * at ten entries. It is created empty only in the POI branch of onCreate, so it stays null on
     * the station screen.
     */
    public ArrayList<String> images = null;

    // 해시태그 사진 클릭시
    private MapPoiInstagramAdapter mapPoiInstagramAdapter = null;
    private View popupDeleteConfirmView = null;
    private View vTopToolbarShadow = null;
    private TextView tvTitleNavi = null; // 상단의 제목과 길 찾기 text
    private TextView tvTitle = null;
    private TextView tvTitleOrg = null;
    private TextView tvSubTitle = null;
    private TextView tvDepartFrom = null; // POI 정보 보기 상단의 출발 Text
    private TextView tvArriveAt = null; // POI 정보 보기 상단의 도착 Text
    private TextView tvCountAllPage = null; // 전체페이지 수
    private TextView tvCurrentPage = null; // 현재페이지
    private TextView tvFromSubwayMap = null; // 지하철 역 정보 제목
    private TextView tvToolbarMarking = null;
    private TextView tvToolbarFavorite = null;
    private TextView tvMarking = null;
    private TextView tvFindWay = null; // POI 정보 하단의 길찾기 Text
    /**
     * Column 4 of the row, parsed as an integer wherever it is tested. A value above 0 hides both
     * rating sections. The check is repeated after each rating update because those updates first
     * make the sections visible.
     */
    private String poiBranchType;
    private LinearLayout llCancel = null;
    private ListView lvNear = null; // 지하철 역 정보 리스트 뷰
    private LinearLayout llNearHeader = null; // 지하철 역 정보 헤더뷰
    private LinearLayout llInnerToolbar = null;
    private TextView tvFavorite = null;
    private TextView tvAround = null; // 개찰구
    private LinearLayout llNearFooter = null; // 지하철 역 정보 푸터뷰
    private MetroNearAdapter metroNearAdapter = null; // 지하철 역 정보 아답터
    private ImageView ivCategory = null;
    private ImageView ivToolbarFavorite = null;
    private ImageView ivNoImage = null;
    private ImageView ivFavorite = null;


    private NestedScrollView nsvDetailContent = null;

    //구글, 트라이드 어젠드 평점
    private TextView tvPoiAverageRating;
    private ImageView ivGoogleRatingGraph;
    private TextView tvGoogleTitle;
    private TextView tvGoogleRating;
    private TextView tvTravellerRatingTitle;
    private TextView tvTripadvisorRating;
    private ImageView ivTripadvisorRatingGraph;
    private TextView tvTripadvisorTitle;
    private ImageView ivDianpingRatingGraph;
    private TextView tvDianpingTitle;
    private TextView tvDianpingRating;

    private ImageView ivShowMoreIcon;
    private ImageView ivInstagramIcon;


    private LinearLayout llStarOn1;
    private LinearLayout llStarOn2;
    private LinearLayout llStarOn3;
    private LinearLayout llStarOn4;
    private LinearLayout llStarOn5;

    private TextView tvRatingPoiTitle;
    private TextView tvHashtagTitle;
    private ImageView ivPoiUserRating1;
    private ImageView ivPoiUserRating2;
    private ImageView ivPoiUserRating3;
    private ImageView ivPoiUserRating4;
    private ImageView ivPoiUserRating5;
    private TextView tvMyPoiRatingScore;
    private TextView tvMyPoiRatingScoreNumber;
    private TextView tvToolbarFindWay;
    private FrameLayout flPoiUserRatingParent1;
    private FrameLayout flPoiUserRatingParent2;
    private FrameLayout flPoiUserRatingParent3;
    private FrameLayout flPoiUserRatingParent4;
    private FrameLayout flPoiUserRatingParent5;

    private RecyclerView rvHashtagContent;
    private View vTripadvisorGraphBg;
    private View vGoogleGraphBg;
    private View vDianpingGraphBg;

    private LinearLayout llPoiRatingParent;
    private LinearLayout llPoiUserRatingParent;
    private LinearLayout llHashtagParent;
    private LinearLayout llScrollParent; // 데이터 삭제를 위한 스크롤 뷰 그룹
    private LinearLayout llInfoFrame; // POI 정보 그룹
    private LinearLayout llTopToolbarParent;
    private LinearLayout llTopToolbar;
    private LinearLayout llTripadvisorDivider;
    private LinearLayout llGoogleDivider;
    private LinearLayout llDianpingDivider;
    private LinearLayout llTripadvisorRatingParent;
    private LinearLayout llGoogleRatingParent;
    private LinearLayout llDianpingRatingParent;
    private LinearLayout llHashtagShowMore;
    private TextView tvMore;
    private LinearLayout llInnerRating;
    /**
     * initImagePageMark resets this to 0 whenever the dots are rebuilt, and onPageSelected reads
     * it to find the dot it must turn grey.
     */
    private int imagePrevPosition = 0; // 이미지가 변경되었을때 변경되기 이전의 index
    private ViewPager vpImageView = null; // 이미지를 swypping 해주기 위한 뷰
    private LinearLayout llImageViewMark = null; // viewPager 의 page를 표시해주기 위한 그룹
    private LinearLayout llImageView = null; // 이미지 뷰페이저 감싸는 뷰
    private TextView tvOverView = null; // POI 정보 OVERVIEW 표시
    private LinearLayout llMore = null; // POI 정보 보기 하단의 MORE 뷰
    private LinearLayout llMarkLocation = null; // poi 정보 보기 하단의 위치보기버튼
    private LinearLayout llPath = null; // POI 정보 보기 하단의 경로 버튼
    private LinearLayout llFavorite = null; // POI 정보 보기에서의 즐겨찾기 버튼
    private LinearLayout llDeparture = null; // POI 정보 출발
    private LinearLayout llArrival = null; // POI 정보 도착
    private LinearLayout llButton = null;
    private LinearLayout llLine = null;
    private LinearLayout llOnlineContents = null;
    private LinearLayout llOfflineContents = null;
    private LinearLayout llUserRatingStarParent = null;

    /**
     * A single RatingOnTouch instance is shared by the five star cells, so the cell bounds it
     * caches are measured once for all of them.
     */
    private View.OnTouchListener ratingOnTouchListener;

    private boolean isExpanded = false;
    private boolean isDataLoaded = false; // 이미지와 해시태그 모두 불러 왔다면 true
    private boolean isImageLoaded = false; // 이미지 리스트 불러 왔다면 true
    /**
     * Guards the one-time part of onLoadPoiInfoFromWeb, so the overview, the extra info rows and
     * the images are added on the first successful reply and not again.
     */
    private boolean isPoiLoaded = false; // poi 정보 불러 왔다면 true
    private boolean isUserDataLoad = false;
    private boolean poiMoreLogged = false;
    /**
     * Makes action "151" get logged on the first page change of this activity instance and not on
     * later swipes.
     */
    private boolean poiImageSlideLogged = false;
    private boolean isStation = false;
    /**
     * Row index into pois and a required intent extra. onCreate finishes the activity when the
     * extra is missing or is not an integer.
     */
    private int poiIndex = -1;
    /**
     * Index of the 16-byte record in poiLocs. It stays -1 until it is taken from the intent, from
     * the application's last stored value, or from column 5 of the row inside loadPoiInfo.
     */
    private int poiLocIndex = -1;
    /**
     * Filled by loadPoiInfo in this order: 0 category code, 1 longitude text, 2 latitude text, 3
     * full title, 4 description from column 2, and 5 the fourth pipe-separated part of column 1
     * when that part exists. Because entry 5 is optional, readers check size() > 5.
     */
    private ArrayList<String> poiInfo = null;
    private String fromDist;
    /**
     * Holds the promotional text when xinger applies. Otherwise it is overwritten with the
     * overview rows of the info reply.
     */
    private String overview = "";
    /**
     * Short title shown in the floating toolbar while the inner toolbar is scrolled away. The
     * station screen adds the language's station suffix to it.
     */
    private String naviTitle;
    /**
     * Shared POI rows from the application. The columns read here are 0 id, 1 pipe-separated
     * titles, 2 description, 3 category code, 4 branch type, and 5 location index or empty.
     */
    private DataTable pois = null;
    /**
     * Shared location records, 16 bytes per index, read little-endian. Offset 0 is a float stored
     * as latitude and offset 4 a float stored as longitude. The remaining bytes are read
     * differently by onCreate and loadSearch.
     */
    private byte[] poiLocs = null;
    /**
     * Nearby-station rows built by loadSearch. Each row holds the index into pois, the distance,
     * and the squared coordinate difference used for sorting.
     */
    private DataTable search = null;
    /**
     * Rows of [category code, "2", localized label]. Built only on the station screen; it stays
     * null on the POI screen.
     */
    private ArrayList<ArrayList<String>> contentType = null;
    /**
     * Favorites of the current city. loadFavoriteFromDb clears and refills this same object, so
     * the reference handed out by getFavorite stays current.
     */
    private DataTable favorite = null;
    /**
     * Non-empty only when the row has a location index, the byte at offset 10 of its record reads
     * 20, and the current timestamp is before the cutoff in onCreate.
     */
    private String xinger = "";
    /**
     * Set to 1 when the intent carries recommendDetail 1; 0 when the extra is absent or
     * unparsable. A value of 1 switches the action codes logged for path, location and favorite to
     * 1070, 1060 and 1080.
     */
    private int recommendDetail = 0;
    /**
     * Resources for the user's chosen locale. onCreate sets this before anything reads strings,
     * drawables or display metrics from it.
     */
    private Resources res = null;
    /**
     * Built with this activity as it is constructed. getDistanceBetweenTwoPoints asks it for a fix
     * and uses the map centre when it returns null.
     */
    private GPSTracker gps = new GPSTracker(this);


    @Override
    public void onResume() {
        // Null on the station layout, which has no rating views. On the POI layout the third
        // rating source row shows only for user language code "2" and is hidden otherwise.
        if (llDianpingRatingParent != null) {
            if (application.getUserLang().equals("2")) {
                llDianpingRatingParent.setVisibility(View.VISIBLE);

            } else {
                llDianpingRatingParent.setVisibility(View.GONE);
            }
        }

        // Set back to true each time the screen returns. The navigation handlers set it to false
        // just before they leave the screen.
        this.setLogState(true);

        // Stored so a later onCreate whose intent has no poiLocIndex extra can reuse the last
        // location index.
        application.setLatestPoiIndex(poiIndex);
        application.setLatestPoiLocIndex(poiLocIndex);

        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the first res.getString below; both layout branches depend on it.
        res = Utils.getCurrentLocaleResources(MapPoiActivity.this);

        ratingOnTouchListener = new RatingOnTouch();
        // On API 19 and above, both system bars become translucent so the layout can draw beneath
        // them. SystemBarTintManager then colours the status bar area.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window window = getWindow();
            window.setTitleColor(Color.BLUE);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        pois = application.getPois();
        poiLocs = application.getPoiLocs();

        // Without the shared tables nothing below can work. The screen closes, and the return
        // keeps onCreate from setting any layout.
        if ((null == pois) || (null == poiLocs)) {
            this.setLogState(false);
            finish();
            return;
        }

        // 컨텐츠 상세보기 화면
        try {
            // A missing extras bundle, a missing key or non-numeric text all end in the catch,
            // which closes the screen.
            poiIndex = Integer.parseInt(getIntent().getExtras().get("poiIndex").toString());
        } catch (Exception e) {
            this.setLogState(false);
            finish();
            return;
        }

        try {
            // Optional extra; a failure falls back to 0, the non-recommended action codes.
            recommendDetail = Integer.parseInt(getIntent().getExtras().get("recommendDetail").toString());
        } catch (Exception e) {
            recommendDetail = 0;
        }

        try {
            // Optional extra; a failure leaves -1 so the next check can substitute the
            // application's last stored value.
            poiLocIndex = Integer.parseInt(getIntent().getExtras().get("poiLocIndex").toString());
        } catch (Exception ignored) {
        }

        if (poiLocIndex == -1) {
            // Can still be -1 when nothing was stored. loadPoiInfo then resolves it from column 5
            // of the row.
            poiLocIndex = application.getLatestPoiLocIndex();
        }

        // 임시 홍보 기간
        long currentTime = Utils.timestamp();
        // Fixed cutoff compared with Utils.timestamp(). Once the current value reaches it, the
        // promotional block below is skipped.
        long targetTime = 1444834800L;


        // Requires a non-empty location index in column 5 and a time before the cutoff.
        if ((pois.get(poiIndex).get(5).trim().length() > 0) && (currentTime < targetTime)) {
            int locIndex = Integer.parseInt(pois.get(poiIndex).get(5));
            // Opens a 12-byte window at locIndex*16 and reads in order. For example, locIndex 3
            // gives a float at byte 48, a float at 52, a short at 56 and a byte at 58. Reading
            // past the window's limit would throw.
            ByteBuffer bufferLocation = ByteBuffer.wrap(poiLocs, locIndex * 16, 12);
            String lat = String.valueOf(bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat());
            String lon = String.valueOf(bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat());
            int zoomMin = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getShort();
            int zoomMax = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).get();

            // Only the byte read last, at offset 10 of the record, decides whether the promotional
            // text replaces the overview.
            if (zoomMax == 20) {
                xinger = "分享韩国行美照,丰盛大奖等你来拿！\n" +
                        "· 活动时间：2015.09.25(周五) ~ 10.14(周三)\n" +
                        "· 活动奖品：\n" +
                        "  - 4天3夜免费韩国游\n    (含机票,住宿,餐饮,交通,导游)\n" +
                        "  - 红参精 EVERYTIME ROYAL\n" +
                        "  - 思亲肤SKINFOOD化妆品\n" +
                        "· 参与方式：\n" +
                        "  1) 去“星儿”推荐的景点拍照片\n" +
                        "  2) 分享到个人新浪微博或Instagram上,\n" +
                        "      插入话题 #星儿带我游韩国# 即可\n" +
                        "※ 详情请参考 http://promo.example/campaign\n" +
                        "   “示例旅游”官方微博";
                overview = xinger;
            }
        }


        // Must run before anything reads poiInfo. It also resolves poiLocIndex from column 5 when
        // it is still -1.
        loadPoiInfo(); // 컨텐츠의 기본 정보를 준비한다.
        poiBranchType = pois.get(poiIndex).get(4);

        // Category "9" builds the station layout with a list of nearby stations. Any other code
        // builds the POI layout, which is filled from the web service.
        if (poiInfo.get(0).equals("9")) { // 지하철 역 정보
            isStation = true;
            setContentView(R.layout.map_poi_station_activity);

            // Registered so the location handlers, onDestroy and other screens can find this
            // station screen and finish it.
            application.setMetroMapPoiActivity(this); // 돌아오기 버튼 처리에서 사용
            // Must be called before the adapter is created, because contentType is null until
            // then.
            loadContentType();

            tvTitleNavi = (TextView) findViewById(R.id.tvTitleNavi);
            llTopToolbar = (LinearLayout) findViewById(R.id.llTopToolbar); // 상단 타이틀 바
            lvNear = (ListView) findViewById(R.id.lvNear); // 역 정보 리스트 뷰

            ivToolbarFavorite = (ImageView) findViewById(R.id.ivToolbarFavorite);


            // Inflated without a parent and added to lvNear as a header below. Its child views are
            // therefore looked up through llNearHeader, not through findViewById.
            llNearHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.map_poi_near_header, null, false);
            llInnerToolbar = (LinearLayout) llNearHeader.findViewById(R.id.llInnerToolbar);

            tvFindWay = (TextView) llNearHeader.findViewById(R.id.tvFindWay);
            // The header's path label uses the same string as the POI screen's path labels.
            tvFindWay.setText(res.getString(R.string.m0103));

            // On each scroll the floating toolbar hides once the inner toolbar is at least 95%
            // visible, and shows again below 95%. A -1 from getVisiblePercent counts as below 95.
            // Checking the current visibility first keeps the same change from being posted again
            // on every scroll event.
            lvNear.setOnScrollListener(new AbsListView.OnScrollListener() {        //listview 속성에 listener 설정
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // 화면에서 리스트 뷰가 안보이면 llTopBar를 보여준다.
                    if ((llTopToolbar.getVisibility() == View.VISIBLE) && (getVisiblePercent(llInnerToolbar) >= 95)) // 보임 -> 안보임
                        goneTopToolbar();
                    else if ((llTopToolbar.getVisibility() == View.GONE) && (getVisiblePercent(llInnerToolbar) < 95)) // 안보임 -> 보임
                        visibleTopToolbar();
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // Footer inflated without a parent, like the header, and attached to lvNear further
            // down.
            llNearFooter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null, false);
            ivFavorite = (ImageView) llNearHeader.findViewById(R.id.ivFavorite);
            tvTitle = (TextView) llNearHeader.findViewById(R.id.tvTitle);
            tvSubTitle = (TextView) llNearHeader.findViewById(R.id.tvSubTitle);
            tvDepartFrom = (TextView) llNearHeader.findViewById(R.id.tvDepartFrom);
            tvArriveAt = (TextView) llNearHeader.findViewById(R.id.tvArriveAt);
            tvMarking = (TextView) llNearHeader.findViewById(R.id.tvMarking);
            tvFromSubwayMap = (TextView) llNearHeader.findViewById(R.id.tvFromSubwayMap);
            tvFavorite = (TextView) llNearHeader.findViewById(R.id.tvFavorite);
            tvAround = (TextView) llNearHeader.findViewById(R.id.tvAround);
            // Takes the second pipe-separated part of column 1; "a|b|c" gives "b". The -1 limit
            // keeps trailing empty parts. Column 1 must contain at least one pipe, or index 1 does
            // not exist.
            String tmpData = pois.get(poiIndex).get(1).split("\\|", -1)[1];
            // The station suffix from getStation follows the short title.
            naviTitle = Utils.subStringTitle(tmpData) + getStation();

            // A distance needs a location index in column 5. Without one, the navigation title is
            // the name plus the station suffix.
            if (!pois.get(poiIndex).get(5).isEmpty()) {
                // 현재 위치와 마크된 목적지와 거리
                if (getDistanceBetweenTwoPoints() >= 100) {
                    // A distance of 100 or more, in Utils.distFrom units, shows a fixed string.
                    // Smaller values, say 42.5, are formatted into m0236.
                    tvTitleNavi.setText(res.getString(R.string.m0239));
                } else {
                    tvTitleNavi.setText(String.format(getString(R.string.m0236), getDistanceBetweenTwoPoints()));
                }

            } else {
                tvTitleNavi.setText(poiInfo.get(3) + getStation());
            }

            // The full title, with the station suffix added.
            tvTitle.setText(poiInfo.get(3) + getStation());
            tvMarking.setText(res.getString(R.string.m0040));
            tvFavorite.setText(res.getString(R.string.m0042));
            tvAround.setText(res.getString(R.string.m0043));
            tvFromSubwayMap.setText(res.getString(R.string.m0240));

            tvOverView = (TextView) llNearHeader.findViewById(R.id.tvOverView); // overview

            // The overview is made visible only when column 2 has text, and Html.fromHtml removes
            // markup first. This branch does not set it GONE otherwise, which the POI branch does.
            if (poiInfo.get(4).length() > 0) { // overview
                tvOverView.setVisibility(View.VISIBLE);
                tvOverView.setText(Html.fromHtml(poiInfo.get(4)).toString());
            }
            // The subtitle comes from the optional sixth entry of poiInfo and is hidden when that
            // entry is absent or empty.
            if ((poiInfo.size() > 5) && (poiInfo.get(5).length() > 0)) {
                tvSubTitle.setVisibility(View.VISIBLE); // 지하철 역정보 부제목
                tvSubTitle.setText(poiInfo.get(5));
            } else {
                tvSubTitle.setVisibility(View.GONE);
            }

            llMarkLocation = (LinearLayout) llNearHeader.findViewById(R.id.llMarkLocation); // 위치보기
            llPath = (LinearLayout) llNearHeader.findViewById(R.id.llPath); // 길찾기
            llFavorite = (LinearLayout) llNearHeader.findViewById(R.id.llFavoriteTap); // 즐겨찾기

            llDeparture = (LinearLayout) llNearHeader.findViewById(R.id.llDeparture);
            llArrival = (LinearLayout) llNearHeader.findViewById(R.id.llArrival);
            tvDepartFrom.setText(res.getString(R.string.m0021));
            tvArriveAt.setText(res.getString(R.string.m0022));


            // 상단 위치보기 버튼
            findViewById(R.id.llToolbarMarkLocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaves for the map view, forgets the stored station return point, then
                    // finishes the registered station screen, which is normally this same
                    // instance, and clears the registration.
                    viewMetroLocation();
                    application.removePreStationPoi();
                    if (application.getMetroMapPoiActivity() != null) {
                        application.getMetroMapPoiActivity().finish();
                        application.setMetroMapPoiActivity(null);
                    }
                }
            });

            // 위치보기 버튼
            llMarkLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Same sequence as the toolbar location button above.
                    viewMetroLocation();

                    application.removePreStationPoi();
                    if (application.getMetroMapPoiActivity() != null) {
                        application.getMetroMapPoiActivity().finish();
                        application.setMetroMapPoiActivity(null);
                    }
                }
            });

            // 상단 즐겨찾기 버튼
            findViewById(R.id.llToolbarFavorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the favorite: it adds one when none is stored at these coordinates
                    // and removes it otherwise. false lets addFavorite set the icons after an add.
                    addFavorite(poiIndex, false);
                }
            });
            // 즐겨찾기 버튼
            llFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addFavorite(poiIndex, false);
                }
            });

            // 상단 길찾기 버튼
            findViewById(R.id.llToolbarPath).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // metroPath opens a path only when the map activity exists, but the stored
                    // station return point is removed in either case.
                    metroPath();
                    application.removePreStationPoi();
                }
            });

            // 길찾기 버튼
            llPath.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    metroPath();
                    application.removePreStationPoi();
                }
            });

            // 출발
            llDeparture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The screen finishes first. The rest of the handler still runs on this
                    // instance and reaches other activities through the application.
                    finish();
                    // The departure name is the full title without the station suffix.
                    application.setDepartFrom(poiInfo.get(3));

                    MainActivity mainActivity = application.getMainActivity();
                    if (mainActivity != null) {
                        setLogState(false);
                        // The main activity, when present, switches to menu 1 before the metro
                        // activity is told about the new departure.
                        application.getMainActivity().menuSelect(1);
                    }

                    MetroActivity metroActivity = application.getMetroActivity();
                    if (metroActivity != null) {
                        application.getMetroActivity().departFrom();
                    }


                    // Set before both flags are read, so the read below sees the departure side as
                    // chosen.
                    application.setRouteSearchDepartureState(true);

                    boolean isRouteStartSearch = application.getRouteSearchDepartureState();
                    boolean isRouteEndSearch = application.getRouteSearchArriveState();

                    String from = ",0";
                    // Logs "241" with "id,0" for a departure. The third argument is false only
                    // when both ends are now chosen; in that case both flags reset so the next
                    // pair starts fresh. Example: arrival chosen earlier, then departure: both
                    // flags true, the log goes out with false, and both are cleared.
                    application.action("241", pois.get(poiIndex).get(0) + from, isRouteStartSearch && isRouteEndSearch ? false : true);

                    if (isRouteStartSearch && isRouteEndSearch) {
                        application.setRouteSearchDepartureState(false);
                        application.setRouteSearchArriveState(false);
                    }
                }
            });

            // 도착
            llArrival.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    // The arrival name is the full title without the station suffix.
                    application.setArriveAt(poiInfo.get(3));


                    MainActivity mainActivity = application.getMainActivity();
                    if (mainActivity != null) {
                        setLogState(false);
                        application.getMainActivity().menuSelect(1);
                    }

                    MetroActivity metroActivity = application.getMetroActivity();
                    if (metroActivity != null) {
                        application.getMetroActivity().arriveAt();
                    }


                    application.setRouteSearchArriveState(true);

                    boolean isRouteStartSearch = application.getRouteSearchDepartureState();
                    boolean isRouteEndSearch = application.getRouteSearchArriveState();

                    String to = ",1";
                    // Same rule as the departure handler, with "id,1". Example: departure chosen
                    // earlier, then arrival: the log goes out with false and both flags reset.
                    application.action("241", pois.get(poiIndex).get(0) + to, isRouteStartSearch && isRouteEndSearch ? false : true);
                    if (isRouteStartSearch && isRouteEndSearch) {
                        application.setRouteSearchDepartureState(false);
                        application.setRouteSearchArriveState(false);
                    }
                }
            });

            ivNoImage = (ImageView) llNearHeader.findViewById(R.id.ivNoImage);
            ivNoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On the station screen a tap on the no-image placeholder logs "152" with the
                    // POI id; the POI screen logs "154".
                    application.action("152", String.valueOf(pois.get(poiIndex).get(0)), true);
                }
            });

            // 리스트 헤더 및 푸터뷰 설정
            lvNear.addHeaderView(llNearHeader);
            // The header and footer are added before setAdapter, matching the ListView order the
            // code keeps here.
            lvNear.addFooterView(llNearFooter);

            // Created before loadSearch, which calls getData on it after filling search.
            metroNearAdapter = new MetroNearAdapter(this); // 리스트뷰 설정
            lvNear.setAdapter(metroNearAdapter);

            // Created empty here so loadSearch can clear and fill it; getSearch returns this
            // object.
            search = new DataTable();
            // 주위지하철 처리하기
            loadSearch();
            // Stores index, recommendDetail and location index as the station return point. The
            // location, path and cancel handlers remove it again.
            application.setPreStationPoi(poiIndex, recommendDetail, poiLocIndex);

        } else { // POI 정보
            setContentView(R.layout.map_poi_activity); // 레이아웃 설정
            // Registered so viewPoiLocation and onDestroy can finish it through the application.
            application.setMapPoiActivity(this);

            llOnlineContents = (LinearLayout) findViewById(R.id.llOnlineContents);
            llOfflineContents = (LinearLayout) findViewById(R.id.llOfflineContents);

            // When there is no connection at start, the online container is hidden. Failed or
            // malformed web replies call setViewsOffline later too.
            if (!Utils.internetIsConnected(MapPoiActivity.this)) {
                setViewsOffline();
            }

            llInnerToolbar = (LinearLayout) findViewById(R.id.llInnerToolbar);
            llTopToolbar = (LinearLayout) findViewById(R.id.llTopToolbar);
            llTopToolbarParent = (LinearLayout) findViewById(R.id.llTopToolbarParent);

            ivToolbarFavorite = (ImageView) findViewById(R.id.ivToolbarFavorite);
            tvTitleNavi = (TextView) findViewById(R.id.tvTitleNavi);
            tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvSubTitle = (TextView) findViewById(R.id.tvSubTitle);

            tvTitleOrg = (TextView) findViewById(R.id.tvTitleOrg);
            ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
            nsvDetailContent = (NestedScrollView) findViewById(R.id.nsvDetailContent);


            tvPoiAverageRating = (TextView) findViewById(R.id.tvPoiAverageRating);
            tvTravellerRatingTitle = (TextView) findViewById(R.id.tvTravellerRatingTitle);
            tvTripadvisorRating = (TextView) findViewById(R.id.tvTripadvisorRating);
            tvGoogleRating = (TextView) findViewById(R.id.tvGoogleRating);
            tvDianpingRating = (TextView) findViewById(R.id.tvDianpingRating);
            tvTripadvisorTitle = (TextView) findViewById(R.id.tvTripadvisorTitle);
            tvGoogleTitle = (TextView) findViewById(R.id.tvGoogleTitle);
            tvDianpingTitle = (TextView) findViewById(R.id.tvDianpingTitle);


            ivTripadvisorRatingGraph = (ImageView) findViewById(R.id.ivTripadvisorRatingGraph);
            ivGoogleRatingGraph = (ImageView) findViewById(R.id.ivGoogleRatingGraph);
            ivDianpingRatingGraph = (ImageView) findViewById(R.id.ivDianpingRatingGraph);

            ivShowMoreIcon = (ImageView) findViewById(R.id.ivShowMoreIcon);
            ivInstagramIcon = (ImageView) findViewById(R.id.ivInstagramIcon);

            llStarOn1 = (LinearLayout) findViewById(R.id.llStarOn1);
            llStarOn2 = (LinearLayout) findViewById(R.id.llStarOn2);
            llStarOn3 = (LinearLayout) findViewById(R.id.llStarOn3);
            llStarOn4 = (LinearLayout) findViewById(R.id.llStarOn4);
            llStarOn5 = (LinearLayout) findViewById(R.id.llStarOn5);

            llPoiRatingParent = (LinearLayout) findViewById(R.id.llPoiRatingParent);
            llPoiUserRatingParent = (LinearLayout) findViewById(R.id.llPoiUserRatingParent);
            llHashtagParent = (LinearLayout) findViewById(R.id.llHashtagParent);

            tvRatingPoiTitle = (TextView) findViewById(R.id.tvRatingPoiTitle);
            tvHashtagTitle = (TextView) findViewById(R.id.tvHashtagTitle);
            ivPoiUserRating1 = (ImageView) findViewById(R.id.ivPoiUserRating1);
            ivPoiUserRating2 = (ImageView) findViewById(R.id.ivPoiUserRating2);
            ivPoiUserRating3 = (ImageView) findViewById(R.id.ivPoiUserRating3);
            ivPoiUserRating4 = (ImageView) findViewById(R.id.ivPoiUserRating4);
            ivPoiUserRating5 = (ImageView) findViewById(R.id.ivPoiUserRating5);
            tvMyPoiRatingScore = (TextView) findViewById(R.id.tvMyPoiRatingScore);
            tvMyPoiRatingScoreNumber = (TextView) findViewById(R.id.tvMyPoiRatingScoreNumber);
            tvToolbarFindWay = (TextView) findViewById(R.id.tvToolbarFindWay);
            tvPoiAverageRating = (TextView) findViewById(R.id.tvPoiAverageRating);

            flPoiUserRatingParent1 = (FrameLayout) findViewById(R.id.flPoiUserRatingParent1);
            flPoiUserRatingParent2 = (FrameLayout) findViewById(R.id.flPoiUserRatingParent2);
            flPoiUserRatingParent3 = (FrameLayout) findViewById(R.id.flPoiUserRatingParent3);
            flPoiUserRatingParent4 = (FrameLayout) findViewById(R.id.flPoiUserRatingParent4);
            flPoiUserRatingParent5 = (FrameLayout) findViewById(R.id.flPoiUserRatingParent5);

            rvHashtagContent = (RecyclerView) findViewById(R.id.rvHashtagContent);

            llTripadvisorDivider = (LinearLayout) findViewById(R.id.llTripadvisorDivider);
            llGoogleDivider = (LinearLayout) findViewById(R.id.llGoogleDivider);
            llDianpingDivider = (LinearLayout) findViewById(R.id.llDianpingDivider);


            vTripadvisorGraphBg = findViewById(R.id.vTripadvisorGraphBg);
            vGoogleGraphBg = findViewById(R.id.vGoogleGraphBg);
            vDianpingGraphBg = findViewById(R.id.vDianpingGraphBg);

            llTripadvisorRatingParent = (LinearLayout) findViewById(R.id.llTripadvisorRatingParent);
            llGoogleRatingParent = (LinearLayout) findViewById(R.id.llGoogleRatingParent);
            llDianpingRatingParent = (LinearLayout) findViewById(R.id.llDianpingRatingParent);

            llHashtagShowMore = (LinearLayout) findViewById(R.id.llHashtagShowMore);
            tvMore = (TextView) findViewById(R.id.tvMore);


            llUserRatingStarParent = (LinearLayout) findViewById(R.id.llUserRatingStarParent);

            llInnerRating = (LinearLayout) findViewById(R.id.llInnerRating);
            tvFavorite = (TextView) findViewById(R.id.tvFavorite);
            tvToolbarFavorite = (TextView) findViewById(R.id.tvToolbarFavorite);

            // Labels come from the locale-specific res. Text that is not set here keeps whatever
            // the layout provides.
            tvToolbarFindWay.setText(res.getString(R.string.m0103));
            tvTravellerRatingTitle.setText(res.getString(R.string.m0244));
            tvRatingPoiTitle.setText(res.getString(R.string.m0245));
            tvMyPoiRatingScore.setText(res.getString(R.string.m0246));
            tvTripadvisorTitle.setText(res.getString(R.string.m0247));
            tvGoogleTitle.setText(res.getString(R.string.m0248));
            tvDianpingTitle.setText(res.getString(R.string.m0249));

            // A tap on the inner rating block logs "1341" with ",0". The three source rows log
            // ",1" to ",3" in onLoadPoiRatingInfoFromWeb.
            llInnerRating.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    application.action("1341", getPoiId() + ",0", true);
                }
            });

            // Same 95% hide and show rule as the station list, driven here by scroll changes of
            // the NestedScrollView.
            nsvDetailContent.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {

                    // 화면에서 리스트 뷰가 안보이면 llTopBarParent를 보여준다.
                    if ((llTopToolbar.getVisibility() == View.VISIBLE) && (getVisiblePercent(llInnerToolbar) >= 95)) // 보임 -> 안보임
                        goneTopToolbar();
                    else if ((llTopToolbar.getVisibility() == View.GONE) && (getVisiblePercent(llInnerToolbar) < 95)) // 안보임 -> 보임
                        visibleTopToolbar();
                }
            });


            // One shared touch listener handles drags and releases across the five star cells.
            flPoiUserRatingParent1.setOnTouchListener(ratingOnTouchListener);
            flPoiUserRatingParent2.setOnTouchListener(ratingOnTouchListener);
            flPoiUserRatingParent3.setOnTouchListener(ratingOnTouchListener);
            flPoiUserRatingParent4.setOnTouchListener(ratingOnTouchListener);
            flPoiUserRatingParent5.setOnTouchListener(ratingOnTouchListener);


            String tmpData = pois.get(poiIndex).get(1).split("\\|", -1)[1];
            // No station suffix on the POI screen.
            naviTitle = Utils.subStringTitle(tmpData);

            // Same distance rule as the station screen: 100 or more shows the fixed string, less
            // shows the formatted number.
            if (!pois.get(poiIndex).get(5).isEmpty()) {
                if (getDistanceBetweenTwoPoints() >= 100) {
                    tvTitleNavi.setText(res.getString(R.string.m0239));
                } else {
                    tvTitleNavi.setText(String.format(getString(R.string.m0236), getDistanceBetweenTwoPoints()));
                }
            } else {
                tvTitleNavi.setText(poiInfo.get(3));
            }


            // The full title from loadPoiInfo.
            tvTitle.setText(poiInfo.get(3));
            if ((poiInfo.size() > 5) && (poiInfo.get(5).length() > 0)) {
                tvSubTitle.setVisibility(View.VISIBLE); // POI 정보 보기 부제목
                tvSubTitle.setText(poiInfo.get(5));
            } else {
                tvSubTitle.setVisibility(View.GONE);
            }

            // Created empty before the info request is sent, so onLoadPoiInfoFromWeb can add to
            // it.
            images = new ArrayList<>();

            tvCountAllPage = (TextView) findViewById(R.id.tvCountAllPage);
            tvCurrentPage = (TextView) findViewById(R.id.tvCurrentPage);
            tvOverView = (TextView) findViewById(R.id.tvOverView);
            tvFindWay = (TextView) findViewById(R.id.tvFindWay);
            tvMarking = (TextView) findViewById(R.id.tvMarking);
            tvFavorite = (TextView) findViewById(R.id.tvFavorite);

            tvToolbarMarking = (TextView) findViewById(R.id.tvToolbarMarking);
            tvToolbarFavorite = (TextView) findViewById(R.id.tvToolbarFavorite);

            llScrollParent = (LinearLayout) findViewById(R.id.llScrollParent);
            llImageView = (LinearLayout) findViewById(R.id.llImageView);
            vpImageView = (ViewPager) findViewById(R.id.vpImageView);
            llImageViewMark = (LinearLayout) findViewById(R.id.llImageViewMark);
            llInfoFrame = (LinearLayout) findViewById(R.id.llInfoFrame);

            tvToolbarMarking.setText(res.getText(R.string.m0040));
            tvToolbarFavorite.setText(res.getText(R.string.m0042));
            tvMarking.setText(res.getText(R.string.m0040));
            tvFavorite.setText(res.getText(R.string.m0042));
            tvFindWay.setText(res.getText(R.string.m0103));

            // The overview is hidden when column 2 is empty and shown with markup removed
            // otherwise.
            if (poiInfo.get(4).length() > 0) { // over view
                tvOverView.setVisibility(View.VISIBLE);
                tvOverView.setText(Html.fromHtml(poiInfo.get(4)).toString());
            } else {
                tvOverView.setVisibility(View.GONE);
            }

            // The promotional text, when set, replaces whatever the description put in the
            // overview.
            if (xinger.length() > 0) {
                tvOverView.setVisibility(View.VISIBLE);
                tvOverView.setText(xinger);
            }

            if (poiInfo.get(4).trim().length() > 0) {

            } else {
                if (xinger.length() > 0) {
                }
            }

            llMarkLocation = (LinearLayout) findViewById(R.id.llMarkLocation); // MarkLocation
            llPath = (LinearLayout) findViewById(R.id.llPath); // path
            llFavorite = (LinearLayout) findViewById(R.id.llFavoriteTap); // favorite
            vTopToolbarShadow = findViewById(R.id.vTopToolbarShadow);

            // Read again here because the rating checks below parse it with Integer.valueOf.
            poiBranchType = pois.get(poiIndex).get(4);

            // Branch rows, meaning type above 0, start with both rating sections hidden.
            if (Integer.valueOf(poiBranchType) > 0) {
                llPoiRatingParent.setVisibility(View.GONE);
                llPoiUserRatingParent.setVisibility(View.GONE);
            }


            // 상단 위치보기 버튼
            findViewById(R.id.llToolbarMarkLocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the POI on the map, forgets the stored map-POI return point, and
                    // finishes the registered station screen when there is one.
                    viewPoiLocation();
                    application.removePreMapPoi();
                    if (application.getMetroMapPoiActivity() != null) {
                        application.getMetroMapPoiActivity().finish();
                        application.setMetroMapPoiActivity(null);
                    }
                }
            });

            llMarkLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPoiLocation();
                    application.removePreMapPoi();
                    if (application.getMetroMapPoiActivity() != null) {
                        application.getMetroMapPoiActivity().finish();
                        application.setMetroMapPoiActivity(null);
                    }
                }
            });

            // 길찾기 버튼 1(상단)
            findViewById(R.id.llToolbarPath).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A path needs the map activity. Without it the tap does nothing, and the
                    // return point is not cleared either.
                    if (application.getMapActivity() != null) {
                        poiPath();
                        application.removePreMapPoi();
                    }
                }
            });

            // 길찾기 버튼 2(하단)
            llPath.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (application.getMapActivity() != null) {
                        poiPath();
                        application.removePreMapPoi();
                    }
                }
            });
            // 즐겨찾기 버튼 1(상단)
            findViewById(R.id.llToolbarFavorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle as the station screen's favorite buttons.
                    addFavorite(poiIndex, false);
                }
            });
            // 즐겨찾기 버튼 2(하단)
            llFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addFavorite(poiIndex, false);
                }
            });


            // Shows the first star, then posts the rating. getUserRating reads the count back from
            // which stars are visible, so the visibility must be set before the call.
            flPoiUserRatingParent1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.GONE);
                    ivPoiUserRating3.setVisibility(View.GONE);
                    ivPoiUserRating4.setVisibility(View.GONE);
                    ivPoiUserRating5.setVisibility(View.GONE);

                    writePoiUserRatingFromWeb();

                }
            });

            // Two stars visible, then the post.
            flPoiUserRatingParent2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.VISIBLE);
                    ivPoiUserRating3.setVisibility(View.GONE);
                    ivPoiUserRating4.setVisibility(View.GONE);
                    ivPoiUserRating5.setVisibility(View.GONE);

                    writePoiUserRatingFromWeb();
                }
            });

            flPoiUserRatingParent3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.VISIBLE);
                    ivPoiUserRating3.setVisibility(View.VISIBLE);
                    ivPoiUserRating4.setVisibility(View.GONE);
                    ivPoiUserRating5.setVisibility(View.GONE);

                    writePoiUserRatingFromWeb();
                }
            });

            flPoiUserRatingParent4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.VISIBLE);
                    ivPoiUserRating3.setVisibility(View.VISIBLE);
                    ivPoiUserRating4.setVisibility(View.VISIBLE);
                    ivPoiUserRating5.setVisibility(View.GONE);

                    writePoiUserRatingFromWeb();
                }
            });

            // All five stars visible, so getUserRating returns 5.
            flPoiUserRatingParent5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.VISIBLE);
                    ivPoiUserRating3.setVisibility(View.VISIBLE);
                    ivPoiUserRating4.setVisibility(View.VISIBLE);
                    ivPoiUserRating5.setVisibility(View.VISIBLE);

                    writePoiUserRatingFromWeb();
                }
            });

            ivNoImage = (ImageView) findViewById(R.id.ivNoImage);
            ivNoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The POI screen logs "154" for a tap on the no-image placeholder.
                    application.action("154", String.valueOf(pois.get(poiIndex).get(0)), true);
                }
            });

            // The info request and the rating request run independently. Their replies may arrive
            // in either order, and each fills its own sections.
            loadPoiInfoFromWeb(); // poi에대한 이미지/해시태그,추가정보 등을 불러옴(빽엔드)

            loadPoiRatingInfoFromWeb(); //구글,트라이드,전다드 유저,POi 평점 등을 불러옴 (빽엔드)

            // Stores index, recommendDetail and location index as the map-POI return point. The
            // location, path and cancel handlers remove it again.
            application.setPreMapPoi(poiIndex, recommendDetail, poiLocIndex);

        }

        // Both layouts are expected to provide this view. The local variable shadows the field of
        // the same name.
        ImageView ivCategory = (ImageView) findViewById(R.id.ivCategory);
        int cateIndex = -1;
        // Codes "0" to "8" pick search_category_on0 to on8. Other codes, such as "9" for stations,
        // leave cateIndex at -1 and the image unchanged.
        switch (poiInfo.get(0)) {
            case "8":
                cateIndex = 8;
                break;
            case "7":
                cateIndex = 7;
                break;
            case "6":
                cateIndex = 6;
                break;
            case "5":
                cateIndex = 5;
                break;
            case "4":
                cateIndex = 4;
                break;
            case "3":
                cateIndex = 3;
                break;
            case "2":
                cateIndex = 2;
                break;
            case "1":
                cateIndex = 1;
                break;
            case "0":
                cateIndex = 0;
                break;

        }

        switch (cateIndex) {
            case 0:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on0));
                break;
            case 1:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on1));
                break;
            case 2:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on2));
                break;
            case 3:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on3));
                break;
            case 4:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on4));
                break;
            case 5:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on5));
                break;
            case 6:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on6));
                break;
            case 7:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on7));
                break;
            case 8:
                ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on8));
                break;
            default:
                break;

        }

        llCancel = (LinearLayout) findViewById(R.id.llCancel); // 취소버튼 터치 이벤트 처리

        // Cancel finishes the screen, asks the map activity to return to the search list, and
        // removes both stored return points. It expects the map activity to exist.
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLogState(false);
                MapPoiActivity.this.finish();

                MapPoiActivity.this.application.getMapActivity().viewPoiFromSearchAdapter();

                application.removePreStationPoi();
                application.removePreMapPoi();


            }
        });
        // favorite must exist before loadFavoriteFromDb clears and refills it. That call comes
        // last because it also needs poiInfo and ivFavorite.
        favorite = new DataTable(); // 즐겨찾기

        loadFavoriteFromDb();

    }

    /**
     * Swaps the online container for the offline one. Both views exist only in the POI layout,
     * which is why only that branch and its web callbacks call this.
     */
    private void setViewsOffline(){
        llOnlineContents.setVisibility(View.GONE);
        llOfflineContents.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the map activity to draw a path to this POI using the short title, latitude from
     * poiInfo 2 and longitude from poiInfo 1. It then logs "1070" for recommended entries or "182"
     * otherwise. The callers check that the map activity exists first.
     */
    private void poiPath() {


        String title = pois.get(poiIndex).get(1).split("\\|", -1)[1];

        this.setLogState(false);

        application.getMapActivity().viewPath(Utils.subStringTitle(title), Float.parseFloat(poiInfo.get(2)), Float.parseFloat(poiInfo.get(1)), pois.get(poiIndex).get(0));

        if (recommendDetail == 1) {

            application.action("1070", pois.get(poiIndex).get(0), true);
        } else {
            application.action("182", pois.get(poiIndex).get(0), true);
        }


    }

    /**
     * Switches the main activity to menu 0, finishes this screen and the registered map-POI
     * screen, and logs "1060" or "112". It then has the map activity centre on poiIndex and change
     * to its mark-location view, and finishes the registered station screen as well.
     */
    private void viewPoiLocation() {
        MainActivity mainActivity = application.getMainActivity();
        if (mainActivity != null) {
            setLogState(false);
            application.getMainActivity().menuSelect(0);
        }
        finish();
        // The registered screen is normally this one. Clearing the registration leaves onDestroy
        // nothing to finish there.
        if (application.getMapPoiActivity() != null) {
            application.getMapPoiActivity().finish();
            application.setMapPoiActivity(null);
        }

        if (recommendDetail == 1) {

            application.action("1060", pois.get(poiIndex).get(0), true);
        } else {
            application.action("112", pois.get(poiIndex).get(0), true);
        }

        if (application.getMapActivity() != null) {
            application.getMapActivity().viewLocation(poiIndex, -1, 3);
            application.getMapActivity().changeViewToMarkLocation();

            if (application.getMetroMapPoiActivity() != null) {
                application.getMetroMapPoiActivity().finish();
                application.setMetroMapPoiActivity(null);
            }
        }
    }

    /**
     * Same as poiPath, but the path title carries the station suffix and the map-activity check is
     * made here. The action is logged even when the map activity is absent.
     */
    private void metroPath() {
        if (application.getMapActivity() != null) {


            this.setLogState(false);

            application.getMapActivity().viewPath(poiInfo.get(3) + getStation(), Float.parseFloat(poiInfo.get(2)), Float.parseFloat(poiInfo.get(1)), pois.get(poiIndex).get(0));
        }

        if (recommendDetail == 1) {

            application.action("1070", pois.get(poiIndex).get(0), true);
        } else {
            application.action("182", pois.get(poiIndex).get(0), true);
        }
    }

    /**
     * Same steps as viewPoiLocation, except that the map-POI and station registrations are left
     * alone; the station click handlers clear the station one themselves.
     */
    private void viewMetroLocation() {
        MainActivity mainActivity = application.getMainActivity();
        if (mainActivity != null) {
            setLogState(false);
            application.getMainActivity().menuSelect(0);
        }
        finish();

        if (recommendDetail == 1) {

            application.action("1060", pois.get(poiIndex).get(0), true);
        } else {
            application.action("112", pois.get(poiIndex).get(0), true);
        }


        if (application.getMapActivity() != null) {
            application.getMapActivity().viewLocation(poiIndex, -1, 3);
            application.getMapActivity().changeViewToMarkLocation();
        }
    }

    private void loadFavoriteFromDb() {
        // 초기화
        DataTable favorites = new DataTable();
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        Cursor cursor;
        DataRow row;
        databaseHelper = new DatabaseHelper(this, "tour.db");
        db = databaseHelper.getReadableDatabase();
        // Favorites of the current city ordered by title. Each row becomes seven strings in the
        // order of the select list: title, description, lon, lat, poi id, seq, select.
        cursor = db.rawQuery("select " +
                "favorite_title, " +
                "favorite_desc, " +
                "favorite_lon, " +
                "favorite_lat, " +
                "favorite_poi_id, " +
                "favorite_seq, " +
                "favorite_select " +
                "from tb_favorite " +
                "where city_id=" + application.getUserCity() + " " +
                "order by favorite_title", null);

        while (cursor.moveToNext()) {
            row = new DataRow();
            row.add(cursor.getString(0)); // favorite_title
            row.add(cursor.getString(1)); // favorite_desc
            // Coordinates are read as doubles and stored as text, so the match further down
            // compares text forms.
            row.add(String.valueOf(cursor.getDouble(2))); // favorite_lon
            row.add(String.valueOf(cursor.getDouble(3))); // favorite_lat
            row.add(cursor.getString(4)); // favorite_poi_id
            row.add(cursor.getString(5)); // favorite_seq
            row.add(cursor.getString(6)); // favorite_select
            favorites.add(row);
        }
        cursor.close();
        db.close();

        // Clearing and refilling keeps the same DataTable object that getFavorite hands out.
        this.favorite.clear();
        if (favorites.size() > 0) {
            this.favorite.addAll(favorites);
        }

        // On the station screen the adapter reloads its data; on the POI screen the adapter is
        // null.
        if (metroNearAdapter != null) {
            metroNearAdapter.getData();
        }
        // 초기값 설정 - 즐겨찾기 아이콘
        for (int i = 0; i < favorite.size(); i++) {
            row = this.favorite.get(i);
            // A favorite matches when its longitude text equals poiInfo 1 and its latitude text
            // equals poiInfo 2. A match turns both icons on. No match leaves the icons as they
            // were, since only removeFavorite sets them off.
            if (poiInfo.get(1).equals(row.get(2)) && poiInfo.get(2).equals(row.get(3))) {

                ivFavorite.setBackground(res.getDrawable(R.drawable.btn_recommend_on));

                if (ivToolbarFavorite != null) {
                    ivToolbarFavorite.setBackground(res.getDrawable(R.drawable.btn_recommend_on));
                }
            }
        }
    }

    /**
     * Deletes the favorites stored at the coordinates of record locIndex, reloads the table,
     * refreshes the map's favorite markers through regionUpdate(2, true), and sets both icons off.
     */
    private void removeFavorite(int index, int locIndex) {
        // Only the first 8 bytes of the record are needed: latitude, then longitude.
        ByteBuffer bufferLocation = ByteBuffer.wrap(poiLocs, locIndex * 16, 8);
        float lat = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float lon = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        // SQLite에서 즐겨찾기 삭제
        DatabaseHelper databaseHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Rows are matched on both stored coordinates at once.
        String tmpSql = "delete from tb_favorite where favorite_lat = " + lat
                + " and favorite_lon = " + lon;
        db.execSQL(tmpSql);
        db.close();

        // 즐겨찾기 정보 읽기
        loadFavoriteFromDb();
        // 즐겨찾기 마커 정보 갱신
        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }

        ivFavorite.setBackground(res.getDrawable(R.drawable.favorite_off));

        if (ivToolbarFavorite != null) {
            ivToolbarFavorite.setBackground(res.getDrawable(R.drawable.favorite_off));
        }
    }


    /**
     * Returns the live table, which loadFavoriteFromDb refills in place.
     */
    public DataTable getFavorite() {
        return favorite;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (popupDeleteConfirm != null) { // 플로팅 삭제창이 있다면 파괴한다.
            popupDeleteConfirm.dismiss();
            popupDeleteConfirm = null;
        }

        // Finishes whichever POI screen is registered, then clears that registration. The station
        // registration is cleared only when it points at this instance, so a newer station screen
        // keeps its own.
        if (application.getMapPoiActivity() != null) {
            application.getMapPoiActivity().finish();
            application.setMapPoiActivity(null);
        }

        application.setMapPoiActivity(null);
        if (application.getMetroMapPoiActivity() == this) {
            application.setMetroMapPoiActivity(null);
        }
        // Reset on every destroy, whichever layout this instance used.
        application.setLastFinishedActivityIsBusStation(false);
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before the default back handling finishes the activity.
        this.setLogState(false);
        super.onBackPressed();
        // Returns the map activity to the search list and removes both stored return points. It
        // needs the map activity to exist.
        application.getMapActivity().viewPoiFromSearchAdapter();

        this.application.removePreStationPoi();
        this.application.removePreMapPoi();

    }


    private void loadPoiInfo() { // POI 정보를 불러온다.
        // When no location index is known, it is resolved from column 5. With neither available, a
        // toast appears and the method returns before poiInfo is created, leaving it null.
        if (poiLocIndex == -1) {
            if (pois.get(poiIndex).get(5).isEmpty()) {
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                return;
            } else {
                poiLocIndex = Integer.parseInt(pois.get(poiIndex).get(
                        5));

                if (poiLocIndex == -1) {
                    Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        poiInfo = new ArrayList<>();

        String tmp = pois.get(poiIndex).get(1);

        // The -1 limit keeps trailing empty parts: "a|b||" gives four entries. infos[3] is then
        // "", which the size and length checks in onCreate treat as no subtitle.
        String[] infos = tmp.split("\\|", -1);

        String title = Utils.fullTitle(pois.get(poiIndex).get(1));
        String branchType = pois.get(poiIndex).get(4);

        // Entry 0 is the category code from column 3.
        poiInfo.add(pois.get(poiIndex).get(3));

        // Rows of type "0" take their location from column 5, or "0","0" when it is empty. Other
        // types use poiLocIndex, the record chosen by the intent or the last stored value.
        if (branchType.equals("0")) {
            if (pois.get(poiIndex).get(5).trim().length() > 0) {
                int locIndex = Integer.parseInt(pois.get(poiIndex).get(5));
                ByteBuffer bufferLocation =
                        ByteBuffer.wrap(application.getPoiLocs(), locIndex * 16, 8);
                String lat = String.valueOf(bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat());
                String lon =
                        String.valueOf(bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat());

                // Longitude is stored before latitude, at poiInfo 1 and 2, which is the reverse of
                // the order in which they were read.
                poiInfo.add(lon);
                poiInfo.add(lat);
            } else {
                poiInfo.add("0");
                poiInfo.add("0");
            }
        } else {
            ByteBuffer bufferLocation = ByteBuffer.wrap(application.getPoiLocs(), poiLocIndex * 16, 8);
            String lat = String.valueOf(bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat());
            String lon = String.valueOf(bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat());

            poiInfo.add(lon);
            poiInfo.add(lat);
        }

        poiInfo.add(title);
        // Entry 4 is the description from column 2, which the screens use as the overview.
        poiInfo.add(pois.get(poiIndex).get(2));

        // Entry 5 exists only when column 1 has at least four pipe-separated parts.
        if (infos.length > 3) {
            poiInfo.add(infos[3]);
        }
    }


    /**
     * Builds the nearby list for the station screen. It scans every row of pois, keeps rows of
     * category "1" or "6" whose location lies within distance 1 of this station, sorts them by
     * squared coordinate difference into search, and tells the adapter to reload. It needs
     * poiInfo, poiLocs and metroNearAdapter set first.
     */
    private void loadSearch() { // 지하철 주위 지하철 리스트
        DataTable siteTmpTable = new DataTable();
        DataRow row;
        if (pois != null && pois.size() > 0) {
            for (int i = 0; i < pois.size(); i++) {

                row = new DataRow();
                int locIndex;
                try {
                    // Rows whose column 5 is empty or not a number are skipped.
                    locIndex = Integer.parseInt(pois.get(i).get(5));
                } catch (Exception e) {
                    continue;
                }
                // Reads 13 of the record's 16 bytes: latitude at +0, longitude at +4, an int at +8
                // and the byte at +12.
                ByteBuffer bufferLocation = ByteBuffer.wrap(poiLocs, locIndex * 16, 16);
                float lat = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                float lon = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                int tmpLocation = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getInt();
                int tmpLocType = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).get();

                String[] tmpX = new String[]{"1", "6"};

                // A row counts only with category "1" or "6", positive latitude and longitude, and
                // a non-zero byte at +12.
                if ((pois.get(i).get(3).equals(tmpX[0]) || pois.get(i).get(3).equals(tmpX[1])) && (lon > 0) && (lat > 0) && tmpLocType != 0) {
                    // Distance from the candidate to this station's latitude (poiInfo 2) and
                    // longitude (poiInfo 1).
                    float fromDist = Utils.distFrom(lat, lon, Float.parseFloat(poiInfo.get(2)), Float.parseFloat(poiInfo.get(1)));

                    // Rows up to 1, inclusive, in Utils.distFrom units are kept.
                    if (!(fromDist > 1)) {
                        row.add(String.valueOf(i)); // 0: POI 인덱스
                        row.add(String.valueOf(fromDist)); // 1: 거리
                        float fromDist2 = 10000.0f;
                        if ((lon != 0) && (lat != 0)) {
                            // Sum of squared degree differences: 0.003 in longitude and 0.004 in
                            // latitude give 0.000009 + 0.000016 = 0.000025. It is used only to
                            // order the list.
                            fromDist2 = ((lon - Float.parseFloat(poiInfo.get(1))) * (lon - Float.parseFloat(poiInfo.get(1))) + (lat - Float.parseFloat(poiInfo.get(2))) * (lat - Float.parseFloat(poiInfo.get(2))));
                        }
                        row.add(String.valueOf(fromDist2)); // 2: 정렬용 거리 제곱
                        siteTmpTable.add(row);
                    }
                }
            }
        }
        // Sorted on column 2, the squared difference.
        Utils.sort(siteTmpTable, 2, 0);

        // Replaced in place so that callers of getSearch keep the same object.
        search.clear();
        search.addAll(siteTmpTable);
        metroNearAdapter.getData();
    } // end loadSearch

    /**
     * Toggles a favorite for pois row index. It resolves the row's coordinates, looks them up in
     * tb_favorite for the current city, and removes the stored entry when one exists. Otherwise it
     * inserts one, logs it and refreshes the map markers. pathMark true skips the icon update
     * after an add.
     */
    public void addFavorite(int index, boolean pathMark) {
        float lat = 0.0f;
        float lon = 0.0f;
        try {
            // Rows without column 5 use poiLocIndex. Any failure leaves lat and lon at 0, and the
            // lookup below then runs with those values.
            if (pois.get(index).get(5).isEmpty()) {
                int locIndex = poiLocIndex;
                ByteBuffer bufferLocation = ByteBuffer.wrap(poiLocs, locIndex * 16, 8);
                lat = bufferLocation.order(
                        ByteOrder.LITTLE_ENDIAN).getFloat();
                lon = bufferLocation.order(
                        ByteOrder.LITTLE_ENDIAN).getFloat();
            } else {
                int locIndex = Integer.parseInt(pois.get(index).get(5));
                ByteBuffer bufferLocation = ByteBuffer.wrap(poiLocs, locIndex * 16, 8);
                lat = bufferLocation.order(
                        ByteOrder.LITTLE_ENDIAN).getFloat();
                lon = bufferLocation.order(
                        ByteOrder.LITTLE_ENDIAN).getFloat();
            }
        } catch (Exception e) {

        }
        // SQLite에 즐겨찾기 중복 체크
        DatabaseHelper databaseHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Duplicate check on city and exact coordinates. A hit turns the call into a removal.
        String tmpSql = "select * from tb_favorite where city_id=" + application.getUserCity()
                + " and favorite_lat = " + lat + " and favorite_lon = " + lon;
        Cursor cursor = db.rawQuery(tmpSql, null);
        int recordCount = 0;
        while (cursor.moveToNext()) {
            recordCount++;
        }
        cursor.close();
        if (recordCount > 0) {


            // After removeFavorite, recordCount stays above 0, so the icons keep the off state it
            // set. The record is the one the lookup above read, so a nearby row removes its own
            // favorite.
            removeFavorite(Integer.parseInt(pois.get(index).get(0)),
                    pois.get(index).get(5).isEmpty() ? poiLocIndex : Integer.parseInt(pois.get(index).get(5)));
            // 즐겨찾기 추가
        } else {
            // Full title, with the station suffix added for category "9".
            String strTitle = Utils.fullTitle(pois.get(index).get(1));

            if (pois.get(index).get(3).equals("9")) {
                strTitle += getStation();
            }

            // Column 0 must parse as an integer, because the id is written unquoted into the
            // insert.
            int strId = Integer.parseInt(pois.get(index).get(0));
            String strDesc = pois.get(index).get(2);

            // SQLite에 즐겨찾기 추가
            tmpSql =
                    "insert into tb_favorite (favorite_title, favorite_desc, favorite_lon, favorite_lat, " +
                            "favorite_poi_id, favorite_sort, city_id) values (" +
                            Utils.q(strTitle) + ", " +
                            Utils.q(strDesc) + ", " +
                            lon + ", " +
                            lat + ", " +
                            strId + ", " + "'0', " +
                            application.getUserCity() + ") ";

            db.execSQL(tmpSql);

            String tmpLog = "";

            // Log payload; id 1234 gives "1234,,,0,0,".
            tmpLog = strId + "," + "" + "," + "" + ",0,0,";

            // A recommended entry also logs "1080", in addition to the category log below.
            if (recommendDetail == 1) {

                application.action("1080", tmpLog, true);
            }

            // "303" when the screen's own row, poiIndex, is a station and "302" otherwise; this
            // test uses poiIndex, not index.
            if (pois.get(poiIndex).get(3).equals("9")) {
                application.action("303", tmpLog, true);
            } else {
                application.action("302", tmpLog, true);
            }

            // 즐겨찾기 마커 정보 갱신
            if (application.getMapActivity() != null) {
                // Refreshes the map's favorite markers, the same regionUpdate(2, true) call that
                // removeFavorite makes.
                application.getMapActivity().regionUpdate(2, true);
            }
            // Zero marks the add path, so the icon block below turns both icons on.
            recordCount = 0;
        }

        if (!pathMark) {

            if (recordCount == 0) {
                ivFavorite.setBackground(res.getDrawable(R.drawable.btn_recommend_on));

                if (ivToolbarFavorite != null) {
                    ivToolbarFavorite.setBackground(res.getDrawable(R.drawable.btn_recommend_on));
                }
            }
        }

        // The same connection served the lookup and the insert, and is closed once here.
        db.close();
    }

    /**
     * Posts the current star count to the "user_rating" route with the device token and POI id.
     * The reply goes to onWritePoiUserRatingFromWeb.
     */
    private void writePoiUserRatingFromWeb() {
        // A Handler with no arguments attaches to the calling thread's looper. The callers are
        // click and touch handlers on the UI thread, so the reply is handled there.
        Handler responseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onWritePoiUserRatingFromWeb(msg);
            }
        };

        // The count is read from which stars are visible, so callers set the stars before calling
        // this.
        int poiUserRating = getUserRating();

        WebServiceParam param = new WebServiceParam();
        param.setUrl(Utils.urlWithRoute("user_rating"));
        param.add("user_token", application.getUUID());
        param.add("poi_id", pois.get(poiIndex).get(0));
        param.add("user_rating", String.valueOf(poiUserRating));

        this.callAsync(param, responseHandler);

    }

    /**
     * Checks from the fifth star down and returns the highest visible one, or 0 when none is
     * visible. Stars 1 to 3 visible gives 3.
     */
    private int getUserRating() {
        int poiUserRating = 0;
        if (ivPoiUserRating5.getVisibility() == View.VISIBLE) {
            poiUserRating = 5;
        } else if (ivPoiUserRating4.getVisibility() == View.VISIBLE) {
            poiUserRating = 4;
        } else if (ivPoiUserRating3.getVisibility() == View.VISIBLE) {
            poiUserRating = 3;
        } else if (ivPoiUserRating2.getVisibility() == View.VISIBLE) {
            poiUserRating = 2;
        } else if (ivPoiUserRating1.getVisibility() == View.VISIBLE) {
            poiUserRating = 1;
        }
        return poiUserRating;
    }

    /**
     * For what 1, table 0 row 0 column 0 holds the average and row 1 column 0 the user's rating.
     * Both sections are made visible, and the change methods hide them again for branch rows. A
     * cast or parse failure, or what 2, switches to the offline view.
     */
    private void onWritePoiUserRatingFromWeb(Message msg) {
        switch (msg.what) {
            case 1:
                try {
                    DataSet ratings = (DataSet) msg.obj;
                    llPoiRatingParent.setVisibility(View.VISIBLE);
                    llPoiUserRatingParent.setVisibility(View.VISIBLE);

                    double poiRating = Double.valueOf(ratings.get(0).get(0).get(0));
                    double poiUserRating = Double.valueOf(ratings.get(0).get(1).get(0));
                    changePoiAvgRating(poiRating);
                    changePoiUserRating(poiUserRating);

                } catch (Exception e) {
                    setViewsOffline();
                }
                break;
            case 2:
                setViewsOffline();
                break;
        }
    }

    /**
     * Requests the "poi_rating" route with the device token and POI id. The reply is handled by
     * onLoadPoiRatingInfoFromWeb.
     */
    private void loadPoiRatingInfoFromWeb() {
        Handler responseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLoadPoiRatingInfoFromWeb(msg);
            }
        };


        WebServiceParam param = new WebServiceParam();
        param.setUrl(Utils.urlWithRoute("poi_rating"));
        param.add("user_token", application.getUUID());
        param.add("poi_id", pois.get(poiIndex).get(0));

        this.callAsync(param, responseHandler);

    }

    private void onLoadPoiRatingInfoFromWeb(Message msg) {
        switch (msg.what) {
            case 1:
                try {
                    DataSet ratings = (DataSet) msg.obj;
                    // An empty DataSet leaves the sections as they were.
                    if (ratings.isEmpty()) {
                        return;
                    }
                    // Both sections are hidden when there are no source rows and both the average
                    // and the user rating read "0"; they are shown otherwise.
                    if (ratings.get(1).isEmpty() && (ratings.get(0).get(0).get(0).equals("0")) && ratings.get(0).get(1).get(0).equals("0")) {
                        llPoiRatingParent.setVisibility(View.GONE);
                        llPoiUserRatingParent.setVisibility(View.GONE);
                    } else {
                        llPoiRatingParent.setVisibility(View.VISIBLE);
                        llPoiUserRatingParent.setVisibility(View.VISIBLE);
                    }
                    // Branch rows hide both sections whatever the reply holds.
                    if (Integer.valueOf(poiBranchType) > 0) {
                        llPoiRatingParent.setVisibility(View.GONE);
                        llPoiUserRatingParent.setVisibility(View.GONE);
                    }

                    String tripadvisorRating = null;
                    String googleRating = null;
                    String dianpingRating = null;
                    // Table 0 holds the average in row 0 and the user's own rating in row 1, each
                    // in column 0.
                    double poiRating = Double.valueOf(ratings.get(0).get(0).get(0));
                    double poiUserRating = Double.valueOf(ratings.get(0).get(1).get(0));

                    changePoiAvgRating(poiRating);
                    changePoiUserRating(poiUserRating);

                    String tripadvisorUrl = null;
                    String googleUrl = null;
                    String dianpingUrl = null;

                    // Rows of table 1: column 0 is source type "1", "2" or "3", column 1 the
                    // rating text, column 3 the page address. A repeated type overwrites the
                    // earlier one.
                    for (DataRow row : ratings.get(1)) {

                        if (row.get(0).equals("1")) {  //tripadvisor

                            tripadvisorRating = row.get(1);
                            tripadvisorUrl = row.get(3);
                            // A one-character rating such as "4" becomes "4.0". This lets a zero
                            // given as "0" match the "0.0" checks below.
                            if (tripadvisorRating.length() == 1) {
                                tvTripadvisorRating.setText(tripadvisorRating + ".0");
                            } else {
                                tvTripadvisorRating.setText(tripadvisorRating);
                            }


                        } else if (row.get(0).equals("2")) {  //google

                            googleRating = row.get(1);
                            googleUrl = row.get(3);
                            if (googleRating.length() == 1) {
                                tvGoogleRating.setText(googleRating + ".0");
                            } else {
                                tvGoogleRating.setText(googleRating);
                            }


                        } else if (row.get(0).equals("3")) {  //dianping

                            dianpingRating = row.get(1);
                            dianpingUrl = row.get(3);
                            if (dianpingRating.length() == 1) {
                                tvDianpingRating.setText(dianpingRating + ".0");
                            } else {
                                tvDianpingRating.setText(dianpingRating);
                            }
                        }
                    }

                    // A rating shown as "0.0" greys the row and attaches no click listener, so the
                    // row does not open the web view.
                    if (tvTripadvisorRating.getText().toString().equals("0.0")) {
                        llTripadvisorDivider.setVisibility(View.GONE);
                        ivTripadvisorRatingGraph.setBackgroundResource(R.color.PopupMenuCancelText);
                        tvTripadvisorTitle.setTextColor(res.getColor(R.color.PopupMenuCancelText));
                        tvTripadvisorRating.setTextColor(res.getColor(R.color.PopupMenuCancelText));
                        vTripadvisorGraphBg.setBackground(res.getDrawable(R.drawable.v_tripadvisor_graph_bg_off));
                    } else {
                        ivTripadvisorRatingGraph.setVisibility(View.VISIBLE);
                        // The bar's width is known only after layout, so it is set in a one-shot
                        // global-layout listener that removes itself before measuring.
                        ivTripadvisorRatingGraph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            int width;
                            int height;

                            @Override
                            public void onGlobalLayout() {

                                // gets called after layout has been done but before display, so we can get the height then
                                ivTripadvisorRatingGraph.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                height = ivTripadvisorRatingGraph.getHeight();
                                width = ivTripadvisorRatingGraph.getWidth();
                                // One fifth of the width per rating point. A width of 250 px and a
                                // rating of "4.5" give 50 × 4.5 = 225 px.
                                double singleViewWidth = width / 5;

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (singleViewWidth * Double.valueOf(tvTripadvisorRating.getText().toString())), height);
                                ivTripadvisorRatingGraph.setLayoutParams(params);
                            }
                        });


                        // Copied into a final local so the click listener can capture it.
                        final String finalTripadvisorUrl = tripadvisorUrl;
                        llTripadvisorRatingParent.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                setLogState(false);
                                Intent intent = new Intent(MapPoiActivity.this, RatingWebViewActivity.class);
                                intent.putExtra("uri", finalTripadvisorUrl);
                                intent.putExtra("type", "1");
                                // Logs "1341" with ",1", then opens RatingWebViewActivity with the
                                // address and type "1".
                                application.action("1341", getPoiId() + ",1", true);
                                startActivity(intent);
                            }
                        });
                    }

                    // Same grey-out rule for source type "2".
                    if (tvGoogleRating.getText().toString().equals("0.0")) {
                        llGoogleDivider.setVisibility(View.GONE);
                        ivGoogleRatingGraph.setBackgroundResource(R.color.PopupMenuCancelText);
                        tvGoogleTitle.setTextColor(res.getColor(R.color.PopupMenuCancelText));
                        tvGoogleRating.setTextColor(res.getColor(R.color.PopupMenuCancelText));
                        vGoogleGraphBg.setBackground(res.getDrawable(R.drawable.v_google_graph_bg_off));
                    } else {

                        ivGoogleRatingGraph.setVisibility(View.VISIBLE);
                        ivGoogleRatingGraph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            int width;
                            int height;

                            @Override
                            public void onGlobalLayout() {

                                // gets called after layout has been done but before display, so we can get the height then
                                ivGoogleRatingGraph.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                height = ivGoogleRatingGraph.getHeight();
                                width = ivGoogleRatingGraph.getWidth();
                                // Same one-fifth-per-point sizing as the first source bar.
                                double singleViewWidth = width / 5;

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (singleViewWidth * Double.valueOf(tvGoogleRating.getText().toString())), height);
                                ivGoogleRatingGraph.setLayoutParams(params);
                            }
                        });


                        final String finalGoogleUrl = googleUrl;
                        llGoogleRatingParent.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                setLogState(false);
                                Intent intent = new Intent(MapPoiActivity.this, RatingWebViewActivity.class);
                                intent.putExtra("uri", finalGoogleUrl);
                                intent.putExtra("type", "2");
                                // Logs "1341" with ",2", and the web view gets type "2".
                                application.action("1341", getPoiId() + ",2", true);
                                startActivity(intent);
                            }
                        });
                    }
                    // Same grey-out rule for source type "3".
                    if (tvDianpingRating.getText().toString().equals("0.0")) {
                        llDianpingDivider.setVisibility(View.GONE);
                        ivDianpingRatingGraph.setBackgroundResource(R.color.PopupMenuCancelText);
                        tvDianpingTitle.setTextColor(res.getColor(R.color.PopupMenuCancelText));
                        tvDianpingRating.setTextColor(res.getColor(R.color.PopupMenuCancelText));
                        vDianpingGraphBg.setBackground(res.getDrawable(R.drawable.v_dianping_graph_bg_off));
                    } else {
                        ivDianpingRatingGraph.setVisibility(View.VISIBLE);
                        ivDianpingRatingGraph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            int width;
                            int height;

                            @Override
                            public void onGlobalLayout() {

                                // gets called after layout has been done but before display, so we can get the height then
                                ivDianpingRatingGraph.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                height = ivDianpingRatingGraph.getHeight();
                                width = ivDianpingRatingGraph.getWidth();
                                double singleViewWidth = width / 5;


                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (singleViewWidth * Double.valueOf(tvDianpingRating.getText().toString())), height);
                                ivDianpingRatingGraph.setLayoutParams(params);
                            }
                        });

                        final String finalDianpingUrl = dianpingUrl;
                        llDianpingRatingParent.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                setLogState(false);
                                Intent intent = new Intent(MapPoiActivity.this, RatingWebViewActivity.class);
                                intent.putExtra("uri", finalDianpingUrl);
                                intent.putExtra("type", "3");
                                // Logs "1341" with ",3", and the web view gets type "3".
                                application.action("1341", getPoiId() + ",3", true);
                                startActivity(intent);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception, such as a failed cast, a missing row or an unparsable number,
                    // switches to the offline view.
                    setViewsOffline();
                }
                break;
            case 2:
                // A what of 2 hides both rating sections before the offline swap.
                llPoiRatingParent.setVisibility(View.GONE);
                llPoiUserRatingParent.setVisibility(View.GONE);
                setViewsOffline();
                break;
        }
    }

    /**
     * Shows the rating rounded to a whole number and lights that many stars. Values outside 0 to 5
     * hide every star.
     */
    private void changePoiUserRating(double rating) {
        tvMyPoiRatingScoreNumber.setText(String.format(Locale.KOREA, "%.0f", rating));
        // %.0f rounds half up, so 3.5 gives "4" and 2.4 gives "2". Locale.KOREA keeps plain ASCII
        // digits, so the string cases below can match.
        String startCount = String.format(Locale.KOREA, "%.0f", rating);
        switch (startCount) {
            case "5":
                ivPoiUserRating1.setVisibility(View.VISIBLE);
                ivPoiUserRating2.setVisibility(View.VISIBLE);
                ivPoiUserRating3.setVisibility(View.VISIBLE);
                ivPoiUserRating4.setVisibility(View.VISIBLE);
                ivPoiUserRating5.setVisibility(View.VISIBLE);
                break;
            case "4":
                ivPoiUserRating1.setVisibility(View.VISIBLE);
                ivPoiUserRating2.setVisibility(View.VISIBLE);
                ivPoiUserRating3.setVisibility(View.VISIBLE);
                ivPoiUserRating4.setVisibility(View.VISIBLE);
                ivPoiUserRating5.setVisibility(View.GONE);
                break;
            case "3":
                ivPoiUserRating1.setVisibility(View.VISIBLE);
                ivPoiUserRating2.setVisibility(View.VISIBLE);
                ivPoiUserRating3.setVisibility(View.VISIBLE);
                ivPoiUserRating4.setVisibility(View.GONE);
                ivPoiUserRating5.setVisibility(View.GONE);
                break;
            case "2":
                ivPoiUserRating1.setVisibility(View.VISIBLE);
                ivPoiUserRating2.setVisibility(View.VISIBLE);
                ivPoiUserRating3.setVisibility(View.GONE);
                ivPoiUserRating4.setVisibility(View.GONE);
                ivPoiUserRating5.setVisibility(View.GONE);
                break;
            case "1":
                ivPoiUserRating1.setVisibility(View.VISIBLE);
                ivPoiUserRating2.setVisibility(View.GONE);
                ivPoiUserRating3.setVisibility(View.GONE);
                ivPoiUserRating4.setVisibility(View.GONE);
                ivPoiUserRating5.setVisibility(View.GONE);
                break;
            case "0":
                ivPoiUserRating1.setVisibility(View.GONE);
                ivPoiUserRating2.setVisibility(View.GONE);
                ivPoiUserRating3.setVisibility(View.GONE);
                ivPoiUserRating4.setVisibility(View.GONE);
                ivPoiUserRating5.setVisibility(View.GONE);
                break;
            default:
                ivPoiUserRating1.setVisibility(View.GONE);
                ivPoiUserRating2.setVisibility(View.GONE);
                ivPoiUserRating3.setVisibility(View.GONE);
                ivPoiUserRating4.setVisibility(View.GONE);
                ivPoiUserRating5.setVisibility(View.GONE);
                break;
        }
        // Repeated here because callers may have just made the sections visible.
        if (Integer.valueOf(poiBranchType) > 0) {
            llPoiRatingParent.setVisibility(View.GONE);
            llPoiUserRatingParent.setVisibility(View.GONE);
        }
    }

    /**
     * Truncates the average to one decimal and shows it, then lights up to five stars. A half step
     * shows the last lit star at 7 dp wide instead of 14 dp.
     */
    private void changePoiAvgRating(double rating) {

        // Floor to tenths: 4.47 becomes 44.7, then 44, then 4.4, which falls in the 4.0 band and
        // shows four full stars.
        rating =  Math.floor(rating*10)/(double)10;

        tvPoiAverageRating.setText(String.valueOf(rating));
        FrameLayout.LayoutParams halfLayoutParam = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, res.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, res.getDisplayMetrics()));

        FrameLayout.LayoutParams fullLayoutParam = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, res.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, res.getDisplayMetrics()));
        // Every star is reset to hidden and full width first, because an earlier call may have
        // left a half star.
        llStarOn1.setVisibility(View.GONE);
        llStarOn2.setVisibility(View.GONE);
        llStarOn3.setVisibility(View.GONE);
        llStarOn4.setVisibility(View.GONE);
        llStarOn5.setVisibility(View.GONE);

        llStarOn1.setLayoutParams(fullLayoutParam);
        llStarOn2.setLayoutParams(fullLayoutParam);
        llStarOn3.setLayoutParams(fullLayoutParam);
        llStarOn4.setLayoutParams(fullLayoutParam);
        llStarOn5.setLayoutParams(fullLayoutParam);


        if (rating >= 5.0) {
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn2.setVisibility(View.VISIBLE);
            llStarOn3.setVisibility(View.VISIBLE);
            llStarOn4.setVisibility(View.VISIBLE);
            llStarOn5.setVisibility(View.VISIBLE);

        } else if (rating >= 4.5) {
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn2.setVisibility(View.VISIBLE);
            llStarOn3.setVisibility(View.VISIBLE);
            llStarOn4.setVisibility(View.VISIBLE);
            llStarOn5.setVisibility(View.VISIBLE);
            // Values from 4.5 to 4.9 show five stars with the fifth at half width.
            llStarOn5.setLayoutParams(halfLayoutParam);
        } else if (rating >= 4.0) {
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn2.setVisibility(View.VISIBLE);
            llStarOn3.setVisibility(View.VISIBLE);
            llStarOn4.setVisibility(View.VISIBLE);
        } else if (rating >= 3.5) {
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn2.setVisibility(View.VISIBLE);
            llStarOn3.setVisibility(View.VISIBLE);
            llStarOn4.setVisibility(View.VISIBLE);
            llStarOn4.setLayoutParams(halfLayoutParam);
        } else if (rating >= 3.0) {
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn2.setVisibility(View.VISIBLE);
            llStarOn3.setVisibility(View.VISIBLE);
        } else if (rating >= 2.5) {
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn2.setVisibility(View.VISIBLE);
            llStarOn3.setVisibility(View.VISIBLE);
            llStarOn3.setLayoutParams(halfLayoutParam);
        } else if (rating >= 2.0) {
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn2.setVisibility(View.VISIBLE);
        } else if (rating >= 1.5) {
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn2.setVisibility(View.VISIBLE);
            llStarOn2.setLayoutParams(halfLayoutParam);
        } else if (rating >= 1.0) {
            llStarOn1.setVisibility(View.VISIBLE);
        } else if (rating >= 0.5) {
            // Values from 0.5 to 0.9 show one half star; values below 0.5 show none.
            llStarOn1.setVisibility(View.VISIBLE);
            llStarOn1.setLayoutParams(halfLayoutParam);
        }
        if (Integer.valueOf(poiBranchType) > 0) {
            llPoiRatingParent.setVisibility(View.GONE);
            llPoiUserRatingParent.setVisibility(View.GONE);
        }
    }

    /**
     * Adds "s"="1" to the request, then hands the parameters and handler to a new
     * WebServiceThread, with a new WebService for each call.
     */
    private void callAsync(WebServiceParam param, Handler responseHandler) {
        WebService webService = new WebService();
        WebServiceThread webServiceThread = new WebServiceThread();


        param.add("s", "1");

        webServiceThread.create(webService, param, responseHandler);
    }

    /**
     * Requests the "info" route for the POI id in the user's language code. The reply is handled
     * by onLoadPoiInfoFromWeb.
     */
    private void loadPoiInfoFromWeb() { // 웹에서 이미지 정보를 가져옴
        Handler responseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLoadPoiInfoFromWeb(msg);
            }
        };

        WebServiceParam param = new WebServiceParam();
        param.setUrl(Utils.urlWithRoute("info"));
        param.add("poi_id", pois.get(poiIndex).get(0));
        param.add("poi_lang_id", application.getUserLang());
        callAsync(param, responseHandler);

    }

    /**
     * Reads four tables: 0 overview rows (column 0 text, column 2 the link used by
     * canNotShowMore), 1 title and description pairs, 2 image addresses in column 0, and 3 hashtag
     * items.
     */
    private void onLoadPoiInfoFromWeb(Message msg) {

        switch (msg.what) {
            case 1:
                try {
                    llHashtagParent.setVisibility(View.VISIBLE);
                    final DataSet msgCast = (DataSet) msg.obj;

                    // Code 0 with at least one table counts as success. Otherwise a toast appears
                    // and the pager is hidden.
                    if ((msgCast.getCode() == 0) && (msgCast.size() > 0)) {


                        // No hashtag items hides the whole hashtag section.
                        if (msgCast.get(3).isEmpty()) {
                            llHashtagParent.setVisibility(View.GONE);
                        } else {
                            llHashtagParent.setVisibility(View.VISIBLE);

                            tvHashtagTitle.setText(naviTitle);
                            mapPoiInstagramAdapter = new MapPoiInstagramAdapter(msgCast.get(3), this);

                            rvHashtagContent.setAdapter(mapPoiInstagramAdapter);
                            llHashtagShowMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Until canShowMore returns false, this click does nothing
                                    // here. After that, canNotShowMore replaces this listener with
                                    // the link listener.
                                    if (!mapPoiInstagramAdapter.canShowMore()) {

                                        canNotShowMore(msgCast);
                                    }


                                }
                            });
                            // Nine or fewer items switch the button to the link immediately.
                            if (mapPoiInstagramAdapter.getItemSize() <= 9) {

                                canNotShowMore(msgCast);
                            }
                            tvMore.setText(res.getString(R.string.m0033));
                        }


                        // The one-time part: the overview, the info rows and the images are added
                        // once per activity instance.
                        if (!isPoiLoaded) { // 처음 한번만 로드한다.
                            isPoiLoaded = true;

                            tvOverView.setVisibility(View.VISIBLE);

                            // Each row overwrites the previous text, so the last non-empty row
                            // wins. The promotional text, when set, replaces it on every pass.
                            for (int i = 0; i < msgCast.get(0).size(); i++) {
                                overview = msgCast.get(0).get(i).get(0);
                                if (overview.length() > 0) {
                                    tvOverView.setText(Html.fromHtml(overview).toString());
                                }
                                if (xinger.length() > 0) {
                                    overview = xinger;
                                    tvOverView.setText(Html.fromHtml(overview).toString());
                                }
                            }
                            // POI 정보
                            for (int i = 0; i < msgCast.get(1).size(); i++) {
                                // One inflated pair of views per info row, appended to llInfoFrame
                                // in reply order.
                                LinearLayout llAddInfo = (LinearLayout) LayoutInflater.from(MapPoiActivity.this).
                                        inflate(R.layout.map_poi_add_info, null, false);
                                TextView tvAddInfoTitle = (TextView) llAddInfo.findViewById(R.id.tvAddInfoTitle);
                                TextView tvAddInfoDesc = (TextView) llAddInfo.findViewById(R.id.tvAddInfoDesc);

                                tvAddInfoTitle.setText(String.valueOf(Html.fromHtml(msgCast.get(1).get(i).get(0))));
                                tvAddInfoDesc.setText(String.valueOf(Html.fromHtml(msgCast.get(1).get(i).get(1))));
                                llInfoFrame.addView(llAddInfo);
                            }

                            // A footer is added after the scroll content only when at least one
                            // info row was added.
                            if (msgCast.get(1).size() > 0) { // 추가정보가 있으면 푸터뷰를 첨부
                                LinearLayout llAddInfo = (LinearLayout) LayoutInflater.from(MapPoiActivity.this).
                                        inflate(R.layout.list_footer, null, false);
                                llScrollParent.addView(llAddInfo);
                            }

                            for (int i = 0; i < msgCast.get(2).size(); i++) { // 이미지는 최대 10개까지만
                                // Index 10 breaks the loop, so at most ten addresses are kept.
                                if (i == 10) {
                                    break;
                                }
                                images.add(msgCast.get(2).get(i).get(0));
                            }

                            // loadImage builds one dot per address, so it runs only when there is
                            // at least one.
                            if (images.size() > 0) {
                                loadImage();
                            }
                        }
                        // Checked on every successful reply, not only the first. The placeholder
                        // block is half the screen width tall; 1080 px wide gives 540 px.
                        if (msgCast.get(2).size() == 0) { // 이미지가 하나도 없으면 No Image를 보여준다.
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                                    (ViewGroup.LayoutParams.MATCH_PARENT, res.getDisplayMetrics().widthPixels / 2);
                            llImageView.setLayoutParams(layoutParams);
                            llImageView.setVisibility(View.VISIBLE);
                            vpImageView.setVisibility(View.GONE);
                            ivNoImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        toast(R.string.m0035);
                        vpImageView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // A cast failure or a missing table switches to the offline view.
                    setViewsOffline();
                }
                break;
            case 2:
                // A what of 2 hides the pager and the hashtag section before the offline swap.
                vpImageView.setVisibility(View.GONE);
                llHashtagParent.setVisibility(View.GONE);
                setViewsOffline();

                break;
        }


    }

    /**
     * Swaps the more icon for the link icon. The button then logs "1331" with the id and the
     * address from column 2 of the first overview row, and opens InstagramWebViewActivity with
     * that address. The adapter is told to redraw.
     */
    private void canNotShowMore(final DataSet msgCast) {
        ivShowMoreIcon.setVisibility(View.GONE);
        ivInstagramIcon.setVisibility(View.VISIBLE);

        llHashtagShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.action("1331", getPoiId() + "," + msgCast.get(0).get(0).get(2), true);
                setLogState(false);
                Intent intent = new Intent(MapPoiActivity.this, InstagramWebViewActivity.class);
                intent.putExtra("uri", msgCast.get(0).get(0).get(2));
                startActivity(intent);
            }
        });
        mapPoiInstagramAdapter.notifyDataSetChanged();
    }

    /**
     * Sizes the image block to half the screen width, attaches the pager adapter and the page
     * listener, then builds the dots. The dots must exist before the first page change reads them.
     */
    private void loadImage() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, res.getDisplayMetrics().widthPixels / 2);
        llImageView.setLayoutParams(layoutParams);

        llImageView.setVisibility(View.VISIBLE);

        vpImageView.setAdapter(new MapPoiImageViewPagerAdapter(this));
        vpImageView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPx) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Logs "151" on the first swipe of this instance only.
                if (!poiImageSlideLogged) {
                    poiImageSlideLogged = true;
                    application.action("151", pois.get(poiIndex).get(0), true);
                }
                // Dot size 8 dp and side margins 4 dp, the same values that initImagePageMark
                // uses.
                DisplayMetrics resd = res.getDisplayMetrics();
                float leftRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resd);
                float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resd);
                LinearLayout.LayoutParams prevPageMarkParam = new LinearLayout.LayoutParams((int) size, (int) size);
                // add the margin to left and right
                prevPageMarkParam.setMargins((int) leftRight, 0, (int) leftRight, 0);
                // 뷰페이저가 스와이핑 될때마다 페이지 표시를 갱신해준다. (이전 페이지)
                llImageViewMark.getChildAt(imagePrevPosition).setLayoutParams(prevPageMarkParam);
                // The previous dot goes back to grey.
                llImageViewMark.getChildAt(imagePrevPosition).setBackgroundResource(R.drawable.map_poi_image_circle);
                // The cast expects map_poi_image_circle to inflate as a GradientDrawable, whose
                // setColor then tints this dot.
                GradientDrawable prevBackground = (GradientDrawable) llImageViewMark.getChildAt(imagePrevPosition).getBackground();
                prevBackground.setColor(res.getColor(R.color.ImageListPageControlOffColor));
                LinearLayout.LayoutParams currentPageMarkParam = new LinearLayout.LayoutParams((int) size, (int) size);
                // add the margin to left and right
                currentPageMarkParam.setMargins((int) leftRight, 0, (int) leftRight, 0);
                // 지금 페이지
                llImageViewMark.getChildAt(position).setLayoutParams(currentPageMarkParam);
                llImageViewMark.getChildAt(position).setBackgroundResource(R.drawable.map_poi_image_circle);
                GradientDrawable currentBackground = (GradientDrawable) llImageViewMark.getChildAt(position).getBackground();
                currentBackground.setColor(Color.parseColor("#ffffff"));
                // Remembered so the next selection knows which dot to grey.
                imagePrevPosition = position;
                // Shows "3 / " for position 2; the total sits in tvCountAllPage.
                tvCurrentPage.setText(Integer.toString(position + 1) + " / ");
            }
        });

        initImagePageMark();
    }

    /**
     * Creates one 8 dp dot with 4 dp side margins per image, the first white and the rest grey.
     * Three images give white, grey, grey and a count of "3".
     */
    private void initImagePageMark() {
        DisplayMetrics metrics = this.res.getDisplayMetrics();
        llImageViewMark.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            float leftRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) size, (int) size);
            // add the margin to left and right
            layoutParams.setMargins((int) leftRight, 0, (int) leftRight, 0);
            ImageView imageView = new ImageView(this);
            if (i == 0) { // 첫 페이지는 흰색
                imageView.setBackgroundResource(R.drawable.map_poi_image_circle);
                GradientDrawable currentBackground = (GradientDrawable) imageView.getBackground();
                currentBackground.setColor(Color.parseColor("#ffffff"));
            } else { // 이후 페이지는 회색
                imageView.setBackgroundResource(R.drawable.map_poi_image_circle);
                GradientDrawable currentBackground = (GradientDrawable) imageView.getBackground();
                currentBackground.setColor(this.res.getColor(R.color.ImageListPageControlOffColor));
            }
            imageView.setLayoutParams(layoutParams);
            llImageViewMark.addView(imageView);
        }
        // Matches the white first dot, so the first page change greys dot 0.
        imagePrevPosition = 0;
        tvCountAllPage.setText("" + images.size());

    }

    /**
     * Null on the POI screen, where loadSearch does not run.
     */
    public DataTable getSearch() {
        return search;
    }


    public ArrayList<ArrayList<String>> getContentType() {
        return contentType;
    }

    /**
     * Builds eleven entries in a fixed order, each [category code, "2", localized label]. The
     * codes run "0" to "10", with "9" being the code onCreate treats as a station.
     */
    private void loadContentType() {
        contentType = new ArrayList<>();
        ArrayList<String> temp = new ArrayList<>();

        temp.add("0");
        temp.add("2");
        temp.add(res.getString(R.string.m0002));
        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("9");
        temp.add("2");
        temp.add(res.getString(R.string.m0011));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("1");
        temp.add("2");
        temp.add(res.getString(R.string.m0003));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("6");
        temp.add("2");
        temp.add(res.getString(R.string.m0008));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("2");
        temp.add("2");
        temp.add(res.getString(R.string.m0004));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("5");
        temp.add("2");
        temp.add(res.getString(R.string.m0007));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("7");
        temp.add("2");
        temp.add(res.getString(R.string.m0009));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("4");
        temp.add("2");
        temp.add(res.getString(R.string.m0006));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("3");
        temp.add("2");
        temp.add(res.getString(R.string.m0005));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("8");
        temp.add("2");
        temp.add(res.getString(R.string.m0010));

        contentType.add(temp);

        temp = new ArrayList<>();
        temp.add("10");
        temp.add("2");
        temp.add(res.getString(R.string.m0090));

        contentType.add(temp);
    }


    /**
     * Suffix appended to station names by user language code. "1" gives "역", "2" and "3" give "站",
     * "5" gives "駅", and "4" or any other code gives " station".
     */
    public String getStation() {

        if (application.getUserLang().equals("1")) {
            return "역";
        } else if (application.getUserLang().equals("2")) {
            return "站";
        } else if (application.getUserLang().equals("3")) {
            return "站";

        } else if (application.getUserLang().equals("4")) {
            return " station";
        } else if (application.getUserLang().equals("5")) {
            return "駅";
        }

        return " station";
    }

    /**
     * Posted to the toolbar's message queue, so the change runs after the current scroll callback.
     * It shows the floating bar on top and puts the short title in it.
     */
    private void visibleTopToolbar() {

        llTopToolbar.post(new Runnable() {
            public void run() {
                llTopToolbar.setVisibility(View.VISIBLE);
                llTopToolbar.bringToFront();
                tvTitleNavi.setText(naviTitle);

            }
        });
    }

    /**
     * Hides the bar and restores the distance text. When the distance cannot be computed, the
     * short title is used instead; an empty column 5 or a missing map activity both land in the
     * catch.
     */
    private void goneTopToolbar() {
        llTopToolbar.post(new Runnable() {
            public void run() {
                llTopToolbar.setVisibility(View.GONE);

                try {

                    if (getDistanceBetweenTwoPoints() >= 100) {

                        tvTitleNavi.setText(res.getString(R.string.m0239));
                    } else {
                        tvTitleNavi.setText(String.format(getString(R.string.m0236), getDistanceBetweenTwoPoints()));
                    }
                } catch (Exception e) {
                    tvTitleNavi.setText(naviTitle);
                }

            }
        });

    }


    /**
     * Distance from the GPS fix to the row's record, or from the map centre when there is no fix.
     * Column 5 must be numeric, and without a fix the map activity must exist.
     */
    private float getDistanceBetweenTwoPoints() {
        MapActivity map = application.getMapActivity();

        Location location = gps.getLocation();
        double lat = 0;
        double lon = 0;

        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        } else {
            lat = map.getMap().getModel().mapViewPosition.getCenter().latitude;
            lon = map.getMap().getModel().mapViewPosition.getCenter().longitude;
        }

        // Uses column 5 of the row, not the resolved poiLocIndex field, which this local shadows.
        int poiLocIndex = Integer.parseInt(pois.get(poiIndex).get(5));

        ByteBuffer bufferLocation = ByteBuffer.wrap(poiLocs, poiLocIndex * 16, 8);
        float markLat = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float markLon = bufferLocation.order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return Utils.distFrom((float) lat, (float) lon, markLat, markLon);
    }

    /**
     * Percent of the view's area that is on screen, or -1 when the view is not shown or lies fully
     * off screen. A 1080×200 view with 1080×100 visible gives 50.
     */
    public int getVisiblePercent(View v) {
        if (v.isShown()) {
            Rect r = new Rect();
            if (v.getGlobalVisibleRect(r)) {
                double sVisible = r.width() * r.height();
                double sTotal = v.getWidth() * v.getHeight();
                return (int) (100 * sVisible / sTotal);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Column 0 of the row, used as the POI id in log payloads.
     */
    public String getPoiId() {
        return pois.get(poiIndex).get(0);

    }


    private void poiFavorite(final String message) {
    }

    /**
     * Lets a finger slide across the five star cells. The lit star count follows the finger on
     * move and release, and the release also logs and posts the rating.
     */
    private class RatingOnTouch implements View.OnTouchListener {
        float x = 0;

        /**
         * Left and right edge of each cell in dp, index 0 for the first cell. Filled once by init.
         */
        ArrayList<float[]> startEndWidthOfView = new ArrayList<>();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down events only start the gesture; star changes happen on move and release.
            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {

                // Cell bounds are measured once, on the first move or release, and compared in dp with the
                // touch x. A position between cells matches none and leaves the stars as they
                // were.
                init();
                // Raw X is screen-relative, like the global rectangles measured in init. With cell
                // 2 spanning 140 to 180 dp, an x of 150 dp shows two stars.
                x = Utils.convertPxToDp(MapPoiActivity.this, event.getRawX());
                if (x >= startEndWidthOfView.get(0)[0] && x <= startEndWidthOfView.get(0)[1]) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.GONE);
                    ivPoiUserRating3.setVisibility(View.GONE);
                    ivPoiUserRating4.setVisibility(View.GONE);
                    ivPoiUserRating5.setVisibility(View.GONE);

                } else if (x >= startEndWidthOfView.get(1)[0] && x <= startEndWidthOfView.get(1)[1]) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.VISIBLE);
                    ivPoiUserRating3.setVisibility(View.GONE);
                    ivPoiUserRating4.setVisibility(View.GONE);
                    ivPoiUserRating5.setVisibility(View.GONE);

                } else if (x >= startEndWidthOfView.get(2)[0] && x <= startEndWidthOfView.get(2)[1]) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.VISIBLE);
                    ivPoiUserRating3.setVisibility(View.VISIBLE);
                    ivPoiUserRating4.setVisibility(View.GONE);
                    ivPoiUserRating5.setVisibility(View.GONE);

                } else if (x >= startEndWidthOfView.get(3)[0] && x <= startEndWidthOfView.get(3)[1]) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.VISIBLE);
                    ivPoiUserRating3.setVisibility(View.VISIBLE);
                    ivPoiUserRating4.setVisibility(View.VISIBLE);
                    ivPoiUserRating5.setVisibility(View.GONE);

                } else if (x >= startEndWidthOfView.get(4)[0] && x <= startEndWidthOfView.get(4)[1]) {
                    ivPoiUserRating1.setVisibility(View.VISIBLE);
                    ivPoiUserRating2.setVisibility(View.VISIBLE);
                    ivPoiUserRating3.setVisibility(View.VISIBLE);
                    ivPoiUserRating4.setVisibility(View.VISIBLE);
                    ivPoiUserRating5.setVisibility(View.VISIBLE);

                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release sends the stars under the finger, or those already shown between cells.
                application.action("1340", getPoiId() + "," + getUserRating(), true);

                writePoiUserRatingFromWeb();
            }
            // Returning true consumes the gesture from its down event on, so the later move and up
            // events arrive here.
            return true;
        }

        /**
         * Uses getGlobalVisibleRect, which gives screen coordinates of the visible part of each
         * cell. Measuring at the first move means layout is complete by then.
         */
        private void init() {
            if (startEndWidthOfView.isEmpty()) {
                Rect location = new Rect();
                flPoiUserRatingParent1.getGlobalVisibleRect(location);
                startEndWidthOfView.add(0, new float[]{Utils.convertPxToDp(MapPoiActivity.this, location.left), Utils.convertPxToDp(MapPoiActivity.this, location.right)});

                location = new Rect();
                flPoiUserRatingParent2.getGlobalVisibleRect(location);
                startEndWidthOfView.add(1, new float[]{Utils.convertPxToDp(MapPoiActivity.this, location.left), Utils.convertPxToDp(MapPoiActivity.this, location.right)});

                location = new Rect();
                flPoiUserRatingParent3.getGlobalVisibleRect(location);
                startEndWidthOfView.add(2, new float[]{Utils.convertPxToDp(MapPoiActivity.this, location.left), Utils.convertPxToDp(MapPoiActivity.this, location.right)});

                location = new Rect();
                flPoiUserRatingParent4.getGlobalVisibleRect(location);
                startEndWidthOfView.add(3, new float[]{Utils.convertPxToDp(MapPoiActivity.this, location.left), Utils.convertPxToDp(MapPoiActivity.this, location.right)});

                location = new Rect();
                flPoiUserRatingParent5.getGlobalVisibleRect(location);
                startEndWidthOfView.add(4, new float[]{Utils.convertPxToDp(MapPoiActivity.this, location.left), Utils.convertPxToDp(MapPoiActivity.this, location.right)});
            }

        }


    }
}
