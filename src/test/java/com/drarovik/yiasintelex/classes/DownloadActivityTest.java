/*
 * Robolectric tests cover DownloadActivity, which copies a student's data from the server into
 * Realm for offline use. Each test calls open, which starts a backend from a seed, signs in with a
 * token and builds the screen with at most one boolean flag. The flag picks the entry path: from
 * login, from a free course, from the class list, or none for the plain screen with its per-table
 * buttons. Results are checked in the row status texts, toasts and the started activity. Stored
 * data is read back through values, which reads every Realm row through a getter named by string.
 */
package com.drarovik.yiasintelex.classes;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.MainActivity;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.DownloadActivity;
import com.drarovik.yiasintelex.activities.YourClassesListActivity;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.models.SessionVideo;
import com.drarovik.yiasintelex.models.StudentAnswer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import io.realm.Realm;
import io.realm.RealmModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline download screen, run against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /**
     * The success toast; ClassesListTest also waits on it.
     */
    static final String DONE = "You have successfully downloaded!";
    /**
     * Stays null if a test fails before open runs; stop checks for this.
     */
    private Backend backend;

    /**
     * A null flag adds no extras, which opens the plain screen where each table has its own
     * button.
     */
    private DownloadActivity open(String seed, String token, String flag) throws Exception {
        backend = TestBackend.start(seed);
        TestBackend.loginAs(token);
        Intent intent = new Intent();
        if (flag != null) {
            intent.putExtra(flag, true);
        }
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Calls the named getter on every row of the table in Realm's result order. String.valueOf
     * turns a null into "null" and a boolean into "true". A wrong getter name throws
     * NoSuchMethodException.
     */
    static List<String> values(Class<? extends RealmModel> table, String getter) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object row : Realm.getDefaultInstance().where(table).findAll()) {
            out.add(String.valueOf(row.getClass().getMethod(getter).invoke(row)));
        }
        return out;
    }

    static String text(DownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginYesDownloadsEverythingOfTheStudentThenProceeds() throws Exception {
        // From login, a dialog asks whether to download everything; its positive button downloads
        // all the tables.
        DownloadActivity activity = open("classes.json", "tok-ana", "from_login");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> activity.isFinishing());

        // After a full download from login, the screen finishes and opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DONE, ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.download_complete), text(activity, R.id.tvEnrollmentError));
        assertEquals(activity.getString(R.string.download_complete), text(activity, R.id.tvSessionVideoError));
        assertEquals(List.of("5", "1", "2", "3"), values(Enrollment.class, "getId"));
        assertEquals(List.of("c-entr", "c-math", "c-sci", "c-free"), values(Course.class, "getUuid"));
        assertEquals(List.of("p-alg", "p-bio", "p-notes"), values(CourseProgram.class, "getProgramId"));
        assertEquals(List.of("s1", "s2", "s3", "s4"), values(Session.class, "getUuid"));
        // s4 has no quarter, and String.valueOf shows that as "null".
        assertEquals(List.of("First Quarter", "Second Quarter", "First Quarter", "null"), values(Session.class, "getQuarter"));
        assertEquals(4, values(ProgramSession.class, "getUuid").size());
        assertEquals(List.of("10", "11", "12", "13"), values(Exercise.class, "getServerId"));
        assertEquals(List.of("se1", "se2"), values(SessionExercise.class, "getUuid"));
        assertEquals(List.of("qn1", "qn2", "qn3", "qn4"), values(Question.class, "getUuid"));
        assertEquals(List.of("qn3", "qn4"), values(Keywords.class, "getQuestionId"));
        assertEquals(List.of("ch1", "ch2", "ch3"), values(QuestionChoice.class, "getUuid"));
        assertEquals(List.of("ah1", "ah2", "ah3"), values(AnswerHeader.class, "getUuid"));
        // Answer headers fetched from the server are stored as already synced.
        assertEquals(List.of("true", "true", "true"), values(AnswerHeader.class, "isSynced"));
        assertEquals(List.of("sa1", "sa2", "sa3"), values(StudentAnswer.class, "getUuid"));
        assertEquals(List.of("1", "2"), values(SessionVideo.class, "getId"));
    }

    @Test
    public void loginNoDownloadsOnlyTheTickedQuarters() throws Exception {
        DownloadActivity activity = open("classes.json", "tok-ana", "from_login");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FILTER QUARTER") != null);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("FILTER QUARTER").getView();
        RecyclerView rvQuarters = dialog.findViewById(R.id.rvQuarters);
        // Two quarter rows, each labelled with the quarter and school.
        TestBackend.waitFor(() -> rvQuarters.getChildCount() == 2);
        View first = rvQuarters.getChildAt(0);
        assertEquals("First Quarter - Northfield High School", ((TextView) first.findViewById(R.id.tvQuarters)).getText().toString());
        first.findViewById(R.id.cbSelected).performClick();
        dialog.findViewById(R.id.btnEnter).performClick();
        TestBackend.waitFor(() -> activity.isFinishing());

        // Ticking First Quarter keeps s1 and s3 and the quarterless s4. Compared with the full
        // download, the Second Quarter session s2, ps2, exercise 11, ah2 and video 2 are left out.
        assertEquals(List.of("s1", "s3", "s4"), values(Session.class, "getUuid"));
        assertEquals(List.of("ps1", "ps3", "ps4"), values(ProgramSession.class, "getUuid"));
        assertEquals(List.of("10", "12", "13"), values(Exercise.class, "getServerId"));
        assertEquals(List.of("ah1", "ah3"), values(AnswerHeader.class, "getUuid"));
        assertEquals(List.of("1"), values(SessionVideo.class, "getId"));
    }

    @Test
    public void freeCourseDownloadCongratulatesAndCloses() throws Exception {
        DownloadActivity activity = open("classes.json", "tok-ana", "from_free_course");
        // The dialog appears only after the download finishes.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are now enrolled to the free online training", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The free course is stored before the dialog is confirmed.
        assertTrue(values(Course.class, "getUuid").contains("c-free"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> activity.isFinishing());
    }

    @Test
    public void goToClassesDownloadsThenOpensTheClassList() throws Exception {
        DownloadActivity activity = open("classes.json", "tok-ana", "from_go_to_classes");
        // peek leaves the intent in place, so the get below can still read it.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(YourClassesListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, values(Enrollment.class, "getId").size());
    }

    @Test
    public void downloadAllTwiceKeepsOneCopyOfEachRow() throws Exception {
        DownloadActivity activity = open("classes.json", "tok-ana", null);
        for (int run = 0; run < 2; run++) {
            // Clearing toasts each run makes the wait see the second run's toast and not the
            // first's.
            ShadowToast.reset();
            activity.findViewById(R.id.btnDownloadAll).performClick();
            TestBackend.waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
        }
        // A second full download replaces rows rather than adding them, so the counts stay the
        // same.
        assertEquals(4, values(Enrollment.class, "getId").size());
        assertEquals(List.of("s1", "s2", "s3", "s4"), values(Session.class, "getUuid"));
        // The proceed button shows once a download has completed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnProceed).getVisibility());
    }

    @Test
    public void refusedDownloadShowsTheServersTextAndRetry() throws Exception {
        // An unknown token makes the server refuse the requests.
        DownloadActivity activity = open("classes.json", "no-such-token", null);
        activity.findViewById(R.id.btnEnrollment).performClick();
        // The row shows the server's own error text, and its button turns into Retry.
        TestBackend.waitFor(() -> "Invalid token.".equals(text(activity, R.id.tvEnrollmentError)));
        assertEquals(activity.getString(R.string.retry), ((Button) activity.findViewById(R.id.btnEnrollment)).getText().toString());
        // A refused request stores no enrollments.
        assertEquals(0, values(Enrollment.class, "getId").size());
        // Back is blocked with a toast and the screen stays open.
        activity.onBackPressed();
        assertEquals("Still downloading, please wait.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void learningCentersAndProfileRowsEndWithTheirResultAndProceed() throws Exception {
        DownloadActivity activity = open("classes.json", "tok-ana", null);
        activity.findViewById(R.id.btnLearningCenter).performClick();
        // A finished row shows its done image and complete text, and hides its progress view.
        TestBackend.waitFor(() -> activity.findViewById(R.id.imgLearningCenter).getVisibility() == View.VISIBLE
                && activity.getString(R.string.download_complete).equals(text(activity, R.id.tvLearningCenterError)));
        assertEquals(View.GONE, activity.findViewById(R.id.tvLearningCenterProgress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnProceed).getVisibility());

        activity.findViewById(R.id.btnProfile).performClick();
        TestBackend.waitFor(() -> activity.getString(R.string.download_complete).equals(text(activity, R.id.tvProfileError)));
    }

    @Test
    public void oneTableReportsNoDataWhenTheServerHasNone() throws Exception {
        // Ben's data has answer headers but no question choices.
        DownloadActivity activity = open("classes.json", "tok-ben", null);
        activity.findViewById(R.id.btnAnswerHeader).performClick();
        TestBackend.waitFor(() -> activity.getString(R.string.download_complete).equals(text(activity, R.id.tvAnswerHeaderError)));
        activity.findViewById(R.id.btnQuestionsChoices).performClick();
        // A table the server returns empty shows the no-data text rather than complete.
        TestBackend.waitFor(() -> activity.getString(R.string.download_no_data).equals(text(activity, R.id.tvQuestionsChoicesError)));
        assertEquals(List.of("ah9"), values(AnswerHeader.class, "getUuid"));
    }
}
