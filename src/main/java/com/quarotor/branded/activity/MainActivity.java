/*
 * Hosts every screen in R.id.container. On a fresh start, but not on a restore, it shows
 * RadiopupFragment in market mode. Later screens go through changeFragment, which adds a
 * back-stack entry so Back returns to the previous one. Menu item ids are DisplayMode ordinals, so
 * a selection maps straight back to a mode. One Realm instance lives from onCreate to onDestroy
 * and is handed to Utility.deepLink when the launching intent carries a push payload with a url.
 */
package com.quarotor.branded.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.R;
import com.quarotor.branded.RadiopupFragment;
import com.quarotor.branded.helper.StationManager.DisplayMode;
import com.quarotor.branded.helper.Utility;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the screens. Starts with the station browser in market mode; the options menu opens the genre, favorite
 * and near modes. A push's payload (com.parse.Data) is acted on through its url.
 */
public class MainActivity extends AppCompatActivity {
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Realm instances are reference-counted, so this one is balanced by the close in
        // onDestroy.
        realm = Realm.getDefaultInstance();

        // On a restore, the fragment manager brings back the earlier fragment itself. Adding the
        // browser again here would put a second one on top of it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, stationBrowser(DisplayMode.market))
                    .commit();
        }

        String data = getIntent().getStringExtra("com.parse.Data");
        if (data != null) {
            try {
                // optString gives "" for a missing key, so a payload without a url does nothing.
                // Malformed JSON is only printed.
                String url = new JSONObject(data).optString("url");
                if (!url.isEmpty()) {
                    Utility.deepLink(url, "", this, realm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call makes a new fragment and puts its mode in the arguments, which the fragment keeps
     * when it is recreated.
     */
    private static RadiopupFragment stationBrowser(DisplayMode displayMode) {
        RadiopupFragment fragment = new RadiopupFragment();
        Bundle args = new Bundle();
        args.putInt("displayMode", displayMode.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    public void changeFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids follow the enum order: genre is 1, favorite is 3 and near is 4. market (0) and
        // detail (2) get no menu entry.
        menu.add(Menu.NONE, DisplayMode.genre.ordinal(), Menu.NONE, R.string.genres);
        menu.add(Menu.NONE, DisplayMode.favorite.ordinal(), Menu.NONE, R.string.favorites);
        menu.add(Menu.NONE, DisplayMode.near.ordinal(), Menu.NONE, R.string.near_me);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Example: the "favorites" item has id 3, and values()[3] is favorite, so a new browser in
        // favorite mode is pushed onto the back stack.
        changeFragment(stationBrowser(DisplayMode.values()[item.getItemId()]));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
