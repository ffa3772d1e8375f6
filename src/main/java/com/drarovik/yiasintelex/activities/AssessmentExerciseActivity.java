package com.drarovik.yiasintelex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.AssessmentExerciseAdapter;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.RealmResults;

/**
 * Lists the pre-test of a subject. An answered pre-test opens its review; otherwise the timed test
 * starts, with the timer from the server when online or from the stored exercise when offline.
 */
public class AssessmentExerciseActivity extends TimedExerciseActivity implements AssessmentExerciseAdapter.ItemClickListener {

    private RecyclerView rvAssessmentExercises;
    private View viewEmptyListIndicator;
    private AssessmentExerciseAdapter assessmentExerciseAdapter;

    public AssessmentExerciseActivity() {
        super(R.layout.assessment_exercise_activity, "Pre-Test", "Pre-Test", "test");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rvAssessmentExercises = findViewById(R.id.rvAssessmentExercises);
        viewEmptyListIndicator = findViewById(R.id.viewEmptyListIndicator);
    }

    @Override
    protected void loadList() {
        try {
            RealmResults<Exercise> exercises = realm.where(Exercise.class)
                    .equalTo("courseId", courseProgram.getCourseId())
                    .and()
                    .equalTo("isAssessmentTest", true)
                    .findAll();

            rvAssessmentExercises.setLayoutManager(new LinearLayoutManager(context));
            assessmentExerciseAdapter = new AssessmentExerciseAdapter(context, exercises, enrollment.getId());
            assessmentExerciseAdapter.setClickListener(this);
            rvAssessmentExercises.setAdapter(assessmentExerciseAdapter);

            rvAssessmentExercises.setVisibility(exercises.size() == 0 ? View.GONE : View.VISIBLE);
            viewEmptyListIndicator.setVisibility(exercises.size() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Debugger.logD("loadAssessmentExercises " + e.getMessage());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Exercise exercise = assessmentExerciseAdapter.getItem(position);

        AnswerHeader answerHeader = realm.where(AnswerHeader.class)
                .equalTo("enrollmentId", enrollment.getId())
                .and()
                .equalTo("isAssessmentTest", true)
                .findFirst();

        if (answerHeader != null) {
            Intent intent = new Intent();
            intent.putExtra("ENROLLMENT", enrollment);
            intent.setClass(context, ReviewAssessmentActivity.class);
            startActivity(intent);
            return;
        }

        startTimed("Start Pre-Test", exercise, exercise.isTimerExpired(), exercise.getRemainingSeconds());
    }

    @Override
    protected Intent timedScreen() {
        return new Intent(context, TakeAssessmentTestActivity.class);
    }
}
