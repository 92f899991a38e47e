/*
 * Shows the user's saved favorite places in a RecyclerView, one row per record of the favorite
 * table. The constructor takes the favorite table, the POI table, the packed POI location bytes
 * and the map activity from the activity's application. Each bind reads the row's name,
 * coordinates and POI id, finds the matching POI row, shows a distance from the GPS fix or else
 * from the map center, and wires clicks that call back into FavoriteActivity. A long press toggles
 * a per-row delete button; the adapter remembers the last row it opened, so opening another row
 * closes that one first.
 */
package net.torbeza.tour.adapter;

import android.content.res.Resources;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.FavoriteActivity;
import net.torbeza.tour.activity.MapActivity;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.Utils;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder>
{
    /**
     * Can be null; it is used only as the fallback source of a position when GPS gives no fix.
     */
    private MapActivity mapActivity;
    /**
     * Shared by all rows and overwritten by each bind whose POI id is positive, so click handlers
     * read the per-row copy rowPoiIndex instead.
     */
    private int poiIndex;
    private int[] order = null;
    private DataTable pois;
    /**
     * Packed records 16 bytes apart, addressed by the number in column 5 of a POI row.
     */
    private byte[] poiLocs;
    private FavoriteActivity activity;
    private Resources res;
    private GPSTracker gps;
    private DataTable favorite;

    /**
     * Reads the shared tables once; only the favorite table is refreshed later, by getData. The
     * resources follow the current locale, so row labels use the app's chosen language.
     */
    public FavoriteAdapter (FavoriteActivity activity)
    {
        this.activity = activity;
        this.mapActivity = this.activity.application.getMapActivity();
        this.favorite = this.activity.getFavorite();
        pois = this.activity.application.getPois();
        poiLocs = this.activity.application.getPoiLocs();
        gps = new GPSTracker(activity);
        res = Utils.getCurrentLocaleResources(activity);
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favorite_adapter, viewGroup, false);
        return new FavoriteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final FavoriteViewHolder holder, final int position) {

        holder.bind(position);
    }

    @Override
    public int getItemCount() {

        // A null favorite table is treated as an empty list.
        if(this.favorite!=null)
            return this.favorite.size();
        else
        return 0;
    }

    /**
     * The index is not used; the call only redraws every row, so the favorite table must already
     * reflect the removal.
     */
    public void Remove(int i){

        notifyDataSetChanged();
    }



    class FavoriteViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llFavoriteParent;
        LinearLayout llPath;
        LinearLayout llViewInfo;
        LinearLayout llBtnDeleteFavorite;
        LinearLayout llMarkLocation;
        TextView tvTitle;
        TextView tvTitlePrefix;
        TextView tvDistance;
        TextView tvOverview;
        TextView tvBtnDeleteFavorite;
        TextView tvLocation;
        TextView tvInfo;
        TextView tvKm;
        TextView tvFindWay;

        FavoriteViewHolder(@NonNull View view) {
            super(view);
            llFavoriteParent = (LinearLayout)view.findViewById(R.id.llFavoriteParent);
            llPath = (LinearLayout)view.findViewById(R.id.llPath);
            llViewInfo = (LinearLayout)view.findViewById(R.id.llViewInfo);
            llBtnDeleteFavorite = (LinearLayout)view.findViewById(R.id.llBtnDeleteFavorite);
            llMarkLocation = (LinearLayout)view.findViewById(R.id.llMarkLocation);
            tvTitle = (TextView)view.findViewById(R.id.tvTitle);
            tvTitlePrefix = (TextView)view.findViewById(R.id.tvTitlePrefix);
            tvDistance = (TextView)view.findViewById(R.id.tvDistance);
            tvOverview = (TextView)view.findViewById(R.id.tvOverview);
            tvBtnDeleteFavorite = (TextView)view.findViewById(R.id.tvBtnDeleteFavorite);
            tvLocation = (TextView)view.findViewById(R.id.tvLocation);
            tvInfo = (TextView)view.findViewById(R.id.tvInfo);
            tvKm = (TextView)view.findViewById(R.id.tvKm);
            tvFindWay = (TextView)view.findViewById(R.id.tvFindWay);

        }

        /**
         * Rows are recycled, so labels, the distance text, unit visibility and the title prefix
         * are reset first; otherwise values from the previously bound row would remain.
         */
        void bind(int position) {

            tvFindWay.setText(res.getString(R.string.m0103));

            tvKm.setText(res.getString(R.string.m0086));
            tvKm.setVisibility(View.VISIBLE);
            tvLocation.setText(res.getString(R.string.m0040));
            tvInfo.setText(res.getString(R.string.m0041));
            tvBtnDeleteFavorite.setText(res.getString(R.string.m0058));
            tvDistance.setText("");

            llBtnDeleteFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Passes the position captured at bind time together with this row's button
                    // and container views.
                    activity.removeFavoriteConfirm(position, tvBtnDeleteFavorite, llFavoriteParent);
                }
            });

            tvTitlePrefix.setVisibility(View.GONE);
            tvTitle.setText(favorite.get(position).get(0));



            // Column 3 holds latitude and column 2 longitude; a non-numeric value here, or in the
            // id column 4, throws NumberFormatException during binding.
            final float lat = Float.parseFloat(favorite.get(position).get(3));
            final float lng = Float.parseFloat(favorite.get(position).get(2));
            String name = favorite.get(position).get(0);
            final int poiId = Integer.parseInt(favorite.get(position).get(4));

            // A POI id of zero or less means the favorite has no linked POI, so the lookup is
            // skipped.
            if(poiId>0)
            {
                poiIndex =-1;

                // Linear scan matching the id's decimal text against column 0; for example id 42
                // matches "42" but not "042". If nothing matches, poiIndex stays -1.
                for (int i = 0; i < pois.size(); i++) {
                    if (pois.get(i).get(0).equals(String.valueOf(poiId))) {
                        poiIndex = i;
                        break;
                    }
                }
                if(poiIndex>=0)
                {
                    int idx = -1;
                    // An empty column 5 leaves idx at -1, so no location record is read.
                    if(pois.get(poiIndex).get(5).length()!=0) idx = Integer.parseInt(pois.get(poiIndex).get(5));
                    for (int j = 0; j < pois.get(poiIndex).size() ; j++) {
                        if(idx>=0) {

                            // The wrapped buffer starts at idx*16 with 12 bytes available, and
                            // get() reads the single byte at that start, so byte order has no
                            // effect; for idx 3 it reads byte 48. An index past the end of poiLocs
                            // throws IndexOutOfBoundsException.
                            short type = ByteBuffer.wrap(poiLocs, idx * 16, 12).order(ByteOrder.LITTLE_ENDIAN).get();

                            // The prefix and the overview text appear only for records of type 20
                            // while Utils.timestamp() is below the fixed cutoff.
                            if (type == 20 && Utils.timestamp() < 1444834800L) {
                                tvTitlePrefix.setVisibility(View.VISIBLE);
                                tvOverview.setText("分享韩国行美照，丰盛奖品等你来拿！");
                            }
                        }
                    }
                }
            }

            // Captured now because the poiIndex field is overwritten by later binds before any
            // click on this row happens.
            final int rowPoiIndex = poiId > 0 ? poiIndex : -1;
            Location loc = gps.getLocation();
            if(loc!=null)
            {
                // A live GPS fix takes priority. The distance is shown with one decimal in the
                // default locale, and only below 100; for example 3.456 is shown as "3.5", while
                // 150 leaves the text empty.
                float distance = Utils.distFrom((float)loc.getLatitude(), (float)loc.getLongitude(), lat, lng);
                if(distance<100.0f) tvDistance.setText(String.format("%.1f",distance));
            }
            else
            {
                // With no GPS fix, the center of the map view stands in for the user's position;
                // if there is no map activity, no distance is shown.
                if(mapActivity!=null) {
                    float distance = Utils.distFrom((float) mapActivity.getMap().getModel().mapViewPosition.getCenter().latitude,
                            (float) mapActivity.getMap().getModel().mapViewPosition.getCenter().longitude, lat, lng);
                    if (distance < 100.0f) tvDistance.setText(String.format("%.1f",distance));
                }
            }
            // INVISIBLE rather than GONE keeps the unit label's space, so the row layout does not
            // shift when no distance is shown.
            if(tvDistance.getText().toString().isEmpty())
                itemView.findViewById(R.id.tvKm).setVisibility(View.INVISIBLE);

            llMarkLocation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    activity.viewLocation(poiId, position);
                    // Earlier map and station markers are cleared, and the flag is set, after the
                    // activity has been asked to show this location.
                    activity.application.removePreMapPoi();
                    activity.application.removePreStationPoi();
                    activity.markLocationFlag=true;
                    // Only a row linked to a POI that has a location index records that POI and
                    // its location index in the application.
                    if(rowPoiIndex>=0 && !pois.get(rowPoiIndex).get(5).equals(""))
                    {
                        activity.application.setLatestPoiIndex(rowPoiIndex);
                        activity.application.setLatestPoiLocIndex(Integer.valueOf(pois.get(rowPoiIndex).get(5)));
                    }

                }
            });
            llPath.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    activity.viewPath(poiId,position);
                }
            });
            llViewInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    activity.viewMoreInfo(poiId,position,lat,lng);
                }
            });

            llFavoriteParent.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    llFavoriteParent.requestFocus();


                    // Long-pressing the row that is already open simply closes it.
                    if(preTvBtnDeleteFavorite==tvBtnDeleteFavorite && preLlFavoriteParent==llFavoriteParent) {

                        hidePreDeleteBtns();
                    }
                    else {
                        // Any other row that is open is closed first, then this row's button is
                        // toggled on or off.
                        hidePreDeleteBtns();
                        if(tvBtnDeleteFavorite.getVisibility() == View.GONE)
                        {
                            showDeleteBtn(tvBtnDeleteFavorite, llFavoriteParent);
                        }
                        else
                        {
                            hideDeleteBtn(tvBtnDeleteFavorite, llFavoriteParent);
                        }
                    }


                    // Returning true consumes the long press, so the click listener below does not
                    // also fire for it.
                    return true;
                }
            });

            llFavoriteParent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    activity.viewMoreInfo(poiId,position,lat, lng);
                }
            });
        }
    }



    /**
     * The row whose delete button was last opened by showDeleteBtn, shared across all rows; both
     * fields are null when none is recorded.
     */
    private TextView preTvBtnDeleteFavorite=null;
    private LinearLayout preLlFavoriteParent=null;

    /**
     * Keeps the row's measured width and applies a -300 px left margin, so the row slides left to
     * reveal the button. The LEFT_OF rule keeps it anchored to the margin view.
     */
    private void showDeleteBtn(TextView tvBtnDeleteFavorite, LinearLayout llFavoriteParent)
    {
        preLlFavoriteParent=llFavoriteParent;
        preTvBtnDeleteFavorite=tvBtnDeleteFavorite;

        tvBtnDeleteFavorite.setVisibility(View.VISIBLE);
        int computedWidth = llFavoriteParent.getMeasuredWidth();

        RelativeLayout.LayoutParams params = null;
        params = new RelativeLayout.LayoutParams(computedWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(-300, 0, 0, 0);
        params.addRule(RelativeLayout.LEFT_OF, R.id.vFavoriteItemMargin);

        llFavoriteParent.setLayoutParams(params);


    }

    /**
     * Restores the recorded row to zero margin and hides its button, then clears both references
     * even when nothing was recorded.
     */
    public void hidePreDeleteBtns()
    {

        if(preTvBtnDeleteFavorite!=null && preLlFavoriteParent!=null)
        {
            preTvBtnDeleteFavorite.setVisibility(View.GONE);

            int computedWidth = preLlFavoriteParent.getMeasuredWidth();

            RelativeLayout.LayoutParams params = null;
            params = new RelativeLayout.LayoutParams(computedWidth, ViewGroup.LayoutParams.MATCH_PARENT);

            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.LEFT_OF, R.id.vFavoriteItemMargin);
            preLlFavoriteParent.setLayoutParams(params);
        }

        preTvBtnDeleteFavorite=null;
        preLlFavoriteParent=null;
    }

    /**
     * Unlike hidePreDeleteBtns, this leaves preTvBtnDeleteFavorite and preLlFavoriteParent
     * unchanged.
     */
    public void hideDeleteBtn(TextView tvBtnDeleteFavorite, LinearLayout llFavoriteParent)
    {
        tvBtnDeleteFavorite.setVisibility(View.GONE);
        int computedWidth = llFavoriteParent.getMeasuredWidth();

        RelativeLayout.LayoutParams params = null;
        params = new RelativeLayout.LayoutParams(computedWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        params.addRule(RelativeLayout.LEFT_OF, R.id.vFavoriteItemMargin);
        llFavoriteParent.setLayoutParams(params);
    }

    /**
     * Re-reads the favorite table from the activity and redraws all rows, so the data set and item
     * count stay in step.
     */
    public void getData()
    {

        this.favorite = this.activity.getFavorite();
        notifyDataSetChanged();
    }
}
