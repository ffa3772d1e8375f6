/*
 * Robolectric tests drive the pay-fees screen against a backend seeded from billing.json and
 * signed in with one token. The first test follows the real route. It opens the screen from
 * Northfield's enrollment steps, waits for the statement to load, and accepts it through a
 * confirmation dialog and then a congratulations dialog. It checks the enrollment and invoice rows
 * in the backend, then hands the result back so the steps screen updates. The second test covers
 * the empty state, and an accept on school 2's enrollment that is refused without adding an
 * invoice.
 */
package com.drarovik.yiasintelex.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.EnrollmentStepsActivity;
import com.drarovik.yiasintelex.activities.PayFeesActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayFeesTest {

    /**
     * Started fresh before each test and stopped after it; the tests also read its tables directly
     * to check what the screen wrote.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend loaded from the same seed, so one test's accept cannot
        // leak into the next.
        backend = TestBackend.start("billing.json");
        TestBackend.loginAs("f-token");
    }

    @After
    public void tearDown() {
        // Without this stop, the next test's start would run beside a backend that is still live.
        backend.stop();
    }

    /** Opens the screen as EnrollmentStepsActivity's pay-fees button does. */
    private PayFeesActivity open(int schoolId) {
        // Builds the same extras the steps screen sends. has_accepted_billing is always false
        // here, so the screen offers the accept button even for an enrollment the server has
        // already billed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayFeesActivity.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("has_accepted_billing", false);
        return Robolectric.buildActivity(PayFeesActivity.class, intent).setup().get();
    }

    /**
     * Presses the positive button of whichever dialog appeared last; it only works while that
     * dialog is an AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void acceptingTheBillingStatementBillsTheEnrollment() throws Exception {
        // Pay tuition & fees on Northfield's enrollment steps opens the statement.
        EnrollmentStepsActivity steps = Robolectric.buildActivity(EnrollmentStepsActivity.class,
                new Intent().putExtra("school_id", 1)).setup().get();
        TextView stepsTitle = steps.findViewById(R.id.tvTitle);
        // The steps screen fills its title from the server, so the test polls until Northfield's
        // name shows before reading the tuition status.
        TestBackend.waitFor(() -> "Northfield High School Enrollment Steps".equals(stepsTitle.getText().toString()));
        TextView tuition = steps.findViewById(R.id.tvPayTuitionAndFeesStatus);
        assertEquals(steps.getString(R.string.not_yet_completed), tuition.getText().toString());
        steps.findViewById(R.id.btnPayTuitionAndFees).performClick();
        // Reusing the intent the steps screen started for a result keeps the exact extras and
        // request code it will later match against.
        ShadowActivity.IntentForResult started = shadowOf(steps).getNextStartedActivityForResult();
        PayFeesActivity activity = Robolectric.buildActivity(PayFeesActivity.class, started.intent).setup().get();
        RecyclerView items = activity.findViewById(R.id.rvItems);
        // Screens.count gives -1 until an adapter is set, so this waits for the two statement rows
        // to load.
        TestBackend.waitFor(() -> Screens.count(items) == 2);
        assertEquals("Reference No: BS-2024-001", ((TextView) activity.findViewById(R.id.tvReferenceNo)).getText().toString());
        assertEquals("Total: ₱25,000.00", ((TextView) activity.findViewById(R.id.tvTotal)).getText().toString());
        assertEquals("Miscellaneous", ((TextView) Screens.row(items, 1).findViewById(R.id.tvItems)).getText().toString());

        activity.findViewById(R.id.btnAcceptBilling).performClick();
        // Accepts the confirmation dialog, which sends the accept request.
        confirm();
        // A pull to refresh right after the confirm, while the accept runs, leaves the accept's answer to it.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(activity::onRefresh);
        // The congratulations dialog appears only after the accept answers; its title view can be
        // null while a different dialog is the latest.
        TestBackend.waitFor(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            return title != null && title.getText().toString().equals("Congratulations!");
        });
        // Dismissing the congratulations dialog is what finishes the screen with RESULT_OK.
        confirm();
        TestBackend.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(backend.find("enrollments", "id", 1).get("has_accepted_billing").getAsBoolean());
        JsonObject invoice = backend.find("invoices", "reference_no", "BS-2024-001");
        assertEquals("Open", invoice.get("status").getAsString());
        // The total is compared as a double with a small delta, here 25000 against the stored
        // value.
        assertEquals(25000, invoice.get("total").getAsDouble(), 0.001);

        // Back on the steps, the tuition step shows the billing as generated.
        shadowOf(steps).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // The status text changes after the result is received, so this polls instead of asserting
        // at once.
        TestBackend.waitFor(() -> steps.getString(R.string.pay_fees_status_done).equals(tuition.getText().toString()));
    }

    @Test
    public void noStatementShowsTheEmptyStateAndASecondAcceptFails() throws Exception {
        // School 5 has no statement, so the screen hides the item list and shows the empty
        // message.
        PayFeesActivity none = open(5);
        TestBackend.waitFor(() -> none.findViewById(R.id.tvNoStatementBreakdown).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.llItems).getVisibility());

        // School 2's statement has one item; the accept below is refused because this enrollment
        // was already accepted.
        PayFeesActivity accepted = open(2);
        TestBackend.waitFor(() -> Screens.count(accepted.findViewById(R.id.rvItems)) == 1);
        accepted.findViewById(R.id.btnAcceptBilling).performClick();
        confirm();
        TestBackend.waitFor(() -> "Failed to Update".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the invoices table still holds 4 rows, so the failed accept created no
        // invoice.
        assertEquals(4, backend.table("invoices").size());
    }
}
