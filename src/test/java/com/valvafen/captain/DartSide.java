package com.valvafen.captain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

/**
 * The README's start, not part of the test run: plays the Dart side. It launches MainActivity,
 * listens on the order event channel, then makes the calls of -Dcalls, a JSON array of
 * [channel, method, {arguments}], in order, printing each reply and event, and after each call
 * the screens opened, the notifications and the overlays shown.
 */
public class DartSide extends AppTest {

    @Test
    public void run() throws Exception {
        dart.listen("com.valvafen.captain/order_events", event -> System.out.println("event: " + event));
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            Map<String, Object> arguments = new HashMap<>();
            JSONObject json = call.optJSONObject(2);
            for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                arguments.put(key, json.get(key));
            }
            Object reply = dart.invokeMethod(call.getString(0), call.getString(1), arguments);
            runStartedServices();
            System.out.println(call.getString(0) + " " + call.getString(1) + " -> " + reply);
            for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  opened: " + opened.getAction() + " " + opened.getDataString());
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened.getAction())) {
                    ShadowSettings.setCanDrawOverlays(true); // the driver grants it on that screen
                }
            }
            for (StatusBarNotification shown : notifications.getActiveNotifications()) {
                Notification n = shown.getNotification();
                System.out.println("  notification " + shown.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            for (View overlay : overlays()) {
                System.out.println("  overlay: " + ((TextView) overlay).getText());
            }
        }
    }
}
