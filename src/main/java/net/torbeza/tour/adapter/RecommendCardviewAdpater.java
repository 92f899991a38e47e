/*
 * Feeds a RecyclerView with one header row of five category tabs, followed by one card per
 * recommended item. Position 0 is always the header, and any later position p shows items.get(p-1)
 * and reads row p-1 of the activity's recommend table, which points into the application's
 * recommends table and from there into pois. The header's views are stored in public fields the
 * first time a header is inflated, so the tab listeners, clearCategoryView and dataChange all act
 * on that one header instance. While cards are bound, checkAddRecommendView asks the activity to
 * load views for newly reached rows and requests further pages, tracking progress in tempPosition
 * and pageNum.
 */
package net.torbeza.tour.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.RecommendActivity;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.RecommendItem;

public class RecommendCardviewAdpater extends RecyclerView.Adapter<RecommendCardviewAdpater.ViewHolder>  {
    /**
     * Filled only from the first inflated header and null before that; clearCategoryView uses
     * these without a null check, so it may run only after a header has been created.
     */
    public RelativeLayout rlAllTab = null, rlTourTab = null, rlStoreTab = null, rlFoodTab = null, rlCultureTab = null;
    public TextView tvAllTab = null, tvTourTab = null, tvStoreTab = null, tvFoodTab = null, tvCultureTab = null;
    public LinearLayout llAllTabOnBar = null, llTourTabOnBar = null, llStoreTabOnBar = null, llFoodTabOnBar = null, llCultureTabOnBar = null;
    public LinearLayout llCategoryList = null;
    /**
     * Position up to which loadRecommendView calls have already been issued; checkAddRecommendView
     * moves it forward and setTempPosition lets the activity reset it.
     */
    public int tempPosition = 0;
    public TextView tvRecommendTop = null, tvRecommendBottom = null;
    /**
     * Page number sent with the next 1310 action; it starts at 2 and is raised by one after each
     * request.
     */
    public int pageNum = 2;


    private final RecommendActivity activity;
    private final DataTable recommends;
    /**
     * Row i column 0 holds a row index into recommends for the card at adapter position i+1.
     */
    private final DataTable recommend;
    /**
     * Column 4 of each row is compared with column 0 of a poi row to decide whether a card is a
     * favourite; may be null.
     */
    private final DataTable favorite;
    private final DataTable pois;
    private final Context context;
    /**
     * Resources for the current locale, reloaded in dataChange so the header labels and colours
     * follow a language change.
     */
    private Resources res = null;

    private List<RecommendItem> items;

