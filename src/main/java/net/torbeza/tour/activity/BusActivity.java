/*
 * Runs the bus tab: it searches bus lines and stations stored as little-endian byte tables in the
 * application object, keeps recent search words and favorites in the SQLite database tour.db, and
 * lists stations near the device from GPSTracker or LocationClient fixes. Typed text goes through
 * a 200 ms debounce on hdProcess into loadSearch, which refills the shared search table and
 * installs a fresh adapter on lvBus. Location fixes go through the same handler into locationNear.
 * The listeners set the shared fields searchType, menuCategoryType and isThreadValid before they
 * start a search. onCreate must create busAdapter through loadSearch("") before dataChange,
 * onResume or loadFavoriteFromDb use it, and the tab bar's visibility marks whether the screen is
 * in search mode.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.BusAdapter;
import net.torbeza.tour.adapter.BusAutoCompleteAdapter;
import net.torbeza.tour.adapter.BusRecentWordAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.SearchItem;
import net.torbeza.tour.utility.Utils;

import org.mapsforge.core.model.LatLong;

public class BusActivity extends BaseActivity implements LocationListener {
    /**
     * Popup windows and their inflated views. Each show method works as a toggle: a non-null popup
     * is dismissed and nulled instead of being shown again, and onDestroy dismisses any popup
     * still open.
     */
    private PopupWindow popupMainMenu = null;
    private PopupWindow popupVersion = null;
    private PopupWindow popupDeleteConfirm = null;
    private View popupMainMenuView = null;
    private View popupVersionView = null;
    private View popupDeleteConfirmView = null;

    /**
     * Ten tappable category cells. loadCategoryType gives each one a listener that passes its
     * position, 1 to 10, to searchCategoryType.
     */
    private LinearLayout llCategoryType1 = null;
    private LinearLayout llCategoryType2 = null;
    private LinearLayout llCategoryType3 = null;
    private LinearLayout llCategoryType4 = null;
    private LinearLayout llCategoryType5 = null;
    private LinearLayout llCategoryType6 = null;
    private LinearLayout llCategoryType7 = null;
    private LinearLayout llCategoryType8 = null;
    private LinearLayout llCategoryType9 = null;
    private LinearLayout llCategoryType10 = null;
    private LinearLayout llSearchRoot = null;
    /**
     * Labels of the ten category cells. searchCategoryType grays them all and then gives the
     * selected one the main color.
     */
    private TextView tvCategoryType1 = null;
    private TextView tvCategoryType2 = null;
    private TextView tvCategoryType3 = null;
    private TextView tvCategoryType4 = null;
    private TextView tvCategoryType5 = null;
    private TextView tvCategoryType6 = null;
    private TextView tvCategoryType7 = null;
    private TextView tvCategoryType8 = null;
    private TextView tvCategoryType9 = null;
    private TextView tvCategoryType10 = null;
    private ImageView ivSearch = null;
    private ImageView ivSearchClear = null;
    /**
     * Ten entries built by loadCategoryType. Each is a three-string list: the category code "0" to
     * "9", the constant "2", and the label read through res. getCategoryType exposes the list
     * without copying it.
     */
    private ArrayList<ArrayList<String>> categoryType = null;
    /**
     * Active category filter, held as a decimal string. "0" accepts every bus line; any other code
     * keeps a line only when it equals the line record's categoryA or categoryB field. Only
     * searchCategoryType assigns it, mapping button n to code n-1.
     */
    private String menuCategoryType = "0";

    private LinearLayout llRootView = null;
    private EditText etSearch = null;
    private LinearLayout llSearch = null;
    private LinearLayout llLeftMenuParent = null;
    private LinearLayout llLocation = null;
    private LinearLayout llCancel = null;
    private LinearLayout llTopLine = null;
    private HorizontalScrollView hsCategory = null;
    private LinearLayout llBusFooter = null;
    private BusAdapter busAdapter = null;
    private BusRecentWordAdapter busRecentWordAdapter = null;
    private BusAutoCompleteAdapter busAutoCompleteAdapter = null;
    private ListView lvBus = null;
    private LinearLayout llBadgeNew = null;
    /**
     * Chooses how loadSearch shows non-blank results. 1 uses BusAutoCompleteAdapter with 1-pixel
     * dividers on a white background; any other value uses BusAdapter with 10-pixel dividers.
     * Typing sets 1, and committing through the keyboard action or searchResult sets 2.
     */
    private int searchType = 1;
    /**
     * POI rows from the application. This class reads column 0 as the POI id, 1 as title text with
     * '|'-separated parts, 2 as a description, 3 as a type code compared with "5" and "10", 4 as a
     * number that must not be positive for text search, and 5 as a record index into poiLocs.
     */
    private DataTable pois = null;
    /**
     * Raw tables shared with the application: poiLocs in 16-byte records, busLines in 24-byte
     * records, busStations in 20-byte records and busSLs in 8-byte station-to-line records. The
     * divisions and offsets in loadSearch and getNearBusStation fix these record sizes.
     */
    private byte[] poiLocs = null;
    private byte[] busLines = null;
    private byte[] busStations = null;
    private byte[] busSLs = null;
    /**
     * Becomes true once the current text has been reported with action 800 or 801, and each text
     * change resets it. Each typed text is therefore reported at most once, by whichever of
     * searchLog, the Enter key, the editor action, viewRoute, viewStation, viewLocation or
     * addFavorite runs first.
     */
    private boolean searchLogState = false;
    /**
     * Untrimmed text from the last onTextChanged. The recent-word checks compare it with the
     * trimmed field text, so they match only when the typed text has no leading or trailing
     * spaces.
     */
    private String searchLogWord = "";
    /**
     * Result rows the adapters read through getSearch. Column 0 is an index into busLines or into
     * pois. Scored results add order and type, and nearby results add a distance as a fourth
     * column. loadSearch and locationNear clear and refill this table in place, so the object
     * handed out stays the same.
     */
    private DataTable search = null;
    /**
     * Handler created on the main thread that runs deferred work. Message what 0 carries a text
     * snapshot for a debounced search, and what 1 carries a LatLong for a nearby-station listing.
     */
    private Handler hdProcess = null;
    /**
     * Scan span in milliseconds passed to the location client's options: 2000 ms.
     */
    final private static int UPDATE_TIME = 2000;
    /**
     * Cancellation marker for deferred searches. Every path that schedules or supersedes a search
     * sets it false and removes queued what-0 messages. The handler sets it true right before
     * calling loadSearch. The scan loops return early, leaving search untouched, when they find it
     * false.
     */
    private boolean isThreadValid = true;
    private DataTable recentSearchWord = null;
    /**
     * Set only by the keyboard DONE/NEXT action. While it is set, the first commit point whose
     * results belong to the current text stores that text as a type-5 recent word and clears the
     * flag.
     */
    private boolean recentKeywordLogState = false;
    /**
     * Current GPSTracker. The location button stops the previous tracker before it creates a new
     * one.
     */
    private GPSTracker gps = null;
    /**
     * True from a location-button press until the first fix arrives from either source. The
     * 10-second timeout shows its toast only while this is still true.
     */
    private boolean gpsMessageState = false;

    /**
     * Bottom tab bar cells. Each asks the main activity to select tab 0 to 4 and logs its own
     * action code.
     */
    private LinearLayout llMapTap = null;
    private LinearLayout llMetroTap = null;
    private LinearLayout llBusTap = null;
    private LinearLayout llFavoriteTap = null;
    private LinearLayout llRecommendTap = null;
    /**
     * The included tab bar view. Its visibility also marks search mode: viewRoute, viewStation and
     * viewLocation store a recent word only while it is GONE.
     */
    private View vTabMenu = null;
    /**
     * Time of the last back press that showed the exit toast, in Utils.timestamp units; 0 means
     * there has been none yet.
     */
    private long exitTimestamp = 0;

    /**
     * Location client configured in onCreate. The location button starts it on demand, and it is
     * stopped after the first usable fix, by the 10-second timeout, or in onDestroy when running.
     */
    private LocationClient locationClient = null;

    /**
     * Favorites of the current city, loaded from tb_favorite. Column 4 holds the POI id that
     * recommendFavorite matches against.
     */
    private DataTable favorite = null;
    /**
     * Recommendation table from the application; recommendFavorite reads its column 5 as a POI
     * index.
     */
    private DataTable recommends = null;
    /**
     * One row per recommendation, built by loadRecommend.
     */
    private DataTable recommend = null;
    /**
     * BusAdapter in mode 2, created once here. lvBus is always given other adapter instances.
     */
    private BusAdapter favoriteAdapter = null;

    /**
     * Resources from Utils.getCurrentLocaleResources. dataChange fetches them again, so labels
     * read through res follow a language change.
     */
    private Resources res = null;


    /**
     * Binds the views and wires the search field, category bar, location button and tab bar. It
     * then configures the location client and lists every bus line through loadSearch("") and
     * dataChange. The listeners use fields such as hdProcess, llCancel and vTabMenu that are
     * assigned further down, so they depend on user input arriving only after those assignments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bus_activity);
        // res must be set before loadCategoryType, which reads the category labels through it.
        res = Utils.getCurrentLocaleResources(this);

        // Registers this screen with the application; onDestroy removes it by passing null.
        application.setBusActivity(this);

        // Snapshot of the shared tables. dataChange fetches them again, except busSLs, which keeps
        // the reference taken here.
        pois = application.getPois();
        poiLocs = application.getPoiLocs();
        busLines = application.getBusLines();
        busStations = application.getBusStations();
        busSLs = application.getBusSL();

        favorite = new DataTable();
        favoriteAdapter = new BusAdapter(this, 2);

        recommends = application.getRecommends();
        recommend = new DataTable();

        llCategoryType1 = (LinearLayout) findViewById(R.id.llCategoryType1);
        llCategoryType2 = (LinearLayout) findViewById(R.id.llCategoryType2);
        llCategoryType3 = (LinearLayout) findViewById(R.id.llCategoryType3);
        llCategoryType4 = (LinearLayout) findViewById(R.id.llCategoryType4);
        llCategoryType5 = (LinearLayout) findViewById(R.id.llCategoryType5);
        llCategoryType6 = (LinearLayout) findViewById(R.id.llCategoryType6);
        llCategoryType7 = (LinearLayout) findViewById(R.id.llCategoryType7);
        llCategoryType8 = (LinearLayout) findViewById(R.id.llCategoryType8);
        llCategoryType9 = (LinearLayout) findViewById(R.id.llCategoryType9);
        llCategoryType10 = (LinearLayout) findViewById(R.id.llCategoryType10);
        llSearchRoot = (LinearLayout) findViewById(R.id.llSearchRoot);
        tvCategoryType1 = (TextView) findViewById(R.id.tvCategoryType1);
        tvCategoryType2 = (TextView) findViewById(R.id.tvCategoryType2);
        tvCategoryType3 = (TextView) findViewById(R.id.tvCategoryType3);
        tvCategoryType4 = (TextView) findViewById(R.id.tvCategoryType4);
        tvCategoryType5 = (TextView) findViewById(R.id.tvCategoryType5);
        tvCategoryType6 = (TextView) findViewById(R.id.tvCategoryType6);
        tvCategoryType7 = (TextView) findViewById(R.id.tvCategoryType7);
        tvCategoryType8 = (TextView) findViewById(R.id.tvCategoryType8);
        tvCategoryType9 = (TextView) findViewById(R.id.tvCategoryType9);
        tvCategoryType10 = (TextView) findViewById(R.id.tvCategoryType10);

        // Must run after the ten category views are bound, because it attaches their click
        // listeners.
        loadCategoryType();

        Resources rs = Utils.getCurrentLocaleResources(this);
        tvCategoryType1.setText(rs.getString(R.string.m0140));
        tvCategoryType2.setText(rs.getString(R.string.m0141));
        tvCategoryType3.setText(rs.getString(R.string.m0142));
        tvCategoryType4.setText(rs.getString(R.string.m0143));
        tvCategoryType5.setText(rs.getString(R.string.m0144));
        tvCategoryType6.setText(rs.getString(R.string.m0145));
        tvCategoryType7.setText(rs.getString(R.string.m0146));
        tvCategoryType8.setText(rs.getString(R.string.m0147));
        tvCategoryType9.setText(rs.getString(R.string.m0148));
        tvCategoryType10.setText(rs.getString(R.string.m0149));

        search = new DataTable();
        recentSearchWord = new DataTable();

        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearchClear = (ImageView) findViewById(R.id.ivSearchClear);
        lvBus = (ListView) findViewById(R.id.lvBus);
        // Touching the list hides the soft keyboard. Returning false passes the touch on to the
        // list, so scrolling and item clicks still work.
        lvBus.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                return false;
            }
        });

        llLeftMenuParent = (LinearLayout) findViewById(R.id.llLeftMenuParent);
        llLeftMenuParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMainMenu();
            }
        });
        llBadgeNew = (LinearLayout) findViewById(R.id.llBadgeNew);

        // The badge shows while the application's flag is false. clearMenuBadge stores "1" and
        // hides it.
        if (application.getNewMenuBadge() == false) {
            llBadgeNew.setVisibility(View.VISIBLE);
        }

        llRootView = (LinearLayout) findViewById(R.id.llRootView);
        llSearch = (LinearLayout) findViewById(R.id.llSearch);
        // Tapping the search bar enters search mode. It focuses the field, requests the keyboard,
        // and hides the menu button, location button, tab bar, top line and category bar. With
        // text present it reruns the search through category 1, which resets the filter to all
        // lines; with no text it lists recent words. Both paths first cancel any pending debounced
        // search.
        llSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                etSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);

                llLeftMenuParent.setVisibility(View.GONE);
                llCancel.setVisibility(View.VISIBLE);
                llLocation.setVisibility(View.GONE);
                vTabMenu.setVisibility(View.GONE);
                llTopLine.setVisibility(View.GONE);
                hsCategory.setVisibility(View.GONE);

                if (etSearch.getText().toString().trim().length() > 0) {
                    searchType = 1;
                    isThreadValid = false;
                    hdProcess.removeMessages(0);
                    searchCategoryType(1);
                } else {
                    isThreadValid = false;
                    hdProcess.removeMessages(0);
                    loadRecentSearchWordFromDb();
                }
            }
        });

        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.setHint(rs.getString(R.string.m0089));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        // On gaining focus it switches to the enlarged search style and then reruns the search or
        // lists recent words; the clear button is shown only when the field has text. On losing
        // focus it restores the normal style only while the location button is visible, that is,
        // outside search mode.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                    changeViewToOnFocusIn();

                    if (etSearch.getText().toString().trim().length() == 0) {
                        if (hsCategory.getVisibility() == View.VISIBLE) {
                            application.action("810", "2", true);
                        }
                    }

                    if (etSearch.getText().toString().trim().length() > 0) {
                        searchType = 1;
                        isThreadValid = false;
                        hdProcess.removeMessages(0);
                        searchCategoryType(1);

                        if (ivSearchClear.getVisibility() == View.INVISIBLE) {
                            if (etSearch.hasFocus() == true) {
                                ivSearchClear.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        isThreadValid = false;
                        hdProcess.removeMessages(0);
                        loadRecentSearchWordFromDb();
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    if (llLocation.getVisibility() == View.VISIBLE) {
                        changeViewToOnFocusOut();
                    }
                }
            }
        });
        // Enter on key-down commits the text for logging only. If the DONE/NEXT action set the
        // recent-word flag and the results still belong to this text, the text is stored as a
        // recent word. Then it reports 800 when search has rows or 801 when it is empty, once per
        // text. Enter is consumed on key-down; key-up and other keys fall through.
        etSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (etSearch.getText().toString().trim().length() > 0) {
                        if (recentKeywordLogState == true) {
                            if (search != null && search.size() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                                recentKeywordLogState = false;
                                addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);

                            }
                        }
                        if (searchLogState == false) {
                            searchLogState = true;
                            if (search != null && search.size() > 0) {
                                application.action("800", "2," + etSearch.getText().toString().trim(), true);
                            } else {
                                application.action("801", "2," + etSearch.getText().toString().trim(), true);
                            }
                        }
                    }

                    return true;
                }

                return false;
            }
        });
        // Debounces typing. Each change removes the queued what-0 message and posts a new one
        // carrying the current text 200 ms later, and the handler searches only if the field still
        // holds that snapshot. Typing "1" then "12" within 200 ms therefore searches only "12". A
        // blank field instead lists recent words at once.
        etSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etSearch.getText().toString().trim().length() > 0) {
                    searchType = 1;

                    final String text = s.toString();
                    searchLogWord = s.toString();
                    searchLogState = false;

                    isThreadValid = false;
                    hdProcess.removeMessages(0);

                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = etSearch.getText().toString();
                    hdProcess.sendMessageDelayed(msg, 200);

                    if (text.trim().length() > 0) {
                        // Each change also schedules searchLog three seconds later, and these runs
                        // are never cancelled. Typing "1" then "12" queues two runs. The first to
                        // fire finds searchLogState false, because the second change reset it, and
                        // reports the field's current text "12"; the second run finds it true and
                        // does nothing.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                searchLog(text);
                            }
                        }, 3000);
                    }

                } else {
                    isThreadValid = false;
                    hdProcess.removeMessages(0);
                    loadRecentSearchWordFromDb();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // The clear button is visible only for non-blank text while the field has focus. This
            // is checked again after each edit.
            public void afterTextChanged(Editable s) {
                if (etSearch.getText().toString().trim().length() > 0 && etSearch.hasFocus() == true) {
                    ivSearchClear.setVisibility(View.VISIBLE);
                } else {
                    ivSearchClear.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Setting null text fires the text watcher, which cancels pending searches and lists
        // recent words. The category bar is hidden at the same time.
        ivSearchClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                etSearch.setText(null);
                hsCategory.setVisibility(View.GONE);
            }
        });
        // Keyboard DONE or NEXT commits the query. It sets the recent-word flag and, if the
        // results match the text, stores the word and clears the flag straight away. It reports
        // 800/801 with false as the last argument and 700/701 with true, each chosen by whether
        // search has rows. It then switches to the full list with the category bar shown and the
        // filter reset to the first category. Other actions return false so default handling
        // proceeds.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    recentKeywordLogState = true;

                    if (etSearch.getText().toString().trim().length() > 0) {
                        if (recentKeywordLogState == true) {
                            if (search != null && search.size() > 0 && etSearch.getText().toString().trim().length() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                                recentKeywordLogState = false;
                                addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
                            }
                        }
                        if (searchLogState == false) {
                            searchLogState = true;
                            if (search != null && search.size() > 0) {
                                application.action("800", "2," + etSearch.getText().toString().trim(), false);
                            } else {
                                application.action("801", "2," + etSearch.getText().toString().trim(), false);
                            }
                        }

                        if (search != null && search.size() > 0) {
                            application.action("700", etSearch.getText().toString().trim(), true);
                        } else {
                            application.action("701", etSearch.getText().toString().trim(), true);
                        }
                    }

                    // Must come before searchCategoryType(1), whose loadSearch reads searchType to
                    // choose BusAdapter over the autocomplete adapter.
                    searchType = 2;

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                    hsCategory.setVisibility(View.VISIBLE);

                    // clearFocus fires the focus listener's focus-loss branch, which restores the
                    // normal style only outside search mode.
                    etSearch.clearFocus();
                    searchCategoryType(1);

                    return true;
                } else {
                    return false;
                }
            }
        });

        llTopLine = (LinearLayout) findViewById(R.id.llTopLine);
        hsCategory = (HorizontalScrollView) findViewById(R.id.hsCategory);

        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        // Cancel leaves search mode. changeViewToOnFocusOut restores the field style and hides the
        // keyboard; process(1) then restores the hidden views, clears the text and lists every
        // line again.
        llCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeViewToOnFocusOut();
                process(1);
            }
        });

        llLocation = (LinearLayout) findViewById(R.id.llLocation);
        // The location button starts a fresh GPSTracker and the location client in parallel.
        // Whichever delivers a fix first posts a what-1 message that lists nearby stations. After
        // 10 s, if no fix has arrived, the timeout shows one of two toasts depending on whether
        // the tracker can get a location; in every case it then stops both sources.
        llLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gpsMessageState = true;
                toast(R.string.m0071);

                if (gps != null) {
                    gps.stopUsingGPS();
                }
                gps = new GPSTracker(BusActivity.this, BusActivity.this);
                gps.getLocation();
                // The timeout captures this tracker, so a later press that replaces gps does not
                // change which tracker this run stops.
                final GPSTracker tracker = gps;

                // start is called only when the client is stopped; requestLocation then asks for a
                // fix.
                if (locationClient.isStarted() == false) {
                    locationClient.start();
                }
                locationClient.requestLocation();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (gpsMessageState == true) {
                            if (tracker.canGetLocation() == false) {
                                toast(R.string.m0025);
                            } else {
                                toast(R.string.m0016);
                            }
                        }
                        tracker.stopUsingGPS();
                        if (locationClient != null && locationClient.isStarted() == true) {
                            locationClient.stop();
                        }
                    }
                }, 10000);
            }
        });

        // The tab bar lives in an included layout, so its cells are looked up on vTabMenu.
        vTabMenu = findViewById(R.id.tab_menu);
        llMapTap = (LinearLayout) vTabMenu.findViewById(R.id.llMapTap);
        llMapTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(0);
                }

                application.action("440", "2", true);
            }
        });

        llMetroTap = (LinearLayout) vTabMenu.findViewById(R.id.llMetroTap);
        llMetroTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(1);
                }

                application.action("441", "2", true);
            }
        });

        llBusTap = (LinearLayout) vTabMenu.findViewById(R.id.llBusTap);
        TextView tvBusTap = (TextView) vTabMenu.findViewById(R.id.tvBusTap);
        // Colors the bus tab's label and icon to mark it as the current tab.
        tvBusTap.setTextColor(res.getColor(R.color.MainColor));
        ImageView ivBusTap = (ImageView) vTabMenu.findViewById(R.id.ivBusTap);
        ivBusTap.setImageResource(R.drawable.n_btn_tap_bus);
        llBusTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(2);
                }

                application.action("442", "2", true);
            }
        });

        llFavoriteTap = (LinearLayout) vTabMenu.findViewById(R.id.llFavoriteTap);
        llFavoriteTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(3);
                }

                application.action("443", "2", true);
            }
        });

        llRecommendTap = (LinearLayout) vTabMenu.findViewById(R.id.llRecommendTap);
        llRecommendTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(4);
                }

                application.action("444", "2", true);
                // The recommend tab also clears its badge through the application.
                application.clearTabBarBadge();
            }
        });

        // what 0 runs loadSearch only if the message's text still equals the field, so a
        // superseded snapshot is dropped; isThreadValid is set true just before the search. what 1
        // lists stations near the given coordinate.
        hdProcess = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    if (String.valueOf(msg.obj).equals(etSearch.getText().toString()) == true) {
                        isThreadValid = true;
                        loadSearch(etSearch.getText().toString());
                    }
                } else if (msg.what == 1) {
                    LatLong ll = (LatLong) msg.obj;
                    locationNear(ll);
                }
            }
        };

        // Created with the application object as its context, then configured with the options
        // below before the listener is registered.
        locationClient = new LocationClient(application);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 設定定位模式
        option.setCoorType("bd09ll");        // 百度經緯度座標系=bd09ll
        option.setPriority(1);
        // With onLocationLoad stopping the client on its first usable fix, the scan span matters
        // only until that fix arrives.
        option.setScanSpan(UPDATE_TIME);
        option.setIsNeedAddress(false);          // 不需要地址資訊
        option.setIgnoreKillProcess(true);

        locationClient.setLocOption(option);
        // Only GPS and network fix types are forwarded. Any other location type is dropped, which
        // leaves gpsMessageState true so the 10-second timeout still reports.
        locationClient.registerLocationListener(new BDLocationListener() {
            public void onReceiveLocation(BDLocation location) {
                if (location.getLocType() == BDLocation.TypeGpsLocation){
                    onLocationLoad(location);
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                    onLocationLoad(location);
                }
            }
        });

        // loadSearch("") must run before dataChange. The blank-word path creates busAdapter, and
        // dataChange calls busAdapter.dataChange(), which needs a non-null adapter.
        loadSearch("");
        dataChange();
    }

    /**
     * Restores the compact style (search icon, search-bar color, 14sp text) and hides the
     * keyboard. It does not bring back the hidden menu button, tab bar or category bar; process(1)
     * does that.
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
     * Enlarged style for typing: hides the search icon, switches to the navigation color and 18sp
     * text, and hides the menu button, location button, tab bar and category bar while showing
     * cancel. Unlike the search-bar tap, it leaves the top line as it is.
     */
    public void changeViewToOnFocusIn() {
        ivSearch.setVisibility(View.GONE);
        llSearchRoot.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        etSearch.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        etSearch.setTextSize(18);

        llLeftMenuParent.setVisibility(View.GONE);
        llCancel.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.GONE);
        vTabMenu.setVisibility(View.GONE);
        hsCategory.setVisibility(View.GONE);
    }

    /**
     * On each resume it reloads favorites from the database and rebuilds the recommendation rows,
     * then asks the application to drop its bus popup stack.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadFavoriteFromDb();
        loadRecommend();

        application.removeBusPopupActivityStack();
    }

    /**
     * Releases what this screen holds: the confirmation popup, the location client when it is
     * running, the application's reference to this activity, and the menu and version popups.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (popupDeleteConfirm != null) {
            popupDeleteConfirm.dismiss();
            popupDeleteConfirm = null;
        }

        // The client reference is nulled only when the client was running; a stopped client keeps
        // its reference.
        if (locationClient != null && locationClient.isStarted() == true) {
            locationClient.stop();
            locationClient = null;
        }

        application.setBusActivity(null);

        if (popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;
        }

        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
        }
    }

    /**
     * In search mode, when cancel is visible, back leaves search mode through process(1).
     * Otherwise the exit rule applies: a first press at timestamp 100 stores 100 and shows a
     * toast; a press at 101 differs by 1 and finishes the main activity; a press at 102 or later
     * differs by at least 2 and restarts the window. changeViewToOnFocusOut runs first in both
     * cases.
     */
    public void onBackPressed() {
        changeViewToOnFocusOut();

        if (llCancel.getVisibility() == View.VISIBLE) {
            process(1);
        } else {
            // a second back press within 2 seconds closes the app
            if (exitTimestamp == 0 || Utils.timestamp() - exitTimestamp >= 2) {
                exitTimestamp = Utils.timestamp();
                toast(R.string.m0100);
            } else {
                if (application.getMainActivity() != null) {
                    application.getMainActivity().finish();
                }
            }
        }
    }

    /**
     * Returns the ten category entries built by loadCategoryType, without copying them.
     */
    public ArrayList<ArrayList<String>> getCategoryType() {
        return categoryType;
    }

    /**
     * Rebuilds categoryType from res and replaces all ten click listeners. dataChange calls it
     * again so the labels follow a language change.
     */
    private void loadCategoryType() {
        categoryType = new ArrayList<ArrayList<String>>();

        ArrayList<String> category1 = new ArrayList<String>();
        category1.add("0");
        category1.add("2");
        category1.add(res.getString(R.string.m0140));
        categoryType.add(category1);

        ArrayList<String> category2 = new ArrayList<String>();
        category2.add("1");
        category2.add("2");
        category2.add(res.getString(R.string.m0141));
        categoryType.add(category2);

        ArrayList<String> category3 = new ArrayList<String>();
        category3.add("2");
        category3.add("2");
        category3.add(res.getString(R.string.m0142));
        categoryType.add(category3);

        ArrayList<String> category4 = new ArrayList<String>();
        category4.add("3");
        category4.add("2");
        category4.add(res.getString(R.string.m0143));
        categoryType.add(category4);

        ArrayList<String> category5 = new ArrayList<String>();
        category5.add("4");
        category5.add("2");
        category5.add(res.getString(R.string.m0144));
        categoryType.add(category5);

        ArrayList<String> category6 = new ArrayList<String>();
        category6.add("5");
        category6.add("2");
        category6.add(res.getString(R.string.m0145));
        categoryType.add(category6);

        ArrayList<String> category7 = new ArrayList<String>();
        category7.add("6");
        category7.add("2");
        category7.add(res.getString(R.string.m0146));
        categoryType.add(category7);

        ArrayList<String> category8 = new ArrayList<String>();
        category8.add("7");
        category8.add("2");
        category8.add(res.getString(R.string.m0147));
        categoryType.add(category8);

        ArrayList<String> category9 = new ArrayList<String>();
        category9.add("8");
        category9.add("2");
        category9.add(res.getString(R.string.m0148));
        categoryType.add(category9);

        ArrayList<String> category10 = new ArrayList<String>();
        category10.add("9");
        category10.add("2");
        category10.add(res.getString(R.string.m0149));
        categoryType.add(category10);

        // Each cell selects its category, then logs 751 with "code,text" when the field has text,
        // or 750 with the code alone. The code is read after searchCategoryType has updated it, so
        // cell 3 logs "2".
        llCategoryType1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(1);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(2);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(3);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(4);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(5);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(6);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(7);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(8);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(9);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });

        llCategoryType10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCategoryType(10);

                if (etSearch.getText().toString().trim().length() > 0) {
                    application.action("751", menuCategoryType + "," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("750", menuCategoryType, true);
                }
            }
        });
    }

    /**
     * Grays every label, highlights the chosen one and maps button n to code n-1: button 1 gives
     * "0" (all lines), button 10 gives "9". It then reruns loadSearch with the field text. A
     * number outside 1 to 10 leaves all labels gray and keeps the previous code.
     */
    private void searchCategoryType(int number) {
        int offColor = res.getColor(R.color.CategoryMenuOffTextColor);

        tvCategoryType1.setTextColor(offColor);
        tvCategoryType2.setTextColor(offColor);
        tvCategoryType3.setTextColor(offColor);
        tvCategoryType4.setTextColor(offColor);
        tvCategoryType5.setTextColor(offColor);
        tvCategoryType6.setTextColor(offColor);
        tvCategoryType7.setTextColor(offColor);
        tvCategoryType8.setTextColor(offColor);
        tvCategoryType9.setTextColor(offColor);
        tvCategoryType10.setTextColor(offColor);

        switch (number) {
            case 1:
                tvCategoryType1.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "0";
                break;
            case 2:
                tvCategoryType2.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "1";
                break;
            case 3:
                tvCategoryType3.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "2";
                break;
            case 4:
                tvCategoryType4.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "3";
                break;
            case 5:
                tvCategoryType5.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "4";
                break;
            case 6:
                tvCategoryType6.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "5";
                break;
            case 7:
                tvCategoryType7.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "6";
                break;
            case 8:
                tvCategoryType8.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "7";
                break;
            case 9:
                tvCategoryType9.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "8";
                break;
            case 10:
                tvCategoryType10.setTextColor(res.getColor(R.color.MainColor));
                menuCategoryType = "9";
                break;
        }

        loadSearch(etSearch.getText().toString());
    }

    /**
     * Delayed logging from the text watcher. Only the non-blank check uses word; the stored word
     * and the report use the field's text at the time the run fires. The recent word is stored
     * only if the DONE/NEXT action set the flag, results exist and searchLogWord equals the
     * trimmed text.
     */
    private void searchLog(String word) {
        if (word != null && word.trim().length() > 0) {
            if (recentKeywordLogState == true) {
                if (search != null && search.size() > 0 && etSearch.getText().toString().trim().length() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                    recentKeywordLogState = false;
                    addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
                }
            }
            if (searchLogState == false) {
                searchLogState = true;

                if (search != null && search.size() > 0) {
                    application.action("800", "2," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("801", "2," + etSearch.getText().toString().trim(), true);
                }
            }
        }
    }

    /**
     * Has three outcomes. A non-blank word that is a substring of some line name in the active
     * category gives rows of line indices with adapter mode 1. A non-blank word with no such line
     * falls back to scored matching on POI titles, giving rows of index, score and type with mode
     * 2. A blank word lists every line in the category, always with BusAdapter mode 1 whatever
     * searchType holds. search is cleared and refilled only when a result is committed.
     */
    private void loadSearch(String word) {
        if (word.trim().length() > 0) {
            DataTable temp = new DataTable();

            // busLines holds 24-byte little-endian records
            for (int i = 0; i <busLines.length/24; i++) {
                ByteBuffer bb = ByteBuffer.wrap(busLines, i * 24, 24);

                // Field order in each record: int routeId, short routeNum, signed byte
                // routeNumSub, byte routeNumExt, four shorts of map bounds, short
                // stationInfoIndex, unsigned bytes stationCount and type, then shorts categoryA
                // and categoryB; 4+2+1+1+8+2+1+1+2+2 gives 24 bytes. Each read advances the
                // buffer, so the reads must stay in this order.
                final int routeId = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
                final short routeNum = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final int routeNumSub = bb.order(ByteOrder.LITTLE_ENDIAN).get();
                final int routeNumExt = bb.order(ByteOrder.LITTLE_ENDIAN).get();
                final short mapLeft = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short mapRight = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short mapTop = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short mapBottom = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short stationInfoIndex = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final int stationCount = bb.order(ByteOrder.LITTLE_ENDIAN).get() & 0xff;
                final int type = bb.order(ByteOrder.LITTLE_ENDIAN).get() & 0xff;
                final short categoryA = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short categoryB = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

                // Integer.valueOf unboxes for the == comparison with a short, so the test is
                // numeric: code "3" keeps a line whose categoryA or categoryB is 3.
                // searchCategoryType only assigns "0" to "9", so parsing always succeeds.
                if (menuCategoryType.equals("0") || Integer.valueOf(menuCategoryType) == categoryA || Integer.valueOf(menuCategoryType) == categoryB) {
                    String busName = "";
                    if (routeId > 500000000) {
                        // named routes take their title from string resources
                        String ns = this.getPackageName();
                        // The resource name is "m" followed by routeNum padded to four digits, so
                        // routeNum 140 gives m0140. The id is looked up once and the text is read
                        // through res, so it appears in the selected language.
                        int id = this.getResources().getIdentifier(String.format("m%04d", routeNum), "string", ns);
                        busName = res.getString(id);
                    } else {
                        // Numeric names are routeNum padded to two digits, plus a suffix when
                        // routeNumSub is positive. With categoryA 1 the suffix is the character
                        // with code 64+sub, so routeNum 7 with sub 2 gives "07B"; otherwise the
                        // suffix is "-sub", giving "07-2". A sub of 0 or less gives just "07".
                        String sub = "";
                        if (routeNumSub > 0) {
                            int asc = 0;
                            if (categoryA == 1) {
                                asc = 64 + routeNumSub;
                                sub = String.valueOf((char) asc);
                            } else {
                                sub = "-" + routeNumSub;
                            }
                        }
                        busName = String.format("%02d", routeNum) + sub;
                    }

                    // Case-sensitive substring test on the built name; "7" matches both "07B" and
                    // "17".
                    if (String.valueOf(busName).contains(word) == true) {
                        DataRow dr = new DataRow();
                        dr.add(String.valueOf(i));

                        temp.add(dr);
                    }
                }
            }

            // Matching lines replace the contents of search, and a new adapter is created so the
            // list binds to the new rows.
            if (temp.size() > 0) {
                search.clear();
                search.addAll(temp);

                if (searchType == 1) {
                    busAutoCompleteAdapter = new BusAutoCompleteAdapter(this, 1);
                    lvBus.setAdapter(busAutoCompleteAdapter);
                    lvBus.requestLayout();
                    lvBus.setDividerHeight(1);

                    llRootView.setBackgroundColor(Color.parseColor("#ffffff"));
                } else {
                    busAdapter = new BusAdapter(this, 1);
                    lvBus.setAdapter(busAdapter);
                    lvBus.requestLayout();
                    lvBus.setDividerHeight(10);

                    llRootView.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
                }
            } else {
                // No line name matched, so the search falls back to scored matching against POI
                // titles.
                isThreadValid = true;

                // init
                boolean InputisAlphabet = false;
                ArrayList<String> preToken = null;
                int preOrderSum = 0;

                // input
                InputisAlphabet = Utils.isAlphabet(word);

                // Input that Utils.isAlphabet accepts is lowercased before tokenizing; other input
                // is tokenized unchanged.
                if (InputisAlphabet == true) {
                    preToken = Utils.tokenizeText(word.toLowerCase());
                } else {
                    preToken = Utils.tokenizeText(word);
                }
                // Score baseline from the query tokens, passed into every compareText call below.
                preOrderSum = Utils.calculateScore(preToken);

                ArrayList<SearchItem> temps = new ArrayList<SearchItem>();

                if (pois != null && pois.size() > 0) {
                    for (int i = 0; i < pois.size(); i++) {
                        SearchItem[] item = new SearchItem[pois.size()];
                        item[i] = new SearchItem();

                        if (isThreadValid == false) {
                            isThreadValid = true;
                            return;
                        }

                        // Only POIs whose type column is "5" or "10" and whose column 4 is not
                        // positive are scored. Double.parseDouble requires column 4 to hold a
                        // number.
                        if ((String.valueOf(pois.get(i).get(3)).equals("5") || String.valueOf(pois.get(i).get(3)).equals("10")) && !(Double.parseDouble(pois.get(i).get(4)) > 0.0)) {
                            try {
                                String locIndexStr = pois.get(i).get(5);
                                int locIndex = Integer.parseInt(locIndexStr);
                            } catch (Exception e) {
                            }

                            // compareText returns 0 for no match; any other value becomes the
                            // row's order.
                            float percent = Utils.compareText(pois.get(i).get(1), preToken, preOrderSum, Integer.parseInt(pois.get(i).get(3)), InputisAlphabet);
                            if (percent != 0) {
                                // Type-5 POIs are not listed themselves: getNearBusStation puts
                                // the closest qualifying station in their place, with the type
                                // field holding this POI's index i. Type-10 POIs, which
                                // busStations records refer to by index, are listed directly once
                                // they pass the category check below.
                                if (String.valueOf(pois.get(i).get(3)).equals("5")) {
                                    SearchItem startStation = getNearBusStation(i);
                                    if (startStation != null) {
                                        temps.add(startStation);
                                    }
                                } else {
                                    // search bus in bus station
                                    boolean searchBus = false;

                                    // With a category selected, a station is kept only if at least
                                    // one line serving it belongs to that category.
                                    if (!menuCategoryType.equals("0")) {
                                        int ii = 0;
                                        short mapBusIndexTwo = -1;
                                        int mapStationId = -1;

                                        // busStations records are 20 bytes: an int that is
                                        // skipped, the POI index as an int, a short that is
                                        // skipped, and a short start index into busSLs; the
                                        // remaining 8 bytes are not read. The first record whose
                                        // POI index equals i is used, and its record number
                                        // becomes the station id.
                                        for (ii = 0; ii < busStations.length/20; ii++) {
                                            ByteBuffer bb = ByteBuffer.wrap(busStations, ii*20, 20);

                                            bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            int poiId = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                            short mapBusIndexOne = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

                                            if (poiId == i) {
                                                mapBusIndexTwo = mapBusIndexOne;
                                                mapStationId = ii;
                                                break;
                                            }
                                        }

                                        // The line scan runs only when the station record gave a
                                        // positive start index.
                                        if (mapBusIndexTwo > 0) {
                                            // busSLs holds 8-byte records (short station id, short
                                            // line index, 4 unread bytes) grouped by station. The
                                            // scan moves forward from the start index while the
                                            // station id matches, reads each line's 24-byte
                                            // busLines record, and stops at the first line in the
                                            // category. Example: with start 40, records 40 to 42
                                            // for station 5 and record 43 for station 6, at most
                                            // three lines are checked.
                                            for (int ij = mapBusIndexTwo; ij < busSLs.length/8; ij++) {
                                                ByteBuffer bb = ByteBuffer.wrap(busSLs, ij*8, 8);

                                                short mapSLStationId = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                                short mapSLBusId = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

                                                if (mapSLStationId != mapStationId) {
                                                    break;
                                                } else {
                                                    ByteBuffer bb2 = ByteBuffer.wrap(busLines, mapSLBusId*24, 24);

                                                    final int routeId = bb2.order(ByteOrder.LITTLE_ENDIAN).getInt();
                                                    final short routeNum = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                                    final int routeNumSub = bb2.order(ByteOrder.LITTLE_ENDIAN).get();
                                                    final int routeNumExt = bb2.order(ByteOrder.LITTLE_ENDIAN).get();
                                                    final short mapLeft = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                                    final short mapRight = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                                    final short mapTop = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                                    final short mapBottom = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                                    final short stationInfoIndex = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                                    final int stationCount = bb2.order(ByteOrder.LITTLE_ENDIAN).get() & 0xff;
                                                    final int type = bb2.order(ByteOrder.LITTLE_ENDIAN).get() & 0xff;
                                                    final short categoryA = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                                    final short categoryB = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();

                                                    if (Integer.parseInt(menuCategoryType) == categoryA || Integer.parseInt(menuCategoryType) == categoryB) {
                                                        searchBus = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (menuCategoryType.equals("0") || searchBus == true) {
                                        // Type -1 marks a direct station match; rows from
                                        // getNearBusStation carry the source POI index as their
                                        // type instead.
                                        item[i].setIndex(i);
                                        item[i].setOrder(percent);
                                        item[i].setType(-1);
                                        temps.add(item[i]);
                                    }
                                }
                            }
                        }
                    }
                }

                // Ordering is left to Utils.sortSearch with mode 0.
                Utils.sortSearch(temps, 0);

                // Each row holds index, order and type as strings, so column 2 tells a direct
                // station (-1) apart from a nearest-station replacement (the source POI index).
                for (int j = 0; j < temps.size(); j++) {
                    DataRow dr = new DataRow();
                    dr.add(String.valueOf(temps.get(j).getIndex()));
                    dr.add(String.valueOf(temps.get(j).getOrder()));
                    dr.add(String.valueOf(temps.get(j).getType()));

                    temp.add(dr);
                }

                // A cleared flag drops the whole result and leaves the previous rows in search.
                if (isThreadValid == false) {
                    isThreadValid = true;
                    return;
                }

                search.clear();
                search.addAll(temp);

                // These scored rows use mode 2 adapters, whereas line-name matches use mode 1.
                if (searchType == 1) {
                    busAutoCompleteAdapter = new BusAutoCompleteAdapter(this, 2);
                    lvBus.setAdapter(busAutoCompleteAdapter);
                    lvBus.requestLayout();
                    lvBus.setDividerHeight(1);

                    llRootView.setBackgroundColor(Color.parseColor("#ffffff"));
                } else {
                    busAdapter = new BusAdapter(this, 2);
                    lvBus.setAdapter(busAdapter);
                    lvBus.requestLayout();
                    lvBus.setDividerHeight(10);

                    llRootView.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
                }
            }
        } else {
            // Blank word: lists every line that passes the category filter, in record order.
            DataTable temp = new DataTable();

            for (int i = 0; i <busLines.length/24; i++) {
                ByteBuffer bb = ByteBuffer.wrap(busLines, i * 24, 24);

                final int routeId = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
                final short routeNum = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final int routeNumSub = bb.order(ByteOrder.LITTLE_ENDIAN).get();
                final int routeNumExt = bb.order(ByteOrder.LITTLE_ENDIAN).get();
                final short mapLeft = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short mapRight = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short mapTop = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short mapBottom = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short stationInfoIndex = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final int stationCount = bb.order(ByteOrder.LITTLE_ENDIAN).get() & 0xff;
                final int type = bb.order(ByteOrder.LITTLE_ENDIAN).get() & 0xff;
                final short categoryA = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                final short categoryB = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

                // Same filter as the named-search path; here code "0" is tested as an integer.
                if (Integer.valueOf(menuCategoryType) == 0 || Integer.valueOf(menuCategoryType) == categoryA || Integer.valueOf(menuCategoryType) == categoryB) {
                    DataRow dr = new DataRow();
                    dr.add(String.valueOf(i));

                    temp.add(dr);
                }
            }

            search.clear();
            search.addAll(temp);

            // The full-list style is used here regardless of searchType.
            busAdapter = new BusAdapter(this, 1);
            lvBus.setAdapter(busAdapter);
            lvBus.requestLayout();
            lvBus.setDividerHeight(10);

            llRootView.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        }
    }

    /**
     * For the POI at index, finds the nearest station-type POI (column 3 "10") that is flagged as
     * a region, has positive coordinates, lies within a Utils.distFrom distance of 1 and serves
     * the active category. The returned item holds the station index, a squared coordinate
     * difference as its order, and the source index as its type. Returns null when the source's
     * column 5 does not parse or no candidate qualifies.
     */
    private SearchItem getNearBusStation(int index) {
        ArrayList<SearchItem> busStation = new ArrayList<SearchItem>();

        int poiMapIdxOne = 0;

        try {
            poiMapIdxOne = Integer.parseInt(pois.get(index).get(5));
        } catch (Exception e) {
            return null;
        }

        // poiLocs holds 16-byte little-endian records: float latitude, float longitude, int, then
        // a flag byte. Column 5 of a POI row is its record index.
        ByteBuffer bbOne = ByteBuffer.wrap(poiLocs, poiMapIdxOne * 16, 12);
        // Only 12 bytes are wrapped because only the source's latitude and longitude are read.
        final float mapLatOne = bbOne.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        final float mapLonOne = bbOne.order(ByteOrder.LITTLE_ENDIAN).getFloat();

        for (int i = 0; i < pois.size(); i++) {
            SearchItem[] item = new SearchItem[pois.size()];
            item[i] = new SearchItem();

            int poiMapIdxTwo = 0;

            try {
                // POIs whose column 5 does not parse are skipped, and the scan continues.
                poiMapIdxTwo = Integer.parseInt(pois.get(i).get(5));
            } catch (Exception e) {
                continue;
            }

            ByteBuffer bb = ByteBuffer.wrap(poiLocs, poiMapIdxTwo * 16, 16);
            final float mapLatTwo = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            final float mapLonTwo = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            final int cityTempIndexTwo = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Any non-zero flag byte counts as a region; only flagged candidates go on.
            final boolean isRegion = (bb.order(ByteOrder.LITTLE_ENDIAN).get() == 0x00) ? false : true;

            if (isRegion == true) {
                if (String.valueOf(pois.get(i).get(3)).equals("10")) {
                    if (mapLonTwo > 0 && mapLatTwo > 0) {
                        double dist = Utils.distFrom(mapLatOne, mapLonOne, mapLatTwo, mapLonTwo);
                        // Candidates farther than 1, in the units Utils.distFrom returns, are
                        // skipped before the category check.
                        if (dist > 1) {
                            continue;
                        }

                        boolean searchBus = false;

                        // Same station-to-line category check as in loadSearch, keyed by the
                        // candidate index i.
                        if (!menuCategoryType.equals("0")) {
                            int ii = 0;
                            short mapBusIndexTwo = -1;
                            int mapStationId = -1;

                            for (ii = 0; ii < busStations.length/20; ii++) {
                                ByteBuffer bbStations = ByteBuffer.wrap(busStations, ii*20, 20);

                                bbStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                                int poiId = bbStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                                bbStations.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                short mapBusIndexOne = bbStations.order(ByteOrder.LITTLE_ENDIAN).getShort();

                                if (poiId == i) {
                                    mapBusIndexTwo = mapBusIndexOne;
                                    mapStationId = ii;
                                    break;
                                }
                            }

                            if (mapBusIndexTwo > 0) {
                                for (int ij = mapBusIndexTwo; ij < busSLs.length/8; ij++) {
                                    ByteBuffer bb2 = ByteBuffer.wrap(busSLs, ij*8, 8);

                                    short mapSLStationId = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                    short mapSLBusId = bb2.order(ByteOrder.LITTLE_ENDIAN).getShort();

                                    if (mapSLStationId != mapStationId) {
                                        break;
                                    } else {
                                        ByteBuffer bb2Bus = ByteBuffer.wrap(busLines, mapSLBusId*24, 24);

                                        final int routeId = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getInt();
                                        final short routeNum = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                        final int routeNumSub = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).get();
                                        final int routeNumExt = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).get();
                                        final short mapLeft = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                        final short mapRight = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                        final short mapTop = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                        final short mapBottom = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                        final short stationInfoIndex = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                        final int stationCount = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).get() & 0xff;
                                        final int type = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).get() & 0xff;
                                        final short categoryA = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getShort();
                                        final short categoryB = bb2Bus.order(ByteOrder.LITTLE_ENDIAN).getShort();

                                        if (Integer.parseInt(menuCategoryType) == categoryA || Integer.parseInt(menuCategoryType) == categoryB) {
                                            searchBus = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (menuCategoryType.equals("0") || searchBus == true) {
                            item[i].setIndex(i);

                            // The order is the squared difference in degrees and is used only for
                            // ranking: dlat 0.003 and dlon 0.004 give 0.000025.
                            float order = 10000;
                            if (mapLonTwo != 0 && mapLatTwo != 0) {
                                float longitude = mapLonTwo - mapLonOne;
                                float latitude = mapLatTwo - mapLatOne;
                                order = latitude * latitude + longitude * longitude;
                            }

                            item[i].setOrder(order);
                            // The type carries the source POI index, so the row points back to the
                            // POI that matched the text.
                            item[i].setType(index);

                            busStation.add(item[i]);
                        }
                    }
                }
            }
        }

        // Returns the element that sortSearch places first; candidates are ranked only by their
        // order value.
        Utils.sortSearch(busStation, 0);

        if (busStation.size() > 0) {
            return busStation.get(0);
        } else {
            return null;
        }
    }

    /**
     * Lists every station-type POI with positive coordinates. Each is ranked by its squared degree
     * difference from ll, carries its Utils.distFrom distance for display, and gets type -2. The
     * rows are committed to search with a mode 2 BusAdapter. When any station was found the screen
     * switches to search-mode layout, and action 730 logs the first row's POI id and distance.
     */
    private void locationNear(LatLong ll) {
        isThreadValid = true;

        DataTable temp = new DataTable();
        ArrayList<SearchItem> temps = new ArrayList<SearchItem>();

        if (pois != null && pois.size() > 0) {
            for (int i = 0; i < pois.size(); i++) {
                SearchItem[] item = new SearchItem[pois.size()];
                item[i] = new SearchItem();

                if (isThreadValid == false) {
                    isThreadValid = true;
                    return;
                }

                if (String.valueOf(pois.get(i).get(3)).equals("10")) {
                    int poiMapIdx = 0;

                    // If column 5 does not parse, the index stays 0 and record 0's coordinates are
                    // used.
                    try {
                        poiMapIdx = Integer.parseInt(pois.get(i).get(5));
                    } catch (Exception e) {
                    }

                    ByteBuffer bb = ByteBuffer.wrap(poiLocs, poiMapIdx * 16, 12);
                    final float mapLat = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                    final float mapLon = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // Zero or negative coordinates are treated as unknown, and the station is
                    // skipped.
                    if (mapLon > 0 && mapLat > 0) {
                        float dist = Utils.distFrom((float) ll.latitude, (float) ll.longitude, mapLat, mapLon);

                        float latitude = (float) ll.latitude - mapLat;
                        float longitude = (float) ll.longitude - mapLon;

                        float order = latitude * latitude + longitude * longitude;

                        item[i].setIndex(i);
                        item[i].setOrder(order);
                        item[i].setType(-2);
                        item[i].setDistance(dist);

                        temps.add(item[i]);
                    }
                }
            }
        }

        Utils.sortSearch(temps, 0);

        for (int j = 0; j < temps.size(); j++) {
            DataRow dr = new DataRow();
            dr.add(String.valueOf(temps.get(j).getIndex()));
            dr.add(String.valueOf(temps.get(j).getOrder()));
            dr.add(String.valueOf(temps.get(j).getType()));
            dr.add(String.valueOf(temps.get(j).getDistance()));

            temp.add(dr);
        }

        if (isThreadValid == false) {
            isThreadValid = true;
            return;
        }

        search.clear();
        search.addAll(temp);

        busAdapter = new BusAdapter(this, 2);
        lvBus.setAdapter(busAdapter);
        lvBus.requestLayout();
        lvBus.setDividerHeight(10);

        llRootView.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));

        isThreadValid = true;

        if (temp.size() > 0) {
            llLeftMenuParent.setVisibility(View.GONE);
            llCancel.setVisibility(View.VISIBLE);
            llTopLine.setVisibility(View.GONE);
            hsCategory.setVisibility(View.GONE);
            llLocation.setVisibility(View.GONE);
            vTabMenu.setVisibility(View.GONE);

            int idx = Integer.parseInt(temp.get(0).get(0));
            // The logged distance is divided by 1000: a first-row distance of 1250 is sent as
            // "1.25", after the POI id and a comma.
            application.action("730", pois.get(idx).get(0) + "," + (Float.parseFloat(temp.get(0).get(3)) / 1000), true);
        } else {
            application.action("730", "", true);
        }
    }

    /**
     * Only 1 is handled: it restores the normal layout, clears the text and resets the filter.
     * setText("") fires the text watcher, which lists recent words; searchCategoryType(1) then
     * replaces that with every line, so the order of these calls decides what the list shows.
     */
    private void process(int num) {
        if (num == 1) {
            llLeftMenuParent.setVisibility(View.VISIBLE);
            llCancel.setVisibility(View.GONE);
            llLocation.setVisibility(View.VISIBLE);
            llTopLine.setVisibility(View.GONE);
            hsCategory.setVisibility(View.VISIBLE);
            vTabMenu.setVisibility(View.VISIBLE);

            etSearch.setText("");

            searchCategoryType(1);

            etSearch.clearFocus();
        }
    }

    /**
     * Toggles the side menu: a call while it is open dismisses it. Otherwise it builds the popup,
     * fills its labels through Utils.getCurrentLocaleResources, hides the map, metro and bus
     * entries, and wires each entry to dismiss the popup before acting.
     */
    private void showMainMenu() {
        if (popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;

            return;
        }

        application.action("430", "2", true);

        popupMainMenuView = View.inflate(BusActivity.this, R.layout.popup_main_menu, null);
        popupMainMenu = new PopupWindow(popupMainMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMainMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMainMenu.setOutsideTouchable(true);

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

        // The map, metro and bus entries are hidden, but their handlers below are still attached.
        llMapTap.setVisibility(View.GONE);
        llMetroTap.setVisibility(View.GONE);
        llBusTap.setVisibility(View.GONE);

        if (application.getNewMenuBadge() == false) {
            llMenuBadgeNew.setVisibility(View.VISIBLE);
        }

        llMainMenuParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
            }
        });

        // Route planning starts MapPathActivity with an empty destination title and zero
        // coordinates passed as strings.
        llPath.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                setLogState(false);
                Intent intent = new Intent(BusActivity.this, MapPathActivity.class);
                intent.putExtra("endTitle", "");
                intent.putExtra("endLat", "0");
                intent.putExtra("endLon", "0");
                startActivity(intent);

                application.action("431", "2", true);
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

                application.action("432", "2", true);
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

                application.action("433", "2", true);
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

                application.action("434", "2", true);
            }
        });

        // Opening favorites also clears the menu badge through the application.
        llFavoriteTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                application.action("435", "2", true);

                setLogState(false);
                Intent intent = new Intent(BusActivity.this, FavoriteActivity.class);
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

                application.action("436", "2", true);
            }
        });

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

                application.action("438", "2", true);
            }
        });

        llVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                application.action("439", "2", true);

                showVersion();
            }
        });

        tvVersion.setText(rs.getString(R.string.m0036) + " 2.8.6");

        tvMetro.setText(rs.getString(R.string.m0001));
        tvMetroSub.setText(rs.getString(R.string.m0064));

        tvLanguageTitle.setText(rs.getString(R.string.m0101));
        tvLanguage.setText(rs.getString(R.string.m0101));

        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        final String recommendState = sp.getString("recommendState", "0");
        Integer.parseInt(recommendState);

        llRecommendParent.setVisibility(View.VISIBLE);

        // The rate entry stores recommendState "3" in the UserInfo preferences, logs 603 and 437,
        // and opens this package's store page with an ACTION_VIEW intent.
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

                application.action("437", "2", true);
            }
        });

        // Places the popup 67 dp below the top edge, converted to pixels for the device density.
        int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 67, dm);

        popupMainMenu.setAnimationStyle(R.style.mainMenu2);
        popupMainMenu.showAtLocation(llLeftMenuParent, Gravity.LEFT | Gravity.TOP, 0, y);
    }

    /**
     * Toggles the version popup. It shares popupVersion with the language popup, so calling either
     * one while a popup is open only closes it.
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

        popupVersion.showAtLocation(lvBus, Gravity.CENTER, 0, 0);
    }

    /**
     * Each language button dismisses the popup and calls languageChange with a code: Korean "1",
     * Chinese "2", Taiwan "3", English "4", Japanese "5". These are the same codes onShare maps to
     * link path segments. Cancel and taps outside the buttons log 420.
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

        popupVersion.showAtLocation(lvBus, Gravity.CENTER, 0, 0);
    }

    /**
     * Fetches res and the shared tables again (except busSLs), relabels the search hint, tab bar
     * and category cells, rebuilds the category list, notifies busAdapter and relists every line
     * in the current category. busAdapter must already exist, which loadSearch("") in onCreate
     * ensures.
     */
    public void dataChange() {
        res = Utils.getCurrentLocaleResources(this);

        pois = application.getPois();
        poiLocs = application.getPoiLocs();
        busLines = application.getBusLines();
        busStations = application.getBusStations();

        etSearch.setHint(res.getString(R.string.m0089));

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

        loadCategoryType();

        tvCategoryType1.setText(res.getString(R.string.m0140));
        tvCategoryType2.setText(res.getString(R.string.m0141));
        tvCategoryType3.setText(res.getString(R.string.m0142));
        tvCategoryType4.setText(res.getString(R.string.m0143));
        tvCategoryType5.setText(res.getString(R.string.m0144));
        tvCategoryType6.setText(res.getString(R.string.m0145));
        tvCategoryType7.setText(res.getString(R.string.m0146));
        tvCategoryType8.setText(res.getString(R.string.m0147));
        tvCategoryType9.setText(res.getString(R.string.m0148));
        tvCategoryType10.setText(res.getString(R.string.m0149));

        busAdapter.dataChange();

        loadSearch("");
    }

    /**
     * Builds an email intent as the chooser's base, then adds one targeted text/plain intent for
     * each recognized app family, matched by package-name substring. The link's path segment
     * follows the user language code 1 to 5; any other value keeps "en". Starts the chooser for a
     * result with request code 1.
     */
    private void onShare() {
        application.action("520", "", true);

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

            // Packages containing "android.email" only set the base email intent's package; the
            // last such package found is the one used.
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
                    // This branch keeps the first matching package; every other branch overwrites
                    // earlier matches with the last one found.
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ " + getString(R.string.m0067));
                    wechatIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("naver.line")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ " + getString(R.string.m0067));
                    lineIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+path+"/ " + getString(R.string.m0067));
                    twitterIntent = new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                } else if (packageName.contains("facebook")) {
                    // Two families get the title as EXTRA_SUBJECT and the bare link as text; the
                    // others get link and title together in EXTRA_TEXT.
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

        // Extra intents are added in this fixed order, and families with no installed package are
        // left out.
        LabeledIntent[] extraIntents = targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]);
        Intent chooser = Intent.createChooser(emailIntent, getString(R.string.m0069));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        // setLogState(false) is called before leaving for the chooser.
        setLogState(false);
        startActivityForResult(chooser, 1);
    }

    /**
     * Returns the live result table for the adapters, without copying it.
     */
    public DataTable getSearch() {
        return search;
    }

    public DataTable getRecentSearchWord() {
        return recentSearchWord;
    }

    /**
     * Opens a bus line's route screen. It first finishes any pending search logging for the typed
     * text. In search mode it stores the title as a recent word, type 3 when id is not negative,
     * then logs 710. The line id, title, line index, map index and station -1 are put in the
     * intent extras as strings and recorded in the application.
     */
    public void viewRoute(int id, String title, int busIndex, int mapBusIndex) {
        if (etSearch.getText().toString().trim().length() > 0) {
            if (recentKeywordLogState == true) {
                if (search != null && search.size() > 0 && etSearch.getText().toString().trim().length() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                    recentKeywordLogState = false;
                    addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
                }
            }
            if (searchLogState == false) {
                searchLogState = true;
                if (search != null && search.size() > 0) {
                    application.action("800", "2," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("801", "2," + etSearch.getText().toString().trim(), true);
                }
            }
        }

        if (vTabMenu.getVisibility() == View.GONE) {
            addRecentSearchWord(title, id, 0, 0);
        }

        setLogState(false);
        application.action("710", String.valueOf(id), true);
        Intent intent = new Intent(BusActivity.this, BusRouteActivity.class);
        intent.putExtra("busId", String.valueOf(id));
        application.setLatestBusId(id);
        intent.putExtra("busNum", title);
        application.setLatestBusStationTitle(title);
        intent.putExtra("busIdx", String.valueOf(busIndex));
        application.setLatestBusLineIndex(busIndex);
        intent.putExtra("busMapIdx", String.valueOf(mapBusIndex));
        application.setLatestBusMapIndex(mapBusIndex);

        intent.putExtra("stationId", "-1");
        application.setLatestStationId(-1);

        startActivity(intent);
    }

    /**
     * Opens a station screen. In search mode it stores the first '|' part of the POI title, with
     * the station's coordinates from poiLocs, as a recent word; any failure there skips only the
     * recent word. It logs 720 with the POI id and records the station id in the application.
     */
    public void viewStation(int id, int index) {
        if (etSearch.getText().toString().trim().length() > 0) {
            if (recentKeywordLogState == true) {
                if (search != null && search.size() > 0 && etSearch.getText().toString().trim().length() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                    recentKeywordLogState = false;
                    addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
                }
            }
            if (searchLogState == false) {
                searchLogState = true;
                if (search != null && search.size() > 0) {
                    application.action("800", "2," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("801", "2," + etSearch.getText().toString().trim(), true);
                }
            }
        }

        if (vTabMenu.getVisibility() == View.GONE) {
            try {
                String locIndexStr = pois.get(index).get(5);
                int locIndex = Integer.parseInt(locIndexStr);
                ByteBuffer bb = ByteBuffer.wrap(poiLocs, locIndex * 16, 16);
                final float mapLat = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                final float mapLon = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                String[] dess = pois.get(index).get(1).split("\\|", -1);
                // split with limit -1 keeps empty parts: "A|B" gives "A", while "|B" gives an
                // empty title, which addRecentSearchWord then ignores.
                String des = dess[0];

                addRecentSearchWord(des, id, mapLat, mapLon);
            } catch (Exception e) {
            }
        }

        application.action("720", pois.get(index).get(0), true);
        setLogState(false);
        Intent intent = new Intent(BusActivity.this, BusStationActivity.class);
        intent.putExtra("stationId", String.valueOf(id));
        application.setLatestStationId(id);
        startActivity(intent);
    }

    /**
     * Same logging and recent-word steps as viewStation. It then switches the main activity to the
     * map tab and, when the map screen exists, shows the POI at index there in its mark-location
     * view.
     */
    public void viewLocation(int id, int index) {
        if (etSearch.getText().toString().trim().length() > 0) {
            if (recentKeywordLogState == true) {
                if (search != null && search.size() > 0 && etSearch.getText().toString().trim().length() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                    recentKeywordLogState = false;
                    addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
                }
            }
            if (searchLogState == false) {
                searchLogState = true;
                if (search != null && search.size() > 0) {
                    application.action("800", "2," + etSearch.getText().toString().trim(), true);
                } else {
                    application.action("801", "2," + etSearch.getText().toString().trim(), true);
                }
            }
        }

        if (vTabMenu.getVisibility() == View.GONE) {
            try {
                String locIndexStr = pois.get(index).get(5);
                int locIndex = Integer.parseInt(locIndexStr);
                ByteBuffer bb2 = ByteBuffer.wrap(poiLocs, locIndex * 16, 16);
                final float mapLat2 = bb2.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                final float mapLon2 = bb2.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                String[] dess = pois.get(index).get(1).split("\\|", -1);
                String des = dess[0];

                addRecentSearchWord(des, id, mapLat2, mapLon2);
            } catch (Exception e) {
            }
        }

        setLogState(false);

        if (application.getMainActivity() != null) {
            application.getMainActivity().menuSelect(0);
        }
        application.action("112", pois.get(index).get(0), true);

        if (application.getMapActivity() != null) {
            application.getMapActivity().viewLocation(index, -1, 0);
            application.getMapActivity().changeViewToMarkLocation();
        }
    }

    /**
     * Logs 310 with title and description, replacing commas with spaces so the comma-separated
     * parameter keeps two fields ("A, B" becomes "A  B"). Deletes favorites by POI id without a
     * city filter, reloads the list and asks the map screen to refresh region 2.
     */
    private void removeFavorite(int index) {
        String title = Utils.fullTitle(pois.get(index).get(1));
        String des = pois.get(index).get(2);

        application.action("310", title.replace(",", " ") + "," + des.replace(",", " "), true);

        SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getWritableDatabase();
        String strSQL = "delete from tb_favorite where favorite_poi_id=?";
        db.execSQL(strSQL, new Object[] { pois.get(index).get(0) });
        db.close();

        loadFavoriteFromDb();

        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }
    }

    /**
     * Reads the current city's favorites, ordered by title, into rows of title, description,
     * longitude and latitude (doubles as text), POI id, sequence and select flag. The rows are
     * swapped into favorite so holders of that table keep the same object. It ends with
     * busAdapter.getData(), so busAdapter must already exist.
     */
    private void loadFavoriteFromDb() {
        DataTable favoriteTemp = new DataTable();

        SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getReadableDatabase();
        Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq, favorite_select from tb_favorite where city_id=" + application.getUserCity() + " order by favorite_title", null);

        while (cursor.moveToNext()) {
            DataRow dr = new DataRow();
            dr.add(cursor.getString(0));
            dr.add(cursor.getString(1));
            dr.add(String.valueOf(cursor.getDouble(2)));
            dr.add(String.valueOf(cursor.getDouble(3)));
            dr.add(cursor.getString(4));
            dr.add(cursor.getString(5));
            dr.add(cursor.getString(6));

            favoriteTemp.add(dr);
        }

        cursor.close();
        db.close();

        favorite.clear();
        if (favoriteTemp.size() > 0) {
            favorite.addAll(favoriteTemp);
        }

        busAdapter.getData();
    }

    /**
     * Toggles a POI's favorite state for the current city: an existing row leads to
     * removeFavorite, otherwise a new row is inserted. Both branches first finish pending search
     * logging. The add path also stores the title as a recent word with its coordinates.
     */
    public void addFavorite(int index) {
        SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from tb_favorite where favorite_poi_id=? and city_id=" + application.getUserCity(), new String[] { pois.get(index).get(0) });

        int count = 0;
        // Counts matching rows by stepping through the cursor; one or more means the POI is
        // already a favorite.
        while (cursor.moveToNext()) { count++; }
        cursor.close();

        if (count > 0) { // Remove
            // removeFavorite opens its own database handle while this one stays open; this one is
            // closed after the branch.
            removeFavorite(index);

            if (etSearch.getText().toString().trim().length() > 0) {
                if (recentKeywordLogState == true) {
                    if (search != null && search.size() > 0 && etSearch.getText().toString().trim().length() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                        recentKeywordLogState = false;
                        addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
                    }
                }
                if (searchLogState == false) {
                    searchLogState = true;
                    if (search != null && search.size() > 0) {
                        application.action("800", "2," + etSearch.getText().toString().trim(), true);
                    } else {
                        application.action("801", "2," + etSearch.getText().toString().trim(), true);
                    }
                }
            }
        } else { // Add
            if (etSearch.getText().toString().trim().length() > 0) {
                if (recentKeywordLogState == true) {
                    if (search != null && search.size() > 0 && etSearch.getText().toString().trim().length() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                        recentKeywordLogState = false;
                        addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
                    }
                }
                if (searchLogState == false) {
                    searchLogState = true;
                    if (search != null && search.size() > 0) {
                        application.action("800", "2," + etSearch.getText().toString().trim(), true);
                    } else {
                        application.action("801", "2," + etSearch.getText().toString().trim(), true);
                    }
                }

            }

            float mapLat = 0;
            float mapLon = 0;

            try {
                int locIndex = Integer.parseInt(pois.get(index).get(5));

                // Reads latitude, then longitude, as little-endian floats from the POI's 16-byte
                // record.
                ByteBuffer bb = ByteBuffer.wrap(poiLocs, locIndex*16, 12);
                mapLat = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                mapLon = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                // the recent word is only stored when the location could be read
                try {
                    addRecentSearchWord(Utils.fullTitle(pois.get(index).get(1)), Integer.parseInt(pois.get(index).get(0)), mapLat, mapLon);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // If the index parse or the read fails, the favorite is still inserted, with
                // longitude 0.
                mapLon = 0;
            }

            String title = Utils.fullTitle(pois.get(index).get(1));
            int id = Integer.parseInt(pois.get(index).get(0).trim());
            String des = pois.get(index).get(2);

            // Title and description go through Utils.q; the city id and numbers are concatenated
            // into the statement.
            db.execSQL("insert into tb_favorite (favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_sort, city_id) values (" + Utils.q(title) + ", " + Utils.q(des) + ", " + mapLon + ", " + mapLat + ", " + id + ", '0', " + application.getUserCity() + ") ");

            // Example: POI id 42 with "bus" typed gives "42,,,0,0,bus".
            String actionParam = id + ",,,0,0," + etSearch.getText().toString().trim();
            application.action("300", actionParam, true);
        }

        db.close();

        loadFavoriteFromDb();

        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }
    }

    /**
     * Deletes the recent word with the given sequence number, concatenated into the SQL, then
     * relists recent words.
     */
    public void removeRecentSearchWord(String id) {
        SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getReadableDatabase();
        db.execSQL("delete from tb_search_word where search_word_seq=" + id);
        db.close();

        loadRecentSearchWordFromDb();
    }

    /**
     * Ignores blank titles. It deletes any type 3, 4 or 5 entry with the same title in the current
     * city, so each title is stored once, then inserts by what is known. A non-negative id with
     * both coordinates non-zero gives type 4; a non-negative id otherwise gives type 3 with
     * coordinates 0,0; a negative id gives type 5 with the title only. So (title, -1, 0, 0) gives
     * type 5 and (title, 12, 0, 0) gives type 3.
     */
    public void addRecentSearchWord(String title, int id, float mapLat, float mapLon) {
        if (title.trim().isEmpty()) {
            return;
        }

        SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getReadableDatabase();
        db.execSQL("delete from tb_search_word where search_word_type in (3, 4, 5) and search_word_title=" + Utils.q(title) + " and city_id=" + application.getUserCity());

        if (id >= 0 && mapLat != 0 && mapLon != 0) {
            db.execSQL("insert into tb_search_word (search_word_title, search_word_poi_id, search_word_lat, search_word_lon, search_word_type, city_id) values ("+ Utils.q(title) + ", " + id + ", " + mapLat + ", " + mapLon + ", 4, " + application.getUserCity() + ");");
        } else if (id >= 0) {
            db.execSQL("insert into tb_search_word (search_word_title, search_word_poi_id, search_word_lat, search_word_lon, search_word_type, city_id) values ("+ Utils.q(title) + ", " + id + ", 0, 0, 3, " + application.getUserCity() + ");");
        } else {
            db.execSQL("insert into tb_search_word (search_word_title, search_word_type, city_id) values ("+ Utils.q(title) + ", 5, " + application.getUserCity() + ");");
        }
        db.close();
    }

    /**
     * Reads types 3 to 5 for the current city, highest sequence first, into rows of sequence,
     * title, POI id, latitude, longitude and type. Rows are shown only while the field is blank;
     * with text present the list is emptied. Sets a new recent-word adapter with no dividers on a
     * white background.
     */
    private void loadRecentSearchWordFromDb() {
        DataTable recentSearchWordTemp = new DataTable();

        SQLiteDatabase db = new DatabaseHelper(this, "tour.db").getReadableDatabase();

        Cursor cursor = db.rawQuery("select search_word_seq, search_word_title, search_word_poi_id, search_word_lat, search_word_lon, search_word_type from tb_search_word where search_word_type in (3, 4, 5) and city_id=" + application.getUserCity() + " order by search_word_seq desc", null);

        while (cursor.moveToNext()) {
            DataRow dr = new DataRow();
            dr.add(cursor.getString(0));
            dr.add(cursor.getString(1));
            dr.add(cursor.getString(2));
            dr.add(cursor.getString(3));
            dr.add(cursor.getString(4));
            dr.add(cursor.getString(5));

            recentSearchWordTemp.add(dr);
        }

        cursor.close();
        db.close();

        recentSearchWord.clear();
        if (recentSearchWordTemp.size() > 0 && etSearch.getText().toString().trim().length() == 0) {
            recentSearchWord.addAll(recentSearchWordTemp);
        }

        busRecentWordAdapter = new BusRecentWordAdapter(this);
        lvBus.setAdapter(busRecentWordAdapter);
        lvBus.requestLayout();
        lvBus.setDividerHeight(0);

        llRootView.setBackgroundColor(Color.parseColor("#ffffff"));

        busRecentWordAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per recommendation: its index, a 1-based rank and -1. recommend is replaced
     * only when the new table has rows, so an empty recommendation table leaves the previous rows
     * in place.
     */
    private void loadRecommend() {
        DataTable recommendTemp = new DataTable();

        if (recommends.size() > 0) {
            for (int i = 0; i < recommends.size(); i++) {
                DataRow dr = new DataRow();
                dr.add(String.valueOf(i));
                dr.add(String.valueOf(i+1));
                dr.add(String.valueOf(-1));

                recommendTemp.add(dr);
            }
        }

        if (recommendTemp.size() > 0) {
            recommend.clear();
            recommend.addAll(recommendTemp);
        }

        busAdapter.notifyDataSetChanged();
    }

    /**
     * Confirmation popup before removing the favorite at index. Tapping outside or cancel
     * dismisses it; OK dismisses it and then removes the favorite.
     */
    private void removeRecommendFavoriteConfirm(final int index) {
        popupDeleteConfirmView = View.inflate(this, R.layout.favorite_delete_confirm, null);
        popupDeleteConfirm = new PopupWindow(popupDeleteConfirmView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ViewGroup llMenuParent = (ViewGroup) popupDeleteConfirmView.findViewById(R.id.llMenuParent);
        Button btCancel = (Button) popupDeleteConfirmView.findViewById(R.id.btCancel);
        Button btOK = (Button) popupDeleteConfirmView.findViewById(R.id.btOK);

        TextView tvDeleteFavorite = (TextView) popupDeleteConfirmView.findViewById(R.id.tvDeleteFavorite);
        tvDeleteFavorite.setText(res.getString(R.string.m0056));

        llMenuParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
            }
        });

        Resources rs = Utils.getCurrentLocaleResources(this);
        btCancel.setText(rs.getText(R.string.m0020));
        btOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;

                removeFavorite(index);
            }
        });
        btOK.setText(rs.getText(R.string.m0026));

        popupDeleteConfirm.showAtLocation(lvBus, Gravity.CENTER, 0, 0);
    }

    /**
     * Maps a recommend row to its POI: recommend column 0 indexes recommends, whose column 5 is
     * the POI index. Membership is checked against the in-memory favorite list by POI id in column
     * 4. A match removes the favorite; otherwise addFavorite runs, which checks the database
     * again.
     */
    public void recommendFavorite(int index) {
        DataRow dr = recommend.get(index);

        int recommendIndex = Integer.parseInt(dr.get(0));
        int poiIndex = Integer.parseInt(recommends.get(recommendIndex).get(5));

        boolean flag = false;

        if (favorite != null) {
            for (int i = 0; i < favorite.size(); i++) {
                if (pois.get(poiIndex).get(0).equals(favorite.get(i).get(4))) {
                    flag = true;
                    break;
                }
            }
        }

        if (flag == true) {
            removeFavorite(poiIndex);
        } else {
            addFavorite(poiIndex);
        }
    }

    /**
     * Applies a picked suggestion. It logs 700 for line-name suggestions (adapter type 1) and 702
     * otherwise. setText fires the text watcher, which sets searchType to 1 and queues a debounced
     * search, so searchType is set to 2 only afterwards. loadSearch then shows the full list at
     * once, and the queued message 200 ms later repeats the search with searchType still 2.
     */
    public void searchResult(String text) {
        if (busAutoCompleteAdapter != null) {
            if (busAutoCompleteAdapter.getType() == 1) {
                application.action("700", etSearch.getText().toString().trim(), true);
            } else {
                application.action("702", etSearch.getText().toString().trim(), true);
            }
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        etSearch.setText(text);
        hsCategory.setVisibility(View.VISIBLE);
        searchType = 2;
        etSearch.clearFocus();

        loadSearch(etSearch.getText().toString());
    }

    /**
     * Stores "1" so the badge stays hidden, and hides it now.
     */
    public void clearMenuBadge() {
        application.setNewMenuBadge("1");
        llBadgeNew.setVisibility(View.GONE);
    }

    /**
     * Stores "1" as the recommend tab's badge flag in the application.
     */
    public void clearTabBarBadge() {
        application.setNewRecommendTapbarMenu("1");
    }

    /**
     * Handles the first usable fix from the location client. It stops the client, and clears
     * gpsMessageState so the timeout shows no toast. For positive coordinates it cancels pending
     * text searches and posts a what-1 message with the point 200 ms later.
     */
    private void onLocationLoad(BDLocation loc) {
        if (locationClient != null && locationClient.isStarted() == true) {
            locationClient.stop();
        }

        gpsMessageState = false;

        LatLong ll = null;

        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        if (latitude > 0 && longitude > 0) {
            ll = new LatLong(latitude, longitude);

            isThreadValid = false;
            hdProcess.removeMessages(0);

            Message msg = new Message();
            msg.what = 1;
            msg.obj = ll;
            hdProcess.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * GPSTracker callback with the same flow as onLocationLoad, except that GPS keeps running
     * until the location button's timeout stops the tracker.
     */
    public void onLocationChanged(Location loc) {
        gpsMessageState = false;

        LatLong ll = null;

        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        if (latitude > 0 && longitude > 0) {
            ll = new LatLong(latitude, longitude);

            isThreadValid = false;
            hdProcess.removeMessages(0);

            Message msg = new Message();
            msg.what = 1;
            msg.obj = ll;
            hdProcess.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Provider status changes need no handling here.
     */
    public void onProviderDisabled(String arg0) { }

    public void onProviderEnabled(String arg0) { }

    public void onStatusChanged(String arg0, int arg1, Bundle arg2) { }

    /**
     * Returns the favorites table shared with the adapters, without copying it.
     */
    public DataTable getFavorite() {
        return favorite;
    }
}
