/*
 * Runs a timed entrance exam for one school: the questions of that school's entrance-exam exercise
 * are read from Realm and shown one at a time, and the answers are collected in memory until
 * submission. onCreate reads the intent extras, starts the countdown and then loads the questions.
 * The Next and Prev handlers save the shown answer with updateAnswers before questionIdx moves,
 * and the per-type loaders draw the new question and set currentExerciseQuestion. On submit or
 * expiry, UploadAnswer either sends the answers as JSON and stores the server's score, or
 * saveOfflineAnswers scores them locally. Both paths write the header and answers to Realm and end
 * in the score dialog or finish. questionIdx, currentExerciseQuestion, selectedChoice and the two
 * lists are shared by all of these methods.
 */
package com.drarovik.yiasintelex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.loopj.android.http.Base64;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.dialogFragments.LoadingDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.ViewImageDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.UserSession;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds one exam attempt; the Realm opened in onCreate serves every query here and
 * is closed in onDestroy.
 */
public class TakeEntranceExamActivity extends AppCompatActivity {

    /**
     * Matched by an exact, case-sensitive string switch against QuestionType.getName(). A type
     * whose name matches none of these constants is not drawn, saved or scored by this class.
     */
    private static final String QUESTION_MULTIPLE_CHOICE = "Multiple Choice";
    private static final String QUESTION_TRUE_FALSE = "True or False";
    private static final String QUESTION_FILL_IN_THE_BLANK = "Fill in the blank";
    private static final String QUESTION_ENUMERATION = "Enumeration";
    private static final String QUESTION_ESSAY = "Essay";
    private static final String QUESTION_IDENTIFICATION = "Identification";