    /**
     * The four tables are read from the activity and application once; if either later swaps in a
     * different table object, this adapter keeps the old one.
     */
    public RecommendCardviewAdpater(RecommendActivity activity, List<RecommendItem> items) {
        this.activity = activity;
        this.recommends = this.activity.application.getRecommends();
        this.recommend = this.activity.getRecommend();
        this.favorite = this.activity.getFavorite();
        this.pois = this.activity.application.getPois();
        this.context = this.activity;
        this.items = items;
        res = Utils.getCurrentLocaleResources(activity);
    }

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so the header scrolls away with the cards rather than
        // staying pinned.
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each header field is assigned only while still null, so if the list inflates a second
        // header holder its views are ignored and the fields keep pointing at the first one.
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            view = inflater.inflate(R.layout.recommend_adapter_header, parent, false);
            if(llAllTabOnBar == null) llAllTabOnBar = view.findViewById(R.id.llAllTabOnBar);
            if(llTourTabOnBar == null) llTourTabOnBar = view.findViewById(R.id.llTourTabOnBar);
            if(llStoreTabOnBar == null) llStoreTabOnBar = view.findViewById(R.id.llStoreTabOnBar);
            if(llFoodTabOnBar == null) llFoodTabOnBar = view.findViewById(R.id.llFoodTabOnBar);
            if(llCultureTabOnBar == null) llCultureTabOnBar = view.findViewById(R.id.llCultureTabOnBar);
            if (rlAllTab == null) rlAllTab = view.findViewById(R.id.rlAllTab);
            if (rlTourTab == null) rlTourTab = view.findViewById(R.id.rlTourTab);
            if (rlStoreTab == null) rlStoreTab = view.findViewById(R.id.rlStoreTab);
            if (rlFoodTab == null) rlFoodTab = view.findViewById(R.id.rlFoodTab);
            if (rlCultureTab == null) rlCultureTab = view.findViewById(R.id.rlCultureTab);
            if(tvAllTab == null) tvAllTab = view.findViewById(R.id.tvAllTab);
            if(tvTourTab == null) tvTourTab = view.findViewById(R.id.tvTourTab);
            if(tvStoreTab == null) tvStoreTab = view.findViewById(R.id.tvStoreTab);
            if(tvFoodTab == null) tvFoodTab = view.findViewById(R.id.tvFoodTab);
            if(tvCultureTab == null) tvCultureTab = view.findViewById(R.id.tvCultureTab);
            if(llCategoryList == null) llCategoryList = view.findViewById(R.id.llCategoryList);
            if(tvRecommendTop == null) tvRecommendTop = view.findViewById(R.id.tvRecommendTop);
            if(tvRecommendBottom == null) tvRecommendBottom = view.findViewById(R.id.tvRecommendBottom);
            return new ViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.recommend_cardview_item, null);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        // For the header, the holder's own fields are not used; only the shared tab fields get
        // listeners.
        if (isHeader(viewHolder.getAdapterPosition())) {
            // Every tab listener follows the same order: clearCategoryView resets all five tabs,
            // the activity handles the switch, then this tab is coloured and its bar shown;
            // highlighting before the reset would be undone by it.
            rlAllTab.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    clearCategoryView();
                    activity.onRlAllTabClicked();
                    tvAllTab.setTextColor(res.getColor(R.color.MainColor));
                    llAllTabOnBar.setVisibility(View.VISIBLE);
                }
            });
            rlTourTab.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    clearCategoryView();
                    activity.onRlTourTabClicked();
                    tvTourTab.setTextColor(res.getColor(R.color.MainColor));
                    llTourTabOnBar.setVisibility(View.VISIBLE);
                }
            });
            rlStoreTab.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    clearCategoryView();
                    activity.onRlStoreTabClicked();
                    tvStoreTab.setTextColor(res.getColor(R.color.MainColor));
                    llStoreTabOnBar.setVisibility(View.VISIBLE);
                }
            });
            rlFoodTab.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    clearCategoryView();
                    activity.onRlFoodTabClicked();
                    tvFoodTab.setTextColor(res.getColor(R.color.MainColor));
                    llFoodTabOnBar.setVisibility(View.VISIBLE);
                }
            });
            rlCultureTab.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    clearCategoryView();
                    activity.onRlCultureTabClicked();
                    tvCultureTab.setTextColor(res.getColor(R.color.MainColor));
                    llCultureTabOnBar.setVisibility(View.VISIBLE);
                }
            });
            // Ends binding here so the header never reaches the card code below.
            return;
        } else {
            // Subtracts one to skip the header, e.g. adapter position 3 shows items.get(2).
            RecommendItem item = items.get(viewHolder.getAdapterPosition()-1);
            // The image is a slice of a byte array given by a start index and length, decoded each
            // time the card is bound.
            viewHolder.image.setImageBitmap(BitmapFactory.decodeByteArray(item.getRecommendImages(), item.getImageStartIdx(), item.getImageLength()));
            viewHolder.title.setText(item.getTitle());
            viewHolder.subtitle.setText(item.getSubTtitle());
            // A rating of 0 turns into the text "0.0", which the star block below tests to hide
            // the whole rating.
            viewHolder.ratingscore.setText(String.valueOf(item.getRatingScore()));

            // Two lookups take the card to its poi: for position 3, recommend row 2 column 0 gives
            // a recommends row, whose column 5 is parsed as the poi index; non-numeric text throws
            // NumberFormatException here.
            int recommendsRow = Integer.parseInt(this.recommend.get(viewHolder.getAdapterPosition()-1).get(0));
            final int poiIndex = Integer.parseInt(this.recommends.get(recommendsRow).get(5));
            // Clicking the card opens the poi details and reports action 1321 with the poi's
            // column 0 value.
            viewHolder.cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.viewMoreInfo(poiIndex);
                    activity.application.action("1321", pois.get(poiIndex).get(0), true);
                }
            });

            // check item is in Favorite
            boolean isSelect = false;
            // Linear scan that stops at the first favourite row whose column 4 equals the poi's
            // column 0; a null favorite table leaves the card unmarked.
            if (favorite != null) {
                for (int i = 0; i < favorite.size(); i++) {
                    if (pois.get(poiIndex).get(0).equals(favorite.get(i).get(4))) {
                        isSelect = true;
                        break;
                    }
                }
            }

            // set favorite view
            if(isSelect) {
                viewHolder.favoriteTap.setBackgroundResource(R.drawable.btn_favorite);
            } else {
                viewHolder.favoriteTap.setBackgroundResource(R.drawable.btn_favoriteoff);
            }
            // The position is read when the tap happens, not at bind time, so the favourite call
            // gets the card's current row even if items moved since binding.
            viewHolder.favoriteTap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.recommendFavorite(viewHolder.getAdapterPosition()-1);
                }
            });

            // set star layout
            if(viewHolder.ratingscore.getText().equals("0.0")){
                viewHolder.llStarOn1.setVisibility(View.GONE);
                viewHolder.llStarOn2.setVisibility(View.GONE);
                viewHolder.llStarOn3.setVisibility(View.GONE);
                viewHolder.llStarOn4.setVisibility(View.GONE);
                viewHolder.llStarOn5.setVisibility(View.GONE);
                viewHolder.ivStarOff1.setVisibility(View.GONE);
                viewHolder.ivStarOff2.setVisibility(View.GONE);
                viewHolder.ivStarOff3.setVisibility(View.GONE);
                viewHolder.ivStarOff4.setVisibility(View.GONE);
                viewHolder.ivStarOff5.setVisibility(View.GONE);
                viewHolder.ratingscore.setVisibility(View.GONE);
            }else{
                viewHolder.ivStarOff1.setVisibility(View.VISIBLE);
                viewHolder.ivStarOff2.setVisibility(View.VISIBLE);
                viewHolder.ivStarOff3.setVisibility(View.VISIBLE);
                viewHolder.ivStarOff4.setVisibility(View.VISIBLE);
                viewHolder.ivStarOff5.setVisibility(View.VISIBLE);
                viewHolder.ratingscore.setVisibility(View.VISIBLE);
                changePoiAvgRating(item.getRatingScore(), viewHolder);
            }

            // Passes the bind position so newly reached rows get their views loaded and more pages
            // can be requested.
            checkAddRecommendView(position);

            // Runs on every card bind, so the header labels are refreshed again with the current
            // locale each time.
            dataChange();
        }
    }

    /**
     * Acts only after the list has moved more than two rows past tempPosition. With tempPosition 0
     * and position 3 the loop loads rows 0 and 1 and sets tempPosition to 2; position 6 then loads
     * rows 2 to 4 and sets it to 5. Unlike onBindViewHolder, this reads column 0 of the recommends
     * row as the id passed to loadRecommendView.
     */
    public void checkAddRecommendView(int position){
        if(position > tempPosition + 2){
            // add recommend item view
            for(int i=tempPosition; i < position-1; i++){
                RecommendItem rItem = items.get(i);
                int recommendsRow = Integer.parseInt(recommend.get(i).get(0));
                int poiId = Integer.parseInt(recommends.get(recommendsRow).get(0));
                activity.loadRecommendView(poiId);
            }
            tempPosition = position-1;

            // request the next page every 20 items
            if(tempPosition%20 == 0) {
                // The key joins the activity's category index and the page number, e.g. category 3
                // and page 2 give "3,2".
                final String categoryKey = activity.getCategoryIndex() + "," + pageNum;
                activity.application.action("1310", categoryKey, false);
                pageNum++;
            }
        }
    }

    /**
     * Reloads the locale resources and rewrites all seven header texts. Checking only tvAllTab
     * works because all seven views are captured from the same header inflation.
     */
    public void dataChange(){
        res = Utils.getCurrentLocaleResources(activity);
        if(tvAllTab != null) {
            tvAllTab.setText(res.getString(R.string.m0002));
            tvTourTab.setText(res.getString(R.string.m0242));
            tvStoreTab.setText(res.getString(R.string.m0243));
            tvFoodTab.setText(res.getString(R.string.m0009));
            tvCultureTab.setText(res.getString(R.string.m0004));
            tvRecommendTop.setText(res.getString(R.string.m0237));
            tvRecommendBottom.setText(res.getString(R.string.m0238));
        }
    }

    /**
     * Greys out all five tab labels and hides all five underline bars; each tab listener then
     * highlights only its own tab.
     */
    public void clearCategoryView(){
        tvAllTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        tvTourTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        tvStoreTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        tvFoodTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        tvCultureTab.setTextColor(res.getColor(R.color.RecommendCategoryTextOffColor));
        llAllTabOnBar.setVisibility(View.GONE);
        llTourTabOnBar.setVisibility(View.GONE);
        llStoreTabOnBar.setVisibility(View.GONE);
        llFoodTabOnBar.setVisibility(View.GONE);
        llCultureTabOnBar.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty item list still shows the header as its single
        // row.
        return items.size() + 1;
    }

    /**
     * Draws filled stars in half-step thresholds checked from the top down: all five stars are
     * first hidden and set to full width, because holders are recycled, then the matching branch
     * shows them. A half star uses the 7 dp wide params, so 3.7 passes 3.5, shows four stars and
     * makes the fourth half width; ratings below 0.5 show none.
     */
    private void changePoiAvgRating(float rating, ViewHolder viewHolder) {
        // Converts dp to pixels for the current density: at density 2.0 the half star is 14 by 28
        // pixels and the full star 28 by 28.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, context.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics()));
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics()));
        viewHolder.llStarOn1.setVisibility(View.GONE);
        viewHolder.llStarOn2.setVisibility(View.GONE);
        viewHolder.llStarOn3.setVisibility(View.GONE);
        viewHolder.llStarOn4.setVisibility(View.GONE);
        viewHolder.llStarOn5.setVisibility(View.GONE);
        viewHolder.llStarOn1.setLayoutParams(layoutParams1);
        viewHolder.llStarOn2.setLayoutParams(layoutParams1);
        viewHolder.llStarOn3.setLayoutParams(layoutParams1);
        viewHolder.llStarOn4.setLayoutParams(layoutParams1);
        viewHolder.llStarOn5.setLayoutParams(layoutParams1);

        // half stars use the narrower layout
        if(rating >= 5.0){
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setVisibility(View.VISIBLE);
            viewHolder.llStarOn3.setVisibility(View.VISIBLE);
            viewHolder.llStarOn4.setVisibility(View.VISIBLE);
            viewHolder.llStarOn5.setVisibility(View.VISIBLE);
        } else if(rating >= 4.5) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setVisibility(View.VISIBLE);
            viewHolder.llStarOn3.setVisibility(View.VISIBLE);
            viewHolder.llStarOn4.setVisibility(View.VISIBLE);
            viewHolder.llStarOn5.setVisibility(View.VISIBLE);
            viewHolder.llStarOn5.setLayoutParams(layoutParams);
        } else if(rating >= 4.0) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setVisibility(View.VISIBLE);
            viewHolder.llStarOn3.setVisibility(View.VISIBLE);
            viewHolder.llStarOn4.setVisibility(View.VISIBLE);
        } else if(rating >= 3.5) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setVisibility(View.VISIBLE);
            viewHolder.llStarOn3.setVisibility(View.VISIBLE);
            viewHolder.llStarOn4.setVisibility(View.VISIBLE);
            viewHolder.llStarOn4.setLayoutParams(layoutParams);
        } else if(rating >= 3.0) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setVisibility(View.VISIBLE);
            viewHolder.llStarOn3.setVisibility(View.VISIBLE);
        } else if(rating >= 2.5) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setVisibility(View.VISIBLE);
            viewHolder.llStarOn3.setVisibility(View.VISIBLE);
            viewHolder.llStarOn3.setLayoutParams(layoutParams);
        } else if(rating >= 2.0) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setVisibility(View.VISIBLE);
        } else if(rating >= 1.5) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setVisibility(View.VISIBLE);
            viewHolder.llStarOn2.setLayoutParams(layoutParams);
        } else if (rating >= 1.0) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
        } else if (rating >= 0.5) {
            viewHolder.llStarOn1.setVisibility(View.VISIBLE);
            viewHolder.llStarOn1.setLayoutParams(layoutParams);
        }
    }

    /**
     * Used for both row types; on a header view, an id that its layout does not contain leaves
     * that field null, and the header branch of onBindViewHolder never reads these fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        TextView subtitle;
        CardView cardview;
        ImageView favoriteTap;
        TextView ratingscore;
        LinearLayout llStarOn1, llStarOn2, llStarOn3, llStarOn4, llStarOn5;
        ImageView ivStarOff1, ivStarOff2, ivStarOff3, ivStarOff4, ivStarOff5;

        ViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.ivImage);
            title = view.findViewById(R.id.tvTitle);
            subtitle = view.findViewById(R.id.tvSubTitle);
            cardview = view.findViewById(R.id.cvRecommendContent);
            favoriteTap = view.findViewById(R.id.ivFavorite);
            ratingscore = view.findViewById(R.id.tvPoiAverageRating);
            llStarOn1 = view.findViewById(R.id.llStarOn1);
            llStarOn2 = view.findViewById(R.id.llStarOn2);
            llStarOn3 = view.findViewById(R.id.llStarOn3);
            llStarOn4 = view.findViewById(R.id.llStarOn4);
            llStarOn5 = view.findViewById(R.id.llStarOn5);
            ivStarOff1 = view.findViewById(R.id.ivStarOff1);
            ivStarOff2 = view.findViewById(R.id.ivStarOff2);
            ivStarOff3 = view.findViewById(R.id.ivStarOff3);
            ivStarOff4 = view.findViewById(R.id.ivStarOff4);
            ivStarOff5 = view.findViewById(R.id.ivStarOff5);
        }
    }

    /**
     * Replaces the list and redraws every row, but leaves tempPosition and pageNum as they were;
     * the new list must still line up row for row with the recommend table.
     */
    public void changeItem(List<RecommendItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setTempPosition(int tempPosition){this.tempPosition = tempPosition;}

    /**
     * Used both for the view type and inside onBindViewHolder, so changing it moves the header in
     * both places at once.
     */
    public boolean isHeader(int position) {
        return position == 0;
    }

}
