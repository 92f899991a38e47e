/*
 * Lists metro station search results from the activity and shows a delete button on those that
 * also appear in its recent-search list. The first column of each result is a URL-encoded,
 * semicolon-separated record, from which the row shows the station name, an optional description,
 * and the line name, number and colour. Tapping a row calls activity.searchStation, and tapping
 * the delete button calls activity.removeSearchWord, both with the raw encoded record. The adapter
 * keeps the activity's tables by reference, so getData must be called after the activity replaces
 * them.
 */
package net.torbeza.tour.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.net.URLDecoder;

import net.torbeza.tour.R;
import net.torbeza.tour.activity.MetroActivity;
import net.torbeza.tour.utility.DataTable;

public class MetroSearchAdapter extends RecyclerView.Adapter<MetroSearchAdapter.MetroSearchViewHolder> {
    private MetroActivity activity;

    private DataTable search;

    private DataTable recentSearchWord;

    public MetroSearchAdapter(MetroActivity activity) {
        this.activity = activity;
        this.search = this.activity.getSearch();
        this.recentSearchWord = this.activity.getRecentSearchWord();
    }

    @NonNull
    @Override
    public MetroSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.metro_search_adapter, parent, false);
        return new MetroSearchViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull MetroSearchViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // A null search table shows an empty list.
        if (search != null) {
            return search.size();
        }

        return 0;
    }

    /**
     * Re-reads both tables from the activity and redraws every row; nothing else updates the
     * references taken in the constructor.
     */
    public void getData() {
        this.search = this.activity.getSearch();
        this.recentSearchWord = this.activity.getRecentSearchWord();

        notifyDataSetChanged();
    }

    class MetroSearchViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        TextView tvTitle;

        TextView tvSubTitle;

        TextView tvLineTitle;

        TextView tvLineNumber;

        LinearLayout llCircle;

        LinearLayout llDelete;

        LinearLayout llTitleParent;

        MetroSearchViewHolder(@NonNull View rootView) {
            super(rootView);

            this.rootView = rootView;

            tvTitle = rootView.findViewById(R.id.tvTitle);
            tvSubTitle = rootView.findViewById(R.id.tvSubTitle);
            tvLineTitle = rootView.findViewById(R.id.tvLineTitle);
            tvLineNumber = rootView.findViewById(R.id.tvLineNumber);
            llCircle = rootView.findViewById(R.id.llCircle);
            llDelete = rootView.findViewById(R.id.llDelete);
            llTitleParent = rootView.findViewById(R.id.llTitleParent);
        }

        /**
         * A result counts as recent when its encoded record equals the first column of any
         * recent-search row, so the comparison is on raw strings before decoding.
         */
        public void bind(int position) {
            boolean recent = false;

            if (recentSearchWord.size() > 0) {
                for (int i = 0; i < recentSearchWord.size(); i++) {
                    if (recentSearchWord.get(i).get(0).equals(search.get(position).get(0))) {
                        recent = true;
                        break;
                    }
                }
            }

            // INVISIBLE rather than GONE keeps the space of the delete button, so rows lay out the
            // same whether or not it shows.
            if (recent) {
                llDelete.setVisibility(View.VISIBLE);
            } else {
                llDelete.setVisibility(View.INVISIBLE);
            }

            try {
                // Decoding errors, too few fields or a bad colour throw into the catch below and
                // leave the row partly bound.
                String title[] = URLDecoder.decode(search.get(position).get(0), "UTF-8").split(";");

                //title: [1] 호선 명, [2] 역 이름, [3] 역 번호, [4] 호선 색, [6] 역 설명
                tvTitle.setText(title[2]);

                if (title.length > 6) {
                    tvSubTitle.setText(title[6]);
                } else {
                    tvSubTitle.setText("");
                }

                // An empty description hides the subtitle; otherwise the title gets wrap-content
                // TableRow params with a zero top margin before the subtitle is shown.
                if (tvSubTitle.getText().toString().equals("")) {
                    tvSubTitle.setVisibility(View.GONE);
                } else {
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, activity.getResources().getDisplayMetrics()), 0, 0);
                    tvTitle.setLayoutParams(params);
                    tvSubTitle.setVisibility(View.VISIBLE);
                }

                llTitleParent.requestLayout();

                tvLineTitle.setText(title[1]);
                tvLineNumber.setText("(" + title[3] + ")");
                ((GradientDrawable) llCircle.getBackground()).setColor(Color.parseColor("#" + title[4]));

                // Copied into effectively final locals so the click lambda can capture them;
                // searchStation receives title[0] and title[3].
                String head = title[0];
                String arrive = title[3];

                rootView.setOnClickListener(e -> activity.searchStation(head,
                        arrive, search.get(position).get(0)));

                // The listener is replaced on every bind, so a recycled holder that showed a
                // recent result before does not keep a delete action.
                if (recent) {
                    llDelete.setOnClickListener(e -> activity.removeSearchWord(search.get(position).get(0)));
                } else {
                    llDelete.setOnClickListener(e -> {});
                }
            } catch (Exception e) {

            }
        }
    }
}
