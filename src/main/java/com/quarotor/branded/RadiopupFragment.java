/*
 * Lists radio stations stored in Realm in several display modes: by market, by genre, as
 * favorites, as stations near the device, or as a detail list. Tapping a market or genre opens a
 * new instance of this fragment in detail mode filtered by it. Tapping a station saves its stream
 * and ad path and deep-links to the live player. setData builds one Realm query from the mode, its
 * filter and the search text, copies the result into stationData and hands the lists to the
 * adapter. On resume, loadData shows stored data first and then downloads the XML station feed at
 * most once every six hours, unless no stations are stored. In near mode the list is also filtered
 * by distance once a location permission is granted.
 */
package com.quarotor.branded;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.RadiopupAdapter;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.StationManager.DisplayMode;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.Station;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * displayMode, market and genre come from the arguments. They decide both the Realm query and how
 * a list tap is handled.
 */
public class RadiopupFragment extends BrandedFragment {
    private static final String analyticsScreenClass =  "Radiopup Screen";

    private Realm realm;
    private View parentView;
    private ListView listView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RadiopupAdapter mAdapter;
    private Dialog progress_spinner;
    /**
     * These are the same list objects handed to the adapter. setData clears and refills them in
     * place.
     */
    private ArrayList<String> markets = new ArrayList<>();
    private ArrayList<String> genres = new ArrayList<>();
    /**
     * Holds detached copies made by copyFromRealm. Taps in station modes index into this list.
     */
    private List<Station> stationData = new ArrayList<>();
    /**
     * An empty market or genre means that filter is not applied.
     */
    private String market = ""; //optional state
    private String genre = ""; //optional genre
    private SearchView searchView;
    private boolean searching = false;
    private String searchText = "";
    private DisplayMode displayMode = DisplayMode.market;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Stays null until a permission is granted and a last-known location arrives. Until then, near
     * mode shows stations without distance filtering.
     */
    private Location currentLocation = null;
    /**
     * Created on the first download and stopped in onDestroy.
     */
    private RequestQueue queue;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with realm.close() in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_radiopup, container, false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("market")) {
                market = bundle.getString("market");
            }
            if (bundle.containsKey("genre")) {
                genre = bundle.getString("genre");
            }
            if (bundle.containsKey("displayMode")) {
                // The int is an enum ordinal, written by the tap handler below with
                // DisplayMode.detail.ordinal(). A value outside values() throws
                // ArrayIndexOutOfBoundsException.
                displayMode = DisplayMode.values()[bundle.getInt("displayMode")];
            }
        }

        //Initialize the components
        //Swipe to refresh for the list
        mSwipeRefreshLayout = parentView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Pull-to-refresh downloads at once, skipping loadData's six-hour check and leaving the
        // saved timestamp unchanged.
        mSwipeRefreshLayout.setOnRefreshListener(() -> downloadData());

        //Initialize the loading spinner
        progress_spinner = Utility.LoadingSpinner(getActivity());

        //Initialize the list and set its onclick event
        this.listView = parentView.findViewById(R.id.listView);
        this.listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // In these modes position indexes stationData, which must be the same list, in the same
            // order, that refreshData gave the adapter. Otherwise it indexes markets or genres.
            if (searching || displayMode == DisplayMode.detail || displayMode == DisplayMode.favorite || displayMode == DisplayMode.near) {
                //Play the selected station

                Station station = stationData.get(position);

                //Set the stream url
                StationManager.saveStreamUrl(station.getMountId());

                //Set the dfp value
                StationManager.saveDfpPath(station);

                //Send to the listen live screen
                Utility.deepLink("app://listenlive", "", (MainActivity)getActivity(), realm);
            }
            else {
                //Set the appropriate argument
                RadiopupFragment newFragment = new RadiopupFragment();
                // The new fragment always starts in detail mode, so its taps play stations instead
                // of opening further lists.
                Bundle args = new Bundle();
                args.putInt("displayMode", DisplayMode.detail.ordinal());
                // Only market and genre add a filter. In any other mode that reaches this branch,
                // the detail list gets neither and shows every station.
                if (displayMode == DisplayMode.market) {
                    args.putString("market", markets.get(position));
                }
                else if (displayMode == DisplayMode.genre) {
                    args.putString("genre", genres.get(position));
                }
                newFragment.setArguments(args);

                //Change fragment
                MainActivity activity = (MainActivity) getActivity();
                // getActivity returns null once the fragment is detached, and the tap is then
                // dropped.
                if (activity != null) {
                    activity.changeFragment(newFragment);
                }
            }
        });

        //Initialize the list adapter
        mAdapter = new RadiopupAdapter(getActivity());
        this.listView.setAdapter(mAdapter);

        //Initialize the search box
        this.searchView = parentView.findViewById(R.id.searchView);
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String text) {
                // searching is true only for a non-empty query. Each keystroke reruns setData,
                // which rebuilds the whole query.
                if (!RadiopupFragment.this.searchView.getQuery().toString().isEmpty()) {
                    RadiopupFragment.this.searching = true;
                }
                else {
                    RadiopupFragment.this.searching = false;
                }
                RadiopupFragment.this.searchText = RadiopupFragment.this.searchView.getQuery().toString();
                setData();
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
            public boolean onQueryTextSubmit(String text) {
                return false;
            }
        });
        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing clears the search state and reruns setData, so the unfiltered list for
                // the current mode returns.
                RadiopupFragment.this.searching = false;
                RadiopupFragment.this.searchText = "";
                setData();
                return false;
            }
        });
        this.searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search box when it is tapped anywhere, not only on its icon.
                RadiopupFragment.this.searchView.setIconified(false);
            }
        });

        //Near Me Specific Logic
        if (displayMode == DisplayMode.near) {
            //Hide the search view
            searchView.setVisibility(View.GONE);

            //Setup current location prompt
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());

            // registerForActivityResult runs during onCreateView, before the fragment starts, as
            // the Activity Result API requires. The permission prompt is launched each time the
            // view is created in near mode.
            ActivityResultLauncher<String[]> locationPermissionRequest =
                registerForActivityResult(new ActivityResultContracts
                    .RequestMultiplePermissions(), result -> {
                    // getOrDefault gives false for a permission missing from the result map.
                    // Either fine or coarse access is enough.
                    Boolean fineLocationGranted = result.getOrDefault(
                        Manifest.permission.ACCESS_FINE_LOCATION,false);
                    Boolean coarseLocationGranted = result.getOrDefault(
                        Manifest.permission.ACCESS_COARSE_LOCATION,false);

                    //Only look up the location when some location access was granted
                    if (fineLocationGranted != null && fineLocationGranted
                            || coarseLocationGranted != null && coarseLocationGranted) {
                        // Only the cached last location is read; no new fix is requested. Tying
                        // the listener to the activity removes it when that activity stops.
                        fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(requireActivity(), location -> {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    this.currentLocation = location;
                                    // Rerunning setData with a location applies the distance
                                    // filter.
                                    setData();
                                }
                            }
                        );
                    }
                }
            );

            locationPermissionRequest.launch(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            });

        }

        return parentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Resume Events
     */
    @Override
    public void onResume() {
        // Runs on every resume, so returning to the screen redraws from Realm and may start a
        // download.
        super.onResume();

        //Load the data
        loadData();

    }

    /**
     * Update the data displayed on the screen
     */
    private void setData() {
        // Markets and genres are refilled on every call, so the adapter sees changes after a
        // download.
        markets.clear();
        markets.addAll(StationManager.getMarkets());

        genres.clear();
        genres.addAll(StationManager.getGenres());

        //Set the station data
        RealmQuery<Station> query  = realm.where(Station.class).sort("stationTagline", Sort.ASCENDING);

        //Get the favorites and create a list
        RealmResults<FavoriteStation> favorites = realm.where(FavoriteStation.class).findAll();
        // Favorites are stored as mount ids. Null entries are skipped.
        ArrayList<String> favoriteTags = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            FavoriteStation fs = favorites.get(i);
            if (fs != null) {
                favoriteTags.add(fs.getMountId());
            }
        }

        // Only one filter applies, checked in this order: favorites, then market, then genre. A
        // non-favorite mode with an empty market and genre keeps all stations.
        if (this.displayMode == DisplayMode.favorite) {
            String[] array = new String[favoriteTags.size()];
            favoriteTags.toArray(array);

            query = query.in("mountId", array);
        }
        else if (!market.isEmpty()) {
            query = query.equalTo("market", market);
        }
        else if (!genre.isEmpty()) {
            // Genre matching is a case-insensitive substring test, so the filter "rock" also
            // matches a station genre of "Classic Rock".
            query = query.contains("genre", genre, Case.INSENSITIVE);
        }

        if (searching) {
            // The search group is ANDed with the filter above. In a market list, a search only
            // finds stations of that market, with the text in any of the five fields.
            query = query.and().beginGroup()
                    .contains("stationName", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("stationTagline", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("mountId", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("market", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("genre", searchText, Case.INSENSITIVE)
                    .endGroup();
        }

        // copyFromRealm detaches the results, so the list no longer changes when Realm data
        // changes until setData runs again.
        this.stationData = realm.copyFromRealm(query.findAll());

        //Filter the stations within a given radius
        if (displayMode == DisplayMode.near && currentLocation != null) {
            // Skipped while currentLocation is null, which leaves the unfiltered list.
            List<Station> nearbyStations = new ArrayList<>();

            for (Station station : stationData) {
                //Get the distance between the current location and the station
                Location stationLocation = new Location("station");
                stationLocation.setLatitude(station.getLat());
                stationLocation.setLongitude(station.getLon());

                //Check to see if the distance is less than or within 25 miles
                if (currentLocation.distanceTo(stationLocation) < 40234) { //25 miles as distance
                    nearbyStations.add(station);
                }
            }
            stationData = nearbyStations;

            // The dialog appears on each setData run in near mode that finds nothing in range,
            // including later resumes and downloads.
            if (nearbyStations.isEmpty()) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Woops");
                alertDialog.setMessage(getString(R.string.near_me_error));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            }
        }

        //Refresh the display
        refreshData();
    }

    /**
     * Update the screen with the current dataset
     */
    private void refreshData() {
        // Passes the same markets, genres and stationData objects that the click listener indexes,
        // so positions line up. mAdapter is null after onDestroyView.
        if (mAdapter != null && stationData != null) {
            mAdapter.setData(markets, genres, stationData, displayMode, searching);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If conditions are met, download data
     */
    private void loadData () {
        //Get the latest data
        setData();

        // When offline, only the stored stations shown by setData remain, and no timestamp is
        // written.
        if (Utility.isOnline(getActivity())) {
            //Get the preferences
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);

            if (sharedPreferences.contains("stationData")) {
                // The stored value is the time in milliseconds when the last download was started.
                Date lastSavedData = new Date(sharedPreferences.getLong("stationData", 0));
                Date currentDate = new Date();

                //Difference between two dates
                long diff = Math.abs(currentDate.getTime() - lastSavedData.getTime());

                // 60 seconds * 60 minutes * 6 hours
                if (((diff / 1000) > (60 * 60 * 6)) || realm.where(Station.class).findAll().size() == 0) {
                    //Save the current date
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The timestamp is saved before downloading, so a failed download still delays
                    // the next try by six hours. An empty station table forces a try on every
                    // resume.
                    editor.putLong("stationData", new Date().getTime());
                    editor.apply();

                    //Update the station data
                    downloadData();
                }
            }
            else {
                //Save the current date
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // On the first run there is no timestamp, so it is written and a download starts
                // at once.
                editor.putLong("stationData", new Date().getTime());
                editor.apply();

                //Download the data since we don't have it
                downloadData();
            }
        }
    }

    /**
     * Download the data
     */
    private void downloadData() {
        // Each download shows the spinner, and both the success and error callbacks dismiss it.
        progress_spinner.show();

        // Instantiate the RequestQueue once; onDestroy stops it.
        if (queue == null) {
            // Using the application context keeps the queue from holding the activity.
            queue = Volley.newRequestQueue(BrandedApplication.getContext());
        }
        String url ="https://mobile.stations.example/api2/?device=ios";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Both callbacks end the pull-to-refresh indicator, whether the download
                    // started from a swipe or from loadData.
                    if (RadiopupFragment.this.mSwipeRefreshLayout != null) {
                        RadiopupFragment.this.mSwipeRefreshLayout.setRefreshing(false);
                    }
                    progress_spinner.dismiss();

                    //Create JSON structure from the XML response
                    JSONObject jsonObject = new XmlToJson.Builder(response).build().toJson();
                    // The XML response is converted to JSON for StationManager. setData then
                    // reloads markets, genres and stations from StationManager and Realm.
                    StationManager.parseStationData(jsonObject);

                    setData();
                }, error -> {
                    if (RadiopupFragment.this.mSwipeRefreshLayout != null) {
                        RadiopupFragment.this.mSwipeRefreshLayout.setRefreshing(false);
                    }
                    // On error the stored stations stay on screen, and nothing retries until the
                    // next swipe or qualifying resume.
                    VolleyLog.e("Error: ", error.getMessage());
                    progress_spinner.dismiss();
                });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drawables are unbound before listView is cleared below, while the view reference still
        // exists.
        Utility.unbindDrawables(this.listView);

        // Clearing the listener and the view fields drops references to the destroyed views. Later
        // setData calls then skip the adapter, because refreshData checks it for null.
        this.listView.setOnItemClickListener(null);
        this.parentView = null;
        this.listView = null;
        this.mAdapter = null;
        // Requests a garbage collection after the references are dropped; the runtime may ignore
        // it.
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled request delivers no response, so none reaches the closed Realm.
        if (queue != null) {
            // A filter that returns true matches every request, so all pending requests are
            // cancelled before the queue stops.
            queue.cancelAll(request -> true);
            queue.stop();
        }
        // Releases the reference that onAttach opened. It is closed last, after any pending
        // download has been cancelled.
        realm.close();
    }
}
