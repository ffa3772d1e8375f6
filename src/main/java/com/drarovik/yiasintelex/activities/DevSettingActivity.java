/*
 * A settings screen with one action: it emails the app database through TransactionData on a
 * background task. The action runs only after a network check and a Yes/No confirmation. While the
 * task runs a loading spinner is shown. Afterwards a toast reports success from a string resource,
 * or the failure text gathered from the listener.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

public class DevSettingActivity extends AppCompatActivity {
    private Context context;
    private LinearLayout llEmailDbFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_setting_activity);
        context = this;
        setTitle("Settings");
        initializeUI();
    }

    private void initializeUI(){
        llEmailDbFile = findViewById(R.id.llEmailDbFile);
        llEmailDbFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before the dialog, so a tap while offline shows a warning
                // and never asks for confirmation.
                if(Utility.haveNetworkConnection(context)) {
                    confirmUploadDb();
                }
                else{
                    Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                }
            }
        });
    }


    private void confirmUploadDb(){
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Yes starts the task, and No or dismissing the dialog does nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new UploadDb().execute();
                }
            }
        };
        Utility.buildConfirmationDialog(context, onClickListener,
            "Email Database", "Are you sure you want to email database ?", "Yes", "No");
    }

    /**
     * Each instance sends the database once, and the failureMessage field carries the result from
     * the background thread to onPostExecute.
     */
    private class UploadDb extends AsyncTask<String, Integer, String> {
        /**
         * Empty means the database was sent. Otherwise the field holds the failure message.
         */
        private String failureMessage = "";

        @Override
        protected String doInBackground(String... strings) {
            try{
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String data) {

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onFailure(int statusCode, String message, String requestType) {
                        failureMessage = message;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                });
                // The outcome is read after this call returns, so only callbacks made by then are
                // counted.
                transactionData.SendToEmailDatabase();
            }
            catch (Exception e){
                // Appends to any text onFailure set before the throw, and with none set the result
                // is just "FAILED". For example, "timeout" becomes "timeoutFAILED".
                failureMessage += "FAILED";
                return failureMessage;
            }
            return failureMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.ShowLoadingSpinner(context, "Loading...");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                Utility.HideLoadingSpinner();
                // Reads the field rather than s, and both hold the same text because
                // doInBackground returns the field.
                if(failureMessage.equals("")){
                    Toasty.success(context, context.getString(R.string.db_sent)).show();
                }
                else{
                    Toasty.warning(context, failureMessage).show();
                }
            }
            catch (Exception e){
                // Errors while showing the result are only logged.
                Debugger.logD("UploadDb onPostExecute error " + e.getMessage());
            }
        }
    }
}
