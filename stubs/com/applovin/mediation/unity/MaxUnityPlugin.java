// Stand-in for the MAX Unity plug-in's entry point: hands out its one ad manager.
package com.applovin.mediation.unity;

public final class MaxUnityPlugin {

    private static final MaxUnityAdManager AD_MANAGER = new MaxUnityAdManager();

    private MaxUnityPlugin() {}

    public static MaxUnityAdManager getAdManager() {
        return AD_MANAGER;
    }
}
