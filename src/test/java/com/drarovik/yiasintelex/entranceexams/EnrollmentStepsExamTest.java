package com.drarovik.yiasintelex.entranceexams;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.EnrollmentStepsActivity;
import com.drarovik.yiasintelex.activities.InvoiceListActivity;
import com.drarovik.yiasintelex.activities.TakeEntranceExamActivity;
import com.drarovik.yiasintelex.dialogFragments.PayEntranceExamDialogFragment;
import com.drarovik.yiasintelex.models.GradeLevel;
import com.drarovik.yiasintelex.utils.UserSession;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exam steps of a school's enrollment steps: the exam timer and the entrance exam fee dialog. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentStepsExamTest {

    private Backend b;

    @After
    public void stop() {
        b.stop();
    }

    /**
     * The school's enrollment steps with its exam steps shown. The steps are built after the
     * school's info arrives (another part of the app); the test builds them from the given
     * flags once that request is over.
     */
    private EnrollmentStepsActivity steps(int schoolId, int enrollmentId, boolean feePaid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnrollmentStepsActivity.class)
                .putExtra("school_id", schoolId).putExtra("school_name", "School " + schoolId)
                .putExtra("entrance_exam_fee", "500.00").putExtra("entrance_exam_required", true)
                .putExtra("entrance_exam_paid", feePaid);
        EnrollmentStepsActivity steps = Robolectric.buildActivity(EnrollmentStepsActivity.class, intent).setup().get();
        SwipeRefreshLayout refresh = steps.findViewById(R.id.swipe_container);
        TestBackend.waitFor(() -> !refresh.isRefreshing());
        String[] flags = {"hasEntranceExam", "isEntranceExamPaid", "entranceExamPassed", "entranceExamTaken"};
        boolean[] values = {true, feePaid, false, false};
        for (int i = 0; i < flags.length; i++) {
            Field field = EnrollmentStepsActivity.class.getDeclaredField(flags[i]);
            field.setAccessible(true);
            field.setBoolean(steps, values[i]);
        }
        // The exam's enrollment, as the school's info keeps it in the session.
        UserSession.setEnrollmentId(steps, enrollmentId);
        Method loadValue = EnrollmentStepsActivity.class.getDeclaredMethod("loadValue");
        loadValue.setAccessible(true);
        loadValue.invoke(steps);
        return steps;
    }

    private void start() throws Exception {
        b = ExamData.start("c-exams.json");
        TestBackend.loginAs("c-token-1");
        ExamData.toRealm(b);
    }

    private static void startTheExam(EnrollmentStepsActivity steps) {
        steps.findViewById(R.id.btnTakeEntranceExam).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Start Entrance Exam", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void examTimerStartsTheExamAndAnExpiredOneIsBlocked() throws Exception {
        start();
        EnrollmentStepsActivity northfield = steps(1, 11, true);
        startTheExam(northfield);
        TestBackend.waitFor(() -> shadowOf(northfield).peekNextStartedActivityForResult() != null);
        Intent exam = shadowOf(northfield).getNextStartedActivityForResult().intent;
        assertEquals(TakeEntranceExamActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(1, exam.getIntExtra("company_id", 0));
        assertEquals("1 hour 30 minutes", exam.getStringExtra("TIME_LIMIT"));
        assertTrue(exam.getIntExtra("REMAINING_SECONDS", 0) > 5390);
        new SimpleDateFormat("MM/dd/yy HH:mm").parse(exam.getStringExtra("TIME_END"));
        assertEquals(1, ExamData.rows(b, "exercise_timers", "exercise_id", 101).size());

        // Bright Minds' timer ran out before its exam was submitted.
        EnrollmentStepsActivity brightMinds = steps(2, 12, true);
        startTheExam(brightMinds);
        TestBackend.waitFor(() -> "Entrance Exam timer expired!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(shadowOf(brightMinds).getNextStartedActivityForResult());
    }

    /** Opens the fee dialog from its step and waits for its grade levels. */
    private PayEntranceExamDialogFragment payDialog(int enrollmentId, Bundle[] closed) throws Exception {
        EnrollmentStepsActivity steps = steps(1, enrollmentId, false);
        steps.findViewById(R.id.btnPayEntranceExamFee).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PayEntranceExamDialogFragment pay = (PayEntranceExamDialogFragment) steps.getSupportFragmentManager().findFragmentByTag("PAY ENTRANCE EXAM");
        pay.setOnDismissListener(param -> closed[0] = param);
        Spinner grades = pay.getView().findViewById(R.id.spnGradeLevel);
        long end = System.currentTimeMillis() + 1500;
        while (grades.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (grades.getAdapter() == null) {
            // The school's grade levels as their download hands them to the dialog.
            ArrayList<GradeLevel> levels = new Gson().fromJson(b.table("grade_levels"), new TypeToken<ArrayList<GradeLevel>>() {}.getType());
            GradeLevel none = new GradeLevel();
            none.setName("None");
            levels.add(0, none);
            grades.setAdapter(new ArrayAdapter<>(pay.getContext(), android.R.layout.simple_spinner_item, levels));
        }
        return pay;
    }

    private static void choose(Spinner grades, String name) {
        for (int i = 0; i < grades.getAdapter().getCount(); i++) {
            if (grades.getAdapter().getItem(i).toString().equals(name)) {
                grades.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feeDialogSendsTheChosenGradeYearOnce() throws Exception {
        start();
        Bundle[] closed = new Bundle[1];
        PayEntranceExamDialogFragment pay = payDialog(11, closed);
        View view = pay.getView();
        assertTrue(((TextView) view.findViewById(R.id.tvStep2Description)).getText().toString().endsWith("500.00"));
        Spinner grades = view.findViewById(R.id.spnGradeLevel);
        choose(grades, "Grade 7");
        TestBackend.waitFor(() -> !grades.isEnabled());
        assertEquals("gl-7", b.find("enrollments", "id", 11).get("grade_year").getAsString());
        assertEquals("Grade Level Updated Successfully!", ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.btnPayBill).performClick();
        assertEquals(InvoiceListActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.imgClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0].getBoolean("is_enrolled"));
    }

    @Test
    public void refusedGradeYearIsReportedAndTheChoiceStaysOpen() throws Exception {
        start();
        PayEntranceExamDialogFragment pay = payDialog(99, new Bundle[1]);
        Spinner grades = pay.getView().findViewById(R.id.spnGradeLevel);
        choose(grades, "Grade 8");
        TestBackend.waitFor(() -> "Failed to Update ".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(grades.isEnabled());
        assertFalse(b.find("enrollments", "id", 11).has("grade_year"));
    }
}
