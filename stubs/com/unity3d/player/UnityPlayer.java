// Stand-in for Unity's player class, which the Unity engine supplies on a device. It holds only
// what the plug-in calls, is compiled for builds and tests, and is not shipped in the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The activity that runs the game; set by whoever plays Unity's part. */
    public static Activity currentActivity;

    /** Unity would call methodName on gameObject; here the message is logged. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // No game object receives this; callers read it back by tag.
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
