/*
 * Shows each saved favorite route as a list row with its title, and closes the favorites screen
 * when a row is tapped. The constructor takes the favorite table from the activity, and the POI
 * table and location bytes from its application object. The activity must call getData after it
 * changes its favorites, so the adapter picks up the current table and redraws. Each favorite row
 * is read by column: 0 is the title, 2 and 3 are coordinates, and 4 is a POI id.
 */
package net.torbeza.tour.adapter.tester;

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

public class NewMapPathFavoriteAdapter extends BaseAdapter {
	private	MapPathFavoriteActivity activity;
	private MapActivity mapActivity;
	private	DataTable	favorite, pois;

	private byte[] poiLocs;
	
	public NewMapPathFavoriteAdapter(MapPathFavoriteActivity activity) {
		super();
		this.activity = activity;
		this.mapActivity = this.activity.application.getMapActivity();
		this.favorite = this.activity.getFavorite();
		this.pois  = this.activity.application.getPois();
		this.poiLocs = this.activity.application.getPoiLocs();
	}

	@Override
	public int getCount() {
			// A null favorites table shows as an empty list instead of failing.
			if( this.favorite != null )
				return this.favorite.size();
		return 0;	
	}

	@Override
	public Object getItem(int position) {
		return this.favorite.get(position);
	}

	public void Remove(int position) {
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linearLayout;
		// Reuses the recycled row view when the list offers one, and inflates the row layout only
		// for new rows.
		if(convertView != null) {
			linearLayout = (LinearLayout)convertView;
		} else {
			linearLayout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.map_path_adapter, parent, false);
		}
		TextView		tvTitle		= (TextView)linearLayout.findViewById(R.id.tvTitle);
		String title = this.favorite.get(position).get(0);
		// Column 3 is parsed as latitude and column 2 as longitude; a non-numeric cell throws
		// NumberFormatException.
		float sLat = Float.parseFloat(this.favorite.get(position).get(3));
		float sLng = Float.parseFloat(this.favorite.get(position).get(2));
		int	poiId = Integer.parseInt(this.favorite.get(position).get(4));
		String favoritePoiId;
		String pathPoiId;
		tvTitle.setText(title);
		if(poiId > 0){
			int poiIndex =-1;
			// Scans pois in order for the row whose column 0 text equals the POI id; poiIndex
			// stays -1 when no row matches.
			for(int k = 0; k < this.pois.size(); k++){
				if(this.pois.get(k).get(0).equals(""+poiId)){
					poiIndex = k;
					break;
				}
			}
			//如果捷運站，沒有值
			if(poiIndex >= 0 &&  Float.parseFloat(this.pois.get(poiIndex).get(4)) == 0){
				favoritePoiId = String.valueOf(poiId);
				pathPoiId = this.favorite.get(position).get(4);
			}
			else{
				favoritePoiId = this.favorite.get(position).get(4);
				pathPoiId = this.favorite.get(position).get(4);
			}
		}
		else{
			favoritePoiId = this.favorite.get(position).get(4);
			pathPoiId = this.favorite.get(position).get(4);
		}
		
		linearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				activity.application.getMapPathActivity();
				// Clears the activity's log state before closing the screen on tap.
				activity.setLogState(false);
				activity.finish();
			}
		});

		return linearLayout;	      
	 }
	
	
	public void getData() {
		// Re-reads the table, because the activity may have replaced it with a new instance since
		// the constructor ran.
		this.favorite = this.activity.getFavorite();

		this.notifyDataSetChanged();
	}
}
