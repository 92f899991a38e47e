/*
 * Shows the recent route searches of MapPathActivity, one row per entry, as the start name, an
 * arrow and the end name, taken from columns 1 and 5. Column 0 holds the entry's sequence key,
 * which the delete area passes to removeRecentSearchWord. Tapping the title instead passes the row
 * position to setRecentSearchWord. The table reference is taken once, at construction, so getData
 * only asks the list to redraw from that same table.
 */
package net.torbeza.tour.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MapPathActivity;
import net.torbeza.tour.utility.DataTable;

@SuppressWarnings("TryWithIdenticalCatches")
public class MapPathRecentPathAdapter extends BaseAdapter {
    private MapPathActivity activity;
    private DataTable recentSearchWord;

    public MapPathRecentPathAdapter(MapPathActivity activity) {
        this.activity = activity;
        this.recentSearchWord = this.activity.getRecentSearchWord();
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
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            llView = (LinearLayout) inflater.inflate(R.layout.map_recent_search_path_adapter, parent, false);
        }

        LinearLayout llDelete;
        TextView tvTitle;

        llDelete = llView.findViewById(R.id.llDelete);
        tvTitle = llView.findViewById(R.id.tvTitle);

        // Kept as a final local for the delete listener; the entry is removed by its key, so the
        // removal does not rest on the row's position in the list.
        final String searchWordSeq = recentSearchWord.get(position).get(0);

        String startName = recentSearchWord.get(position).get(1);
        String endName = recentSearchWord.get(position).get(5);

        tvTitle.setText(startName + " \u2192 " + endName);

        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.removeRecentSearchWord(searchWordSeq);
            }
        });

        // Passes the row position, which indexes the same table reference that this adapter reads.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setRecentSearchWord(position);
            }
        });

        return llView;
    }

    public void getData() {
        notifyDataSetChanged();
    }
}
