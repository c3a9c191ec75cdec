/*
 * Checks the trip notification through the trip channel and the boot path. startTripService,
 * updateTripNotification and stopTripService are each followed by runStartedServices. Each step is
 * then checked on notification 1001 and the trip_service preferences. The boot tests send
 * BOOT_COMPLETED with and without a saved active trip and expect a restart intent only when one is
 * saved.
 */
package com.valvafen.captain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;

public class TripServiceTest extends AppTest {

    /**
     * Reads one field of the notification currently posted under TripForegroundService's id 1001.
     */
    private CharSequence shown(String extra) {
        return shadowOf(notifications).getNotification(1001).extras.getCharSequence(extra);
    }

    @Test
    public void tripNotificationStartsUpdatesAndStops() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("trip_service", 0);
        assertEquals(true, call("trip", "startTripService", "title", "رحلة إلى المطار", "body", "في الطريق").value);
        runStartedServices();
        TripForegroundService service = running(TripForegroundService.class);
        assertEquals("رحلة إلى المطار", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("في الطريق", shown(Notification.EXTRA_TEXT));
        assertTrue(prefs.getBoolean("is_active", false));
        // No status is passed to startTripService, yet "active" is stored, so the channel call
        // supplies that status itself.
        assertEquals("active", prefs.getString("last_status", null));

        // The update passes its own status, which replaces the stored one: "active" becomes
        // "arrived".
        call("trip", "updateTripNotification", "title", "رحلة إلى المطار", "body", "وصلت", "status", "arrived");
        runStartedServices();
        assertEquals("وصلت", shown(Notification.EXTRA_TEXT));
        assertEquals("arrived", prefs.getString("last_status", null));

        call("trip", "stopTripService");
        runStartedServices();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stopping removes the foreground notification and clears is_active as the service stops
        // itself.
        assertNull(shadowOf(notifications).getNotification(1001));
        assertFalse(prefs.getBoolean("is_active", true));
    }

    @Test
    public void bootRestartsTheSavedActiveTrip() {
        // commit writes at once, so the receiver finds the trip when the broadcast is delivered.
        app.getSharedPreferences("trip_service", 0).edit().putBoolean("is_active", true)
                .putString("last_title", "رحلة").putString("last_body", "جارية").putString("last_status", "arrived").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TripForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_START_TRIP_SERVICE", started.getAction());
        // The saved last_body and last_status come back as the restart intent's extras.
        assertEquals("جارية", started.getStringExtra("trip_body"));
        assertEquals("arrived", started.getStringExtra("trip_status"));
    }

    @Test
    public void bootWithoutActiveTripOrAnotherBroadcastStartsNothing() {
        // The first boot happens with no active trip saved, so nothing is started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        app.getSharedPreferences("trip_service", 0).edit().putBoolean("is_active", true).commit();
        // With a trip now saved, a broadcast other than BOOT_COMPLETED, handed to the receiver
        // directly, still starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertNull(shadowOf(app).getNextStartedService());
    }
}
