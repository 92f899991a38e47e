/*
 * Fills the map screen's result list from the activity's search table. In each search row, column
 * 2 picks the kind of entry and column 0 is an index into one of three sources: the packed
 * location bytes, the address table or the POI table. getView reuses one inflated row layout and
 * resets its shared widgets. It then fills the texts and sets click listeners that call back into
 * the activity for marking the map, routing, detail views and favorites. The search and favorite
 * tables are only read again in getData, which must follow any change the activity makes to them.
 */
package net.torbeza.tour.adapter;

import android.content.Intent;
import android.content.res.Resources;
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

import net.torbeza.tour.R;
import net.torbeza.tour.activity.BusStationActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;

public class MapNearPoiViewAdapter extends BaseAdapter {
	private MapActivity activity;
	/**
	 * Current result rows. Column 0 is an index and column 2 a kind code. Null means the list is
	 * empty.
	 */
	private DataTable search;
	/**
	 * Favorites. Their column 4 is compared with a POI's column 0 to decide whether the star is
	 * lit.
	 */
	private DataTable favorite;
	private DataTable addressPois;
	private DataTable pois;
	/**
	 * Packed location records, 16 bytes each, so record n starts at byte n*16.
	 */
	private byte[] poiLocs;
	/**
	 * Packed station records, 20 bytes each, scanned linearly. The first int is a station id and
	 * the second a POI index.
	 */
	private byte[] busStations;
	/**
	 * Resources for the app's current locale from Utils, so row labels follow that locale.
	 */
	private Resources res;
	/**
	 * Title size in pixels, taken from a freshly inflated row. The address branch shrinks the
	 * title to 13dip, so every bind restores this value to keep a recycled row from keeping the
	 * smaller size.
	 */
	private float titleTextSize;
	
	/**
	 * Takes table references from the activity and its application once. Later replacements of
	 * search or favorite are not seen until getData runs.
	 */
	public MapNearPoiViewAdapter(MapActivity activity) {
		this.activity = activity;
		search = this.activity.getSearch();
		addressPois = this.activity.getAddressSearch();
		pois = this.activity.application.getPois();
		poiLocs = this.activity.application.getPoiLocs();
		busStations = this.activity.application.getBusStations();
		favorite = this.activity.getFavorite();
		res = Utils.getCurrentLocaleResources(activity);
	}

	/**
	 * Gives 0 while search is null, so nothing is bound before results exist.
	 */
	public int getCount() {
		if (search != null)
			return search.size();
		else
			return 0;
	}

	/**
	 * Assumes search is non-null, which holds for any position below a non-zero getCount.
	 */
	public Object getItem(int position) {
		return search.get(position);
	}

	/**
	 * The position doubles as the id, so ids change whenever getData reloads the rows.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Asks the list to rebind from the current tables. The position argument is not read, so the
	 * table must already reflect the change.
	 */
	public void Remove (int position) {
		this.notifyDataSetChanged();		
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout llView = null;

		// A recycled view is cast straight to the LinearLayout root of map_search_adapter.
		if (convertView != null) {
			llView = (LinearLayout) convertView;
		} else {
			llView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.map_search_adapter, parent, false);
		}

		LinearLayout llMarkLocation = (LinearLayout) llView.findViewById(R.id.llMarkLocation);
		LinearLayout llPath = (LinearLayout) llView.findViewById(R.id.llPath);
		LinearLayout llViewInfo = (LinearLayout) llView.findViewById(R.id.llViewInfo);
		LinearLayout llFavoriteTap = (LinearLayout) llView.findViewById(R.id.llFavoriteTap);

		LinearLayout llTitleContainer = (LinearLayout) llView.findViewById(R.id.llTitleContainer);
		
		TextView tvTitle = (TextView) llView.findViewById(R.id.tvTitle);
		TextView tvTitlePrefix = (TextView) llView.findViewById(R.id.tvTitlePrefix);
		TextView tvDistance = (TextView) llView.findViewById(R.id.tvDistance);
		TextView tvOverview = (TextView) llView.findViewById(R.id.tvOverview);
		TextView tvContentType = (TextView) llView.findViewById(R.id.tvContentType);
		TextView tvLocation = (TextView) llView.findViewById(R.id.tvLocation);
		TextView tvInfo = (TextView) llView.findViewById(R.id.tvInfo);
		
