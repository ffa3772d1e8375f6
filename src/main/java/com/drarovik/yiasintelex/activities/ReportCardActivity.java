/*
 * Shows the signed-in student's report card by chaining four background requests, each started
 * from the onPostExecute of the one before. A refresh downloads the school years into the spinner,
 * and the spinner selection resolves schoolYearId and requests that year's sections. The last
 * section returned is fetched in detail to fill the section and adviser labels and to set
 * studentId, and that section's grades then fill the list. Request bodies are built from
 * schoolYearArrayList, schoolYearId and the stored User, so these must be current when each body
 * is built. Failure branches and catch blocks along the chain stop the swipe indicator.
 */
package com.drarovik.yiasintelex.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.GradeDetailsAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.GradeDetails;
import com.drarovik.yiasintelex.models.SchoolYear;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The activity itself, used by the inner listener and tasks; each task keeps its own field of
     * the same name holding the same object.
     */
    private Context context;
    private Spinner spnSchoolYear;
    private LinearLayout llReportCard;
    private TextView tvSection, tvAdviser, tvSchoolYear, tvStudentName;
    /**
     * Replaced by DownloadSchoolYear on each refresh. The spinner adapter is built on this list,
     * and setSchoolYear and the three params builders search it.
     */
    private ArrayList<SchoolYear> schoolYearArrayList = new ArrayList<>();
    /**
     * selectedSchoolYear is the spinner's current text. schoolYearId is the uuid of the entry
     * whose name matches it and stays null until the first match.
     */
    private String selectedSchoolYear, schoolYearId;
    private RecyclerView rvGrades;
    private GradeDetailsAdapter gradeDetailsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays 0 until RequestSection reads it from the section detail, which happens before
     * RequestGrades is started and before it is handed to GradeDetailsAdapter.
     */
    private int studentId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before initializeUI and onRefresh, because both use it.
        context = this;

        setContentView(R.layout.report_card_activity);

        setTitle("Your Report Card");

        initializeUI();
        // Starts the first load through the same path a swipe or the update menu item takes.
        onRefresh();
    }


    private void initializeUI() {

        tvStudentName = findViewById(R.id.tvStudentName);
        User user = new User(context);
        // The name comes from the stored User, not from a download, so it shows even when the
        // network check in onRefresh fails.
        tvStudentName.setText(user.getFirstName() + " " + user.getLastName());

        llReportCard = findViewById(R.id.llReportCard);
        tvSection = findViewById(R.id.tvSection);
        tvAdviser = findViewById(R.id.tvAdviser);
        tvSchoolYear = findViewById(R.id.tvSchoolYear);
        rvGrades = findViewById(R.id.rcGrades);

        spnSchoolYear = findViewById(R.id.spnSchoolYear);
        // Each selection starts a new sections request, including the selection fired when
        // DownloadSchoolYear sets the spinner adapter.
        spnSchoolYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                setSchoolYear();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                setSchoolYear();
            }

            private void setSchoolYear() {

                // The item's toString is matched against SchoolYear names. If nothing matches,
                // schoolYearId keeps its previous value; if several entries share a name, the last
                // one wins.
                selectedSchoolYear = spnSchoolYear.getSelectedItem().toString();
                tvSchoolYear.setText(selectedSchoolYear);

                for (SchoolYear schoolYear : schoolYearArrayList) {
                    if (schoolYear.getName().equals(selectedSchoolYear)) {
                        schoolYearId = schoolYear.getUuid();
                    }
                }

                // The body is built here, after the loop, so it carries the schoolYearId just
                // resolved.
                new RequestSections(context, sectionsParams()).execute();
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark), getResources().getColor(android.R.color.holo_blue_dark), getResources().getColor(android.R.color.holo_orange_dark));

        // Offsets where the spinning indicator starts and ends, taken from the two refresher
        // dimensions.
        swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset), getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));
    }

    /**
     * Builds a new adapter on each call, so each grades download replaces the whole list.
     * studentId must already have been set by RequestSection.
     */
    private void readRecords(ArrayList<GradeDetails> gradeArrayList) {
        rvGrades.setLayoutManager(new LinearLayoutManager(context));
        gradeDetailsAdapter = new GradeDetailsAdapter(context, gradeArrayList, studentId);
        rvGrades.setAdapter(gradeDetailsAdapter);

    }


    /**
     * For section "Rizal" and level "7" the label reads "Rizal - 7".
     */
    private void loadSection(String section, String gradeYearLevel, String adviser) {
        tvSection.setText(section + " - " + gradeYearLevel);
        tvAdviser.setText(adviser);
    }

    /**
     * Builds the sections body {"school_year":{"uuid","name"},"student":{"id","email"}}.
     * school_year is added only for the entry whose uuid equals schoolYearId, so with no match the
     * key is absent. On any exception it logs and returns null, and that null is what
     * RequestSections sends.
     */
    private StringEntity sectionsParams() {
        JSONObject params = new JSONObject();
        StringEntity stringEntity = null;
        try {

            JSONObject sy = new JSONObject();

            // Only the school year chosen in the spinner is sent.
            for (SchoolYear schoolYear : schoolYearArrayList) {
                if (!schoolYear.getUuid().equals(schoolYearId)) {
                    continue;
                }
                sy.put("uuid", schoolYear.getUuid());
                sy.put("name", schoolYear.getName());

                params.put("school_year", sy);
            }

            JSONObject student = new JSONObject();

            // Student id and email come from the stored User on each call.
            User user = new User(context);
            student.put("id", user.getId());
            student.put("email", user.getEmail());

            params.put("student", student);

            // The JSON text becomes the HTTP body.
            stringEntity = new StringEntity(params.toString());
            Debugger.logD(params.toString() + " data");

        } catch (Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }
        return stringEntity;
    }

    /**
     * Same body as sectionsParams plus a "section" object holding the id, uuid, name and
     * school_year string that RequestSections took from the sections list. Returns null on any
     * exception.
     */
    private StringEntity sectionParams(int id, String uuid, String name, String sYear) {
        JSONObject params = new JSONObject();
        StringEntity stringEntity = null;
        try {

            JSONObject sy = new JSONObject();
            for (SchoolYear schoolYear : schoolYearArrayList) {
                if (!schoolYear.getUuid().equals(schoolYearId)) {
                    continue;
                }
                sy.put("uuid", schoolYear.getUuid());
                sy.put("name", schoolYear.getName());

                params.put("school_year", sy);
            }

            JSONObject student = new JSONObject();

            User user = new User(context);
            student.put("id", user.getId());
            student.put("email", user.getEmail());

            params.put("student", student);


            JSONObject section = new JSONObject();
            section.put("id", id);
            section.put("uuid", uuid);
            section.put("name", name);
            // This school_year is the section's own string from the sections response, separate
            // from the top-level school_year object.
            section.put("school_year", sYear);

            params.put("section", section);

            stringEntity = new StringEntity(params.toString());

        } catch (Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }
        return stringEntity;
    }

    /**
     * Same body as sectionParams except that the section object carries no school_year.
     */
    private StringEntity gradesParams(int id, String uuid, String name) {
        JSONObject params = new JSONObject();
        StringEntity stringEntity = null;
        try {

            JSONObject sy = new JSONObject();
            for (SchoolYear schoolYear : schoolYearArrayList) {
                if (!schoolYear.getUuid().equals(schoolYearId)) {
                    continue;
                }
                sy.put("uuid", schoolYear.getUuid());
                sy.put("name", schoolYear.getName());

                params.put("school_year", sy);
            }

            JSONObject student = new JSONObject();

            User user = new User(context);
            student.put("id", user.getId());
            student.put("email", user.getEmail());

            params.put("student", student);


            JSONObject section = new JSONObject();
            section.put("id", id);
            section.put("uuid", uuid);
            section.put("name", name);


            params.put("section", section);

            stringEntity = new StringEntity(params.toString());

        } catch (Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }
        return stringEntity;
    }


    /**
     * Last step of the chain: sends the gradesParams body and shows the returned grade list.
     */
    @SuppressLint("StaticFieldLeak")
    private class RequestGrades extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * message stays "" unless onFailure sets it to "failed". response is only set by the
         * one-argument onSuccess. doInBackground returns message, and onPostExecute reads response
         * directly.
         */
        private String message = "", response;
        private StringEntity stringEntity;

        private RequestGrades(Context context, StringEntity stringEntity) {
            this.context = context;
            this.stringEntity = stringEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This is the only step that turns the refresh indicator on. onPostExecute here turns
            // it off, and so does any earlier step that fails or ends the chain.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                TransactionData transactionData = new TransactionData(context);
                // Only onFailure and the one-argument onSuccess write state; the other callbacks
                // are ignored.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onFailure(int statusCode, String response, String requestType) {
                        RequestGrades.this.message = "failed";
                    }

                    @Override
                    public void onSuccess(String response) {
                        RequestGrades.this.response = response;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });
                // The outcome is read from the listener fields once this call returns.
                transactionData.requestGrades(stringEntity);


            } catch (Exception e) {
                // An exception's message becomes the result, so onPostExecute treats it as failure
                // only if it contains "failed".
                return e.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {


                swipeRefreshLayout.setRefreshing(false);
                // The card is shown even when the download fails, undoing the GONE set by
                // DownloadSchoolYear.
                llReportCard.setVisibility(View.VISIBLE);

                // A failed request, or an exception message containing "failed", shows the
                // warning. Any other outcome goes on to parse response, and parse errors are only
                // logged.
                if (result.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                } else {

                    Gson gson = new Gson();

                    // The response must be a JSON array of grade entries.
                    ArrayList<GradeDetails> gradeArrayList = gson.fromJson(response, new TypeToken<ArrayList<GradeDetails>>() {
                    }.getType());
                    readRecords(gradeArrayList);
                }

            } catch (Exception e) {
                Debugger.logD("onPostExecute RequestGrades " + e.getMessage());
            }
        }
    }

    /**
     * Third step: sends the sectionParams body, expects a single JSON object, and starts
     * RequestGrades.
     */
    @SuppressLint("StaticFieldLeak")
    private class RequestSection extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Same message/response handling as RequestGrades.
         */
        private String message = "", response;
        private StringEntity stringEntity;

        private RequestSection(Context context, StringEntity stringEntity) {
            this.context = context;
            this.stringEntity = stringEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onFailure(int statusCode, String response, String requestType) {
                        RequestSection.this.message = "failed";
                    }

                    @Override
                    public void onSuccess(String response) {
                        RequestSection.this.response = response;

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });
                transactionData.requestSection(stringEntity);


            } catch (Exception e) {
                return e.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                if (result.contains("failed")) {

                    swipeRefreshLayout.setRefreshing(false);
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();

                } else {


                    // The object must hold id, uuid, name, grade_year_level, adviser and
                    // student_id. A missing key throws, and the catch below stops the indicator
                    // and ends the chain.
                    JSONObject jsonObject = new JSONObject(response);

                    int id = jsonObject.getInt("id");
                    String uuid = jsonObject.getString("uuid");
                    String sName = jsonObject.getString("name");
                    String yearLevel = jsonObject.getString("grade_year_level");
                    String adviser = jsonObject.getString("adviser");
                    // Set before RequestGrades is built, so readRecords later passes the right
                    // student to the adapter.
                    studentId = jsonObject.getInt("student_id");

                    loadSection(sName, yearLevel, adviser);

                    // The grades body reuses the id, uuid and name returned here.
                    new RequestGrades(context, gradesParams(id, uuid, sName)).execute();
                }

            } catch (Exception e) {
                swipeRefreshLayout.setRefreshing(false);
                Debugger.logD("onPostExecute RequestSection " + e.getMessage());
            }
        }
    }

    /**
     * Second step: sends the sectionsParams body, expects a JSON array of sections, and starts
     * RequestSection for one of them.
     */
    @SuppressLint("StaticFieldLeak")
    private class RequestSections extends AsyncTask<String, Integer, String> {

        private Context context;
        private String message = "", response;
        private StringEntity stringEntity;

        private RequestSections(Context context, StringEntity stringEntity) {
            this.context = context;
            this.stringEntity = stringEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onFailure(int statusCode, String response, String requestType) {
                        RequestSections.this.message = "failed";
                    }

                    @Override
                    public void onSuccess(String response) {

                        RequestSections.this.response = response;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });
                transactionData.requestSections(stringEntity);


            } catch (Exception e) {
                return e.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                if (result.contains("failed")) {

                    swipeRefreshLayout.setRefreshing(false);
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();

                } else {

                    JSONArray jsonArray = new JSONArray(response);

                    // Defaults used when the array is empty: id 0 and empty strings are still sent
                    // on to RequestSection.
                    String sName = "";
                    String sYear = "";
                    String uuid = "";
                    int id = 0;

                    // Each pass overwrites the four values, so only the last element is requested.
                    // For example, with two sections the second one is used.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject object = jsonArray.getJSONObject(i);

                        id = object.getInt("id");
                        uuid = object.getString("uuid");
                        sName = object.getString("name");
                        sYear = object.getString("school_year");
                    }

                    // Runs on the main thread, so the chain goes on without stopping the
                    // indicator.
                    new RequestSection(context, sectionParams(id, uuid, sName, sYear)).execute();
                }

            } catch (Exception e) {
                swipeRefreshLayout.setRefreshing(false);
                Debugger.logD("onPostExecute RequestSection " + e.getMessage());
            }
        }
    }


    /**
     * First step: downloads every school year with no request body and uses the activity's context
     * field.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadSchoolYear extends AsyncTask<String, Integer, String> {

        private String message = "", response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The card stays hidden until RequestGrades finishes.
            llReportCard.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onFailure(int statusCode, String response, String requestType) {
                        DownloadSchoolYear.this.message = "failed";
                    }

                    @Override
                    public void onSuccess(String response) {

                        DownloadSchoolYear.this.response = response;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });
                transactionData.downloadSchoolYear();


            } catch (Exception e) {
                return e.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                if (result.contains("failed")) {

                    swipeRefreshLayout.setRefreshing(false);
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();

                } else {

                    Gson gson = new Gson();

                    // Replaces the list reference, so setSchoolYear and the params builders read
                    // the new list.
                    schoolYearArrayList = gson.fromJson(response, new TypeToken<ArrayList<SchoolYear>>() {
                    }.getType());

                    // ArrayAdapter shows each SchoolYear by toString, which is the text
                    // setSchoolYear compares with names.
                    ArrayAdapter<SchoolYear> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, schoolYearArrayList);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Setting the adapter fires onItemSelected for the first entry, which fills
                    // the school-year label and requests that year's sections. An empty list
                    // fires nothing, so the refresh ends here.
                    spnSchoolYear.setAdapter(dataAdapter);
                    if (schoolYearArrayList.isEmpty()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

            } catch (Exception e) {
                // Covers parse errors and failures while setting the adapter, so the indicator
                // does not keep spinning.
                swipeRefreshLayout.setRefreshing(false);
                Debugger.logD("onPostExecute DownloadSchoolYear " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_update supplies the action_update item handled below.
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if (id == R.id.action_update) {
            // A menu refresh does not come from a swipe, so the indicator is turned on here before
            // loading.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {

        // Without a network connection no task starts, and the indicator is stopped with a
        // warning.
        if (Utility.haveNetworkConnection(context)) {
            new DownloadSchoolYear().execute();

        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getResources().getString(R.string.internet_connection_required)).show();
        }
    }
}
