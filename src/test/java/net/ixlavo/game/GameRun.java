/*
 * Gives the tests both sides of the game boundary: game events with only their type set, to hand
 * to an activity, and the messages later recorded under a log tag through Robolectric's ShadowLog,
 * in the order they were logged. Calls posted to the main looper show up in the log only after
 * idle has run them.
 */
package net.ixlavo.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** The game's part in the tests (raising game events), and what came back through the log. */
public final class GameRun {
    private GameRun() {
    }

    public static NativeWrapper.GameEvent event(int type) {
        NativeWrapper.GameEvent event = new NativeWrapper.GameEvent();
        event.type = type;
        return event;
    }

    public static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The calls that reached the native library, as its stand-in logs them. */
    public static List<String> nativeCalls() {
        return log("NativeApp");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static NativeHelper helper(Activity activity) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = activity.getClass().getDeclaredField("mHelper");
        field.setAccessible(true);
        return (NativeHelper) field.get(activity);
    }
}
