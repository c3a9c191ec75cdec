/*
 * Builds the ACTION_START_TRIP_SERVICE intent carrying the trip title, body and status extras that
 * TripForegroundService reads. It launches that intent with startForegroundService, which obliges
 * the service to call startForeground.
 */
package com.valvafen.captain;

import android.content.Context;
import android.content.Intent;

/** Starts the trip foreground service with the trip's text. */
public final class TripServiceStarter {

    public static void start(Context context, String title, String body, String status) {
        Intent intent = new Intent(context, TripForegroundService.class);
        intent.setAction("ACTION_START_TRIP_SERVICE");
        intent.putExtra("trip_title", title);
        intent.putExtra("trip_body", body);
        intent.putExtra("trip_status", status);
        context.startForegroundService(intent);
    }
}
