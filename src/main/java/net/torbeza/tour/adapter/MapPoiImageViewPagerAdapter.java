/*
 * Pages through the image URLs of MapPoiActivity in a ViewPager, one inflated page per URL. Each
 * image is loaded through the application's shared ImageLoader, with memory and disc caching on.
 * The adapter uses the older View-based PagerAdapter callbacks and casts the container to
 * ViewPager to add and remove pages. The URL list reference is taken once, so its current size
 * always sets the page count.
 */
package net.torbeza.tour.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MapPoiActivity;

public class MapPoiImageViewPagerAdapter extends PagerAdapter {

    private MapPoiActivity activity;
    private ImageLoader imageLoader;
    private ArrayList<String> images;

    public MapPoiImageViewPagerAdapter(MapPoiActivity activity) {
        this.activity = activity;
        this.images = this.activity.images;
        this.imageLoader = this.activity.application.getImageLoader();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(View view, int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout llView = (LinearLayout) inflater.inflate(R.layout.map_poi_image_view_pager_adapter, null, false);

        ImageView ivImage;

        ivImage = llView.findViewById(R.id.ivImage);

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

        // If loading fails to start, the exception is swallowed and the page stays without an
        // image.
        try {
            imageLoader.displayImage(images.get(position), ivImage, displayImageOptions);
        } catch (Exception ignore) {
        }

        ViewPager viewPager = (ViewPager) view;
        // The page view itself is returned as the key object, which is why isViewFromObject
        // compares by identity.
        viewPager.addView(llView, 0);
        return llView;
    }

    @Override
    public void destroyItem(View view, int position, Object object) {
        ViewPager viewPager = (ViewPager) view;
        // Removes the same view that instantiateItem returned for this position.
        viewPager.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(View view) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returns null, so no adapter state is kept across recreation; restoreState likewise
        // ignores what it is given.
        return null;
    }

    @Override
    public void startUpdate(View view) {
    }
}
