/*
 * Turns each incoming Firebase data message into a system notification that opens LoginActivity
 * when tapped. The title and text come from the payload's title and message keys. NotificationID
 * supplies a fresh request code for each PendingIntent, while a random number serves as the
 * notification id.
 */
package com.belvivex.rastreamento.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.LoginActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager notificationManager;
    private static final String NOTIFICATION_ID_EXTRA = "notificationId";
    private static final String GROUP_KEY_RASTREAMENTO = "concept.rastrear.RASTREAMENTO";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Notification", "Chegou notificação!");

        Intent intent = new Intent(this, LoginActivity.class);

        // Closes any activities above an existing LoginActivity in the task instead of stacking a
        // new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), NotificationID.getID(), intent, PendingIntent.FLAG_IMMUTABLE);

        // A random value from 0 to 59999, so notifications usually appear side by side; when two
        // draws collide, the newer one replaces the older.
        int notificationId = new Random().nextInt(60000);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A missing title or message key yields null text, and the group key bundles these
        // notifications together.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, Util.CHANEL_ID_NOTIFICACIONS)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("message"))
                .setAutoCancel(true)
                .setGroup(GROUP_KEY_RASTREAMENTO)
                .setContentIntent(contentIntent)
                .setSound(defaultSoundUri);

        notificationManager.notify(notificationId, builder.build());
    }

    private int getNotificationIcon() {
        // API 21 and above use the dedicated notification drawable; older releases fall back to
        // the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notificacao : R.mipmap.ic_launcher;
    }

    public static class NotificationID {
        /**
         * Static and atomic, so IDs start at 1 and stay distinct across threads until the process
         * restarts.
         */
        private final static AtomicInteger contador = new AtomicInteger(0);

        public static int getID() {
            return contador.incrementAndGet();
        }
    }
}
