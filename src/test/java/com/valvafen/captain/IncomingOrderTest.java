/*
 * Exercises the incoming-order path from both ends. push builds a data message and hands it
 * straight to IncomingOrderFirebaseMessagingService, then the tests read the started alert
 * activity, notification 2001 and the incoming_order preferences. Other tests call the
 * incoming_order channel as Flutter would and drive an Accept tap through IncomingOrderActivity
 * into MainActivity. One also checks that order_events sends nothing once its listener cancels.
 */
package com.valvafen.captain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.BinaryMessenger.Reply;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseTokenLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IncomingOrderTest extends AppTest {

    /**
     * Same key/value pairing as AppTest.call, but every value is a string, as in a push data
     * payload.
     */
    private void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("captain@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Calls onMessageReceived directly on a set-up service instance, so its effects can be
        // checked on the next line.
        Robolectric.setupService(IncomingOrderFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    @Test
    public void snakeCasePushStartsTheAlertPostsTheNotificationAndStoresTheOrder() {
        // Snake_case keys with every field present; the coordinates arrive as text and are
        // expected back as numbers in the extras.
        push("order_id", "42", "client_name", "أحمد", "pickup_address", "التحرير", "destination_address", "المعادي",
                "estimated_price", "85", "client_phone", "0100", "pickup_lat", "30.0444", "pickup_lng", "31.2357",
                "dest_lat", "29.96", "dest_lng", "-31.25", "extra_data", "{}");

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingOrderActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("42", alert.getStringExtra("order_id"));
        assertEquals("المعادي", alert.getStringExtra("destination_address"));
        // Checks that a negative longitude such as -31.25 survives parsing from text.
        assertEquals(-31.25, alert.getDoubleExtra("dest_lng", 0), 0);
        Notification shown = shadowOf(notifications).getNotification(2001);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("أحمد"));
        assertEquals(IncomingOrderActivity.class.getName(), shadowOf(shown.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        SharedPreferences prefs = app.getSharedPreferences("incoming_order", 0);
        assertTrue(prefs.getBoolean("has_pending_order", false));
        // The preferences hold a Float, so the value is compared with the float literal 30.0444f.
        assertEquals(30.0444f, prefs.getFloat("pickup_lat", 0), 0);
    }

    @Test
    public void camelCasePushWithMissingFieldsGetsDefaultsAndNonNumericCoordinatesZero() {
        // camelCase names such as id, clientName and pickupLatitude are accepted too, and the
        // non-numeric "north" exercises the fallback.
        push("id", "9", "clientName", "Sara", "pickupLatitude", "north", "pickupLongitude", "31.5");

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals("9", alert.getStringExtra("order_id"));
        assertEquals("Sara", alert.getStringExtra("client_name"));
        // A missing address gets a fixed default text, and a missing price becomes "0".
        assertEquals("غير محدد", alert.getStringExtra("pickup_address"));
        assertEquals("0", alert.getStringExtra("estimated_price"));
        // Non-numeric "north" becomes 0.0, while "31.5" passes through as 31.5.
        assertEquals(0.0, alert.getDoubleExtra("pickup_lat", -1), 0);
        assertEquals(31.5, alert.getDoubleExtra("pickup_lng", -1), 0);
    }

    @Test
    public void pushWithoutDataOrOrderMarkerIsDropped() {
        // An empty payload, and one with neither an order id nor an order event, are both ignored:
        // no alert and no notification.
        push();
        push("client_name", "Sara", "type", "chat");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notifications.getActiveNotifications().length);

        // The event new.order.request alone is enough to raise the alert, with the missing id
        // defaulting to empty text.
        push("event", "new.order.request");
        assertEquals("", shadowOf(app).getNextStartedActivity().getStringExtra("order_id"));
    }

    @Test
    public void flutterShownOrderIsPendingUntilCancelledAndCleared() {
        // Unlike a push, a channel call can pass numbers as numbers, so pickup_lat arrives as the
        // Double 30.5.
        assertEquals(true, call("incoming_order", "showFullScreenOrderNotification", "order_id", "5",
                "client_name", "Omar", "estimated_price", "60", "pickup_lat", 30.5).value);
        assertEquals(1, notifications.getActiveNotifications().length);

        Map<?, ?> order = (Map<?, ?>) call("incoming_order", "getPendingOrder").value;
        assertEquals("5", order.get("order_id"));
        assertEquals("Omar", order.get("client_name"));
        // 30.5 is exact as a Float, so the value read back equals the Double that was sent.
        assertEquals(30.5, order.get("pickup_lat"));
        // A freshly shown order carries the empty action NotificationHelper writes.
        assertEquals("", order.get("action"));

        // Cancelling and clearing are separate calls: the notification goes first, then the stored
        // order.
        assertEquals(true, call("incoming_order", "cancelNotification").value);
        assertEquals(0, notifications.getActiveNotifications().length);
        call("incoming_order", "clearPendingOrder");
        assertNull(call("incoming_order", "getPendingOrder").value);
    }

    @Test
    public void acceptBringsMainActivityWhichTellsFlutter() {
        List<Object> events = new ArrayList<>();
        dart.listen("com.valvafen.captain/order_events", events::add);
        push("order_id", "42", "client_name", "أحمد");
        // Builds the alert from the exact intent the push started, as the system would launch it.
        IncomingOrderActivity alert = Robolectric.buildActivity(IncomingOrderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        alert.findViewById(R.id.accept_button).performClick();

        assertTrue(alert.isFinishing());
        assertNull(shadowOf(notifications).getNotification(2001));
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("accept", toMain.getStringExtra("order_action"));
        // Delivers the hand-off intent to the running MainActivity, and exactly one order_pending
        // event reaches the listener.
        main.newIntent(toMain);
        assertEquals(List.of("order_pending"), events);
        Reply order = call("incoming_order", "getPendingOrder");
        // The action IncomingOrderActivity wrote is now part of the pending order.
        assertEquals("accept", ((Map<?, ?>) order.value).get("action"));

        // After the listener cancels, the same intent again produces no event, so the count stays
        // at 1.
        dart.cancel("com.valvafen.captain/order_events");
        main.newIntent(toMain);
        assertEquals(1, events.size());
    }

    @Test
    public void newTokenIsHandedToTheSharedHolder() {
        // The new token goes to the Flutter Firebase plugin's shared token holder.
        Robolectric.setupService(IncomingOrderFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", FlutterFirebaseTokenLiveData.instance.token);
    }
}
