// Stand-in for the MAX SDK's loaded ad: the getters the bridge reads.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    String getNetworkPlacement();

    String getCreativeId();

    String getPlacement();

    double getRevenue();

    String getRevenuePrecision();

    long getRequestLatencyMillis();

    String getDspName();
}
