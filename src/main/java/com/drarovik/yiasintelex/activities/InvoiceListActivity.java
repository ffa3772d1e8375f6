/*
 * Lists invoices fetched over the network and lets the user refresh, filter, pay, view or attach
 * documents to each one. Every resume rebinds the views and calls onRefresh, which, when a
 * connection exists, stores the request kind in action and starts a RequestInvoice task; the
 * filter dialog does the same with a status and date range. The task runs the TransactionData
 * request in the background and keeps the reply text and an outcome message. Back on the UI thread
 * it parses the reply with Gson into Invoice objects, which readRecords hands to a fresh
 * InvoiceAdapter whose row taps come back through the three listener methods.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.InvoiceAdapter;
import com.drarovik.yiasintelex.dialogFragments.FilterDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.ViewInvoiceDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

/**
 * Serves as the swipe layout's refresh listener and as the pay, view and attach listener of each
 * adapter built in readRecords.
 */
public class InvoiceListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        InvoiceAdapter.ItemPayClickListener, InvoiceAdapter.ItemViewClickListener, InvoiceAdapter.ItemAttachClickListener{

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rcInvoice;
    private InvoiceAdapter invoiceAdapter;
    private LinearLayout llInvoice;
    private TextView tvNoRecords;

    /**
     * Set to this activity in onCreate and used as the Context for network checks, toasts,
     * adapters and tasks.
     */
    private Context context;
    /**
     * Request kind read by each new RequestInvoice: "request_invoice" for the full list,
     * "filter_billing" for a filtered one; it must be assigned before the task is constructed.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice_list_activity);
        setTitle("Billing");
        context = this;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        initializeUI();
        onRefresh();
    }

    private void initializeUI(){
        rcInvoice = findViewById(R.id.rcInvoice);
        llInvoice = findViewById(R.id.llInvoice);
        tvNoRecords = findViewById(R.id.tvNoRecords);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));
        // false means the spinner is not scaled; the two dimens set its start and resting
        // positions.
        swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));
    }

    /**
     * Builds a new layout manager and adapter for the given list each call, then switches views:
     * an empty list hides rcInvoice and shows tvNoRecords. Any exception is only logged through
     * Debugger, with nothing shown to the user.
     */
    private void readRecords(ArrayList<Invoice> invoiceList){
        try{
            rcInvoice.setLayoutManager(new LinearLayoutManager(context));
            invoiceAdapter = new InvoiceAdapter(context, invoiceList);
            invoiceAdapter.setPayClickListener(this);
            invoiceAdapter.setViewClickListener(this);
            invoiceAdapter.setAttachClickListener(this);
            rcInvoice.setAdapter(invoiceAdapter);

            if(invoiceList.size() > 0){
                rcInvoice.setVisibility(View.VISIBLE);
                tvNoRecords.setVisibility(View.GONE);
            }
            else{
                rcInvoice.setVisibility(View.GONE);
                tvNoRecords.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e){
            Debugger.logD("readRecords " + e.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        if(Utility.haveNetworkConnection(context)) {
            action = "request_invoice";
            // Empty status and dates are passed because only the filter_billing branch reads them.
            new RequestInvoice(context, "", "", "").execute();
        }
        else {
            // Clears the spinner that the update menu item may have started, since no task will
            // run to clear it.
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_billing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_filter)
            openFilterDialog();
        else if(id == R.id.action_update){
            // Shown at once; onRefresh turns it off again when offline, otherwise the task's
            // onPreExecute keeps it on until onPostExecute.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
        // Both handled items still return the superclass's value rather than true.
        return super.onOptionsItemSelected(item);
    }

    private void openFilterDialog(){
        FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
        filterDialogFragment.show(getSupportFragmentManager(), "FILTER");
        // The Bundle from the dismissed dialog picks the request: any missing key or a status of
        // "All" reloads the full list, and any other status sends a filter request with the two
        // dates.
        filterDialogFragment.setOnDismissListener(new DialogAlertInterfaces.onDataStringListener() {
            @Override
            public void onComplete(Bundle bundle) {
                if(bundle.getString("status") != null && bundle.getString("date_from") != null &&
                    bundle.getString("date_to") != null){
                    String status = bundle.getString("status");
                    String dateFrom = bundle.getString("date_from");
                    String dateTo = bundle.getString("date_to");

                    // status cannot be null here, since the check above tested all three keys.
                    if(status.equals("All"))
                        onRefresh();
                    else{
                        if(Utility.haveNetworkConnection(context)){
                            action = "filter_billing";
                            new RequestInvoice(context, status, dateFrom, dateTo).execute();
                        }
                        else
                            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    onRefresh();
            }
        });
    }

    @Override
    public void onItemPayClick(Invoice invoice) {
        // The tapped Invoice travels as an extra; onPostResume reloads the list when the user
        // comes back.
        Intent intent = new Intent();
        intent.setClass(context, InvoicePayActivity.class);
        intent.putExtra("INVOICE", invoice);
        startActivity(intent);
    }

    @Override
    public void onItemViewClick(Invoice invoice) {
        ViewInvoiceDialogFragment viewInvoiceDialogFragment = new ViewInvoiceDialogFragment();
        Bundle bundle = new Bundle();
        // putParcelable needs Invoice to be Parcelable, the same object the pay and attach screens
        // receive as an extra.
        bundle.putParcelable("INVOICE", invoice);
        viewInvoiceDialogFragment.setArguments(bundle);
        viewInvoiceDialogFragment.show(getSupportFragmentManager(), "INVOICE DETAILS");
    }

    @Override
    public void onItemAttachClick(Invoice invoice) {
        Intent intent = new Intent(context, AttachDocumentActivity.class);
        intent.putExtra("INVOICE", invoice);
        startActivity(intent);
    }

    /**
     * Fetches invoices off the UI thread; Params and Progress are unused, the String result is the
     * outcome message, and the reply body is kept in response for onPostExecute.
     */
    private class RequestInvoice extends AsyncTask<String, Integer, String> {
        /**
         * Field initializers run inside the constructor, so this reads the activity's action on
         * the thread that builds the task, right after onRefresh or the filter listener assigned
         * it.
         */
        private final String action = InvoiceListActivity.this.action;
        /**
         * Starts empty, becomes "success" or the failure text from the listener, and gains "
         * failed " plus the error text if the request throws.
         */
        private String message = "";
        private Context context;
        private String response, status, dateFrom, dateTo;

        private RequestInvoice(Context context, String status, String dateFrom, String dateTo) {
            this.context = context;
            this.status = status;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
            // Hides the list container during the load; onPostExecute shows it again whether or
            // not the load worked.
            llInvoice.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // action was copied from the activity when the task was built, so a later refresh
                // or filter does not change which request is sent.
                switch (action) {
                    case "request_invoice":
                        // Only the single-argument onSuccess and onFailure record anything;
                        // spinner, progress and the two-argument onSuccess callbacks are ignored.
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
                                // The parameter shadows the field, hence the qualified name.
                                RequestInvoice.this.response = response;
                            }
                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {
                            }
                            @Override
                            public void onFailure(int responseCode, String message, String requestType) {
                                // Qualified because the parameter named message shadows the field.
                                RequestInvoice.this.message = message;
                            }
                        });
                        transactionData.requestInvoiceList();
                        break;
                    case "filter_billing":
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
                                RequestInvoice.this.response = response;
                            }
                            @Override
                            public void onSuccess(String requestType, boolean isEmpty) {
                            }
                            @Override
                            public void onFailure(int responseCode, String message, String requestType) {
                                RequestInvoice.this.message = message;
                            }
                        });
                        // Sends the status and date range given to the constructor.
                        transactionData.filterBilling(status, dateFrom, dateTo);
                        break;
                }
            } catch (Exception e) {
                // For example, an exception with message "timeout" while message is still empty
                // yields " failed timeout", which onPostExecute then shows in a toast.
                message += " failed " + e.getMessage();
            }
            // Returns whatever message holds once the request call has come back.
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                swipeRefreshLayout.setRefreshing(false);
                llInvoice.setVisibility(View.VISIBLE);
                // Success is found by substring, so any message containing "success" leads to
                // parsing response.
                if (message.contains("success")) {
                    TypeToken<ArrayList<Invoice>> typeToken = new TypeToken<ArrayList<Invoice>>() {};
                    // The TypeToken carries the generic ArrayList<Invoice> type so Gson builds
                    // Invoice elements rather than plain maps.
                    ArrayList<Invoice> invoiceList = new Gson().fromJson(response, typeToken.getType());
                    readRecords(invoiceList);
                }
                else{
                    // Every other outcome, including failure text passed to onFailure, is shown as
                    // a long warning.
                    Toasty.warning(context, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Parse or view errors here are only logged, with no message to the user.
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }

}
