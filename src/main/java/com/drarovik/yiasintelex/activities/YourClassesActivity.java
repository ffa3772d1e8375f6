/*
 * Shows the user's active, course-based enrollments from the local Realm database as an expandable
 * list of courses and their programs. Two tabs switch between paid subjects and free courses.
 * readSubjects and readFreeCourse each query enrollments, build a course-to-programs map, rebuild
 * the adapter and install a child-click handler. That handler decides whether a tapped program
 * opens its sessions, an assessment, a pre-test prompt or an expiry notice. The Realm instance
 * opened in onCreate is shared by every query and closed in onDestroy. After the first list is
 * built, a background task asks the server for approved enrollments and offers a download when
 * their count differs from the number of course groups shown.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.CourseExpandableListAdapter;
import com.drarovik.yiasintelex.dialogFragments.FilterCompanyTypesDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YourClassesActivity extends AppCompatActivity {

    private ExpandableListView elvCourses;
    private Button btnSubject;
    private Button btnFreeCourse;
    /**
     * Enrollments behind the subject list: readSubjects replaces it and its click handler iterates
     * it. readFreeCourse uses its own local results and leaves this field untouched.
     */
    private RealmResults<Enrollment> enrollmentRealmResults;
    /**
     * Last tab chosen, "Subject" or "Free", which readRecords uses to pick the query. It stays
     * null until a tab button is clicked.
     */
    private String action;
    private Context context;
    private TextView tvNoRecords, tvClickHere;
    /**
     * Single Realm instance for every query in this activity; objects read from it are only usable
     * until onDestroy closes it.
     */
    private Realm realm;
    /**
     * Replaced with a new adapter on every reload. RequestApprovedEnrollments takes its group
     * count right after the first readSubjects call.
     */
    private CourseExpandableListAdapter courseExpandableListAdapter;
    private CardView cvCourses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.your_classes_activity);
            // Realm must be opened before initialize, because initialize immediately runs
            // readSubjects against it.
            realm = Realm.getDefaultInstance();
            context = this;
            this.setTitle("Your Classes");
            initialize();
        } catch (Exception e) {
            // Any failure during setup is only logged, so the screen stays as far as it got.
            Debugger.logD(" onCreate error " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Closing invalidates the live enrollment results and Realm objects still held by the
        // adapter and the click handlers.
        realm.close();
        super.onDestroy();
    }

    /**
     * Binds views, wires the two tab buttons, paints the Subject tab as selected, loads the
     * subject list and then starts the enrollment check.
     */
    private void initialize() {
        btnSubject = findViewById(R.id.btnSubject);
        btnFreeCourse = findViewById(R.id.btnFreeCourse);
        elvCourses = findViewById(R.id.elvCourses);
        tvNoRecords = findViewById(R.id.tvNoRecords);
        cvCourses = findViewById(R.id.cvCourses);

        tvClickHere = findViewById(R.id.tvClickHere);

        btnSubject.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Highlight the chosen tab and reset the other one; the Free handler swaps the
                // same pair of styles the other way round.
                btnSubject.setBackgroundResource(R.drawable.button_click_subject);
                btnSubject.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnFreeCourse.setBackgroundResource(R.drawable.menu_home_button);
                btnFreeCourse.setTextColor(context.getResources().getColor(R.color.colorBlack));

                action = "Subject";
                readRecords(action);

            }
        });

        btnFreeCourse.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                btnFreeCourse.setBackgroundResource(R.drawable.button_click_subject);
                btnFreeCourse.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnSubject.setBackgroundResource(R.drawable.menu_home_button);
                btnSubject.setTextColor(context.getResources().getColor(R.color.colorBlack));

                action = "Free";
                readRecords(action);
            }
        });
        // Initial styling matches the Subject tab because the first list loaded is the subject
        // list.
        btnSubject.setBackgroundResource(R.drawable.button_click_subject);
        btnSubject.setTextColor(context.getResources().getColor(R.color.colorWhite));
        btnFreeCourse.setBackgroundResource(R.drawable.menu_home_button);
        btnFreeCourse.setTextColor(context.getResources().getColor(R.color.colorBlack));
        // Must run before the task below, since it creates the adapter whose group count the task
        // compares with the server's records. Without it courseExpandableListAdapter would still
        // be null here.
        readSubjects("");
        // Runs on the thread pool so it does not wait behind other AsyncTasks queued on the
        // default serial executor.
        new RequestApprovedEnrollments(context, courseExpandableListAdapter.getGroupCount()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Dispatches on the tab name; any other string loads nothing.
     */
    private void readRecords(String action) {
        if (action.equals("Subject")) {
            readSubjects("");
        } else if (action.equals("Free")) {
            readFreeCourse();
        }
    }

    /**
     * Loads paid, active, course-based enrollments and rebuilds the list and click handling from
     * them. The results may be limited to schools of the company type named by filterValue, and an
     * empty string means no filter.
     */
    private void readSubjects(String filterValue) {
        boolean isFilterEmpty = filterValue.equals("");


        if (isFilterEmpty) {
            enrollmentRealmResults = realm.where(Enrollment.class)
                    .equalTo("isActive", true).and()
                    .equalTo("isCourseFree", false).and()
                    .equalTo("isCourseBased", true).findAll();
        } else {
            // The company type filter works by matching companyId against the ids that
            // School.idsOfCompanyType returns for filterValue.
            enrollmentRealmResults = realm.where(Enrollment.class)
                    .equalTo("isActive", true).and()
                    .equalTo("isCourseFree", false).and()
                    .equalTo("isCourseBased", true).in
                            ("companyId", School.idsOfCompanyType(realm, filterValue)).findAll();
        }

        HashMap<Course, ArrayList<CourseProgram>> hashMap = new HashMap<Course, ArrayList<CourseProgram>>();
        ArrayList<Course> courseArrayList = new ArrayList<>();
        // Each enrollment contributes its course unless the course is missing, has an empty uuid
        // or is an entrance exam. A course reached through two enrollments is added to the list
        // twice.
        for (Enrollment e : enrollmentRealmResults) {
            Course course = realm.where(Course.class).equalTo("uuid", e.getCourseId()).and().equalTo("isEntranceExam", false).findFirst();
            if (course != null && !course.getUuid().isEmpty()) {
                // Copies the live program results into a plain list so they fit the map's
                // ArrayList value type.
                ArrayList<CourseProgram> coursePrograms = new ArrayList(realm.where(CourseProgram.class).equalTo("courseId", course.getUuid()).findAll());
                courseArrayList.add(course);
                hashMap.put(course, coursePrograms);
            }
        }

        // Visibility follows the enrollment count, not the course list. For example, a single
        // enrollment whose course is an entrance exam still shows the card, with no groups in it.
        if (enrollmentRealmResults.size() != 0) {
            tvNoRecords.setVisibility(View.GONE);
            tvClickHere.setVisibility(View.GONE);
            cvCourses.setVisibility(View.VISIBLE);
        } else {
            cvCourses.setVisibility(View.GONE);
            tvNoRecords.setVisibility(View.VISIBLE);
            tvClickHere.setVisibility(View.GONE);
            tvNoRecords.setText("No records found");
            User user = new User(context);

            // First-time users get an invitation with a link to the school list in place of the
            // plain empty message.
            if (user.isFirstTime()) {
                tvClickHere.setVisibility(View.VISIBLE);
                tvNoRecords.setText("Sorry, it seems like you don't have any enrolled classes yet.\nWould like to enroll in one of our learning institutions?");
                tvClickHere.setText("Click Here");
                tvClickHere.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(context, SchoolListActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }

        // A fresh adapter is built on each load, and updateData is then called with the same map
        // and list.
        courseExpandableListAdapter = new CourseExpandableListAdapter(context, hashMap, courseArrayList, enrollmentRealmResults);
        elvCourses.setAdapter(courseExpandableListAdapter);
        courseExpandableListAdapter.updateData(hashMap, courseArrayList);

        // Replaces any handler left by the other tab, so clicks resolve against the enrollments
        // loaded here.
        elvCourses.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                Button btnAssessment = v.findViewById(R.id.btnViewAssessment);

                // Rows that contain an assessment button consume the click and do nothing here.
                if (btnAssessment != null) {
                    return true;
                }

                // Finds the enrollment for the clicked row's course. If the clicked program has no
                // ProgramSession stored, every iteration skips and the click does nothing.
                for (Enrollment e : enrollmentRealmResults) {
                    ProgramSession programSession = realm.where(ProgramSession.class).equalTo("programId", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId()).findFirst();
                    if (programSession == null) {
                        continue;
                    }

                    // Only the first enrollment whose course matches the group is used; the break
                    // below ends the search after it.
                    if (e.getCourseId().equals(courseArrayList.get(groupPosition).getUuid())) {
                        // Looked up before branching because the pending-assessment path uses it
                        // to choose between the sessions, the assessment screen and the pre-test
                        // prompt.
                        AnswerHeader answerHeader = realm.where(AnswerHeader.class).equalTo("enrollmentId", e.getId()).and().equalTo("isAssessmentTest", true).findFirst();

                        // The assessment is done or not required, so the sessions open unless the
                        // enrollment has expired.
                        if (e.hasTakenAssessment() || !e.isHasAssessmentTest()) {
                            if (e.isExpired()) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // Non-cancelable, so only Confirm closes it; Confirm's handler
                                // does nothing beyond the default dismissal.
                                builder.setTitle("Your units has expired.")
                                        .setMessage("You can't open this anymore, Please renew this subject")
                                        .setCancelable(false)
                                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {

                                            }
                                        })
                                        .create().show();
                            } else {
                                // SessionActivity receives the enrollment, the program id and the
                                // program itself.
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("ENROLLMENT", e);
                                bundle.putString("PROGRAM_ID", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId());
                                bundle.putParcelable("COURSE_PROGRAM", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                Intent intent = new Intent(context, SessionActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } else {
                            // The assessment is still pending, so a stored assessment answer
                            // header decides the next screen; with no header at all the user gets
                            // the pre-test prompt.
                            if (answerHeader != null && answerHeader.isAssessmentTest()) {
                                // A synced answer header lets the user into the sessions. An
                                // unsynced one reopens the assessment screen for the same
                                // enrollment and program.
                                if (answerHeader.isSynced()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("ENROLLMENT", e);
                                    bundle.putString("PROGRAM_ID", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId());
                                    bundle.putParcelable("COURSE_PROGRAM", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                    Intent intent = new Intent(context, SessionActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("ENROLLMENT", e);
                                    intent.putExtra("COURSE_PROGRAM", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                    intent.setClass(context, AssessmentExerciseActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                // No answer header yet, so ask the user to take the pre-test
                                // first.
                                validateCourseProgram(e, hashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                            }
                        }
                        break;
                    }
                }
                // Returning false leaves the click unconsumed for the list's default handling.
                return false;
            }
        });
    }

    /**
     * Same flow as readSubjects for free courses, but without the company filter and without
     * excluding entrance exams. The results stay local and are captured by this tab's click
     * handler.
     */
    private void readFreeCourse() {
        RealmResults<Enrollment> enrollmentRealmResults = realm.where(Enrollment.class)
                .equalTo("isActive", true).and()
                .equalTo("isCourseFree", true).and()
                .equalTo("isCourseBased", true).findAll();

        HashMap<Course, ArrayList<CourseProgram>> hashMap = new HashMap<Course, ArrayList<CourseProgram>>();
        ArrayList<Course> courseArrayList = new ArrayList<>();

        for (Enrollment e : enrollmentRealmResults) {
            Course course = realm.where(Course.class).equalTo("uuid", e.getCourseId()).findFirst();
            if (course != null && !course.getUuid().isEmpty()) {
                ArrayList<CourseProgram> coursePrograms = new ArrayList(realm.where(CourseProgram.class).equalTo("courseId", course.getUuid()).findAll());
                courseArrayList.add(course);
                hashMap.put(course, coursePrograms);
            }
        }

        // tvClickHere is not touched here, so it keeps whatever state readSubjects left it in.
        if (enrollmentRealmResults.size() != 0) {
            tvNoRecords.setVisibility(View.GONE);
            cvCourses.setVisibility(View.VISIBLE);

        } else {
            tvNoRecords.setVisibility(View.VISIBLE);
            tvNoRecords.setText("No results found");
            cvCourses.setVisibility(View.GONE);
        }


        // As in readSubjects, the adapter and the child-click handler are replaced wholesale.
        courseExpandableListAdapter = new CourseExpandableListAdapter(context, hashMap, courseArrayList, enrollmentRealmResults);
        elvCourses.setAdapter(courseExpandableListAdapter);
        courseExpandableListAdapter.updateData(hashMap, courseArrayList);

        elvCourses.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                Button btnAssessment = v.findViewById(R.id.btnViewAssessment);

                if (btnAssessment != null) {
                    return true;
                }

                // Same decision tree as the subject tab. The first enrollment matching the group's
                // course is used, then its assessment state and expiry choose between the
                // sessions, the assessment and the pre-test prompt.
                for (Enrollment e : enrollmentRealmResults) {
                    ProgramSession programSession = realm.where(ProgramSession.class).equalTo("programId", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId()).findFirst();
                    if (programSession == null) {
                        continue;
                    }

                    if (e.getCourseId().equals(courseArrayList.get(groupPosition).getUuid())) {
                        AnswerHeader answerHeader = realm.where(AnswerHeader.class).equalTo("enrollmentId", e.getId()).and().equalTo("isAssessmentTest", true).findFirst();

                        // Expiry is checked here only once the assessment is taken or not
                        // required. A pending pre-test goes to the assessment screen or the prompt
                        // without this check.
                        if (e.hasTakenAssessment() || !e.isHasAssessmentTest()) {
                            if (e.isExpired()) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Your units has expired.")
                                        .setMessage("You can't open this anymore, Please renew this subject")
                                        .setCancelable(false)
                                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {

                                            }
                                        })
                                        .create().show();
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("ENROLLMENT", e);
                                bundle.putString("PROGRAM_ID", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId());
                                bundle.putParcelable("COURSE_PROGRAM", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                Intent intent = new Intent(context, SessionActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } else {
                            if (answerHeader != null && answerHeader.isAssessmentTest()) {
                                // A synced answer header opens the sessions; an unsynced one sends
                                // the user back to AssessmentExerciseActivity.
                                if (answerHeader.isSynced()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("ENROLLMENT", e);
                                    bundle.putString("PROGRAM_ID", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition).getProgramId());
                                    bundle.putParcelable("COURSE_PROGRAM", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                    Intent intent = new Intent(context, SessionActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("ENROLLMENT", e);
                                    intent.putExtra("COURSE_PROGRAM", hashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                                    intent.setClass(context, AssessmentExerciseActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                validateCourseProgram(e, hashMap.get(courseArrayList.get(groupPosition)).get(childPosition));
                            }
                        }
                        break;
                    }
                }
                return false;
            }
        });

    }



    /**
     * Asks the user to take the pre-test. Continue either shows the expiry notice or opens
     * AssessmentExerciseActivity with the enrollment and program, while Not Now just cancels the
     * dialog.
     */
    private void validateCourseProgram(final Enrollment enrollment, final CourseProgram courseProgram) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Please take pre-test first.");

        String negativeText = "Not Now";
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        String positiveText = "Continue";
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Expiry is checked when Continue is tapped, not when the prompt
                            // opens.
                            if (enrollment.isExpired()) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Your units has expired.")
                                        .setMessage("You can't open this anymore, Please renew this subject")
                                        .setCancelable(false)
                                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {

                                            }
                                        })
                                        .create().show();
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("ENROLLMENT", enrollment);
                                intent.putExtra("COURSE_PROGRAM", courseProgram);
                                intent.setClass(context, AssessmentExerciseActivity.class);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            // Failures while starting the assessment are reported through
                            // Utility.showError rather than thrown.
                            Utility.showError(getSupportFragmentManager(), "Error validateCourseProgram: " + e.toString());
                        }
                    }
                });

        builder.create().show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the billing menu and hides its update item, leaving the filter item for
        // openFilterDialog.
        getMenuInflater().inflate(R.menu.menu_billing, menu);
        menu.findItem(R.id.action_update).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_filter) {
            openFilterDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the company type filter and, when it closes with a non-null status, reloads the
     * subject list filtered by that value. The result is applied to the subject query even while
     * the Free tab is highlighted, and the tab styling is not changed.
     */
    private void openFilterDialog() {
        FilterCompanyTypesDialogFragment filterFragment = new FilterCompanyTypesDialogFragment();
        filterFragment.show(getSupportFragmentManager(), "FILTER");
        filterFragment.setOnDismissListener(new DialogAlertInterfaces.onDataStringListener() {
            @Override
            public void onComplete(Bundle mResult) {
                if (mResult.getString("status") != null) {
                    String value = mResult.getString("status");
                    readSubjects(value);
                }
            }
        });

    }


    /**
     * Fetches approved enrollments through TransactionData off the main thread. Afterwards, on the
     * main thread, it offers a download when the server's record count differs from courseSize. As
     * an inner class it can call the activity's startActivity.
     */
    public class RequestApprovedEnrollments extends AsyncTask<String, Integer, String> {

        /**
         * Number of course groups shown when the task was created, taken from the adapter after
         * the first readSubjects.
         */
        private int courseSize;
        /**
         * Shadows the activity's context field; the activity passes itself in.
         */
        private Context context;
        /**
         * Empty means success. onFailure sets it to FAILED and an exception appends FAILED, and
         * any non-empty value makes onPostExecute skip the check.
         */
        private String message = "";
        /**
         * Raw body stored by onSuccess and parsed in onPostExecute.
         */
        private String response;

        public RequestApprovedEnrollments(Context context, int courseSize) {
            this.context = context;
            this.courseSize = courseSize;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // Only onSuccess(String) and onFailure affect the result; the other callbacks are
                // ignored.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {
                    }

                    @Override
                    public void onSuccess(String response) {
                        message = "";
                        RequestApprovedEnrollments.this.response = response;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                    }

                    @Override
                    public void onFailure(int statusCode, String response, String requestType) {
                        message = "FAILED";
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {
                    }
                });

                // The returned outcome is whatever message the listener has set by the time this
                // call returns.
                transactionData.requestApprovedEnrollments();
            } catch (Exception e) {
                message = message + "FAILED";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Parsing runs only when no failure was recorded. Any JSON error, such as a
                // missing records array, is caught and logged below.
                if (result.equals("")) {
                    boolean newEnrollment = false;
                    JSONObject jo = new JSONObject(response);
                    JSONArray ja = jo.getJSONArray("records");

                    // The loop body does not depend on x, so newEnrollment is true exactly when
                    // the array is non-empty and its length differs from courseSize. For example,
                    // 4 records with 3 groups shows the dialog, 3 with 3 does not, and 0 records
                    // never does.
                    for (int x = 0; x < ja.length(); x++) {
                        if (courseSize != ja.length()) {
                            newEnrollment = true;
                            break;
                        }
                    }

                    // The dialog cannot be cancelled and offers only Download, which opens
                    // DownloadActivity.
                    if (newEnrollment) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setIcon(context.getResources().getDrawable(R.drawable.ic_outline_date_range_24px));
                        builder.setTitle("Activated Enrollment")
                                .setMessage("Your enrollment request has been approved.")
                                .setCancelable(false)
                                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // startActivity here belongs to the enclosing activity.
                                        Intent intent = new Intent(context, DownloadActivity.class);
                                        startActivity(intent);
                                    }
                                })
                        ;
                        builder.create().show();
                    }
                }
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }
}
