/*
 * Robolectric tests for the schools' and subjects' entrance exam result lists and the review
 * screens they open. start() brings up the seeded backend, logs in, copies the exam records into
 * Realm and sets the session's enrollment id to 11. After that the lists download from the backend
 * while the review screens read answers from Realm. Rows are reached through ExamData.row, which
 * lays the list out first so that view holders exist.
 */
package com.drarovik.yiasintelex.entranceexams;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.ReviewSchoolEntranceExamResultsActivity;
import com.drarovik.yiasintelex.activities.ReviewSubjectEntranceExamResultsActivity;
import com.drarovik.yiasintelex.activities.SchoolsEntranceExamsListActivity;
import com.drarovik.yiasintelex.activities.SubjectsEntranceExamsListActivity;
import com.drarovik.yiasintelex.adapters.AnsweredQuestionsAdapter;
import com.drarovik.yiasintelex.utils.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntranceExamListsTest {

    /**
     * Assigned in start(); stop() reads it after every test.
     */
    private Backend b;

    @After
    public void stop() {
        b.stop();
    }

    /**
     * Must run first in every test, since it assigns the backend that stop() shuts down.
     */
    private void start(String token) throws Exception {
        b = TestBackend.start("exams.json");
        TestBackend.loginAs(token);
        // The review screens find the answer sheets and answers in Realm, so they are loaded
        // before any screen is built.
        ExamData.toRealm(b);
        // The last school opened in the enrollment steps was Northfield.
        UserSession.setEnrollmentId(RuntimeEnvironment.getApplication(), 11);
    }

    @Test
    public void schoolsListOpensTheChosenSchoolsEntranceExamResults() throws Exception {
        start("c-token-1");
        // No extras are passed; the list is built for the logged-in student.
        SchoolsEntranceExamsListActivity list = Robolectric.buildActivity(SchoolsEntranceExamsListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvPendingEnrollment);
        TestBackend.waitFor(() -> rows.getAdapter() != null);
        // One row for each school's entrance exam.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Northfield High School", ((TextView) ExamData.row(rows, 0).findViewById(R.id.tvCourseName)).getText().toString());

        // Row 1 is the second school; its button passes that row's own ids.
        ExamData.row(rows, 1).findViewById(R.id.btnViewEntranceExam).performClick();
        Intent review = shadowOf(list).getNextStartedActivity();
        assertEquals(2, review.getIntExtra("company_id", 0));
        // 12 differs from the session's 11, which shows that the row's enrollment id is the one
        // passed on.
        assertEquals(12, review.getIntExtra("enrollment_id", 0));

        ReviewSchoolEntranceExamResultsActivity screen = Robolectric.buildActivity(ReviewSchoolEntranceExamResultsActivity.class, review).setup().get();
        assertEquals("Bright Minds Entrance Exam", ((TextView) screen.findViewById(R.id.tvExerciseName)).getText().toString());
        // The score is given as points earned over the exercise's total points.
        assertEquals("Points: 1/1", ((TextView) screen.findViewById(R.id.tvScore)).getText().toString());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rvAnsweredQuestions)).getAdapter().getItemCount());
    }

    @Test
    public void subjectsListOpensThePreTestResults() throws Exception {
        start("c-token-1");
        SubjectsEntranceExamsListActivity list = Robolectric.buildActivity(SubjectsEntranceExamsListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvPendingEnrollment);
        TestBackend.waitFor(() -> rows.getAdapter() != null);
        // Science 7 has no pre-test, and the entrance exam courses are in the schools' list.
        assertEquals(1, rows.getAdapter().getItemCount());
        // Only the subject with a pre-test is listed.
        assertEquals("Mathematics 7", ((TextView) ExamData.row(rows, 0).findViewById(R.id.tvCourseName)).getText().toString());

        ExamData.row(rows, 0).findViewById(R.id.btnViewEntranceExam).performClick();
        Intent review = shadowOf(list).getNextStartedActivity();
        assertEquals(ReviewSubjectEntranceExamResultsActivity.class.getName(), review.getComponent().getClassName());

        ReviewSubjectEntranceExamResultsActivity screen = Robolectric.buildActivity(ReviewSubjectEntranceExamResultsActivity.class, review).setup().get();
        assertEquals("Mathematics 7 Pre Test", ((TextView) screen.findViewById(R.id.tvExerciseName)).getText().toString());
        // Points differ from the count of answered rows: 2 of 6 points across 5 answers.
        assertEquals("Points: 2/6", ((TextView) screen.findViewById(R.id.tvScore)).getText().toString());
        RecyclerView answers = screen.findViewById(R.id.rvAnsweredQuestions);
        assertEquals(5, answers.getAdapter().getItemCount());
        // Row 2 is a text answer, so its answer view is shown with the typed text.
        TextView essay = ExamData.row(answers, 2).findViewById(R.id.tvTextAnswers);
        assertEquals(View.VISIBLE, essay.getVisibility());
        assertEquals("Use a common denominator.", essay.getText().toString());

        // An enumeration answer listing every keyword is Correct; the question's image shows.
        TestBackend.waitFor(() -> ExamData.row(answers, 3).findViewById(R.id.imgImage).getVisibility() == View.VISIBLE);
        View colours = ExamData.row(answers, 3);
        assertEquals("Correct", ((TextView) colours.findViewById(R.id.tvCorrectWrongLabel)).getText().toString());
        // That row reused for an enumeration question with no keyword and no image, as scrolling
        // does, shows that answer as Wrong, and no image.
        ((AnsweredQuestionsAdapter) answers.getAdapter()).bindViewHolder((AnsweredQuestionsAdapter.ViewHolder) answers.getChildViewHolder(colours), 4);
        // Rebinding position 4 into row 3's holder has to reset the label, the answer text and the
        // image. Otherwise the earlier "Correct" and the image would remain.
        assertEquals("Wrong", ((TextView) colours.findViewById(R.id.tvCorrectWrongLabel)).getText().toString());
        assertEquals("sight, hearing", ((TextView) colours.findViewById(R.id.tvTextAnswers)).getText().toString());
        assertEquals(View.GONE, colours.findViewById(R.id.imgImage).getVisibility());
    }

    @Test
    public void refusedListDownloadIsReported() throws Exception {
        // A token the backend refuses, so the list download fails.
        start("not-a-token");
        SubjectsEntranceExamsListActivity list = Robolectric.buildActivity(SubjectsEntranceExamsListActivity.class).setup().get();
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to download"));
        // On failure no adapter is ever set, so the list stays empty.
        assertEquals(null, ((RecyclerView) list.findViewById(R.id.rvPendingEnrollment)).getAdapter());
    }
}
