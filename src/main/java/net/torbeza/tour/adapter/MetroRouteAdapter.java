/*
 * Renders a metro route as a vertical timeline in a RecyclerView, with one row per entry of the
 * activity's route array after its first three entries. The constructor reads the array once, so
 * the list shows the route as it was at construction. A row is a transfer marker when its entry is
 * an empty string. Otherwise it is a station, whose entry is URL-encoded text split on semicolons.
 * The neighbouring entries decide how a station is drawn: as the route start, just after a
 * transfer, just before a transfer, as the route end, or as a through station.
 */
package net.torbeza.tour.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.DrawPoint;

public class MetroRouteAdapter extends RecyclerView.Adapter<MetroRouteAdapter.MetroRouteViewHolder>{

    /**
     * Passed to DrawPoint.setType together with the grey #dadada colour for segments around a
     * transfer, while TYPE_ROUTE_METRO goes with a station's own line colour.
     */
    private static final int TYPE_ROUTE_EXCHANGE = 1001;
    private static final int TYPE_ROUTE_METRO = 1002;

    private MetroActivity activity;

    /**
     * Route data taken from the activity; indices 0 to 2 are never shown, so adapter position p
     * maps to route[p + 3].
     */
    private String[] route;

    /**
     * Resources from Utils.getCurrentLocaleResources, used for the start, end and transfer labels
     * in place of the activity's own resources.
     */
    private Resources res;

    private int[] location = new int[2];

    public MetroRouteAdapter(MetroActivity activity) {
        this.activity = activity;
        this.route = this.activity.getRoute();
        res = Utils.getCurrentLocaleResources(activity);
    }

    /**
     * Uses the same offset of three as onBindViewHolder, so position 0 returns route[3].
     */
    public Object getItem(int position) {
        return route[position + 3];
    }

