/*
 * Shows one invoice passed in the launching intent under "INVOICE", lists its line items, and lets
 * the user pick a file and enter an amount to upload against it. Loading the items and uploading
 * both go through the inner AsyncTask, which picks its work from the shared action field.
 * onRefresh sets that field to "view_invoice", and the submit button sets "upload_document" just
 * before it creates a task. The file picker result fills path and the file-name label, and
 * hasMissingInput checks that label and the amount before an upload may start. A finished load
 * fills the list, and a finished upload closes the screen.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.PayInvoiceAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.models.InvoiceDetails;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachDocumentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView tvReferenceNo, tvTotal, tvStatus, tvRemainingBalance, tvPath;
    private ImageView imgClose;
    private RecyclerView rvItems;
    private PayInvoiceAdapter payInvoiceAdapter;
    private Invoice invoice;
    private Context context;
    private Button btnChooseFile, btnSubmit;
    /**
     * action must be set just before each task is executed; each task keeps its own copy, so a
     * later tap does not change a running task. path holds the full file path to upload; tvPath
     * shows only the file name.
     */
    private String action, path;
    private TextView etAmount;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Request code passed to startActivityForResult in openStorage and matched in
     * onActivityResult, so only the file picker's result is handled there.
     */
    private static final int FILE_SELECT_CODE = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attach_document_activity);
        // The activity itself is kept as the context for toasts, network checks and the background
        // tasks.
        context = this;
        if(getIntent() != null){
            // invoice stays null if no "INVOICE" extra was sent, and initializeUI reads its fields
            // right away.
            invoice = getIntent().getParcelableExtra("INVOICE");
        }
        initializeUI();
        // Called directly so the item list loads once when the screen opens, not only on a swipe.
        onRefresh();
    }

    private void initializeUI(){
        tvReferenceNo = findViewById(R.id.tvReferenceNo);
        tvTotal = findViewById(R.id.tvTotal);
        tvStatus = findViewById(R.id.tvStatus);
        imgClose = findViewById(R.id.imgClose);
        rvItems = findViewById(R.id.rvItems);
        tvRemainingBalance = findViewById(R.id.tvRemainingBalance);
        btnChooseFile = findViewById(R.id.btnUploadFile);
        tvPath = findViewById(R.id.tvPath);
        etAmount = findViewById(R.id.etAmount);
        btnSubmit = findViewById(R.id.btnSubmit);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A swipe-down calls onRefresh on this activity, which reloads the item list.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
            getResources().getColor(R.color.colorAccent), getResources().getColor(android.R.color.holo_red_dark),
            getResources().getColor(android.R.color.holo_blue_dark),
            getResources().getColor(android.R.color.holo_orange_dark));
        swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset),
            getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

        tvReferenceNo.setText(invoice.getReferenceNo());
        tvTotal.setText(Utility.ConvertCurrencyDisplay(invoice.getTotal()));

        // Only the exact status "Fully Paid" shows a zero balance. Any other status shows the
        // invoice total less the amount paid as remaining.
        if(!invoice.getStatus().equals("Fully Paid")){
            // Example: a total of 1000.00 with 250.00 paid shows 750.00 remaining.
            tvRemainingBalance.setText(Utility.ConvertCurrencyDisplay(invoice.getTotal() - invoice.getTotalAmountPaid()));
        }
        else{
            tvRemainingBalance.setText(Utility.ConvertCurrencyDisplay(0.0));
        }
        tvStatus.setText(invoice.getStatus());

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorage();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload runs only when no input is missing.
                if(!hasMissingInput()){
                    if(Utility.haveNetworkConnection(context)) {
                        action = "upload_document";
                        // The amount text is parsed as a double, and path holds the value set by
                        // the last successful file pick.
                        new RequestItemDetails(context, invoice, path, Double.parseDouble(etAmount.getText().toString())).execute();
                    }
                    else{
                        Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                    }
                }
            }
        });
    }



    /**
     * A new layout manager and adapter are set on each call, so every reload builds a fresh list
     * from the new details.
     */
    private void loadItemDetails(ArrayList<InvoiceDetails> invoiceDetails){
        rvItems.setLayoutManager(new LinearLayoutManager(context));
        payInvoiceAdapter = new PayInvoiceAdapter(context, invoiceDetails);
        rvItems.setAdapter(payInvoiceAdapter);
    }

    public void openStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, FILE_SELECT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    // The URI is queried for the MediaStore DATA column, and the first row's value
                    // is taken as the file's path on the device.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = this.context.getContentResolver().query(uri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();

                    // Only the name part of the path is shown, and the full path stays in path for
                    // the upload.
                    File file = new File(path);
                    tvPath.setText(file.getName());
                }
            }
        }
        catch (Exception e){
            // Any failure in the lookup is only logged, and the label is not updated, so
            // hasMissingInput still sees the earlier text.
            Debugger.logD(" onActivityResult error " + e.getMessage());
        }

    }

    private boolean hasMissingInput(){
        // A file counts as chosen only when the label is neither empty nor the text "No file
        // chosen". The checks run in order, so only the first missing input is reported.
        if(tvPath.getText().toString().equals("No file chosen") || tvPath.getText().toString().isEmpty()){
            Toasty.warning(context, "Please choose a file").show();
            return true;
        }
        else if(etAmount.getText().toString().isEmpty()){
            Toasty.warning(context, "Amount is required").show();
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh() {
        if(Utility.haveNetworkConnection(context)) {
            action = "view_invoice";
            new RequestItemDetails(context, invoice,"",0).execute();
        }
        else{
            // A swipe starts the refresh indicator before this method runs, so it is stopped here
            // when no request will be sent.
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    /**
     * Runs one request per instance. It reads the action when it is created, shows a busy
     * indicator, sends the request off the main thread, and then updates the screen with the
     * result. For a load it is given an empty path and a zero amount, and the load request does
     * not use them.
     */
    private class RequestItemDetails extends AsyncTask<String, Integer, String> {
        private final String action = AttachDocumentActivity.this.action;
        /**
         * Stays empty unless onFailure sets it, and an empty result means success in
         * onPostExecute.
         */
        private String message = "";
        /**
         * Raw body from onSuccess, which is parsed as JSON after a view_invoice load.
         */
        private String response;
        private Context context;
        private Invoice invoice;
        private double amount;
        private String path;


        private RequestItemDetails(Context context, Invoice invoice,String path, double amount){
            super();
            this.context = context;
            this.invoice = invoice;
            this.path = path;
            this.amount = amount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load uses the swipe indicator and an upload uses a modal spinner, and
            // onPostExecute hides whichever one was shown.
            switch (action){
                case "view_invoice":
                    swipeRefreshLayout.setRefreshing(true);
                    break;
                case "upload_document":
                    Utility.ShowLoadingSpinner(context, "Uploading...");
                    break;
            }
        }


        @Override
        protected String doInBackground(String... strings) {
            try{
                TransactionData transactionData = new TransactionData(context);
                // The listener only records the outcome in response or message, and the other
                // callbacks are left empty.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String data) {
                        response = data;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onFailure(int statusCode, String message, String requestType) {
                        AttachDocumentActivity.RequestItemDetails.this.message = message;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                });

                // An action other than these two sends no request and returns the empty message.
                switch (action){
                    case "view_invoice":
                        transactionData.requestPayInvoice(invoice.getUuid());
                        break;
                    case "upload_document":
                        transactionData.uploadAttachDocument(path, invoice, amount);
                        break;
                }
            }
            catch (Exception e){
                // The exception's own message becomes the result, so onPostExecute reports it as a
                // failure.
                return e.getMessage();
            }
            // This is read after the request call returns, so it reflects only the callbacks made
            // by then.
            return message;
        }


        @Override
        protected void onPostExecute(String message) {
            try{
                switch (action){
                    case "view_invoice":
                        swipeRefreshLayout.setRefreshing(false);
                        break;
                    case "upload_document":
                        Utility.HideLoadingSpinner();
                        // An upload closes the activity whatever the outcome, and the toast below
                        // still uses the stored context.
                        finish();
                        break;
                }

                // The parameter is the value doInBackground returned, and an empty string means no
                // failure was recorded.
                if(message.equals("")){
                    switch (action){
                        case "view_invoice":
                            JSONObject object = new JSONObject(response);
                            JSONArray array = object.getJSONArray("details");
                            // The TypeToken is needed so Gson builds a list of InvoiceDetails
                            // rather than a list of generic maps.
                            ArrayList<InvoiceDetails> invoiceDetails = new Gson()
                                .fromJson(array.toString(), new TypeToken<ArrayList<InvoiceDetails>>() {}.getType());
                            loadItemDetails(invoiceDetails);
                            break;
                        case "upload_document":
                            Toasty.success(context,"Successfully uploaded").show();
                            break;
                    }

                }
                else{
                    switch (action){
                        case "view_invoice":
                            // The load failure toast leaves out the server message, while the
                            // upload failure toast includes it.
                            Toasty.warning(context,"Failed to download ", Toast.LENGTH_LONG).show();
                            break;
                        case "upload_document":
                            Toasty.warning(context,"Failed to upload " + message, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
            catch (Exception e){
                // JSON parse errors end up here and are only logged, so the list keeps its earlier
                // contents.
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }

}
