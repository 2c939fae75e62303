/*
 * Tests AmberEvidencePolicy without Android: how Tracker moves between states, the exact boundary
 * of the quiet-time check, and which reason is chosen for a disturbance at, before and without a
 * dispatch.
 */
package com.hw.sdkbundle.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AmberEvidencePolicyTest {

    /**
     * Equals the Tracker's initial cleanSince, so it is the INVALID_SINCE value.
     */
    private static final long NONE = Long.MAX_VALUE;

    @Test
    public void trackerKeepsTheCleanPeriodAndTheLastDisturbance() {
        AmberEvidencePolicy.Tracker tracker = new AmberEvidencePolicy.Tracker();
        assertEquals(NONE, tracker.getCleanSince());
        assertEquals(0L, tracker.getLastDisturbAt());
        tracker.update(100L, true, false);
        // A second clean update keeps cleanSince at 100; being disturbed is a separate input, so
        // lastDisturbAt becomes 200 without ending the clean period.
        tracker.update(200L, true, true);
        assertEquals(100L, tracker.getCleanSince());
        assertEquals(200L, tracker.getLastDisturbAt());
        // An unclean update clears cleanSince but leaves lastDisturbAt, which only a disturbed
        // update changes.
        tracker.update(300L, false, false);
        assertEquals(NONE, tracker.getCleanSince());
        assertEquals(200L, tracker.getLastDisturbAt());
        tracker.update(400L, true, false);
        assertEquals(400L, tracker.getCleanSince());
    }

    @Test
    public void cleanForTheQuietTimeSinceTCountsFromTheLaterOfBoth() {
        // A clean period that began before t counts from t.
        assertTrue(AmberEvidencePolicy.isDisplayGone(1500L, 1000L, 500L, 500L));
        assertFalse(AmberEvidencePolicy.isDisplayGone(1499L, 1000L, 500L, 500L));
        // One that began after t counts from its own start.
        assertEquals("ABANDONED_UNCONFIRMED", AmberEvidencePolicy.classifyDispatched(1700L, 1000L, 1200L, 500L));
        assertEquals("DISPATCHED", AmberEvidencePolicy.classifyDispatched(1699L, 1000L, 1200L, 500L));
        // Without a clean period the result is false even with quiet 0 and now near
        // Long.MAX_VALUE.
        assertFalse(AmberEvidencePolicy.isDisplayGone(Long.MAX_VALUE - 1, 0L, NONE, 0L));
    }

    @Test
    public void reasonTellsWhetherADisturbanceCameAtOrAfterDispatch() {
        assertEquals("disturbed_since_dispatch", AmberEvidencePolicy.describeSinceDispatch(1000L, 1000L));
        assertEquals("no_disturb_since_dispatch", AmberEvidencePolicy.describeSinceDispatch(1000L, 999L));
        // lastDisturbAt 0 means none recorded, so it does not count even with dispatchedAt 0.
        assertEquals("no_disturb_since_dispatch", AmberEvidencePolicy.describeSinceDispatch(0L, 0L));
    }
}
