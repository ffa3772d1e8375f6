package com.drarovik.yiasintelex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.ExerciseAdapter;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Lists the exercises of one session. An answered exercise opens its review; any other opens the
 * timed questionnaire, with the timer from the server when online or from the stored exercise
 * when offline.
 */
public class ExercisesActivity extends TimedExerciseActivity implements ExerciseAdapter.ItemClickListener {

    private RecyclerView rvExercises;
    private View viewEmptyListIndicator;
    private ExerciseAdapter exerciseAdapter;
    private String sessionId, sessionName;
    private ProgramSession programSession;
    private SessionExercise sessionExercise;

    public ExercisesActivity() {
        super(R.layout.exercises_activity, "Exercises", "Exercise", "exercise");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            sessionId = getIntent().getStringExtra("SESSION_ID");
            sessionName = getIntent().getStringExtra("SESSION_NAME");
            programSession = getIntent().getParcelableExtra("PROGRAM_SESSION");
        }

        TextView tvSessionName = findViewById(R.id.tvSessionName);
        tvSessionName.setText(sessionName);
        rvExercises = findViewById(R.id.rvExercises);
        viewEmptyListIndicator = findViewById(R.id.viewEmptyListIndicator);
    }

    /**
     * A finished exercise also unlocks the next.
     */
    @Override
    protected void loadList() {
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

        Exercise exercise = realm.where(Exercise.class)
                .equalTo("serverId", sessionExercise.getExerciseId())
                .and()
                .equalTo("isAssessmentTest", false)
                .and()
                .equalTo("sessionExerciseId", sessionExercise.getUuid())
                .findFirst();
        if (exercise == null) {
            return;
        }

        startTimed("Start " + sessionExercise.getAssessmentTypeName(), exercise,
                sessionExercise.isTimerExpired(), sessionExercise.getRemainingSeconds());
    }

    @Override
    protected Intent timedScreen() {
        return new Intent(context, QuestionnairesActivity.class)
                .putExtra("PROGRAM_SESSION", programSession)
                .putExtra("SESSION_EXERCISE", sessionExercise);
    }
}
