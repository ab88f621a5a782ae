/*
 * Turns Parse push broadcasts into app behavior. onPushOpen logs the tap to Firebase Analytics and
 * opens MainActivity with the push extras. onPushReceive reads the JSON payload. If the user is on
 * the chat screen and the push is a chat link, it hands the push to that screen as a local
 * broadcast. Otherwise it builds a notification, first downloading the optional image, and
 * generateNotification posts it. The receive path reads the chat-screen flag held by
 * BrandedApplication and the "PushSounds" preference.
 */
package com.quarotor.branded.parsepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Fixed id for the group summary; it lies outside the 1000–9998 range of the per-push ids, so
     * each new summary replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Shared by the summary and every per-push notification, so the system can stack them under
     * one summary.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.thex943.NOTIFICATION_GROUP";
    /**
     * Broadcast action used to hand a chat push to an open chat screen instead of notifying.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    /**
     * Runs when the user taps a push. A push without the "com.parse.Data" extra is ignored, and so
     * is one whose JSON fails to parse; neither opens an activity.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {

        if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
            try {
                JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
                // optString yields an empty string for a missing key, so the tap is still logged,
                // with empty fields.
                String alertUrl = json.optString("url");
                String alertMessage = json.optString("alert");
                String alertId = json.optString("pushStatusId");

                if (alertUrl != null && alertMessage != null) {
                    Bundle params = new Bundle();
                    // Both values go through Utility.truncate with a limit of 97 before being sent
                    // as event parameters.
                    params.putString("message", Utility.truncate(alertMessage, 97));
                    params.putString("url", Utility.truncate(alertUrl, 97));
                    params.putString("source", "push_notification");
                    if (alertId != null && !alertId.isEmpty()) {
                        params.putString("alert_id", alertId);
                    }
                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", params);

                    // Chat deep links also count as a live-chat entry, logged as a second event
                    // with origin "message push".
                    if (alertUrl.startsWith("app://chat")) {
                        Bundle liveChatParams = new Bundle();
                        liveChatParams.putString("action", "entry");
                        liveChatParams.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", liveChatParams);
                    }
                }

                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // All push extras are forwarded, including "com.parse.Data", so MainActivity can
                // read the payload itself.
                Intent i = new Intent(context, MainActivity.class);
                if (intent.getExtras() != null) {
                    i.putExtras(intent.getExtras());
                }
                // NEW_TASK is needed to start an activity from a receiver's non-activity context.
                // CLEAR_TOP brings an existing MainActivity forward and drops the activities above
                // it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides between forwarding the push to the chat screen and showing a notification; malformed
     * JSON only prints a stack trace.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {

        if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
            try {
                JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
                System.out.println("PUSH RECEIVED");
                boolean onChatScreen = BrandedApplication.getContext().isOnChatScreen();
                String url = json.optString("url");

                // If the user is on the chat screen and a chat push notification is received, send a broadcast
                // to the chat screen instead of generating the notification.
                if (url != null && url.startsWith("app://chat") && onChatScreen) {
                    Intent resp = new Intent();
                    resp.setAction(ACTION_RESP_MESSAGE);
                    resp.addCategory(Intent.CATEGORY_DEFAULT);
                    String params = url.split("app://")[1];
                    String[] urlParts = params.split("/");
                    if (urlParts.length > 1 && !urlParts[1].isEmpty()) {
                        try {
                            resp.putExtra("deepLinkShowName", URLDecoder.decode(urlParts[1], "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    context.sendBroadcast(resp);

                } else {

                    // Parse the push notification keys
                    String title = null;
                    if (json.has("title")) {
                        title = json.getString("title");
                    }

                    String message = null;
                    if (json.has("alert")) {
                        message = json.getString("alert");
                    }

                    // Any "sound" key turns sound on. The value "push-sound.wav" selects the
                    // bundled raw sound, and any other value selects the system default.
                    boolean notificationSound = false;
                    boolean defaultSound = true;
                    if (json.has("sound")) {
                        notificationSound = true;

                        // check for the special push notification sound "push-sound.wav"
                        if (json.getString("sound").equals("push-sound.wav")) {
                            defaultSound = false;
                        }
                    }

                    // The image is fetched asynchronously, so the notification is posted from the
                    // loader callback rather than here.
                    if (json.has("media-url")) {
                        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();

                        String image = json.getString("media-url");

                        // The anonymous listener can only capture effectively final locals, hence
                        // these copies.
                        final String finalMessage = message;
                        final String finalTitle = title;
                        final boolean finalSound = notificationSound;
                        final boolean finalDefaultSound = defaultSound;
                        ImageLoader.getInstance().loadImage(image, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // With or without a bitmap, a push that has no "alert" text posts
                                // nothing.
                                if (loadedImage != null) {
                                    if (finalMessage != null) {
                                        generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalSound, finalDefaultSound);
                                    }
                                } else {
                                    if (finalMessage != null) {
                                        generateNotification(context, intent, finalTitle, finalMessage, null, finalSound, finalDefaultSound);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // An image that cannot be loaded still posts the push, without a picture.
                                onLoadingComplete(imageUri, view, null);
                            }
                        });

                    } else {
                        // Without an image, the notification is posted at once, and again only
                        // when there is alert text.
                        if (message != null) {
                            generateNotification(context, intent, title, message, null, notificationSound, defaultSound);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds two notifications from the same content: a group summary and the individual one. Both
     * open NotificationActivity carrying the original push extras.
     */
    private void generateNotification(Context context, Intent originalIntent, String title, String message, Bitmap image, boolean playSound, boolean defaultSound) {

        Random random = new Random();

        Intent i = new Intent(context, NotificationActivity.class);
        if (originalIntent.getExtras() != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Limits the tap intent to this app's package.
        i.setPackage(context.getPackageName());

        // Gives a request code of 999–9997. Pushes with different codes get separate
        // PendingIntents. With an equal code, FLAG_UPDATE_CURRENT would replace the extras of the
        // earlier notification's intent.
        int requestId = random.nextInt(8999) + 999;
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, requestId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, requestId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push without "title" shows the app name.
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }

        // create the summary notification to group notifications on the same line
        NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // create the notifications
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        if (image != null) {
            summaryNotificationBuilder.setLargeIcon(image);
            // bigLargeIcon(null) hides the small thumbnail when the picture is expanded, so the
            // image is not shown twice.
            summaryNotificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));

            notificationBuilder.setLargeIcon(image);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));
        } else {
            // Without a picture, BigTextStyle lets a long alert expand instead of being cut to one
            // line.
            summaryNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // push sounds are enabled unless the user turned them off
        boolean notificationSoundPref = true;
        // A missing preference means sounds are on; once the key is stored, its saved value
        // decides.
        if (prefs.contains("PushSounds")) {
            notificationSoundPref = prefs.getBoolean("PushSounds", false);
        }

        // Pref off, or no "sound" key: vibrate only. Pref on with "push-sound.wav": the raw
        // push_sound resource via an android.resource URI. Pref on with any other sound:
        // DEFAULT_ALL.
        if (notificationSoundPref) {
            if (playSound) {
                if (!defaultSound) {
                    summaryNotificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + context.getPackageName() + "/" + R.raw.push_sound));
                    notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + context.getPackageName() + "/" + R.raw.push_sound));
                } else {
                    summaryNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                    notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                }
            } else {
                summaryNotificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            summaryNotificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Gives an id of 1000–9998. Distinct ids keep several pushes visible at once; a random
        // repeat replaces the earlier notification.
        int notificationId = random.nextInt(8999) + 1000;
        // Group summaries are only posted from API 24 (N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // only create the group summary on devices that support grouping
            notificationManager.notify(NOTIFICATION_ID, summaryNotificationBuilder.build());
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
