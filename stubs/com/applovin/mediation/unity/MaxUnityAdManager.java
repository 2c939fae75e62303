// Stand-in for the MAX Unity plug-in's ad manager: the real one hands these events to the game's C#, this one logs them.
package com.applovin.mediation.unity;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;

public final class MaxUnityAdManager implements MaxAdRevenueListener, MaxAdReviewListener {

    private static final String TAG = "MaxUnityAdManager";

    MaxUnityAdManager() {}

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        Log.i(TAG, "revenue paid: unit=" + ad.getAdUnitId() + " revenue=" + ad.getRevenue());
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        Log.i(TAG, "creative id: " + creativeId + " unit=" + ad.getAdUnitId());
    }
}
