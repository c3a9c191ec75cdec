/*
 * Flutter host activity for the captain app. It registers four method channels, each served by a
 * NativeCallHandler tagged with its index, plus one event channel whose sink is kept while Dart
 * listens. pendingResult and pendingPhotoPath hold a Dart call open until a result for request
 * code 1001 (photo path) or 1002 (picked content) arrives. onActivityResult answers that call
 * exactly once and clears both fields. onNewIntent turns a tap on an order notification into an
 * "order_pending" event.
 */
package com.valvafen.captain;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.text.StringsKt;

import app.bridge.NativeCallHandler;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import io.flutter.plugin.common.EventChannel.EventSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MainActivity extends FlutterActivity {
    public static final int NONE = 0;
    /**
     * Null whenever Dart isn't listening; events sent then are lost.
     */
    public EventSink eventSink; // Flutter event sink
    public String pendingPhotoPath;
    /**
     * Holds at most one Dart call awaiting an activity result; it is cleared before each reply.
     */
    public Result pendingResult;

    /** Registers the four method channels (NativeCallHandler kinds 0 to 3) and the order event channel. */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        String[] channels = {"camera", "trip", "bubble", "incoming_order"};
        // The kind is the array position: camera 0, trip 1, bubble 2, incoming_order 3. Reordering
        // the array changes which kind each channel gets.
        for (int kind = 0; kind < channels.length; kind++) {
            new MethodChannel(messenger, "com.valvafen.captain/" + channels[kind])
                    .setMethodCallHandler(new NativeCallHandler(this, kind));
        }
        new EventChannel(messenger, "com.valvafen.captain/order_events").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventSink events) {
                // Each new listen replaces the stored sink, and cancel drops it.
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    /**
     * Called before every reply, so a late or repeated activity result finds no Result and returns
     * early.
     */
    public final void clearPending() {
        this.pendingResult = null;
        this.pendingPhotoPath = null;
    }

    // Copies the picked content into the cache directory and returns the copy
    public final File copyUriToCache(Uri uri) throws IOException {
        String displayName = null;
        try (Cursor cursor = this.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null) {
                // "_display_name" is the provider's display-name column; getColumnIndex gives -1
                // when the provider lacks it.
                int columnIndex = cursor.getColumnIndex("_display_name");
                if (columnIndex != -1 && cursor.moveToFirst()) {
                    displayName = cursor.getString(columnIndex);
                }
            }
        }

        String fileName;
        if (displayName == null) {
            // Without a display name, a name like pick_<current millis>.jpg is used, so the
            // extension is always .jpg whatever the content.
            fileName = "pick_" + System.currentTimeMillis() + ".jpg";
        } else {
            fileName = displayName;
        }

        // Only the last path segment is used so the copy stays inside the cache directory
        File file = new File(this.getCacheDir(), new File(fileName).getName());
        try (InputStream input = this.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IllegalStateException("Failed to open input stream");
            }
            // A cache file with the same name is overwritten.
            try (FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream; the loop copies 8 KB chunks until then.
                for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                }
            }
        }
        return file;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo capture: the image is expected at pendingPhotoPath, and the returned intent data
        // is not used.
        if (requestCode == 1001) {
            Result result = this.pendingResult;
            if (result == null) {
                return;
            }

            String photoPath = this.pendingPhotoPath;
            // A cancel or a blank saved path answers success(null), not an error.
            if (resultCode == RESULT_OK && photoPath != null && !StringsKt.isBlank(photoPath)) {
                // The result can be OK with nothing written, so the file's existence is checked
                // before the path is returned.
                if (!(new File(photoPath)).exists()) {
                    this.clearPending();
                    result.error("file_missing", "Captured image file not found", null);
                    return;
                }

                this.clearPending();
                result.success(photoPath);
                return;
            }

            this.clearPending();
            result.success(null);
            return;
        }

        // Picker flow: a cancel gives null, while a missing URI or a failed copy gives an error
        // code.
        if (requestCode == 1002) {
            Result result = this.pendingResult;
            if (result == null) {
                return;
            }

            if (resultCode != RESULT_OK) {
                this.clearPending();
                result.success(null);
                return;
            }

            Uri uri;
            if (data != null) {
                uri = data.getData();
            } else {
                uri = null;
            }

            if (uri == null) {
                this.clearPending();
                result.error("no_uri", "No file selected", null);
                return;
            }

            // A failed copy reports "copy_failed" with the exception message; the caller receives
            // an absolute path inside the cache directory.
            try {
                File file = this.copyUriToCache(uri);
                this.clearPending();
                result.success(file.getAbsolutePath());
            } catch (Exception e) {
                this.clearPending();
                result.error("copy_failed", e.getMessage(), null);
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // launched the activity.
        this.setIntent(intent);

        // Only intents marked as coming from an order notification are forwarded; others just
        // replace the current intent.
        boolean fromOrder = intent.getBooleanExtra("from_order_notification", false);
        if (fromOrder) {
            String orderIdExtra = intent.getStringExtra("order_id");
            String orderId;            
            if (orderIdExtra == null) {
                orderId = "";
            }
            else {
                orderId = orderIdExtra;
            }

            String actionExtra = intent.getStringExtra("order_action");
            String action;
            if (actionExtra == null) {
                action = "";
            } else {
                action = actionExtra;
            }

            Log.d("MainActivity", "📨 Received order intent: id=" + orderId + ", action=" + action);
            
            // Notify Flutter about the pending order
            EventSink sink = this.eventSink;
            if (sink != null) {
                // Only the fixed string goes to Dart; the order id and action are only logged.
                sink.success("order_pending");
                Log.d("MainActivity", "📡 Sent order_pending event to Flutter");
            } else {
                Log.w("MainActivity", "⚠️ EventSink not registered yet — Flutter will check on resume");
            }
        }
    }
}
