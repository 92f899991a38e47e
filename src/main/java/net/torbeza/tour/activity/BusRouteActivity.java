/*
 * Shows the stops of one bus line as a list and lets the user switch between its outbound and
 * return directions, with live bus positions refreshed from web services. onCreate reads the
 * intent extras, then walks fixed-size little-endian records held by the application (8-byte link
 * records, 20-byte station records, 24-byte line records) from busMapIdx onward to build the
 * forward, reverse and all-stops tables. After that it wires the views. onResume starts a
 * 30-second timer that posts to hdProcess, which requests an XML position feed. When that yields
 * nothing, loadBusCurrentFromWeb asks a second, JSON service described by the six busCurrentFormat
 * strings. Both paths map each reported station through getLastStationId into currentBus and then
 * call busRouteAdapter.getData(), which reads state back through the public getters.
 */
package net.torbeza.tour.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.BusRouteAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThreadXml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BusRouteActivity extends BaseActivity {

    private TextView tvTitle = null, tvStartTitle = null, tvEndTitle = null;
    private LinearLayout llCancel = null, llReverse = null;
    private BusRouteAdapter busRouteAdapter = null;
    private ListView lvBusRoute = null;
    private DataTable pois = null;
    /**
     * Raw tables are read by fixed record width, all little-endian: busLSs uses 8 bytes per
     * record, busStations 20 and busLines 24.
     */
    private byte[] poiLocs = null, busLines = null, busStations = null, busLSs = null;
    /**
     * busIdx selects the 24-byte line record and busMapIdx the first 8-byte link record of this
     * line. The move*Index fields are the selected station's row in the shown, forward or reverse
     * list, and stay -1 when it is not found.
     */
    private int busId = -1, busIdx = -1, busMapIdx = -1, stationId = -1, moveStationIndex = -1, moveStationForwardIndex = -1, moveStationReverseIndex = -1, endStationForwardIndex = -1, endStationReverseIndex = -1;
    /**
     * busRoute is the table on screen; reverseLine refills it from busRouteForward or
     * busRouteReverse. busRouteAll keeps every link row, including ones skipped from the
     * directional lists. currentBus holds one row per live bus, giving its last stopping station
     * id.
     */
    private DataTable busRoute = null, busRouteAll = null, currentBus = null, busRouteForward = null, busRouteReverse = null;
    /**
     * Must hold exactly six entries to be used: a URL template with %ld, a pipe-separated header
     * path, a "success|error" code pair, an array path, a "field|value" filter and the name of the
     * station field.
     */
    private ArrayList<String> busCurrentFormat = null;
    private String startStationTitle = "", endStationTitle = "", busNum = "";
    /**
     * 0 shows the forward stop order and titles, 1 the reverse.
     */
    private int lineDirection = 0;
    private Handler hdProcess = null;
    private TimerTask task = null;
    private Timer mTimer = null;
    /**
     * Set on the first error toast and never cleared in this class, so each activity instance
     * shows at most one such error message.
     */
    private boolean networkCheckMessage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent system bars are requested only above API 18, where the status-bar tint
        // manager below can draw behind them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window window = getWindow();
            window.setTitleColor(Color.BLUE);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        this.setContentView(R.layout.bus_route_activity);
        try {
            Intent intent = this.getIntent();
            // Each extra is read through toString and parsed, so a missing key or a non-numeric
            // value throws and lands in the catch. finish() there only schedules the close;
            // onCreate keeps running below.
            this.busId = Integer.parseInt(intent.getExtras().get("busId").toString());
            this.busNum = intent.getExtras().get("busNum").toString();
            this.busIdx = Integer.parseInt(intent.getExtras().get("busIdx").toString());
            this.busMapIdx = Integer.parseInt(intent.getExtras().get("busMapIdx").toString());
            this.stationId = Integer.parseInt(intent.getExtras().get("stationId").toString());
        } catch (Exception e) {
            this.setLogState(false);
            this.finish();
        }
        this.pois = this.application.getPois();
        this.poiLocs = this.application.getPoiLocs();
        this.busLines = this.application.getBusLines();
        this.busStations = this.application.getBusStations();
        this.busLSs = this.application.getBusLS();
        // The route is built only when the POI table and locations are loaded; otherwise the
        // activity closes without touching the views.
        if (this.pois == null || this.poiLocs == null) {
            this.setLogState(false);
            this.finish();
        } else {
            this.busRoute = new DataTable();
            this.busRouteAll = new DataTable();
            this.currentBus = new DataTable();
            this.busRouteForward = new DataTable();
            this.busRouteReverse = new DataTable();
            this.busCurrentFormat = this.application.getBusCurrentFormat();
            /* 노선에 연결된 모든 정류장을 확인한다. */
            boolean isReverse = false;
            // Link records for one line sit consecutively from busMapIdx, and the loop stops at
            // the first record of another line. For example, busMapIdx 40 makes the first read
            // cover bytes 320 to 327: nodeId, line index, sequence and type, each a short.
            for (int i = busMapIdx; i < busLSs.length / 8; i++) {
                Log.e("buss", String.valueOf(busLSs.length));
                ByteBuffer bbBusLSs = ByteBuffer.wrap(busLSs, i * 8, 8);
                // order() returns the same buffer, so these reads advance one position through the
                // record in field order.
                short nodeId = bbBusLSs.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short busIdx = bbBusLSs.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short stationSeq = bbBusLSs.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short stationType = bbBusLSs.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (busIdx != this.busIdx) {
                    break;
                }
                // A station record holds the POI id (int), a second id used to index pois (int)
                // and stationNo (short). Only the first 10 of its 20 bytes are read. Rows with
                // stationNo 0 are left out of the direction lists but kept in busRouteAll.
                ByteBuffer bbBusStations = ByteBuffer.wrap(this.busStations, nodeId * 20, 20);
                int poiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                int poiLocId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                short stationNo = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (stationNo == 0) {
                    continue;
                }
                // Row layout is nodeId, stationSeq, stationType, stored as strings.
                DataRow item = new DataRow();
                item.add(String.valueOf(nodeId));
                item.add(String.valueOf(stationSeq));
                item.add(String.valueOf(stationType));
                // The forward add happens before isReverse can flip and the reverse add after, so
                // the end node lands in both lists. For stops A, B, C(end), D, E: forward is A, B,
                // C; reverse is C, D, E; endStationForwardIndex is 2.
                if (!isReverse) {
                    this.busRouteForward.add(item);
                }
                /* 역방향 운행 여부를 판단한다. */
                ByteBuffer bbBusLines = ByteBuffer.wrap(this.busLines, this.busIdx * 24, 24);
                // A line record holds wayId (int), id (short), oper and turn (bytes), five shorts,
                // run and direction (bytes) and interval (short), which is 22 of its 24 bytes. It
                // is reread on every pass with identical results.
                int wayId = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getInt();
                short id = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                byte oper = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
                byte turn = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
                short beginStationTime = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short beginNode = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short endNode = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short beginTime = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short endTime = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                byte run = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
                byte direction = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
                short interval = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                // Only a line with a nonzero direction byte splits at its end node. With direction
                // 0 every stop stays forward and the reverse list stays empty.
                if (direction != 0) {
                    if (nodeId == endNode) {
                        isReverse = true;
                        this.endStationForwardIndex = this.busRouteForward.size() - 1;
                    }
                }
                if (isReverse) {
                    this.busRouteReverse.add(item);
                }
                // Only the first match per direction is kept, as an index into that direction's
                // own list.
                if (!isReverse && this.moveStationForwardIndex < 0) {
                    if (poiId == this.stationId) {
                        this.moveStationForwardIndex = this.busRouteForward.size() - 1;
                    }
                }
                if (isReverse && this.moveStationReverseIndex < 0) {
                    if (poiId == this.stationId) {
                        this.moveStationReverseIndex = this.busRouteReverse.size() - 1;
                    }
                }
            }
            this.busRoute.clear();
            this.busRoute.addAll(this.busRouteForward);
            this.moveStationIndex = this.moveStationForwardIndex;
            // This is -1 for an empty reverse list and 0 for a single row. reverseLine needs a
            // value above 0, meaning at least two reverse rows.
            this.endStationReverseIndex = this.busRouteReverse.size() - 1;
            /* 정방향 시작 정류장 및 종료 정류장을 확인한다. */
            ByteBuffer bbBusLines = ByteBuffer.wrap(this.busLines, this.busIdx * 24, 24);
            int wayId = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getInt();
            short id = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
            byte oper = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
            byte turn = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
            short beginStationTime = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
            short beginNode = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
            short endNode = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
            ByteBuffer bbBusStations = ByteBuffer.wrap(this.busStations, beginNode * 20, 20);
            int poiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int beginPoiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
            bbBusStations = ByteBuffer.wrap(this.busStations, endNode * 20, 20);
            poiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int endPoiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
            // The -1 limit keeps trailing empty fields, so position 1 exists whenever the column
            // contains at least one pipe.
            String[] fields = this.pois.get(beginPoiId).get(1).split("\\|", -1);
            String[] ends = this.pois.get(endPoiId).get(1).split("\\|", -1);
            this.lineDirection = 0;
            this.startStationTitle = fields[1];
            this.endStationTitle = ends[1];
            /* 역방향 종료 정류장을 확인한다. */
            if (this.busRouteReverse.size() > 0) {
                int nodeId = Integer.parseInt(this.busRouteReverse.get(this.busRouteReverse.size() - 1).get(0));
                bbBusStations = ByteBuffer.wrap(this.busStations, nodeId * 20, 20);
                poiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                beginPoiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                fields = this.pois.get(beginPoiId).get(1).split("\\|", -1);
                if (this.busRouteForward.size() > 0) {
                    nodeId = Integer.parseInt(this.busRouteForward.get(0).get(0));
                    bbBusLines = ByteBuffer.wrap(this.busLines, this.busIdx * 24, 24);
                    wayId = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getInt();
                    id = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    oper = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
                    turn = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
                    beginStationTime = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    beginNode = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    endNode = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    short beginTime = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    short endTime = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    byte run = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
                    byte direction = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).get();
                    short interval = bbBusLines.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    if (direction == 0 || nodeId != endNode) {
                        bbBusStations = ByteBuffer.wrap(this.busStations, nodeId * 20, 20);
                        poiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                        beginPoiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                        if (this.moveStationReverseIndex < 0) {
                            if (poiId == this.stationId) {
                                this.moveStationReverseIndex = this.busRouteReverse.size() - 1;
                            }
                        }
                        ends = this.pois.get(beginPoiId).get(1).split("\\|", -1);
                        // The forward origin is appended to close the reverse trip only when its
                        // name differs from the current last reverse stop. Names are compared
                        // rather than ids, so same-named stops are not repeated.
                        if (!fields[1].equals(ends[1])) {
                            this.busRouteReverse.add(this.busRouteForward.get(0));
                        }
                    }
                }
            }
            /* 전체 정류장을 조회한다. */
            DataTable scrollStationNos = new DataTable();
            // This second pass keeps every node of the line, with its stationNo, including the
            // ones skipped above. getLastStationId relies on that full sequence.
            for (int i = this.busMapIdx; i < busLSs.length / 8; i++) {
                ByteBuffer bbBusLSs = ByteBuffer.wrap(busLSs, i * 8, 8);
                short nodeId = bbBusLSs.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short busIdx = bbBusLSs.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (busIdx != this.busIdx) {
                    break;
                }
                bbBusStations = ByteBuffer.wrap(this.busStations, nodeId * 20, 20);
                poiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                int poiLocId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                short stationNo = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getShort();
                DataRow item = new DataRow();
                item.add(String.valueOf(nodeId));
                item.add(String.valueOf(stationNo));
                scrollStationNos.add(item);
            }
            this.busRouteAll.clear();
            this.busRouteAll.addAll(scrollStationNos);
            /* 해당 화면 UI 초기화 */
            this.tvTitle = (TextView)this.findViewById(R.id.tvTitle);
            this.tvTitle.setText(this.busNum);
            this.tvStartTitle = (TextView)this.findViewById(R.id.tvStartTitle);
            this.tvEndTitle = (TextView)this.findViewById(R.id.tvEndTitle);
            // lineDirection was just set to 0, so the forward titles are shown first; reverseLine
            // repeats this choice after each flip.
            if (this.lineDirection == 0) {
                this.tvStartTitle.setText(this.startStationTitle);
                this.tvEndTitle.setText(this.endStationTitle);
            } else {
                this.tvStartTitle.setText(this.endStationTitle);
                this.tvEndTitle.setText(this.startStationTitle);
            }
            // Tapping either terminal title or llReverse flips the direction the same way.
            this.tvStartTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reverseLine();
                }
            });
            this.tvEndTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reverseLine();
                }
            });
            this.lvBusRoute = (ListView)this.findViewById(R.id.lvBusRoute);
            this.busRouteAdapter = new BusRouteAdapter(this, this.busIdx);
            this.lvBusRoute.setAdapter(busRouteAdapter);
            this.lvBusRoute.requestLayout();
            // Puts the selected stop about two rows below the top. Index 7 selects row 5; indexes
            // 0 to 2 select row 0.
            if (this.moveStationIndex >= 0) {
                int listIndex = 0;
                if (this.moveStationIndex > 2) {
                    listIndex = this.moveStationIndex - 2;
                }
                this.lvBusRoute.setSelection(listIndex);
            }
            this.llCancel = (LinearLayout)this.findViewById(R.id.llCancel);
            this.llCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setLogState(false);
                    finish();

                    application.removeBusPopupActivityClassStack();
                }
            });
            this.llReverse = (LinearLayout)this.findViewById(R.id.llReverse);
            this.llReverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reverseLine();
                }
            });
            // Created on the UI thread with no Looper argument, so timer ticks from the Timer
            // thread are handed to this thread before any request starts or a toast is shown.
            this.hdProcess = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    loadCurrentBusFromWeb();
                }
            };

            /* 선택한 정류장으로 스크롤한다. */
            lvBusRoute.post(new Runnable() {
                @Override
                public void run() {
                    lvBusRoute.smoothScrollToPosition(moveStationIndex+1);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.application.setBusRouteActivity(this);
        this.application.setBusPopupActivityStack(this);
        // A cancelled Timer cannot be scheduled again, so each resume builds a fresh task and
        // timer. The first tick fires immediately, then one every 30000 ms.
        this.task = new TimerTask() {
            @Override
            public void run() {
                hdProcess.sendEmptyMessage(0);
            }
        };
        /* 30초 간격으로 버스의 이동 정보를 갱신한다. */
        this.mTimer = new Timer();
        this.mTimer.schedule(task, 0, 30000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mTimer != null) {
            // Stops polling while the screen is hidden; onResume starts it again.
            this.mTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity reference held by the application so it is not used after
        // destruction.
        this.application.setBusRouteActivity(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.setLogState(false);
    }

    /**
     * Returns the live table, not a copy, so reverseLine's clear and refill show up in any holder
     * of this reference.
     */
    public DataTable getBusRoute() {
        return this.busRoute;
    }

    public DataTable getCurrentBus() {
        return this.currentBus;
    }

    /**
     * 정류장 정보를 보여주는 화면으로 전환한다.
     * @param stationNo
     */
    public void viewStation(int stationNo, int index) {
        // The action is logged with column 0 of the pois row at index. The station screen receives
        // stationNo as a string, and the application records it as the latest station.
        this.application.action("721", this.pois.get(index).get(0), true);
        this.setLogState(false);
        Intent intent = new Intent(this, BusStationActivity.class);
        intent.putExtra("stationId", String.valueOf(stationNo));
        this.application.setLatestStationId(stationNo);
        startActivity(intent);
    }

    /**
     * 노선 방향을 전환한다.
     */
    private void reverseLine() {
        // The action is logged with the direction before the flip, as "busId,direction".
        this.application.action("760", Integer.toString(this.busId) + "," + this.lineDirection, true);
        // Flipping swaps the shown rows, the scroll target and the title order together, so the
        // three stay consistent. When the reverse list has fewer than two rows, only the toast
        // appears.
        if (this.endStationReverseIndex > 0) {
            if (this.lineDirection == 0) {
                this.lineDirection = 1;
                this.busRoute.clear();
                this.busRoute.addAll(this.busRouteReverse);
                this.moveStationIndex = this.moveStationReverseIndex;
            } else {
                this.lineDirection = 0;
                this.busRoute.clear();
                this.busRoute.addAll(this.busRouteForward);
                this.moveStationIndex = this.moveStationForwardIndex;
            }
            if (this.lineDirection == 0) {
                this.tvStartTitle.setText(this.startStationTitle);
                this.tvEndTitle.setText(this.endStationTitle);
            } else {
                this.tvStartTitle.setText(this.endStationTitle);
                this.tvEndTitle.setText(this.startStationTitle);
            }
            // Asks the adapter to reload from getBusRoute and getCurrentBus after the swap.
            this.busRouteAdapter.getData();
        } else {
            this.toast(R.string.m0169);
        }
    }

    /**
     * 백그라운드 쓰레드를 생성한다.
     * @param param
     * @param handler
     */
    private void callAsync(WebServiceParam param, Handler handler) {
        // A fresh service object and worker thread are used for each request. The thread reports
        // back through handler with what set to 1 for success or 2 for failure.
        WebService webService = new WebService();
        WebServiceThreadXml thread = new WebServiceThreadXml();
        thread.create(webService, param, handler);
    }

    /**
     * 실시간 버스의 위치 정보를 동기화한다.
     */
    private void loadCurrentBusFromWeb() {
        /** 네트워크에 접속이 되었는지 체크 */
        if (Utils.getNetworkStatus(this) == 0) {
            // A network status of 0 skips this tick after the toast; the timer tries again 30 s
            // later.
            this.toast(R.string.m0085);
            return;
        }
        /** 콜백 함수 지정 */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLoadCurrentBusFromWeb(msg);
            }
        };
        /** 파라미터 설정 */
        WebServiceParam param = new WebServiceParam();
        // The line's busId is passed as the route id.
        param.setUrl("http://ws.bus.go.kr/api/rest/buspos/getBusPosByRtid?serviceKey=YOUR_SERVICE_KEY&busRouteId=" + this.busId);
        /** 백그라운드 쓰레드 생성 */
        callAsync(param, handler);
    }

    /**
     * 실시간 버스의 위치 정보를 동기화한 결과를 처리한다.
     * @param msg
     */
    private void onLoadCurrentBusFromWeb(Message msg) {
        // Any other msg.what value is ignored.
        final int WEB_RESPONSE_SUCCESS	= 1;		// 성공
        final int WEB_RESPONSE_FAIL		= 2;		// 실패

        switch(msg.what) {
            case WEB_RESPONSE_SUCCESS:
                // A null obj becomes the text "null", which yields no lastStnId element and so
                // leads to the fallback below.
                String xml = String.valueOf(msg.obj);

                DataTable items = new DataTable();
                if (xml != null && xml.length() > 0) {
                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(xml));
                        boolean isOk = false;
                        int event = parser.getEventType();
                        // A lastStnId start tag raises isOk, and the next TEXT event is read as
                        // that bus's station id and mapped through getLastStationId. An empty
                        // mapping result is still stored as a row.
                        while (event != XmlPullParser.END_DOCUMENT) {
                            switch(event) {
                                case XmlPullParser.START_DOCUMENT:
                                    break;
                                case XmlPullParser.END_DOCUMENT:
                                    break;
                                case XmlPullParser.START_TAG:
                                    String tag = parser.getName();
                                    if (tag.equals("lastStnId")) {
                                        isOk = true;
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    if (isOk) {
                                        isOk = false;
                                        String lastStationId = this.getLastStationId(parser.getText());
                                        DataRow item = new DataRow();
                                        item.add(lastStationId);
                                        items.add(item);
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    break;
                            }
                            event = parser.next();
                        }
                        // No buses found, a parse error or a non-numeric id thrown by
                        // getLastStationId all switch to the second source instead of clearing
                        // currentBus.
                        if (items.size() == 0) {
                            this.loadBusCurrentFromWeb();
                        } else {
                            this.currentBus.clear();
                            this.currentBus.addAll(items);
                            this.busRouteAdapter.getData();
                        }
                    } catch (Exception e) {
                        this.loadBusCurrentFromWeb();
                    }
                } else {
                    this.loadBusCurrentFromWeb();
                }
                break;

            case WEB_RESPONSE_FAIL:
                this.loadBusCurrentFromWeb();
                break;
        }
    }

    /**
     * 실시간 버스위치를 조회한다.
     */
    private void loadBusCurrentFromWeb() {
        // With a missing or wrongly sized format list nothing is requested, and currentBus keeps
        // its previous rows.
        if (this.busCurrentFormat != null) {
            if (this.busCurrentFormat.size() == 6) {
                /** 콜백 함수 지정 */
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        onLoadBusCurrentFromWeb(msg);
                    }
                };
                /** 파라미터 설정 */
                WebServiceParam param = new WebServiceParam();
                // Every "%ld" in the template is replaced by busId; "id=%ld" with busId 1234
                // becomes "id=1234".
                param.setUrl(this.busCurrentFormat.get(0).replace("%ld", String.valueOf(this.busId)));
                /** 백그라운드 쓰레드 생성 */
                this.callAsync(param, handler);
            }
        }
    }

    /**
     * 실시간 버스 위치 정보를 조회한 내용을 처리한다.
     * @param msg
     */
    private void onLoadBusCurrentFromWeb(Message msg) {
        final int WEB_RESPONSE_SUCCESS	= 1;		// 성공
        final int WEB_RESPONSE_FAIL		= 2;		// 실패

        switch(msg.what) {
            case WEB_RESPONSE_SUCCESS:
                String json = String.valueOf(msg.obj);
                DataTable processedData = new DataTable();
                if (json != null && json.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(json.trim());
                        String[] headerCodes = this.busCurrentFormat.get(1).split("\\|", -1);
                        // The header path is split on pipes and resolved by Utils to one value,
                        // which is then matched against the two result codes.
                        String headerValue = Utils.getJsonResultString(jsonObject, headerCodes, 0, headerCodes.length);
                        String[] resultCodes = this.busCurrentFormat.get(2).split("\\|", -1);
                        // Code 1 shows its toast once and returns early, leaving currentBus
                        // untouched. Code 0 is the success path, and any other value is treated as
                        // an error.
                        if (resultCodes[1].equals(headerValue)) {
                            if (!this.networkCheckMessage) {
                                this.networkCheckMessage = true;
                                this.toast(R.string.m0110);
                            }
                            return;
                        } else if (resultCodes[0].equals(headerValue)) {
                            String[] fields = this.busCurrentFormat.get(3).split("\\|", -1);
                            // Each object in the array at the configured path is kept only when
                            // its filter field equals the filter value. Its station field, named
                            // by entry 5, is then mapped through getLastStationId.
                            JSONArray jsonObjects = Utils.getJsonResultArray(jsonObject, fields, 0, fields.length);
                            for (int i = 0; i < jsonObjects.length(); i++) {
                                String[] fieldCodes = this.busCurrentFormat.get(4).split("\\|", -1);
                                if (jsonObjects.getJSONObject(i).getString(fieldCodes[0]).equals(fieldCodes[1])) {
                                    String lastStationId = this.getLastStationId(jsonObjects.getJSONObject(i).getString(this.busCurrentFormat.get(5)));
                                    DataRow item = new DataRow();
                                    item.add(lastStationId);
                                    processedData.add(item);
                                }
                            }
                        } else {
                            if (!this.networkCheckMessage) {
                                this.networkCheckMessage = true;
                                this.toast(R.string.m0133);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        if (!this.networkCheckMessage) {
                            this.networkCheckMessage = true;
                            this.toast(R.string.m0133);
                        }
                    }
                } else {
                    if (!this.networkCheckMessage) {
                        this.networkCheckMessage = true;
                        this.toast(R.string.m0133);
                    }
                }
                // Reached after success, an exception or an empty body. In the last two cases the
                // old positions are replaced by partial or no rows.
                this.currentBus.clear();
                this.currentBus.addAll(processedData);
                this.busRouteAdapter.getData();
                break;
            case WEB_RESPONSE_FAIL:
                // On a transport failure only a toast is shown, and the previous positions stay
                // displayed.
                if (!this.networkCheckMessage) {
                    this.networkCheckMessage = true;
                    this.toast(R.string.m0085);
                }
                break;
        }
    }

    /**
     * 마지막 정류소를 확인한다.
     * @param stationId
     */
    private String getLastStationId(String stationId) {
        // Returns the given id when its first matching row in busRouteAll has a nonzero stationNo.
        // Otherwise it returns the POI id of the nearest earlier row that has one. For rows
        // A(stop), B(0), C(0) with a bus reported at C, it returns A's id. The result is "" when
        // no row matches or no earlier stop exists. A non-numeric stationId throws to the caller.
        String lastStationId = "";
        int stationIndex = -1;
        for (int i = 0; i < this.busRouteAll.size(); i++) {
            int nodeId = Integer.parseInt(this.busRouteAll.get(i).get(0));
            int isExist = Integer.parseInt(this.busRouteAll.get(i).get(1));
            ByteBuffer bbBusStations = ByteBuffer.wrap(this.busStations, nodeId * 20, 20);
            int poiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Compared with the first int of the station record, the same field the selected
            // stationId is matched against.
            if (poiId == Integer.parseInt(stationId)) {
                if (isExist != 0) {
                    return stationId;
                }
                stationIndex = i;
                break;
            }
        }
        /* 정차하지 않는 정류장이면 이전에 정차하는 정류장을 찾는다. */
        if (stationIndex > 0) {
            for (int i = stationIndex - 1; i >= 0; i--) {
                int nodeId = Integer.parseInt(this.busRouteAll.get(i).get(0));
                int isExist = Integer.parseInt(this.busRouteAll.get(i).get(1));
                ByteBuffer bbBusStations = ByteBuffer.wrap(this.busStations, nodeId * 20, 20);
                int poiId = bbBusStations.order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (isExist != 0) {
                    lastStationId = String.valueOf(poiId);
                    break;
                }
            }
        }
        return lastStationId;
    }

    public void toast(String message) {
        // The application-wide flag drops any message shown while another toast is still up.
        // toastEnd clears the flag 3500 ms later, roughly the length of a long toast.
        if (!this.application.getIsToasting()) {
            this.application.setIsToasting(true);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastEnd();
                }
            }, 3500L);
        }
    }

    @Override
    public void toastEnd() {
        // Ends the application-wide toast lock so the next message can be shown.
        this.application.setIsToasting(false);
    }

    public int getMoveStationIndex() {
        // The row the list scrolls to when the screen opens; it changes with reverseLine.
        return moveStationIndex;
    }

    public int getStationId() {
        return stationId;
    }
}
