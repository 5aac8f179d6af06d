/*
 * Stand-in for Unity's player, the host program that loads this plug-in; the game supplies the
 * real class. It holds only the two members the plug-in uses, and hands each message on to
 * android.util.Log under the tag "UnitySendMessage" as "gameObject.methodName: message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /**
     * Unity's player sets this itself; here only HostExample.start() assigns it.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + ": " + message);
    }
}
