/*
 * Shows the user's submitted enrollment documents in a full-screen dialog and lets the user open
 * or remove each one. Each action runs as an UpdateEnrollmentRequirements background task. The
 * fragment sets its action field and makes the task. The task calls the matching TransactionData
 * request, gathers the callback's body or error text in its own fields, and onPostExecute branches
 * on whether that text is empty. A read fills the RecyclerView with a new adapter, whose view and
 * remove taps call back into this fragment. A view opens the fetched file through FileProvider,
 * and a successful remove starts another read and closes the dialog.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.SubmittedRequirement;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewSubmitRequirementsDialogFragment extends DialogFragment implements
        SubmittedRequirementsAdapter.ItemViewClickListener,
        SubmittedRequirementsAdapter.ItemRemoveClickListener {

    private View view;
    private Context context;
    private ImageView imgClose;
    private TextView tvGreetings;
    private RecyclerView rvDocuments;
    /**
     * Holds the row last tapped; onItemRemoveClick sets it and the confirm button reads it later,
     * which carries the choice across the confirmation dialog.
     */
    private SubmittedRequirement submittedRequirement;
    private SubmittedRequirementsAdapter submittedRequirementsAdapter;

    private LinearLayout llInstruction,llRequirementHeaders;
    private TextView tvDescription;
    private View requirementBorder;
    /**
     * Set just before each task is made; its value picks the branch in both doInBackground and
     * onPostExecute.
     */
    private String action;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.submit_requirements_dialog, container);
        // This context comes from the inflated view and is passed to the tasks, the toasts and the
        // User lookup below.
        context = view.getContext();
        initializeUI();
        return view;
    }

    private void initializeUI() {
        imgClose = view.findViewById(R.id.imgClose);
        tvGreetings = view.findViewById(R.id.tvGreetings);
        rvDocuments = view.findViewById(R.id.rvDocuments);
        llInstruction = view.findViewById(R.id.llInstruction);
        tvDescription = view.findViewById(R.id.tvDescription);
        llRequirementHeaders = view.findViewById(R.id.llRequirementHeaders);
        requirementBorder = view.findViewById(R.id.requirementBorder);


        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        User user = new User(context);
        tvGreetings.setText("Hi " + user.getFullName() + "!");
        tvDescription.setText(getString(R.string.enrollment_requirement_description_read));
        // With the instruction, headers and border hidden, the layout is a read-only listing.
        llInstruction.setVisibility(View.GONE);
        llRequirementHeaders.setVisibility(View.GONE);
        requirementBorder.setVisibility(View.GONE);
        // Without a network the read task is never started, so no adapter is set and the list
        // stays empty.
        if (Utility.haveNetworkConnection(context)){
            action = "read";
            new UpdateEnrollmentRequirements(context,"",null).execute();
        }else{
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    /**
     * Called after a successful read in onPostExecute. Each call sets a new layout manager and a
     * new adapter over the parsed list, so a repeat read replaces the list rather than adding to
     * it.
     */
    private void readSubmittedRequirements(ArrayList<SubmittedRequirement> submittedRequirements) {
        rvDocuments.setLayoutManager(new LinearLayoutManager(context));
        submittedRequirementsAdapter = new SubmittedRequirementsAdapter(context, submittedRequirements);
        // Registering this fragment routes row taps to onItemViewClick and onItemRemoveClick with
        // the row's position.
        submittedRequirementsAdapter.setViewClickListener(this);
        submittedRequirementsAdapter.setRemoveClickListener(this);
        rvDocuments.setAdapter(submittedRequirementsAdapter);

    }


    @Override
    public void onItemViewClick(int position) {
        // The position indexes the current adapter. The item is kept in the field and handed to
        // the task, which uses its file and requirement name.
        submittedRequirement = submittedRequirementsAdapter.getItem(position);
        if (Utility.haveNetworkConnection(context)){
            action = "view";
            new UpdateEnrollmentRequirements(context,submittedRequirement.getFile(),submittedRequirement).execute();
        }else{
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    @Override
    public void onItemRemoveClick(int position) {


        // Only the item is recorded here; nothing is sent until the user confirms. With
        // setCancelable(false), the back key does not close the dialog, so one of the two buttons
        // has to be chosen.
        submittedRequirement = submittedRequirementsAdapter.getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete?");
        builder.setIcon(R.drawable.ic_warning);
        builder.setMessage("Your submitted document will be removed.");
        builder.setCancelable(false);
        builder.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The network is checked at confirm time, not when the row was tapped.
                        if (Utility.haveNetworkConnection(context)){
                            action = "remove";
                            // An empty file string is passed because the remove branch uses only
                            // the item.
                            new UpdateEnrollmentRequirements(context,"",submittedRequirement).execute();
                        }else{
                            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                        }
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }


    private void viewFile(SubmittedRequirement submittedRequirement) {

        try {
            // The local copy is looked up in the app's internal files directory under the
            // requirement name, the same name the view task passes to viewAttachment; e.g. a name
            // of "Form137" gives filesDir/Form137.
            File file = new File(context.getFilesDir() + "/" + submittedRequirement.getRequirementName());
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // The authority must match a FileProvider declared for this app, and the file must lie
            // under one of its configured paths, or getUriForFile throws and the catch below shows
            // the toast.
            Uri fUri = FileProvider.getUriForFile(context, "com.drarovik.yiasintelex", file);
            // The MIME type is taken from the item's server file value, not from the local file
            // name.
            intent.setDataAndType(fUri, Utility.getMimeType(submittedRequirement.getFile()));
            // The read grant lets the viewer app open the content URI without access to this app's
            // storage.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure lands here, including the case where no installed app handles the type.
            Toasty.warning(context, "Please install mp4/pdf reader", Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onResume() {
        // Runs before super.onResume, so the window is made transparent and full-size each time
        // the dialog resumes; getDialog() is expected to be non-null here.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();

    }

    @Override
    public int getTheme() {
        // DialogFragment applies this style when it builds the dialog.
        return R.style.full_screen_dialog;
    }


    /**
     * One background task serves all three actions ("read", "view", "remove"), chosen by the outer
     * action field when the task is made.
     */
    public class UpdateEnrollmentRequirements extends AsyncTask<String, Integer, String> {

        /**
         * Starts empty, so a request that reports no failure leaves the task returning "", which
         * onPostExecute treats as success. onFailure fills it with the response message.
         */
        private String message = "";
        private Context context;
        /**
         * response holds the body from onSuccess(String) and is read only by the read branch of
         * onPostExecute.
         */
        private String response,file;
        private SubmittedRequirement submittedRequirement;
        // The action as it was when the task was made; a later tap changes only the outer field.
        private final String action = ViewSubmitRequirementsDialogFragment.this.action;

        /**
         * Private, so tasks are made only from this fragment. The context is kept for
         * TransactionData and for the toasts in onPostExecute.
         */
        private UpdateEnrollmentRequirements(Context context, String file,SubmittedRequirement submittedRequirement) {

            this.context = context;
            this.file = file;
            this.submittedRequirement = submittedRequirement;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // A new TransactionData is made per task. Its listener is set before the request,
                // so the callbacks below fill this task's own fields.
                TransactionData transactionData = new TransactionData(context);
                // The task reads its own copy of action here and again in onPostExecute, taken at
                // construction, so action must be set before the task is made; a task started
                // meanwhile does not change how this one's result is handled.
                switch (action){
                    case "read":
                        transactionData.setListener(new HttpRequestServiceListener() {
                            @Override
                            public void showSpinner(boolean show, String requestType) {

                            }

                            @Override
                            public void onUpdate(int max, int progress, String requestType) {

                            }

                            @Override
                            public void onSuccess(String message) {

                                // Here message is the callback parameter, which shadows the field,
                                // so the body goes to response and the field keeps its value.
                                response = message;
                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {

                            }

                            @Override
                            public void onFailure(int responseCode, String responseMessage, String requestType) {
                                message = responseMessage;
                            }
                        });
                        // The fields are read as soon as this call returns, so the result depends
                        // on the listener having been called by then.
                        transactionData.downloadSubmittedRequirementDocuments();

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
                            public void onSuccess(String message) {

                                response = message;
                                // The qualified name is needed because the parameter shadows the
                                // field; a success clears any earlier failure text.
                                UpdateEnrollmentRequirements.this.message = "";
                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {
                                message = "";
                            }

                            @Override
                            public void onFailure(int responseCode, String responseMessage, String requestType) {
                                message = responseMessage;

                            }
                        });
                        // Passes the server file and the requirement name; on success,
                        // onPostExecute opens the local file by that same requirement name.
                        transactionData.viewAttachment(submittedRequirement.getFile(),submittedRequirement.getRequirementName());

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
                            public void onSuccess(String message) {

                                response = message;
                                UpdateEnrollmentRequirements.this.message = "";
                            }

                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {
                                message = "";
                            }

                            @Override
                            public void onFailure(int responseCode, String responseMessage, String requestType) {
                                message = responseMessage;

                            }
                        });
                        transactionData.removeEnrollmentDocuments(submittedRequirement);

                        break;

                }
            } catch (Exception e) {

                // An exception skips the fields and returns its own message, so onPostExecute
                // takes the failure branch for this action.
                return e.getMessage();
            }

            // Empty means success; otherwise it is the last failure text a callback set.
            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                // An empty result picks the success branch for this task's action; any other text
                // picks the matching failure toast.
                if (result.equals("")){
                    switch (action){
                        case "read":

                            // The read body must be a JSON object with a records array; e.g.
                            // {"records":[{…},{…}]} gives a list of two SubmittedRequirement
                            // items, each mapped by Gson from its fields. A body without records
                            // throws, and the catch below only logs it.
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("records");
                            ArrayList<SubmittedRequirement> submittedRequirements = new Gson()
                                    .fromJson(jsonArray.toString(), new TypeToken<ArrayList<SubmittedRequirement>>() {
                                    }.getType());

                            readSubmittedRequirements(submittedRequirements);
                            break;
                        case "view":
                            // Uses the task's own item, not the fragment field, which a later tap
                            // may have changed.
                            viewFile(submittedRequirement);
                            break;
                        case "remove":
                            Toasty.success(context, "Document Successfully Removed!", Toast.LENGTH_LONG).show();
                            // action is switched to "read" before the new task is made, because
                            // that task copies the outer field.
                            ViewSubmitRequirementsDialogFragment.this.action = "read";
                            // The refresh task is started and the dialog is then dismissed at
                            // once, without waiting for the refreshed list.
                            new UpdateEnrollmentRequirements(context,"",null).execute();
                            dismiss();
                            break;

                    }

                }else{
                    // On failure only a toast naming the action is shown; the list and the dialog
                    // are left as they were.
                    switch (action){
                        case "read":
                            Toasty.warning(context, "Failed to Download ", Toast.LENGTH_LONG).show();
                            break;
                        case "view":
                            Toasty.warning(context, "Failed to View ", Toast.LENGTH_LONG).show();
                            break;
                        case "remove":
                            Toasty.warning(context, "Failed to Remove ", Toast.LENGTH_LONG).show();
                            break;

                    }

                }


            } catch (Exception e) {
                // Parse and display errors are only logged, so the user sees no message for them.
                Debugger.logD("onPostExecute "+e.getMessage());
            }


        }
    }
}
