/*
 * Shows search results for route endpoints and, on tap, passes the chosen place's title,
 * coordinates and POI id to the activity's selectList. Column 2 of each search row picks the
 * source. A value of 0 reads a packed location record from the application's byte array, 3 reads
 * an address result from the activity's address table, and any other value indexes the POI table
 * directly. All three branches share one row layout, and its title size is restored on every bind.
 */
package net.torbeza.tour.adapter.tester;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.NewMapPathActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;

public class NewMapPathSearchAdapter extends BaseAdapter {
	private	NewMapPathActivity activity;
	private	DataTable	search, pois, addressPois;

	private byte[] poiLocs;
	
	public NewMapPathSearchAdapter(NewMapPathActivity activity) {
		super();
		this.activity = activity;
		
		this.search = this.activity.getSearch();
		this.addressPois = this.activity.getAddressSearch();
		this.pois  = this.activity.application.getPois();
		this.poiLocs = this.activity.application.getPoiLocs();
	}

	@Override
	public int getCount() {
			if( this.search != null )
				return this.search.size();
		return 0;	
	}

	@Override
	public Object getItem(int position) {
		return this.search.get(position);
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
		if(convertView != null) {
			linearLayout = (LinearLayout)convertView;
		} else {
			linearLayout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.map_path_adapter, parent, false);
		}
		TextView		tvTitle		= (TextView)linearLayout.findViewById(R.id.tvTitle);
		// The view's original pixel text size is saved once in a tag and restored on every bind,
		// because the address branch shrinks the title to 13dip and a recycled view would
		// otherwise keep the smaller size.
		if(tvTitle.getTag(R.id.tvTitle) == null)
			tvTitle.setTag(R.id.tvTitle, tvTitle.getTextSize());
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float)tvTitle.getTag(R.id.tvTitle));
		float	sLat, sLng;
		String	title="",sPathPoiId;
		if((Integer.parseInt(this.search.get(position).get(2))) == 0){// 0 是資料庫
			int index = Integer.parseInt(this.search.get(position).get(0));//取得資料庫ID
			// Each location record is 12 bytes; the 10-byte window holds latitude, longitude and a
			// short POI index, all little-endian. For example, index 5 starts at byte 60, so the
			// floats sit at 60 and 64 and the short at 68.
			ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, (index)*12, 10);
			sLat = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			sLng = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			int poiIndex = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();//取得在pois排序的ID

			// The short read from the record, not the search index, picks the POI row for the
			// title and id.
			title = Utils.fullTitle(this.pois.get(poiIndex).get(1));
			// POI type "9" gets the activity's station text appended, and type "10" gets a fixed
			// suffix only when the user language is "2".
			if(this.pois.get(poiIndex).get(3).equals("9"))
				tvTitle.setText(title+this.activity.getStation());
			else if(this.activity.application.getUserLang().equals("2") && this.pois.get(poiIndex).get(3).equals("10")) //車站的字尾
				tvTitle.setText(title+"(车站)");
			else
				tvTitle.setText(title);
			
			sPathPoiId = this.pois.get(poiIndex).get(0);
			
		}
		else if((Integer.parseInt(this.search.get(position).get(2))) == 3){
			int index = Integer.parseInt(this.search.get(position).get(0));//取得資料庫ID
			// Address rows store longitude in column 1, latitude in column 2 and the title in
			// column 17.
			sLng = Float.parseFloat(this.addressPois.get(index).get(1));
			sLat = Float.parseFloat(this.addressPois.get(index).get(2));
			title = this.addressPois.get(index).get(17);
			tvTitle.setText(this.addressPois.get(index).get(17));
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13.0f);
			// "-1" marks the choice as having no POI id.
			sPathPoiId = "-1";
		}
		else{
			int index = Integer.parseInt(this.search.get(position).get(0));//取得資料庫ID

			int poiLocIndex = -1;
			try{
				// Column 5 of the POI row holds its location record index; a missing or
				// non-numeric cell leaves the value at -1.
				poiLocIndex = Integer.parseInt(this.pois.get(index).get(5));//取得在pois排序的ID
			} catch(Exception e){}
			// Record 0 and -1 both fall through to zero coordinates.
			if(poiLocIndex > 0){
			ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, (poiLocIndex)*12, 8);
				sLat = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				sLng = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			}
			else{
				sLng = 0;
				sLat = 0;
			}
			title = Utils.fullTitle(this.pois.get(index).get(1));
			if(this.pois.get(index).get(3).equals("9"))
				title = title + this.activity.getStation();
			else if(this.activity.application.getUserLang().equals("2") && this.pois.get(index).get(3).equals("10"))  //車站的字尾
				title = title + "(车站)";
			tvTitle.setText(title);
			sPathPoiId = this.pois.get(index).get(0);
		}
		// Copied into a final local because title is assigned more than once, so the listener
		// cannot capture it directly.
		final String stitle = title;
		linearLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				activity.selectList(stitle,sLat,sLng,sPathPoiId,0);
			}

		});
		
		return linearLayout;	      
	 }
	
	
	public void getData() {
		this.notifyDataSetChanged();
	}
}
