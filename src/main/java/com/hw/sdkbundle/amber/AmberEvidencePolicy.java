/*
 * Keeps, under the caller's lock, when the current clean period began and when a disturbance was
 * last seen, and turns those times into reconcile's verdicts. Tracker.update takes each
 * observation, and its getters feed the static checks. isDisplayGone and classifyDispatched share
 * one quiet-time test, while describeSinceDispatch only compares times.
 */
package com.hw.sdkbundle.amber;

import static com.hw.sdkbundle.amber.AmberFullscreenBridge.INVALID_SINCE;

/**
 * reconcile 依据画面证据判定展示结果的规则。
 *
 * <p>核心规则：自时刻 t 起画面已连续干净至少 quietMillis。
 */
final class AmberEvidencePolicy {

    private AmberEvidencePolicy() {}

    /** 记录当前干净期的起始时刻与最近一次干扰时刻；由调用者加锁。 */
    static final class Tracker {
        /**
         * INVALID_SINCE means no clean period is running, which is also the state before the first
         * update.
         */
        private long cleanSince = INVALID_SINCE;
        /** 0 表示尚未记录干扰。 */
        private long lastDisturbAt;

        void update(long now, boolean clean, boolean disturbed) {
            // A clean update keeps the start of a clean period that is already running.
            if (!clean) {
                cleanSince = INVALID_SINCE;
            } else if (cleanSince == INVALID_SINCE) {
                cleanSince = now;
            }
            if (disturbed) {
                lastDisturbAt = now;
            }
        }

        long getCleanSince() {
            return cleanSince;
        }

        long getLastDisturbAt() {
            return lastDisturbAt;
        }
    }

    /** 展示后画面恢复干净足够久，视为广告已关闭。 */
    static boolean isDisplayGone(long now, long displayedAt, long cleanSince, long disturbQuietMillis) {
        return isCleanSince(now, displayedAt, cleanSince, disturbQuietMillis);
    }

    /** 派发后画面一直（或重新）干净足够久，说明展示没有发生。 */
    static String classifyDispatched(long now, long dispatchedAt, long cleanSince, long disturbQuietMillis) {
        return isCleanSince(now, dispatchedAt, cleanSince, disturbQuietMillis) ? "ABANDONED_UNCONFIRMED" : "DISPATCHED";
    }

    /** 放弃时记录的原因：派发后是否记录过干扰。 */
    static String describeSinceDispatch(long dispatchedAt, long lastDisturbAt) {
        // A disturbance at the very dispatch time counts; 0 means none was recorded, so it never
        // counts, even when dispatchedAt is 0.
        return lastDisturbAt != 0L && lastDisturbAt >= dispatchedAt ? "disturbed_since_dispatch" : "no_disturb_since_dispatch";
    }

    /**
     * Example: now 1500, since 1000, cleanSince 500, quiet 500 gives 1500 - 1000 = 500, enough; at
     * 1499 it is 499, too little. With no clean period the result is false even for quiet 0.
     */
    private static boolean isCleanSince(long now, long since, long cleanSince, long quietMillis) {
        // A clean period that began before since counts only from since.
        return cleanSince != INVALID_SINCE && now - Math.max(cleanSince, since) >= quietMillis;
    }
}
