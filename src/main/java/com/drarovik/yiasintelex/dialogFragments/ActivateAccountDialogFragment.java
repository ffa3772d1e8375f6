/*
 * Shows a dialog where the user types an account confirmation code, which is compared with the
 * "code" argument given to the fragment. When they match and a network connection exists, the
 * ActivateAccount task sends that code through TransactionData.confirmAccount. A listener in the
 * task records the reply or the failure text and a failure flag. The task then dismisses the
 * dialog and shows a success or warning toast with that text. The fragment and the task share the
 * code field, so the arguments have to be in place before onCreateView reads them.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

public class ActivateAccountDialogFragment extends DialogFragment {

    private View view;
    private Button btnCancel;
    private Button btnActivate;

    private EditText etCode;

    private Context context;
    private String code;

    public ActivateAccountDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activate_account_dialog_fragment, container, false);
        // The context taken from the inflated view is used for every toast and is passed to the
        // task.
        context = view.getContext();

        // Initiate the parameters
        if (getArguments() != null) {
            // Without arguments, code stays null, so every non-empty entry is reported as
            // incorrect because equals(null) returns false.
            code = getArguments().getString("code");
        }
        // The title bar is removed here, before the dialog shows its content, because window
        // features have to be requested before that point.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeUI();

        return view;
    }

    private void initializeUI() {
        btnCancel = view.findViewById(R.id.btnCancel);
        etCode = view.findViewById(R.id.etCode);
        btnActivate = view.findViewById(R.id.btnActivate);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivateAccountDialogFragment.this.dismiss();
            }
        });
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: empty input, then a match with the argument code,
                // then connectivity. The task starts only when all three pass.
                if (etCode.getText().toString().equals("")) {
                    Toasty.warning(context, "Please enter account confirmation.", Toast.LENGTH_LONG).show();
                } else {
                    if (etCode.getText().toString().equals(code)) {
                        if (Utility.haveNetworkConnection(context)) {
                            // The task sends the argument code and not the typed text, and the two
                            // are equal at this point.
                            new ActivateAccount(context).execute();
                        } else {
                            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toasty.warning(context, "Incorrect confirmation code", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Call super onResume after sizing
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A full-width, content-height window with a transparent background leaves only the
        // inflated layout visible, centered on the screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }

    public class ActivateAccount extends AsyncTask<String, Integer, String> {

        private String message;
        /**
         * Starts false, and is then set by the listener or by the catch block. onPostExecute picks
         * the toast type from it.
         */
        private boolean isFailed;
        private Context context;

        public ActivateAccount(Context context) {
            // Starting message as empty text makes the catch block's append produce "FAILED"
            // rather than "nullFAILED".
            message = "";
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays up until onPostExecute hides it.
            Utility.ShowLoadingSpinner(context, "Requesting...");
        }

        @Override
        protected String doInBackground(final String... params) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // Only onSuccess(String) and onFailure act, and the other callbacks are empty. The
                // returned message is whatever the listener has set by the time confirmAccount
                // returns.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess(String jsonString) {
                        message = jsonString;
                        isFailed = false;
                    }

                    @Override
                    public void onFailure(int statusCode, String message, String requestType) {
                        // The qualified name is needed because the parameter called message hides
                        // the task's field.
                        ActivateAccount.this.message = message;
                        isFailed = true;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });

                transactionData.confirmAccount(code);
            } catch (Exception ex) {
                // On an exception, "FAILED" is appended to any message already set, and the
                // warning toast shows it.
                message += "FAILED";
                isFailed = true;
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                Utility.HideLoadingSpinner();
                // The dialog is dismissed on both outcomes, before the toast is shown.
                ActivateAccountDialogFragment.this.dismiss();

                if (isFailed) {
                    Toasty.warning(context, message, Toast.LENGTH_LONG).show();
                } else {
                    Toasty.success(context, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                // Any failure here, including one from dismissing, is only logged.
                Debugger.logD("onPostExecute error " + ex.getMessage());
            }

        }
    }
}
