/*
 * Offers a spinner of company types fetched from the server and returns the chosen one in a Bundle
 * when the dialog closes. It reuses the general filter layout, hiding its date fields and
 * relabelling the status caption. Building the view starts a background request, and the JSON
 * array of strings it returns fills the spinner. The spinner's selection is copied into
 * selectedStatus, and Search or Cancel decides whether onDismiss puts that value in the bundle
 * passed to the listener from setOnDismissListener.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

public class FilterCompanyTypesDialogFragment extends DialogFragment {

    private Context context;
    private View view;
    private DialogAlertInterfaces.onDataStringListener onDataStringListener;
    private Spinner spnStatus;
    private EditText etDateFrom, etDateTo;
    private Button btnCancel, btnSearch;
    /**
     * Stays null until the spinner reports a selection; onDismiss stores it as is, so a null
     * status can be returned.
     */
    private String selectedStatus;
    /**
     * Decides whether onDismiss fills the bundle; dismissing by back or outside tap leaves it
     * false, which gives an empty bundle.
     */
    private boolean isSelected = false;

    private TextView tvDateFrom, tvDateTo, tvStatus;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.filter_dialog, container, false);
        context = view.getContext();
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeUI();

        return view;
    }

    private void initializeUI() {

        btnCancel = view.findViewById(R.id.btnCancel);
        btnSearch = view.findViewById(R.id.btnSearch);
        spnStatus = view.findViewById(R.id.spnStatus);
        etDateFrom = view.findViewById(R.id.et_date_from);
        etDateTo = view.findViewById(R.id.et_date_to);
        tvDateFrom = view.findViewById(R.id.tvDateFrom);
        tvDateTo = view.findViewById(R.id.tvDateTo);
        tvStatus = view.findViewById(R.id.tvStatus);

        // The shared layout also holds date inputs and their captions, which this filter does not
        // use.
        etDateFrom.setVisibility(View.GONE);
        etDateTo.setVisibility(View.GONE);
        tvDateFrom.setVisibility(View.GONE);
        tvDateTo.setVisibility(View.GONE);

        tvStatus.setText("Filter by Company Type");

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel and Search both close the dialog and differ only in this flag, which
                // onDismiss reads.
                isSelected = false;
                dismiss();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSelected = true;
                dismiss();
            }
        });

        spnStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getSelectedItem returns the adapter's item, a String from the downloaded list,
                // hence the cast.
                selectedStatus = (String) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Without a connection the spinner gets no adapter and stays empty.
        if (Utility.haveNetworkConnection(context)) {
            new RequestCompanyTypes().execute();
        } else {
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    public void setOnDismissListener(DialogAlertInterfaces.onDataStringListener onDismissListener) {
        this.onDataStringListener = onDismissListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // An empty bundle tells the listener nothing was chosen; the listener is called on every
        // dismissal.
        Bundle bundle = new Bundle();

        if (isSelected) {
            bundle.putString("status", selectedStatus);
        }
        if (onDataStringListener != null) {
            onDataStringListener.onComplete(bundle);
        }
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Unlike the white quarters dialog, the window background is transparent, so only what the
        // layout draws is visible. It also fills the width, fits its height to the content and is
        // centered.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }

    /**
     * Returns an error message: empty means success, and response then holds the body.
     */
    private class RequestCompanyTypes extends AsyncTask<String, Integer, String> {

        private String response, message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.ShowLoadingSpinner(context, "Requesting...");
        }

        protected String doInBackground(String... values) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // Only the body-carrying onSuccess and onFailure are used: the first fills
                // response, the second fills message.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String result) {
                        response = result;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onFailure(int responseCode, String responseMsg, String requestType) {
                        message = responseMsg;
                    }
                });
                transactionData.downloadCompanyTypes();
            } catch (Exception ex) {
                // An exception always yields a non-empty result, e.g. "" becomes " failed " plus
                // the exception text, so onPostExecute warns instead of parsing.
                message += " failed " + ex.getMessage();
                return message;
            }

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {

                Utility.HideLoadingSpinner();

                if (message.isEmpty()) {

                    Gson gson = new Gson();
                    // Gson reads the body as a JSON array of strings, so ["A","B"] gives a
                    // two-item list shown in that order. A body of any other shape throws and is
                    // only logged below.
                    ArrayList<String> companyTypesList = gson.fromJson(response, new TypeToken<ArrayList<String>>() {
                    }.getType());
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, companyTypesList);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Setting the adapter lets the spinner select its first item, which reports
                    // through the listener and fills selectedStatus.
                    spnStatus.setAdapter(arrayAdapter);

                } else {
                    Toasty.warning(context, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }
}
