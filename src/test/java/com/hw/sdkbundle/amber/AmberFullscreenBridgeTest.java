/*
 * Drives AmberFullscreenBridge through every call and event under Robolectric. setUp clears debug
 * faults, initializes both formats on a new game Activity, runs the main looper and gives the
 * window focus. Events go from the callback, parsed, into a queue. next() advances the looper by
 * one fill and requires the very next event to have the given name, so tests consume events in
 * arrival order. load() and show() chain load, tryShow and Displayed. setDebugFaults keeps events
 * from being forwarded, so the tests can check what reconcile still reports.
 */
package com.hw.sdkbundle.amber;

import static com.hw.sdkbundle.amber.AmberFullscreenBridge.FORMAT_INTERSTITIAL;
import static com.hw.sdkbundle.amber.AmberFullscreenBridge.FORMAT_REWARDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.ads.FullscreenAdStandIn;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Drives each job of the bridge as the game does, on the stand-ins from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AmberFullscreenBridgeTest {

    /**
     * Sixteen hex digits, so FullscreenAdStandIn fills it; any other id, such as no-such-unit,
     * gets ERROR_NO_FILL.
     */
    static final String UNIT = "0123456789abcdef";
    private static final long QUIET = 1000L;

    /** The bridge's state outlives each test, so generations and attempt ids never repeat. */
    private static long sIds;

    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    /**
     * An event that is not valid JSON raises an AssertionError inside the callback.
     */
    private final AmberFullscreenBridge.EventCallback callback = json -> events.add(parse(json));
    private ActivityController<Activity> game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup();
        // Faults are reset first, since bridge state outlives each test and an earlier test may
        // have set them.
        AmberFullscreenBridge.setDebugFaults(null, null, false);
        // Initialize runs again before every test on a new Activity and is still expected to
        // return OK.
        assertEquals("OK", AmberFullscreenBridge.initialize(game.get(), FORMAT_INTERSTITIAL, callback));
        assertEquals("OK", AmberFullscreenBridge.initialize(game.get(), FORMAT_REWARDED, callback));
        shadowOf(Looper.getMainLooper()).idle();
        // With focus, the game screen counts as clean in the evidence that reconcile uses.
        game.windowFocusChanged(true);
    }

    @Test
    public void initializeRejectsMissingArgumentsAndUnknownFormat() {
        assertEquals("ERROR:missing_activity_or_callback", AmberFullscreenBridge.initialize(null, FORMAT_INTERSTITIAL, callback));
        assertEquals("ERROR:missing_activity_or_callback", AmberFullscreenBridge.initialize(game.get(), FORMAT_REWARDED, null));
        // The error text carries the rejected format value.
        assertEquals("ERROR:unknown_format:7", AmberFullscreenBridge.initialize(game.get(), 7, callback));
    }

    @Test
    public void loadReportsLoadedWithTokenAndAdInfo() throws Exception {
        long generation = ++sIds;
        assertEquals("OK", AmberFullscreenBridge.load(FORMAT_INTERSTITIAL, UNIT, generation, "req-1"));
        JSONObject loaded = next("Loaded");
        assertEquals(generation, loaded.getLong("generation"));
        assertEquals("req-1", loaded.getString("requestId"));
        // The token is g, the generation, -a, then digits.
        assertTrue(loaded.getString("adToken").matches("g" + generation + "-a\\d+"));
        assertTrue(loaded.getLong("seq") > 0);
        JSONObject adInfo = loaded.getJSONObject("adInfo");
        assertEquals(UNIT, adInfo.getString("adUnitId"));
        assertEquals("INTERSTITIAL", adInfo.getString("adFormat"));
        assertFalse(adInfo.getString("creativeId").isEmpty());

        // Each rejected load takes a fresh generation, so only the fault under test can cause its
        // error.
        assertEquals("ERROR:empty_unit", AmberFullscreenBridge.load(FORMAT_INTERSTITIAL, " ", ++sIds, "req-2"));
        assertEquals("ERROR:unknown_format:5", AmberFullscreenBridge.load(5, UNIT, ++sIds, "req-3"));
        // The generation is already taken by the interstitial above, so the load is refused even
        // for the other format.
        assertEquals("ERROR:duplicate_generation", AmberFullscreenBridge.load(FORMAT_REWARDED, UNIT, generation, "req-4"));
    }

    @Test
    public void loadOfUnfillableUnitReportsLoadFailed() throws Exception {
        // load returns OK before the fill is tried; the failure comes FILL_MILLIS later as
        // LoadFailed because the id is not 16 hex digits.
        assertEquals("OK", AmberFullscreenBridge.load(FORMAT_REWARDED, "no-such-unit", ++sIds, "req"));
        JSONObject failed = next("LoadFailed");
        assertEquals(FullscreenAdStandIn.ERROR_NO_FILL, failed.getInt("errorCode"));
        assertFalse(failed.getString("errorMessage").isEmpty());
    }

    @Test
    public void isReadyOnlyForTheSlotsTokenBeforeItsAttempt() throws Exception {
        long generation = ++sIds;
        String token = load(FORMAT_INTERSTITIAL, generation);
        assertTrue(AmberFullscreenBridge.isReady(generation, token));
        // A token that differs from the slot's current one is not ready.
        assertFalse(AmberFullscreenBridge.isReady(generation, token + "x"));
        assertFalse(AmberFullscreenBridge.isReady(++sIds, token));
        assertEquals("DISPATCHED", AmberFullscreenBridge.tryShow(generation, token, ++sIds));
        // Once an attempt exists, the slot stops being ready even before the ad is displayed.
        assertFalse(AmberFullscreenBridge.isReady(generation, token));
    }

    @Test
    public void interstitialShowsOnceAndHides() throws Exception {
        long generation = ++sIds;
        long attemptId = show(FORMAT_INTERSTITIAL, generation);
        FullscreenAdStandIn.getAdOnScreen().closeAd();
        assertEquals(attemptId, next("Hidden").getLong("attemptId"));
        // With Displayed and Hidden both received, the state is HIDDEN_AFTER_DISPLAY at quiet 0,
        // and the result carries both events.
        JSONObject result = reconcile(generation, attemptId, 0L);
        assertEquals("HIDDEN_AFTER_DISPLAY", result.getString("state"));
        assertTrue(result.has("displayed") && result.has("hidden"));
    }

    @Test
    public void rewardedRewardsBeforeHidden() throws Exception {
        show(FORMAT_REWARDED, ++sIds);
        // Closing alone yields Rewarded and then Hidden, and next() enforces that order.
        FullscreenAdStandIn.getAdOnScreen().closeAd();
        JSONObject rewarded = next("Rewarded");
        assertEquals(MaxRewardedAd.REWARD_LABEL, rewarded.getString("rewardLabel"));
        assertEquals(MaxRewardedAd.REWARD_AMOUNT, rewarded.getLong("rewardAmount"));
        next("Hidden");
    }

    @Test
    public void tryShowRejections() throws Exception {
        long generation = ++sIds;
        String token = load(FORMAT_INTERSTITIAL, generation);
        long other = ++sIds;
        String otherToken = load(FORMAT_REWARDED, other);
        long attemptId = ++sIds;
        // A generation with no slot is refused as no_instance.
        assertEquals("REJECTED:no_instance", AmberFullscreenBridge.tryShow(++sIds, token, ++sIds));
        // The refused call does not use up attemptId: the same id succeeds on the next line.
        assertEquals("REJECTED:token_mismatch", AmberFullscreenBridge.tryShow(generation, otherToken, attemptId));
        assertEquals("DISPATCHED", AmberFullscreenBridge.tryShow(generation, token, attemptId));
        // A slot takes only one attempt; a second one with a new id is refused.
        assertEquals("REJECTED:instance_already_attempted", AmberFullscreenBridge.tryShow(generation, token, ++sIds));
        // Attempt ids are unique across slots: the unattempted rewarded slot refuses the id that
        // the interstitial already used.
        assertEquals("REJECTED:duplicate_attempt", AmberFullscreenBridge.tryShow(other, otherToken, attemptId));
    }

    @Test
    public void clickOnScreenIsForwarded() throws Exception {
        long attemptId = show(FORMAT_INTERSTITIAL, ++sIds);
        FullscreenAdStandIn.getAdOnScreen().clickAd();
        assertEquals(attemptId, next("Clicked").getLong("attemptId"));
    }

    @Test
    public void showOnFinishingActivityIsNotPresented() throws Exception {
        long generation = ++sIds;
        String token = load(FORMAT_INTERSTITIAL, generation);
        // FullscreenAdStandIn.showAd posts onAdDisplayFailed when the activity is finishing, so
        // tryShow still answers DISPATCHED and the failure arrives as an event.
        game.get().finish();
        long attemptId = ++sIds;
        assertEquals("DISPATCHED", AmberFullscreenBridge.tryShow(generation, token, attemptId));
        assertEquals(FullscreenAdStandIn.ERROR_DISPLAY_FAILED, next("DisplayFailed").getInt("errorCode"));
        // A display failure with no Displayed settles as NOT_PRESENTED.
        assertEquals("NOT_PRESENTED", reconcile(generation, attemptId, 0L).getString("state"));
    }

    @Test
    public void expiredAdReloadsUnderANewToken() throws Exception {
        long generation = ++sIds;
        String token = load(FORMAT_INTERSTITIAL, generation);
        // Advancing by AD_LIFETIME_MILLIS, one hour, fires the expiry: the loaded ad is dropped
        // and a refill becomes due FILL_MILLIS later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FullscreenAdStandIn.AD_LIFETIME_MILLIS));
        // Until the SDK has reloaded it, the expired ad is not ready.
        assertEquals("REJECTED:not_ready", AmberFullscreenBridge.tryShow(generation, token, ++sIds));
        // next() runs the refill, which reports through the expiration listener as
        // ExpiredReloaded, not as Loaded.
        JSONObject reloaded = next("ExpiredReloaded");
        assertEquals(token, reloaded.getString("oldAdToken"));
        String newToken = reloaded.getString("adToken");
        assertNotEquals(token, newToken);
        assertFalse(AmberFullscreenBridge.isReady(generation, token));
        // After the reload, the old token is refused as token_mismatch rather than not_ready.
        assertEquals("REJECTED:token_mismatch", AmberFullscreenBridge.tryShow(generation, token, ++sIds));
        assertTrue(AmberFullscreenBridge.isReady(generation, newToken));
    }

    @Test
    public void retireDropsTheSlotAndItsEvents() throws Exception {
        long generation = ++sIds;
        show(FORMAT_INTERSTITIAL, generation);
        FullscreenAdStandIn.getAdOnScreen().closeAd();
        // Retire happens before the looper has run the posted close, and no Hidden ever follows.
        assertEquals("ACK", AmberFullscreenBridge.retire(generation));
        shadowOf(Looper.getMainLooper()).idle();
        // This waits 300 ms of real time, after the looper has run, to show that no event of the
        // retired slot arrives.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        // A second retire finds nothing, so retire can be repeated.
        assertEquals("ACK:not_found", AmberFullscreenBridge.retire(generation));
    }

    @Test
    public void reconcileWithoutHiddenWaitsForAQuietCleanScreen() throws Exception {
        // Hidden is kept from being forwarded, so reconcile has to judge the close from screen
        // evidence alone.
        AmberFullscreenBridge.setDebugFaults(null, "Hidden", false);
        long generation = ++sIds;
        long attemptId = show(FORMAT_INTERSTITIAL, generation);
        FullscreenAdStandIn.getAdOnScreen().closeAd();
        // Without focus, the screen is not clean, so the QUIET ms that pass next do not count.
        game.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QUIET));
        assertEquals("DISPLAYED", reconcile(generation, attemptId, QUIET).getString("state"));
        game.windowFocusChanged(true);
        // Focus has just returned, so the clean period is 0 ms old and the state stays DISPLAYED.
        assertEquals("DISPLAYED", reconcile(generation, attemptId, QUIET).getString("state"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QUIET));
        // After another QUIET ms of looper time, the clean period reaches the quiet time.
        assertEquals("HIDDEN_MISSING", reconcile(generation, attemptId, QUIET).getString("state"));
    }

    @Test
    public void reconcileAbandonsAShowThatWentNowhere() throws Exception {
        // With the third argument true, this dispatch yields no Displayed in what follows, and the
        // attempt stays DISPATCHED.
        AmberFullscreenBridge.setDebugFaults(null, null, true);
        long generation = ++sIds;
        String token = load(FORMAT_REWARDED, generation);
        long attemptId = ++sIds;
        assertEquals("DISPATCHED", AmberFullscreenBridge.tryShow(generation, token, attemptId));
        // Counted from dispatch, the screen has been clean for 0 of 1000 ms, so nothing is decided
        // yet.
        assertEquals("DISPATCHED", reconcile(generation, attemptId, QUIET).getString("state"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QUIET));
        // QUIET ms after dispatch, now minus dispatchedAt reaches 1000 with the screen clean
        // throughout.
        JSONObject abandoned = reconcile(generation, attemptId, QUIET);
        assertEquals("ABANDONED_UNCONFIRMED", abandoned.getString("state"));
        assertEquals("no_disturb_since_dispatch", abandoned.getString("reason"));
        // Asking again gives the same verdict; the abandoned slot is already gone, so retire finds
        // nothing.
        assertEquals("ABANDONED_UNCONFIRMED", reconcile(generation, attemptId, QUIET).getString("state"));
        assertEquals("ACK:not_found", AmberFullscreenBridge.retire(generation));
    }

    @Test
    public void reconcileOfAnAttemptNeverMadeCancelsTheSlot() throws Exception {
        long generation = ++sIds;
        String token = load(FORMAT_INTERSTITIAL, generation);
        // Reconciling an attempt id that was never shown cancels the slot: it is no longer ready
        // and is already removed.
        assertEquals("NOT_PRESENTED_CANCELLED", reconcile(generation, ++sIds, 0L).getString("state"));
        assertFalse(AmberFullscreenBridge.isReady(generation, token));
        assertEquals("ACK:not_found", AmberFullscreenBridge.retire(generation));
    }

    @Test
    public void droppedEventStillReachesReconcileButALostOneDoesNot() throws Exception {
        // Named in the first argument, Displayed is not forwarded but reconcile still reports it;
        // named in the second, reconcile lacks it too.
        AmberFullscreenBridge.setDebugFaults("Displayed", null, false);
        assertTrue(showAndCloseUnforwarded().has("displayed"));
        AmberFullscreenBridge.setDebugFaults(null, "Displayed", false);
        assertFalse(showAndCloseUnforwarded().has("displayed"));
    }

    /** Shows and closes an ad whose Displayed is not forwarded, and returns reconcile's result. */
    private JSONObject showAndCloseUnforwarded() throws Exception {
        long generation = ++sIds;
        long attemptId = ++sIds;
        // No wait for Displayed here; next("Hidden") requires Hidden to be the very next event,
        // which also shows that Displayed was not forwarded.
        assertEquals("DISPATCHED", AmberFullscreenBridge.tryShow(generation, load(FORMAT_INTERSTITIAL, generation), attemptId));
        FullscreenAdStandIn.getAdOnScreen().closeAd();
        next("Hidden");
        return reconcile(generation, attemptId, 0L);
    }

    @Test
    public void verboseLogsCallsAndEventsUntilTurnedOff() throws Exception {
        // Verbose outlives the test, like the rest of the bridge's state, so it is turned off
        // before the end.
        AmberFullscreenBridge.setVerbose(true);
        long generation = ++sIds;
        load(FORMAT_INTERSTITIAL, generation);
        assertTrue(logged("load interstitial unit=" + UNIT));
        assertTrue(logged("event interstitial Loaded"));
        AmberFullscreenBridge.setVerbose(false);
        AmberFullscreenBridge.retire(generation);
        // retire's log line starts with "retire", so none appears while verbose is off.
        assertFalse(logged("retire"));
    }

    /** Loads an ad for the generation and returns the adToken of its Loaded event. */
    private String load(int format, long generation) throws Exception {
        assertEquals("OK", AmberFullscreenBridge.load(format, UNIT, generation, "req-" + generation));
        return next("Loaded").getString("adToken");
    }

    /** Loads and shows an ad, and returns the attempt id that its Displayed event carries. */
    private long show(int format, long generation) throws Exception {
        long attemptId = ++sIds;
        assertEquals("DISPATCHED", AmberFullscreenBridge.tryShow(generation, load(format, generation), attemptId));
        // Returns only after Displayed, so getAdOnScreen() is set when the caller goes on.
        assertEquals(attemptId, next("Displayed").getLong("attemptId"));
        return attemptId;
    }

    /** The next event after the main looper has run what is due within a fill. */
    private JSONObject next(String name) throws Exception {
        // One FILL_MILLIS step lets a fill or posted callback run, and the poll then waits up to 5
        // s of real time; an unconsumed earlier event fails the name check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FullscreenAdStandIn.FILL_MILLIS));
        JSONObject event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + name + " event", event);
        assertEquals(name, event.getString("event"));
        return event;
    }

    private static JSONObject reconcile(long generation, long attemptId, long quietMillis) throws Exception {
        return new JSONObject(AmberFullscreenBridge.reconcile(generation, attemptId, quietMillis));
    }

    private static boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HWAmberAds")) {
            // Only INFO lines of tag HWAmberAds that begin with the prefix count.
            if (item.type == Log.INFO && item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new AssertionError(json, e);
        }
    }
}
