package com.drarovik.yiasintelex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.ExerciseAdapter;
import com.drarovik.yiasintelex.dialogFragments.LoadingDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lists the exercises of one session. An answered exercise opens its review; any other opens the
 * timed questionnaire, with the timer from the server when online or from the stored exercise
 * when offline.
 */
public class ExercisesActivity extends AppCompatActivity implements ExerciseAdapter.ItemClickListener {

    private Context context;
    private Realm realm;
    private RecyclerView rvExercises;
    private View viewEmptyListIndicator;
    private ExerciseAdapter exerciseAdapter;
    private String sessionId, sessionName;
    private Enrollment enrollment;
    private ProgramSession programSession;
    private CourseProgram courseProgram;
    private SessionExercise sessionExercise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercises_activity);
        realm = Realm.getDefaultInstance();
        context = this;
        setTitle("Exercises");

        if (getIntent() != null) {
            sessionId = getIntent().getStringExtra("SESSION_ID");
            sessionName = getIntent().getStringExtra("SESSION_NAME");
            enrollment = getIntent().getParcelableExtra("ENROLLMENT");
            programSession = getIntent().getParcelableExtra("PROGRAM_SESSION");
            courseProgram = getIntent().getParcelableExtra("COURSE_PROGRAM");
        }

        TextView tvSessionName = findViewById(R.id.tvSessionName);
        tvSessionName.setText(sessionName);
        rvExercises = findViewById(R.id.rvExercises);
        viewEmptyListIndicator = findViewById(R.id.viewEmptyListIndicator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a finished exercise shows its score and unlocks the next.
        loadExercises();
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private void loadExercises() {
        try {
            RealmResults<SessionExercise> sessionExercises = realm.where(SessionExercise.class)
                    .equalTo("sessionId", sessionId).findAll();
            ArrayList<SessionExercise> exerciseList = new ArrayList<>(realm.copyFromRealm(sessionExercises));

            rvExercises.setLayoutManager(new LinearLayoutManager(context));
            exerciseAdapter = new ExerciseAdapter(context, exerciseList, enrollment.getId(), programSession.getUuid());
            exerciseAdapter.setClickListener(this);
            rvExercises.setAdapter(exerciseAdapter);

            rvExercises.setVisibility(exerciseList.size() == 0 ? View.GONE : View.VISIBLE);
            viewEmptyListIndicator.setVisibility(exerciseList.size() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Debugger.logD("loadExercises " + e.getMessage());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        sessionExercise = exerciseAdapter.getItem(position);

        AnswerHeader answerHeader = realm.where(AnswerHeader.class)
                .equalTo("enrollmentId", enrollment.getId())
                .and()
                .equalTo("programSessionUuid", programSession.getUuid())
                .and()
                .equalTo("sessionExerciseUuid", sessionExercise.getUuid())
                .and()
                .equalTo("isAssessmentTest", false)
                .findFirst();

        if (answerHeader != null) {
            Intent intent = new Intent();
            intent.putExtra("ENROLLMENT", enrollment);
            intent.putExtra("PROGRAM_SESSION", programSession);
            intent.putExtra("SESSION_EXERCISE", sessionExercise);
            intent.setClass(context, ReviewAnsweredQuestionsActivity.class);
            startActivity(intent);
            return;
        }

        final Exercise exercise = realm.where(Exercise.class)
                .equalTo("serverId", sessionExercise.getExerciseId())
                .and()
                .equalTo("isAssessmentTest", false)
                .and()
                .equalTo("sessionExerciseId", sessionExercise.getUuid())
                .findFirst();
        if (exercise == null) {
            return;
        }

        if (sessionExercise.isTimerExpired()) {
            showTimerExpired();
            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle("Start " + sessionExercise.getAssessmentTypeName());
        adb.setIcon(R.drawable.ic_warning);
        adb.setMessage("If you proceed, this will start the timer of the test.");
        adb.setCancelable(false);
        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Utility.haveNetworkConnection(context)) {
                    new RequestTimer(context, exercise.getServerId(), exercise.getCompanyId()).execute();
                } else {
                    // Offline, the timer starts now and runs for the exercise's duration; the
                    // remaining seconds are those of the last download, or the whole duration
                    // when none were given.
                    int duration = exercise.getDurationHours() * 3600 + exercise.getDurationMinutes() * 60 + exercise.getDurationSeconds();
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
                    Calendar cal = Calendar.getInstance();
                    String startTime = format.format(cal.getTime());
                    cal.add(Calendar.SECOND, duration);
                    String finishTime = format.format(cal.getTime());
                    int remaining = sessionExercise.getRemainingSeconds() > 0 ? sessionExercise.getRemainingSeconds() : duration;
                    startQuestionnaire(startTime, finishTime, exercise.getTimeLimit(), remaining);
                }
            }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        adb.create().show();
    }

    private void startQuestionnaire(String timeStart, String timeEnd, String timeLimit, int remainingSeconds) {
        Intent intent = new Intent();
        intent.putExtra("ENROLLMENT", enrollment);
        intent.putExtra("PROGRAM_SESSION", programSession);
        intent.putExtra("SESSION_EXERCISE", sessionExercise);
        intent.putExtra("COURSE_PROGRAM", courseProgram);
        intent.putExtra("TIME_START", timeStart);
        intent.putExtra("TIME_END", timeEnd);
        intent.putExtra("TIME_LIMIT", timeLimit);
        intent.putExtra("REMAINING_SECONDS", remainingSeconds);
        intent.setClass(context, QuestionnairesActivity.class);
        startActivity(intent);
    }

    private void showTimerExpired() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle("Exercise timer expired!");
        adb.setIcon(R.drawable.icon_wrong);
        adb.setMessage("You previously attempted this exercise but unable to submit on time. Please contact your teacher for reconsideration.");
        adb.setCancelable(false);
        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        adb.create().show();
    }

    /**
     * Asks the server for the exercise's timer, which it keeps from the first start.
     */
    private class RequestTimer extends AsyncTask<String, Integer, String> {
        private Context context;
        private int exerciseId, companyId;
        private String message = "";
        private boolean isFailed;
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
            loadingDialogFragment.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setOnLoginListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String response) {
                        message = response;
                        isFailed = false;
                    }

                    @Override
                    public void onSuccess(String response, boolean status) {
                    }

                    @Override
                    public void onUpdate(int progress, int max, String details) {
                    }

                    @Override
                    public void showSpinner(boolean show, String details) {
                    }

                    @Override
                    public void onFailure(int statusCode, String response, String requestType) {
                        message = response;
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
                    JSONObject obj = new JSONObject(result);
                    if (obj.getString("readable_remaining_duration").contains("Time expired")) {
                        showTimerExpired();
                    } else {
                        startQuestionnaire(obj.getString("readable_local_time_start"),
                                obj.getString("readable_local_timer_end"),
                                obj.getString("readable_duration"),
                                obj.getInt("remaining_seconds"));
                    }
                }
            } catch (Exception e) {
                Debugger.logD("RequestTimer onPostExecute error " + e.getMessage());
            }
        }
    }
}
