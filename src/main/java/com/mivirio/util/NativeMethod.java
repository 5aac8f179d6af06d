/*
 * Lets the game open another installed app or a web page, and forwards messages back to the game's
 * objects, all through the Unity player's current activity. callApps checks installation and a
 * launch intent first, then falls back to callBrowser when the url has visible characters. The
 * message helpers send to a fixed receiver object or to a named one. Each of them discards any
 * exception instead of passing it back to the caller.
 */
package com.mivirio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class NativeMethod {

    /**
     * Name of the game object that the two-argument UnitySendMessage targets.
     */
    public static final String ANDROID_MSG_OBJ = "NativeMessageReceiver";

    /**
     * Filled lazily by getCurrentActivity and read by nothing else here.
     */
    static Activity currentActivity;

    private NativeMethod() {
    }

    public static void callApps(String packageName, String url) {
        // Launches the installed app when it is present and has a launcher activity. Otherwise it
        // opens url, and a blank url only shows a short toast.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if (isInstalled(packageName) && intent != null) {
            // The intent is started from the application context rather than an activity, and that
            // needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.getApplicationContext().startActivity(intent);
        } else {
            if (check(url)) {
                callBrowser(url);
            } else {
                // A toast needs a looper thread, and the game calls from its own thread.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "URLエラー", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public static void callBrowser(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.getApplicationContext().startActivity(intent);
    }

    /**
     * The lookup throws NameNotFoundException for an unknown package, so reaching the next line
     * means the package exists.
     */
    static boolean isInstalled(String packageName) {
        PackageManager manager = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
        boolean isInstalled = false;
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * True when the string has anything besides leading and trailing whitespace, so "  " is false
     * and " a " is true. A null argument throws NullPointerException.
     */
    public static boolean check(String str) {
        return str.trim().length() != 0;
    }

    /**
     * Caches the player's activity on the first call that finds it set. While the player's
     * activity is still null, each call retries.
     */
    public static Activity getCurrentActivity() {
        if (currentActivity == null) {
            currentActivity = UnityPlayer.currentActivity;
        }
        return currentActivity;
    }

    /**
     * Exceptions are swallowed, so a missing object or a send failure is silent to the caller.
     */
    public static void UnitySendMessage(String methodName, String sendMessage) {
        try {

            UnityPlayer.UnitySendMessage(ANDROID_MSG_OBJ, methodName, sendMessage);

        } catch (Exception e) {
        }
    }

    /**
     * Same as the overload above, but lets the caller choose the target game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String sendMessage) {
        try {

            UnityPlayer.UnitySendMessage(gameObject, methodName, sendMessage);

        } catch (Exception e) {
        }
    }
}
