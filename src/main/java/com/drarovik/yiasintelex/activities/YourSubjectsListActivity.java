/*
 * Shows the user's enrolled subjects, downloaded from the server and parsed into Enrollment
 * objects. onCreate opens a Realm instance, sets up the swipe refresher and starts the first load
 * through onRefresh; the same path runs on a swipe and on the update menu action. onRefresh checks
 * connectivity and starts RequestEnrolledSubjects, whose background step asks TransactionData for
 * the list and keeps the raw JSON passed to the listener's onSuccess callback. onPostExecute then
 * parses that text, and readRecords installs a fresh adapter. Row buttons open dialogs keyed by
 * course id or, for the pre-test, the assessment activity once a matching CourseProgram is found
 * in Realm.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.EnrolledSubjectsAdapter;
import com.drarovik.yiasintelex.dialogFragments.ContactTeacherDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.OutlineDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.ShowAttachmentsDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YourSubjectsListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        EnrolledSubjectsAdapter.ItemShowClickListener,EnrolledSubjectsAdapter.ItemContactClickListener,
        EnrolledSubjectsAdapter.ItemOutlineClickListener,EnrolledSubjectsAdapter.PreTestClickListener {

    private RecyclerView rvEnrolledSubjects;
    private SwipeRefreshLayout srlEnrolledSubjects;
    private Enrollment enrollment;
    private Context context;
    private EnrolledSubjectsAdapter enrolledSubjectsAdapter;
    /**
     * Opened in onCreate and closed in onDestroy; only onPreTestClick queries it.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.your_subjects_list_activity);
        realm = Realm.getDefaultInstance();
        setTitle("Your Enrolled Subjects");
        context = YourSubjectsListActivity.this;
        initializeUI();
        // Starts the first download at once, so the list fills without a swipe; without a network
        // the refresher is stopped and a warning is shown instead.
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private void initializeUI() {
        rvEnrolledSubjects = findViewById(R.id.rvEnrolledSubjects);
        srlEnrolledSubjects = findViewById(R.id.srlEnrolledSubjects);
        srlEnrolledSubjects.setOnRefreshListener(this);
        srlEnrolledSubjects.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));
        srlEnrolledSubjects.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));
    }

    /**
     * Builds a new layout manager and adapter on every call rather than updating the old ones,
     * then makes this activity the handler for all four row actions. The click callbacks read rows
     * from enrolledSubjectsAdapter, so they rely on this having run first.
     */
    private void readRecords(ArrayList<Enrollment> enrollments) {
        rvEnrolledSubjects.setLayoutManager(new LinearLayoutManager(context));
        enrolledSubjectsAdapter = new EnrolledSubjectsAdapter(context, enrollments);
        enrolledSubjectsAdapter.setShowClickListener(this);
        enrolledSubjectsAdapter.setContactClickListener(this);
        enrolledSubjectsAdapter.setOutlineClickListener(this);
        enrolledSubjectsAdapter.setPreTestClickListener(this);
        rvEnrolledSubjects.setAdapter(enrolledSubjectsAdapter);
        enrolledSubjectsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemShowClick(View view, int position) {
        // Kept in the field as the last shown enrollment; the dialog receives it as a Parcelable
        // under "ENROLLMENT".
        enrollment = enrolledSubjectsAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putParcelable("ENROLLMENT", enrollment);
        ShowAttachmentsDialogFragment showAttachmentsDialogFragment = new ShowAttachmentsDialogFragment();
        showAttachmentsDialogFragment.setArguments(bundle);
        showAttachmentsDialogFragment.show(getSupportFragmentManager(),"Show Attachments");
    }

    @Override
    public void onItemContactClick(View view, int position) {
        ContactTeacherDialogFragment dialogFragment = new ContactTeacherDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("courseId", enrolledSubjectsAdapter.getItem(position).getCourseId());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(),"Contact Teacher");
    }

    @Override
    public void onItemOutlineClick(Enrollment enrollment) {
        OutlineDialogFragment outlineDialogFragment = new OutlineDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("courseId",enrollment.getCourseId());
        outlineDialogFragment.setArguments(bundle);
        outlineDialogFragment.show(getSupportFragmentManager(),"Outline");
    }

    @Override
    public void onPreTestClick(Enrollment enrollment) {
        // Looks up the first locally stored CourseProgram whose courseId matches the row; if none
        // is stored, the tap does nothing.
        CourseProgram courseProgram = realm.where(CourseProgram.class).equalTo("courseId",enrollment.getCourseId()).findFirst();
        if (courseProgram!=null) {
            Intent intent = new Intent();
            intent.putExtra("ENROLLMENT", enrollment);
            intent.putExtra("COURSE_PROGRAM", courseProgram);
            intent.setClass(context, AssessmentExerciseActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update) {
            // Shows the spinner at once; onPreExecute sets it again when the task starts, and the
            // offline branch of onRefresh turns it off.
            srlEnrolledSubjects.setRefreshing(true);
            onRefresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        try {
            if (Utility.haveNetworkConnection(context)) {
                new RequestEnrolledSubjects().execute();
            } else {
                srlEnrolledSubjects.setRefreshing(false);
                Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception while checking the network or starting the task is only logged.
            Debugger.logD("onRefresh "+e.getMessage());}
    }

    private class RequestEnrolledSubjects extends AsyncTask<String, Integer, String> {

        /**
         * Raw JSON text set by the listener's onSuccess(String); it stays null if that callback
         * never runs.
         */
        private String response;
        /**
         * Empty on success, so doInBackground returns "" unless an exception supplies its own
         * message.
         */
        private String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            srlEnrolledSubjects.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onSuccess(String data) {
                        response = data;
                    }

                    @Override
                    public void onFailure(int resultCode, String responseBody, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                });
                transactionData.requestEnrolledSubjects();
            } catch (Exception e) {

                // The exception message becomes the result; onPostExecute treats it as a failure
                // only if it contains "failed".
                return e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                srlEnrolledSubjects.setRefreshing(false);
                // Any other result, including the empty success string, goes on to parse response
                // as a JSON array.
                if (result.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                } else {
                    JSONArray jsonArray = new JSONArray(response);
                    ArrayList<Enrollment> enrollments = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject properties = jsonArray.getJSONObject(i);
                        Enrollment enrollment = new Enrollment();
                        // Missing keys fall back to defaults: id 0, course_id and code "",
                        // is_active false, company 0. For
                        // {"id":5,"course_id":"C1","has_assessment_test":true,"has_taken_assessment_test":false}
                        // this gives id 5, courseId "C1", inactive, code "", company 0.
                        enrollment.setId(properties.has("id") ? properties.getInt("id") : 0);
                        enrollment.setCourseId(properties.has("course_id") ? properties.getString("course_id") : "");
                        enrollment.setActive(properties.has("is_active") && properties.getBoolean("is_active"));
                        enrollment.setCode(properties.has("code") ? properties.getString("code") : "");
                        // These two keys have no default. If either is absent, getBoolean throws,
                        // the catch below logs it and readRecords is skipped, so the list on
                        // screen is left as it was.
                        enrollment.setHasAssessmentTest(properties.getBoolean("has_assessment_test"));
                        enrollment.setHasTakenAssessment(properties.getBoolean("has_taken_assessment_test"));
                        enrollment.setCompanyId(properties.has("company") ? properties.getInt("company") : 0);
                        enrollments.add(enrollment);
                    }

                    readRecords(enrollments);
                }
            } catch (Exception e) {
                // Parse errors and a null response end up here and are only logged; the refresher
                // was already stopped above.
                Debugger.logD("onPostExecute "+e.getMessage());
            }
        }
    }
}
