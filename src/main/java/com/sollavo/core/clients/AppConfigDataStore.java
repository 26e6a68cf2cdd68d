/*
 * A lazily made singleton reads the applet id and the full-app flag from resources once, on the
 * first getInstance call, so SollavoApplication's context must be ready by then. It also keeps,
 * under its own lock, a map from station id to logo address and the logo address of the current
 * station.
 */
package com.sollavo.core.clients;

import android.content.res.Resources;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.utils.SollavoApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Which app this is (its applet id and variant), and the logos of the stations it knows.
 */
public class AppConfigDataStore {

    private static AppConfigDataStore instance;

    private final String appletID;
    private final boolean fullSollavoRadioApp;
    private final Map<String, String> stationLogos = new HashMap<>();
    private String stationLogoUrl;

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    private AppConfigDataStore() {
        Resources res = SollavoApplication.getAppContext().getResources();
        appletID = res.getString(R.string.applet_id);
        fullSollavoRadioApp = res.getBoolean(R.bool.full_radio_app);
    }

    public String getAppletID() {
        return appletID;
    }

    public boolean isFullSollavoRadioApp() {
        return fullSollavoRadioApp;
    }

    public boolean isGalatzApp() {
        // The comparison is exact, so an id that differs only in letter case does not match.
        return "GALATZ".equals(appletID);
    }

    public synchronized String getStationLogoUrl() {
        return stationLogoUrl;
    }

    public synchronized void setStationLogoUrl(String stationLogoUrl) {
        this.stationLogoUrl = stationLogoUrl;
    }

    /**
     * A station picked in the directory: its logo becomes the current one.
     */
    public synchronized void setNewStation(ListStationModel station) {
        // Unlike the three-argument form, this one also makes the station's logo the current logo.
        setNewStation(station.getStationID(), station.getName(), station.getStationLogo());
        stationLogoUrl = station.getStationLogo();
    }

    public synchronized void setNewStation(String stationId, String name, String logoUrl) {
        // A station id seen again overwrites its earlier logo.
        stationLogos.put(stationId, logoUrl);
    }

    synchronized String getStationLogo(String stationId) {
        return stationLogos.get(stationId);
    }
}
