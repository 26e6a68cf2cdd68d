/*
 * Chooses, off the main thread, which show to play after a skip-next or skip-previous action, then
 * hands it to the listener on the main thread. The saved switch type selects the candidate list:
 * shows from the data store sorted by start time, podcast posts, or liked favorites. The current
 * show is found in that list by matching its stream URL with the played show, and the neighbour in
 * the action's direction is picked. Any action other than skip-next is handled as previous. A
 * skip-previous made more than ten seconds into playback instead resets the position to zero, and
 * no show change is reported.
 */
package com.sollavo.v2.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ShowSwitcherAsync extends AsyncTask<Void, Void, ShowModel> {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Passed to the listener only when no show could be picked.
     */
    PlayerWrapper.State newState;
    RegistrationManager manager;
    String action;
    OnShowChangedListener listener;
    /**
     * Set during doInBackground and read in onPostExecute. When true, the current show is kept and
     * onShowChanged is not called.
     */
    private boolean shouldPlayFromStart;

    public ShowSwitcherAsync(RegistrationManager manager, String action, PlayerWrapper.State newState, OnShowChangedListener listener) {
        this.action = action;
        this.newState = newState;
        this.listener = listener;
        this.manager = manager;
    }

    private ShowModel getNextPlayModel() {
        String sources = listener.onGetSources();
        ShowModel playModel = null;
        // Only skip-previous can restart. With onGetPosition returning 12000 it rewinds, because
        // 12000 > 10 * 1000; at 8000 it moves to the previous item.
        shouldPlayFromStart = action.equals(PlaybackService.ACTION_SKIP_TO_PREVIOUS) && listener.onGetPosition() > 10 * 1000;
        SwitchType type = PreferenceSettings.getInstance().getSwitchType();
        switch (type) {
            case SHOWS:
                Logger.logE(TAG + "Try to get show from type SHOW");
                playModel = getNextPlayShow(sources, shouldPlayFromStart);
                break;
            case PODCASTS:
                Logger.logE(TAG + "Try to get show from type PODCASTS");
                playModel = getNextPlayPost(sources, shouldPlayFromStart);
                break;
            case FAVORITES:
                Logger.logE(TAG + "Try to get show from type FAVORITES");
                playModel = getNextPlayFavorites(shouldPlayFromStart);
                break;
        }
        // Null also comes back in the restart case, because both lookups return null after
        // resetting the position. In that case the listener gets only newState here.
        if (playModel == null) {
            Logger.logE(TAG + "Could not get show from type " + typeToString(type));
            listener.onMediaSessionStateChanges(newState);
        }
        return playModel;
    }

    private ShowModel getNextPlayPost(String sources, boolean shouldPlayFromStart) {
        ShowModel model = null;
        // With a null posts model nothing is selected and null is returned.
        PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, sources, false);
        if (postsModel != null) {
            ArrayList<PostModel> posts = postsModel.getPosts();
            ShowModel currentModel = PlaybackDataStore.getInstance().getPlayedShow();

            if (shouldPlayFromStart) {
                listener.onPositionSet(0);
            } else {
                // If the current stream is not among the posts, hitPos stays -1. Skip-next then
                // picks the first post and skip-previous finds nothing.
                int hitPos = -1;
                for (int i = 0; i < posts.size(); i++) {
                    ShowModel localShowModel = posts.get(i).getShow();
                    if (localShowModel != null && currentModel != null &&
                            localShowModel.getStreamUrl() != null && currentModel.getStreamUrl() != null &&
                            localShowModel.getStreamUrl().equals(currentModel.getStreamUrl())) {
                        hitPos = i;
                        break;
                    }
                } // for

                // The loop repeats only through continue, stepping one more post past each premium
                // show the user cannot play. It ends at break after a playable pick or once the
                // index leaves the list.
                while (true) {
                    if (action.equals(PlaybackService.ACTION_SKIP_TO_NEXT)) {
                        ++hitPos;
                        if (hitPos < posts.size()) {
                            PostModel post = posts.get(hitPos);
                            model = post.getShow();
                            if (model.isPremium() && !canListenPremium()) {
                                Logger.logE("SHOWSWITCHER: Next selected show is premium. Check next");
                                continue;
                            }
                            Logger.logE("SHOWSWITCHER: Selected next show from on demand " + model.getName());
                            // Only a post that is actually chosen is written to the recent list.
                            PreferenceSettings.getInstance().writePostToRecentList(post);
                        }
                    } else {
                        --hitPos;
                        if (hitPos >= 0) {
                            PostModel post = posts.get(hitPos);
                            model = post.getShow();
                            if (model.isPremium() && !canListenPremium()) {
                                Logger.logE("SHOWSWITCHER: Previous selected show is premium. Check previous");
                                continue;
                            }
                            Logger.logE("SHOWSWITCHER: Selected previous show from on demand " + model.getName());
                            PreferenceSettings.getInstance().writePostToRecentList(post);
                        }
                    }
                    break;
                } // while

            }
        }
        return model;
    }

    private ShowModel getNextPlayShow(String sources, boolean playFromStart) {
        ShowsModel showsModel = SollavoDataStore.getInstance().getShows(false, sources);
        if (showsModel != null) {
            // Sorting and reversing work on this copy, so the list held by showsModel keeps its
            // order.
            ArrayList<ShowModel> shows = new ArrayList<>(showsModel.getAllShows());
            sortList(shows);
            // The ascending start-time order is flipped when the client features ask for it,
            // putting the latest start time first.
            if (SollavoDataStore.getInstance().getClientFeatures().isReversed()) {
                Collections.reverse(shows);
            }
            return getShow(shows, playFromStart);
        }
        return null;
    }

    /**
     * model starts as the matched current show. A skip past either end of the list therefore
     * returns the current show again rather than null. With no match, skip-next picks index 0 and
     * skip-previous returns null.
     */
    private ShowModel getShow(ArrayList<ShowModel> shows, boolean playFromStart) {
        ShowModel model = null;
        if (shows != null && !shows.isEmpty()) {
            int hitPos = -1;
            ShowModel currentModel = PlaybackDataStore.getInstance().getPlayedShow();
            if (playFromStart) {
                listener.onPositionSet(0);
            } else {
                for (int i = 0; i < shows.size(); i++) {
                    ShowModel localShowModel = shows.get(i);
                    if (localShowModel != null && currentModel != null &&
                            localShowModel.getStreamUrl() != null && currentModel.getStreamUrl() != null &&
                            localShowModel.getStreamUrl().equals(currentModel.getStreamUrl())) {
                        hitPos = i;
                        model = localShowModel;
                        break;
                    }
                } // for

                if (action.equals(PlaybackService.ACTION_SKIP_TO_NEXT)) {
                    ++hitPos;
                    if (hitPos < shows.size()) {
                        model = shows.get(hitPos);
                        Logger.logE("INFOLOG: Selected next show from listen again " + model.getName());
                    }
                } else {
                    --hitPos;
                    if (hitPos >= 0) {
                        model = shows.get(hitPos);
                    }
                }

            }
        }
        return model;
    }

    /**
     * Registration matters only in personalized mode. Outside it, or when no client features are
     * loaded, every user counts as registered.
     */
    private boolean isRegistered() {
        PageFeatureModel features = SollavoDataStore.getInstance()
                .getClientFeatures();
        boolean isRegistrationMode = features != null && features.isPersonalizedMode();

        return !isRegistrationMode || manager.isRegistered();
    }

    /**
     * An empty token, or one beginning with the not-subscribed message, means no subscription.
     */
    private boolean isSubscribed() {
        String subsToken = PreferenceSettings.getInstance().getSubsToken();
        return !TextUtils.isEmpty(subsToken) && !subsToken.startsWith("You are not subscribed yet");
    }

    /**
     * Sorts in place in ascending start-time order and logs and returns on a null or empty list.
     */
    private void sortList(List<ShowModel> items) {

        if (items == null || items.isEmpty()) {
            Logger.logD(TAG + "sortList(). List is empty. Cannot continue");
            return;
        }

        Logger.logD(TAG + "sortList(). Start sorting the list");

        Collections.sort(items, (object1, object2) -> {
            String timestamp1 = object1.getStartTime();
            String timestamp2 = object2.getStartTime();
            // Shows without a start time sort before all dated ones.
            if (timestamp1 == null && timestamp2 == null) {
                return 0;
            } else if (timestamp1 == null) {
                return -1;
            } else if (timestamp2 == null) {
                return 1;
            }

            try {
                Calendar date1 = DateHelper.iso8601.getCalendar(timestamp1);
                Calendar date2 = DateHelper.iso8601.getCalendar(timestamp2);
                return date1.compareTo(date2);
            } catch (Exception e) {
                Logger.logE(TAG + ": comparator failed");
                //noinspection UnnecessaryLocalVariable
                int result = timestamp1.compareTo(timestamp2);
                return result;
            }

        });

    }

    /**
     * Listener methods called from here, such as onGetSources, onGetPosition, onPositionSet and
     * onMediaSessionStateChanges, run on the background thread. Only onShowChanged runs on the
     * main thread.
     */
    @Override
    protected ShowModel doInBackground(Void... params) {
        return getNextPlayModel();
    }

    @Override
    protected void onPostExecute(ShowModel showModel) {
        super.onPostExecute(showModel);
        // Apart from a restart, onShowChanged is called even with a null model, after
        // onMediaSessionStateChanges has already run on the worker thread.
        if (!shouldPlayFromStart) {
            listener.onShowChanged(showModel);
        }
    }

    /**
     * Premium shows need both a subscription token and registration, where registration is
     * required.
     */
    private boolean canListenPremium() {
        return isSubscribed() && isRegistered();
    }

    private ShowModel getNextPlayFavorites(boolean shouldContinueFromBegin) {
        // Favorites are searched in the order the manager returns them, without sorting.
        return getShow(FavoritesManager.getInstance().getLikedShows(), shouldContinueFromBegin);
    }

    /**
     * Used only to name the type in the failure log.
     */
    private String typeToString(SwitchType type) {
        switch (type) {
            case SHOWS:
                return "SHOWS";
            case PODCASTS:
                return "PODCASTS";
            case FAVORITES:
                return "FAVORITES";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Each type carries an integer key, and fromKey maps any unknown key to SHOWS. For example, 7
     * gives SHOWS.
     */
    public enum SwitchType {
        SHOWS(0), PODCASTS(1), FAVORITES(2);

        int key;

        SwitchType(int key) {
            this.key = key;
        }

        public static SwitchType fromKey(int key) {
            for (SwitchType type : SwitchType.values()) {
                if (type.key == key) {
                    return type;
                }
            }
            return SHOWS;
        }

        public int getKey() {
            return key;
        }
    }

    /**
     * Supplies the sources string for the data-store lookups and a playback position that is
     * compared with 10 * 1000, and receives the chosen show or the fallback state.
     */
    public interface OnShowChangedListener {
        void onShowChanged(ShowModel model);

        void onMediaSessionStateChanges(PlayerWrapper.State newState);

        void onPositionSet(int position);

        int onGetPosition();

        String onGetSources();
    }

}
