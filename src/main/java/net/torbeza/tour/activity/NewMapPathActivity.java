package net.torbeza.tour.activity;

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
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import java.util.ArrayList;
import java.util.HashMap;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.tester.NewMapPathFavoriteAdapter;
import net.torbeza.tour.adapter.tester.NewMapPathRecentWordAdapter;
import net.torbeza.tour.adapter.tester.NewMapPathSearchAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataSet;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.SearchItem;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThread;

import org.mapsforge.core.model.LatLong;

/**
 * Implements LocationListener so the GPSTracker built in loadCurrent can report fixes to
 * onLocationChanged; the Baidu LocationClient reports through its own listener registered in
 * onCreate.
 */
public class NewMapPathActivity extends BaseActivity implements LocationListener {
    /** Constant */
    private static final int UPDATE_TIME = 2000;

    /** Member */
    private LinearLayout llCancel = null;

    /**
     * Shows either searchAdapter or the recent-word adapter; focus listeners, text watchers and
     * loadRecentSearchWordFromDb swap between the two.
     */
    private ListView lvSearch = null;
    private TextView tvCurrent = null,
                     tvFavorite = null,
                     tvWalk = null,
                     tvPublic = null,
                     tvTaxi = null;
    private EditText etStart = null,
                     etEnd = null,
                     etSearch = null;
    /**
     * Hidden together with llReverse when the start field is tapped, while llSearch and llcfParent
     * are made visible.
     */
    private LinearLayout llSelectParent = null;
    private LinearLayout llSearch = null;
    private LinearLayout llReverse = null;
    private LinearLayout llSearchPublic = null;
    private LinearLayout llSearchPath = null;
    private LinearLayout llSearchCarPath = null;
    private LinearLayout llCurrent = null;
    private LinearLayout llFavorite = null;
    private LinearLayout llcfParent = null;

    /**
     * A title equal to the m0106 label marks that endpoint as the current location; its poi id is
     * set to the same label, which addRecentSearchWord later stores as "-1".
     */
    private String startTitle = "",
                   endTitle = "",
                   startPoiId = "",
                   endPoiId = "";
    /**
     * A value of exactly 0 means unset: every route button rejects an endpoint whose latitude or
     * longitude is 0.
     */
    private float startLat = 0,
                  startLon = 0,
                  endLat = 0,
                  endLon = 0;

    /**
     * Renders the search table; favoriteAdapter and the recent-word adapter are separate views for
     * the favorite and recentSearchWord tables.
     */
    private NewMapPathSearchAdapter searchAdapter = null;
    private NewMapPathFavoriteAdapter favoriteAdapter = null;
    private NewMapPathRecentWordAdapter mapPathRecentSearchWordAdapter = null;

    private String addressSearchText = "";
    /**
     * Set to true after a failed or stale address lookup so the next onSearch takes the local
     * branch; that branch resets it to false, so the following keystroke tries the address service
     * again.
     */
    private boolean addressSearchEmpty = false;
    /**
     * Together these allow one log entry per typed word: the text watchers store the word and
     * clear the state, and the Enter key or the first searchLog/searchAddressLog call sets it to
     * true.
     */
    private boolean searchLogState = false;
    private String searchLogWord = "";
    /**
     * Rows built in onSearch and in the matching branch of onLoadAddressSearchInfo have three
     * columns (index, order, type); type 1 indexes pois, type 0 indexes a poiLocs record and type
     * 3 indexes addressPois.
     */
    private DataTable search = null,
                      favorite = null,
                      addressPois = null;
    /**
     * Debounce handler: each keystroke removes pending what==0 messages and posts the current
     * text, so only the last text within the delay reaches onSearch.
     */
    private Handler hdProcess = null;
    /**
     * Cleared by the text watchers before a new search is queued; onSearch resets it to true on
     * entry, and when it finds it false mid-scan it returns without publishing.
     */
    private boolean isThreadValid = true;
    /**
     * Timestamp of the latest address request, sent as "seq"; onLoadAddressSearchInfo treats a
     * reply as current only when the last accepted row's column 0 equals it.
     */
    private String searchAddressSeq = "0";
    /**
     * 1 means the start field is active; every other value (2 in practice) is treated as the
     * destination field.
     */
    private int etIndex = 0;

    /**
     * Shared POI rows: column 0 is the dedupe key, column 1 the text matched by compareText,
     * column 3 an int passed to compareText, and the sign of column 4 decides which search pass a
     * row belongs to.
     */
    private DataTable pois = null;
    /**
     * Packed 12-byte little-endian records sorted by latitude: float latitude, float longitude,
     * short pois row index, a flag byte that the nearby pass skips when zero, and one byte that is
     * read and discarded.
     */
    private byte[] poiLocs = null;

    /**
     * Nine columns per row, in the order selected by loadRecentSearchWordFromDb: seq, then title,
     * lat, lon and poi id for start, then the same four for the destination.
     */
    private DataTable recentSearchWord = null;

    /**
     * Replaced on every loadCurrent call. gpsMessageState stays true from that call until a fix
     * arrives and is checked by the 10-second timeout that shows m0025.
     */
    private GPSTracker gps = null;
    private boolean gpsMessageState = false;

    /**
     * Built by carRouoteResult and dismissed by its own buttons or in onDestroy.
     */
    private PopupWindow popupTaxiFare = null;
    private View popupTaxiFareView = null;
    /**
     * While false, the next location fix may write the label and coordinates into a field; any
     * text change sets it to true, and loadCurrent re-arms it when no fix has arrived yet.
     */
    private boolean editted = false;

    /**
     * The last accepted Baidu fix; route buttons read it to resolve a current-location endpoint,
     * and a null value blocks such a route with m0016.
     */
    private BDLocation currentLocation = null;

    private ProgressDialog progressDialog = null;

    /**
     * Becomes true after the first Baidu callback, or in onCreate when both titles arrive in the
     * intent; while false, loadCurrent and onLocationLoad always put the label into the start
     * field.
     */
    private boolean firstLoadCheck = false;

    private LocationClient locationClient = null;

    /**
     * Resources for the app's chosen locale, used for every visible string and for comparing
     * titles with the current-location label.
     */
    private Resources res = null;

    /**
     * Reads the endpoints from the intent and requires the shared POI data. It then wires every
     * view, sets the initial focus, starts a location lookup when no start was given, loads recent
     * searches, and after 100 ms asks the map activity to cancel its current path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        res = Utils.getCurrentLocaleResources(this);

        /** For Translucent Color */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // This block runs only above API 18, that is on API 19 and later, where translucent
            // status and navigation bars are requested.
            Window window = getWindow();
            window.setTitleColor(Color.BLUE);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        /** create SystemBarTintManager */
        SystemBarTintManager tintManager = new SystemBarTintManager(this);

        /** enable status bar tint */
        tintManager.setStatusBarTintEnabled(true);

        // Registers this screen with the application object; onDestroy clears the registration
        // with null.
        application.setNewMapPathActivity(this);

        progressDialog = new ProgressDialog(this);

        // Each endpoint group sits in one try, so a null extras bundle, any missing key or an
        // unparsable float resets the whole group: with endTitle present but endLat missing,
        // endTitle is cleared too.
        try {
            Intent intent = getIntent();

            endTitle = intent.getExtras().get("endTitle").toString();
            endLat = Float.parseFloat(intent.getExtras().get("endLat").toString());
            endLon = Float.parseFloat(intent.getExtras().get("endLon").toString());
            endPoiId = intent.getExtras().get("endPoiId").toString();
        } catch(Exception e) {
            endTitle = "";
            endLat = 0;
            endLon = 0;
            endPoiId = "";
        }

        try {
            Intent intent = getIntent();

            startTitle = intent.getExtras().get("startTitle").toString();
            startLat = Float.parseFloat(intent.getExtras().get("startLat").toString());
            startLon = Float.parseFloat(intent.getExtras().get("startLon").toString());
            startPoiId = intent.getExtras().get("startPoiId").toString();
        } catch(Exception e) {
            startTitle = "";
            startLat = 0;
            startLon = 0;
            startPoiId = "";
        }

        search = new DataTable();
        favorite = new DataTable();
        addressPois = new DataTable();

        pois = application.getPois();
        poiLocs = application.getPoiLocs();

        // Closes before setContentView; the return stops everything after it, since the search
        // code dereferences both pois and poiLocs.
        if(pois == null || poiLocs == null) {
            setLogState(false);
            finish();
            return;
        }

        recentSearchWord = new DataTable();

