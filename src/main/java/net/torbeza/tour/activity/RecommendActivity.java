/*
 * Shows a city's recommended places as a two-column card grid with category tabs, and lets the
 * user save those places as favorites and order the chosen favorites into a tour. onCreate takes
 * shared tables from the application object and loads an image blob from assets. It then fills the
 * working list through loadSearch. Each onResume reloads favorites and ratings, and the rating
 * path ends in createCardView, which turns the working list into adapter items. Favorites, cached
 * ratings and viewed-recommendation records live in the local SQLite database "tour.db". Map
 * display, route drawing and tab switching go to other activities that the application object
 * holds.
 */
package net.torbeza.tour.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.RecommendCardviewAdpater;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataSet;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.TSPEngine;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThread;
import net.torbeza.tour.widget.RecommendItem;

import org.mapsforge.core.model.LatLong;

/**
 * Registers itself with the application object in onCreate and unregisters in onDestroy, so other
 * screens can reach it while it is alive. The LocationListener callbacks are implemented, but the
 * shown code never registers this activity with a location source.
 */
public class RecommendActivity extends BaseActivity implements LocationListener {
    /**
     * Working list behind the grid. Each row holds: column 0 is a row index into recommends,
     * column 1 is a 1-based rank, column 2 is -1. The background station pass adds column 3, a
     * comma-joined list of nearby names. Favorite toggling and removal treat an adapter position
     * as an index into this table.
     */
    private DataTable recommend = null;
    /**
     * Full shared recommendation table. Column 0 is the key used in rating, column 2 is the
     * category code compared with currentIdx, and column 5 is the row index into pois.
     */
    private DataTable recommends = null;
    private MapPoiActivity poiActivity = null;
    private Window window = null;
    private PopupWindow popupMainMenu = null;
    private PopupWindow popupVersion = null;
    private PopupWindow popupPickerMenu = null;
    private PopupWindow popupDeleteConfirm = null;
    private View popupMainMenuView = null;
    private View popupVersionView = null;
    private View popupPickerMenuView = null;
    private View popupDeleteConfirmView = null;
    private LinearLayout llLeftMenuParent = null;
    private LinearLayout llNavigationTitle = null;
    private TextView etArea = null;
    private TextView tvAllTab = null;
    private TextView tvTourTab = null;
    private TextView tvStoreTab = null;
    private TextView tvFoodTab = null;
    private TextView tvCultureTab = null;
    private TextView topTvAllTab = null;
    private TextView topTvTourTab = null;
    private TextView topTvStoreTab = null;
    private TextView topTvFoodTab = null;
    private TextView topTvCultureTab = null;
    private Resources res = null;
    private RecyclerView recyclerView = null;
    private FrameLayout flTopParent = null;
    private FrameLayout flTopCategoryList = null;
    private LinearLayout llTopPerent = null;
    private LinearLayout topLlAllTabOnBar = null;
    private LinearLayout topLlTourTabOnBar = null;
    private LinearLayout topLlStoreTabOnBar = null;
    private LinearLayout topLlFoodTabOnBar = null;
    private LinearLayout topLlCultureTabOnBar = null;
    private LinearLayout llRecommendCover = null;
    private RecommendCardviewAdpater recommendCardviewAdpater = null;
    private ListView lvFavorite = null;
    private LinearLayout llBadgeNew = null;
    private DataTable pois = null;
    /**
     * One row per recommends row. Column 0 is the byte offset and column 1 the byte length of that
     * card's image inside recommendImages.
     */
    private DataTable recommendImagesIndex = null;
    private DataTable areas = null;
    private DataTable categorys = null;
    /**
     * Packed 16-byte little-endian records: float latitude, float longitude, int pois row index.
     * The binary search in nearPoi needs the records in ascending latitude order.
     */
    private byte[] poiLocs = null;
    /**
     * Favorites of the current city, ordered by title. Columns: 0 title, 1 description, 2
     * longitude, 3 latitude, 4 poi id, 5 sequence key, 6 selected-for-plan flag. Every idx taken
     * by viewLocation, viewPath and selectFavorite is a position in this order.
     */
    private DataTable favorite = null;
    /**
     * Packed 20-byte little-endian records. The first int is a bus station id and the second int
     * is the pois row index that station belongs to.
     */
    private byte[] busStations = null;
    /**
     * Whole image asset held in memory. Each RecommendItem gets the same array plus its own offset
     * and length, so no per-card copy is made here.
     */
    private byte[] recommendImages = null;
    private NestedScrollView nsvRecommendContent = null;

    private LinearLayout llMapTab = null;
    private LinearLayout llMetroTab = null;
    private LinearLayout llBusTab = null;
    private LinearLayout llFavoriteTab = null;
    private LinearLayout llRecommendTab = null;
    private View vTabMenu = null;

    private static final int UPDATE_TIME = 2000;

    /**
     * Category state. currentIdx holds the category code of the chosen tab (0 means all).
     * categoryIndex starts at 0 so that loadSearch and loadSearchWithStation include every
     * recommendation on first load.
     */
    private int segmentIndex = 0;
    private int areaIndex = 0;
    private int categoryIndex = 0;
    private int currentIdx = 0;
    /**
     * Time of the last unconfirmed back press, measured by Utils.timestamp. A value of 0 means no
     * press is pending.
     */
    private long exitTimestamp = 0;
    private ProgressDialog progressDialog = null;
    private GPSTracker gps = null;
    private boolean gpsMessageState = false;
    private boolean langChangeFlag = false;
    private List<RecommendItem> items = null;
    RecommendItem[] item = null;
    /**
     * Average rating keyed by recommends column 0. It holds only entries for the user's current
     * city and language, and it is cleared at the start of each database reload.
     */
    HashMap<Integer, Float> rating = null;
    private boolean userUpdateLocation = false;
    private LatLong currentLocation = null;
    private boolean backgroundState = false;
    /**
     * For each favorite row, the tour position assigned by the last makePlan or initOrder run.
     * Rows that are not selected keep 0.
     */
    private int[] order = null;

