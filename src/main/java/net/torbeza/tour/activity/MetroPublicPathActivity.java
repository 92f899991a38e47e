/*
 * Turns a metro route held by the application into list rows and a title giving the station count
 * and travel time. onCreate reads the point table, point locations, the packed vertex bytes and
 * the line table from the application and closes the page when points or locations are missing.
 * Each route vertex index selects a 4-byte record in the vertex bytes: a little-endian short point
 * id, an exit byte and a line byte. The vertices are walked from the last element to the first, so
 * element size-1 is the starting station. Blank rows mark two consecutive vertices at one station
 * and are left out of the station count; getRoute exposes the rows and the adapter is built with
 * this activity.
 */
package net.torbeza.tour.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MetroPublicPathAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.utility.VertexQueue;

/**
 * 大眾運輸路線顯示
 */
public class MetroPublicPathActivity extends BaseActivity {
    private TextView tvTitle = null; // 標題
    private LinearLayout llCancel = null; // 取消鍵

    private TextView tvDuration = null; // 行駛時間

    private MetroPublicPathAdapter metroPublicPathAdapter = null;
    private ListView lvMetroPublicPath = null;

    private DataTable pois = null;
    private byte[] poiLocs = null;
    /**
     * Packed 4 bytes per vertex, read by vertex index times 4.
     */
    private byte[] metroVertexes = null;
    private DataTable metroLines = null;
    /**
     * Route vertices stored in reverse travel order; element 0 is the last station.
     */
    private VertexQueue result = null;
    private DataTable route = null;

    private Resources res = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        res = Utils.getCurrentLocaleResources(this);

		/*SystemBarTintManager 背景設定*/
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window window = this.getWindow();
            window.setTitleColor(Color.BLUE);
            window.setFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            window.setFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        setContentView(R.layout.metro_public_path_activity);

        pois = application.getPois();
        poiLocs = application.getPoiLocs();
        metroVertexes = application.getMetroVertex();
        metroLines = application.getMetroLines();

        if (pois == null || poiLocs == null) {
            // 無法取得主要資料,關閉程式
            setLogState(false);
            finish();
            return;
        }

        result = application.getMetroResult();
        // Filled in onCreate with four text columns per row: full title, station name, and fields
        // 1 and 2 of the line's row in metroLines.
        route = new DataTable();

        tvTitle = (TextView)findViewById( R.id.tvTitle );

        /** 取消按鍵 */
        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLogState(false);
                finish();
            }
        });

        // Only element 0's distance is ever added, so the minutes shown come from that single
        // vertex.
        int duration = 0; // 行駛時間 (分)
        int sameStations = 0; // 須計算相同站點

        if (result != null) {
            for (int i = result.size() - 1; i >= 0; i--) {
                int vertexIndex = result.get(i).getIndex();

                // wrap sets the position to the offset, so the reads below start at the record;
                // for vertex 3 they read bytes 12 to 15.
                ByteBuffer buffer = ByteBuffer.wrap(metroVertexes, vertexIndex * 4, 4);

                // 站點ID
                short poiId = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                // 出口編號
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                // 路線編號
                byte lineId = buffer.order(ByteOrder.LITTLE_ENDIAN).get();

                // 站名
                String title = Utils.fullTitle(pois.get(poiId).get(1));

                // The -1 limit keeps trailing empty parts. When the user language is not "1" and
                // there are at least five parts, part 3 is used, or part 4 if part 3 is empty;
                // otherwise the name stays empty.
                String[] temp = pois.get( poiId ).get( 1 ).split( "\\|", -1 );
                String stationName = "";
                if( ! application.getUserLang().equals( "1" ) && temp.length > 4 ) {
                    if( temp[ 3 ].length() > 0 ) {
                        stationName = temp[ 3 ];
                    }
                    else {
                        if( temp[ 4 ].length() > 0 ) {
                            stationName = temp[ 4 ];
                        }
                    }
                }

                // All three branches add the same four columns; they differ only in that the last
                // station also adds to the duration.
                if (i == result.size() - 1) {
                    // 第一站
                    DataRow _row = new DataRow();
                    _row.add( title );
                    _row.add( stationName ); // 站內文字描述
                    _row.add( String.valueOf( metroLines.get( lineId ).get( 1 ) ) );
                    _row.add( String.valueOf( metroLines.get( lineId ).get( 2 ) ) );

                    route.add( _row );
                }
                else if (i == 0) {
                    // 最後一站
                    duration += result.get(i).getDistance();

                    DataRow _row = new DataRow();
                    _row.add( title );
                    _row.add( stationName ); // 站內文字描述
                    _row.add(String.valueOf(metroLines.get(lineId).get(1)));
                    _row.add(String.valueOf(metroLines.get(lineId).get(2)));

                    route.add(_row);
                }
                else {
                    // 中間站點
                    DataRow _row = new DataRow();
                    _row.add( title );
                    _row.add( stationName ); // 站內文字描述
                    _row.add(String.valueOf(metroLines.get(lineId).get(1)));
                    _row.add(String.valueOf(metroLines.get(lineId).get(2)));

                    route.add(_row);
                }

                // Element i-1 is the next stop in travel order; when it has the same point id, the
                // pair is one station with two vertices, so a blank row is added and counted.
                if (i > 0) {
                    // 計算相同的站點
                    int _vertexIndex = result.get(i-1).getIndex();

					ByteBuffer _buffer = ByteBuffer.wrap(metroVertexes, _vertexIndex*4, 4);

					// 站點ID
                    short _poiId = _buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    // 出口編號
                    _buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                    // 路線編號
                    _buffer.order(ByteOrder.LITTLE_ENDIAN).get();

                    if (poiId == _poiId) {
                        sameStations++;

                        DataRow _row = new DataRow();
                        _row.add( "" );
                        _row.add( "" );
                        _row.add( "" );
                        _row.add( "" );

                        route.add( _row );
                    }
                }
            }
        }

        // 取得行駛時間
        int hour = duration / 60;
        int min = duration % 60;
        String hr = "0";
        String mi = "0";
        String str = "";
        hr = String.valueOf( hour );
        mi = String.valueOf( min );

        // Blank rows are subtracted: 6 rows including 1 blank row shows 5 stations.
        int path = (route.size() - sameStations);
        String pathStr = String.valueOf(path);

        if( hour > 0 ) {
            str = String.format( res.getString( R.string.m0116 ), pathStr, hr, mi );
        }
        else {
            str = String.format( res.getString( R.string.m0024 ), pathStr, mi );
        }

        tvTitle.setText( str );

        lvMetroPublicPath = (ListView)findViewById(R.id.lvMetroPublicPath);

        // The adapter is created only after route is complete.
        metroPublicPathAdapter = new MetroPublicPathAdapter(this);
        lvMetroPublicPath.setAdapter(metroPublicPathAdapter);
        lvMetroPublicPath.requestLayout();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setLogState(false);
    }

    /**
     * Returns the rows built in onCreate; it holds an empty table when the route result was null.
     */
    public DataTable getRoute() {
        return route;
    }
}
