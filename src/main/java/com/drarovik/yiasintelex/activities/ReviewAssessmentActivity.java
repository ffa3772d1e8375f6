/*
 * Shows the read-only results of an enrollment's assessment test: the exercise name, the score,
 * and a list of the stored student answers. onCreate opens a Realm and reads the enrollment from
 * the intent. loadAssessmentExerciseQuestions then fills the shared exercise and answerHeader
 * fields and binds the answers, and populateUI reads those fields, so the two must run in that
 * order. Any failure is caught in onCreate and only logged, which leaves the screen partly filled.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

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
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class ReviewAssessmentActivity extends AppCompatActivity {

    private TextView tvExerciseName, tvScore;
    private RecyclerView rvAnsweredQuestions;
    private AnsweredQuestionsAdapter answeredQuestionsAdapter;
    private Context context;
    /**
     * Detached copies of the header's answers, used as the adapter's data.
     */
    private ArrayList<StudentAnswer> studentAnswerArrayList;
    private Realm realm;
    private Exercise exercise;
    private AnswerHeader answerHeader;
    private Enrollment enrollment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.review_answers_activity);

            // Open the default Realm instance
            realm = Realm.getDefaultInstance();

            context = this;

            if(getIntent() != null){
                // The enrollment supplies the course id used to find the exercise and the id used
                // to find the answer header; if the extra is absent, the queries below throw and
                // onCreate logs the error.
                enrollment = getIntent().getParcelableExtra("ENROLLMENT");
            }

            loadAssessmentExerciseQuestions();

            populateUI();

        }catch (Exception ex){
            Debugger.logD("onCreate error "+ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the getDefaultInstance call in onCreate, so the instance is released together
        // with the activity.
        realm.close();
        super.onDestroy();
    }

    private void loadAssessmentExerciseQuestions() {

        rvAnsweredQuestions=findViewById(R.id.rvAnsweredQuestions);

        // Takes the first exercise of the enrollment's course that is an assessment test and not
        // an entrance exam; findFirst gives null when none match, and that surfaces in populateUI.
        exercise = realm.where(Exercise.class).equalTo("courseId", enrollment.getCourseId()).and()
                .equalTo("isAssessmentTest", true).and().equalTo("isEntranceExam", false).findFirst();

        answerHeader = realm.where(AnswerHeader.class).equalTo("enrollmentId", enrollment.getId()).and()
                .equalTo("isAssessmentTest", true).findFirst();

        // findAll runs synchronously, so load and isLoaded below pass at once; if no header was
        // found, getUuid throws here and nothing is bound.
        RealmResults<StudentAnswer> studentAnswersRealmResults=realm.where(StudentAnswer.class).equalTo("answerHeaderId", answerHeader.getUuid()).findAll();
        studentAnswersRealmResults.load();

        if(studentAnswersRealmResults.isLoaded()) {
            // copyFromRealm makes unmanaged copies, so the adapter's list stays readable after
            // onDestroy closes the Realm.
            studentAnswerArrayList=new ArrayList<>(realm.copyFromRealm(studentAnswersRealmResults));
            rvAnsweredQuestions.setLayoutManager(new LinearLayoutManager(context));
            answeredQuestionsAdapter =new AnsweredQuestionsAdapter(context,studentAnswerArrayList);
            rvAnsweredQuestions.setAdapter(answeredQuestionsAdapter);
            answeredQuestionsAdapter.notifyDataSetChanged();
        }
    }

    private void populateUI() throws Exception{

        try {

            Toolbar tbReviewAnswers=findViewById(R.id.tbReviewAnswers);
            setSupportActionBar(tbReviewAnswers);

            ActionBar actionBar = getSupportActionBar();
            if(actionBar == null)
                throw new Exception("Error actionBar is null");

            actionBar.setDisplayHomeAsUpEnabled(true);

            // SRC_ATOP keeps the icon's shape and paints its visible pixels white.
            Drawable drawable = context.getResources().getDrawable(R.drawable.custom_up_button);
            drawable.setColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(drawable);


            tvExerciseName=findViewById(R.id.tvExerciseName);
            tvExerciseName.setText(exercise.getName());

            tvScore=findViewById(R.id.tvScore);
            // Counts items rather than points; 7 correct of 10 shows "Points: 7/10".
            tvScore.setText("Points: "+answerHeader.getTotalCorrect()+"/"+answerHeader.getTotalItems());


        }catch (Exception ex){
            // Re-wraps any failure, including a null exercise or header, and onCreate catches and
            // logs it.
            throw new Exception("Error initializing toolBar: "+ex.getMessage());
        }

    }

    // Handle the toolbar up button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so no selection reaches the superclass handler.
        return true;
    }



}
