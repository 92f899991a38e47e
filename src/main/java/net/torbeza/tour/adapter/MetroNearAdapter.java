/*
 * Fills the list of nearby POIs on the POI screen, where each search row holds a POI table index
 * in column 0 and a distance in column 1. getView reads that POI's row and its 16-byte location
 * record, shows title, distance, overview, content type and favorite state, and wires tap targets
 * for marking the location, finding a path, opening details and adding a favorite. The map
 * activity is taken once from the application in the constructor and may be null, so every map
 * call checks it first. getData reloads the search and favorite tables from the activity before
 * notifying the list.
 */
package net.torbeza.tour.adapter;

import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.activity.MapPoiActivity;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;

public class MetroNearAdapter extends BaseAdapter {
	private MapPoiActivity activity;
	private MapActivity mapActivity;
	private DataTable search;
	private DataTable pois;
	private DataTable favorite;
	private byte[] poiLocs;
	/**
	 * Resources for the user's current locale, so labels follow the chosen app language rather
	 * than the device default.
	 */
	private Resources res;

	public MetroNearAdapter(final MapPoiActivity activity) {
		this.activity = activity;
		this.mapActivity = this.activity.application.getMapActivity();
		this.search = this.activity.getSearch();
		this.pois = this.activity.application.getPois();
		this.poiLocs = this.activity.application.getPoiLocs();
		this.favorite = this.activity.getFavorite();
		res = Utils.getCurrentLocaleResources(activity);
	}

