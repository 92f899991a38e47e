package net.torbeza.tour.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapNearPoiViewAdapter;
import net.torbeza.tour.adapter.MapSearchAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.SearchItem;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.CommonMarker;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener 
{
	
	public Application application = null;
	
	private EditText etSearch = null;
	private LinearLayout llLeftMenuParent = null;
	private ListView lvSearch = null;
	private LinearLayout llSearchList = null;
	private HorizontalScrollView hsCategory = null;
	private TextView tvPathTitle = null;
	private LinearLayout llLocation = null;
	private LinearLayout llMapView = null;
	private View vSearchShadow = null;
	private View vPathTitleMargin = null;
	private GPSTracker gps = null;
	
	private MapSearchAdapter searchAdapter = null;
	private MapNearPoiViewAdapter nearPoiViewAdapter = null;
	
	private String menuContentType = "0";
	private String addressSearchText = "";
	private boolean addressSearchEmpty = false;
	
	private boolean searchLogState = false;
	private String searchLogWord = "";
	
	private DataTable pois = null;
	private byte[] poiLocs = null;
	private DataTable search = null;
	private boolean isThreadValid = true;
	
	private boolean recentKeywordLogState = false;
	
	private ImageView ivSearchClear = null;
	private CommonMarker searchMarker = null;
	private LatLong searchMarkerLocation = null;
	
	private String latestSearchWord = "";
	private LinearLayout llBack = null;
	private LinearLayout llViewPathParent = null;
	public boolean isNearPoiViewClicked = false;
    
    private void onSearch(String searchWord)
    {
    	// A whitespace-only word becomes empty, which switches the POI pass below to nearest-first
    	// ranking instead of text matching.
    	if(searchWord.trim().length() == 0)
			searchWord = "";
		
		isThreadValid = true;
		
		LatLong centerPos = mapView.getModel().mapViewPosition.getCenter();
		
		if(!application.getUserLang().equals("4"))
    		Utils.isAlphabet(searchWord);
    	
		if(!application.getUserLang().equals("1"))
    		Utils.isHangul(searchWord);
    	
    	int isAddress = Utils.isAddress(searchWord, application.getUserLang());
    	
    	addressSearchText = "";
    	// Address search runs only when the word parses as an address and the previous address
    	// search was not flagged empty; otherwise the flag is cleared and a normal POI search runs
    	// instead.
    	if(isAddress > 0 && !addressSearchEmpty)
    	{
    		String[] address = Utils.splitAddress(searchWord, isAddress);
    		
    		// Any split other than four parts leaves addressSearchText empty and loads nothing.
    		if(address.length == 4)
    		{
    			// Parts "A", "B", "" and "12" give "A B " here, then "A B-12" after the trim and
    			// suffix below.
    			addressSearchText = address[0] + " " + address[1] + " " + address[2];
    			if(address[3].length() > 0)
    				addressSearchText = addressSearchText.trim() + "-" + address[3];
    			
    			loadAddressSearchInfo(address[0], address[1], address[2], address[3], isAddress);
    		}
    	}
    	else
    	{
    		addressSearchEmpty = false;
    		
    		boolean queryAlphabet = Utils.isAlphabet(searchWord);
            
            ArrayList<String> queryText;
            if(queryAlphabet)
            	queryText = Utils.tokenizeText(searchWord.toLowerCase());
            else
            	queryText = Utils.tokenizeText(searchWord);
            
            int totalScore = Utils.calculateScore(queryText);
            
            DataTable tempSearchResult = new DataTable();
            
            ArrayList<SearchItem> poiArray = new ArrayList<SearchItem>();
            
            if(pois != null && pois.size() > 0)
            {
            	for(int i = 0; i < pois.size(); i++)
            	{
            	    SearchItem searchItem = new SearchItem();
            	    
            	    // Once isThreadValid has been cleared, the search stops and sets the flag back
            	    // to true so the next run is not aborted too.
            	    if(!isThreadValid)
            	    {
            	    	isThreadValid = true;
            	    	return;
            	    }
            	    float score = 10000.0f;
            	    
            	    if(menuContentType.equals("0") || menuContentType.equals(pois.get(i).get(3)))
            	    {
            			// Rows with a positive column 4 are left out of the POI pass; only the
            			// location pass below collects them.
            			if(Double.parseDouble(pois.get(i).get(4)) > 0)
            				continue;
            			// An empty search over all categories leaves out category "10".
            			if(searchWord.length() == 0 && menuContentType.equals("0") && pois.get(i).get(3).equals("10"))
            				continue;
            			boolean flag = false;
            	    	int poiBIndex = -1;
            	    	
            			try
            			{
            				poiBIndex = Integer.parseInt(pois.get(i).get(5));
            			}
            			catch(Exception ex) { }
            			
            			// With an empty search, a row that has a location record is ranked by
            			// distance to the map center instead of by text.
            			if(searchWord.length() == 0 && poiBIndex > 0)
            			{
            				flag = true;
            				
            				ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 16);
            				float lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            				float lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            				// Skips the 4-byte index field to reach the branch byte.
            				poiLoc.order(ByteOrder.LITTLE_ENDIAN).getInt();
            				byte branch = poiLoc.order(ByteOrder.LITTLE_ENDIAN).get();
            				
            				if(branch == 0)
            					continue;
            				
            				// The score is squared distance in degrees, not metres; a zero
            				// coordinate keeps the 10000 default.
            				if(lon != 0 && lat != 0)
            					score = (float) (((double)lon - centerPos.longitude) * ((double)lon - centerPos.longitude) + ((double)lat - centerPos.latitude) * ((double)lat - centerPos.latitude));
            			}
            			else
            			{
            				// compareText returns 0 for no match; any other value only marks a
            				// match and is replaced below.
            				score = Utils.compareText(pois.get(i).get(1), queryText, totalScore, Integer.parseInt(pois.get(i).get(3)), queryAlphabet);
            				if(score != 0)
            				{
            					score = 10000;
            					// The score becomes 10000 minus column 6, so column 6 = 250 gives
            					// 9750.
            					score = score - Float.parseFloat(pois.get(i).get(6));
        	    				flag = true;
        	    				
        	    				// For this one fixed word, matches are ranked by squared distance
        	    				// to the center instead.
        	    				if(searchWord.equals("星儿"))
        	        			{
        	        				float x = 0, y = 0;
        	        				if(poiBIndex >= 0)
        							{
        	        					ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 8);
        	        					x = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        		        				y = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        		        				
        		        				if(y != 0 && x != 0)
        		        					score = (float) (((double)y - centerPos.longitude) * ((double)y - centerPos.longitude) + ((double)x - centerPos.latitude) * ((double)x - centerPos.latitude));
        							}
        	        				else
        	        					score = 10000;
        	        			}
            				}
            			}
        				
        				int order = i;
        				if(flag)
						{
						    searchItem.setIndex(order);
						    searchItem.setOrder(score);
						    searchItem.setType(1);
						    poiArray.add(searchItem);
						}
        	    	}
            	}
            }
        	
            Utils.sortSearch(poiArray, 0);
        	
        	ArrayList<SearchItem> roadArray = new ArrayList<SearchItem>();
        	
        	if(searchWord.length() > 0)
        	{
        		float xPos = (float) mapView.getModel().mapViewPosition.getCenter().latitude;
                float yPos = (float) mapView.getModel().mapViewPosition.getCenter().longitude;
        		
            	int mid = 0;
        		int hi = 0;
        		int low = 0;
        		
        		// The scan starts at the index searchPoiBIndex returns for center latitude minus
        		// 0.1, searching records 0 to the last one.
        		low = searchPoiBIndex(xPos - Float.parseFloat("0.1"), hi, poiLocs.length / 16 - 1, poiLocs);
        		
        		mid = low;
        		
        		// each 16-byte poiLocs record holds lat, lon, poi index and a branch flag, sorted by lat
        		while(mid < poiLocs.length / 16)
        		{
        			ByteBuffer data = ByteBuffer.wrap(poiLocs, mid * 16, 16);
        			float lat = data.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        			float lon = data.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        			int poiBIndex = data.order(ByteOrder.LITTLE_ENDIAN).getInt();
        			byte branch = data.order(ByteOrder.LITTLE_ENDIAN).get();
        			data.order(ByteOrder.LITTLE_ENDIAN).get();
        			float score = 0.0f;
        			
        			// The scan ends at the first record north of the map center.
        			if(xPos < lat)
        			{
        				mid = poiLocs.length / 16;
        				break;
        			}
        			if(branch == 0)
        			{
        				mid++;
    					continue;
        			}
        			
        			// Here poiBIndex is the pois row stored in the record, not a record index.
        			score = Utils.compareText(pois.get(poiBIndex).get(1), queryText, totalScore, Integer.parseInt(pois.get(poiBIndex).get(3)), queryAlphabet);
        			if(score == 0)
    				{
        				mid++;
    					continue;
    				}
        			if(score != 0)
    				{
        				// A record with a zero coordinate keeps its compareText value as its
        				// score.
        				if(lon != 0 && lat != 0)
        				{
        					float dLon = lon - yPos;
        					float dLat = lat - xPos;
        					score = dLon * dLon + dLat * dLat;
        				}
        				if(Integer.parseInt(pois.get(poiBIndex).get(4)) > 0)
        				{
        					SearchItem searchItem = new SearchItem();
        					
        					// Only records within 0.01 degrees of the center on both axes are
        					// kept; 0.01 degrees of latitude is about 1.1 km.
        					if(lat >= xPos - Float.parseFloat("0.01") && 
        							lat <= xPos + Float.parseFloat("0.01") && 
        							lon >= yPos - Float.parseFloat("0.01") && 
        									lon <= yPos + Float.parseFloat("0.01"))
        					{
        						// Location results store the poiLocs record index with type 0,
        						// while POI results store the pois row with type 1; readers of
        						// search must go by the type.
        						int order = mid;
        					    searchItem.setIndex(order);
        					    searchItem.setOrder(score);
        					    searchItem.setType(0);
        					    roadArray.add(searchItem);
        					}
        				}
    				}
        			mid++;
        		}
        	}
        	
        	Utils.sortSearch(roadArray, 0);
        	
        	// POI results come before location results; each row holds index, score and type as
        	// strings.
        	for(int i = 0; i < poiArray.size(); i++)
        	{
        		DataRow item = new DataRow();
        		item.add(String.valueOf(poiArray.get(i).getIndex()));
        		item.add(String.valueOf(poiArray.get(i).getOrder()));
        		item.add(String.valueOf(poiArray.get(i).getType()));
        		
        		tempSearchResult.add(item);
        	}
        	
        	for(int i = 0; i < roadArray.size(); i++)
        	{
        		DataRow item = new DataRow();
        		item.add(String.valueOf(roadArray.get(i).getIndex()));
        		item.add(String.valueOf(roadArray.get(i).getOrder()));
        		item.add(String.valueOf(roadArray.get(i).getType()));
        		
        		tempSearchResult.add(item);
        	}
        	
        	// This is checked again before touching search, so an aborted run leaves the previous
        	// results in place.
        	if(!isThreadValid)
    	    {
    	    	isThreadValid = true;
    	    	return;
    	    }
        	
        	// search is refilled in place rather than replaced, so the same table object keeps the
        	// new rows.
        	search.clear();
        	search.addAll(tempSearchResult);
        	
        	if(!isNearPoiViewClicked)
        	{
        		if(searchAdapter != null)
        			searchAdapter.notifyDataSetChanged();
        	}
        	else if(isNearPoiViewClicked && nearPoiViewAdapter != null)
        			nearPoiViewAdapter.notifyDataSetChanged();
    	}
    }
    
    public void viewLocation(int index, int searchType, int listcurrent_index)
	{
		if(etSearch.getText().toString().trim().length() > 0)
		{
			// The search word is logged at most once per word, and only after it produced results.
			if(recentKeywordLogState && search != null && search.size() > 0 && searchLogWord.equals(etSearch.getText().toString().trim()))
			{
				recentKeywordLogState = false;
				addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
			}
			
			// Action "800" is sent when there are results, with prefix "1," for an address search
			// and "0," otherwise; "801" is sent when there are none.
			if(!searchLogState && searchLogWord.equals(etSearch.getText().toString().trim()))
			{
				searchLogState = true;
				
				if(search != null && search.size() > 0 && addressSearchText.length() > 0)
					application.action("800", "1," + etSearch.getText().toString().trim(), true);
				else if(search != null && search.size() > 0)
					application.action("800", "0," + etSearch.getText().toString().trim(), true);
				else
					application.action("801", "0," + etSearch.getText().toString().trim(), true);
			}
		}
		
		int poiBIndex = -1;
		try
		{
			poiBIndex = Integer.parseInt(pois.get(index).get(5));
		}
		catch(Exception ex) { }
		// When column 5 is missing or cannot be parsed and column 4 is not "0", the application's
		// latest location index is used instead.
		if(poiBIndex < 0 && !pois.get(index).get(4).equals("0"))
			poiBIndex = application.getLatestPoiLocIndex();
		
		if(poiBIndex < 0)
		{
			toast(R.string.m0072);
			return;
		}
		// Only the first 8 bytes of the record, latitude then longitude, are read.
		ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 8);
		float lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		
		etSearch.clearFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		
		changeViewToMarkLocation();
		
		LatLong destPos = new LatLong(lat, lon);
		mapView.getModel().mapViewPosition.animateTo(destPos);
		
		// The old marker is removed first, so at most one search marker is ever on the layer list.
		if(searchMarker != null)
		{
			mapView.getLayerManager().getLayers().remove(searchMarker);
			searchMarker = null;
		}
		// Column 1 must contain a '|'; the part after the first one is the title.
		String markerText = Utils.subStringTitle(pois.get(index).get(1).split("\\|", -1)[1]);
		searchMarker = createMarker(R.drawable.search, destPos, index, markerText, Integer.parseInt(pois.get(index).get(4)), 3);
		searchMarkerLocation = destPos;
		mapView.getLayerManager().getLayers().add(searchMarker);
		
		clearPath();
		
		// The Handler posts to this thread's looper, so regionUpdate runs 500 ms after animateTo
		// has started.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				regionUpdate(1, false);
			}
		}, 500);
		
		tvPathTitle.setText(markerText);
	}
    
    public void viewLocationLatLon(String name, float lat, float lon, int radius)
	{
		etSearch.clearFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		
		changeViewToMarkLocation();
		
		LatLong destPos = new LatLong(lat, lon);
		mapView.getModel().mapViewPosition.animateTo(destPos);
		
		if(searchMarker != null)
		{
			mapView.getLayerManager().getLayers().remove(searchMarker);
			searchMarker = null;
		}
		// Index -1 and type 0 mean this marker has no pois row.
		searchMarker = createMarker(R.drawable.search, destPos, -1, name, 0, 3);
		mapView.getLayerManager().getLayers().add(searchMarker);
		
		clearPath();
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				regionUpdate(1, false);
			}
		}, 500);
		
		tvPathTitle.setText(name);
	}
    
    public void viewPoiFromSearchAdapter()
    {
    	// The flag is consumed here, so the next call without it restores the default map view.
    	if(application.getViewPoiFromSearchAdapter())
       	{
        	changeEtSearchToFocusIn();
        	
        	ivSearchClear.setVisibility(View.GONE);
        	if(!isNearPoiViewClicked && llViewPathParent.getVisibility() == View.GONE)
        	{
        		etSearch.setText(latestSearchWord);
        	}
    		llLeftMenuParent.setVisibility(View.GONE);
        	llBack.setVisibility(View.VISIBLE);
    		llLocation.setVisibility(View.GONE);
    		vPathTitleMargin.setVisibility(View.VISIBLE);
    		llMapView.setVisibility(View.GONE);
    		
    		llSearchList.setVisibility(View.VISIBLE);
    		hsCategory.setVisibility(View.VISIBLE);
    		vSearchShadow.setVisibility(View.GONE);
    		
    		if(!isNearPoiViewClicked)
    			lvSearch.setAdapter(searchAdapter);
    		application.setViewPoiFromSearchAdapter(false);
       	}
       	else
       	{
       		changeViewToMapActivityDefault();
       		
       		if(!isNearPoiViewClicked)
       			etSearch.setText("");
       		changeEtSearchToFocusOut();
       	}
    }
	
	public void viewPathIndex(int listcurrent_index, int viewPath)
	{
		int poiBIndex = -1;
		try
		{
			poiBIndex = Integer.parseInt(pois.get(listcurrent_index).get(5));
		}
		catch(Exception ex) { }
		if(poiBIndex < 0 && !pois.get(listcurrent_index).get(4).equals("0"))
			poiBIndex = application.getLatestPoiLocIndex();
		
		if(poiBIndex < 0)
		{
			toast(R.string.m0072);
			return;
		}
		ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 8);
		float lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		
		String endTitle;
		// Category "9" titles get the station suffix appended.
		if(pois.get(listcurrent_index).get(3).equals("9"))
			endTitle = Utils.fullTitle(pois.get(listcurrent_index).get(1)) + getStation();
		else
			endTitle = Utils.fullTitle(pois.get(listcurrent_index).get(1));
		
		viewPath(endTitle, lat, lon, pois.get(listcurrent_index).get(0));
	}
	
	public void viewPath(String digest, float lat, float lon, String poiId)
	{
		setLogState(false);
		
		// The location is refreshed before MapPathActivity starts.
		gps.getLocation();

		Intent i = new Intent(MapActivity.this, MapPathActivity.class);
		// All extras are passed as strings, so the receiver has to parse them back.
		i.putExtra("endTitle", digest);
		i.putExtra("endLat", String.valueOf(lat));
		i.putExtra("endLon", String.valueOf(lon));
		
		i.putExtra("endPoiId", poiId);
		startActivity(i);
	}
	
	public void poiView(int poiIndex, int zoomLevel, int boudingIndex, int poiLocIndex)
	{
		// A negative index only shows a message and opens nothing.
		if(poiIndex < 0)
		{
			toast(R.string.m0057);
		}
		else
		{

			if(etSearch.getText().toString().trim().length() > 0)
			{
				if(recentKeywordLogState && search != null && search.size() > 0 && searchLogWord.equals(etSearch.getText().toString().trim()))
				{
					recentKeywordLogState = false;
					addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
				}
				
				if(!searchLogState && searchLogWord.equals(etSearch.getText().toString().trim()))
				{
					searchLogState = true;
					
					if(search != null && search.size() > 0 && addressSearchText.length() > 0)
						application.action("800", "1," + etSearch.getText().toString().trim(), true);
					else if(search != null && search.size() > 0)
						application.action("800", "0," + etSearch.getText().toString().trim(), true);
					else
						application.action("801", "0," + etSearch.getText().toString().trim(), true);
				}
			}
			
			setLogState(false);
			Intent i = new Intent(MapActivity.this, MapPoiActivity.class);
			i.putExtra("poiIndex", String.valueOf(poiIndex));
			i.putExtra("poiLocIndex", String.valueOf(poiLocIndex));
			startActivity(i);
		}
	}
	
	private void searchSurround(String surroundTitle)
	{
		changeViewToMapActivityDefault();
		
		float lat = 0;
		float lon = 0;
		int poiIndex = -1;
		for(int i = 0; i < pois.size(); i++)
		{
			// The first row whose title matches wins; rows whose column 5 cannot be parsed are
			// skipped.
			String title = pois.get(i).get(1).split("\\|", -1)[1];
			if(title.equals(surroundTitle))
			{
				int poiBIndex = -1;
				try
				{
					poiBIndex = Integer.parseInt(pois.get(i).get(5));
				}
				catch(Exception ex)
				{
					continue;
				}
				
				ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 8);
				lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				poiIndex = i;
				break;
			}
		}
			
		// Both coordinates must be positive, so no match, or a point at zero or below on either
		// axis, leaves the map unchanged.
		if(lat > 0 && lon > 0)
		{
			// Zoom is set before animateTo so the move ends at level 16.
			mapView.getModel().mapViewPosition.setZoomLevel((byte)(16));
			application.action("114", pois.get(poiIndex).get(0), true);
			
			LatLong destPos = new LatLong(lat, lon);
			mapView.getModel().mapViewPosition.animateTo(destPos);
			
			if(searchMarker != null)
			{
				mapView.getLayerManager().getLayers().remove(searchMarker);
				searchMarker = null;
			}
			String markerText = Utils.subStringTitle(pois.get(poiIndex).get(1).split("\\|", -1)[1]);
			searchMarker = createMarker(R.drawable.search, destPos, poiIndex, markerText, Integer.parseInt(pois.get(poiIndex).get(4)), 3);
			mapView.getLayerManager().getLayers().add(searchMarker);
			
			clearPath();
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					regionUpdate(1, false);
				}
			}, 500);
		}
		// The pending request is cleared whether or not a match was found.
		application.setSearchSurround("");
	}

}
