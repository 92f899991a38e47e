/*
 * Lists the recent search words on the map screen; each row holds a sequence key, title, POI id,
 * latitude and longitude in columns 0 to 4. The delete area removes the entry by its key through
 * MapActivity. Tapping anywhere else on the row reports action 811 with the title, records the
 * word again through addRecentSearchWord, then runs searchResult for it. The table reference is
 * fixed at construction, and getData only triggers a redraw.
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
import net.torbeza.tour.utility.DataTable;

@SuppressWarnings("TryWithIdenticalCatches")
public class MapRecentWordAdapter extends BaseAdapter {
    private MapActivity mapActivity;
    private DataTable recentSearchWord;

    public MapRecentWordAdapter(MapActivity activity) {
        this.mapActivity = activity;
        this.recentSearchWord = this.mapActivity.getRecentSearchWord();
    }

    /**
     * A null table gives an empty list.
     */
    public int getCount() {
        if (this.recentSearchWord != null) {
            return this.recentSearchWord.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return this.recentSearchWord.get(position);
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
            LayoutInflater inflater = LayoutInflater.from(this.mapActivity);
            llView = (LinearLayout) inflater.inflate(R.layout.map_recent_search_word_adapter, parent, false);
        }

        LinearLayout llDelete;
        TextView tvTitle;

        llDelete = llView.findViewById(R.id.llDelete);
        tvTitle = llView.findViewById(R.id.tvTitle);

        final String searchWordSeq = this.recentSearchWord.get(position).get(0);
        final String title = this.recentSearchWord.get(position).get(1);
        // Parsed on every bind, so a non-numeric value in columns 2 to 4 throws
        // NumberFormatException from getView.
        final int poiId = Integer.parseInt(this.recentSearchWord.get(position).get(2));
        final float lat = Float.parseFloat(this.recentSearchWord.get(position).get(3));
        final float lon = Float.parseFloat(this.recentSearchWord.get(position).get(4));

        tvTitle.setText(title);

        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapActivity.removeRecentSearchWord(searchWordSeq);
            }
        });

        llView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapActivity.application.action("811", "0," + title, true);

                // The word is added again with its stored POI id and coordinates before
                // searchResult runs.
                mapActivity.addRecentSearchWord(title, poiId, lat, lon);

                mapActivity.searchResult(title);
            }
        });

        return llView;
    }

    public void getData() {
        notifyDataSetChanged();
    }
}
