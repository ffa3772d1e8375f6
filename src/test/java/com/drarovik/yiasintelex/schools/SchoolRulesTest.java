/*
 * Covers the error paths and edge rules behind the school and enrollment tasks: a missing
 * selection, refused tokens, an unreadable picked file, a refused download that must keep the list
 * stored in Realm, a payment on a settled invoice, and a recycled course row. Server calls go
 * either through the screens, or straight through TransactionData with Heard as the listener so
 * the raw status code and body can be checked. TestBackend.loginAs("expired-token") switches the
 * session before the step that is meant to be refused.
 */
package com.drarovik.yiasintelex.schools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.AttachDocumentActivity;
import com.drarovik.yiasintelex.adapters.LearningCenterCoursesAdapter;
import com.drarovik.yiasintelex.activities.EnrollmentStepsActivity;
import com.drarovik.yiasintelex.activities.SchoolListActivity;
import com.drarovik.yiasintelex.dialogFragments.CompleteRequirementsDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.SubmitRequirementsDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.ViewEnrollmentRequirementsDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.ViewSubmitRequirementsDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.models.School;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the school and enrollment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SchoolRulesTest extends SchoolTestSupport {

    /** What one TransactionData call handed to its listener. */
    private static class Heard implements HttpRequestServiceListener {
        /**
         * Holds the last success body. It stays null when no success arrives.
         */
        String success;
        /**
         * Starts at -1 so a test can tell that onFailure was never called from any real status
         * code.
         */
        int code = -1;
        String failure;

        /**
         * Only the body of the most recent call is kept, so a listener records one request.
         */
        @Override
        public void onSuccess(String response) {
            success = response;
        }

        @Override
        public void onFailure(int statusCode, String response, String requestType) {
            code = statusCode;
            failure = response;
        }

        /**
         * The empty-result, progress and spinner callbacks are ignored, because these tests check
         * only the success and failure outcomes.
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

    /**
     * Builds a fresh TransactionData for each call and attaches the listener before running the
     * request. The listener must be set before run, or the callbacks would have no one to reach.
     */
    private Heard call(Call call) throws Exception {
        Heard heard = new Heard();
        TransactionData data = new TransactionData(context);
        data.setListener(heard);
        call.run(data);
        return heard;
    }

    /**
     * Lets a test pass a method reference such as TransactionData::downloadSchools that may throw
     * a checked exception.
     */
    private interface Call {
        void run(TransactionData data) throws Exception;
    }

    @Test
    public void uploadNeedsARequirementAndARefusedOneReportsFailure() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        EnrollmentStepsActivity activity = Robolectric.buildActivity(EnrollmentStepsActivity.class,
                new Intent().putExtra("school_id", 4)).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        TestBackend.waitFor(() -> title.getText().toString().endsWith(" Enrollment Steps"));
        activity.findViewById(R.id.btnSubmitRequirements).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Submit Requirements") != null);
        DialogFragment submit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Submit Requirements");
        Spinner kinds = submit.getView().findViewById(R.id.spnDocumentType);
        TestBackend.waitFor(() -> kinds.getAdapter() != null);
        // Selecting 1 and then 0 moves the selection away and back. A Spinner reports a selection
        // only when the position changes, so this makes the dialog see index 0 rather than only
        // its starting state.
        kinds.setSelection(1);
        TestBackend.waitFor(() -> true);
        kinds.setSelection(0);
        TestBackend.waitFor(() -> true);
        View choose = submit.getView().findViewById(R.id.btnChooseFile);
        choose.performClick();
        // With index 0 still selected, the click is rejected and no picker is started, as the null
        // check on the next line confirms.
        assertEquals("Please select requirement", toast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A real requirement sent with a token the server no longer takes.
        kinds.setSelection(2);
        TestBackend.waitFor(() -> true);
        // The token changes after the dialog has loaded its requirement list, so only the upload
        // itself is refused.
        TestBackend.loginAs("expired-token");
        choose.performClick();
        pickFile(activity, "scan.pdf", "scan");

        TestBackend.waitFor(() -> "Failed to Upload".equals(toast()));
        // After the refusal the dialog stays open, and the backend holds no new record for
        // enrollment 11.
        assertTrue(submit.isAdded());
        assertEquals(0, count("submitted_requirements", "enrollment_id", 11));
    }

    @Test
    public void refusedRequirementListsWarn() throws Exception {
        TestBackend.loginAs("expired-token");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each dialog is shown on a bare host with a refused token. Each waits for its own failure
        // text, whose wording and trailing spaces differ and are compared exactly.
        new ViewEnrollmentRequirementsDialogFragment().show(host.getSupportFragmentManager(), "REQUIREMENTS");
        TestBackend.waitFor(() -> "Failed to Update ".equals(toast()));
        new ViewSubmitRequirementsDialogFragment().show(host.getSupportFragmentManager(), "SUBMITTED");
        TestBackend.waitFor(() -> "Failed to Download ".equals(toast()));
        new SubmitRequirementsDialogFragment().show(host.getSupportFragmentManager(), "SUBMIT");
        TestBackend.waitFor(() -> "Failed to Update".equals(toast()));
    }

    @Test
    public void profilePictureThatCannotBeSentWarns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CompleteRequirementsDialogFragment dialog = new CompleteRequirementsDialogFragment();
        dialog.show(host.getSupportFragmentManager(), "COMPLETE");
        TestBackend.waitFor(() -> dialog.getView() != null);
        // The expected toast appears right away, without waitFor, so a content URI with no
        // provider behind it is rejected before any request is sent.
        View picture = dialog.getView().findViewById(R.id.btnPicture);
        // A pick whose file path no provider gives.
        picture.performClick();
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        // The authority "nowhere" has no provider registered, so looking up the file path for this
        // URI cannot give a file.
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        assertEquals("Failed to Upload", toast());

        // Clears the first toast so the wait below cannot be satisfied by the message already
        // shown.
        ShadowToast.reset();
        TestBackend.loginAs("expired-token");
        picture.performClick();
        // This time the file resolves through PickedFiles, so the failure must come from the
        // server refusing the expired token.
        pickFile(host, "me.jpg", "picture");
        TestBackend.waitFor(() -> "Failed to Upload".equals(toast()));
    }

    @Test
    public void refusedSchoolDownloadKeepsTheStoredList() throws Exception {
        TestBackend.loginAs("expired-token");
        // A school saved to Realm before any download stands for the list stored from an earlier
        // session.
        try (Realm realm = Realm.getDefaultInstance()) {
            School kept = new School();
            kept.setName("Kept School");
            kept.save(kept, realm);
        }
        // Called straight through TransactionData, the refused request reports status code 1 and
        // the server's message as the failure body.
        Heard heard = call(TransactionData::downloadSchools);
        assertEquals(1, heard.code);
        assertEquals("Invalid token.", heard.failure);

        SchoolListActivity activity = Robolectric.buildActivity(SchoolListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvLearningCenters);
        TestBackend.waitFor(() -> "Failed to update".equals(toast()));
        TestBackend.waitFor(() -> list.getAdapter() != null);
        // After the failed update only the stored school is listed, so a refused download leaves
        // Realm's list as it was.
        assertEquals(java.util.Collections.singletonList("Kept School"), rowTexts(list, R.id.tvName));
    }

    @Test
    public void proofOfPaymentForAPaidInvoiceIsRefused() throws Exception {
        Invoice paid = new Gson().fromJson(backend.find("invoices", "uuid", "inv-11"), Invoice.class);
        AttachDocumentActivity activity = Robolectric.buildActivity(AttachDocumentActivity.class,
                new Intent().putExtra("INVOICE", paid)).setup().get();
        activity.findViewById(R.id.btnUploadFile).performClick();
        pickFile(activity, "receipt.jpg", "bank receipt");
        ((TextView) activity.findViewById(R.id.etAmount)).setText("100");
        activity.findViewById(R.id.btnSubmit).performClick();

        // The activity finishes even when the server refuses the payment.
        TestBackend.waitFor(activity::isFinishing);
        // The toast is also passed as the assertion message, so a mismatch shows the actual text.
        // The expected text ends with the server's JSON message, and no payment record is created.
        assertTrue(toast(), toast().startsWith("Failed to upload {\"message\":\"This invoice is already paid.\"}"));
        assertNull(record("invoice_payments", "invoice", "inv-11"));
    }

    @Test
    public void aCourseRowWithNoDescriptionShowsNoneOnARecycledRow() {
        ArrayList<Course> courses = new ArrayList<>();
        // Gson reads these lenient literals with single quotes. The second description is the
        // four-letter string 'null', not a JSON null.
        courses.add(new Gson().fromJson("{uuid:'c-1',name:'Algebra',description:'Numbers'}", Course.class));
        courses.add(new Gson().fromJson("{uuid:'c-2',name:'Geometry',description:'null'}", Course.class));
        LearningCenterCoursesAdapter adapter = new LearningCenterCoursesAdapter(context, courses, null);
        // A plain FrameLayout is enough as the parent for inflating the row.
        LearningCenterCoursesAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        // Binding row 1 into the holder that already shows row 0 checks that a 'null' description
        // clears the old text instead of leaving "Numbers" behind.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.tvCourseDescription)).getText().toString());
    }
}
