/*
 * Downloads the user's school entrance exams from the server and lists them; tapping one opens its
 * results screen. onCreate, the swipe gesture and the update menu item all go through onRefresh,
 * which checks the connection and starts a DownloadPendingEnrollment task. That task hides the
 * list container and shows the spinner, runs the request off the main thread, then builds
 * Enrollment objects from the reply. It hands them to readRecords, which installs a new adapter or
 * shows a no-records message. The list lives only in memory and is rebuilt on each successful
 * download.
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
import com.drarovik.yiasintelex.adapters.SchoolsEntranceExamAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the refresh listener and as the adapter's click listener.
 */
public class SchoolsEntranceExamsListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SchoolsEntranceExamAdapter.ItemClickListener {
    private Realm realm;

    private RecyclerView rvPendingEnrollment;
    private TextView tvNoRecords;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llPendingEnrollment;
    /**
     * The last tapped row, set in onItemClick.
     */
    private Enrollment enrollment;
    private SchoolsEntranceExamAdapter schoolEntranceExamAdapter;
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pending_enrollment_activity);

        // Opened here and closed in onDestroy.
        realm = Realm.getDefaultInstance();
        context = this;

        setTitle("Your Institution Entrance Exams");

        initializeUI();

        onRefresh();
    }


    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }


    private void initializeUI() {
        try {
            rvPendingEnrollment     = findViewById(R.id.rvPendingEnrollment);
            llPendingEnrollment     = findViewById(R.id.llPendingEnrollment);
            swipeRefreshLayout      = findViewById(R.id.swipe_container);
            tvNoRecords             = findViewById(R.id.tvNoRecords);

            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorAccent),
                    getResources().getColor(android.R.color.holo_red_dark),
                    getResources().getColor(android.R.color.holo_blue_dark),
                    getResources().getColor(android.R.color.holo_orange_dark));
            // Moves the spinner's start and end positions to the refresher_offset and
            // refresher_offset_end dimensions.
            swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                    getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));
        } catch (Exception e) {
            Debugger.logD("initializeUI " + e.getMessage());
        }
    }


    /**
     * Replaces the adapter with one over the given list and switches between the list and the
     * empty message. Example: a reply with two exams shows two rows and hides tvNoRecords, while
     * an empty array hides the RecyclerView and sets the message text.
     */
    private void readRecords(ArrayList<Enrollment> entranceExams) {
        rvPendingEnrollment.setLayoutManager(new LinearLayoutManager(context));
        schoolEntranceExamAdapter = new SchoolsEntranceExamAdapter(context, entranceExams);
        schoolEntranceExamAdapter.setClickListener(this);

        rvPendingEnrollment.setAdapter(schoolEntranceExamAdapter);

        if(entranceExams.size() == 0) {
            tvNoRecords.setVisibility(View.VISIBLE);
            rvPendingEnrollment.setVisibility(View.GONE);
            tvNoRecords.setText("You have no school entrance exams!");
        } else {
            tvNoRecords.setVisibility(View.GONE);
            rvPendingEnrollment.setVisibility(View.VISIBLE);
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_update) {
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRefresh() {
        try {
            if(Utility.haveNetworkConnection(context)) {
                // Each refresh creates a new task, since an AsyncTask can run only once.
                new DownloadPendingEnrollment().execute();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Debugger.logD("onRefresh " + e.getMessage());
        }
    }

    /**
     * Ignores rows whose company id parsed as 0, including those whose company had no id key. Any
     * other row opens ReviewSchoolEntranceExamResultsActivity with the company id, course uuid and
     * enrollment id as extras.
     */
    @Override
    public void onItemClick(int position) {
        enrollment = schoolEntranceExamAdapter.getItem(position);

        if ((enrollment != null) && (enrollment.getCompanyId() != 0)) {
            Intent intent = new Intent();
            intent.putExtra("company_id", enrollment.getCompanyId());
            intent.putExtra("course_id", enrollment.getCourseId());
            intent.putExtra("enrollment_id", enrollment.getId());
            intent.setClass(context, ReviewSchoolEntranceExamResultsActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Runs downloadSchoolsSubjectsEntranceExams off the main thread. Its result is empty on
     * success or the exception message on failure, while the reply body arrives in response
     * through the listener.
     */
    private class DownloadPendingEnrollment extends AsyncTask<String, Integer, String> {
        /**
         * message is never changed, so a run without an exception always returns empty text.
         */
        private String message = "", response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hidden while the download runs and shown again at the start of onPostExecute,
            // whatever the outcome.
            llPendingEnrollment.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess(String data) {
                        // Stores the JSON body that onPostExecute parses.
                        response = data;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    // Failures are not recorded here: downloadSchoolsSubjectsEntranceExams then
                    // throws, and its text ("... failed") takes the warning path.
                    @Override
                    public void onFailure(int httpStatusCode, String error, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });

                transactionData.downloadSchoolsSubjectsEntranceExams();
            } catch (Exception e) {
                // The exception text becomes the result; onPostExecute treats it as a failure only
                // if it contains "failed".
                return e.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                llPendingEnrollment.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);

                // The match is a case-sensitive substring test: "Download failed" warns, while any
                // other text, including an empty one, goes on to parse response.
                if (result.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                } else {
                    // Expects an object with a schools_entrance_exams array. Each element must
                    // hold a course object that holds a company object, or getJSONObject throws;
                    // the whole list update is then skipped and the error logged.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("schools_entrance_exams");
                    ArrayList<Enrollment> entranceExams = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        JSONObject course = jsonObject.getJSONObject("course");
                        JSONObject company = course.getJSONObject("company");

                        Enrollment enrollment = new Enrollment();
                        // A missing id key falls back to 0 and a missing uuid to an empty string.
                        // A company id of 0 later makes the row ignore taps.
                        enrollment.setId(jsonObject.has("id") ? jsonObject.getInt("id") : 0);
                        enrollment.setCourseId(course.has("uuid") ? course.getString("uuid") : "");
                        enrollment.setCompanyId(company.has("id") ? company.getInt("id") : 0);
                        entranceExams.add(enrollment);
                    }

                    // Replaces whatever the previous download showed.
                    readRecords(entranceExams);
                }
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }
}
