/*
 * Holds chart-screen data for a view as LiveData and fetches it through ChartActivityRepository.
 * The constructor registers the view model as the repository's listener, so requestUsersChart only
 * starts a request and the result comes back through onChartUsersSuccess. Achievements and the
 * subtitle are read from the repository at once and pushed to their LiveData when the matching get
 * method is called.
 */
package com.sollavo.v2.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.v2.presenters.repository.ChartActivityRepository;

import java.util.ArrayList;

public class ChartActivityViewModel extends ViewModel implements ChartActivityRepository.ChartRepositoryListener {
    private MutableLiveData<TopChartUserModel> topUserLiveData = new MutableLiveData<>();
    private MutableLiveData<ArrayList<Integer>> achievementListLiveData = new MutableLiveData<>();
    private MutableLiveData<String> achievementSubtitleLiveData = new MutableLiveData<>();
    private ChartActivityRepository chartRepository;

    public ChartActivityViewModel(ChartActivityRepository chartRepository){
        this.chartRepository = chartRepository;
        chartRepository.setListener(this);
    }

    public void requestUsersChart(){
        chartRepository.requestForChartUsers();
    }

    @Override
    public void onChartUsersSuccess(TopChartUserModel model) {
        // setValue is only allowed on the main thread, so this callback must arrive there.
        topUserLiveData.setValue(model);
    }

    public LiveData<TopChartUserModel> getTopChartUserLiveData() {
        return topUserLiveData;
    }

    public MutableLiveData<ArrayList<Integer>> getAchievementListLiveData() {
        return achievementListLiveData;
    }

    /**
     * Despite the name this returns nothing; observers of getAchievementListLiveData receive the
     * list.
     */
    public void getAchievements(){
        achievementListLiveData.setValue(chartRepository.getAchievementList());
    }

    public void getAchievementSubtitle(){
        achievementSubtitleLiveData.setValue(chartRepository.getChartAchievementSubtitle());
    }

    public LiveData<String> getAchievementSubtitleLiveData() {
        return achievementSubtitleLiveData;
    }
}
