/*
 * Robolectric tests that check when the exercise list refuses to open an exercise, when the quiz
 * refuses to submit, how a quiz or pre-test is scored on the device, and what happens when its
 * countdown runs out. Every test starts the test backend and logs in, loads the same seed into
 * Realm, and then cuts the network, so scoring and saving happen on the device. Screens are built
 * from hand-made intent extras through session(), quizScreen() and preTest(), driven with choose()
 * and next(), and judged by the AnswerHeader left in Realm. Countdowns are moved forward by idling
 * Robolectric's main looper for a given Duration, so REMAINING_SECONDS decides when expiry fires.
 */
package com.drarovik.yiasintelex.sessions;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.ExercisesActivity;
import com.drarovik.yiasintelex.activities.QuestionnairesActivity;
import com.drarovik.yiasintelex.activities.TakeAssessmentTestActivity;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.SessionExercise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import backend.Backend;
import io.realm.Realm;

import static com.drarovik.yiasintelex.sessions.SessionRecords.OK;
import static com.drarovik.yiasintelex.sessions.SessionRecords.dialogShows;
import static com.drarovik.yiasintelex.sessions.SessionRecords.press;
import static com.drarovik.yiasintelex.sessions.SessionRecords.row;
import static com.drarovik.yiasintelex.sessions.SessionRecords.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the exercise screens rest on: locks, validation, offline scoring and the timer. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseRulesTest {

    /**
     * A fresh backend is started for each test and stopped in tearDown, so no server records carry
     * over between tests.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The backend and SessionRecords.load read the same seed, so the server and the device
        // hold matching records.
        backend = TestBackend.start("sessions.json");
        TestBackend.loginAs("tok-e1");
        SessionRecords.load("sessions.json");
        // With no active network, the screens score and save on the device, and the percentages
        // asserted below are computed locally.
        SessionRecords.offline();
    }

    @After
    public void tearDown() {
        // If start() threw in setUp, backend is still null, and tearDown must not hide the first
        // failure with a NullPointerException.
        if (backend != null) {
            backend.stop();
        }
    }

    /** The extras SessionActivity gives the exercise list. */
    private Intent session() {
        Realm realm = Realm.getDefaultInstance();
        Intent intent = new Intent();
        intent.putExtra("SESSION_ID", "s-1");
        intent.putExtra("SESSION_NAME", "Integers");
        intent.putExtra("ENROLLMENT", SessionRecords.enrollment(11));
        // copyFromRealm gives an unmanaged copy of ps-1 to put in the intent; get(0) throws if the
        // seed has no such program session.
        intent.putExtra("PROGRAM_SESSION", realm.copyFromRealm(realm.where(ProgramSession.class).equalTo("uuid", "ps-1").findAll()).get(0));
        intent.putExtra("COURSE_PROGRAM", SessionRecords.courseProgram("cp-math"));
        return intent;
    }

    /** The extras the exercise list gives the quiz of session exercise se-1. */
    private QuestionnairesActivity quiz(int remainingSeconds) {
        // setup() runs the activity through create, start and resume, so its countdown begins from
        // remainingSeconds as soon as this returns.
        return quizScreen(remainingSeconds).setup().get();
    }

    private ActivityController<QuestionnairesActivity> quizScreen(int remainingSeconds) {
        Intent intent = session();
        // The quiz is always for se-1, passed as the managed Realm object, so tests that change
        // se-1 (setAutoSubmit) must do so before calling quiz() or quizScreen().
        intent.putExtra("SESSION_EXERCISE", Realm.getDefaultInstance().where(SessionExercise.class).equalTo("uuid", "se-1").findFirst());
        intent.putExtra("TIME_START", "06/01/24 08:00");
        intent.putExtra("TIME_END", "06/01/24 08:10");
        intent.putExtra("TIME_LIMIT", "10 minutes");
        // In these tests the countdown follows this value, not TIME_START and TIME_END: 2 expires
        // inside a 3-second idle, and 0 opens the screen already out of time.
        intent.putExtra("REMAINING_SECONDS", remainingSeconds);
        return Robolectric.buildActivity(QuestionnairesActivity.class, intent);
    }

    /** The extras the pre-test list gives the course's pre-test. */
    private ActivityController<TakeAssessmentTestActivity> preTest(int remainingSeconds) {
        // The pre-test intent carries only the enrollment, the course program and the timing
        // extras, with no session or session exercise.
        Intent intent = new Intent();
        intent.putExtra("ENROLLMENT", SessionRecords.enrollment(11));
        intent.putExtra("COURSE_PROGRAM", SessionRecords.courseProgram("cp-math"));
        intent.putExtra("TIME_START", "06/01/24 08:00");
        intent.putExtra("TIME_END", "06/01/24 08:05");
        intent.putExtra("TIME_LIMIT", "5 minutes");
        intent.putExtra("REMAINING_SECONDS", remainingSeconds);
        return Robolectric.buildActivity(TakeAssessmentTestActivity.class, intent);
    }

    /**
     * Clicks every radio button whose label equals choice exactly; if none matches, nothing is
     * selected and nothing fails, so a wrong label shows up only as a wrong score.
     */
    private static void choose(AppCompatActivity quiz, String choice) {
        RadioGroup group = quiz.findViewById(R.id.rgChoices);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(choice)) {
                group.getChildAt(i).performClick();
            }
        }
    }

    /**
     * The button is held pressed during the click and released afterwards.
     */
    private static void next(AppCompatActivity quiz) {
        Button next = quiz.findViewById(R.id.btnNext);
        next.setPressed(true);
        next.performClick();
        next.setPressed(false);
        // Idling the main looper lets work the click posted, such as a dialog or the move to the
        // next question, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first AnswerHeader in Realm, or null when no sheet was saved; several tests
     * assert null to prove nothing was submitted.
     */
    private static AnswerHeader header() {
        return Realm.getDefaultInstance().where(AnswerHeader.class).findFirst();
    }

    @Test
    public void lockedAndTimedOutExercisesDoNotOpen() throws Exception {
        // In the seed, row 1 is a locked exercise and row 2 is one whose timer has already
        // expired.
        ExercisesActivity exercises = Robolectric.buildActivity(ExercisesActivity.class, session()).setup().get();
        RecyclerView list = exercises.findViewById(R.id.rvExercises);

        row(list, 1).findViewById(R.id.cvExercises).performClick();
        TestBackend.waitFor(() -> dialogShows("Exercise Locked!"));
        press(OK);

        View timedOut = row(list, 2);
        assertEquals("Timer Expired", text(timedOut, R.id.tvAnswerStatus));
        timedOut.findViewById(R.id.cvExercises).performClick();
        TestBackend.waitFor(() -> dialogShows("Exercise timer expired!"));
        // Neither tap may start another screen: both are turned away by a dialog.
        assertNull(shadowOf(exercises).getNextStartedActivity());
    }

    @Test
    public void aRowRecycledFromAMissingExerciseShowsItsExercise() throws Exception {
        // Deleting exercise 102 leaves the session exercise at position 1 with no Exercise record,
        // so its row is hidden.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(Exercise.class).equalTo("serverId", 102).findAll().deleteAllFromRealm());
        RecyclerView list = Robolectric.buildActivity(ExercisesActivity.class, session()).setup().get().findViewById(R.id.rvExercises);
        View row = row(list, 1);
        assertEquals(View.GONE, row.getVisibility());

        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.findViewHolderForAdapterPosition(1), 0);
        // Rebinding that hidden holder to position 0 must set it visible again, so a recycled row
        // cannot stay GONE from the missing exercise it showed before.
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Integers Quiz 1", text(row, R.id.tvName));
    }

    @Test
    public void anUnansweredQuestionBlocksSubmissionAndIsShownAgain() throws Exception {
        QuestionnairesActivity quiz = quiz(600);
        // Question 1 is skipped, and only question 2's blank is filled, so exactly one answer is
        // missing.
        next(quiz);
        ((EditText) quiz.findViewById(R.id.etInputText)).setText("-4");
        next(quiz);

        TestBackend.waitFor(() -> dialogShows("Some question/s has no answer"));
        press(OK);
        // After OK, the quiz returns to the unanswered first question, and no sheet has been
        // saved.
        assertEquals("1 of 2", text(quiz.getWindow().getDecorView(), R.id.tvQuestionNo));
        assertEquals("What is 2 + 3?", text(quiz.getWindow().getDecorView(), R.id.tvQuestionText));
        assertNull(header());
    }

    /** Under a locale whose decimal separator is a comma. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void offlineScoringWeighsPointsAndAppliesThePassingGrade() throws Exception {
        // Auto-submit is set on the managed se-1 before the quiz is built, so the screen reads it
        // when it opens.
        Realm.getDefaultInstance().where(SessionExercise.class).equalTo("uuid", "se-1").findFirst().setAutoSubmit(true);
        QuestionnairesActivity quiz = quiz(600);
        // "6" is the wrong answer to 2 + 3.
        choose(quiz, "6");
        next(quiz);
        ((EditText) quiz.findViewById(R.id.etInputText)).setText("-4");
        next(quiz);
        // This is the confirmation shown before submitting, and OK submits the sheet.
        TestBackend.waitFor(() -> dialogShows("Click Cancel to Review."));
        press(OK);

        // The wrong one-point answer counts once against the right two-point one: 2 / 3.
        AnswerHeader header = header();
        // 2 right points out of 3 gives 66.666…, rounded to 66.67; under de-DE the stored value
        // must still be that number. Passing also shows that se-1's passing grade is at most
        // 66.67.
        assertEquals(66.67, header.getPercentage(), 0.001);
        assertEquals(2, header.getCorrectTotalPoints());
        assertTrue(header.isPassed());
        assertTrue(dialogShows("Quiz Completed."));

        // The auto-submit quiz's time runs out under the score dialog: nothing is saved again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        // Idling 601 seconds goes past the 600 given, so the auto-submit would fire while the
        // score dialog is open; the count must stay at one sheet.
        assertEquals(1, Realm.getDefaultInstance().where(AnswerHeader.class).findAll().size());
    }

    @Test
    public void anExpiredTimerLocksSubmissionAndSavesTheSheetAsTimedOut() throws Exception {
        // Two seconds are left, so the 3-second idle below passes expiry while choice "5" is
        // selected.
        QuestionnairesActivity quiz = quiz(2);
        choose(quiz, "5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Timer Expired", text(quiz.getWindow().getDecorView(), R.id.tvClockTimer));

        // After expiry, pressing next is refused with a dialog, and its OK saves the sheet flagged
        // as timed out and closes the quiz.
        next(quiz);
        TestBackend.waitFor(() -> dialogShows("Timer expired. Unable to submit"));
        press(OK);

        // The skipped two-point blank counts against the right one-point choice: 1 / 3.
        AnswerHeader header = header();
        assertTrue(header.isTimerExpired());
        // "5" is right and worth 1 point, and the skipped blank is worth 2: 1 / 3 = 33.33, which
        // is below the passing grade.
        assertEquals(33.33, header.getPercentage(), 0.001);
        assertEquals(3, header.getExerciseTotalPoints());
        assertFalse(header.isPassed());
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void aQuizOpenedWithNoTimeLeftIsSavedAsTimedOut() throws Exception {
        // With 0 seconds left, the quiz can still be answered, but the sheet is saved as timed out
        // and the screen finishes.
        QuestionnairesActivity quiz = quiz(0);
        choose(quiz, "5");
        next(quiz);
        ((EditText) quiz.findViewById(R.id.etInputText)).setText("-4");
        next(quiz);
        TestBackend.waitFor(() -> dialogShows("Click Cancel to Review."));
        press(OK);

        assertTrue(header().isTimerExpired());
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void closedExerciseScreensStopTheirTimers() throws Exception {
        ActivityController<QuestionnairesActivity> quiz = quizScreen(1).setup();
        // Both screens get 1 second and are destroyed before the 3-second idle, so neither expiry
        // handler may write to a destroyed screen or save a sheet.
        ActivityController<TakeAssessmentTestActivity> test = preTest(1).setup();
        choose(test.get(), "True");
        quiz.pause().stop().destroy();
        test.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertFalse(text(quiz.get().getWindow().getDecorView(), R.id.tvClockTimer).contains("Timer Expired"));
        assertNull(header());
    }

    @Test
    public void autoSubmittedExercisesOpenedWithNoTimeLeftCloseCleanly() throws Exception {
        Realm.getDefaultInstance().where(SessionExercise.class).equalTo("uuid", "se-1").findFirst().setAutoSubmit(true);
        // Nothing is asserted: the test passes if opening and closing both auto-submit screens
        // with no time left throws nothing.
        quizScreen(0).setup().pause().stop().destroy();
        preTest(0).setup().pause().stop().destroy();
    }

    @Test
    public void aSingleQuestionExerciseOpensOnItsQuestion() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Moving eq-2 and eq-4 to exercise 102 leaves se-1's quiz and the pre-test with one
        // question each.
        realm.where(ExerciseQuestion.class).equalTo("uuid", "eq-2").findFirst().setExerciseId(102);
        realm.where(ExerciseQuestion.class).equalTo("uuid", "eq-4").findFirst().setExerciseId(102);

        QuestionnairesActivity quiz = quiz(600);
        assertEquals("What is 2 + 3?", text(quiz.getWindow().getDecorView(), R.id.tvQuestionText));
        assertEquals("1 of 1", text(quiz.getWindow().getDecorView(), R.id.tvQuestionNo));
        TakeAssessmentTestActivity test = preTest(600).setup().get();
        assertEquals("Zero is an integer.", text(test.getWindow().getDecorView(), R.id.tvQuestionText));
        // Opening a one-question exercise must not pop up any dialog.
        assertNull(SessionRecords.latestDialog());
    }

    @Test
    public void anAutoSubmittedPreTestKeepsTheAnswerOnScreen() throws Exception {
        // Two seconds are left, and the answer is chosen before the 3-second idle, so expiry
        // submits a sheet that holds that answer.
        TakeAssessmentTestActivity test = preTest(2).setup().get();
        choose(test, "True");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        AnswerHeader header = header();
        assertTrue(header.isAssessmentTest());
        assertTrue(header.isTimerExpired());
        // 1 of 1 correct: the on-screen choice was saved at expiry, not dropped.
        assertEquals(1, header.getTotalCorrect());
        assertEquals(1, header.getTotalItems());
        assertTrue(test.isFinishing());
    }
}
