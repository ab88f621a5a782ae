/*
 * Drives ParseReceiver by broadcasting Parse push intents to the app's own package, then checks
 * what came out: analytics events read back from the log under the "FirebaseAnalytics" tag,
 * activities and services recorded by Robolectric's shadows, and notifications posted to
 * NotificationManager. push() sends an intent and then runs the main looper, so the receiver has
 * finished before any assertion runs. receive() clears earlier notifications first, so each call
 * sees only what its own push posted. reset() undoes the chat-screen flag and clears the
 * preferences that the tests may leave set.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.parsepush.ParseReceiver;
import com.quarotor.branded.service.StreamService;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Push notifications: Parse's RECEIVE and OPEN broadcasts, sent to ParseReceiver through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @After
    public void reset() {
        BrandedApplication.getContext().setOnChatScreen(false);
        app.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private void push(String action, String data) {
        // Limiting the intent to the app's package is what lets the receiver declared in the
        // manifest get it. A null data still adds the "com.parse.Data" key, but with a null value.
        app.sendBroadcast(new Intent("com.parse.push.intent." + action).setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        // The broadcast is only queued on the main looper, so without this idle the receiver would
        // not yet have run when the assertions check its effects.
        shadowOf(getMainLooper()).idle();
    }

    /** The push's own notification (not the group summary), after clearing earlier ones; null if none. */
    private Notification receive(String data) {
        // Without this, notifications from an earlier receive() call in the same test would be
        // picked up as this push's result.
        manager.cancelAll();
        push("RECEIVE", data);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            // NOTIFICATION_ID is the group summary's id, as the grouped-notification test shows,
            // so the first other notification is the push itself. Null means the push posted
            // nothing.
            if (posted.getId() != ParseReceiver.NOTIFICATION_ID) {
                return posted.getNotification();
            }
        }
        return null;
    }

    private static List<String> events() {
        // Keeps only each log line's message, which has the form "name {params}", so tests can
        // compare whole events as strings.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void pushOpenLogsTapAndOpensMainActivityWhichPlaysTheStream() {
        String data = "{\"alert\":\"Live now\",\"url\":\"app://listenlive\",\"pushStatusId\":\"p1\"}";
        push("OPEN", data);
        // The keys come out in alphabetical order, and alert_id is taken from pushStatusId.
        assertEquals(List.of("push_notification_tap {alert_id=p1, message=Live now, source=push_notification, "
                + "url=app://listenlive}"), events());

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The raw JSON reaches MainActivity unchanged in the same extra it arrived in.
        assertEquals(data, main.getStringExtra("com.parse.Data"));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).create()) {
            Intent play = shadowOf(app).getNextStartedService();
            assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
            assertEquals("com.quarotor.thex943.ACTION_PLAYER_PLAY", play.getAction());
        }
    }

    @Test
    public void pushOpenLogsLiveChatTruncatesAndIgnoresBadPayloads() {
        push("OPEN", "{\"alert\":\"" + "x".repeat(100) + "\",\"url\":\"app://chat/Show\"}");
        assertEquals(List.of("push_notification_tap {message=" + "x".repeat(97) + "..., source=push_notification, "
                + "url=app://chat/Show}", "live_chat {action=entry, origin=message push}"), events());
        // Clears the activity recorded for the chat push, so the assertNull below only sees what
        // the bad payloads started.
        shadowOf(app).clearNextStartedActivities();

        push("OPEN", "{not json");
        push("OPEN", null);
        // Neither malformed JSON nor a null payload logs anything, so the count stays at the two
        // events from the chat push.
        assertEquals(2, events().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushReceivePostsGroupedNotificationWithMediaPicture() throws Exception {
        HttpServer server = TestSupport.serve(Map.of("/push.png",
                Files.readAllBytes(Paths.get("src/main/res/drawable/station_image.png"))));
        try {
            push("RECEIVE", "{\"title\":\"News\",\"alert\":\"Hello\",\"media-url\":\"https://img.example/push.png\"}");
            // The image is fetched off the main thread, so this waits for both the push's own
            // notification and the group summary to be posted.
            TestSupport.idleUntil(() -> manager.getActiveNotifications().length == 2);
        } finally {
            server.stop(0);
        }
        Notification summary = shadowOf(manager).getNotification(ParseReceiver.NOTIFICATION_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // Both notifications, the summary included, carry the title, text, group key and the
        // downloaded picture.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, n.getGroup());
            assertEquals(96, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        }
    }

    @Test
    public void tapOpensNotificationActivityWhichHandsThePushToMainActivity() throws Exception {
        String data = "{\"alert\":\"Hi\",\"url\":\"app://listenlive\"}";
        // Sending the content intent does what a tap on the notification would do.
        receive(data).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        try (ActivityController<NotificationActivity> controller =
                Robolectric.buildActivity(NotificationActivity.class, tap).create()) {
            Intent main = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(data, main.getStringExtra("com.parse.Data"));
            // NotificationActivity forwards the push to MainActivity and finishes itself.
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void chatPushOnChatScreenBroadcastsInsteadOfNotifying() {
        BrandedApplication.getContext().setOnChatScreen(true);
        // On the chat screen, a chat URL posts nothing and sends an ACTION_RESP_MESSAGE broadcast
        // instead.
        assertNull(receive("{\"alert\":\"Hi\",\"url\":\"app://chat/My%20Show\"}"));
        List<Intent> chat = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ParseReceiver.ACTION_RESP_MESSAGE.equals(i.getAction())).collect(Collectors.toList());
        assertEquals(1, chat.size());
        assertEquals("My Show", chat.get(0).getStringExtra("deepLinkShowName"));

        assertTrue(receive("{\"alert\":\"Hi\",\"url\":\"app://listenlive\"}") != null);
        BrandedApplication.getContext().setOnChatScreen(false);
        assertTrue(receive("{\"alert\":\"Hi\",\"url\":\"app://chat/My%20Show\"}") != null);
    }

    @Test
    public void titleDefaultsAndBadPayloadsOrImagesDoNotLosePushes() throws Exception {
        Notification n = receive("{\"alert\":\"Hello\"}");
        // When the payload has no title, the app's name is used.
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        // A push without an alert posts nothing, and neither does malformed JSON.
        assertNull(receive("{\"title\":\"No alert\"}"));
        assertNull(receive("{not json"));

        // An image that cannot be loaded still posts the notification, without a picture.
        HttpServer server = TestSupport.serve(Map.of());
        try {
            push("RECEIVE", "{\"alert\":\"Hello\",\"media-url\":\"https://img.example/missing.png\"}");
            // Every path returns 404 from an empty map, so the image load fails, yet both
            // notifications are still posted.
            TestSupport.idleUntil(() -> manager.getActiveNotifications().length == 2);
        } finally {
            server.stop(0);
        }
        // This assertion is needed because idleUntil returns silently when its time runs out.
        assertEquals(2, manager.getActiveNotifications().length);
    }
}
