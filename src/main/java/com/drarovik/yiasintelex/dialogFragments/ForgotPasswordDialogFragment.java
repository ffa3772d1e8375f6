/*
 * Shows a dialog where the user enters an email address and asks the server to reset the password.
 * Pressing send checks connectivity, validates the field, shows a loading spinner, wraps the
 * address in a JSON body and posts it. The response handler hides the spinner, dismisses this
 * fragment, then builds a success or failure alert on the stored context. The view and context
 * fields are set in onCreateView and must exist before initializeUI and the click handlers run.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.HttpProvider;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import org.json.JSONObject;

public class ForgotPasswordDialogFragment extends DialogFragment {

    /**
     * Inflated root, kept so initializeUI can look up its children after onCreateView assigns it.
     */
    private View view;
    /**
     * Context taken from the inflated view. The toasts, spinner, HTTP call and alert builders use
     * it, including inside network callbacks that run after dismiss().
     */
    private Context context;

    private Button btnCancel;
    private EditText etEmail;
    private Button btnSendNewPassword;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment adds the returned view to the dialog
        // itself.
        view = inflater.inflate(R.layout.forgot_password_dialog_fragment, container, false);
        context = view.getContext();

        // Removes the dialog's title bar so only the inflated layout is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        //implement click listener
        initializeUI();

        return view;
    }
    /**
     * Binds the three views and wires their listeners. It needs the view field set first, so it
     * runs from onCreateView after inflation.
     */
    private void initializeUI()
    {

        btnCancel =  view.findViewById(R.id.btnCancel);
        etEmail =  view.findViewById(R.id.etEmail);
        btnSendNewPassword =  view.findViewById(R.id.btnSendNewPassword);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnSendNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation, so with no network the user gets the
                // internet warning even for an empty or malformed email.
                if(Utility.haveNetworkConnection(context))
                {
                    validateEmail();
                }
                else
                    Toasty.warning(context,  getResources().getString(R.string.internet_connection_required)).show();
            }
        });
    }

    /**
     * There are three outcomes: empty text warns, text without "@" warns, and anything else shows
     * the spinner and sends the request. Exceptions from building the JSON or the entity are shown
     * as an error toast.
     */
    private void validateEmail()
    {
        try{

            // Only an exactly empty string matches here. Input of spaces is not empty and goes on
            // to the "@" check.
            if (etEmail.getText().toString().equals(""))  {
                Toasty.warning(context,  "Email is required", Toast.LENGTH_LONG).show();

            }
            else if(!isEmailValid(etEmail.getText().toString())){
                Toasty.warning(context,  getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
            }
            else {
                Utility.ShowLoadingSpinner(context, "Requesting...");
                JSONObject firstObject = new JSONObject();
                firstObject.put("email",etEmail.getText().toString());
                StringEntity entity = new StringEntity(firstObject.toString());
                requestResetPassword(entity);
            }

        } catch (Exception e) {
            Toasty.error(context,  e.toString()).show();
        }
    }

    /**
     * Only checks for an "@" anywhere in the text: "a@" and "@" both pass, while "ab.c" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private void requestResetPassword(StringEntity entity)
    {
        // Posts the JSON body as application/json. Which alert follows is decided by whichever
        // callback the handler receives.
        HttpProvider.postLogin(context, "request_forgot_password/", entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // The spinner shown in validateEmail is hidden before dismissing, as on the
                    // failure path.
                    Utility.HideLoadingSpinner();
                    dismiss();

                    // Built on the saved context rather than on the fragment, so the alert can
                    // still be shown after dismiss() has removed this fragment.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    alertDialogBuilder.setTitle("Success");
                    alertDialogBuilder.setIcon(R.drawable.icon_correct);
                    String message = "Your password has been reset. Please check your email";
                    alertDialogBuilder.setMessage(message);
                    // Not cancelable, so the alert closes only through its button.
                    alertDialogBuilder.setCancelable(false);

                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();


                }
                catch (Exception ex){
                    Debugger.logD("onSuccess error " + ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // the body is null when no response was received
                String response = errorResponse != null ? new String(errorResponse) : "";
                Utility.HideLoadingSpinner();
                dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                alertDialogBuilder.setTitle("Oops!");
                alertDialogBuilder.setIcon(R.drawable.ic_warning);

                // The server body is matched by substring. Any other failure, including one with
                // no body, gets an alert with title and icon but no message.
                if (response.contains("Email does not exists in the system")) {
                    alertDialogBuilder.setMessage("Email does not exists in the system.");
                }

                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes only the alert, since the fragment was already dismissed above.
                        dialog.cancel();

                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });
    }

    @Override
    public void onResume() {
        // Reapplied on every resume: transparent background so the layout's own shape shows, full
        // width, height wrapping the content, centred.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        // Theme applied when the dialog is created.
        return R.style.full_screen_dialog;
    }
}
