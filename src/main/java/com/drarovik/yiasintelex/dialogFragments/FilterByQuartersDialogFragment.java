/*
 * Shows a dialog listing quarters downloaded from the server and hands the user's picks back in a
 * Bundle when the dialog closes. Building the view starts a background download if a network
 * connection is present. The result is parsed into Quarter objects and shown in a RecyclerView,
 * whose adapter reports taps back to this fragment. The select and unselect callbacks edit
 * selectedQuarterArrayList, and Enter closes the dialog only once that list is non-empty.
 * onDismiss then packs both lists for the listener registered through setOnDismissListener.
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
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.QuarterAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Quarter;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterByQuartersDialogFragment extends DialogFragment implements
        QuarterAdapter.QuarterSelectedListener, QuarterAdapter.QuarterUnSelectedListener{

    private Context context;
    private View view;
    private DialogAlertInterfaces.onDataStringListener onDataStringListener;
    private Button btnEnter;
    /**
     * Set by the Enter button, and onDismiss fills the bundle only when it is true, so closing the
     * dialog any other way before Enter yields an empty bundle.
     */
    private boolean isSelected = false;
    private RecyclerView rvQuarters;
    QuarterAdapter quarterAdapter;
    /**
     * Filled and emptied by the adapter callbacks; the same instance is handed to the adapter, so
     * both work on one list.
     */
    ArrayList<Quarter> selectedQuarterArrayList = new ArrayList<>();
    /**
     * Holds every parsed quarter from all companies and is appended to in onPostExecute after a
     * successful download.
     */
    ArrayList<Quarter> quarterArrayList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.filter_quarters_dialog, container, false);
        context = view.getContext();
        // Requested while the view is being built, before the fragment's view is placed into the
        // dialog, which is when window features can still be changed.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeUI();

        return view;
    }

    private void initializeUI() {

        btnEnter = view.findViewById(R.id.btnEnter);
        rvQuarters = view.findViewById(R.id.rvQuarters);

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the size check, so it stays true after a press with nothing selected;
                // a later back or outside-tap dismissal would then still return the lists.
                isSelected = true;
                if (selectedQuarterArrayList.size() != 0) {
                    dismiss();
                } else {
                    Toasty.warning(context,
                            "Please select quarter to download").show();
                }
            }
        });


        // Without a connection no request is made and the list stays empty, so Enter can only
        // warn.
        if (Utility.haveNetworkConnection(context)) {
            new RequestQuarters().execute();
        } else {
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    public void setOnDismissListener(DialogAlertInterfaces.onDataStringListener onDismissListener) {
        this.onDataStringListener = onDismissListener;
    }

    /**
     * The parameter shadows the field but is the same list when called from onPostExecute.
     * Registering this fragment for both adapter callbacks is how selections reach
     * selectedQuarterArrayList.
     */
    private void readRecords(ArrayList<Quarter> quarterArrayList) {
        rvQuarters.setLayoutManager(new LinearLayoutManager(context));

        quarterAdapter = new QuarterAdapter(context, quarterArrayList,selectedQuarterArrayList);
        quarterAdapter.setSelectListener(this);
        quarterAdapter.setUnSelectListener(this);
        rvQuarters.setAdapter(quarterAdapter);

    }

    @Override
    public void onSelectClick(View v, Quarter quarter) {
        selectedQuarterArrayList.add(quarter);
    }

    @Override
    public void onUnSelectClick(View v, Quarter quarter, int position) {
        // This removes by index. The position must therefore be the quarter's index inside
        // selectedQuarterArrayList, not its row in the full list.
        selectedQuarterArrayList.remove(position);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A bundle with no keys tells the listener the user did not confirm; the listener is
        // called on every dismissal.
        Bundle bundle = new Bundle();

        if (isSelected) {

            bundle.putParcelableArrayList("selected_quarter_list",selectedQuarterArrayList);
            // Despite its key, this carries the whole downloaded list, selected quarters included.
            bundle.putParcelableArrayList("unselected_quarter_list",quarterArrayList);

        }
        if (onDataStringListener != null) {
            onDataStringListener.onComplete(bundle);
        }
    }

    @Override
    public void onResume() {
        // Sizing is applied on every resume, before super.onResume: white background, full width,
        // height fitted to content, centered.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }


    /**
     * The result string is an error message: empty means success, and response then holds the
     * body.
     */
    private class RequestQuarters extends AsyncTask<String, Integer, String> {

        private String response, message="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.ShowLoadingSpinner(context, "Requesting...");
        }

        protected String doInBackground(String... values) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // The listener only records outcomes: the body on success and the server's message
                // on failure. The progress and spinner callbacks are ignored.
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
                transactionData.downloadQuarters();
            } catch (Exception ex) {
                message += " failed " + ex.getMessage();
                return message;
            }

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {

                // The spinner is hidden first so it goes away on both success and failure.
                Utility.HideLoadingSpinner();

                if (message.isEmpty()) {

                    JSONObject jsonCompany;
                    JSONObject jsonQuarter;

                    // The expected shape is an object with a records array, each record a company
                    // holding a quarters array. The two loops flatten it: two companies with three
                    // and one quarters give four Quarter objects, each copying its company's id
                    // and name.
                    JSONObject jObjectResult = new JSONObject(response);

                    JSONArray jsonArray = jObjectResult.getJSONArray("records");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonCompany = jsonArray.getJSONObject(i);

                        JSONArray jsonArrayQuarterList = jsonCompany.getJSONArray("quarters");
                        for (int x = 0; x < jsonArrayQuarterList.length(); x++) {
                            Quarter quarter = new Quarter();
                             jsonQuarter = jsonArrayQuarterList.getJSONObject(x);
                        // Missing keys fall back to 0 or an empty string instead of throwing.
                        quarter.setCompanyId(jsonCompany.has("company_id") ? jsonCompany.getInt("company_id") : 0);
                        quarter.setCompanyName(jsonCompany.has("company__name") ? jsonCompany.getString("company__name") : "");
                        quarter.setUuid(jsonQuarter.has("uuid") ? jsonQuarter.getString("uuid") : "");
                        quarter.setName(jsonQuarter.has("name") ? jsonQuarter.getString("name") : "");
                            quarterArrayList.add(quarter);
                        }
                    }

                    readRecords(quarterArrayList);


                } else {
                    Toasty.warning(context, message, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // Any JSON error lands here and is only logged, and the list is then not shown
                // because readRecords is never reached.
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }
}
