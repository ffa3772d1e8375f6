package com.drarovik.yiasintelex.activities;

import android.content.Context;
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

import com.google.gson.Gson;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.AllEnrollmentsRequirementsAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.AllCompanyEnrollmentRequirement;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists, for each institution the student has a pending enrollment in, the documents that
 * institution requires. Opened with no extras from the dashboard's quick menu.
 */
public class EnrollmentsRequirementsListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private RecyclerView rvRequirements;
    private LinearLayout llRequirements;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvNoRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_enrollment_activity);

        context = this;
        setTitle("Your Enrollment Requirements");

        initializeUI();
        onRefresh();
    }

    private void initializeUI() {
        rvRequirements = findViewById(R.id.rvPendingEnrollment);
        llRequirements = findViewById(R.id.llPendingEnrollment);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        tvNoRecords = findViewById(R.id.tvNoRecords);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));
    }

    private void readRecords(ArrayList<AllCompanyEnrollmentRequirement.School> schools) {
        rvRequirements.setLayoutManager(new LinearLayoutManager(context));
        rvRequirements.setAdapter(new AllEnrollmentsRequirementsAdapter(context, schools));

        if (schools.size() == 0) {
            tvNoRecords.setVisibility(View.VISIBLE);
            rvRequirements.setVisibility(View.GONE);
            tvNoRecords.setText("You have no Enrollment Requirements!");
        } else {
            tvNoRecords.setVisibility(View.GONE);
            rvRequirements.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update) {
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        if (Utility.haveNetworkConnection(context)) {
            new DownloadRequirements().execute();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the pending enrollments, then the requirements of each of their institutions. An
     * empty result means success.
     */
    private class DownloadRequirements extends AsyncTask<String, Integer, String> {
        private String message = "";
        private String response;
        private ArrayList<AllCompanyEnrollmentRequirement.School> schools = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llRequirements.setVisibility(View.GONE);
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
                    public void onSuccess(String response) {
                        DownloadRequirements.this.response = response;
                    }

                    @Override
                    public void onFailure(int statusCode, String statusMessage, String requestType) {
                        message = statusMessage;
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }
                });

                transactionData.downloadPendingEnrollment();
                if (!message.equals("")) {
                    return message;
                }
                JSONArray enrollments = new JSONObject(response).getJSONArray("school_enrollments");
                ArrayList<Integer> companyIds = new ArrayList<>();
                for (int i = 0; i < enrollments.length(); i++) {
                    JSONObject enrollment = enrollments.getJSONObject(i);
                    int companyId = enrollment.getInt("company");
                    if (companyIds.contains(companyId)) {
                        continue;
                    }
                    companyIds.add(companyId);

                    transactionData.viewEnrollmentRequirements(companyId);
                    if (!message.equals("")) {
                        return message;
                    }
                    JSONArray requirements = new JSONArray(response);
                    if (requirements.length() == 0) {
                        continue;
                    }
                    JSONObject school = new JSONObject();
                    school.put("company__name", enrollment.getString("company__name"));
                    school.put("requirements", requirements);
                    schools.add(new Gson().fromJson(school.toString(), AllCompanyEnrollmentRequirement.School.class));
                }
            } catch (Exception ex) {
                return "failed " + ex.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                llRequirements.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);

                if (message.equals("")) {
                    readRecords(schools);
                } else {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Debugger.logD("onPostExecute " + ex.getMessage());
            }
        }
    }
}
