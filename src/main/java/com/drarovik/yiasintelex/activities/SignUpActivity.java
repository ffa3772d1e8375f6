/*
 * Lets a new user register: it fetches the agreement references when the screen opens, lets the
 * user view either agreement, checks the form and posts it as JSON. The field action selects what
 * each RequestAgreementFiles run does, so it is set just before every execute(). The fields eula
 * and privacyPolicy are filled only by a successful "request" run, and either view action reads
 * them. Form problems show as field errors or toasts. Registration failures show in the error
 * banner through catchError, and a successful registration closes the activity.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.HttpProvider;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.io.File;

import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    private Context context;

    // UI references
    private EditText etEmail, etFirstName, etLastName, etUserName, etPassword, etConfirmPassword;
    private Button btnRegister;
    private TextView tvErrorMessage, tvEULA, tvPrivacyPolicy;
    private LinearLayout llErrorMessage;
    private CheckBox cbEULA, cbPrivacyPolicy;
    /**
     * action is one of "request", "view eula" or "view privacy policy"; eula and privacyPolicy
     * stay null until the "request" response is parsed in onPostExecute.
     */
    private String action, eula, privacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);

        context = this;

        setTitle("Sign Up");

        initializeUI();

        // Fetching starts at once so the agreement values can be set before the user taps either
        // link; with no network only a warning shows and eula/privacyPolicy remain null.
        requestAgreementFiles();
    }

    private void initializeUI() {
        etEmail = findViewById(R.id.etEmail);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etUserName = findViewById(R.id.etUserName);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnRegister = findViewById(R.id.btnRegister);

        tvErrorMessage = findViewById(R.id.tvErrorMessage);
        llErrorMessage = findViewById(R.id.llErrorMessage);

        cbEULA = findViewById(R.id.cbEULA);
        cbPrivacyPolicy = findViewById(R.id.cbPrivacyPolicy);
        tvEULA = findViewById(R.id.tvEULA);
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);

        // The whole string is underlined (span from 0 to its length) so the text reads as a link;
        // the privacy policy text below gets the same treatment.
        SpannableString content = new SpannableString(getString(R.string.end_user_license_agreement));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tvEULA.setText(content);
        tvEULA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utility.haveNetworkConnection(context)) {
                    Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                    return;
                }
                // Set before execute() because the task reads action in both doInBackground and
                // onPostExecute to choose its call and how it handles the result.
                action = "view eula";
                new RequestAgreementFiles().execute();
            }
        });

        SpannableString content2 = new SpannableString(getString(R.string.privacy_policy));
        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
        tvPrivacyPolicy.setText(content2);
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utility.haveNetworkConnection(context)) {
                    Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                    return;
                }
                action = "view privacy policy";
                new RequestAgreementFiles().execute();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the network check, so a form error is reported even when
                // offline.
                if (!validate()) {
                    return;
                }

                if (!Utility.haveNetworkConnection(context)) {
                    Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                    return;
                }
                requestRegister();
            }
        });
    }

    private void requestAgreementFiles() {
        if (!Utility.haveNetworkConnection(context)) {
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
            return;
        }
        action = "request";
        new RequestAgreementFiles().execute();
    }

    /**
     * Runs one TransactionData call off the main thread and turns the listener's callbacks into a
     * string result: "success" when onSuccess(String) fired, otherwise the failure text.
     */
    private class RequestAgreementFiles extends AsyncTask<String, Integer, String> {

        /**
         * Written by the listener callbacks; doInBackground reads it right after the
         * TransactionData call, so it only sees callbacks that fired before that call returned.
         */
        private String message = "";
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // let's make a progress dialog
            Utility.ShowLoadingSpinner(context, "Requesting...");
        }

        @Override
        protected String doInBackground(String... args) {

            String result;

            try {
                final TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {
                    }

                    @Override
                    public void onSuccess(String response) {
                        message = "success";
                        // Kept for onPostExecute, which parses it only for the "request" action.
                        RequestAgreementFiles.this.response = response;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMsg, String requestType) {
                        message = errorMsg;
                    }

                });

                // An action outside these three cases makes no call and leaves message empty, so
                // onPostExecute shows an empty warning.
                switch (action) {
                    case "request": transactionData.requestAgreementFiles();
                    break;

                    case "view eula": transactionData.viewAgreementFiles(eula, "End-user License Agreement");
                    break;

                    case "view privacy policy": transactionData.viewAgreementFiles(privacyPolicy, "Privacy Policy");
                }

                result = message;
            } catch (Exception e) {
                // For example, with message still "" and an exception whose message is "timeout",
                // the result is " failed timeout", which lacks "success" and is therefore shown as
                // a warning.
                result = message + " failed " + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Utility.HideLoadingSpinner();
                if (result.contains("success")) {
                    if (action.equals("request")) {
                        // The response must be a JSON object with string fields "eula" and
                        // "privacy"; otherwise the exception is only logged and the stored values
                        // stay as they were.
                        JSONObject jsonObject = new JSONObject(response);
                        eula = jsonObject.getString("eula");
                        privacyPolicy = jsonObject.getString("privacy");
                    } else if (action.equals("view eula")) viewAgreement(eula, "End-user License Agreement");
                    else viewAgreement(privacyPolicy, "Privacy Policy");
                } else Toasty.warning(context, result, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }

    }

    /**
     * Opens a file from internal storage in another app: filePath is the file name under
     * getFilesDir(), and strUrl only chooses the MIME type through Utility.getMimeType.
     */
    private void viewAgreement(String strUrl, String filePath) {
        try {
            File file = new File(context.getFilesDir() + "/" + filePath);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // FileProvider.getUriForFile throws IllegalArgumentException unless the authority
            // matches a provider configured to cover this file, and the catch then shows the
            // install warning.
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.drarovik.yiasintelex", file), Utility.getMimeType(strUrl));
            // Without this grant the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Debugger.logD("viewAgreement " + e.getMessage());
            // Any failure lands here, including ActivityNotFoundException from startActivity when
            // no installed app handles the MIME type.
            Toasty.warning(context, "Please install mp4/pdf reader", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Validates the sign up screen's fields.
     *
     * @return true for valid, false for invalid
     */
    private boolean validate() {
        // Checks run top to bottom and stop at the first problem, so only one field error or toast
        // appears per tap; for example, an empty first name together with an empty password flags
        // only the first name.
        try {
            if (etEmail.getText().toString().equals("")) {
                etEmail.setError(getResources().getString(R.string.provide_email));
                etEmail.requestFocus();
                return false;
            }

            if (!isEmailValid(etEmail.getText().toString())) {
                etEmail.setError(getResources().getString(R.string.provide_email));
                etEmail.requestFocus();
                return false;
            }

            if (etFirstName.getText().toString().equals("")) {
                etFirstName.setError(getResources().getString(R.string.provide_first_name));
                etFirstName.requestFocus();
                return false;
            }

            if (etLastName.getText().toString().equals("")) {
                etLastName.setError(getResources().getString(R.string.provide_last_name));
                etLastName.requestFocus();
                return false;
            }

            if (etUserName.getText().toString().equals("")) {
                etUserName.setError(getResources().getString(R.string.provide_user_name));
                etUserName.requestFocus();
                return false;
            }

            if (etPassword.getText().toString().equals("")) {
                etPassword.setError(getResources().getString(R.string.provide_password));
                etPassword.requestFocus();
                return false;
            }

            if (etConfirmPassword.getText().toString().equals("")) {
                etConfirmPassword.setError(getResources().getString(R.string.confirm_password));
                etConfirmPassword.requestFocus();
                return false;
            }

            // The checkboxes have no error indicator, so their failures are shown as toasts.
            if (!cbEULA.isChecked()) {
                Toasty.warning(context, getResources().getString(R.string.accept_eula)).show();
                return false;
            }

            if (!cbPrivacyPolicy.isChecked()) {
                Toasty.warning(context, getResources().getString(R.string.accept_privacy_policy)).show();
                return false;
            }

            return true;
        } catch (Exception e) {
            Debugger.logD("validate " + e.getMessage());
        }
        // Reached only when a check threw; the exception is logged and the form counts as invalid.
        return false;
    }

    /**
     * Accepts only Gmail addresses.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@gmail.com");
    }

    /**
     * Builds the JSON body from the raw field text, without trimming, and posts it; the handler
     * below manages the spinner, success and failure.
     */
    private void requestRegister() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("email", etEmail.getText().toString());
            parameter.put("first_name", etFirstName.getText().toString());
            parameter.put("last_name", etLastName.getText().toString());
            parameter.put("username", etUserName.getText().toString());
            parameter.put("password1", etPassword.getText().toString());
            parameter.put("password2", etConfirmPassword.getText().toString());

            // A JSON or encoding exception raised while building the body goes to the error banner
            // and nothing is sent.
            StringEntity entity = new StringEntity(parameter.toString());

            HttpProvider.genericPost(context, "register_student/", entity, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    Utility.ShowLoadingSpinner(context, "Loading...");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Utility.HideLoadingSpinner();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Toasty.success(context, "You have successfully registered!").show();
                    // finish() closes the sign-up screen once the server accepts the request.
                    finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    try {
                        // Decoded with the platform default charset; when no body arrived
                        // errorResponse is null, the String constructor throws, and the catch
                        // shows the exception text instead.
                        String res = new String(errorResponse);
                        catchError(res);
                    } catch (Exception ex) {
                        catchError("Exception onFailure " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            catchError(e.getMessage());
        }
    }

    /**
     * Shows the error banner with the latest message; nothing in this class hides it again, so it
     * stays visible until the screen closes.
     */
    private void catchError(String message) {
        llErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);
    }

}