    /**
     * Builds the screen in this order: resources for the current locale, shared data tables, image
     * blob, views and click handlers. It then resets two preference timestamps to "0" and fills
     * the working list. The card grid is not built here; the first onResume builds it through
     * loadRecommendRatingFromDb.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_activity);
        res = Utils.getCurrentLocaleResources(this);
        application.setRecommendActivity(this);
        poiActivity = new MapPoiActivity();
        recommend = new DataTable();
        pois = application.getPois();
        recommends = application.getRecommends();
        recommend = getRecommend();
        recommendImagesIndex = application.getRecommendImagesIndex();
        categorys = application.getCategorys();
        poiLocs = application.getPoiLocs();
        favorite = new DataTable();
        busStations = application.getBusStations();
        rating = new HashMap<>();

        // Reads the entire asset in one go, using available() as the size. Any exception is
        // swallowed, and recommendImages then stays null and is passed as-is to every card.
        try {
            InputStream is = getAssets().open("recommendimage.dat.mid");
            int size = is.available();
            byte[] rc = new byte[size];
            is.read(rc);
            is.close();
            recommendImages = rc;
        } catch (Exception e) {
        }

        flTopCategoryList = (FrameLayout) findViewById(R.id.flTopCategoryList);

        llBadgeNew = (LinearLayout) findViewById(R.id.llBadgeNew);
        // The "new" badge shows only while the application reports that the menu badge has not
        // been cleared. clearMenuBadge hides it again and records the cleared state.
        if (application.getNewMenuBadge() == false) {
            llBadgeNew.setVisibility(View.VISIBLE);
        }

        vTabMenu = findViewById(R.id.tab_menu);

        topTvAllTab = (TextView) findViewById(R.id.topTvAllTab);
        topTvTourTab = (TextView) findViewById(R.id.topTvTourTab);
        topTvStoreTab = (TextView) findViewById(R.id.topTvStoreTab);
        topTvFoodTab = (TextView) findViewById(R.id.topTvFoodTab);
        topTvCultureTab = (TextView) findViewById(R.id.topTvCultureTab);
        topLlAllTabOnBar = (LinearLayout) findViewById(R.id.topLlAllTabOnBar);
        topLlTourTabOnBar = (LinearLayout) findViewById(R.id.topLlTourTabOnBar);
        topLlStoreTabOnBar = (LinearLayout) findViewById(R.id.topLlStoreTabOnBar);
        topLlFoodTabOnBar = (LinearLayout) findViewById(R.id.topLlFoodTabOnBar);
        topLlCultureTabOnBar = (LinearLayout) findViewById(R.id.topLlCultureTabOnBar);

        // Bottom tab bar. Each tab asks the main activity to switch to its menu slot (map 0, metro
        // 1, bus 2, favorite 3, recommend 4) and then logs an action code. The switch is skipped
        // when no main activity is registered, but the action is still logged.
        llMapTab = (LinearLayout) vTabMenu.findViewById(R.id.llMapTap);
        llMapTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(0);
                }
                application.action("440", "4", true);
            }
        });

        llMetroTab = (LinearLayout) vTabMenu.findViewById(R.id.llMetroTap);
        llMetroTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(1);
                }
                application.action("441", "4", true);
            }
        });

        llBusTab = (LinearLayout) vTabMenu.findViewById(R.id.llBusTap);
        llBusTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(2);
                }
                application.action("442", "4", true);
            }
        });

        llFavoriteTab = (LinearLayout) vTabMenu.findViewById(R.id.llFavoriteTap);
        llFavoriteTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(3);
                }
                application.action("443", "4", true);
                application.clearTabBarBadge();
            }
        });

        // This screen is the recommend tab, so its label and icon are shown in the active colour
        // while the other tabs keep their layout defaults.
        llRecommendTab = (LinearLayout) vTabMenu.findViewById(R.id.llRecommendTap);
        TextView tvRecommendTap = (TextView) vTabMenu.findViewById(R.id.tvRecommendTap);
        tvRecommendTap.setTextColor(res.getColor(R.color.MainColor));
        ImageView ivRecommendTap = (ImageView) vTabMenu.findViewById(R.id.ivRecommendTap);
        ivRecommendTap.setImageResource(R.drawable.n_btn_recommend);
        llRecommendTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(4);
                }
                application.action("445", "4", true);
                application.clearTabBarBadge();
            }
        });

        // Sticky copies of the category tabs. If the tapped category differs from currentIdx, both
        // tab bars are reset, the adapter's header tab and the top copy are highlighted, and the
        // list is reloaded. Tapping the current category only scrolls back to position 1. The
        // codes tested here match loadCategory: all 0, tour 1, store 6, food 7, culture 2.
        findViewById(R.id.topRlAllTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter check stops a tap before the first createCardView from reaching the
                // adapter's header views, which do not exist yet.
                if (currentIdx != 0 && recommendCardviewAdpater != null) {
                    clearCategoryView();
                    recommendCardviewAdpater.tvAllTab.setTextColor(res.getColor(R.color.MainColor));
                    recommendCardviewAdpater.llAllTabOnBar.setVisibility(View.VISIBLE);
                    topTvAllTab.setTextColor(res.getColor(R.color.MainColor));
                    topLlAllTabOnBar.setVisibility(View.VISIBLE);
                    loadCategory("all");
                } else if (recyclerView != null) {
                    recyclerView.scrollToPosition(1);
                }
            }
        });

        findViewById(R.id.topRlTourTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIdx != 1 && recommendCardviewAdpater != null) {
                    clearCategoryView();
                    recommendCardviewAdpater.tvTourTab.setTextColor(res.getColor(R.color.MainColor));
                    recommendCardviewAdpater.llTourTabOnBar.setVisibility(View.VISIBLE);
                    topTvTourTab.setTextColor(res.getColor(R.color.MainColor));
                    topLlTourTabOnBar.setVisibility(View.VISIBLE);
                    loadCategory("tour");
                } else if (recyclerView != null) {
                    recyclerView.scrollToPosition(1);
                }

            }
        });

        findViewById(R.id.topRlStoreTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIdx != 6 && recommendCardviewAdpater != null) {
                    clearCategoryView();
                    recommendCardviewAdpater.tvStoreTab.setTextColor(res.getColor(R.color.MainColor));
                    recommendCardviewAdpater.llStoreTabOnBar.setVisibility(View.VISIBLE);
                    topTvStoreTab.setTextColor(res.getColor(R.color.MainColor));
                    topLlStoreTabOnBar.setVisibility(View.VISIBLE);
                    loadCategory("store");
                } else if (recyclerView != null) {
                    recyclerView.scrollToPosition(1);
                }

            }
        });

        findViewById(R.id.topRlFoodTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIdx != 7 && recommendCardviewAdpater != null) {
                    clearCategoryView();
                    recommendCardviewAdpater.tvFoodTab.setTextColor(res.getColor(R.color.MainColor));
                    recommendCardviewAdpater.llFoodTabOnBar.setVisibility(View.VISIBLE);
                    topTvFoodTab.setTextColor(res.getColor(R.color.MainColor));
                    topLlFoodTabOnBar.setVisibility(View.VISIBLE);
                    loadCategory("food");
                } else if (recyclerView != null) {
                    recyclerView.scrollToPosition(1);
                }
            }
        });

        findViewById(R.id.topRlCultureTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIdx != 2 && recommendCardviewAdpater != null) {
                    clearCategoryView();
                    recommendCardviewAdpater.tvCultureTab.setTextColor(res.getColor(R.color.MainColor));
                    recommendCardviewAdpater.llCultureTabOnBar.setVisibility(View.VISIBLE);
                    topTvCultureTab.setTextColor(res.getColor(R.color.MainColor));
                    topLlCultureTabOnBar.setVisibility(View.VISIBLE);
                    loadCategory("culture");
                } else if (recyclerView != null) {
                    recyclerView.scrollToPosition(1);
                }
            }
        });

        progressDialog = new ProgressDialog(this);

        flTopParent = (FrameLayout) findViewById(R.id.flTopParent);
        llTopPerent = (LinearLayout) findViewById(R.id.llTopParent);

        // Both timestamps are set to "0" each time the activity is created.
        SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("userSelectRecommendTimestamp", "0");
        editor.putString("updateRecommendTimestamp", "0");
        editor.apply();

        // Must run after recommends and categoryIndex are set. It fills recommend synchronously,
        // so the first card build in onResume has rows even before the background station pass
        // finishes.
        loadSearch();
    }

    /**
     * Highlights only the top copy of the culture tab and reloads. Unlike the click handler in
     * onCreate, it does not compare with currentIdx, so it reloads even when culture is already
     * selected.
     */
    public void onRlCultureTabClicked() {
        clearCategoryView();
        topTvCultureTab.setTextColor(res.getColor(R.color.MainColor));
        topLlCultureTabOnBar.setVisibility(View.VISIBLE);
        loadCategory("culture");
    }

    /**
     * Same sequence as onRlCultureTabClicked, for the food category (currentIdx 7).
     */
    public void onRlFoodTabClicked() {
        clearCategoryView();
        topTvFoodTab.setTextColor(res.getColor(R.color.MainColor));
        topLlFoodTabOnBar.setVisibility(View.VISIBLE);
        loadCategory("food");
    }

    /**
     * Same sequence as onRlCultureTabClicked, for the store category (currentIdx 6).
     */
    public void onRlStoreTabClicked() {
        clearCategoryView();
        topTvStoreTab.setTextColor(res.getColor(R.color.MainColor));
        topLlStoreTabOnBar.setVisibility(View.VISIBLE);
        loadCategory("store");
    }

    /**
     * Same sequence as onRlCultureTabClicked, for the tour category, which also takes rows with
     * category code 8.
     */
    public void onRlTourTabClicked() {
        clearCategoryView();
        topTvTourTab.setTextColor(res.getColor(R.color.MainColor));
        topLlTourTabOnBar.setVisibility(View.VISIBLE);
        loadCategory("tour");
    }

    /**
     * Same sequence as onRlCultureTabClicked, for all categories (currentIdx 0).
     */
    public void onRlAllTabClicked() {
        clearCategoryView();
        topTvAllTab.setTextColor(res.getColor(R.color.MainColor));
        topLlAllTabOnBar.setVisibility(View.VISIBLE);
        loadCategory("all");
    }

