/*
 * Runs the bridge once under Robolectric and prints every call result and event. Events travel
 * from the bridge callback, parsed, into a queue. await() advances the main looper and drains that
 * queue, so each step starts only after the event it needs has arrived. Tokens from the Loaded
 * events are kept per generation and passed back to isReady and tryShow.
 */
package com.hw.sdkbundle.amber;

import static com.hw.sdkbundle.amber.AmberFullscreenBridge.FORMAT_INTERSTITIAL;
import static com.hw.sdkbundle.amber.AmberFullscreenBridge.FORMAT_REWARDED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.mediation.ads.FullscreenAdStandIn;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the game's part: initialize, load an interstitial and a rewarded ad, show each, the user
 * clicks and closes it, then reconcile and retire. Run with {@code mvn -q test -Dtest=AmberBridgeExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class AmberBridgeExample {

    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // initialize reads the activity from UnityPlayer.currentActivity here, so it must be set
        // before the calls below.
        UnityPlayer.currentActivity = game.get();
        AmberFullscreenBridge.EventCallback callback = json -> {
            System.out.println("  event " + json);
            try {
                // A string that is not valid JSON turns into an IllegalStateException thrown
                // inside the callback.
                events.add(new JSONObject(json));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        print("initialize interstitial", AmberFullscreenBridge.initialize(UnityPlayer.currentActivity, FORMAT_INTERSTITIAL, callback));
        print("initialize rewarded", AmberFullscreenBridge.initialize(UnityPlayer.currentActivity, FORMAT_REWARDED, callback));
        // Runs what is pending on the main looper, then gives the game window focus, the same
        // order AmberFullscreenBridgeTest.setUp uses.
        shadowOf(Looper.getMainLooper()).idle();
        game.windowFocusChanged(true);

        print("load interstitial", AmberFullscreenBridge.load(FORMAT_INTERSTITIAL, "0123456789abcdef", 1L, "req-1"));
        print("load rewarded", AmberFullscreenBridge.load(FORMAT_REWARDED, "fedcba9876543210", 2L, "req-2"));
        // Indexed by generation, so slot 0 stays unused and three entries hold generations 1 and
        // 2, whichever order their Loaded events come in.
        String[] tokens = new String[3];
        for (int i = 0; i < 2; i++) {
            JSONObject loaded = await("Loaded");
            tokens[(int) loaded.getLong("generation")] = loaded.getString("adToken");
        }

        for (long generation = 1L; generation <= 2L; generation++) {
            String token = tokens[(int) generation];
            // Attempt ids 101 and 102 differ, since tryShow refuses an id that was already used,
            // even by another slot.
            long attemptId = 100L + generation;
            print("isReady " + generation, String.valueOf(AmberFullscreenBridge.isReady(generation, token)));
            print("tryShow " + generation, AmberFullscreenBridge.tryShow(generation, token, attemptId));
            // clickAd and closeAd act on getAdOnScreen(), which is null unless a show has
            // happened; waiting for Displayed makes sure it has.
            await("Displayed");
            System.out.println("user clicks and closes the ad");
            FullscreenAdStandIn.getAdOnScreen().clickAd();
            // closeAd clears the ad on screen, so the click has to come first or it would do
            // nothing.
            FullscreenAdStandIn.getAdOnScreen().closeAd();
            await("Hidden");
            print("reconcile " + generation, AmberFullscreenBridge.reconcile(generation, attemptId, 1000L));
            print("retire " + generation, AmberFullscreenBridge.retire(generation));
        }
    }

    private static void print(String call, String result) {
        System.out.println(call + " -> " + result);
    }

    /** Runs the main looper until the named event has arrived. */
    private JSONObject await(String name) throws Exception {
        // Up to 20 rounds of FILL_MILLIS (500 ms) each, about 10 s of looper time. Events with
        // other names polled on the way are thrown away, so a skipped event cannot be awaited
        // later.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FullscreenAdStandIn.FILL_MILLIS));
            JSONObject event;
            // Each empty poll waits 100 ms of real time before the next looper step.
            while ((event = events.poll(100, TimeUnit.MILLISECONDS)) != null) {
                if (name.equals(event.getString("event"))) {
                    return event;
                }
            }
        }
        throw new IllegalStateException("no " + name + " event");
    }
}
