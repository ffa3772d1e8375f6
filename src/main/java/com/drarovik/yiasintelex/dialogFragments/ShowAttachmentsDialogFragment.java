/*
 * Shows a full-screen dialog that loads the attachments of the enrollment's course and opens a
 * chosen one in another app. onCreateView reads the ENROLLMENT argument, sets up the views and
 * calls onRefresh at once, so a load starts as soon as the dialog opens. A swipe-to-refresh goes
 * through the same onRefresh path. A refresh or an item tap sets the shared action field and
 * starts a RequestAttachment task, which copies action and selectedAtt when it is created. The
 * task makes the HTTP call in the background, then either rebuilds the list or opens the named
 * file from the app's files directory.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.TeacherAttachmentAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.TeacherAttachment;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both listeners itself so it can pass this to the adapter in readRecords and to the
 * swipe layout in initializeUI.
 */
public class ShowAttachmentsDialogFragment extends DialogFragment implements TeacherAttachmentAdapter.ItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private View view;
    private Context context;
    private RecyclerView rvAttachment;
    private ImageView imgClose;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Enrollment enrollment;
    /**
     * Last tapped attachment; each new RequestAttachment copies it when the task is constructed.
     */
    private TeacherAttachment selectedAtt;
    private TeacherAttachmentAdapter attachmentAdapter;
    /**
     * Either "request" or "view", set just before a task is started; the task reads its own copy,
     * not this field.
     */
    private String action;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.show_attachments_dialog, container);
        context = view.getContext();
        Bundle mArgs = getArguments();
        if(mArgs != null){
            // With no arguments enrollment stays null, and stringEntity then catches the failure
            // on getCourseId and returns null.
            enrollment = mArgs.getParcelable("ENROLLMENT");
        }
        initializeUI();
        // Calling onRefresh here loads the list without a swipe; it uses swipeRefreshLayout, so it
        // must run after initializeUI.
        onRefresh();
        return view;
    }

    private void initializeUI(){
        imgClose = view.findViewById(R.id.imgClose);
        rvAttachment = view.findViewById(R.id.rvAttachment);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner cycles through these five colours while refreshing.
        swipeRefreshLayout.setColorSchemeColors(

                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));

        swipeRefreshLayout.setProgressViewOffset(false,
                getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowAttachmentsDialogFragment.this.dismiss();
            }
        });
    }

    /**
     * Builds a new layout manager and adapter on each call, so a refresh replaces the shown list
     * instead of merging into it.
     */
    private void readRecords(ArrayList<TeacherAttachment> tArrayList){
        try {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            rvAttachment.setLayoutManager(mLayoutManager);
            attachmentAdapter = new TeacherAttachmentAdapter(context, tArrayList);
            attachmentAdapter.setClickListener(this);
            rvAttachment.setAdapter(attachmentAdapter);
        }catch (Exception e){
            Debugger.logD("readRecords " + e.getMessage());
        }
    }

    @Override
    public void onItemClick(int position) {
        // Positions index the adapter made in readRecords, so a tap can only happen after a list
        // has loaded; offline, selectedAtt still changes but no task starts.
        selectedAtt = attachmentAdapter.getItem(position);
        if(Utility.haveNetworkConnection(context)) {
            action = "view";
            new RequestAttachment().execute();
        }else {
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    /**
     * Builds the body {"course_id": id} for requestAttachments, or returns null if building it
     * throws.
     */
    private StringEntity stringEntity(){
        try{
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("course_id", enrollment.getCourseId());
            return new StringEntity(jsonPayload.toString());
        }catch (Exception e){
            Debugger.logD("stringEntity " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onRefresh() {
        if(Utility.haveNetworkConnection(context)) {
            action = "request";
            new RequestAttachment().execute();
        }else {
            // The swipe gesture has already turned the spinner on, so the offline path has to turn
            // it off here.
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    /**
     * onPreExecute shows the spinner, doInBackground returns the message text, and onPostExecute
     * receives that text on the main thread.
     */
    private class RequestAttachment extends AsyncTask<String, Integer, String> {
        /**
         * Becomes "success" only through the listener's onSuccess; onFailure replaces it with the
         * server's error text.
         */
        private String message = "";
        private String response;
        // The action and attachment as they were when the task was made; a later tap or refresh
        // changes only the fragment's fields.
        private final String action = ShowAttachmentsDialogFragment.this.action;
        private final TeacherAttachment selectedAtt = ShowAttachmentsDialogFragment.this.selectedAtt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        message = "success";
                        response = result;
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, String requestType) {
                        message = errorMessage;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }
                });

                // action is this task's copy, taken when the task was made, so a request started
                // meanwhile does not change how this one is handled.
                switch (action){
                    case "request":
                        // stringEntity may hand null here when the course id could not be read.
                        transactionData.requestAttachments(stringEntity());
                        break;
                    case "view":
                        // The result is discarded; the call runs for its check, which throws for a
                        // name that resolves outside the files directory, so the catch below
                        // returns a failure and viewAttachment is skipped.
                        attachmentFile(selectedAtt.getLpName());
                        transactionData.viewAttachment(selectedAtt.getUrl(), selectedAtt.getLpName());
                        break;
                }
            }catch (Exception e){
                // For example, an empty message and an exception text of "timeout" give " failed
                // timeout", which holds no "success" and so is shown as a warning toast.
                message += " failed " + e.getMessage();
                return message;
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                swipeRefreshLayout.setRefreshing(false);
                // Checked with contains, so any text that includes "success" counts as success.
                if(message.contains("success")) {
                    if(action.equals("request")) {
                        // Expects a JSON array of objects and renames uuid, name, description and
                        // file to lpId, lpName, description and url; a missing key becomes "".
                        JSONArray activityArray = new JSONArray(response);
                        JSONArray adapterArray = new JSONArray();
                        for (int x = 0; x < activityArray.length(); x++) {
                            JSONObject activityObj = activityArray.getJSONObject(x);
                            JSONObject adapterObj = new JSONObject();

                            adapterObj.put("lpId", activityObj.has("uuid") ? activityObj.getString("uuid") : "");
                            adapterObj.put("lpName", activityObj.has("name") ? activityObj.getString("name") : "");
                            adapterObj.put("description", activityObj.has("description") ? activityObj.getString("description") : "");
                            adapterObj.put("url", activityObj.has("file") ? activityObj.getString("file") : "");

                            adapterArray.put(adapterObj);
                        }

                        // Gson fills the TeacherAttachment objects from the renamed keys built
                        // above.
                        ArrayList<TeacherAttachment> attachments = new Gson().fromJson(adapterArray.toString(), new TypeToken<ArrayList<TeacherAttachment>>() {
                        }.getType());
                        if (attachments.size() != 0) {
                            readRecords(attachments);
                        }else{
                            // On an empty result the previous adapter, if any, stays in place.
                            Toasty.warning(context, "No attachments").show();
                        }
                    }else if(action.equals("view")){
                        // Uses the task's copy of the attachment, so a tap made while this task
                        // ran does not change which file opens.
                        viewFile(selectedAtt);
                    }
                }else {
                    Toasty.warning(context, message, Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                Debugger.logD("onPostExecute " + e.getMessage());
            }

        }
    }

    /**
     * Both paths are made canonical before the prefix test. For example, "../notes.pdf" resolves
     * to the files directory's parent and fails the test. Appending the separator stops a sibling
     * such as "files2" from matching the prefix "files".
     */
    private File attachmentFile(String name) throws IOException {
        File baseDir = context.getFilesDir().getCanonicalFile();
        File file = new File(baseDir, name).getCanonicalFile();
        if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Invalid attachment name");
        }
        return file;
    }

    private void viewFile(TeacherAttachment attachment){
        try {
            // Resolves the same path as the check made before the download in doInBackground.
            File lpFile = attachmentFile(attachment.getLpName());
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            // The authority string must match a FileProvider declared with it; the MIME type is
            // taken from the attachment's URL, not from the local file.
            viewIntent.setDataAndType(FileProvider.getUriForFile(context, "com.drarovik.yiasintelex", lpFile), Utility.getMimeType(attachment.getUrl()));
            Debugger.logD(" " +  Utility.getMimeType(attachment.getUrl()));
            // Without this read grant, the receiving app could not open the content URI.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(viewIntent);
        }catch (Exception ex){
            // Every failure, including no app able to handle the intent, ends in this same toast.
            Debugger.logD("viewFile " + ex.getMessage());
            Toasty.warning(context, "Please install mp4/pdf reader", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume(){
        // Makes the dialog window transparent and full screen before the base onResume runs.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme(){
        return R.style.full_screen_dialog;
    }
}
