/*
 * Runs one overlay label above other apps, and only start intents control it. ACTION_SHOW_BUBBLE
 * creates the TextView and adds it to the window manager. Any start that finds a view present then
 * sets its text from the status_text extra. ACTION_HIDE_BUBBLE removes the view and stops the
 * service, and onDestroy removes it too.
 */
package com.valvafen.captain;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/** Shows the trip status in a small overlay window above other apps. */
public final class FloatingBubbleService extends Service {
    /**
     * The one shared state: non-null exactly while the label is attached to the window manager.
     */
    private TextView bubble;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes the empty action, and String.valueOf turns a missing action into
        // the text "null"; neither matches a known action.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals("ACTION_HIDE_BUBBLE")) {
            removeBubble();
            stopSelf();
            return START_NOT_STICKY;
        }
        // The view is created only once, so a repeated show skips straight to the text update
        // below instead of adding a second window.
        if (bubble == null && action.equals("ACTION_SHOW_BUBBLE")) {
            bubble = new TextView(this);
            bubble.setTextColor(Color.WHITE);
            bubble.setBackgroundColor(0xFF1565C0);
            bubble.setPadding(24, 16, 24, 16);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
            params.gravity = Gravity.TOP | Gravity.START;
            getSystemService(WindowManager.class).addView(bubble, params);
        }
        // Runs for show and for any other action such as an update; with no bubble yet, an update
        // changes nothing.
        if (bubble != null) {
            bubble.setText(intent.getStringExtra("status_text"));
        }
        return START_NOT_STICKY;
    }

    private void removeBubble() {
        if (bubble != null) {
            // Clearing the field afterwards makes a second call, such as hide followed by
            // onDestroy, do nothing.
            getSystemService(WindowManager.class).removeView(bubble);
            bubble = null;
        }
    }

    @Override
    public void onDestroy() {
        removeBubble();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
