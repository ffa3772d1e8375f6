/*
 * Shows a student's answered subject entrance exam for one course at a school, with the exam name
 * and a points score. The school, course and enrollment ids all come from the intent.
 * loadAssessmentExerciseQuestions uses these ids to set the exercise and answerHeader fields and
 * bind detached answer copies to the list, and populateUI then reads those fields, so it must run
 * second. Failures in either step are only logged by onCreate. onDestroy closes the Realm opened
 * in onCreate.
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
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class ReviewSubjectEntranceExamResultsActivity extends AppCompatActivity {

    private TextView tvExerciseName, tvScore;
    private RecyclerView rvAnsweredQuestions;
    private AnsweredQuestionsAdapter answeredQuestionsAdapter;
    private Context context;
    ArrayList<StudentAnswer> studentAnswerArrayList;
    private Realm realm;
    private Exercise exercise;
    private AnswerHeader answerHeader;
    private int schoolId, enrollmentId;
    private String courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.review_answers_activity);

            // Open the default Realm instance
            realm = Realm.getDefaultInstance();

            context = this;

            if(getIntent() != null){
                // When extras are absent, the ids stay 0 and the course id stays null, and the
                // queries below run with those values.
                schoolId = getIntent().getIntExtra("company_id",0);
                courseId = getIntent().getStringExtra("course_id");
                enrollmentId = getIntent().getIntExtra("enrollment_id",0);
            }

            loadAssessmentExerciseQuestions();

            populateUI();

        }catch (Exception ex){
            Debugger.logD("onCreate error "+ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private void loadAssessmentExerciseQuestions() {

        rvAnsweredQuestions=findViewById(R.id.rvAnsweredQuestions);

        // Takes the first subject entrance exam that matches both the school and the course; it is
        // null if none do.
        exercise = realm.where(Exercise.class).equalTo("companyId", schoolId).and()
                .equalTo("isSubjectEntranceExam", true).and().equalTo("courseId",courseId).findFirst();

        // The header is matched only by enrollment and the subject-exam flag, not by course, so
        // the first such header of the enrollment is used.
        answerHeader = realm.where(AnswerHeader.class).equalTo("isSubjectEntranceExam", true)
                .and().equalTo("enrollmentId", enrollmentId).findFirst();

        // load blocks on the asynchronous query, so isLoaded holds below; a missing header throws
        // on getUuid, and onCreate logs it.
        RealmResults<StudentAnswer> studentAnswersRealmResults=realm.where(StudentAnswer.class).equalTo("answerHeaderId", answerHeader.getUuid()).findAllAsync();
        studentAnswersRealmResults.load();

        if(studentAnswersRealmResults.isLoaded()) {
            // These are unmanaged copies, so the list does not follow later database changes and
            // outlives the Realm.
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

            // SRC_ATOP tints the up icon white and keeps its shape.
            Drawable drawable = context.getResources().getDrawable(R.drawable.custom_up_button);
            drawable.setColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(drawable);


            tvExerciseName=findViewById(R.id.tvExerciseName);
            tvExerciseName.setText(exercise.getName());

            tvScore=findViewById(R.id.tvScore);
            // Shows points, so 18 of 20 points shows "Points: 18/20".
            tvScore.setText("Points: "+answerHeader.getCorrectTotalPoints()+"/"+answerHeader.getExerciseTotalPoints());


        }catch (Exception ex){
            // The wrapped message carries the cause's class name through toString, and onCreate
            // logs it.
            throw new Exception("Error initializing toolBar: "+ex.toString());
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
        // Returns true for all items, so none reach the superclass handler.
        return true;
    }



}
