/*
 * Calls MainActivity's camera, bubble and incoming_order channels and plays the other side of each
 * screen the app opens. Picker calls are answered by feeding a result back for the request they
 * started, and the test checks the cached-file, cancel and error replies. The permission methods
 * are judged by the settings screens they open. It also checks that a stored order older than
 * sixty seconds is discarded, and checks EmptyMarker equality.
 */
package com.valvafen.captain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import app.util.EmptyMarker;

import io.flutter.plugin.common.BinaryMessenger.Reply;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;

public class MainActivityTest extends AppTest {

    /** Calls a picker method, then answers the picker it launched with the given result. */
    private Reply pick(String method, int resultCode, Intent data) {
        // The reply stays open until the result below arrives, so it is read only after
        // receiveResult.
        Reply reply = call("camera", method);
        ShadowActivity activity = shadowOf(main.get());
        // Answers the latest picker launch by handing back its own intent with the given result
        // code and data.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
        return reply;
    }

    @Test
    public void galleryPickReturnsACachedCopyOfThePickedContent() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registers bytes for the content Uri so the app's copy has something to read.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("jpeg".getBytes()));

        Reply reply = pick("pickFromGallery", Activity.RESULT_OK, new Intent().setData(picked));

        File copy = new File((String) reply.value);
        // The copy sits directly in the cache dir and holds the same bytes, "jpeg".
        assertEquals(app.getCacheDir(), copy.getParentFile());
        assertEquals("jpeg", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void galleryPickCancelMissingUriUnreadableAndBusy() {
        Reply cancelled = pick("pickFromGallery", Activity.RESULT_CANCELED, null);
        // A cancel is answered with null rather than an error; answered tells it apart from a call
        // still waiting.
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
        // RESULT_OK without a Uri gives no_uri, and a Uri with no registered content fails the
        // copy.
        assertEquals("no_uri", pick("pickFromGallery", Activity.RESULT_OK, new Intent()).errorCode);
        Intent unreadable = new Intent().setData(Uri.parse("content://media/missing"));
        assertEquals("copy_failed", pick("pickFromGallery", Activity.RESULT_OK, unreadable).errorCode);

        // While a gallery pick waits (request code 1002), a camera call is refused with busy and
        // the first call stays unanswered.
        Reply first = call("camera", "pickFromGallery");
        assertEquals(1002, shadowOf(main.get()).getNextStartedActivityForResult().requestCode);
        assertEquals("busy", call("camera", "pickFromCamera").errorCode);
        assertFalse(first.answered);
    }

    @Test
    public void cameraCaptureReturnsTheWrittenFile() throws Exception {
        // A camera OK result with nothing written to the output file gives file_missing, and a
        // cancel gives null.
        assertEquals("file_missing", pick("pickFromCamera", Activity.RESULT_OK, null).errorCode);
        assertNull(pick("pickFromCamera", Activity.RESULT_CANCELED, null).value);

        Reply reply = call("camera", "pickFromCamera");
        IntentForResult capture = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(1001, capture.requestCode);
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        // The capture intent carries an output Uri from the app's FileProvider; the test takes its
        // last path segment as the file name in the cache dir.
        Uri output = capture.intent.getParcelableExtra("output", Uri.class);
        assertEquals("com.valvafen.captain.fileprovider", output.getAuthority());
        File photo = new File(app.getCacheDir(), output.getLastPathSegment());
        // The reply only needs the file to exist, so an empty file is enough for the success path.
        new FileOutputStream(photo).close();

        shadowOf(main.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(photo.getAbsolutePath(), reply.value);
    }

    @Test
    public void permissionMethods() {
        ShadowSettings.setCanDrawOverlays(false);
        // canDrawOverlays follows the system setting both ways.
        assertEquals(false, call("bubble", "canDrawOverlays").value);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("bubble", "canDrawOverlays").value);

        assertEquals(true, call("bubble", "requestOverlayPermission").value);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The overlay settings screen is opened for this package through a package: data Uri.
        assertEquals("package:com.valvafen.captain", settings.getDataString());

        assertEquals(true, call("bubble", "requestIgnoreBatteryOptimization").value);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());

        assertEquals(false, call("bubble", "canUseFullScreenIntent").value); // not granted under Robolectric
        assertEquals(true, call("bubble", "requestFullScreenIntentPermission").value);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void pendingOrderOlderThanSixtySecondsIsClearedAndNull() {
        SharedPreferences prefs = app.getSharedPreferences("incoming_order", 0);
        // Backdates the order by 61 000 ms, one second past the 60-second limit.
        prefs.edit().putBoolean("has_pending_order", true).putString("order_id", "7")
                .putLong("timestamp", System.currentTimeMillis() - 61_000).commit();

        Reply reply = call("incoming_order", "getPendingOrder");

        assertTrue(reply.answered);
        assertNull(reply.value);
        // Reading the stale order answers null and also removes its stored fields.
        assertFalse(prefs.contains("order_id"));
    }

    @Test
    public void emptyMarkersAreEqualWithOneHash() {
        // Two markers compare equal with the same hash, and a marker is not equal to a plain
        // Object.
        assertEquals(new EmptyMarker(), new EmptyMarker());
        assertEquals(new EmptyMarker().hashCode(), new EmptyMarker().hashCode());
        assertNotEquals(new EmptyMarker(), new Object());
    }
}
