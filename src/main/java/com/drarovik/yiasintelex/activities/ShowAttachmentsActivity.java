/*
 * Fetches the teacher attachment list from the server and opens a chosen attachment in an external
 * viewer app. Pull-to-refresh and an item tap each set the shared action field to "request" or
 * "view" and then start a RequestAttachment task. That task's background step calls the matching
 * TransactionData method, and its UI step acts on the result. For "request" the server's JSON
 * array is flattened into TeacherAttachment objects and shown in the list. For "view" the file
 * named by the selected attachment's lpName under the app files directory is passed to a viewer
 * through a FileProvider uri.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.TeacherAttachmentAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.TeacherAttachment;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowAttachmentsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, TeacherAttachmentAdapter.ItemClickListener{

    private Context context;
    private LinearLayout llAttachment;
    private RecyclerView rcAttachment;
    private TextView tvNoRecords;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TeacherAttachmentAdapter attachmentAdapter;
    /**
     * Both steps of RequestAttachment read action, so a second task started before the first one
     * finishes overwrites it for both.
     */
    private String courseName, action;
    /**
     * The attachment tapped last; the "view" task downloads it and then opens it.
     */
    private TeacherAttachment selectedAtt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachments_activity);
        context = this;
        setTitle("Attachments");

        if (getIntent() != null) {
            courseName = getIntent().getStringExtra("COURSE_NAME");
        }

        initializeUI();

        // The first load goes through the same path as a swipe, including the network check.
        onRefresh();
    }

    private void initializeUI(){
        llAttachment = findViewById(R.id.llAttachment);
        rcAttachment = findViewById(R.id.rcAttachment);
        tvNoRecords = findViewById(R.id.tvNoRecords);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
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
     * Builds a fresh adapter each time a list arrives; an exception is only logged and leaves the
     * earlier list in place.
     */
    private void readRecords(ArrayList<TeacherAttachment> attachmentList){
        try {
            rcAttachment.setLayoutManager(new LinearLayoutManager(context));
            attachmentAdapter = new TeacherAttachmentAdapter(context, attachmentList);
            attachmentAdapter.setClickListener(this);
            rcAttachment.setAdapter(attachmentAdapter);
        }catch (Exception e){
            Debugger.logD("readRecords " + e.getMessage());
        }
    }

    @Override
    public void onItemClick(int position) {
        selectedAtt = attachmentAdapter.getItem(position);
        // A view needs the network because the file is fetched before it is opened.
        if (Utility.haveNetworkConnection(context)){
            action = "view";
            new RequestAttachment().execute();
        }else{
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() { // get attachment records from server
        if (Utility.haveNetworkConnection(context)) {
            action = "request";
            new RequestAttachment().execute();
        }else{
            // The spinner is turned off here because no task will run to turn it off.
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves name against the canonical files directory and accepts it only if the result lies
     * strictly below that directory. For example "docs/a.pdf" passes, while "../x" or "a/../../x"
     * resolve outside and fail. An IOException while resolving also returns false.
     */
    private boolean isInsideFilesDir(String name) {
        try {
            File base = context.getFilesDir().getCanonicalFile();
            File file = new File(base, name).getCanonicalFile();
            // The added separator makes a sibling path such as "files2/x" fail the prefix test
            // even though it starts with "files".
            return file.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void viewFile(TeacherAttachment attachment){
        try {
            // Repeats the check done before downloading, so only a name inside the files directory
            // is ever opened.
            if (attachment.getLpName() == null || !isInsideFilesDir(attachment.getLpName())) {
                Toasty.warning(context, "Failed to view attachment", Toast.LENGTH_LONG).show();
                return;
            }
            File file = new File(context.getFilesDir() + "/" + attachment.getLpName());
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            // The authority string must match a FileProvider declared for the app; the MIME type
            // is taken from the url, not from the local file name.
            browserIntent.setDataAndType(FileProvider.getUriForFile(context, "com.drarovik.yiasintelex", file), Utility.getMimeType(attachment.getUrl()));
            Debugger.logD( " " + Utility.getMimeType(attachment.getUrl()));
            // Lets the receiving viewer app read the content uri.
            browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(browserIntent);
        }catch (Exception e){
            Debugger.logD("viewFile " + e.getMessage());
            // Any failure ends here, including startActivity finding no app for the type.
            Toasty.warning(context, "Please install mp4/pdf reader", Toast.LENGTH_LONG).show();
        }
    }

    private class RequestAttachment extends AsyncTask<String, Integer, String> {
        /**
         * Set to "success" by onSuccess or to the failure text by onFailure; onPostExecute only
         * checks whether the text contains "success".
         */
        private String message = "";
        /**
         * Raw JSON body from the server; it is parsed only for the "request" action.
         */
        private String response;

        @Override
        protected void onPreExecute() {
            llAttachment.setVisibility(View.VISIBLE);
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
            llAttachment.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... args) {
            try{
                TransactionData dataTransaction = new TransactionData(context);
                dataTransaction.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onUpdate(int max, int progress, String requestType) {}
                    @Override
                    public void onSuccess(String response) {
                        message = "success";
                        RequestAttachment.this.response = response;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {}

                    @Override
                    public void onFailure(int failureCode, String message, String requestType) {
                        RequestAttachment.this.message = message;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {}
                });

                switch(action) {
                    case "request":
                        dataTransaction.requestAttachment();
                        break;
                    case "view":
                        // The download runs only if the name passes the same check viewFile uses;
                        // otherwise message stays empty and onPostExecute shows the failure toast.
                        if (selectedAtt.getLpName() != null && isInsideFilesDir(selectedAtt.getLpName())) {
                            dataTransaction.viewAttachment(selectedAtt.getUrl(), selectedAtt.getLpName());
                        }
                        break;
                }
            }catch (Exception e){
                // Adds the exception text to whatever the listener already stored.
                message += " failed " + e.getMessage();
                return message;
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) { // process json and display data on the list
            try {
                swipeRefreshLayout.setRefreshing(false);
                llAttachment.setVisibility(View.VISIBLE);
                // The result counts as success only if the listener reported success before
                // doInBackground returned.
                if (result.contains("success")) {
                    if (action.equals("request")) { // read records from json
                        JSONArray jsonArrResponse = new JSONArray(response);
                        JSONArray jsonArr = new JSONArray();

                        for (int i = 0; i < jsonArrResponse.length(); i++) {
                            JSONObject serverItem = jsonArrResponse.getJSONObject(i);
                            JSONObject courseObj;
                            // A missing course object is replaced by an empty one, so courseId and
                            // courseName fall back to "".
                            if (serverItem.has("course")) {
                                courseObj = serverItem.getJSONObject("course");
                            } else {
                                courseObj = new JSONObject();
                            }

                            JSONObject attachmentJson = new JSONObject();
                            // Every missing key defaults to "", so Gson always gets the same six
                            // fields; the server's uuid becomes lpId and its name becomes lpName.
                            attachmentJson.put("lpId", serverItem.has("uuid") ? serverItem.getString("uuid") : "");
                            attachmentJson.put("lpName", serverItem.has("name") ? serverItem.getString("name") : "");
                            attachmentJson.put("description", serverItem.has("description") ? serverItem.getString("description") : "");
                            attachmentJson.put("url", serverItem.has("url") ? serverItem.getString("url") : "");
                            attachmentJson.put("courseId", courseObj.has("uuid") ? courseObj.getString("uuid") : "");
                            attachmentJson.put("courseName", courseObj.has("name") ? courseObj.getString("name") : "");
                            jsonArr.put(attachmentJson);
                        }

                        // Gson fills TeacherAttachment by matching these JSON keys to its fields.
                        Gson gson = new Gson();
                        Type listType = new TypeToken<ArrayList<TeacherAttachment>>() {
                        }.getType();
                        ArrayList<TeacherAttachment> attachmentArrayList = gson.fromJson(jsonArr.toString(), listType);

                        readRecords(attachmentArrayList);
                    }else { // open the downloaded file
                        // Opens the file that the background step just downloaded.
                        viewFile(selectedAtt);
                    }
                }else{
                    // A failed list request shows the same toast as a failed view.
                    Toasty.warning(context, "Failed to view attachment", Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }
}
