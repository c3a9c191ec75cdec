/*
 * Handles FCM pushes that carry a data map. It treats a message as an order when it has an id or
 * the matching type or event value. Each field is read under a snake_case key, then a camelCase
 * key, then a fixed default, and coordinates become doubles through parseDoubleOrZero. The values
 * are passed as extras to IncomingOrderActivity, and the same values go to
 * NotificationHelper.showOrderNotification. A refreshed token is posted to the shared
 * FlutterFirebaseTokenLiveData instance.
 */
package com.valvafen.captain;

import text.Numbers;

import notification.NotificationHelper;

import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseTokenLiveData;

import java.util.Map;

/**
 * Native FCM handler for incoming order push messages.
 *
 *  - All order data is parsed here from the push payload
 *  - IncomingOrderActivity is started with the data as Intent extras
 *  - A notification with the same data is shown afterwards
 */
public final class IncomingOrderFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A message with an empty data map skips all handling.
        if (!data.isEmpty()) {
            String orderId = data.get("order_id");
            if (orderId == null) {
                orderId = data.get("id");
                if (orderId == null) {
                    orderId = "";
                }
            }

            String typeValue = data.get("type");
            String type = typeValue == null ? "" : typeValue;

            String eventValue = data.get("event");
            String event = eventValue == null ? "" : eventValue;

            // Any one condition is enough: a payload holding only type=new_order passes with
            // orderId "", and that empty id is still sent on.
            if (orderId.length() > 0 || type.equals("new_order") || event.equals("new.order.request")) {
                // The alert is shown in every app state; the foreground state is only logged
                boolean inForeground;
                try {
                    // The enum comparison counts STARTED and RESUMED as foreground, so a merely
                    // created or stopped app counts as background.
                    inForeground = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0;
                } catch (Exception e) {
                    Log.w("IncomingOrderFCM", "⚠️ Could not determine foreground state: " + e.getMessage());
                    // If the state can't be read, the app is treated as background, which only
                    // changes the log line.
                    inForeground = false;
                }
                // Foreground state changes nothing but this log line; the activity and
                // notification steps below still run.
                if (inForeground) {
                    Log.d("IncomingOrderFCM", "ℹ️ App in foreground — Flutter handler will process the order");
                }

                String clientName = data.get("client_name");
                if (clientName == null) {
                    clientName = data.get("clientName");
                    if (clientName == null) {
                        clientName = "عميل جديد";
                    }
                }

                String pickupAddress = data.get("pickup_address");
                if (pickupAddress == null) {
                    pickupAddress = data.get("pickupAddress");
                    if (pickupAddress == null) {
                        pickupAddress = "غير محدد";
                    }
                }

                // Same precedence as the other fields (snake_case key, camelCase key, default),
                // just written with an explicit default first.
                String destinationAddress = "غير محدد";
                String destinationValue = data.get("destination_address");
                if (destinationValue != null) {
                    destinationAddress = destinationValue;
                } else {
                    destinationValue = data.get("destinationAddress");
                    if (destinationValue != null) {
                        destinationAddress = destinationValue;
                    }
                }

                String estimatedPrice = data.get("estimated_price");
                if (estimatedPrice == null) {
                    estimatedPrice = data.get("estimatedPrice");
                    if (estimatedPrice == null) {
                        // The price stays a string; only the coordinates are converted to numbers.
                        estimatedPrice = "0";
                    }
                }

                String clientPhone = data.get("client_phone");
                if (clientPhone == null) {
                    clientPhone = data.get("clientPhone");
                    if (clientPhone == null) {
                        clientPhone = "";
                    }
                }

                String pickupLatValue = data.get("pickup_lat");
                if (pickupLatValue == null) {
                    pickupLatValue = data.get("pickupLatitude");
                    if (pickupLatValue == null) {
                        pickupLatValue = "0";
                    }
                }
                // A missing coordinate becomes "0" and then 0.0; an unparseable value such as
                // "abc" also gives 0.0, so no coordinate is ever null.
                double pickupLat = parseDoubleOrZero(pickupLatValue);

                String pickupLngValue = data.get("pickup_lng");
                if (pickupLngValue == null) {
                    pickupLngValue = data.get("pickupLongitude");
                    if (pickupLngValue == null) {
                        pickupLngValue = "0";
                    }
                }
                double pickupLng = parseDoubleOrZero(pickupLngValue);

                String destLatValue = data.get("dest_lat");
                if (destLatValue == null) {
                    destLatValue = data.get("destinationLatitude");
                    if (destLatValue == null) {
                        destLatValue = "0";
                    }
                }
                double destLat = parseDoubleOrZero(destLatValue);

                String destLngValue = data.get("dest_lng");
                if (destLngValue == null) {
                    destLngValue = data.get("destinationLongitude");
                    if (destLngValue == null) {
                        destLngValue = "0";
                    }
                }
                double destLng = parseDoubleOrZero(destLngValue);

                // extra_data is read under a single key, and an empty string stands for its
                // absence.
                String extraData = data.get("extra_data");
                if (extraData == null) {
                    extraData = "";
                }

                Log.d("IncomingOrderFCM", "🚗 Showing native full-screen order alert (non-foreground): " + orderId);
                Intent intent = new Intent(this, IncomingOrderActivity.class);
                // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK also
                // removes any activities already in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("order_id", orderId);
                intent.putExtra("client_name", clientName);
                intent.putExtra("pickup_address", pickupAddress);
                intent.putExtra("destination_address", destinationAddress);
                intent.putExtra("estimated_price", estimatedPrice);
                intent.putExtra("client_phone", clientPhone);
                // Coordinates are stored as double extras, so the receiver has to read them as
                // doubles, not strings.
                intent.putExtra("pickup_lat", pickupLat);
                intent.putExtra("pickup_lng", pickupLng);
                intent.putExtra("dest_lat", destLat);
                intent.putExtra("dest_lng", destLng);
                intent.putExtra("extra_data", extraData);

                // Catching the failure keeps the notification below from being skipped when the
                // system refuses the launch.
                try {
                    this.startActivity(intent);
                    Log.d("IncomingOrderFCM", "🚀 Force-started IncomingOrderActivity from background service!");
                } catch (Exception e) {
                    Log.w("IncomingOrderFCM", "⚠️ OS blocked auto-popup (Missing SYSTEM_ALERT_WINDOW or background restrictions): " + e.getMessage());
                }

                // The notification is posted whether or not the activity started, with the same
                // values as the extras.
                NotificationHelper.showOrderNotification(this, orderId, clientName, pickupAddress, destinationAddress, estimatedPrice, clientPhone, pickupLat, pickupLng, destLat, destLng, extraData);
                return;
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        // The shared token holder is created lazily on the first token refresh.
        if (FlutterFirebaseTokenLiveData.instance == null) {
            FlutterFirebaseTokenLiveData.instance = new FlutterFirebaseTokenLiveData();
        }
        // postToken runs on every refresh, including the first, which creates the holder above.
        FlutterFirebaseTokenLiveData.instance.postToken(token);
        Log.d("IncomingOrderFCM", "🔄 FCM token refreshed");
    }

    // ── Safe double parsing: 0.0 for non-numeric input ──────────
    public static double parseDoubleOrZero(String value) {
        try {
            // Input rejected by Numbers.isNumeric gives 0.0, and so does any exception thrown by
            // either call here.
            if (Numbers.isNumeric(value)) {
                return Double.parseDouble(value);
            }
            return 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }
}
