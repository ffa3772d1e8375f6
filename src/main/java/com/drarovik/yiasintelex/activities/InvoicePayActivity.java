/*
 * Shows a chosen invoice, loads its line items from the server, and lets the user pay an amount
 * through PayMaya or PayPal, then reports a successful payment back to the server. onCreate reads
 * the invoice from the launching intent, fills the header, and calls onRefresh, which runs
 * RequestPayment to fetch the line items. The pay buttons start either a PayMayaCheckout, whose
 * outcome comes back through the onCheckout callbacks, or the PayPal PaymentActivity, whose
 * outcome arrives in onActivityResult. A success handler stores a JSON report in a field, sets
 * action, and runs the same RequestPayment task. Because action decides both what is sent and how
 * the reply is shown, it must be set before execute().
 */
package com.drarovik.yiasintelex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.PayInvoiceAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.interfaces.PayMayaCheckoutCallback;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.models.InvoiceDetails;
import com.drarovik.yiasintelex.models.PayMayaCheckout;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoicePayActivity extends AppCompatActivity implements PayMayaCheckoutCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set once from the "INVOICE" extra. initializeUI and every request use it without a null
     * check, so the caller must supply it.
     */
    private Invoice selectedInvoice;
    /**
     * Generated once per activity instance. Both mayaParam calls, the checkout and the later
     * server report, therefore carry the same reference number.
     */
    private String requestReferenceNumber = UUID.randomUUID().toString();
    private PayMayaCheckout mPayMayaCheckout;
    /**
     * Serialized report for the server. requestPayMayaPaymentSuccess writes it and RequestPayment
     * reads it when action is "PayMaya".
     */
    private String payMayaPaymentParams;
    /**
     * Same hand-off as payMayaPaymentParams, for the "PayPal" action.
     */
    private String payPalPaymentParams;
    /**
     * Keeps the PayPal confirmation from onActivityResult so requestPayPalPaymentSuccess can read
     * its payment id and JSON form.
     */
    private PaymentConfirmation payPalConfirmation;
    /**
     * Tells the PayPal result apart in onActivityResult. Any other request code is forwarded to
     * mPayMayaCheckout.
     */
    private int PAYPAL_REQUEST_CODE = 12;

    /**
     * A single static sandbox configuration, used both to start PayPalService in onStart and for
     * each PaymentActivity intent.
     */
    private static PayPalConfiguration payPalConfiguration = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
            .clientId("YOUR_PAYPAL_CLIENT_ID");

    private TextView tvReferenceNo,tvTotal,tvBalance,tvError,tvStatus,tvClose;
    private ImageButton imgPayMaya,imgPayPal;
    private LinearLayout llPayInvoice;
    private RecyclerView rvItems;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PayInvoiceAdapter payInvoiceAdapter;
    private EditText etAmountToPaid;

    /**
     * One of "PayMaya", "PayPal" or "Pay Invoice". Any other value makes doInBackground send
     * nothing, and onPostExecute then does nothing either.
     */
    private String action;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice_pay_activity);

        context = this;

        selectedInvoice =  getIntent().getParcelableExtra("INVOICE");

        this.setTitle("Pay");

        initializeUI();
        // Called directly so the line items load when the screen opens, without waiting for a
        // swipe.
        onRefresh();

    }

    @Override
    protected void onStart() {
        // The PayPal service is started on every onStart with the shared configuration. It is
        // stopped only in onDestroy.
        Intent intent = new Intent(context, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfiguration);
        startService(intent);
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(context, PayPalService.class));
        super.onDestroy();
    }

    private void initializeUI(){
        tvReferenceNo = findViewById(R.id.tvReferenceNo);
        tvTotal = findViewById(R.id.tvTotal);
        tvBalance = findViewById(R.id.tvBalance);
        tvStatus =  findViewById(R.id.tvStatus);
        imgPayMaya =  findViewById(R.id.imgPayMaya);
        imgPayPal =  findViewById(R.id.imgPayPal);
        llPayInvoice = findViewById(R.id.llPayInvoice);
        tvError = findViewById(R.id.tvError);
        rvItems = findViewById(R.id.rvItems);
        swipeRefreshLayout =  findViewById(R.id.swipeContainer);
        tvClose = findViewById(R.id.tvClose);
        etAmountToPaid = findViewById(R.id.etAmountToPaid);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));

        swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

        tvReferenceNo.setText("Reference No: " + selectedInvoice.getReferenceNo());
        tvTotal.setText("Amount: " + Utility.ConvertCurrencyDisplay(selectedInvoice.getTotal()));

        // Prefills the amount with what is still owed. For example, a total of 1000 with 250
        // already paid shows a balance of 750, and the field gets String.valueOf(750.0), which is
        // "750.0".
        if(selectedInvoice.getStatus().equals("Partially Paid")){

            tvBalance.setVisibility(View.VISIBLE);
            double remainingBalance = selectedInvoice.getTotal() - selectedInvoice.getTotalAmountPaid();
            tvBalance.setText("Remaining Balance: " + Utility.ConvertCurrencyDisplay(remainingBalance));

            etAmountToPaid.setText(String.valueOf(remainingBalance));

        }else if(selectedInvoice.getStatus().equals("Open")){
            tvBalance.setVisibility(View.VISIBLE);
            tvBalance.setText("Remaining Balance: " + Utility.ConvertCurrencyDisplay(selectedInvoice.getTotal()));

            etAmountToPaid.setText(String.valueOf(selectedInvoice.getTotal()));
        }else{
            tvBalance.setVisibility(View.GONE);

            etAmountToPaid.setText(String.valueOf(selectedInvoice.getTotal()));
        }

        tvStatus.setText("Status: " + selectedInvoice.getStatus());

        imgPayMaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty text is rejected here. The text is parsed later: passed as-is into
                // mayaParam for PayMaya, or given to new BigDecimal for PayPal, which throws on
                // non-numeric text.
                if(!etAmountToPaid.getText().toString().equals("")){
                    executePayment();
                }else{
                    Toasty.warning(context,"Enter amount to paid is required!", Toast.LENGTH_LONG).show();
                }

            }
        });

        imgPayPal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!etAmountToPaid.getText().toString().equals("")){
                    payPalPayment();
                }else{
                    Toasty.warning(context,"Enter amount to paid is required!", Toast.LENGTH_LONG).show();
                }

            }
        });

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Builds a new adapter on each load, so a refresh replaces the previous list instead of adding
     * to it.
     */
    private void readRecords(ArrayList<InvoiceDetails> data){
        rvItems.setLayoutManager(new LinearLayoutManager(context));
        payInvoiceAdapter = new PayInvoiceAdapter(context,data);
        rvItems.setAdapter(payInvoiceAdapter);
    }


    private void payPalPayment(){

        // Charges the typed amount in PHP as an immediate sale, labelled with the invoice
        // reference number.
        PayPalPayment payPalPayment = new PayPalPayment(new BigDecimal(etAmountToPaid.getText().toString())
                ,"PHP", "Pay Invoice " + selectedInvoice.getReferenceNo(),
                PayPalPayment.PAYMENT_INTENT_SALE);

        Intent intent = new Intent(context, PaymentActivity.class);

        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfiguration);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment);

        // The outcome returns to onActivityResult under PAYPAL_REQUEST_CODE.
        startActivityForResult(intent,PAYPAL_REQUEST_CODE);

    }

    /**
     * Builds the PayMaya checkout body. The same amount string fills the total, the single item's
     * amount and the item's total. The field is read at each call, so the checkout and the later
     * report reflect the text current at those moments. Any JSON error is logged and an empty
     * object is returned in place of a partial one.
     */
    private JSONObject mayaParam(){
        try {
            JSONObject details = new JSONObject();

            JSONObject totalAmount = new JSONObject();
            JSONArray items = new JSONArray();
            JSONObject item = new JSONObject();
            JSONObject itemAmount = new JSONObject();
            JSONObject itemTotalAmount = new JSONObject();
            JSONObject redirectUrl = new JSONObject();
            JSONObject metadata = new JSONObject();

            totalAmount.put("currency", "PHP");
            totalAmount.put("value", etAmountToPaid.getText().toString());

            item.put("name", "Enrollment");
            item.put("code", "");
            item.put("description", "");
            item.put("quantity", "1");
            itemAmount.put("value", etAmountToPaid.getText().toString());
            itemTotalAmount.put("value", etAmountToPaid.getText().toString());
            item.put("amount", itemAmount);
            item.put("totalAmount", itemTotalAmount);

            items.put(item);

            // Redirect targets for the three checkout outcomes, given to PayMaya as part of the
            // body.
            redirectUrl.put("success", "http://yourshop.com/success");
            redirectUrl.put("failure", "http://yourshop.com/failed");
            redirectUrl.put("cancel", "http://yourshop.com/canceled");

            metadata.put("meta-key", "meta-value");

            details.put("totalAmount", totalAmount);
            details.put("items", items);
            details.put("redirectUrl", redirectUrl);
            // Uses the per-instance reference number, so every body built on this screen matches.
            details.put("requestReferenceNumber", requestReferenceNumber);
            details.put("metadata", metadata);

            return details;
        }catch (Exception e){
            Debugger.logD("mayaParam " + e.getMessage());

            return new JSONObject();
        }

    }

    /**
     * Packs the invoice uuid, the reference id from the checkout, the source and a rebuilt
     * checkout body into the report. It then sets action before starting the task. If building the
     * report throws, the error is only logged and no request is made.
     */
    private void requestPayMayaPaymentSuccess(String reference_id){
        try {
            JSONObject paymentParams = new JSONObject();
            paymentParams.put("invoice",selectedInvoice.getUuid());
            paymentParams.put("reference_id", reference_id);
            paymentParams.put("source", "PayMaya");
            paymentParams.put("status", "Success");
            paymentParams.put("details", mayaParam());

            payMayaPaymentParams = paymentParams.toString();
            action = "PayMaya";

            new RequestPayment().execute();
        }catch (Exception e){
            Debugger.logD("requestPaymentSuccess " + e.getMessage());
        }
    }

    /**
     * Same report as for PayMaya, but the reference id is the PayPal proof-of-payment id and the
     * details are the whole confirmation as JSON. payPalConfirmation must already be set by
     * onActivityResult.
     */
    private void requestPayPalPaymentSuccess(){
        try {
            JSONObject paymentParams = new JSONObject();
            paymentParams.put("invoice",selectedInvoice.getUuid());
            paymentParams.put("reference_id", payPalConfirmation.getProofOfPayment().getPaymentId());
            paymentParams.put("source", "PayPal");
            paymentParams.put("status", "Success");
            paymentParams.put("details", payPalConfirmation.toJSONObject());

            payPalPaymentParams = paymentParams.toString();

            Debugger.logD(payPalPaymentParams + " paymentParams");
            action = "PayPal";

            new RequestPayment().execute();
        }catch (Exception e){
            Debugger.logD("requestPaymentSuccess " + e.getMessage());
        }
    }

    /**
     * The checkout gets this activity as its callback target and is kept in a field so
     * onActivityResult can forward its result to it.
     */
    private void executePayment() {
        try {
            mPayMayaCheckout = new PayMayaCheckout(this);
            mPayMayaCheckout.execute(this, mayaParam());
        }catch (Exception e){
            Debugger.logD("executeCheckout " + e.getMessage());
        }
    }

    /**
     * Reports the payment only when a network connection is present. Otherwise the inline error
     * text is shown and nothing is sent.
     */
    public void onCheckoutSuccess(String reference_id) {
        tvError.setVisibility(View.GONE);

        if(Utility.haveNetworkConnection(context)){
            requestPayMayaPaymentSuccess(reference_id);
        }else{
            tvError.setText(context.getString(R.string.internet_connection_required));
            tvError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The error text passed in is not shown. The user only sees a generic toast.
     */
    public void onCheckoutFailure(String error) {
        Toasty.warning(context,"Payment Failed" , Toast.LENGTH_LONG).show();
        tvError.setVisibility(View.GONE);
    }

    public void onCheckoutCanceled() {
        Toasty.warning(context,"Cancelled payment" , Toast.LENGTH_LONG).show();
        tvError.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The PayPal confirmation is taken only for RESULT_OK with non-null data. Every other
        // PayPal outcome is treated as a cancellation. Other request codes go to mPayMayaCheckout,
        // which is set only after executePayment has run.
        if (requestCode == PAYPAL_REQUEST_CODE){

            PaymentConfirmation confirmation = null;
            if (resultCode == Activity.RESULT_OK && data != null){
                confirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            }

            if (confirmation != null){
                payPalConfirmation = confirmation;
                requestPayPalPaymentSuccess();
            }else{
                Toasty.warning(context,"Cancelled payment" ,Toast.LENGTH_LONG).show();
            }

        } else
            mPayMayaCheckout.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRefresh() {

        // Without a connection the spinner is stopped at once and no task starts.
        if(Utility.haveNetworkConnection(context)){
            action = "Pay Invoice";

            new RequestPayment().execute();
        }else{
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Runs the request chosen by action on a worker thread and shows the outcome on the UI thread.
     * The listener callbacks fill response and message.
     */
    private class RequestPayment extends AsyncTask<String, Integer, String> {

        /**
         * An empty string means success. A failure message from the listener or an exception
         * message means failure.
         */
        String message = "";
        /**
         * Raw server reply. Only the "Pay Invoice" branch of onPostExecute parses it.
         */
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hides the content and any earlier error while the request runs.
            tvError.setVisibility(View.GONE);
            llPayInvoice.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                TransactionData transactionData =  new TransactionData(context);

                transactionData.setListener(new HttpRequestServiceListener() {

                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    // Only this single-argument success callback stores data. The other success
                    // and progress callbacks are ignored.
                    @Override
                    public void onSuccess(String data) {

                        response = data;

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int statusCode, String message, String requestType) {
                        // Qualified with RequestPayment.this because the message parameter hides
                        // the field of the same name.
                        RequestPayment.this.message = message;
                    }
                });

                // The two payment actions send their stored report through paymentSuccess. "Pay
                // Invoice" asks for the invoice by uuid.
                switch (action){
                    case "PayMaya" : {
                        transactionData.paymentSuccess(payMayaPaymentParams);
                        break;
                    }
                    case "PayPal" : {
                        transactionData.paymentSuccess(payPalPaymentParams);
                        break;
                    }
                    case "Pay Invoice" : {
                        transactionData.requestPayInvoice(selectedInvoice.getUuid());
                        break;
                    }

                }

            } catch (Exception e) {
                return e.getMessage();
            }

            // Returned right after the request call, so only a message set before that call
            // returns is seen here.
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {

                // Restores the content and stops the spinner whatever the result.
                llPayInvoice.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);

                if(message.equals("")){

                    switch(action) {

                        // A successful payment report closes the screen after the toast.
                        case "PayMaya": {
                            Toasty.success(context, "Payment Made Successfully", Toast.LENGTH_LONG).show();
                            finish();
                            break;
                        }

                        case "PayPal": {

                            Toasty.success(context, "Payment Made Successfully", Toast.LENGTH_LONG).show();
                            finish();
                            break;
                        }

                        case "Pay Invoice":{

                            // The reply must be a JSON object with a "details" array, which Gson
                            // maps to InvoiceDetails. A parse error falls to the outer catch and
                            // is only logged, so the list stays as it was.
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("details");

                            ArrayList<InvoiceDetails> details = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<InvoiceDetails>>() {}.getType());

                            readRecords(details);

                            break;
                        }

                    }

                }else{

                    switch(action) {

                        // Payment report failures are shown inline and the screen stays open, so
                        // the user can try again.
                        case "PayMaya": {
                            tvError.setText(message);
                            tvError.setVisibility(View.VISIBLE);

                            break;
                        }

                        case "PayPal": {
                            tvError.setText(message);
                            tvError.setVisibility(View.VISIBLE);
                            break;
                        }

                        // A failed line-item load shows only a toast. The server message is not
                        // displayed.
                        case "Pay Invoice":{
                            Toasty.warning(context,"Failed to download " ,Toast.LENGTH_LONG).show();
                            break;
                        }

                    }

                }

            }catch (Exception e){
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }

}
