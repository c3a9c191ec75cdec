/*
 * Drives the trip notification through three intent actions, and each of them writes to the
 * trip_service preferences first. Start saves the trip text, sets is_active to true and promotes
 * the service to the foreground. Update saves the new text and re-posts the same notification.
 * Stop clears is_active and removes the foreground notification. Any other action, including a
 * null intent, is ignored.
 */
package com.valvafen.captain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Keeps an ongoing trip notification in the foreground and saves the trip in the "trip_service"
 * preferences, where BootReceiver finds it after a reboot.
 */
public final class TripForegroundService extends Service {
    private static final String CHANNEL_ID = "trip_service_channel";
    /**
     * Shared by startForeground and notify, so an update replaces the foreground notification
     * rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        // One editor serves every branch; nothing is written until apply is called on it.
        SharedPreferences.Editor prefs = getSharedPreferences("trip_service", MODE_PRIVATE).edit();
        if (action.equals("ACTION_STOP_TRIP_SERVICE")) {
            // Only is_active changes; the last title, body and status stay stored for a later
            // start.
            prefs.putBoolean("is_active", false).apply();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean start = action.equals("ACTION_START_TRIP_SERVICE");
        // Unknown actions return before the intent's extras are read.
        if (!start && !action.equals("ACTION_UPDATE_TRIP_SERVICE")) {
            return START_NOT_STICKY;
        }
        String title = intent.getStringExtra("trip_title");
        String body = intent.getStringExtra("trip_body");
        prefs.putString("last_title", title)
                .putString("last_body", body)
                .putString("last_status", intent.getStringExtra("trip_status"));
        // An update leaves is_active as it was, so updating without an earlier start does not mark
        // a trip active.
        if (start) {
            prefs.putBoolean("is_active", true);
        }
        prefs.apply();

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Re-creating the channel with the same id on each start or update does not add a second
        // channel.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "الرحلة الجارية", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE stops whoever fires the
        // PendingIntent from filling in its intent.
        PendingIntent openApp = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .setContentIntent(openApp)
                .build();
        // startForeground must follow a startForegroundService launch, as TripServiceStarter does
        // for the start action; updates only re-post.
        if (start) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            manager.notify(NOTIFICATION_ID, notification);
        }
        // STICKY asks the system to recreate the service after it is killed; a restart with a null
        // intent then falls into the ignore branch above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
