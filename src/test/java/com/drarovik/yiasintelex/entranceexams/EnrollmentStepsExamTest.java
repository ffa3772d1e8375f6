/*
 * Robolectric tests for the enrollment steps screen, run against a backend seeded from
 * "exams.json": starting the exam, blocking an expired exam timer, and the entrance exam fee
 * dialog's grade level update and billing. Each test starts its own backend and logs in with a
 * token, then builds the steps activity for a school id. Because the screen loads asynchronously,
 * the tests wait on the UI before acting on it. The helpers open the steps, confirm the exam
 * start, open the fee dialog and pick a grade level. Assertions check the views and also the
 * backend's tables, read through ExamData.
 */
package com.drarovik.yiasintelex.entranceexams;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.EnrollmentStepsActivity;
import com.drarovik.yiasintelex.activities.InvoiceListActivity;
import com.drarovik.yiasintelex.activities.TakeEntranceExamActivity;
import com.drarovik.yiasintelex.dialogFragments.PayEntranceExamDialogFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exam steps of a school's enrollment steps: the exam timer, the entrance exam fee dialog and its billing. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentStepsExamTest {

    /**
     * Backend for the current test, assigned by each test or by payDialog; stop() reads it after
     * every test.
     */
    private Backend b;

    @After
    public void stop() {
        // Shuts this test's backend down, so the next test's TestBackend.start begins from its own
        // seeded one.
        b.stop();
    }

    /** The school's enrollment steps, built from the school's entrance info (the layout's own title is "Enrollment Steps"). */
    private static EnrollmentStepsActivity steps(int schoolId) throws Exception {
        // The school id reaches the activity only through the "school_id" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnrollmentStepsActivity.class).putExtra("school_id", schoolId);
        // setup() runs create, start and resume, so the views exist on return, but the school's
        // data has not arrived yet.
        EnrollmentStepsActivity steps = Robolectric.buildActivity(EnrollmentStepsActivity.class, intent).setup().get();
        TextView title = steps.findViewById(R.id.tvTitle);
        // The bare layout title "Enrollment Steps" has no leading space, so it fails this check.
        // The check passes only once text is placed before " Enrollment Steps", after the school's
        // info has loaded.
        TestBackend.waitFor(() -> title.getText().toString().endsWith(" Enrollment Steps"));
        return steps;
    }

    /** Takes the exam from its step; without the exam in Realm, the step downloads it first. */
    private static void startTheExam(EnrollmentStepsActivity steps) throws Exception {
        // Clears the record of earlier dialogs, so the wait below cannot match a start dialog left
        // from another school's steps in the same test.
        ShadowAlertDialog.reset();
        steps.findViewById(R.id.btnTakeEntranceExam).performClick();
        // The title check separates the start confirmation from any other alert the step may show
        // first.
        TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Start Entrance Exam".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Confirming sends the timer request; the caller observes the outcome, which is either the
        // exam screen or an expiry alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void examTimerStartsTheExamAndAnExpiredOneIsBlocked() throws Exception {
        b = TestBackend.start("exams.json");
        TestBackend.loginAs("c-token-1");
        EnrollmentStepsActivity northfield = steps(1);
        startTheExam(northfield);
        // The exam screen is started for result once the timer response arrives, so this polls
        // until it has been queued.
        TestBackend.waitFor(() -> shadowOf(northfield).peekNextStartedActivityForResult() != null);
        Intent exam = shadowOf(northfield).getNextStartedActivityForResult().intent;
        assertEquals(TakeEntranceExamActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(1, exam.getIntExtra("company_id", 0));
        assertEquals("1 hour 30 minutes", exam.getStringExtra("TIME_LIMIT"));
        // The limit of 1 hour 30 minutes is 5400 seconds; requiring more than 5390 allows up to
        // ten seconds between the timer start and this check.
        assertTrue(exam.getIntExtra("REMAINING_SECONDS", 0) > 5390);
        // parse throws ParseException if TIME_END is not in the "MM/dd/yy HH:mm" form, which fails
        // the test; the parsed value itself is not checked.
        new SimpleDateFormat("MM/dd/yy HH:mm").parse(exam.getStringExtra("TIME_END"));
        // Exactly one timer row for exercise 101 shows that starting the exam recorded its timer
        // once.
        assertEquals(1, ExamData.rows(b, "exercise_timers", "exercise_id", 101).size());
        // The exam screen shows the downloaded exam.
        TakeEntranceExamActivity taking = Robolectric.buildActivity(TakeEntranceExamActivity.class, exam).setup().get();
        // The first question's text shows that the downloaded exam was in place before the exam
        // screen read it.
        assertEquals("What is 2 + 3?", ((TextView) taking.findViewById(R.id.tvQuestionText)).getText().toString());

        // Carla's Bright Minds timer ran out before her exam was submitted.
        TestBackend.loginAs("c-token-3");
        // The second login replaces the session, so school 2's steps load for the second student.
        EnrollmentStepsActivity brightMinds = steps(2);
        startTheExam(brightMinds);
        // startTheExam reset the dialog record, so this expiry title can only come from the second
        // start.
        TestBackend.waitFor(() -> "Entrance Exam timer expired!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // No exam screen is queued for the expired timer.
        assertNull(shadowOf(brightMinds).getNextStartedActivityForResult());
    }

    /**
     * Opens the fee dialog of Northfield's steps as the student, after the steps of the schools
     * visited before, and waits for its grade levels.
     */
    private PayEntranceExamDialogFragment payDialog(String token, Bundle[] closed, int... visitedBefore) throws Exception {
        // payDialog starts its own backend, so a test that calls it must not start another.
        b = TestBackend.start("exams.json");
        TestBackend.loginAs(token);
        // Each earlier school's steps finish loading under the same login before school 1's steps
        // open, so the fee step runs after them.
        for (int school : visitedBefore) {
            steps(school);
        }
        EnrollmentStepsActivity steps = steps(1);
        steps.findViewById(R.id.btnPayEntranceExamFee).performClick();
        // Idling commits the dialog's fragment transaction; without it, findFragmentByTag would
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        PayEntranceExamDialogFragment pay = (PayEntranceExamDialogFragment) steps.getSupportFragmentManager().findFragmentByTag("PAY ENTRANCE EXAM");
        // The one-element array lets the lambda hand the dismiss Bundle back to the test;
        // closed[0] stays null until the dialog closes.
        pay.setOnDismissListener(param -> closed[0] = param);
        Spinner grades = pay.getView().findViewById(R.id.spnGradeLevel);
        // The spinner gets its adapter only after the grade levels have downloaded.
        TestBackend.waitFor(() -> grades.getAdapter() != null);
        return pay;
    }

    /**
     * Selects every entry whose text equals name, so with duplicates the last one wins, and with
     * no match the selection is left unchanged.
     */
    private static void choose(Spinner grades, String name) {
        for (int i = 0; i < grades.getAdapter().getCount(); i++) {
            if (grades.getAdapter().getItem(i).toString().equals(name)) {
                grades.setSelection(i);
            }
        }
        // Idling delivers the spinner's selection callback, so the dialog's grade update starts
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feeDialogSendsTheChosenGradeYearOnce() throws Exception {
        // Ben is enrolled in Northfield's entrance exam and hasn't paid its fee.
        Bundle[] closed = new Bundle[1];
        // The student already has enrollment 21 in school 1's exam.
        PayEntranceExamDialogFragment pay = payDialog("c-token-2", closed);
        View view = pay.getView();
        // The step text ends with the fee written with two decimals.
        assertTrue(((TextView) view.findViewById(R.id.tvStep2Description)).getText().toString().endsWith("500.00"));
        Spinner grades = view.findViewById(R.id.spnGradeLevel);
        choose(grades, "Grade 7");
        // The spinner turns disabled once the update has finished, which marks the request's end.
        TestBackend.waitFor(() -> !grades.isEnabled());
        // The chosen entry's id, not its label, is stored on the existing enrollment.
        assertEquals("gl-7", b.find("enrollments", "id", 21).get("grade_year").getAsString());
        assertEquals("Grade Level Updated Successfully!", ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.btnPayBill).performClick();
        // The invoice list start is read from the application's shadow rather than from the
        // activity's.
        assertEquals(InvoiceListActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.imgClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dismiss Bundle reports is_enrolled as true.
        assertTrue(closed[0].getBoolean("is_enrolled"));
    }

    @Test
    public void feeStepEnrolsAndBillsTheExamAndTheGradeYearLandsOnThatEnrollment() throws Exception {
        // Carla, coming from her Bright Minds steps, has no enrollment in Northfield yet: the fee
        // step enrols her in its entrance exam and bills the fee, and her first grade level choice
        // is set on that new enrollment.
        PayEntranceExamDialogFragment pay = payDialog("c-token-3", new Bundle[1], 2);
        // This student starts with no enrollment in school 1; the fee step creates one.
        Spinner grades = pay.getView().findViewById(R.id.spnGradeLevel);
        choose(grades, "Grade 8");
        TestBackend.waitFor(() -> !grades.isEnabled());
        assertEquals("Grade Level Updated Successfully!", ShadowToast.getTextOfLatestToast());

        // The invoice request completes asynchronously and shows only as this log message under
        // the "YiasIntelex" tag, so the invoices are read after it appears.
        TestBackend.waitFor(() -> ShadowLog.getLogsForTag("YiasIntelex").stream().anyMatch(l -> l.msg.equals("Request Pay Invoice Success")));
        // get(1) takes the student's second enrollment row, which is the one the fee step created,
        // following the existing enrollment 31.
        JsonObject enrollment = ExamData.rows(b, "enrollments", "student_id", 3).get(1);
        assertEquals("ee-north", enrollment.get("course_id").getAsString());
        assertEquals("gl-8", enrollment.get("grade_year").getAsString());
        // The grade level lands only on the new enrollment; enrollment 31 gets no grade_year.
        assertFalse(b.find("enrollments", "id", 31).has("grade_year"));
        JsonObject invoice = ExamData.rows(b, "invoices", "enrollment_id", enrollment.get("id").getAsInt()).get(0);
        assertTrue(invoice.get("is_entrance_exam_fee").getAsBoolean());
        // A delta of 0 requires the total to be exactly 500.
        assertEquals(500.0, invoice.get("total").getAsDouble(), 0);
        assertEquals("Open", invoice.get("status").getAsString());

        // Pay Bill opens her invoices: her Bright Minds fee, paid, and this one.
        pay.getView().findViewById(R.id.btnPayBill).performClick();
        Intent bills = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RecyclerView list = Robolectric.buildActivity(InvoiceListActivity.class, bills).setup().get().findViewById(R.id.rcInvoice);
        // The list fills asynchronously; two rows means the earlier, paid fee and this new one.
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Row 1 is the new open invoice, whose whole 500.00 is still owed.
        assertEquals("Balance: 500.00", ((TextView) ExamData.row(list, 1).findViewById(R.id.tvBalance)).getText().toString());
    }
}
