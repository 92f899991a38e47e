/*
 * Supplies the rows of the map screen's search result list, turning each entry of the activity's
 * search table into a row with a title, overview, distance and action buttons. The entry's column
 * 2 decides how its column 0 is read. The value 0 means it indexes a 16-byte little-endian record
 * in the poiLocs byte array, 3 means it indexes the address table, and any other value means it
 * indexes the POI table directly. Distances are measured from the map's current centre. Taps log
 * an action through the application, then hand control to MapActivity methods or start
 * BusStationActivity. Call getData after the activity's search or favorite tables change, so the
 * list rereads them.
 */
package net.torbeza.tour.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusStationActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;

/**
 * Binds search results to LinearLayout rows. All row data is read through references to tables and
 * byte arrays taken from MapActivity and its application object.
 */
public class MapSearchAdapter extends BaseAdapter {
	private MapActivity activity;
	/**
	 * Current search results. Column 0 of each row is an index, and column 2 selects which source
	 * that index refers to. This field is reassigned in getData.
	 */
	private DataTable search;
	/**
	 * Favorites table. Its column 4 is compared against POI column 0 to mark a result as a
	 * favorite. When it is null, no result is marked.
	 */
	private DataTable favorite;
	private DataTable pois;
	private DataTable addressPois;
	private Resources res;
	/**
	 * Packed location records of 16 bytes each: a latitude float, a longitude float, a POI index
	 * int and then a type byte, all little-endian.
	 */
	private byte[] poiLocs;
	/**
	 * Packed bus station records of 20 bytes each, starting with a station id int and a POI index
	 * int. Only these first 8 bytes are read here.
	 */
	private byte[] busStations;
	/**
	 * Title text size in pixels, captured when a row is first inflated. It is reapplied on every
	 * bind because address rows set a smaller title size.
	 */
	private float titleTextSize;
	
	/**
	 * Takes every table from the activity once. Only search and favorite are refreshed later by
	 * getData; the rest stay as captured here.
	 */
	public MapSearchAdapter(MapActivity activity) {
		this.activity = activity;
		this.search = this.activity.getSearch();
		this.addressPois = this.activity.getAddressSearch();
		this.pois = this.activity.application.getPois();
		this.poiLocs = this.activity.application.getPoiLocs();
		this.busStations = this.activity.application.getBusStations();
		this.favorite = this.activity.getFavorite();
		this.res = Utils.getCurrentLocaleResources(this.activity);
    }
    
    @Override
    public int getCount() {
    	// A null search table yields an empty list.
    	if (this.search != null) {
    		return this.search.size();
    	} else {
    		return 0;
    	}
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions when the data changes.
        return position;
    }

    @Override
    public Object getItem(int position) {
    	return this.search.get(position);
    }

    public void Remove(int position) {
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	LinearLayout row;
        // Reuses the row the list passes back; the layout is inflated only when there is none.
        if (convertView != null) {
        	row = (LinearLayout) convertView;
        } else {
        	row = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.map_search_adapter, parent, false);
        }
        
        final LinearLayout llMarkLocation = (LinearLayout) row.findViewById(R.id.llMarkLocation);
        final LinearLayout llPath = (LinearLayout) row.findViewById(R.id.llPath);
        final LinearLayout llViewInfo = (LinearLayout) row.findViewById(R.id.llViewInfo);
        final LinearLayout llFavoriteTap = (LinearLayout) row.findViewById(R.id.llFavoriteTap);
        final LinearLayout llTitleContainer = (LinearLayout) row.findViewById(R.id.llTitleContainer);
        final ImageView ivFavorite = (ImageView) row.findViewById(R.id.ivFavorite);
        
