/*
 * Robolectric tests for the exam-taking screen: answering, submitting online and offline, timer
 * expiry, closing the screen, and a refused upload. screen() starts the seeded backend, logs in,
 * loads Realm and sets the session's enrollment. It then builds the activity with the time extras
 * and REMAINING_SECONDS, from which the countdown starts; open() also runs setup. The helpers
 * choose a radio answer, tap Next and confirm the submit dialog. Results are read both from the
 * backend's answer_headers and student_answers tables and from the AnswerHeader and StudentAnswer
 * records in Realm.
 */
package com.drarovik.yiasintelex.entranceexams;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.ReviewSchoolEntranceExamResultsActivity;
import com.drarovik.yiasintelex.activities.TakeEntranceExamActivity;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.utils.UserSession;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import backend.Backend;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakeEntranceExamTest {

    /**
     * Assigned in screen(); stop() reads it after every test.
     */
    private Backend b;

    @After
    public void stop() {
        b.stop();
    }

    /** Opens the school's entrance exam as the enrollment steps do after the timer request. */
    private TakeEntranceExamActivity open(int schoolId, int enrollmentId, int remainingSeconds) throws Exception {
        // After setup the countdown is running from remainingSeconds.
        return screen(schoolId, enrollmentId, remainingSeconds).setup().get();
    }

    /**
     * Returns the controller before setup so that a test can drive the lifecycle itself.
     */
    private ActivityController<TakeEntranceExamActivity> screen(int schoolId, int enrollmentId, int remainingSeconds) throws Exception {
        b = TestBackend.start("exams.json");
        TestBackend.loginAs("c-token-1");
        ExamData.toRealm(b);
        // The submitted answer sheet is later found under this enrollment id, both in the backend
        // and in Realm.
        UserSession.setEnrollmentId(RuntimeEnvironment.getApplication(), enrollmentId);
        // The start, end and limit strings are the same in every test; only REMAINING_SECONDS
        // varies.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakeEntranceExamActivity.class)
                .putExtra("company_id", schoolId)
                .putExtra("TIME_START", "07/15/2024 10:15")
                .putExtra("TIME_END", "07/15/2024 11:45")
                .putExtra("TIME_LIMIT", "1 hour 30 minutes")
                .putExtra("REMAINING_SECONDS", remainingSeconds);
        return Robolectric.buildActivity(TakeEntranceExamActivity.class, intent);
    }

    /**
     * Clicks each radio button whose label matches; with no match nothing is chosen.
     */
    private static void choose(Activity exam, String choice) {
        RadioGroup choices = exam.findViewById(R.id.rgChoices);
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton button = (RadioButton) choices.getChildAt(i);
            if (button.getText().toString().equals(choice)) {
                button.performClick();
            }
        }
    }

    /** A real tap on Next (a click from code only redraws the question). */
    private static void next(Activity exam) {
        Button next = exam.findViewById(R.id.btnNext);
        next.setPressed(true);
        next.performClick();
        next.setPressed(false);
    }

    private static void confirmSubmit() {
        // The latest dialog must be the submit confirmation; the cast fails on any other kind of
        // dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ExamData.texts(confirm).contains("Submit Answers?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void submittedAnswersAreScoredKeptAndReviewed() throws Exception {
        // 5400 seconds is the full 1 hour 30 minutes.
        TakeEntranceExamActivity exam = open(1, 11, 5400);
        assertEquals("What is 2 + 3?", text(exam, R.id.tvQuestionText));
        assertEquals("1 of 2", text(exam, R.id.tvQuestionNo));
        // The question image loads asynchronously.
        TestBackend.waitFor(() -> exam.findViewById(R.id.ivQuestionImage).getVisibility() == View.VISIBLE);
        choose(exam, "5");
        next(exam);
        assertEquals("2 of 2", text(exam, R.id.tvQuestionNo));
        // The first question's picture does not stay on the second, which has none.
        assertEquals(View.GONE, exam.findViewById(R.id.ivQuestionImage).getVisibility());
        // The image's progress bar is also hidden on the second question.
        assertEquals(View.GONE, exam.findViewById(R.id.pbDownloadingImage).getVisibility());
        ((EditText) exam.findViewById(R.id.etInputText)).setText("Rome");
        next(exam);
        // Next on the last question opens the submit confirmation.
        confirmSubmit();
        // The server's verdict: failed.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ExamData.texts(ShadowDialog.getLatestDialog()).contains("Entrance Exam Failed."));

        // The backend holds the answer sheet, scored by points: 1 of 3 (the blank is worth 2).
        List<JsonObject> sheets = ExamData.rows(b, "answer_headers", "enrollment_id", 11);
        // Exactly one answer sheet is stored for the enrollment.
        assertEquals(1, sheets.size());
        JsonObject sheet = sheets.get(0);
        assertEquals(1, sheet.get("student_id").getAsInt());
        assertEquals(101, sheet.get("exercise_id").getAsInt());
        assertEquals(1, sheet.get("correct_total_points").getAsInt());
        assertEquals(3, sheet.get("exercise_total_points").getAsInt());
        // 1 of 3 points is 33.333...; a delta of 0.001 allows only the value rounded to two
        // decimals.
        assertEquals(33.33, sheet.get("score_percentage").getAsDouble(), 0.001);
        assertFalse(sheet.get("student_passed").getAsBoolean());
        // The answers link to their sheet through its uuid.
        List<JsonObject> answers = ExamData.rows(b, "student_answers", "answer_headers_id", sheet.get("uuid").getAsString());
        assertEquals(2, answers.size());
        assertTrue(answers.toString().contains("\"question_choice_id\":\"ch-sum-5\""));
        assertTrue(answers.toString().contains("\"fill_in_the_blank_answer\":\"Rome\""));
        assertTrue(b.find("enrollments", "id", 11).get("entrance_exam_taken").getAsBoolean());

        // The device keeps the synced header and its answers; the score dialog shows the items.
        Dialog score = ShadowDialog.getLatestDialog();
        // The dialog counts items, one of two right, while the sheet counts points, 1 of 3.
        assertTrue(ExamData.texts(score).contains("1/2"));
        AnswerHeader header = Realm.getDefaultInstance().where(AnswerHeader.class).equalTo("enrollmentId", 11).findFirst();
        // The header is marked synced because the upload succeeded.
        assertTrue(header.isSynced());
        assertEquals(2, Realm.getDefaultInstance().where(StudentAnswer.class).equalTo("answerHeaderId", header.getUuid()).findAll().size());
        ((android.app.AlertDialog) score).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // RESULT_OK goes back to the steps screen, which started the exam for result.
        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
        assertTrue(exam.isFinishing());

        // Only company_id is passed; the screen gets no enrollment_id extra here.
        Intent review = new Intent(exam, ReviewSchoolEntranceExamResultsActivity.class).putExtra("company_id", 1);
        ReviewSchoolEntranceExamResultsActivity results = Robolectric.buildActivity(ReviewSchoolEntranceExamResultsActivity.class, review).setup().get();
        assertEquals("Northfield Entrance Exam", text(results, R.id.tvExerciseName));
        assertEquals("Points: 1/3", text(results, R.id.tvScore));
    }

    /** Offline, under a locale whose decimal separator is a comma. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void answersSubmittedOfflineAreScoredAgainstThePassingGrade() throws Exception {
        TakeEntranceExamActivity exam = open(1, 11, 5400);
        // A null active network makes the submission take its offline path.
        shadowOf((ConnectivityManager) exam.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(exam, "5");
        next(exam);
        ((EditText) exam.findViewById(R.id.etInputText)).setText("Rome");
        next(exam);
        confirmSubmit();
        // This passing message appears only when the score reaches the passing grade.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ExamData.texts(ShadowDialog.getLatestDialog()).contains("You may now enroll"));

        // One of two items right is 50%, the exam's passing grade.
        AnswerHeader header = Realm.getDefaultInstance().where(AnswerHeader.class).equalTo("enrollmentId", 11).findFirst();
        // Offline the score counts items, so 1 of 2 gives 50, whereas the server's points would
        // give 33.33.
        assertEquals(50.0, header.getPercentage(), 0.001);
        assertTrue(header.isPassed());
        // The offline header stays unsynced.
        assertFalse(header.isSynced());

        // The time runs out under the score dialog: the answers are not saved a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5401));
        assertEquals(1, Realm.getDefaultInstance().where(AnswerHeader.class).equalTo("enrollmentId", 11).findAll().size());
        // The screen stays open after the time runs out.
        assertFalse(exam.isFinishing());
    }

    @Test
    public void timerExpiryAutoSubmitsTheAnswersGiven() throws Exception {
        // One second remains on the timer.
        TakeEntranceExamActivity exam = open(1, 11, 1);
        choose(exam, "5");
        // Idling two seconds takes the clock past the one-second budget, so expiry fires and
        // submits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ExamData.texts(ShadowDialog.getLatestDialog()).contains("Timer expired"));

        JsonObject sheet = ExamData.rows(b, "answer_headers", "enrollment_id", 11).get(0);
        assertTrue(sheet.get("is_timer_expired").getAsBoolean());
        // The expired sheet counts the single chosen answer as correct out of both items.
        assertEquals(1, sheet.get("correct_answers_count").getAsInt());
        assertEquals(2, sheet.get("total_items").getAsInt());
        assertTrue(ExamData.texts(ShadowDialog.getLatestDialog()).contains("Timer expired. Results auto submitted and recorded."));
    }

    @Test
    public void aClosedExamStopsItsTimer() throws Exception {
        // Only setup runs, so the test can destroy the screen before the timer ends.
        ActivityController<TakeEntranceExamActivity> exam = screen(1, 11, 1).setup();
        choose(exam.get(), "5");
        // The screen is destroyed with under a second left; with no sheet uploaded afterwards, its
        // timer must have stopped with it.
        exam.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ExamData.rows(b, "answer_headers", "enrollment_id", 11).isEmpty());
    }

    @Test
    public void refusedUploadShowsTheServersMessageAndKeepsNothing() throws Exception {
        // Bright Minds' entrance exam was already submitted.
        TakeEntranceExamActivity exam = open(2, 12, 2700);
        // School 2's exam begins with its own first question.
        assertEquals("Which planet is the largest?", text(exam, R.id.tvQuestionText));
        choose(exam, "Mars");
        next(exam);
        confirmSubmit();
        TestBackend.waitFor(() -> ExamData.texts(ShadowDialog.getLatestDialog()).contains("Already submitted"));

        assertTrue(ExamData.texts(ShadowDialog.getLatestDialog()).contains("You have already submitted this exam."));
        // The backend still holds only the sheet that was already submitted.
        assertEquals(1, ExamData.rows(b, "answer_headers", "enrollment_id", 12).size());
        // Realm still holds only the seeded header; the refused answers were not kept.
        assertEquals(1, Realm.getDefaultInstance().where(AnswerHeader.class).equalTo("enrollmentId", 12).findAll().size());
        // The screen stays open after the refusal.
        assertFalse(exam.isFinishing());
    }
}
