/*
 * Checks NativeMethod's app launching and its forwarding of messages to the game, each test on a
 * fresh activity from HostExample.start(). Started activities are read, and removed, from the
 * ShadowApplication queue, so each check sees only the intent of the call just made.
 */
package com.mivirio.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.zenbevio.plugin.example.HostExample.call;
import static com.zenbevio.plugin.example.HostExample.messages;
import static com.zenbevio.plugin.example.HostExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeMethodTest {

    private ShadowApplication app;
    private Activity activity;

    @Before
    public void startGame() throws Exception {
        activity = start();
        app = shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensTheInstalledAppElseItsPage() throws Exception {
        // Installs a package with a MAIN/LAUNCHER activity, which PackageManager needs to build a
        // launch intent for it.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.reader";
        packages.installPackage(info);
        ComponentName launcher = new ComponentName("com.example.reader", "com.example.reader.Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);

        call(() -> NativeMethod.callApps("com.example.reader", "http://127.0.0.1/reader"));
        Intent started = app.getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, no more.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        // A package that is not installed falls back to viewing the URL.
        call(() -> NativeMethod.callApps("com.example.missing", "http://127.0.0.1/missing"));
        started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/missing"), started.getData());

        // Installed but with no launcher activity, the package also falls back to the URL.
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.example.service";
        packages.installPackage(noLauncher);
        call(() -> NativeMethod.callApps("com.example.service", "http://127.0.0.1/service"));
        assertEquals(Uri.parse("http://127.0.0.1/service"), app.getNextStartedActivity().getData());

        // A blank URL opens nothing and shows a toast instead.
        call(() -> NativeMethod.callApps("com.example.missing", " "));
        assertEquals("URLエラー", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void sendsMessagesToTheGame() throws Exception {
        // The two-argument form goes to the NativeMessageReceiver game object.
        call(() -> NativeMethod.UnitySendMessage("OnReady", "done"));
        call(() -> NativeMethod.UnitySendMessage("PictureBookManager", "OnPage", "3"));
        assertEquals(List.of("NativeMessageReceiver.OnReady: done", "PictureBookManager.OnPage: 3"), messages());
        // The same activity start() set comes back, though start() had cleared NativeMethod's
        // cached activity beforehand.
        assertSame(activity, call(NativeMethod::getCurrentActivity));
    }
}
