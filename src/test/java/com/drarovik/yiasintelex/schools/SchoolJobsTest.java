/*
 * Drives each student task on the school and enrollment screens end to end under Robolectric,
 * against the backend that SchoolTestSupport seeds before every test. Each test builds a real
 * activity or dialog, clicks through it, and waits with TestBackend.waitFor until the asynchronous
 * download or upload shows on screen. It then checks both the views and the records the backend
 * stored. The private helpers open the school list, the steps screen for a school id, or a dialog
 * by its fragment tag. Each returns only after the data it depends on has arrived, so tests read
 * rows after the download has finished.
 */
package com.drarovik.yiasintelex.schools;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.AttachDocumentActivity;
import com.drarovik.yiasintelex.activities.EnrollmentStepsActivity;
import com.drarovik.yiasintelex.activities.EnrollmentsRequirementsListActivity;
import com.drarovik.yiasintelex.activities.PendingEnrollmentListActivity;
import com.drarovik.yiasintelex.activities.SchoolListActivity;
import com.drarovik.yiasintelex.dialogFragments.FilterCompanyTypesDialogFragment;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.models.School;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test per job a student does on the school and enrollment screens. */
@RunWith(RobolectricTestRunner.class)
public class SchoolJobsTest extends SchoolTestSupport {

    /**
     * Builds and resumes the school list, then blocks until its adapter holds four rows, the
     * number of schools the seed provides (the first test checks the same count in Realm).
     * Returning earlier would let rowTexts see an empty or partial list.
     */
    private SchoolListActivity schoolList() throws InterruptedException {
        SchoolListActivity activity = Robolectric.buildActivity(SchoolListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvLearningCenters);
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return activity;
    }

    /**
     * Opens the steps screen for the given school id and returns once the title ends in "
     * Enrollment Steps". The tests treat that title as the sign that the school's data has loaded
     * and the step rows have been set.
     */
    private EnrollmentStepsActivity steps(int schoolId) throws InterruptedException {
        EnrollmentStepsActivity activity = Robolectric.buildActivity(EnrollmentStepsActivity.class,
                new Intent().putExtra("school_id", schoolId)).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        TestBackend.waitFor(() -> title.getText().toString().endsWith(" Enrollment Steps"));
        return activity;
    }

    /**
     * Polls the fragment manager until a fragment with the tag exists, because the dialogs are
     * shown by click handlers and may be added after the click returns. The cast is unchecked:
     * asking for the wrong T fails with a ClassCastException where the caller assigns the result,
     * not here.
     */
    private <T extends DialogFragment> T dialog(AppCompatActivity activity, String tag) throws InterruptedException {
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void schoolListDownloadsSchoolsAndSearchesByName() throws Exception {
        SchoolListActivity activity = schoolList();
        RecyclerView list = activity.findViewById(R.id.rvLearningCenters);
        // Row order is the order the server sends, so the expected list must follow the seed.
        assertEquals(Arrays.asList("Northfield High School", "Bright Minds Learning Center", "Northgate Academy", "Southridge College"),
                rowTexts(list, R.id.tvName));
        assertEquals("Location: 1 College Rd.", rowTexts(list, R.id.tvAddress).get(0));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(4, realm.where(School.class).findAll().size());
        }

        // The options menu exists only after setup() has run the activity's menu creation, so the
        // search view is read from Robolectric's shadow.
        Menu menu = shadowOf(activity).getOptionsMenu();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("NORTH", false);
        // "NORTH" in capitals still matches two of the four names, so the filter ignores case and
        // matches anywhere in the name, not only at the start.
        assertEquals(Arrays.asList("Northfield High School", "Northgate Academy"), rowTexts(list, R.id.tvName));
    }

