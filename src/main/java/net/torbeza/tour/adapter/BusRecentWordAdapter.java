/*
 * Shows the recent search words from BusActivity as list rows, each with a delete control and a
 * tap that runs that word's search again. The row table is fetched once in the constructor and
 * read by position in getView, while every action on a row is handed back to the activity.
 */
package net.torbeza.tour.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusActivity;
import net.torbeza.tour.utility.DataTable;

public class BusRecentWordAdapter extends BaseAdapter{
    /**
     * Each row holds a sequence key, a title, a POI id, a latitude and a longitude, in columns 0
     * to 4.
     */
    private DataTable recentSearchWord;
    private BusActivity activity;

    public BusRecentWordAdapter(BusActivity activity){
        this.activity = activity ;
        recentSearchWord = this.activity.getRecentSearchWord();
    }

    @Override
    public int getCount() {
        // A null table counts as empty, so the list shows no rows until the activity supplies one.
        if(recentSearchWord != null)
            return recentSearchWord.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return recentSearchWord.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The index is ignored; the list only redraws from the current table.
     */
    public void Remove(int index){
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LinearLayout inflate;
        if (convertView != null) {
            // The recycled row is reused as is, which requires the inflated layout root to be a
            // LinearLayout.
            inflate = (LinearLayout) convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            inflate = (LinearLayout) inflater.inflate(R.layout.map_recent_search_word_adapter, parent, false);
        }
        final LinearLayout deleteLayout = (LinearLayout)inflate.findViewById(R.id.llDelete);

        final TextView tvTitle = (TextView) inflate.findViewById(R.id.tvTitle);

        final String searchWordSeq = recentSearchWord.get(position).get(0);
        final String title = recentSearchWord.get(position).get(1);
        // Columns 2 to 4 must be numeric, or building the row throws NumberFormatException.
        final int poiId = Integer.parseInt(recentSearchWord.get(position).get(2));
        final float lat = Float.parseFloat(recentSearchWord.get(position).get(3));
        final float lon = Float.parseFloat(recentSearchWord.get(position).get(4));

        tvTitle.setText(title);

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sequence key, not the list position, identifies the entry, so removal does
                // not depend on row order.
                activity.removeRecentSearchWord(searchWordSeq);

            }
        });
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.changeViewToOnFocusIn();

                activity.application.action("811","2,"+title,true);
                // The word is added back to the recent list before its search runs.
                activity.addRecentSearchWord(title,poiId,lat,lon);
                activity.searchResult(title);
            }
        });


        return inflate;
    }
    /**
     * Only notifies. The table reference is the one read in the constructor, so new contents show
     * only if that same table is changed.
     */
    public void getData(){
        notifyDataSetChanged();
    }
}
