/*
 * Posts the high-priority incoming-order notification, whose tap and full-screen intents both open
 * IncomingOrderActivity. Before posting, showFullScreenOrderNotification saves every order field
 * with a timestamp and an empty action in the incoming_order preferences, and
 * IncomingOrderActivity later writes the action there. showOrderNotification is a second name for
 * the same call, and the channel is created again on every post.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.valvafen.captain.IncomingOrderActivity

/** Posts the incoming order alert (notification 2001) and keeps the order for getPendingOrder. */
object NotificationHelper {
    private const val CHANNEL_ID = "incoming_order_channel"
    /**
     * Public because IncomingOrderActivity cancels the alert by this id; it is also the
     * PendingIntent request code below.
     */
    const val NOTIFICATION_ID = 2001

    @JvmStatic
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "طلبات الرحلات الجديدة", NotificationManager.IMPORTANCE_HIGH)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    /**
     * Forwards every argument unchanged to showFullScreenOrderNotification.
     */
    @JvmStatic
    fun showOrderNotification(
        context: Context, orderId: String, clientName: String, pickupAddress: String,
        destinationAddress: String, estimatedPrice: String, clientPhone: String, pickupLat: Double,
        pickupLng: Double, destLat: Double, destLng: Double, extraData: String
    ) = showFullScreenOrderNotification(
        context, orderId, clientName, pickupAddress, destinationAddress, estimatedPrice, clientPhone,
        pickupLat, pickupLng, destLat, destLng, extraData
    )

    @JvmStatic
    fun showFullScreenOrderNotification(
        context: Context, orderId: String, clientName: String, pickupAddress: String,
        destinationAddress: String, estimatedPrice: String, clientPhone: String, pickupLat: Double,
        pickupLng: Double, destLat: Double, destLng: Double, extraData: String
    ) {
        // Ensures the channel exists before notify, since a notification posted to a missing
        // channel is not shown.
        createNotificationChannel(context)
        // A new order replaces the previous one, and the action is reset to empty so a stale
        // accept or reject is not carried over.
        context.getSharedPreferences("incoming_order", Context.MODE_PRIVATE).edit()
            .putBoolean("has_pending_order", true)
            .putLong("timestamp", System.currentTimeMillis())
            .putString("order_id", orderId)
            .putString("client_name", clientName)
            .putString("pickup_address", pickupAddress)
            .putString("destination_address", destinationAddress)
            .putString("estimated_price", estimatedPrice)
            .putString("client_phone", clientPhone)
            .putFloat("pickup_lat", pickupLat.toFloat())
            .putFloat("pickup_lng", pickupLng.toFloat())
            .putFloat("dest_lat", destLat.toFloat())
            .putFloat("dest_lng", destLng.toFloat())
            .putString("extra_data", extraData)
            .putString("action", "")
            .apply()

        // NEW_TASK with CLEAR_TASK starts the alert in a fresh task, dropping any earlier alert
        // screen there.
        val intent = Intent(context, IncomingOrderActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("order_id", orderId)
            .putExtra("client_name", clientName)
            .putExtra("pickup_address", pickupAddress)
            .putExtra("destination_address", destinationAddress)
            .putExtra("estimated_price", estimatedPrice)
            .putExtra("client_phone", clientPhone)
            .putExtra("pickup_lat", pickupLat)
            .putExtra("pickup_lng", pickupLng)
            .putExtra("dest_lat", destLat)
            .putExtra("dest_lng", destLng)
            .putExtra("extra_data", extraData)
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras, so it carries the latest order.
        val pendingIntent = PendingIntent.getActivity(
            context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("طلب رحلة جديد: $clientName")
            .setContentText("من $pickupAddress إلى $destinationAddress • $estimatedPrice")
            .setCategory(Notification.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
    }
}
