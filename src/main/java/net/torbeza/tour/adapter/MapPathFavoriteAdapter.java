/*
 * Lists the favorite places held by MapPathFavoriteActivity and, on a tap, passes the chosen place
 * to the path screen. Each row of the favorite table gives the title in column 0, longitude in
 * column 2, latitude in column 3 and the POI id in column 4. The application's POI table is
 * consulted only to settle the POI id string that is passed on. A tap copies the edit-field index
 * from the path search screen to the path screen, calls selectList with a last argument of 1, then
 * finishes the favorite activity with logging switched off.
 */
package net.torbeza.tour.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPathFavoriteActivity;
import net.torbeza.tour.utility.DataTable;

@SuppressWarnings({"unused", "TryWithIdenticalCatches"})
public class MapPathFavoriteAdapter extends BaseAdapter {
    private MapActivity mapActivity;
    private MapPathFavoriteActivity activity;
    private DataTable favorite;
    private DataTable pois;
    private byte[] poiLocs;

    public MapPathFavoriteAdapter(MapPathFavoriteActivity activity) {
        this.activity = activity;
        this.mapActivity = this.activity.application.getMapActivity();

        this.favorite = this.activity.getFavorite();
        this.pois = this.activity.application.getPois();
        this.poiLocs = this.activity.application.getPoiLocs();
    }

    // A null table, as when the activity has no favorites yet, gives an empty list rather than a
    // crash.
    public int getCount() {
        if (this.favorite != null) {
            return this.favorite.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return this.favorite.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void Remove(int position) {
        notifyDataSetChanged();
    }

    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout llView;

        // A recycled row is reused as is; its title and click listener are both set again below,
        // so nothing from the earlier row stays visible.
        if (view != null) {
            llView = (LinearLayout) view;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            llView = (LinearLayout) inflater.inflate(R.layout.map_path_favorite_adapter, parent, false);
        }

        TextView tvTitle;

        tvTitle = llView.findViewById(R.id.tvTitle);

        final String title;
        final float lat;
        final float lon;
        final int poiId;

        title = this.favorite.get(position).get(0);
        lat = Float.parseFloat(this.favorite.get(position).get(3));
        lon = Float.parseFloat(this.favorite.get(position).get(2));
        // Parsed on every bind, so a non-numeric value in column 2, 3 or 4 throws
        // NumberFormatException from getView.
        poiId = Integer.parseInt(this.favorite.get(position).get(4));

        tvTitle.setText(title);

        String sPathPoiId = favorite.get(position).get(4);

        // A POI id of 0 or less skips the lookup, and the raw text of column 4 is passed on.
        if (poiId > 0) {
            int iIndex = -1;
            // Linear search of the POI table by its id column; the first match wins, and no match
            // leaves iIndex at -1 with the column text unchanged.
            for (int i = 0; i < this.pois.size(); i++) {
                if (this.pois.get(i).get(0).equals(String.valueOf(poiId))) {
                    iIndex = i;
                    break;
                }
            }

            if (iIndex >= 0) {
                float inside = Float.parseFloat(this.pois.get(iIndex).get(4));
                if (inside == 0) {
                    sPathPoiId = String.valueOf(poiId);
                }
                else {
                    sPathPoiId = favorite.get(position).get(4);
                }
            }
        }

        // Copied into a final local so the anonymous click listener can capture it.
        final String sPathPoiId2 = sPathPoiId;
        llView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit-field index comes from the path search screen, not from this activity,
                // and is set on the path screen before selectList is called.
                int etIndex = activity.application.getMapPathSearchActivity().getEtIndex();

                activity.application.getMapPathActivity().setEtIndex(etIndex);
                activity.application.getMapPathActivity().selectList(title, lat, lon, sPathPoiId2, 1);

                activity.setLogState(false);
                activity.finish();
            }
        });

        return llView;
    }

    // Reads the table reference from the activity again, so a replaced table is shown after the
    // redraw and not only an edited one.
    public void getData() {
        this.favorite = this.activity.getFavorite();

        notifyDataSetChanged();
    }
}