    /**
     * A single header for this attempt. Its fields are filled either by saveOfflineAnswers or by
     * UploadAnswer.onPostExecute, and showScore reads them back.
     */
    private AnswerHeader answerHeader = new AnswerHeader();
    /**
     * Questions in the same order as exerciseQuestionRealmResults, so one questionIdx picks a
     * question and its exercise-question row from both; the loaders rely on this when they set
     * currentExerciseQuestion.
     */
    private ArrayList<Question> questionArrayList = new ArrayList<>();
    /**
     * In-memory answers, at most one per exercise question, because updateAnswers removes any
     * earlier answer for the shown question before it adds one. Nothing is written to Realm until
     * saveStudentAnswer runs at submission.
     */
    private ArrayList<StudentAnswer> studentAnswerArrayList = new ArrayList<>();
    /**
     * Writes a decimal point whatever the device's locale, so its text parses back as a double.
     */
    private DecimalFormat averageFormat = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
    private Context context;
    private EditText etInputText;
    /**
     * Exercise-question row of the question on screen. updateAnswers and the add methods tag
     * answers with its uuid, so a loader must set it for the shown question before that question's
     * answer is saved.
     */
    private ExerciseQuestion currentExerciseQuestion = new ExerciseQuestion();
    /**
     * companyId picks the school whose entrance exam is loaded, questionIdx is the shown
     * question's index, and remainingSeconds is the countdown length taken from the intent.
     */
    private int companyId, questionIdx = 0, remainingSeconds = 0;
    private ImageView ivQuestionImage;
    private Button btnNext, btnPrev;
    private ProgressBar pbDownloadingImage;
    /**
     * Choice checked on the current multiple-choice or true/false question, or null when none is;
     * loadQuestionChoice resets it for each question it draws.
     */
    private QuestionChoice selectedChoice;
    private RadioGroup radioGroup;
    /**
     * Exercise-question rows of this exam; their order defines the order in which questions are
     * shown.
     */
    private RealmResults<ExerciseQuestion> exerciseQuestionRealmResults;
    private Realm realm;
    private TextView tvQuestionText, tvQuestionNo, tvTimer, tvClockTimer;
    /**
     * timeStart and timeEnd are expected in MM/dd/yy HH:mm form; they are shown on screen and
     * copied into the offline header. timeLimit is shown as given.
     */
    private String timeEnd, timeStart, timeLimit;
    /**
     * True from the timer's start until onFinish; its negation is sent as the timer-expired flag,
     * both in the upload JSON and in the offline header.
     */
    private boolean mTimerRunning;
    private CountDownTimer mCountDownTimer;
    /**
     * Milliseconds left, updated on each tick and formatted by updateCountDownText.
     */
    private long timeLeftInMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questionnaire_activity);
        // Default Realm used by every query in this class.
        realm = Realm.getDefaultInstance();
        context = this;
        // Missing extras fall back to 0 for the numbers and to null for the strings.
        if (getIntent() != null) {
            companyId = getIntent().getIntExtra("company_id", 0);
            timeStart = getIntent().getStringExtra("TIME_START");
            timeEnd = getIntent().getStringExtra("TIME_END");
            timeLimit = getIntent().getStringExtra("TIME_LIMIT");
            remainingSeconds = getIntent().getIntExtra("REMAINING_SECONDS", 0);
        }
        // initializeUI starts the countdown before loadEntranceExamsQuestions fills
        // questionArrayList, which is why onFinish checks the list before it calls updateAnswers.
        initializeUI();
        loadEntranceExamsQuestions();
    }

    @Override
    protected void onDestroy() {
        // Closes the Realm instance opened in onCreate. Realm objects read through it must not be
        // used after this, so the countdown is stopped first.
        mCountDownTimer.cancel();
        realm.close();
        super.onDestroy();
    }

    private void initializeUI() {
        tvQuestionText = findViewById(R.id.tvQuestionText);
        tvQuestionNo = findViewById(R.id.tvQuestionNo);
        ivQuestionImage = findViewById(R.id.ivQuestionImage);
        pbDownloadingImage = findViewById(R.id.pbDownloadingImage);
        radioGroup = findViewById(R.id.rgChoices);
        btnNext = findViewById(R.id.btnNext);
        btnPrev = findViewById(R.id.btnPrev);
        etInputText = findViewById(R.id.etInputText);

        tvTimer = findViewById(R.id.tvTimer);
        tvClockTimer = findViewById(R.id.tvClockTimer);

        // Reformats the 24-hour start and end times to 12-hour form with AM/PM; for example, 15:30
        // becomes 03:30 PM. Both display strings stay empty if either parse fails, since
        // formatting runs only after both parses.
        SimpleDateFormat input = new SimpleDateFormat("MM/dd/yy HH:mm");
        SimpleDateFormat output = new SimpleDateFormat("MM/dd/yy hh:mm aa");
        String displayTimeStart = "", displayTimeEnd = "";
        try {
            Date startDate = input.parse(timeStart);
            Date endDate = input.parse(timeEnd);

            displayTimeStart = output.format(startDate);
            displayTimeEnd = output.format(endDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        tvTimer.setText("Time limit:" + timeLimit + "\n"
                + "Time Start:" + displayTimeStart + "\n"
                + "Time End:" + displayTimeEnd);

        startTimer();
    }

    private void startTimer() {
        // REMAINING_SECONDS comes from the intent. For example, 1800 gives 1,800,000 ms with one
        // tick per second. A value of 0 expires at once, inside start(), so the flag is set before.
        timeLeftInMillis = TimeUnit.SECONDS.toMillis(remainingSeconds);
        mTimerRunning = true;
        // Created on the main thread, so onTick and onFinish run there and may change views
        // directly.
        mCountDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // timeLeftInMillis holds the milliseconds left and is read by updateCountDownText.
                timeLeftInMillis = millisUntilFinished;
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                mTimerRunning = false;
                // Looks up this school's entrance-exam exercise again, only to read its
                // auto-submit flag.
                Exercise exercise = realm.where(Exercise.class)
                        .equalTo("companyId", companyId).and()
                        .equalTo("isEntranceExam", true)
                        .findFirst();

                // Expiry time, used as the finish time when the answers are stored offline.
                String timeFinished = DateFormat.format("MM/dd/yyyy kk:mm:ss", Calendar.getInstance().getTime()).toString();
                if (exercise != null) {
                    // With auto-submit, the current screen's answer is saved first so the upload or
                    // the local save includes it; an exam opened with no time left expires before
                    // its questions load, with no answer on screen. Without a network connection,
                    // the answers are scored locally with the expiry time.
                    if (exercise.isAutoSubmit()) {
                        if (!questionArrayList.isEmpty()) updateAnswers();
                        if (Utility.haveNetworkConnection(context)) {
                            // mTimerRunning is already false here, so the upload reports the timer
                            // as expired.
                            new UploadAnswer(context, params()).execute();
                        } else saveOfflineAnswers(timeFinished);
                    } else {
                        tvClockTimer.setText("Timer Expired");
                        tvClockTimer.setTextColor(context.getResources().getColor(R.color.colorRed));
                        // Runs the current Next listener once as a click from code. It saves the
                        // shown answer through updateAnswers and redraws the same question before
                        // the listener is replaced below.
                        btnNext.performClick();
                        // From now on every Next tap, on any question, opens the expired dialog
                        // instead of moving on; Prev still works.
                        btnNext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Opps");
                                builder.setIcon(R.drawable.icon_wrong);
                                builder.setMessage("Timer expired. Unable to submit");
                                builder.setCancelable(false);
                                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Scores and stores the answers locally. Because
                                        // mTimerRunning is false, saveOfflineAnswers then finishes
                                        // the activity without the score dialog.
                                        saveOfflineAnswers(timeFinished);
                                    }
                                });

                                builder.create().show();
                            }
                        });

                    }
                }
            }
        }.start();
    }

    private void updateCountDownText() {
        // Splits the milliseconds into clock fields. For example, 3,725,000 ms is 3,725 s, which
        // gives 1 hour, (3,725 % 3,600) / 60 = 2 minutes and 5 seconds, shown as 1:02:05.
        int hours = (int) (timeLeftInMillis / 1000 / 3600);
        int minutes = (int) ((timeLeftInMillis / 1000) % 3600) / 60;
        int seconds = (int) (timeLeftInMillis / 1000) % 60;

        String timeLeftFormatted;
        // The hour field appears only when at least one hour is left; below that the text is
        // mm:ss, such as 09:05.
        if (hours > 0) {
            timeLeftFormatted = String.format(Locale.getDefault(),
                    "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeLeftFormatted = String.format(Locale.getDefault(),
                    "%02d:%02d", minutes, seconds);
        }
        // minutes is the minute field within the hour, so this is true in the last minute overall
        // and also in the first minute of any hour, such as 1:00:30.
        if (minutes < 1) {
            tvClockTimer.setText("Remaining Time: " + timeLeftFormatted);
            tvClockTimer.setTextColor(context.getResources().getColor(R.color.colorRed));
            // Called once per tick, so the label flips visibility about once a second, one second
            // after each tick.
            blinkTextView();
        }
        tvClockTimer.setText("Remaining Time: " + timeLeftFormatted);
    }

    private void blinkTextView() {
        // Handler made on the calling thread, which is the main thread when this runs from onTick,
        // so the posted toggle runs where views may be changed.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The one-second wait happens on a new background thread so the main thread is
                    // not blocked; an interrupt only ends the wait early.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // INVISIBLE keeps the label's space, so the layout does not shift while it
                        // blinks.
                        if (tvClockTimer.getVisibility() == View.VISIBLE) {
                            tvClockTimer.setVisibility(View.INVISIBLE);
                        } else {
                            tvClockTimer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    private void loadEntranceExamsQuestions() {

        // Only the first entrance-exam exercise for this school is used. Without one, nothing
        // below runs: no questions load and Next and Prev get no handlers here.
        Exercise exercise = realm.where(Exercise.class)
                .equalTo("companyId", companyId).and()
                .equalTo("isEntranceExam", true)
                .findFirst();

        if (exercise != null) {

            exerciseQuestionRealmResults = realm
                    .where(ExerciseQuestion.class)
                    .equalTo("exerciseId", exercise.getServerId())
                    .findAllAsync();

            // load() blocks until the async query is done, so the isLoaded check below holds and
            // the rows can be read at once.
            exerciseQuestionRealmResults.load();
            // The first row becomes the current exercise question before anything is drawn.
            currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

            if (exerciseQuestionRealmResults.isLoaded()) {
                // Fills questionArrayList in the same order as the rows, which keeps the two lists
                // indexable by the same questionIdx.
                for (ExerciseQuestion exerciseQuestion : exerciseQuestionRealmResults) {

                    Question question = realm.where(Question.class)
                            .equalTo("uuid", exerciseQuestion.getQuestionId())
                            .findFirst();
                    questionArrayList.add(question);
                }
            }

            // The greeting shows the school and exam names only when the school row exists.
            School school = realm.where(School.class).equalTo("id", companyId).findFirst();
            if (school != null) {
                Toasty.info(context, school.getName() + " " + exercise.getName() +
                                "\n Do your best!",
                        Toast.LENGTH_LONG).show();
            }

            // Saves the shown answer before questionIdx changes, because updateAnswers reads the
            // question at questionIdx and currentExerciseQuestion. On the first question nothing
            // moves and the answer is only saved.
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAnswers();
                    if (questionIdx != 0) {
                        questionIdx--;
                        loadQuestionsImage();
                        tvQuestionText.setText(Html.fromHtml(questionArrayList.get(questionIdx).getName()));
                        loadByQuestionType();
                        updateProgress(questionIdx, questionArrayList.size());
                    }
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAnswers();
                    // Advances only while a later question exists. On the last question, a real
                    // tap on Next becomes the submit step; a click from code only redraws it.
                    if (questionIdx >= 0 && (questionIdx < questionArrayList.size() - 1 || !btnNext.isPressed())) {
                        // Only a real tap advances; programmatic clicks just show the current question
                        if (btnNext.isPressed()) questionIdx++;
                        // Redraws in the order image, question text, type-specific input, then the
                        // "n of total" label; the type loaders also set currentExerciseQuestion
                        // for the next save.
                        loadQuestionsImage();
                        tvQuestionText.setText(Html.fromHtml(questionArrayList.get(questionIdx).getName()));
                        loadByQuestionType();
                        updateProgress(questionIdx, questionArrayList.size());
                    } else {
                        // Reached by a tap on the last question. It counts stored StudentAnswer
                        // rows in Realm whose exercise question is the current one. If that count
                        // equals the number of questions, the confirmation dialog opens directly;
                        // otherwise validateAnswers checks the in-memory answers.
                        RealmResults<StudentAnswer> studentAnswerRealmResults = realm.where(StudentAnswer.class)
                                .equalTo("exerciseQuestionId", currentExerciseQuestion.getUuid())
                                .findAllAsync();
                        studentAnswerRealmResults.load();
                        if (studentAnswerRealmResults.isLoaded()) {
                            if (questionArrayList.size() == studentAnswerRealmResults.size())
                                showConfirmationDialog();
                            else validateAnswers();
                        }
                    }
                }
            });

            // A click from code: isPressed() is false, so the first branch draws question 0
            // without moving. The updateAnswers call before it finds nothing to store, because the
            // field is empty and no choice is selected yet.
            btnNext.performClick();
        }
    }

    private void loadQuestionChoice() {
        try {
            // Clears the previous question's choice, so a choice is kept only when it is restored
            // below or checked by the student.
            selectedChoice = null;
            ivQuestionImage.setVisibility(View.GONE);
            radioGroup.setVisibility(View.VISIBLE);
            etInputText.setVisibility(View.GONE);
            // Drops the previous question's buttons before new ones are added; clearCheck leaves
            // the group with no checked id.
            radioGroup.removeAllViews();
            radioGroup.clearCheck();

            RealmResults<QuestionChoice> questionChoiceRealmResults = realm
                    .where(QuestionChoice.class)
                    .equalTo("questionId", questionArrayList.get(questionIdx).getUuid())
                    .findAll();

            questionChoiceRealmResults.load();
            // Sets the row of the shown question so that updateAnswers tags the chosen answer with
            // it.
            currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

            int counter = 0;
            for (final QuestionChoice questionChoice : questionChoiceRealmResults) {
                counter++;

                final RadioButton radioButton = new RadioButton(context);
                // Ids 1, 2, 3 and so on are unique within the group, which the RadioGroup needs in
                // order to keep only one button checked.
                radioButton.setId(counter);
                radioButton.setLayoutParams(new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                radioButton.setPadding(10, 10, 10, 10);
                radioButton.setTextSize(25);
                radioButton.setText(questionChoice.getName());

                // A choice with an image gets it decoded from Base64 and, once Glide delivers the
                // bitmap, drawn at 200×200 pixels to the left of its text.
                if (questionChoice.getImage() != null) {

                    byte[] imageByteArray = Base64.decode(questionChoice.getImage(), Base64.DEFAULT);
                    Glide.with(this).asBitmap()
                            .load(imageByteArray)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    Drawable myDrawable = new BitmapDrawable(getResources(), resource);

                                    radioButton.setText(questionChoice.getName());
                                    myDrawable.setBounds(0, 0, 200, 200);
                                    radioButton.setCompoundDrawables(myDrawable, null, null, null);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }

                // Set before the restore below, so checking a restored button also records
                // selectedChoice; unchecking never clears it.
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) selectedChoice = questionChoice;
                    }
                });

                // Restores an earlier answer for this question by matching its choice id, and
                // stops trying once one choice has been restored. setChecked runs before addView,
                // and the group takes a checked button as its checked one when the button is
                // added.
                if (selectedChoice == null) {

                    for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                        if (studentAnswer.getExerciseQuestionId()
                                .equals(exerciseQuestionRealmResults.get(questionIdx).getUuid())) {
                            if (studentAnswer.getQuestionsChoicesId().equals(questionChoice.getUuid())) {
                                selectedChoice = questionChoice;
                                radioButton.setChecked(true);
                            }
                        }
                    }
                }
                radioGroup.addView(radioButton);

            }
        } catch (Exception e) {
            // Errors are only logged; the question then shows whatever buttons were added before
            // the error.
            Debugger.logD("Error loading question choice: " + e.toString());
        }
    }

    private void loadByQuestionType() {

        // Picks the input view from the question type's name. With no type row or an unknown name,
        // no loader runs, so the previous question's input view and currentExerciseQuestion stay
        // as they were.
        QuestionType questionType = realm.where(QuestionType.class)
                .equalTo("uuid", questionArrayList.get(questionIdx).getQuestionType())
                .findFirst();
        if (questionType != null) {
            switch (questionType.getName()) {
                case QUESTION_MULTIPLE_CHOICE:
                case QUESTION_TRUE_FALSE:
                    loadQuestionChoice();
                    break;
                case QUESTION_FILL_IN_THE_BLANK:
                    loadFillInTheBlankInputText();
                    break;
                case QUESTION_ENUMERATION:
                    loadEnumerationInputText();
                    break;
                case QUESTION_ESSAY:
                    loadEssayInputText();
                    break;
                case QUESTION_IDENTIFICATION:
                    loadIdentificationInputText();
                    break;
            }
        }
    }

    /**
     * Appends a new answer with a fresh uuid and the field's text for the shown question.
     * updateAnswers calls it only after removing any earlier answer for the same exercise
     * question.
     */
    private void addFillInTheBlankAnswers() {
        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            studentAnswer.setFillInTheBlanks(etInputText.getText().toString());

            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addFillInTheBlank answer:" + e.toString());
        }
    }

    /**
     * Stores what is on screen for the question at questionIdx, and must run before questionIdx
     * changes. Answers are matched to the question through currentExerciseQuestion's uuid, so that
     * field must belong to the shown question.
     */
    private void updateAnswers() {

        QuestionType questionType = realm.where(QuestionType.class)
                .equalTo("uuid", questionArrayList.get(questionIdx).getQuestionType())
                .findFirst();
        if (questionType != null) {
            switch (questionType.getName()) {
                case QUESTION_FILL_IN_THE_BLANK:
                    // matches("") is true only for empty text. Non-empty text replaces an earlier
                    // answer unless it is identical. Empty text deletes the earlier answer, so
                    // clearing the field leaves the question unanswered.
                    if (!etInputText.getText().toString().matches("")) {

                        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId()
                                    .equals(currentExerciseQuestion.getUuid())) {

                                // After a removal the method returns at once, so the for-each
                                // never advances its iterator over the changed list and no
                                // ConcurrentModificationException is thrown.
                                if (studentAnswer.getFillInTheBlanks() != null && studentAnswer.getFillInTheBlanks()
                                        .equals(etInputText.getText().toString())) return;
                                else studentAnswerArrayList.remove(studentAnswer);

                                addFillInTheBlankAnswers();
                                return;
                            }
                        }
                        addFillInTheBlankAnswers();
                    } else {
                        for (StudentAnswer studentAnswer : studentAnswerArrayList)
                            if (studentAnswer.getExerciseQuestionId()
                                    .equals(currentExerciseQuestion.getUuid())) {
                                // The break right after the removal likewise keeps the loop from
                                // stepping over the changed list.
                                studentAnswerArrayList.remove(studentAnswer);
                                break;
                            }
                    }
                    break;
                case QUESTION_MULTIPLE_CHOICE:
                case QUESTION_TRUE_FALSE:
                    // With no checked choice, any earlier answer for this question stays
                    // unchanged.
                    if (selectedChoice == null) return;

                    for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                        if (studentAnswer.getExerciseQuestionId()
                                .equals(currentExerciseQuestion.getUuid())) {

                            // For the same choice there is nothing to do. For a different choice,
                            // the old answer is removed and replaced: an answer for choice A
                            // followed by checking B leaves one answer, for B.
                            if (studentAnswer.getQuestionsChoicesId()
                                    .equals(selectedChoice.getUuid())) return;
                            else studentAnswerArrayList.remove(studentAnswer);

                            addChoicesAnswer();
                            return;
                        }
                    }
                    addChoicesAnswer();
                    break;
                case QUESTION_ENUMERATION:
                    // Same replace-or-delete rules as fill in the blank, with the text kept in the
                    // enumeration field as typed.
                    if (!etInputText.getText().toString().matches("")) {

                        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId()
                                    .equals(currentExerciseQuestion.getUuid())) {

                                if (studentAnswer.getEnumeration() != null && studentAnswer.getEnumeration()
                                        .equals(etInputText.getText().toString())) return;
                                else studentAnswerArrayList.remove(studentAnswer);

                                addEnumerationAnswers();
                                return;
                            }
                        }
                        addEnumerationAnswers();

                    } else for (StudentAnswer studentAnswer : studentAnswerArrayList)
                        if (studentAnswer.getExerciseQuestionId()
                                .equals(currentExerciseQuestion.getUuid())) {
                            studentAnswerArrayList.remove(studentAnswer);
                            break;
                        }
                    break;
                case QUESTION_ESSAY:
                    // Same replace-or-delete rules, with the text kept in the essay field.
                    if (!etInputText.getText().toString().matches("")) {

                        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId()
                                    .equals(currentExerciseQuestion.getUuid())) {

                                if (studentAnswer.getEssay() != null && studentAnswer.getEssay()
                                        .equals(etInputText.getText().toString())) return;
                                else studentAnswerArrayList.remove(studentAnswer);

                                addEssayAnswers();
                                return;
                            }
                        }
                        addEssayAnswers();
                    } else for (StudentAnswer studentAnswer : studentAnswerArrayList)
                        if (studentAnswer.getExerciseQuestionId()
                                .equals(currentExerciseQuestion.getUuid())) {
                            studentAnswerArrayList.remove(studentAnswer);
                            break;
                        }
                    break;
                case QUESTION_IDENTIFICATION:
                    // Same replace-or-delete rules, with the text kept in the identification
                    // field.
                    if (!etInputText.getText().toString().matches("")) {

                        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId()
                                    .equals(currentExerciseQuestion.getUuid())) {

                                if (studentAnswer.getIdentification() != null && studentAnswer.getIdentification()
                                        .equals(etInputText.getText().toString())) return;
                                else studentAnswerArrayList.remove(studentAnswer);
                                addIdentificationAnswers();
                                return;
                            }
                        }
                        addIdentificationAnswers();
                    } else for (StudentAnswer studentAnswer : studentAnswerArrayList)
                        if (studentAnswer.getExerciseQuestionId()
                                .equals(currentExerciseQuestion.getUuid())) {
                            studentAnswerArrayList.remove(studentAnswer);
                            break;
                        }
                    break;
            }
        }
    }

    /**
     * Records selectedChoice's uuid for the shown question; updateAnswers returns before reaching
     * this when selectedChoice is null.
     */
    private void addChoicesAnswer() {
        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            studentAnswer.setQuestionsChoicesId(selectedChoice.getUuid());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());

            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addChoicesAnswer answer:" + e.toString());
        }
    }

    /**
     * Same as addFillInTheBlankAnswers, except that the whole field text is stored as the
     * enumeration answer, without splitting.
     */
    private void addEnumerationAnswers() {
        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            studentAnswer.setEnumeration(etInputText.getText().toString());

            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addEnumeration answer:" + e.toString());
        }
    }

    /**
     * Same as addFillInTheBlankAnswers, except that the text is stored as the essay answer.
     */
    private void addEssayAnswers() {
        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            studentAnswer.setEssay(etInputText.getText().toString());

            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addEssayAnswers answer:" + e.toString());
        }
    }

    /**
     * Same as addFillInTheBlankAnswers, except that the text is stored as the identification
     * answer.
     */
    private void addIdentificationAnswers() {

        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            studentAnswer.setIdentification(etInputText.getText().toString());

            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addIdentificationAnswers answer:" + e.toString());
        }
    }

    /**
     * Only questions with an image show the image views.
     */
    private void loadQuestionsImage() {
        // The previous question's image goes first, so a question without one shows none.
        ivQuestionImage.setVisibility(View.GONE);
        pbDownloadingImage.setVisibility(View.GONE);
        if (questionArrayList.get(questionIdx).getImage() != null &&
                !questionArrayList.get(questionIdx).getImage().isEmpty()) {


            ivQuestionImage.setVisibility(View.GONE);
            // The spinner shows until Glide delivers the decoded bitmap, which then takes its
            // place.
            pbDownloadingImage.setVisibility(View.VISIBLE);

            // The image is stored as Base64 text; it is decoded once and the bytes are shared by
            // the viewer and by Glide.
            final byte[] imageByteArray = Base64.decode(questionArrayList.get(questionIdx).getImage(), Base64.DEFAULT);

            // Tapping the image opens it in ViewImageDialogFragment, with the decoded bytes under
            // the IMAGE_URL key.
            ivQuestionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewImageDialogFragment viewImageDialogFragment = new ViewImageDialogFragment();
                    Bundle args = new Bundle();
                    args.putByteArray("IMAGE_URL", imageByteArray);
                    viewImageDialogFragment.setArguments(args);
                    viewImageDialogFragment.show(getSupportFragmentManager(), "VIEW_IMAGE");
                }
            });

            Glide.with(this).asBitmap()
                    .load(imageByteArray)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            pbDownloadingImage.setVisibility(View.GONE);
                            ivQuestionImage.setVisibility(View.VISIBLE);
                            ivQuestionImage.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Shows the text field for a fill-in-the-blank question and refills it with the earlier answer
     * for the same exercise question, if there is one.
     */
    private void loadFillInTheBlankInputText() {

        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);
        // Cleared first so that the previous question's text never carries over when there is no
        // earlier answer.
        etInputText.setText("");
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
            if (studentAnswer.getExerciseQuestionId()
                    .equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(studentAnswer.getFillInTheBlanks());
                break;
            }
        }
    }

    /**
     * Same as the fill-in-the-blank loader, refilling the field from the stored enumeration text.
     */
    private void loadEnumerationInputText() {

        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);
        etInputText.setText("");
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
            if (studentAnswer.getExerciseQuestionId()
                    .equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(studentAnswer.getEnumeration());
                break;
            }
        }
    }

    /**
     * Same as the fill-in-the-blank loader, refilling the field from the stored essay text.
     */
    private void loadEssayInputText() {

        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);
        etInputText.setText("");
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
            if (studentAnswer.getExerciseQuestionId()
                    .equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(studentAnswer.getEssay());
                break;
            }
        }
    }

    /**
     * Same as the fill-in-the-blank loader, refilling the field from the stored identification
     * text.
     */
    private void loadIdentificationInputText() {


        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);
        etInputText.setText("");
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
            if (studentAnswer.getExerciseQuestionId()
                    .equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(studentAnswer.getIdentification());
                break;
            }
        }
    }

    /**
     * Shows the one-based position; questionIdx 0 of 10 questions shows "1 of 10".
     */
    private void updateProgress(int questionIdx, int size) {
        tvQuestionNo.setText((questionIdx + 1) + " of " + size);
    }

    /**
     * Asks before the final submission. Cancel only closes the dialog, leaving the student on the
     * last question to review. Continue uploads when a connection exists, or otherwise scores and
     * stores locally with the current time as the finish time.
     */
    private void showConfirmationDialog() {
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setTitle("Submit Answers?");
            builder.setIcon(R.drawable.ic_warning);
            builder.setMessage("Click Cancel to Review.");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (Utility.haveNetworkConnection(context)) {

                            new UploadAnswer(context, params()).execute();

                        } else {
                            String timeFinished = DateFormat.format("MM/dd/yyyy kk:mm:ss",
                                    Calendar.getInstance().getTime()).toString();
                            saveOfflineAnswers(timeFinished);
                        }

                    } catch (Exception e) {
                        Utility.showError(getSupportFragmentManager(), "Error saving/uploading answers: " + e.toString());
                    }

                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // Not cancelable, so the student must pick one of the two buttons.
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error showing confirmation dialog: " + e.toString());
        }
    }

    /**
     * Scores the answers locally and stores the header unsynced. This is used when there is no
     * network or after the timer expired without auto-submit. Any exception is logged and shown
     * as an error.
     */
    private void saveOfflineAnswers(String timeFinished) {
        try {

            // A new header id for each call; saveStudentAnswer ties the answers to it below.
            String answerHeaderId = UUID.randomUUID().toString();
            answerHeader.setUuid(answerHeaderId);
            answerHeader.setEnrollmentId(UserSession.getEnrollmentId(context));
            answerHeader.setTimeStart(timeStart);
            answerHeader.setTimeEnd(timeEnd);


            // totalEarned adds points for right answers and totalPointsWrong counts wrong ones.
            // Answers whose question or type row is missing count in neither.
            int totalEarned = 0;
            int totalPointsWrong = 0;
            for (StudentAnswer studentAnswer : studentAnswerArrayList) {


                Question question = realm.where(Question.class)
                        .equalTo("uuid", studentAnswer.getQuestionsId())
                        .findFirst();

                if (question != null) {

                    QuestionType questionType = realm.where(QuestionType.class)
                            .equalTo("uuid", question.getQuestionType())
                            .findFirst();

                    if (questionType != null) {
                        switch (questionType.getName()) {
                            case QUESTION_FILL_IN_THE_BLANK:

                                // Exact, case-sensitive comparison with the stored answer.
                                if (question.getFillInTheBlankAnswer().equals(studentAnswer.getFillInTheBlanks()))
                                    totalEarned++;
                                else totalPointsWrong++;
                                break;
                            case QUESTION_MULTIPLE_CHOICE:
                            case QUESTION_TRUE_FALSE:

                                // All choices of the question are read, and scoring stops at the
                                // first one marked correct; if none is marked correct, the answer
                                // counts neither way.
                                RealmResults<QuestionChoice> choices =
                                        realm.where(QuestionChoice.class)
                                                .equalTo("questionId", studentAnswer.getQuestionsId())
                                                .findAll();

                                // Only the first correct choice is compared against the answer
                                for (QuestionChoice questionChoice : choices) {
                                    if (questionChoice.isCorrect()) {
                                        if (studentAnswer.getQuestionsChoicesId().equals(questionChoice.getUuid()))
                                            totalEarned++;
                                        else totalPointsWrong++;
                                        break;
                                    }
                                }
                                break;
                            case QUESTION_ENUMERATION:
                                Keywords keywords = realm.where(Keywords.class)
                                        .equalTo("questionId", studentAnswer.getQuestionsId())
                                        .findFirst();

                                // Without a keyword row the answer counts as neither earned nor
                                // wrong. It is earned when it lists every keyword of the question.
                                if (keywords == null) break;
                                if (Keywords.allListedIn(realm, studentAnswer.getQuestionsId(), studentAnswer.getEnumeration()))
                                    totalEarned++;
                                else totalPointsWrong++;
                                break;
                            case QUESTION_ESSAY:
                                RealmResults<Keywords> keywordsRealmResults = realm.where(Keywords.class)
                                        .equalTo("questionId", studentAnswer.getQuestionsId())
                                        .findAll();
                                // Counts keywords found as case-sensitive substrings of the essay.
                                // Example: keywords "cell", "atom" and "energy", an essay
                                // containing the first two, and a required count of 2 give 2 >= 2,
                                // so the answer is earned.
                                int essayHit = 0;
                                for (Keywords keyword : keywordsRealmResults)
                                    if (studentAnswer.getEssay().contains(keyword.getName()))
                                        essayHit++;

                                // parseInt throws on text that is not a whole number; the catch
                                // below then shows the error, and nothing is saved.
                                int requiredHit = Integer.parseInt(question.getEssayKeywordHitRequired());
                                if (essayHit >= requiredHit) totalEarned++;
                                else totalPointsWrong++;
                                break;
                            case QUESTION_IDENTIFICATION:
                                // Only the first keyword row of the question is compared, exactly
                                // and case-sensitively.
                                Keywords identification = realm.where(Keywords.class)
                                        .equalTo("questionId", studentAnswer.getQuestionsId())
                                        .findFirst();

                                if (identification == null) break;
                                if (identification.getName().equals(studentAnswer.getIdentification())) {

                                    // Both branches add the question's equivalent points, so a
                                    // right 3-point answer adds 3 to totalEarned while any wrong
                                    // answer adds 1 to totalPointsWrong. For example, one right
                                    // 3-point answer and one wrong answer give 3 / (3 + 1) = 75%.
                                    if (question.getEquivalentPoints() != 1)
                                        totalEarned += question.getEquivalentPoints();
                                    else totalEarned++;
                                } else totalPointsWrong++;
                                break;
                        }
                    }
                }
            }


            // Total items is the number of stored answers, so unanswered questions are not counted
            // in it.
            answerHeader.setTotalItems(studentAnswerArrayList.size());

            // Percentage is earned / (earned + wrong) * 100, rounded through the "00.00" pattern.
            // For example, 7 earned and 3 wrong give 70.0. Answers that count neither way do not
            // affect it, and with nothing scored it is 0.
            double numerator = Double.parseDouble(String.valueOf(totalEarned));
            double denominator = numerator + Double.parseDouble(String.valueOf(totalPointsWrong));


            double answer = denominator == 0 ? 0 : numerator / denominator;
            double percent = 100;
            answer *= percent;
            // Example: 2 earned out of 3 gives 66.666…, which is formatted as "66.67" and parsed
            // back to 66.67.
            double finalAnswer = Double.parseDouble(averageFormat.format(answer));

            answerHeader.setPercentage(finalAnswer);
            // Passed against this school's entrance exam passing grade, on the same 0–100 scale.
            Exercise exercise = realm.where(Exercise.class)
                    .equalTo("companyId", companyId).and()
                    .equalTo("isEntranceExam", true)
                    .findFirst();
            if (exercise != null)
                answerHeader.setPassed(finalAnswer >= Double.parseDouble(exercise.getPassingGrade()));


            // The answers are saved with the header id before the header itself.
            saveStudentAnswer(answerHeaderId);
            answerHeader.setAssessmentTest(true);
            answerHeader.setEntranceExam(true);
            answerHeader.setTimeFinished(timeFinished);
            // mTimerRunning is false only after onFinish, so a save made from the expired dialog
            // or by the offline auto-submit is marked as expired.
            answerHeader.setTimerExpired(!mTimerRunning);
            answerHeader.setSynced(false);
            answerHeader.setTotalCorrect(totalEarned);
            answerHeader.save(answerHeader, realm);

            // After expiry the activity just closes; otherwise the score dialog is shown.
            if (!mTimerRunning) finish();
            else showScore();
        } catch (Exception e) {
            Debugger.logD("saveOfflineAnswers " + e.getMessage());
            Utility.showError(getSupportFragmentManager(), "Error saving answers: " + e.toString());
        }
    }

    private void showScore() {
        // The answers are in, so an expiry under the score dialog must not submit them again.
        mCountDownTimer.cancel();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.score, null);

        // Shows the earned total over the item count, such as "7/10".
        String sScore = answerHeader.getTotalCorrect() + "/" +
                answerHeader.getTotalItems();
        TextView tvScore = view.findViewById(R.id.tvScore);
        tvScore.setText(sScore);

        ProgressBar pbScore = view.findViewById(R.id.pbScore);
        // The progress bar takes the percentage truncated to an int, so 66.67 shows as 66.
        pbScore.setProgress((int) answerHeader.getPercentage());

        TextView tvSuccessMessage = view.findViewById(R.id.tvSuccessMessage);
        // The pass flag comes from the server online, or from the passing grade offline.
        if (answerHeader.isTimerExpired())
            tvSuccessMessage.setText("Timer expired. Results auto submitted and recorded.");
        else if (answerHeader.isPassed()) tvSuccessMessage.setText(
                "Entrance Exam Passed! You may now enroll. Please return to Schools Screen.");
        else tvSuccessMessage.setText("Entrance Exam Failed. Please return to Schools Screen.");

        // Not cancelable; Confirm sets RESULT_OK and closes the activity.
        new MaterialStyledDialog.Builder(this)
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.ribbon2)
                .setCustomView(view)
                .setPositiveText("Confirm")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Writes each in-memory answer to Realm under the given header id. Both submission paths call
     * it before the header is saved.
     */
    private void saveStudentAnswer(String answerHeaderId) {
        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
            studentAnswer.setAnswerHeaderId(answerHeaderId);
            studentAnswer.setQuestionsId(studentAnswer.getQuestionsId());
            studentAnswer.setExerciseQuestionId(studentAnswer.getExerciseQuestionId());
            studentAnswer.save(studentAnswer, realm);
        }
    }

    /**
     * Compares the number of in-memory answers with the number of exercise-question rows. With
     * fewer answers, a dialog sends the student to the first unanswered question; otherwise the
     * confirmation dialog opens.
     */
    private void validateAnswers() {
        try {
            if (studentAnswerArrayList.size() < exerciseQuestionRealmResults.size()) {


                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setTitle("Invalid submission");
                builder.setIcon(R.drawable.icon_wrong);
                builder.setMessage("Some question/s has no answer");
                builder.setCancelable(false);
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        goToUnansweredQuestion();
                    }
                });

                builder.create().show();
            } else showConfirmationDialog();
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error validating answers: " + e.toString());
        }
    }

    /**
     * Jumps to the first question, in list order, that no answer carries the question id of, and
     * redraws it as Prev and Next do. It needs no updateAnswers call, because the Next tap that
     * led here already saved the shown answer. If every question is answered, nothing changes.
     */
    private void goToUnansweredQuestion() {
        try {

            for (int i = 0; i < questionArrayList.size(); i++) {
                boolean answered = false;

                for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                    if (questionArrayList.get(i).getUuid().equals(studentAnswer.getQuestionsId())) {
                        answered = true;
                        break;
                    }
                }

                if (!answered) {
                    questionIdx = i;
                    loadQuestionsImage();
                    tvQuestionText.setText(Html.fromHtml(questionArrayList.get(questionIdx).getName()));
                    loadByQuestionType();
                    updateProgress(questionIdx, questionArrayList.size());
                    break;
                }
            }
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error going to unanswered question: " + e.toString());
        }
    }

    /**
     * Builds the upload body: exam flags, enrollment and timer state, then one entry per question
     * in list order. Each entry holds either the student's answer or, for an unanswered question,
     * its choices. If anything throws before the entity is built, the error is logged and null is
     * returned.
     */
    private StringEntity params() {
        StringEntity se = null;
        JSONObject jsonObj = new JSONObject();

        try {

            // The exercise fields are sent once an entrance-exam course is stored, and are taken
            // from this school's entrance-exam exercise, the one whose questions are shown.
            Course course = realm.where(Course.class)
                    .equalTo("isEntranceExam", true)
                    .findFirst();
            if (course != null) {
                Exercise exercise = realm.where(Exercise.class)
                        .equalTo("isEntranceExam", true)
                        .equalTo("companyId", companyId)
                        .findFirst();

                if (exercise != null) {
                    jsonObj.put("is_entrance_exam", exercise.isEntranceExam());
                    jsonObj.put("is_post_test", exercise.isPostTest());
                    jsonObj.put("is_assessment_test", exercise.isAssessmentTest());
                    jsonObj.put("is_auto_submit", exercise.isAutoSubmit());
                    jsonObj.put("company", exercise.getCompanyId());
                    jsonObj.put("is_exercise_only", exercise.isExerciseOnly());
                    jsonObj.put("is_session_exercise", exercise.isSessionExercise());
                    jsonObj.put("exercise_id", exercise.getServerId());
                }
            }


            jsonObj.put("enrollment", UserSession.getEnrollmentId(context));
            jsonObj.put("is_disqualified", false);
            // True once onFinish has run, as on the auto-submit path.
            jsonObj.put("is_timer_expired", !mTimerRunning);
            jsonObj.put("from_mobile", true);
            // This body is built only after a connection was found, as both callers check
            // haveNetworkConnection first.
            jsonObj.put("from_mobile_offline", false);
            JSONArray questionJsonArray = new JSONArray();

            for (Question question : questionArrayList) {
                boolean hasAnswer = false;
                // For each question, only the first answer whose question id matches is sent.
                for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                    if (!studentAnswer.getQuestionsId().equals(question.getUuid())) continue;

                    // Both stay empty when the type row is missing or its name matches no case.
                    String answer = "", questionType = "";
                    QuestionType type = realm.where(QuestionType.class)
                            .equalTo("uuid", question.getQuestionType())
                            .findFirst();
                    if (type != null) {
                        switch (type.getName()) {
                            case QUESTION_MULTIPLE_CHOICE:
                            case QUESTION_TRUE_FALSE:
                                // Choice questions send the chosen choice's uuid; the text types
                                // send the typed text.
                                answer = studentAnswer.getQuestionsChoicesId();
                                questionType = type.getName();
                                break;
                            case QUESTION_FILL_IN_THE_BLANK:
                                answer = studentAnswer.getFillInTheBlanks();
                                questionType = type.getName();
                                break;
                            case QUESTION_ENUMERATION:
                                answer = studentAnswer.getEnumeration();
                                questionType = type.getName();
                                break;
                            case QUESTION_ESSAY:
                                answer = studentAnswer.getEssay();
                                questionType = type.getName();
                                break;
                            case QUESTION_IDENTIFICATION:
                                answer = studentAnswer.getIdentification();
                                questionType = type.getName();
                                break;

                        }
                    }


                    // The exercise question is this exam's row for the question id, as the same
                    // question can belong to other exercises. Without it, the answered question
                    // is left out of the array.
                    ExerciseQuestion exerciseQuestion =
                            realm.where(ExerciseQuestion.class)
                                    .equalTo("questionId", question.getUuid())
                                    .equalTo("exerciseId", currentExerciseQuestion.getExerciseId())
                                    .findFirst();

                    if (exerciseQuestion != null) {

                        // Answered entry: the question uuid, the exercise-question uuid, the
                        // answer, and the type name nested as question_type.name.
                        JSONObject questionTypeJsonObject = new JSONObject();
                        JSONObject questionJsonObject = new JSONObject();
                        questionJsonObject.put("uuid", question.getUuid());
                        questionJsonObject.put("exercise_question", exerciseQuestion.getUuid());
                        questionJsonObject.put("answer", answer);
                        questionTypeJsonObject.put("name", questionType);
                        questionJsonObject.put("question_type", questionTypeJsonObject);

                        questionJsonArray.put(questionJsonObject);
                    }
                    // Set even when the exercise-question row is missing, so the unanswered branch
                    // below does not run for this question.
                    hasAnswer = true;
                    break;
                }

                // Unanswered question: sends its ids and, for choice types, every choice with its
                // uuid, name and question id. The switch runs only when the question has at least
                // one choice row; otherwise the type name stays empty and no answer key is
                // written. Without the exercise-question row, an empty object is still added.
                if (!hasAnswer) {
                    JSONArray questionChoicesJsonArray = new JSONArray();
                    JSONObject questionJsonObject = new JSONObject();
                    JSONObject questionTypeJsonObject = new JSONObject();
                    ExerciseQuestion exerciseQuestion = realm.where(ExerciseQuestion.class)
                            .equalTo("questionId", question.getUuid())
                            .equalTo("exerciseId", currentExerciseQuestion.getExerciseId())
                            .findFirst();
                    if (exerciseQuestion != null) {

                        Question realmQuestion = realm.where(Question.class)
                                .equalTo("uuid", exerciseQuestion.getQuestionId())
                                .findFirst();

                        questionJsonObject.put("uuid", exerciseQuestion.getQuestionId());
                        questionJsonObject.put("exercise_question", exerciseQuestion.getUuid());
                        if (realmQuestion != null) {

                            RealmResults<QuestionChoice> choices = realm.where(QuestionChoice.class)
                                    .equalTo("questionId", realmQuestion.getUuid())
                                    .findAll();

                            String questionType = "";
                            QuestionType type = realm.where(QuestionType.class)
                                    .equalTo("uuid", realmQuestion.getQuestionType())
                                    .findFirst();

                            if (choices.size() != 0 && type != null) {
                                switch (type.getName()) {
                                    case QUESTION_MULTIPLE_CHOICE:
                                    case QUESTION_TRUE_FALSE:

                                        for (QuestionChoice questionChoice : choices) {
                                            JSONObject questionChoiceJsonObject = new JSONObject();
                                            questionChoiceJsonObject.put("uuid", questionChoice.getUuid());
                                            questionChoiceJsonObject.put("name", questionChoice.getName());
                                            questionChoiceJsonObject.put("questionId", questionChoice.getQuestionId());
                                            questionChoicesJsonArray.put(questionChoiceJsonObject);
                                        }
                                        questionType = type.getName();
                                        break;
                                    case QUESTION_FILL_IN_THE_BLANK:
                                    case QUESTION_ENUMERATION:
                                    case QUESTION_ESSAY:
                                    case QUESTION_IDENTIFICATION:
                                        questionJsonObject.put("answer", "");
                                        questionType = type.getName();
                                        break;
                                }
                            }

                            questionTypeJsonObject.put("name", questionType);
                            questionJsonObject.put("question_type", questionTypeJsonObject);
                            questionJsonObject.put("question_choices", questionChoicesJsonArray);
                        }
                    }

                    questionJsonArray.put(questionJsonObject);
                }
                // Putting the same array on each pass keeps the key pointing at the growing array;
                // with no questions the key is never added.
                jsonObj.put("questions", questionJsonArray);
            }

            se = new StringEntity(jsonObj.toString());
        } catch (
                Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }
        return se;
    }

    /**
     * Sends the answers in the background behind a loading dialog. Then, on the main thread, it
     * either shows the server's error or stores the returned score and shows it.
     */
    public class UploadAnswer extends AsyncTask<String, Integer, String> {

        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
        private Context context;
        private String message = "";
        private StringEntity stringEntity;
        /**
         * Written by the listener during doInBackground and read in onPostExecute.
         */
        private boolean isFailed;

        /**
         * Status code from onFailure. When it is 2, onPostExecute parses the message as JSON and
         * shows it; other failures are wrapped in a JSON object with an empty title.
         */
        private int errCode;

        private UploadAnswer(Context context, StringEntity stringEntity) {
            this.context = context;
            this.stringEntity = stringEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Bundle args = new Bundle();
            args.putString("MESSAGE", "Uploading...");
            loadingDialogFragment.setArguments(args);
            // The dialog is made non-cancelable so it stays until onPostExecute dismisses it.
            loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");
            loadingDialogFragment.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                // The listener only records the outcome; onPostExecute sees it only if the
                // callbacks ran before uploadOnlineAnswers returned.
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String responseMessage) {
                        message = responseMessage;
                        isFailed = false;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {
                    }

                    @Override
                    public void onFailure(int statusCode, String responseMessage, String requestType) {
                        message = responseMessage;
                        isFailed = true;
                        UploadAnswer.this.errCode = statusCode;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                });

                transactionData.uploadOnlineAnswers(stringEntity);
            } catch (Exception e) {
                Debugger.logD("failed " + e.getMessage());
                // Appends to any message already set and marks the upload as failed.
                message += "FAILED";
                isFailed = true;
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                // The loading dialog is dismissed first, so it closes on success, failure and
                // parse errors alike.
                loadingDialogFragment.dismiss();
                if (isFailed) {
                    if (errCode == 2) {
                        JSONObject jsonObject = new JSONObject(message);
                        Utility.showServerErrorDialog(context, jsonObject.toString());
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("title", "");
                        jsonObject.put("message", message);
                        Utility.showServerErrorDialog(context, jsonObject.toString());
                    }
                } else {
                    // The response must hold every key read below. A missing key throws, the
                    // exception is only logged, and no score is stored or shown.
                    JSONObject jsonObject = new JSONObject(message);


                    // A new header id; the answers are saved under it before the header fields are
                    // filled from the response.
                    String answerHeaderId = UUID.randomUUID().toString();
                    saveStudentAnswer(answerHeaderId);

                    answerHeader.setUuid(answerHeaderId);
                    answerHeader.setEnrollmentId(UserSession.getEnrollmentId(context));
                    answerHeader.setPercentage(jsonObject.getDouble("score_percentage"));
                    answerHeader.setPassed(jsonObject.getBoolean("passed"));
                    answerHeader.setTotalCorrect(jsonObject.getInt("total_correct"));
                    answerHeader.setTotalItems(jsonObject.getInt("total_items"));
                    answerHeader.setExerciseTotalPoints(jsonObject.getInt("exercise_total_points"));
                    answerHeader.setCorrectTotalPoints(jsonObject.getInt("correct_total_points"));
                    answerHeader.setEntranceExam(jsonObject.getBoolean("is_entrance_exam"));
                    answerHeader.setDisqualified(jsonObject.getBoolean("is_disqualified"));
                    answerHeader.setTimerExpired(jsonObject.getBoolean("is_timer_expired"));
                    answerHeader.setAssessmentTest(true);

                    // Marked synced, unlike the offline header, which is stored with synced false.
                    answerHeader.setSynced(true);
                    answerHeader.save(answerHeader, realm);

                    // showScore cancels the timer, so the countdown cannot fire while the score
                    // dialog is open.
                    showScore();
                }
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }
}