		TextView tvFindWay = (TextView) llView.findViewById(R.id.tvFindWay);
		tvFindWay.setText(res.getString(R.string.m0103));
		
		ImageView ivFavorite = (ImageView) llView.findViewById(R.id.ivFavorite);
		// Recycled rows carry state from their last kind. So the prefix, content type, info
		// button, star icon and the title and star listeners (set only by the last branch) are
		// reset before any branch runs.
		tvTitlePrefix.setVisibility(View.GONE);
		tvLocation.setText(res.getString(R.string.m0040));
		tvInfo.setText(res.getString(R.string.m0041));
		if (convertView == null) {
			// Only a fresh inflate still has the layout's own title size, so it is captured here
			// and nowhere else.
			this.titleTextSize = tvTitle.getTextSize();
		}
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize);
		tvContentType.setText("");
		llViewInfo.setVisibility(View.VISIBLE);
		ivFavorite.setBackgroundResource(R.drawable.btn_favoriteoff);
		llTitleContainer.setOnClickListener(null);
		llTitleContainer.setClickable(false);
		ivFavorite.setOnClickListener(null);
		ivFavorite.setClickable(false);

		// The kind code comes from search column 2. Integer.parseInt throws if it isn't numeric.
		if (Integer.parseInt(search.get(position).get(2)) == 0) {
			//poi-start
			final int poiLocIndex = Integer.parseInt(search.get(position).get(0));
			// location record: latitude, longitude, poi index (little endian)
			ByteBuffer buffer = ByteBuffer.wrap(poiLocs, poiLocIndex * 16, 12);
			// The wrap reads only the first 12 bytes of the record. For poiLocIndex 3 the floats
			// come from bytes 48–55 and the POI index from bytes 56–59. order() returns the same
			// buffer, so the reads advance in sequence.
			final float latitude = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			final float longitude = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			final int poiIndex = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
			// Distance from the map's current centre to this entry, in whatever unit
			// Utils.distFrom returns.
			float distance = Utils.distFrom((float) activity.getMap().getModel().mapViewPosition.getCenter().latitude, (float) activity.getMap().getModel().mapViewPosition.getCenter().longitude, latitude, longitude);
			// Values above 100 show blank. A value of 42.37 shows as "42.4" through %.1f in the
			// default locale.
			if (distance > 100) {
				tvDistance.setText("");
			} else {
				tvDistance.setText(String.format("%.1f", distance));
			}
			// The title column is pipe-separated. A limit of -1 keeps trailing empty fields, so
			// the length check below counts them.
			final String[] strArray = pois.get(poiIndex).get(1).split("\\|", -1);
			final String title = Utils.fullTitle(pois.get(poiIndex).get(1));
			// Content types "9" and "10" get the activity's station suffix appended.
			if (pois.get(poiIndex).get(3).equals("9")) {
				tvTitle.setText(title + activity.getStation());
			} else if (pois.get(poiIndex).get(3).equals("10")) {
				tvTitle.setText(title + activity.getStation());
			} else {
				tvTitle.setText(title);
			}
			
			tvOverview.setText(pois.get(poiIndex).get(2));
			
			// Outside languages "1" and "4", an empty column 2 falls back to pipe field 3 and then
			// field 4. This needs at least five fields.
			if (!activity.application.getUserLang().equals("1") && !activity.application.getUserLang().equals("4") && pois.get(poiIndex).get(2).length() == 0 && strArray.length > 4) {
				if (strArray[3].length() > 0) {
					tvOverview.setText(strArray[3]);
				} else if (strArray[4].length() > 0) {
					tvOverview.setText(strArray[4]);
				}
			}
			
			// Looks up POI column 3 against column 0 of the content-type table and shows column 2
			// of the first match. With no match the text stays blank from the reset.
			for (int i = 0; i < activity.getContentType().size(); i++) {
				if (pois.get(poiIndex).get(3).equals(activity.getContentType().get(i).get(0))) {
					tvContentType.setText(activity.getContentType().get(i).get(2));
					break;
				}
			}
			// The info button is hidden when the full title is blank.
			if (title.trim().length() == 0) {
				llViewInfo.setVisibility(View.GONE);
			} else {
				llViewInfo.setVisibility(View.VISIBLE);
			}
			
			llMarkLocation.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Logs action "117" with the POI id, records the latest index, then centres
					// the map on the coordinates read from the record.
					activity.application.action("117", pois.get(poiIndex).get(0), true);
					activity.application.setLatestPoiIndex(poiIndex);
					activity.viewLocationLatLon(title, latitude, longitude, 5);
					activity.addRecentSearchWord(title, -1, latitude, longitude);
					activity.application.removePreMapPoi();
					activity.application.removePreStationPoi();
				}
			});

			llPath.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.application.action("188", pois.get(poiIndex).get(0), true);
					activity.viewPath(title, latitude, longitude, pois.get(poiIndex).get(0));
				}
            });
			
			// The logged action code depends on whether column 4 is "10". Column 4 is also parsed
			// as an int for poiView, so a non-numeric value throws on click.
			llViewInfo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (pois.get(poiIndex).get(4).equals("10")) {
						activity.application.action("727", pois.get(poiIndex).get(0), true);
					} else {
						activity.application.action("127", pois.get(poiIndex).get(0), true);
					}
					activity.poiView(poiIndex, position, Integer.valueOf(pois.get(poiIndex).get(4)), poiLocIndex);
					activity.application.removePreMapPoi();
					activity.application.removePreStationPoi();
				}
			});
			llFavoriteTap.setOnClickListener(new OnClickListener() {
				private boolean isClicked = false;
				public void onClick(View v) {
					activity.application.action("127", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
					// This kind stores its favorite by coordinates and POI id and leaves the star
					// icon as it is.
					activity.addBranchFavorite(title, latitude, longitude, pois.get(poiIndex).get(0));
				}
			});			
			//poi-end			
		} else if (Integer.parseInt(search.get(position).get(2)) == 3) {
			//address-start
			final int addressPoiIndex = Integer.parseInt(search.get(position).get(0));
			// Address rows keep longitude in column 1 and latitude in column 2, the reverse of the
			// reading order used for the location records.
			final float longitude = Float.parseFloat(addressPois.get(addressPoiIndex).get(1));
			final float latitude = Float.parseFloat(addressPois.get(addressPoiIndex).get(2));
			float distance = Utils.distFrom((float) activity.getMap().getModel().mapViewPosition.getCenter().latitude, (float) activity.getMap().getModel().mapViewPosition.getCenter().longitude, latitude, longitude);
			if (distance > 100) {
				tvDistance.setText("");
			} else {
				tvDistance.setText(String.format("%.1f", distance));
			}			
			// Addresses use column 17 as the title at 13dip, which is why titleTextSize is
			// restored on every bind.
			tvTitle.setText(addressPois.get(addressPoiIndex).get(17));
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			
			// For language "1" or "4" the overview is left empty.
			if (activity.application.getUserLang().equals("1") || activity.application.getUserLang().equals("4")) {
				tvOverview.setText("");
			} else {
				tvOverview.setText(addressPois.get(addressPoiIndex).get(18));
			}
						
			llMarkLocation.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					StringBuilder sb = new StringBuilder();
					// The logged value joins columns 6 to 10 with commas, for example "a,b,c,d,e".
					// Empty columns still leave their commas.
					sb = sb.append(addressPois.get(addressPoiIndex).get(6)).append(",")
						.append(addressPois.get(addressPoiIndex).get(7)).append(",")
						.append(addressPois.get(addressPoiIndex).get(8)).append(",")
						.append(addressPois.get(addressPoiIndex).get(9)).append(",")
						.append(addressPois.get(addressPoiIndex).get(10));
					
					activity.application.action("115", sb.toString(), true);
					activity.application.setLatestPoiIndex(addressPoiIndex);
					activity.viewLocationLatLon(addressPois.get(addressPoiIndex).get(17), latitude, longitude, 5);
					activity.addRecentSearchWord(addressPois.get(addressPoiIndex).get(17), -1, latitude, longitude);
					activity.application.removePreMapPoi();
					activity.application.removePreStationPoi();
				}
			});

			llPath.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					StringBuilder sb = new StringBuilder();
					sb = sb.append(addressPois.get(addressPoiIndex).get(6)).append(",")
						.append(addressPois.get(addressPoiIndex).get(7)).append(",")
						.append(addressPois.get(addressPoiIndex).get(8)).append(",")
						.append(addressPois.get(addressPoiIndex).get(9)).append(",")
						.append(addressPois.get(addressPoiIndex).get(10));
					
					activity.application.action("188", sb.toString(), true);
					// Addresses have no POI id, so "-1" is passed.
					activity.viewPath(addressPois.get(addressPoiIndex).get(17), latitude, longitude, "-1");
				}
			});	
			
			llViewInfo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Addresses have no detail view; tapping info only shows a toast.
					Toast.makeText(activity, activity.getString(R.string.m0057), Toast.LENGTH_LONG).show();
				}
			});
			
			llFavoriteTap.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Adds the favorite by position and lights the star at once. Favorites are
					// only re-read in getData.
					activity.addFavorite(position);
					ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
				}
			});
			//address-end
		} else {
			// Any other kind code lands here, and column 0 indexes the POI table directly.
			final int poiIndex = Integer.parseInt(search.get(position).get(0));
			final float longitude;
			final float latitude;

			// POI column 5 holds the location record index. A missing or non-numeric value leaves
			// -1.
			int latLonIndex = -1;
			try {
				latLonIndex = Integer.parseInt(pois.get(poiIndex).get(5));
			} catch (Exception ex) {}
			tvOverview.setText(pois.get(poiIndex).get(2));
			// 10000 is above the 100 threshold, so the distance shows blank when there is no
			// location.
			float distance = 10000;
			// Only positive indexes are read, so record 0 is handled the same as no location.
			if (latLonIndex > 0) {
				// location record: latitude, longitude, POI row, flag byte (little endian)
				ByteBuffer buffer = ByteBuffer.wrap(poiLocs, latLonIndex * 16, 16);
				latitude = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				longitude = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				// The row int is read to move past it to the flag byte at record offset 12.
				int poiRow = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				byte iconType = buffer.order(ByteOrder.LITTLE_ENDIAN).get();
				distance = Utils.distFrom((float) activity.getMap().getModel().mapViewPosition.getCenter().latitude, (float) activity.getMap().getModel().mapViewPosition.getCenter().longitude, latitude, longitude);
				// Flag byte 20, combined with a current timestamp below a fixed cutoff, shows the
				// prefix and sets a fixed overview text.
				if ((int) iconType == 20 && Utils.timestamp() < 1444834800) {
		    		tvTitlePrefix.setVisibility(View.VISIBLE);
		    		tvOverview.setText("分享韩国行美照，丰盛奖品等你来拿！");
				}
			} else {
				// Both final coordinates must be assigned on every path. Here 0,0 is later passed
				// to addRecentSearchWord.
				latitude = 0;
				longitude = 0;
			}
	        final String[] strArray = pois.get(poiIndex).get(1).split("\\|", -1);
	        final String title = Utils.fullTitle(pois.get(poiIndex).get(1));

			if (pois.get(poiIndex).get(3).equals("9")) {
				tvTitle.setText(title + activity.getStation());
			} else if (pois.get(poiIndex).get(3).equals("10")) {
				tvTitle.setText(title + activity.getStation());
			} else {
				tvTitle.setText(title);
			}

			if (distance > 100) {
				tvDistance.setText("");
			} else {
				tvDistance.setText(String.format("%.1f", distance));
			}

            // This runs after the flag-20 text, so with an empty column 2 and enough pipe fields
            // it replaces that text.
            if (!activity.application.getUserLang().equals("1") && !activity.application.getUserLang().equals("4") && pois.get(poiIndex).get(2).length() == 0 && strArray.length > 4) {
	            if (strArray[3].length() > 0) {
	                tvOverview.setText(strArray[3]);
	            } else if (strArray[4].length() > 0) {
	                tvOverview.setText(strArray[4]);
	            }
            }
			for (int i = 0; i < activity.getContentType().size(); i++) {
				if (pois.get(poiIndex).get(3).equals(activity.getContentType().get(i).get(0))) {
					tvContentType.setText(activity.getContentType().get(i).get(2));
					break;
				}
			}

			// Scans the favorites for one whose column 4 equals this POI's id. When favorites are
			// null the star stays off.
			boolean isFavorite = false;
			if (favorite != null) {
				for (int i = 0; i < favorite.size(); i++) {
					if (pois.get(poiIndex).get(0).equals(favorite.get(i).get(4))) {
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
			
			// Title tap. For content type "10" it opens the matching bus station; other types open
			// the POI detail view.
			llTitleContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (pois.get(poiIndex).get(3).equals("10")) {
						// bus station records: station id, poi index (20 bytes each)
						int stationId = 0;
						// Integer division drops any trailing partial record. Only the first 8
						// bytes of each record are read.
						for (int k = 0; k < busStations.length/20; k++) {
							ByteBuffer buffer = ByteBuffer.wrap(busStations, k * 20, 20);
							int id = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
							int poiIdx = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
							
							if (poiIndex == poiIdx) {
								stationId = id;
								break;
							}
						}
						
						// A stationId of 0 means no record matched, so nothing opens, but the
						// pre-map and pre-station POIs are still cleared below.
						if (stationId != 0) {
							activity.application.action("727", String.valueOf(pois.get(poiIndex).get(0)), true);

							// Log state is turned off before BusStationActivity is started.
							activity.setLogState(false);
			                
			                Intent intent = new Intent(activity, BusStationActivity.class);
			                intent.putExtra("stationId", String.valueOf(stationId));
			                activity.startActivity(intent);
						}
					} else {
						activity.application.action("127", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
						activity.poiView(poiIndex, position, 0, -1);
					}
					activity.application.removePreMapPoi();
					activity.application.removePreStationPoi();
				}
			});			
			llMarkLocation.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Unlike the first kind, this logs the search text with the id and marks the
					// map by POI index rather than by coordinates.
					activity.application.action("117", pois.get(poiIndex).get(0) + "," + activity.getSearchText(), true);
					activity.application.setLatestPoiIndex(poiIndex);
					activity.viewLocation(poiIndex, position, 5);
					// Column 0 is parsed as the numeric POI id, so a non-numeric value throws on
					// click.
					activity.addRecentSearchWord(title, Integer.parseInt(pois.get(poiIndex).get(0)), latitude, longitude);
					activity.changeViewToMarkLocation();
					activity.application.removePreMapPoi();
					activity.application.removePreStationPoi();
				}
			});

			llPath.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.application.action("188", pois.get(poiIndex).get(0), true);
					// The route is found by POI index and list position rather than by
					// coordinates.
					activity.viewPathIndex(poiIndex, position);
				}
            });

			// Does the same station lookup as the title tap, but logs action "127" without the
			// search text.
			llViewInfo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (pois.get(poiIndex).get(3).equals("10")) {
						int stationId = 0;
						for (int k = 0; k < busStations.length/20; k++) {
							ByteBuffer buffer = ByteBuffer.wrap(busStations, k * 20, 20);
							int id = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
							int poiIdx = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
							
							if (poiIndex == poiIdx) {
								stationId = id;
								break;
							}
						}
						
						if (stationId != 0) {
							activity.application.action("727", String.valueOf(pois.get(poiIndex).get(0)), true);

							activity.setLogState(false);
			                
			                Intent intent = new Intent(activity, BusStationActivity.class);
			                intent.putExtra("stationId", String.valueOf(stationId));
			                activity.startActivity(intent);
						}
					} else {
						activity.application.action("127", pois.get(poiIndex).get(0), true);
						activity.poiView(poiIndex, position, 0, -1);
					}
					activity.application.removePreMapPoi();
					activity.application.removePreStationPoi();
				}
			});
			// The tap area and the star both call addFavorite for this position and light the
			// icon. Neither one removes a favorite.
			llFavoriteTap.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.addFavorite(position);
					ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
				}
			});
			
			ivFavorite.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.addFavorite(position);
					ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
				}
			});
		}

		return llView;
	}

	/**
	 * Re-reads search and favorite from the activity and rebinds. Call it after the activity
	 * replaces either table so that getCount and the rows agree.
	 */
	public void getData() {
		search = activity.getSearch();
		favorite = activity.getFavorite();		
		notifyDataSetChanged();
	}
}
