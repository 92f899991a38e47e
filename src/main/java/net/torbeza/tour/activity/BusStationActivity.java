/*
 * Shows one bus station's details, its bus lines with live bus positions, and its timetable.
 * onCreate reads the station id from the intent and finds its 20-byte record in the shared
 * busStations table. That record gives the starting record numbers of contiguous runs in busSLs
 * (lines) and busStationTime (timetable), which are copied into the lines and times tables. A list
 * header carries the title, the distance, location/path/favorite actions and two tabs that switch
 * the adapter type. From onResume a Timer posts to hdProcess every 30 seconds; hdProcess calls the
 * web API and parses the XML reply into mCurrentPositionInfo. Favorites are toggled in the SQLite
 * tb_favorite table, and the star icons are refreshed after each change.
 */
package net.torbeza.tour.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.BusStationLineAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThreadXml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * onCreate must run to completion before onResume, because the timer posts to hdProcess and the
 * header views are only created in onCreate. Every early finish() in onCreate returns before those
 * fields are set.
 */
public class BusStationActivity extends BaseActivity {
    private TextView tvTitleNavi = null; // 버스 정류장 탐색 일 경우 거리 표시
    private TextView tvTitle = null;
    private TextView tvSubTitle = null;
    private TextView tvMarking = null; // 현위치 보기 Text Title
    private TextView tvFavorite = null; // 즐겨찾기 Text Title

    private LinearLayout llCancel = null;
    private ListView lvLines = null;
    private LinearLayout llHeader = null;
    private BusStationLineAdapter busStationLineAdapter = null;

    private TextView tvOverView = null; // 정류장에 대한 설명
    private LinearLayout llMarkLocation = null;
    private LinearLayout llPath = null;
    private LinearLayout llFavorite = null;
    private LinearLayout llBusArrive = null, llBusTime = null; // 버스 도착 정보 영역
    private ImageView tabBusImage = null;
    private TextView tabBusText = null;
    private View tabBusBottomLine = null;
    private ImageView tabTimeImage = null;
    private ImageView ivHeaderFavorite = null;
    private ImageView ivToolbarFavorite = null;
    private TextView tabTimeText = null;
    private View tabTimeBottomLine = null;
    private LinearLayout llTopToolbar = null;
    private LinearLayout llInnerToolbar = null;
    private LinearLayout llTopToolbarParent = null;
    private ImageView ivNoImage = null;

    /**
     * Parsed from the "stationId" intent extra and matched against the first int of each
     * busStations record.
     */
    private int stationId = -1;
    private String stationName = "";
    private String stationSubName = "";
    private String stationDesc = "";
    /**
     * Position of the matched record within busStations. Records in busSLs and busStationTime are
     * tied to the station by this position, not by stationId.
     */
    private int stationIdx = -1;
    /**
     * First record in busStationTime for this station. A negative value leaves the times table
     * empty.
     */
    private int timeIndex = -1; // 버스 시간표 탭 선택 시 참조하는 시간표 Index
    /**
     * First record in busSLs for this station. It stays -1 when no station record matches, and
     * onCreate then finishes the activity.
     */
    private int busMapIndex = -1; // 해당 정류장이 가진 노선 정보의 위치 정보
    /**
     * Row of pois for this station. Column 0 is the poi id, column 1 a pipe-separated title,
     * column 2 the description and column 5 the record number in poiLocs.
     */
    private int poiIndex = -1;
    /**
     * A value of 0 shows a toast when the screen opens.
     */
    private int stationType = -1;
    /**
     * Station number zero-padded to five digits; it replaces "%@" in the live-arrival URL.
     */
    private String stationNo = "";
    /**
     * One row per line at this station, holding the second and third shorts of its busSLs record
     * as strings.
     */
    private DataTable lines = null;
    /**
     * One row per timetable record, holding two bytes and two shorts as strings, in record order.
     */
    private DataTable times = null;
    /**
     * In-memory copy of tb_favorite for the user's city, with seven columns per row in the order
     * of the select in loadFavoriteFromDb.
     */
    private DataTable favorite = null;
    private DataTable pois = null;
    /**
     * Records are 16 bytes apart. Only the first 8 bytes are read here, as two little-endian
     * floats: y first, then x.
     */
    private byte[] poiLocs = null;
    private byte[] busLines = null, busStations = null, busSLs = null, busStationTime = null;
    /**
     * Entry 0 is the URL template, and entries 2 and 3 are the XML tag names for key and value.
     * Polling is skipped unless at least 7 entries are present.
     */
    private ArrayList<String> busApiFormat = null;
    /**
     * Filled from each web reply and never cleared, so keys from earlier polls stay and a repeated
     * key takes the newest value.
     */
    private HashMap<String, String> mCurrentPositionInfo = null; // 버스 실시간 위치 정보
    /**
     * Created in onCreate on the main thread, so the timer thread's messages are handled on the
     * main looper.
     */
    private Handler hdProcess = null;
    private TimerTask task = null;
    private Timer mTimer = null;
    /**
     * Set on the first failed or empty reply. Only the failure case checks it before toasting, so
     * that toast appears at most once per activity instance.
     */
    private boolean networkCheckMessage = false;
    /**
     * Gives the current fix for the distance label; when there is no fix, the map centre is used
     * instead.
     */
    private GPSTracker gps = new GPSTracker(this);
    /**
     * Resources for the app's chosen locale. dataChange reloads them, so labels follow a language
     * change.
     */
    private Resources res = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded first because the distance and tab labels below use these resources.
        res = Utils.getCurrentLocaleResources(this);

