// Stand-in for Unity's player: Unity sets the Activity it runs in, and the bridge reads it.
package com.unity3d.player;

import android.app.Activity;

public final class UnityPlayer {

    public static Activity currentActivity;

    private UnityPlayer() {}
}