    @Test
    public void filterOffersTheSchoolsCompanyTypes() throws Exception {
        // A bare AppCompatActivity only hosts the dialog, so the test exercises the fragment on
        // its own without any school screen.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FilterCompanyTypesDialogFragment filter = new FilterCompanyTypesDialogFragment();
        // A one-element array lets the lambda store the dismissal bundle, since a lambda can only
        // capture effectively final locals.
        Bundle[] result = new Bundle[1];
        filter.show(host.getSupportFragmentManager(), "FILTER");
        filter.setOnDismissListener(bundle -> result[0] = bundle);
        Spinner types = dialog(host, "FILTER").getView().findViewById(R.id.spnStatus);
        // The layout's own entries start with "All"; the server's types replace them.
        TestBackend.waitFor(() -> types.getAdapter() != null && !"All".equals(types.getAdapter().getItem(0)));
        // After the replacement the spinner holds exactly two entries, and index 1 is the type
        // this test selects next.
        assertEquals(2, types.getAdapter().getCount());
        assertEquals("Learning Center", types.getAdapter().getItem(1));

        types.setSelection(1);
        // The condition is already true, so this call has no goal of its own. It only gives the
        // selection a chance to be handled before the search button is clicked.
        TestBackend.waitFor(() -> true);
        filter.getView().findViewById(R.id.btnSearch).performClick();
        TestBackend.waitFor(() -> result[0] != null);
        // The chosen type comes back under the key "status" in the bundle passed to the dismiss
        // listener.
        assertEquals("Learning Center", result[0].getString("status"));
    }

    @Test
    public void goToEnrollmentStepsOpensTheSchoolsSteps() throws Exception {
        SchoolListActivity activity = schoolList();
        RecyclerView list = activity.findViewById(R.id.rvLearningCenters);
        row(list, 1).findViewById(R.id.btnGoToEnrollmentSteps).performClick();
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnrollmentStepsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("school_id", 0));
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion instead of passing by accident. For example, entrance_exam_required defaults
        // to false under assertTrue, and has_enrollment_record defaults to true under assertFalse.
        assertTrue(intent.getBooleanExtra("entrance_exam_required", false));
        assertEquals("500.00", intent.getStringExtra("entrance_exam_fee"));
        assertFalse(intent.getBooleanExtra("has_enrollment_record", true));

