/*
 * Shows the institutions stored in the local Realm database as a searchable list and refreshes
 * that store from the server. onCreate opens the Realm and calls onRefresh, which starts a
 * DownloadSchoolsEntranceInfo task for the full list. Tapping a row starts the same task type to
 * fetch that school's entrance details, and tapping a view inside the row opens an
 * enrollment-requirements dialog. The outer action field chooses what a task does and must be set
 * before the task is built, because the task copies it then. Each finished task stops the spinner
 * and rebuilds the list from Realm through readRecords, the same method that search calls.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.SchoolsAdapter;
import com.drarovik.yiasintelex.dialogFragments.ViewEnrollmentRequirementsDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.UserSession;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONObject;

/**
 * Acts as its own refresh listener and as both of SchoolsAdapter's click listeners, so the adapter
 * made in readRecords sends row taps and inner-view taps back to this activity.
 */
public class SchoolListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SchoolsAdapter.ItemClickListener, SchoolsAdapter.ItemViewClickListener {
    /**
     * Opened in onCreate and closed in onDestroy; every query in readRecords runs on it, and the
     * results the adapter holds come from it.
     */
    private Realm realm;

    private RecyclerView rvLearningCenter;
    /**
     * Set from the adapter on either kind of tap; its id is what the download task or the dialog
     * receives.
     */
    private School selectedSchool;
    /**
     * Replaced by readRecords; holds either every school or only those whose name matched the
     * search, and backs the current adapter.
     */
    private RealmResults<School> schoolRealmResults;
    private SchoolsAdapter schoolsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The activity itself, stored in onCreate so the inner task and listeners can pass it on.
     */
    private Context context;
    /**
     * Copied by each DownloadSchoolsEntranceInfo when it is made, so it must be set before the
     * task is created; a later change leaves a running task as it is.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.school_activity);

        // Must come before onRefresh, whose task ends by querying this instance in readRecords.
        realm = Realm.getDefaultInstance();
        context = this;

        setTitle("Institutions");

        initializeUI();

        // Starts a download at once. With no connection this only warns, and the list stays empty
        // until a refresh finishes or a search is typed, since nothing else here calls
        // readRecords.
        onRefresh();
    }


    @Override
    protected void onDestroy() {
        // Releases the instance opened in onCreate.
        realm.close();
        super.onDestroy();
    }


    private void initializeUI() {
        rvLearningCenter = findViewById(R.id.rvLearningCenters);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner cycles through these five colors.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent), getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark), getResources().getColor(android.R.color.holo_orange_dark));
    }


    /**
     * Rebuilds the list for a search text. An empty string shows every stored school; anything
     * else keeps only schools whose name contains it, ignoring case. A new layout manager and a
     * new adapter are made on each call rather than updating the old ones. It runs on every
     * keystroke in the search box and after every finished download.
     */
    private void readRecords(String keywords) {
        if(!keywords.equals("")) {
            // Example: keywords "san" against the names "San Pedro", "Pasan" and "Lyceum" matches
            // the first two. Their ids, say 3 and 7, fill ids, and the second query returns
            // exactly those two rows.
            RealmResults<School> schools = realm.where(School.class)
                    .contains("name", keywords, Case.INSENSITIVE)
                    .findAll();
            schools.load();

            // Sized from the match count, so there is one slot for each matching school.
            Integer[] ids = new Integer[schools.size()];

            if(schools.isLoaded()) {
                for (int i = 0; i < schools.size(); i++){
                    School school = schools.get(i);
                    ids[i] = school.getId();
                }

                // A second query by id builds the result set that the adapter shows. If the first
                // query were not loaded, schoolRealmResults would keep its earlier value.
                schoolRealmResults = realm.where(School.class).in("id", ids).findAll();
                schoolRealmResults.load();
            }
        } else {
            schoolRealmResults = realm.where(School.class).findAll();
            schoolRealmResults.load();
        }

        // The screen changes only when the results are loaded. The two listeners set here are what
        // route taps to onItemClick and onItemViewClick.
        if(schoolRealmResults.isLoaded()) {
            rvLearningCenter.setLayoutManager(new LinearLayoutManager(context));
            schoolsAdapter = new SchoolsAdapter(context, schoolRealmResults);
            schoolsAdapter.setClickListener(this);
            schoolsAdapter.setViewClickListener(this);

            rvLearningCenter.setAdapter(schoolsAdapter);
            schoolsAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Fetches the tapped school's entrance details online; on success the task parses the reply
     * and opens EnrollmentStepsActivity. Without a connection it clears the spinner and warns
     * instead. Any exception is only logged.
     */
    @Override
    public void onItemClick(final int position) {
        try {
            selectedSchool = schoolsAdapter.getItem(position);

            if(Utility.haveNetworkConnection(context)) {
                // Set before the task is made, as the task copies it.
                action = "download_school_entrance_info";
                new DownloadSchoolsEntranceInfo(context, selectedSchool .getId()).execute();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                Toasty.warning(context, getResources().getString(R.string.internet_connection_required)).show();
            }
        } catch (Exception e) {
            Debugger.logD("onItemClick " + e.getMessage());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_update, menu);
        // The search view is wired here, so filtering works only once the options menu has been
        // created.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                readRecords(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every edit; clearing the box passes "" and so brings back every
                // school.
                readRecords(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_update) {
            // Turns the spinner on first, as the swipe gesture would; with no connection onRefresh
            // turns it off again.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRefresh() {
        // Downloads the full school list. The 0 passed as school id is not read by the
        // download_schools branch.
        if(Utility.haveNetworkConnection(context)) {
            action = "download_schools";
            new DownloadSchoolsEntranceInfo(context, 0).execute();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getResources().getString(R.string.internet_connection_required)).show();
        }
    }


    /**
     * Does no connection check; it only hands the tapped school's id to the dialog under the key
     * school_id.
     */
    @Override
    public void onItemViewClick(final int position) {
        selectedSchool = schoolsAdapter.getItem(position);

        Bundle args = new Bundle();
        args.putInt("school_id", selectedSchool .getId());

        ViewEnrollmentRequirementsDialogFragment dialogFragment = new ViewEnrollmentRequirementsDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "View Enrollment Requirements");
    }


    /**
     * Runs one request, chosen by action, off the main thread. doInBackground leaves its outcome
     * in message, where empty means success, and for entrance info leaves the reply body in
     * response; onPostExecute then reads both on the main thread.
     */
    public class DownloadSchoolsEntranceInfo extends AsyncTask<String, Integer, String> {
        /**
         * Being final and read by both doInBackground and onPostExecute, this one copied value
         * picks both the request and how its result is handled.
         */
        private final String action = SchoolListActivity.this.action;
        /**
         * message starts empty, so a request whose listener never reports a failure counts as a
         * success. response stays null until onSuccess(String) fills it.
         */
        private String message = "", response;

        private Context context;
        private int schoolId;


        public DownloadSchoolsEntranceInfo (Context context, int schoolId) {
            this.context = context;
            this.schoolId = schoolId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the spinner for both entry points, including row taps, which do not start it
            // themselves.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The callbacks write message and response, and message is returned right after
                // the switch. A callback that has not run by then does not change the returned
                // result.
                switch (action) {
                    case "download_schools":
                        TransactionData transactionData = new TransactionData(context);
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onSuccess(String response) {
                                // Keeps the result empty, which onPostExecute treats as success.
                                DownloadSchoolsEntranceInfo.this.message = "";
                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onFailure(int httpStatusCode, String error, String requestType) {
                                // Any non-empty text sends onPostExecute down the warning path.
                                message = "FAILED";
                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }
                        });

                        transactionData.downloadSchools();
                        break;

                    case "download_school_entrance_info":
                        TransactionData trans = new TransactionData(context);
                        trans.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onSuccess(String message) {
                                // Holds the JSON body that onPostExecute parses for the school's
                                // entrance details.
                                response = message;
                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onFailure(int httpStatusCode, String error, String requestType) {
                                // The error text becomes the result, so a non-empty error skips
                                // parsing and shows the warning.
                                message = error;
                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }
                        });

                        trans.downloadSchoolEntranceInfo(schoolId);
                        break;
                }
            } catch (Exception e) {
                // Appended rather than assigned, so text already set by a callback stays in front.
                // For example, an error "Timeout" followed by an exception gives "TimeoutFAILED".
                // Either way the result is not empty.
                message += "FAILED";
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only an empty result counts as success.
                if(result.equals("")) {
                    switch (action) {
                        case "download_schools":
                            Debugger.logD("Schools Updated");
                            break;

                        case "download_school_entrance_info":
                            // The keys id, name, logo and entrance_exam_required are read with get
                            // methods, which throw if the key is absent. The keys after them are
                            // copied only when present.
                            JSONObject jsonObject = new JSONObject(response);
                            Bundle bundle = new Bundle();
                            bundle.putInt("school_id", jsonObject.getInt("id"));
                            // Besides going into the bundle, the school id is also stored through
                            // UserSession.
                            UserSession.setSchoolId(context, jsonObject.getInt("id"));
                            bundle.putString("school_name", jsonObject.getString("name"));
                            bundle.putString("school_logo", jsonObject.getString("logo"));
                            bundle.putBoolean("entrance_exam_required", jsonObject.getBoolean("entrance_exam_required"));

                            if(jsonObject.has("entrance_fee")) bundle.putString("entrance_exam_fee", jsonObject.getString("entrance_fee"));
                            if(jsonObject.has("entrance_exam_paid")) bundle.putBoolean("entrance_exam_paid", jsonObject.getBoolean("entrance_exam_paid"));
                            if(jsonObject.has("entrance_exam_passed")) bundle.putBoolean("entrance_exam_passed", jsonObject.getBoolean("entrance_exam_passed"));
                            if(jsonObject.has("entrance_exam_taken")) bundle.putBoolean("entrance_exam_taken", jsonObject.getBoolean("entrance_exam_taken"));
                            if(jsonObject.has("has_completed_requirements")) bundle.putBoolean("has_completed_requirements", jsonObject.getBoolean("has_completed_requirements"));
                            // For these keys, a key that is present but holds JSON null becomes
                            // false instead of being read as a boolean.
                            if(jsonObject.has("has_billing_generated")) bundle.putBoolean("has_billing_generated", jsonObject.isNull("has_billing_generated") ? false : jsonObject.getBoolean("has_billing_generated"));
                            if(jsonObject.has("has_accepted_billing")) bundle.putBoolean("has_accepted_billing", jsonObject.isNull("has_accepted_billing") ? false : jsonObject.getBoolean("has_accepted_billing"));

                            // enrollment_id goes only to UserSession, not into the bundle, and is
                            // not written when the reply lacks it.
                            if(jsonObject.has("enrollment_id")) UserSession.setEnrollmentId(context, jsonObject.getInt("enrollment_id"));
                            if(jsonObject.has("has_enrollment_record")) bundle.putBoolean("has_enrollment_record", jsonObject.isNull("has_enrollment_record") ? false : jsonObject.getBoolean("has_enrollment_record"));
                            if(jsonObject.has("is_approved")) bundle.putBoolean("is_approved", jsonObject.isNull("is_approved") ? false : jsonObject.getBoolean("is_approved"));

                            Intent intent = new Intent();
                            intent.setClass(context, EnrollmentStepsActivity.class);
                            intent.putExtras(bundle);
                            // EnrollmentStepsActivity receives the bundle as intent extras; this
                            // activity stays beneath it and still reloads its list below.
                            startActivity(intent);
                            break;
                    }
                } else {
                    // Both actions show the same warning.
                    switch (action) {
                        case "download_schools":
                        case "download_school_entrance_info":
                            Toasty.warning(context, "Failed to update").show();
                            break;
                    }
                }

                // Runs after success and failure alike, so stored schools are shown even when the
                // download failed. An exception earlier in this block skips both lines and is only
                // logged.
                swipeRefreshLayout.setRefreshing(false);
                readRecords("");

            } catch (Exception e) {
                Debugger.logD("onPostExecute error " + e.getMessage());
            }
        }
    }
}
