/*
 * Lists pending enrollments downloaded through TransactionData in a RecyclerView, refreshed on
 * start, by swipe-down or by the update menu item. All three paths go through onRefresh, which
 * checks connectivity and starts a DownloadPendingEnrollment task. That task hides the content
 * layout and shows the spinner, runs the request off the main thread, then parses the
 * "school_enrollments" array on the main thread and hands it to readRecords. readRecords swaps in
 * a new adapter and toggles between the list and the no-records text. The views found in
 * initializeUI must exist before any refresh runs, so onCreate calls it first.
 */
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
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.PendingEnrollmentAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.PendingEnrollment;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingEnrollmentListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to the activity in onCreate; used for the adapter, toasts, the network check and
     * TransactionData.
     */
    private Context context;
    private RecyclerView rvPendingEnrollment;
    /**
     * Rebuilt on each readRecords call, never updated in place.
     */
    private PendingEnrollmentAdapter pendingEnrollmentAdapter;
    /**
     * Content container, hidden while a download runs and shown again when it finishes, whatever
     * the outcome.
     */
    private LinearLayout llPendingEnrollment;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvNoRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_enrollment_activity);

        context = this;
        setTitle("Your Pending Enrollments");

        // Must come before onRefresh, which uses swipeRefreshLayout at once.
        initializeUI();

        // Initial load, through the same path a swipe or the update item takes.
        onRefresh();
    }

    /**
     * Any exception during lookup or styling is only logged, so the fields not yet assigned stay
     * null.
     */
    private void initializeUI(){
        try{
            rvPendingEnrollment = findViewById(R.id.rvPendingEnrollment);
            llPendingEnrollment = findViewById(R.id.llPendingEnrollment);
            swipeRefreshLayout = findViewById(R.id.swipe_container);
            tvNoRecords = findViewById(R.id.tvNoRecords);

            // This activity's onRefresh then runs on each swipe-down.
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeColors(
                    getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorAccent),
                    getResources().getColor(android.R.color.holo_red_dark),
                    getResources().getColor(android.R.color.holo_blue_dark),
                    getResources().getColor(android.R.color.holo_orange_dark));

            swipeRefreshLayout.setProgressViewOffset(false,
                    getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                    getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));
        }
        catch(Exception ex){
            Debugger.logD("initializeUI " + ex.getMessage());
        }
    }

    //region READ RECORDS
    private void readRecords(ArrayList<PendingEnrollment> pendingEnrollments) {

        // A fresh layout manager and adapter are built on every call, so the list always shows
        // exactly the last parsed array.
        rvPendingEnrollment.setLayoutManager(new LinearLayoutManager(context));
        pendingEnrollmentAdapter = new PendingEnrollmentAdapter(context, pendingEnrollments);
        rvPendingEnrollment.setAdapter(pendingEnrollmentAdapter);

        // An empty list still gets an adapter, but the RecyclerView is hidden behind the
        // no-records text.
        if (pendingEnrollments.size()== 0){
            tvNoRecords.setVisibility(View.VISIBLE);
            rvPendingEnrollment.setVisibility(View.GONE);
            tvNoRecords.setText("You have no Pending Enrollments!");
        }
        else {
            tvNoRecords.setVisibility(View.GONE);
            rvPendingEnrollment.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region UPDATE SECTION

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_update) {
            // A menu tap, unlike a swipe, doesn't start the spinner itself, so it is set here
            // before the shared refresh path.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        try{
            // When offline, no task starts and the current list stays; the spinner a swipe or menu
            // tap started is stopped and a warning shown.
            if (Utility.haveNetworkConnection(context)){

                // A new task on each call, so a refresh while one is running starts a second one.
                new DownloadPendingEnrollment().execute();
            }
            else {
                swipeRefreshLayout.setRefreshing(false);
                Toasty.warning(context,
                        getString(R.string.internet_connection_required),
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ex){
            Debugger.logD("onRefresh " + ex.getMessage());
        }
    }

    private class DownloadPendingEnrollment extends AsyncTask<String, Integer, String> {
        /**
         * Stays empty unless onFailure sets "failed"; returned as the task result.
         */
        private String message = "";
        /**
         * Raw body from onSuccess, parsed later in onPostExecute.
         */
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            llPendingEnrollment.setVisibility(View.GONE);

            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                TransactionData transactionData = new TransactionData(context);

                // Only onSuccess(String) and onFailure record anything; the other callbacks are
                // ignored.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess(String response) {

                        DownloadPendingEnrollment.this.response = response;
                    }

                    @Override
                    public void onFailure(int statusCode, String statusMessage, String requestType) {

                        message = "failed";
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                });

                // message and response are read right after this returns, so only callbacks that
                // have run by then shape the result.
                transactionData.downloadPendingEnrollment();

            }
            catch (Exception ex) {
                // The exception's text replaces message as the result.
                return ex.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {

                llPendingEnrollment.setVisibility(View.VISIBLE);

                swipeRefreshLayout.setRefreshing(false);

                // Only a message containing "failed" takes the warning path, as a refused or
                // unanswered request leaves it. The empty default and any exception text that
                // lacks the word go on to parsing.
                if (message.contains("failed")) {

                    Toasty.warning(context,
                            "Failed to download ",
                            Toast.LENGTH_LONG).show();

                } else {
                    // Expects an object such as {"school_enrollments":[...]}; a null response or
                    // missing key throws, and the catch only logs it, leaving the previous list on
                    // screen.
                    JSONObject jsonObject = new JSONObject(response);

                    JSONArray arraySchoolEnrollmentDetails = jsonObject.getJSONArray("school_enrollments");

                    // The TypeToken gives Gson the full generic type, so each array element
                    // becomes a PendingEnrollment.
                    ArrayList<PendingEnrollment> pendingEnrollments = new Gson().fromJson(
                            arraySchoolEnrollmentDetails.toString(), new TypeToken<ArrayList<PendingEnrollment>>() {
                            }.getType());

                    readRecords(pendingEnrollments);
                }

            } catch (Exception ex) {
                // Spinner and layout were already restored above, so a parse error changes nothing
                // on screen.
                Debugger.logD("onPostExecute " + ex.getMessage());
            }
        }
    }
    //endregion
}
