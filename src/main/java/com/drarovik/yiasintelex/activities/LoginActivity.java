/*
 * Lets a user sign in. The sign-in button checks for a network connection, requires both fields to
 * be filled, and posts them as a JSON body through HttpProvider. A JSON-object reply is mapped by
 * Gson into a UserSession and saved. The DownloadProfile task then fetches the profile in the
 * background, opens either MainActivity or DownloadActivity, and closes this screen. One
 * LoadingDialogFragment instance is shown when validation starts and is dismissed by the
 * validation-failure path and by the response callbacks. Other controls open the sign-up screen
 * and the forgot-password dialog, and the installed version name is displayed.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarovik.yiasintelex.MainActivity;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.dialogFragments.ForgotPasswordDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.LoadingDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.HttpProvider;
import com.drarovik.yiasintelex.utils.UserSession;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Application context rather than the activity. It is used for toasts, network checks, intents
     * and the profile task.
     */
    private Context context;
    /**
     * A single dialog instance reused for every login attempt; showLoadingDialog shows it and the
     * validation and response paths dismiss it.
     */
    private LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

    private EditText etUserName;
    private EditText etPassword;
    private TextInputLayout tiPassword;
    private TextInputLayout tiUsername;
    private ConstraintLayout mEmailSignInButton;
    private View mLoginFormView;
    private View mProgressView;
    private ConstraintLayout clSignInButton;
    private TextView tvForgotPassword;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stored before initializeViews so the click listeners and appVersion can use it.
        context = getApplicationContext();

        initializeViews();
    }

    private void initializeViews() {

        // Any failure while inflating or binding views is reported through Utility.showError
        // instead of escaping onCreate.
        try {

            setContentView(R.layout.activity_login);

            etUserName = findViewById(R.id.etUsername);
            tiPassword = findViewById(R.id.tiPassword);
            tiUsername = findViewById(R.id.tiUsername);
            tvForgotPassword = findViewById(R.id.tvForgotPassword);
            etPassword = findViewById(R.id.etPassword);

            mEmailSignInButton = findViewById(R.id.clLoginButton2);
            mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The network check comes first, so an offline tap shows a warning without
                    // showing the loading dialog or checking the fields.
                    if (Utility.haveNetworkConnection(context)) {

                        validateCredentials();
                    } else {

                        Toasty.warning(context, getResources().getString(R.string.internet_connection_required)).show();
                    }
                }
            });
            mLoginFormView = findViewById(R.id.clLoginButton);
            mProgressView = findViewById(R.id.pbLoggingIn);

            clSignInButton = findViewById(R.id.clSignInButton);
            clSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, SignUpActivity.class);
                    startActivity(intent);
                }
            });

            // Underlines the whole label: the span covers indexes 0 to 16, the full length of the
            // 16-character text.
            String mUnderline = "Forgot Password?";
            SpannableString mSpannableString = new SpannableString(mUnderline);
            mSpannableString.setSpan(new UnderlineSpan(), 0, mSpannableString.length(), 0);

            tvForgotPassword.setText(mSpannableString);

            tvForgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ForgotPasswordDialogFragment dialogFragment = new ForgotPasswordDialogFragment();
                    dialogFragment.show(getSupportFragmentManager(), "FORGOT PASSWORD"); // show the dialogFragment
                }
            });

            // Runs after setContentView because it looks up tvVersionName in the inflated layout.
            appVersion();
        } catch (Exception ex) {

            Utility.showError(getSupportFragmentManager(), "Error initializing views: " + ex.toString());
        }
    }

    /**
     * Shows the installed package's versionName. If the package lookup fails, only a debug log is
     * written and the label keeps its layout text.
     */
    private void appVersion() {

        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            TextView tvVersion = findViewById(R.id.tvVersionName);
            tvVersion.setText("Version: " + version);

        } catch (PackageManager.NameNotFoundException e) {
            Debugger.logD("Getting version Error: " + e.toString());
        }
    }

    /**
     * Shows the loading dialog before checking the fields, so a failed check has to dismiss it
     * again. Only when both fields are non-empty is the request body built and login started.
     * Errors, including a failure to show the dialog, end in an error toast.
     */
    private void validateCredentials() {

        try {

            hideKeyBoard();

            showLoadingDialog("Logging in...");

            String username = etUserName.getText().toString();
            String password = etPassword.getText().toString();

            View focusView = null;
            boolean isCancel = false;

            // reset errors
            tiUsername.setError(null);
            tiPassword.setError(null);

            // Password is checked before username and only the first empty field is flagged: with
            // both empty, only the password field gets the error and the focus.
            if (TextUtils.isEmpty(password)) {
                tiPassword.setError(getString(R.string.error_field_required));
                focusView = tiPassword;
                isCancel = true;
            } else if (TextUtils.isEmpty(username)) {
                tiUsername.setError(getString(R.string.error_field_required));
                focusView = tiUsername;
                isCancel = true;
            }

            if (isCancel) {
                focusView.requestFocus();
                loadingDialogFragment.dismiss();
            } else {

                // The body is a JSON object with username and password keys, wrapped in a
                // StringEntity; login sends it with the application/json content type.
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("username", username);
                jsonParams.put("password", password);

                StringEntity entity = new StringEntity(jsonParams.toString());

                login(entity);
            }
        } catch (Exception ex) {

            Toasty.error(getApplicationContext(), ex.toString()).show();
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus. When nothing has focus,
     * getCurrentFocus returns null, the exception is only printed, and validation continues.
     */
    private void hideKeyBoard () {

        try {

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes the message to the dialog as a MESSAGE argument only when it is non-empty. It then
     * makes the dialog non-cancelable so the user cannot close it while the request runs. Any
     * error is rethrown with context for the caller's catch.
     */
    private void showLoadingDialog (String message) throws Exception {

        try {

            if (!TextUtils.isEmpty(message)) {

                Bundle bundle = new Bundle();
                bundle.putString("MESSAGE", message);

                loadingDialogFragment.setArguments(bundle);
            }

            loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");

            loadingDialogFragment.setCancelable(false);
        } catch (Exception ex) {

            throw new Exception("Error showing loading dialog: " + ex.toString());
        }
    }

    /**
     * Posts the credentials to the api-auth/ path. JsonHttpResponseHandler picks an onSuccess or
     * onFailure overload according to whether the body parses as a JSON object, a JSON array or
     * plain text.
     */
    private void login(StringEntity entity) {

        HttpProvider.postLogin(getApplicationContext(), "api-auth/", entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();

                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    // Gson fills UserSession's fields from the object's matching keys.
                    // saveUserSession then stores it with the application context before the
                    // profile download starts.
                    UserSession userSession = new Gson().fromJson(response.toString(), new TypeToken<UserSession>() {
                    }.getType());

                    userSession.saveUserSession(getApplicationContext());

                    // The answer may come after the screen was left, when only a dismiss that
                    // allows state loss can close the dialog.
                    loadingDialogFragment.dismissAllowingStateLoss();

                    Toasty.success(context, "You have successfully logged in!").show();

                    // Starts the background profile download; that task, not this callback, moves
                    // on to the next screen and finishes this activity.
                    new DownloadProfile(context).execute();

                } catch (Exception ex) {

                    // A parse or save failure closes the dialog and shows the exception text,
                    // leaving the user on this screen.
                    loadingDialogFragment.dismissAllowingStateLoss();
                    Toasty.error(context, ex.toString()).show();
                }
            }

            // Failure whose body parsed as a JSON object; the body is not shown, only a fixed
            // label.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Toasty.error(context, "Error 1").show();
                loadingDialogFragment.dismissAllowingStateLoss();
            }

            // Failure whose body parsed as a JSON array, handled like the object case with its own
            // label.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Toasty.error(context, "Error 2").show();
                loadingDialogFragment.dismissAllowingStateLoss();
            }

            // Failure with a plain-text body. A body containing the server's "Invalid
            // Username/Password" text gets a readable message, and any other body is shown after
            // "Error 3".
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                super.onFailure(statusCode, headers, res, throwable);

                if (res.contains("Invalid Username/Password")) {

                    Toasty.error(context, "Your username or password is incorrect.").show();
                } else {

                    Toasty.error(context, "Error 3 " + res).show();
                }

                loadingDialogFragment.dismissAllowingStateLoss();
            }

            // Not called in the handler's default mode: a successful plain-text body reaches the
            // plain-text onFailure above.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                super.onSuccess(statusCode, headers, res);
            }

            // A successful body that is a JSON array saves no session and opens nothing; the
            // dialog closes and the body is shown after "Error 3".
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                Toasty.error(context, "Error 3 " + response).show();
                loadingDialogFragment.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Runs TransactionData.downloadProfile off the main thread, then chooses the next screen. As
     * an inner class it calls this activity's startActivity and finish.
     */
    public class DownloadProfile extends AsyncTask<String, Integer, String> {

        /**
         * Starts empty. The listener overwrites it with the result or error text, and an exception
         * appends FAILED.
         */
        private String message = "";
        private boolean isFailed;
        private Context context;

        private DownloadProfile(Context context) {
            this.context = context;
        }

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
                    public void onSuccess(final String result) {

                        message      = result;
                        isFailed     = false;
                    }

                    @Override
                    public void onSuccess(String requestType, final boolean isEmpty) {
                    }

                    @Override
                    public void onFailure(final int statusCode, final String error_response, final String requestType) {

                        message  = error_response;
                        isFailed = true;
                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                        // Not Used
                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                        // Not Used
                    }
                });

                transactionData.downloadProfile();

            } catch (Exception ex) {

                // Keeps any text already set and appends FAILED; with nothing set, the result is
                // just "FAILED".
                message = message + "FAILED";
            }

            return message;
        }

        /**
         * The destination depends on User.isFirstTime, not on the message. True opens
         * MainActivity; otherwise DownloadActivity is opened with from_login set to true.
         */
        @Override
        protected void onPostExecute(final String message) {
            try {

                User user = new User(context);

                Intent myIntent = new Intent();
                if (user.isFirstTime()) {
                    myIntent.setClass(context, MainActivity.class);
                } else {
                    myIntent.putExtra("from_login", true);
                    myIntent.setClass(context, DownloadActivity.class);
                }

                startActivity(myIntent);

                // Finishing the login screen keeps it out of the back stack, so back from the next
                // screen does not return here.
                finish();

            } catch (Exception ex) {

                Debugger.logD("onPostExecute error " + ex.getMessage());
            }
        }
    }
}
