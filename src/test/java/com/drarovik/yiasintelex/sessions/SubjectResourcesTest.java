/*
 * Robolectric tests of a student's subject resources: each test starts a backend from
 * sessions.json, logs in and loads records, then opens the enrolled subjects screen and checks
 * what its attachment, outline and teacher dialogs show. openFromSubject builds that screen into
 * the subjects field, waits for its list, taps a button on the first row and waits for the dialog
 * fragment with the given tag, which fragment() looks up through that same field. Tests that need
 * other data edit the backend tables or Realm before the screen is built. The last test edits
 * after the dialog is shown and then asks the dialog to refresh.
 */
package com.drarovik.yiasintelex.sessions;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.ShowAttachmentsActivity;
import com.drarovik.yiasintelex.activities.YourSubjectsListActivity;
import com.drarovik.yiasintelex.dialogFragments.ShowAttachmentsDialogFragment;
import com.drarovik.yiasintelex.models.Exercise;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import io.realm.Realm;

import static com.drarovik.yiasintelex.sessions.SessionRecords.row;
import static com.drarovik.yiasintelex.sessions.SessionRecords.text;
import static org.junit.Assert.assertEquals;

/** A subject's attachments, outline and teacher, from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubjectResourcesTest {

    /**
     * Kept so tearDown can stop it; stays null if starting it threw.
     */
    private Backend backend;
    /**
     * Set by openFromSubject or by a test itself; fragment() reads it, so it must be built before
     * fragment() is called.
     */
    private YourSubjectsListActivity subjects;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from a backend loaded from sessions.json.
        backend = TestBackend.start("sessions.json");
        TestBackend.loginAs("tok-e1");
        SessionRecords.load("sessions.json");
    }

    @After
    public void tearDown() {
        // JUnit runs this even when setUp fails, so the check keeps a failed start from adding a
        // NullPointerException on top of the first error.
        if (backend != null) {
            backend.stop();
        }
    }

    /** The enrolled subjects screen, listed from the backend, and the dialog a row's button opens. */
    private View openFromSubject(int subjectCount, int buttonId, String tag) throws Exception {
        // setup() takes the activity through create, start and resume; the list's adapter can
        // appear later, so the test waits for it before counting.
        subjects = Robolectric.buildActivity(YourSubjectsListActivity.class).setup().get();
        RecyclerView list = subjects.findViewById(R.id.rvEnrolledSubjects);
        TestBackend.waitFor(() -> list.getAdapter() != null);
        // Checking the count first pins which subjects are listed before row 0 is tapped: 1 with
        // the file's data, 2 once enrollment 12 is approved.
        assertEquals(subjectCount, list.getAdapter().getItemCount());
        row(list, 0).findViewById(buttonId).performClick();
        // Waits for both the fragment and its view, since the fragment can be found by tag before
        // its view is created.
        TestBackend.waitFor(() -> fragment(tag) != null && fragment(tag).getView() != null);
        return fragment(tag).getView();
    }

    private Fragment fragment(String tag) {
        return subjects.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void enrolledSubjectShowsItsTeachersAttachments() throws Exception {
        View dialog = openFromSubject(1, R.id.btnShowAttachment, "Show Attachments");
        RecyclerView attachments = dialog.findViewById(R.id.rvAttachment);

        TestBackend.waitFor(() -> attachments.getAdapter() != null);
        assertEquals(1, attachments.getAdapter().getItemCount());
        assertEquals("integers.pdf", text(row(attachments, 0), R.id.tvName));
    }

    @Test
    public void attachmentsScreenListsTheAttachmentsOfEverySubjectTaken() throws Exception {
        ShowAttachmentsActivity screen = Robolectric.buildActivity(ShowAttachmentsActivity.class).setup().get();
        RecyclerView attachments = screen.findViewById(R.id.rcAttachment);

        TestBackend.waitFor(() -> attachments.getAdapter() != null);
        assertEquals(1, attachments.getAdapter().getItemCount());
        assertEquals("integers.pdf", text(row(attachments, 0), R.id.tvName));
    }

    /** The school enrollment (no course) is no subject; the tapped subject is not the last one. */
    @Test
    public void contactTeacherShowsTheTappedSubjectsTeacher() throws Exception {
        // Added with an empty course_id and marked as the school enrollment; with enrollment 12
        // approved on the next line, the expected count of 2 shows that it is left out of the
        // subject list.
        backend.table("enrollments").add(JsonParser.parseString("{\"id\": 13, \"student_id\": 1, \"course_id\": \"\", \"company\": 1,"
                + " \"status\": \"Approved\", \"is_active\": true, \"is_school_enrollment\": true}"));
        backend.find("enrollments", "id", 12).addProperty("status", "Approved");
        // Row 0 is tapped while another subject follows it, so the teacher shown must come from
        // the tapped row, not from the last subject loaded.
        View dialog = openFromSubject(2, R.id.btnContactTeacher, "Contact Teacher");

        // The name is waited for because the teacher's details fill in after the dialog shows; the
        // other fields are read once it has arrived.
        TestBackend.waitFor(() -> text(dialog, R.id.tvName).equals("Mr. Santos"));
        assertEquals("santos@example.com", text(dialog, R.id.tvEmail));
        assertEquals("09171234567", text(dialog, R.id.tvContactNo));
    }

    /** Seatwork shares the Quiz's set number. */
    @Test
    public void outlineShowsTheSubjectAndItsSessionsExercises() throws Exception {
        // Realm writes must run inside a transaction; exercise 103 gets set number "1" before the
        // dialog opens, so the outline reads the changed value.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(Exercise.class).equalTo("serverId", 103).findFirst().setSetNo("1"));
        View dialog = openFromSubject(1, R.id.btnOutline, "Outline");

        TestBackend.waitFor(() -> text(dialog, R.id.tvSubject).equals("Mathematics 7"));
        assertEquals("Numbers and algebra", text(dialog, R.id.tvDescription));
        assertEquals("MATH7", text(dialog, R.id.tvCode));
        assertEquals("Algebra Basics", text(dialog, R.id.tvModuleName));
        RecyclerView sessions = dialog.findViewById(R.id.rvSession);
        assertEquals(2, sessions.getAdapter().getItemCount());
        View first = row(sessions, 0);
        assertEquals("Integers", text(first, R.id.tvModuleName));
        // Each exercise is on its own line ending in a newline, the last one included: Quiz and
        // Seatwork both with set 1, Drill with set 2.
        assertEquals("Integers Quiz 1\nIntegers Seatwork 1\nIntegers Drill 2\n", text(first, R.id.tvExerciseName));
    }

    @Test
    public void anInactiveSubjectRecycledFromAnActiveOneIsNotShownActivated() throws Exception {
        // Approving enrollment 12 lists a second subject, so position 1 exists to rebind into.
        backend.find("enrollments", "id", 12).addProperty("status", "Approved");
        subjects = Robolectric.buildActivity(YourSubjectsListActivity.class).setup().get();
        RecyclerView list = subjects.findViewById(R.id.rvEnrolledSubjects);
        TestBackend.waitFor(() -> list.getAdapter() != null);
        View row = row(list, 0);
        assertEquals("Activated", text(row, R.id.tvActivated));

        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        assertEquals("Science 7 (SCI7-A)", text(row, R.id.tvCourseName));
        // The recycled row must show position 1's own state rather than keep "Activated" from
        // position 0.
        assertEquals("Not yet activated", text(row, R.id.tvActivated));
    }

    @Test
    public void attachmentsOfASubjectNotYetApprovedAreRefusedUntilApproval() throws Exception {
        subjects = Robolectric.buildActivity(YourSubjectsListActivity.class).setup().get();
        Bundle args = new Bundle();
        // Enrollment 12 is not approved in sessions.json, as the other tests show by approving it
        // to list a second subject; the dialog is built directly with it as its ENROLLMENT
        // argument.
        args.putParcelable("ENROLLMENT", SessionRecords.enrollment(12));
        ShowAttachmentsDialogFragment dialog = new ShowAttachmentsDialogFragment();
        dialog.setArguments(args);
        dialog.show(subjects.getSupportFragmentManager(), "Pending");

        // The refusal shows only as this toast, so the test waits for its text.
        TestBackend.waitFor(() -> "You are not enrolled in this subject.".equals(ShadowToast.getTextOfLatestToast()));

        // Changes the row held by the backend in place, like the find calls in other tests, so the
        // next request sees it approved.
        for (JsonElement e : backend.table("enrollments")) {
            if (e.getAsJsonObject().get("id").getAsInt() == 12) {
                e.getAsJsonObject().addProperty("status", "Approved");
            }
        }
        // Called directly in place of a swipe, so the dialog asks the backend again and this time
        // gets the attachments.
        dialog.onRefresh();
        RecyclerView attachments = dialog.getView().findViewById(R.id.rvAttachment);
        TestBackend.waitFor(() -> attachments.getAdapter() != null);
        assertEquals("cells.pdf", text(row(attachments, 0), R.id.tvName));
    }
}