        setContentView(R.layout.new_map_path_activity);

        llSelectParent = (LinearLayout) findViewById(R.id.llSelectParent);
        llSearch = (LinearLayout) findViewById(R.id.llSearch);
        llcfParent = (LinearLayout) findViewById(R.id.llcfParent);

        tvCurrent = (TextView) findViewById(R.id.tvCurrent);
        tvCurrent.setText(res.getString(R.string.m0106));
        tvFavorite = (TextView) findViewById(R.id.tvFavorite);
        tvFavorite.setText(res.getString(R.string.m0107));
        etStart = (EditText) findViewById(R.id.etStart);
        // Titles are set before any TextWatcher is attached, so the initial values neither start a
        // search nor set editted.
        etStart.setText(startTitle);
        etEnd = (EditText) findViewById(R.id.etEnd);
        etEnd.setText(endTitle);

        tvTaxi = (TextView) findViewById(R.id.tvTaxi);
        tvTaxi.setText(res.getString(R.string.m0202));

        searchAdapter = new NewMapPathSearchAdapter(this);

        etStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llSelectParent.setVisibility(View.GONE);
                llReverse.setVisibility(View.GONE);
                llSearch.setVisibility(View.VISIBLE);
                llcfParent.setVisibility(View.VISIBLE);
            }
        });

        etStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Focus decides which field later searches and selections apply to; a non-empty
                // field shows search results and an empty one shows recent searches.
                if(focused) {
                    etIndex = 1;

                    if(etStart.getText().toString().trim().length() > 0) {
                        lvSearch.setAdapter(searchAdapter);
                        lvSearch.requestLayout();
                    } else {
                        lvSearch.setAdapter(mapPathRecentSearchWordAdapter);
                        lvSearch.requestLayout();
                    }
                } else {
                    // Losing focus hides the soft keyboard.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
                }
            }
        });

        etStart.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter shows m0031 and marks the current word as logged, so a pending delayed log
                // call skips it; returning true consumes the key so no newline is inserted.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            toast(R.string.m0031);

                            if(etStart.getText().toString().trim().length() > 0) {
                                if(!searchLogState) {
                                    searchLogState = true;
                                }
                            }

                            return true;
                    }
                }

                return false;
            }
        });

        etStart.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Marks the field as user-edited so a pending location fix will not overwrite it.
                editted = true;
                lvSearch.setAdapter(searchAdapter);
                lvSearch.requestLayout();

                etStart.setTextColor(res.getColor(R.color.MainColor));

                final String text = s.toString();

                // An empty field shows recent searches; loadRecentSearchWordFromDb switches the
                // list back to that adapter only when rows exist.
                if(text.trim().length() == 0) {
                    loadRecentSearchWordFromDb();
                } else {
                    // Text shorter than the current-location label means a character was deleted
                    // from it, so the whole start endpoint is cleared; the setText("") re-enters
                    // this watcher with empty text and loads recent searches.
                    if(startTitle.equals(res.getString(R.string.m0106)) && text.trim().length() < getString(R.string.m0106).length()) {
                        etStart.setTextColor(res.getColor(R.color.MainColor));
                        startTitle = "";
                        startLat = 0;
                        startLon = 0;
                        startPoiId = "";

                        etStart.setText("");
                    } else {
                        // isAddress returning a level above 0 means the text looks like an
                        // address; checkAddress only adds the m0061 toast and a shorter delay,
                        // since onSearch calls isAddress again to pick its branch.
                        int addressLevel = Utils.isAddress(text, application.getUserLang());
                        searchLogWord = s.toString();
                        searchLogState = false;
                        final boolean checkAddress = Utils.checkAddress(text, application.getUserLang());

                        if(addressLevel > 0 && !checkAddress) {
                            // Debounce: typing "a" then "ab" within 300 ms removes the "a"
                            // message, so only "ab" is posted, and the handler also checks that
                            // the field still holds the posted text.
                            isThreadValid = false;

                            hdProcess.removeMessages(0);
                            Message message = new Message();
                            message.what = 0;
                            message.obj = etStart.getText().toString();

                            hdProcess.sendMessageDelayed(message, 300);

                            if(text.trim().length() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 3000);
                            }
                        } else {
                            if(checkAddress) toast(R.string.m0061);

                            isThreadValid = false;

                            hdProcess.removeMessages(0);
                            Message message = new Message();
                            message.what = 0;
                            message.obj = etStart.getText().toString();

                            // Non-address text waits 200 ms instead of 300 ms before searching.
                            hdProcess.sendMessageDelayed(message, 200);

                            if(text.trim().length() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 3000);
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etStart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        etEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if(focused) {
                    // Same as the start field's focus listener, but it marks the destination field
                    // as active.
                    etIndex = 2;

                    if(etEnd.getText().toString().trim().length() > 0) {
                        lvSearch.setAdapter(searchAdapter);
                        lvSearch.requestLayout();
                    } else {
                        lvSearch.setAdapter(mapPathRecentSearchWordAdapter);
                        lvSearch.requestLayout();
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
                }
            }
        });

        etEnd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            toast(R.string.m0031);

                            if(etEnd.getText().toString().trim().length() > 0) {
                                if(!searchLogState) {
                                    searchLogState = true;
                                }
                            }

                            return true;
                    }
                }

                return false;
            }
        });

        // Unlike the start watcher, this one swaps the adapter and colour only for non-empty text
        // and schedules a log entry three seconds later.
        etEnd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editted = true;
                final String text = s.toString();

                if(text.trim().length() == 0) {
                    loadRecentSearchWordFromDb();
                } else {
                    lvSearch.setAdapter(searchAdapter);
                    lvSearch.requestLayout();

                    etEnd.setTextColor(res.getColor(R.color.MainColor));

                    // Deleting a character from the current-location label clears the whole
                    // destination endpoint, as in the start watcher.
                    if(endTitle.equals(res.getString(R.string.m0106)) && text.trim().length() < getString(R.string.m0106).length()) {
                        etEnd.setTextColor(res.getColor(R.color.MainColor));
                        endTitle = "";
                        endLat = 0;
                        endLon = 0;
                        endPoiId = "";

                        etEnd.setText("");
                    } else {
                        int addressLevel = Utils.isAddress(s.toString(), application.getUserLang());
                        searchLogWord = s.toString();
                        searchLogState = false;

                        final boolean checkAddress = Utils.checkAddress(text, application.getUserLang());

                        if(addressLevel > 0 && !checkAddress) {
                            isThreadValid = false;

                            hdProcess.removeMessages(0);
                            Message message = new Message();
                            message.what = 0;
                            message.obj = etEnd.getText().toString();

                            hdProcess.sendMessageDelayed(message, 300);

                            // After three seconds the captured text is logged only if
                            // searchLogWord still equals it and it has not been logged yet: typing
                            // "abc" and pausing logs it once, while typing "abcd" within the three
                            // seconds skips "abc".
                            if(text.trim().length() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchAddressLog(text);
                                    }
                                }, 3000);
                            }
                        } else {
                            if(checkAddress) toast(R.string.m0061);

                            isThreadValid = false;

                            hdProcess.removeMessages(0);
                            Message message = new Message();
                            message.what = 0;
                            message.obj = etEnd.getText().toString();

                            hdProcess.sendMessageDelayed(message, 200);

                            if(text.trim().length() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchLog(text);
                                    }
                                }, 3000);
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etEnd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        llReverse = (LinearLayout) findViewById(R.id.llReverse);
        llReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reverse();
            }
        });

        llSearchPublic = (LinearLayout) findViewById(R.id.llSearchPublic);
        // Public-transport route: the same endpoint checks as the other buttons, but with no
        // distance limit or network check.
        llSearchPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one side is resolved because of the else-if: when both titles are the
                // label, only the start gets coordinates.
                if(startTitle.equals(res.getString(R.string.m0106)) && currentLocation != null) {
                    startLat = (float) currentLocation.getLatitude();
                    startLon = (float) currentLocation.getLongitude();
                } else if(endTitle.equals(res.getString(R.string.m0106)) && currentLocation != null) {
                    endLat = (float) currentLocation.getLatitude();
                    endLon = (float) currentLocation.getLongitude();
                }

                // A current-location endpoint with no Baidu fix yet cannot be routed.
                if(startTitle.equals(res.getString(R.string.m0106)) && currentLocation == null) {
                    toast(res.getString(R.string.m0016));
                    return;
                }

                if(endTitle.equals(res.getString(R.string.m0106)) && currentLocation == null) {
                    toast(res.getString(R.string.m0016));
                    return;
                }

                if(startLat == 0 || startLon == 0) {
                    toast(R.string.m0111);

                    return;
                }

                if(endLat == 0 || endLon == 0) {
                    toast(R.string.m0112);

                    return;
                }

                // Identical start and destination coordinates are rejected with m0113.
                if(startLat == endLat && startLon == endLon) {
                    toast(R.string.m0113);

                    return;
                }

                // Nothing happens unless a map activity is registered; if one is, the main
                // activity switches to menu 0 and loadPublicRoute is called without arguments.
                if(application.getMapActivity() != null) {
                    application.getMainActivity().menuSelect(0);
                    setLogState(false);

                    progressDialog.show();
                    // The custom layout is set after show(), so it replaces the one ProgressDialog
                    // installs when first shown; dismissProgress closes the dialog.
                    progressDialog.setContentView(R.layout.loading_progress);

                    application.getMapActivity().loadPublicRoute();
                }
            }
        });

        llSearchPath = (LinearLayout) findViewById(R.id.llSearchPath);
        // Walking route: resolves the current-location label, validates the endpoints, enforces a
        // distance limit and needs a network connection.
        llSearchPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(startTitle.equals(res.getString(R.string.m0106)) && currentLocation != null) {
                    startLat = (float) currentLocation.getLatitude();
                    startLon = (float) currentLocation.getLongitude();
                } else if(endTitle.equals(res.getString(R.string.m0106)) && currentLocation != null) {
                    endLat = (float) currentLocation.getLatitude();
                    endLon = (float) currentLocation.getLongitude();
                }

                if(startTitle.equals(res.getString(R.string.m0106)) && currentLocation == null) {
                    toast(res.getString(R.string.m0016));
                    return;
                }

                if(endTitle.equals(res.getString(R.string.m0106)) && currentLocation == null) {
                    toast(res.getString(R.string.m0016));
                    return;
                }

                if(startLat == 0 || startLon == 0) {
                    toast(R.string.m0111);

                    return;
                }

                if(endLat == 0 || endLon == 0) {
                    toast(R.string.m0112);

                    return;
                }

                if(startLat == endLat && startLon == endLon) {
                    toast(R.string.m0113);

                    return;
                }

                // Routes whose Utils.distFrom result is greater than 10 are refused with m0110.
                float distance = Utils.distFrom(startLat, startLon, endLat, endLon);

                if(distance > 10) {
                    toast(R.string.m0110);
                    return;
                }

                // Closes any open POI screen and clears its reference before the map loads the
                // route.
                if(application.getMapPoiActivity() != null) {
                    application.getMapPoiActivity().finish();
                    application.setMapPoiActivity(null);
                }

                if(application.getMapActivity() != null) {
                    application.getMainActivity().menuSelect(0);
                    setLogState(false);
                    // A network status of 0 shows m0126 and sends no request; otherwise the
                    // progress dialog stays up until dismissProgress is called.
                    if(Utils.getNetworkStatus(NewMapPathActivity.this) == 0) toast(R.string.m0126);
                    else {
                        progressDialog.show();
                        progressDialog.setContentView(R.layout.loading_progress);

                        application.getMapActivity().loadWalkingRouteFromWeb(startLat, startLon, endLat, endLon, startTitle, endTitle, startPoiId, endPoiId);
                    }
                }
            }
        });

        llSearchCarPath = (LinearLayout) findViewById(R.id.llSearchCarPath);
        // Car route: the same checks as walking without the distance limit; only the four
        // coordinates are passed on.
        llSearchCarPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(startTitle.equals(res.getString(R.string.m0106)) && currentLocation != null) {
                    startLat = (float) currentLocation.getLatitude();
                    startLon = (float) currentLocation.getLongitude();
                } else if(endTitle.equals(res.getString(R.string.m0106)) && currentLocation != null) {
                    endLat = (float) currentLocation.getLatitude();
                    endLon = (float) currentLocation.getLongitude();
                }

                if(startTitle.equals(res.getString(R.string.m0106)) && currentLocation == null) {
                    toast(res.getString(R.string.m0016));
                    return;
                }

                if(endTitle.equals(res.getString(R.string.m0106)) && currentLocation == null) {
                    toast(res.getString(R.string.m0016));
                    return;
                }

                if(startLat == 0 || startLon == 0) {
                    toast(R.string.m0111);

                    return;
                }

                if(endLat == 0 || endLon == 0) {
                    toast(R.string.m0112);

                    return;
                }

                if(startLat == endLat && startLon == endLon) {
                    toast(R.string.m0113);

                    return;
                }

                if(application.getMapPoiActivity() != null) {
                    application.getMapPoiActivity().finish();
                    application.setMapPoiActivity(null);
                }

                if(application.getMapActivity() != null) {
                    application.getMainActivity().menuSelect(0);
                    setLogState(false);
                    if(Utils.getNetworkStatus(NewMapPathActivity.this) == 0) toast(R.string.m0126);
                    else {
                        progressDialog.show();
                        progressDialog.setContentView(R.layout.loading_progress);

                        application.getMapActivity().loadCarRouteFromWeb(startLat, startLon, endLat, endLon);
                    }
                }
            }
        });

        tvWalk = (TextView) findViewById(R.id.tvWalk);
        tvWalk.setText(res.getString(R.string.m0105));
        tvPublic = (TextView) findViewById(R.id.tvPublic);
        tvPublic.setText(res.getString(R.string.m0170));

        lvSearch = (ListView) findViewById(R.id.lvSearch);
        lvSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the list hides the keyboard of the active field; returning false lets
                // the list still scroll and handle taps.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if(etIndex == 1) imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
                else imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);

                return false;
            }
        });

        llCurrent = (LinearLayout) findViewById(R.id.llCurrent);
        llCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Missing GPS only shows m0016; the lookup below still runs, since the Baidu
                // client may still provide a fix.
                if(gps != null && gps.canGetLocation() == false) {
                    toast(res.getString(R.string.m0016));
                }

                // Logs action 192 with "1" only when the destination is active after the first
                // location callback; every other case logs "0".
                if(etIndex != 1 && firstLoadCheck == true) {
                    application.action("192", "1", true);
                } else {
                    application.action("192", "0", true);
                }

                loadCurrent();
            }
        });

        llFavorite = (LinearLayout) findViewById(R.id.llFavoriteTap);
        llFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs action 193 with the active field, then opens the favorites screen;
                // setLogState(false) is called first, as before every other screen change here.
                if(etIndex == 1)
                    application.action("193", "0", true);
                else
                    application.action("193", "1", true);


                setLogState(false);

                Intent intent = new Intent(NewMapPathActivity.this, MapPathFavoriteActivity.class);
                startActivity(intent);
            }
        });

        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View child = findViewById(R.id.mainView);
                View grandChild = findViewById(R.id.lvSearch);
                // Keyboard heuristic: root 1920 px, list 900 px and 184 dp at density 3 (552 px)
                // give 1920 - 900 - 552 = 468, which is not above 552, so the screen closes
                // instead.
                int childHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 184, child.getResources().getDisplayMetrics());
                int hidden = child.getRootView().getHeight() - grandChild.getHeight() - childHeight;

                // First tap closes the soft keyboard if it is open; otherwise the screen is closed
                if(etStart.isFocused() && hidden > childHeight) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
                } else if(etEnd.isFocused() && hidden > childHeight) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);
                } else {
                    setLogState(false);

                    finish();
                }
            }
        });

        hdProcess = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 0) {
                    if(etIndex == 1) {
                        // The posted text must still equal the field's current text; a stale
                        // message, or one posted for the other field, runs no search.
                        if(String.valueOf(msg.obj).equals(etStart.getText().toString())) {
                            isThreadValid = true;
                            onSearch(etStart.getText().toString());
                        }
                    } else {
                        if(String.valueOf(msg.obj).equals(etEnd.getText().toString())) {
                            isThreadValid = true;
                            onSearch(etEnd.getText().toString());
                        }
                    }
                }
            }
        };

        // The client is built on the application object rather than this activity and is only
        // started inside loadCurrent.
        locationClient = new LocationClient(application);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.GpsFirst);
        // With a scan span of UPDATE_TIME (2000 ms), a started client keeps reporting every two
        // seconds until onLocationLoad or the 10-second timeout in loadCurrent stops it.
        option.setScanSpan(UPDATE_TIME);
        option.setIsNeedAddress(false);
        option.setIgnoreKillProcess(true);

        locationClient.setLocOption(option);

        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Only GPS and network fixes are used; any other location type is ignored, but
                // firstLoadCheck still becomes true after the first callback of any type.
                if(location.getLocType() == BDLocation.TypeGpsLocation) {
                    onLocationLoad(location);
                } else if(location.getLocType() == BDLocation.TypeNetWorkLocation){
                    onLocationLoad(location);
                }

                firstLoadCheck = true;
            }
        });

        // Both endpoints given: no field keeps focus, the destination is marked active, and
        // firstLoadCheck is set so a later location fix goes to the destination field.
        if(startTitle.length() > 0 && endTitle.length() > 0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);

            etStart.clearFocus();
            etEnd.clearFocus();

            etIndex = 2;

            firstLoadCheck = true;
        } else if(endTitle.length() > 0) {
            // Only a destination given: focus moves to the start field so the origin can be typed.
            etIndex = 1;

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etStart.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            etStart.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);

            etStart.clearFocus();
            etEnd.clearFocus();

            etIndex = 2;
        }

        // The adapter, hdProcess and the listeners all exist before loadCurrent and
        // loadRecentSearchWordFromDb run, because the setText calls inside them fire the text
        // watchers that use these objects.
        mapPathRecentSearchWordAdapter = new NewMapPathRecentWordAdapter(this);

        if(startTitle.length() == 0) {
            // Fills a field with the current-location label at once; that setText fires the start
            // watcher, which sets editted, so the later fix does not rewrite the fields and the
            // route buttons read currentLocation instead.
            loadCurrent();
        }

        loadRecentSearchWordFromDb();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancels any path already drawn on the map once this screen has been created.
                if(application.getMapActivity() != null)
                    application.getMapActivity().cancelPath();
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The client is stopped only if it is running; popupTaxiFare is dismissed so no window
        // outlives the activity.
        if(locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        }

        if(popupTaxiFare != null) {
            popupTaxiFare.dismiss();
            popupTaxiFare = null;
        }

        application.setNewMapPathActivity(null);
    }

    @Override
    public void onBackPressed() {
        // Calls setLogState(false) before leaving, as the cancel button does.
        setLogState(false);

        super.onBackPressed();
    }

    private void searchLog(String text) {
        if(text == null) return;
        if(text.trim().length() == 0) return;

        // Logs at most once per word: the check fails after Enter, after an earlier log, or once a
        // newer word has replaced searchLogWord.
        if(!searchLogState && searchLogWord.equals(text)) {
            searchLogState = true;

            // The action value is the field flag ("0" start, "1" destination), a comma, then the
            // text, e.g. "1,abc".
            if(etIndex == 1)
                application.action("194", "0," + text, true);
            else
                application.action("194", "1," + text, true);
        }
    }

    /**
     * Same rule as searchLog; the destination watcher uses it for text that looks like an address.
     */
    private void searchAddressLog(String text) {
        if(text == null) return;
        if(text.trim().length() == 0) return;

        if(!searchLogState && searchLogWord.equals(text)) {
            searchLogState = true;

            if(etIndex == 1)
                application.action("194", "0," + text, true);
            else
                application.action("194", "1," + text, true);
        }
    }

    /**
     * Puts the current-location label into the appropriate field and starts both location sources
     * with a 10-second timeout.
     */
    private void loadCurrent() {
        // No fix yet after the first callback: only re-arms editted so the next fix fills a field,
        // and writes no text.
        if(currentLocation == null && firstLoadCheck == true) {
            editted = false;
        } else {
            // && binds tighter than ||, so the start field is used when it is active and focused,
            // or whenever no location callback has arrived yet.
            if(etIndex == 1 && etStart.isFocused() || firstLoadCheck == false) {
                // Clears the destination if it already held the label, so the label never appears
                // in both fields.
                if(endTitle.equals(res.getString(R.string.m0106))) {
                    etEnd.setText("");
                    etEnd.setTextColor(res.getColor(R.color.MainColor));
                    endTitle = "";
                    endLat = 0;
                    endLon = 0;
                    endPoiId = "";
                }

                // Coordinates are not set here; onLocationLoad fills them, or the route buttons
                // take them from currentLocation.
                etStart.setText(res.getString(R.string.m0106));
                etStart.setTextColor(res.getColor(R.color.MainColor));
                startTitle = res.getString(R.string.m0106);
                startPoiId = res.getString(R.string.m0106);

                // Moves focus to the destination when it is empty and the first callback has
                // already happened; otherwise the cursor goes to the end of the label.
                if(endTitle.equals("") && firstLoadCheck == true) {
                    etStart.clearFocus();
                    etEnd.requestFocus();
                } else
                    etStart.setSelection(etStart.getText().toString().length());
            } else {
                if(startTitle.equals(res.getString(R.string.m0106))) {
                    etStart.setText("");
                    etStart.setTextColor(res.getColor(R.color.MainColor));
                    startTitle = "";
                    startLat = 0;
                    startLon = 0;
                    startPoiId = "";
                }

                etEnd.setText(res.getString(R.string.m0106));
                etEnd.setTextColor(res.getColor(R.color.MainColor));
                endTitle = res.getString(R.string.m0106);
                endPoiId = res.getString(R.string.m0106);

                if(startTitle.equals("")) {
                    etEnd.clearFocus();
                    etStart.requestFocus();
                } else
                    etEnd.setSelection(etEnd.getText().toString().length());
            }
        }

        gpsMessageState = true;

        // The tracker is captured in a local so the timeout stops this call's tracker even if a
        // later call has replaced gps.
        gps = new GPSTracker(this, this);
        final GPSTracker tracker = gps;

        // Starts the client when it is idle and asks for a fix; results arrive through the
        // listener registered in onCreate.
        if(locationClient.isStarted() == false)
            locationClient.start();

        locationClient.requestLocation();

        // An immediate fix from the tracker clears gpsMessageState, so the timeout shows no
        // warning.
        if(gps.getLocation() != null && gps.canGetLocation()) {
            gpsMessageState = false;

            gps.getLatitude();
            gps.getLongitude();
        }

        // After ten seconds it warns if no fix arrived and stops both sources whether or not a fix
        // came.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(gpsMessageState) {
                    toast(R.string.m0025);
                }

                tracker.stopUsingGPS();

                if(locationClient != null && locationClient.isStarted())
                    locationClient.stop();
            }
        }, 10000);
    }

    /**
     * Picks an address lookup or a local two-pass POI search; the local result is published into
     * search only if no newer keystroke cancelled it.
     */
    private void onSearch(String text) {
        // Whitespace-only text becomes "", so if the local branch runs, both passes are skipped
        // and an empty list is published.
        if(text.trim().length() == 0) text = "";

        isThreadValid = true;

        LatLong latLong = null;

        // The map centre ranks nearby results; without a map activity it stays null and the nearby
        // pass is skipped.
        if(application.getMapActivity() != null) {
            latLong = application.getMapActivity().getMap().getModel().mapViewPosition.getCenter();
        }

        boolean containAlphabet = false,
                containHangul = false;

        if(!application.getUserLang().equals("4")) containAlphabet = Utils.isAlphabet(text);
        if(!application.getUserLang().equals("1")) containHangul = Utils.isHangul(text);

        int addressLevel = Utils.isAddress(text, application.getUserLang());
        addressSearchText = "";

        // Address-like text goes to the web service unless the previous lookup failed; that
        // request runs asynchronously and leaves search unchanged until its reply arrives.
        if(addressLevel > 0 && addressSearchEmpty == false) {
            String[] address = Utils.splitAddress(text, addressLevel);

            // Only four-part splits are sent; parts "A", "B", "12" and "3" give "A B 12-3", and
            // with an empty third part the trim makes it "A B-3".
            if(address.length == 4) {
                addressSearchText = address[0] + " " + address[1] + " " + address[2];

                if(address[3].length() > 0)
                    addressSearchText = addressSearchText.trim() + "-" + address[3];

                loadAddressSearchInfo(address[0], address[1], address[2], address[3], addressLevel);
            }
        } else {
            addressSearchEmpty = false;

            boolean isAlphabet = Utils.isAlphabet(text);

            ArrayList<String> query = null;

            // Alphabetic text is lowercased before tokenizing so matching ignores case.
            if(isAlphabet) query = Utils.tokenizeText(text.toLowerCase());
            else query = Utils.tokenizeText(text);

            int queryMax = 0;
            // The score of the full query is passed to every compareText call as its reference
            // value.
            queryMax = Utils.calculateScore(query);

            DataTable searchData = new DataTable();

            ArrayList<SearchItem> searchList_poi = new ArrayList<SearchItem>();

            if(text.length() > 0) {
                if(pois != null && pois.size() > 0) {
                    for(int i=0; i<pois.size(); i++) {

                        SearchItem searchItem = new SearchItem();

                        // Checked on every row so a cancelled search stops scanning early,
                        // resetting the flag for the next run.
                        if(isThreadValid == false) {
                            isThreadValid = true;
                            return;
                        }

                        // Rows with a positive column 4 are left to the nearby pass, which
                        // requires exactly that.
                        if(Double.parseDouble(pois.get(i).get(4)) > 0)
                            continue;

                        try {
                            // Column 5 is parsed and the value discarded; a parse failure is
                            // ignored.
                            Integer.parseInt(pois.get(i).get(5));
                        } catch(Exception e) {
                        }

                        // A weight of 0 means the row's text does not match the query.
                        float weight = Utils.compareText(pois.get(i).get(1), query, queryMax, Integer.parseInt(pois.get(i).get(3)), isAlphabet);

                        if(weight != 0) {
                            // The index is the pois row and the type 1; the weight becomes the
                            // sort key.
                            searchItem.setIndex(i);
                            searchItem.setOrder(weight);
                            searchItem.setType(1);

                            searchList_poi.add(searchItem);
                        }
                    }
                }
            }

            Utils.sortSearch(searchList_poi, 0);

            ArrayList<SearchItem> searchList_loc = new ArrayList<SearchItem>();

            if(text.length() > 0) {
                if(latLong != null) {
                    float lat = (float) latLong.latitude;
                    float lon = (float) latLong.longitude;
                    // The binary search starts 0.1 degrees south of the centre, well below the
                    // ±0.01 window, and the break below ends the scan north of it.
                    int index = searchPoiBIndex(lat - 0.1f, 0, poiLocs.length / 12 - 1, poiLocs);

                    for(int i=index; i<poiLocs.length / 12; i++) {
                        // Each record occupies 12 bytes, so record i starts at byte i * 12.
                        ByteBuffer tempBuffer = ByteBuffer.wrap(poiLocs, i * 12, 12);

                        float locLat = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float locLon = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        short locIndex = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                        byte locLandmark = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).get();
                        tempBuffer.order(ByteOrder.LITTLE_ENDIAN).get();

                        // Records are sorted by latitude, so once one lies north of the window no
                        // later record can match.
                        if(lat + 0.01f < locLat) break;

                        // Records with a zero flag byte never appear in this pass.
                        if(locLandmark == 0) continue;

                        float weight = Utils.compareText(pois.get(locIndex).get(1), query, queryMax, Integer.parseInt(pois.get(locIndex).get(3)), isAlphabet);

                        if(weight == 0)
                            continue;

                        // Once matched, ranking is by squared distance from the map centre: a
                        // centre of 37.50, 127.00 and a record at 37.505, 127.008 give 0.008² +
                        // 0.005² = 0.000089. A record at 0, 0 keeps its text weight.
                        if(locLon != 0 && locLat != 0) {
                            weight = (locLon - lon) * (locLon - lon) + (locLat - lat) * (locLat - lat);
                        }

                        // Only pois rows with a positive column 4 count here, the rows the first
                        // pass skipped.
                        if(Integer.parseInt(pois.get(locIndex).get(4)) <= 0) continue;

                        // Keeps records within ±0.01 degrees of the centre in both axes; the
                        // record in the example above passes.
                        if(locLat < lat - 0.01f || locLat > lat + 0.01f || locLon < lon - 0.01f || locLon > lon + 0.01f)
                            continue;

                        SearchItem searchItem = new SearchItem();
                        // Here the index is the poiLocs record number i, not the pois row, which
                        // the type 0 marks.
                        searchItem.setIndex(i);
                        searchItem.setOrder(weight);
                        searchItem.setType(0);

                        searchList_loc.add(searchItem);
                    }
                }
            }

            Utils.sortSearch(searchList_loc, 0);

            // Text matches come first, then nearby matches, each list already sorted by
            // sortSearch.
            for(int i=0; i<searchList_poi.size(); i++) {
                DataRow row = new DataRow();

                row.add(String.valueOf(searchList_poi.get(i).getIndex()));
                row.add(String.valueOf(searchList_poi.get(i).getOrder()));
                row.add(String.valueOf(searchList_poi.get(i).getType()));

                searchData.add(row);
            }

            for(int i=0; i<searchList_loc.size(); i++) {
                DataRow row = new DataRow();

                row.add(String.valueOf(searchList_loc.get(i).getIndex()));
                row.add(String.valueOf(searchList_loc.get(i).getOrder()));
                row.add(String.valueOf(searchList_loc.get(i).getType()));

                searchData.add(row);
            }

            if(isThreadValid == false) {
                isThreadValid = true;
                return;
            }

            // The table is refilled in place because searchAdapter and the getters share this same
            // object.
            search.clear();
            search.addAll(searchData);

            if(searchAdapter != null)
                searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the station suffix for language codes "1" to "5"; codes "2" and "3" share one
     * string, and any other code falls back to " station".
     */
    public String getStation() {
        if(application.getUserLang().equals("1")) {
            return "역";
        }

        if(application.getUserLang().equals("2")) {
            return "站";
        }

        if(application.getUserLang().equals("3")) {
            return "站";
        }

        if(application.getUserLang().equals("4")) {
            return " station";
        }

        if(application.getUserLang().equals("5")) {
            return "駅";
        }

        return " station";
    }

    private void callAsync(WebServiceParam param, Handler hdOnSearchAddress) {
        WebService ws = new WebService();
        WebServiceThread wst = new WebServiceThread();

        // Every request gets s=1; the reply is delivered as a Message to the given handler.
        param.add("s", "1");
        wst.create(ws, param, hdOnSearchAddress);
    }

    /**
     * Sends the four address parts with the address level as lang_id and a new sequence number;
     * the reply goes to onLoadAddressSearchInfo.
     */
    private void loadAddressSearchInfo(String sggName, String rdName, String bdMain, String bdSub, int addrLang) {
        Handler hdOnSearchAddress = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                onLoadAddressSearchInfo(msg);
            }
        };

        searchAddressSeq = String.valueOf(Utils.timestamp());

        WebServiceParam param = new WebServiceParam();
        param.setUrl(Utils.urlWithRoute("address"));
        param.add("sgg_nm", sggName);
        param.add("rd_nm", rdName);
        param.add("bd_ma", bdMain);
        param.add("bd_sb", bdSub);
        param.add("lang_id", String.valueOf(addrLang));
        param.add("user_lang_id", application.getUserLang());
        param.add("seq", String.valueOf(searchAddressSeq));
        callAsync(param, hdOnSearchAddress);
    }

    /**
     * Turns an address reply into display rows plus the POIs around each address. It publishes
     * them only when the reply matches the latest request, and otherwise falls back to a local
     * search.
     */
    private void onLoadAddressSearchInfo(Message msg) {
        // Only what == 1 carries a DataSet; every other message is ignored.
        switch(msg.what) {
            case 1 :
                DataSet data = (DataSet) msg.obj;

                // Success means code 0 and at least one table; the first table holds the address
                // rows.
                if(data.getCode() == 0 && data.size() > 0) {
                    DataTable result = new DataTable();

                    LatLong latLong = null;

                    if(application.getMapActivity() != null) {
                        latLong = application.getMapActivity().getMap().getModel().mapViewPosition.getCenter();
                    }

                    String seq = "";

                    for(int i=0; i<data.get(0).size(); i++) {
                        // Only rows with exactly 17 columns are kept; two formatted addresses are
                        // appended, so each kept row has 19 columns.
                        if(data.get(0).get(i).size() == 17) {
                            DataRow row = new DataRow();

                            for(int j=0; j<17; j++)
                                row.add(data.get(0).get(i).get(j));

                            String addressRoad = "";

                            // Column 5 picks the format of columns 6 to 10. Types 1 and 5 join
                            // with spaces, e.g. "C D R 12-3". Type 4 reverses with commas, e.g.
                            // "12-3, R, D, C". Other types concatenate 6 to 8 without spaces. A
                            // part 9 or 10 is added only when positive.
                            if(Integer.parseInt(data.get(0).get(i).get(5)) == 1 || Integer.parseInt(data.get(0).get(i).get(5)) == 5) {
                                addressRoad = data.get(0).get(i).get(6) + " " + data.get(0).get(i).get(7) + " " + data.get(0).get(i).get(8);

                                if(data.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(9)) > 0)
                                    addressRoad = addressRoad + " " + data.get(0).get(i).get(9);

                                if(data.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(10)) > 0)
                                    addressRoad = addressRoad + "-" + data.get(0).get(i).get(10);
                            } else if(Integer.parseInt(data.get(0).get(i).get(5)) == 4) {
                                addressRoad = "";

                                if(data.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(9)) > 0)
                                    addressRoad = data.get(0).get(i).get(9);

                                if(data.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(10)) > 0)
                                    addressRoad = addressRoad + "-" + data.get(0).get(i).get(10);

                                if(addressRoad.length() > 0)
                                    addressRoad = addressRoad + ", ";

                                addressRoad = addressRoad + data.get(0).get(i).get(8) + ", " + data.get(0).get(i).get(7) + ", " + data.get(0).get(i).get(6);
                            } else {
                                addressRoad = data.get(0).get(i).get(6) + data.get(0).get(i).get(7) + data.get(0).get(i).get(8);

                                if(data.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(9)) > 0)
                                    addressRoad = addressRoad + " " + data.get(0).get(i).get(9);

                                if(data.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(10)) > 0)
                                    addressRoad = addressRoad + "-" + data.get(0).get(i).get(10);
                            }

                            row.add(addressRoad);

                            String addressLot = "";

                            // The second address uses columns 11 to 16 with the same three
                            // formats.
                            if(Integer.parseInt(data.get(0).get(i).get(11)) == 1 || Integer.parseInt(data.get(0).get(i).get(11)) == 5) {
                                addressLot = data.get(0).get(i).get(12) + " " + data.get(0).get(i).get(13) + " " + data.get(0).get(i).get(14);

                                if(data.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(15)) > 0)
                                    addressLot = addressLot + " " + data.get(0).get(i).get(15);

                                if(data.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(16)) > 0)
                                    addressLot = addressLot + "-" + data.get(0).get(i).get(16);
                            } else if(Integer.parseInt(data.get(0).get(i).get(11)) == 4) {
                                addressLot = "";

                                if(data.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(15)) > 0)
                                    addressLot = data.get(0).get(i).get(15);

                                if(data.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(16)) > 0)
                                    addressLot = addressLot + "-" + data.get(0).get(i).get(16);

                                if(addressLot.length() > 0)
                                    addressLot = addressLot + ", ";

                                addressLot = addressLot + data.get(0).get(i).get(14) + ", " + data.get(0).get(i).get(13) + ", " + data.get(0).get(i).get(12);
                            } else {
                                addressLot = data.get(0).get(i).get(12) + data.get(0).get(i).get(13) + data.get(0).get(i).get(14);

                                if(data.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(15)) > 0)
                                    addressLot = addressLot + " " + data.get(0).get(i).get(15);

                                if(data.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(data.get(0).get(i).get(16)) > 0)
                                    addressLot = addressLot + "-" + data.get(0).get(i).get(16);
                            }

                            row.add(addressLot);

                            result.add(row);

                            // Only the last accepted row's column 0 is compared with
                            // searchAddressSeq.
                            seq = data.get(0).get(i).get(0);
                        }
                    }

                    // The reply is used only when it matches the latest request; otherwise the
                    // else branch below falls back to local search.
                    if(data.get(0).size() > 0 && searchAddressSeq.equals(seq)) {
                        DataTable searchData = new DataTable();
                        HashMap<String, String> temp_poi = new HashMap<String, String>();
                        HashMap<String, String> temp_map_poi = new HashMap<String, String>();

                        DataTable searchData_poi = new DataTable();
                        DataTable searchData_map_poi = new DataTable();

                        if(result.size() > 0) {
                            double lat = 0,
                                   lon = 0;

                            // latLong is only set when getMapActivity returns non-null; without a
                            // map view the distances are measured from 0,0.
                            if(latLong != null) {
                                lat = latLong.latitude;
                                lon = latLong.longitude;
                            }

                            for(int i=0; i<result.size(); i++) {
                                DataRow row = new DataRow();

                                // Column 1 is the longitude and column 2 the latitude, both
                                // measured against the map centre.
                                double tempLon = Double.parseDouble(result.get(i).get(1));
                                double tempLat = Double.parseDouble(result.get(i).get(2));
                                // Addresses at 0, 0 keep a distance of 10000 so they sort after
                                // any located address.
                                double distance = 10000;

                                if(tempLon != 0 && tempLat != 0) {
                                    distance = (tempLon - lon) * (tempLon - lon) + (tempLat - lat) * (tempLat - lat);
                                }

                                row.add(String.valueOf(i));
                                row.add(String.valueOf(distance));
                                // Type 3 rows index into addressPois, which receives result below.
                                row.add(String.valueOf(3));

                                searchData.add(row);

                                int poiType = 0;

                                if(result.get(i).get(9).trim().length() > 0)
                                    poiType = Integer.parseInt(result.get(i).get(9));

                                float locLat = Float.parseFloat(result.get(i).get(2));
                                float locLon = Float.parseFloat(result.get(i).get(1));
                                // Column 3 is the search margin, replaced by column 4 when column
                                // 9 is positive; a margin of 0.002 around latitude 37.500 searches
                                // 37.498 to 37.502.
                                float margin = Float.parseFloat(result.get(i).get(3));

                                if(poiType > 0)
                                    margin = Float.parseFloat(result.get(i).get(4));

                                float pMinus = locLat - margin;
                                float pPlus = locLat + margin;

                                // Finds the first record near the southern edge of the box, so the
                                // scan moves north through sorted latitudes.
                                int index = searchPoiBIndex(pMinus, 0, poiLocs.length / 12 - 1, poiLocs);

                                for(int j=index; j<poiLocs.length / 12; j++) {
                                    // Only the first 10 bytes (latitude, longitude, row index) are
                                    // needed here.
                                    ByteBuffer tempBuffer = ByteBuffer.wrap(poiLocs, j * 12, 10);

                                    float dataLat = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                    float dataLon = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                    short dataIndex = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();

                                    // Sorted latitudes: once past the northern edge no later
                                    // record can match.
                                    if(pPlus < dataLat) break;

                                    double region = Double.parseDouble(pois.get(dataIndex).get(4));

                                    // pois rows with a positive column 4 are skipped in this pass.
                                    if(region > 0) continue;

                                    // Keeps only records inside the square of ±margin around the
                                    // address.
                                    if(dataLat < pMinus || dataLat > pPlus || dataLon < locLon - margin || dataLon > locLon + margin)
                                        continue;

                                    // The pois column 0 key keeps each POI once across all
                                    // addresses in the reply.
                                    if(temp_poi.containsKey(pois.get(dataIndex).get(0))) continue;

                                    temp_poi.put(pois.get(dataIndex).get(0), pois.get(dataIndex).get(0));

                                    DataRow row2 = new DataRow();

                                    float weight = 10000;

                                    if(dataLon != 0 && dataLat != 0) {
                                        // These weights measure distance from the map centre, with
                                        // 10000 for records at 0, 0.
                                        weight = (float) ((dataLon - lon) * (dataLon - lon) + (dataLat - lat) * (dataLat - lat));
                                    }

                                    row2.add(String.valueOf(dataIndex));
                                    row2.add(String.valueOf(weight));
                                    row2.add(String.valueOf(1));

                                    searchData_poi.add(row2);
                                }

                                // Re-sorted after each address, so the list accumulates matches
                                // from every address row.
                                Utils.sort(searchData_poi, 1, 0);

                                // The second pass runs only for addresses with a positive column 9
                                // and takes the pois rows with a positive column 4.
                                if(poiType > 0) {
                                    for(int j=index; j<poiLocs.length / 12; j++) {
                                        ByteBuffer tempBuffer = ByteBuffer.wrap(poiLocs, j * 12, 10);

                                        float dataLat = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                        float dataLon = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                        short dataIndex = tempBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();

                                        // Only the northern latitude bound is tested; the start
                                        // index supplies the southern one.
                                        if(locLat + margin < dataLat) break;

                                        if(Integer.parseInt(pois.get(dataIndex).get(4)) <= 0) continue;

                                        if(dataLon < locLon - margin || dataLon > locLon + margin)
                                            continue;

                                        // Deduplicated by poiLocs record number, which also
                                        // becomes the row index with type 0.
                                        if(temp_map_poi.containsKey(String.valueOf(j))) continue;

                                        temp_map_poi.put(String.valueOf(j), String.valueOf(j));

                                        // Unlike the first pass, ranking here is by squared
                                        // distance from the address point, not the map centre.
                                        float weight = (dataLon - locLon) * (dataLon - locLon) + (dataLat - locLat) * (dataLat - locLat);

                                        DataRow row2 = new DataRow();

                                        row2.add(String.valueOf(j));
                                        row2.add(String.valueOf((double) weight));
                                        row2.add(String.valueOf(0));

                                        searchData_map_poi.add(row2);
                                    }

                                    Utils.sort(searchData_map_poi, 1, 0);
                                }
                            }
                        }

                        if(searchAddressSeq.equals(seq)) {
                            addressPois.clear();
                            addressPois.addAll(result);

                            // Published order: address rows, then first-pass POIs, then
                            // second-pass POIs, each group in its own order.
                            searchData_poi.addAll(searchData_map_poi);

                            search.clear();
                            search.addAll(searchData);
                            search.addAll(searchData_poi);

                            searchAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Stale or empty reply: search receives the raw result rows, and the
                        // current field text is searched again, now in the local branch because
                        // addressSearchEmpty is true.
                        search.clear();
                        search.addAll(result);
                        searchAdapter.notifyDataSetChanged();

                        addressSearchEmpty = true;

                        if(etIndex == 1)
                            onSearch(etStart.getText().toString());
                        else
                            onSearch(etEnd.getText().toString());
                    }
                } else {
                    // Failed lookup: shows m0060 and repeats the search locally.
                    addressSearchEmpty = true;

                    toast(R.string.m0060);

                    if(etIndex == 1)
                        onSearch(etStart.getText().toString());
                    else
                        onSearch(etEnd.getText().toString());
                }

                break;
        }
    }

    /**
     * Reloads the favorites for the user's city, ordered by title, into the shared favorite table.
     */
    public void loadFavoriteFromDb() {
        DataTable favoriteData = new DataTable();

        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase database = helper.getReadableDatabase();

        // The columns are title, description, longitude, latitude, poi id and seq; the longitude
        // comes before the latitude.
        Cursor cursor = database.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq from tb_favorite where city_id = " + String.valueOf(application.getUserCity()) + " order by favorite_title", null);

        while(cursor.moveToNext()) {
            DataRow row = new DataRow();

            row.add(cursor.getString(0));
            row.add(cursor.getString(1));
            row.add(String.valueOf(cursor.getDouble(2)));
            row.add(String.valueOf(cursor.getDouble(3)));
            row.add(cursor.getString(4));
            row.add(cursor.getString(5));

            favoriteData.add(row);
        }

        cursor.close();
        database.close();

        // The table is refilled in place so adapters holding it see the new rows.
        favorite.clear();
        if(favoriteData.size() > 0)
            favorite.addAll(favoriteData);

        favoriteAdapter.getData();
    }

    /**
     * Saves the current start/destination pair as a type 6 recent search.
     */
    public void addRecentSearchWord() {
        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase database = helper.getReadableDatabase();

        // Deleting an identical pair first keeps each title pair stored once.
        database.execSQL("delete from tb_search_word where search_word_type=6 and search_word_title=? and search_word_destination_title=?", new Object[] { startTitle, endTitle });

        // Current-location endpoints are stored with poi id "-1", and the fields themselves keep
        // "-1" after this call.
        if(startPoiId.equals(res.getString(R.string.m0106)))
            startPoiId = "-1";

        if(endPoiId.equals(res.getString(R.string.m0106)))
            endPoiId = "-1";

        // The coordinates are concatenated as float text, while titles and poi ids are bound as
        // parameters.
        database.execSQL("insert into tb_search_word (" +
                "search_word_title," +
                " search_word_lat," +
                " search_word_lon," +
                " search_word_poi_id," +
                " search_word_destination_title," +
                " search_word_destination_lat," +
                " search_word_destination_lon," +
                " search_word_destination_poi_id," +
                " search_word_type" +
                ") values (" +
                "?, " +
                startLat + ", " +
                startLon + ", " +
                "?, " +
                "?, " +
                endLat + ", " +
                endLon + ", " +
                "?, " +
                "6" +
                ");", new Object[] { startTitle, startPoiId, endTitle, endPoiId });

        database.close();
    }

    /**
     * Reads type 6 rows, highest seq first, into recentSearchWord.
     */
    private void loadRecentSearchWordFromDb() {
        DataTable searchWordData = new DataTable();

        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor cursor = database.rawQuery("select " +
                "search_word_seq, " +
                "search_word_title, " +
                "search_word_lat, " +
                "search_word_lon, " +
                "search_word_poi_id, " +
                "search_word_destination_title, " +
                "search_word_destination_lat, " +
                "search_word_destination_lon, " +
                "search_word_destination_poi_id " +
                "from tb_search_word" + " where search_word_type=6" + " order by search_word_seq desc", null);

        while(cursor.moveToNext()) {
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

            searchWordData.add(row);
        }

        cursor.close();
        database.close();

        recentSearchWord.clear();
        // With no rows the table is only emptied and the list keeps its current adapter.
        if(searchWordData.size() > 0) {
            recentSearchWord.addAll(searchWordData);
            lvSearch.setAdapter(mapPathRecentSearchWordAdapter);
            lvSearch.requestLayout();
            mapPathRecentSearchWordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes one recent search by seq and reloads the list.
     */
    public void removeRecentSearchWord(String seq) {
        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase database = helper.getReadableDatabase();

        database.execSQL("delete from tb_search_word where search_word_seq=" + seq);

        database.close();

        loadRecentSearchWordFromDb();
    }

    /**
     * While the application-wide flag is set, further calls show nothing; toastEnd runs after 3500
     * ms, a little longer than a long toast.
     */
    public void toast(String message) {
        if(! application.getIsToasting()) {
            application.setIsToasting(true);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastEnd();
                }
            }, 3500);
        }
    }

    // Binary search over the 12-byte POI location records, which are sorted by latitude
    private int searchPoiBIndex(float lat, int startIndex, int endIndex, byte[] data) {
        // Integer division gives the midpoint: for latitudes 1,2,3,4,5 and a target of 2.5, range
        // 0-4 gives index 2 (3 > 2.5), range 0-2 gives index 1 (2 ≤ 2.5), and range 1-2 returns 1,
        // the last record below the target.
        int index = (int) Math.ceil((startIndex + endIndex) / 2);

        ByteBuffer byteBuffer = ByteBuffer.wrap(data, index * 12, 4);

        float latitude = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();

        // The recursion ends when the range shrinks to two neighbours and the midpoint equals
        // startIndex.
        if(index == startIndex)
            return index;
        else {
            if(latitude > lat)
                return searchPoiBIndex(lat, startIndex, index, data);
            else
                return searchPoiBIndex(lat, index, endIndex, data);
        }
    }

    /**
     * Writes a picked result into the active field's endpoint and logs action 196 for type 0 and
     * 195 for every other type.
     */
    public void selectList(String address, float lat, float lon, String poiId, int type) {
        if(etIndex == 1) {
            startTitle = address;
            startLat = lat;
            startLon = lon;
            startPoiId = poiId;

            // setText fires the field's watcher, which sets editted and queues a search for the
            // picked title.
            etStart.setText(address);
            etStart.setSelection(etStart.getText().toString().length());
            etStart.setTextColor(res.getColor(R.color.MainColor));
        } else {
            endTitle = address;
            endLat = lat;
            endLon = lon;
            endPoiId = poiId;

            etEnd.setText(address);
            etEnd.setSelection(etEnd.getText().toString().length());
            etEnd.setTextColor(res.getColor(R.color.MainColor));
        }

        if(type == 0) {
            if(etIndex == 1)
                application.action("196", "0", true);
            else
                application.action("196", "1", true);
        } else {
            if(etIndex == 1)
                application.action("195", "0", true);
            else
                application.action("195", "1", true);
        }
    }

    /**
     * Swaps every start and destination value through locals that shadow the fields.
     */
    private void reverse() {
        String startTitle = this.startTitle;
        float startLat = this.startLat;
        float startLon = this.startLon;
        String startPoiId = this.startPoiId;

        this.startTitle = this.endTitle;
        this.startLat = this.endLat;
        this.startLon = this.endLon;
        this.startPoiId = this.endPoiId;

        this.endTitle = startTitle;
        this.endLat = startLat;
        this.endLon = startLon;
        this.endPoiId = startPoiId;

        // Both setText calls fire the text watchers, so each field queues a new search.
        etStart.setText(this.startTitle);
        etEnd.setText(this.endTitle);

        if(this.startTitle.equals(res.getString(R.string.m0106))) {
            etStart.setTextColor(res.getColor(R.color.MainColor));
        } else {
            etStart.setTextColor(res.getColor(R.color.MainColor));
        }

        if(this.endTitle.equals(res.getString(R.string.m0106))) {
            etEnd.setTextColor(res.getColor(R.color.MainColor));
        } else {
            etEnd.setTextColor(res.getColor(R.color.MainColor));
        }
    }

    /**
     * Returns the live table, not a copy, so callers see later refills.
     */
    public DataTable getSearch() {
        return this.search;
    }

    public DataTable getFavorite() {
        return this.favorite;
    }

    public DataTable getAddressSearch() { return this.addressPois; }

    public DataTable getRecentSearchWord() { return this.recentSearchWord; }

    /**
     * Fills both endpoints from a recent-search row, using the column order of
     * loadRecentSearchWordFromDb.
     */
    public void setRecentSearchWord(int position) {
        startTitle = recentSearchWord.get(position).get(1);

        // A current-location entry keeps 0 coordinates; the route buttons fill them from
        // currentLocation.
        if(startTitle.equals(res.getString(R.string.m0106))) {
            startLat = 0;
            startLon = 0;
            startPoiId = recentSearchWord.get(position).get(1);
        } else {
            startLat = Float.parseFloat(recentSearchWord.get(position).get(2));
            startLon = Float.parseFloat(recentSearchWord.get(position).get(3));
            startPoiId = recentSearchWord.get(position).get(4);
        }

        endTitle = recentSearchWord.get(position).get(5);

        if(endTitle.equals(res.getString(R.string.m0106))) {
            endLat = 0;
            endLon = 0;
            endPoiId = recentSearchWord.get(position).get(5);
        } else {
            endLat = Float.parseFloat(recentSearchWord.get(position).get(6));
            endLon = Float.parseFloat(recentSearchWord.get(position).get(7));
            endPoiId = recentSearchWord.get(position).get(8);
        }

        etStart.setText(startTitle);
        etStart.setTextColor(res.getColor(R.color.MainColor));
        etEnd.setText(endTitle);
        etEnd.setTextColor(res.getColor(R.color.MainColor));

        // Hides the keyboard and clears focus so neither field remains active.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);
        etStart.clearFocus();
        etEnd.clearFocus();
    }

    public String getStartTitle() { return this.startTitle; }

    public String getStartPoiId() { return this.startPoiId; }

    public String getEndTitle() { return this.endTitle; }

    public String getEndPoiId() { return this.endPoiId; }

    /**
     * Closes the loading dialog shown by the route buttons.
     */
    public void dismissProgress() {
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Shows route results in a full-screen popup: the title, the fare text, the time with the
     * m0167 unit and the distance with the m0168 unit.
     */
    public void carRouoteResult(String title, String message, int tTime, float distance) {
        // Any earlier popup is dismissed first so only one is shown.
        if(popupTaxiFare != null)
            popupTaxiFare.dismiss();

        popupTaxiFareView = View.inflate(this, R.layout.map_path_popup_taxi, null);
        popupTaxiFare = new PopupWindow(popupTaxiFareView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout llMenuParent = (RelativeLayout) popupTaxiFareView.findViewById(R.id.llMenuParent);

        TextView tvSubTitle = (TextView) popupTaxiFareView.findViewById(R.id.tvSubTitle);

        Button btnClose = (Button) popupTaxiFareView.findViewById(R.id.btClose);
        Button btnTaxiFare = (Button) popupTaxiFareView.findViewById(R.id.btTaxiFare);
        Button btnTaxiTime = (Button) popupTaxiFareView.findViewById(R.id.btTaxiTime);
        Button btnTaxiDistance = (Button) popupTaxiFareView.findViewById(R.id.btTaxiDistance);
        TextView tvTitle = (TextView) popupTaxiFareView.findViewById(R.id.tvTitle);
        tvTitle.setText(res.getString(R.string.m0129));
        tvSubTitle.setText(title);
        btnTaxiFare.setText(message);
        btnTaxiTime.setText(String.valueOf(tTime) + res.getString(R.string.m0167));
        // The distance is shown with one decimal: 3.456 becomes "3.5".
        btnTaxiDistance.setText(String.format("%.1f", distance) + res.getString(R.string.m0168));

        // Tapping the backdrop or the close button dismisses the popup and clears the reference.
        llMenuParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(popupTaxiFare != null) {
                    popupTaxiFare.dismiss();
                    popupTaxiFare = null;
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupTaxiFare != null) {
                    popupTaxiFare.dismiss();
                    popupTaxiFare = null;
                }
            }
        });

        // lvSearch only supplies the window token; the popup is centred on screen.
        popupTaxiFare.showAtLocation(lvSearch, Gravity.CENTER, 0, 0);
    }

    /**
     * Handles an accepted Baidu fix. It stops both sources and stores the fix; if editted is
     * false, it also writes the label and coordinates into a field, as loadCurrent does.
     */
    private void onLocationLoad(BDLocation location) {
        // One accepted fix ends the lookup, so the 10-second timeout finds nothing left to stop
        // and gpsMessageState is already false.
        gps.stopUsingGPS();

        if(locationClient != null && locationClient.isStarted())
            locationClient.stop();

        gpsMessageState = false;

        if(location != null) {
            currentLocation = location;

            double lat = location.getLatitude();
            double lon = location.getLongitude();

            // Fields are filled at most once per arming; user edits or an earlier fill leave
            // editted true.
            if(editted == false) {
                editted = true;

                // Same field choice as loadCurrent; it also sets firstLoadCheck, so the next fill
                // prefers the destination.
                if (etIndex == 1 && etStart.isFocused() || firstLoadCheck == false) {
                    firstLoadCheck = true;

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
                    startLat = (float) lat;
                    startLon = (float) lon;
                    startPoiId = res.getString(R.string.m0106);

                    if (endTitle.equals("")) {
                        etStart.clearFocus();
                        etEnd.requestFocus();
                    } else
                        etStart.setSelection(etStart.getText().toString().length());
                } else {
                    if (startTitle.equals(res.getString(R.string.m0106))) {
                        etStart.setText("");
                        etStart.setTextColor(res.getColor(R.color.MainColor));
                        startTitle = "";
                        startLat = 0;
                        startLon = 0;
                        startPoiId = "";
                    }

                    etEnd.setText(res.getString(R.string.m0106));
                    etEnd.setTextColor(res.getColor(R.color.MainColor));

                    endTitle = res.getString(R.string.m0106);
                    endLat = (float) lat;
                    endLon = (float) lon;
                    endPoiId = res.getString(R.string.m0106);

                    if (startTitle.equals("")) {
                        etEnd.clearFocus();
                        etStart.requestFocus();
                    } else
                        etEnd.setSelection(etEnd.getText().toString().length());
                }
            }
        }
    }

    /**
     * Handles GPSTracker fixes like onLocationLoad, but it does not store currentLocation and
     * ignores firstLoadCheck. Route buttons therefore still need a Baidu fix for a
     * current-location endpoint.
     */
    @Override
    public void onLocationChanged(Location location) {
        gps.stopUsingGPS();

        gpsMessageState = false;

        if(location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            if(editted == false) {
                editted = true;

                // Only an active and focused start field receives the fix; every other state fills
                // the destination.
                if (etIndex == 1 && etStart.isFocused()) {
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
                    startLat = (float) lat;
                    startLon = (float) lon;
                    startPoiId = res.getString(R.string.m0106);

                    if (endTitle.equals("")) {
                        etStart.clearFocus();
                        etEnd.requestFocus();
                    } else
                        etStart.setSelection(etStart.getText().toString().length());
                } else {
                    if (startTitle.equals(res.getString(R.string.m0106))) {
                        etStart.setText("");
                        etStart.setTextColor(res.getColor(R.color.MainColor));

                        startTitle = "";
                        startLat = 0;
                        startLon = 0;
                        startPoiId = "";
                    }

                    etEnd.setText(res.getString(R.string.m0106));
                    etEnd.setTextColor(res.getColor(R.color.MainColor));
                    endTitle = res.getString(R.string.m0106);
                    endLat = (float) lat;
                    endLon = (float) lon;
                    endPoiId = res.getString(R.string.m0106);

                    if (startTitle.equals("")) {
                        etEnd.clearFocus();
                        etStart.requestFocus();
                    } else
                        etEnd.setSelection(etEnd.getText().toString().length());
                }
            }
        }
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
}
