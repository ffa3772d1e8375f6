/*
 * Shows a school's billing statement breakdown and lets the user accept it. The initial load in
 * onCreate and each swipe both go through onRefresh, which sets action to the download request and
 * starts a RequestBillingStatementBreakdown task. The Continue button of the confirmation dialog
 * sets action to the accept request and starts the same task class. The task calls the matching
 * TransactionData method with schoolId and keeps the listener's output in message and response.
 * Its onPostExecute then branches on the action it copied: a download fills the reference, biller,
 * total and item list, and an accept shows a completion dialog that returns RESULT_OK.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.InvoiceDetailAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayFeesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to the activity itself, since AlertDialog.Builder needs an activity context to show its
     * dialogs.
     */
    private Context context;

    /**
     * Holds either "download_billing_statement_breakdown" or "accept_billing_statement". Each task
     * copies it when it is created, so a refresh started during an accept leaves the accept as it
     * is.
     */
    private String action;

    /**
     * Taken from the school_id extra, 0 when absent; sent with both the download and the accept
     * request.
     */
    private int schoolId;

    /**
     * Taken from the has_accepted_billing extra, false when absent; read once in initializeUI to
     * decide whether the accept button works.
     */
    private boolean hasAcceptedBilling;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvNoStatementBreakdown;
    private LinearLayout llItems;
    private TextView tvReferenceNo;
    private TextView tvBiller;
    private TextView tvTotal;
    private RecyclerView rvItems;
    private InvoiceDetailAdapter invoiceDetailAdapter;
    private Button btnAcceptBilling;
    private TextView tvStatus;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.pay_fees_activity);

            context = this;

            if (getIntent() != null) {

                schoolId = getIntent().getIntExtra("school_id", 0);
                hasAcceptedBilling = getIntent().getBooleanExtra("has_accepted_billing", false);
            }
            initializeUI();

            // Loads the breakdown at once; the same method handles later swipes.
            onRefresh();
        } catch (Exception e) {

            Debugger.logD(" onCreate error " + e.getMessage());
        }
    }

    /**
     * Sets up the toolbar with a white up arrow, the refresh colors and offsets, and the views. A
     * missing action bar is raised as an exception so that onCreate's catch logs it.
     */
    private void initializeUI () throws Exception {

        try {

            Toolbar tbPayFees = findViewById(R.id.tbPayFees);
            setSupportActionBar(tbPayFees);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) throw new Exception("Error actionBar is null");

            actionBar.setDisplayHomeAsUpEnabled(true);

            // The drawable is tinted in place with SRC_ATOP, which colors its opaque pixels white.
            Drawable upArrow = context.getResources().getDrawable(R.drawable.custom_up_button);
            upArrow.setColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);

            actionBar.setHomeAsUpIndicator(upArrow);

            swipeRefreshLayout = findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);

            swipeRefreshLayout.setColorSchemeColors(
                    getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorAccent),
                    getResources().getColor(android.R.color.holo_red_dark),
                    getResources().getColor(android.R.color.holo_blue_dark),
                    getResources().getColor(android.R.color.holo_orange_dark));

            swipeRefreshLayout.setProgressViewOffset(false,
                    getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                    getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

            tvNoStatementBreakdown = findViewById(R.id.tvNoStatementBreakdown);
            llItems = findViewById(R.id.llItems);
            tvReferenceNo = findViewById(R.id.tvReferenceNo);
            tvBiller = findViewById(R.id.tvBiller);
            tvTotal = findViewById(R.id.tvTotal);
            rvItems = findViewById(R.id.rvItems);
            btnAcceptBilling = findViewById(R.id.btnAcceptBilling);
            tvStatus = findViewById(R.id.tvStatus);

            // An already accepted billing gets a disabled button with the disabled background and
            // no click listener. Otherwise the listener asks for confirmation before accepting.
            if (hasAcceptedBilling) {

                btnAcceptBilling.setEnabled(false);
                btnAcceptBilling.setBackground(context.getResources().getDrawable(R.drawable.button_disable));

                tvStatus.setText("Billing Accepted");
            } else {

                btnAcceptBilling.setEnabled(true);

                tvStatus.setText("");

                btnAcceptBilling.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle("Accept Billing Statement?");
                        builder.setIcon(R.drawable.ic_warning);
                        // The dialog closes only through one of its two buttons.
                        builder.setCancelable(false);

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.cancel();
                            }
                        });

                        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Offline, no request is sent; the spinner is cleared and a
                                // warning is shown.
                                if (Utility.haveNetworkConnection(context)) {

                                    action = "accept_billing_statement";

                                    new PayFeesActivity.RequestBillingStatementBreakdown().execute();
                                } else {

                                    swipeRefreshLayout.setRefreshing(false);

                                    Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                                }
                            }
                        });

                        builder.create().show();
                    }
                });
            }
        } catch (Exception e) {

            throw new Exception("Error initializeUI: " + e.toString());
        }
    }

    /**
     * One task class serves both requests: the copied action chooses the TransactionData call in
     * doInBackground and the result handling in onPostExecute. An empty returned message means
     * success.
     */
    public class RequestBillingStatementBreakdown extends AsyncTask<String, Integer, String> {

        private final String action = PayFeesActivity.this.action;
        /**
         * Stays empty on success. The failure callback sets it to the error text, and an exception
         * appends FAILED.
         */
        private String message = "";
        /**
         * Raw JSON from the success callback, parsed only in onPostExecute for the download
         * action.
         */
        private String response;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                TransactionData transactionData = new TransactionData(context);

                // A non-null action matching neither case makes no request and returns the empty
                // message.
                switch (action) {

                    case "download_billing_statement_breakdown":

                        transactionData.setListener(new HttpRequestServiceListener() {

                            @Override
                            public void onSuccess(final String json_result) {
                                message = "";
                                response = json_result;
                            }

                            @Override
                            public void onSuccess(String requestType, final boolean isEmpty) {
                            }

                            @Override
                            public void onFailure(final int statusCode, final String error_response, final String requestType) {

                                message = error_response;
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

                        transactionData.downloadBillingStatementBreakdown(schoolId);

                        break;

                    case "accept_billing_statement":

                        transactionData.setListener(new HttpRequestServiceListener() {

                            @Override
                            public void onSuccess(final String json_result) {
                                message = "";
                                response = json_result;                            }

                            @Override
                            public void onSuccess(String requestType, final boolean isEmpty) {
                            }

                            @Override
                            public void onFailure(final int statusCode, final String error_response, final String requestType) {

                                message = error_response;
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

                        transactionData.acceptBillingStatement(schoolId);

                        break;
                }
            } catch (Exception ex) {

                // Any error text already set is kept and FAILED is appended, so the result is
                // never empty here.
                message = message + "FAILED";
            }

            return message;
        }

        @Override
        protected void onPostExecute (String result) {

            try {

                // The spinner is cleared first so it stops even when the parsing below throws.
                swipeRefreshLayout.setRefreshing(false);

                // An empty result is the success case, handled per action. Any other text, even a
                // lone "FAILED", goes to the failure branch.
                if (result.equals("")) {

                    switch (action) {

                        case "download_billing_statement_breakdown":

                            tvNoStatementBreakdown.setVisibility(View.GONE);
                            llItems.setVisibility(View.VISIBLE);

                            // Expects an object holding an invoice object with reference_no,
                            // company and total, plus an invoice_details array. A missing key
                            // throws after the item section was already made visible, and the
                            // catch below only logs it.
                            JSONObject object = new JSONObject(response);

                            JSONObject invoiceObject = object.getJSONObject("invoice");
                            String referenceNo = invoiceObject.getString("reference_no");
                            String company = invoiceObject.getString("company");
                            double total = invoiceObject.getDouble("total");

                            tvReferenceNo.setText("Reference No: " + referenceNo);
                            tvBiller.setText("Biller: " + company);
                            // The total is formatted by Utility.ConvertCurrencyDisplay and
                            // prefixed with the peso sign.
                            tvTotal.setText("Total: ₱" + Utility.ConvertCurrencyDisplay(total));

                            JSONArray invoiceDetailsArray = object.getJSONArray("invoice_details");
                            // Gson maps each element of invoice_details to an Invoice.
                            ArrayList<Invoice> invoices = new Gson().fromJson(invoiceDetailsArray.toString(), new TypeToken<ArrayList<Invoice>>() {
                            }.getType());

                            Debugger.logD("invoiceDetailsArray " + invoiceDetailsArray.toString());

                            // An empty list installs no new adapter, so rvItems keeps whatever it
                            // showed before.
                            if (invoices.size() != 0 ) {

                                readInvoiceDetails(invoices);
                            }
                            break;

                            // Success shows a non-cancelable dialog whose only button sets
                            // RESULT_OK and finishes, returning that result to the activity that
                            // started this one.
                            case "accept_billing_statement":

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Congratulations!");
                                builder.setIcon(R.drawable.icon_correct);
                                builder.setMessage("You have completed the enrollment process, you may now start taking classes.");
                                builder.setCancelable(false);
                                builder.setPositiveButton("Go back to enrollment steps", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                    }
                } else {

                    switch (action) {

                        case "download_billing_statement_breakdown":

                            // Only this server message switches to the no-statement view. Any
                            // other download error, for example "FAILED", leaves the views as they
                            // were, with just the spinner stopped.
                            if (result.contains("Billing statement not yet generated.")) {
                                tvNoStatementBreakdown.setVisibility(View.VISIBLE);
                                llItems.setVisibility(View.GONE);
                            }
                            break;

                        case "accept_billing_statement":

                            // An accept failure only shows a toast; the button stays enabled and
                            // can be tapped again.
                            Toasty.warning(context, "Failed to Update", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {

                Debugger.logD("onPostExecute RequestForEntranceExam error " + ex.getMessage());
            }
        }
    }

    /**
     * Creates a new layout manager and adapter on each call, replacing the previous list content.
     */
    private void readInvoiceDetails (ArrayList<Invoice> invoices) {

        rvItems.setLayoutManager(new LinearLayoutManager(context));
        invoiceDetailAdapter = new InvoiceDetailAdapter(context, invoices);
        rvItems.setAdapter(invoiceDetailAdapter);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The toolbar's up arrow acts as back; every item, handled or not, returns true.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }

        return true;
    }

    /**
     * Called from onCreate and by the SwipeRefreshLayout on a swipe. Online, it sets action to the
     * download request and starts a new task; offline, it clears the spinner and shows a warning.
     */
    @Override
    public void onRefresh () {

        if (Utility.haveNetworkConnection(context)) {

            action = "download_billing_statement_breakdown";

            new PayFeesActivity.RequestBillingStatementBreakdown().execute();
        } else {

            swipeRefreshLayout.setRefreshing(false);

            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }
}
