/*
 * Realm-stored station built from one feed element. The constructor reads every key with optString
 * or optDouble, so a missing key gives "" or 0 instead of an exception. StationManager relies on
 * that "" to leave stations out of the market and genre lists. The getters feed the adapter rows
 * and StationManager.saveDfpPath.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

import org.json.JSONObject;

/**
 * A station of the feed; the field names are those that the queries name.
 */
public class Station extends RealmObject {
    private String mountId;
    private String stationName;
    private String stationTagline;
    private String market;
    private String genre;
    private double lat;
    private double lon;
    private String dfpPath;

    /**
     * From a feed's station element, converted to JSON.
     */
    public Station(JSONObject json) {
        mountId = json.optString("mountId");
        stationName = json.optString("stationName");
        stationTagline = json.optString("stationTagline");
        market = json.optString("market");
        genre = json.optString("genre");
        // optDouble also returns the default 0 for a value that is not numeric, so a station
        // without coordinates ends up at 0, 0.
        lat = json.optDouble("lat", 0);
        lon = json.optDouble("lon", 0);
        dfpPath = json.optString("dfpPath");
    }

    public String getMountId() {
        return mountId;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationTagline() {
        return stationTagline;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getDfpPath() {
        return dfpPath;
    }
}
