// Stand-in for Unity's engine class, which is not rebuilt here. It holds only the member that the
// plug-in reads; the host (Unity, or the example and the tests) sets it to the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
