/*
 * Lets the user download each data set the app needs. The screen has one row per data set, each
 * with a ring progress bar, a percentage, a status line, an icon and a download button. Every
 * download button stores a request key in downloadSelected and starts an UpdateData task, whose
 * background step passes that key to the matching TransactionData method. TransactionData reports
 * back through listener callbacks keyed by the same strings, and each callback posts its view
 * changes to the activity's Handler. Launch extras can start a full download without a tap, and
 * Enrollment rows plus Proceed's visibility decide when the user may leave.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.drarovik.yiasintelex.MainActivity;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.dialogFragments.FilterByQuartersDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Quarter;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.UserSession;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;
import io.realm.Realm;

import java.util.ArrayList;

public class DownloadActivity extends AppCompatActivity {
    /**
     * Request key for the next task: "all", "enrollment", "courses", "programs", "sessions",
     * "exercises", "questions", "exercise_questions", "question_choices", "question_type",
     * "answer_header", "student_answer", "session_video", "learningCenter" or "profile".
     * UpdateData copies it when it is constructed, so each click handler must assign it before
     * calling new UpdateData. Changing it later does not redirect a task that already exists.
     */
    private String downloadSelected = "";
    private Context context;
    /**
     * Opened in onCreate and queried on the main thread by onBackPressed and the Proceed click, to
     * count Enrollment rows. A Realm instance belongs to the thread that opened it, so these
     * queries must stay on the main thread.
     */
    private Realm realm;
    /**
     * One ring per data set. onUpdate sets each ring's max and progress from the request's
     * reported counts, and nothing in this class resets them between runs.
     */
    private RingProgressBar pbCourse, pbPrograms, pbSession, pbExercise, pbExerciseQuestions, pbQuestions, pbQuestionChoices,
            pbQuestionType, pbAnswerHeader, pbStudentAnswer, pbSessionVideo, pbEnrollment, pbLearningCenter,pbProfile;
    /**
     * Percentage labels, hidden until the first onUpdate for their data set and hidden again when
     * showSpinner(false) arrives.
     */
    private TextView tvCourseProgress, tvProgramsProgress, tvSessionsProgress, tvExercisesProgress, tvExerciseQuestionsProgress,
            tvQuestionsProgress, tvQuestionChoicesProgress, tvQuestionTypeProgress, tvAnswerHeaderProgress,
            tvStudentAnswerProgress, tvSessionVideoProgress, tvEnrollmentProgress, tvLearningCenterProgress,tvProfileProgress;
    /**
     * Phase labels. showSpinner(true) sets each one to the requesting text, and onUpdate then
     * switches it to the saving text.
     */
    private TextView tvCourseRequesting, tvProgramsRequesting, tvSessionsRequesting, tvExercisesRequesting, tvExerciseQuestionsRequesting,
            tvQuestionsRequesting, tvQuestionChoicesRequesting, tvQuestionTypeRequesting, tvAnswerHeaderRequesting,
            tvStudentAnswerRequesting, tvSessionVideoRequesting, tvEnrollmentRequesting, tvLearningCenterRequesting,tvProfileRequesting;
    /**
     * Result lines for each data set. onSuccess shows them in the accent colour and onFailure
     * shows them in red. showSpinner makes them INVISIBLE while a request runs, so they keep their
     * space in the layout.
     */
    private TextView tvCourseError, tvProgramsError, tvSessionsError, tvExercisesError, tvExerciseQuestionsError,
            tvQuestionsError, tvQuestionChoicesError, tvQuestionTypeError, tvAnswerHeaderError,
            tvStudentAnswerError, tvSessionVideoError, tvEnrollmentError, tvLearningCenterError,tvProfileError;
    /**
     * Per-data-set download buttons. Their label changes to retry after onFailure and back to
     * download after onSuccess, but the click handler is the same in both states.
     */
    private Button btnCourse, btnPrograms, btnSessions, btnExercises, btnExerciseQuestions, btnQuestions,
            btnQuestionChoices, btnQuestionType, btnAnswerHeader, btnStudentAnswer, btnSessionVideo,
            btnEnrollment, btnLearningCenter,btnProfile;
    /**
     * Status icons, hidden as soon as saving progress arrives and shown again when the spinner is
     * turned off.
     */
    private ImageView imgCourse, imgPrograms, imgSessions, imgExercise, imgExerciseQuestions, imgQuestions,
            imgQuestionChoices, imgQuestionType, imgAnswerHeader, imgStudentAnswer, imgSessionVideo, imgEnrollment, imgLearningCenter,imgProfile;
    /**
     * Rows for answer headers and student answers, hidden for first-time users by initializeUI.
     */
    private LinearLayout llAnswerHeader, llStudentAnswer;
    /**
     * btnProceed is hidden by every onUpdate and showSpinner(true) and shown again by
     * showSpinner(false). Its visibility therefore doubles as the "no request in progress" signal
     * that the Proceed click and onBackPressed check.
     */
    private Button btnDownloadAll, btnProceed;
    /**
     * Built during field initialisation on the main thread, so it is bound to the main looper.
     * Every listener callback posts through it to reach the views safely.
     */
    private Handler handler = new Handler();
    /**
     * Most recent task started through a button. Download All reads its status to refuse a second
     * run, while the per-data-set buttons overwrite it without checking.
     */
    private UpdateData updateData = null;
    /**
     * Taken from the company_id extra, 0 when the extra is absent.
     */
    private int companyId;
    /**
     * Set from the from_login extra. It triggers the all-or-filter prompt in initializeUI and the
     * success toast plus automatic Proceed in onPostExecute.
     */
    private boolean fromLogin = false;
    /**
     * Set from the from_free_course extra. It starts Download All during initializeUI, and
     * onPostExecute then shows the enrolment dialog that closes the activity.
     */
    private boolean freeCourse = false;
    /**
     * Set from the from_go_to_classes extra. It starts Download All during initializeUI, and
     * onPostExecute then opens YourClassesListActivity.
     */
    private boolean fromGoToClasses = false;

    /**
     * Reads the launch flags before building the UI, because initializeUI may start a download at
     * once based on fromLogin, freeCourse or fromGoToClasses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);

        // Must be opened before initializeUI, since listeners and the auto-start paths that
        // initializeUI sets up query this instance.
        realm = Realm.getDefaultInstance();
        // Stored so the anonymous listeners and UpdateData can pass the activity as a Context, and
        // cast it to FragmentActivity for Utility.showError. The cast holds because
        // AppCompatActivity extends FragmentActivity.
        context = this;
        // Missing extras fall back to false and 0, so a plain launch shows the screen with nothing
        // started.
        if (getIntent() != null) {
            fromLogin = getIntent().getBooleanExtra("from_login", false);
            companyId = getIntent().getIntExtra("company_id", 0);
            freeCourse = getIntent().getBooleanExtra("from_free_course", false);
            fromGoToClasses = getIntent().getBooleanExtra("from_go_to_classes", false);
        }

        // All view binding, click wiring and any automatic first download happen here, after the
        // flags are known.
        initializeUI();

    }//end onCreate

    /**
     * Back is allowed only when at least one Enrollment row exists and Proceed is visible, meaning
     * no request is showing progress. In every other case the user gets the same waiting toast and
     * stays on this screen.
     */
    @Override
    public void onBackPressed() {
        //check if has a downloaded data

        if (realm.where(Enrollment.class).findAll().size() != 0) {
            if (btnProceed.getVisibility() == View.VISIBLE) {
                super.onBackPressed();
            } else {
                Toasty.warning(context, "Still downloading, please wait.").show();
            }
        } else {
            Toasty.warning(context, "Still downloading, please wait.").show();
        }
    }

    //region VOID: INITIALIZE UI
    private void initializeUI() {
        try {
            // Phase labels for each row. Some layout IDs differ slightly from the field names, for
            // example tvExerciseQuestionRequesting for tvExercisesRequesting and
            // tvQuestionsChoicesRequesting for tvQuestionChoicesRequesting.
            tvCourseRequesting = findViewById(R.id.tvCourseRequesting);
            tvProgramsRequesting = findViewById(R.id.tvProgramsRequesting);
            tvSessionsRequesting = findViewById(R.id.tvSessionsRequesting);
            tvExercisesRequesting = findViewById(R.id.tvExercisesRequesting);
            tvExerciseQuestionsRequesting = findViewById(R.id.tvExerciseQuestionRequesting);
            tvQuestionsRequesting = findViewById(R.id.tvQuestionsRequesting);
            tvQuestionChoicesRequesting = findViewById(R.id.tvQuestionsChoicesRequesting);
            tvQuestionTypeRequesting = findViewById(R.id.tvQuestionTypesRequesting);
            tvAnswerHeaderRequesting = findViewById(R.id.tvAnswerHeaderRequesting);
            tvStudentAnswerRequesting = findViewById(R.id.tvStudentAnswerRequesting);
            tvSessionVideoRequesting = findViewById(R.id.tvSessionVideoRequesting);
            tvEnrollmentRequesting = findViewById(R.id.tvEnrollmentRequesting);
            tvLearningCenterRequesting = findViewById(R.id.tvLearningCenterRequesting);
            tvProfileRequesting = findViewById(R.id.tvProfileRequesting);

            // Percentage labels, bound with the same ID naming as the phase labels above.
            tvCourseProgress = findViewById(R.id.tvCourseProgress);
            tvProgramsProgress = findViewById(R.id.tvProgramsProgress);
            tvSessionsProgress = findViewById(R.id.tvSessionsProgress);
            tvExercisesProgress = findViewById(R.id.tvExercisesProgress);
            tvExerciseQuestionsProgress = findViewById(R.id.tvExerciseQuestionProgress);
            tvQuestionsProgress = findViewById(R.id.tvQuestionsProgress);
            tvQuestionChoicesProgress = findViewById(R.id.tvQuestionsChoicesProgress);
            tvQuestionTypeProgress = findViewById(R.id.tvQuestionTypesProgress);
            tvAnswerHeaderProgress = findViewById(R.id.tvAnswerHeaderProgress);
            tvStudentAnswerProgress = findViewById(R.id.tvStudentAnswerProgress);
            tvSessionVideoProgress = findViewById(R.id.tvSessionVideoProgress);
            tvEnrollmentProgress = findViewById(R.id.tvEnrollmentProgress);
            tvLearningCenterProgress = findViewById(R.id.tvLearningCenterProgress);
            tvProfileProgress = findViewById(R.id.tvProfileProgress);

            // Result lines that onSuccess, onFailure and showSpinner write to.
            tvCourseError = findViewById(R.id.tvCourseError);
            tvProgramsError = findViewById(R.id.tvProgramsError);
            tvSessionsError = findViewById(R.id.tvSessionsError);
            tvExercisesError = findViewById(R.id.tvExercisesError);
            tvExerciseQuestionsError = findViewById(R.id.tvExerciseQuestionError);
            tvQuestionsError = findViewById(R.id.tvQuestionsError);
            tvQuestionChoicesError = findViewById(R.id.tvQuestionsChoicesError);
            tvQuestionTypeError = findViewById(R.id.tvQuestionTypesError);
            tvAnswerHeaderError = findViewById(R.id.tvAnswerHeaderError);
            tvStudentAnswerError = findViewById(R.id.tvStudentAnswerError);
            tvSessionVideoError = findViewById(R.id.tvSessionVideoError);
            tvEnrollmentError = findViewById(R.id.tvEnrollmentError);
            tvLearningCenterError = findViewById(R.id.tvLearningCenterError);
            tvProfileError = findViewById(R.id.tvProfileError);

            // Per-data-set buttons, plus Download All and Proceed at the end of this group.
            btnCourse = findViewById(R.id.btnCourse);
            btnPrograms = findViewById(R.id.btnPrograms);
            btnSessions = findViewById(R.id.btnSessions);
            btnExercises = findViewById(R.id.btnExercises);
            btnExerciseQuestions = findViewById(R.id.btnExerciseQuestion);
            btnQuestions = findViewById(R.id.btnQuestions);
            btnQuestionChoices = findViewById(R.id.btnQuestionsChoices);
            btnQuestionType = findViewById(R.id.btnQuestionTypes);
            btnAnswerHeader = findViewById(R.id.btnAnswerHeader);
            btnStudentAnswer = findViewById(R.id.btnStudentAnswer);
            btnSessionVideo = findViewById(R.id.btnSessionVideo);
            btnLearningCenter = findViewById(R.id.btnLearningCenter);
            btnEnrollment = findViewById(R.id.btnEnrollment);
            btnProfile = findViewById(R.id.btnProfile);
            btnDownloadAll = findViewById(R.id.btnDownloadAll);
            btnProceed = findViewById(R.id.btnProceed);

            // Ring progress bars. The session and exercise rings use the plural IDs pbSessions and
            // pbExercises.
            pbCourse = findViewById(R.id.pbCourse);
            pbPrograms = findViewById(R.id.pbPrograms);
            pbSession = findViewById(R.id.pbSessions);
            pbExercise = findViewById(R.id.pbExercises);
            pbExerciseQuestions = findViewById(R.id.pbExerciseQuestion);
            pbQuestions = findViewById(R.id.pbQuestions);
            pbQuestionChoices = findViewById(R.id.pbQuestionsChoices);
            pbQuestionType = findViewById(R.id.pbQuestionTypes);
            pbAnswerHeader = findViewById(R.id.pbAnswerHeader);
            pbStudentAnswer = findViewById(R.id.pbStudentAnswer);
            pbSessionVideo = findViewById(R.id.pbSessionVideo);
            pbEnrollment = findViewById(R.id.pbEnrollment);
            pbLearningCenter = findViewById(R.id.pbLearningCenter);
            pbProfile = findViewById(R.id.pbProfile);

            // Icons that onUpdate hides and showSpinner(false) restores.
            imgCourse = findViewById(R.id.imgCourse);
            imgPrograms = findViewById(R.id.imgPrograms);
            imgSessions = findViewById(R.id.imgSessions);
            imgExercise = findViewById(R.id.imgExercises);
            imgExerciseQuestions = findViewById(R.id.imgExerciseQuestion);
            imgQuestions = findViewById(R.id.imgQuestions);
            imgQuestionChoices = findViewById(R.id.imgQuestionsChoices);
            imgQuestionType = findViewById(R.id.imgQuestionTypes);
            imgAnswerHeader = findViewById(R.id.imgAnswerHeader);
            imgStudentAnswer = findViewById(R.id.imgStudentAnswer);
            imgSessionVideo = findViewById(R.id.imgSessionVideo);
            imgEnrollment = findViewById(R.id.imgEnrollment);
            imgLearningCenter = findViewById(R.id.imgLearningCenter);
            imgProfile = findViewById(R.id.imgProfile);

            // Containers for the two rows that first-time users do not see.
            llAnswerHeader = findViewById(R.id.llAnswerHeader);
            llStudentAnswer = findViewById(R.id.llStudentAnswer);

            // Proceed opens MainActivity and finishes this activity, so back does not return here.
            // onPostExecute also triggers it through performClick in the login flow.
            btnProceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The same two conditions as onBackPressed: Enrollment rows must exist and
                        // Proceed must be visible. A performClick while Proceed is hidden
                        // therefore only shows the waiting toast.
                        if (realm.where(Enrollment.class).findAll().size() != 0) {
                            if (btnProceed.getVisibility() == View.VISIBLE) {
                                startActivity(new Intent(context, MainActivity.class));
                                finish();
                            } else {
                                Toasty.warning(context, "Still downloading, please wait.").show();
                            }
                        } else {
                            Toasty.warning(context, "Still downloading, please wait.").show();
                        }
                    } catch (Exception e) {
                        // Failures here are only logged, so the user stays on this screen without
                        // an error dialog.
                        Debugger.logD("btnProceed onClick error " + e.getMessage());
                    }

                }
            });
            // Starts a run with request key "all". It uses the quarter lists saved in UserSession
            // when both exist, and otherwise asks for all materials. This is the only button that
            // refuses to start while its previous task is still running.
            btnDownloadAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A null updateData means nothing has been started through a button yet. A
                        // task in PENDING or RUNNING state blocks the click, while a FINISHED one
                        // lets it through.
                        if (updateData != null) {
                            if (updateData.getStatus() != AsyncTask.Status.FINISHED) {
                                Toasty.warning(context, "Still downloading, please wait.").show();
                                return;
                            }
                        }
                        // Checked before anything is set, so an offline click changes neither
                        // downloadSelected nor updateData.
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "all";
                            // Both lists must be saved for a filtered run. If either is missing,
                            // both null lists are passed with isDownloadAllMaterials true, so the
                            // request is not limited by quarter.
                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                // The last argument, isDownloadEntranceExamOnly, is false in every
                                // UpdateData construction in this activity.
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            // The thread-pool executor lets this task run alongside other
                            // AsyncTasks instead of queuing behind them on the default serial
                            // executor.
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        // Errors from building or starting the task are shown in a dialog, with
                        // the request name as a prefix.
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download All: \n" + e.toString());
                    }
                }
            });
            // Enrollment needs no quarter filter: the task is built with null lists and the switch
            // in doInBackground calls downloadEnrollments with no arguments.
            btnEnrollment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "enrollment";
                            // No running-task check here, so a second tap starts another task and
                            // replaces the updateData reference.
                            updateData = new UpdateData(context, handler, null, null, false, false);
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Enrollment: \n" + e.toString());
                    }
                }
            });
            // Courses are fetched without quarter lists, so doInBackground calls downloadCourses
            // with no arguments.
            btnCourse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "courses";
                            updateData = new UpdateData(context, handler, null, null, false, false);
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Courses: \n" + e.toString());
                    }
                }
            });
            // Programs follow the same list choice as Download All. Saved quarter lists give a
            // filtered run, and otherwise isDownloadAllMaterials is true.
            btnPrograms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "programs";

                            // UserSession is read twice per branch, once for the null test and
                            // once to pass the lists on.
                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Programs: \n" + e.toString());
                    }

                }
            });
            // Sessions use the saved quarter lists when both exist, the same way as programs.
            btnSessions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "sessions";
                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }

                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Sessions: \n" + e.toString());
                    }
                }
            });
            // Exercises are filtered by the saved quarters in the same way.
            btnExercises.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "exercises";
                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Exercises: \n" + e.toString());
                    }

                }
            });
            // Questions use the same quarter-list choice.
            btnQuestions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "questions";
                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Questions: \n" + e.toString());
                    }

                }
            });
            // Exercise questions use the same quarter-list choice. Their key,
            // "exercise_questions", must match the case labels in the callbacks and in
            // doInBackground.
            btnExerciseQuestions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "exercise_questions";
                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Exercise Questions: \n" + e.toString());
                    }


                }
            });
            // Question choices use the same quarter-list choice, with the key "question_choices".
            btnQuestionChoices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "question_choices";
                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Questions Choices: \n" + e.toString());
                    }


                }
            });
            // Question types are requested without quarter lists, and doInBackground calls
            // downloadQuestionType with no arguments.
            btnQuestionType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "question_type";
                            updateData = new UpdateData(context, handler, null, null, false, false);
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Questions Type: \n" + e.toString());
                    }

                }
            });
            // Answer headers use the quarter-list choice. Their row is hidden for first-time
            // users, so this button is reachable only for users who are not on their first time.
            btnAnswerHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "answer_header";
                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Answer Header: \n" + e.toString());
                    }

                }
            });
            // Student answers are filtered by quarters in the same way, and their row shares the
            // first-time visibility rule with answer headers.
            btnStudentAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "student_answer";

                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Student Answer: \n" + e.toString());
                    }

                }
            });
            // Session videos use the same quarter-list choice, with the key "session_video".
            btnSessionVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "session_video";

                            if (UserSession.getSelectedQuarterArrayList(context) != null && UserSession.getUnSelectedQuarterArrayList(context) != null) {
                                updateData = new UpdateData(context, handler,
                                        UserSession.getSelectedQuarterArrayList(context),
                                        UserSession.getUnSelectedQuarterArrayList(context), false, false);
                            } else {
                                updateData = new UpdateData(context, handler, null, null, true, false);
                            }
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Session Video: \n" + e.toString());
                    }

                }
            });
            // The key "learningCenter" is camel case, unlike the other keys. doInBackground maps
            // it to downloadSchools.
            btnLearningCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "learningCenter";
                            updateData = new UpdateData(context, handler, null, null, false, false);
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }

                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Learning Center : \n" + e.toString());
                    }

                }
            });
            // Profile data is fetched without quarter lists, through downloadProfile.
            btnProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {
                            downloadSelected = "profile";
                            updateData = new UpdateData(context, handler, null, null, false, false);
                            updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                        }

                    } catch (Exception e) {
                        Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Download Profile : \n" + e.toString());
                    }
                }
            });

            // isFirstTime is read from a new User built on this context. When it is true, both
            // answer rows are GONE, so they take no space and cannot be tapped.
            if (new User(context).isFirstTime()) {
                llAnswerHeader.setVisibility(View.GONE);
                llStudentAnswer.setVisibility(View.GONE);
            } else {
                llAnswerHeader.setVisibility(View.VISIBLE);
                llStudentAnswer.setVisibility(View.VISIBLE);
            }

            // After login the user must pick before anything downloads. "Yes" fetches everything,
            // and "No" opens the quarter filter whose result starts a filtered run.
            if (fromLogin) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Are you sure you want to download all data?");
                builder.setMessage("If yes, It will download all data and if no, You can have options to download only selected quarters per company.");
                builder.setIcon(R.drawable.ic_warning);
                // Not cancelable, so back and outside taps cannot close the dialog without a
                // choice.
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click runs first and starts the task, then both buttons are hidden.
                        // showSpinner(false) shows Proceed again later, but Download All stays
                        // hidden for the rest of this activity.
                        btnDownloadAll.performClick();
                        btnDownloadAll.setVisibility(View.GONE);
                        btnProceed.setVisibility(View.GONE);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The filter dialog returns its choice through the listener below, after
                        // it is dismissed.
                        FilterByQuartersDialogFragment dialogFragment = new FilterByQuartersDialogFragment();
                        dialogFragment.show(getSupportFragmentManager(), "FILTER QUARTER");
                        dialogFragment.setOnDismissListener(new DialogAlertInterfaces.onDataStringListener() {
                            @Override
                            public void onComplete(Bundle bundle) {

                                // Both lists must be present in the result bundle. If either is
                                // missing, nothing is saved and no download starts, leaving the
                                // user with the manual buttons. The type argument only types the null test
                                // and converts nothing.
                                if (bundle.<Quarter>getParcelableArrayList("selected_quarter_list") != null && bundle.<Quarter>getParcelableArrayList("unselected_quarter_list") != null) {
                                    // For example, if the user ticks two quarters out of five,
                                    // these are the two-item and three-item lists, stored so that
                                    // later per-data-set buttons reuse the same filter.
                                    ArrayList<Quarter> selectedQuarterArrayList = bundle.getParcelableArrayList("selected_quarter_list");
                                    ArrayList<Quarter> unSelectedQuarterArrayList = bundle.getParcelableArrayList("unselected_quarter_list");

                                    // Saved before the network check, so the choice survives even
                                    // when this automatic run cannot start.
                                    UserSession.setSelectedQuarterArrayList(context, selectedQuarterArrayList);
                                    UserSession.setUnSelectedQuarterArrayList(context, unSelectedQuarterArrayList);

                                    // Offline, the lists stay saved and the user can start the
                                    // download later from the buttons.
                                    if (Utility.haveNetworkConnection(context)) {
                                        downloadSelected = "all";
                                        // execute runs on AsyncTask's default serial executor, and
                                        // the task is not stored in updateData, so the Download
                                        // All check does not see this run.
                                        new UpdateData(context, handler,
                                                selectedQuarterArrayList, unSelectedQuarterArrayList,
                                                false, false).execute();
                                    } else {
                                        Toasty.warning(context, context.getString(R.string.internet_connection_required)).show();
                                    }
                                }

                            }
                        });
                    }
                });
                // The dialog is built after every listener is wired, and it appears on top of the
                // screen set up above.
                builder.create().show();
            }

            // A free-course entry starts a full download at once and hides both bottom buttons.
            // onPostExecute then shows the enrolment dialog.
            if (freeCourse) {
                btnDownloadAll.performClick();
                btnDownloadAll.setVisibility(View.GONE);
                btnProceed.setVisibility(View.GONE);
            }

            // The go-to-classes entry starts the same full download. If freeCourse is also set,
            // this second click finds the first task unfinished and only shows the waiting toast.
            if (fromGoToClasses) {
                btnDownloadAll.performClick();
                btnDownloadAll.setVisibility(View.GONE);
                btnProceed.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure in setup ends here and is only logged, so part of the screen may be left
            // without listeners.
            Debugger.logD("initializeUI error " + e.getMessage());
        }

    }
    //endregion

    //region CLASS: UPDATE DATA
    private class UpdateData extends AsyncTask<String, Integer, String> {
        /**
         * One download run. doInBackground registers the progress listener and starts the
         * TransactionData request chosen by downloadSelected. Each callback posts to the Handler
         * so views are touched only on the main thread. As an inner class it reads and writes the
         * activity's fields directly, except downloadSelected, which it copies when it is made.
         */
        private final String downloadSelected = DownloadActivity.this.downloadSelected;
        /**
         * Each call site passes the activity's own context, so the casts to FragmentActivity in
         * the callbacks hold.
         */
        private Context context;
        /**
         * Always the activity's main-thread Handler in the calls shown, which is what lets the
         * callbacks touch views.
         */
        private Handler handler;
        /**
         * Null when the caller had no saved filter. They are passed unchanged to the filtered
         * TransactionData methods and ignored by the five keys that take no arguments.
         */
        private ArrayList<Quarter> selectedQuarterArrayList, unSelectedQuarterArrayList;
        /**
         * Starts empty and becomes "FAILED" only when an exception reaches the catch in
         * doInBackground, and that value is what doInBackground returns.
         */
        private String success = "";
        /**
         * True only when the caller found no saved quarter lists and wants the whole set of
         * materials.
         */
        private boolean isDownloadAllMaterials = false;
        private boolean isDownloadEntranceExamOnly = false;

        /**
         * Only stores its arguments. Nothing is fetched until the task is executed.
         */
        private UpdateData(Context context, Handler handler,
                           ArrayList<Quarter> selectedQuarterArrayList,
                           ArrayList<Quarter> unSelectedQuarterArrayList,
                           boolean isDownloadAllMaterials,
                           boolean isDownloadEntranceExamOnly) {
            this.context = context;
            this.handler = handler;
            this.selectedQuarterArrayList = selectedQuarterArrayList;
            this.unSelectedQuarterArrayList = unSelectedQuarterArrayList;
            this.isDownloadAllMaterials = isDownloadAllMaterials;
            this.isDownloadEntranceExamOnly = isDownloadEntranceExamOnly;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Builds a fresh TransactionData for this run, attaches the listener and then starts the
         * request for downloadSelected. The listener must be attached first, or the progress
         * callbacks from the request would have nowhere to go.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                // A new instance per run, so listeners from earlier runs are not shared with this
                // one.
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String value) {

                    }

                    // Called when a table's download ends without error. isEmpty picks the "no
                    // data" text over "download complete". The button label goes back to Download
                    // so it can be pressed again. colorAccent sets this result apart from the red
                    // text used by onFailure.
                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                        // The callback may arrive on a thread other than the main thread, so every
                        // view change goes through the main Handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // requestType, rather than this task's downloadSelected, picks
                                    // the row, so during an "all" run each data set's callback
                                    // updates its own row.
                                    switch (requestType) {
                                        case "enrollment":

                                            btnEnrollment.setText(context.getString(R.string.text_download));
                                            tvEnrollmentError.setVisibility(View.VISIBLE);
                                            // For example, isEmpty false shows download_complete,
                                            // and isEmpty true shows download_no_data.
                                            tvEnrollmentError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvEnrollmentError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        // Same pattern as enrollment, applied to the courses row.
                                        case "courses":

                                            btnCourse.setText(context.getString(R.string.text_download));
                                            tvCourseError.setVisibility(View.VISIBLE);
                                            tvCourseError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvCourseError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        // Programs row: label reset, status shown and coloured
                                        // like the other successes.
                                        case "programs":

                                            btnPrograms.setText(context.getString(R.string.text_download));
                                            tvProgramsError.setVisibility(View.VISIBLE);
                                            tvProgramsError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvProgramsError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        case "sessions":

                                            btnSessions.setText(context.getString(R.string.text_download));
                                            tvSessionsError.setVisibility(View.VISIBLE);
                                            tvSessionsError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvSessionsError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        case "exercises":

                                            btnExercises.setText(context.getString(R.string.text_download));
                                            tvExercisesError.setVisibility(View.VISIBLE);
                                            tvExercisesError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvExercisesError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        case "questions":
                                            btnQuestions.setText(context.getString(R.string.text_download));
                                            tvQuestionsError.setVisibility(View.VISIBLE);
                                            tvQuestionsError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvQuestionsError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        case "exercise_questions":
                                            btnExerciseQuestions.setText(context.getString(R.string.text_download));
                                            tvExerciseQuestionsError.setVisibility(View.VISIBLE);
                                            tvExerciseQuestionsError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvExerciseQuestionsError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        case "question_choices":
                                            btnQuestionChoices.setText(context.getString(R.string.text_download));
                                            tvQuestionChoicesError.setVisibility(View.VISIBLE);
                                            tvQuestionChoicesError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvQuestionChoicesError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        // Question types row, updated the same way on success.
                                        case "question_type":

                                            btnQuestionType.setText(context.getString(R.string.text_download));
                                            tvQuestionTypeError.setVisibility(View.VISIBLE);
                                            tvQuestionTypeError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvQuestionTypeError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;
                                        case "answer_header":

                                            btnAnswerHeader.setText(context.getString(R.string.text_download));
                                            tvAnswerHeaderError.setVisibility(View.VISIBLE);
                                            tvAnswerHeaderError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvAnswerHeaderError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;
                                        case "student_answer":

                                            btnStudentAnswer.setText(context.getString(R.string.text_download));
                                            tvStudentAnswerError.setVisibility(View.VISIBLE);
                                            tvStudentAnswerError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvStudentAnswerError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;
                                        case "session_video":

                                            btnSessionVideo.setText(context.getString(R.string.text_download));
                                            tvSessionVideoError.setVisibility(View.VISIBLE);
                                            tvSessionVideoError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvSessionVideoError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;
                                        // Uses the camel-case key, matching the learning center
                                        // button and dispatch.
                                        case "learningCenter":

                                            btnLearningCenter.setText(context.getString(R.string.text_download));
                                            tvLearningCenterError.setVisibility(View.VISIBLE);
                                            tvLearningCenterError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvLearningCenterError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;
                                        case "profile":

                                            btnProfile.setText(context.getString(R.string.text_download));
                                            tvProfileError.setVisibility(View.VISIBLE);
                                            tvProfileError.setText(!isEmpty ? getString(R.string.download_complete) : getString(R.string.download_no_data));
                                            tvProfileError.setTextColor(getResources().getColor(R.color.colorAccent));
                                            break;

                                        // Request types with no row here are ignored on success.
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    // A failure while updating the views is shown in the error
                                    // dialog rather than only logged.
                                    Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Update Data onSuccess : \n" + e.toString());
                                }

                            }
                        });
                    }

                    // Relabels the row's button as retry and picks what the result line shows from
                    // errorCode. Code 1 shows the message passed in, code 2 shows the
                    // internet-required text, and any other code hides the line.
                    @Override
                    public void onFailure(int errorCode, String errorMessage, String requestType) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    switch (requestType) {
                                        case "enrollment":

                                            // Set before the inner switch, so every failure code
                                            // leaves the button reading retry, including codes
                                            // whose line is then hidden.
                                            btnEnrollment.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                // For example, errorCode 1 with a message shows that
                                                // message in red on the enrollment line.
                                                case 1:
                                                    tvEnrollmentError.setText(errorMessage);
                                                    tvEnrollmentError.setVisibility(View.VISIBLE);
                                                    tvEnrollmentError.setTextColor(Color.RED);
                                                    break;

                                                // Code 2 ignores errorMessage and uses the string
                                                // resource instead.
                                                case 2:
                                                    tvEnrollmentError.setText(getString(R.string.internet_connection_required));
                                                    tvEnrollmentError.setVisibility(View.VISIBLE);
                                                    tvEnrollmentError.setTextColor(Color.RED);
                                                    break;
                                                // Any other code, for example 0 or 3, hides the line
                                                // entirely, leaving only the retry label as a sign
                                                // of failure.
                                                default:
                                                    tvEnrollmentError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        // Courses row follows the same three-way choice on
                                        // errorCode.
                                        case "courses":

                                            btnCourse.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvCourseError.setText(errorMessage);
                                                    tvCourseError.setVisibility(View.VISIBLE);
                                                    tvCourseError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvCourseError.setText(getString(R.string.internet_connection_required));
                                                    tvCourseError.setVisibility(View.VISIBLE);
                                                    tvCourseError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvCourseError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        case "programs":

                                            btnPrograms.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvProgramsError.setText(errorMessage);
                                                    tvProgramsError.setVisibility(View.VISIBLE);
                                                    tvProgramsError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvProgramsError.setText(getString(R.string.internet_connection_required));
                                                    tvProgramsError.setVisibility(View.VISIBLE);
                                                    tvProgramsError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvProgramsError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        case "sessions":

                                            btnSessions.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvSessionsError.setText(errorMessage);
                                                    tvSessionsError.setVisibility(View.VISIBLE);
                                                    tvSessionsError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvSessionsError.setText(getString(R.string.internet_connection_required));
                                                    tvSessionsError.setVisibility(View.VISIBLE);
                                                    tvSessionsError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvSessionsError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        case "exercises":

                                            btnExercises.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvExercisesError.setText(errorMessage);
                                                    tvExercisesError.setVisibility(View.VISIBLE);
                                                    tvExercisesError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvExercisesError.setText(getString(R.string.internet_connection_required));
                                                    tvExercisesError.setVisibility(View.VISIBLE);
                                                    tvExercisesError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvExercisesError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        // Questions row, same handling of codes 1, 2 and others.
                                        case "questions":

                                            btnQuestions.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvQuestionsError.setText(errorMessage);
                                                    tvQuestionsError.setVisibility(View.VISIBLE);
                                                    tvQuestionsError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvQuestionsError.setText(getString(R.string.internet_connection_required));
                                                    tvQuestionsError.setVisibility(View.VISIBLE);
                                                    tvQuestionsError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvQuestionsError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        case "exercise_questions":

                                            btnExerciseQuestions.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvExerciseQuestionsError.setText(errorMessage);
                                                    tvExerciseQuestionsError.setVisibility(View.VISIBLE);
                                                    tvExerciseQuestionsError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvExerciseQuestionsError.setText(getString(R.string.internet_connection_required));
                                                    tvExerciseQuestionsError.setVisibility(View.VISIBLE);
                                                    tvExerciseQuestionsError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvExerciseQuestionsError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        case "question_choices":

                                            btnQuestionChoices.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvQuestionChoicesError.setText(errorMessage);
                                                    tvQuestionChoicesError.setVisibility(View.VISIBLE);
                                                    tvQuestionChoicesError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvQuestionChoicesError.setText(getString(R.string.internet_connection_required));
                                                    tvQuestionChoicesError.setVisibility(View.VISIBLE);
                                                    tvQuestionChoicesError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvQuestionChoicesError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        case "question_type":

                                            btnQuestionType.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvQuestionTypeError.setText(errorMessage);
                                                    tvQuestionTypeError.setVisibility(View.VISIBLE);
                                                    tvQuestionTypeError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvQuestionTypeError.setText(getString(R.string.internet_connection_required));
                                                    tvQuestionTypeError.setVisibility(View.VISIBLE);
                                                    tvQuestionTypeError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvQuestionTypeError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;

                                        case "answer_header":

                                            btnAnswerHeader.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvAnswerHeaderError.setText(errorMessage);
                                                    tvAnswerHeaderError.setVisibility(View.VISIBLE);
                                                    tvAnswerHeaderError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvAnswerHeaderError.setText(getString(R.string.internet_connection_required));
                                                    tvAnswerHeaderError.setVisibility(View.VISIBLE);
                                                    tvAnswerHeaderError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvAnswerHeaderError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;
                                        case "student_answer":

                                            btnStudentAnswer.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvStudentAnswerError.setText(errorMessage);
                                                    tvStudentAnswerError.setVisibility(View.VISIBLE);
                                                    tvStudentAnswerError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvStudentAnswerError.setText(getString(R.string.internet_connection_required));
                                                    tvStudentAnswerError.setVisibility(View.VISIBLE);
                                                    tvStudentAnswerError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvStudentAnswerError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;
                                        case "session_video":

                                            btnSessionVideo.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvSessionVideoError.setText(errorMessage);
                                                    tvSessionVideoError.setVisibility(View.VISIBLE);
                                                    tvSessionVideoError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvSessionVideoError.setText(getString(R.string.internet_connection_required));
                                                    tvSessionVideoError.setVisibility(View.VISIBLE);
                                                    tvSessionVideoError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvSessionVideoError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;
                                        // The learning center row is keyed by the camel-case type
                                        // here too.
                                        case "learningCenter":

                                            btnLearningCenter.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvLearningCenterError.setText(errorMessage);
                                                    tvLearningCenterError.setVisibility(View.VISIBLE);
                                                    tvLearningCenterError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvLearningCenterError.setText(getString(R.string.internet_connection_required));
                                                    tvLearningCenterError.setVisibility(View.VISIBLE);
                                                    tvLearningCenterError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvLearningCenterError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;
                                        case "profile":

                                            btnProfile.setText(context.getString(R.string.retry));
                                            switch (errorCode) {
                                                case 1:
                                                    tvProfileError.setText(errorMessage);
                                                    tvProfileError.setVisibility(View.VISIBLE);
                                                    tvProfileError.setTextColor(Color.RED);
                                                    break;

                                                case 2:
                                                    tvProfileError.setText(getString(R.string.internet_connection_required));
                                                    tvProfileError.setVisibility(View.VISIBLE);
                                                    tvProfileError.setTextColor(Color.RED);
                                                    break;
                                                default:
                                                    tvProfileError.setVisibility(View.GONE);
                                                    break;
                                            }
                                            break;
                                        // An unknown request type changes nothing on failure.
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Shown as a dialog, the same way as on success, so layout
                                    // problems surface to the user.
                                    Utility.showError(((FragmentActivity) context).getSupportFragmentManager(), "Update Data onFailure : \n" + e.toString());
                                }
                            }
                        });
                    }

                    // Runs for each saving step. It hides Proceed, sets the ring to progress out
                    // of max, hides the row's icon, switches the phase label to the saving text
                    // and shows the percentage.
                    @Override
                    public void onUpdate(int max, int progress, String requestType) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Hidden on every update, even for an unknown request type, so
                                    // Proceed cannot be used while any saving progress is
                                    // reported.
                                    btnProceed.setVisibility(View.GONE);
                                    switch (requestType) {
                                        case "enrollment":

                                            // For example, max 180 and progress 45 fill a quarter
                                            // of the ring.
                                            pbEnrollment.setMax(max);
                                            pbEnrollment.setProgress(progress);
                                            imgEnrollment.setVisibility(View.GONE);
                                            tvEnrollmentRequesting.setText(getString(R.string.saving));
                                            tvEnrollmentProgress.setVisibility(View.VISIBLE);
                                            // Integer arithmetic: 45 * 100 / 180 = 25 gives "25%",
                                            // and 1 * 100 / 3 = 33 gives "33%". With max 0 the
                                            // division throws ArithmeticException, which the catch
                                            // logs after the ring and labels above are already
                                            // set.
                                            tvEnrollmentProgress.setText((progress * 100 / max) + "%");

                                            break;

                                        case "courses":

                                            // Courses use the same ring and percentage steps as
                                            // enrollment.
                                            pbCourse.setMax(max);
                                            pbCourse.setProgress(progress);
                                            imgCourse.setVisibility(View.GONE);
                                            tvCourseRequesting.setText(getString(R.string.saving));
                                            tvCourseProgress.setVisibility(View.VISIBLE);
                                            tvCourseProgress.setText((progress * 100 / max) + "%");

                                            break;

                                        case "programs":

                                            pbPrograms.setMax(max);
                                            pbPrograms.setProgress(progress);
                                            imgPrograms.setVisibility(View.GONE);
                                            tvProgramsRequesting.setText(getString(R.string.saving));
                                            tvProgramsProgress.setVisibility(View.VISIBLE);
                                            tvProgramsProgress.setText((progress * 100 / max) + "%");
                                            break;

                                        case "sessions":

                                            pbSession.setMax(max);
                                            pbSession.setProgress(progress);
                                            imgSessions.setVisibility(View.GONE);
                                            tvSessionsRequesting.setText(getString(R.string.saving));
                                            tvSessionsProgress.setVisibility(View.VISIBLE);
                                            tvSessionsProgress.setText((progress * 100 / max) + "%");
                                            break;

                                        case "exercises":

                                            pbExercise.setMax(max);
                                            pbExercise.setProgress(progress);
                                            imgExercise.setVisibility(View.GONE);
                                            tvExercisesRequesting.setText(getString(R.string.saving));
                                            tvExercisesProgress.setVisibility(View.VISIBLE);
                                            tvExercisesProgress.setText((progress * 100 / max) + "%");
                                            break;

                                        case "questions":

                                            pbQuestions.setMax(max);
                                            pbQuestions.setProgress(progress);
                                            imgQuestions.setVisibility(View.GONE);
                                            tvQuestionsRequesting.setText(getString(R.string.saving));
                                            tvQuestionsProgress.setVisibility(View.VISIBLE);
                                            tvQuestionsProgress.setText((progress * 100 / max) + "%");
                                            break;

                                        case "exercise_questions":

                                            pbExerciseQuestions.setMax(max);
                                            pbExerciseQuestions.setProgress(progress);
                                            imgExerciseQuestions.setVisibility(View.GONE);
                                            tvExerciseQuestionsRequesting.setText(getString(R.string.saving));
                                            tvExerciseQuestionsProgress.setVisibility(View.VISIBLE);
                                            tvExerciseQuestionsProgress.setText((progress * 100 / max) + "%");

                                            break;
                                        case "question_choices":

                                            pbQuestionChoices.setMax(max);
                                            pbQuestionChoices.setProgress(progress);
                                            imgQuestionChoices.setVisibility(View.GONE);
                                            tvQuestionChoicesRequesting.setText(getString(R.string.saving));
                                            tvQuestionChoicesProgress.setVisibility(View.VISIBLE);
                                            tvQuestionChoicesProgress.setText((progress * 100 / max) + "%");
                                            break;
                                        case "question_type":

                                            pbQuestionType.setMax(max);
                                            pbQuestionType.setProgress(progress);
                                            imgQuestionType.setVisibility(View.GONE);
                                            tvQuestionTypeRequesting.setText(getString(R.string.saving));
                                            tvQuestionTypeProgress.setVisibility(View.VISIBLE);
                                            tvQuestionTypeProgress.setText((progress * 100 / max) + "%");
                                            break;
                                        case "answer_header":

                                            pbAnswerHeader.setMax(max);
                                            pbAnswerHeader.setProgress(progress);
                                            imgAnswerHeader.setVisibility(View.GONE);
                                            tvAnswerHeaderRequesting.setText(getString(R.string.saving));
                                            tvAnswerHeaderProgress.setVisibility(View.VISIBLE);
                                            tvAnswerHeaderProgress.setText((progress * 100 / max) + "%");
                                            break;
                                        case "student_answer":

                                            pbStudentAnswer.setMax(max);
                                            pbStudentAnswer.setProgress(progress);
                                            imgStudentAnswer.setVisibility(View.GONE);
                                            tvStudentAnswerRequesting.setText(getString(R.string.saving));
                                            tvStudentAnswerProgress.setVisibility(View.VISIBLE);
                                            tvStudentAnswerProgress.setText((progress * 100 / max) + "%");
                                            break;
                                        case "session_video":

                                            pbSessionVideo.setMax(max);
                                            pbSessionVideo.setProgress(progress);
                                            imgSessionVideo.setVisibility(View.GONE);
                                            tvSessionVideoRequesting.setText(getString(R.string.saving));
                                            tvSessionVideoProgress.setVisibility(View.VISIBLE);
                                            tvSessionVideoProgress.setText((progress * 100 / max) + "%");
                                            break;
                                        case "learningCenter":

                                            pbLearningCenter.setMax(max);
                                            pbLearningCenter.setProgress(progress);
                                            imgLearningCenter.setVisibility(View.GONE);
                                            tvLearningCenterRequesting.setText(getString(R.string.saving));
                                            tvLearningCenterProgress.setVisibility(View.VISIBLE);
                                            tvLearningCenterProgress.setText((progress * 100 / max) + "%");
                                            break;
                                        case "profile":

                                            pbProfile.setMax(max);
                                            pbProfile.setProgress(progress);
                                            imgProfile.setVisibility(View.GONE);
                                            tvProfileRequesting.setText(getString(R.string.saving));
                                            tvProfileProgress.setVisibility(View.VISIBLE);
                                            tvProfileProgress.setText((progress * 100 / max) + "%");
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Progress errors are only logged, unlike onSuccess and
                                    // onFailure, which show a dialog.
                                    Debugger.logD("onUpdate error " + e.getMessage());
                                }

                            }
                        });
                    }

                    // Marks when a data set's request starts and ends. show true puts the
                    // requesting text up and hides the result line while keeping its space. show
                    // false hides the phase label, shows the result line, restores the icon, hides
                    // the percentage and makes Proceed visible again.
                    @Override
                    public void showSpinner(boolean show, String requestType) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Proceed is hidden first and shown again only in the
                                    // show-false branch of a known request type.
                                    btnProceed.setVisibility(View.GONE);
                                    switch (requestType) {
                                        case "enrollment":

                                            // Reset to the requesting text on both calls. On show
                                            // false the label is GONE anyway, so this only matters
                                            // for show true.
                                            tvEnrollmentRequesting.setText(getString(R.string.text_requesting));
                                            tvEnrollmentRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            // INVISIBLE rather than GONE keeps the row height
                                            // steady while the request runs.
                                            tvEnrollmentError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgEnrollment.setVisibility(View.VISIBLE);
                                                tvEnrollmentProgress.setVisibility(View.GONE);
                                                // For example, after showSpinner(false) for
                                                // enrollment, Proceed reappears. If Enrollment rows
                                                // exist by then, both the Proceed click and back go
                                                // through.
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }

                                            break;

                                        case "courses":

                                            // Courses row gets the same start and end handling.
                                            tvCourseRequesting.setText(getString(R.string.text_requesting));
                                            tvCourseRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvCourseError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgCourse.setVisibility(View.VISIBLE);
                                                tvCourseProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "programs":

                                            tvProgramsRequesting.setText(getString(R.string.text_requesting));
                                            tvProgramsRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvProgramsError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgPrograms.setVisibility(View.VISIBLE);
                                                tvProgramsProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "sessions":

                                            tvSessionsRequesting.setText(getString(R.string.text_requesting));
                                            tvSessionsRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvSessionsError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgSessions.setVisibility(View.VISIBLE);
                                                tvSessionsProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "exercises":

                                            tvExercisesRequesting.setText(getString(R.string.text_requesting));
                                            tvExercisesRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvExercisesError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgExercise.setVisibility(View.VISIBLE);
                                                tvExercisesProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "questions":

                                            tvQuestionsRequesting.setText(getString(R.string.text_requesting));
                                            tvQuestionsRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvQuestionsError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgQuestions.setVisibility(View.VISIBLE);
                                                tvQuestionsProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "exercise_questions":

                                            tvExerciseQuestionsRequesting.setText(getString(R.string.text_requesting));
                                            tvExerciseQuestionsRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvExerciseQuestionsError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgExerciseQuestions.setVisibility(View.VISIBLE);
                                                tvExerciseQuestionsProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "question_choices":

                                            tvQuestionChoicesRequesting.setText(getString(R.string.text_requesting));
                                            tvQuestionChoicesRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvQuestionChoicesError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgQuestionChoices.setVisibility(View.VISIBLE);
                                                tvQuestionChoicesProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "question_type":

                                            tvQuestionTypeRequesting.setText(getString(R.string.text_requesting));
                                            tvQuestionTypeRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvQuestionTypeError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgQuestionType.setVisibility(View.VISIBLE);
                                                tvQuestionTypeProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        case "answer_header":

                                            tvAnswerHeaderRequesting.setText(getString(R.string.text_requesting));
                                            tvAnswerHeaderRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvAnswerHeaderError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgAnswerHeader.setVisibility(View.VISIBLE);
                                                tvAnswerHeaderProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "student_answer":

                                            tvStudentAnswerRequesting.setText(getString(R.string.text_requesting));
                                            tvStudentAnswerRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvStudentAnswerError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgStudentAnswer.setVisibility(View.VISIBLE);
                                                tvStudentAnswerProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;

                                        case "session_video":

                                            tvSessionVideoRequesting.setText(getString(R.string.text_requesting));
                                            tvSessionVideoRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvSessionVideoError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgSessionVideo.setVisibility(View.VISIBLE);
                                                tvSessionVideoProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        case "learningCenter":

                                            tvLearningCenterRequesting.setText(getString(R.string.text_requesting));
                                            tvLearningCenterRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvLearningCenterError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgLearningCenter.setVisibility(View.VISIBLE);
                                                tvLearningCenterProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        case "profile":

                                            tvProfileRequesting.setText(getString(R.string.text_requesting));
                                            tvProfileRequesting.setVisibility(show ? View.VISIBLE : View.GONE);
                                            tvProfileError.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                                            if (!show) {
                                                imgProfile.setVisibility(View.VISIBLE);
                                                tvProfileProgress.setVisibility(View.GONE);
                                                btnProceed.setVisibility(View.VISIBLE);
                                            }
                                            // There is no default case here, so an unknown request
                                            // type leaves Proceed hidden.
                                            break;
                                    }
                                } catch (Exception e) {
                                    Debugger.logD("showSpinner " + e.getMessage());
                                }


                            }
                        });
                    }
                });

                // Each key maps to one TransactionData call. The ten quarter-aware keys pass both
                // lists and both flags, and the five keys that take no arguments ignore them. A
                // key with no case here starts no request.
                switch (downloadSelected) {
                    case "enrollment":
                        transactionData.downloadEnrollments();
                        break;
                    case "courses":
                        transactionData.downloadCourses();
                        break;
                    // The full run passes the lists and flags to requestData. Its own callbacks
                    // then report per data set under their request types.
                    case "all":
                        transactionData.requestData(
                                selectedQuarterArrayList,
                                unSelectedQuarterArrayList,
                                isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    // Programs, sessions, exercises, questions, exercise questions, question
                    // choices, answer headers, student answers and session videos all take the
                    // same four arguments.
                    case "programs":
                        transactionData.downloadPrograms(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    case "sessions":
                        transactionData.downloadSessions(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    case "exercises":
                        transactionData.downloadExercises(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    case "questions":
                        transactionData.downloadQuestions(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    case "exercise_questions":
                        transactionData.downloadExerciseQuestions(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    case "question_choices":
                        transactionData.downloadQuestionsChoices(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    // Question types are not filtered by quarter.
                    case "question_type":
                        transactionData.downloadQuestionType();
                        break;
                    case "answer_header":
                        transactionData.downloadAnswerHeader(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    case "student_answer":
                        transactionData.downloadStudentAnswer(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    case "session_video":
                        transactionData.downloadSessionVideo(selectedQuarterArrayList,
                                unSelectedQuarterArrayList, isDownloadAllMaterials, isDownloadEntranceExamOnly);
                        break;
                    // The learning center key calls downloadSchools.
                    case "learningCenter":
                        transactionData.downloadSchools();
                        break;
                    // Profile data also takes no filter arguments.
                    case "profile":
                        transactionData.downloadProfile();
                        break;
                }


            } catch (Exception e) {
                // Only exceptions thrown while setting up or starting the request land here.
                // Failures the request reports through onFailure do not change this value.
                success += "FAILED";
            }

            // An empty string means no exception reached the catch above.
            return success;
        }

        /**
         * Runs on the main thread after doInBackground returns, and picks the follow-up from the
         * launch flags in order: free course, then login, then go-to-classes, otherwise a toast.
         */
        @Override
        protected void onPostExecute(String result) {

            // The free-course flag is checked first, so it wins over fromLogin and fromGoToClasses
            // if more than one is set.
            if (freeCourse) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Congratulations!");
                builder.setIcon(R.drawable.icon_correct);
                builder.setMessage("You are now enrolled to the free online training");
                // Not cancelable, so only OK dismisses the dialog, and OK also closes this
                // activity.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes this activity without opening another screen.
                        finish();
                    }
                });
                builder.create().show();
            } else {

                if (fromLogin) {
                    Toasty.success(context, "You have successfully downloaded!").show();
                    // Goes through the Proceed click, so the user reaches MainActivity only when
                    // Enrollment rows exist and Proceed is visible at this moment. Otherwise they
                    // see the waiting toast.
                    btnProceed.performClick();
                } else if (fromGoToClasses) {
                    // Opens the classes list without finishing this activity, so back from there
                    // returns here.
                    Intent intent = new Intent();
                    intent.setClass(context, YourClassesListActivity.class);
                    startActivity(intent);
                } else {
                    // Plain launches only confirm completion and leave the user on this screen.
                    Toasty.success(context, "You have successfully downloaded!").show();
                }
            }
        }///end OnPostExecute
    }//end UpdateData
    //endregion

}//end activity
