/*
 * Shows a full-screen dialog for paying an entrance exam fee. It puts the fee from the arguments
 * into the step-two text, downloads the given school's grade levels into a spinner, and records
 * the picked level on the server. Two AsyncTasks do the network work: DownloadGradeLevel fills the
 * spinner and re-attaches the selection listener, and picking any entry but the "None" placeholder
 * starts UpdateEnrollmentGradeYear, which locks the spinner once the update returns no error text.
 * The pay button opens the invoice list, and on dismiss the caller's listener gets a bundle that
 * marks "is_enrolled" only when the close icon was used.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.InvoiceListActivity;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.GradeLevel;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PayEntranceExamDialogFragment extends DialogFragment {

    private View view;
    private Context context;
    private ImageView imgClose;
    private Spinner spnGradeLevel;
    private TextView tvStep2Description;
    private ImageView imgPayMaya;
    private ImageView imgPayPal;
    private Button btnPayBill;
    /**
     * Filled from the arguments; without arguments they stay 0 and null, so the download asks for
     * school 0 and the step-two text ends in "null".
     */
    private int schoolId;
    private String entranceExamFee;
    private ArrayList<GradeLevel> gradeLevelArrayList = new ArrayList<>();
    /**
     * Last spinner position picked; selectGradeLevel reapplies it with setSelection each time it
     * runs, and its start value 0 is the "None" placeholder once the list has loaded.
     */
    private int selectedPos;
    /**
     * Set to true only by the close icon; onDismiss reads it to decide whether the result bundle
     * carries "is_enrolled".
     */
    private boolean isSelected = false;
    /**
     * Set through setOnDismissListener; while it stays null, onDismiss sends nothing.
     */
    private DialogAlertInterfaces.onDataStringListener onDataStringListener;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.pay_entrance_exam_dialog, container);
        // Kept in a field because both AsyncTasks and the click and selection listeners use it
        // after this method returns.
        context = view.getContext();
        if (getArguments() != null) {
            schoolId = getArguments().getInt("school_id");
            entranceExamFee = getArguments().getString("entrance_exam_fee");
        }
        // Runs after the arguments are read, because initializeUI puts the fee into the step-two
        // text and DownloadGradeLevel sends schoolId.
        initializeUI();
        return view;
    }

    private void initializeUI() {
        imgClose = view.findViewById(R.id.imgClose);
        spnGradeLevel = view.findViewById(R.id.spnGradeLevel);
        tvStep2Description = view.findViewById(R.id.tvStep2Description);
        imgPayMaya = view.findViewById(R.id.imgPayMaya);
        imgPayPal = view.findViewById(R.id.imgPayPal);
        btnPayBill = view.findViewById(R.id.btnPayBill);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before dismiss runs, so onDismiss already sees it.
                isSelected = true;
                dismiss();
            }
        });

        // The fee string is appended as-is, with no formatting or separator added here.
        tvStep2Description.setText(getString(R.string.step_2_description) + entranceExamFee);

        // Without a connection the download never starts, so the spinner gets no adapter and no
        // grade level can be picked in this dialog.
        if (Utility.haveNetworkConnection(context)) {
            new DownloadGradeLevel().execute();
        } else {
            Toasty.warning(context, getString(R.string.internet_connection_problem)).show();
        }

        btnPayBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invoice list opens without extras and without closing this dialog.
                Intent intent = new Intent();
                intent.setClass(context, InvoiceListActivity.class);
                startActivity(intent);
            }
        });

        // Registers the listener although the spinner has no adapter until DownloadGradeLevel
        // finishes; that task calls selectGradeLevel again after setting the adapter.
        selectGradeLevel();

    }

    private void selectGradeLevel() {
        spnGradeLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items come from the adapter built in DownloadGradeLevel, so the cast to
                // GradeLevel holds.
                GradeLevel gradeLevel = (GradeLevel) parent.getSelectedItem();
                selectedPos = position;

                // Picking the "None" placeholder sends no update; any other entry sends its uuid,
                // and only if a connection is present at that moment.
                if (!gradeLevel.getName().equals("None")) {
                    if (Utility.haveNetworkConnection(context))
                        new UpdateEnrollmentGradeYear(context, gradeLevel.getUuid()).execute();
                    else
                        Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // On the first call there is no adapter yet; after the download this points back at
        // selectedPos, 0 unless an entry was picked.
        spnGradeLevel.setSelection(selectedPos);
    }

    /**
     * Its own context field shadows the fragment's, while spnGradeLevel is reached through the
     * enclosing fragment.
     */
    public class UpdateEnrollmentGradeYear extends AsyncTask<String, Integer, String> {
        private String message = "";
        private Context context;
        private String gradeLevelId;

        public UpdateEnrollmentGradeYear(Context context, String gradeLevelId) {
            this.context = context;
            this.gradeLevelId = gradeLevelId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Utility.ShowLoadingSpinner(context, "Updating Grade Level...");
        }

        /**
         * message starts empty and only onSuccess writes it, again to empty, so the result is ""
         * unless the call throws, in which case the exception message is returned; onFailure
         * changes nothing.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                    }

                    @Override
                    public void onSuccess(String result) {
                        message = "";
                    }

                    @Override
                    public void onFailure(int code, String errorMessage, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                });

                transactionData.updateEnrollmentGradeYear(gradeLevelId);
            } catch (Exception e) {
                return e.getMessage();
            }
            return message;

        }


        @Override
        protected void onPostExecute(String responseString) {
            try {

                Utility.HideLoadingSpinner();

                // Empty text means success and disables the spinner so the level cannot be changed
                // again; any other text re-enables it. A null exception message makes equals
                // throw, and the catch only logs it after the loading spinner was hidden.
                if (responseString.equals("")) {
                    Toasty.success(context, "Grade Level Updated Successfully!", Toast.LENGTH_LONG).show();
                    spnGradeLevel.setEnabled(false);
                } else {
                    Toasty.warning(context, "Failed to Update ", Toast.LENGTH_LONG).show();
                    spnGradeLevel.setEnabled(true);
                }

            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }

        }


    }

    /**
     * Fetches the school's grade levels as JSON; the listener keeps the body in response and a
     * failure text in message for the main-thread step.
     */
    private class DownloadGradeLevel extends AsyncTask<String, Integer, String> {

        private String message = "";
        private String response;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... params) {

            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                    }

                    @Override
                    public void onSuccess(String result) {
                        response = result;
                    }

                    @Override
                    public void onFailure(int code, String errorMessage, String requestType) {
                        // onPostExecute checks for the "failed" prefix to choose the warning path.
                        DownloadGradeLevel.this.message = "failed " + errorMessage;
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                });

                // doInBackground returns message right after this call and onPostExecute later
                // reads response, so both are used as the listener left them when the call came
                // back.
                transactionData.downloadGradeLevel(schoolId);
            } catch (Exception e) {
                return e.getMessage();
            }
            return message;

        }


        @Override
        protected void onPostExecute(String responseString) {
            try {
                // The returned string is "", the failure that onFailure marks "failed", or an
                // exception message; only text containing "failed" takes the warning path.
                if (responseString.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                } else {
                    Type type = new TypeToken<ArrayList<GradeLevel>>() {
                    }.getType();
                    // Replaces the whole list; the TypeToken keeps GradeLevel as the element type
                    // for Gson. A parse error or other exception in this branch is only logged
                    // below, and the spinner then has no adapter.
                    gradeLevelArrayList = new Gson().fromJson(response, type);

                    // Placeholder entry shown before a grade level is chosen
                    GradeLevel gradeLevel = new GradeLevel();
                    gradeLevel.setName("None");
                    // Index 0 puts the placeholder first and shifts the downloaded levels to
                    // positions 1 and up.
                    gradeLevelArrayList.add(0, gradeLevel);

                    // ArrayAdapter shows each entry through its toString, so the spinner text
                    // depends on how GradeLevel renders itself.
                    ArrayAdapter<GradeLevel> arrayAdapter = new ArrayAdapter<GradeLevel>(context,
                            android.R.layout.simple_spinner_item, gradeLevelArrayList);

                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnGradeLevel.setAdapter(arrayAdapter);
                    // Called again after setAdapter so setSelection acts on the filled list.
                    selectGradeLevel();
                }

            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }

        }

    }

    /**
     * Stores the callback that onDismiss hands its result bundle to; without it the result is
     * dropped.
     */
    public void setOnDismissListener(DialogAlertInterfaces.onDataStringListener onDataStringListener) {
        this.onDataStringListener = onDataStringListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Sent whenever a listener is set: empty unless the close icon set isSelected, which adds
        // is_enrolled=true.
        Bundle bundle = new Bundle();
        if (isSelected) {
            bundle.putBoolean("is_enrolled", true);
        }
        if (onDataStringListener != null)
            onDataStringListener.onComplete(bundle);
    }

    @Override
    public int getTheme() {
        // The fragment's dialog is built with this full-screen style instead of the default theme.
        return R.style.full_screen_dialog;
    }

    @Override
    public void onResume() {
        // Runs on each resume so the window stays transparent, full size and centred.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }
}
