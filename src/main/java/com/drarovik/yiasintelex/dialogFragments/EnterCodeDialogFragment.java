/*
 * Runs a dialog where the user types a course code and picks a school or learning center, then
 * activates that code for the chosen one. initializeUI wires the buttons and starts
 * DownloadSchoolLearningCenter. That task fills schoolArrayList with a "Select" placeholder
 * followed by the downloaded schools and attaches the list to the spinner. Picking an entry sets
 * companyId, the shared state that ActivateCode sends along with the typed code. A reply
 * containing "Success" opens DownloadActivity and dismisses the dialog; any other reply is shown
 * in an alert that picks from a fixed set of known error texts.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.DownloadActivity;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterCodeDialogFragment extends DialogFragment {

    private View view;
    private Context context;

    private Button btnCancel;
    private Button btnEnter;
    private EditText etCode;

    private Spinner spnSchoolLearningCenter;
    /**
     * Filled by DownloadSchoolLearningCenter in spinner order; index 0 is the "Select"
     * placeholder, which keeps the default id.
     */
    ArrayList<School> schoolArrayList=new ArrayList<>();
    private String selectedSchoolLearningCenter;
    /**
     * Id sent with the code. It stays 0 until an entry other than "Select" is chosen, and it keeps
     * the last chosen id if "Select" is picked again.
     */
    private int companyId;

    private String action;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment adds the returned view to its dialog
        // itself.
        view = inflater.inflate(R.layout.enter_code_dialog_fragment, container, false);
        context = view.getContext();
        // Removes the dialog's title area, so only the inflated layout shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeUI();
        return view;
    }

    private void initializeUI(){
        btnCancel = view.findViewById(R.id.btnCancel);
        btnEnter = view.findViewById(R.id.btnEnter);
        etCode = view.findViewById(R.id.etCode);
        spnSchoolLearningCenter = view.findViewById(R.id.spnSchoolLearningCenter);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code is rejected with a toast before any network check; whitespace-only
                // text is not empty here and is sent.
                if(!etCode.getText().toString().equals("")){
                    if(Utility.haveNetworkConnection(context)){
                        new ActivateCode(context).execute();
                    } else {
                        Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toasty.warning(context,"Code is required", Toast.LENGTH_LONG).show();
                }

            }
        });

        spnSchoolLearningCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                setSelectedSchool();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


                setSelectedSchool();

            }

            // Maps the selected item back to an id by name. With entries Select, A (id 5) and B
            // (id 7), an item whose toString() is "B" sets companyId to 7. The placeholder is
            // skipped, and with duplicate names the last match wins.
            private void setSelectedSchool(){
                selectedSchoolLearningCenter = spnSchoolLearningCenter.getSelectedItem().toString();
                for (School school :
                        schoolArrayList) {
                    if(!school.getName().equals("Select"))
                        if(school.getName().equals(selectedSchoolLearningCenter)){
                            companyId = school.getId();
                        }
                }
            }
        });

        // The school list is requested only here, once the UI is built; without a connection the
        // spinner stays empty and only a warning shows.
        if(Utility.haveNetworkConnection(context)){
            new DownloadSchoolLearningCenter().execute();
        }else{
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inner class so onPostExecute can fill schoolArrayList and set the spinner's adapter directly
     * on the main thread.
     */
    public class DownloadSchoolLearningCenter extends AsyncTask<String, Integer,String> {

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
                        EnterCodeDialogFragment.DownloadSchoolLearningCenter.this.response = response;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int resultCode, String message, String requestType) {
                        // Qualified because the parameter named message hides the field.
                        EnterCodeDialogFragment.DownloadSchoolLearningCenter.this.message = message;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });
                transactionData.downloadSchoolsLearningCenter();
            }catch (Exception e){
                return e.getMessage();
            }//end try/catch

            return message;
        }

        @Override
        protected void onPostExecute(String message) {

            try {
                if(message.contains("")){

                    // Each element must be an object. A "company" of 5 with "company__name" "A"
                    // becomes a School with id 5 and name A, and missing keys give id 0 and an
                    // empty name. A parse error reaches the catch, which only logs it, and
                    // setAdapter is then never called.
                    JSONArray jsonSchool = new JSONArray(response);                //holds all downloaded schools
                    JSONObject jsonObject;                     //holds the details of a single school

                    School school0= new School();
                    school0.setName("Select");
                    // Added first, so it sits at position 0, the spinner's initial selection.
                    schoolArrayList.add(school0);

                    for (int a = 0; a < jsonSchool.length(); a++) {
                        jsonObject = jsonSchool.getJSONObject(a);

                        School school = new School();
                        int id = 0;
                        String name = "";

                        if(jsonObject.has("company"))
                            id =jsonObject.getInt("company");

                        if(jsonObject.has("company__name"))
                            name = jsonObject.getString("company__name");

                        school.setId(id);
                        school.setName(name);
                        schoolArrayList.add(school);

                    }//end for loop

                    // Application of the Array to the Spinner
                    ArrayAdapter<School> spinnerArrayAdapter = new ArrayAdapter<School>(context, android.R.layout.simple_spinner_item, schoolArrayList);
                    // The closed spinner uses simple_spinner_item and the open list uses
                    // simple_spinner_dropdown_item; ArrayAdapter shows each School through its
                    // toString().
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
                    spnSchoolLearningCenter.setAdapter(spinnerArrayAdapter);
                } else {
                    Debugger.logD("Failed");
                }
            }catch (Exception e){
                Debugger.logD("onPostExecute error "+e.getMessage());
            }
        }
    }

    /**
     * Posts the code activation and routes on the reply text. Its own context field, set by the
     * constructor, hides the fragment's context inside this class.
     */
    public class ActivateCode extends AsyncTask<String, Integer,String> {

        private String message="";
        private Context context;



        public ActivateCode(Context context) {
            this.context = context;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and hidden as the first step of onPostExecute, so every
            // reply path clears it.
            Utility.ShowLoadingSpinner(context, "Processing...");

        }

        @Override
        protected String doInBackground(String... params) {



            try {

                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Success and failure both end up in message: the raw response here, the
                        // failure text in onFailure. onPostExecute tells them apart only by
                        // substrings.
                        message = response;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int resultCode, String message, String requestType) {
                        EnterCodeDialogFragment.ActivateCode.this.message = message;

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }


                });
                // Sends the code as typed together with the current companyId, which is 0 when no
                // school was picked.
                transactionData.activateCode(etCode.getText().toString(), companyId);


            }catch (Exception e){
                // Appends rather than replaces, so a failure text set earlier by the listener is
                // kept. For example, "Invalid code" becomes "Invalid codeFAILED" and still matches
                // its alert text.
                message += "FAILED";
                return message;
            }//end try/catch

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                Utility.HideLoadingSpinner();

                // A reply containing "Success" anywhere counts as success. The new activity gets
                // from_free_course set to true, and dismiss closes this dialog after the activity
                // is started.
                if(message.contains("Success")){

                    Intent intent = new Intent();
                    intent.putExtra("from_free_course", true);

                    intent.setClass(context, DownloadActivity.class);
                    startActivity(intent);
                    dismiss();

                }else {
                    //message contains error message


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Oops!");
                    builder.setIcon(R.drawable.ic_warning);



                    // Checked in order, and the first match wins. The two "Already enrolled" texts
                    // differ in case and ending, so each needs its own test. A reply that matches
                    // none shows the alert with only its title, icon and OK button.
                    if(message.contains("Already Enrolled to this training")){
                        builder.setMessage("Already Enrolled to this training");
                    } else if(message.contains("Code does not exists")){
                        builder.setMessage("Code does not exists");
                    } else if(message.contains("Invalid code")){
                        builder.setMessage("Invalid code");
                    } else if(message.contains("No such course code for this company")){
                        builder.setMessage("No such course code for this company");
                    } else if(message.contains("Already enrolled to this subject.")){
                        builder.setMessage("Already enrolled to this subject.");
                    }


                    // Not cancelable, so only the OK button closes the alert.
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                }catch (Exception e){
                Debugger.logD("onPostExecute error "+e.getMessage());                }
        }
    }

    /**
     * Full width but only as tall as its content, centered, with a transparent window so only the
     * layout draws.
     */
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
