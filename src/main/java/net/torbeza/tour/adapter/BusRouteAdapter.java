/*
 * Shows the stops of one bus line as a vertical route, one row per entry in the activity's route
 * table. Each row reads its stop record from the binary stop table to get the stop ID and POI
 * index, then takes its display text from the POI table. The row also marks the first and last
 * stops, highlights the station chosen through getMoveStationIndex, and flags stops whose ID
 * appears in the current-bus table. The POI, line and stop tables are read from the application
 * once at construction, while getData fetches the route and current-bus tables again before
 * redrawing.
 */
package net.torbeza.tour.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusRouteActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.DrawPoint;

public class BusRouteAdapter extends BaseAdapter{
    /**
     * Passed to DrawPoint.setType for both small dots of every row.
     */
    private static final int TYPE_ROUTE_PLAIN = 1000;
    /**
     * Selects which 24-byte record in busLines is read for this route.
     */
    private int busIdx;  //選択したバス路線のインデックス
    private DataTable pois;
    private byte[] busLines;  //バス路線
    private byte[] busStations;  //バス停
    /**
     * Column 0 is an index into the 20-byte stop records and column 1 is a second numeric value.
     */
    private DataTable busRoute;  //選択したバス路線のバス停
    /**
     * Column 0 of each row holds a stop ID as text, which is compared with the ID read from the
     * stop record.
     */
    private DataTable currentBus;
    private int currentStationId;
    private Resources res;
    private BusRouteActivity activity;


    public BusRouteAdapter(BusRouteActivity activity,int busIdx){
        this.activity = activity ;
        pois = this.activity.application.getPois();
        busLines = this.activity.application.getBusLines();
        busStations = this.activity.application.getBusStations();
        busRoute = this.activity.getBusRoute();
        currentBus = this.activity.getCurrentBus();
        this.busIdx = busIdx;
        this.currentStationId = activity.getStationId();
        res = Utils.getCurrentLocaleResources(activity);
    }

