/*
 * Keeps a single station switcher that changes the current station either by id or by stepping
 * through the station list. A switch stops any active playback, sets the new station in the shared
 * data store, and requests its playing songs and current show. The switcher registers itself for
 * the current-show notification. When a ShowModel arrives, it reports success to the switch
 * listener and unregisters, so the listener must be set before switching. After each selection the
 * stored index is resynced from the data store.
 */
package com.sollavo.v2.auto;

import android.text.TextUtils;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

public class StationSwitcher implements DataStore.ModelsListener{

    /**
     * Position in stationsList, overwritten from the data store after every playSelectedStation
     * call.
     */
    private int currentStationIndex;
    /**
     * Captured once when the singleton is built and not refreshed afterwards.
     */
    private StationInfo[] stationsList;
    private String currentStationId;
    StationSwitchListener listener;
    private DataStore.ModelsListener modelsListener;
    private boolean shouldAutoStart = false;

    private static StationSwitcher instance;

    private StationSwitcher(DataStore.ModelsListener modelsListener) {
        this.modelsListener  = modelsListener;
        stationsList = SollavoDataStore.getInstance().getStationsInfo();
    }

    /**
     * Only the first caller's listener is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static StationSwitcher getInstance(DataStore.ModelsListener listener) {
        if(instance == null) {
            instance = new StationSwitcher(listener);
        }
        return instance;
    }

    /**
     * Buffering counts as playing here, so a stream that is still loading is also stopped before a
     * switch.
     */
    private boolean isPlaying() {
        return (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()) ||
                PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
    }


    /**
     * Switch done when model which updates all information about station received (show fetched)
     *
     */
    @Override
    public void onModelFetched(String extractor, Object model) {
        // Other model types are ignored, and fetch failures are ignored too.
        if(model instanceof ShowModel) {
            listener.onStationSwitchedSuccess();
            try {
                // Unregistering keeps later show updates from repeating the success callback.
                SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onModelFetchFailed(String extractor, Throwable exception) {

    }

    /**
     *
     * @param descriptor
     *         Station id
     * @return
     * true - If player should change its source because of station change
     * false - No changes needed in player
     */
    public boolean playSelectedStation(String descriptor){


        if( TextUtils.isEmpty(descriptor) ) {
            return false;
        }

        // TextUtils.equals treats two nulls as equal, so with no stored station any non-empty
        // descriptor triggers a switch.
        currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        // check if the currentStationId is different from chosen station
        boolean shouldSwitch = !TextUtils.equals(currentStationId, descriptor);

        Logger.logE("ERROR: Should do switch between stations - " + shouldSwitch);

        if (shouldSwitch ) {

            // stop playback if the playback service is running on instance
            if (isPlaying()) {
                PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
            }

            // get both playingSong and current show request
            SollavoDataStore.getInstance().setCurrentStation(descriptor);
            SollavoDataStore.getInstance().getPlayingSongs();
            SollavoDataStore.getInstance().getCurrentShow();

            try {
                // This registration is repeated on every switch, and the models listener is
                // registered only when one was given.
                SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION");
                if (modelsListener != null){
                    SollavoDataStore.getInstance().registerListeners(modelsListener, "PLAYING_SONGS_NOTIFICATION");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs even without a switch, keeping stepping in line with stations chosen elsewhere.
        setStationIndex( SollavoDataStore.getInstance().getCurrentStationIndex() );
        return shouldSwitch;
    }


    public void switchToStation(int stationDiff) {
        // The result is clamped, so with 5 stations at index 3, a step of +4 lands on 4 and a step
        // of -5 lands on 0. At either end this reselects the same id, which is then not treated as
        // a switch.
        currentStationIndex += stationDiff;

        if (currentStationIndex < 0) {
            currentStationIndex = 0;
        } else if (currentStationIndex >= stationsList.length) {
            currentStationIndex = stationsList.length - 1;
        }

        playSelectedStation(stationsList[currentStationIndex].getId());
    }


    public int getStationIndex() {
        return currentStationIndex;
    }


    public void setOnStationSwitchedListener(StationSwitchListener onStationSwitchedListener){
        listener = onStationSwitchedListener;
    }

    public void setStationIndex(int i) {
        this.currentStationIndex = i;
    }


    public interface StationSwitchListener{
        void onStationSwitchedSuccess();
    }
}
