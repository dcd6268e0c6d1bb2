/*
 * Posts and cancels the app's status-bar notifications and registers the channel they use.
 * startNotification turns string resource ids into a notification on CHANNEL_ID whose tap opens
 * MainActivity above its parent stack. It posts under the given id, so a later call with the same
 * id replaces it, and clearNotification cancels by that id. Both methods return quietly while the
 * app context is unavailable. On API 26 and later, createNotificationChannel must have run for
 * notifications on CHANNEL_ID to appear.
 */
package com.prisaro.counter.controller;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.prisaro.counter.App;
import com.prisaro.counter.R;
import com.prisaro.counter.ui.activities.MainActivity;

public class NotificationManager {
    // 1 is appropriate for ContractionManager
    public static int N_CONTRACTION = 1;
    public static int N_WATER_BROKE = 2;
    public static int N_CLEAR_ALL = 3;
    public static int N_CLEAR_ONE = 4;
    public static int N_CONNECTION = 5;
    private static final String CHANNEL_ID = "counter_channel";

    /**
     * Values for startNotification's play_sound argument.
     */
    public static boolean PLAY_SOUND = true;
    public static boolean WITHOUT_SOUND = false;

    public static final String ACTION = "action";

    /**
     * Bound to the main looper, so Runnables posted to it run on the UI thread.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());
    private static Bitmap sLargeIcon;

    private static class Holder {
        private static final NotificationManager INSTANCE = new NotificationManager();
    }

    private NotificationManager() {}

    public static NotificationManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * tickerMessage, title and text are string resource ids resolved through the app context.
     * ContractionManager calls this from its worker thread.
     */
    public void startNotification(final int notificationId, int tickerMessage,
                                  int title, int text, final boolean play_sound) {

        Context context = App.getAppContext();
        if (context == null) {
            return;
        }

        // Decoded once on first use and reused for every later notification.
        if (sLargeIcon == null) {
            sLargeIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setLargeIcon(sLargeIcon)
                        .setContentTitle(context.getString(title))
                        .setContentText(context.getString(text))
                        .setTicker(context.getString(tickerMessage));

        Intent resultIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        int flag;
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        // With request code 0, every notification shares one PendingIntent, which is updated in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // opens MainActivity with its parent stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        flag);

        builder.setContentIntent(resultPendingIntent);

        // On API 26 and later the platform uses the channel's sound, and this builder setting has
        // no effect there.
        if (play_sound) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(alarmSound);
        }

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // the id allows updating the notification later on.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Cancels the notification posted under this id; the caller must pass the same id it used to
     * post.
     */
    public void clearNotification(int notificationId) {

        Context context = App.getAppContext();
        if (context == null) {
            return;
        }

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Does nothing below API 26. Creating a channel whose id already exists leaves that channel's
     * sound, light and importance unchanged, so these settings apply only the first time.
     */
    public static void createNotificationChannel(Application application) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = application.getString(R.string.app_name);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID , name, importance);

            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setSound(soundUri, audioAttributes);

            // Register the channel with the system
            android.app.NotificationManager notificationManager =
                    application.getSystemService(android.app.NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
