/*
 * Runs the app's launch path under Robolectric against a local test backend and prints the screen
 * it reaches as text. open() starts the backend, builds MainActivity, follows at most one started
 * Intent and stops the backend before returning. describe() then walks the view tree depth first
 * and collects the visible texts.
 */
package com.drarovik.yiasintelex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: launches MainActivity in Robolectric with the backend stand-in running
 * on the configured address with the sample seed, follows the screen it opens, and prints that
 * screen's title and texts. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println(describe(open()));
    }

    /** The screen MainActivity leads to (MainActivity itself when it opens none). */
    static Activity open() throws Exception {
        // The backend is started before MainActivity is built, so requests made during setup find
        // a server at the base URL.
        Backend backend = Backend.start("stubs/server/sample-seed.json",
                RuntimeEnvironment.getApplication().getString(R.string.base_url));
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // getNextStartedActivity removes the Intent from the shadow's queue, and only this
            // first started screen is followed.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next == null) {
                return main;
            }
            // The Intent's component names the target class; asSubclass throws ClassCastException
            // if that class is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the Intent keeps its extras available to the new screen's setup.
            return Robolectric.buildActivity(screen, next).setup().get();
        } finally {
            // This runs even when setup throws. The screen returned has no server behind it, so
            // any request it makes after open() returns fails.
            backend.stop();
        }
    }

    /** The title and the texts of the shown views, a line each. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint. A missing hint becomes "null" through
            // String.valueOf and is dropped by the next check, as empty strings are.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.isEmpty() && !shown.equals("null")) {
                out.append("  ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
