/*
 * Follows the overlay through the bubble channel. showBubble fails with permission_denied and
 * starts nothing until overlays are allowed. After that, a show, an update and a hide each run
 * through the started service, and the test checks the overlay window and whether the service has
 * stopped.
 */
package com.valvafen.captain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

public class BubbleTest extends AppTest {

    @Test
    public void bubbleNeedsThePermissionThenShowsUpdatesAndHides() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("permission_denied", call("bubble", "showBubble", "statusText", "في الطريق").errorCode);
        // Confirms the refusal comes before any service start.
        assertNull(shadowOf(app).peekNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("bubble", "showBubble", "statusText", "في الطريق").value);
        runStartedServices();
        FloatingBubbleService service = running(FloatingBubbleService.class);
        assertEquals(1, overlays().size());
        // This view object is checked again after the update, showing the update rewrites the
        // existing window instead of adding one.
        TextView bubble = (TextView) overlays().get(0);
        assertEquals("في الطريق", bubble.getText().toString());

        call("bubble", "updateBubble", "statusText", "وصلت");
        runStartedServices();
        assertEquals("وصلت", bubble.getText().toString());

        call("bubble", "hideBubble");
        runStartedServices();
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
