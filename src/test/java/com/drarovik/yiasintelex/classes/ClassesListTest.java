package com.drarovik.yiasintelex.classes;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

    /** Downloads everything for the student through the download screen, then goes offline. */
    @Before
    public void downloadThenGoOffline() throws Exception {
        Backend backend = TestBackend.start("d-classes.json");
        try {
            TestBackend.loginAs("tok-ana");
            DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
            download.findViewById(R.id.btnDownloadAll).performClick();
            TestBackend.waitFor(() -> DownloadActivityTest.DONE.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            backend.stop();
        }
    }

    private static List<String> groups(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, false, null, list);
            names.add(((TextView) row.findViewById(R.id.tvCourseName)).getText().toString());
        }
        return names;
    }

    private static String tapProgram(ExpandableListView list, int group) {
        list.expandGroup(group);
        View row = list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        return ((TextView) row.findViewById(R.id.tvProgramName)).getText().toString();
    }

    @Test
    public void yourClassesListsPaidSubjectsAndOpensAProgramsSessions() {
        YourClassesActivity activity = Robolectric.buildActivity(YourClassesActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.elvCourses);
        assertEquals(List.of("Mathematics 7", "Science 7"), groups(list));

        assertEquals("Algebra", tapProgram(list, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("p-alg", started.getStringExtra("PROGRAM_ID"));
    }

    @Test
    public void freeButtonListsTheFreeCourses() {
        YourClassesActivity activity = Robolectric.buildActivity(YourClassesActivity.class).setup().get();
        activity.findViewById(R.id.btnFreeCourse).performClick();
        assertEquals(List.of("Study Skills"), groups(activity.findViewById(R.id.elvCourses)));
        activity.findViewById(R.id.btnSubject).performClick();
        assertEquals(List.of("Mathematics 7", "Science 7"), groups(activity.findViewById(R.id.elvCourses)));
    }

    @Test
    public void pretestButtonAndTapFollowTheGroupsOwnEnrollment() {
        YourClassesActivity activity = Robolectric.buildActivity(YourClassesActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.elvCourses);
        // The first stored enrollment (an entrance-test course) is left out of the list, so the
        // rows must not be matched to enrollments by position.
        Button math = list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.btnViewAssessment);
        Button science = list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.btnViewAssessment);
        assertEquals("View Pre-Test", math.getText().toString());
        assertEquals("Take Pre-Test", science.getText().toString());

        assertEquals("Biology", tapProgram(list, 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please take pre-test first.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AssessmentExerciseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void classListTabsShowSubjectsAndFreeCourses() {
        YourClassesListActivity activity = Robolectric.buildActivity(YourClassesListActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Subject", tabs.getTabAt(0).getText().toString());
        assertEquals("Free Course", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.vpGradesBreakdown);
        pager.setCurrentItem(1);
        Fragment subjects = null, free = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubjectsListFragment) subjects = f;
            if (f instanceof FreeSubjectsListFragment) free = f;
        }
        assertEquals(List.of("Mathematics 7", "Science 7"), groups(subjects.getView().findViewById(R.id.elvCourses)));
        assertEquals(List.of("Study Skills"), groups(free.getView().findViewById(R.id.elvCourses)));
    }
}