        // The intent the list produced is fed straight into a new activity, so the test also
        // checks that the extras are enough for the steps screen.
        EnrollmentStepsActivity steps = Robolectric.buildActivity(EnrollmentStepsActivity.class, intent).setup().get();
        TextView title = steps.findViewById(R.id.tvTitle);
        TestBackend.waitFor(() -> title.getText().toString().endsWith(" Enrollment Steps"));
        assertEquals("Bright Minds Learning Center Enrollment Steps", title.getText().toString());
        // Because the exam is required and no enrollment record exists, the pay-exam row is shown
        // and the apply row stays hidden.
        assertEquals(android.view.View.VISIBLE, steps.findViewById(R.id.llPayEntranceExam).getVisibility());
        assertEquals(android.view.View.GONE, steps.findViewById(R.id.llApplyForEnrollment).getVisibility());
    }

    @Test
    public void viewRequirementsShowsTheSchoolsRequirements() throws Exception {
        SchoolListActivity activity = schoolList();
        // Position 3 is the last of the four rows.
        row(activity.findViewById(R.id.rvLearningCenters), 3).findViewById(R.id.btnViewEnrollmentRequirements).performClick();
        DialogFragment dialog = dialog(activity, "View Enrollment Requirements");
        RecyclerView requirements = dialog.getView().findViewById(R.id.rvRequirements);
        TestBackend.waitFor(() -> requirements.getAdapter() != null);
        // The expected greeting uses the first name stored in the USER preference during setup.
        assertEquals("Hi Ana Reyes!", ((TextView) dialog.getView().findViewById(R.id.tvGreetings)).getText().toString());
        assertEquals(Arrays.asList("Birth Certificate", "Form 137"), rowTexts(requirements, R.id.tvDocuments));
    }

    @Test
    public void applyForEnrollmentWithoutEntranceExam() throws Exception {
        EnrollmentStepsActivity activity = steps(1);
        TextView status = activity.findViewById(R.id.tvEnrollmentStatus);
        assertEquals(activity.getString(R.string.not_yet_completed), status.getText().toString());

        activity.findViewById(R.id.btnRequestEnrollment).performClick();
        DialogFragment apply = dialog(activity, "APPLY ENROLLMENT");
        Spinner grades = apply.getView().findViewById(R.id.spnGradeLevel);
        TestBackend.waitFor(() -> grades.getAdapter() != null);
        assertEquals("[None, Grade 7, Grade 8]", Arrays.toString(new Object[]{grades.getAdapter().getItem(0), grades.getAdapter().getItem(1), grades.getAdapter().getItem(2)}));
        grades.setSelection(2);
        TestBackend.waitFor(() -> true);
        apply.getView().findViewById(R.id.btnEnroll).performClick();
        // Applying asks for confirmation in an alert dialog, so nothing is sent until confirm()
        // presses its positive button.
        confirm();

        TestBackend.waitFor(() -> activity.getString(R.string.done).equals(status.getText().toString()));
        assertTrue(toast().startsWith("Success\n"));
        // Reads the second enrollment for company 1, the one this test expects its own request to
        // have added after the seed's record.
        JsonObject enrollment = backend.filter("enrollments", "company", 1).get(1).getAsJsonObject();
        assertEquals(1, enrollment.get("student_id").getAsInt());
        assertEquals("g8", text(enrollment, "grade_year"));
        assertEquals("Pending", text(enrollment, "status"));
    }

    @Test
    public void pendingEnrollmentsListTheStudentsEnrollments() throws Exception {
        PendingEnrollmentListActivity activity = Robolectric.buildActivity(PendingEnrollmentListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvPendingEnrollment);
        TestBackend.waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Northgate Academy", "Southridge College"), rowTexts(list, R.id.tvSchoolName));
        assertEquals(Arrays.asList("ENR-10", "ENR-11"), rowTexts(list, R.id.tvReferenceNo));
        assertEquals(Arrays.asList("Pending", "For Review"), rowTexts(list, R.id.tvStatus));
        assertEquals("10000.0", rowTexts(list, R.id.tvRemainingBill).get(0));
        assertEquals(android.view.View.GONE, row(list, 1).findViewById(R.id.tvRemainingBill).getVisibility());

        // A refresh the server refuses (the session ended) is reported.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("AUTHTOKEN", "expired").commit();
        activity.onRefresh();
        // The expected text has a trailing space, and equals() compares it exactly.
        TestBackend.waitFor(() -> "Failed to download ".equals(toast()));
    }

    @Test
    public void submitARequirementDocument() throws Exception {
        // Storage and camera permissions are granted first so that the file-choosing click starts
        // a picker. Without them, pickFile finds no started activity.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        EnrollmentStepsActivity activity = steps(4);
        activity.findViewById(R.id.btnSubmitRequirements).performClick();
        DialogFragment submit = dialog(activity, "Submit Requirements");
        Spinner kinds = submit.getView().findViewById(R.id.spnDocumentType);
        TestBackend.waitFor(() -> kinds.getAdapter() != null);
        // Three entries are offered for school 4, and index 2 is the one that becomes requirement
        // "req-f4".
        assertEquals(3, kinds.getAdapter().getCount());
        kinds.setSelection(2);
        TestBackend.waitFor(() -> true);
        submit.getView().findViewById(R.id.btnChooseFile).performClick();
        // Answers the picker with a cached file holding the given text. The upload then reads the
        // file through the path that PickedFiles reports.
        pickFile(activity, "form137.pdf", "Form 137 of Ana Reyes");

        TestBackend.waitFor(() -> "Document Successfully Uploaded!".equals(toast()));
        JsonObject record = backend.filter("submitted_requirements", "enrollment_id", 11).get(0).getAsJsonObject();
        assertEquals("req-f4", text(record, "requirement_id"));
        assertEquals("form137.pdf", text(record, "filename"));
        // The backend keeps the file body base64-encoded under a generated name, so decoding it
        // must give back exactly the text written by pickFile.
        assertEquals("Form 137 of Ana Reyes", new String(java.util.Base64.getDecoder().decode(text(record("files", "name", "requirement-7-form137.pdf"), "data"))));
    }

    @Test
    public void viewAndRemoveSubmittedRequirements() throws Exception {
        EnrollmentStepsActivity activity = steps(3);
        Button submitted = activity.findViewById(R.id.btnSubmitRequirements);
        // School 3 already has a submitted document, so the button's label switches to the
        // view-submitted text.
        assertEquals(activity.getString(R.string.view_submitted_requirements), submitted.getText().toString());
        submitted.performClick();
        DialogFragment view = dialog(activity, "View Submitted Requirements");
        RecyclerView documents = view.getView().findViewById(R.id.rvDocuments);
        TestBackend.waitFor(() -> documents.getAdapter() != null);
        assertEquals(Collections.singletonList("Good Moral"), rowTexts(documents, R.id.tvDocuments));
        assertEquals(Collections.singletonList("Submitted"), rowTexts(documents, R.id.tvStatus));
        assertEquals(Collections.singletonList("Checked"), rowTexts(documents, R.id.tvRemarks));

        row(documents, 0).findViewById(R.id.btnRemoveDocument).performClick();
        confirm();
        TestBackend.waitFor(() -> "Document Successfully Removed!".equals(toast()));
        assertNull(record("submitted_requirements", "id", 5));
    }

    @Test
    public void openASubmittedDocument() throws Exception {
        EnrollmentStepsActivity activity = steps(3);
        activity.findViewById(R.id.btnSubmitRequirements).performClick();
        RecyclerView documents = dialog(activity, "View Submitted Requirements").getView().findViewById(R.id.rvDocuments);
        TestBackend.waitFor(() -> documents.getAdapter() != null);
        row(documents, 0).findViewById(R.id.btnViewDocument).performClick();

        // Viewing first writes the document to disk, then starts a viewer. Waiting for the started
        // intent therefore also waits for the file to be saved.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The document is saved in the app's files directory under its displayed name, with the
        // contents the backend holds for it.
        assertEquals("Good moral certificate of Ana Reyes.", new String(Files.readAllBytes(new File(context.getFilesDir(), "Good Moral").toPath())));
    }

    @Test
    public void requirementsListShowsEachPendingSchoolsRequirements() throws Exception {
        EnrollmentsRequirementsListActivity activity = Robolectric.buildActivity(EnrollmentsRequirementsListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvPendingEnrollment);
        TestBackend.waitFor(() -> list.getAdapter() != null);
        assertEquals("Your Enrollment Requirements", activity.getTitle().toString());
        assertEquals(Arrays.asList("Institution: Northgate Academy", "Institution: Southridge College"), rowTexts(list, R.id.tvSchool));
        // Each requirement is added as its own child view of this layout.
        android.widget.LinearLayout bullets = row(list, 1).findViewById(R.id.llRequirementName);
        assertEquals(2, bullets.getChildCount());
        // Child 1 is the second requirement, and its text is prefixed with a bullet character and
        // a space.
        assertEquals("\u2022 Form 137", ((TextView) bullets.getChildAt(1)).getText().toString());
    }

    @Test
    public void attachAProofOfPayment() throws Exception {
        // Builds the Invoice from the backend's own record, so the screen starts from the same
        // data the server will check.
        Invoice invoice = new Gson().fromJson(backend.find("invoices", "uuid", "inv-10"), Invoice.class);
        ActivityController<AttachDocumentActivity> controller = Robolectric.buildActivity(AttachDocumentActivity.class,
                new Intent().putExtra("INVOICE", invoice)).setup();
        AttachDocumentActivity activity = controller.get();
        assertEquals("INV-10", ((TextView) activity.findViewById(R.id.tvReferenceNo)).getText().toString());
        // The balance appears with thousands grouping and two decimals, unlike the plain "10000.0"
        // in the pending list.
        assertEquals("10,000.00", ((TextView) activity.findViewById(R.id.tvRemainingBalance)).getText().toString());

        activity.findViewById(R.id.btnUploadFile).performClick();
        pickFile(activity, "receipt.jpg", "bank receipt");
        assertEquals("receipt.jpg", ((TextView) activity.findViewById(R.id.tvPath)).getText().toString());
        ((TextView) activity.findViewById(R.id.etAmount)).setText("2500");
        // Submitted while a pull to refresh still loads the invoice's items: both finish.
        RecyclerView items = activity.findViewById(R.id.rvItems);
        // Keeps the current adapter so the wait below can tell when the refresh has replaced it.
        RecyclerView.Adapter<?> before = items.getAdapter();
        activity.onRefresh();
        activity.findViewById(R.id.btnSubmit).performClick();

        // Both conditions must hold: the submit finishes the activity, and the refresh swaps in a
        // new adapter. A race that drops either one keeps the wait from succeeding.
        TestBackend.waitFor(() -> activity.isFinishing() && items.getAdapter() != before);
        // Exactly one payment is expected, so the overlapping refresh must not cause a second
        // submission.
        assertEquals(1, count("invoice_payments", "invoice", "inv-10"));
        assertEquals("Successfully uploaded", toast());
        JsonObject payment = backend.filter("invoice_payments", "invoice", "inv-10").get(0).getAsJsonObject();
        assertEquals(2500.0, payment.get("total").getAsDouble(), 0);
        assertEquals("receipt.jpg", text(payment, "uploaded_file_name"));
        assertFalse(payment.get("is_approved").getAsBoolean());
    }
}
