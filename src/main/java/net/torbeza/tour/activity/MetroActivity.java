/*
 * Runs the metro tab: a bundled web page of the metro map, a station search list with recent picks
 * kept in SQLite, and a route list between two chosen stations. A station arrives from a search
 * row (searchStation), a tap on the page relayed over the JavaScript bridge (call), or a title
 * handed over by another screen (departFrom, arriveAt), and each path ends in setEndpoint. Once
 * both ends are set, setEndpoint calls findRoute, which runs searchPath twice over the packed
 * vertex and edge byte arrays and keeps the cheaper result. showRoute then turns that path into
 * the encoded entries read by MetroRouteAdapter. The search and recent-word tables are shared with
 * MetroSearchAdapter, so they are cleared and refilled in place, never replaced. dataChange
 * reloads resources and tables and rebuilds the labels, recent words and any shown route.
 */
package net.torbeza.tour.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MetroRouteAdapter;
import net.torbeza.tour.adapter.MetroSearchAdapter;
import net.torbeza.tour.javascript.MetroJavascriptInterface;
import net.torbeza.tour.javascript.MetroJavascriptInterfaceListener;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Edge;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.utility.VertexQueue;
import net.torbeza.tour.widget.MetroWebView;

/**
 * Metro tab screen. It shows the metro map page, searches stations with recent words kept in
 * tour.db (search_word_type 2), and shows the route between a departure and an arrival station
 * chosen from the search list, from the page, or handed over by the map popup or a station page.
 *
 * Station records, as MetroSearchAdapter and the page's Nuua.call read them, are URL-encoded
 * "poiId;lineName;stationName;lineLabel;lineColor;vertexIndex;stationText". Route entries, as
 * MetroRouteAdapter reads them, are URL-encoded "lineName;stationName;lineLabel;lineColor;
 * stationText", with "" between the two vertices of a transfer station.
 */
public class MetroActivity extends BaseActivity implements MetroJavascriptInterfaceListener {
    /**
     * Each popup field is non-null only while its window is shown. The show methods toggle:
     * calling one while its popup is open dismisses it, sets the field to null and returns without
     * opening anything.
     */
    private PopupWindow popupMainMenu = null;
    /**
     * The version popup and the language popup share this field. Opening either one while the
     * other is up only closes the open one.
     */
    private PopupWindow popupVersion = null;
    private View popupMainMenuView = null;
    private View popupVersionView = null;

    private LinearLayout llRootView = null;
    private LinearLayout llSearchRoot = null;
    private LinearLayout llSearch = null;
    private LinearLayout llLeftMenuParent = null;
    private LinearLayout llCancel = null;
    private LinearLayout llBadgeNew = null;
    private EditText etSearch = null;
    private ImageView ivSearch = null;
    private ImageView ivSearchClear = null;
    private TextView tvDepartFrom = null;
    private TextView tvArriveAt = null;
    private TextView tvRouteTitle = null;
    private MetroWebView wvMetro = null;
    private RecyclerView rvSearch = null;
    private RecyclerView rvRoute = null;
    private MetroSearchAdapter metroSearchAdapter = null;

    private LinearLayout llMapTap = null;
    private LinearLayout llMetroTap = null;
    private LinearLayout llBusTap = null;
    private LinearLayout llFavoriteTap = null;
    private LinearLayout llRecommendTap = null;
    private View vTabMenu = null;
    /**
     * Time of the first back press of an exit sequence, or 0 before any. onBackPressed compares
     * differences of Utils.timestamp() against 2.
     */
    private long exitTimestamp = 0;

    /**
     * pois, metroVertexes, metroEdges and metroLines come from the application in onCreate and
     * again in dataChange. The code here only reads them.
     */
    private DataTable pois = null;
    /**
     * Vertex records of 4 bytes each: a little-endian short pois row, one byte that searchPath
     * tests for > 0, and a byte index into metroLines. The vertex count is length / 4, so a
     * 400-byte array holds vertices 0 to 99.
     */
    private byte[] metroVertexes = null;
    /**
     * Edge records of 8 bytes each. The source and target vertex are little-endian 16-bit values
     * at offsets 0 and 2, and the cost is a little-endian int at offset 4, negative for a change
     * inside one station. searchEdgeBIndex binary-searches these records by source, so they must
     * be ordered by source vertex.
     */
    private byte[] metroEdges = null;
    /**
     * Indexed by the line byte of a vertex. Column 2 goes into records as the line name, column 0
     * as the label and column 1 as the colour.
     */
    private DataTable metroLines = null;

    /**
     * Rows shared with MetroSearchAdapter: column 0 is a station record. With an empty search
     * field it holds the recent words.
     */
    private DataTable search = null;
    /**
     * Recent words, newest first, column 0 a station record rebuilt from the stored vertex index,
     * so it follows the current language and equals the search rows of the same vertex.
     */
    private DataTable recentSearchWord = null;
    /**
     * [departure POI id, arrival POI id, summary title], then the route entries. Null while no
     * route is shown.
     */
    private String[] route = null;

    /** pois rows of the chosen stations, -1 while unset. */
    private int departRow = -1;
    /**
     * Both rows stay set when the route is dropped on back. Only setEndpoint changes them.
     */
    private int arriveRow = -1;
    /** Which end the next picked station fills: 0 departure, 1 arrival. */
    private int pickTarget = 0;

    /**
     * Created without a Looper argument inside onCreate, so it is bound to the UI thread and its
     * debounced search can touch views directly.
     */
    private Handler hdProcess = null;

