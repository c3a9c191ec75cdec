/*
 * Dispatches Flutter method-channel calls for the host activity, with the constructor's kind
 * choosing one method set: 0 for image picking, 1 for the trip foreground service, 2 for the
 * floating bubble and permission screens, and any other value for incoming-order notifications.
 * Most calls are answered at once through their MethodChannel.Result. Only the picking methods
 * store the Result in the activity's pendingResult, leaving the answer to whatever later reads
 * that field. Trip and bubble calls reach their services as Intents carrying an action string and
 * extras, and the pending order is read from a private SharedPreferences file named
 * incoming_order.
 */
package app.bridge

import notification.NotificationHelper
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.valvafen.captain.FloatingBubbleService
import com.valvafen.captain.MainActivity
import com.valvafen.captain.TripForegroundService
import com.valvafen.captain.TripServiceStarter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Both fields are fixed at construction, and kind is checked on every call. Any kind above 2, or
 * below 0, falls through to the notification branch.
 */
class NativeCallHandler(@JvmField val activity: MainActivity, @JvmField val kind: Int) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val act = activity
        when (kind) {
            0 -> { // Camera Channel
                // The busy check runs before the method name is looked at, so while a pick is
                // pending even an unknown method gets "busy" rather than notImplemented.
                if (act.pendingResult != null) {
                    result.error("busy", "Another pick operation is in progress", null)
                } else {
                    when (call.method) {
                        "pickFromGallery" -> {
                            // The Result is stored before launching so it exists by the time the
                            // picker returns; it is the only thing that can answer this call
                            // later.
                            act.pendingResult = result
                            try {
                                val intent = Intent("android.intent.action.OPEN_DOCUMENT")
                                intent.type = "image/*"
                                // The request code lets the activity's result callback tell a
                                // gallery pick apart from a camera shot (1001).
                                act.startActivityForResult(intent, 1002)
                            } catch (e: Exception) {
                                result.error("launch_failed", e.message, null)
                                // Clearing after a failed launch matters: otherwise every later
                                // pick would be refused as busy even though no picker is open.
                                act.pendingResult = null
                            }
                        }
                        "pickFromCamera" -> {
                            act.pendingResult = result
                            try {
                                // The name has one-second resolution, so two shots within the same
                                // second share a file name, for example
                                // CAMERA_20240101_120000.jpg, and the second overwrites the first.
                                val fileName = "CAMERA_" +
                                    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg"
                                val file = File(act.cacheDir, fileName)
                                // The camera writes to the content URI and returns no path, so the
                                // file's absolute path is kept on the activity for reading the
                                // photo afterwards.
                                act.pendingPhotoPath = file.absolutePath
                                // The authority must match a FileProvider declared in the manifest
                                // and the cache directory must be among its paths; otherwise this
                                // throws and the catch below reports launch_failed.
                                val uri = FileProvider.getUriForFile(
                                    act,
                                    act.applicationContext.packageName + ".fileprovider",
                                    file
                                )
                                val intent = Intent("android.media.action.IMAGE_CAPTURE")
                                // "output" is the string value of MediaStore.EXTRA_OUTPUT and
                                // tells the camera app where to write the full-size image.
                                intent.putExtra("output", uri)
                                act.startActivityForResult(intent, 1001)
                            } catch (e: Exception) {
                                result.error("launch_failed", e.message, null)
                                act.pendingResult = null
                            }
                        }
                        else -> result.notImplemented()
                    }
                }
            }
            1 -> { // Trip Channel
                val currentActivity = act
                when (call.method) {
                    "startTripService" -> {
                        // Missing arguments fall back to fixed default title, body and "active"
                        // status text, so the service always gets non-null strings.
                        val title = call.argument<String>("title") ?: "رحلة نشطة"
                        val body = call.argument<String>("body") ?: "لديك رحلة جارية"
                        val status = call.argument<String>("status") ?: "active"
                        TripServiceStarter.start(currentActivity, title, body, status)
                        // true only means the start request was issued; it does not confirm that
                        // the service is running.
                        result.success(true)
                    }
                    "updateTripNotification" -> {
                        val title = call.argument<String>("title") ?: "رحلة نشطة"
                        val body = call.argument<String>("body") ?: "لديك رحلة جارية"
                        val status = call.argument<String>("status") ?: "active"
                        // An update is sent to the service's start handler as an action Intent,
                        // using the extra keys trip_title, trip_body and trip_status rather than
                        // the channel's argument names.
                        val intent = Intent(currentActivity, TripForegroundService::class.java)
                        intent.action = "ACTION_UPDATE_TRIP_SERVICE"
                        intent.putExtra("trip_title", title)
                        intent.putExtra("trip_body", body)
                        intent.putExtra("trip_status", status)
                        currentActivity.startService(intent)
                        result.success(true)
                    }
                    "stopTripService" -> {
                        val intent = Intent(currentActivity, TripForegroundService::class.java)
                        // Stopping also goes through startService with a stop action, so the
                        // service itself decides how to shut down.
                        intent.action = "ACTION_STOP_TRIP_SERVICE"
                        currentActivity.startService(intent)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            2 -> { // Bubble and Permissions Channel
                val currentActivity = act
                when (call.method) {
                    "showBubble" -> {
                        val statusText = call.argument<String>("statusText") ?: "رحلة نشطة"
                        // Only showing is gated on overlay permission; update and hide below are
                        // sent without this check.
                        if (Settings.canDrawOverlays(currentActivity)) {
                            val intent = Intent(currentActivity, FloatingBubbleService::class.java)
                            intent.action = "ACTION_SHOW_BUBBLE"
                            intent.putExtra("status_text", statusText)
                            currentActivity.startService(intent)
                            result.success(true)
                        } else {
                            // Without permission nothing is started, and the caller gets
                            // permission_denied, which it can answer by calling
                            // requestOverlayPermission.
                            result.error("permission_denied", "Overlay permission not granted", null)
                        }
                    }
                    "updateBubble" -> {
                        val statusText = call.argument<String>("statusText") ?: "رحلة نشطة"
                        val intent = Intent(currentActivity, FloatingBubbleService::class.java)
                        intent.action = "ACTION_UPDATE_BUBBLE"
                        intent.putExtra("status_text", statusText)
                        currentActivity.startService(intent)
                        result.success(true)
                    }
                    "hideBubble" -> {
                        val intent = Intent(currentActivity, FloatingBubbleService::class.java)
                        intent.action = "ACTION_HIDE_BUBBLE"
                        currentActivity.startService(intent)
                        result.success(true)
                    }
                    "canDrawOverlays" -> {
                        result.success(Settings.canDrawOverlays(currentActivity))
                    }
                    "requestOverlayPermission" -> {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${currentActivity.packageName}")
                        )
                        // This only opens the system settings screen; true does not mean
                        // permission was granted, so the caller must check canDrawOverlays again
                        // afterwards.
                        currentActivity.startActivity(intent)
                        result.success(true)
                    }
                    "requestIgnoreBatteryOptimization" -> {
                        try {
                            val pm = currentActivity.getSystemService(android.os.PowerManager::class.java)
                            // The settings request is shown only when the app is not yet exempt,
                            // so an app that is already exempt gets true without any screen
                            // opening.
                            if (pm != null && !pm.isIgnoringBatteryOptimizations(currentActivity.packageName)) {
                                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                intent.data = Uri.parse("package:${currentActivity.packageName}")
                                currentActivity.startActivity(intent)
                            }
                            result.success(true)
                        } catch (e: Exception) {
                            // Any failure, such as no activity handling the intent, is reported as
                            // false rather than as a channel error.
                            result.success(false)
                        }
                    }
                    "canUseFullScreenIntent" -> {
                        // canUseFullScreenIntent exists only from API 34; earlier versions have no
                        // such runtime check, so true is returned there.
                        if (android.os.Build.VERSION.SDK_INT >= 34) {
                            val notificationManager = currentActivity.getSystemService(android.app.NotificationManager::class.java)
                            val canUse = notificationManager?.canUseFullScreenIntent() ?: false
                            result.success(canUse)
                        } else {
                            result.success(true)
                        }
                    }
                    "requestFullScreenIntentPermission" -> {
                        if (android.os.Build.VERSION.SDK_INT >= 34) {
                            val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                            intent.data = Uri.parse("package:${currentActivity.packageName}")
                            currentActivity.startActivity(intent)
                        }
                        // Below API 34 nothing is launched, yet the call still reports true.
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> { // Notification Channel
                val ctx = act
                when (call.method) {
                    "showFullScreenOrderNotification" -> {
                        try {
                            // Missing arguments become empty strings, "0" for the price and 0.0
                            // for each coordinate, so the helper never receives null.
                            NotificationHelper.showFullScreenOrderNotification(
                                context = ctx,
                                orderId = call.argument<String>("order_id") ?: "",
                                clientName = call.argument<String>("client_name") ?: "",
                                pickupAddress = call.argument<String>("pickup_address") ?: "",
                                destinationAddress = call.argument<String>("destination_address") ?: "",
                                estimatedPrice = call.argument<String>("estimated_price") ?: "0",
                                clientPhone = call.argument<String>("client_phone") ?: "",
                                pickupLat = call.argument<Double>("pickup_lat") ?: 0.0,
                                pickupLng = call.argument<Double>("pickup_lng") ?: 0.0,
                                destLat = call.argument<Double>("dest_lat") ?: 0.0,
                                destLng = call.argument<Double>("dest_lng") ?: 0.0,
                                extraData = call.argument<String>("extra_data") ?: ""
                            )
                            result.success(true)
                        } catch (e: Exception) {
                            // Any exception thrown while building or posting the notification
                            // reaches Flutter as notification_error with its message.
                            result.error("notification_error", e.message, null)
                        }
                    }
                    "cancelNotification" -> {
                        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Only the notification with NotificationHelper.NOTIFICATION_ID is
                        // cancelled; the stored pending order stays until clearPendingOrder or
                        // expiry.
                        nm.cancel(NotificationHelper.NOTIFICATION_ID)
                        Log.d("IncomingOrderNotif", "🔕 Incoming order notification cancelled")
                        result.success(true)
                    }
                    "getPendingOrder" -> {
                        val prefs = ctx.getSharedPreferences("incoming_order", Context.MODE_PRIVATE)
                        val hasPending = prefs.getBoolean("has_pending_order", false)
                        if (hasPending) {
                            // A missing timestamp reads as 0, which makes the age the full current
                            // epoch time, so such an entry is always treated as stale.
                            val timestamp = prefs.getLong("timestamp", 0)
                            // For example, an order stored 30,000 ms ago gives age 30000 and is
                            // returned, while one stored 61,000 ms ago is cleared; a timestamp in
                            // the future gives a negative age and is always returned.
                            val age = System.currentTimeMillis() - timestamp
                            // Pending orders older than one minute are discarded
                            if (age <= 60000L) {
                                // Coordinates are stored as floats and widened here, so they keep
                                // only float precision. Reading does not clear the entry, so
                                // repeated calls within the minute return the same order.
                                val orderData = mapOf(
                                    "order_id" to (prefs.getString("order_id", "") ?: ""),
                                    "client_name" to (prefs.getString("client_name", "") ?: ""),
                                    "pickup_address" to (prefs.getString("pickup_address", "") ?: ""),
                                    "destination_address" to (prefs.getString("destination_address", "") ?: ""),
                                    "estimated_price" to (prefs.getString("estimated_price", "0") ?: "0"),
                                    "client_phone" to (prefs.getString("client_phone", "") ?: ""),
                                    "pickup_lat" to prefs.getFloat("pickup_lat", 0f).toDouble(),
                                    "pickup_lng" to prefs.getFloat("pickup_lng", 0f).toDouble(),
                                    "dest_lat" to prefs.getFloat("dest_lat", 0f).toDouble(),
                                    "dest_lng" to prefs.getFloat("dest_lng", 0f).toDouble(),
                                    "extra_data" to (prefs.getString("extra_data", "") ?: ""),
                                    "action" to (prefs.getString("action", "") ?: ""),
                                    "timestamp" to timestamp
                                )
                                result.success(orderData)
                            } else {
                                // clear() removes every key in this preferences file, not just the
                                // flag, and apply() writes asynchronously.
                                ctx.getSharedPreferences("incoming_order", Context.MODE_PRIVATE).edit().clear().apply()
                                Log.d("IncomingOrderNotif", "🗑️ Pending order cleared")
                                result.success(null)
                            }
                        } else {
                            result.success(null)
                        }
                    }
                    "clearPendingOrder" -> {
                        // Same full wipe as the stale case, but here it is done on request and
                        // reported as true instead of null.
                        ctx.getSharedPreferences("incoming_order", Context.MODE_PRIVATE).edit().clear().apply()
                        Log.d("IncomingOrderNotif", "🗑️ Pending order cleared")
                        result.success(true)
                    }
                    "createNotificationChannel" -> {
                        // Channel creation is delegated entirely to NotificationHelper, and
                        // success is reported without checking its outcome.
                        NotificationHelper.createNotificationChannel(ctx)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