        // Translucent status and navigation bars are requested only above API 18.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window window = getWindow();

            window.setTitleColor(Color.BLUE);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        setContentView(R.layout.bus_station_activity);
        llTopToolbarParent = findViewById(R.id.llTopToolbarParent);
        ivToolbarFavorite = findViewById(R.id.ivToolbarFavorite);

        // A missing extras bundle, a missing key or a non-numeric value all throw here, and each
        // one closes the screen.
        try {
            stationId = Integer.parseInt(getIntent().getExtras().get("stationId").toString());
        } catch (Exception ex) {
            setLogState(false);
            finish();
            return;
        }

        pois = application.getPois();
        poiLocs = application.getPoiLocs();
        busLines = application.getBusLines();
        busStations = application.getBusStations();
        busSLs = application.getBusSL();
        busStationTime = application.getBusStationTime();
        // Only pois and poiLocs are tested; the bus tables are used below as they are.
        if (pois == null || poiLocs == null) { // 데이터 오유.종료
            setLogState(false);
            finish();
            return;
        }
        busApiFormat = application.getBusApiFormat();
        mCurrentPositionInfo = new HashMap<>();

        lines = new DataTable();
        times = new DataTable();

        // Each station record is 20 bytes: int id, int poi row, short type, short busSLs start,
        // int timetable start and int station number. For example, a 200-byte table holds 10
        // records, and record 3 starts at byte 60.
        int size = busStations.length / 20;
        DataRow row = null;
        int id, x, i, timeStart, stationNum;
        int d;
        short type, idx;
        ByteBuffer bb = null;
        for (i = 0; i < size; i++) {
            bb = ByteBuffer.wrap(busStations, 20 * i, 20);
            // wrap with an offset sets the buffer position to that offset, so the reads go through
            // the record's fields in sequence. The byte order is set again before every read.
            id = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
            x = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
            type = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
            idx = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
            timeStart = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
            stationNum = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Only the first record with a matching id is used, because of the break below.
            if (id != stationId) continue;
            poiIndex = x;
            // The -1 limit keeps trailing empty fields, so temp[3] exists even when the subtitle
            // field is blank.
            String[] temp = pois.get(poiIndex).get(1).split("\\|", -1);
            stationName = temp[1];
            if (!temp[3].equals("")) {
                stationSubName = temp[3];
            } else {
                stationSubName = "";
            }
            stationDesc = pois.get(poiIndex).get(2);
            stationIdx = i;
            timeIndex = timeStart;
            busMapIndex = idx;
            stationType = type;
            // For example, station number 42 becomes "00042".
            stationNo = String.format("%05d", stationNum);
            break;
        }

        // The only sign that no record matched is that busMapIndex is still -1.
        if (busMapIndex < 0) {
            setLogState(false);
            finish();
            return;
        }
        if (stationType == 0) {
            toast(R.string.m0098);
        }

