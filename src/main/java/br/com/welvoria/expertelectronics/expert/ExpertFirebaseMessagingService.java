/*
 * Turns each incoming Firebase push message that has a notification part into a system
 * notification. onMessageReceived hands the notification and its data map to sendNotification.
 * That method picks MainActivity or BLEMainActivity as the tap target from their static
 * isAppRunning flags, and also writes the body and data into that activity's static fields. It
 * then builds the notification, optionally downloading a picture for it, creates the channel on
 * Android O and later, and posts it.
 */
package br.com.welvoria.expertelectronics.expert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class ExpertFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A message with data alone has no title or body to show.
        if (remoteMessage.getNotification() != null)
            sendNotification(remoteMessage.getNotification(), remoteMessage.getData());
    }

    /**
     * Reads the data keys "notificationData", "language" and "picture_url"; a missing key yields
     * null, which is passed on as a null extra or static value.
     */
    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        String channelId = "channel_id";
        String channelDescription = "channel_name";

        // Stays the launcher icon unless a picture download below replaces it.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Intent intent = null;

        String bodyMessage = notification.getBody();
        String notificationData = data.get("notificationData");
        String notificationLang = data.get("language");

        // Only MainActivity.isAppRunning picks the target; BLEMainActivity is used otherwise. The
        // same body and data are also stored in the target's static fields, so it can read them
        // without the intent.
        if (MainActivity.isAppRunning) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("notification", bodyMessage);
            intent.putExtra("notificationData", notificationData);
            intent.putExtra("notificationLang", notificationLang);

            MainActivity.notification = bodyMessage;
            MainActivity.notificationData = notificationData;
        }
        else {
            intent = new Intent(this, BLEMainActivity.class);
            intent.putExtra("notification", bodyMessage);
            intent.putExtra("notificationData", notificationData);
            intent.putExtra("notificationLang", notificationLang);

            BLEMainActivity.notification = bodyMessage;
            BLEMainActivity.notificationData = notificationData;
        }


        PendingIntent pendingIntent = null;

         // Example: MainActivity not running but BLEMainActivity running sends the intent to
         // BLEMainActivity with SINGLE_TOP, reusing its top instance. If neither is running, a
         // fresh task replaces any existing one. Request code 0 with FLAG_UPDATE_CURRENT reuses
         // one PendingIntent, so its extras hold only the latest message.
         if(MainActivity.isAppRunning || BLEMainActivity.isAppRunning) {
             intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
             pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Auto-cancel is off, so tapping leaves the notification shown. BigTextStyle lets a long
        // body expand.
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(this, channelId)
             .setContentTitle(notification.getTitle())
             .setContentText(notification.getBody())
             .setAutoCancel(false)
             .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
             .setContentIntent(pendingIntent)
             .setContentInfo(notification.getTitle())
             .setColor(Color.argb(1,255, 128, 0))
             .setLights(Color.RED, 1000, 300)
             .setDefaults(Notification.DEFAULT_VIBRATE)
             .setStyle(new NotificationCompat.BigTextStyle())
             .setSmallIcon(R.mipmap.ic_launcher);

         notificationCompatBuilder.setSmallIcon(R.mipmap.ic_launcher);

         // A non-empty picture_url is fetched synchronously and shown as a big picture with the
         // body as summary. A malformed URL or failed read throws IOException, which is logged,
         // and the big text style stays.
         try {
             String picture_url = data.get("picture_url");
             if(picture_url != null && !"".equals(picture_url)) {
                 URL url = new URL(picture_url);
                 try (InputStream picture = url.openConnection().getInputStream()) {
                     bitmap = BitmapFactory.decodeStream(picture);
                 }
                 notificationCompatBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(notification.getBody()));
             }
         }catch(IOException e) {
                 e.printStackTrace();
         }

         NotificationManager notificationManager =
                 (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

         // Channels exist only from Android O. Re-creating an existing id on later messages keeps
         // its importance, lights and vibration as first set.
         if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             int importance = NotificationManager.IMPORTANCE_DEFAULT;
             NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
             notificationChannel.setDescription("channel expert");
             notificationChannel.setShowBadge(true);
             notificationChannel.canShowBadge();
             notificationChannel.enableLights(true);
             notificationChannel.setLightColor(Color.RED);
             notificationChannel.enableVibration(true);
             notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
             notificationManager.createNotificationChannel(notificationChannel);
         }

         // The fixed id 0 makes each new message replace the previous notification rather than
         // stack.
         notificationManager.notify(0, notificationCompatBuilder.build());
    }
}
