/*
 * Builds an expandable list from a course list and a map from each course to its CourseProgram
 * rows. Course names become group headers, and program names, looked up in the default Realm,
 * become children. Each header's pre-test button is set from the enrollment whose course id equals
 * the course uuid: it is disabled for a pending pre-test, and otherwise it opens
 * ReviewAssessmentActivity with that enrollment. updateData swaps in new course data and refreshes
 * the list.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.ReviewAssessmentActivity;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Program;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups are courses and children are that course's programs. Each group row also carries a
 * pre-test button driven by the enrollment of that course.
 */
public class CourseExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Keyed by Course objects, so lookups need the same or equal instances as in courseArrayList;
     * every listed course must be a key, or getChildrenCount and getChild throw.
     */
    private HashMap<Course, ArrayList<CourseProgram>> courseArrayListHashMap;
    private ArrayList<Course> courseArrayList;
    private ArrayList<Enrollment> enrollmentArrayList;

    public CourseExpandableListAdapter(Context context, HashMap<Course, ArrayList<CourseProgram>> courseArrayListHashMap, ArrayList<Course> courseArrayList, RealmResults<Enrollment> enrollmentRealmResults) {
        this.context = context;
        this.courseArrayListHashMap = courseArrayListHashMap;
        this.courseArrayList = courseArrayList;

        // Copies the results into a list of the objects present now; with null results the field
        // stays null.
        if (enrollmentRealmResults != null)
            this.enrollmentArrayList = new ArrayList<>(enrollmentRealmResults);
    }

    @Override
    public int getGroupCount() {
        return courseArrayList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return courseArrayListHashMap.get(courseArrayList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return courseArrayList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition);
    }

    /**
     * Ids are only positions, which is why hasStableIds reports false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        try {
            Course course = (Course) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.course_list_item, null);
            }

            TextView tvCourseName = convertView.findViewById(R.id.tvCourseName);
            tvCourseName.setTypeface(null, Typeface.BOLD);
            tvCourseName.setText(course.getName());


            Button btnViewAssessment = convertView.findViewById(R.id.btnViewAssessment);
            // The group's enrollment is the one of its course; updateData does not replace this
            // list.
            Enrollment enrollment = null;
            for (Enrollment e : enrollmentArrayList) {
                if (course.getUuid().equals(e.getCourseId())) {
                    enrollment = e;
                    break;
                }
            }
            // Only a test that exists and is not yet taken gets the disabled Take button; a taken
            // test, or an enrollment without one, gets the View button.
            if (!enrollment.hasTakenAssessment() && enrollment.isHasAssessmentTest()) {
                takeAssessment(btnViewAssessment);
            } else {
                viewAssessment(btnViewAssessment, enrollment);
            }
        } catch (Exception e) {
            // Errors are logged and the view is still returned, possibly still showing a recycled
            // row's button state.
            Debugger.logD("CourseExpandableListAdapter getGroupView error " + e.getMessage());
        }

        return convertView;
    }

    private void viewAssessment(Button btnViewAssessment, final Enrollment enrollment) {
        btnViewAssessment.setEnabled(true);
        btnViewAssessment.setText("View Pre-Test");
        btnViewAssessment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(context, ReviewAssessmentActivity.class);
                // The receiving activity reads the enrollment under the ENROLLMENT key; the cast
                // needs Enrollment to be Parcelable at runtime.
                bundle.putParcelable("ENROLLMENT", (Parcelable) enrollment);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    private void takeAssessment(Button btnViewAssessment) {
        // Disabling is what blocks taps here, because a recycled button keeps any listener that
        // viewAssessment set earlier.
        btnViewAssessment.setEnabled(false);
        btnViewAssessment.setText("Take Pre-Test");
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Realm realm = Realm.getDefaultInstance();

        CourseProgram courseProgram = (CourseProgram) getChild(groupPosition, childPosition);
        // If no Program has this uuid, the name view keeps whatever a recycled row showed.
        Program program = realm.where(Program.class).equalTo("uuid", courseProgram.getProgramId()).findFirst();

        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.program_list_item, null);

        TextView tvProgramName = convertView.findViewById(R.id.tvProgramName);

        if (program != null)
            tvProgramName.setText(program.getName());
        realm.close();

        return convertView;
    }

    /**
     * The new map must cover every course in the new list, for the same reason as in the
     * constructor.
     */
    public void updateData(HashMap<Course, ArrayList<CourseProgram>> courseArrayListHashMap, ArrayList<Course> courseArrayList) {
        this.courseArrayListHashMap = courseArrayListHashMap;
        this.courseArrayList = courseArrayList;
        notifyDataSetChanged();
    }
}
