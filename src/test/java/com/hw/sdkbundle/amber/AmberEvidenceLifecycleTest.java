/*
 * Checks that a resumed Activity of another class makes the bridge's screen evidence unclean, and
 * that pausing it is enough to make it clean again. The evidence string is read from reconcile
 * with quiet time 0 on generation 1, attempt 1; only its evidence field is used.
 */
package com.hw.sdkbundle.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The bridge's lifecycle listener is registered once per process, so this class holds one test. */
@RunWith(RobolectricTestRunner.class)
public class AmberEvidenceLifecycleTest {

    /** Any Activity of another class than the game's. */
    public static class ForeignActivity extends Activity {}

    @Test
    public void foreignActivityDisturbsUntilItPauses() throws Exception {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("OK", AmberFullscreenBridge.initialize(game.get(), AmberFullscreenBridge.FORMAT_INTERSTITIAL, json -> {}));
        shadowOf(Looper.getMainLooper()).idle();
        game.windowFocusChanged(true);
        // Right after focus, no foreign Activity is counted and the clean period is 0 ms old.
        assertTrue(evidence().contains("foreign=0,cleanFor=0"));

        ActivityController<ForeignActivity> foreign = Robolectric.buildActivity(ForeignActivity.class).setup();
        // setup() resumes the foreign Activity; while it is resumed, cleanFor reads -1, meaning no
        // clean period.
        assertTrue(evidence().contains("foreign=1,cleanFor=-1"));
        foreign.pause();
        // Pausing alone, without stopping or destroying, ends the disturbance.
        assertTrue(evidence().contains("foreign=0,cleanFor=0"));
    }

    private static String evidence() throws Exception {
        return new JSONObject(AmberFullscreenBridge.reconcile(1L, 1L, 0L)).getString("evidence");
    }
}
