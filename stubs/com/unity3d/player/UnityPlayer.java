// Stand-in for Unity's player (the engine that hosts the Unity-build classes, not rebuilt): the
// activity Unity runs in, and messages to a game object, which are logged since no game is here.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
