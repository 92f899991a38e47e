/*
 * Builds the result rows of the path search screen from the activity's search table, where column
 * 2 decides how column 0 is read. Type 0 treats column 0 as a record number in the packed poiLocs
 * byte array, which gives latitude, longitude and a row of the POI table. Type 3 treats it as a
 * row of the address search table. Any other type treats it as a POI table row directly and shows
 * a category icon. Each branch ends with a title, coordinates and a POI id string, which a tap
 * passes to the path screen through selectList before the search screen finishes.
 */
package net.torbeza.tour.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MapPathSearchActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;

@SuppressWarnings({"unused", "TryWithIdenticalCatches"})
public class MapPathSearchAdapter extends BaseAdapter {

    private MapPathSearchActivity activity;
    private DataTable search;
    private DataTable addressPois;
    private DataTable pois;
    private byte[] poiLocs;

    public MapPathSearchAdapter(MapPathSearchActivity activity) {
        this.activity = activity;

        this.search = this.activity.getSearch();
        this.addressPois = this.activity.getAddressSearch();
        this.pois = this.activity.application.getPois();
        this.poiLocs = this.activity.application.getPoiLocs();
    }

    // A null search table gives an empty list.
    public int getCount() {
        if (this.search != null) {
            return this.search.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return this.search.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void Remove(int position) {
        notifyDataSetChanged();
    }

    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout llView;

        if (view != null) {
            llView = (LinearLayout) view;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            llView = (LinearLayout) inflater.inflate(R.layout.map_path_adapter, parent, false);
        }

        TextView tvTitle;
        ImageView ivPoiCircle;

        tvTitle = llView.findViewById(R.id.tvTitle);
        ivPoiCircle = llView.findViewById(R.id.ivPoiCircle);

        // The tag keeps the layout's original text size in pixels from the first bind. It is
        // restored on every bind because type 3 rows switch to 13dip, and a recycled view would
        // otherwise keep that size.
        if (tvTitle.getTag() == null) {
            tvTitle.setTag(tvTitle.getTextSize());
        }
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) tvTitle.getTag());
        // Only the category branch sets an icon, so any icon left from a recycled row is cleared
        // first.
        ivPoiCircle.setImageDrawable(null);

        final int index;
        String title;
        final float lat;
        final float lon;
        final int poiIndex;
        final String pathPoiId;

        if (Integer.parseInt(this.search.get(position).get(2)) == 0) {
            index = Integer.parseInt(this.search.get(position).get(0));
            // Each poiLocs record spans 16 bytes, and the first 12 are read: a float latitude, a
            // float longitude and an int POI table row, all little-endian. For record 3 the window
            // runs from byte 48 to byte 60.
            ByteBuffer bbPoiLocs = ByteBuffer.wrap(this.poiLocs, index * 16, 12);
            // order() returns the same buffer, so calling it before each read changes nothing, and
            // the reads move through the window in order.
            lat = bbPoiLocs.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            lon = bbPoiLocs.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            poiIndex = bbPoiLocs.order(ByteOrder.LITTLE_ENDIAN).getInt();
            title = Utils.fullTitle(this.pois.get(poiIndex).get(1));

            // Category 9 always gets the station suffix; category 10 gets it only when the user
            // language code is 2.
            if (this.pois.get(poiIndex).get(3).equals("9")) {
                tvTitle.setText(title + activity.getStation());
            } else if (this.activity.application.getUserLang().equals("2") && this.pois.get(poiIndex).get(3).equals("10")) {
                tvTitle.setText(title + activity.getStation());
            } else {
                tvTitle.setText(title);
            }

            pathPoiId = this.pois.get(poiIndex).get(0);
        } else if (Integer.parseInt(this.search.get(position).get(2)) == 3) {
            index = Integer.parseInt(this.search.get(position).get(0));
            lon = Float.parseFloat(this.addressPois.get(index).get(1));
            lat = Float.parseFloat(this.addressPois.get(index).get(2));
            title = this.addressPois.get(index).get(17);

            tvTitle.setText(title);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

            // -1 stands for an address result that has no POI id.
            pathPoiId = "-1";
        } else {
            final int index2 = Integer.parseInt(this.search.get(position).get(0));
            float lat2 = 0;
            float lon2 = 0;

            // Stays -1 if column 5 is missing or is not a number; any value of 0 or less leaves
            // both coordinates at 0.
            int poiLoc = -1;
            try {
                poiLoc = Integer.parseInt(this.pois.get(index2).get(5));
            } catch (Exception ignored) {
            }

            if (poiLoc > 0) {
                // Same 16-byte record layout, but only the two floats are read, so an 8-byte
                // window is enough; record 5 starts at byte 80.
                ByteBuffer buffer = ByteBuffer.wrap(this.poiLocs, poiLoc * 16, 8);
                lat2 = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                lon2 = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            }

            lat = lat2;
            lon = lon2;

            title = Utils.fullTitle(this.pois.get(index2).get(1));

            // Categories "0" to "8" each get their own icon. Any other value gets the last icon,
            // and all but "10" also get the station suffix here.
            if (this.pois.get(index2).get(3).equals("0")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on0));
            } else if (this.pois.get(index2).get(3).equals("1")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on1));
            } else if (this.pois.get(index2).get(3).equals("2")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on2));
            } else if (this.pois.get(index2).get(3).equals("3")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on3));
            } else if (this.pois.get(index2).get(3).equals("4")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on4));
            } else if (this.pois.get(index2).get(3).equals("5")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on5));
            } else if (this.pois.get(index2).get(3).equals("6")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on6));
            } else if (this.pois.get(index2).get(3).equals("7")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on7));
            } else if (this.pois.get(index2).get(3).equals("8")) {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on8));
            } else {
                ivPoiCircle.setImageDrawable(ivPoiCircle.getResources().getDrawable(R.drawable.search_category_on9));
                if (!this.pois.get(index2).get(3).equals("10")) {
                    title += activity.getStation();
                }
            }

            // Category 10 gets no suffix in the icon branch above and gets it here only for
            // language 2, so a title gains the suffix at most once.
            if (this.activity.application.getUserLang().equals("2") && this.pois.get(index2).get(3).equals("10")) {
                title += activity.getStation();
            }

            tvTitle.setText(title);
            pathPoiId = this.pois.get(index2).get(0);
        }

        // Copied into a final local for the listener; lat, lon and pathPoiId are already final in
        // every branch.
        final String sTitle = title;
        llView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int etIndex = activity.getEtIndex();
                activity.application.getMapPathActivity().setEtIndex(etIndex);
                activity.application.getMapPathActivity().selectList(sTitle, lat, lon, pathPoiId, 0);

                activity.setLogState(false);
                activity.finish();
            }
        });

        return llView;
    }

    // Like getData, this only redraws from the table reference captured at construction.
    public void refreshData() {
        notifyDataSetChanged();
    }

    public void getData() {
        notifyDataSetChanged();
    }
}
