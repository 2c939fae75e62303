// Stand-in for the MAX SDK's full-screen ads (the real SDK ships with the game): the behaviour that
// MaxInterstitialAd and MaxRewardedAd share. No ad network is asked: after FILL_MILLIS a unit id of
// 16 hex digits, as MAX issues them, fills and any other fails. Every callback is posted to the main
// looper, none after destroy. The ad's user acts through getAdOnScreen(), clickAd() and closeAd().
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;

import java.util.concurrent.atomic.AtomicLong;

public abstract class FullscreenAdStandIn {

    /** A loaded ad still unshown after this long is reloaded by the SDK. */
    public static final long AD_LIFETIME_MILLIS = 60 * 60 * 1000L;
    /** How long a fill takes. */
    public static final long FILL_MILLIS = 500L;

    public static final int ERROR_NO_FILL = 1;
    public static final int ERROR_DISPLAY_FAILED = 2;

    private static final AtomicLong CREATIVES = new AtomicLong();

    /** The ad on screen now, or null. */
    private static FullscreenAdStandIn sOnScreen;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable expiry = this::expire;
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdExpirationListener expirationListener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    /** The fill that is ready to show. */
    private Ad loaded;
    private Ad showing;
    private volatile boolean destroyed;

    FullscreenAdStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public static FullscreenAdStandIn getAdOnScreen() {
        return sOnScreen;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setExpirationListener(MaxAdExpirationListener listener) {
        expirationListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        reviewListener = listener;
    }

    public void loadAd() {
        fill(null);
    }

    /** Fills after FILL_MILLIS; a refill of an expired ad reports the reload instead of a load. */
    private void fill(final Ad expired) {
        final long startedAt = SystemClock.elapsedRealtime();
        post(() -> {
            if (!adUnitId.matches("[0-9a-fA-F]{16}")) {
                listener.onAdLoadFailed(adUnitId, new Failure(ERROR_NO_FILL, "no fill for unit " + adUnitId));
                return;
            }
            loaded = new Ad(SystemClock.elapsedRealtime() - startedAt);
            main.postDelayed(expiry, AD_LIFETIME_MILLIS);
            if (expired == null) {
                listener.onAdLoaded(loaded);
            } else if (expirationListener != null) {
                expirationListener.onExpiredAdReloaded(expired, loaded);
            }
        }, FILL_MILLIS);
    }

    public boolean isReady() {
        return loaded != null && !destroyed;
    }

    public void showAd(String placement, String customData, Activity activity) {
        final Ad ad = loaded;
        final boolean ready = isReady();
        if (!ready || activity == null || activity.isFinishing()) {
            final String why = ready ? "no usable activity" : "ad not ready";
            post(() -> listener.onAdDisplayFailed(ad, new Failure(ERROR_DISPLAY_FAILED, why)));
            return;
        }
        loaded = null;
        main.removeCallbacks(expiry);
        ad.placement = placement;
        showing = ad;
        sOnScreen = this;
        post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (reviewListener != null) {
                reviewListener.onCreativeIdGenerated(ad.creativeId, ad);
            }
        });
    }

    /** The user clicks the ad on screen. */
    public void clickAd() {
        final Ad ad = showing;
        if (ad != null) {
            post(() -> listener.onAdClicked(ad));
        }
    }

    /** The user closes the ad on screen. */
    public void closeAd() {
        final Ad ad = showing;
        if (ad == null) {
            return;
        }
        showing = null;
        sOnScreen = null;
        post(() -> {
            onClosing(ad);
            listener.onAdHidden(ad);
        });
    }

    /** Called on closing, before onAdHidden. */
    void onClosing(MaxAd ad) {}

    public void destroy() {
        destroyed = true;
        loaded = null;
        main.removeCallbacks(expiry);
        if (showing != null) {
            showing = null;
            sOnScreen = null;
        }
    }

    /** An expired ad is dropped, so it is not ready until the SDK has reloaded it. */
    private void expire() {
        Ad old = loaded;
        loaded = null;
        fill(old);
    }

    private void post(Runnable callback) {
        post(callback, 0L);
    }

    private void post(final Runnable callback, long delayMillis) {
        main.postDelayed(() -> {
            if (!destroyed) {
                callback.run();
            }
        }, delayMillis);
    }

    /** One fill: no network pays for it, so its revenue is 0. */
    private final class Ad implements MaxAd {
        final String creativeId = "creative-" + CREATIVES.incrementAndGet();
        final long latencyMillis;
        String placement;

        Ad(long latencyMillis) {
            this.latencyMillis = latencyMillis;
        }

        @Override public String getAdUnitId() { return adUnitId; }
        @Override public MaxAdFormat getFormat() { return format; }
        @Override public String getNetworkName() { return "StandIn"; }
        @Override public String getNetworkPlacement() { return adUnitId; }
        @Override public String getCreativeId() { return creativeId; }
        @Override public String getPlacement() { return placement; }
        @Override public double getRevenue() { return 0; }
        @Override public String getRevenuePrecision() { return "undefined"; }
        @Override public long getRequestLatencyMillis() { return latencyMillis; }
        @Override public String getDspName() { return null; }
    }

    private static final class Failure implements MaxError {
        private final int code;
        private final String message;

        Failure(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override public int getCode() { return code; }
        @Override public String getMessage() { return message; }
        @Override public int getMediatedNetworkErrorCode() { return 0; }
        @Override public String getMediatedNetworkErrorMessage() { return ""; }
    }
}
