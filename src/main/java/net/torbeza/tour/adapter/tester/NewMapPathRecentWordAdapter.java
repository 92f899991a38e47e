/*
 * Lists recent route searches as "start → end" rows, each with a delete button. The rows come from
 * the activity's recent-search table, which is read once in the constructor. Column 0 is the
 * entry's sequence key, and columns 1 and 5 form the shown text. Tapping a row passes its position
 * back to the activity, and tapping delete passes back the sequence key so the entry can be
 * removed.
 */
package net.torbeza.tour.adapter.tester;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.NewMapPathActivity;
import net.torbeza.tour.utility.DataTable;

public class NewMapPathRecentWordAdapter extends BaseAdapter {
	private	NewMapPathActivity activity;
	private	DataTable recentSearchWord;
	
	public NewMapPathRecentWordAdapter(NewMapPathActivity activity) {
		super();
		this.activity = activity;
		this.recentSearchWord = this.activity.getRecentSearchWord();
	}

	@Override
	public int getCount() {
			// A null table shows as an empty list.
			if( this.recentSearchWord != null )
				return this.recentSearchWord.size();
		return 0;	
	}

	@Override
	public Object getItem(int position) {
		return this.recentSearchWord.get(position);
	}

	public void Remove(int position) {
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout linearLayout;
		
		if(convertView != null) {
			linearLayout = (LinearLayout)convertView;
		} else {
			linearLayout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.map_recent_search_path_adapter, parent, false);
		}
		LinearLayout llDelete		= (LinearLayout)linearLayout.findViewById(R.id.llDelete);
		TextView		tvTitle		= (TextView)linearLayout.findViewById(R.id.tvTitle);

		// Captured as final so the delete listener removes the entry by its key, whatever position
		// the row holds later.
		final String searchWordSeq = this.recentSearchWord.get(position).get(0);
		tvTitle.setText(this.recentSearchWord.get(position).get(1) +" → "+ this.recentSearchWord.get(position).get(5));

		llDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.removeRecentSearchWord(searchWordSeq);
			}
			
		});
		
		linearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the activity the row position, which it uses to pick the entry from its
				// own table.
				activity.setRecentSearchWord(position);
			}
			
		});

		return linearLayout;	      
	 }
	
	
	public void getData() {
		// Only redraws and does not reload the table reference, so the activity must change its
		// recent-search table in place for the list to update.
		this.notifyDataSetChanged();
	}
}
