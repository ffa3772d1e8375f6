/*
 * Shows a swipe-to-refresh list of announcements fetched from a server, and opens an
 * announcement's attachment in an outside viewer app. onCreate builds the views and calls
 * onRefresh; both onRefresh and attachment clicks set the shared action field and then start a
 * DownloadAnnouncements task, which copies that action when it is constructed. The task's
 * background step runs a TransactionData request whose listener stores the raw response.
 * onPostExecute then either parses the response as a JSON array into Announcement objects and
 * binds a new adapter, or opens the downloaded attachment. The list is hidden and the refresh
 * spinner shown for as long as each task runs.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.AnnouncementAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Announcement;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YourActivityFeedListActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AnnouncementAdapter.AttachmentClickListener {

    private Context context;
    private RecyclerView rvAnnouncements;
    private TextView tvNoRecords;

    private LinearLayout llAnnouncements;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AnnouncementAdapter announcementAdapter;
    private Announcement announcement;

    /**
     * Set just before each task starts; the task keeps its own copy for doInBackground and
     * onPostExecute.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.your_activity_feed_list_activity);
        setTitle("Your Activity Feed");

        context = this;

        initializeUI();
        // Loads the list on first open; the spinner comes from the task's onPreExecute, not from a
        // swipe.
        onRefresh();
    }

    /**
     * Any exception here is only logged, so the activity carries on with whichever views were
     * found before the failure.
     */
    private void initializeUI() {
        try {
            rvAnnouncements = findViewById(R.id.rvAnnouncements);
            llAnnouncements = findViewById(R.id.llAnnouncements);
            swipeRefreshLayout = findViewById(R.id.swipe_container);
            tvNoRecords = findViewById(R.id.tvNoRecords);

            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorAccent),
                    getResources().getColor(android.R.color.holo_red_dark),
                    getResources().getColor(android.R.color.holo_blue_dark),
                    getResources().getColor(android.R.color.holo_orange_dark));

            // The spinner's start and end offsets come from dimension resources.
            swipeRefreshLayout.setProgressViewOffset(false,
                    getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                    getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

        } catch (Exception ex) {
            Debugger.logD("initializeUI " + ex.getMessage());
        }
    }

    /**
     * Each successful download builds a fresh layout manager and adapter, replacing the previous
     * list; the activity registers itself for attachment clicks on every new adapter.
     */
    private void readRecords(ArrayList<Announcement> allAnnouncements) {
        rvAnnouncements.setLayoutManager(new LinearLayoutManager(context));
        announcementAdapter = new AnnouncementAdapter(context, allAnnouncements);
        announcementAdapter.setAttachmentClickListener(this);
        rvAnnouncements.setAdapter(announcementAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update) {
            // A menu refresh shows the spinner at once, since no swipe gesture has started it.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        try {
            // Without a network no task runs to clear the spinner, so it is cleared here before
            // the warning.
            if (Utility.haveNetworkConnection(context)) {
                // Must be set before the task is constructed, because the task copies this field
                // in its own field initializer.
                action = "download_announcement";
                new DownloadAnnouncements(context, null).execute();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Debugger.logD("onRefresh " + ex.getMessage());
        }
    }

    @Override
    public void onAttachmentClick(View view, int position) {
        // The tapped announcement is passed to the task, which needs its attachment URL and name.
        announcement = announcementAdapter.getItem(position);
        if (Utility.haveNetworkConnection(context)) {
            action = "show_attachment";
            new DownloadAnnouncements(context, announcement).execute();
        } else
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves an attachment name inside the app's private files directory. Both paths are made
     * canonical so ".." parts and links are collapsed before the check. With base /data/x/files,
     * "doc.pdf" gives /data/x/files/doc.pdf and passes, while "../doc.pdf" gives /data/x/doc.pdf,
     * lacks the "/data/x/files/" prefix and throws. A name that resolves to the base directory
     * itself also throws, because the separator is part of the prefix.
     */
    private File attachmentFile(String attachmentName) throws IOException {
        File baseDir = context.getFilesDir().getCanonicalFile();
        File file = new File(baseDir, attachmentName).getCanonicalFile();
        if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("failed to resolve attachment path");
        }
        return file;
    }

    private void viewFile(Announcement announcement) {
        try {
            File file = attachmentFile(announcement.getAttachmentName());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws and the catch below runs.
            Uri uri = FileProvider.getUriForFile(context, "com.drarovik.yiasintelex", file);
            // The MIME type is worked out from the remote attachment URL, not from the local file
            // name.
            intent.setDataAndType(uri, Utility.getMimeType(announcement.getAttachmentPath()));
            // Without this grant the viewer app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception ex) {
            Debugger.logD("viewFile " + ex.getMessage());

            Toasty.warning(context, "Please install mp4/pdf reader", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs one network request off the main thread and applies its result on the main thread; each
     * instance handles one action only.
     */
    class DownloadAnnouncements extends AsyncTask<String, Integer, String> {

        /**
         * Read once at construction, so a later click that changes the activity's action field
         * cannot change what a running task does in onPostExecute.
         */
        private final String action = YourActivityFeedListActivity.this.action;
        private Context context;
        /**
         * Never changed, so a background step that finishes without an exception returns an empty
         * string.
         */
        private String message = "";
        private Announcement announcement;

        /**
         * Set only by the listener's single-argument onSuccess; it stays null if that callback is
         * never made.
         */
        private String response;

        public DownloadAnnouncements(Context context, Announcement announcement) {
            this.context = context;
            this.announcement = announcement;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The list is hidden until onPostExecute shows it again.
            llAnnouncements.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... unused) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // Only the response callback records anything; the failure, spinner and progress
                // callbacks do nothing.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                    }

                    @Override
                    public void onSuccess(String response) {
                        DownloadAnnouncements.this.response = response;
                    }

                    @Override
                    public void onFailure(int statusCode, String response, String requestType) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });

                // Any other action string makes no request and returns the empty message.
                switch (action) {
                    case "download_announcement" :
                        transactionData.downloadAnnouncements();
                        break;

                    case "show_attachment" :
                        // Called only for its check: a name that escapes the files directory
                        // throws before the download starts, and the message "failed to resolve
                        // attachment path" reaches onPostExecute as a failure.
                        attachmentFile(announcement.getAttachmentName());
                        transactionData.viewAttachment(announcement.getAttachmentPath(), announcement.getAttachmentName());
                        break;
                }
            } catch (Exception ex) {
                // The exception message becomes the result that onPostExecute tests.
                return ex.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                llAnnouncements.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);

                // Failure is recognised only by the substring "failed" in the result; a normal run
                // returns "" and takes the else branch.
                if (result.contains("failed")) {
                    switch (action) {
                        case "download_announcement" :
                            Toasty.warning(context, "Failed to download", Toast.LENGTH_LONG).show();
                            break;

                        case "show_attachment" :
                            Toasty.warning(context, "Failed to show attachment", Toast.LENGTH_LONG).show();
                            break;
                    }
                } else {
                    switch (action) {
                        case "download_announcement" :
                            // The stored response must be a top-level JSON array; if it is not,
                            // parsing throws, the catch below only logs it, and the earlier list
                            // stays on screen.
                            JSONArray announcementArray = new JSONArray(response);
                            ArrayList<Announcement> allAnnouncements = new ArrayList<>();

                            for (int x = 0; x < announcementArray.length(); x++) {
                                JSONObject announcementData = announcementArray.getJSONObject(x);
                                Announcement oneAnnouncement = new Announcement();
                                // Missing keys become empty strings instead of making getString
                                // throw.
                                oneAnnouncement.setName(announcementData.has("name") ? announcementData.getString("name") : "");
                                oneAnnouncement.setDescription(announcementData.has("description") ? announcementData.getString("description") : "");
                                oneAnnouncement.setDateCreated(announcementData.has("date_time_post") ? announcementData.getString("date_time_post") : "");

                                // The company and uploaded_file objects are optional; when one is
                                // absent, those setters are not called for that announcement.
                                if (announcementData.has("company")) {
                                    JSONObject company = announcementData.getJSONObject("company");
                                    oneAnnouncement.setCompanyName(company.has("name") ? company.getString("name") : "");
                                    oneAnnouncement.setCompanyLogo(company.has("logo") ? company.getString("logo") : "");
                                }

                                if (announcementData.has("uploaded_file")) {
                                    JSONObject uploadedFile = announcementData.getJSONObject("uploaded_file");
                                    oneAnnouncement.setAttachmentPath(uploadedFile.has("url") ? uploadedFile.getString("url") : "");
                                    oneAnnouncement.setAttachmentName(uploadedFile.has("name") ? uploadedFile.getString("name") : "");
                                }

                                allAnnouncements.add(oneAnnouncement);
                            }

                            // With an empty array only the no-records text is shown; the existing
                            // adapter is not replaced.
                            if (allAnnouncements.size() != 0) {
                                tvNoRecords.setVisibility(View.GONE);
                                readRecords(allAnnouncements);
                            } else {
                                tvNoRecords.setVisibility(View.VISIBLE);
                                tvNoRecords.setText("No activities posted yet.");
                            }
                            break;

                        case "show_attachment" :
                            // viewFile resolves the same attachment name in the files directory
                            // and opens it with an outside viewer.
                            viewFile(announcement);
                            break;
                    }
                }
            } catch (Exception ex) {
                // Errors from parsing or from updating the views are only logged; the list and
                // spinner have already been restored above.
                Debugger.logD("onPostExecute " + ex.getMessage());
            }
        }
    }
}
