/*
 * Presents a full-screen dialog for enrolling in a grade level of the school named by the
 * "school_id" argument. During setup, if a network connection exists, DownloadGradeLevel fetches
 * the levels and fills the spinner with them, placing a "None" entry first. The spinner listener
 * attached after that keeps gradeLevel and selectedPos current. Enroll asks for confirmation,
 * builds a JSON body from schoolId and the chosen level's uuid, and runs RequestEnroll. A
 * successful request sets isSelected and dismisses the dialog. onDismiss then passes a Bundle to
 * the registered listener, with "is_enrolled" true only in that case.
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.GradeLevel;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONObject;

public class ApplyForEnrollmentDialogFragment extends DialogFragment {

    private View view;
    private Context context;
    private Button btnEnroll;
    private ImageView imgClose;
    /**
     * Read from the "school_id" argument. Without arguments it stays 0, and that value is then
     * used in both requests.
     */
    private int schoolId;


    private Spinner spnGradeLevel;
    /**
     * Null until the spinner reports a selection. The "None" placeholder has a name but no uuid.
     */
    private GradeLevel gradeLevel;
    private ArrayList<GradeLevel> gradeLevelArrayList = new ArrayList<>();
    /**
     * Position of the last selected level, which selectGradeLevel puts back on the spinner.
     */
    private int selectedPos;

    private DialogAlertInterfaces.onDataStringListener onDataStringListener;
    /**
     * Becomes true only after a successful enrollment, and onDismiss turns it into the
     * "is_enrolled" flag.
     */
    private boolean isSelected = false;

    public ApplyForEnrollmentDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.apply_enrollment_dialog, container);
        context = view.getContext();

        // Initiate the parameters
        if (getArguments() != null) {
            schoolId = getArguments().getInt("school_id");
        }

        initializeUI();

        return view;
    }

    private void initializeUI() {
        imgClose = view.findViewById(R.id.imgClose);
        spnGradeLevel = view.findViewById(R.id.spnGradeLevel);
        btnEnroll = view.findViewById(R.id.btnEnroll);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing with the icon clears the flag, so the listener receives an empty bundle.
                isSelected = false;
                dismiss();
            }
        });
        btnEnroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "None" placeholder is refused the same way as having no selection at all,
                // while any real level opens a confirmation dialog.
                if (gradeLevel != null && !gradeLevel.getName().equals("None")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Confirm enrollment");
                    builder.setIcon(R.drawable.ic_warning);
                    builder.setMessage("Enroll to " + gradeLevel.getName() + "?");
                    builder.setCancelable(false);

                    builder.setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel closes only the confirmation, and the enrollment
                                    // dialog stays open.
                                    dialog.cancel();
                                }
                            });

                    builder.setPositiveButton(
                            "Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (Utility.haveNetworkConnection(context)) {
                                        // The request body is built at the moment of tapping, from
                                        // the current gradeLevel. If building it fails, a null
                                        // entity is passed on.
                                        new RequestEnroll(context, requestEnrollParams()).execute();
                                    } else {
                                        Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                                    }
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    Toasty.warning(context, "Please select grade level").show();
                }
            }
        });

        // Grade levels are fetched once, during setup. Without a connection the spinner has no
        // items, so gradeLevel stays null and Enroll shows the selection warning.
        if (Utility.haveNetworkConnection(context)) {
            new DownloadGradeLevel().execute();
        } else {
            Toasty.warning(context, getString(R.string.internet_connection_problem)).show();
        }
    }

    private void selectGradeLevel() {
        // Called only after DownloadGradeLevel has set the adapter, so every position the listener
        // reports refers to the parsed list with "None" at index 0.
        spnGradeLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gradeLevel = (GradeLevel) parent.getSelectedItem();
                selectedPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // selectedPos is 0 on the first load, which selects the "None" entry.
        spnGradeLevel.setSelection(selectedPos);
    }

    private StringEntity requestEnrollParams() {
        /**
         * {"id": <school id>, "is_school_enrollment": true, "grade_year": "<grade level uuid>"}
         */

        JSONObject holder = new JSONObject();
        StringEntity entity = null;
        try {
            // With schoolId 12 and a level whose uuid is "abc", the body holds id 12,
            // is_school_enrollment true and grade_year "abc".
            holder.put("id", schoolId);
            holder.put("is_school_enrollment", true);
            holder.put("grade_year", gradeLevel.getUuid());

            // If any step throws, entity stays null and the method returns null.
            entity = new StringEntity(holder.toString());
            Debugger.logD("dataJSONObject " + holder.toString());
        } catch (Exception e) {

            Debugger.logD("params error " + e.getMessage());
        }
        return entity;
    }

    public void setOnDismissListener(DialogAlertInterfaces.onDataStringListener onDataStringListener) {
        this.onDataStringListener = onDataStringListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // This runs on every dismissal, whether from the close icon, a successful enrollment or
        // the system. The bundle is always sent, and it stays empty unless enrollment succeeded.
        super.onDismiss(dialog);
        Bundle bundle = new Bundle();
        if (isSelected) {
            bundle.putBoolean("is_enrolled", true);
        }
        if (onDataStringListener != null) {
            onDataStringListener.onComplete(bundle);
        }
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Call super onResume after sizing
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the activation dialog, this window fills the screen in both width and height.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }


    /**
     * Fetches the school's grade levels. The reply is kept in response, and the returned text is
     * empty unless the request fails ("failed" and the server's text) or throws (the exception
     * message).
     */
    private class DownloadGradeLevel extends AsyncTask<String, Integer, String> {

        private String response;
        private String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... params) {
            try {
                TransactionData data = new TransactionData(context);
                data.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess(String jsonString) {
                        response = jsonString;
                    }

                    @Override
                    public void onFailure(int statusCode, String message, String requestType) {
                        // onPostExecute tests for this "failed" prefix to choose the warning.
                        DownloadGradeLevel.this.message = "failed " + message;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });
                // Whatever response and message hold once this call returns decide the outcome.
                data.downloadGradeLevel(schoolId);
            } catch (Exception ex) {
                return ex.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                // Any text containing "failed", including the server's own text after the prefix,
                // takes the warning branch and leaves the spinner unfilled.
                if (message.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                } else {
                    // The reply is parsed on the main thread as a JSON array of GradeLevel
                    // objects. A parse error is only logged by the catch below.
                    gradeLevelArrayList = new Gson().fromJson(response, new TypeToken<ArrayList<GradeLevel>>() {
                    }.getType());

                    // The placeholder at index 0 makes the spinner start on an entry that
                    // btnEnroll refuses, so the user has to pick a real level.
                    GradeLevel gradeLevelItem = new GradeLevel();
                    gradeLevelItem.setName("None");
                    gradeLevelArrayList.add(0, gradeLevelItem);

                    // ArrayAdapter shows each GradeLevel through its toString.
                    ArrayAdapter<GradeLevel> adapter = new ArrayAdapter<GradeLevel>(context, android.R.layout.simple_spinner_item, gradeLevelArrayList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnGradeLevel.setAdapter(adapter);
                    // The selection listener is attached only now, once the list exists.
                    selectGradeLevel();
                }
            } catch (Exception ex) {
                Debugger.logD("onPostExecute " + ex.getMessage());
            }

        }
    }

    public class RequestEnroll extends AsyncTask<String, Integer, String> {

        /**
         * Empty text means success. onFailure or an exception makes it non-empty.
         */
        private String message;
        private String response;
        private Context context;
        private StringEntity stringEntity;

        public RequestEnroll(Context context, StringEntity stringEntity) {
            message = "";
            this.context = context;
            this.stringEntity = stringEntity;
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
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess(String jsonString) {
                        response = jsonString;
                    }

                    @Override
                    public void onFailure(int statusCode, String message, String requestType) {
                        // The qualified name is needed because the parameter called message hides
                        // the task's field.
                        RequestEnroll.this.message = message;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });

                // Success is decided by whether message is still empty once this call returns, and
                // the reply body is kept in response.
                transactionData.enrollWithNoEntranceExam(stringEntity);
            } catch (Exception ex) {
                message += "FAILED";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                Utility.HideLoadingSpinner();

                // On success the reply must hold "title" and "message" strings. A missing key
                // throws JSONException, which is only logged, leaving the dialog open and
                // isSelected false.
                if (message.equals("")) {
                    JSONObject jsonObject = new JSONObject(response);
                    String title = jsonObject.getString("title");
                    String messageData = jsonObject.getString("message");

                    Toasty.success(context, title + "\n" + messageData, Toast.LENGTH_LONG).show();
                    // isSelected is set before dismiss so that onDismiss reports "is_enrolled" as
                    // true.
                    isSelected = true;
                    dismiss();
                } else {
                    // The server's failure text is not shown, and every non-empty message gives
                    // this same toast.
                    Toasty.warning(context, "Failed to Request", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Debugger.logD("onPostExecute " + ex.getMessage());
            }

        }
    }
}