	@Override
	public int getCount() {
		return search != null ? search.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return search.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	public void Remove(int position) {
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// 取得view
		if (view == null) {

			view = LayoutInflater.from(activity).inflate(R.layout.map_search_adapter, parent, false);

		}

		LinearLayout llMarkLocation = (LinearLayout) view.findViewById(R.id.llMarkLocation);
		LinearLayout llPath = (LinearLayout) view.findViewById(R.id.llPath);
		LinearLayout llViewInfo = (LinearLayout) view.findViewById(R.id.llViewInfo);
		LinearLayout llFavoriteTap = (LinearLayout) view.findViewById(R.id.llFavoriteTap);
		LinearLayout llMapSearchParent = (LinearLayout) view.findViewById(R.id.llMapSearchParent);

		ImageView ivFavorite = (ImageView) view.findViewById(R.id.ivFavorite);

		// 選項
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvTitlePrefix = (TextView) view.findViewById(R.id.tvTitlePrefix);
		TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);
		TextView tvOverview = (TextView) view.findViewById(R.id.tvOverview);
		TextView tvContentType = (TextView) view.findViewById(R.id.tvContentType);
		TextView tvLocation = (TextView) view.findViewById(R.id.tvLocation);
		TextView tvInfo = (TextView) view.findViewById(R.id.tvInfo);
		TextView tvFindWay = (TextView) view.findViewById(R.id.tvFindWay);

		// Fixed labels are reset on every call because the row view may be recycled.
		tvFindWay.setText(res.getString(R.string.m0103));

		tvTitlePrefix.setVisibility(View.GONE);
		tvLocation.setText(res.getString(R.string.m0040));
		tvInfo.setText(res.getString(R.string.m0041));

		int poiIndex = Integer.parseInt(search.get(position).get(0));

		// Column 5 must hold a numeric location index here; a non-numeric value throws.
		int locIndex = Integer.parseInt(pois.get(poiIndex).get(5));

		// Reads the whole 16-byte record: lat, lng, a POI row int, then one icon byte at offset 12.
		// For locIndex 2 the record spans bytes 32 to 47 and the icon byte is byte 44.
		ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, locIndex * 16, 16);
		final float lat = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		final float lng = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		final int poiRow = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
		byte iconType = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).get();

		final int type = Integer.parseInt(pois.get(poiIndex).get(3).trim());

		String[] titles = pois.get(poiIndex).get(1).split("\\|", -1);

		String fullTitle = Utils.fullTitle(pois.get(poiIndex).get(1));

		// Only category "9" gets the station suffix; Html.fromHtml(...).toString() strips any
		// markup before display.
		if (pois.get(poiIndex).get(3).equals("9")) {
			tvTitle.setText(Html.fromHtml(fullTitle + activity.getStation()).toString());
		} else {
			tvTitle.setText(fullTitle);
		}

		DataRow g_row = search.get(position);

		// One decimal in the default locale, so "1.234" shows as "1.2", or "1,2" where the locale
		// uses a comma separator.
		tvDistance.setText(String.format("%.1f", Float.parseFloat(g_row.get(1))));
		tvOverview.setText(Html.fromHtml(pois.get(poiIndex).get(2)).toString());

		// For languages other than "1" and "4", an empty overview falls back to the fourth, then
		// the fifth, pipe-separated part of the title; this needs at least five parts, so
		// "a|b|c||e" shows "e".
		if (!activity.application.getUserLang().equals("1")
				&& !activity.application.getUserLang().equals("4")) {
			if (pois.get(poiIndex).get(2).length() == 0) {
				if (titles.length > 4) {
					if (titles[3].length() > 0) {
						tvOverview.setText(Html.fromHtml(titles[3]).toString());
					} else if (titles[4].length() > 0) {
						tvOverview.setText(Html.fromHtml(titles[4]).toString());
					}
				}
			}
		}

		// For icon byte 20, while the current timestamp is below the fixed cutoff, the prefix is
		// shown and the overview is replaced by fixed text.
		if (iconType == 20 && Utils.timestamp() < 1444834800L) {
			tvTitlePrefix.setVisibility(View.VISIBLE);
			tvOverview.setText("\u5206\u4eab\u97e9\u56fd\u884c\u7f8e\u7167\uff0c\u4e30\u76db\u5956\u54c1\u7b49\u4f60\u6765\u62ff\uff01");
		}

		// Linear scan of the content types; the first whose column 0 equals the POI's category
		// supplies the label from column 2.
		for (int i = 0; i < activity.getContentType().size(); i++) {
			if (pois.get(poiIndex).get(3).equals(activity.getContentType().get(i).get(0))) {
				tvContentType.setText(Html.fromHtml(activity.getContentType().get(i).get(2)).toString());
				break;
			}

		}

		// Returns to the map: other screens are closed, the tap is logged, this activity finishes,
		// and only then is the map told to show and mark the POI.
		llMarkLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				activity.setLogState(false);
				if (activity.application.getMainActivity() != null) {
					activity.application.getMainActivity().menuSelect(0);
				}
				if (activity.application.getFavoriteActivity() != null) {
					activity.application.getFavoriteActivity().finish();
				}
				if (activity.application.getMapPoiActivity() != null) {
					activity.application.getMapPoiActivity().finish();
					activity.application.setMapPoiActivity(null);
				}
				activity.application.action("113", pois.get(poiIndex).get(0), true);
				activity.finish();
				if (mapActivity != null) {
					// 到地圖定位
					mapActivity.viewLocation(poiIndex, -1, 6);
					mapActivity.changeViewToMarkLocation();
					activity.application.removePreStationPoi();
				}
			}
		});

		llPath.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setLogState(false);
				if (mapActivity != null) {
					mapActivity.viewPathIndex(poiIndex, -1);
				}
				activity.application.action("184", pois.get(poiIndex).get(0), true);
			}
		});

		llViewInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setLogState(false);
				activity.application.action("123", pois.get(poiIndex).get(0), true);
				if (mapActivity != null) {
					mapActivity.poiView(poiIndex, -1, 0, Integer.valueOf(pois.get(poiIndex).get(5)));
				}
			}
		});

		// Tapping anywhere on the row does the same as the info button.
		llMapSearchParent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setLogState(false);
				activity.application.action("123", pois.get(poiIndex).get(0), true);
				if (mapActivity != null) {
					mapActivity.poiView(poiIndex, -1, 0, Integer.valueOf(pois.get(poiIndex).get(5)));
				}
			}
		});

		// A POI counts as a favorite when its column 0 equals column 4 of any favorite row,
		// checked linearly for every row drawn.
		boolean fv = false;
		if (favorite != null) {
			for (int j = 0; j < favorite.size(); j++) {
				if (pois.get(poiIndex).get(0).equals(favorite.get(j).get(4))) {
					fv = true;
					break;
				}
			}
		}

		if (fv) {
			ivFavorite.setBackgroundResource(R.drawable.btn_favorite);
		} else {
			ivFavorite.setBackgroundResource(R.drawable.btn_favoriteoff);
		}

		llFavoriteTap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search row is read again at tap time; the icon is switched to the on state
				// right after addFavorite is called, without checking the favorite table again.
				activity.addFavorite(Integer.parseInt(search.get(position).get(0)), true);
				ivFavorite.setBackground(res.getDrawable(R.drawable.btn_favorite));
			}
		});

		ivFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.addFavorite(Integer.parseInt(search.get(position).get(0)), true);
				ivFavorite.setBackground(res.getDrawable(R.drawable.btn_favorite));
			}
		});

		return view;
	}

	public void getData() {
		search = activity.getSearch();
		favorite = activity.getFavorite();
		notifyDataSetChanged();
	}
}
