/*
 * Lists the user's active, non-free, course-based enrollments from the local Realm database as an
 * expandable list of courses, each with its course programs as children. initializeUI runs the
 * queries, builds the course list and the course-to-programs map, and hands both to the adapter.
 * The child-click listener reads that same list, map and enrollment results to find the tapped
 * program's enrollment. Depending on the pre-test state and expiry, a tap opens the session
 * screen, reopens the assessment exercise, asks for the pre-test through validateCourseProgram, or
 * warns of expiry.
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
import com.drarovik.yiasintelex.activities.SchoolListActivity;
import com.drarovik.yiasintelex.activities.SessionActivity;
import com.drarovik.yiasintelex.adapters.CourseExpandableListAdapter;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

public class SubjectsListFragment extends Fragment {

    private Context context;
    private View view;
    private CourseExpandableListAdapter courseExpandableListAdapter;
    private ExpandableListView elvCourses;
    /**
     * Opened once per view in initializeUI. Every query goes through it, including those run later
     * in the click listener.
     */
    private Realm realm;
    private TextView tvNoRecords, tvClickHere;
    private CardView cvCourses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.subject_fragment, container, false);
        context = getContext();

        // All view setup and queries happen inside one try, so any failure there is only logged
        // and the inflated view is returned as it is.
        initializeUI();

        return view;
    }

    /**
     * The Realm opened in initializeUI, on each creation of the view, stays open until here. The
     * enrollment results held by the adapter and the click listener are read from it until then.
     */
    @Override
    public void onDestroyView() {

        realm.close();

        super.onDestroyView();
    }

    private void initializeUI() {

        try {

            // Opened before any query; onDestroyView closes it.
            realm = Realm.getDefaultInstance();

            elvCourses = view.findViewById(R.id.elvCourses);
            tvNoRecords = view.findViewById(R.id.tvNoRecords);
            cvCourses = view.findViewById(R.id.cvCourses);
            tvClickHere = view.findViewById(R.id.tvClickHere);

            // Only enrollments that are active, not free and course-based are listed; a "status"
            // argument (the tabs' filter) keeps those at schools of that company type.
            RealmQuery<Enrollment> enrollments = realm.where(Enrollment.class)
                    .equalTo("isActive", Boolean.TRUE)
                    .and()
                    .equalTo("isCourseFree", Boolean.FALSE)
                    .and()
                    .equalTo("isCourseBased", Boolean.TRUE);
            // With no arguments this call throws, and the outer catch only logs it, so no adapter
            // or click listener is set up.
            String status = getArguments().getString("status");
            if (status != null) {
                // The filter is added to the query before findAll runs, so the loop, the adapter
                // and the click handler see only the filtered enrollments.
                enrollments.in("companyId", School.idsOfCompanyType(realm, status));
            }
            // These live results are kept by the adapter and the click listener for the life of
            // the view.
            final RealmResults<Enrollment> enrollmentRealmResults = enrollments.findAll();

            // The map gives each course's programs, and the list below gives group order. Both are
            // shared with the adapter and the click listener.
            final HashMap<Course, ArrayList<CourseProgram>> courseArrayListHashMap = new HashMap<>();
            final ArrayList<Course> courseArrayList = new ArrayList<>();

            // Each enrollment's course is looked up by uuid, and missing courses, entrance-exam
            // courses and courses with an empty uuid are skipped. For example, two enrollments in
            // course A plus one whose course is an entrance exam give the single group A.
            for (Enrollment enrollment : enrollmentRealmResults) {

                Course course = realm.where(Course.class)
                        .equalTo("uuid", enrollment.getCourseId())
                        .and()
                        .equalTo("isEntranceExam", Boolean.FALSE)
                        .findFirst();

                if (course != null && !course.getUuid().isEmpty()) {

                    // Copied into an ArrayList so the adapter and listener can index children by
                    // position; child order is the query's order.
                    ArrayList<CourseProgram> courseProgramArrayList = new ArrayList<>(realm.where(CourseProgram.class)
                            .equalTo("courseId", course.getUuid())
                            .findAll());

                    // One group per course, however many of its enrollments qualify. List order is
                    // the group order, which the click handler relies on to map a group position
                    // back to a course.
                    if (!courseArrayListHashMap.containsKey(course)) {
                        courseArrayList.add(course);
                    }
                    // A repeated course is put again, which replaces its list with a fresh query
                    // of the same programs.
                    courseArrayListHashMap.put(course, courseProgramArrayList);
                }
            }

            // The empty state follows the enrollment count, not the group count. Enrollments whose
            // courses were all skipped above still show the course card, with no groups.
            if (enrollmentRealmResults.size() != 0) {

                tvNoRecords.setVisibility(View.GONE);
                tvClickHere.setVisibility(View.GONE);
                cvCourses.setVisibility(View.VISIBLE);

            } else {

                tvNoRecords.setVisibility(View.VISIBLE);
                tvClickHere.setVisibility(View.VISIBLE);
                cvCourses.setVisibility(View.GONE);
                tvNoRecords.setText("Sorry, it seems like you don't have any enrolled classes yet.\nWould like to enroll in one of our learning institutions?");
                tvClickHere.setText("Click Here");
                // Offers enrollment by opening the school list.
                tvClickHere.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(context, SchoolListActivity.class);
                        startActivity(intent);
                    }
                });
            }

            // Built even when there are no enrollments, so the list always has an adapter.
            courseExpandableListAdapter = new CourseExpandableListAdapter(context, courseArrayListHashMap, courseArrayList, enrollmentRealmResults);
            elvCourses.setAdapter(courseExpandableListAdapter);
            courseExpandableListAdapter.updateData(courseArrayListHashMap, courseArrayList);

            // Resolves a tapped program to the first matching enrollment and opens the screen that
            // enrollment's state calls for. A child row holding a view-assessment button returns
            // true and does nothing else here.
            elvCourses.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    Button btnViewAssessment = v.findViewById(R.id.btnViewAssessment);
                    if (btnViewAssessment != null) {
                        return true;
                    }

                    // Looks for the first enrollment whose course matches the tapped group;
                    // childPosition is the tapped program within that group.
                    for (final Enrollment enrollment : enrollmentRealmResults) {

                        // This lookup depends only on the tapped program, not on the enrollment.
                        // If that program has no session, every iteration continues and nothing
                        // opens.
                        ProgramSession programSession = realm.where(ProgramSession.class)
                                .equalTo("programId", courseArrayListHashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId())
                                .findFirst();

                        if (programSession == null) {
                            continue;
                        }

                        if (!enrollment.getCourseId().equals(courseArrayList.get(groupPosition).getUuid())) {
                            continue;
                        }

                        // The enrollment's pre-test answer record, if there is one, decides
                        // between the paths below.
                        AnswerHeader answerHeader = realm.where(AnswerHeader.class)
                                .equalTo("enrollmentId", enrollment.getId())
                                .and()
                                .equalTo("isAssessmentTest", Boolean.TRUE)
                                .findFirst();

                        // While a pre-test is pending, a synced answer record opens the session
                        // screen and an unsynced one reopens the assessment exercise. With no
                        // record, the user is asked to take the pre-test first.
                        if (!enrollment.hasTakenAssessment() && enrollment.isHasAssessmentTest()) {
                            if (answerHeader != null && answerHeader.isAssessmentTest()) {
                                if (answerHeader.isSynced()) {

                                    Bundle bundle = new Bundle();
                                    // The session screen is sent ENROLLMENT, PROGRAM_ID and
                                    // COURSE_PROGRAM; the exercise path below sends only
                                    // ENROLLMENT and COURSE_PROGRAM.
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
                        }
                        else {

                            // Expiry is checked on this path and in the Continue handler of
                            // validateCourseProgram. The pre-test paths above open their screens
                            // without checking it.
                            if (enrollment.isExpired()){

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Your units has expired.");
                                builder.setMessage("You can't open this anymore, Please renew this subject");
                                builder.setCancelable(false);
                                // Confirm only closes the dialog, and setCancelable(false) makes
                                // it the only way out.
                                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.create().show();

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
                        // Stops after the first enrollment that passes both checks, so later
                        // enrollments of the same course are never used.
                        break;
                    }
                    // Returned both after acting and when nothing matched; only the button case
                    // above returns true.
                    return false;
                }
            });
        } catch (Exception e) {
            // Only the message is logged; views bound before the failure keep their inflated
            // state.
            Debugger.logD("initializeUI error " + e.getMessage());
        }
    }

    /**
     * Asks the user to take the pre-test first. Not Now cancels the dialog. Continue checks expiry
     * and then opens the assessment exercise with the same two extras the unsynced-answer path
     * sends.
     */
    private void validateCourseProgram(final Enrollment enrollment, final CourseProgram courseProgram) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Please take pre-test first.");
        builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    if (enrollment.isExpired()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Your units has expired.");
                        builder.setMessage("You can't open this anymore, Please renew this subject");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.create().show();

                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("ENROLLMENT", enrollment);
                        intent.putExtra("COURSE_PROGRAM", courseProgram);
                        intent.setClass(context, AssessmentExerciseActivity.class);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // Errors while handling Continue are shown to the user through
                    // Utility.showError with the fragment manager, not only logged.
                    Utility.showError(getFragmentManager(), "Error validateCourseProgram: " + e.toString());
                }
            }
        });
        builder.create().show();
    }
}
