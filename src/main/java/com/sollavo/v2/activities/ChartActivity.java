/*
 * Shows the chart screen. A view model built with a new repository pushes badge ids, a subtitle
 * and the top-chart model through LiveData, and the activity attaches observers to all three
 * before requesting them. The badge image depends on two of those streams, so both observers store
 * their value and call showAchievement, which draws only once both values are present. Retry
 * re-requests only the chart.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.v2.adapter.ChartAdapter;
import com.sollavo.v2.models.ChartActivityViewModel;
import com.sollavo.v2.presenters.repository.ChartActivityRepository;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * The listening chart: the user's own level (its achievement badge and subtitle), then the
 * station's top listeners.
 */
public class ChartActivity extends TrackableActivity {
    private RecyclerView list;
    private ImageView achievement;
    private ProgressBar loading;
    private ChartActivityViewModel viewModel;
    /**
     * Drawable resource ids indexed by level; null until the first emission.
     */
    private ArrayList<Integer> achievements;
    private TopChartUserModel topUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        list = findViewById(R.id.chart_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        achievement = findViewById(R.id.chart_achievement);
        loading = findViewById(R.id.loadingProgressBar);
        final TextView subtitle = findViewById(R.id.chart_achievement_subtitle);

        // The factory runs only when no view model is stored for this activity yet. After a
        // rotation, the existing view model is returned with its data.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new ChartActivityViewModel(new ChartActivityRepository());
            }
        }).get(ChartActivityViewModel.class);
        // Inside this lambda, list is the emitted list of badge ids, not the RecyclerView field.
        viewModel.getAchievementListLiveData().observe(this, list -> {
            achievements = list;
            showAchievement();
        });
        viewModel.getAchievementSubtitleLiveData().observe(this, subtitle::setText);
        viewModel.getTopChartUserLiveData().observe(this, model -> {
            topUser = model;
            // Each chart emission hides the spinner and replaces the adapter with one built on the
            // new model.
            loading.setVisibility(View.GONE);
            list.setAdapter(new ChartAdapter(model));
            showAchievement();
        });
        // The requests go out only after all three observers are attached.
        viewModel.getAchievements();
        viewModel.getAchievementSubtitle();
        viewModel.requestUsersChart();
    }

    /**
     * The badge of the user's level, once both the badges and the chart are in.
     */
    private void showAchievement() {
        // Example: level 2 with five badges shows badge 2, while level 5 or a negative level
        // leaves the image untouched.
        if (achievements != null && topUser != null && topUser.getCurrentLevel() >= 0
                && topUser.getCurrentLevel() < achievements.size()) {
            achievement.setImageResource(achievements.get(topUser.getCurrentLevel()));
        }
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.CHART;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        PageModel page = com.sollavo.core.clients.SollavoDataStore.getInstance().getClientFeatures() == null
                ? null : com.sollavo.core.clients.SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
        // The title is empty when there are no client features or no page of the CHART type.
        setToolbarTitle(page != null ? page.getTitle(this) : "");
    }

    @Override
    protected void retryMainModelRequest() {
        viewModel.requestUsersChart();
    }

    @Override
    protected RecyclerView getScrollView() {
        return list;
    }
}
