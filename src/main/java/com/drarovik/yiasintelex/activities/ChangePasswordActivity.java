/*
 * Lets the user change their password. The three fields are checked for blanks and then sent
 * through HttpProvider as one JSON body with the keys old_password, password and confirm_password.
 * A loading spinner covers the request from start to finish. On success the error line is hidden,
 * a toast is shown and all three fields are cleared. On failure the error line shows the server's
 * response text, or a general message if there is none.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.HttpProvider;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private Context context;
    private EditText etCurrentPassword, etNewPassword, etConfirmNewPassword;
    private Button btnSubmit;
    private TextView tvErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity);
        context = this;
        setTitle("Change Password");
        initializeUI();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow in the action bar acts like the back button, and the event is reported as
        // handled.
        onBackPressed();
        return true;
    }

    private void initializeUI(){
        etCurrentPassword = findViewById(R.id.etCurrentPass);
        etNewPassword = findViewById(R.id.etNewPass);
        etConfirmNewPassword = findViewById(R.id.etConfirmNewPass);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvErrorMessage = findViewById(R.id.tvErrorMessage);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit sends the request only when validate passes and a network connection is
                // available.
                if(validate()){
                    if(Utility.haveNetworkConnection(context)) {
                        requestChangePass();
                    }
                    else{
                        Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Checks the fields from top to bottom and stops at the first empty one, marking it with an
     * error and giving it focus. Any exception counts as invalid.
     */
    private boolean validate(){
        try{
            if (etCurrentPassword.getText().toString().equals("")) {
                etCurrentPassword.setError(getResources().getString(R.string.error_field_required));
                etCurrentPassword.requestFocus();
                return false;
            }
            else if (etNewPassword.getText().toString().equals("")) {
                etNewPassword.setError(getResources().getString(R.string.error_field_required));
                etNewPassword.requestFocus();
                return false;
            }
            else if (etConfirmNewPassword.getText().toString().equals("")) {
                etConfirmNewPassword.setError(getResources().getString(R.string.error_field_required));
                etConfirmNewPassword.requestFocus();
                return false;
            }
            return true;
        }
        catch (Exception e){
            return false;
        }
    }

    private void requestChangePass() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The field contents are stored as typed, without trimming, so surrounding spaces are
            // sent to the server.
            jsonObject.put("old_password", etCurrentPassword.getText());
            jsonObject.put("password", etNewPassword.getText());
            jsonObject.put("confirm_password", etConfirmNewPassword.getText());
            // StringEntity wraps the JSON text as the request body.
            StringEntity params = new StringEntity(jsonObject.toString());

            // The handler callbacks update the views directly, and onStart and onFinish pair the
            // spinner's show and hide around either outcome.
            HttpProvider.changePassPost(context, "change_password/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Utility.ShowLoadingSpinner(context,"Requesting...");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Utility.HideLoadingSpinner();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    tvErrorMessage.setVisibility(View.GONE);
                    Toasty.success(context, "Password successfully changed").show();
                    // Because the fields are cleared, another tap fails validation until all three
                    // are typed again.
                    etCurrentPassword.setText("");
                    etNewPassword.setText("");
                    etConfirmNewPassword.setText("");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        // If no response body came back, building the string throws, and a general
                        // failure text is shown instead.
                        String response = new String(responseBody);
                        catchError(response);
                    }
                    catch (Exception e){
                        Debugger.logD("Exception onFailure " + e.getMessage());
                        catchError("Failed to change password");
                    }
                }
            });

        }
        catch (Exception e){
            // A JSON or entity error is only logged, no request is sent and the screen does not
            // change.
            Debugger.logD("requestChangePass " + e.getMessage());
        }

    }

    /**
     * Shows the given text in the error line, which stays visible until a later success hides it.
     */
    private void catchError(String error){
        tvErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(error);
    }

}
