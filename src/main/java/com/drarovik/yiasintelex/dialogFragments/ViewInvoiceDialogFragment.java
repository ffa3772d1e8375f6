/*
 * Shows one invoice passed in the arguments under "INVOICE", with its reference, total, status and
 * remaining balance, then fetches its item lines and payments over the network. Every request runs
 * through the inner AsyncTask, whose behaviour is picked by the string in action; each task copies
 * action and the selected payment when it is constructed. Opening or refreshing runs
 * "view_invoice", and its success starts "view_payments". Tapping a payment runs "view_document"
 * and then opens the file, while deleting asks for confirmation and then runs "remove_document".
 * The listener callbacks fill either response or message, and an empty message counts as success.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.PayInvoiceAdapter;
import com.drarovik.yiasintelex.adapters.PaymentDetailsAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.models.InvoiceDetails;
import com.drarovik.yiasintelex.models.PaymentDetails;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own refresh listener, so a swipe reruns the invoice load. It also handles the row
 * tap and delete callbacks that loadPaymentDetails registers on each new payments adapter.
 */
public class ViewInvoiceDialogFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener,
        PaymentDetailsAdapter.ItemClickListener, PaymentDetailsAdapter.ItemDeleteClickListener {

    private View view;
    private Context context;
    private SwipeRefreshLayout swipeContainer;
    private TextView tvReferenceNo, tvTotal, tvStatus, tvTotalAmountPaid, tvNoPayments, tvRemainingBalance;
    private ImageView imgClose;
    private RecyclerView rvItems, rvPaymentDetails;
    private PayInvoiceAdapter payInvoiceAdapter;
    private PaymentDetailsAdapter paymentDetailsAdapter;

    /**
     * Payment last tapped or picked for deletion. Tasks created after it is set copy it, and the
     * delete confirmation reads it when Continue is pressed.
     */
    private PaymentDetails paymentDetails;
    /**
     * Read unconditionally by initializeUI, so a missing "INVOICE" argument leaves it null and
     * onCreateView fails there.
     */
    private Invoice invoice;
    /**
     * Must be set before a task is constructed, because the task takes its own copy at that point
     * and uses it for both the request and the result handling.
     */
    private String action;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_invoice_dialog, container);
        context = view.getContext();

        if (getArguments() != null) {
            invoice = getArguments().getParcelable("INVOICE");
        }

        // initializeUI must run first, because onRefresh and the task's onPreExecute use
        // swipeContainer.
        initializeUI();
        onRefresh();
        return view;
    }

    private void initializeUI() {
        tvReferenceNo = view.findViewById(R.id.tvReferenceNo);
        tvTotal = view.findViewById(R.id.tvTotal);
        tvStatus = view.findViewById(R.id.tvStatus);
        imgClose = view.findViewById(R.id.imgClose);
        rvItems = view.findViewById(R.id.rvItems);
        rvPaymentDetails = view.findViewById(R.id.rvPaymentDetails);
        tvNoPayments = view.findViewById(R.id.tvNoPayments);
        tvRemainingBalance = view.findViewById(R.id.tvRemainingBalance);
        tvTotalAmountPaid = view.findViewById(R.id.tvTotalAmountPaid);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));
        swipeContainer.setProgressViewOffset(false,
                getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));
        tvReferenceNo.setText(invoice.getReferenceNo());
        tvTotal.setText(Utility.ConvertCurrencyDisplay(invoice.getTotal()));
        tvStatus.setText(invoice.getStatus());
        // Uses the paid amount stored on the invoice, not the fetched payment list, so this figure
        // is not recomputed after payments load. For example, a total of 1500 with 400 paid shows
        // 1100.
        double remaining = invoice.getTotal() - invoice.getTotalAmountPaid();
        tvRemainingBalance.setText(Utility.ConvertCurrencyDisplay(remaining));

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    /**
     * Builds a new adapter on each call, so each successful "view_invoice" replaces the whole item
     * list.
     */
    private void loadItemDetails(ArrayList<InvoiceDetails> list) {
        rvItems.setLayoutManager(new LinearLayoutManager(context));
        payInvoiceAdapter = new PayInvoiceAdapter(context, list);
        rvItems.setAdapter(payInvoiceAdapter);
    }

    /**
     * Called only from a "view_payments" result; the new adapter gets this fragment as its tap and
     * delete listener.
     */
    private void loadPaymentDetails(ArrayList<PaymentDetails> list) {
        rvPaymentDetails.setLayoutManager(new LinearLayoutManager(context));
        paymentDetailsAdapter = new PaymentDetailsAdapter(context, list);
        paymentDetailsAdapter.setClickListener(this);
        paymentDetailsAdapter.setDeleteClickListener(this);
        rvPaymentDetails.setAdapter(paymentDetailsAdapter);

        // An empty list hides the paid total and shows the placeholder text instead.
        if(list.size() == 0){
            tvTotalAmountPaid.setVisibility(View.GONE);
            tvNoPayments.setVisibility(View.VISIBLE);
            tvNoPayments.setText("No Payments Yet");
        }else{
            tvNoPayments.setVisibility(View.GONE);
            tvTotalAmountPaid.setVisibility(View.VISIBLE);
        }

        // Running sum, written to the view after each payment, so the text ends on the full total.
        // For example, payments of 200 and 300 end at 500. With no payments the loop never runs
        // and the hidden view keeps its old text.
        double total = 0;
        for (PaymentDetails details : list) {
            total = total + details.getTotal();
            tvTotalAmountPaid.setText(Utility.ConvertCurrencyDisplay(total));
        }
    }

    @Override
    public void onRefresh() {
        // Without a connection no task starts, so the spinner is stopped here rather than by
        // onPostExecute.
        if(Utility.haveNetworkConnection(context)) {
            action = "view_invoice";
            new RequestBillDetails(context, "").execute();
        }else{
            swipeContainer.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Kept in a field, which the background task copies when it is made; it reads that copy
        // in doInBackground and again in onPostExecute to open the file.
        paymentDetails = paymentDetailsAdapter.getItem(position);
        if(Utility.haveNetworkConnection(context)) {
            action = "view_document";
            // The id argument is empty because "view_document" reads the copied payment, not
            // invoicePaymentId.
            new RequestBillDetails(context, "").execute();
        }else{
            swipeContainer.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onItemDeleteClick(int position) {
        // Set before the dialog opens; Continue later reads this field, so a tap in between would
        // change which payment is deleted.
        paymentDetails = paymentDetailsAdapter.getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete?");
        builder.setIcon(R.drawable.ic_warning);
        // Not cancelable, so only the two buttons close the confirmation.
        builder.setCancelable(false);
        builder.setPositiveButton("Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(Utility.haveNetworkConnection(context)) {
                            action = "remove_document";
                            // The id goes to the task explicitly, and "remove_document" uses only
                            // that id.
                            new RequestBillDetails(context, paymentDetails.getInvoicePaymentId()).execute();
                        }else{
                            swipeContainer.setRefreshing(false);
                            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Inner class, so it reads and writes the fragment's views, invoice and action. Its
     * onPreExecute and onPostExecute run on the main thread and doInBackground off it.
     */
    @SuppressLint("StaticFieldLeak")
    private class RequestBillDetails extends AsyncTask<String, Integer, String> {
        Context context;
        /**
         * Stays empty unless onFailure runs. Its empty value is what onPostExecute treats as
         * success.
         */
        String message = "";
        /**
         * Raw body from onSuccess(String), parsed later according to the action.
         */
        String response;
        String invoicePaymentId;
        // The action and the payment as they were when the task was made; a later tap or
        // refresh changes only the fragment's fields.
        private final String action = ViewInvoiceDialogFragment.this.action;
        private final PaymentDetails paymentDetails = ViewInvoiceDialogFragment.this.paymentDetails;

        public RequestBillDetails(Context context, String invoicePaymentId) {
            this.context = context;
            this.invoicePaymentId = invoicePaymentId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeContainer.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // Only two callbacks store anything. The result returned below reflects whichever
                // of them ran before the request call returned.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onSuccess(String data) {
                        response = data;
                    }

                    @Override
                    public void onFailure(int statusCode, String description, String requestType) {
                        message = description;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }


                });

                // action is this task's copy, taken at construction, so a request started
                // meanwhile does not change how this one's result is handled.
                switch (action) {
                    case "view_invoice":
                        transactionData.requestPayInvoice(invoice.getUuid());
                        break;

                    // Reached only through the chain started by a successful "view_invoice" or
                    // "remove_document".
                    case "view_payments":
                        transactionData.requestPaymentDetails(invoice.getUuid());
                        break;
                    case "view_document":
                        // Uses this task's copy of the payment, not the fragment's field.
                        transactionData.viewAttachment(paymentDetails.getUploadedFile(), paymentDetails.getUploadedFileName());
                        break;
                    case "remove_document":
                        transactionData.requestPaymentRemove(invoicePaymentId);
                        break;
                }

            } catch (Exception e) {
                // Any exception thrown while building or sending a request becomes the result,
                // which sends onPostExecute down the failure branch.
                return e.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Stopped before parsing, so the spinner clears even if parsing then throws.
                swipeContainer.setRefreshing(false);
                if(result.equals("")){
                    switch (action) {
                        case "view_invoice":
                            // Expects a JSON object whose "details" array Gson maps to
                            // InvoiceDetails.
                            JSONObject object = new JSONObject(response);
                            JSONArray array = object.getJSONArray("details");
                            ArrayList<InvoiceDetails> arrayList = new
                                    Gson().fromJson(array.toString(), new TypeToken<ArrayList<InvoiceDetails>>() {
                            }.getType());

                            loadItemDetails(arrayList);
                            // Once the invoice items are loaded, fetch its payments
                            ViewInvoiceDialogFragment.this.action = "view_payments";
                            new RequestBillDetails(context, "").execute();
                            break;

                        case "view_payments":
                            // Here the body is a bare JSON array of payments, not an object.
                            ArrayList<PaymentDetails> paymentDetailsList = new
                                    Gson().fromJson(response, new TypeToken<ArrayList<PaymentDetails>>() {
                            }.getType());

                            loadPaymentDetails(paymentDetailsList);
                            break;

                        case "view_document":
                            // Opens the file named by the same copied payment that the request
                            // used.
                            viewFile(paymentDetails);
                            break;

                        case "remove_document":
                            Toasty.success(context, "Document successfully deleted!").show();
                            // The dialog is dismissed first, and the follow-up "view_payments"
                            // task is still started afterwards.
                            dismiss();
                            ViewInvoiceDialogFragment.this.action = "view_payments";
                            new RequestBillDetails(context, "").execute();
                            break;

                    }

                }else{
                    // Failure branch: result holds the onFailure description or an exception
                    // message. Both are dropped in favour of a generic toast.
                    switch (action) {
                        case "view_invoice":
                        case "view_payments":
                        case "view_document":
                            Toasty.warning(context, "Failed to request ", Toast.LENGTH_LONG).show();
                            break;

                        case "remove_document":
                            Toasty.warning(context, "Failed to delete").show();
                            break;
                    }
                }
            } catch (Exception e) {
                // JSON or Gson errors, and failures inside the load methods, are only logged here.
                Debugger.logD("onPostExecute " + e.getMessage());

            }
        }

    }

    /**
     * Expects the file under the app's internal files directory, named by the uploaded file name.
     * The authority string must match a FileProvider declared for the app.
     */
    private void viewFile(PaymentDetails details){
        try {
            File newFile = new File(context.getFilesDir() + "/" +details.getUploadedFileName());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri attachmentUri = FileProvider.getUriForFile(context, "com.drarovik.yiasintelex", newFile);
            // The MIME type is derived from the uploaded file value, not from the local name.
            String type = Utility.getMimeType(details.getUploadedFile());
            intent.setDataAndType(attachmentUri, type);
            // Lets the receiving viewer read the content URI without broader file access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Toasty.warning(context, "Please install mp4/pdf reader", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onResume() {
        // Window settings are applied on each resume: transparent background, full width, height
        // fitted to content, centred.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    /**
     * Supplies the dialog style used when the fragment's dialog is created.
     */
    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
