/*
 * Lists, as an expandable list, the courses behind the user's enrollments that are marked active,
 * free and course-based, with each course as a group and its programs as children, all read from
 * the default Realm. onCreateView opens the Realm and calls initializeUI, which queries the
 * enrollments, builds a course-to-programs map plus an ordered course list, binds both to the
 * adapter and installs a child-click handler. onDestroyView closes the Realm. A child click finds
 * the enrollment for the clicked group's course and then does one of three things: it opens the
 * assessment flow, opens a session, or shows an expiry notice. validateCourseProgram is the prompt
 * used when an assessment is required but no assessment header exists yet.
 */
package com.drarovik.yiasintelex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.AssessmentExerciseActivity;
import com.drarovik.yiasintelex.activities.SessionActivity;
import com.drarovik.yiasintelex.adapters.CourseExpandableListAdapter;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.utils.Utility;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

public class FreeSubjectsListFragment extends Fragment {

    private ExpandableListView elvCourses;
    private TextView tvNoRecords;
    private CourseExpandableListAdapter courseExpandableListAdapter;
    private Realm realm;
    /**
     * Captured once in onCreateView and used later by every dialog builder and intent, including
     * those created inside click callbacks.
     */
    private Context context;
    private View view;
    private CardView cvCourses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.subject_fragment, container, false);
        // This Realm instance stays open until onDestroyView because the enrollment results and
        // the child-click handler keep querying it while the view is shown.
        realm = Realm.getDefaultInstance();
        context = getContext();
        initializeUI();


        return view;
    }

    @Override
    public void onDestroyView() {
        realm.close();
        super.onDestroyView();
    }

    /**
     * initialize fragment views.
     */
    private void initializeUI(){
        // The find-view steps must run before the visibility switch and adapter binding below,
        // which use these fields.
        elvCourses = view.findViewById(R.id.elvCourses);
        tvNoRecords = view.findViewById(R.id.tvNoRecords);
        cvCourses = view.findViewById(R.id.cvCourses);

        // Only enrollments with all three flags true are listed. The live results are passed to
        // the adapter and walked again on each child click, so they must stay tied to this
        // fragment's open Realm.
        final RealmResults<Enrollment> enrollmentRealmResults =
                realm.where(Enrollment.class).equalTo("isActive", true).and().equalTo("isCourseFree", true).and()
                        .equalTo("isCourseBased", true)
                        .findAll();

        // HashMap keeps no order, so courseArrayList fixes the group order, which is the order of
        // each course's first matching enrollment. Group position i is courseArrayList.get(i), and
        // its children are the map entry for that course, indexed by child position.
        HashMap<Course, ArrayList<CourseProgram>> courseArrayListHashMap = new HashMap<>();
        final ArrayList<Course> courseArrayList = new ArrayList<>();

        for (Enrollment enrollment : enrollmentRealmResults){

            // Each enrollment is resolved to at most one Course by uuid; findFirst gives null when
            // no course matches.
            Course course = realm.where(Course.class)
                    .equalTo("uuid", enrollment.getCourseId())
                    .findFirst();

            // An enrollment whose course is missing or has an empty uuid produces no group at all.
            if (course != null && !course.getUuid().isEmpty()){
                RealmResults<CourseProgram> courseProgramRealmResults = realm.where(CourseProgram.class)
                        .equalTo("courseId", course.getUuid())
                        .findAll();

                // Copying into a plain ArrayList lets the adapter and the click handler index
                // children by position.
                ArrayList<CourseProgram> programs = new ArrayList<>(courseProgramRealmResults);
                // A second enrollment in the same course adds no second group.
                if (!courseArrayListHashMap.containsKey(course)) {
                    courseArrayList.add(course);
                }
                // The map entry is overwritten on repeat, but the same courseId query gives the
                // same programs, so the mapping is unchanged.
                courseArrayListHashMap.put(course, programs);
            }
        }

        // Visibility follows the raw enrollment count, not the number of groups. If enrollments
        // match but none resolves to a course, the card is shown with no groups.
        if (enrollmentRealmResults.size() != 0){
            tvNoRecords.setVisibility(View.GONE);
            cvCourses.setVisibility(View.VISIBLE);
        }else {
            tvNoRecords.setVisibility(View.VISIBLE);
            tvNoRecords.setText("No results found");
            cvCourses.setVisibility(View.GONE);
        }


        courseExpandableListAdapter =
                new CourseExpandableListAdapter(context, courseArrayListHashMap, courseArrayList, enrollmentRealmResults);

        elvCourses.setAdapter(courseExpandableListAdapter);
        courseExpandableListAdapter.updateData(courseArrayListHashMap, courseArrayList);

        elvCourses.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // This view is found only in some child rows. When it is present, the click is
                // consumed by returning true and nothing is opened.
                Button btnViewAssessment = v.findViewById(R.id.btnViewAssessment);

                if (btnViewAssessment != null){
                    return true;
                }else {

                    // Walks the enrollments until one's course id equals the clicked group's
                    // course uuid. That first match decides the action and returns. If none
                    // matches, the click falls through to the final return false.
                    for (final Enrollment enrollment : enrollmentRealmResults) {
                        ProgramSession programSession = realm.where(ProgramSession.class)
                                .equalTo("programId", courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId())
                                .findFirst();

                        if (enrollment.getCourseId().equals(courseArrayList.get(groupPosition).getUuid())) {
                            // Looks up this enrollment's assessment-test answer header, which is
                            // null when none is stored.
                            final AnswerHeader answerHeader = realm.where(AnswerHeader.class).equalTo("enrollmentId", enrollment.getId()).and()
                                    .equalTo("isAssessmentTest", true).findFirst();

                            // Example when the assessment is still pending and required: a synced
                            // header opens SessionActivity, an unsynced header opens
                            // AssessmentExerciseActivity, and no header shows the
                            // validateCourseProgram prompt.
                            if (!enrollment.hasTakenAssessment() && enrollment.isHasAssessmentTest()) {

                                if (answerHeader != null && answerHeader.isAssessmentTest()) {
                                    if (answerHeader.isSynced()) {
                                        // SessionActivity receives the enrollment, the program id
                                        // and the program under these three keys. The
                                        // AssessmentExerciseActivity paths pass only ENROLLMENT
                                        // and COURSE_PROGRAM.
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("ENROLLMENT", enrollment);
                                        bundle.putString("PROGRAM_ID", courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId());
                                        bundle.putParcelable("COURSE_PROGRAM", courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                        Intent intent = new Intent(context, SessionActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.putExtra("ENROLLMENT", enrollment);
                                        intent.putExtra("COURSE_PROGRAM", courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                        intent.setClass(context, AssessmentExerciseActivity.class);
                                        startActivity(intent);
                                    }
                                } else {
                                    validateCourseProgram(enrollment, courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                }

                            } else {

                                // Reached when the assessment is taken or not required. An expired
                                // enrollment gets a non-cancelable notice whose button only
                                // dismisses it, and a live one opens SessionActivity.
                                if (enrollment.isExpired()) {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                    builder.setTitle("Your units has expired.");
                                    builder.setMessage("You can't open this anymore, Please renew this subject");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("ENROLLMENT", enrollment);
                                    bundle.putString("PROGRAM_ID", courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId());
                                    bundle.putParcelable("COURSE_PROGRAM", courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                    Intent intent = new Intent(context, SessionActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }

                            // Returning false lets ExpandableListView go on with its default
                            // child-click handling after the activity or dialog has been started.
                            return false;
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * Shows a Not Now / Continue prompt asking for the assessment first. Continue checks expiry at
     * click time, not at prompt time, and either shows the expiry notice or starts
     * AssessmentExerciseActivity with the enrollment and program as extras.
     */
    private void validateCourseProgram(final Enrollment enrollment, final CourseProgram courseProgram){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Please take Assessment Test first");

        builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancelling only closes the prompt; nothing is opened.
                dialogInterface.cancel();
            }
        });
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    if (enrollment.isExpired()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle("Your units has expired.");
                        builder.setMessage("You can't open this anymore, Please renew this subject");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    }else {
                        Intent intent = new Intent();
                        intent.putExtra("ENROLLMENT", enrollment);
                        intent.putExtra("COURSE_PROGRAM", courseProgram);

                        intent.setClass(context, AssessmentExerciseActivity.class);
                        startActivity(intent);
                    }

                }catch (Exception e){
                    // Any exception thrown inside the Continue handler is reported through
                    // Utility.showError with its text, so it is not thrown out of the dialog
                    // callback.
                    Utility.showError(getFragmentManager(), "Error validateCourseProgram: "+e.toString());
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
