/*
 * Shows the answers a student gave for one non-assessment session exercise, with the exercise name
 * and points. It reads the enrollment, program session and session exercise from the intent, then
 * looks up the Exercise and the AnswerHeader in the default Realm and lists the StudentAnswer rows
 * under that header. showExerciseNameAndScore must run before loadAnsweredQuestions because it
 * sets answerHeader; if it throws, onCreate logs the error and the list is not loaded. The Realm
 * opened in onCreate is closed in onDestroy.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.AnsweredQuestionsAdapter;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class ReviewAnsweredQuestionsActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy, and used for every lookup in between.
     */
    private Realm realm;
    private Context context;
    private Enrollment enrollment;
    private ProgramSession programSession;
    private SessionExercise sessionExercise;
    private AnswerHeader answerHeader;
    private Toolbar tbReviewAnswers;
    private TextView tvExerciseName, tvScore;
    private RecyclerView rvAnsweredQuestions;
    private AnsweredQuestionsAdapter answeredQuestionsAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.review_answers_activity);

            realm = Realm.getDefaultInstance();
            context = this;

            if(getIntent()!=null){

                // All three extras must be present, because the lookups below dereference each of
                // them.
                enrollment = getIntent().getParcelableExtra("ENROLLMENT");
                programSession = getIntent().getParcelableExtra("PROGRAM_SESSION");
                sessionExercise = getIntent().getParcelableExtra("SESSION_EXERCISE");
            }


            showExerciseNameAndScore();
            loadAnsweredQuestions();

        } catch (Exception e) {
            Debugger.logD("onCreate error " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * Sets up the toolbar with a white up arrow, then fills the name and points labels. Any error
     * is rethrown with this method's name as a prefix.
     */
    private void showExerciseNameAndScore() throws Exception {
        try {

            tbReviewAnswers = findViewById(R.id.tbReviewAnswers);
            setSupportActionBar(tbReviewAnswers);
            ActionBar actionBar = getSupportActionBar();
            if(actionBar==null){
                throw new Exception("Error actionBar is null");
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            // SRC_ATOP keeps the arrow's shape and paints it white.
            Drawable upArrow = context.getResources().getDrawable(R.drawable.custom_up_button);
            upArrow.setColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);

            tvExerciseName = findViewById(R.id.tvExerciseName);

            // Matches the session exercise's exerciseId against serverId, skipping assessment
            // tests. findFirst returns null when nothing matches, and the next line would then
            // throw.
            Exercise exercise = realm.where(Exercise.class).equalTo("serverId", sessionExercise.getExerciseId()).equalTo("isAssessmentTest", false).findFirst();

            // A null set number prints as nothing, so the label reads the name followed by a
            // space.
            String setName = exercise.getSetNo()!=null?exercise.getSetNo():"";
            tvExerciseName.setText(exercise.getName()+" "+setName);


            // The header is found by enrollment, program session, session exercise and
            // non-assessment together; the first match is used.
            answerHeader  = realm.where(AnswerHeader.class).equalTo("enrollmentId", enrollment.getId()).and().
                    equalTo("programSessionUuid", programSession.getUuid()).and().
                    equalTo("sessionExerciseUuid", sessionExercise.getUuid()).and().
                    equalTo("isAssessmentTest", false).findFirst();


            tvScore = findViewById(R.id.tvScore);
            // The exercise's points, as its row in the exercise list shows them: for example, 7 of
            // 10 shows "Points: 7/10".
            tvScore.setText("Points: " +answerHeader.getCorrectTotalPoints() + "/" + answerHeader.getExerciseTotalPoints() );


        } catch (Exception e) {
            throw new Exception("showExerciseNameAndScore error " + e.getMessage());
        }
    }


    /**
     * Lists every StudentAnswer whose answerHeaderId equals the header's uuid.
     */
    private void loadAnsweredQuestions() {

        rvAnsweredQuestions = findViewById(R.id.rvAnsweredQuestions);

        RealmResults<StudentAnswer> studentAnswerRealmResults = realm.where(StudentAnswer.class).equalTo("answerHeaderId",
                answerHeader.getUuid()).findAll();
        // load() makes the results ready before the isLoaded check below.
        studentAnswerRealmResults.load();

        if (studentAnswerRealmResults.isLoaded()) {

            // copyFromRealm makes unmanaged copies, so the adapter's list stays readable after
            // onDestroy closes the Realm.
            ArrayList<StudentAnswer> studentAnswerList = new ArrayList<>(realm.copyFromRealm(studentAnswerRealmResults));

            rvAnsweredQuestions.setLayoutManager(new LinearLayoutManager(context));

            answeredQuestionsAdapter = new AnsweredQuestionsAdapter(context, studentAnswerList);
            rvAnsweredQuestions.setAdapter(answeredQuestionsAdapter);
            answeredQuestionsAdapter.notifyDataSetChanged();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every item, so the menu event is always treated as handled.
        return true;
    }
}