        final TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
        final TextView tvTitlePrefix = (TextView) row.findViewById(R.id.tvTitlePrefix);
        final TextView tvDistance = (TextView) row.findViewById(R.id.tvDistance);
        final TextView tvOverview = (TextView) row.findViewById(R.id.tvOverview);
        final TextView tvContentType = (TextView) row.findViewById(R.id.tvContentType);
        final TextView tvLocation = (TextView) row.findViewById(R.id.tvLocation);
        final TextView tvInfo = (TextView) row.findViewById(R.id.tvInfo);
        final TextView tvFindWay = (TextView) row.findViewById(R.id.tvFindWay);

        // Labels are set from locale-specific resources on every bind.
        tvFindWay.setText(res.getString(R.string.m0103));
        tvLocation.setText(res.getString(R.string.m0040));
        tvInfo.setText(res.getString(R.string.m0041));
        // Each state that some branch changes is reset here, because a recycled row still carries
        // the prefix, text size, content type, info visibility, title click handler and favorite
        // icon of the item it showed before.
        tvTitlePrefix.setVisibility(View.GONE);
        // Only a freshly inflated row still has the layout's original title size. A recycled row
        // may hold the 13 dip address size, so capturing from it would keep the smaller size.
        if (convertView == null) {
        	this.titleTextSize = tvTitle.getTextSize();
        }
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize);
        tvContentType.setText("");
        llViewInfo.setVisibility(View.VISIBLE);
        llTitleContainer.setOnClickListener(null);
        ivFavorite.setBackgroundResource(R.drawable.btn_favoriteoff);

        // Type 0: column 0 is a record index into poiLocs, not a POI index.
        if (Integer.parseInt(this.search.get(position).get(2)) == 0) {
        	final int poiLocIndex = Integer.parseInt(this.search.get(position).get(0));
        	
        	// Record i starts at byte i*16, so index 3 reads bytes 48 to 59. Only the 12 bytes for
        	// latitude, longitude and POI index are needed here.
        	ByteBuffer poiLocBuffer = ByteBuffer.wrap(this.poiLocs, poiLocIndex * 16, 12);
        	final float lat = poiLocBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        	final float lon = poiLocBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        	final int poiIndex = poiLocBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
        	
        	// Distance from the map's current centre to this location, as computed by
        	// Utils.distFrom.
        	float distFrom = Utils.distFrom(
        			(float) this.activity.getMap().getModel().mapViewPosition.getCenter().latitude, 
        			(float) this.activity.getMap().getModel().mapViewPosition.getCenter().longitude, 
        			lat, lon);
    		// Distances above 100 leave the field blank. Smaller ones show one decimal in the
    		// default locale, so 12.345 becomes 12.3.
    		if (distFrom > 100) {
    			tvDistance.setText("");
    	    } else {
    	    	tvDistance.setText(String.format("%.1f", distFrom));
    	    }
            
        	// The limit -1 keeps trailing empty fields, so titles[3] and titles[4] keep their
        	// positions even when the later parts are blank.
        	String[] titles = this.pois.get(poiIndex).get(1).split("\\|", -1);
            final String title = Utils.fullTitle(this.pois.get(poiIndex).get(1));
            // Content types 9 and 10 get the activity's station text appended to the title.
            if (this.pois.get(poiIndex).get(3).equals("9")) {
            	tvTitle.setText(title + this.activity.getStation());
            } else if (this.pois.get(poiIndex).get(3).equals("10")) {
            	tvTitle.setText(title + this.activity.getStation());
            } else {
            	tvTitle.setText(title);
            }
            
            tvOverview.setText(String.valueOf(Html.fromHtml(this.pois.get(poiIndex).get(2))));
            // For user languages other than 1 and 4, an empty POI overview falls back to the
            // fourth pipe-separated title part, or to the fifth if the fourth is empty. The check
            // titles.length > 4 guards both indexes.
            if (!this.activity.application.getUserLang().equals("1") && !this.activity.application.getUserLang().equals("4")) {
            	if (this.pois.get(poiIndex).get(2).length() == 0 && titles.length > 4) {
            		if (titles[3].length() > 0) {
    	        		tvOverview.setText(String.valueOf(Html.fromHtml(titles[3])));
            		} else if (titles[4].length() > 0) {
    	        		tvOverview.setText(String.valueOf(Html.fromHtml(titles[4])));
            		}
            	}
            }
            
            // Scans for the first content-type row whose column 0 equals the POI's type and shows
            // its column 2. With no match, the label stays empty from the reset above.
            for (int i = 0; i < this.activity.getContentType().size(); i++) {
            	if (this.pois.get(poiIndex).get(3).equals(this.activity.getContentType().get(i).get(0))) {
        			tvContentType.setText(this.activity.getContentType().get(i).get(2));
            		break;
            	}
            }
            
            // A blank title hides the info button, so no detail view can be opened from this row.
            if (title.trim().length() == 0) {
            	llViewInfo.setVisibility(View.GONE);
            } else {
            	llViewInfo.setVisibility(View.VISIBLE);
            }
            
            // 클릭 이벤트
            llMarkLocation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// 중심 위치
                    activity.application.action("110", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
                    
                    // Records the POI as the latest one, then moves the map to the record's
                    // coordinates. The recent search entry is stored with id -1 and those
                    // coordinates.
                    activity.application.setLatestPoiIndex(poiIndex);
                    activity.viewLocationLatLon(title, lat, lon, 5); 
            		activity.addRecentSearchWord(title, -1, lat, lon);
                    activity.changeViewToMarkLocation();
                }
            });
            llPath.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 길찾기
                    activity.application.action("180", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
            		// Passes the POI's column 0 as a string id, together with the coordinates read
            		// from the record.
            		activity.viewPath(title, lat, lon, String.valueOf(pois.get(poiIndex).get(0)));
            		activity.isViewClickedFromSearch = true;
                }
            });
            llViewInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 설명보기
                	activity.application.setViewPoiFromSearchAdapter(true);
                	// Passes both the POI index and the location record index it was read from;
                	// the other POI branch passes -1 for the latter.
                	activity.poiView(poiIndex, position, 0, poiLocIndex);
                }
            });
            llFavoriteTap.setOnClickListener(new OnClickListener() {
            	boolean isClicked = false;
            	
                @Override
                public void onClick(View v) {
                    // 즐겨찾기 추가
                    activity.application.action("120", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
                    // Favoriting is delegated to the activity by list position, and this branch
                    // leaves the icon unchanged.
                    activity.recommendFavorite(position);
                }
            });
		} else if (Integer.parseInt(this.search.get(position).get(2)) != 3) {
        	// Types other than 0 and 3: column 0 indexes pois directly, and the location record
        	// index comes from POI column 5.
        	final int poiIndex = Integer.parseInt(this.search.get(position).get(0));
            
        	// The value stays -1 when column 5 is missing or not a number, which skips the
        	// location block below.
        	int poiLocIndex = -1;
            try {
            	poiLocIndex = Integer.parseInt(this.pois.get(poiIndex).get(5));
            } catch (Exception e) {}
        	
        	tvOverview.setText(String.valueOf(Html.fromHtml(this.pois.get(poiIndex).get(2))));
        	
        	// Defaults used when no location record is read: a distance of 10000 blanks the
        	// distance field, and the recent-search entry receives 0,0 as its coordinates.
        	float distFrom = 10000;
        	float lat = 0;
        	float lon = 0;
        	// Only positive record indexes are looked up.
        	if (poiLocIndex > 0) {
                // The full 16-byte window is needed to reach the type byte at offset 12. The POI
                // index int is read only to move past it.
                ByteBuffer poiLocBuffer = ByteBuffer.wrap(this.poiLocs, poiLocIndex * 16, 16);
            	lat = poiLocBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            	lon = poiLocBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            	poiLocBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            	byte poiType = poiLocBuffer.order(ByteOrder.LITTLE_ENDIAN).get();
            	
            	distFrom = Utils.distFrom(
            			(float) this.activity.getMap().getModel().mapViewPosition.getCenter().latitude, 
            			(float) this.activity.getMap().getModel().mapViewPosition.getCenter().longitude, 
            			lat, lon);

            	// Type 20 records show the title prefix and a fixed overview text while
            	// Utils.timestamp() is below the constant. The language fallback further down can
            	// still replace this text when the POI overview is empty.
            	if (poiType == 20) {
                    long timestamp = Utils.timestamp();
                    if (timestamp < 1444834800L) {
                    	tvTitlePrefix.setVisibility(View.VISIBLE);
                    	tvOverview.setText("\u5206\u4eab\u97e9\u56fd\u884c\u7f8e\u7167\uff0c\u4e30\u76db\u5956\u54c1\u7b49\u4f60\u6765\u62ff\uff01");
                    }
            	}
	        }
        	
        	String[] titles = this.pois.get(poiIndex).get(1).split("\\|", -1);
            final String title = Utils.fullTitle(this.pois.get(poiIndex).get(1));
            if (this.pois.get(poiIndex).get(3).equals("9")) {
            	tvTitle.setText(title + this.activity.getStation());
            } else if (this.pois.get(poiIndex).get(3).equals("10")) {
            	tvTitle.setText(title + this.activity.getStation());
            } else {
            	tvTitle.setText(title);
            }
            
            // Same blank-above-100 rule as the other branches. Without a location record, the
            // 10000 default always blanks the field.
            if (distFrom > 100) {
    			tvDistance.setText("");
    	    } else {
    	    	tvDistance.setText(String.format("%.1f", distFrom));
    	    }
       	
	        if (!this.activity.application.getUserLang().equals("1") && !this.activity.application.getUserLang().equals("4")) {
		        if (this.pois.get(poiIndex).get(2).length() == 0 && titles.length > 4) {
            		if (titles[3].length() > 0) {
    	        		tvOverview.setText(String.valueOf(Html.fromHtml(titles[3])));
            		} else if (titles[4].length() > 0) {
    	        		tvOverview.setText(String.valueOf(Html.fromHtml(titles[4])));
            		}
		        }
	        }

            for (int i = 0; i < this.activity.getContentType().size(); i++) {
            	if (this.pois.get(poiIndex).get(3).equals(this.activity.getContentType().get(i).get(0))) {
        			tvContentType.setText(this.activity.getContentType().get(i).get(2));
            		break;
            	}
            }

            // 즐겨찾기 여부
            boolean isFavorite = false;
            // The result is a favorite when any favorites row's column 4 equals this POI's column
            // 0; the loop stops at the first match.
            if (this.favorite != null) {
	            for (int i = 0; i < this.favorite.size(); i++) {
			        if (this.pois.get(poiIndex).get(0).equals(this.favorite.get(i).get(4))) {
			        	isFavorite = true;
    		            break;
			        }
			    }
            }
            if (isFavorite) {
			    ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
			} else {
			    ivFavorite.setBackgroundResource(R.drawable.btn_favoriteoff);
			}
            
			// Final copies so the click handlers can capture the coordinates.
			final float rLat = lat;
			final float rLon = lon;
			
            // Only this branch gives the title area a handler; the reset at the top clears it for
            // rows reused by the other branches.
            llTitleContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Type 10 opens the bus station screen instead of the POI detail view.
                	if (MapSearchAdapter.this.pois.get(poiIndex).get(3).equals("10")) {
                		// bus station
                	    int stationId = 0;
                	    // Linear search of the 20-byte records; for example, a 100-byte array
                	    // holds 5. stationId is reset to 0 on each miss, so 0 after the loop means
                	    // no record's POI index matched, and a station whose id is itself 0 is
                	    // never opened.
                	    for (int i = 0; i < MapSearchAdapter.this.busStations.length / 20; i++) {
	                        ByteBuffer bb1 = ByteBuffer.wrap(MapSearchAdapter.this.busStations, i * 20, 20);
	                    	
                	    	stationId = bb1.order(ByteOrder.LITTLE_ENDIAN).getInt();
                	    	int tmpPoiId = bb1.order(ByteOrder.LITTLE_ENDIAN).getInt();
                	    	if (poiIndex == tmpPoiId) {
                	    		break;
                	    	} else {
                	    		stationId = 0;
                	    	}
                	    }
                	    
                	    // With no matching station, the tap only sets the search flag below.
                	    if (stationId != 0) {
	                    	// 로그저장
	                    	MapSearchAdapter.this.activity.application.action("722", String.valueOf(MapSearchAdapter.this.pois.get(poiIndex).get(0)), true);
	                    	
	                    	MapSearchAdapter.this.activity.setLogState(false);
	                    	Intent intent = new Intent(MapSearchAdapter.this.activity, BusStationActivity.class);
		          			// The station id travels as a string extra named stationId and is also
		          			// stored on the application before the screen starts.
		          			intent.putExtra("stationId", String.valueOf(stationId));
		          			MapSearchAdapter.this.activity.application.setLatestStationId(stationId);
		              		MapSearchAdapter.this.activity.startActivity(intent);
                	    }
                	} else {
	                	/* 로그저장 */
	                    activity.application.action("120", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
	                	
		            	// The last argument is -1 because no location record index is passed from
		            	// this branch.
		            	activity.poiView(poiIndex, position, 0, -1);
                	}
                	
                	// Set after the branch, so it also applies to bus stations. It runs after
                	// poiView, whereas the info button below sets it before poiView.
                	activity.application.setViewPoiFromSearchAdapter(true);
                }
            });
            llMarkLocation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// 로그저장
                    activity.application.action("110", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
                    
                    activity.application.setLatestPoiIndex(poiIndex);
            		// Moves the map by POI index rather than by coordinates. The recent search
            		// word records the POI id with the record's coordinates, or 0,0 if none was
            		// read.
            		activity.viewLocation(poiIndex, position, 5);
            		activity.addRecentSearchWord(title, Integer.parseInt(pois.get(poiIndex).get(0)), rLat, rLon);
                    activity.changeViewToMarkLocation();
                }
            });
            llPath.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 로그저장
                    activity.application.action("180", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
			    	// Path finding uses the POI index and list position, while type 0 rows pass
			    	// coordinates instead.
			    	activity.viewPathIndex(poiIndex, position);
            		activity.isViewClickedFromSearch = true;
                }
            });
            llViewInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// 설명보기
                	if (MapSearchAdapter.this.pois.get(poiIndex).get(3).equals("10")) {
                		// bus station
                	    int stationId = 0;
                	    // Same station lookup as the title handler, with the same rule that 0
                	    // means no match.
                	    for (int i = 0; i < MapSearchAdapter.this.busStations.length / 20; i++) {
	                        ByteBuffer bb1 = ByteBuffer.wrap(MapSearchAdapter.this.busStations, i * 20, 20);
	                    	
                	    	stationId = bb1.order(ByteOrder.LITTLE_ENDIAN).getInt();
                	    	int tmpPoiId = bb1.order(ByteOrder.LITTLE_ENDIAN).getInt();
                	    	if (poiIndex == tmpPoiId) {
                	    		break;
                	    	} else {
                	    		stationId = 0;
                	    	}
                	    }
                	    
                	    if (stationId != 0) {
	                    	// 로그저장
	                    	activity.application.action("722", String.valueOf(MapSearchAdapter.this.pois.get(poiIndex).get(0)), true);
	                    	
	                    	activity.setLogState(false);
	                    	Intent intent = new Intent(activity, BusStationActivity.class);
		          			intent.putExtra("stationId", String.valueOf(stationId));
		          			activity.application.setLatestStationId(stationId);
		              		activity.startActivity(intent);
                	    }
                	} else {
	                    // 로그저장
	                    activity.application.action("120", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
	                	// For POIs that are not stations, the search flag is set before the detail
	                	// view opens.
	                	activity.application.setViewPoiFromSearchAdapter(true);
	            		activity.poiView(poiIndex, position, 0, -1);
                	}
                }
            });
            // Both the favorite area and the icon itself request the favorite by position, then
            // switch the icon to its on state.
            llFavoriteTap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
			    	activity.recommendFavorite(position);
			    	ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
                }
            });
            ivFavorite.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
			    	activity.recommendFavorite(position);
			    	ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
                }
            });
		} else {
	    	// Type 3: column 0 indexes the address table, whose column 1 holds the longitude and
	    	// column 2 the latitude, in that order.
	    	final int addressPoiIndex = Integer.parseInt(this.search.get(position).get(0));
	    	
    		final float lon = Float.parseFloat(this.addressPois.get(addressPoiIndex).get(1));
    		final float lat = Float.parseFloat(this.addressPois.get(addressPoiIndex).get(2));
    		float distFrom = Utils.distFrom(
    				(float) this.activity.getMap().getModel().mapViewPosition.getCenter().latitude, 
    				(float) this.activity.getMap().getModel().mapViewPosition.getCenter().longitude, 
    				lat, lon);
    		if (distFrom > 100) {
    			tvDistance.setText("");
    	    } else {
    	    	tvDistance.setText(String.format("%.1f", distFrom));
    	    }
            // Column 17 is the address title. It is shown at a fixed 13 dip, which is why the
            // captured size is restored at the top for other rows.
            tvTitle.setText(this.addressPois.get(addressPoiIndex).get(17));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        	
	        // Column 18 is shown as the overview only for languages other than 1 and 4; those two
	        // get an empty overview.
	        if (!this.activity.application.getUserLang().equals("1") && !this.activity.application.getUserLang().equals("4")) {
	            tvOverview.setText(String.valueOf(Html.fromHtml(this.addressPois.get(addressPoiIndex).get(18))));
	        } else {
	            tvOverview.setText("");
	        }
        	
            // 클릭 이벤트
            llMarkLocation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// 로그저장
                	String param = addressPois.get(addressPoiIndex).get(6) + "," + addressPois.get(addressPoiIndex).get(7) + "," + 
                				   addressPois.get(addressPoiIndex).get(8) + "," + addressPois.get(addressPoiIndex).get(9) + "," + 
                				   addressPois.get(addressPoiIndex).get(10);
                    activity.application.action("115", param, true);
                    
                    // Stores the address index in the same latest-POI slot that POI rows fill with
                    // a POI index.
                    activity.application.setLatestPoiIndex(addressPoiIndex);
                    
                    activity.viewLocationLatLon(addressPois.get(addressPoiIndex).get(17), lat, lon, 5);
            		activity.addRecentSearchWord(addressPois.get(addressPoiIndex).get(17), -1, lat, lon);
                    activity.changeViewToMarkLocation();
                }
            });
            llPath.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 로그저장
                	String param = addressPois.get(addressPoiIndex).get(6) + "," + addressPois.get(addressPoiIndex).get(7) + "," + 
							       addressPois.get(addressPoiIndex).get(8) + "," + addressPois.get(addressPoiIndex).get(9) + "," + 
							       addressPois.get(addressPoiIndex).get(10);
                    activity.application.action("185", param, true);
		       		// The id argument is "-1" here, while POI rows pass their column 0.
		       		activity.viewPath(addressPois.get(addressPoiIndex).get(17), lat, lon, "-1");
            		activity.isViewClickedFromSearch = true;
                }
            });
            llViewInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// 설명보기
                	Toast.makeText(activity, activity.getString(R.string.m0057), Toast.LENGTH_LONG).show();
                }
            });
            llFavoriteTap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
			    	// The favorite icon switches on after the request. The info button stays
			    	// visible from the reset at the top.
			    	activity.recommendFavorite(position);
			    	ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
                }
            });
		}

        return row;
    }
    
    /**
     * Rereads search and favorite from the activity and redraws the list. The other cached tables
     * and byte arrays are not refreshed.
     */
    public void getData() {
    	this.search = this.activity.getSearch();
    	this.favorite = this.activity.getFavorite();
        notifyDataSetChanged();
    }
}
