/*
 * Acts only on the boot-completed broadcast. It reads the private "trip_service" preferences, and
 * only when "is_active" is set does it pass the last saved title, body and status to
 * TripServiceStarter.start, using fixed defaults for any missing value.
 */
package com.valvafen.captain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Objects;

/**
 * Restarts the trip foreground service after the device reboots
 * if a trip was active before the reboot.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Objects.equals lets a broadcast with a null action fall through without throwing.
        if (Objects.equals(action, Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("BootReceiver", "Device booted - checking for active trip service");
            
            // Check if there was an active trip before reboot
            SharedPreferences prefs = context.getSharedPreferences("trip_service", Context.MODE_PRIVATE);
            // A missing flag reads as false, so with nothing saved no service is restarted.
            boolean isActive = prefs.getBoolean("is_active", false);
            
            if (isActive) {
                Log.d("BootReceiver", "Active trip found - restarting foreground service");
                
                String title = prefs.getString("last_title", "رحلة نشطة");
                // getString is declared nullable, so the default is applied again here; the same
                // holds for body and status below.
                if (title == null) title = "رحلة نشطة";
                
                String body = prefs.getString("last_body", "لديك رحلة جارية");
                if (body == null) body = "لديك رحلة جارية";
                
                String status = prefs.getString("last_status", "active");
                if (status == null) status = "active";
                
                TripServiceStarter.start(context, title, body, status);
            } else {
                Log.d("BootReceiver", "No active trip - skipping service restart");
            }
        }
    }
}
