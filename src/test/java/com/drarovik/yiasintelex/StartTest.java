/*
 * Checks that with no stored session the launch path ends on LoginActivity, and that this screen
 * shows "Version: " followed by the build's version name.
 */
package com.drarovik.yiasintelex;

import android.app.Activity;

import com.drarovik.yiasintelex.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutASessionTheAppOpensTheLoginScreen() throws Exception {
        Activity screen = Start.open();

        assertTrue(screen instanceof LoginActivity);
        assertTrue(Start.describe(screen).contains("Version: " + BuildConfig.VERSION_NAME));
    }
}