    @NonNull
    @Override
    public MetroRouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.metro_route_adapter, parent, false);
        return new MetroRouteViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull MetroRouteViewHolder holder, int position) {
        // bind works with raw array indices, so the first visible row is index 3.
        holder.bind(position + 3);
    }

    @Override
    public int getItemCount() {
        // Arrays of three or fewer entries have nothing to show; a route of length 8 gives 5 rows,
        // for indices 3 to 7.
        if (route != null && route.length > 3) {
            return route.length - 3;
        }

        return 0;
    }

    class MetroRouteViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;

        TextView tvSubTitle;

        TextView tvExchange;

        TextView tvLineTitle;

        TextView tvLineNumber;

        DrawPoint llUpLine;

        DrawPoint llDownLine;

        ImageView llCircle;

        LinearLayout llCircleStartEnd;

        TextView tvCircleStartEnd;

        DrawPoint llCircleSmallTop;

        DrawPoint llCircleSmallBottom;

        ImageView ivExchange;

        MetroRouteViewHolder(@NonNull View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvSubTitle = view.findViewById(R.id.tvSubTitle);
            tvExchange = view.findViewById(R.id.tvExchange);
            tvLineTitle = view.findViewById(R.id.tvLineTitle);
            tvLineNumber = view.findViewById(R.id.tvLineNumber);
            llUpLine = view.findViewById(R.id.llUpLine);
            llDownLine = view.findViewById(R.id.llDownLine);
            llCircle = view.findViewById(R.id.llCircle);
            llCircleStartEnd = view.findViewById(R.id.llCircleStartEnd);
            tvCircleStartEnd = view.findViewById(R.id.tvCircleStartEnd);
            llCircleSmallTop = view.findViewById(R.id.llCircleSmallTop);
            llCircleSmallBottom = view.findViewById(R.id.llCircleSmallBottom);
            ivExchange = view.findViewById(R.id.ivExchange);
        }

        /**
         * position is an index into route, not an adapter position. Because holders are recycled,
         * each branch sets the visibility of every decoration it uses.
         */
        private void bind(int position) {
            // Resets the small circles to the grey transfer style first, since a holder last bound
            // to another row may carry other settings.
            llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
            llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);

            llCircleSmallTop.setColor(Color.parseColor("#dadada"));
            llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

            try {
                //환승일 때
                if (route[position].isEmpty()) {
                    // An empty entry is a transfer row: only the transfer label, the icon and grey
                    // lines above and below are shown, with no station circle.
                    tvTitle.setVisibility(View.GONE);
                    tvSubTitle.setVisibility(View.GONE);
                    tvExchange.setVisibility(View.VISIBLE);
                    tvExchange.setText(res.getString(R.string.m0153));

                    llCircleSmallTop.setVisibility(View.VISIBLE);
                    llCircleSmallBottom.setVisibility(View.VISIBLE);
                    ivExchange.setVisibility(View.VISIBLE);

                    llCircle.setVisibility(View.GONE);
                    llUpLine.setVisibility(View.VISIBLE);
                    llUpLine.setColor(Color.parseColor("#dadada"));
                    llUpLine.setType(TYPE_ROUTE_EXCHANGE);
                    llDownLine.setVisibility(View.VISIBLE);
                    llDownLine.setColor(Color.parseColor("#dadada"));
                    llDownLine.setType(TYPE_ROUTE_EXCHANGE);

                    llCircleStartEnd.setVisibility(View.GONE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvSubTitle.setVisibility(View.VISIBLE);
                    tvExchange.setVisibility(View.GONE);

                    llCircleStartEnd.setVisibility(View.GONE);
                    ivExchange.setVisibility(View.GONE);

                    // Example with route [x, x, x, S1, S2, "", S3, S4]: index 3 takes this branch
                    // as the route start, and index 6 takes it because index 5 is empty. The
                    // position == 3 test short-circuits, so route[2] is never read as a
                    // predecessor.
                    if (position == 3 || route[position - 1].length() == 0) {//시작역
                        // Only index 3 gets the start label; a one-station route of length 4 also
                        // lands here, so it never shows the end label.
                        if (position == 3) {
                            tvCircleStartEnd.setText(res.getString(R.string.m0151));
                            llCircleStartEnd.setVisibility(View.VISIBLE);

                            llUpLine.setVisibility(View.GONE);

                            llDownLine.setVisibility(View.VISIBLE);

                            llCircleSmallTop.setVisibility(View.INVISIBLE);
                            llCircleSmallBottom.setVisibility(View.INVISIBLE);
                            llCircle.setVisibility(View.GONE);
                        } else {
                            // First station after a transfer: the line runs only downward, and the
                            // grey top dot joins it to the transfer row above.
                            llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
                            llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);

                            llCircleSmallTop.setColor(Color.parseColor("#dadada"));
                            llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

                            llUpLine.setVisibility(View.GONE);

                            llDownLine.setVisibility(View.VISIBLE);

                            llCircleSmallTop.setVisibility(View.VISIBLE);
                            llCircleSmallBottom.setVisibility(View.INVISIBLE);
                            llCircle.setVisibility(View.VISIBLE);
                        }
                    } else if (position == route.length - 1 || route[position + 1].length() == 0) { //종착역
                        if (position == route.length - 1) {
                            tvCircleStartEnd.setText(res.getString(R.string.m0152));
                            llCircleStartEnd.setVisibility(View.VISIBLE);

                            llUpLine.setVisibility(View.VISIBLE);

                            llDownLine.setVisibility(View.GONE);

                            llCircleSmallTop.setVisibility(View.INVISIBLE);
                            llCircleSmallBottom.setVisibility(View.INVISIBLE);
                            llCircle.setVisibility(View.GONE);
                        } else {
                            // Last station before a transfer: the line runs only upward, and the
                            // grey bottom dot joins it to the transfer row below.
                            llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
                            llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);

                            llCircleSmallTop.setColor(Color.parseColor("#dadada"));
                            llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

                            llCircleSmallTop.setVisibility(View.INVISIBLE);
                            llCircleSmallBottom.setVisibility(View.VISIBLE);

                            llUpLine.setVisibility(View.VISIBLE);

                            llDownLine.setVisibility(View.GONE);
                            llCircle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Station with stations on both sides: full line above and below, plus the
                        // circle.
                        llUpLine.setVisibility(View.VISIBLE);
                        llDownLine.setVisibility(View.VISIBLE);

                        llCircleSmallTop.setVisibility(View.INVISIBLE);
                        llCircleSmallBottom.setVisibility(View.INVISIBLE);
                        llCircle.setVisibility(View.VISIBLE);
                    }

                    // Entries are URL-encoded as UTF-8. A malformed entry, fewer than four fields
                    // or a non-hex colour throws, and the catch below ends binding with the views
                    // as set so far.
                    String split[] = URLDecoder.decode(route[position], "UTF-8").split(";");

                    //split = [호선 명, 역 이름, 호선 번호, 호선 색, 역 설명]
                    tvTitle.setText(split[1]);
                    tvLineTitle.setText(split[0]);
                    tvLineNumber.setText(" (" + split[2] + ")");
                    // The description field is optional; without it the subtitle is hidden,
                    // overriding the VISIBLE set above.
                    if (split.length > 4 && !split[4].isEmpty()) {
                        tvSubTitle.setText(split[4]);
                    } else {
                        tvSubTitle.setVisibility(View.GONE);
                    }

                    System.out.println(split[0] + ", " + split[1] + ", " + split[2] + ", " + split[3] + ", " + (split.length > 4 ? split[4] : ""));

                    // split[3] is a hex colour without the leading #; setting it here replaces any
                    // grey left by a transfer row that used this holder before.
                    llUpLine.setColor(Color.parseColor("#" + split[3]));
                    llUpLine.setType(TYPE_ROUTE_METRO);

                    llDownLine.setColor(Color.parseColor("#" + split[3]));
                    llDownLine.setType(TYPE_ROUTE_METRO);

                    // SRC_IN tints the circle image with the line colour while keeping its shape.
                    llCircle.setColorFilter(Color.parseColor("#" + split[3]), PorterDuff.Mode.SRC_IN);
                }
            } catch (Exception e) {

            }
        }
    }
}
