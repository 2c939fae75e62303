// Stand-in for the MAX SDK's listener of an expired ad that the SDK reloaded.
package com.applovin.mediation;

public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd);
}
