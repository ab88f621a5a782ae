/*
 * Static helpers shared by screens and services: a modal spinner dialog, a connectivity check,
 * releasing drawables when views are torn down, text truncation used by Analytics, time formatting
 * for the players, and handling of links that arrive in push payloads. None of them keeps state
 * between calls.
 */
package com.quarotor.branded.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import java.util.Locale;

public class Utility {

    public static Dialog LoadingSpinner(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        // Back cannot dismiss the spinner, so the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager returns null, which reads as offline.
        return info != null && info.isConnected();
    }

    /**
     * Lets go of the drawables of a view and of its children.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the callback stops the drawable from holding a reference to the view.
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * A text longer than max becomes its first max characters and "...".
     */
    public static String truncate(String text, int max) {
        // Example: truncate("abcdef", 3) gives "abc...", so the result can be up to three
        // characters longer than max. A text of length max or less, and null, come back unchanged.
        return text == null || text.length() <= max ? text : text.substring(0, max) + "...";
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on; less than zero shows as 0:00.
     */
    public static String formatTime(double milliseconds) {
        // Negative input is clamped first. The cast then drops any fraction, so 1999 ms becomes 1
        // s.
        long seconds = (long) (Math.max(0, milliseconds) / 1000);
        if (seconds >= 3600) {
            // Example: 3725000 ms is 3725 s, which is 1 h, 62 min (2 after mod 60) and 5 s, giving
            // "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Under an hour the minutes run up to 59, so 3599 s shows as "59:59".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Acts on an app:// link: app://listenlive plays the saved stream.
     */
    public static void deepLink(String url, String title, MainActivity activity, Realm realm) {
        if (url.startsWith("app://listenlive")) {
            Intent intent = new Intent(activity, StreamService.class);
            intent.setAction("com.quarotor.thex943.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(activity, intent);
        }
    }
}
