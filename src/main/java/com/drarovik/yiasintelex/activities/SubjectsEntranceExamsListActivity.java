/*
 * Shows the entrance exams for the user's subjects as a refreshable list and opens a course's
 * results from local data. A refresh (on create, by swipe or from the update menu item) checks the
 * network and runs DownloadPendingEnrollment. That task fetches the exam list through
 * TransactionData and, back on the main thread, parses it into Course objects handed to
 * readRecords. Tapping a row looks up the course's Enrollment in the Realm opened in onCreate and
 * closed in onDestroy, so that Realm can only be used between those two calls.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.SubjectEntranceExamsAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectsEntranceExamsListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SubjectEntranceExamsAdapter.ItemClickListener {

    private Realm realm;
    private Context context;

    private SubjectEntranceExamsAdapter subjectEntranceExamsAdapter;

    // UI references
    private LinearLayout llPendingEnrollment;
    private RecyclerView rvPendingEnrollment;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Holds the course from the most recent tap; set in onItemClick.
     */
    private Course course;
    private TextView tvNoRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_enrollment_activity);

        realm = Realm.getDefaultInstance();
        context = this;

        // set the layout title
        setTitle("Your Subjects Pre Tests");

        // allocate UI components
        initializeUI();

        // Called directly rather than through the swipe layout, so the first load goes through the
        // same network check and download path as a manual refresh.
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private void initializeUI() {
        // Any exception is only logged, so views found before the failure stay set and later ones
        // remain null.
        try {
            rvPendingEnrollment = findViewById(R.id.rvPendingEnrollment);
            llPendingEnrollment = findViewById(R.id.llPendingEnrollment);
            swipeRefreshLayout = findViewById(R.id.swipe_container);
            tvNoRecords = findViewById(R.id.tvNoRecords);

            swipeRefreshLayout.setOnRefreshListener(this);
            // The refresh indicator cycles through these five colors while spinning.
            swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary)
                    , getResources().getColor(R.color.colorAccent)
                    , getResources().getColor(android.R.color.holo_red_dark)
                    , getResources().getColor(android.R.color.holo_blue_dark)
                    , getResources().getColor(android.R.color.holo_orange_dark));

            swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset), getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

        } catch (Exception e) {
            Debugger.logD("initializeUI " + e.getMessage());
        }
    }

    /**
     * Replaces the whole list on each call: a new layout manager and adapter are set, so nothing
     * carries over from the previous download.
     */
    private void readRecords(ArrayList<Course> courses) {
        rvPendingEnrollment.setLayoutManager(new LinearLayoutManager(context));
        subjectEntranceExamsAdapter = new SubjectEntranceExamsAdapter(context, courses);
        subjectEntranceExamsAdapter.setClickListener(SubjectsEntranceExamsListActivity.this);
        rvPendingEnrollment.setAdapter(subjectEntranceExamsAdapter);

        // An empty download, such as an empty "subjects_entrance_exams" array, swaps the list for
        // the no-records message.
        if (courses.size() == 0) {
            tvNoRecords.setVisibility(View.VISIBLE);
            rvPendingEnrollment.setVisibility(View.GONE);
            tvNoRecords.setText("You have no subject Pre Tests");
        } else {
            tvNoRecords.setVisibility(View.GONE);
            rvPendingEnrollment.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update) {
            // Shows the indicator at once because a menu refresh has no swipe gesture to show it;
            // the item is still passed on to super.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        try {
            // When offline the indicator is turned off here, because no task will run to clear it.
            if (!Utility.haveNetworkConnection(context)) {
                swipeRefreshLayout.setRefreshing(false);
                Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
                return;
            }
            new DownloadPendingEnrollment().execute();
        } catch (Exception e) {
            Debugger.logD("onRefresh " + e.getMessage());
        }
    }

    @Override
    public void onItemClick(int position) {
        course = subjectEntranceExamsAdapter.getItem(position);

        // findFirst returns the first stored Enrollment whose courseId equals the course uuid, or
        // null if there is none.
        Enrollment enrollment = realm.where(Enrollment.class)
                .equalTo("courseId", course.getUuid())
                .findFirst();

        // With no matching enrollment, or one whose companyId is 0, the tap has no effect and
        // shows no message.
        if (enrollment == null || enrollment.getCompanyId() == 0) return;

        // The review screen receives the company id, course uuid and enrollment id as extras under
        // these keys.
        Intent intent = new Intent();
        intent.putExtra("company_id", enrollment.getCompanyId());
        intent.putExtra("course_id", course.getUuid());
        intent.putExtra("enrollment_id", enrollment.getId());
        intent.setClass(context, ReviewSubjectEntranceExamResultsActivity.class);
        startActivity(intent);
    }

    /**
     * Downloads the exam list off the main thread and builds the list on it; while it runs, the
     * container is hidden and the refresh indicator is shown.
     */
    private class DownloadPendingEnrollment extends AsyncTask<String, Integer, String> {

        /**
         * Nothing assigns message, so a call that returns normally gives an empty result; only a
         * thrown exception puts text into the result.
         */
        private String message = "";
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            llPendingEnrollment.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... args) {

            String result;

            try {
                final TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {
                    }

                    @Override
                    public void onSuccess(String data) {
                        // Stored for onPostExecute; if this never fires, response stays null and
                        // parsing there throws.
                        response = data;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                    }

                    // Failures are not recorded here: downloadSchoolsSubjectsEntranceExams then
                    // throws, and its text ("... failed") takes the warning path.
                    @Override
                    public void onFailure(int statusCode, String errorMsg, String requestType) {
                    }
                });
                transactionData.downloadSchoolsSubjectsEntranceExams();

                result = message;
            } catch (Exception e) {
                // If the exception carries no message, result is null and the contains check in
                // onPostExecute throws; that is caught and logged after the container and
                // indicator have already been restored.
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                llPendingEnrollment.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);

                // Any result containing "failed" gets a fixed warning, and the list keeps what it
                // showed before.
                if (result.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                } else {
                    // A body that is not the expected object throws here. The error is only
                    // logged and the list keeps its previous contents.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("subjects_entrance_exams");

                    ArrayList<Course> courses = new ArrayList<>();

                    Course examCourse;
                    JSONObject examJson, courseJson;
                    // Each array element adds exactly one Course, so the list length matches the
                    // array length; an element with no "course" object adds a Course left as
                    // constructed.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        examJson = jsonArray.getJSONObject(i);

                        examCourse = new Course();

                        if (examJson.has("course")) {
                            courseJson = examJson.getJSONObject("course");
                            // A missing uuid or name becomes "", so for
                            // [{"course":{"name":"Math"}}] the list holds one Course named Math
                            // with uuid "".
                            examCourse.setUuid(courseJson.has("uuid") ? courseJson.getString("uuid") : "");
                            examCourse.setName(courseJson.has("name") ? courseJson.getString("name") : "");
                        }

                        courses.add(examCourse);
                    }

                    readRecords(courses);
                }
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }

    }
}
