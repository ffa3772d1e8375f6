/*
 * Base for the account tests. Every test gets a new backend seeded from account.json before it
 * runs, and that backend is stopped after the test. The class also offers helpers to sign in, fill
 * and read views, and wait for the screen, toast or dialog the app produces. The wait helpers all
 * go through TestBackend.waitFor, so they run the main looper and fail after its timeout.
 */
package com.drarovik.yiasintelex.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static com.drarovik.yiasintelex.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Account tests: the backend stand-in with the account seed, and small screen helpers. */
public abstract class AccountTestBase {

    /**
     * Intents with this action show up among the started activities when the app asks for
     * permissions; waitForStart skips them.
     */
    protected static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start("account.json");
    }

    @After
    public void stopBackend() {
        // backend stays null when start() threw, and this check keeps @After from hiding that
        // error behind a NullPointerException.
        if (backend != null) {
            backend.stop();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Looks up the row on every call, so the result reflects writes made by the requests under
     * test.
     */
    protected JsonObject student(int id) {
        return backend.find("students", "id", id);
    }

    /** Signs in as a login does: saves the token, then downloads the profile. */
    protected static void signIn(String token) throws Exception {
        // The token is saved first so that the profile request that follows is made with it.
        TestBackend.loginAs(token);
        TransactionData transactionData = new TransactionData(app());
        // A throwaway Recorder, because the results of this download are not checked.
        transactionData.setListener(new Recorder());
        transactionData.downloadProfile();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started, past the system's permission prompts. */
    protected static Intent waitForStart(Activity activity) throws InterruptedException {
        try {
            // A permission Intent at the head of the queue is removed and the wait goes on. Any
            // other Intent ends the wait but is only peeked, so it is still queued for the return
            // below.
            waitFor(() -> {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                if (next != null && PERMISSIONS.equals(next.getAction())) {
                    shadowOf(activity).getNextStartedActivity();
                    return false;
                }
                return next != null;
            });
        } catch (AssertionError e) {
            // A timeout is rethrown with the last toast, which shows what the app reported instead
            // of moving on.
            throw new AssertionError("no screen started; last toast: " + ShadowToast.getTextOfLatestToast());
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast counts, so a matching toast followed by another one never ends the
        // wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The message of the latest dialog once it is showing one (a loading spinner shows none). */
    protected static String waitForDialogMessage() throws InterruptedException {
        waitFor(() -> !dialogMessage().isEmpty());
        return dialogMessage();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A closed dialog, or one without an android.R.id.message view, gives "", which
        // waitForDialogMessage treats as not shown yet.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Lays the list out so that its rows are bound. */
    protected static RecyclerView laidOut(RecyclerView list) {
        // Without measure and layout a RecyclerView creates no child views, and getChildAt(0)
        // would return null. The exact 1080 by 1920 size gives room for the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Records what TransactionData hands its listener. */
    protected static class Recorder implements HttpRequestServiceListener {
        /**
         * Responses are kept in call order, and failures are stored as "status response".
         */
        final List<String> successes = new ArrayList<>();
        final List<String> failures = new ArrayList<>();

        @Override
        public void onSuccess(String response) {
            successes.add(response);
        }

        @Override
        public void onFailure(int statusCode, String response, String requestType) {
            failures.add(statusCode + " " + response);
        }

        /**
         * The callbacks the tests do not check are left empty.
         */
        @Override
        public void onSuccess(String requestType, boolean isEmpty) {
        }

        @Override
        public void onUpdate(int max, int progress, String requestType) {
        }

        @Override
        public void showSpinner(boolean show, String requestType) {
        }
    }
}
