/*
 * Robolectric tests cover the report card and grades breakdown screens against a backend seeded
 * from grades.json. Setup stores a user as JSON under "USER" in default preferences, and the
 * report card reads the student's name from it. breakdownOf carries the shared path: load the
 * first school year, switch to the second, check its rows, tap one row's breakdown button and
 * return the intent that was started. One test checks that intent's extras, and another opens the
 * breakdown screen with it. A third test shows how refresh ends when the year request is refused
 * and when no years are left.
 */
package com.drarovik.yiasintelex.billing;

import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.GradesBreakdownActivity;
import com.drarovik.yiasintelex.activities.ReportCardActivity;
import com.drarovik.yiasintelex.adapters.GradeBreakdownAdapter;
import com.drarovik.yiasintelex.models.GradesBreakdown;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportCardTest {

    /**
     * Shared by setUp and tearDown; the refresh test also edits its school_years table in place.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start("grades.json");
        TestBackend.loginAs("f-token");
        // commit() writes synchronously, so the user is stored before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER", "{\"id\":1,\"email\":\"ana@example.com\",\"first_name\":\"Ana\",\"last_name\":\"Reyes\"}").commit();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Reads a TextView's text under parent; it fails with a cast error if the id names some other
     * kind of view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Opens the report card on the first school year, chooses the second, waits for its grades and
     * taps the breakdown of the row at position.
     */
    private Intent breakdownOf(int position) throws Exception {
        // Built with an empty intent, so the screen picks its own first school year.
        ReportCardActivity activity = Robolectric.buildActivity(ReportCardActivity.class).setup().get();
        RecyclerView grades = activity.findViewById(R.id.rcGrades);
        // One row means the first year's grades have arrived.
        TestBackend.waitFor(() -> Screens.count(grades) == 1);
        assertEquals("Ana Reyes", text(activity.findViewById(android.R.id.content), R.id.tvStudentName));
        assertEquals("2023-2024", text(activity.findViewById(android.R.id.content), R.id.tvSchoolYear));
        assertEquals("Rizal - Grade 7", text(activity.findViewById(android.R.id.content), R.id.tvSection));
        // Quarter grades show with one decimal, so 80 reads "80.0".
        assertEquals("80.0", text(Screens.row(grades, 0), R.id.tvQ1));

        ((Spinner) activity.findViewById(R.id.spnSchoolYear)).setSelection(1);
        // Choosing index 1 reloads the list; two rows mark the second year's grades.
        TestBackend.waitFor(() -> Screens.count(grades) == 2);
        assertEquals("2024-2025", text(activity.findViewById(android.R.id.content), R.id.tvSchoolYear));
        assertEquals("Mabini - Grade 8", text(activity.findViewById(android.R.id.content), R.id.tvSection));
        assertEquals("Ms. Cruz", text(activity.findViewById(android.R.id.content), R.id.tvAdviser));
        View math = Screens.row(grades, 0);
        assertEquals("Mathematics", text(math, R.id.tvSubjects));
        assertEquals("88.5", text(math, R.id.tvQ1));
        assertEquals("90.0", text(math, R.id.tvQ2));
        // A quarter with no grade yet shows "0.0".
        assertEquals("0.0", text(math, R.id.tvQ4));
        assertEquals("85.0", text(Screens.row(grades, 1), R.id.tvQ1));
        // Position 0 is Mathematics and position 1 is the second subject.
        Screens.row(grades, position).findViewById(R.id.btnViewBreakdown).performClick();
        // getNextStartedActivity consumes the started intent, so each call of breakdownOf sees
        // only its own tap.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void reportCardShowsTheSectionAndQuarterGradesPerSubject() throws Exception {
        // Row 1's breakdown carries subject 12 and student 1.
        Intent intent = breakdownOf(1);
        assertEquals(GradesBreakdownActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, intent.getIntExtra("SUBJECT_ID", 0));
        assertEquals(1, intent.getIntExtra("STUDENT_ID", 0));
    }

    @Test
    public void refreshEndsWhenTheYearsAreRefusedOrNoneAreLeft() throws Exception {
        ReportCardActivity activity = Robolectric.buildActivity(ReportCardActivity.class).setup().get();
        RecyclerView grades = activity.findViewById(R.id.rcGrades);
        TestBackend.waitFor(() -> Screens.count(grades) == 1);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_container);

        // The session ended: the school-year request is refused.
        TestBackend.loginAs("expired");
        // The update menu item starts the same refresh as a pull.
        shadowOf(activity).clickMenuItem(R.id.action_update);
        // The expected toast text keeps its trailing space. The wait also requires the refresh
        // spinner to stop, so a refused request must not leave it spinning.
        TestBackend.waitFor(() -> "Failed to download ".equals(ShadowToast.getTextOfLatestToast()) && !refresh.isRefreshing());

        // Signed in again, with no school years left.
        TestBackend.loginAs("f-token");
        // The table is emptied in place, one remove(0) at a time until size is 0, so the next
        // refresh finds no school years.
        JsonArray years = backend.table("school_years");
        while (years.size() > 0) {
            years.remove(0);
        }
        shadowOf(activity).clickMenuItem(R.id.action_update);
        TestBackend.waitFor(() -> !refresh.isRefreshing());
        // With no years, the report card layout is hidden once refresh ends.
        assertEquals(View.GONE, activity.findViewById(R.id.llReportCard).getVisibility());
    }

    @Test
    public void gradesBreakdownShowsEachQuartersAssessments() throws Exception {
        // breakdownOf(0) returns the Mathematics breakdown intent.
        GradesBreakdownActivity activity = Robolectric.buildActivity(GradesBreakdownActivity.class, breakdownOf(0)).setup().get();
        // The screen makes four pages, one per quarter. The wait ends when the fourth page shows
        // its no-records text and the first page's list holds one assessment.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 4
                && activity.getSupportFragmentManager().getFragments().get(3).getView().findViewById(R.id.tvNoRecords).getVisibility() == View.VISIBLE
                && Screens.count(activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.rcQuarter)) == 1);
        View first = activity.getSupportFragmentManager().getFragments().get(0).getView();
        // Quarter grades here use two decimals and a percent sign: 88.5 becomes "88.50%".
        assertEquals("1st Quarter Grade: 88.50%", text(first, R.id.tvGrade));
        View quiz = Screens.row(first.findViewById(R.id.rcQuarter), 0);
        assertEquals("Quiz (90.00%)", text(quiz, R.id.tvGrade));
        assertEquals("40.00%", text(quiz, R.id.tvWeightPercentage));
        // Exercise names and percentages are added as child TextViews of these layouts, so the
        // first child is the first exercise.
        assertEquals("Quiz 1", ((TextView) ((LinearLayout) quiz.findViewById(R.id.llExerciseName)).getChildAt(0)).getText().toString());
        assertEquals("90.0%", ((TextView) ((LinearLayout) quiz.findViewById(R.id.llPercentage)).getChildAt(0)).getText().toString());
        // The parsed breakdown keeps its per-exercise rows when it is parceled, as for an Intent.
        Parcel parcel = Parcel.obtain();
        // Writes the first page's adapter data into a parcel.
        parcel.writeTypedList(((GradeBreakdownAdapter) ((RecyclerView) first.findViewById(R.id.rcQuarter)).getAdapter()).getData());
        // The read must start at position 0 or it would begin past the written data.
        parcel.setDataPosition(0);
        assertEquals("Quiz 1", parcel.createTypedArrayList(GradesBreakdown.PerAssessment.CREATOR).get(0).getBreakdownArrayList().get(0).getExerciseName());
        // subList(1, 4) is the second to fourth pages; the end index is exclusive.
        for (Fragment page : activity.getSupportFragmentManager().getFragments().subList(1, 4)) {
            // Each page's QUARTER argument fills in its own expected message.
            String quarter = page.getArguments().getString("QUARTER");
            assertEquals("No Breakdown for " + quarter + " Quarter", text(page.getView(), R.id.tvNoRecords));
        }
    }
}
