/*
 * Shows a school's enrollment steps as a checklist whose labels, colors and button actions are
 * rebuilt from a set of boolean progress flags. The flags start from the launching Intent's extras
 * and are overwritten by the school-entrance info that DownloadSchoolInfo fetches. That fetch runs
 * on create, on swipe-to-refresh, after a step dialog reports is_enrolled, and after a child
 * activity returns RESULT_OK for request code 99; loadValue then redraws the whole screen. Schools
 * that require an entrance exam get pay-fee and take-exam steps, while other schools get an
 * apply-for-enrollment step in their place. Paying the exam fee also starts a chain of background
 * tasks: enroll, request an invoice, load the invoices, then request payment of the first, each
 * task starting the next from its onPostExecute. Local Realm rows decide whether exam content must
 * be downloaded before the exam can be started or its results reviewed.
 */
package com.drarovik.yiasintelex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.dialogFragments.ApplyForEnrollmentDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.LoadingDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.PayEntranceExamDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.SubmitRequirementsDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.ViewSubmitRequirementsDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.EntranceExam;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.UserSession;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity registers itself as the swipe listener, so a pull-to-refresh and every programmatic
 * reload share one entry point, onRefresh.
 */
public class EnrollmentStepsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to this activity in onCreate. Dialog builders, toasts, Realm-driven intents and the
     * tasks that have no context field of their own, such as RequestForEntranceExam, all use it.
     */
    private Context context;

    /****local variables*****/
    private int schoolId;
    private String schoolName;
    private String schoolLogo;
    /**
     * Kept as a string, taken from the extra or from the entrance_fee key, and passed unchanged to
     * the payment dialog.
     */
    private String entranceExamFee;
    /**
     * Chooses between the two layouts in loadValue. True shows the pay-fee and take-exam rows;
     * false shows the apply-for-enrollment row instead.
     */
    private boolean hasEntranceExam;
    /**
     * Exam-path progress flags. Each one is replaced only when the server response carries its
     * key, so a missing key keeps the Intent value or the value from an earlier refresh.
     */
    private boolean isEntranceExamPaid;
    private boolean entranceExamPassed;
    private boolean entranceExamTaken;
    private boolean hasCompletedRequirements;
    /**
     * Marks the tuition step done. Only together with isApproved does it enable the go-to-classes
     * button.
     */
    private boolean hasBillingGenerated;
    /**
     * Read only to forward it to PayFeesActivity. Nothing on this screen branches on it.
     */
    private boolean hasAcceptedBilling;
    /**
     * Used only when no exam is required. It decides whether the apply step is done and whether
     * the requirements and tuition buttons get real actions.
     */
    private boolean hasEnrollmentRecord;
    private boolean isApproved;

    /***UI****/
    private TextView tvTitle;
    /**
     * Listeners on these buttons are reassigned on every loadValue pass. Within one pass, a later
     * setOnClickListener replaces an earlier one, so the order of the branches decides which
     * action each button ends up with.
     */
    private Button btnPayEntranceExamFee, btnTakeEntranceExam, btnSubmitRequirements, btnPayTuitionAndFees, btnRequestEnrollment, btnStartTakingClasses;
    private TextView tvPayEntranceExamStatus, tvTakeEntranceExamDescription, tvTakeEntranceExamStatus, tvStatusOfExam,
            tvSubmitRequirementsDescription, tvSubmitRequirementsStatus, tvPayTuitionFeesDescription,
            tvPayTuitionAndFeesStatus, tvStartTakingClassesDescription, tvEnrollmentStatus;

    /**
     * loadValue toggles these containers together, so it never leaves the exam rows and the apply
     * row visible at the same time.
     */
    private LinearLayout llPayEntranceExam, llTakeEntranceExam, llApplyEnrollment;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The default Realm instance, opened in onCreate and closed in onDestroy. It is queried on the
     * main thread from click handlers and from onPostExecute callbacks.
     */
    private Realm realm;

    /**
     * Tells DownloadForEntranceExam what to do once its download finishes: take_entrance_exam
     * starts the exam flow, view_entrance_exam opens the results. Each click sets it just before
     * execute, so the most recent click decides.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.enrollment_steps_activity);

        // Opened first because the click handlers and the task callbacks query it for Exercise,
        // AnswerHeader and Enrollment rows.
        realm = Realm.getDefaultInstance();
        context = this;
        // Extras seed the flags. Absent booleans default to false and the school id defaults to 0.
        // Nothing is drawn from these values here: loadValue runs only after a successful
        // DownloadSchoolInfo, which overwrites most of them first.
        if (getIntent() != null) {
            schoolId = getIntent().getIntExtra("school_id", 0);
            schoolName = getIntent().getStringExtra("school_name");
            schoolLogo = getIntent().getStringExtra("school_logo");
            entranceExamFee = getIntent().getStringExtra("entrance_exam_fee");
            hasEntranceExam = getIntent().getBooleanExtra("entrance_exam_required", false);

            isEntranceExamPaid = getIntent().getBooleanExtra("entrance_exam_paid", false);
            entranceExamPassed = getIntent().getBooleanExtra("entrance_exam_passed", false);
            hasCompletedRequirements = getIntent().getBooleanExtra("has_completed_requirements", false);
            hasBillingGenerated = getIntent().getBooleanExtra("has_billing_generated", false);
            entranceExamTaken = getIntent().getBooleanExtra("entrance_exam_taken", false);
            hasAcceptedBilling = getIntent().getBooleanExtra("has_accepted_billing", false);
            hasEnrollmentRecord = getIntent().getBooleanExtra("has_enrollment_record", false);
            isApproved = getIntent().getBooleanExtra("is_approved", false);
        }

        // Must run before onRefresh, because DownloadSchoolInfo.onPreExecute and the offline
        // branch of onRefresh both use swipeRefreshLayout.
        initializeUI();
        // Starts the first download. Without a network the screen keeps its layout defaults, and
        // no step button gets a listener until a later refresh succeeds.
        onRefresh();

    }

    @Override
    protected void onDestroy() {
        // Balances the getDefaultInstance call made in onCreate before the activity is torn down.
        realm.close();
        super.onDestroy();
    }

    /**
     * Binds every view that loadValue and the tasks use. No step listeners are set here; loadValue
     * adds them once data has arrived.
     */
    private void initializeUI() {
        tvTitle = findViewById(R.id.tvTitle);
        btnPayEntranceExamFee = findViewById(R.id.btnPayEntranceExamFee);
        tvPayEntranceExamStatus = findViewById(R.id.tvPayEntranceExamStatus);
        tvTakeEntranceExamDescription = findViewById(R.id.tvTakeEntranceExamDescription);
        btnTakeEntranceExam = findViewById(R.id.btnTakeEntranceExam);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        tvTakeEntranceExamStatus = findViewById(R.id.tvTakeEntranceExamStatus);
        tvStatusOfExam = findViewById(R.id.tvStatusOfExam);
        tvSubmitRequirementsDescription = findViewById(R.id.tvSubmitRequirementsDescription);
        btnSubmitRequirements = findViewById(R.id.btnSubmitRequirements);
        tvSubmitRequirementsStatus = findViewById(R.id.tvSubmitRequirementsStatus);
        tvPayTuitionFeesDescription = findViewById(R.id.tvPayTuitionFeesDescription);
        btnPayTuitionAndFees = findViewById(R.id.btnPayTuitionAndFees);
        tvPayTuitionAndFeesStatus = findViewById(R.id.tvPayTuitionAndFeesStatus);
        tvStartTakingClassesDescription = findViewById(R.id.tvStartTakingClassesDescription);
        btnStartTakingClasses = findViewById(R.id.btnStartTakingClasses);
        llPayEntranceExam = findViewById(R.id.llPayEntranceExam);
        llTakeEntranceExam = findViewById(R.id.llTakeEntranceExam);
        llApplyEnrollment = findViewById(R.id.llApplyForEnrollment);
        btnRequestEnrollment = findViewById(R.id.btnRequestEnrollment);
        tvEnrollmentStatus = findViewById(R.id.tvEnrollmentStatus);

        // Makes the activity the refresh listener, so a pull calls onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark), getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));
        // The false argument turns off scaling of the indicator. The two dimension resources give
        // the spinner's start and end offsets in pixels.
        swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset), getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));
    }

    /**
     * Redraws every step from the current flags and is called only from
     * DownloadSchoolInfo.onPostExecute, after the flags are updated. Views are not reset first.
     * Text, colors and enabled state set on an earlier pass stay unless this pass writes them
     * again; for example, tvStatusOfExam is only written when the exam has been passed.
     */
    private void loadValue() {

        tvTitle.setText(schoolName + " Enrollment Steps");

        // Exam path: show the pay-fee and take-exam rows and hide the apply row.
        if (hasEntranceExam) {
            llPayEntranceExam.setVisibility(View.VISIBLE);
            llTakeEntranceExam.setVisibility(View.VISIBLE);
            llApplyEnrollment.setVisibility(View.GONE);

            // Default fee action, replaced further down when the fee is already paid. One click
            // both opens the payment dialog and, when online, starts RequestForEntranceExam, which
            // begins the enroll, invoice, invoice-list and payment chain.
            btnPayEntranceExamFee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog receives the school id and the fee string exactly as this
                    // activity holds them.
                    Bundle bundle = new Bundle();
                    bundle.putInt("school_id", schoolId);
                    bundle.putString("entrance_exam_fee", entranceExamFee);

                    PayEntranceExamDialogFragment payEntranceExamDialogFragment = new PayEntranceExamDialogFragment();
                    payEntranceExamDialogFragment.setArguments(bundle);
                    payEntranceExamDialogFragment.show(getSupportFragmentManager(), "PAY ENTRANCE EXAM");
                    // The listener is attached after show(). When the dialog reports is_enrolled
                    // as true, the whole screen reloads.
                    payEntranceExamDialogFragment.setOnDismissListener(new DialogAlertInterfaces.onDataStringListener() {
                        @Override
                        public void onComplete(Bundle param) {
                            boolean isEnrolled = param.getBoolean("is_enrolled");
                            if (isEnrolled) {
                                onRefresh();
                            }
                        }
                    });


                    // Runs alongside the dialog, not after it closes. Offline, the dialog still
                    // opens, but the chain is not started and a warning toast appears.
                    if (Utility.haveNetworkConnection(context)) {
                        new RequestForEntranceExam().execute();
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                        Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                    }
                }
            });

            // Paid: the fee button now only shows a notice, and the take-exam button gets its real
            // action with an updated description.
            if (isEntranceExamPaid) {
                tvPayEntranceExamStatus.setText(getString(R.string.done));
                tvPayEntranceExamStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));
                // Replaces the listener set just above, so a paid fee never reopens the payment
                // dialog.
                btnPayEntranceExamFee.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle("This step is done");
                        adb.setIcon(R.drawable.icon_correct);
                        adb.setMessage("Please move to the next one");
                        adb.setCancelable(false);
                        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });
                        adb.create().show();
                    }
                });

                tvTakeEntranceExamDescription.setText(getString(R.string.take_entrance_exam_success_description));
                // Starting the exam needs a local Exercise row flagged isEntranceExam for this
                // school. When there is none, the exam content is downloaded first, and
                // DownloadForEntranceExam then runs the same confirmation flow.
                btnTakeEntranceExam.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        RealmResults<Exercise> rEntranceExam = realm.where(Exercise.class).equalTo("companyId", schoolId).and().equalTo("isEntranceExam", true).findAll();
                        // Zero rows means the exam is not stored locally yet. The action value
                        // tells DownloadForEntranceExam.onPostExecute which step to continue with.
                        if (rEntranceExam.size() == 0) {
                            if (Utility.haveNetworkConnection(context)) {
                                action = "take_entrance_exam";
                                new DownloadForEntranceExam(context).execute();
                            } else {
                                Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                            }
                        } else {
                            // Reads the first matching row for its timing fields and server id.
                            // The null check skips the dialog when no row is returned.
                            final Exercise exercise = realm.where(Exercise.class).equalTo("companyId", schoolId).and()
                                    .equalTo("isEntranceExam", true)
                                    .findFirst();
                            if (exercise != null) {
                                // Confirmation comes first because proceeding asks the server, or
                                // the local clock, to start the exam timer.
                                android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(context);
                                adb.setTitle("Start Entrance Exam");
                                adb.setIcon(R.drawable.ic_warning);
                                adb.setMessage("If you proceed, this will start the timer of the test.");
                                adb.setCancelable(false);
                                adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {

                                        // Online, RequestTimer gets the start, end and remaining
                                        // time from the server. Offline, the times are computed
                                        // locally from the exercise's stored duration.
                                        if (Utility.haveNetworkConnection(context)) {
                                            new RequestTimer(context, exercise.getServerId(), exercise.getCompanyId()).execute();
                                        } else {
                                            // Example: a start at 10:15:00 with a duration of 1 h
                                            // 30 min 20 s gives an end of 11:45:20 on the same
                                            // date. Calendar.add carries overflow into larger
                                            // fields, so 23:50:00 plus 20 minutes becomes 00:10:00
                                            // on the next day.
                                            String startTime = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss", Calendar.getInstance().getTime());
                                            Calendar cal = Calendar.getInstance();
                                            cal.add(Calendar.HOUR, exercise.getDurationHours());
                                            cal.add(Calendar.MINUTE, exercise.getDurationMinutes());
                                            cal.add(Calendar.SECOND, exercise.getDurationSeconds());
                                            String finishTime = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss", cal.getTime());
                                            // prepare data start taking entrance exam
                                            Bundle param = new Bundle();
                                            // Same keys that RequestTimer.onPostExecute puts in
                                            // its bundle, so TakeEntranceExamActivity receives one
                                            // format either way. Here TIME_LIMIT and
                                            // REMAINING_SECONDS come from the stored exercise
                                            // rather than from the server.
                                            param.putInt("company_id", schoolId);
                                            param.putString("TIME_START", startTime);
                                            param.putString("TIME_END", finishTime);
                                            param.putString("TIME_LIMIT", exercise.getTimeLimit());
                                            param.putInt("REMAINING_SECONDS", exercise.getRemainingSeconds());

                                            Intent intent = new Intent(context, TakeEntranceExamActivity.class);
                                            intent.putExtras(param);
                                            // Request code 99 sends the result to
                                            // onActivityResult, which reloads the steps on
                                            // RESULT_OK.
                                            startActivityForResult(intent, 99);
                                        }
                                    }
                                });
                                adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.cancel();
                                    }
                                });
                                adb.create().show();
                            }
                        }


                    }
                });

            } else {
                // Unpaid: taking the exam is blocked with a notice. The fee button keeps the
                // payment action set above.
                tvPayEntranceExamStatus.setText(getString(R.string.not_yet_completed));
                tvPayEntranceExamStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                btnTakeEntranceExam.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle("Unavailable");
                        adb.setIcon(R.drawable.ic_warning);
                        adb.setMessage("Please pay entrance exam fee first");
                        adb.setCancelable(false);
                        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });
                        adb.create().show();
                    }
                });
            }

            // The exam outcome is checked in order: passed, then taken but not passed, then not
            // taken. Each branch also sets the submit-requirements action, which the
            // hasCompletedRequirements block below may replace.
            if (entranceExamPassed) {
                tvTakeEntranceExamStatus.setText(getString(R.string.done));
                tvTakeEntranceExamStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));
                tvStatusOfExam.setText("Passed");
                tvStatusOfExam.setTextColor(context.getResources().getColor(R.color.colorGreen));
                btnTakeEntranceExam.setText("View Exam Results");
                // Reviewing results needs local AnswerHeader rows for the session's enrollment id
                // with isEntranceExam set. When there are none, they are downloaded first under
                // the view_entrance_exam action.
                btnTakeEntranceExam.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        RealmResults<AnswerHeader> rAnswerHeader = realm.where(AnswerHeader.class).equalTo("enrollmentId", UserSession.getEnrollmentId(context)).and().equalTo("isEntranceExam", true).findAll();
                        if (rAnswerHeader.size() == 0) {
                            if (Utility.haveNetworkConnection(context)) {
                                action = "view_entrance_exam";
                                new DownloadForEntranceExam(context).execute();
                            } else {
                                Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                            }
                        } else {
                            // The review screen is keyed by company_id and receives this screen's
                            // schoolId.
                            Intent intent = new Intent();
                            intent.putExtra("company_id", schoolId);
                            intent.setClass(context, ReviewSchoolEntranceExamResultsActivity.class);
                            startActivity(intent);
                        }

                    }
                });
                tvSubmitRequirementsDescription.setText(getString(R.string.submit_requirements_success_description));
                // On the exam path, only a passed exam lets the requirements dialog open. Its
                // dismiss callback reloads the steps when it reports is_enrolled.
                btnSubmitRequirements.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("company_id", schoolId);

                        SubmitRequirementsDialogFragment submitRequirementsDialogFragment = new SubmitRequirementsDialogFragment();
                        submitRequirementsDialogFragment.setArguments(bundle);
                        submitRequirementsDialogFragment.show(getSupportFragmentManager(), "Submit Requirements");
                        submitRequirementsDialogFragment.setOnDismissListener(new DialogAlertInterfaces.onDataStringListener() {
                            @Override
                            public void onComplete(Bundle param) {
                                boolean isEnrolled = param.getBoolean("is_enrolled");
                                if (isEnrolled) {
                                    onRefresh();
                                }
                            }
                        });
                    }
                });
            } else if (entranceExamTaken) {
                // Taken but not passed: the results stay viewable, and the requirements button
                // shows a notice instead of opening the dialog.
                tvTakeEntranceExamStatus.setText(getString(R.string.did_not_pass));
                tvTakeEntranceExamStatus.setTextColor(context.getResources().getColor(R.color.colorRed));
                btnTakeEntranceExam.setText("View Exam Results");
                // Same look-up-or-download logic as the passed branch; only the status text and
                // color differ.
                btnTakeEntranceExam.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RealmResults<AnswerHeader> rAnswerHeader = realm.where(AnswerHeader.class).equalTo("enrollmentId", UserSession.getEnrollmentId(context)).and().equalTo("isEntranceExam", true).findAll();
                        if (rAnswerHeader.size() == 0) {
                            if (Utility.haveNetworkConnection(context)) {
                                action = "view_entrance_exam";
                                new DownloadForEntranceExam(context).execute();
                            } else {
                                Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("company_id", schoolId);
                            intent.setClass(context, ReviewSchoolEntranceExamResultsActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                // The requirements description switches to the failed-exam text, matching the
                // notice the button now shows.
                tvSubmitRequirementsDescription.setText(getString(R.string.submit_requirements_description_failed));
                btnSubmitRequirements.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle("Sorry, you did not pass exam.");
                        adb.setIcon(R.drawable.ic_warning);
                        adb.setMessage("You may contact school for re-considerations.");
                        adb.setCancelable(false);
                        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });
                        adb.create().show();
                    }
                });
            } else {
                // Not taken: the status stays pending and the take button keeps whatever listener
                // the fee branch gave it. The requirements button asks the user to pay and take
                // the exam first.
                tvTakeEntranceExamStatus.setText(getString(R.string.not_yet_completed));
                tvTakeEntranceExamStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                btnSubmitRequirements.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle("Entrance exam required.");
                        adb.setIcon(R.drawable.ic_warning);
                        adb.setMessage("Please pay fee and take exam first.");
                        adb.setCancelable(false);
                        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });
                        adb.create().show();
                    }
                });
            }
            // Runs after the exam-outcome block. Once requirements are complete, the button
            // switches to viewing them, whatever the exam outcome.
            if (hasCompletedRequirements) {
                tvSubmitRequirementsStatus.setText(getString(R.string.done));
                tvSubmitRequirementsStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));
                btnSubmitRequirements.setText(getString(R.string.view_submitted_requirements));
                btnSubmitRequirements.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opened without arguments, unlike the submit dialog, which receives
                        // company_id.
                        ViewSubmitRequirementsDialogFragment viewSubmitRequirementsDialogFragment = new ViewSubmitRequirementsDialogFragment();
                        viewSubmitRequirementsDialogFragment.show(getSupportFragmentManager(), "View Submitted Requirements");
                    }
                });
                tvPayTuitionFeesDescription.setText(getString(R.string.pay_tuition_fees_description));
            } else {
                tvSubmitRequirementsStatus.setText(getString(R.string.not_yet_completed));
                tvSubmitRequirementsStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }

            // Wired on every pass of the exam path, whatever the requirement state. The
            // billing-accepted flag is forwarded, and request code 99 brings a reload on
            // RESULT_OK.
            btnPayTuitionAndFees.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent();
                    i.putExtra("school_id", schoolId);
                    i.putExtra("has_accepted_billing", hasAcceptedBilling);
                    i.setClass(context, PayFeesActivity.class);
                    startActivityForResult(i, 99);

                }
            });

            // Billing generated marks the tuition step done. Only when approval is also set does
            // the classes button get enabled and the closing description.
            if (hasBillingGenerated) {
                tvPayTuitionAndFeesStatus.setText(getString(R.string.pay_fees_status_done));
                tvPayTuitionAndFeesStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));

                if (isApproved) {
                    tvStartTakingClassesDescription.setText(
                            "Great job! You have completed all the steps and now you are ready for your lessons." +
                                    " Click \"Go to Classes\" to start and don't forget to enjoy. GOD bless!\n"
                    );

                    btnStartTakingClasses.setEnabled(true);
                    // This listener is replaced by the one assigned after the billing if-else
                    // below, which performs the same lookup.
                    btnStartTakingClasses.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An Enrollment row for this school with isSchoolEnrollment set leads
                            // to the class list. Otherwise DownloadActivity opens with
                            // from_go_to_classes set to true. Both paths finish this activity.
                            RealmResults<Enrollment> rEnrollment = realm.where(Enrollment.class).equalTo("companyId", schoolId).equalTo("isSchoolEnrollment", true).findAll();
                            if (rEnrollment.size() != 0) {
                                Intent i = new Intent();
                                i.setClass(context, YourClassesListActivity.class);
                                startActivity(i);
                                finish();
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("from_go_to_classes", true);
                                intent.setClass(context, DownloadActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                } else {
                    // A disabled button receives no clicks, so the listener assigned below cannot
                    // fire until approval arrives.
                    btnStartTakingClasses.setEnabled(false);
                }

            } else {
                // Without billing, this pass does not touch the classes button's enabled state, so
                // it keeps its earlier or layout value.
                tvPayTuitionAndFeesStatus.setText(getString(R.string.not_yet_completed));
                tvPayTuitionAndFeesStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }

            // Assigned after all the billing checks, so this is the listener every exam-path pass
            // ends with. Whether it can fire depends on the enabled state set above.
            btnStartTakingClasses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RealmResults<Enrollment> rEnrollment = realm.where(Enrollment.class).equalTo("companyId", schoolId).equalTo("isSchoolEnrollment", true).findAll();
                    if (rEnrollment.size() != 0) {
                        Intent i = new Intent();
                        i.setClass(context, YourClassesListActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("from_go_to_classes", true);
                        intent.setClass(context, DownloadActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            });


        } else {
            // No exam: hide both exam rows and show the apply row. The later steps then depend on
            // hasEnrollmentRecord and hasCompletedRequirements.
            llPayEntranceExam.setVisibility(View.GONE);
            llTakeEntranceExam.setVisibility(View.GONE);
            llApplyEnrollment.setVisibility(View.VISIBLE);

            // An enrollment record marks the apply step done and turns its button into a notice.
            if (hasEnrollmentRecord) {
                tvEnrollmentStatus.setText(getString(R.string.done));
                tvEnrollmentStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));
                btnRequestEnrollment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle("This step is done");
                        adb.setIcon(R.drawable.icon_correct);
                        adb.setMessage("Please move to the next one");
                        adb.setCancelable(false);
                        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });
                        adb.create().show();
                    }
                });

                // Requirements done: the button now views them and the tuition step opens up,
                // under the same billing and approval rules as the exam path.
                if (hasCompletedRequirements) {
                    tvSubmitRequirementsStatus.setText(getString(R.string.done));
                    tvSubmitRequirementsStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    btnSubmitRequirements.setText(getString(R.string.view_submitted_requirements));
                    btnSubmitRequirements.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ViewSubmitRequirementsDialogFragment viewSubmitRequirementsDialogFragment = new ViewSubmitRequirementsDialogFragment();
                            viewSubmitRequirementsDialogFragment.show(getSupportFragmentManager(), "View Submitted Requirements");
                        }
                    });
                    tvSubmitRequirementsDescription.setText("You need to apply for enrollment so you can proceed to this step.");
                    tvPayTuitionFeesDescription.setText(getString(R.string.pay_tuition_fees_description));

                    if (hasBillingGenerated) {
                        tvPayTuitionAndFeesStatus.setText(getString(R.string.pay_fees_status_done));
                        tvPayTuitionAndFeesStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));

                        if (isApproved) {
                            tvStartTakingClassesDescription.setText(
                                    "Great job! You have completed all the steps and now you are ready for your lessons." +
                                            " Click \"Go to Classes\" to start and don't forget to enjoy. GOD bless!\n"
                            );

                            btnStartTakingClasses.setEnabled(true);
                            // In this branch no listener is assigned after the billing checks, so
                            // this is the only go-to-classes action it sets.
                            btnStartTakingClasses.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RealmResults<Enrollment> rEnrollment = realm.where(Enrollment.class).equalTo("companyId", schoolId).equalTo("isSchoolEnrollment", true).findAll();
                                    if (rEnrollment.size() != 0) {
                                        // Same lookup as the exam path: local school enrollment
                                        // rows lead to the class list, otherwise DownloadActivity
                                        // opens. Either way this activity finishes.
                                        Intent i = new Intent();
                                        i.setClass(context, YourClassesListActivity.class);
                                        startActivity(i);
                                        finish();
                                    } else {
                                        Intent intent = new Intent();
                                        intent.putExtra("from_go_to_classes", true);
                                        intent.setClass(context, DownloadActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                        } else {
                            btnStartTakingClasses.setEnabled(false);
                        }

                    } else {
                        tvPayTuitionAndFeesStatus.setText(getString(R.string.not_yet_completed));
                        tvPayTuitionAndFeesStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    }

                    // On this path the tuition button is wired only once requirements are
                    // complete. On the exam path it is wired on every pass.
                    btnPayTuitionAndFees.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.putExtra("school_id", schoolId);
                            i.putExtra("has_accepted_billing", hasAcceptedBilling);
                            i.setClass(context, PayFeesActivity.class);
                            startActivityForResult(i, 99);

                        }
                    });
                } else {
                    // Record exists but requirements are pending: the submit dialog opens
                    // directly, with no exam gate, and reloads on is_enrolled.
                    tvSubmitRequirementsStatus.setText(getString(R.string.not_yet_completed));
                    tvSubmitRequirementsStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    btnSubmitRequirements.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Bundle bundle = new Bundle();
                            bundle.putInt("company_id", schoolId);

                            SubmitRequirementsDialogFragment submitRequirementsDialogFragment = new SubmitRequirementsDialogFragment();
                            submitRequirementsDialogFragment.setArguments(bundle);
                            submitRequirementsDialogFragment.show(getSupportFragmentManager(), "Submit Requirements");
                            submitRequirementsDialogFragment.setOnDismissListener(new DialogAlertInterfaces.onDataStringListener() {
                                @Override
                                public void onComplete(Bundle param) {
                                    boolean isEnrolled = param.getBoolean("is_enrolled");
                                    if (isEnrolled) {
                                        onRefresh();
                                    }
                                }
                            });
                        }
                    });
                    // Descriptions for the pending case point the user back to the earlier steps.
                    tvSubmitRequirementsDescription.setText("You need to apply for enrollment so you can proceed to this step.");
                    tvPayTuitionFeesDescription.setText("You need to apply for enrollment and submit requirements before you can proceed to this step.");
                }
            } else {
                // No record yet: only the apply dialog is wired. The requirements and tuition
                // buttons get no listener in this pass.
                tvEnrollmentStatus.setText(getString(R.string.not_yet_completed));
                tvEnrollmentStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));

                btnRequestEnrollment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // This dialog receives the id under school_id, while the requirements
                        // dialog receives the same value under company_id.
                        Bundle bundle = new Bundle();
                        bundle.putInt("school_id", schoolId);

                        ApplyForEnrollmentDialogFragment applyForEnrollmentDialogFragment = new ApplyForEnrollmentDialogFragment();
                        applyForEnrollmentDialogFragment.setArguments(bundle);
                        applyForEnrollmentDialogFragment.show(getSupportFragmentManager(), "APPLY ENROLLMENT");
                        // A positive is_enrolled result triggers onRefresh, so the new flags are
                        // fetched and the steps redrawn.
                        applyForEnrollmentDialogFragment.setOnDismissListener(new DialogAlertInterfaces.onDataStringListener() {
                            @Override
                            public void onComplete(Bundle param) {
                                boolean isEnrolled = param.getBoolean("is_enrolled");
                                if (isEnrolled) {
                                    onRefresh();
                                }
                            }
                        });


                    }
                });
                tvSubmitRequirementsDescription.setText("You need to apply for enrollment so you can proceed to this step.");
                tvPayTuitionFeesDescription.setText("You need to apply for enrollment and submit requirements before you can proceed to this step.");
            }
        }

    }

    @Override
    public void onRefresh() {
        if (Utility.haveNetworkConnection(context)) {
            new DownloadSchoolInfo(context).execute();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
        }
    }

    /*******DOWNLOADING OF SCHOOL INFO******/
    public class DownloadSchoolInfo extends AsyncTask<String, Integer, String> {
        /**
         * Empty on success. The failure callback stores the server's error text, and an exception
         * appends FAILED; both make the result non-empty, so the flags are left unchanged.
         */
        private String message = "";
        /**
         * Set only by the success callback; onPostExecute parses it as a JSON object.
         */
        String response;
        /**
         * The activity passed in by onRefresh; used for TransactionData, UserSession and toasts.
         */
        private Context context;

        public DownloadSchoolInfo(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner for swipe refreshes and programmatic ones alike.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The returned message is read right after downloadSchoolEntranceInfo returns, so only
            // callbacks made before then affect the result.
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {
                        response = value;

                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                    }

                    @Override
                    public void onSuccess(final String requestType, final boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        message = errorMessage;

                    }

                });
                transactionData.downloadSchoolEntranceInfo(schoolId);
            } catch (Exception e) {
                // Appends rather than assigns, so any failure text already stored is kept and
                // FAILED follows it. Either way the result is non-empty.
                message += "FAILED";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                // The spinner is stopped before parsing, so a parse error cannot leave it running.
                swipeRefreshLayout.setRefreshing(false);
                if (result.equals("")) {
                    JSONObject obj = new JSONObject(response);

                    // id, name, logo and entrance_exam_required are read without has() checks. If
                    // one is missing, the exception is logged and loadValue is not called.
                    schoolId = obj.getInt("id");
                    // The server's id replaces the Intent value here and is also stored through
                    // UserSession.
                    UserSession.setSchoolId(context, obj.getInt("id"));
                    schoolName = obj.getString("name");
                    schoolLogo = obj.getString("logo");
                    hasEntranceExam = obj.getBoolean("entrance_exam_required");
                    // Optional keys: an absent key keeps the value from the Intent or from an
                    // earlier refresh.
                    if (obj.has("entrance_fee")) {
                        entranceExamFee = obj.getString("entrance_fee");
                    }

                    if (obj.has("entrance_exam_paid")) {
                        isEntranceExamPaid = obj.getBoolean("entrance_exam_paid");
                    }

                    if (obj.has("entrance_exam_passed")) {
                        entranceExamPassed = obj.getBoolean("entrance_exam_passed");
                    }

                    if (obj.has("entrance_exam_taken")) {
                        entranceExamTaken = obj.getBoolean("entrance_exam_taken");
                    }

                    if (obj.has("has_completed_requirements")) {
                        hasCompletedRequirements = obj.getBoolean("has_completed_requirements");
                    }

                    if (obj.has("has_billing_generated")) {
                        // From here on, the keys may hold JSON null, which is mapped to false.
                        // Calling getBoolean directly on a null value would throw and abort the
                        // whole update.
                        hasBillingGenerated = obj.isNull("has_billing_generated") ? false : obj.getBoolean("has_billing_generated");
                    }

                    if (obj.has("has_accepted_billing")) {
                        hasAcceptedBilling = obj.isNull("has_accepted_billing") ? false : obj.getBoolean("has_accepted_billing");
                    }

                    if (obj.has("enrollment_id")) {
                        // Stored through UserSession; the results-review lookups filter
                        // AnswerHeader rows by this enrollment id.
                        UserSession.setEnrollmentId(context, obj.getInt("enrollment_id"));
                    }

                    if (obj.has("has_enrollment_record")) {
                        hasEnrollmentRecord = obj.isNull("has_enrollment_record") ? false : obj.getBoolean("has_enrollment_record");
                    }

                    if (obj.has("is_approved")) {
                        isApproved = obj.isNull("is_approved") ? false : obj.getBoolean("is_approved");
                    }

                    // The redraw comes only after every flag is set, because loadValue branches on
                    // all of them.
                    loadValue();

                } else {
                    // On failure the flags and the drawn steps stay as they were.
                    Toasty.warning(context, "Failed to update").show();
                }

            } catch (Exception e) {
                Debugger.logD("onPostExecute error " + e.getMessage());
            }
        }
    }

    /*******UPDATING ENROLL TO SCHOOL******/
    public class EnrollToSchool extends AsyncTask<String, Integer, String> {
        /**
         * Empty on success. onPostExecute then reads enrollment_id, school_id and course_id from
         * the response and starts RequestInvoice.
         */
        private String message = "";
        String response;
        private Context context;
        /**
         * The request body built by requestEntranceExamParams, sent unchanged.
         */
        private StringEntity stringEntity;
        /**
         * Stays 0 unless onFailure runs. onPostExecute treats code 1 as an error body that is
         * itself JSON with a message key.
         */
        private int errCode;

        private EnrollToSchool(Context context, StringEntity stringEntity) {
            this.context = context;
            this.stringEntity = stringEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {
                        response = value;
                        // Clears any earlier failure text, so a success always yields an empty
                        // result.
                        message = "";

                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                    }

                    @Override
                    public void onSuccess(final String requestType, final boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        errCode = errorCode;
                        message = errorMessage;

                    }

                });
                transactionData.enrollCourse(stringEntity);
            } catch (Exception e) {
                message += "FAILED";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                if (result.equals("")) {

                    // The response must carry enrollment_id, school_id and course_id. course_id is
                    // read as a string to match RequestInvoice's parameter.
                    JSONObject obj = new JSONObject(response);
                    int enrollmentId = obj.getInt("enrollment_id");
                    // This local shadows the activity's schoolId, so the invoice request uses the
                    // value from the enrollment response.
                    int schoolId = obj.getInt("school_id");
                    String courseId = obj.getString("course_id");
                    new RequestInvoice(context, enrollmentId, schoolId, courseId).execute();

                } else {
                    // For code 1, the error text is parsed as a JSON object. Any other failure
                    // shows the raw text in a long toast.
                    if (errCode == 1) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.has("message")) {
                            // Exact text match. Only this already-enrolled message changes
                            // anything: if the fee is already marked paid, the fee button gets the
                            // step-done notice.
                            if (obj.getString("message").equals("You are already enrolled to this Course")) {

                                /*check pay entrance exam status and if true let it click*/
                                if (isEntranceExamPaid) {
                                    btnPayEntranceExamFee.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AlertDialog.Builder adb = new AlertDialog.Builder(context);
                                            adb.setTitle("This step is done");
                                            adb.setIcon(R.drawable.icon_correct);
                                            adb.setMessage("Please move to the next one");
                                            adb.setCancelable(false);
                                            adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    dialogInterface.cancel();
                                                }
                                            });
                                            adb.create().show();
                                        }
                                    });
                                }


                            }
                        }
                    } else {
                        Toasty.warning(context, result, Toast.LENGTH_LONG).show();
                    }

                }

            } catch (Exception e) {
                Debugger.logD("onPostExecute EnrollToSchool error " + e.getMessage());
            }
        }
    }

    /**
     * Static, so it reaches no activity state. The context serves only TransactionData, and the
     * chosen invoice id is handed to RequestPayment.
     */
    private static class LoadInvoices extends AsyncTask<String, Integer, String> {
        private String message = "";
        String response;
        private Context context;

        private LoadInvoices(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {
                        // Success is marked with the word success rather than an empty string, and
                        // onPostExecute tests for it with contains.
                        message = "success";
                        response = value;

                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                    }

                    @Override
                    public void onSuccess(final String requestType, final boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        message = errorMessage;

                    }

                });
                transactionData.requestInvoiceList();
            } catch (Exception e) {
                // Appends the exception text after the word failed, so the result never contains
                // success on this path unless an earlier callback set it.
                message += " failed " + e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("success")) {

                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first invoice in the returned array is paid. An empty array makes
                    // getJSONObject throw, and the error is only logged.
                    JSONObject obj = jsonArray.getJSONObject(0);
                    String invoiceId = obj.getString("id");
                    new RequestPayment(context, invoiceId).execute();

                } else {
                    Debugger.logD("Failed to update");
                }

            } catch (Exception e) {
                Debugger.logD("onPostExecute LoadInvoices error " + e.getMessage());
            }
        }
    }

    /**
     * Last step of the fee chain, which requests payment of a single invoice by id. Its outcome is
     * not examined afterwards.
     */
    private static class RequestPayment extends AsyncTask<String, Integer, String> {
        private String message = "";
        private Context context;
        private String invoiceId;

        private RequestPayment(Context context, String invoiceId) {
            this.context = context;
            this.invoiceId = invoiceId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {
                        // Holds the raw success value; onPostExecute does not read it.
                        message = value;

                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                    }

                    @Override
                    public void onSuccess(final String requestType, final boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        message = errorMessage;

                    }

                });
                transactionData.requestPayInvoice(invoiceId);
            } catch (Exception e) {
                // Returns the exception message directly; it can be null, which does not matter
                // since onPostExecute ignores its argument.
                return e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            // Logs the same line whatever the outcome.
            Debugger.logD("Request Pay Invoice Success");
        }
    }

    /**
     * Requests an invoice for the enrollment record created by EnrollToSchool,
     * then loads the invoice list and requests payment of the first invoice.
     */
    public static class RequestInvoice extends AsyncTask<String, Integer, String> {
        /**
         * Empty after success and holds the failure text otherwise; onPostExecute continues only
         * when it is empty.
         */
        private String message = "";
        private Context context;
        private int enrollmentId;
        private int schoolId;
        /**
         * String course id, taken unchanged from the enrollment response.
         */
        private String courseId;

        private RequestInvoice(Context context, int enrollmentId, int schoolId, String courseId) {
            this.context = context;
            this.enrollmentId = enrollmentId;
            this.schoolId = schoolId;
            this.courseId = courseId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {
                        message = "";

                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                    }

                    @Override
                    public void onSuccess(final String requestType, final boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        message = errorMessage;

                    }

                });
                transactionData.requestInvoice(enrollmentId, schoolId, courseId);
            } catch (Exception e) {
                // Appends FAILED, so an exception always gives a non-empty result and stops the
                // chain here.
                message += "FAILED";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // An empty result moves on to LoadInvoices, which picks the invoice to pay. Any
                // other result stops the chain with a log line.
                if (result.equals("")) {
                    // Loading data
                    new LoadInvoices(context).execute();

                } else {
                    Debugger.logD("Failed to update");
                }


            } catch (Exception e) {
                Debugger.logD("onPostExecute RequestInvoice error " + e.getMessage());
            }
        }
    }

    /**
     * Builds the JSON body that EnrollToSchool posts. Each loop pass writes the same keys, so with
     * several exams the body holds the last exam's fields, and the company block takes its address
     * from that exam; id, name and logo come from the activity. With an empty list, the body has
     * an empty company object and is_school_enrollment. Any exception is logged and null is
     * returned.
     */
    private StringEntity requestEntranceExamParams(ArrayList<EntranceExam> exams) {
        StringEntity entity = null;
        JSONObject obj = new JSONObject();
        JSONObject objCompany = new JSONObject();
        try {
            for (EntranceExam exam : exams) {
                obj.put("uuid", exam.getUuid());
                obj.put("name", exam.getName());
                obj.put("description", exam.getDescription());
                obj.put("price", exam.getPrice());
                obj.put("code", exam.getCode());
                obj.put("is_entrance_exam", exam.isEntranceExam());
                obj.put("entrance_exam_required", exam.isEntranceExamRequired());
                obj.put("entrance_exam_paid", exam.isEntranceExamPaid());
                obj.put("has_assessment_test", exam.isHasAssessmentTest());
                obj.put("ENROLL_BUTTON_AVAILABLE", exam.isEnableButtonAvailable());
                objCompany.put("id", schoolId);
                objCompany.put("name", schoolName);
                objCompany.put("address", exam.getSchoolAddress());
                objCompany.put("logo", schoolLogo);
            }
            obj.put("company", objCompany);
            // Every body built here is marked as a school enrollment.
            obj.put("is_school_enrollment", true);

            entity = new StringEntity(obj.toString());

        } catch (Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }
        return entity;
    }

    /**
     * Downloads the school's entrance-exam records and turns them into the enrollment request; the
     * fee button starts it. It has no context field, so it uses the activity's.
     */
    public class RequestForEntranceExam extends AsyncTask<String, Integer, String> {
        private String message = "";
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {
                        // Clears earlier failure text, so success yields an empty result and a
                        // stored response.
                        message = "";
                        response = value;

                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                    }

                    @Override
                    public void onSuccess(final String requestType, final boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        message = errorMessage;

                    }

                });
                transactionData.downloadSchoolEntranceExam(schoolId);
            } catch (Exception e) {
                message += "FAILED";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                if (result.equals("")) {

                    // records must be an array of objects that Gson can map to EntranceExam. The
                    // TypeToken keeps the generic element type, which a plain class literal would
                    // lose.
                    JSONObject obj = new JSONObject(response);

                    JSONArray jsonArray = obj.getJSONArray("records");

                    Gson gson = new Gson();

                    Type collectionType = new TypeToken<ArrayList<EntranceExam>>() {
                    }.getType();

                    ArrayList<EntranceExam> entranceExams = gson.fromJson(jsonArray.toString(), collectionType);

                    StringEntity params = requestEntranceExamParams(entranceExams);

                    // params may be null if building failed; it is passed on unchanged.
                    new EnrollToSchool(context, params).execute();


                } else {
                    // A failed download ends the chain here; nothing is enrolled or invoiced.
                    Toasty.warning(context, "Failed to update").show();
                }

            } catch (Exception e) {
                Debugger.logD("onPostExecute RequestForEntranceExam error " + e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TakeEntranceExamActivity and PayFeesActivity both return under code 99. RESULT_OK from
        // either reloads the steps; any other result leaves the screen as it is.
        switch (requestCode) {
            case 99:
                if (resultCode == Activity.RESULT_OK) {
                    onRefresh();
                }
                break;

        }
    }

    /*********REQUEST FOR TIMER UPDATE***********/
    public class RequestTimer extends AsyncTask<String, Integer, String> {
        /**
         * Holds the server's JSON on success or the error text on failure. onPostExecute parses it
         * only when isFailed is false.
         */
        private String message = "";
        /**
         * Set only by the two listener callbacks; the catch block does not change it.
         */
        private boolean isFailed;
        private Context context;
        /**
         * The exercise's server id and company id, sent to the timer request.
         */
        private int exerciseId, companyId;
        /**
         * Created with the task, shown in onPreExecute and dismissed first in onPostExecute, so it
         * closes on every path that reaches there.
         */
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

        private RequestTimer(Context context, int exerciseId, int companyId) {
            this.context = context;
            this.exerciseId = exerciseId;
            this.companyId = companyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Bundle bundle = new Bundle();
            bundle.putString("MESSAGE", "Requesting...");
            loadingDialogFragment.setArguments(bundle);
            loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");
            // Made non-cancellable so the wait cannot be dismissed before the timer answer
            // arrives.
            loadingDialogFragment.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {
                        message = value;
                        isFailed = false;

                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                    }

                    @Override
                    public void onSuccess(final String requestType, final boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        message = errorMessage;
                        isFailed = true;

                    }

                });
                transactionData.exerciseTimer(exerciseId, companyId);
            } catch (Exception e) {
                message += "FAILED";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                loadingDialogFragment.dismiss();
                if (isFailed) {
                    Toasty.warning(context, " Failed to request timer").show();
                } else {
                    // The server supplies readable start, end and duration strings plus an integer
                    // remaining_seconds. These replace the local calculation used when offline.
                    JSONObject obj = new JSONObject(result);
                    String time_start = obj.getString("readable_local_time_start");
                    String timer_end = obj.getString("readable_local_timer_end");
                    String time_limit = obj.getString("readable_duration");
                    int remaining_seconds = obj.getInt("remaining_seconds");

                    /*check exam record if expired or not*/
                    String rem_duration = obj.getString("readable_remaining_duration"); /*Time expired*/
                    // If the remaining-duration text contains Time expired, an earlier attempt has
                    // run out of time. A notice is shown and the exam does not open.
                    if (rem_duration.contains("Time expired")) {
                        android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(context);
                        adb.setTitle("Entrance Exam timer expired!");
                        adb.setIcon(R.drawable.icon_wrong);
                        adb.setMessage("You previously attempted this exam but unable to submit on time. Please contact admin for reconsideration.");
                        adb.setCancelable(false);
                        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });

                        adb.create().show();
                    } else {
                        // prepare data start taking entrance exam
                        Bundle param = new Bundle();
                        // The bundle carries the activity's schoolId rather than the companyId
                        // given to this task. The keys match the offline path in the take-exam
                        // button.
                        param.putInt("company_id", schoolId);
                        param.putString("TIME_START", time_start);
                        param.putString("TIME_END", timer_end);
                        param.putString("TIME_LIMIT", time_limit);
                        param.putInt("REMAINING_SECONDS", remaining_seconds);

                        Intent intent = new Intent(context, TakeEntranceExamActivity.class);
                        intent.putExtras(param);
                        // Code 99 makes a successful exam return reload the steps.
                        startActivityForResult(intent, 99);
                    }
                }

            } catch (Exception e) {
                Debugger.logD("UploadAnswerRequestTimer onPostExecute error " + e.getMessage());
            }
        }
    }

    public class DownloadForEntranceExam extends AsyncTask<String, Integer, String> {
        /**
         * The success callback stores its value here, so onPostExecute proceeds only when that
         * value is empty or no callback ran. Failure text or FAILED shows a warning.
         */
        private String message = "";
        private Context context;

        public DownloadForEntranceExam(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A shared spinner from Utility, hidden first in onPostExecute before any branch.
            Utility.ShowLoadingSpinner(context, "Downloading...Please wait, this may take a while");
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {
                        message = value;

                    }

                    @Override
                    public void onUpdate(final int max, final int progress, final String requestType) {

                    }

                    @Override
                    public void showSpinner(final boolean show, final String requestType) {

                    }

                    @Override
                    public void onSuccess(final String requestType, final boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        message = errorMessage;

                    }

                });
                // Every argument is fixed here; this task never varies the request it makes.
                transactionData.requestData(null, null, false, true);
            } catch (Exception e) {
                message += "FAILED";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                Utility.HideLoadingSpinner();
                if (result.equals("")) {
                    // action was set by the click that started this task. The local Realm is
                    // queried again now that the download has finished.
                    switch (action) {
                        case "take_entrance_exam":
                            // Repeats the confirmation flow of the take-exam button. Since a
                            // download just succeeded, it goes straight to RequestTimer with no
                            // offline fallback.
                            final Exercise exercise = realm.where(Exercise.class).equalTo("companyId", schoolId).and()
                                    .equalTo("isEntranceExam", true)
                                    .findFirst();
                            // If the download still produced no matching exercise, nothing is
                            // shown and the user stays on the steps screen.
                            if (exercise != null) {
                                android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(context);
                                adb.setTitle("Start Entrance Exam");
                                adb.setIcon(R.drawable.ic_warning);
                                adb.setMessage("If you proceed, this will start the timer of the test.");
                                adb.setCancelable(false);
                                adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        new RequestTimer(context, exercise.getServerId(), exercise.getCompanyId()).execute();
                                    }
                                });
                                adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.cancel();
                                    }
                                });
                                adb.create().show();
                            }
                            break;
                        case "view_entrance_exam":
                            // Opens the review screen for this school, with the same extras as the
                            // take-exam button's stored-results path.
                            Intent intent = new Intent();
                            intent.putExtra("company_id", schoolId);
                            intent.setClass(context, ReviewSchoolEntranceExamResultsActivity.class);
                            startActivity(intent);
                            break;
                    }


                } else {
                    // A non-empty result means the download did not succeed; no exam flow or
                    // review screen starts.
                    Toasty.warning(context, "Failed to download").show();
                }
            } catch (Exception e) {
                Debugger.logD("onPostExecute error " + e.getMessage());
            }

        }
    }

}