        DataTable temp = new DataTable();
        // busSLs records are 8 bytes: short station position, two shorts kept as strings, and 2
        // unread bytes. The scan starts at busMapIndex and stops at the first record for another
        // station, so a station's records must be contiguous. For example, with a start of 12 and
        // records 12 to 14 matching, the table has three rows.
        for (i = busMapIndex; i < busSLs.length / 8; i++) {
            bb = ByteBuffer.wrap(busSLs, 8 * i, 8);
            id = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
            x = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
            d = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
            if (id != stationIdx) break;
            row = new DataRow();
            row.add(String.valueOf(x));
            row.add(String.valueOf(d));
            temp.add(row);
        }
        // Rows are gathered in temp and then added to lines in one call.
        lines.addAll(temp);

        if (timeIndex >= 0) {
            temp = new DataTable();
            // Timetable records are 8 bytes: short station position, two signed bytes and two
            // shorts. Reading stops at the first record for another station.
            for (i = timeIndex; i < busStationTime.length / 8; i++) {
                bb = ByteBuffer.wrap(busStationTime, 8 * i, 8);
                idx = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                byte b1 = bb.order(ByteOrder.LITTLE_ENDIAN).get();
                byte b2 = bb.order(ByteOrder.LITTLE_ENDIAN).get();
                short s1 = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short s2 = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
                // The mask reads the position as unsigned. For example, a stored 40000 reads as
                // the short -25536, and masking gives 40000 again.
                if ((idx & 0xffff) != stationIdx) break;
                row = new DataRow();
                row.add(String.valueOf(b1));
                row.add(String.valueOf(b2));
                row.add(String.valueOf(s1));
                row.add(String.valueOf(s2));
                temp.add(row);
            }
            times.addAll(temp);
        }

        tvTitleNavi = (TextView) findViewById(R.id.tvTitleNavi);
        if (gps.canGetLocation()) {
            // The same distance-or-name choice is repeated in goneTopToolbar.
            tvTitleNavi.setText(String.format(res.getString(R.string.m0236), getDistanceBetweenTwoPoints()));
        } else {
            tvTitleNavi.setText(stationName);
        }

        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        // Besides finishing, closing removes the bus popups from the application's stack and asks
        // the map to show the poi again.
        llCancel.setOnClickListener(new AdapterView.OnClickListener() {
            public void onClick(View v) {
                setLogState(false);
                finish();
                application.removeBusPopupActivityClassStack();

                MapActivity mapActivity = application.getMapActivity();
                if (mapActivity != null) {
                    mapActivity.viewPoiFromSearchAdapter();
                }
            }
        });

        lvLines = (ListView) findViewById(R.id.lvLines);
        lvLines.setDividerHeight(8);

        llTopToolbar = (LinearLayout) findViewById(R.id.llTopToolbar);
        // The sticky top toolbar starts hidden; the scroll listener shows it once the header's
        // inner toolbar scrolls out of view.
        llTopToolbar.setVisibility(View.GONE);


