/*
 * Lists recently chosen places for the path search screen. Each row shows the title from column 1
 * and keeps the sequence key (column 0), POI id (column 2), longitude (column 3) and latitude
 * (column 4). The delete area removes the entry by its key through the activity. Tapping the title
 * reports action 811, copies the search screen's edit-field index to the path screen, passes the
 * place to selectList with a last argument of 0, and finishes the search screen with logging off.
 * The table is captured at construction, so getData only triggers a redraw.
 */
package net.torbeza.tour.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MapPathSearchActivity;
import net.torbeza.tour.utility.DataTable;

@SuppressWarnings("TryWithIdenticalCatches")
public class MapPathRecentPlaceAdapter extends BaseAdapter {
    private MapPathSearchActivity activity;
    private DataTable recentSearchPlace;

    public MapPathRecentPlaceAdapter(MapPathSearchActivity activity) {
        this.activity = activity;
        this.recentSearchPlace = this.activity.getRecentSearchPlace();
    }

    /**
     * A null table gives an empty list.
     */
    public int getCount() {
        if (this.recentSearchPlace != null) {
            return this.recentSearchPlace.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return this.recentSearchPlace.get(position);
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
            llView = (LinearLayout) inflater.inflate(R.layout.map_recent_search_word_adapter, parent, false);
        }

        LinearLayout llDelete;
        TextView tvTitle;

        llDelete = llView.findViewById(R.id.llDelete);
        tvTitle = llView.findViewById(R.id.tvTitle);

        final String searchWordSeq = this.recentSearchPlace.get(position).get(0);
        final String title = this.recentSearchPlace.get(position).get(1);
        // Parsed on every bind, so a non-numeric id or coordinate throws NumberFormatException
        // from getView.
        final int poiId = Integer.parseInt(this.recentSearchPlace.get(position).get(2));
        final float lon = Float.parseFloat(this.recentSearchPlace.get(position).get(3));
        final float lat = Float.parseFloat(this.recentSearchPlace.get(position).get(4));

        tvTitle.setText(title);

        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.removeRecentSearchWord(searchWordSeq);
            }
        });

        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action payload is "0," followed by the title.
                activity.application.action("811", "0," + title, true);

                int etIndex = activity.getEtIndex();
                activity.application.getMapPathActivity().setEtIndex(etIndex);
                // Arguments go in the order title, latitude, longitude, even though the table
                // stores longitude before latitude; the POI id is turned back into a string.
                activity.application.getMapPathActivity().selectList(title, lat, lon, String.valueOf(poiId), 0);

                activity.setLogState(false);
                activity.finish();
            }
        });

        return llView;
    }

    public void getData() {
        notifyDataSetChanged();
    }
}
