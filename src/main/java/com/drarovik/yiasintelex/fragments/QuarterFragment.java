/*
 * Shows one quarter's grade breakdown for a student's subject. The arguments pick the student,
 * subject and quarter. onRefresh posts the two ids as a JSON body through an AsyncTask, and the
 * reply's entry for the chosen quarter is parsed with Gson and handed to readRecords, which fills
 * the list and the grade line. onRefresh runs once when the view is created and again on each
 * swipe. The swipe indicator is turned on in onPreExecute and off in onPostExecute, or in
 * onRefresh when there is no network. The task stores the reply body in its own response field
 * from the request listener, and onPostExecute reads it back on the main thread.
 */
package com.drarovik.yiasintelex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.GradeBreakdownAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.GradesBreakdown;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuarterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private View view;
    private RecyclerView rcQuarter;
    private TextView tvGrade, tvNoRecords;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Both ids are read from the arguments and sent by params() as the request body.
     */
    private int subjectId, studentId;
    /**
     * "1st", "2nd", "3rd" or "4th" selects both the JSON key read in onPostExecute and the label
     * text in readRecords. Any other non-null value matches no case, so the views stay as they
     * were.
     */
    private String quarter;
    private GradeBreakdownAdapter gradesBreakdownAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.quarter_list_fragment, container, false);
        context = getContext();

        // Without arguments both ids stay 0 and quarter stays null. The request still goes out,
        // and the switch in onPostExecute then throws on the null quarter; that exception is
        // logged and shown as a failed download.
        if (getArguments() != null) {
            subjectId = getArguments().getInt("SUBJECT_ID");
            studentId = getArguments().getInt("STUDENT_ID");
            quarter = getArguments().getString("QUARTER");
        }

        // Views must be bound before onRefresh, which uses swipeRefreshLayout at once and, through
        // the task, the list and labels.
        initializeUI();

        // Loads on first display without waiting for a swipe. Each call starts a new task, and
        // nothing here stops two tasks from running at once.
        onRefresh();

        return view;
    }

    private void initializeUI() {

        rcQuarter = view.findViewById(R.id.rcQuarter);
        tvGrade = view.findViewById(R.id.tvGrade);
        tvNoRecords = view.findViewById(R.id.tvNoRecords);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Each swipe calls onRefresh on this fragment.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));

        swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

    }

    /**
     * Fills the list and the grade line from one quarter's parsed breakdown. A fresh layout
     * manager and adapter are set on every call, so a refresh replaces the list rather than
     * appending to it. A null list throws at size() below, and the catch in onPostExecute reports
     * that as a failed download.
     */
    private void readRecords(ArrayList<GradesBreakdown.PerAssessment> perAssessmentArrayList, double grade) {

        // A grade of exactly 0 hides the grade line. For example, quarter "2nd" with grade 88.5
        // shows "2nd Quarter Grade: " followed by ConvertCurrencyDisplay's text for 88.5 and "%".
        if (grade != 0) {
            tvGrade.setVisibility(View.VISIBLE);
            tvGrade.setText(quarter + " Quarter Grade: " + Utility.ConvertCurrencyDisplay(grade) + "%");
        } else {
            tvGrade.setVisibility(View.GONE);
        }

        rcQuarter.setLayoutManager(new LinearLayoutManager(context));
        gradesBreakdownAdapter = new GradeBreakdownAdapter(context, perAssessmentArrayList);
        rcQuarter.setAdapter(gradesBreakdownAdapter);

        if (perAssessmentArrayList.size() != 0) {
            rcQuarter.setVisibility(View.VISIBLE);
            tvNoRecords.setVisibility(View.GONE);
            tvGrade.setVisibility(View.VISIBLE);
        } else {
            rcQuarter.setVisibility(View.GONE);
            tvGrade.setVisibility(View.GONE);
            tvNoRecords.setVisibility(View.VISIBLE);
            tvNoRecords.setText("No Breakdown for " + quarter + " Quarter");
        }
    }

    /**
     * Builds the JSON body with fields student and subject; studentId 12 and subjectId 5 give
     * student 12 and subject 5. If building fails, the error is logged and null is returned, and
     * that null is still passed to the task.
     */
    private StringEntity params() {

        StringEntity stringEntity = null;
        JSONObject requestBody = new JSONObject();

        try {

            requestBody.put("student", this.studentId);
            requestBody.put("subject", this.subjectId);

            stringEntity = new StringEntity(requestBody.toString());

        } catch (Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }
        return stringEntity;
    }

    @Override
    public void onRefresh() {
        // Without a connection no task starts, so the indicator is switched off here and a warning
        // toast is shown instead.
        if (Utility.haveNetworkConnection(context)) {
            new RequestGradesBreakDown(context, params()).execute();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    /**
     * Runs one grades-breakdown request off the main thread. Its doInBackground result is only a
     * status string: empty on success, or the exception's message. The reply body travels
     * separately, through the response field set by the listener.
     */
    private class RequestGradesBreakDown extends AsyncTask<String, Integer, String> {

        /**
         * Never changed, so a request that throws nothing yields the empty string, which never
         * contains "failed".
         */
        private String message = "";
        /**
         * Holds the fragment's context, captured when onRefresh builds the task.
         */
        private Context context;
        private StringEntity params;
        /**
         * Set by the listener's onSuccess(String). It stays null if that callback never fires.
         */
        private String response;

        private RequestGradesBreakDown(Context context, StringEntity params) {
            this.context = context;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Also covers the first load from onCreateView, where no swipe turned the indicator
            // on.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                TransactionData transactionData = new TransactionData(context);
                // Only onSuccess(String) stores anything. The other callbacks, onFailure included,
                // do nothing, so a failure reported there leaves response null for onPostExecute
                // to trip over.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String jsonData) {
                        response = jsonData;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onFailure(int resultCode, String errorMessage, String requestType) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                });
                // onPostExecute reads response, so the listener must have delivered the reply by
                // the time doInBackground returns.
                transactionData.requestGradesBreakdown(params);
            } catch (Exception e) {
                // This message is what onPostExecute searches for "failed". If the message is
                // null, the contains call there throws, and the catch logs it and warns.
                return e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Switched off first, so the indicator stops on every outcome, including the
                // errors caught below.
                swipeRefreshLayout.setRefreshing(false);
                // Only a result containing "failed" takes this branch. Any other exception message
                // goes on to parse response as if the request had succeeded.
                if (result.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                } else {

                    GradesBreakdown gradesBreakdown;
                    ArrayList<GradesBreakdown> gradesBreakdownArrayList;
                    ArrayList<GradesBreakdown.PerAssessment> perAssessmentArrayList;

                    // Throws if response was never set; the catch below logs it, warns that the
                    // download failed, and the views keep their earlier state.
                    JSONObject jsonObject = new JSONObject(response);

                    // Each case wraps the quarter's object in a one-element array so Gson can read
                    // it as ArrayList<GradesBreakdown>, then takes element 0 and shows it. A
                    // missing key makes getJSONObject throw into the catch below.
                    switch (quarter) {
                        case "1st":

                            JSONArray dataFirst = new JSONArray();
                            dataFirst.put(jsonObject.getJSONObject("1st"));

                            gradesBreakdownArrayList = new Gson().fromJson(dataFirst.toString(),
                                    new TypeToken<ArrayList<GradesBreakdown>>() {
                                    }.getType());

                            gradesBreakdown = gradesBreakdownArrayList.get(0);
                            perAssessmentArrayList = gradesBreakdown.getPerAssessmentArrayList();

                            readRecords(perAssessmentArrayList, gradesBreakdown.getGrade());

                            break;
                        case "2nd":

                            JSONArray dataSecond = new JSONArray();
                            dataSecond.put(jsonObject.getJSONObject("2nd"));

                            gradesBreakdownArrayList = new Gson().fromJson(dataSecond.toString(),
                                    new TypeToken<ArrayList<GradesBreakdown>>() {
                                    }.getType());

                            gradesBreakdown = gradesBreakdownArrayList.get(0);
                            perAssessmentArrayList = gradesBreakdown.getPerAssessmentArrayList();

                            readRecords(perAssessmentArrayList, gradesBreakdown.getGrade());

                            break;
                        case "3rd":

                            JSONArray dataThird = new JSONArray();
                            dataThird.put(jsonObject.getJSONObject("3rd"));

                            gradesBreakdownArrayList = new Gson().fromJson(dataThird.toString(),
                                    new TypeToken<ArrayList<GradesBreakdown>>() {
                                    }.getType());

                            gradesBreakdown = gradesBreakdownArrayList.get(0);
                            perAssessmentArrayList = gradesBreakdown.getPerAssessmentArrayList();

                            readRecords(perAssessmentArrayList, gradesBreakdown.getGrade());

                            break;
                        case "4th":

                            JSONArray dataLast = new JSONArray();
                            dataLast.put(jsonObject.getJSONObject("4th"));

                            gradesBreakdownArrayList = new Gson().fromJson(dataLast.toString(),
                                    new TypeToken<ArrayList<GradesBreakdown>>() {
                                    }.getType());

                            gradesBreakdown = gradesBreakdownArrayList.get(0);
                            perAssessmentArrayList = gradesBreakdown.getPerAssessmentArrayList();

                            readRecords(perAssessmentArrayList, gradesBreakdown.getGrade());

                            break;
                    }
                }
            } catch (Exception e) {
                // Every failed request, parse or display error ends here; it is logged and the
                // user is warned as for a failed download.
                Debugger.logD("onPostExecute " + e.getMessage());
                Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
            }
        }
    }
}
