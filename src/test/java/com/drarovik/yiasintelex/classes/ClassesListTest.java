/*
 * Robolectric tests cover the class list screens, which read what the download screen stored. Each
 * test first downloads everything through DownloadActivity, then opens YourClassesActivity or
 * YourClassesListActivity. The test reads group names by building views straight from the
 * expandable adapter. Order matters: moving enrollment 4 to Ana before the download stores its
 * Learning Center subject "Art", while moving it after the download leaves it approved on the
 * server but not stored, so the screen offers a new download. The filter helper drives the
 * company-type dialog that both screens share.
 */
package com.drarovik.yiasintelex.classes;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.AssessmentExerciseActivity;
import com.drarovik.yiasintelex.activities.DownloadActivity;
import com.drarovik.yiasintelex.activities.SessionActivity;
import com.drarovik.yiasintelex.activities.YourClassesActivity;
import com.drarovik.yiasintelex.activities.YourClassesListActivity;
import com.drarovik.yiasintelex.fragments.FreeSubjectsListFragment;
import com.drarovik.yiasintelex.fragments.SubjectsListFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The class lists, read offline from what the download screen stored. */
@RunWith(RobolectricTestRunner.class)
public class ClassesListTest {

    private Backend backend;

    @Before
    public void start() throws Exception {
        // Seeded from classes.json and signed in as Ana, the student every list belongs to.
        backend = TestBackend.start("classes.json");
        TestBackend.loginAs("tok-ana");
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** Downloads everything for the student through the download screen. */
    private void download() throws Exception {
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Tapping download-all fetches every table, and the screen confirms with the DONE toast.
        download.findViewById(R.id.btnDownloadAll).performClick();
        TestBackend.waitFor(() -> DownloadActivityTest.DONE.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Ben's approved subject at the Learning Center becomes Ana's, after her School subjects. */
    private void enrollAtTheLearningCenter() {
        // Gives Ben's enrollment 4 to Ana by changing its student_id on the server row in place.
        backend.find("enrollments", "id", 4).addProperty("student_id", 1);
    }

    /** Chooses a company type in the screen's filter dialog and searches. */
    private static void filter(AppCompatActivity activity, String companyType) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // Waits until the dialog fragment tagged FILTER is attached and its spinner has loaded
        // both company types.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FILTER") != null
                && ((Spinner) activity.getSupportFragmentManager().findFragmentByTag("FILTER").getView().findViewById(R.id.spnStatus)).getCount() == 2);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("FILTER").getView();
        Spinner types = dialog.findViewById(R.id.spnStatus);
        // The company type is turned into a position by its place in this list: "School" is 0 and
        // "Learning Center" is 1.
        types.setSelection(List.of("School", "Learning Center").indexOf(companyType));
        // A condition that holds at once, so this only gives pending work a turn before the search
        // is tapped.
        TestBackend.waitFor(() -> true);
        dialog.findViewById(R.id.btnSearch).performClick();
        // The dialog removes itself after the search, so its fragment disappearing marks the new
        // list as set.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FILTER") == null);
    }

    /**
     * Group views are built straight from the adapter with no view to reuse, so every group is
     * read whether or not it is laid out or expanded.
     */
    private static List<String> groups(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, false, null, list);
            names.add(((TextView) row.findViewById(R.id.tvCourseName)).getText().toString());
        }
        return names;
    }

    /**
     * Expands the group first, because a child's flat position exists only while its group is
     * open. It then clicks the first child at that flat position and returns its program name.
     */
    private static String tapProgram(ExpandableListView list, int group) {
        list.expandGroup(group);
        View row = list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        return ((TextView) row.findViewById(R.id.tvProgramName)).getText().toString();
    }

    @Test
    public void yourClassesListsPaidSubjectsAndOpensAProgramsSessions() throws Exception {
        download();
        YourClassesActivity activity = Robolectric.buildActivity(YourClassesActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.elvCourses);
        // Only paid subjects show; the free course stays off this list.
        assertEquals(List.of("Mathematics 7", "Science 7"), groups(list));

        assertEquals("Algebra", tapProgram(list, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), started.getComponent().getClassName());
        // Tapping a program opens its sessions with the program's id.
        assertEquals("p-alg", started.getStringExtra("PROGRAM_ID"));
    }

    @Test
    public void freeButtonListsTheFreeCourses() throws Exception {
        download();
        YourClassesActivity activity = Robolectric.buildActivity(YourClassesActivity.class).setup().get();
        // The free button swaps in the free courses, and the subject button swaps back.
        activity.findViewById(R.id.btnFreeCourse).performClick();
        assertEquals(List.of("Study Skills"), groups(activity.findViewById(R.id.elvCourses)));
        activity.findViewById(R.id.btnSubject).performClick();
        assertEquals(List.of("Mathematics 7", "Science 7"), groups(activity.findViewById(R.id.elvCourses)));
    }

    @Test
    public void pretestButtonAndTapFollowTheGroupsOwnEnrollment() throws Exception {
        download();
        YourClassesActivity activity = Robolectric.buildActivity(YourClassesActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.elvCourses);
        // The first stored enrollment (an entrance-test course) is left out of the list, so the
        // rows must not be matched to enrollments by position.
        Button math = list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.btnViewAssessment);
        Button science = list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.btnViewAssessment);
        assertEquals("View Pre-Test", math.getText().toString());
        assertEquals("Take Pre-Test", science.getText().toString());

        // Tapping a program of a subject without its pre-test shows a prompt instead of opening
        // sessions.
        assertEquals("Biology", tapProgram(list, 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please take pre-test first.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's start of the assessment screen runs before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AssessmentExerciseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void yourClassesFilterKeepsEverySubjectOfTheChosenCompanyType() throws Exception {
        enrollAtTheLearningCenter();
        download();
        YourClassesActivity activity = Robolectric.buildActivity(YourClassesActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.elvCourses);
        // The Learning Center subject follows the School subjects.
        assertEquals(List.of("Mathematics 7", "Science 7", "Art"), groups(list));
        filter(activity, "School");
        assertEquals(List.of("Mathematics 7", "Science 7"), groups(activity.findViewById(R.id.elvCourses)));
        filter(activity, "Learning Center");
        assertEquals(List.of("Art"), groups(activity.findViewById(R.id.elvCourses)));
    }

    @Test
    public void yourClassesOffersToDownloadASubjectApprovedSinceTheLastDownload() throws Exception {
        download();
        // Ana's Learning Center enrollment is approved only after the download, so it is missing
        // from local storage.
        enrollAtTheLearningCenter();
        YourClassesActivity activity = Robolectric.buildActivity(YourClassesActivity.class).setup().get();
        // The approval dialog appears once the screen checks with the server, so the test waits
        // for it.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your enrollment request has been approved.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void classListTabsShowSubjectsAndFreeCoursesAndTheFilterReachesTheSubjectTab() throws Exception {
        enrollAtTheLearningCenter();
        download();
        YourClassesListActivity activity = Robolectric.buildActivity(YourClassesListActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Subject", tabs.getTabAt(0).getText().toString());
        assertEquals("Free Course", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.vpGradesBreakdown);
        // Moves to the Free Course tab; both tab fragments are still found below.
        pager.setCurrentItem(1);
        assertEquals(List.of("Mathematics 7", "Science 7", "Art"), groups(fragment(activity, SubjectsListFragment.class).getView().findViewById(R.id.elvCourses)));
        assertEquals(List.of("Study Skills"), groups(fragment(activity, FreeSubjectsListFragment.class).getView().findViewById(R.id.elvCourses)));

        // A filter set from the list activity reaches the Subject tab's fragment.
        filter(activity, "Learning Center");
        assertEquals(List.of("Art"), groups(fragment(activity, SubjectsListFragment.class).getView().findViewById(R.id.elvCourses)));
    }

    /**
     * Returns the first attached fragment of the given type, or null if there is none.
     */
    private static Fragment fragment(AppCompatActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
