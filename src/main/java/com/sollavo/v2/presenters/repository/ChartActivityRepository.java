/*
 * Requests the chart users and passes the parsed model to one registered listener. It also
 * supplies an ordered list of achievement drawable ids and a localized subtitle. The repository
 * passes itself as the request's response handler, so a successful response comes back through
 * onSuccess and then goes to the listener. onFailure has an empty body, so the listener gets a
 * callback only on success. A result that arrives while no listener is set is dropped.
 */
package com.sollavo.v2.presenters.repository;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.core.requests.ChartUsersRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChartActivityRepository implements ModelRequest.ResponseHandler {
    @Override
    public void onSuccess(ModelRequest request, Model model) {
        if (this.listener != null) {
            listener.onChartUsersSuccess((TopChartUserModel) model);
        }
    }
    /**
     * One list instance is kept and refilled by getAchievementList, not rebuilt for each caller.
     */
    private ArrayList<Integer> achievementList;
    /**
     * Holds the most recent request; each requestForChartUsers call replaces it.
     */
    private ChartUsersRequest chartRequest;
    /**
     * The body is empty, so a failed request produces no listener callback at all.
     */
    @Override
    public void onFailure(ModelRequest request, Throwable error, String message) {
    }

    public interface ChartRepositoryListener {
        void onChartUsersSuccess(TopChartUserModel chartUsersModel);
    }

    private ChartRepositoryListener listener;

    /**
     * Each call clears and refills the same list instance, so a list returned earlier is rebuilt
     * as well. The result always has six entries, from index 0 (none) to index 5 (elite).
     */
    public ArrayList<Integer> getAchievementList() {
        if (achievementList==null) achievementList=new ArrayList<>();
        achievementList.clear();
        achievementList.add(R.drawable.achievement_none);
        achievementList.add(R.drawable.achievement_bronze);
        achievementList.add(R.drawable.achievement_silver);
        achievementList.add(R.drawable.achievement_gold);
        achievementList.add(R.drawable.achievement_platinum);
        achievementList.add(R.drawable.achievement_elite);
        return achievementList;
    }

    /**
     * A new request is made on each call, and this repository is its handler, so the result comes
     * back through onSuccess.
     */
    public void requestForChartUsers(){
        chartRequest = new ChartUsersRequest();
        chartRequest.send(this);
    }


    public String getChartAchievementSubtitle() {
        return LocaleUtils.getInstance().getString(R.string.chart_achievement_subtitle);
    }

    /**
     * Builds a model from inline JSON and delivers it like a real response. Nothing happens
     * without a listener. If parsing throws, the error is logged and the listener is not called.
     */
    private void requestFakeChartlist() {
        if (listener!=null){
            try {
                JSONObject tmp = new JSONObject("{" +
                        "  \"currentLevel\":2," +
                        "  \"currentLevelMessage\":\"You are getting better\"," +
                        "  \"profileImage\":\"https://photos.example/profile.jpg?sz=40\"," +
                        "  \"userFullName\":\"Jane Sample Jane Sample Jane Sample\"," +
                        "  \"monthlyListeningTime\":\"20h 43m\"," +
                        "  \"totalListeningTime\":\"201h\"," +
                        "  \"users\":[" +
                        "    {" +
                        "      \"position\":2," +
                        "      \"badgeLevel\":5," +
                        "      \"userFullName\":\"John Example Tester\"," +
                        "      \"profileImage\":\"\"," +
                        "      \"totalListeningTime\":\"399h\"" +
                        "    }," +
                        "    {" +
                        "      \"position\":2," +
                        "      \"badgeLevel\":2," +
                        "      \"userFullName\":\"Jane Sample\"," +
                        "      \"profileImage\":\"https://photos.example/profile.jpg?sz=40\"," +
                        "      \"totalListeningTime\":\"201h\"" +
                        "    }," +
                        "    {" +
                        "      \"position\":2," +
                        "      \"badgeLevel\":1," +
                        "      \"userFullName\":\"User User\"," +
                        "      \"profileImage\":\"\"," +
                        "      \"totalListeningTime\":\"22h\"" +
                        "    }" +
                        "  ]" +
                        "}");
                listener.onChartUsersSuccess(new TopChartUserModel(tmp));
            } catch (Exception ignored) {
                Logger.logD("Cannot parse json Model");
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null makes later results be dropped.
     */
    public void setListener(ChartRepositoryListener listener) {
        this.listener = listener;
    }
}
