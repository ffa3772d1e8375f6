/*
 * Shows a dialog listing notifications as course names, loaded on creation and again on
 * pull-to-refresh. onRefresh checks connectivity and starts a DownloadNotifications task. The task
 * shows the refresh indicator and asks TransactionData for notifications, with a listener that
 * stores the reply or marks a failure in the task's fields. On the UI thread it then parses the
 * "records" array into Course objects and hands them to a new NotificationsAdapter. A header shows
 * today's date.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.NotificationsAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationDialogFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener{

    private View view;
    private Context context;
    private RecyclerView rvNotifications;
    /**
     * Replaced with a new adapter on each successful refresh rather than updated in place.
     */
    private NotificationsAdapter notificationsAdapter;
    private ImageView imgClose;
    private TextView tvDate;
    private SwipeRefreshLayout swipeContainer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.notification_dialog_fragment, container, false);
        context = view.getContext();

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        //implement click listener
        initializeUI();

        // Starts the first download as soon as the view exists, so swipeContainer must already be
        // bound by initializeUI.
        onRefresh();
        return view;
    }
    private void initializeUI()
    {
        imgClose = view.findViewById(R.id.imgClose);
        rvNotifications = view.findViewById(R.id.rvNotifications);
        tvDate = view.findViewById(R.id.tvDate);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this);
        // The refresh spinner cycles through these five colours.
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));
        // Positions the spinner's start and end offsets from dimension resources.
        swipeContainer.setProgressViewOffset(false,
                getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Today's date as formatted by Utility. It is set once at creation and not changed by a
        // refresh.
        String date = Utility.convertDatetoStringDateNotif(new Date());
        tvDate.setText(date);
    }

    /**
     * Installs a fresh vertical layout manager and adapter on each call, so each refresh replaces
     * the whole list.
     */
    private void readRecords(ArrayList<Course> courseList)
    {
        rvNotifications.setLayoutManager(new LinearLayoutManager(context));

        notificationsAdapter = new NotificationsAdapter(context,courseList);
        rvNotifications.setAdapter(notificationsAdapter);
    }

    @Override
    public void onRefresh()
    {
        if (Utility.haveNetworkConnection(context))
            new NotificationDialogFragment.DownloadNotifications().execute();
        else {
            // With no network no task is started, so the indicator is stopped here.
            swipeContainer.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * As an inner class, the task reaches the fragment's swipeContainer, context and readRecords
     * directly from its callbacks.
     */
    @SuppressLint("StaticFieldLeak")
    /**
     * Background task that downloads the notifications
     * */
    private class DownloadNotifications extends AsyncTask<String, Integer, String> {

        /**
         * Starts empty. doInBackground returns it and onPostExecute tests it for "failed".
         */
        private String message = "";
        /**
         * Raw reply text, filled only by onSuccess(String).
         */
        private String response;

        /**
         * Shows the refresh indicator before the download starts
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeContainer.setRefreshing(true);
        }

        /**
         * Requests the notifications from the server
         * */
        protected String doInBackground(String... args) {

            try {
                TransactionData transData = new TransactionData(context);

                // onPostExecute reads response, which only onSuccess sets. A refused or failed
                // request reaches onFailure, which marks message "failed" so onPostExecute warns
                // instead of parsing.
                HttpRequestServiceListener listener = new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String result) {
                        response = result;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, String requestType) {
                        message = "failed " + errorMessage;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                };
                transData.setListener(listener);
                transData.requestNotifications();
            } catch (Exception e) {
                // The exception's message is passed on as the task result for onPostExecute to
                // check.
                message = e.getMessage();
                return message;
            }

            return message;
        }

        /**
         * Hides the refresh indicator and shows the downloaded records
         * **/
        protected void onPostExecute(String message) {
            try {
                swipeContainer.setRefreshing(false);

                // Matched by substring, so "failed 404" or any result containing "failed" takes
                // this branch. Otherwise the stored response is parsed.
                if(message.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                }
                else {
                    // Expected shape is {"records":[{"course__name":"..."},...]}. A record without
                    // "course__name" yields a Course with an empty name, so two records with one
                    // key missing give two rows, one blank.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonarray = jsonObject.getJSONArray("records");
                    ArrayList<Course> courseList = new ArrayList<>();

                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);

                        Course course = new Course();

                        String name = jsonobject.has("course__name")?jsonobject.getString("course__name"):"";
                        course.setName(name);

                        courseList.add(course);

                    }
                    // An empty "records" array still installs an adapter, which shows no rows.
                    readRecords(courseList);
                }
            }
            catch (Exception ex){
                // Parse errors are only logged, and the list keeps whatever adapter it had before.
                Debugger.logD("onPostExecute " + ex.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        // Transparent background, full width, height wrapping the content, centred. Reapplied on
        // each resume.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
