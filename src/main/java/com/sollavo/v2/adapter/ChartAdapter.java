/*
 * Shows a listening leaderboard: row 0 is a header with the top user's own stats, and each row
 * after it shows one entry of that user's chart list. getItemViewType gives the header type only
 * to position 0, and onCreateViewHolder inflates the matching layout. Each holder looks up its
 * views in initViews, which the base constructor calls, so HeaderViewHolder's override also finds
 * its extra views at that point. Both kinds of row colour the rating text and the avatar border by
 * badge level, and load the avatar with Glide, using a default avatar when the profile image is
 * empty.
 */
package com.sollavo.v2.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.sollavo.core.models.ChartUserModel;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartViewHolder> {

    private static final int TOP_USER = 1;
    private static final int SIMPLE_USER = 2;

    /**
     * Must be non-null and return a non-null user list, since getItemCount and every bind read it.
     */
    private TopChartUserModel topUser;

    public ChartAdapter(TopChartUserModel topChartUserModel) {
        topUser = topChartUserModel;
    }

    @Override
    public void onBindViewHolder(@NonNull ChartViewHolder holder, int position) {
        holder.onBind(position);
    }

    @NonNull
    @Override
    public ChartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TOP_USER) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chart_top_user_list_item, parent, false));
        } else {
            return new SimpleUserViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chart_simple_user_list_item, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so a chart with 5 users gives 6 rows.
        return topUser.getChartUsersList().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets the header layout; every other position shows a list user.
        return position == 0 ? TOP_USER : SIMPLE_USER;
    }

    public class ChartViewHolder extends RecyclerView.ViewHolder {

        protected View item;
        CircularImageView avatar;
        TextView userName;
        TextView userRating;
        TextView totalHours;

        ChartViewHolder(@NonNull View itemView) {
            super(itemView);
            item = itemView;
            // initViews is called from the constructor and runs any subclass override before the
            // subclass constructor body. Fields set there must therefore have no initializers, or
            // those initializers would reset them after super() returns.
            initViews();
        }

        public void initViews() {
            avatar = item.findViewById(R.id.usersAvatar);
            userName = item.findViewById(R.id.usersFullName);
            userRating = item.findViewById(R.id.usersPosition);
            totalHours = item.findViewById(R.id.totalListeningTime);
        }

        /**
         * Does nothing in the base class; both subclasses still call it before filling their
         * views.
         */
        public void onBind(int position) {

        }

        /**
         * Badge levels 0 to 5 map to black, bronze, silver, gold, platinum and elite; any other
         * value keeps the black default. For example, level 3 gives chart_achievement_gold.
         */
        int getColorByBadge(int badgeLevel) {
            int color = R.color.black;
            switch (badgeLevel) {
                case 0: {
                    color = R.color.black;
                    break;
                }
                case 1: {
                    color  = R.color.chart_achievement_bronze;
                    break;
                }
                case 2: {
                    color  = R.color.chart_achievement_silver;
                    break;
                }
                case 3: {
                    color  = R.color.chart_achievement_gold;
                    break;
                }
                case 4: {
                    color  = R.color.chart_achievement_platinum;
                    break;
                }
                case 5: {
                    color  = R.color.chart_achievement_elite;
                    break;
                }
            }
            return itemView.getContext().getResources().getColor(color);
        }
    }

    public class HeaderViewHolder extends ChartViewHolder {

        private TextView monthlyHours;
        private TextView monthlyHoursTitle;
        private TextView totalHoursTitle;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void initViews() {
            super.initViews();
            monthlyHours = item.findViewById(R.id.monthlyListeningTime);
            monthlyHoursTitle = item.findViewById(R.id.monthlyListeningTimeTitle);
            totalHoursTitle = item.findViewById(R.id.totalListeningTimeTitle);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            userName.setText(topUser.getUserFullName());
            // The header's rating text shows the user's current level, while list rows show their
            // chart position there.
            userRating.setText(String.valueOf(topUser.getCurrentLevel()));
            totalHours.setText(topUser.getTotalListeningTime());
            monthlyHours.setText(topUser.getMonthlyListeningTime());
            monthlyHoursTitle.setText(LocaleUtils.getInstance().getString(R.string.chart_monthly_title));
            totalHoursTitle.setText(LocaleUtils.getInstance().getString(R.string.chart_total_title));
            avatar.setBorderColor(getColorByBadge(topUser.getCurrentLevel()));
            userRating.setTextColor(getColorByBadge(topUser.getCurrentLevel()));
            // An empty or null profile image falls back to a local path for default_avatar, so
            // Uri.parse always gets a non-empty string.
            String imageSource = TextUtils.isEmpty(topUser.getProfileImage())
                    ? ImageUtils.generateLocalPath(R.drawable.default_avatar)
                    : topUser.getProfileImage();
            // Glide is tied to the row view, and the placeholder shows while the image loads.
            Glide.with(item)
                    .load(Uri.parse(imageSource))
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .into(avatar);
        }
    }

    public class SimpleUserViewHolder extends ChartViewHolder {

        SimpleUserViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            // position 0 is the header, so list entries start one row later
            ChartUserModel model = topUser.getChartUsersList().get(position - 1);
            userName.setText(model.getUserFullName());
            userRating.setText(String.valueOf(model.getPosition()));
            totalHours.setText(model.getTotalListeningTime());
            // The badge colour drives both the position text and the avatar border, as in the
            // header row.
            userRating.setTextColor(getColorByBadge(model.getBadgeLevel()));
            avatar.setBorderColor(getColorByBadge(model.getBadgeLevel()));
            String imageSource = TextUtils.isEmpty(model.getProfileImage())
                    ? ImageUtils.generateLocalPath(R.drawable.default_avatar)
                    : model.getProfileImage();
            // Every bind starts a new load into the avatar, so a recycled row shows this user's
            // image rather than the previous one.
            Glide.with(item)
                    .load(Uri.parse(imageSource))
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .into(avatar);
        }
    }
}
