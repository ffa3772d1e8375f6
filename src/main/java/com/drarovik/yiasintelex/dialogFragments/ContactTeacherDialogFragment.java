/*
 * Opens a full-screen dialog that downloads the enrolled subjects and shows the teacher details
 * for the entry whose course_id equals the "courseId" argument. onCreateView builds the views and
 * calls onRefresh once. onRefresh starts RequestContactTeacher when a network connection exists
 * and otherwise shows a warning toast. The task stores the raw response from the TransactionData
 * listener in the background, then parses it on the main thread and writes the matching entry into
 * the text views.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.content.Context;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the teacher's name, email and contact number of one subject, taken from the
 * enrolled-subjects response.
 */
public class ContactTeacherDialogFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View view;
    private Context context;

    private ImageView imgClose;
    private TextView tvName;
    private TextView tvEmail;
    private TextView tvContactNo;

    /**
     * Start empty, so a subject without a teacher key shows a blank view; a value set by an
     * earlier match or request is kept when the next one lacks that key.
     */
    String name ="";
    String email ="";
    String contactNo ="";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.contact_teacher_dialog, container);
        context = view.getContext();

        initializeUI();
        // Runs after initializeUI so the text views are already found before any result can
        // arrive.
        onRefresh();

        return view;

    }

    private void initializeUI(){
        imgClose = view.findViewById(R.id.imgClose);
        tvName = view.findViewById(R.id.tvName);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvContactNo = view.findViewById(R.id.tvContactNo);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onRefresh() {

        // Any exception while checking the network or starting the task is only logged, and the
        // views stay unchanged.
        try{
            if(Utility.haveNetworkConnection(context)){
                new RequestContactTeacher().execute();
            }else{
                Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Debugger.logD("onRefresh "+e.getMessage());
        }
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setGravity(Gravity.CENTER);

        // Call super onResume after sizing
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }

    /**
     * Inner (non-static) so it can reach the fragment's context, text views and arguments. Its
     * String result carries only failure text; the JSON itself travels in the response field.
     */
    private class RequestContactTeacher extends AsyncTask<String, Integer,String> {

        /**
         * The listener never writes this field, so the result stays empty unless doInBackground
         * returns an exception's message instead.
         */
        private String message="";
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The raw JSON array text is kept for onPostExecute to parse on the main
                        // thread.
                        ContactTeacherDialogFragment.RequestContactTeacher.this.response = response;

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int resultCode, String message, String requestType) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });
                transactionData.requestEnrolledSubjects();
            }catch (Exception e){
                return e.getMessage();
            }//end try/catch

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                // Only an exception message containing lower-case "failed" takes this branch. A
                // null exception message makes contains throw, and the catch only logs it.
                if(message.contains("failed")){
                    Toasty.warning(context , "Failed to download ", Toast.LENGTH_LONG).show();
                } else {

                    // Text that is not a JSON array throws into the catch, which only logs it.
                    JSONArray jsonTeacher = new JSONArray(response);                //holds all enrolled subjects
                    JSONObject jsonObject;                     //holds the details of a single subject

                    // Only the tapped subject (the "courseId" argument) fills the text views. An
                    // array without it leaves the views as they were.
                    for (int a = 0; a < jsonTeacher.length(); a++) {
                        jsonObject = jsonTeacher.getJSONObject(a);
                        // getArguments() must hold a "courseId" string, and the test is a plain
                        // string match, so a course_id of 12 matches only the argument "12".
                        if (!jsonObject.getString("course_id").equals(getArguments().getString("courseId")))
                            continue;

                        if(jsonObject.has("teacher_name"))
                            name = jsonObject.getString("teacher_name");

                        if(jsonObject.has("teacher_email"))
                            email = jsonObject.getString("teacher_email");

                        if(jsonObject.has("teacher_contact_number")){
                            // getString turns a JSON null into the text "null", so this check
                            // keeps contactNo at its earlier value instead of showing that word.
                            if(!jsonObject.getString("teacher_contact_number").equals("null")){
                                contactNo = jsonObject.getString("teacher_contact_number");
                            }
                        }

                        // When more than one entry matches, the views end up with the last match's
                        // values.
                        tvName.setText(name);
                        tvEmail.setText(email);
                        tvContactNo.setText(contactNo);

                        Debugger.logD(name);
                        Debugger.logD(email);
                        Debugger.logD(contactNo);

                    }//end for loop
                }
            } catch (Exception e){
                Debugger.logD("onPostExecute "+e.getMessage());
            }
        }
    }
}