    /**
     * Resources from Utils.getCurrentLocaleResources. Every label and colour in this screen is
     * read from it, and dataChange fetches it again.
     */
    private Resources res = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.metro_activity);
        res = Utils.getCurrentLocaleResources(this);

        // Registered with the application here; onDestroy sets the registration back to null, so
        // it lasts only as long as this activity.
        application.setMetroActivity(this);

        pois = application.getPois();
        metroVertexes = application.getMetroVertex();
        metroEdges = application.getMetroEdge();
        metroLines = application.getMetroLines();

        // These two tables are created once, and later code only clears and refills them. Any
        // holder of the references therefore sees the current rows.
        search = new DataTable();
        recentSearchWord = new DataTable();

        // what 0 is a debounced text search whose obj is the text at posting time; it is dropped
        // if the field has changed since.
        hdProcess = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    if (String.valueOf(msg.obj).equals(etSearch.getText().toString()) == true) {
                        loadSearch(etSearch.getText().toString());
                    }
                }
            }
        };

        llRootView = (LinearLayout) findViewById(R.id.llRootView);
        llSearchRoot = (LinearLayout) findViewById(R.id.llSearchRoot);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearchClear = (ImageView) findViewById(R.id.ivSearchClear);
        tvDepartFrom = (TextView) findViewById(R.id.tvDepartFrom);
        tvArriveAt = (TextView) findViewById(R.id.tvArriveAt);
        tvRouteTitle = (TextView) findViewById(R.id.tvRouteTitle);

        rvSearch = (RecyclerView) findViewById(R.id.rvSearch);
        metroSearchAdapter = new MetroSearchAdapter(this);
        rvSearch.setAdapter(metroSearchAdapter);
        // Touching the list hides the keyboard. Returning false leaves the touch to the
        // RecyclerView, so scrolling and row clicks still work.
        rvSearch.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                return false;
            }
        });

        rvRoute = (RecyclerView) findViewById(R.id.rvRoute);

        // The page hands a tapped station to call() through the bridge named by the interface.
        wvMetro = (MetroWebView) findViewById(R.id.wvMetro);
        // Setting a plain WebViewClient makes links inside the page load in this WebView instead
        // of being handed to another app. JavaScript must be enabled for the page to reach the
        // bridge.
        wvMetro.setWebViewClient(new WebViewClient());
        wvMetro.getSettings().setJavaScriptEnabled(true);
        MetroJavascriptInterface js = new MetroJavascriptInterface(this, this);
        wvMetro.addJavascriptInterface(js, js.getInterfaceName());
        wvMetro.loadUrl("file:///android_asset/metro.html");

        llLeftMenuParent = (LinearLayout) findViewById(R.id.llLeftMenuParent);
        llLeftMenuParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMainMenu();
            }
        });
        llBadgeNew = (LinearLayout) findViewById(R.id.llBadgeNew);

        // The badge shows until the stored flag is set. clearMenuBadge sets the flag and hides
        // this view.
        if (application.getNewMenuBadge() == false) {
            llBadgeNew.setVisibility(View.VISIBLE);
        }

        llSearch = (LinearLayout) findViewById(R.id.llSearch);
        llSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSearch();
            }
        });

        // Tapping an end chooses which one the next picked station fills.
        tvDepartFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickTarget = 0;
                labelEndpoints();
                startSearch();
            }
        });
        tvArriveAt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickTarget = 1;
                labelEndpoints();
                startSearch();
            }
        });

        etSearch = (EditText) findViewById(R.id.etSearch);
        // Gaining focus enters search mode and fills the list at once. Any pending debounced
        // search is dropped first, so it does not run a second time. Losing focus does nothing
        // here.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                    changeViewToOnFocusIn();

                    hdProcess.removeMessages(0);

                    if (etSearch.getText().toString().trim().length() > 0) {
                        loadSearch(etSearch.getText().toString());

                        ivSearchClear.setVisibility(View.VISIBLE);
                    } else {
                        // Logged with action 810 only when the field gains focus while blank,
                        // which is when the recent words are listed.
                        application.action("810", "1", true);

                        loadRecentSearchWordFromDb();
                    }
                }
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hdProcess.removeMessages(0);

                if (s.toString().trim().length() > 0) {
                    // Debounce. Each edit drops the pending search message and posts the current
                    // text 200 ms later.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = s.toString();
                    hdProcess.sendMessageDelayed(msg, 200);
                } else {
                    // Blank input shows the recent-word list instead.
                    loadRecentSearchWordFromDb();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // The clear icon shows only for non-blank text while the field has focus. Text set
            // while unfocused, such as by process(1), hides it.
            public void afterTextChanged(Editable s) {
                if (etSearch.getText().toString().trim().length() > 0 && etSearch.hasFocus() == true) {
                    ivSearchClear.setVisibility(View.VISIBLE);
                } else {
                    ivSearchClear.setVisibility(View.INVISIBLE);
                }
            }
        });
        ivSearchClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text fires the watcher, which switches the list to recent words.
                etSearch.setText(null);
            }
        });
        // The Search, Done and Next keys all behave alike. Other actions return false so the
        // keyboard handles them itself.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    String word = etSearch.getText().toString().trim();

                    if (word.length() > 0) {
                        // The pending debounced search is run now, so the log sees its result.
                        hdProcess.removeMessages(0);
                        loadSearch(etSearch.getText().toString());

                        if (search.size() > 0) {
                            // The word is logged as 200 when the search found rows and as 201 when
                            // it found none. A blank word is not logged.
                            application.action("200", word, true);
                        } else {
                            application.action("201", word, true);
                        }
                    }

                    // The keyboard closes even for a blank word. Returning true consumes the
                    // action.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                    return true;
                } else {
                    return false;
                }
            }
        });

        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        // Cancel restores the search bar look, then process(1) empties the field and shows the
        // route or the page.
        llCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeViewToOnFocusOut();
                process(1);
            }
        });

        vTabMenu = findViewById(R.id.tab_menu);
        llMapTap = (LinearLayout) vTabMenu.findViewById(R.id.llMapTap);
        // Each tab button calls setLogState(false) and switches tabs through the main activity,
        // then logs its own action code. When no main activity is registered, only the log is
        // written.
        llMapTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(0);
                }

                application.action("440", "1", true);
            }
        });

        llMetroTap = (LinearLayout) vTabMenu.findViewById(R.id.llMetroTap);
        TextView tvMetroTap = (TextView) vTabMenu.findViewById(R.id.tvMetroTap);
        // The metro tab is drawn as the current one, with the main colour and its own icon.
        tvMetroTap.setTextColor(res.getColor(R.color.MainColor));
        ImageView ivMetroTap = (ImageView) vTabMenu.findViewById(R.id.ivMetroTap);
        ivMetroTap.setImageResource(R.drawable.n_btn_public);
        llMetroTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(1);
                }

                application.action("441", "1", true);
            }
        });

        llBusTap = (LinearLayout) vTabMenu.findViewById(R.id.llBusTap);
        llBusTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(2);
                }

                application.action("442", "1", true);
            }
        });

        llFavoriteTap = (LinearLayout) vTabMenu.findViewById(R.id.llFavoriteTap);
        llFavoriteTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(3);
                }

                application.action("443", "1", true);
            }
        });

        llRecommendTap = (LinearLayout) vTabMenu.findViewById(R.id.llRecommendTap);
        llRecommendTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(4);
                }

                application.action("444", "1", true);
                // The recommend tab also clears the tab-bar badge flag through the application.
                application.clearTabBarBadge();
            }
        });

        // Labels the screen and loads the recent words.
        dataChange();
    }

    /**
     * Restores the idle look of the search bar and hides the keyboard. It leaves the list, the
     * cancel button and the tab bar as they are, so callers that must fully leave search mode
     * follow it with process(1).
     */
    private void changeViewToOnFocusOut() {
        ivSearch.setVisibility(View.VISIBLE);
        llSearchRoot.setBackgroundColor(res.getColor(R.color.SearchBarBackgroundColor));
        etSearch.setBackgroundColor(res.getColor(R.color.SearchBarBackgroundColor));
        etSearch.setTextSize(14);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    /**
     * Search mode: the list replaces the page and the route, and the tab bar hides.
     */
    private void changeViewToOnFocusIn() {
        ivSearch.setVisibility(View.GONE);
        llSearchRoot.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        etSearch.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        etSearch.setTextSize(18);

        llLeftMenuParent.setVisibility(View.GONE);
        llCancel.setVisibility(View.VISIBLE);
        vTabMenu.setVisibility(View.GONE);

        wvMetro.setVisibility(View.GONE);
        rvRoute.setVisibility(View.GONE);
        tvRouteTitle.setVisibility(View.GONE);
        rvSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Enters search mode and loads the list here as well as in the focus listener. That listener
     * runs only when focus actually changes, and an endpoint label can be tapped while the field
     * already has focus.
     */
    private void startSearch() {
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);

        changeViewToOnFocusIn();

        hdProcess.removeMessages(0);
        if (etSearch.getText().toString().trim().length() > 0) {
            loadSearch(etSearch.getText().toString());
        } else {
            loadRecentSearchWordFromDb();
        }
    }

    /**
     * Only num 1 does anything: it leaves search mode and shows the route if one is set, else the
     * page.
     */
    private void process(int num) {
        if (num == 1) {
            llLeftMenuParent.setVisibility(View.VISIBLE);
            llCancel.setVisibility(View.GONE);
            vTabMenu.setVisibility(View.VISIBLE);

            // Emptying the field fires the watcher, which reloads the recent words into search, so
            // the list is ready for the next search. The hidden list does not show them yet.
            etSearch.setText("");
            etSearch.clearFocus();

            // route is non-null only after a successful findRoute that has not since been cleared
            // by setEndpoint or the back key.
            if (route != null) {
                showRouteView();
            } else {
                showMap();
            }
        }
    }

    /**
     * showMap and showRouteView both hide the search list. They differ only in whether the page or
     * the route title and list are shown.
     */
    private void showMap() {
        rvSearch.setVisibility(View.GONE);
        rvRoute.setVisibility(View.GONE);
        tvRouteTitle.setVisibility(View.GONE);
        wvMetro.setVisibility(View.VISIBLE);
    }

    private void showRouteView() {
        rvSearch.setVisibility(View.GONE);
        wvMetro.setVisibility(View.GONE);
        tvRouteTitle.setVisibility(View.VISIBLE);
        rvRoute.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses both popups so that no window stays attached to the finished activity. It also
     * drops the application's reference to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        application.setMetroActivity(null);

        if (popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;
        }

        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
        }
    }

    public void onBackPressed() {
        changeViewToOnFocusOut();

        // In search mode, back leaves search mode; on a route, back returns to the page. Only
        // then does the exit sequence start.
        if (llCancel.getVisibility() == View.VISIBLE) {
            process(1);
        } else if (route != null) {
            // Dropping route makes a later process(1) show the page instead of the old route. The
            // chosen ends stay set, so picking one new end searches again right away.
            route = null;
            showMap();
        } else {
            // a second back press within 2 seconds closes the app
            if (exitTimestamp == 0 || Utils.timestamp() - exitTimestamp >= 2) {
                exitTimestamp = Utils.timestamp();
                toast(R.string.m0100);
            } else {
                // The main activity hosting the tabs is finished, not only this screen. When none
                // is registered, the second press does nothing.
                if (application.getMainActivity() != null) {
                    application.getMainActivity().finish();
                }
            }
        }
    }

    /**
     * Pressing the menu button while the menu is open closes it. Otherwise the menu is built anew
     * from its layout on each opening.
     */
    private void showMainMenu() {
        if (popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;

            return;
        }

        application.action("430", "1", true);

        popupMainMenuView = View.inflate(MetroActivity.this, R.layout.popup_main_menu, null);
        popupMainMenu = new PopupWindow(popupMainMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A PopupWindow dismisses on outside touches only when it has a background, so an empty
        // BitmapDrawable is set before setOutsideTouchable.
        popupMainMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMainMenu.setOutsideTouchable(true);

        // The menu labels come from a fresh locale Resources object, so they follow the language
        // even if res has not been refreshed yet.
        final Resources rs = Utils.getCurrentLocaleResources(this);

        final LinearLayout llMainMenuParent = (LinearLayout) popupMainMenuView.findViewById(R.id.llMainMenuParent);
        final LinearLayout llMenuBadgeNew = (LinearLayout) popupMainMenuView.findViewById(R.id.llMenuBadgeNew);
        final LinearLayout llPath = (LinearLayout) popupMainMenuView.findViewById(R.id.llPath);
        final LinearLayout llMapTap = (LinearLayout) popupMainMenuView.findViewById(R.id.llMapTap);
        final LinearLayout llMetroTap = (LinearLayout) popupMainMenuView.findViewById(R.id.llMetroTap);
        final LinearLayout llBusTap = (LinearLayout) popupMainMenuView.findViewById(R.id.llBusTap);
        final LinearLayout llFavoriteTap = (LinearLayout) popupMainMenuView.findViewById(R.id.llFavoriteTap);
        final LinearLayout llShare = (LinearLayout) popupMainMenuView.findViewById(R.id.llShare);
        final LinearLayout llRecommend = (LinearLayout) popupMainMenuView.findViewById(R.id.llRecommend);
        final LinearLayout llRecommendParent = (LinearLayout) popupMainMenuView.findViewById(R.id.llRecommendParent);
        final LinearLayout llLanguageSetting = (LinearLayout) popupMainMenuView.findViewById(R.id.llLanguageSetting);
        final LinearLayout llVersion = (LinearLayout) popupMainMenuView.findViewById(R.id.llVersion);

        final TextView tvLanguageTitle = (TextView) popupMainMenuView.findViewById(R.id.tvLanguageTitle);
        final TextView tvLanguage = (TextView) popupMainMenuView.findViewById(R.id.tvLanguage);
        final TextView tvVersion = (TextView) popupMainMenuView.findViewById(R.id.tvVersion);
        final TextView tvMetro = (TextView) popupMainMenuView.findViewById(R.id.tvMetro);
        final TextView tvMetroSub = (TextView) popupMainMenuView.findViewById(R.id.tvMetroSub);
        final TextView tvFavorite = (TextView) popupMainMenuView.findViewById(R.id.tvFavorite);
        final TextView tvVersionTitle = (TextView) popupMainMenuView.findViewById(R.id.tvVersionTitle);
        final TextView tvMap = (TextView) popupMainMenuView.findViewById(R.id.tvMap);
        final TextView tvNoInternet = (TextView) popupMainMenuView.findViewById(R.id.tvNoInternet);
        final TextView tvUnlimitedFavorite = (TextView) popupMainMenuView.findViewById(R.id.tvUnlimitedFavorite);
        final TextView tvShare = (TextView) popupMainMenuView.findViewById(R.id.tvShare);
        final TextView tvRate = (TextView) popupMainMenuView.findViewById(R.id.tvRate);
        final TextView tvBus = (TextView) popupMainMenuView.findViewById(R.id.tvBus);
        final TextView tvBusAlert = (TextView) popupMainMenuView.findViewById(R.id.tvBusAlert);
        final TextView tvFindWay = (TextView) popupMainMenuView.findViewById(R.id.tvFindWay);
        final TextView tvWalkingRoute = (TextView) popupMainMenuView.findViewById(R.id.tvWalkingRoute);
        tvWalkingRoute.setText(rs.getString(R.string.m0117));
        tvFindWay.setText(rs.getString(R.string.m0103));
        tvBusAlert.setText(rs.getString(R.string.m0077));
        tvBus.setText(rs.getString(R.string.m0076));
        tvRate.setText(rs.getString(R.string.m0074));
        tvShare.setText(rs.getString(R.string.m0069));
        tvUnlimitedFavorite.setText(rs.getString(R.string.m0065));
        tvNoInternet.setText(rs.getString(R.string.m0063));
        tvMap.setText(rs.getString(R.string.m0000));
        tvVersionTitle.setText(rs.getString(R.string.m0062));
        tvFavorite.setText(rs.getString(R.string.m0055));

        // The popup's map, metro and bus entries are hidden. The tab bar at the bottom of this
        // screen switches to the same tabs.
        llMapTap.setVisibility(View.GONE);
        llMetroTap.setVisibility(View.GONE);
        llBusTap.setVisibility(View.GONE);

        // The popup badge reads the same flag as llBadgeNew. Opening favorites clears it through
        // application.clearMenuBadge.
        if (application.getNewMenuBadge() == false) {
            llMenuBadgeNew.setVisibility(View.VISIBLE);
        }

        // Tapping the popup's root area, outside its entries, closes the menu.
        llMainMenuParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
            }
        });

        // The path entry opens MapPathActivity with an empty end title and zero coordinates, so no
        // destination is preset.
        llPath.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                setLogState(false);
                Intent intent = new Intent(MetroActivity.this, MapPathActivity.class);
                intent.putExtra("endTitle", "");
                intent.putExtra("endLat", "0");
                intent.putExtra("endLon", "0");
                startActivity(intent);

                application.action("431", "1", true);
            }
        });

        llMapTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                if (application.getMainActivity() != null) {
                    application.getMainActivity().menuSelect(0);
                }

                application.action("432", "1", true);
            }
        });

        llMetroTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(1);
                }

                application.action("433", "1", true);
            }
        });

        llBusTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(2);
                }

                application.action("434", "1", true);
            }
        });

        // The favorite entry logs 435, opens FavoriteActivity, then clears the menu badge flag
        // through the application.
        llFavoriteTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                application.action("435", "1", true);

                setLogState(false);
                Intent intent = new Intent(MetroActivity.this, FavoriteActivity.class);
                startActivity(intent);

                application.clearMenuBadge();
            }
        });

        llShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                onShare();

                application.action("436", "1", true);
            }
        });

        // Whatever getMarketType returns, the language popup opens, logged as 438.
        llLanguageSetting.setOnClickListener(new View.OnClickListener() {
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

                application.action("438", "1", true);
            }
        });

        llVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                application.action("439", "1", true);

                showVersion();
            }
        });

        tvVersion.setText(rs.getString(R.string.m0036) + " 2.8.6");

        tvMetro.setText(rs.getString(R.string.m0001));
        tvMetroSub.setText(rs.getString(R.string.m0064));

        tvLanguageTitle.setText(rs.getString(R.string.m0101));
        tvLanguage.setText(rs.getString(R.string.m0101));

        // recommendState is read from the UserInfo preferences with "0" as default. A stored value
        // that is not an integer makes Integer.parseInt throw here, before the menu is shown.
        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        final String recommendState = sp.getString("recommendState", "0");
        Integer.parseInt(recommendState);

        llRecommendParent.setVisibility(View.VISIBLE);

        // Rating marks recommendState as "3" with apply, which writes in the background, and opens
        // the store page for this package through a market: URI. It logs 603 before and 437 after.
        llRecommend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                application.action("603", "", true);

                SharedPreferences.Editor editor = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                editor.putString("recommendState", "3");
                editor.apply();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);

                application.action("437", "1", true);
            }
        });

        // The menu is placed 67 dp down from the window's top-left. applyDimension turns dp into
        // pixels, so at a density of 2, y = 134.
        int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 67, dm);

        popupMainMenu.setAnimationStyle(R.style.mainMenu2);
        popupMainMenu.showAtLocation(llLeftMenuParent, Gravity.LEFT | Gravity.TOP, 0, y);
    }

    /**
     * Same toggle pattern as showMainMenu, on the shared popupVersion field. It shows the version
     * text centred over the root view.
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

        LinearLayout llVersionParent = (LinearLayout) popupVersionView.findViewById(R.id.llVersionParent);
        TextView tvTitle = (TextView) popupVersionView.findViewById(R.id.tvTitle);
        Button btOK = (Button) popupVersionView.findViewById(R.id.btOK);
        llVersionParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            }
        });
        btOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            }
        });

        Resources rs = Utils.getCurrentLocaleResources(this);
        btOK.setText(rs.getText(R.string.m0015));
        tvTitle.setText(rs.getText(R.string.m0036));

        TextView tvVersionCode = (TextView) popupVersionView.findViewById(R.id.tvVersionCode);
        tvVersionCode.setText(rs.getString(R.string.m0036) + " 2.8.6");

        popupVersion.showAtLocation(llRootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Each language button closes the popup and passes a code to application.languageChange:
     * Korean 1, Chinese 2, Taiwan 3, English 4, Japanese 5, the same codes onShare maps to share
     * paths. The outside area and Cancel only log 420.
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

        LinearLayout llVersionParent = (LinearLayout) popupVersionView.findViewById(R.id.llVersionParent);
        Button btCancel = (Button) popupVersionView.findViewById(R.id.btCancel);
        Button btChinese = (Button) popupVersionView.findViewById(R.id.btChinese);
        Button btTaiwan = (Button) popupVersionView.findViewById(R.id.btTaiwan);
        Button btJapanese = (Button) popupVersionView.findViewById(R.id.btJapanese);
        Button btEnglish = (Button) popupVersionView.findViewById(R.id.btEnglish);
        Button btKorean = (Button) popupVersionView.findViewById(R.id.btKorean);
        Button btChangeLanguage = (Button) popupVersionView.findViewById(R.id.btChangeLanguage);

        btChangeLanguage.setText(res.getString(R.string.m0101));

        llVersionParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.action("420", "", true);
            }
        });
        btChinese.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("2");
            }
        });
        btTaiwan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("3");
            }
        });
        btJapanese.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("5");
            }
        });
        btEnglish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("4");
            }
        });
        btKorean.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("1");
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.action("420", "", true);
            }
        });

        Resources rs = Utils.getCurrentLocaleResources(this);
        btCancel.setText(rs.getText(R.string.m0020));

        popupVersion.showAtLocation(llRootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Builds a chooser around an email intent and adds one labelled intent per recognised sharing
     * app found among the handlers of text/plain ACTION_SEND.
     */
    private void onShare() {
        application.action("520", "", true);

        // Language codes 1 to 5 map to ko, cn, tw, en and jp. Any other code keeps en.
        String path = "en";

        if (application.getUserLang().equals("1")) {
            path = "ko";
        } else if (application.getUserLang().equals("2")) {
            path = "cn";
        } else if (application.getUserLang().equals("3")) {
            path = "tw";
        } else if (application.getUserLang().equals("4")) {
            path = "en";
        } else if (application.getUserLang().equals("5")) {
            path = "jp";
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("http://share.example/app/"+path+"/"));

        PackageManager packageManager = getPackageManager();
        Intent phoneIntent = new Intent(Intent.ACTION_SEND);
        phoneIntent.setType("text/plain");

        // Lists every activity that accepts a text/plain send. Only the package names below decide
        // which of them get an entry.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(phoneIntent, 0);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        LabeledIntent weiboIntent = null;
        LabeledIntent wechatIntent = null;
        LabeledIntent lineIntent = null;
        LabeledIntent facebookIntent = null;
        LabeledIntent twitterIntent = null;
        LabeledIntent emailGmailIntent = null;
        LabeledIntent emailMMSIntent = null;

        for (int i = 0; i < resolveInfos.size(); i++) {
            ResolveInfo resolveInfo = resolveInfos.get(i);
            String packageName = resolveInfo.activityInfo.packageName;

            // Packages containing android.email become the target of the main email intent instead
            // of an extra entry. When several match, the last one found wins.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("tencent") || packageName.contains("line") || packageName.contains("weibo") || packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");

                if (packageName.contains("weibo")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ " + getString(R.string.m0067));
                    weiboIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("tencent.mm") && wechatIntent == null) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ " + getString(R.string.m0067));
                    wechatIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("naver.line")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ " + getString(R.string.m0067));
                    lineIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ " + getString(R.string.m0067));
                    twitterIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("facebook")) {
                    // Facebook and Gmail get the message as a separate subject with the bare link
                    // as text. The other apps get link and message together in EXTRA_TEXT.
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ ");
                    facebookIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ " + getString(R.string.m0067));
                    emailMMSIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ ");
                    emailGmailIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                }
            }
        }

        // The extra entries are added in a fixed service order, whatever order the package manager
        // listed them in.
        if (weiboIntent != null) {
            targetedShareIntents.add(weiboIntent);
        }

        if (wechatIntent != null) {
            targetedShareIntents.add(wechatIntent);
        }

        if (lineIntent != null) {
            targetedShareIntents.add(lineIntent);
        }

        if (facebookIntent != null) {
            targetedShareIntents.add(facebookIntent);
        }

        if (twitterIntent != null) {
            targetedShareIntents.add(twitterIntent);
        }

        if (emailMMSIntent != null) {
            targetedShareIntents.add(emailMMSIntent);
        }

        if (emailGmailIntent != null) {
            targetedShareIntents.add(emailGmailIntent);
        }

        LabeledIntent[] extraIntents = targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]);
        // The chooser lists the extra intents through EXTRA_INITIAL_INTENTS next to the handlers
        // of the email intent.
        Intent chooser = Intent.createChooser(emailIntent, getString(R.string.m0069));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        setLogState(false);
        // Logging is turned off for this screen before leaving it, as the tab buttons do. The
        // chooser starts with request code 1.
        startActivityForResult(chooser, 1);
    }

    /**
     * Reloads locale resources and the data tables (a language change replaces them), relabels
     * the screen, and rebuilds the recent words and any shown route in the new language. pois
     * keeps its row order across languages, so the chosen rows stay valid.
     */
    public void dataChange() {
        res = Utils.getCurrentLocaleResources(this);

        pois = application.getPois();
        metroVertexes = application.getMetroVertex();
        metroEdges = application.getMetroEdge();
        metroLines = application.getMetroLines();

        TextView tvMapTap = (TextView) vTabMenu.findViewById(R.id.tvMapTap);
        tvMapTap.setText(res.getString(R.string.m0000));
        TextView tvMetroTap = (TextView) vTabMenu.findViewById(R.id.tvMetroTap);
        tvMetroTap.setText(res.getString(R.string.m0001));
        TextView tvBusTap = (TextView) vTabMenu.findViewById(R.id.tvBusTap);
        tvBusTap.setText(res.getString(R.string.m0076));
        TextView tvRecommendTap = (TextView) vTabMenu.findViewById(R.id.tvRecommendTap);
        tvRecommendTap.setText(res.getString(R.string.m0506));
        TextView tvFavoriteTap = (TextView) vTabMenu.findViewById(R.id.tvFavoriteTap);
        tvFavoriteTap.setText(res.getString(R.string.m0042));

        // labelEndpoints reads the chosen rows from the new pois table. This relies on pois
        // keeping its row order across languages.
        labelEndpoints();

        // Rebuilds the recent records from their stored vertex indexes in the new language.
        // Because it ends in loadSearch, the visible list follows as well.
        loadRecentSearchWordFromDb();

        if (route != null) {
            // findRoute searches again from the same rows and rebuilds the entries and title in
            // the new language.
            findRoute();
        }
    }

    public DataTable getSearch() {
        // Returns the live table, not a copy. It is filled in place by loadSearch.
        return search;
    }

    public DataTable getRecentSearchWord() {
        return recentSearchWord;
    }

    public String[] getRoute() {
        // Each successful findRoute builds a new array. While no route is shown this is null.
        return route;
    }

    public void clearMenuBadge() {
        // Stores the flag and hides the tab screen's badge. The popup badge reads the same flag
        // the next time the menu is built.
        application.setNewMenuBadge("1");
        llBadgeNew.setVisibility(View.GONE);
    }

    public void clearTabBarBadge() {
        // Only stores the flag; this screen shows no tab-bar badge of its own.
        application.setNewRecommendTapbarMenu("1");
    }

    /**
     * The map popup or a station page stored the station title with setDepartFrom and switched
     * to this tab. The caller logs the choice.
     */
    public void departFrom() {
        // stationRowByTitle returns -1 for a null or unknown title, and then nothing changes.
        int row = stationRowByTitle(application.getDepartFrom());
        if (row < 0) {
            return;
        }

        // Search mode is left first so that setEndpoint's route or page is not hidden behind the
        // search list.
        if (llCancel.getVisibility() == View.VISIBLE) {
            changeViewToOnFocusOut();
            process(1);
        }

        setEndpoint(0, row);
    }

    /**
     * As departFrom, for the title stored with setArriveAt.
     */
    public void arriveAt() {
        int row = stationRowByTitle(application.getArriveAt());
        if (row < 0) {
            return;
        }

        if (llCancel.getVisibility() == View.VISIBLE) {
            changeViewToOnFocusOut();
            process(1);
        }

        setEndpoint(1, row);
    }

    /**
     * A search row was clicked: head is the record's POI id, key the record itself, saved as a
     * recent word. The station fills the end chosen by pickTarget.
     */
    public void searchStation(String head, String arrive, String key) {
        // head must match column 0 of a station row. Rows of other kinds are not found and the
        // click is ignored.
        int row = stationRowById(head);
        if (row < 0) {
            return;
        }

        // With an empty field the list holds the recent words.
        if (etSearch.getText().toString().trim().length() == 0) {
            // Logged as 811 only when the clicked row came from the recent words, which is what an
            // empty field lists.
            application.action("811", "1," + Utils.fullTitle(pois.get(row).get(1)), true);
        }

        // The word is saved before process(1). Emptying the field there makes the watcher reload
        // recent words from the database, so the reload already includes this pick.
        addRecentSearchWord(key);

        changeViewToOnFocusOut();
        process(1);

        // Logged before setEndpoint, which changes pickTarget, so the log names the end actually
        // being filled.
        application.action("210", pois.get(row).get(0) + "," + pickTarget, true);
        setEndpoint(pickTarget, row);
    }

    public void removeSearchWord(String key) {
        // A record that cannot be read gives -1. Nothing is deleted, but the list is still
        // reloaded.
        int vertex = recordVertex(key);

        if (vertex >= 0) {
            SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getReadableDatabase();
            // Only the entry for this vertex in the user's current city is removed.
            db.execSQL("delete from tb_search_word where search_word_type=2 and search_word_poi_id=? and city_id=?",
                    new Object[] { vertex, application.getUserCity() });
            db.close();
        }

        loadRecentSearchWordFromDb();
    }

    /**
     * The page calls Nuua.call(record) with a tapped station's URL-encoded record. The bridge runs
     * on a WebView thread, so the work moves to the UI thread.
     */
    @Override
    public void call(final String str) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // URLDecoder reverses the page's encoding, and field 0 is the POI id. Any
                    // exception, such as a malformed escape, is swallowed, so a bad record does
                    // nothing.
                    String[] fields = URLDecoder.decode(str, "UTF-8").split(";");
                    int row = stationRowById(fields[0]);

                    if (row >= 0) {
                        // Unlike searchStation, a tap on the page saves no recent word and does
                        // not touch search mode.
                        application.action("210", pois.get(row).get(0) + "," + pickTarget, true);
                        setEndpoint(pickTarget, row);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Sets one end (0 departure, 1 arrival). The next pick fills the departure while it is unset,
     * else the arrival. With both ends set the route is searched.
     */
    private void setEndpoint(int target, int row) {
        if (target == 0) {
            departRow = row;
        } else {
            arriveRow = row;
        }

        // While the departure is unset the next pick fills it. For example, setting the arrival
        // first leaves departRow at -1, so pickTarget becomes 0. After that every pick replaces
        // the arrival until the user taps the departure label.
        pickTarget = departRow < 0 ? 0 : 1;
        labelEndpoints();

        // Cleared before searching so that a failed or refused search leaves no stale route for
        // process(1) or the back key to show.
        route = null;

        if (departRow >= 0 && arriveRow >= 0) {
            String ids = pois.get(departRow).get(0) + "," + pois.get(arriveRow).get(0);

            // Choosing the same row for both ends shows a message and the page, and no search is
            // made.
            if (departRow == arriveRow) {
                toast(R.string.m0194);
                showMap();
            } else if (findRoute()) {
                application.action("220", ids, true);
            } else {
                toast(R.string.m0207);
                application.action("221", ids, true);
                showMap();
            }
        } else {
            showMap();
        }
    }

    private void labelEndpoints() {
        if (departRow >= 0) {
            // A set end shows a prefix and the full station title. An unset end shows the prompt
            // that also serves as the search hint.
            tvDepartFrom.setText(res.getString(R.string.m0151) + " " + Utils.fullTitle(pois.get(departRow).get(1)));
        } else {
            tvDepartFrom.setText(res.getString(R.string.m0108));
        }

        if (arriveRow >= 0) {
            tvArriveAt.setText(res.getString(R.string.m0152) + " " + Utils.fullTitle(pois.get(arriveRow).get(1)));
        } else {
            tvArriveAt.setText(res.getString(R.string.m0109));
        }

        // The end the next pick fills is highlighted, and the search hint names it.
        tvDepartFrom.setTextColor(pickTarget == 0 ? res.getColor(R.color.MainColor) : res.getColor(R.color.SearchTextColor));
        tvArriveAt.setTextColor(pickTarget == 1 ? res.getColor(R.color.MainColor) : res.getColor(R.color.SearchTextColor));
        // The hint uses the same prompt strings as the unset labels, so it names the end the next
        // pick fills.
        etSearch.setHint(res.getString(pickTarget == 0 ? R.string.m0108 : R.string.m0109));
    }

    /**
     * One row per vertex whose station matches the word, best match first; an empty word lists
     * the recent words.
     */
    private void loadSearch(String word) {
        DataTable temp = new DataTable();

        if (word.trim().length() > 0) {
            boolean isAlphabet = Utils.isAlphabet(word);
            ArrayList<String> tokens;

            // Alphabetic input is lowercased before tokenizing, as the other screens do.
            if (isAlphabet == true) {
                tokens = Utils.tokenizeText(word.toLowerCase());
            } else {
                tokens = Utils.tokenizeText(word);
            }
            int maxScore = Utils.calculateScore(tokens);

            // One candidate per vertex, so a station with vertices on several lines gives one row
            // per line.
            for (int k = 0; k < metroVertexes.length / 4; k++) {
                int station = vertexStation(k);

                // A vertex whose pois row is not marked "9" in column 3, the same station test
                // stationRowById uses, is skipped.
                if (!pois.get(station).get(3).equals("9")) {
                    continue;
                }

                // Utils.compareText scores the row title against the tokens. A score of 0 means no
                // match and the vertex is left out.
                float score = Utils.compareText(pois.get(station).get(1), tokens, maxScore, 9, isAlphabet);
                if (score != 0) {
                    DataRow dr = new DataRow();
                    dr.add(stationRecord(k));
                    // The score is kept as text in column 1 so that Utils.sort can order the rows
                    // by it.
                    dr.add(String.valueOf(score));

                    temp.add(dr);
                }
            }

            Utils.sort(temp, 1, 0);
        } else {
            temp.addAll(recentSearchWord);
        }

        // Cleared and refilled in place, never reassigned, because the adapter holds this same
        // table.
        search.clear();
        search.addAll(temp);

        metroSearchAdapter.getData();
    }

    /**
     * Stores the record's vertex index in search_word_poi_id (type 2, used by no other screen);
     * an older entry for the same vertex is deleted first, so it moves to the newest position.
     */
    private void addRecentSearchWord(String key) {
        int vertex = recordVertex(key);
        if (vertex < 0) {
            return;
        }

        // The old entry for the vertex is deleted before the insert. search_word_poi_id holds the
        // vertex index, not a POI id.
        SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getReadableDatabase();
        db.execSQL("delete from tb_search_word where search_word_type=2 and search_word_poi_id=? and city_id=?",
                new Object[] { vertex, application.getUserCity() });
        // The encoded record is also stored as the title, but loading rebuilds records from the
        // vertex index and ignores it. Entries are kept per city.
        db.execSQL("insert into tb_search_word (search_word_title, search_word_poi_id, search_word_type, city_id) values (?, ?, 2, ?)",
                new Object[] { key, vertex, application.getUserCity() });
        db.close();
    }

    /**
     * Newest first. Vertex indexes outside the current table are skipped. Ends by reloading the
     * list for the field's text.
     */
    private void loadRecentSearchWordFromDb() {
        DataTable recentSearchWordTemp = new DataTable();

        SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getReadableDatabase();

        // Only type-2 entries of the current city are read, ordered by search_word_seq from
        // highest to lowest.
        Cursor cursor = db.rawQuery("select search_word_poi_id from tb_search_word where search_word_type=2 and city_id=? order by search_word_seq desc",
                new String[] { String.valueOf(application.getUserCity()) });

        while (cursor.moveToNext()) {
            int vertex = cursor.getInt(0);

            // Stored indexes outside 0 to length / 4 − 1 are skipped. With a 400-byte vertex
            // array, 0 to 99 are kept and 100 is dropped.
            if (vertex >= 0 && vertex < metroVertexes.length / 4) {
                DataRow dr = new DataRow();
                dr.add(stationRecord(vertex));

                recentSearchWordTemp.add(dr);
            }
        }

        cursor.close();
        db.close();

        recentSearchWord.clear();
        recentSearchWord.addAll(recentSearchWordTemp);

        // Lists the recent words when the field is blank, or the matches for its text otherwise,
        // so the list follows either way.
        loadSearch(etSearch.getText().toString());
    }

    /**
     * Searches departRow → arriveRow as the map's public route search does: once with transfer
     * edges costing 10, once costing 25 and then 15 less per transfer, keeping the cheaper.
     * Builds route and shows it; false when no route was found.
     */
    private boolean findRoute() {
        route = null;

        VertexQueue best = null;
        int minCost = 9999;

        // The first pass takes its cost as is, with 10 per transfer. A pass is accepted only if
        // its destination distance is below 9999.
        VertexQueue pathQueue = searchPath(departRow, arriveRow, 10);
        if (pathQueue != null && pathQueue.get(0).getDistance() < 9999) {
            best = pathQueue;
            minCost = pathQueue.get(0).getDistance();
        }

        // The second pass makes transfers dearer, so it favours fewer changes. Taking off 15 per
        // transfer brings its total back to 10 per transfer, so both totals are comparable. For
        // example, a ride of 30 with two transfers costs 80, and 80 − 30 = 50. On a tie the first
        // pass is kept.
        VertexQueue pathQueueT = searchPath(departRow, arriveRow, 25);
        if (pathQueueT != null && pathQueueT.get(0).getDistance() < 9999) {
            // 환승 가중치를 비용에서 뺀다.
            int transferCost = pathQueueT.get(0).getDistance() - transferCount(pathQueueT) * 15;
            if (transferCost < minCost) {
                best = pathQueueT;
                minCost = transferCost;
            }
        }

        if (best == null) {
            return false;
        }

        // minCost is used as the trip duration in minutes for the title.
        showRoute(best, minCost);

        return true;
    }

    /**
     * The metro graph search of MapActivity.loadPublicRouteView for one pair of pois rows. A
     * negative stored edge cost (a transfer inside a station) becomes transferCost. Returns the
     * path with the destination at index 0 (its distance is the ride cost, 9999 if unreached)
     * and the origin last, or null when a station has no vertex.
     */
    private VertexQueue searchPath(int startPoi, int endPoi, int transferCost) {
        // Record counts: for example, an 8000-byte edge array holds 1000 edges and an 800-byte
        // vertex array holds 200 vertices.
        int maxMetroEdges = metroEdges.length / 8;
        int maxMetroVertexes = metroVertexes.length / 4;

        // 초기 비용 값을 설정한다.
        Map<Integer,Edge> costMap = new LinkedHashMap<Integer,Edge>();
        VertexQueue vertexes = new VertexQueue();
        int sIdx = -1;
        // The scan does not stop at the first match, so the start station's last vertex becomes
        // the origin.
        for (int k = 0; k < maxMetroVertexes; k++) {
            if (startPoi == vertexStation(k)) {
                sIdx = k;
            }
        }
        if (sIdx < 0) {
            return null;
        }
        Edge sEdge = new Edge();
        sEdge.setIndex(sIdx);
        sEdge.setDistance(0);
        vertexes.add(sEdge);
        costMap.put(sIdx, sEdge);
        // A vertex is queued again whenever a cheaper cost reaches it. costMap keeps the latest
        // Edge per vertex, and each Edge links to its predecessor through getEdge().
        while (vertexes.size() > 0) {
            Edge curEdge = vertexes.get(0);
            int curIdx = curEdge.getIndex();
            // The head of the queue is taken and removed before it is checked.
            vertexes.remove(0);
            // A vertex can be queued more than once. Only the Edge that costMap still holds for it
            // is expanded, and older entries are dropped by this identity check.
            if (costMap.get(curIdx) != curEdge) {
                continue;
            }
            costMap.put(curIdx, curEdge);
            // Finds the first outgoing edge of curIdx. A result of -1 means the binary search
            // found none, and the vertex is not expanded.
            int e = searchEdgeBIndex(curIdx, 0, maxMetroEdges - 1, metroEdges);
            if (e < 0) {
                continue;
            }
            for (; e < maxMetroEdges; e++) {
                int offset = e * 8;
                // Records for one source are consecutive, so the walk stops at the first record
                // with another source.
                if (curIdx != byteToInt((byte) 0, (byte) 0, metroEdges[offset + 1], metroEdges[offset])) {
                    break;
                }
                short curStation = vertexStation(curIdx);
                int nextIdx = byteToInt((byte) 0, (byte) 0, metroEdges[offset + 3], metroEdges[offset + 2]);
                // The cost bytes are read as a signed int. Bytes FF FF FF FF give -1, which
                // becomes transferCost.
                int cost = byteToInt(metroEdges[offset + 7], metroEdges[offset + 6], metroEdges[offset + 5], metroEdges[offset + 4]);
                if (cost < 0) {
                    cost = transferCost;
                }
                int tempCost = curEdge.getDistance() + cost;
                short nextStation = vertexStation(nextIdx);
                // 출발역에서 같은 역의 다른 호선으로 가는 경우 비용을 더하지 않는다.
                if (curIdx == sEdge.getIndex() && curStation == nextStation) {
                    tempCost = curEdge.getDistance();
                }
                // The target is queued when it is new or is reached more cheaply. Its Edge keeps
                // curEdge as predecessor for the walk back.
                if (!costMap.containsKey(nextIdx) || tempCost < costMap.get(nextIdx).getDistance()) {
                    Edge endEdge = new Edge();
                    endEdge.setIndex(nextIdx);
                    endEdge.setDistance(tempCost);
                    endEdge.setEdge(curEdge);
                    vertexes.add(endEdge);
                    costMap.put(nextIdx, endEdge);
                }
            }
        }
        int eIdx = -1;
        // As for the start, the end station's last vertex is chosen first. The block after it may
        // switch to a cheaper vertex of the same station.
        for (int k = 0; k < maxMetroVertexes; k++) {
            if (endPoi == vertexStation(k)) {
                eIdx = k;
            }
        }
        if (eIdx < 0) {
            return null;
        }
        Edge sEdgeHome = new Edge();
        // An unreached destination gets 9999 and no predecessor.
        if (costMap.containsKey(eIdx)) {
            sEdgeHome = costMap.get(eIdx);
        } else {
            sEdgeHome.setIndex(eIdx);
            sEdgeHome.setDistance(9999);
        }
        // 같은 역의 다른 정점 중에서 비용이 더 작은 정점을 선택한다.
        ByteBuffer buffer = ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4);
        // Skips the station short. The switch to another vertex of the same station happens only
        // when the vertex's next byte is above 0.
        buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
        if (buffer.order(ByteOrder.LITTLE_ENDIAN).get() > 0) {
            for (int k = 0; k < maxMetroVertexes; k++) {
                if (costMap.containsKey(k) && vertexStation(sEdgeHome.getIndex()) == vertexStation(k) && costMap.get(k).getDistance() < sEdgeHome.getDistance()) {
                    sEdgeHome = costMap.get(k);
                }
            }
        }
        VertexQueue pathQueue = new VertexQueue();
        // 점유 구간의 이동 순서대로 List로 변환한다.
        if (sEdgeHome.getEdge() != null && vertexStation(sEdgeHome.getIndex()) == vertexStation(sEdgeHome.getEdge().getIndex())) {
            sEdgeHome = sEdgeHome.getEdge();
        }
        // Walks the predecessor chain back toward the origin, so index 0 holds the destination
        // edge with the summed ride cost.
        while (sEdgeHome.getEdge() != null) {
            pathQueue.add(sEdgeHome);
            sEdgeHome = sEdgeHome.getEdge();
        }
        // Appends the origin only if its station differs from the last queued entry.
        if (pathQueue.size() > 1) {
            if (vertexStation(sEdgeHome.getIndex()) != vertexStation(pathQueue.get(pathQueue.size() - 1).getIndex())) {
                pathQueue.add(sEdgeHome);
            }
        } else {
            // With one entry or none, the origin is appended as is. For an unreached destination
            // the loop adds nothing and the result is that single 9999 entry, which findRoute
            // rejects.
            pathQueue.add(sEdgeHome);
        }

        return pathQueue;
    }

    /**
     * Counts adjacent path entries at the same station. A path with stations A, B, B, C counts 1.
     */
    private int transferCount(VertexQueue pathQueue) {
        int transferCount = 0;

        for (int j = 1; j < pathQueue.size(); j++) {
            if (vertexStation(pathQueue.get(j).getIndex()) == vertexStation(pathQueue.get(j - 1).getIndex())) {
                transferCount++;
            }
        }

        return transferCount;
    }

    /**
     * Builds route from the path the way MetroPublicPathActivity builds its rows: origin first,
     * one entry per vertex, an empty entry between the two vertices of a transfer station. The
     * title is the station count and the duration.
     */
    private void showRoute(VertexQueue result, int duration) {
        ArrayList<String> entries = new ArrayList<String>();
        // The first three entries form the header: departure POI id, arrival POI id, and a title
        // slot filled after counting.
        entries.add(pois.get(departRow).get(0));
        entries.add(pois.get(arriveRow).get(0));
        entries.add("");

        int sameStations = 0; // 須計算相同站點

        // The path runs from the destination at index 0 to the origin last, so walking backwards
        // lists the stations in travel order.
        for (int i = result.size() - 1; i >= 0; i--) {
            int vertexIndex = result.get(i).getIndex();

            ByteBuffer buffer = ByteBuffer.wrap(metroVertexes, vertexIndex * 4, 4);

            // 站點ID
            short poiId = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
            // 出口編號
            buffer.order(ByteOrder.LITTLE_ENDIAN).get();
            // 路線編號
            byte lineId = buffer.order(ByteOrder.LITTLE_ENDIAN).get();

            // 站名
            String title = Utils.fullTitle(pois.get(poiId).get(1));

            // The vertex's line byte selects the metroLines row for name, label and colour, in the
            // order MetroRouteAdapter reads.
            DataRow line = metroLines.get(lineId);
            entries.add(encode(line.get(2) + ";" + title + ";" + line.get(0) + ";" + line.get(1) + ";" + stationText(poiId)));

            // Two consecutive vertices with the same station are a change inside one station.
            if (i > 0 && vertexStation(result.get(i - 1).getIndex()) == poiId) {
                sameStations++;

                entries.add("");
            }
        }

        // 取得行駛時間
        int hour = duration / 60;
        // For example, a duration of 75 gives hour 1 and min 15 and uses m0116. A duration of 40
        // gives hour 0 and uses m0024 with 40.
        int min = duration % 60;
        // Counts vertex entries, without the header and the blank transfer markers. Six vertices
        // with one transfer make 3 + 6 + 1 = 10 entries, and 10 − 3 − 1 = 6.
        String pathStr = String.valueOf(entries.size() - 3 - sameStations);
        String str;

        if (hour > 0) {
            str = String.format(res.getString(R.string.m0116), pathStr, String.valueOf(hour), String.valueOf(min));
        } else {
            str = String.format(res.getString(R.string.m0024), pathStr, String.valueOf(min));
        }
        entries.set(2, str);

        // route is assigned before the adapter is created, so the new MetroRouteAdapter finds the
        // finished entries.
        route = entries.toArray(new String[entries.size()]);

        tvRouteTitle.setText(str);
        rvRoute.setAdapter(new MetroRouteAdapter(this));

        showRouteView();
    }

    /**
     * poiId;lineName;stationName;lineLabel;lineColor;vertexIndex;stationText, URL-encoded. The
     * line label stands where the page puts the station number, which the data tables lack.
     */
    private String stationRecord(int vertex) {
        // Reads the vertex layout that showRoute reads: station short, a skipped byte, then the
        // line byte.
        ByteBuffer buffer = ByteBuffer.wrap(metroVertexes, vertex * 4, 4);

        short station = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
        buffer.order(ByteOrder.LITTLE_ENDIAN).get();
        byte lineId = buffer.order(ByteOrder.LITTLE_ENDIAN).get();

        DataRow line = metroLines.get(lineId);

        return encode(pois.get(station).get(0) + ";" + line.get(2) + ";" + Utils.fullTitle(pois.get(station).get(1)) + ";"
                + line.get(0) + ";" + line.get(1) + ";" + vertex + ";" + stationText(station));
    }

    /**
     * For languages other than "1", title field 3 becomes the station text, falling back to field
     * 4, as MetroPublicPathActivity shows it. Otherwise it stays empty.
     */
    private String stationText(int row) {
        // The -1 limit keeps trailing empty fields, so "A|B|C||" still splits into five fields.
        // "A|B|C|D|E" gives D, and "A|B|C||E" gives E.
        String[] temp = pois.get(row).get(1).split("\\|", -1);
        String stationName = "";

        if (!application.getUserLang().equals("1") && temp.length > 4) {
            if (temp[3].length() > 0) {
                stationName = temp[3];
            } else if (temp[4].length() > 0) {
                stationName = temp[4];
            }
        }

        return stationName;
    }

    private String encode(String record) {
        // URLEncoder turns each ';' inside a field into %3B, so after decoding only the separators
        // split the record. The catch covers the checked exception of the charset name.
        try {
            return URLEncoder.encode(record, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Field 5 of a station record, or -1 when the record cannot be read.
     */
    private int recordVertex(String key) {
        try {
            // Field 5 is the vertex index. For "12;L;Name;1;c;37;", split drops the trailing empty
            // field and still returns 37. A record with fewer than six fields throws, which gives
            // -1.
            return Integer.parseInt(URLDecoder.decode(key, "UTF-8").split(";")[5]);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The pois row of the metro station with this POI id, or -1.
     */
    private int stationRowById(String poiId) {
        // A linear scan that returns the first station row with the id. The same id on a row of
        // another kind is ignored.
        for (int i = 0; i < pois.size(); i++) {
            if (pois.get(i).get(3).equals("9") && pois.get(i).get(0).equals(poiId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The pois row of the metro station with this title, or -1. The map popup hands over the
     * shortened title, a station page the full one.
     */
    private int stationRowByTitle(String title) {
        if (title == null) {
            return -1;
        }

        // Returns the first station whose full title or shortened title equals the given one. Two
        // stations sharing a shortened title resolve to the earlier row.
        for (int i = 0; i < pois.size(); i++) {
            if (pois.get(i).get(3).equals("9")) {
                String fullTitle = Utils.fullTitle(pois.get(i).get(1));

                if (fullTitle.equals(title) || Utils.subStringTitle(fullTitle).equals(title)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * The pois row held in a vertex record (its first little-endian short).
     */
    private short vertexStation(int vertex) {
        // A signed short, so it matches pois rows up to 32767.
        return ByteBuffer.wrap(metroVertexes, vertex * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Binary search over 8-byte records sorted by a little-endian short id at offset 0, returning
     * the index of the first record with vertexIdx, or -1 once the range collapses (as in MapActivity).
     */
    private int searchEdgeBIndex(int vertexIdx, int low, int high, byte[] aiBuffer) {
        // Trace with sources 0,0,1,2,2,3, searching 2 from 0 to 5: mid 2 holds 1, so the search
        // goes right to (2,5); mid 3 holds 2. The scan back finds 1 at index 2 and returns 3, the
        // first record of vertex 2.
        int mid = (int) Math.ceil((low + high) / 2);
        if (low == high) {
            return -1;
        } else if (low == 0 && high == 1) {
            mid = 0;
        }
        // When mid equals low, going right would repeat the same range, so mid steps up by one.
        // From (4,5) it reads index 5, which lets the last record be found.
        if (mid > 0 && mid == low && mid < high) {
            mid++;
        }
        short id = ByteBuffer.wrap(aiBuffer, mid * 8, 8).order(ByteOrder.LITTLE_ENDIAN).getShort();

        if (id == vertexIdx) {
            // A match may sit in the middle of its group, so the scan walks back to the group's
            // first record, or returns 0 when the group starts the array.
            for (int j = mid - 1; j >= 0; j--) {
                id = ByteBuffer.wrap(aiBuffer, j * 8, 8).order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (id != vertexIdx) {
                    return j + 1;
                }
            }
            return 0;
        } else {
            if (id > vertexIdx) {
                return searchEdgeBIndex(vertexIdx, low, mid, aiBuffer);
            } else {
                return searchEdgeBIndex(vertexIdx, mid, high, aiBuffer);
            }
        }
    }

    // Four little-endian bytes, passed highest offset first, as one int (as in MapActivity).
    private int byteToInt(byte b3, byte b2, byte b1, byte b0) {
        // Bytes passed as 00 00 01 2C give 300. Four FF bytes give -1, because the top byte lands
        // in the sign bit.
        return ((b3 & 0xFF) << 24) + ((b2 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + (b0 & 0xFF);
    }
}
