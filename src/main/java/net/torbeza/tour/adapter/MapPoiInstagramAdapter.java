/*
 * Shows Instagram thumbnails for a POI in a RecyclerView, nine at a time, as square cells sized so
 * that three fit across the screen. Each dataset row gives an image URL in column 0 and a post
 * link in column 1. Tapping a cell reports action 1332 with the POI id and the link, turns logging
 * off and opens the link in InstagramWebViewActivity. The page counter and the canShowMore flag
 * decide getItemCount, and canShowMore() moves to the next page. The dataset size is fixed at
 * construction, so rows added later are not counted.
 */
package net.torbeza.tour.adapter;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.InstagramWebViewActivity;
import net.torbeza.tour.activity.MapPoiActivity;
import net.torbeza.tour.utility.DataTable;

@SuppressWarnings("TryWithIdenticalCatches")
public class MapPoiInstagramAdapter extends RecyclerView.Adapter<MapPoiInstagramAdapter.InstagramViewHolder> {

    private MapPoiActivity activity;
    private DataTable dataset;
    private final DisplayImageOptions options;
    private final ImageLoader imageLoader;
    private final int viewSize;
    private int page = 1;
    private boolean canShowMore = true;
    private final int totalSize;

    public MapPoiInstagramAdapter(DataTable dataset, MapPoiActivity activity) {
        this.dataset = dataset;
        this.activity = activity;
        // Later changes to the dataset's size are not seen, because all paging uses this stored
        // count.
        this.totalSize = dataset.size();
        this.options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
        this.imageLoader = activity.application.getImageLoader();
        // Screen width minus 40dp, split three ways. On a 1080 px screen at density 3, 40dp is 120
        // px, so each cell is (1080 - 120) / 3 = 320 px.
        this.viewSize = (activity.dm.widthPixels - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics())) / 3;
    }

    @NonNull
    @Override
    public InstagramViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View view = inflater.inflate(R.layout.map_poi_instagram_adapter, parent, false);

        view.getLayoutParams().height = this.viewSize;
        view.getLayoutParams().width = this.viewSize;

        return new InstagramViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InstagramViewHolder holder, int position) {
        // Any exception while binding, such as a missing column, leaves the cell with the no_image
        // background instead of crashing.
        try {
            final String link = this.dataset.get(position).get(1);

            String imageUrl = this.dataset.get(position).get(0);

            this.imageLoader.displayImage(imageUrl, holder.ivInstagramImage, this.options);

            holder.llInstagramParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.application.action("1332", activity.getPoiId() + "," + link, true);

                    activity.setLogState(false);

                    Intent intent = new Intent(activity, InstagramWebViewActivity.class);
                    intent.putExtra("uri", link);
                    activity.startActivity(intent);
                }
            });
        } catch (Exception e) {
            holder.ivInstagramImage.setBackground(activity.getResources().getDrawable(R.drawable.no_image));
        }
    }

    @Override
    public int getItemCount() {
        // Nine or fewer items are all shown at once and paging is switched off. With more items,
        // the count is page times nine until paging ends and is then the full size; for 25 items
        // it goes 9, then 18, then 25 once canShowMore is false.
        if (this.totalSize <= 9) {
            this.canShowMore = false;
            return this.totalSize;
        } else {
            return this.canShowMore ? this.page * 9 : this.totalSize;
        }
    }

    public int getItemSize() {
        return this.totalSize;
    }

    public boolean canShowMore() {
        // Reports the page number before it is incremented.
        this.activity.application.action("1330", this.activity.getPoiId() + "," + this.page, true);

        this.page++;

        // With 25 items, page 2 gives 25 > 18, so the list grows to 18 and true is returned. Page
        // 3 gives 25 > 27, which is false, so false is returned and getItemCount falls back to the
        // full size.
        if (this.totalSize > this.page * 9) {
            notifyDataSetChanged();
            this.canShowMore = true;
        } else {
            this.canShowMore = false;
        }

        return this.canShowMore;
    }

    class InstagramViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivInstagramImage;
        private LinearLayout llInstagramParent;

        private InstagramViewHolder(@NonNull View itemView) {
            super(itemView);

            this.ivInstagramImage = itemView.findViewById(R.id.ivInstagramImage);
            this.llInstagramParent = itemView.findViewById(R.id.llInstagramParent);
        }
    }
}
