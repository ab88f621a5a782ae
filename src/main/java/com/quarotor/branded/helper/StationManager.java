/*
 * Keeps the station feed in Realm and reads lists from it, and keeps the stream URL and ad path in
 * the shared preferences. parseStationData replaces every stored station in one transaction, so
 * readers see either the old set or the new one. getMarkets and getGenres scan all stored stations
 * and return the distinct non-empty values, sorted. Each Realm method opens its own instance and
 * closes it before returning. The preference methods go through BrandedApplication.getContext, so
 * they need the application to have been created.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Station;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored stations and the station that plays.
 */
public class StationManager {
    /**
     * Passed to RadiopupFragment as its ordinal, so the order stays.
     */
    public enum DisplayMode { market, genre, detail, favorite, near }

    /**
     * The app's preferences, "com.quarotor.branded".
     */
    public static SharedPreferences preferences() {
        // PodcastService also stores per-episode progress floats in these same preferences, keyed
        // by audio URL.
        return BrandedApplication.getContext().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the stored stations with those of the feed ({"stations": {"station": ...}}), where one station
     * converts to an object and several to an array. A response without "stations" changes nothing.
     */
    public static void parseStationData(JSONObject jsonObject) {
        JSONObject stations = jsonObject != null ? jsonObject.optJSONObject("stations") : null;
        if (stations == null) {
            return;
        }
        Object station = stations.opt("station");
        // Example: {"station": {...}} becomes a one-element array. A missing "station", or one
        // that is a string, becomes an empty array, and the transaction below then deletes every
        // stored station.
        JSONArray list = station instanceof JSONArray ? (JSONArray) station : new JSONArray();
        if (station instanceof JSONObject) {
            list.put(station);
        }
        Realm realm = Realm.getDefaultInstance();
        // The delete and the inserts share one transaction, which Realm cancels if the block
        // throws, leaving the old stations in place.
        realm.executeTransaction(r -> {
            r.delete(Station.class);
            for (int i = 0; i < list.length(); i++) {
                r.copyToRealm(new Station(list.optJSONObject(i)));
            }
        });
        realm.close();
    }

    public static List<String> getMarkets() {
        return distinct(Station::getMarket);
    }

    public static List<String> getGenres() {
        return distinct(Station::getGenre);
    }

    private static List<String> distinct(Function<Station, String> field) {
        Realm realm = Realm.getDefaultInstance();
        // TreeSet removes duplicates and sorts by natural String order, which is case-sensitive:
        // "Boston" comes before "Los Angeles", but "Zeta" comes before "alpha".
        TreeSet<String> values = new TreeSet<>();
        for (Station station : realm.where(Station.class).findAll()) {
            String value = field.apply(station);
            // Station stores "" for a missing market or genre, so this check leaves out stations
            // without one.
            if (value != null && !value.isEmpty()) {
                values.add(value);
            }
        }
        realm.close();
        // The values are copied into plain Strings before the close, so they stay valid after the
        // Realm instance is gone.
        return new ArrayList<>(values);
    }

    public static void saveStreamUrl(String mountId) {
        // The URL is the stream_url resource formatted with the mount id. StreamService reads it
        // back through getStreamUrl on every play.
        String url = BrandedApplication.getContext().getString(R.string.stream_url, mountId);
        preferences().edit().putString("streamUrl", url).apply();
    }

    public static String getStreamUrl() {
        // Returns null until saveStreamUrl has run. In that case StreamService's play command only
        // shows its notification.
        return preferences().getString("streamUrl", null);
    }

    public static void saveDfpPath(Station station) {
        preferences().edit().putString("dfpPath", station.getDfpPath()).apply();
    }
}
