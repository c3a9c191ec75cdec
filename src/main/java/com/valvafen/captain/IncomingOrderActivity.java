/*
 * Shows one order's client, addresses and price from its launch intent, each with an Arabic label
 * prefixed, and turns an Accept or Reject tap into a hand-off. respond writes the chosen action
 * into the incoming_order preferences and cancels the order notification. It then starts
 * MainActivity with the order id and action as extras and finishes this screen.
 */
package com.valvafen.captain;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import notification.NotificationHelper;

/**
 * Full-screen incoming order alert, shown over the lock screen. Accept or Reject stores the action
 * with the pending order and hands over to MainActivity, which tells Flutter.
 */
public final class IncomingOrderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_order);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.client_name)).setText(intent.getStringExtra("client_name"));
        ((TextView) findViewById(R.id.pickup_address)).setText("من: " + intent.getStringExtra("pickup_address"));
        ((TextView) findViewById(R.id.destination_address)).setText("إلى: " + intent.getStringExtra("destination_address"));
        ((TextView) findViewById(R.id.estimated_price)).setText("السعر: " + intent.getStringExtra("estimated_price"));
        findViewById(R.id.accept_button).setOnClickListener(v -> respond("accept"));
        findViewById(R.id.reject_button).setOnClickListener(v -> respond("reject"));
    }

    private void respond(String action) {
        // Stores the action beside the order NotificationHelper saved, so a later getPendingOrder
        // reports it; apply writes in the background.
        getSharedPreferences("incoming_order", MODE_PRIVATE).edit().putString("action", action).apply();
        // Uses the same id 2001 the alert was posted under, so the alert that opened this screen
        // is dismissed.
        getSystemService(NotificationManager.class).cancel(NotificationHelper.NOTIFICATION_ID);
        Intent main = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity receives this as a new intent
        // rather than a second instance being stacked.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        main.putExtra("from_order_notification", true);
        // The order id is read from this screen's own launch intent, not from the preferences.
        main.putExtra("order_id", getIntent().getStringExtra("order_id"));
        main.putExtra("order_action", action);
        startActivity(main);
        finish();
    }
}
