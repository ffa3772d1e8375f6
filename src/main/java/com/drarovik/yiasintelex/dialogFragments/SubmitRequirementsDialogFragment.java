/*
 * Lets the signed-in user pick an enrollment requirement from a spinner, choose a file from device
 * storage and upload it for that requirement, and view or remove documents already submitted, all
 * inside a full-screen dialog. On creation it downloads the requirement list for the companyId
 * passed in its arguments. Each later user action sets the shared action field and then starts an
 * UpdateEnrollmentRequirements task, which runs the matching TransactionData request off the UI
 * thread and afterwards updates the views or shows a toast. A successful upload or removal starts
 * a "read" task and dismisses the dialog, and onDismiss reports to the registered listener, adding
 * an "is_enrolled" flag only after a successful upload.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.SubmittedRequirementsAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.EnrollmentRequirements;
import com.drarovik.yiasintelex.models.SubmittedRequirement;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitRequirementsDialogFragment extends DialogFragment implements SubmittedRequirementsAdapter.ItemViewClickListener,
        SubmittedRequirementsAdapter.ItemRemoveClickListener{
    /**
     * Taken from the inflated view in onCreateView and used by every task, toast and dialog in
     * this class; it stays null until onCreateView runs.
     */
    private Context context;
    private View view, border, requirementBorder;
    private ImageView imgClose;
    private TextView tvGreetings, tvDescription, tvChosenFile, tvUploadFile;
    private RecyclerView rvDocuments;
    private Spinner spnDocumentType;
    private Button btnChooseFile;
    private LinearLayout llInstruction, llRequirementHeaders;
    /**
     * The spinner item currently selected, set in onItemSelected; it is null until the requirement
     * list has loaded, and it is what an upload is filed under.
     */
    private EnrollmentRequirements enrollmentRequirements;
    /**
     * action is the key that decides which request a new task runs, so it must be set before the
     * task is constructed; path holds the filesystem path resolved from the picker result.
     */
    private String action, path;
    /**
     * The row last tapped for view or remove; the Continue button of the delete confirmation reads
     * it when pressed.
     */
    private SubmittedRequirement submittedRequirement;
    private DialogAlertInterfaces.onDataStringListener onDataStringListener;
    private SubmittedRequirementsAdapter submittedRequirementsAdapter;
    /**
     * Request code that lets onActivityResult tell the file picker's result apart from any other
     * result.
     */
    private final int FILE_SELECT_CODE = 999;
    /**
     * selectedPos is the last spinner position, reapplied whenever loadDocumentType rebuilds the
     * adapter; companyId stays 0 when the dialog has no arguments.
     */
    private int selectedPos, companyId;
    /**
     * Set true only by a successful upload and reset by the close button; onDismiss reads it to
     * decide whether to report enrollment.
     */
    private boolean isSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Kept in a field because initializeUI looks up every child view from it.
        view = inflater.inflate(R.layout.submit_requirements_dialog, parent);
        context = view.getContext();
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing "company_id" requests
            // requirements for company 0.
            companyId = getArguments().getInt("company_id");
        }
        initializeUI();

        return view;
    }

    /**
     * Binds the views, fills the greeting and instruction panel, then starts the requirement
     * download. Without a network connection the spinner stays empty, and Choose File has no click
     * listener at all, because that listener is only attached once a spinner item is selected.
     */
    private void initializeUI(){
        imgClose = view.findViewById(R.id.imgClose);
        tvGreetings = view.findViewById(R.id.tvGreetings);
        rvDocuments = view.findViewById(R.id.rvDocuments);
        spnDocumentType = view.findViewById(R.id.spnDocumentType);
        btnChooseFile = view.findViewById(R.id.btnChooseFile);
        tvChosenFile = view.findViewById(R.id.tvChosenFile);
        llInstruction = view.findViewById(R.id.llInstruction);
        border = view.findViewById(R.id.border);
        tvDescription = view.findViewById(R.id.tvDescription);
        llRequirementHeaders = view.findViewById(R.id.llRequirementHeaders);
        requirementBorder = view.findViewById(R.id.requirementBorder);
        tvUploadFile = view.findViewById(R.id.tvUploadFile);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes onDismiss deliver an empty bundle, even if an upload
                // succeeded earlier.
                isSelected=false;
                dismiss();
            }
        });

        User user = new User(context);
        tvGreetings.setText("Hi "+user.getFullName()+"!");

        tvDescription.setText(getString(R.string.enrollment_requirement_description));
        // The instruction panel is shown and the requirement headers are hidden; nothing else in
        // this class changes these four visibilities.
        llInstruction.setVisibility(View.VISIBLE);
        border.setVisibility(View.VISIBLE);
        llRequirementHeaders.setVisibility(View.GONE);
        requirementBorder.setVisibility(View.GONE);

        if (Utility.haveNetworkConnection(context))
        {
            // Set before the task is constructed, because the task copies action into its own
            // field at that moment.
            action = "download";

            // The download needs only companyId, so the file path is empty and both model
            // arguments are null.
            new UpdateEnrollmentRequirements(context,"",null, null).execute();
        }
        else{
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a fresh adapter on every call, so each read replaces the whole list. It registers
     * this dialog for both row callbacks, so taps arrive as positions in onItemViewClick and
     * onItemRemoveClick.
     */
    private void readSubmittedRequirements(ArrayList<SubmittedRequirement> submittedRequirements) {

        rvDocuments.setLayoutManager(new LinearLayoutManager(context));
        submittedRequirementsAdapter = new SubmittedRequirementsAdapter(context, submittedRequirements);

        submittedRequirementsAdapter.setViewClickListener(this);
        submittedRequirementsAdapter.setRemoveClickListener(this);
        rvDocuments.setAdapter(submittedRequirementsAdapter);
    }

    /**
     * ArrayAdapter shows each EnrollmentRequirements through its toString. The selection listener
     * is replaced on every call, so only the latest list drives the Choose File button.
     */
    private void loadDocumentType(ArrayList<EnrollmentRequirements> enrollmentRequirements){

        ArrayAdapter<EnrollmentRequirements> objectArrayAdapter =
                new ArrayAdapter<EnrollmentRequirements>(context, android.R.layout.simple_spinner_item, enrollmentRequirements);
        objectArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDocumentType.setAdapter(objectArrayAdapter);
        spnDocumentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also fires for position 0, so enrollmentRequirements can hold the prompt entry;
                // Choose File then asks for a requirement instead of opening the picker.
                SubmitRequirementsDialogFragment.this.enrollmentRequirements = (EnrollmentRequirements) parent.getSelectedItem();
                selectedPos = position;
                // Each selection installs a new click listener on the button. The listener reads
                // the outer enrollmentRequirements field at click time, so it always acts on the
                // current selection.
                btnChooseFile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The prompt entry is matched by name, as the "download" branch makes it.
                        if ("Select Requirement".equals(SubmitRequirementsDialogFragment.this.enrollmentRequirements.getName())) {
                            Toasty.warning(context, "Please select requirement").show();
                        } else if (Utility.askPermissions(getActivity())) {
                            openStorage();
                        }
                    }
                });
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Reapplies the last position to the new adapter; on the first load selectedPos is 0,
        // which is the prompt entry inserted by the "download" branch.
        spnDocumentType.setSelection(selectedPos);
    }

    public void openStorage() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, FILE_SELECT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled pick, a different request code or a missing intent is ignored without
            // any message.
            if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                // Resolves the returned content URI to a filesystem path through the DATA column,
                // because the upload request takes a path string rather than a URI.
                String [] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                // Any exception in this block, for example from a null or empty cursor, ends in
                // the catch below, which only logs it, so no upload starts and the user sees no
                // message.
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(filePathColumn[0]);
                path = cursor.getString(idx);
                cursor.close();

                File file = new File(path);
                // Only the last path segment is shown; for example
                // "/storage/emulated/0/Download/id.pdf" is shown as "id.pdf".
                tvChosenFile.setText(file.getName());

                if (Utility.haveNetworkConnection(context))
                {
                    action = "upload";
                    // The upload is filed under the spinner's current selection, captured now in
                    // the task's own field.
                    new UpdateEnrollmentRequirements(context,path,enrollmentRequirements, null).execute();
                }
                else{
                    Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                }
            }
        } catch (Exception e) {
            Debugger.logD(" onActivityResult error " + e.getMessage());
        }
    }

    @Override
    public void onItemViewClick(int pos) {
        // The row is looked up before the network check and handed to the task itself, so a later
        // tap cannot change which document this task opens.
        submittedRequirement = submittedRequirementsAdapter.getItem(pos);

        if (Utility.haveNetworkConnection(context))
        {
            action = "view";
            new UpdateEnrollmentRequirements(context,"",null, submittedRequirement).execute();
        }
        else{
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    @Override
    public void onItemRemoveClick(int pos) {
        // Stored in the field because the Continue handler below reads it only when pressed.
        submittedRequirement = submittedRequirementsAdapter.getItem(pos);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete?");
        builder.setIcon(R.drawable.ic_warning);
        builder.setMessage("Your submitted document will be removed.");
        // Not cancelable, so only the Continue or Cancel button closes the confirmation.
        builder.setCancelable(false);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (Utility.haveNetworkConnection(context))
                {
                    action = "remove";
                    new UpdateEnrollmentRequirements(context,"",null, submittedRequirement).execute();
                }
                else{
                    Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * A single task class serving five actions. doInBackground picks the request from the action
     * copied at construction, and its listener stores either the response body or a failure
     * message. onPostExecute uses that same copy to decide how to update the UI. Its result string
     * is "" on success and non-empty on failure.
     */
    public class UpdateEnrollmentRequirements extends AsyncTask<String, Integer, String> {
        /**
         * message starts as "" so that a request which never reaches onFailure counts as success;
         * response stays null until onSuccess(String) stores a body.
         */
        private String message = "", response;
        private Context context;
        private String file;
        private EnrollmentRequirements enrollmentRequirements;
        private SubmittedRequirement submittedRequirement;
        // The action as it was when the task was made; a later tap changes only the outer field.
        private final String action = SubmitRequirementsDialogFragment.this.action;

        /**
         * Private, so only code inside this dialog can create tasks; the context passed in is
         * always the outer dialog's context.
         */
        private UpdateEnrollmentRequirements (Context context, String file, EnrollmentRequirements enrollmentRequirements, SubmittedRequirement submittedRequirement){
            this.context = context;
            this.file = file;
            this.enrollmentRequirements = enrollmentRequirements;
            this.submittedRequirement = submittedRequirement;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try{

                // A new TransactionData for each task, so listeners set on one request never
                // receive another task's callbacks.
                TransactionData transactionData = new TransactionData(context);

                // The task switches on its own copy of action here and again in onPostExecute, so
                // action must be set before the task is made; a task started meanwhile does not
                // change how this one's result is handled.
                switch (action) {
                    case "download":
                        // Only onSuccess(String) and onFailure carry data for this task; the
                        // spinner, progress and typed-success callbacks are left empty in every
                        // branch.
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onSuccess(String result) {
                                response = result;
                            }

                            @Override
                            public void onFailure(int statusCode, String statusMessage, String requestType) {
                                message = statusMessage;
                            }
                        });
                        // Uses the outer companyId read from the arguments in onCreateView.
                        transactionData.downloadEnrollmentRequirements(companyId);
                        break;
                    case "read":
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onSuccess(String result) {
                                response = result;
                            }

                            @Override
                            public void onFailure(int statusCode, String statusMessage, String requestType) {
                                message = statusMessage;
                            }
                        });
                        // Takes no parameters. The "read" branch of onPostExecute expects an
                        // object holding has_submitted_all_requirements and a records array.
                        transactionData.downloadSubmittedRequirementDocuments();
                        break;
                    case "upload":
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onSuccess(String result) {
                                response = result;
                            }

                            @Override
                            public void onFailure(int statusCode, String statusMessage, String requestType) {
                                message = statusMessage;
                            }
                        });
                        // Sends the path and requirement captured at construction, not the outer
                        // fields, which a later pick may have changed.
                        transactionData.uploadEnrollmentDocuments(file, enrollmentRequirements);
                        break;
                    case "view":
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onSuccess(String result) {
                                response = result;
                            }

                            @Override
                            public void onFailure(int statusCode, String statusMessage, String requestType) {
                                message = statusMessage;
                            }
                        });
                        // Requests the row's file by its file and fileName fields; viewFile later
                        // opens a file of that fileName from the app's files directory.
                        transactionData.viewAttachment(submittedRequirement.getFile(), submittedRequirement.getFileName());
                        break;
                    case "remove":
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onSuccess(String result) {
                                response = result;
                            }

                            @Override
                            public void onFailure(int statusCode, String statusMessage, String requestType) {
                                message = statusMessage;
                            }
                        });
                        // Passes the whole SubmittedRequirement row chosen in onItemRemoveClick.
                        transactionData.removeEnrollmentDocuments(submittedRequirement);
                        break;
                }
            } catch (Exception e) {
                // Only an exception or a refused request makes the result non-empty; onSuccess
                // stores the response and never touches message. An exception with a null message returns null,
                // so results.equals in onPostExecute throws and the failure is only logged, with
                // no toast.
                return e.getMessage();
            }
            // Still "" unless onFailure stored a status message, which sends onPostExecute to its
            // failure branch.
            return message;
        }

        @Override
        protected void onPostExecute(String results) {
            try{
                // response is whatever onSuccess stored before this runs; a request that reached
                // onFailure takes the failure branch below instead.
                if(results.equals(""))
                {
                    switch (action) {
                        case "download":
                            ArrayList<EnrollmentRequirements> enrollmentRequirements =  new Gson().fromJson(response, new TypeToken<ArrayList<EnrollmentRequirements>>(){}.getType());
                            // A prompt entry is put at position 0 so the spinner opens on it; for
                            // example three requirements from the server become four entries, with
                            // "Select Requirement" first.
                            EnrollmentRequirements mRequirements = new EnrollmentRequirements();
                            mRequirements.setName("Select Requirement");
                            enrollmentRequirements.add(0, mRequirements);
                            loadDocumentType(enrollmentRequirements);
                            break;
                        case "upload":
                            Toasty.success(context,"Document Successfully Uploaded!", Toast.LENGTH_LONG).show();

                            // Sets action before making the follow-up task so both of its phases
                            // take the "read" branch; the running task keeps its "upload" copy.
                            SubmitRequirementsDialogFragment.this.action = "read";
                            new UpdateEnrollmentRequirements(context,"",null, null).execute();
                            // Resets the spinner to the prompt, so a later Choose File asks for a
                            // requirement again until the user picks one.
                            spnDocumentType.setSelection(0);
                            // Makes onDismiss put "is_enrolled" into the bundle it delivers.
                            isSelected = true;
                            // Dismissing triggers onDismiss, which notifies the registered
                            // listener.
                            dismiss();
                            break;
                        case "view":
                            // Here submittedRequirement is the task's own field, the row captured
                            // when the task was made.
                            viewFile(submittedRequirement);
                            break;
                        case "remove":
                            Toasty.success(context,"Document Successfully Removed!", Toast.LENGTH_LONG).show();

                            // Same follow-up as an upload, but isSelected is left unchanged, so
                            // the dismissal reports enrollment only if an earlier upload set it.
                            SubmitRequirementsDialogFragment.this.action = "read";
                            new UpdateEnrollmentRequirements(context,"",null, null).execute();
                            dismiss();
                            break;
                        case "read":
                            JSONObject object = new JSONObject(response);
                            // When all requirements are in, the spinner and button are disabled
                            // and the chosen-file label is hidden. The else branch resets only the
                            // label text, so nothing in this class enables them again.
                            if(object.getBoolean("has_submitted_all_requirements")){
                                tvUploadFile.setText("Upload File \n All requirements submitted");
                                tvChosenFile.setVisibility(View.GONE);
                                spnDocumentType.setSelection(0);
                                spnDocumentType.setEnabled(false);
                                btnChooseFile.setEnabled(false);
                            }
                            else{
                                tvUploadFile.setText("Upload File");
                            }
                            // The records array is turned back into a string so Gson can map it
                            // into a typed list.
                            JSONArray jsonArray = object.getJSONArray("records");
                            ArrayList<SubmittedRequirement> submittedRequirements =
                                    new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<SubmittedRequirement>>(){}.getType());
                            readSubmittedRequirements(submittedRequirements);
                            break;
                    }
                }
                else{
                    // "download" and "read" share one warning text; every other action has its own
                    // message.
                    switch (action) {
                        case "download":
                        case "read":
                            Toasty.warning(context, "Failed to Update", Toast.LENGTH_LONG).show();
                            break;
                        case "upload":
                            Toasty.warning(context, "Failed to Upload", Toast.LENGTH_LONG).show();
                            break;
                        case "view":
                            Toasty.warning(context, "Failed to View ", Toast.LENGTH_LONG).show();
                            break;
                        case "remove":
                            Toasty.warning(context, "Failed to Remove ", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } catch (Exception e){
                // Any exception while handling the result, such as unparsable JSON, is only logged
                // and shows no toast.
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }

    /**
     * A second task that switches on the outer action field live rather than on a copy, and
     * expects the keys "download_enrollment_requirements" and "read_submitted_requirements", which
     * this class never assigns. Its onFailure stores nothing, so its result is non-empty only when
     * an exception is thrown.
     */
    public class DownloadEnrollmentRequirements extends AsyncTask<String, Integer, String> {
        private String message = "", response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try{

                TransactionData transactionData = new TransactionData(context);

                switch (action) {
                    case "download_enrollment_requirements":
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onSuccess(String result) {
                                response = result;
                            }

                            @Override
                            public void onFailure(int statusCode, String statusMessage, String requestType) {

                            }
                        });
                        // Requests requirements for company 0 rather than companyId.
                        transactionData.downloadEnrollmentRequirements(0);
                        break;
                    case "read_submitted_requirements":
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onSuccess(String result) {
                                response = result;
                            }

                            @Override
                            public void onFailure(int statusCode, String statusMessage, String requestType) {

                            }
                        });
                        transactionData.downloadSubmittedRequirementDocuments();
                        break;
                }
            } catch (Exception e){
                return e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String results) {
            try{
                if(results.equals(""))
                {
                    switch (action)
                    {
                        case "download_enrollment_requirements":
                            ArrayList<EnrollmentRequirements> enrollmentRequirements =  new Gson().fromJson(response, new TypeToken<ArrayList<EnrollmentRequirements>>(){}.getType());
                            loadDocumentType(enrollmentRequirements);
                            break;
                        case "read_submitted_requirements":
                            // Parses the response directly as an array, unlike the "read" branch
                            // of UpdateEnrollmentRequirements, which takes the records array out
                            // of an object.
                            ArrayList<SubmittedRequirement> submittedRequirements =
                                    new Gson().fromJson(response, new TypeToken<ArrayList<SubmittedRequirement>>(){}.getType());
                            readSubmittedRequirements(submittedRequirements);
                            break;
                    }
                }
                else{
                    // One message covers both actions, because only an exception can reach this
                    // branch.
                    Toasty.warning(context, "Failed to Update ", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }

    /**
     * Single-purpose upload task with no list refresh and no dismissal afterwards. Both success
     * callbacks reset message to "", so whichever callback arrives last decides the result: a
     * success after a failure counts as success.
     */
    public class UploadEnrollmentDocuments extends AsyncTask<String, Integer, String> {
        private String message = "", response;
        private Context context;
        private String file;
        private EnrollmentRequirements enrollmentRequirements;

        /**
         * Private constructor; it takes its context explicitly instead of reading the outer field.
         */
        private UploadEnrollmentDocuments (Context context, String file, EnrollmentRequirements enrollmentRequirements){
            this.context = context;
            this.file = file;
            this.enrollmentRequirements = enrollmentRequirements;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try{

                TransactionData transactionData = new TransactionData(context);

                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                        message = "";
                    }

                    @Override
                    public void onSuccess(String result) {
                        response = result;
                        message = "";
                    }

                    @Override
                    public void onFailure(int statusCode, String statusMessage, String requestType) {
                        message = statusMessage;
                    }
                });
                transactionData.uploadEnrollmentDocuments(file, enrollmentRequirements);

            } catch (Exception e){
                return e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String results) {
            try{
                // A null result, from an exception without a message, throws here and is only
                // logged.
                if(results.equals(""))
                {
                    Toasty.success(context,"Document Successfully Uploaded!", Toast.LENGTH_LONG).show();
                }
                else{
                    Toasty.warning(context, "Failed to Update ", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }

    /**
     * Stores the callback used by onDismiss; it must be set before the dialog closes for the
     * result to be delivered.
     */
    public void setOnDismissListener(DialogAlertInterfaces.onDataStringListener onDataStringListener) {
        this.onDataStringListener = onDataStringListener;
    }

    /**
     * Calls the listener on every dismissal whenever one is set. For example, after a successful
     * upload it receives {"is_enrolled": true}, and after the close button it receives an empty
     * bundle.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Bundle bundle = new Bundle();
        if(isSelected){
            bundle.putBoolean("is_enrolled", true);
        }
        if (onDataStringListener != null){
            onDataStringListener.onComplete(bundle);
        }
    }

    /**
     * Opens a document already saved under the app's files directory by its fileName and hands it
     * to another app through a content URI. Any exception, whether from FileProvider or from no
     * app handling the intent, shows the same warning toast.
     */
    private void viewFile(SubmittedRequirement submittedRequirement) {
        try {
            File file = new File(context.getFilesDir()+"/"+submittedRequirement.getFileName());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // FileProvider.getUriForFile needs the authority of a provider declared for this app
            // whose configured paths cover the files directory; otherwise it throws and the catch
            // below runs.
            Uri contentUri = FileProvider.getUriForFile(context,"com.drarovik.yiasintelex",file);
            // The MIME type is derived from the row's file field, not from the local fileName.
            intent.setDataAndType(contentUri, Utility.getMimeType(submittedRequirement.getFile()));
            // Grants the receiving app temporary read access to the content URI; without it the
            // viewer could not open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Toasty.warning(context, "Please install mp4/pdf reader", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        // Resizes the window on every resume so the dialog fills the screen over a transparent
        // background.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }

}
