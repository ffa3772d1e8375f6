/*
 * Helpers the Robolectric tests share. start() brings the backend up on the app's base URL,
 * loginAs() puts a session in place, and waitFor() turns asynchronous app work into a blocking
 * wait by running the main looper.
 */
package com.drarovik.yiasintelex;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the backend stand-in on the app's base URL with a test's own seed
 * (src/test/resources/seeds/NAME), logs a student in, and waits for the app's background work.
 */
public class TestBackend {

    /**
     * Counts loginAs calls in this JVM, so each call gets a new Realm name (test1, test2, ...) and
     * never sees data written under an earlier login.
     */
    private static int realms;

    /**
     * Waits up to two minutes while another test run on this machine holds the port. Also forgets
     * the files directory FileProvider keeps per authority in a static cache, as every test has
     * its own application and files directory.
     */
    public static Backend start(String seed) throws Exception {
        // The field named sCache is read by reflection. If the library renames it,
        // getDeclaredField throws NoSuchFieldException and every start fails.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        // A seed missing from the test resources makes getResource return null, and this line then
        // throws NullPointerException.
        String path = TestBackend.class.getResource("/seeds/" + seed).getPath();
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return Backend.start(path, context.getString(R.string.base_url));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    /** Saves the token as a login does, and gives the test its own empty Realm. */
    public static void loginAs(String token) {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes before it returns, so anything that reads this preference next already
        // sees the token.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("AUTHTOKEN", token).commit();
        Realm.init(context);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("test" + (++realms)).schemaVersion(1).build());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle() runs the tasks already posted to the main looper, which is where the HTTP
            // handlers are called back. Without it, most conditions would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail() throws AssertionError, which waitForStart in the account tests catches to add the
        // latest toast.
        fail("timed out waiting");
    }
}