        // Inflated without a parent because it is later added as the list's header view.
        llHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.bus_station_header, null, false);
        llInnerToolbar = (LinearLayout) llHeader.findViewById(R.id.llInnerToolbar);

        ivNoImage = (ImageView) llHeader.findViewById(R.id.ivNoImage);
        ivNoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an action with the poi id; the flag and code are passed through unchanged.
                application.action("153", String.valueOf(pois.get(poiIndex).get(0)), true);
            }
        });
        tvTitle = (TextView) llHeader.findViewById(R.id.tvTitle);
        tvTitle.setText(stationName);
        tvSubTitle = (TextView) llHeader.findViewById(R.id.tvSubTitle);
        tvSubTitle.setText(stationSubName);

        if (stationSubName.equals("")) {
            tvSubTitle.setVisibility(View.GONE);
        } else {
            tvSubTitle.setVisibility(View.VISIBLE);
        }

        tvMarking = (TextView) llHeader.findViewById(R.id.tvMarking);
        tvMarking.setText(res.getString(R.string.m0040));

        tvOverView = (TextView) llHeader.findViewById(R.id.tvOverView);
        tvOverView.setText(stationDesc);

        // Two states switch at a 95% threshold. When the inner toolbar is at least 95% visible,
        // the top toolbar hides and the title shows the distance; below that, the top toolbar
        // shows and the title shows the name. getVisiblePercent returns -1 for a view that isn't
        // shown, which counts as below 95.
        lvLines.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (llTopToolbar.getVisibility() == View.VISIBLE) {
                    if (getVisiblePercent(llInnerToolbar) >= 95) {
                        goneTopToolbar();
                    }
                } else {
                    if (llTopToolbar.getVisibility() == View.GONE) {
                        if (getVisiblePercent(llInnerToolbar) < 95) {
                            visibleTopToolbar();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        llMarkLocation = (LinearLayout) llHeader.findViewById(R.id.llMarkLocation);
        llPath = (LinearLayout) llHeader.findViewById(R.id.llPath);
        llFavorite = (LinearLayout) llHeader.findViewById(R.id.llFavoriteTap);
        ivHeaderFavorite = (ImageView) llHeader.findViewById(R.id.ivFavorite);

        // Does the same as the llMarkLocation handler below, except that it does not record the
        // latest poi index.
        findViewById(R.id.llViewLocation).setOnClickListener(new AdapterView.OnClickListener() {
            public void onClick(View v) {
                // When the main activity exists, it switches to menu 0 and logging is turned off
                // before the map is shown.
                if (application.getMainActivity() != null) { // Close Log
                    setLogState(false);
                    application.getMainActivity().menuSelect(0);
                }
                application.removeBusPopupActivityStack();
                application.action("112", pois.get(poiIndex).get(0), true);
                if (application.getMapActivity() != null) {
                    application.getMapActivity().viewLocation(poiIndex, -1, 1);
                    application.getMapActivity().changeViewToMarkLocation();
                }
            }
        });

        llMarkLocation.setOnClickListener(new AdapterView.OnClickListener() {
            public void onClick(View v) {
                if (application.getMainActivity() != null) { // Close Log
                    setLogState(false);
                    application.getMainActivity().menuSelect(0);
                }
                application.removeBusPopupActivityStack();
                application.action("112", pois.get(poiIndex).get(0), true);
                if (application.getMapActivity() != null) {
                    application.getMapActivity().viewLocation(poiIndex, -1, 1);
                    application.getMapActivity().changeViewToMarkLocation();
                }
                // Stores this poi as the latest one, which only this handler does.
                application.setLatestPoiIndex(poiIndex);
            }
        });

        // Looks the view up in the activity layout, while llPath below is the copy in the list
        // header; both get the same path action.
        findViewById(R.id.llPath).setOnClickListener(new AdapterView.OnClickListener() {
            public void onClick(View v) {
                if (application.getMapActivity() != null) {
                    try {
                        // Column 5 gives the poiLocs record, whose first two floats are passed to
                        // viewPath as y and then x. Any parse or range error is swallowed, so the
                        // tap does nothing.
                        int idx = Integer.parseInt(pois.get(poiIndex).get(5));
                        ByteBuffer bb = ByteBuffer.wrap(poiLocs, 16 * idx, 8);
                        float y = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float x = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        application.getMapActivity().viewPath(stationName, y, x, pois.get(poiIndex).get(0));
                    } catch (Exception e) {

                    }
                }
            }
        });

        llPath.setOnClickListener(new AdapterView.OnClickListener() {
            public void onClick(View v) {
                if (application.getMapActivity() != null) {
                    try {
                        int idx = Integer.parseInt(pois.get(poiIndex).get(5));
                        ByteBuffer bb = ByteBuffer.wrap(poiLocs, 16 * idx, 8);
                        float y = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float x = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        application.getMapActivity().viewPath(stationName, y, x, pois.get(poiIndex).get(0));
                    } catch (Exception e) {

                    }
                }
            }
        });

        // Both favorite buttons toggle: addFavorite removes the poi if it is already stored.
        findViewById(R.id.llFavoriteTap).setOnClickListener(new AdapterView.OnClickListener() {
            public void onClick(View v) {
                addFavorite(poiIndex);
            }
        });

        llFavorite.setOnClickListener(new AdapterView.OnClickListener() {
            public void onClick(View v) {
                addFavorite(poiIndex);
            }
        });

        tabBusImage = (ImageView) llHeader.findViewById(R.id.tab_bus_image);
        tabBusText = (TextView) llHeader.findViewById(R.id.tab_bus_text);
        tabBusBottomLine = llHeader.findViewById(R.id.vBusBottomLine);
        tabTimeImage = (ImageView) llHeader.findViewById(R.id.tab_time_image);
        tabTimeText = (TextView) llHeader.findViewById(R.id.tab_time_text);
        tabTimeBottomLine = llHeader.findViewById(R.id.vTimeBottomLine);
        llBusArrive = (LinearLayout) llHeader.findViewById(R.id.llBusArrive);
        llBusTime = (LinearLayout) llHeader.findViewById(R.id.llBusTime);

        tabTimeText.setText(res.getString(R.string.m0118));
        tabBusText.setText(res.getString(R.string.m0092));
        // The arrival tab highlights itself, dims the timetable tab and switches the adapter to
        // type 1.
        llBusArrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 버스 도착 시간
                tabBusImage.setImageResource(R.drawable.n_tab_bus_on);
                tabBusText.setTextColor(res.getColor(R.color.MainColor));
                tabBusBottomLine.setVisibility(View.VISIBLE);
                tabTimeImage.setImageResource(R.drawable.tab_time_off);
                tabTimeText.setTextColor(res.getColor(R.color.DetailTextColor));
                tabTimeBottomLine.setVisibility(View.INVISIBLE);
                showBusArrive();
            }
        });

        llBusTime.setVisibility(View.VISIBLE);
        // The timetable tab is the mirror image and switches the adapter to type 2.
        llBusTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 버스 시간표
                tabBusImage.setImageResource(R.drawable.n_tab_bus_off);
                tabBusText.setTextColor(res.getColor(R.color.DetailTextColor));
                tabBusBottomLine.setVisibility(View.INVISIBLE);
                tabTimeImage.setImageResource(R.drawable.tab_time_on);
                tabTimeText.setTextColor(res.getColor(R.color.MainColor));
                tabTimeBottomLine.setVisibility(View.VISIBLE);
                showBusTime();
            }
        });

        // The header is added before setAdapter, so it appears as the list's first row.
        lvLines.addHeaderView(llHeader);
        busStationLineAdapter = new BusStationLineAdapter(this);
        lvLines.setAdapter(busStationLineAdapter);
        lvLines.requestLayout();

        // Every message, whatever its what, starts one web request for live bus positions.
        hdProcess = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                loadBusLinesFromWeb();
            }
        };

        // Must exist before loadFavoriteFromDb, which clears and refills it.
        favorite = new DataTable();

        // Also sets the first distance label and adds no extra state; the toolbar is already gone
        // at this point.
        goneTopToolbar();
        loadFavoriteFromDb();
        dataChange();
    }

    /**
     * The sticky toolbar already names the station, so the title shows the name in place of the
     * distance.
     */
    private void visibleTopToolbar() {
        llTopToolbar.setVisibility(View.VISIBLE);
        tvTitleNavi.setText(stationName);
    }

    /**
     * Hiding the toolbar puts the distance back into the title when a location can be obtained.
     */
    private void goneTopToolbar() {
        llTopToolbar.setVisibility(View.GONE);
        if (gps.canGetLocation()) {
            tvTitleNavi.setText(String.format(res.getString(R.string.m0236), getDistanceBetweenTwoPoints()));
        } else {
            tvTitleNavi.setText(stationName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        application.setBusStationActivity(this);
        application.setBusPopupActivityStack(this);

        if (mTimer != null) {
            mTimer.cancel();
        }
        task = new TimerTask() {
            public void run() {
                hdProcess.sendEmptyMessage(0);
            }
        };
        mTimer = new Timer();
        mTimer.schedule(task, 0, 1000 * 30); // 즉시 시작, 30초 간격

        dataChange();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTimer != null) {
            mTimer.cancel();
        }
        application.setBusStationActivity(null);
        application.setLastFinishedActivityIsBusStation(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setLogState(false);
    }

    /**
     * Rows hold string values read from busSLs.
     */
    public DataTable getLines() {
        return lines;
    }

    /**
     * Rows hold string values read from busStationTime.
     */
    public DataTable getTimes() {
        return times;
    }

    /**
     * Type 1 is the arrival view; notifying the adapter rebuilds the rows.
     */
    private void showBusArrive() {
        busStationLineAdapter.setType(1);
        busStationLineAdapter.notifyDataSetChanged();
    }

    private void showBusTime() {
        // Logs the poi id, switches to type 2 and shows a toast.
        application.action("740", pois.get(poiIndex).get(0), true);
        busStationLineAdapter.setType(2);
        busStationLineAdapter.notifyDataSetChanged();
        toast(R.string.m0121);
    }

    /**
     * WebServiceThreadXml runs the request with the given param and delivers the outcome to the
     * handler.
     */
    private void callAsync(WebServiceParam param, Handler handler) {
        WebService service = new WebService();
        new WebServiceThreadXml().create(service, param, handler);
    }

    /**
     * Needs at least 7 format entries, though only entries 0, 2 and 3 are read. With no network, a
     * toast appears on every 30-second tick and no request is made.
     */
    private void loadBusLinesFromWeb() {
        if (busApiFormat == null || busApiFormat.size() < 7) return;

        if (Utils.getNetworkStatus(this) == 0) {
            toast(R.string.m0085);
        } else {
            Handler hdApi = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onLoadCurrentBusFromWeb(msg);
                }
            };

            WebServiceParam param = new WebServiceParam();
            // For example, station number "00042" replaces every "%@" in the template.
            param.setUrl(busApiFormat.get(0).replace("%@", stationNo));
            callAsync(param, hdApi);
        }
    }

    /**
     * what 1 carries the XML text in obj, and what 2 marks a failed request. Other values are
     * ignored.
     */
    private void onLoadCurrentBusFromWeb(Message msg) {
        String xmlString;
        DataTable basePoint;

        switch (msg.what) {
            case 1:                // 성공
                xmlString = String.valueOf(msg.obj);
                basePoint = new DataTable();

                // An empty reply sets the flag and returns, leaving the map and the adapter
                // unchanged.
                if (xmlString == null || xmlString.length() <= 0) {
                    if (!networkCheckMessage) {
                        networkCheckMessage = true;
                    }
                    return;
                }

                try {
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = parserFactory.newPullParser();
                    parser.setInput(new StringReader(xmlString));
                    int eventType = parser.getEventType();

                    // 키 태그의 값 다음에 오는 값 태그의 값을 위치 정보로 저장
                    boolean bKey = false;
                    // For example, with key tag k and value tag v, the text "<k>12</k><v>3</v>"
                    // stores "12" mapped to "3". A value that comes with no key before it is
                    // skipped.
                    boolean bValue = false;
                    String key = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;

                            case XmlPullParser.START_TAG:
                                String tagName = parser.getName();
                                if (tagName.equals(busApiFormat.get(2))) {
                                    bKey = true;
                                } else if (tagName.equals(busApiFormat.get(3))) {
                                    bValue = true;
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                break;

                            case XmlPullParser.TEXT:
                                if (bKey) {
                                    key = parser.getText();
                                    bKey = false;
                                } else if (bValue && key.length() > 0) {
                                    // The key is cleared after each pair, so a second value tag
                                    // without a new key is not stored.
                                    mCurrentPositionInfo.put(key, parser.getText());
                                    key = "";
                                    bValue = false;
                                }
                                break;
                        }
                        eventType = parser.next();
                    }

                    // Reached only when the whole document parsed without an exception, so a
                    // broken reply leaves the adapter unchanged.
                    busStationLineAdapter.getData();
                } catch (Exception e) {
                    Log.e("onLoadCurrentBusFromWeb", e.getMessage());
                    if (!networkCheckMessage) {
                        networkCheckMessage = true;
                    }
                    return;
                }
                break;

            // The toast appears only the first time; later failures are silent because the flag is
            // never reset.
            case 2:                // 실패
                if (!networkCheckMessage) {
                    networkCheckMessage = true;
                    toast(R.string.m0085);
                }
                break;
        }
    }

    /**
     * Returns the live map itself, so callers see later polls without fetching it again.
     */
    public HashMap<String, String> getCurrentPositionInfo() {
        return mCurrentPositionInfo;
    }

    /**
     * Loads every favorite for the user's city, sorted by title. Longitude and latitude are read
     * as doubles and stored as strings. The method then turns the star icons on when this poi id
     * appears in column 4. It never turns them off; removeFavorite does that itself.
     */
    private void loadFavoriteFromDb() { // 데이터 가져오기
        DataTable temp = new DataTable();
        DataRow row = null;
        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery("select favorite_title"
                + ", favorite_desc"
                + ", favorite_lon"
                + ", favorite_lat"
                + ", favorite_poi_id"
                + ", favorite_seq"
                + ", favorite_select"
                + " from tb_favorite where city_id=" + application.getUserCity() + " order by favorite_title", null);
        while (cursor.moveToNext()) {
            row = new DataRow();
            row.add(cursor.getString(0));
            row.add(cursor.getString(1));
            row.add(String.valueOf(cursor.getDouble(2)));
            row.add(String.valueOf(cursor.getDouble(3)));
            row.add(cursor.getString(4));
            row.add(cursor.getString(5));
            row.add(cursor.getString(6));
            temp.add(row);
        }
        cursor.close();
        db.close();

        // favorite is cleared and refilled in place, so the same object is kept.
        favorite.clear(); // Favorite Table in memory Clear
        if (temp.size() > 0) { // 초기화 된 데이터 담기
            favorite.addAll(temp);
        }

        String poiId = pois.get(poiIndex).get(0);
        String selectedPoiId = "";
        for (int i = 0; i < favorite.size(); i++) {
            selectedPoiId = favorite.get(i).get(4);
            if (poiId.equals(selectedPoiId)) {
                ivHeaderFavorite.setBackground(res.getDrawable(R.drawable.btn_recommend_on));
                if (ivToolbarFavorite != null)
                    ivToolbarFavorite.setBackground(res.getDrawable(R.drawable.btn_recommend_on));
            }
        }
    }

    /**
     * Logs title and description joined by a comma, with commas inside each replaced by spaces so
     * the two fields stay separate. Then it deletes every row for this poi id, with no city
     * filter, reloads the table, updates map region 2 and turns both stars off.
     */
    private void removeFavorite(int idx) {
        String title = Utils.fullTitle(pois.get(idx).get(1));
        String desc = pois.get(idx).get(2);
        int id = Integer.parseInt(pois.get(idx).get(0));
        application.action("310", title.replace(",", " ") + "," + desc.replace(",", " "), true);
        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("delete from tb_favorite where favorite_poi_id=" + id);
        db.close();
        loadFavoriteFromDb(); // 다시 tb_favorite table을 부름.

        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }
        ivHeaderFavorite.setBackground(res.getDrawable(R.drawable.favorite_off));
        if (ivToolbarFavorite != null) {
            ivToolbarFavorite.setBackground(res.getDrawable(R.drawable.favorite_off));
        }
    }

    /**
     * Toggles the favorite. If a row with this poi id exists for the user's city, the favorite is
     * removed. Otherwise a row is inserted with the poi's location, which falls back to 0,0 if the
     * poiLocs lookup fails. The method finally reloads the table, which updates the star icons.
     */
    private void addFavorite(int idx) {
        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from tb_favorite where favorite_poi_id='" + pois.get(idx).get(0) + "' and city_id=" + application.getUserCity(), null);
        int count = 0;
        while (cursor.moveToNext()) {
            count++;
        }
        cursor.close();
        if (count > 0) {
            removeFavorite(idx); // 즐겨찾기 목록에 있는 장소입니다.
        } else {
            float x = 0;
            float y = 0;
            try {
                int poiLoc = Integer.parseInt(pois.get(idx).get(5));
                ByteBuffer bb = ByteBuffer.wrap(poiLocs, 16 * poiLoc, 8);
                y = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                x = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            } catch (Exception e) {
                x = 0;
                y = 0;
            }
            int id = Integer.parseInt(pois.get(idx).get(0));
            String title = Utils.fullTitle(pois.get(idx).get(1));
            String desc = pois.get(idx).get(2);
            // y goes to favorite_lat and x to favorite_lon. This matches
            // getDistanceBetweenTwoPoints, which passes y next to latitude. The sort value is
            // fixed at '0'.
            db.execSQL("insert into tb_favorite (favorite_title,favorite_desc,favorite_lon,favorite_lat,favorite_poi_id,favorite_sort,city_id) values ("
                    + Utils.q(title) + ","
                    + Utils.q(desc) + ","
                    + x + ","
                    + y + ","
                    + id + ","
                    + "'0',"
                    + application.getUserCity() + ") ");

            // The log value is the poi id followed by fixed empty and zero fields, for example
            // "17,,,0,0,".
            String parameters = id + ",,,0,0,";
            application.action("305", parameters, true);

            if (application.getMapActivity() != null) {
                application.getMapActivity().regionUpdate(2, true);
            }
        }
        db.close();
        loadFavoriteFromDb();
    }

    /**
     * Each value goes both into the intent as a string and into the application as its latest
     * value, before the route screen starts.
     */
    public void viewRoute(int id, String title, int idx, int midx) {
        application.action("711", String.valueOf(id), true); // 버스 노선 Id log save
        Intent intent = new Intent(BusStationActivity.this, BusRouteActivity.class);
        intent.putExtra("busId", String.valueOf(id));
        application.setLatestBusId(id); // 버스 노선 Id Save
        intent.putExtra("busNum", title);
        application.setLatestBusStationTitle(title); // 버스 이름 Save
        intent.putExtra("busIdx", String.valueOf(idx));
        application.setLatestBusLineIndex(idx); // 버스 노선 LineIdx Save
        intent.putExtra("busMapIdx", String.valueOf(midx));
        application.setLatestBusMapIndex(midx); // 버스 노선 MapIndex Save
        intent.putExtra("stationId", String.valueOf(this.stationId));
        application.setLatestStationId(this.stationId); // 버스 정류장 Id Save
        startActivity(intent);
    }

    public int getStationId() {
        return stationId;
    }

    public int getTimeIndex() {
        return timeIndex;
    }

    /**
     * Uses the GPS fix when there is one, otherwise the map view's centre. The station position is
     * the y, x pair from the poiLocs record named in pois column 5; the returned unit is whatever
     * Utils.distFrom returns.
     */
    private float getDistanceBetweenTwoPoints() {
        float disntanceValue = 0;
        MapActivity mapActivity = application.getMapActivity();
        double nCurrentLat, nCurrentLon;

        Location location = gps.getLocation();
        if (location != null) {
            nCurrentLat = location.getLatitude();
            nCurrentLon = location.getLongitude();
        } else {
            nCurrentLat = mapActivity.getMap().getModel().mapViewPosition.getCenter().latitude;
            nCurrentLon = mapActivity.getMap().getModel().mapViewPosition.getCenter().longitude;
        }
        int idx = Integer.parseInt(pois.get(poiIndex).get(5));
        ByteBuffer bb = ByteBuffer.wrap(poiLocs, 16 * idx, 8);
        float y = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float x = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        disntanceValue = Utils.distFrom((float) nCurrentLat, (float) nCurrentLon, y, x);

        return disntanceValue;
    }

    /**
     * Reloads the locale resources and relabels the header's fixed texts. It is public and runs
     * from onCreate and onResume; the null check covers calls before the header exists.
     */
    public void dataChange() {
        if (llHeader != null) {
            res = Utils.getCurrentLocaleResources(this);
            ((TextView) llHeader.findViewById(R.id.tvFindWay)).setText(res.getString(R.string.m0103));
            ((TextView) llHeader.findViewById(R.id.tvMarking)).setText(res.getString(R.string.m0040));
            ((TextView) llHeader.findViewById(R.id.tvFavorite)).setText(res.getString(R.string.m0042));
            ((TextView) llHeader.findViewById(R.id.tab_bus_text)).setText(res.getString(R.string.m0092));
            ((TextView) llHeader.findViewById(R.id.tab_time_text)).setText(res.getString(R.string.m0118));
        }
    }

    /**
     * Returns the visible share of a view's area as a whole percentage. For example, a 1000x200
     * view with a 1000x150 visible rectangle gives 150000 / 200000, which is 75. A view that isn't
     * shown, or has no visible rectangle, gives -1.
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
}
