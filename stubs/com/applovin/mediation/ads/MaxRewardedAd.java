// Stand-in for the MAX SDK's rewarded ad, built only through its private constructor; its behaviour
// lives in FullscreenAdStandIn, and closing it grants the reward first.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxRewardedAd extends FullscreenAdStandIn {

    /** The reward that the ad unit grants. */
    public static final String REWARD_LABEL = "coins";
    public static final int REWARD_AMOUNT = 10;

    private MaxRewardedAdListener rewardedListener;

    private MaxRewardedAd(String adUnitId, AppLovinSdk sdk, Context context) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public void setListener(MaxRewardedAdListener listener) {
        rewardedListener = listener;
        setAdListener(listener);
    }

    @Override
    void onClosing(MaxAd ad) {
        rewardedListener.onUserRewarded(ad, new MaxReward() {
            @Override public String getLabel() { return REWARD_LABEL; }
            @Override public int getAmount() { return REWARD_AMOUNT; }
        });
    }
}
