/*
 * Checks the push path. ExpertFirebaseMessagingService turns a RemoteMessage into a tray
 * notification whose tap target depends on which screen's static isAppRunning flag is set, and
 * copies the message into that screen's static fields. SplashScreen then shows a message from its
 * intent extras in a dialog, clears the tray, and holds its countdown until the dialog closes.
 * MainActivity shows a waiting message once. The tests share these static fields on MainActivity
 * and BLEMainActivity, so each case sets the flags it needs before calling the service.
 */
package br.com.welvoria.expertelectronics.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /**
     * The application's NotificationManager; shadowOf(tray()) exposes what has been posted to it.
     */
    private static NotificationManager tray() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** What the push service hands over: a notification message with its data. */
    private static RemoteMessage message(String body, String pictureUrl) {
        // gcm.n.e set to "1" marks the bundle as a notification message, so
        // RemoteMessage.getNotification() carries the gcm.n.title and gcm.n.body values.
        // notificationData, language and picture_url travel as plain data.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Expert news");
        bundle.putString("gcm.n.body", body);
        bundle.putString("notificationData", "https://www.vendor.example/firmware");
        bundle.putString("language", "en");
        if (pictureUrl != null) bundle.putString("picture_url", pictureUrl);
        return new RemoteMessage(bundle);
    }

    private static Notification posted() {
        // Reads the notification posted with id 0 and no tag. The single tray entry asserted below
        // shows that each message reuses that id, so this gives the latest one.
        return shadowOf(tray()).getNotification(0);
    }

    @Test
    public void aMessageIsPostedOnItsChannelForTheScreenThatRuns() throws Exception {
        // The launcher icon is served from a local HTTP server on a port the system picks (port
        // 0), so the picture download needs no network. stop(0) in the finally block shuts the
        // server down at once, even when an assertion fails.
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(picture);
            }
        });
        server.start();
        try {
            ExpertFirebaseMessagingService push = Robolectric.setupService(ExpertFirebaseMessagingService.class);
            // isAppRunning is static and outlives each call, so every case below sets or clears
            // both screens' flags before it calls the service.
            MainActivity.isAppRunning = true;
            push.onMessageReceived(message("A new firmware is out", "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png"));
            Notification shown = posted();
            assertEquals("channel_id", shown.getChannelId());
            assertEquals("Expert news", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("android.app.Notification$BigPictureStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
            Intent target = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
            assertEquals("A new firmware is out", MainActivity.notification);
            assertEquals("https://www.vendor.example/firmware", MainActivity.notificationData);
            // a tap on a later message carries that message
            push.onMessageReceived(message("A second message", null));
            // Checking the extra, not only the component, requires the tap intent to carry the
            // newer body rather than the first message's.
            assertEquals("A second message", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("notification"));

            MainActivity.isAppRunning = false;
            BLEMainActivity.isAppRunning = true;
            push.onMessageReceived(message("A new firmware is out", null));
            // With no picture_url, the notification falls back to BigTextStyle.
            assertEquals("android.app.Notification$BigTextStyle", posted().extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals(BLEMainActivity.class.getName(), shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());
            assertEquals("A new firmware is out", BLEMainActivity.notification);
            // Three messages have been sent so far, yet the tray holds one entry, because each
            // post replaces the one before it.
            assertEquals(1, shadowOf(tray()).getAllNotifications().size());

            // with no screen running, a tap starts the device list
            BLEMainActivity.isAppRunning = false;
            push.onMessageReceived(message("A new firmware is out", null));
            // With both flags false, the tap still goes to BLEMainActivity.
            assertEquals(BLEMainActivity.class.getName(), shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());

            // a message with data alone has nothing to show
            Bundle dataOnly = new Bundle();
            dataOnly.putString("notificationData", "https://www.vendor.example/other");
            push.onMessageReceived(new RemoteMessage(dataOnly));
            assertEquals("A new firmware is out", posted().extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stop(0);
        }
    }

    private static ActivityController<SplashScreen> splash(String lang) {
        // Builds the splash the way a notification tap would start it, with the message, link and
        // language as extras. setup() runs it through to resumed, so the dialog or countdown has
        // already begun when it returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("notification", "A new firmware is out")
                .putExtra("notificationData", "https://www.vendor.example/firmware")
                .putExtra("notificationLang", lang);
        return Robolectric.buildActivity(SplashScreen.class, intent).setup();
    }

    @Test
    public void theSplashShowsTheMessageByLanguageAndClearsTheTray() throws InterruptedException {
        ExpertFirebaseMessagingService push = Robolectric.setupService(ExpertFirebaseMessagingService.class);
        // A message is posted first so that the tray holds something for the splash to clear.
        push.onMessageReceived(message("A new firmware is out", null));
        SplashScreen shown = splash("en").get();
        assertTrue(shadowOf(tray()).getAllNotifications().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new firmware is out", shadowOf(dialog).getMessage().toString());
        // The countdown thread does not start while the dialog is open; the neutral button starts
        // it.
        assertFalse(shown.splashTread.isAlive());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shown.splashTread.isAlive());
        // Interrupting and joining ends each started countdown before the next splash is built, so
        // no thread runs on into later steps.
        shown.splashTread.interrupt();
        shown.splashTread.join();

        // back on the dialog starts the countdown as OK does
        SplashScreen cancelled = splash("en").get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(cancelled.splashTread.isAlive());
        cancelled.splashTread.interrupt();
        cancelled.splashTread.join();

        SplashScreen go = splash("en").get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the notificationData link with ACTION_VIEW and finishes the
        // splash.
        Intent link = shadowOf(go).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.vendor.example/firmware", link.getDataString());
        assertTrue(go.isFinishing());

        // The count is taken first because the earlier splashes in this test already added their
        // dialogs. With "pt-BR" no dialog is added, and the countdown starts at once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ActivityController<SplashScreen> skipped = splash("pt-BR");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        Thread countdown = skipped.get().splashTread;
        assertTrue(countdown.isAlive());
        // leaving the splash ends the countdown, so the list does not open after the user left
        skipped.pause().stop().destroy();
        // Waits at most one second for the thread to end after destroy.
        countdown.join(1000);
        assertFalse(countdown.isAlive());
        assertNull(shadowOf(skipped.get()).getNextStartedActivity());
    }

    @Test
    public void theMenuShowsAWaitingMessageOnceAndClearsIt() {
        // The static fields are set before the activity is built, as the service would leave them.
        MainActivity.notification = "A new firmware is out";
        MainActivity.notificationData = "https://www.vendor.example/firmware";
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class, screen(MainActivity.class, "DEMO", null)).setup();
        assertEquals("MESSAGE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Both fields are cleared once the dialog shows, so the pause and resume below do not show
        // it again and the count of shown dialogs stays at one.
        assertNull(MainActivity.notification);
        assertNull(MainActivity.notificationData);
        menu.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
