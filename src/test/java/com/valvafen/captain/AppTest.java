/*
 * Base for the Robolectric tests. Before each test it sets up MainActivity and keeps its Flutter
 * engine's binary messenger as dart, so tests send method calls the way the Dart side would.
 * Started services do not run on their own. runStartedServices drains the started-service queue
 * and keeps one controller per class name, so later intents reach the same instance, which running
 * returns. overlays narrows the window manager's views to overlay windows.
 */
package com.valvafen.captain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.Reply;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts the app as Android does (MainActivity, then the services it starts) and calls it as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected NotificationManager notifications;
    protected ActivityController<MainActivity> main;
    protected BinaryMessenger dart;
    /**
     * Keyed by class name; an entry exists only while that service has not stopped itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // setup moves the activity through create, start and resume, as a launch does.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        dart = main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls a method on com.valvafen.captain/channel with the given keys and values as arguments. */
    protected Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Reads the arguments in pairs, so callers pass an even count: ("title", "x") becomes
        // {title=x}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Tests read value, errorCode and answered from the returned Reply to see how the call was
        // answered.
        return dart.invokeMethod("com.valvafen.captain/" + channel, method, arguments);
    }

    /** Hands each started service its intent, creating it first if it isn't running, and destroys it once it stops itself. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        // Loops until the queue is empty, so a service started while another intent is handled is
        // also run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // Only the first intent for a class goes through create; later intents reuse the
                // stored controller.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            // Passes flags 0 and startId 1 each time; neither FloatingBubbleService nor
            // TripForegroundService reads them.
            service.withIntent(intent).startCommand(0, 1);
            // A service that called stopSelf is destroyed and dropped, so its next intent creates
            // a fresh instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
    }

    /** The views the app shows over other apps. */
    protected List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // Keeps only TYPE_APPLICATION_OVERLAY windows, the type FloatingBubbleService adds; other
        // window types are left out.
        return windows.getViews().stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    /**
     * Returns null when the service was never started or has already stopped itself.
     */
    protected <T extends Service> T running(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }
}
