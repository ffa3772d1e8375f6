/*
 * Shows a full-screen dialog that greets the stored user and lists the enrollment requirements for
 * the school_id argument. initializeUI sets the greeting and, when online, starts
 * DownloadEnrollmentRequirements. The task's listener stores the response body or the error text.
 * onPostExecute then parses the JSON into requirements and fills the RecyclerView, or shows a
 * toast. There is no refresh or retry; opening the dialog offline shows only the warning toast.
 */
package com.drarovik.yiasintelex.dialogFragments;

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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.EnrollmentsRequirementsAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.EnrollmentRequirements;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

public class ViewEnrollmentRequirementsDialogFragment extends DialogFragment {
    private View view;
    private ImageView imgClose;
    private TextView tvGreetings;
    private RecyclerView rvRequirements;
    private Context context;
    private EnrollmentsRequirementsAdapter enrollmentsRequirementsAdapter;
    /**
     * Defaults to 0 when there are no arguments or the key is missing, and that 0 is still sent in
     * the request.
     */
    private int schoolId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_enrollment_requirements_dialog_fragment, container);
        context = view.getContext();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            schoolId = bundle.getInt("school_id",0);
        }
        initializeUI();
        return view;
    }

    private void initializeUI() {
        imgClose = view.findViewById(R.id.imgClose);
        tvGreetings = view.findViewById(R.id.tvGreetings);
        rvRequirements = view.findViewById(R.id.rvRequirements);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewEnrollmentRequirementsDialogFragment.this.dismiss();
            }
        });

        // The greeting's name comes from a User built from the context, not from the arguments.
        User user = new User(context);
        String greetings =  "Hi " + user.getFullName() + "!";
        tvGreetings.setText(greetings);
        // Connectivity is checked only here, once, when the views are set up.
        if(Utility.haveNetworkConnection(context)) {
            new DownloadEnrollmentRequirements().execute();
        }else {
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    /**
     * Called only with a non-empty list, and sets a new layout manager and adapter each time.
     */
    private void readRequirements(ArrayList<EnrollmentRequirements> enrollmentRequirementsArrayList) {
        rvRequirements.setLayoutManager(new LinearLayoutManager(context));
        enrollmentsRequirementsAdapter = new EnrollmentsRequirementsAdapter(context, enrollmentRequirementsArrayList);
        rvRequirements.setAdapter(enrollmentsRequirementsAdapter);
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }

    public class DownloadEnrollmentRequirements extends AsyncTask<String, Integer, String> {
        private String response;
        /**
         * An empty string means success; onFailure or an exception with text replaces it, and
         * onPostExecute then shows the failure toast.
         */
        private String message= "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        response = result;
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, String requestType) {
                        // The server's text replaces "", which sends onPostExecute to the
                        // failure toast.
                        message = errorMessage;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }
                });

                transactionData.viewEnrollmentRequirements(schoolId);
            } catch (Exception e) {
                // Returns the exception's text instead of message, so the response parsing in
                // onPostExecute is skipped.
                return e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                // Success is recognised only by an unchanged empty message, regardless of what
                // response holds.
                if (message.equals("")) {
                    ArrayList<EnrollmentRequirements> enrollmentRequirements = new Gson().fromJson(response, new TypeToken<ArrayList<EnrollmentRequirements>>() {}.getType());
                    // A non-empty list fills the RecyclerView, while an empty one gives the info
                    // toast below instead.
                    if(enrollmentRequirements.size() != 0){
                        readRequirements(enrollmentRequirements);
                    }
                    if(enrollmentRequirements.size() == 0){
                        Toasty.info(context, context.getString(R.string.no_enrollment_requirements), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Shows fixed text; the server's error message is not displayed.
                    Toasty.warning(context, "Failed to Update ", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Parse errors are only logged, so the user sees no message for a malformed
                // response.
                Debugger.logD("onPostExecute " + e.getMessage());
            }

        }
    }
}
