/*
 * Runners rather than checks: each test starts an activity through Robolectric's full setup, idles
 * the main looper so the posted callbacks run and log their lines, then pauses, stops and destroys
 * it. Nothing is asserted, so a test fails only if a step throws.
 */
package st.ows.cardmatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import net.ixlavo.game.LightGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part: starts an activity as Android does, lets its callbacks run, then closes it. Run
 * with -Dtest=StartGame#mainActivity (or #lightGameActivity) -Drobolectric.logging=stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void mainActivity() {
        run(MainActivity.class);
    }

    @Test
    public void lightGameActivity() {
        run(LightGameActivity.class);
    }

    private void run(Class<? extends Activity> activityClass) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }
}