    /**
     * Turns the current recommend rows into RecommendItem objects and gives them to the adapter.
     * The RecyclerView and adapter are created on the first call and reused afterwards. Every
     * caller that changes recommend or rating ends here.
     */
    public void createCardView() {
        if (recyclerView == null) {
            recyclerView = (RecyclerView) findViewById(R.id.rvRecommend);

            recyclerView.setNestedScrollingEnabled(false);

            // Toggles the sticky top bar based on how much of the adapter's category header is on
            // screen, with 95 percent as the threshold. Example: when the header drops to 60
            // percent visible and the bar is gone, visibleTopToolbar runs. Each branch also checks
            // the bar's current visibility, so a post is only queued when the bar's state changes.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (flTopCategoryList.getVisibility() == View.VISIBLE &&
                        getVisiblePercent(recommendCardviewAdpater.llCategoryList) >= 95) {
                        goneTopToolbar();
                    } else if (flTopCategoryList.getVisibility() == View.GONE &&
                        getVisiblePercent(recommendCardviewAdpater.llCategoryList) < 95) {
                        visibleTopToolbar();
                    }
                }
            });
        }

        // Items are rebuilt from scratch on each call, so rating or category changes show up
        // without patching the old list.
        items = new ArrayList<>();
        item = new RecommendItem[recommend.size()];

        for (int i1 = 0; i1 < recommend.size(); i1++) {
            // Index chain: recommend row, then its recommends row, then pois through recommends
            // column 5. The image slice is looked up at the same recommends index in
            // recommendImagesIndex.
            int recommendsIndex = Integer.parseInt(recommend.get(i1).get(0));
            int poiIndex = Integer.parseInt(recommends.get(recommendsIndex).get(5));
            int imgOffset = Integer.parseInt(recommendImagesIndex.get(recommendsIndex).get(0));
            int imgSize = Integer.parseInt(recommendImagesIndex.get(recommendsIndex).get(1));
            String title = Utils.fullTitle(pois.get(poiIndex).get(1));
            // The limit of -1 keeps trailing empty fields, so "a|b|c|" still yields an empty
            // fourth field as the subtitle instead of throwing. Fewer than three separators still
            // throws ArrayIndexOutOfBoundsException.
            String[] arrayItem = pois.get(poiIndex).get(1).split("\\|", -1);
            String subTitle = arrayItem[3];
            // Rating stays 0 unless the map has data and the row passes the same category test
            // loadCategory uses. "All" accepts every row, tour accepts codes 1 and 8, and any
            // other tab needs an exact code match.
            float ratingPOI = 0;

            if (this.rating.size() > 0) {
                if (currentIdx == 0) {
                    if (this.rating.containsKey(Integer.parseInt(recommends.get(recommendsIndex).get(0)))) {
                        ratingPOI = Float.valueOf(this.rating.get(Integer.parseInt(recommends.get(recommendsIndex).get(0))));
                    }
                }else if (currentIdx == 1) {
                    if (1 == Integer.parseInt(recommends.get(recommendsIndex).get(2))) {
                        if (this.rating.containsKey(Integer.parseInt(recommends.get(recommendsIndex).get(0)))) {
                            ratingPOI = Float.valueOf(this.rating.get(Integer.parseInt(recommends.get(recommendsIndex).get(0))));
                        }
                    } else if (8 == Integer.parseInt(recommends.get(recommendsIndex).get(2))) {
                        if (this.rating.containsKey(Integer.parseInt(recommends.get(recommendsIndex).get(0)))) {
                            ratingPOI = Float.valueOf(this.rating.get(Integer.parseInt(recommends.get(recommendsIndex).get(0))));
                        }
                    }
                } else if (currentIdx == Integer.parseInt(recommends.get(recommendsIndex).get(2))) {
                    if (this.rating.containsKey(Integer.parseInt(recommends.get(recommendsIndex).get(0)))) {
                        ratingPOI = Float.valueOf(this.rating.get(Integer.parseInt(recommends.get(recommendsIndex).get(0))));
                    }
                }
            }

            item[i1] = new RecommendItem(recommendImages, imgOffset, imgSize, title, subTitle, ratingPOI);
            items.add(item[i1]);
        }

        // Headers take the full two-column width and cards take one span. The span lookup reads
        // the adapter field when layout runs, not when the lookup is created, so the field
        // assigned on the next line is already set by then.
        if (recommendCardviewAdpater == null) {
            final GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return recommendCardviewAdpater.isHeader(position)?layoutManager.getSpanCount():1;
                }
            });
            recommendCardviewAdpater = new RecommendCardviewAdpater(this, items);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(recommendCardviewAdpater);
        } else {
            // Later calls only swap the list, which keeps the adapter's header views and their
            // highlight state.
            recommendCardviewAdpater.changeItem(items);
        }

        recommendCardviewAdpater.notifyDataSetChanged();
    }

    /**
     * Every request gets the extra parameter s=1. The reply comes back through the given Handler,
     * so it is processed on the thread that created that handler.
     */
    public void callAsync(WebServiceParam data, Handler handler) {
        WebService service = new WebService();
        WebServiceThread call = new WebServiceThread();
        data.add("s", "1");
        call.create(service, data, handler);
    }

    /**
     * The Handler is created on the calling thread. Called from onResume, that is the UI thread,
     * which lets onLoadPoiRatingInfoFromWeb touch views. The city_id parameter is always "1",
     * while language follows the user's setting.
     */
    public void loadPoiRatingInfoFromWeb() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLoadPoiRatingInfoFromWeb(msg);
            }
        };

        WebServiceParam data = new WebServiceParam();
        data.setUrl(Utils.urlWithRoute("recommend_rating"));
        data.add("city_id", "1");
        data.add("user_lang_id", application.getUserLang());
        callAsync(data, handler);
    }

    /**
     * Only message code 1 is handled. Any other code leaves the grid unbuilt for this pass. Every
     * row of the first returned table is cached in tb_recommend_rating, whatever its city or
     * language. Only rows matching the user's city and language enter rating. Both branches
     * rebuild the cards, even when nothing came back.
     */
    public void onLoadPoiRatingInfoFromWeb(Message msg) {
        switch (msg.what) {
            case 1:
                DataSet ds = (DataSet) msg.obj;
                DatabaseHelper poiRatingHelper = new DatabaseHelper(this, "tour.db");
                SQLiteDatabase poiRatingDB = poiRatingHelper.getReadableDatabase();

                String sql = "";

                int city_id = 0;
                int poi_id = 0;
                int poi_lang_id = 0;
                float avg_rating = 0;

                if (ds.size() > 0) {
                    for (int i = 0; i < ds.get(0).size(); i++) {
                        city_id = Integer.parseInt(ds.get(0).get(i).get(0));
                        poi_id = Integer.parseInt(ds.get(0).get(i).get(1));
                        // Truncates the rating to one decimal place instead of rounding it.
                        // Example: 4.27 becomes floor(42.7) = 42, and 42 / 10.0 gives 4.2.
                        avg_rating = (float) (Math.floor(Double.valueOf(ds.get(0).get(i).get(2)) * 10) / 10.0);
                        poi_lang_id = Integer.parseInt(ds.get(0).get(i).get(3));
                        sql = "insert into tb_recommend_rating(city_id, poi_id, avg_rating, poi_lang_id) values (" + city_id + ", " + poi_id + ", " + avg_rating + ", " + poi_lang_id + ")";
                        poiRatingDB.execSQL(sql);
                        // Both sides are compared as strings, so the language must match the
                        // user's language code exactly, for example "4".
                        if (String.valueOf(city_id).equals(String.valueOf(application.getUserCity())) && String.valueOf(poi_lang_id).equals(application.getUserLang())) {
                            rating.put(poi_id, avg_rating);
                        }
                    }
                    poiRatingDB.close();
                    createCardView();
                } else {
                    poiRatingDB.close();
                    createCardView();
                }
                break;
        }
    }

    /**
     * Ratings come from the cache first. If no cached row exists for this city and language, it
     * falls through to the web request, whose handler builds the cards. Otherwise it fills rating
     * and builds the cards directly. In both cases exactly one path reaches createCardView.
     */
    public void loadRecommendRatingFromDb() {
        rating.clear();
        DatabaseHelper poiRatingHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase poiRatingDB = poiRatingHelper.getReadableDatabase();

        String sql = "select city_id, poi_id, avg_rating, poi_lang_id from tb_recommend_rating where city_id=" + application.getUserCity() + " and poi_lang_id=" + application.getUserLang();

        Cursor cursor = poiRatingDB.rawQuery(sql, null);

        int count = cursor.getCount();

        if (count < 1) {
            cursor.close();
            poiRatingDB.close();
            loadPoiRatingInfoFromWeb();
        } else {
            int k = 0;
            while (cursor.moveToNext()) {
                // Repeats the language check as a string comparison on the returned value. A row
                // whose stored form differs from the user's language string is skipped. If all
                // rows are skipped, k stays 0 and the web path runs instead.
                if (cursor.getString(3).equals(application.getUserLang())) {
                    rating.put(Integer.parseInt(cursor.getString(1)), Float.valueOf(cursor.getString(2)));
                    k++;
                }
            }
            if (k == 0) {
                loadPoiRatingInfoFromWeb();
            } else if (k > 0) {
                createCardView();
            }
            cursor.close();
            poiRatingDB.close();
        }
    }

    /**
     * Records that a recommendation index was viewed, as type 0 for the user's current city. Each
     * call inserts a new row.
     */
    public void addRecommendView(int index) {
        DatabaseHelper recommendViewHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase recommendViewDB = recommendViewHelper.getReadableDatabase();

        String sql = "insert into tb_recommend_view(city_id, recommend_view_type, poi_id) values (" + application.getUserCity() + ", 0, " + index + ")";

        recommendViewDB.execSQL(sql);
        recommendViewDB.close();
    }

    /*
    *   추천섹션에서 처음 본 poi 만 이력(1320)을 전송하고 저장한다
    */

    public void loadRecommendView(int index) {
        // Loads every type-0 view row for the city and counts matches in Java rather than in SQL.
        // Only when the index has no row yet does it send action 1320 and insert one, so repeat
        // views of the same index add nothing.
        DatabaseHelper recommendViewHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase recommendViewDB = recommendViewHelper.getReadableDatabase();

        String sql = "select poi_id from tb_recommend_view where city_id=" + application.getUserCity() + " and recommend_view_type=0";
        Cursor recommendViewCursor = recommendViewDB.rawQuery(sql, null);

        int recommendViewCount = 0;

        while (recommendViewCursor.moveToNext()) {
            if (index == recommendViewCursor.getInt(0)) {
                recommendViewCount++;
            }
        }

        if (recommendViewCount == 0) {
            application.action("1320", String.valueOf(index), false);
            addRecommendView(index);
        }

        recommendViewCursor.close();
        recommendViewDB.close();
    }

    /**
     * Favorites and ratings are reloaded on every resume, so the grid is rebuilt each time the
     * screen comes back. After a language change a fresh adapter replaces the old one and the
     * cards are rebuilt on it. This needs recyclerView to have been bound by an earlier
     * createCardView.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadFavoriteFromDb();
        loadRecommendRatingFromDb();
        if (isLangChangeFlag()) {
            recommendCardviewAdpater = new RecommendCardviewAdpater(this, items);
            recyclerView.setAdapter(recommendCardviewAdpater);
            recommendCardviewAdpater.notifyDataSetChanged();
            createCardView();
            setLangChangeFlag(false);
        }

    }

    /**
     * Dismisses every popup that may still be open so none outlives the activity window. It also
     * clears the application's reference so other screens stop calling into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (popupDeleteConfirm != null) {
            popupDeleteConfirm.dismiss();
            popupDeleteConfirm = null;
        }

        if (popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;
        }

        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
        }

        if (popupPickerMenu != null) {
            popupPickerMenu.dismiss();
            popupPickerMenu = null;
        }

        application.setRecommendActivity(null);
    }

    /**
     * A second press while the Utils.timestamp difference is below 2 finishes the main activity.
     * Otherwise the press time is stored and a hint toast is shown. Example: a press at 100
     * followed by one at 101 exits. A press at 100 followed by one at 103 resets the stored time
     * to 103 and shows the toast again.
     */
    @Override
    public void onBackPressed() {
        long timestamp = Utils.timestamp();

        if (exitTimestamp != 0 && timestamp - exitTimestamp < 2) {
            if (application.getMainActivity() != null) {
                application.getMainActivity().finish();
            }
        } else {
            exitTimestamp = timestamp;
            toast(R.string.m0100);
        }
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public boolean isLangChangeFlag() {
        return langChangeFlag;
    }

    public void setLangChangeFlag(boolean langChangeFlag) {
        this.langChangeFlag = langChangeFlag;
    }

    /**
     * Works as a toggle: if the menu is already showing, this call only closes it. Each entry
     * closes the menu before acting, so a new screen never opens under a visible menu.
     */
    private void showMainMenu() {
        if (popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;
            return;
        }

        application.action("430", "4", true);

        popupMainMenuView = View.inflate(this, R.layout.popup_main_menu, null);
        popupMainMenu = new PopupWindow(popupMainMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMainMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMainMenu.setOutsideTouchable(true);

        LinearLayout parent = (LinearLayout) popupMainMenuView.findViewById(R.id.llMainMenuParent);
        LinearLayout pathMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llPath);
        LinearLayout mapMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llMapTap);
        LinearLayout metroMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llMetroTap);
        LinearLayout busMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llBusTap);
        LinearLayout favoriteMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llFavoriteTap);
        LinearLayout shareMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llShare);
        LinearLayout recommendMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llRecommend);
        LinearLayout recommendParentMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llRecommendParent);
        LinearLayout languageMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llLanguageSetting);
        LinearLayout versionMenu = (LinearLayout) popupMainMenuView.findViewById(R.id.llVersion);
        TextView tvLanguageTitle = (TextView) popupMainMenuView.findViewById(R.id.tvLanguageTitle);
        TextView tvLanguage = (TextView) popupMainMenuView.findViewById(R.id.tvLanguage);
        TextView tvVersion = (TextView) popupMainMenuView.findViewById(R.id.tvVersion);

        TextView tvMetro = (TextView) popupMainMenuView.findViewById(R.id.tvMetro);
        TextView tvMetroSub = (TextView) popupMainMenuView.findViewById(R.id.tvMetroSub);
        TextView tvFavorite = (TextView) popupMainMenuView.findViewById(R.id.tvFavorite);

        TextView tvVersionTitle = (TextView) popupMainMenuView.findViewById(R.id.tvVersionTitle);
        TextView tvMap = (TextView) popupMainMenuView.findViewById(R.id.tvMap);
        TextView tvNoInternet = (TextView) popupMainMenuView.findViewById(R.id.tvNoInternet);
        TextView tvUnlimitedFavorite = (TextView) popupMainMenuView.findViewById(R.id.tvUnlimitedFavorite);
        TextView tvShare = (TextView) popupMainMenuView.findViewById(R.id.tvShare);
        TextView tvRate = (TextView) popupMainMenuView.findViewById(R.id.tvRate);

        TextView tvBus = (TextView) popupMainMenuView.findViewById(R.id.tvBus);
        TextView tvBusAlert = (TextView) popupMainMenuView.findViewById(R.id.tvBusAlert);

        TextView tvFindWay = (TextView) popupMainMenuView.findViewById(R.id.tvFindWay);
        TextView tvWalkingRoute = (TextView) popupMainMenuView.findViewById(R.id.tvWalkingRoute);

        tvWalkingRoute.setText(res.getString(R.string.m0117));
        tvFindWay.setText(res.getString(R.string.m0103));
        tvBusAlert.setText(res.getString(R.string.m0077));
        tvBus.setText(res.getString(R.string.m0076));
        tvRate.setText(res.getString(R.string.m0074));
        tvShare.setText(res.getString(R.string.m0069));
        tvUnlimitedFavorite.setText(res.getString(R.string.m0065));
        tvNoInternet.setText(res.getString(R.string.m0063));
        tvMap.setText(res.getString(R.string.m0000));
        tvVersionTitle.setText(res.getString(R.string.m0062));
        tvFavorite.setText(res.getString(R.string.m0055));

        // These four entries are hidden here, so their click handlers below cannot be reached from
        // this screen.
        mapMenu.setVisibility(View.GONE);
        metroMenu.setVisibility(View.GONE);
        busMenu.setVisibility(View.GONE);
        favoriteMenu.setVisibility(View.GONE);

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
            }
        });

        pathMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                setLogState(false);

                Intent it = new Intent(RecommendActivity.this, MapPathActivity.class);
                it.putExtra("endTitle", "");
                it.putExtra("endLat", "0");
                it.putExtra("endLon", "0");
                startActivity(it);
                application.action("431", "4", true);
            }
        });

        mapMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMainActivity() != null) {
                    application.getMainActivity().menuSelect(0);
                }
                application.action("432", "4", true);
            }
        });

        metroMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(1);
                }
                application.action("433", "4", true);
            }
        });

        busMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(2);
                }
                application.action("434", "4", true);
            }
        });

        favoriteMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(3);
                }
                application.action("435", "4", true);

                setLogState(false);

                Intent intent = new Intent(RecommendActivity.this, FavoriteActivity.class);
                startActivity(intent);

                application.clearMenuBadge();
            }
        });

        shareMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                onShare();
                application.action("436", "4", true);
            }
        });

        languageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMarketType() > 1) {
                    showVersionLanguageSetting();
                } else {
                    showVersionLanguageSetting();
                }
                application.action("438", "4", true);
            }
        });

        versionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                application.action("439", "4", true);
                showVersion();
            }
        });

        tvVersion.setText(res.getString(R.string.m0036) + " 2.8.6");

        tvMetro.setText(res.getString(R.string.m0001));
        tvMetroSub.setText(res.getString(R.string.m0064));

        // Language codes 1 to 5 map to their display names. Any other code leaves the label empty.
        String lang = "";
        if (application.getUserLang().equals("1")) {
            lang = "한국어";
        } else if (application.getUserLang().equals("2")) {
            lang = "简体中文";
        } else if (application.getUserLang().equals("3")) {
            lang = "繁體中文";
        } else if (application.getUserLang().equals("4")) {
            lang = "English";
        } else if (application.getUserLang().equals("5")) {
            lang = "日本語";
        }
        tvLanguage.setText(lang);

        SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);

        recommendParentMenu.setVisibility(View.VISIBLE);

        // Stores recommendState "3" in preferences, then opens the app's own store page through a
        // market URI built from the package name. It logs two action codes.
        recommendMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                application.action("603", "", true);

                SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("recommendState", "3");
                editor.apply();

                Intent Rating = new Intent(Intent.ACTION_VIEW);
                Rating.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(Rating);
                application.action("437", "4", true);
            }
        });

        // The menu is placed 67dp below the top-left corner, using the display metrics held in dm.
        int appHeaderMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 67, dm);
        popupMainMenu.setAnimationStyle(R.style.mainMenu2);
        popupMainMenu.showAtLocation(llLeftMenuParent, Gravity.TOP | Gravity.LEFT, 0, appHeaderMargin);
    }

    /**
     * Shares the popupVersion field with showVersion. If either popup is open, calling this only
     * closes it and returns.
     */
    private void showVersionLanguageSetting() {
        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
            return;
        }

        popupVersionView = View.inflate(this, R.layout.language_setting_popup, null);
        popupVersion = new PopupWindow(popupVersionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupVersion.setBackgroundDrawable(new BitmapDrawable());
        popupVersion.setOutsideTouchable(true);

        LinearLayout parent  = (LinearLayout) popupVersionView.findViewById(R.id.llVersionParent);
        TextView tvVersion = (TextView) popupVersionView.findViewById(R.id.tvVersion);

        Button btCancel = (Button) popupVersionView.findViewById(R.id.btCancel);
        Button btChinese = (Button) popupVersionView.findViewById(R.id.btChinese);
        Button btTaiwan = (Button) popupVersionView.findViewById(R.id.btTaiwan);
        Button btJapanese = (Button) popupVersionView.findViewById(R.id.btJapanese);
        Button btEnglish = (Button) popupVersionView.findViewById(R.id.btEnglish);
        Button btKorean = (Button) popupVersionView.findViewById(R.id.btKorean);

        Button btChangeLanguage = (Button) popupVersionView.findViewById(R.id.btChangeLanguage);

        btChangeLanguage.setText(res.getString(R.string.m0101));

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.action("420", "", true);
            }
        });

        // Each button passes a language code to application.languageChange: simplified Chinese
        // "2", traditional Chinese "3", Japanese "5", English "4", Korean "1". These are the same
        // codes used in showMainMenu and onShare.
        btChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("2");
            }
        });

        btTaiwan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("3");
            }
        });
        btJapanese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("5");
            }
        });
        btEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("4");
            }
        });
        btKorean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("1");
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.action("420", "", true);
            }
        });

        btCancel.setText(res.getText(R.string.m0020));
    }

    /**
     * Turns off every tab highlight in both the adapter header and the top copy, then scrolls to
     * position 1. Callers highlight the chosen tab after this call. Both the adapter and
     * recyclerView must already exist.
     */
    public void clearCategoryView() {
        recommendCardviewAdpater.clearCategoryView();
        topTvAllTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        topTvTourTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        topTvStoreTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        topTvFoodTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        topTvCultureTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        topLlAllTabOnBar.setVisibility(View.GONE);
        topLlTourTabOnBar.setVisibility(View.GONE);
        topLlStoreTabOnBar.setVisibility(View.GONE);
        topLlFoodTabOnBar.setVisibility(View.GONE);
        topLlCultureTabOnBar.setVisibility(View.GONE);
        recyclerView.scrollToPosition(1);
    }

    /**
     * Refreshes after a language or data change. It fetches locale resources and shared tables
     * again, relabels the tab bar and category tabs, resets areaIndex and categoryIndex, and
     * rebuilds the cards. currentIdx is not reset, so the rating filter in createCardView still
     * follows the last chosen tab.
     */
    public void dataChange() {
        res = Utils.getCurrentLocaleResources(this);
        pois = application.getPois();
        recommends = application.getRecommends();
        areas = application.getAreas();

        categorys = application.getCategorys();

        busStations = application.getBusStations();

        TextView tvMap = (TextView) vTabMenu.findViewById(R.id.tvMapTap);
        TextView tvMetro = (TextView) vTabMenu.findViewById(R.id.tvMetroTap);
        TextView tvBus = (TextView) vTabMenu.findViewById(R.id.tvBusTap);
        TextView tvRecommend = (TextView) vTabMenu.findViewById(R.id.tvRecommendTap);
        TextView tvFavorite = (TextView) vTabMenu.findViewById(R.id.tvFavoriteTap);

        tvMap.setText(res.getString(R.string.m0000));
        tvMetro.setText(res.getString(R.string.m0001));
        tvBus.setText(res.getString(R.string.m0076));
        tvRecommend.setText(res.getString(R.string.m0506));
        tvFavorite.setText(res.getString(R.string.m0042));

        topTvAllTab.setText(res.getString(R.string.m0002));
        topTvTourTab.setText(res.getString(R.string.m0242));
        topTvStoreTab.setText(res.getString(R.string.m0243));
        topTvFoodTab.setText(res.getString(R.string.m0009));
        topTvCultureTab.setText(res.getString(R.string.m0004));

        areaIndex = 0;
        categoryIndex = 0;

        createCardView();
        recommendCardviewAdpater.dataChange();
        recyclerView.requestLayout();
        recommendCardviewAdpater.notifyDataSetChanged();
    }

    /**
     * Builds an email-type chooser intent. It then looks up every text/plain ACTION_SEND handler
     * on the device. A package containing "android.email" becomes the explicit target of the main
     * intent. Packages matching the listed name fragments each get their own LabeledIntent, shown
     * as extra choices.
     */
    private void onShare() {
        application.action("520", "", true);
        String tittle = getString(R.string.m0067);
        // Unknown language codes fall back to "en", the same value used for code "4".
        String strLang = "en";
        if (application.getUserLang().equals("1")) {
            strLang = "ko";
        } else if (application.getUserLang().equals("2")) {
            strLang = "cn";
        } else if (application.getUserLang().equals("3")) {
            strLang = "tw";
        } else if (application.getUserLang().equals("4")) {
            strLang = "en";
        } else if (application.getUserLang().equals("5")) {
            strLang = "jp";
        }
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("http://share.example/app/" + strLang + "/"));

        PackageManager pm = getPackageManager();
        Intent sendIntent2 = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent2.setType("text/plain");

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent2, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

        LabeledIntent intent_weibo = null;
        LabeledIntent intent_wechat = null;
        LabeledIntent intent_line = null;

        LabeledIntent intent_facebook = null;
        LabeledIntent intent_twitter = null;
        LabeledIntent intent_mms = null;
        LabeledIntent intent_gmail = null;

        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("android.email")) {
                sendIntent.setPackage(packageName);
            } else if (packageName.contains("tencent") || packageName.contains("line") || packageName.contains("weibo") || packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");

                if (packageName.contains("weibo")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/" + strLang + "/ " + tittle);
                    intent_weibo = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("tencent.mm") && intent_wechat == null) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/" + strLang + "/ " + tittle);
                    intent_wechat = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("naver.line")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/" + strLang + "/ " + tittle);
                    intent_line = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/" + strLang + "/ " + tittle);
                    intent_twitter = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/" + strLang + "/ ");
                    intent_facebook = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/" + strLang + "/ " + tittle);
                    intent_mms = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/" + strLang + "/ ");
                    intent_gmail = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                }
            }
        }

        // Extra choices are added in the fixed order of these checks, not in the order the
        // packages were found.
        if (intent_weibo != null) {
            intentList.add(intent_weibo);
        }
        if (intent_wechat != null) {
            intentList.add(intent_wechat);
        }
        if (intent_line != null) {
            intentList.add(intent_line);
        }
        if (intent_facebook != null) {
            intentList.add(intent_facebook);
        }
        if (intent_twitter != null) {
            intentList.add(intent_twitter);
        }
        if (intent_mms != null) {
            intentList.add(intent_mms);
        }
        if (intent_gmail != null) {
            intentList.add(intent_gmail);
        }

        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

        Intent openInChooser = Intent.createChooser(sendIntent, getString(R.string.m0069));
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        setLogState(false);
        // Started for a result with request code 1. Logging is switched off first, as it is before
        // every screen change in this class.
        startActivityForResult(openInChooser, 1);
    }

    /**
     * Maps a tab name to a category code and a categoryIndex. An unknown string leaves both
     * unchanged. The working list is rebuilt from the full recommends table with ranks renumbered
     * from 1. Example: codes [1, 6, 8, 2] with tour selected give rows (0, 1) and (2, 2). If no
     * row matches, the previous list is kept.
     */
    private void loadCategory(String str) {
        switch (str) {
            case "all":
                currentIdx = 0;
                categoryIndex = 1;
                break;
            case "tour":
                currentIdx = 1;
                categoryIndex = 2;
                break;
            case "store":
                currentIdx = 6;
                categoryIndex = 3;
                break;
            case "food":
                currentIdx = 7;
                categoryIndex = 4;
                break;
            case "culture":
                currentIdx = 2;
                categoryIndex = 5;
                break;
        }
        application.action("1300", String.valueOf(currentIdx), true);

        // The rebuild runs only while recommend is non-empty. New rows have three columns, so any
        // station names from loadSearchWithStation are dropped.
        if (recommend.size() > 0) {
            DataTable tmp = new DataTable();
            int index = 1;
            for (int i = 0; i < recommends.size(); i++) {
                if (currentIdx == 0) {
                    DataRow row = new DataRow();
                    row.add(String.valueOf(i));
                    row.add(String.valueOf(i + 1));
                    row.add(String.valueOf(-1));
                    tmp.add(row);
                } else {
                    DataRow row = new DataRow();
                    if (currentIdx == 1) {
                        if (1 == Integer.parseInt(recommends.get(i).get(2))) {
                            row.add(String.valueOf(i));
                            row.add(String.valueOf(index++));
                            row.add(String.valueOf(-1));
                            tmp.add(row);
                        } else if (8 == Integer.parseInt(recommends.get(i).get(2))) {
                            row.add(String.valueOf(i));
                            row.add(String.valueOf(index++));
                            row.add(String.valueOf(-1));
                            tmp.add(row);
                        }
                    } else if (currentIdx == Integer.parseInt(recommends.get(i).get(2))) {
                        row.add(String.valueOf(i));
                        row.add(String.valueOf(index++));
                        row.add(String.valueOf(-1));
                        tmp.add(row);
                    }
                }
            }
            if (tmp.size() > 0) {
                recommend.clear();
                recommend.addAll(tmp);
            }
            createCardView();
            recommendCardviewAdpater.notifyDataSetChanged();
        }

        // Adapter paging state is reset after every category change, whether or not the list was
        // rebuilt.
        recommendCardviewAdpater.setPageNum(2);
        recommendCardviewAdpater.setTempPosition(0);
    }

    /**
     * Synchronous first pass: with categoryIndex at 0, every recommends row goes into recommend
     * with rank i + 1. The background pass then repeats this and adds station names.
     */
    private void loadSearch() {
        DataTable tmp = new DataTable();

        if (recommends.size() > 0) {
            for (int i = 0; i < recommends.size(); i++) {
                if (categoryIndex == 0) {
                    DataRow row = new DataRow();
                    row.add(String.valueOf(i));
                    row.add(String.valueOf(i + 1));
                    row.add(String.valueOf(-1));
                    tmp.add(row);
                }
            }
            if (tmp.size() > 0) {
                recommend.clear();
                recommend.addAll(tmp);
            }
        }

        loadSearchWithStation();
    }

    /**
     * Runs on a worker thread, which reads recommends, pois and poiLocs while building its own
     * table. Only the final swap into recommend is posted to the UI thread, so the shared list is
     * only changed there. The swap does not rebuild the cards; the next createCardView shows the
     * new rows.
     */
    private void loadSearchWithStation() {
        Thread mgr = new Thread(new Runnable() {
            public void run() {
                DataTable tmp = new DataTable();
                if (recommends.size() > 0) {
                    for (int i = 0; i < recommends.size(); i++) {
                        if (categoryIndex == 0) {
                            DataRow row = new DataRow();
                            row.add(String.valueOf(i)); //추천 섹션 ID와 동일한 인덱스 값
                            row.add(String.valueOf(i + 1)); //추천 섹션 우선 순위
                            row.add(String.valueOf(-1)); //카테고리 인덱스값 없음

                            int locIndex = Integer.parseInt(pois.get(Integer.parseInt(recommends.get(i).get(5))).get(5));
                            float lat = 0;
                            float lon = 0;

                            // Reads latitude and then longitude from the recommendation's 16-byte
                            // record. Records where either value is not positive are skipped for
                            // the nearby search.
                            ByteBuffer buf = ByteBuffer.wrap(poiLocs, locIndex * 16, 8);
                            lat = buf.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            lon = buf.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                            StringBuilder sameStations = new StringBuilder();

                            if (lat > 0 && lon > 0) {
                                int totalHit = 0;

                                // Scans pois from the start only while column 3 equals "9" and
                                // stops at the first other value. This relies on those rows coming
                                // first in the table.
                                for (int si = 0; si < pois.size(); si++) {
                                    if (!pois.get(si).get(3).equals("9")) {
                                        break;
                                    }
                                    int locIndex2 = Integer.parseInt(pois.get(si).get(5));
                                    float lat2 = 0;
                                    float lon2 = 0;

                                    ByteBuffer buf2 = ByteBuffer.wrap(poiLocs, locIndex2 * 16, 8);
                                    lat2 = buf2.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                    lon2 = buf2.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                                    double distance = Utils.distFrom(lat, lon, lat2, lon2);

                                    // Collects at most three names within the distance threshold.
                                    // Example: hits A, B and C give "A, B, C", and the loop stops
                                    // after the third hit.
                                    if (distance < 1.5) {
                                        totalHit++;

                                        if (totalHit == 1) {
                                            sameStations = new StringBuilder(Utils.fullTitle(pois.get(si).get(1)));
                                        } else {
                                            sameStations.append(", ");
                                            sameStations.append(Utils.fullTitle(pois.get(si).get(1)));
                                        }

                                        if (totalHit > 2) {
                                            break;
                                        }
                                    }
                                }
                            }

                            row.add(sameStations.toString());
                            tmp.add(row);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tmp.size() > 0) {
                                recommend.clear();
                                recommend.addAll(tmp);
                            }
                        }
                    });
                }
            }
        });
        mgr.start();
    }

    /**
     * Opens the place screen in recommendation-detail mode. The recommends index is passed under
     * the "poiIndex" key as a string.
     */
    public void viewMoreInfo(int recommendsIndex) {
        setLogState(false);

        Intent it = new Intent(this, MapPoiActivity.class);
        it.putExtra("recommendDetail", "1");
        it.putExtra("poiIndex", String.valueOf(recommendsIndex));
        startActivity(it);
    }

    /**
     * Returns the live working list itself, so callers see later changes and can modify it.
     */
    public DataTable getRecommend() {
        return recommend;
    }

    public LatLong getCurrentLocation() { return currentLocation; }

    /**
     * Uses reflection to replace the picker's private divider drawable with a solid colour. It
     * stops after the first field named mSelectionDivider. If that field is missing or cannot be
     * set, the picker is left unchanged and nothing is reported.
     */
    private void setNumberPickerDividerColor(NumberPicker p) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(res.getColor(R.color.BoxListTextColor));
                    pf.set(p, colorDrawable);
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    /**
     * Records the cleared state in the application and hides the badge so it stays hidden on the
     * next onCreate.
     */
    public void clearMenuBadge() {
        application.setNewMenuBadge("1");
        llBadgeNew.setVisibility(View.GONE);
    }

    public void clearTabBarBadge() {
        application.setNewRecommendTapbarMenu("1");
    }

    /**
     * Finds the closest poi within 0.01 degrees on each axis. A binary search on latitude finds
     * the start record, and the scan continues until latitude passes the upper bound. Example: at
     * latitude 37.50 the window is 37.49 to 37.51. Only pois whose column 4 is at most 0 count,
     * and closeness is the squared difference in degrees. Returns the pois column 0 id, or 0 when
     * nothing qualifies.
     */
    private int nearPoi(float latitude, float longitude) {
        int startIdx = searchPoiBIndex(latitude - 0.01f, 0, (poiLocs.length/16) - 1, poiLocs);
        float lat = 0;
        float lon = 0;
        float dlat = 0;
        float dlon = 0;
        float nearDist = 100000;
        int nearPoiId = -1;

        // longitude -0.01f 보다 큰 pois을 선택한다.
        for (int i=startIdx;i<(poiLocs.length/16);i++) {
            ByteBuffer buf2 = ByteBuffer.wrap(poiLocs, i * 16, 12);
            lat = buf2.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            lon = buf2.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            int poiIndex = buf2.order(ByteOrder.LITTLE_ENDIAN).getInt();

            if (latitude+0.01f < lat) {
                break;
            } else {
                // If pois is not loaded yet, it is fetched and the scan ends, so this call returns
                // 0.
                if (pois == null) {
                    pois = application.getPois();
                    break;
                } else {
                    // A record whose pois row is missing or fails to parse is skipped instead of
                    // ending the search.
                    try {
                        if (Integer.parseInt(pois.get(poiIndex).get(4)) <= 0) {
                            if (lon >= longitude - 0.01f && lon <= longitude + 0.01f) {
                                dlon = lon - longitude;
                                dlat = lat - latitude;
                                dlat = dlat * dlat + dlon * dlon;
                                if (nearDist > dlat) {
                                    nearDist = dlat;
                                    nearPoiId = Integer.parseInt(pois.get(poiIndex).get(0));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (nearPoiId > 0) {
            return nearPoiId;
        }
        return 0;
    }

    /**
     * Bisection over record indices, comparing each record's first float (latitude) with value.
     * Integer division runs before ceil, so middle is rounded down. It ends when middle equals
     * begin, that is when the range is one record wide. Example: begin 0 and end 9 give middle 4;
     * if record 4's latitude exceeds value, the search continues on 0 to 4.
     */
    private int searchPoiBIndex(float value, int begin, int end, byte[] poiLocs) {
        int middle = (int) Math.ceil((begin+end)/2);
        ByteBuffer buf2 = ByteBuffer.wrap(poiLocs, middle*16, 4);
        float svalue = buf2.order(ByteOrder.LITTLE_ENDIAN).getFloat();

        if (middle == begin) {
            return middle;
        } else {
            if (svalue > value) {
                return searchPoiBIndex(value, begin, middle, poiLocs);
            } else {
                return searchPoiBIndex(value, middle, end, poiLocs);
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
    }

    public void setBackgroundState(boolean backgroundState) {
        this.backgroundState = backgroundState;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Reads the city's favorites into a temporary table, then clears and refills the existing
     * favorite table in place. Callers that hold the table from getFavorite see the new rows.
     * Longitude and latitude are read as doubles and stored as strings.
     */
    private void loadFavoriteFromDb() {
        DataTable dt = new DataTable();

        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq, favorite_select from tb_favorite where city_id=" + application.getUserCity() + " order by favorite_title";
        Cursor cursor = db.rawQuery(sql, null);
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

        favorite.clear();
        if (dt.size() > 0) {
            favorite.addAll(dt);
        }

    }

    /**
     * Shows a centred confirmation popup over the grid. OK removes the favorite for the given
     * recommend position and refreshes the grid. Tapping the background or Cancel only closes the
     * popup.
     */
    private void removeRecommendFavoriteConfirm(int idx) {
        popupDeleteConfirmView = View.inflate(this, R.layout.favorite_delete_confirm, null);
        popupDeleteConfirm = new PopupWindow(popupDeleteConfirmView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout llMenuParent = (RelativeLayout) popupDeleteConfirmView.findViewById(R.id.llMenuParent);
        Button btCancel = (Button) popupDeleteConfirmView.findViewById(R.id.btCancel);
        Button btOK = (Button) popupDeleteConfirmView.findViewById(R.id.btOK);
        TextView tvTitle = (TextView) popupDeleteConfirmView.findViewById(R.id.tvDeleteFavorite);
        tvTitle.setText(res.getString(R.string.m0056));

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

        btCancel.setText(res.getText(R.string.m0020));

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;

                removeFavorite(idx);
                recommendCardviewAdpater.notifyDataSetChanged();
            }
        });

        btOK.setText(res.getText(R.string.m0026));

        popupDeleteConfirm.showAtLocation(recyclerView, Gravity.CENTER, 0, 0);
    }

    /**
     * Same confirmation flow, but centred on the whole window and without a grid refresh.
     * removeFavorite reads idx as a position in recommend, not in favorite.
     */
    public void removeFavoriteConfirm(int idx) {
        popupDeleteConfirmView = View.inflate(this, R.layout.favorite_delete_confirm, null);
        popupDeleteConfirm = new PopupWindow(popupDeleteConfirmView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout llMenuParent = (LinearLayout) popupDeleteConfirmView.findViewById(R.id.llMenuParent);
        Button btCancel = (Button) popupDeleteConfirmView.findViewById(R.id.btCancel);
        Button btOK = (Button) popupDeleteConfirmView.findViewById(R.id.btOK);
        TextView tvTitle = (TextView) popupDeleteConfirmView.findViewById(R.id.tvDeleteFavorite);
        tvTitle.setText(res.getString(R.string.m0056));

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

        btCancel.setText(res.getText(R.string.m0020));

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;

                removeFavorite(idx);
            }
        });
        btOK.setText(res.getText(R.string.m0026));
        popupDeleteConfirm.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Finds the pois row for poiId with a linear search on column 0. If no row is found or its
     * column 4 is non-zero, the map centres on the favorite's own coordinates and title. Otherwise
     * it centres on the pois row. In every case it then asks the main activity to switch to the
     * map slot.
     */
    public void viewLocation(int poiId, int idx) {
        if (poiId > 0) {
            int poiIndex = -1;

            for (int i = 0; i < pois.size(); i++) {
                if (pois.get(i).get(0).equals(String.valueOf(poiId))) {
                    poiIndex = i;
                    break;
                }
            }
            if (poiIndex < 0 || Float.parseFloat(pois.get(poiIndex).get(4)) != 0) {
                // Lat, Lon 주소로 이동
                float lat = Float.parseFloat(favorite.get(idx).get(3));
                float lon = Float.parseFloat(favorite.get(idx).get(2));
                String title = favorite.get(idx).get(0);
                application.action("111", "", true);
                if (application.getMapActivity() != null) {
                    application.getMapActivity().viewLocationLatLon(title, lat, lon, 4);
                    application.getMapActivity().changeViewToMarkLocation();
                }
            } else {
                application.action("111", String.valueOf(poiId), true);
                if (application.getMapActivity() != null) {
                    application.getMapActivity().viewLocation(poiIndex, -1, 4);
                    application.getMapActivity().changeViewToMarkLocation();
                }
            }
        } else {
            float lat = Float.parseFloat(favorite.get(idx).get(3));
            float lon = Float.parseFloat(favorite.get(idx).get(2));
            String title = favorite.get(idx).get(0);
            application.action("111", "", true);
            if (application.getMapActivity() != null) {
                application.getMapActivity().viewLocationLatLon(title, lat, lon, 4);
                application.getMapActivity().changeViewToMarkLocation();
            }
        }

        if (application.getMainActivity() != null) {
            setLogState(false);
            application.getMainActivity().menuSelect(0);
        }
    }

    /**
     * Uses the same rules as viewLocation to choose between a route to the favorite's stored
     * coordinates and a route to a pois row. It does not switch tabs. The last argument to
     * viewPath is the title when the poi lookup failed and "0" when no poi id was given.
     */
    public void viewPath(int poiId, int idx) {
        setLogState(false);
        if (poiId > 0) {
            int poiIndex = -1;

            for (int i = 0; i < pois.size(); i++) {
                if (pois.get(i).get(0).equals(String.valueOf(poiId))) {
                    poiIndex = i;
                    break;
                }
            }
            if (poiIndex < 0 || Float.parseFloat(pois.get(poiIndex).get(4)) != 0) {
                float lat = Float.parseFloat(favorite.get(idx).get(3));
                float lon = Float.parseFloat(favorite.get(idx).get(2));
                String title = favorite.get(idx).get(0);
                application.action("181", "", true);
                if (application.getMapActivity() != null) {
                    application.getMapActivity().viewPath(title, lat, lon, title);
                }
            } else {
                application.action("181", String.valueOf(poiId), true);
                if (application.getMapActivity() != null) {
                    application.getMapActivity().viewPathIndex(poiIndex, -1);
                }
            }
        } else {
            float lat = Float.parseFloat(favorite.get(idx).get(3));
            float lon = Float.parseFloat(favorite.get(idx).get(2));
            String title = favorite.get(idx).get(0);
            application.action("181", "", true);
            if (application.getMapActivity() != null) {
                application.getMapActivity().viewPath(title, lat, lon, "0");
            }
        }
    }

    /**
     * Resolves poiId to a pois row and shows a toast if it is not found. Rows with column 3 equal
     * to "10" open the bus station screen, using the station whose record points at that pois row.
     * Any other row opens the place screen.
     */
    public void viewMoreInfo(int poiId, int idx) {
        if (poiId > 0) {
            int poiIndex = -1;
            for (int i = 0; i < pois.size(); i++) {
                if (pois.get(i).get(0).equals(String.valueOf(poiId))) {
                    poiIndex = i;
                    break;
                }
            }

            if (poiIndex < 0) {
                toast(R.string.m0057);
                return;
            }

            if (pois.get(poiIndex).get(3).equals("10")) {
                int stationId = 0;
                // Looks for a 20-byte record whose second int equals the pois row. A matching
                // station whose id is 0 looks the same as no match, and in that case no screen
                // opens.
                for (int i = 0; i < busStations.length / 20; i++) {
                    ByteBuffer buf = ByteBuffer.wrap(busStations, i * 20, 20);
                    stationId = buf.order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (poiIndex == buf.order(ByteOrder.LITTLE_ENDIAN).getInt()) {
                        break;
                    } else {
                        stationId = 0;
                    }
                }
                if (stationId != 0) {
                    setLogState(false);
                    application.action("724", pois.get(poiIndex).get(0), true);
                    Intent it = new Intent(this, BusStationActivity.class);
                    it.putExtra("stationId", String.valueOf(stationId));
                    application.setLatestStationId(stationId);
                    startActivity(it);
                }
            } else {
                application.action("121", String.valueOf(poiId), true);
                setLogState(false);
                Intent it = new Intent(this, MapPoiActivity.class);
                it.putExtra("poiIndex", String.valueOf(poiIndex));
                startActivity(it);
            }
        } else {
            toast(R.string.m0057);
        }
    }

    /**
     * Removes the favorite for a position in recommend. Commas in the title and description are
     * replaced by spaces so the logged value stays two comma-separated fields. Example: "A, B"
     * with "x,y" becomes "A  B,x y". The delete matches on poi id alone, so rows with that id are
     * removed in every city.
     */
    private void removeFavorite(int idx) {
        int recommendIdx = Integer.parseInt(recommend.get(idx).get(0));
        int poiIndex = Integer.parseInt(recommends.get(recommendIdx).get(5));
        String title = Utils.fullTitle(pois.get(poiIndex).get(1));
        String desc = pois.get(poiIndex).get(2);

        application.action("310", title.replace(",", " ") + "," + desc.replace(",", " "), true);

        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "delete from tb_favorite where favorite_poi_id=" + pois.get(poiIndex).get(0);
        db.execSQL(sql);
        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }
        db.close();

        loadFavoriteFromDb();
        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }
    }

    /**
     * Toggle. If the poi behind this recommend position is already in the loaded favorites
     * (matched on column 4), it is removed. Otherwise it is added and action 1322 is logged. The
     * grid is refreshed in both cases so the card's favorite state updates.
     */
    public void recommendFavorite(int idx) {
        int recommendIdx = Integer.parseInt(recommend.get(idx).get(0));
        int poiIndex = Integer.parseInt(recommends.get(recommendIdx).get(5));
        int favoriteCount = 0;
        if (favorite != null) {
            for (int i = 0; i < favorite.size(); i++) {
                if (pois.get(poiIndex).get(0).equals(favorite.get(i).get(4))) {
                    favoriteCount++;
                    break;
                }
            }
        }

        if (favoriteCount != 0) {
            removeFavorite(idx);
            recommendCardviewAdpater.notifyDataSetChanged();
        } else {
            addFavorite(poiIndex);
            recommendCardviewAdpater.notifyDataSetChanged();

            application.action("1322", pois.get(poiIndex).get(0) + "," + "" + "," + "" + "," + "0" + "," + "0" + ",", true);
        }
    }

    /**
     * Adds a pois row as a favorite of the current city unless a row with the same poi id already
     * exists there. Coordinates come from its poiLocs record. If that read fails they stay 0 and
     * the row is still inserted. Title and description go through Utils.q before being placed in
     * the SQL text.
     */
    private void addFavorite(int index) {
        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = helper.getReadableDatabase();

        int favoriteCount = 0;
        String sql = "select * from tb_favorite where favorite_poi_id='" + pois.get(index).get(0) + "' and city_id=" + application.getUserCity();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            favoriteCount++;
        }
        cursor.close();
        if (favoriteCount <= 0) {
            float lon = 0;
            float lat = 0;
            try {
                int poiIndex = Integer.parseInt(pois.get(index).get(5));

                ByteBuffer buf = ByteBuffer.wrap(poiLocs, poiIndex * 16, 8);
                lat = buf.order(ByteOrder.LITTLE_ENDIAN).getFloat(); // lat
                lon = buf.order(ByteOrder.LITTLE_ENDIAN).getFloat(); // lon

            } catch (Exception e) {
            }

            String title = Utils.fullTitle(pois.get(index).get(1));
            int poi_id = Integer.parseInt(pois.get(index).get(0));
            String desc = pois.get(index).get(2);

            sql = "insert into tb_favorite (favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_sort, city_id) values (" + Utils.q(title) + ", " + Utils.q(desc) + ", " + lon + ", " + lat + ", " + poi_id + ", '0', " + application.getUserCity() + ") ";
            db.execSQL(sql);

            String paramOther = poi_id + "," + "" + "," + "" + "," + "0" + "," + "0" + ",";
            application.action("1081", paramOther, true);
            if (application.getMapActivity() != null) {
                application.getMapActivity().regionUpdate(2, true);
            }
        }
        db.close();

        // The in-memory list is reloaded and the map refreshed even when the favorite already
        // existed and nothing was inserted.
        loadFavoriteFromDb();
        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }
    }

    /**
     * Returns the on-screen area of the view as a whole-number percent of its full size,
     * truncated. Example: a 1000x200 view showing 1000x150 gives 75. Returns -1 when the view is
     * not shown or has no visible part. The scroll listener treats -1 as below 95.
     */
    public int getVisiblePercent(View v) {
        if (v.isShown()) {
            Rect r = new Rect();
            if (v.getGlobalVisibleRect(r)) {
                double sVisible = r.width() * r.height();
                double sTotal = v.getWidth() * v.getHeight();
                return (int) (sVisible * 100 / sTotal);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Posted to the view's queue so the change runs after the current scroll callback.
     * bringToFront draws the bar above the list inside its parent.
     */
    private void visibleTopToolbar() {
        flTopCategoryList.post(new Runnable() {
            @Override
            public void run() {
                flTopCategoryList.setVisibility(View.VISIBLE);
                flTopCategoryList.bringToFront();
            }
        });
    }

    private void goneTopToolbar() {
        flTopCategoryList.post(new Runnable() {
            @Override
            public void run() {
                flTopCategoryList.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Toggles a favorite's plan selection by its sequence key. Rows with a non-positive key are
     * ignored. Deselecting is always allowed. Selecting is refused with a toast once 14 rows are
     * selected, and that count covers every row in the table, not only this city. The list is
     * reloaded afterwards so column 6 matches the database.
     */
    public void selectFavorite(int idx) {
        int favoriteSeq = Integer.parseInt(favorite.get(idx).get(5));
        int isSelect = Integer.parseInt(favorite.get(idx).get(6));
        if (favoriteSeq > 0) {
            DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
            SQLiteDatabase db = helper.getWritableDatabase();
            String sql = "select count(*) from tb_favorite where favorite_select=1";
            Cursor cursor = db.rawQuery(sql, null);
            int selectCount = 0;
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    selectCount = cursor.getInt(0);
                }
            }
            if (isSelect > 0) {
                sql = "update tb_favorite set favorite_select=0 where favorite_seq=" + favoriteSeq;
                db.execSQL(sql);
            } else if (selectCount >= 14) {
                toast(R.string.m0156);
            } else {
                sql = "update tb_favorite set favorite_select=1 where favorite_seq=" + favoriteSeq;
                db.execSQL(sql);
            }
            db.close();
            cursor.close();
            loadFavoriteFromDb();
        }
    }

    /**
     * Needs at least two selected favorites. It builds a symmetric matrix of distances scaled by
     * 1000 and truncated to int, asks TSPEngine for the shortest Hamiltonian path, and passes the
     * selected rows in that order to the map activity. The progress dialog is shown only when a
     * map activity exists.
     */
    public void makePlan() {
        order = new int[favorite.size()];
        TSPEngine tsp = new TSPEngine();
        DataTable planFavorite = new DataTable();
        for (int i = 0; i < favorite.size(); i++) {
            if (Integer.parseInt(favorite.get(i).get(6)) > 0) {
                planFavorite.add(favorite.get(i));
            }
        }

        if (planFavorite.size() < 2) {
            toast(R.string.m0159);
            return;
        }

        int size = planFavorite.size();
        int[][] poiTable = new int[planFavorite.size()][planFavorite.size()];

        // Only the upper triangle is computed. Cells below the diagonal copy their mirror, which
        // is already filled because row j < i was done earlier. Example: a distance of 0.8437 is
        // stored as 843.
        for (int i = 0; i < planFavorite.size(); i++) {
            for (int j = 0; j < planFavorite.size(); j++) {
                if (i == j) {
                    poiTable[i][j] = 0;
                } else if (i > j) {
                    poiTable[i][j] = poiTable[j][i];
                } else {
                    float dist = Utils.distFrom(Float.parseFloat(planFavorite.get(i).get(3)), Float.parseFloat(planFavorite.get(i).get(2)), Float.parseFloat(planFavorite.get(j).get(3)), Float.parseFloat(planFavorite.get(j).get(2)));
                    int dist2 = (int)(dist * 1000);
                    poiTable[i][j] = dist2;
                }
            }
        }

        int[] result = tsp.getShortestHamiltonianPath(poiTable);

        // The n-th selected favorite gets result[n]. Unselected rows keep 0, so order lines up
        // with favorite positions, not with planFavorite.
        int count = 0;
        for (int i = 0; i < favorite.size(); i++) {
            if (Integer.parseInt(favorite.get(i).get(6)) > 0) {
                order[i] = result[count];
                count++;
            }
        }
        DataTable TSPResult = new DataTable();
        for (int i = 0; i < result.length; i++) {
            TSPResult.add(planFavorite.get(result[i]));
        }

        if (application.getMapActivity() != null) {
            for (int i=0;i<result.length;i++) {
                Log.i("CHECK_RES", "result["+i+"] : "+result[i] + " planOrderResult.get("+i+") : " + TSPResult.get(i));
            }
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_progress);
            application.getMapActivity().viewPlanRoute(TSPResult);
        }
    }

    /**
     * Runs the same selection, distance matrix and TSP solve as makePlan, but only fills order and
     * logs it. It neither shows progress nor contacts the map.
     */
    public void initOrder() {
        order = new int[favorite.size()];
        TSPEngine tsp = new TSPEngine();
        DataTable planFavorite = new DataTable();
        for (int i = 0; i < favorite.size(); i++) {
            if (Integer.parseInt(favorite.get(i).get(6)) > 0) {
                planFavorite.add(favorite.get(i));
            }
        }

        if (planFavorite.size() < 2) {
            toast(R.string.m0159);
            return;
        }

        int size = planFavorite.size();
        int[][] poiTable = new int[planFavorite.size()][planFavorite.size()];

        for (int i = 0; i < planFavorite.size(); i++) {
            for (int j = 0; j < planFavorite.size(); j++) {
                if (i == j) {
                    poiTable[i][j] = 0;
                } else if (i > j) {
                    poiTable[i][j] = poiTable[j][i];
                } else {
                    float dist = Utils.distFrom(Float.parseFloat(planFavorite.get(i).get(3)), Float.parseFloat(planFavorite.get(i).get(2)), Float.parseFloat(planFavorite.get(j).get(3)), Float.parseFloat(planFavorite.get(j).get(2)));
                    int dist2 = (int)(dist * 1000);
                    poiTable[i][j] = dist2;
                }
            }
        }

        int[] result = tsp.getShortestHamiltonianPath(poiTable);

        int count = 0;
        for (int i = 0; i < favorite.size(); i++) {
            if (Integer.parseInt(favorite.get(i).get(6)) > 0) {
                order[i] = result[count];
                count++;
            }
        }
        if (order.length > 0) {
            for (int i=0;i<order.length;i++) {
                Log.i("order", "order["+i+"] : "+order[i]);
            }
        }
    }

    public DataTable getFavorite() {
        return favorite;
    }

    /**
     * Returns the filtered working list, the same object as getRecommend, not the full recommends
     * table.
     */
    public DataTable getRecommends() {
        return recommend;
    }

    public int[] getOrder() {
        return order;
    }

    /**
     * Uses the same toggle and popupVersion field as showVersionLanguageSetting. Tapping the
     * background or OK both just close the popup.
     */
    private void showVersion() {
        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
            return;
        }

        popupVersionView = View.inflate(this, R.layout.version_popup, null);
        popupVersion = new PopupWindow(popupVersionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupVersion.setBackgroundDrawable(new BitmapDrawable());
        popupVersion.setOutsideTouchable(true);

        LinearLayout parent  = (LinearLayout) popupVersionView.findViewById(R.id.llVersionParent);
        TextView tvTitle = (TextView) popupVersionView.findViewById(R.id.tvTitle);
        Button btOK = (Button) popupVersionView.findViewById(R.id.btOK);

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            }
        });

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            }
        });

        TextView tvVersionCode = (TextView) popupVersionView.findViewById(R.id.tvVersionCode);

        tvVersionCode.setText(res.getString(R.string.m0036) + " 2.8.6");

        btOK.setText(res.getText(R.string.m0015));
        tvTitle.setText(res.getText(R.string.m0036));
    }

    /**
     * Returns the value set by loadCategory (1 to 5 for the five tabs), or 0 before any tab is
     * chosen or after dataChange.
     */
    public int getCategoryIndex() {
        return categoryIndex;
    }
}
