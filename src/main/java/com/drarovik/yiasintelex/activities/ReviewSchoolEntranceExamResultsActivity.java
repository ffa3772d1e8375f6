/*
 * Shows a student's answered school entrance exam, with the exam name and a points score. onCreate
 * opens a Realm and reads the school id from the intent. loadAssessmentExerciseQuestions then sets
 * the exercise and answerHeader fields and binds detached answer copies to the list, and
 * populateUI uses those fields for the toolbar and score, so it must run second. Exceptions from
 * either step end in onCreate's catch, which only logs them. onDestroy closes the Realm opened in
 * onCreate.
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
import com.drarovik.yiasintelex.utils.UserSession;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class ReviewSchoolEntranceExamResultsActivity extends AppCompatActivity {

    private TextView tvExerciseName, tvScore;
    private RecyclerView rvAnsweredQuestions;
    private AnsweredQuestionsAdapter answeredQuestionsAdapter;
    private Context context;
    private Realm realm;
    private Exercise exercise;
    private AnswerHeader answerHeader;
    private int schoolId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.review_answers_activity);

            // Open the default Realm instance
            realm = Realm.getDefaultInstance();

            context = this;

            if(getIntent() != null){
                // When the extra is missing, the school id defaults to 0, and the exercise query
                // uses that value as it is.
                schoolId = getIntent().getIntExtra("company_id",0);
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

        // Takes the first entrance exam of the school and ties it to no course; when none match it
        // is null, and populateUI then fails on getName.
        exercise = realm.where(Exercise.class).equalTo("companyId", schoolId).and()
                .equalTo("isEntranceExam", true).findFirst();

        // The enrollment id comes from the intent's "enrollment_id" (sent by the entrance exams
        // list), else from the stored session. If no entrance exam header exists, findFirst
        // returns null and getUuid throws into onCreate's catch.
        answerHeader = realm.where(AnswerHeader.class).equalTo("enrollmentId", getIntent().getIntExtra("enrollment_id", UserSession.getEnrollmentId(context))).and()
                .equalTo("isEntranceExam", true).findFirst();

        // The query is asynchronous, and load blocks until it finishes, so isLoaded is true and
        // the copy below sees the complete results.
        RealmResults<StudentAnswer> studentAnswersRealmResults=realm.where(StudentAnswer.class).equalTo("answerHeaderId", answerHeader.getUuid()).findAllAsync();
        studentAnswersRealmResults.load();

        if(studentAnswersRealmResults.isLoaded()) {
            // copyFromRealm detaches the answers, so the adapter still holds them after the Realm
            // is closed.
            ArrayList<StudentAnswer> studentAnswerArrayList =new ArrayList<>(realm.copyFromRealm(studentAnswersRealmResults));
            rvAnsweredQuestions.setLayoutManager(new LinearLayoutManager(context));
            answeredQuestionsAdapter = new AnsweredQuestionsAdapter(context,studentAnswerArrayList);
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

            // Paints the up icon white with SRC_ATOP, which keeps the icon's shape.
            Drawable drawable = getResources().getDrawable(R.drawable.custom_up_button);
            drawable.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(drawable);

            tvExerciseName=findViewById(R.id.tvExerciseName);
            tvExerciseName.setText(exercise.getName());

            tvScore=findViewById(R.id.tvScore);
            // Shows points rather than item counts; 45 of 60 points shows "Points: 45/60".
            tvScore.setText("Points: "+answerHeader.getCorrectTotalPoints()+"/"+answerHeader.getExerciseTotalPoints());


        }catch (Exception ex){
            // toString keeps the exception's class name, so a failure with no message, such as a
            // NullPointerException, still logs its type instead of just "null".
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
        // Consumes every item, whether or not it is the home button.
        return true;
    }



}