    @Override
    public int getCount() {
        // A null or empty route gives zero rows, so getView is never called with a missing table.
        if(busRoute != null && busRoute.size()>0)
            return busRoute.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return busRoute.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The index is ignored; the list only redraws with the tables it already holds.
     */
    public void Remove(int index){
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LinearLayout inflate;
        if (convertView != null) {
            inflate = (LinearLayout) convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            inflate = (LinearLayout) inflater.inflate(R.layout.bus_route_adapter, parent, false);
        }

        TextView tvStation = (TextView) inflate.findViewById(R.id.tvStation);
        TextView tvDirection = (TextView) inflate.findViewById(R.id.tvDirection);
        TextView tvCircle = (TextView) inflate.findViewById(R.id.tvCircleStartEnd);

        DrawPoint llCircleSmallTop = (DrawPoint)inflate.findViewById(R.id.llCircleSmallTop);
        DrawPoint llCircleSmallBottom = (DrawPoint)inflate.findViewById(R.id.llCircleSmallBottom);
        llCircleSmallTop.setColor(res.getColor(R.color.BusRouteDotColor));
        llCircleSmallTop.setType(TYPE_ROUTE_PLAIN);
        llCircleSmallBottom.setColor(res.getColor(R.color.BusRouteDotColor));
        llCircleSmallBottom.setType(TYPE_ROUTE_PLAIN);

        LinearLayout llBusCurrent = (LinearLayout)inflate.findViewById(R.id.llBusCurrent);
        LinearLayout llBusDirection = (LinearLayout)inflate.findViewById(R.id.llBusDirection);
        LinearLayout llCircleStartEnd = (LinearLayout)inflate.findViewById(R.id.llCircleStartEnd);
        LinearLayout llCircle = (LinearLayout)inflate.findViewById(R.id.llCircle);



        // Colors and the circle drawable are set on every branch because recycled rows keep
        // whatever the last row set. A negative index means no station is highlighted.
        if(activity.getMoveStationIndex() >= 0){
            if(activity.getMoveStationIndex() == position){
                inflate.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
                tvStation.setTextColor(res.getColor(R.color.DetailLineTextColor));
                llCircle.setBackground(res.getDrawable(R.drawable.bus_select));
            }else{
                tvStation.setTextColor(res.getColor(R.color.SearchTextColor));
                llCircle.setBackground(res.getDrawable(R.drawable.bus_stop));
                inflate.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }else{
            tvStation.setTextColor(res.getColor(R.color.SearchTextColor));
            llCircle.setBackground(res.getDrawable(R.drawable.bus_stop));
            inflate.setBackgroundColor(Color.parseColor("#ffffff"));
        }


        // For a one-stop route, position 0 is also the last position, and the start branch wins.
        if(position == 0){  //始点と終点は専用の表示に切り替える
            llCircleSmallTop.setVisibility(View.INVISIBLE);
            llCircleSmallBottom.setVisibility(View.VISIBLE);
            llCircleStartEnd.setVisibility(View.VISIBLE);
            llCircle.setVisibility(View.GONE);
            tvCircle.setVisibility(View.VISIBLE);
            tvCircle.setText(activity.getString(R.string.m0151));
        }else if(position == busRoute.size()-1){
            llCircleSmallTop.setVisibility(View.VISIBLE);
            llCircleSmallBottom.setVisibility(View.INVISIBLE);
            llCircle.setVisibility(View.GONE);
            llCircleStartEnd.setVisibility(View.VISIBLE);
            tvCircle.setVisibility(View.VISIBLE);
            tvCircle.setText(activity.getString(R.string.m0152));
        }else{
            llCircleSmallTop.setVisibility(View.VISIBLE);
            llCircleSmallBottom.setVisibility(View.VISIBLE);
            llCircle.setVisibility(View.VISIBLE);
            llCircleStartEnd.setVisibility(View.GONE);
            tvCircle.setVisibility(View.GONE);
        }

        // Both columns must parse as integers, or building the row throws NumberFormatException.
        final int stationIdx = Integer.parseInt(busRoute.get(position).get(0));
        int circle = Integer.parseInt(busRoute.get(position).get(1));

        // バス路線レコード(24Byte)：各フィールドを読み進めるが値は使わない
        ByteBuffer bb = ByteBuffer.wrap(busLines, busIdx*24, 24);
        // Record busIdx starts at byte busIdx*24, so index 3 starts at byte 72. The reads below
        // consume 20 of its 24 bytes, in the order 4+2+1+1+2+2+2+2+2+1+1. Each read sets
        // little-endian order on the same buffer again.
        @SuppressWarnings("unused")
        int hLineName = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
        @SuppressWarnings("unused")
        int hDataType = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        @SuppressWarnings("unused")
        int busLength = bb.order(ByteOrder.LITTLE_ENDIAN).get();
        @SuppressWarnings("unused")
        int rest = bb.order(ByteOrder.LITTLE_ENDIAN).get();
        @SuppressWarnings("unused")
        int wt = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        @SuppressWarnings("unused")
        int et = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        @SuppressWarnings("unused")
        int wo = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        @SuppressWarnings("unused")
        int eo = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        @SuppressWarnings("unused")
        int hot = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        @SuppressWarnings("unused")
        int busType = bb.order(ByteOrder.LITTLE_ENDIAN).get();
        @SuppressWarnings("unused")
        int officeBusType = bb.order(ByteOrder.LITTLE_ENDIAN).get();

        // バス停レコード(20Byte)：バス停ID、POIインデックスの順
        ByteBuffer bbStation = ByteBuffer.wrap(busStations, stationIdx*20, 20);
        // Stop record n begins at byte n*20, so stationIdx 5 starts at byte 100. Only the first 8
        // bytes are read: the stop ID, then the POI index, both little-endian.
        final int busStationId = bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();
        int poiIdx = bbStation.order(ByteOrder.LITTLE_ENDIAN).getInt();

        // The limit -1 keeps trailing empty fields. Field 1 is the station name and must exist,
        // while field 3 is shown only when present and cleared otherwise.
        String[] items = pois.get(poiIdx).get(1).split("\\|",-1);
        // Field 1 is shown as the station name; a POI entry with fewer than two fields throws
        // ArrayIndexOutOfBoundsException.
        tvStation.setText(items[1]);
        if(items.length > 3)
            tvDirection.setText(items[3]);
        else
            tvDirection.setText("");

        // Hidden first so that a recycled row does not keep the bus marker of the row it showed
        // before.
        llBusCurrent.setVisibility(View.GONE);
        llBusDirection.setVisibility(View.GONE);

        for(int j=0;j<currentBus.size();j++){
            // Empty IDs are skipped because Integer.parseInt("") would throw. The loop stops at
            // the first match, since one match is enough to show the marker.
            if(currentBus.get(j).get(0).length()>0) {
                if (busStationId == Integer.parseInt(String.valueOf(currentBus.get(j).get(0)))) {
                    llBusCurrent.setVisibility(View.VISIBLE);
                    llBusDirection.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler uses the stop ID and POI index decoded for this row, not the
                // list position.
                activity.viewStation(busStationId,poiIdx);
            }
        });


        return inflate;
    }
    /**
     * Unlike the constructor, this reads both tables from the activity again, so replaced tables
     * are picked up before the list redraws.
     */
    public void getData(){
        this.busRoute = this.activity.getBusRoute();
        this.currentBus = this.activity.getCurrentBus();
        notifyDataSetChanged();
    }
}
