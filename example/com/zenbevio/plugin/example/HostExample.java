/*
 * The start: plays the Unity game's part under Robolectric. It starts an activity, sets
 * UnityPlayer.currentActivity to it, and makes the calls in a text file, one a line, each from a
 * thread of its own while the main looper keeps running. It prints each call's return value, every
 * message sent through UnitySendMessage, and the intents, toasts and broadcasts the device would see.
 *
 * Line format: Class.method arg arg ...  (ImageLib, NativeMethod or TextSelectable; arguments are
 * split on spaces; in an argument \n stands for a newline and \s for a space; String[] and float[]
 * are comma-separated lists). Lines starting with # are skipped.
 */
package com.zenbevio.plugin.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.android.providers.media.MediaProvider;
import com.mivirio.util.NativeMethod;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    /**
     * Keys are the class word before the last dot of a line; a word not listed gives null, and
     * Class.forName then throws outside the try, ending the run instead of printing "threw".
     */
    private static final Map<String, String> CLASSES = Map.of(
            "ImageLib", "com.mivirio.lib.ImageLib",
            "NativeMethod", "com.mivirio.util.NativeMethod",
            "TextSelectable", "com.zenbevio.plugin.ui.TextSelectable");
    /**
     * Count of AsyncTask bodies still running on their own threads; call() keeps pumping the main
     * looper until it is back to zero.
     */
    private static final AtomicInteger RUNNING_TASKS = new AtomicInteger();

    public static void main(String[] args) {
        // Robolectric loads this class anew in its own class loader, so the file goes by property.
        System.setProperty("example.calls", args[0]);
        Result result = new JUnitCore().run(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Does what the game does before its first call. */
    public static Activity start() throws ReflectiveOperationException {
        // Each start is a new game process: NativeMethod has cached no activity yet.
        Field cached = NativeMethod.class.getDeclaredField("currentActivity");
        cached.setAccessible(true);
        cached.set(null, null);
        // Registers the media provider class under the "media" authority, so MediaStore content
        // URIs resolve to its in-memory table.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // AsyncTasks run on threads of their own, counted so that call() can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the thread starts, so call() never sees zero between a task being
            // queued and its thread beginning.
            RUNNING_TASKS.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING_TASKS.decrementAndGet();
                }
            }).start();
        });
        // setup() takes the activity through create, start and resume, so it is showing before any
        // plug-in call.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** Makes one call from a thread of its own, running the main looper until all it started is done. */
    public static Object call(Callable<Object> call) throws Exception {
        // One-element arrays let the lambda hand back its result or exception; join() below makes
        // those writes visible to this thread.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        // This thread is not the main looper's, so anything the plug-in posts to the UI thread
        // waits until idle() below runs it.
        Thread game = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        game.start();
        // Each pass runs everything due on the main looper, then waits up to 10 ms for the game
        // thread. The loop ends only when that thread is done, no AsyncTask is running and the
        // looper is idle, so work an AsyncTask posts back after the call returns is also finished.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            game.join(10);
        } while (game.isAlive() || RUNNING_TASKS.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
        if (error[0] != null) {
            // For the reflected calls in run() this is an InvocationTargetException wrapping the
            // plug-in's own exception.
            throw error[0];
        }
        return result[0];
    }

    /** The same for a call that returns nothing. */
    public static void call(Runnable call) throws Exception {
        call(() -> {
            call.run();
            return null;
        });
    }

    /** Every message sent to the game so far, as "gameObject.methodName: message". */
    public static List<String> messages() {
        // Rebuilt from the log on each call, oldest first; run() keeps its own count so only new
        // messages are printed.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void run() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        int printedMessages = 0, printedBroadcasts = 0, printedToasts = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.calls")), StandardCharsets.UTF_8)) {
            // Trimming first keeps a leading space from making an empty first word; a blank line
            // splits to one empty word and is skipped.
            String[] words = line.trim().split(" +");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            int dot = words[0].lastIndexOf('.');
            Method method = find(Class.forName(CLASSES.get(words[0].substring(0, dot))), words[0].substring(dot + 1), words.length - 1);
            Object[] values = new Object[words.length - 1];
            for (int i = 0; i < values.length; i++) {
                // \n is replaced before \s, both before conversion, so "a\sb" reaches a String
                // parameter as "a b".
                values[i] = convert(words[i + 1].replace("\\n", "\n").replace("\\s", " "), method.getParameterTypes()[i]);
            }
            try {
                Object value = call(() -> method.invoke(null, values));
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned: " + value);
                }
            } catch (Exception e) {
                System.out.println("  threw: " + (e.getCause() != null ? e.getCause() : e));
            }
            // The three counters live across lines, so each line prints only what its own call
            // added.
            List<String> sentToGame = messages();
            for (; printedMessages < sentToGame.size(); printedMessages++) {
                System.out.println("  message: " + sentToGame.get(printedMessages));
            }
            // getNextStartedActivity removes each intent it returns, so started activities need no
            // counter.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + intent.getAction() + " " + intent.toUri(0));
            }
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; printedToasts < shown.size(); printedToasts++) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (; printedBroadcasts < sent.size(); printedBroadcasts++) {
                System.out.println("  broadcast: " + sent.get(printedBroadcasts).toUri(0));
            }
        }
    }

    /**
     * Returns the first public static method, inherited ones included, with this name and
     * parameter count; overloads with the same count come in no fixed order from getMethods().
     */
    private static Method find(Class<?> type, String name, int count) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + count + " arguments");
    }

    /**
     * "5,60" for float[] gives {5f, 60f}; for boolean only "true", in any case, gives true; any
     * parameter type not listed gets the raw string.
     */
    private static Object convert(String word, Class<?> type) {
        if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == float.class) {
            return Float.parseFloat(word);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type == String[].class) {
            return word.split(",");
        } else if (type == float[].class) {
            String[] parts = word.split(",");
            float[] numbers = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // split drops trailing empty parts, so "1,2," gives two numbers, but an empty
                // middle part as in "1,,2" makes parseFloat throw.
                numbers[i] = Float.parseFloat(parts[i]);
            }
            return numbers;
        }
        return word;
    }
}
