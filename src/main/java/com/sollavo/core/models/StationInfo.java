package com.sollavo.core.models;

import com.sollavo.core.utils.SollavoApplication;

/**
 * A station the app can switch to, taken from the stationInfo of the client features.
 */
public class StationInfo {

    private final String id, name, strapline, logoUrl, logoResource, tritonMount;

    public StationInfo(String id, StationModel station) {
        this.id = id;
        name = station.getStationName();
        strapline = station.getStationStrapline();
        logoUrl = station.getStationLogoUrl();
        logoResource = station.getLogoResource();
        tritonMount = station.getTritonMount();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTritonMount() {
        return tritonMount;
    }

    public String getStrapline() {
        return strapline;
    }

    /**
     * The logo's URL.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * The drawable the station names as its logo, 0 when none.
     */
    public int getStationLogoResourceId() {
        if (logoResource == null) {
            return 0;
        }
        return SollavoApplication.getAppContext().getResources().getIdentifier(logoResource, "drawable",
                SollavoApplication.getAppContext().getPackageName());
    }
}
