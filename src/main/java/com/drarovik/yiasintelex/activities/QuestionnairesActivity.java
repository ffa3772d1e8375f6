/*
 * Runs a timed questionnaire for one session exercise. It loads the exercise's questions from
 * Realm, shows them one at a time as text input or radio choices, and holds the answers in memory.
 * It then submits them to the server or, with no network, grades and stores them in Realm.
 * onCreate reads the launch extras, initializeUI starts the countdown, and loadQuestions wires the
 * two navigation buttons and renders the first question through a programmatic next click. Each
 * navigation step first calls updateAnswers to capture the screen into studentAnswerArrayList,
 * keyed by currentExerciseQuestion, and only then moves questionIdx and re-renders. Submission
 * runs from showConfirmationDialog or the timer's onFinish into either UploadAnswer, which sends
 * params() and stores the server's score, or saveOfflineAnswers, which scores locally.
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
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.entity.StringEntity;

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

public class QuestionnairesActivity extends AppCompatActivity {
    private TextView tvQuestionText, tvQuestionNo;
    private EditText etInputText;
    private Button btnNext, btnPrev;
    private ImageView ivQuestionImage;
    private ProgressBar pbDownloadingImage;
    /**
     * Opened in onCreate and closed in onDestroy; every query and save in this activity goes
     * through this one instance.
     */
    private Realm realm;
    /**
     * These four are read from the launch intent. Their ids are copied into the answer header and
     * into the upload body, so submission needs all of them to be present.
     */
    private Enrollment enrollment;
    private ProgramSession programSession;
    private SessionExercise sessionExercise;
    private CourseProgram courseProgram;
    private Context context;
    private RadioGroup radioGroup;
    /**
     * The choice checked on the current choice-type screen. loadQuestionChoice resets it to null
     * on each render and fills it from a held answer or from the radio listener. updateAnswers
     * then treats null as "no new choice", so a previously held answer is kept.
     */
    private QuestionChoice selectedChoice;
    /**
     * One header object reused for the result. saveOfflineAnswers or UploadAnswer.onPostExecute
     * fills and saves it, and showScore reads it afterwards.
     */
    private AnswerHeader answerHeader = new AnswerHeader();
    /**
     * Built by walking exerciseQuestionRealmResults in order, one entry per row, so questionIdx
     * points at matching positions in both. An entry is null when no Question row has that uuid.
     */
    private ArrayList<Question> questionArrayList = new ArrayList<>();
    /**
     * questionIdx is the position of the question on screen; it starts at 0 and only the button
     * handlers and goToUnansweredQuestion move it. remainingSeconds comes from the
     * REMAINING_SECONDS extra and defaults to 0.
     */
    private int questionIdx = 0, remainingSeconds = 0;
    /**
     * The ExerciseQuestion row of the question on screen. The render methods set it from
     * questionIdx, and updateAnswers uses its uuid as the key of the answer to replace. Because of
     * that, updateAnswers must run before questionIdx changes.
     */
    private ExerciseQuestion currentExerciseQuestion = new ExerciseQuestion();
    /**
     * The answers held so far. updateAnswers removes any earlier answer for the same exercise
     * question before adding one, so it keeps at most one per exercise question. The list is
     * written to Realm only on submission.
     */
    private ArrayList<StudentAnswer> studentAnswerArrayList = new ArrayList<>();
    /**
     * Writes a decimal point whatever the device's locale, so its text parses back as a double.
     */
    private DecimalFormat averageFormat = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
    private CountDownTimer mCountDownTimer;
    /**
     * True from startTimer until onFinish. Submission reads its negation as "timer expired", and
     * saveOfflineAnswers uses it to choose between finish() and showScore.
     */
    private boolean mTimerRunning;
    /**
     * The time left as last reported by onTick, which updateCountDownText turns into text.
     */
    private long timeLeftInMillis;
    private TextView tvTimer, tvClockTimer;
    /**
     * The exercise's question rows, in query order. validateAnswers compares its size with the
     * held answers.
     */
    private RealmResults<ExerciseQuestion> exerciseQuestionRealmResults;

    /**
     * Raw launch strings. timeStart and timeEnd are expected as "MM/dd/yy HH:mm" and are also
     * copied to the offline answer header; timeLimit is only displayed.
     */
    private String timeLimit, timeEnd, timeStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questionnaire_activity);
        realm = Realm.getDefaultInstance();
        context = this;

        // A missing extra leaves its field null, or 0 for the seconds. loadQuestions needs
        // SESSION_EXERCISE at once to query the questions.
        if (getIntent() != null) {
            enrollment = getIntent().getParcelableExtra("ENROLLMENT");
            programSession = getIntent().getParcelableExtra("PROGRAM_SESSION");
            sessionExercise = getIntent().getParcelableExtra("SESSION_EXERCISE");
            courseProgram = getIntent().getParcelableExtra("COURSE_PROGRAM");
            timeStart = getIntent().getStringExtra("TIME_START");
            timeEnd = getIntent().getStringExtra("TIME_END");
            timeLimit = getIntent().getStringExtra("TIME_LIMIT");
            remainingSeconds = getIntent().getIntExtra("REMAINING_SECONDS", 0);
        }

        // initializeUI starts the countdown before loadQuestions fills questionArrayList. Ticks
        // are delivered later through the main looper, but a zero-second timer finishes inside
        // start() while the list is still empty.
        initializeUI();
        loadQuestions();
    }

    @Override
    protected void onDestroy() {
        // Stopped first, so a countdown that outlives the screen never reaches the closed realm.
        mCountDownTimer.cancel();
        realm.close();
        super.onDestroy();
    }

    private void initializeUI() {
        try {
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

            // Both formats use the device's default locale. Example: a start of 14:30 is shown as
            // 02:30 followed by the locale's AM/PM marker.
            SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yy HH:mm");
            SimpleDateFormat desiredFormat = new SimpleDateFormat("MM/dd/yy hh:mm aa");

            Date startDate = null, endDate = null;
            String displayTimeStart = "", displayTimeEnd = "";
            try {
                // A ParseException is caught here and leaves both display strings empty. Any other
                // exception, such as a null extra, ends the method at the outer catch, which only
                // logs it, and startTimer is then not reached.
                startDate = inputFormat.parse(timeStart);
                endDate = inputFormat.parse(timeEnd);
                displayTimeStart = desiredFormat.format(startDate);
                displayTimeEnd = desiredFormat.format(endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The time limit is shown exactly as received. The start and end use the 12-hour
            // display strings, or empty text when parsing failed.
            tvTimer.setText("Time limit:" + this.timeLimit + "\nTime Start:" + displayTimeStart + "\nTime End:" + displayTimeEnd);

            // Started here, in initializeUI, so a countdown exists only when every lookup and
            // format above succeeded.
            startTimer();

        } catch (Exception e) {
            Debugger.logD("initializeUI error" + e.getMessage());
        }
    }

    private void startTimer() {
        timeLeftInMillis = TimeUnit.SECONDS.toMillis(remainingSeconds);
        // Ticks every 1000 ms. Example: REMAINING_SECONDS of 90 gives 90,000 ms, so about 90
        // ticks. With the default 0, start() calls onFinish at once, so the flag is set before it.
        mTimerRunning = true;
        mCountDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stored so updateCountDownText and any later reader see the latest remaining
                // time.
                timeLeftInMillis = millisUntilFinished;
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                mTimerRunning = false;
                // Taken when the timer ends and passed on as the finish time of an offline save.
                String currentDate = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss", Calendar.getInstance().getTime());

                if (sessionExercise.isAutoSubmit()) {
                    // Captures the question on screen before submitting, since that answer would
                    // otherwise exist only in the views.
                    updateAnswers();
                    if (Utility.haveNetworkConnection(context)) {
                        // mTimerRunning is already false here, so params() sends is_timer_expired
                        // as true. On success the upload ends in showScore.
                        new UploadAnswer(context, params()).execute();
                    } else {
                        // With no network the answers are graded locally. Since the timer is no
                        // longer running, saveOfflineAnswers closes the activity with finish()
                        // instead of showing a score.
                        saveOfflineAnswers(currentDate);
                    }
                } else {
                    // Without auto-submit, the student keeps the screen but can no longer submit
                    // through the next button.
                    tvClockTimer.setText("Timer Expired");
                    tvClockTimer.setTextColor(context.getResources().getColor(R.color.colorRed));
                    // Saves the current screen through the old listener before it is replaced
                    // below. It does not advance or submit, because performClick is not a press.
                    btnNext.performClick();
                    // Only the next button's listener is replaced; the previous button still saves
                    // and navigates.
                    btnNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Opps");
                            builder.setIcon(R.drawable.icon_wrong);
                            builder.setMessage("Timer expired. Unable to submit");
                            builder.setCancelable(false);
                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirm saves locally whatever the connectivity, and the
                                    // save then ends with finish() because the timer has stopped.
                                    saveOfflineAnswers(currentDate);
                                }
                            });

                            builder.create().show();

                        }
                    });
                }
            }
        };
        // Kept before start(), which runs onFinish at once when no time is left; the auto-submit
        // there can throw on the still empty question list.
        mCountDownTimer.start();
    }

    private void updateCountDownText() {
        // All three parts come from whole seconds, so a fraction is dropped. Example: 3,725,000 ms
        // is 3,725 s, giving 1 hour, (3725 % 3600) / 60 = 2 minutes and 5 seconds, shown as
        // "1:02:05". 89,990 ms shows as "01:29".
        int hours = (int) (timeLeftInMillis / 1000) / 3600;
        int minutes = (int) (timeLeftInMillis / 1000 % 3600) / 60;
        int seconds = (int) (timeLeftInMillis / 1000) % 60;

        String timeLeftFormatted;


        if (hours > 0) {
            timeLeftFormatted = String.format(Locale.getDefault(),
                    "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeLeftFormatted = String.format(Locale.getDefault(),
                    "%02d:%02d", minutes, seconds);
        }
        // Checks the minutes part alone. Example: 59,000 ms gives "00:59", which turns the label
        // red and starts a blink step.
        if (minutes < 1) {
            tvClockTimer.setText("Remaining Time: " + timeLeftFormatted);
            tvClockTimer.setTextColor(context.getResources().getColor(R.color.colorRed));

            blinkTextView();
        }

        // Always written, so the label text is refreshed on every tick whatever the branch above
        // did.
        tvClockTimer.setText("Remaining Time: " + timeLeftFormatted);
    }

    private void blinkTextView() {
        // Created on the calling thread, the main thread during ticks, so the post below runs
        // there and may touch the view.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits off the main thread so the tick is not blocked. Each call toggles
                    // visibility once, one second later, so repeated ticks make the label flash.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                // Flips the current visibility, so consecutive ticks alternate between hidden and
                // shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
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

    private void loadQuestions() {
        // Selects the question rows of this exercise. The exercise must have at least one row,
        // because get(questionIdx) with index 0 is read below before any check.
        exerciseQuestionRealmResults = realm.where(ExerciseQuestion.class).
                equalTo("exerciseId", sessionExercise.getExerciseId()).
                findAll();
        exerciseQuestionRealmResults.load();
        // Set here so that the first programmatic next click, whose updateAnswers runs before any
        // render, has a current exercise question.
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        if (exerciseQuestionRealmResults.isLoaded()) {
            for (ExerciseQuestion exerciseQuestion : exerciseQuestionRealmResults) {
                // One lookup per row, in the order of the rows; a missing Question still adds a
                // null entry so positions stay aligned.
                Question question = realm.where(Question.class).equalTo("uuid", exerciseQuestion.getQuestionId()).findFirst();
                questionArrayList.add(question);
            }
        }

        // The previous button does nothing beyond saving when it is already on the first question.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before questionIdx changes, so the answer is filed under the question
                // that was on screen.
                updateAnswers();
                if (questionIdx != 0) {
                    questionIdx--;
                    // Rendering order: image, question text as HTML, type-specific input, then the
                    // "n of m" label.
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
                // Each next click, real or programmatic, first files the screen's answer.
                updateAnswers();
                if (questionIdx >= 0 && (questionIdx < questionArrayList.size() - 1 || !btnNext.isPressed())) {
                    // performClick does not set the pressed state, so programmatic clicks (the
                    // first load and the timer expiry) re-render the current question without
                    // advancing, even on the last one. Only a real tap moves forward. This is what
                    // makes the first click show question 1 rather than question 2.
                    if (btnNext.isPressed()) {
                        questionIdx++;
                    }

                    loadQuestionsImage();
                    tvQuestionText.setText(Html.fromHtml(questionArrayList.get(questionIdx).getName()));
                    loadByQuestionType();
                    updateProgress(questionIdx, questionArrayList.size());
                } else {
                    // Reached by a real tap on the last question. Only the non-assessment exercise
                    // with this server id is looked up.
                    Exercise exercise = realm.where(Exercise.class)
                            .equalTo("serverId", sessionExercise.getExerciseId())
                            .and()
                            .equalTo("isAssessmentTest", false)
                            .findFirst();
                    // Counts the StudentAnswer rows already in Realm for the exercise question on
                    // screen, which is the last one, from any earlier save.
                    RealmResults<StudentAnswer> studentAnswerRealmResults = realm.where(StudentAnswer.class)
                            .equalTo("exerciseQuestionId", currentExerciseQuestion.getUuid())
                            .findAll();
                    studentAnswerRealmResults.load();
                    if (studentAnswerRealmResults.isLoaded()) {
                        // An equal count goes straight to the submit confirmation. Any other
                        // count, a missing exercise row included, goes through validateAnswers,
                        // which checks the in-memory answers. getQuestionCount is text and is
                        // parsed as an integer.
                        if (exercise != null && Integer.parseInt(exercise.getQuestionCount()) == studentAnswerRealmResults.size()) {
                            showConfirmationDialog();
                        } else {
                            validateAnswers();
                        }
                    }
                }
            }
        });

        //load first question
        btnNext.performClick();
    }

    private void loadQuestionChoice() {
        try {
            // Reset before rebuilding, so a previous question's choice never carries over; the
            // restore loop below fills it again from a held answer.
            selectedChoice = null;
            // Hides the question image for choice questions. A Glide load started by
            // loadQuestionsImage that completes after this can still make it visible again.
            ivQuestionImage.setVisibility(View.GONE);
            radioGroup.setVisibility(View.VISIBLE);
            etInputText.setVisibility(View.GONE);
            radioGroup.removeAllViews();
            // The group is emptied and unchecked so the buttons added below are the only ones and
            // a restored check is not fought by an old one.
            radioGroup.clearCheck();
            RealmResults<QuestionChoice> questionChoiceRealmResults = realm.where(QuestionChoice.class)
                    .equalTo("questionId", questionArrayList.get(questionIdx).getUuid())
                    .findAll();
            questionChoiceRealmResults.load();
            currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

            // Button ids run 1, 2, 3, … in query order and restart at 1 on every render, which is
            // possible because all old buttons were removed.
            int uniqueId = 0;
            for (final QuestionChoice questionChoice : questionChoiceRealmResults) {
                uniqueId++;

                final RadioButton radioButton = new RadioButton(context);
                radioButton.setId(uniqueId);
                radioButton.setLayoutParams(new LinearLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT));
                radioButton.setPadding(10, 10, 10, 10);
                radioButton.setTextSize(25);
                radioButton.setText(questionChoice.getName());

                if (questionChoice.getImage() != null) {
                    // The choice image is Base64 text decoded to bytes for Glide. When the image
                    // is null, the button shows text only.
                    byte[] choiceImageByteArray = Base64.decode(questionChoice.getImage(), Base64.DEFAULT);

                    Glide.with(this).
                            asBitmap().
                            load(choiceImageByteArray).
                            into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    Drawable myDrawable = new BitmapDrawable(getResources(), resource);
                                    radioButton.setText(questionChoice.getName());
                                    // The drawable is fixed at 200 by 200 pixels and placed to the
                                    // left of the choice text.
                                    myDrawable.setBounds(0, 0, 200, 200);
                                    radioButton.setCompoundDrawables(myDrawable, null, null, null);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }

                // Set before the restore below, so setChecked(true) there also passes through this
                // listener.
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedChoice = questionChoice;
                        }
                    }
                });

                // Once one choice has been restored, later choices skip the search, so at most one
                // button is checked from a held answer.
                if (selectedChoice == null) {
                    for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                        // An answer matches when it belongs to this exercise question and names
                        // this choice's uuid.
                        if (studentAnswer.getExerciseQuestionId().equals(exerciseQuestionRealmResults.get(questionIdx).getUuid())) {
                            if (studentAnswer.getQuestionsChoicesId().equals(questionChoice.getUuid())) {
                                selectedChoice = questionChoice;
                                radioButton.setChecked(true);
                            }
                        }
                    }
                }
                // Added after it may have been checked, and the group takes it as its checked
                // child.
                radioGroup.addView(radioButton);
            }
        } catch (Exception e) {
            // Any failure while building the choices is only logged, which leaves the group partly
            // filled.
            Debugger.logD("Error loading question choice: " + e.toString());
        }

    }

    private void loadByQuestionType() {
        // Looks up the type by the uuid stored on the question and dispatches on its exact name.
        QuestionType questionType = realm.where(QuestionType.class).
                equalTo("uuid", questionArrayList.get(questionIdx).getQuestionType()).findFirst();
        if (questionType != null) {
            // The names must match these strings exactly. For any other name, or with no
            // QuestionType row, no input is changed and the previous screen's controls stay as
            // they were.
            switch (questionType.getName()) {
                case "Enumeration":
                    loadEnumerationInputText();
                    break;
                case "Fill in the blank":
                    loadFillInTheBlankInputText();
                    break;
                case "Identification":
                    loadIdentificationInputText();
                    break;
                case "Multiple Choice":
                    loadQuestionChoice();
                    break;
                case "True or False":
                    loadQuestionChoice();
                    break;
                case "Essay":
                    loadEssayInputText();
                    break;
            }
        }
    }

    private void loadFillInTheBlankInputText() {
        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);
        // Cleared first, since the one text field is shared by all text types and would otherwise
        // show the previous question's text.
        etInputText.setText("");
        // Sets the key that updateAnswers uses when the screen is next left.
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        // Restores the held fill-in answer for this exercise question; the list holds at most one,
        // so the first match is the answer.
        for (StudentAnswer answer : studentAnswerArrayList) {
            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(answer.getFillInTheBlanks());
                break;
            }
        }
    }

    private void loadEnumerationInputText() {
        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);
        // Cleared and then restored the same way as fill-in, but from the enumeration field of the
        // held answer.
        etInputText.setText("");
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        for (StudentAnswer answer : studentAnswerArrayList) {
            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(answer.getEnumeration());
                break;
            }
        }
    }

    private void loadEssayInputText() {
        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);
        // Same clear-then-restore pattern, reading the held essay text.
        etInputText.setText("");
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        for (StudentAnswer answer : studentAnswerArrayList) {
            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(answer.getEssay());
                break;
            }
        }
    }

    private void loadIdentificationInputText() {
        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);
        // Same clear-then-restore pattern, reading the held identification text.
        etInputText.setText("");
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

        for (StudentAnswer answer : studentAnswerArrayList) {
            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(answer.getIdentification());
                break;
            }
        }
    }

    private void loadQuestionsImage() {
        // The previous question's image goes first, so a question without one shows none.
        ivQuestionImage.setVisibility(View.GONE);
        pbDownloadingImage.setVisibility(View.GONE);
        // The image must be non-null and non-empty Base64 text; otherwise both views stay hidden.
        if (questionArrayList.get(questionIdx).getImage() != null) {
            if (!questionArrayList.get(questionIdx).getImage().isEmpty()) {
                // Hidden behind a progress bar until Glide delivers the bitmap.
                ivQuestionImage.setVisibility(View.GONE);
                pbDownloadingImage.setVisibility(View.VISIBLE);
                // Decoded once and shared by the full-size viewer and the inline load below.
                final byte[] imageByteArray = Base64.decode(questionArrayList.get(questionIdx).getImage(), Base64.DEFAULT);

                // Replaced on each question with an image, so a tap opens the bytes of the
                // question on screen. The bytes travel under the "IMAGE_URL" key.
                ivQuestionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewImageDialogFragment newFragment = new ViewImageDialogFragment();
                        Bundle args = new Bundle();
                        args.putByteArray("IMAGE_URL", imageByteArray);
                        newFragment.setArguments(args);
                        newFragment.show(getSupportFragmentManager(), "VIEW_IMAGE");
                    }
                });

                // Glide.with(this) ties the load to the activity's lifecycle. The callback swaps
                // the progress bar for the bitmap.
                Glide.with(this).
                        asBitmap().
                        load(imageByteArray).
                        into(new CustomTarget<Bitmap>() {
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
    }

    private void updateProgress(int questionIdx, int questionArrayListSize) {
        // Shows a one-based position. Example: index 2 of 10 questions reads "3 of 10".
        tvQuestionNo.setText((questionIdx + 1) + " of " + questionArrayListSize);
    }

    private void updateAnswers() {
        // Works on the question at questionIdx and files under currentExerciseQuestion; both
        // describe the screen still shown, because callers run this before moving.
        QuestionType questionType = realm.where(QuestionType.class).
                equalTo("uuid", questionArrayList.get(questionIdx).getQuestionType()).findFirst();
        if (questionType != null) {
            switch (questionType.getName()) {
                case "Enumeration":
                    // matches("") is true only for empty text, so whitespace alone still counts as
                    // an answer.
                    if (!etInputText.getText().toString().matches("")) {
                        for (StudentAnswer answer : studentAnswerArrayList) {
                            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                // An unchanged answer returns at once and keeps its uuid; a
                                // changed one is replaced by a new StudentAnswer with a new uuid.
                                if (answer.getEnumeration() != null) {
                                    if (answer.getEnumeration().equals(etInputText.getText().toString())) {
                                        return;
                                    }
                                }
                                // The loop returns right after each removal, so the list is never
                                // iterated again after it changed.
                                studentAnswerArrayList.remove(answer);
                                addEnumerationAnswers();

                                return;
                            }
                        }

                        addEnumerationAnswers();
                    } else {
                        // Emptied input removes the held answer, which makes the question count as
                        // unanswered in validateAnswers.
                        for (StudentAnswer answer : studentAnswerArrayList) {
                            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                studentAnswerArrayList.remove(answer);
                                return;
                            }
                        }
                    }
                    break;
                case "Fill in the blank":
                    if (!etInputText.getText().toString().matches("")) {
                        for (StudentAnswer answer : studentAnswerArrayList) {
                            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                if (answer.getFillInTheBlanks() != null) {
                                    if (answer.getFillInTheBlanks().equals(etInputText.getText().toString())) {
                                        return;
                                    }
                                }
                                studentAnswerArrayList.remove(answer);
                                addFillInTheBlankAnswers();
                                return;
                            }
                        }

                        addFillInTheBlankAnswers();
                    } else {
                        for (StudentAnswer answer : studentAnswerArrayList) {
                            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                studentAnswerArrayList.remove(answer);
                                return;
                            }
                        }
                    }
                    break;
                case "Identification":
                    if (!etInputText.getText().toString().matches("")) {
                        for (StudentAnswer answer : studentAnswerArrayList) {
                            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                if (answer.getIdentification() != null) {
                                    if (answer.getIdentification().equals(etInputText.getText().toString())) {
                                        return;
                                    }
                                }
                                studentAnswerArrayList.remove(answer);
                                addIdentificationAnswers();
                                return;
                            }
                        }

                        addIdentificationAnswers();
                    } else {
                        for (StudentAnswer answer : studentAnswerArrayList) {
                            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                studentAnswerArrayList.remove(answer);
                                return;
                            }
                        }
                    }
                    break;
                case "Multiple Choice":
                case "True or False":
                    // With no choice on screen nothing changes: a held answer is neither removed
                    // nor replaced.
                    if (selectedChoice == null) {
                        return;
                    }
                    for (StudentAnswer answer : studentAnswerArrayList) {
                        if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                            // The same choice keeps the existing answer; a different choice
                            // replaces it.
                            if (answer.getQuestionsChoicesId().equals(selectedChoice.getUuid())) {
                                return;
                            }
                            studentAnswerArrayList.remove(answer);
                            addChoicesAnswer();
                            return;
                        }
                    }

                    addChoicesAnswer();
                    break;
                case "Essay":
                    // Essay answers follow the same keep, replace or remove rules as the other
                    // text types.
                    if (!etInputText.getText().toString().matches("")) {
                        for (StudentAnswer answer : studentAnswerArrayList) {
                            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                if (answer.getEssay() != null) {
                                    if (answer.getEssay().equals(etInputText.getText().toString())) {
                                        return;
                                    }
                                }
                                studentAnswerArrayList.remove(answer);
                                addEssayAnswers();
                                return;
                            }
                        }

                        addEssayAnswers();
                    } else {
                        for (StudentAnswer answer : studentAnswerArrayList) {
                            if (answer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                studentAnswerArrayList.remove(answer);
                                return;
                            }
                        }
                    }
                    break;
            }
        }

    }

    private void addChoicesAnswer() {
        try {
            // Each add method builds a fresh answer for the question at questionIdx with a random
            // uuid, fills one answer field and appends it; the caller has already removed any
            // earlier one.
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            // Only called by updateAnswers after its null check, so selectedChoice is set here.
            studentAnswer.setQuestionsChoicesId(selectedChoice.getUuid());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            // The exercise question key is what the render and update methods match on; the
            // question uuid is what grading and goToUnansweredQuestion match on.
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addChoicesAnswer answer:" + e.toString());
        }
    }

    private void addFillInTheBlankAnswers() {
        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            // The fill-in field holds the raw text, compared later character for character in
            // saveOfflineAnswers.
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            studentAnswer.setFillInTheBlanks(etInputText.getText().toString());
            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addFillInTheBlank answer:" + e.toString());
        }
    }

    private void addEnumerationAnswers() {
        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            // Enumeration text is stored as typed; grading reads it through Keywords.
            studentAnswer.setEnumeration(etInputText.getText().toString());
            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addEnumeration answer:" + e.toString());
        }
    }

    private void addEssayAnswers() {
        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            // The essay text is stored as typed; saveOfflineAnswers counts keyword substrings in
            // it.
            studentAnswer.setEssay(etInputText.getText().toString());
            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addEssayAnswers answer:" + e.toString());
        }
    }

    private void addIdentificationAnswers() {
        try {
            StudentAnswer studentAnswer = new StudentAnswer();
            studentAnswer.setUuid(UUID.randomUUID().toString());
            studentAnswer.setQuestionsId(questionArrayList.get(questionIdx).getUuid());
            studentAnswer.setExerciseQuestionId(currentExerciseQuestion.getUuid());
            // Identification text is stored as typed and later compared with the first keyword
            // row.
            studentAnswer.setIdentification(etInputText.getText().toString());
            studentAnswerArrayList.add(studentAnswer);
        } catch (Exception e) {
            Debugger.logD("Error addIdentificationAnswers answer:" + e.toString());
        }
    }

    private void validateAnswers() {
        try {
            // The list holds at most one answer per exercise question, so fewer answers than rows
            // means a gap. Example: 10 rows and 8 answers show this dialog.
            if (studentAnswerArrayList.size() < exerciseQuestionRealmResults.size()) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setTitle("Invalid submission");
                builder.setIcon(R.drawable.icon_wrong);
                builder.setMessage("Some question/s has no answer");
                builder.setCancelable(false);
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm moves to the first gap; no submission happens from this dialog.
                        goToUnansweredQuestion();
                    }
                });

                builder.create().show();
            } else {
                showConfirmationDialog();
            }
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error validating answers: " + e.toString());
        }
    }

    private void goToUnansweredQuestion() {
        try {
            // Scans in display order and stops at the first question with no held answer.
            for (int i = 0; i < questionArrayList.size(); i++) {
                boolean isAnswered = false;
                for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                    // Matched by question uuid rather than by exercise question.
                    if (questionArrayList.get(i).getUuid().equals(studentAnswer.getQuestionsId())) {
                        isAnswered = true;
                        break;
                    }
                }

                if (!isAnswered) {
                    // No updateAnswers call is needed here, since the next-click handler already
                    // filed the screen's answer before validation.
                    questionIdx = i;
                    loadQuestionsImage();
                    tvQuestionText.setText(Html.fromHtml(questionArrayList.get(questionIdx).getName()));
                    loadByQuestionType();
                    updateProgress(questionIdx, questionArrayList.size());
                    return;
                }
            }
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error going to unanswered question: " + e.toString());
        }
    }

    private void showConfirmationDialog() {
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setTitle("Submit Answers?");
            builder.setIcon(R.drawable.ic_warning);
            builder.setMessage("Click Cancel to Review.");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Connectivity is checked when Continue is pressed, not when the dialog
                        // opens.
                        if (Utility.haveNetworkConnection(context)) {
                            // The body is built now from the held answers; the timer still runs,
                            // so is_timer_expired is sent as false unless it ended first.
                            new UploadAnswer(context, params()).execute();
                        } else {
                            // The moment of confirming becomes the header's finish time.
                            String currentDateTimeString = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss", Calendar.getInstance().getTime());
                            saveOfflineAnswers(currentDateTimeString);
                        }
                    } catch (Exception e) {
                        Utility.showError(getSupportFragmentManager(), "Error saving/uploading answers: " + e.toString());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the dialog, leaving the student on the current question
                    // to review.
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error showing confirmation dialog: " + e.toString());
        }
    }

    private void saveOfflineAnswers(String currentDateTimeString) {
        try {

            int answerPoints = 0;
            // A fresh header uuid per save; saveStudentAnswer stamps it onto every held answer.
            final String answerHeaderId = UUID.randomUUID().toString();
            answerHeader.setUuid(answerHeaderId);
            answerHeader.setEnrollmentId(enrollment.getId());
            answerHeader.setCourseProgramUuid(courseProgram.getUuid());
            answerHeader.setProgramSessionUuid(programSession.getUuid());
            answerHeader.setSessionExerciseUuid(sessionExercise.getUuid());
            // The start and end strings are stored as received, not the 12-hour display form.
            answerHeader.setTimeStart(timeStart);
            answerHeader.setTimeEnd(timeEnd);

            // Only questions with a held answer are graded here. Skipped questions earn nothing
            // and still count in the exercise's total points below.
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
                            case "Enumeration":
                                Keywords keywords = realm.where(Keywords.class)
                                        .equalTo("questionId", studentAnswer.getQuestionsId())
                                        .findFirst();
                                if (keywords != null) {
                                    // Correct when the answer lists every keyword row of the
                                    // question, each matched case-sensitively. With no keyword
                                    // row, the answer is not graded at all.
                                    if (Keywords.allListedIn(realm, studentAnswer.getQuestionsId(), studentAnswer.getEnumeration())) {
                                        // Both branches add getEquivalentPoints(); for a value of
                                        // 1, the increment is the same amount. A wrong answer adds
                                        // nothing.
                                        if (question.getEquivalentPoints() != 1) {
                                            answerPoints += question.getEquivalentPoints();
                                        } else {
                                            answerPoints++;
                                        }
                                    }
                                }
                                break;
                            case "Fill in the blank":
                                // An exact, case-sensitive comparison; extra spaces or another
                                // case give no points.
                                if (question.getFillInTheBlankAnswer().equals(studentAnswer.getFillInTheBlanks())) {
                                    if (question.getEquivalentPoints() != 1) {
                                        answerPoints += question.getEquivalentPoints();
                                    } else {
                                        answerPoints++;
                                    }
                                }
                                break;
                            case "Identification":
                                Keywords questionKeywords = realm.where(Keywords.class)
                                        .equalTo("questionId", studentAnswer.getQuestionsId())
                                        .findFirst();
                                if (questionKeywords != null) {
                                    // Only the first Keywords row of the question is compared,
                                    // exactly and case-sensitively; with no row the answer earns
                                    // nothing.
                                    if (questionKeywords.getName().equals(studentAnswer.getIdentification())) {
                                        if (question.getEquivalentPoints() != 1) {
                                            answerPoints += question.getEquivalentPoints();
                                        } else {
                                            answerPoints++;
                                        }
                                    }
                                }
                                break;
                            case "Multiple Choice":
                            case "True or False":
                                RealmResults<QuestionChoice> choiceRealmResults = realm.where(QuestionChoice.class)
                                        .equalTo("questionId", studentAnswer.getQuestionsId())
                                        .findAll();

                                // only the first correct choice is checked
                                for (QuestionChoice choice : choiceRealmResults) {
                                    if (choice.isCorrect()) {
                                        // Choice answers always carry a choice uuid, since
                                        // addChoicesAnswer takes it from a non-null selection.
                                        if (studentAnswer.getQuestionsChoicesId().equals(choice.getUuid())) {
                                            if (question.getEquivalentPoints() != 1) {
                                                answerPoints += question.getEquivalentPoints();
                                                break;
                                            } else {
                                                answerPoints++;
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                break;
                            case "Essay":
                                RealmResults<Keywords> keywordsRealmResults = realm.where(Keywords.class)
                                        .equalTo("questionId", studentAnswer.getQuestionsId())
                                        .findAll();

                                // Counts the keyword rows whose name appears as a case-sensitive
                                // substring of the essay, each row counted once.
                                int keywordHits = 0;
                                for (Keywords keyword : keywordsRealmResults) {
                                    if (studentAnswer.getEssay().contains(keyword.getName())) {
                                        keywordHits++;
                                    }
                                }

                                // The required hit count is stored as text. Example: keywords
                                // "cell", "energy" and "sun" with "2" required; an essay with
                                // "cell" and "sun" has 2 hits and earns the points.
                                if (keywordHits >= Integer.parseInt(question.getEssayKeywordHitRequired())) {
                                    if (question.getEquivalentPoints() != 1) {
                                        answerPoints += question.getEquivalentPoints();
                                    } else {
                                        answerPoints++;
                                    }
                                }
                                break;
                        }
                    }
                }
            }

            // The points of every question of the exercise, answered or not.
            int exerciseTotalPoints = 0;
            for (Question question : questionArrayList) {
                exerciseTotalPoints += question.getEquivalentPoints();
            }
            answerHeader.setExerciseTotalPoints(exerciseTotalPoints);
            double percentage = Double.parseDouble(String.valueOf(answerPoints));
            // Example: 2 points earned of the exercise's 3 gives 2 / 3 = 0.6667.
            percentage = percentage / exerciseTotalPoints;

            // Scaled to a percentage and rounded to two decimals by the format. Example: 0.6667
            // becomes "66.67" and then 66.67; 0.05 becomes "05.00" and then 5.0.
            percentage = Double.parseDouble(averageFormat.format(percentage * 100));
            answerHeader.setPercentage(percentage);

            Exercise exercise = realm.where(Exercise.class)
                    .equalTo("serverId", sessionExercise.getExerciseId())
                    .and()
                    .equalTo("isAssessmentTest", false)
                    .findFirst();
            if (exercise != null) {
                // Passing is percentage against the exercise's passing grade, parsed from text.
                // Example: 66.67 against "60" passes. Without the exercise row, setPassed is not
                // called.
                boolean isPassed = percentage >= Double.parseDouble(exercise.getPassingGrade());
                answerHeader.setPassed(isPassed);
            }
            // Answers are written before the header and carry its uuid.
            saveStudentAnswer(answerHeaderId);

            answerHeader.setCorrectTotalPoints(answerPoints);
            answerHeader.setTimeFinished(currentDateTimeString);
            // A save after the timer stopped is marked as expired.
            answerHeader.setTimerExpired(!mTimerRunning);
            answerHeader.setSynced(false);
            answerHeader.save(answerHeader, realm);
            // After expiry the activity closes without a score; otherwise the score dialog is
            // shown.
            if (!mTimerRunning) {
                finish();
            } else {
                showScore();
            }

        } catch (Exception e) {
            Debugger.logD("saveLocalAnswers " + e.getMessage());
            Utility.showError(getSupportFragmentManager(), "Error saving answers: " + e.toString());
        }
    }

    private void saveStudentAnswer(String answerHeaderId) {
        for (StudentAnswer studentAnswer : studentAnswerArrayList) {
            // Links each answer to the header before it is saved.
            studentAnswer.setAnswerHeaderId(answerHeaderId);
            studentAnswer.setQuestionsId(studentAnswer.getQuestionsId());
            studentAnswer.setExerciseQuestionId(studentAnswer.getExerciseQuestionId());
            // Each answer is written through the model's own save with this activity's realm.
            studentAnswer.save(studentAnswer, realm);
        }
    }

    private void showScore() {
        // The answers are in, so an expiry under the score dialog must not submit them again.
        mCountDownTimer.cancel();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view;
        // Inflated with no parent, as the dialog supplies its own container.
        view = layoutInflater.inflate(R.layout.score, null);

        // Earned over possible points. Example: 7 of 10 reads "7/10".
        String scoreText = answerHeader.getCorrectTotalPoints() + "/" + answerHeader.getExerciseTotalPoints();
        TextView tvScore = view.findViewById(R.id.tvScore);
        tvScore.setText(scoreText);

        ProgressBar pbScore = view.findViewById(R.id.pbScore);
        // The cast drops the fraction, so 66.67 fills the bar to 66.
        pbScore.setProgress((int) answerHeader.getPercentage());

        TextView tvSuccessMessage = view.findViewById(R.id.tvSuccessMessage);
        // The message follows the stored expired flag, which comes from the server after an
        // upload.
        if (answerHeader.isTimerExpired()) {
            tvSuccessMessage.setText("Timer expired. Results auto submitted and recorded.");
        } else {
            tvSuccessMessage.setText(sessionExercise.getAssessmentTypeName() + " Completed. Well done! Keep it up!");
        }

        new MaterialStyledDialog.Builder(this)
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.ribbon2)
                .setCustomView(view)
                .setPositiveText("Confirm")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Confirm leaves through the default back handling; the dialog cannot be
                        // dismissed otherwise.
                        onBackPressed();
                    }
                })
                .setCancelable(false)
                .build()
                .show();
    }

    private StringEntity params() {
        StringEntity stringEntity = null;
        JSONObject jsonBody = new JSONObject();
        try {
            // The exercise flags and company are sent only when this non-assessment exercise row
            // exists.
            Exercise exercise = realm.where(Exercise.class)
                    .equalTo("serverId", sessionExercise.getExerciseId())
                    .and()
                    .equalTo("isAssessmentTest", false)
                    .findFirst();
            if (exercise != null) {
                jsonBody.put("is_entrance_exam", exercise.isEntranceExam());
                jsonBody.put("is_post_test", exercise.isPostTest());
                jsonBody.put("is_assessment_test", exercise.isAssessmentTest());
                jsonBody.put("company", exercise.getCompanyId());
            }

            jsonBody.put("exercise_id", sessionExercise.getExerciseId());
            // Taken when the body is built, so a submit after expiry reports true.
            jsonBody.put("is_timer_expired", !mTimerRunning);
            jsonBody.put("is_auto_submit", sessionExercise.isAutoSubmit());
            jsonBody.put("is_disqualified", false);
            jsonBody.put("from_mobile", true);
            jsonBody.put("from_mobile_offline", false);
            jsonBody.put("enrollment", enrollment.getId());
            jsonBody.put("course_program_id", courseProgram.getUuid());
            jsonBody.put("program", courseProgram.getProgramId());
            jsonBody.put("program_session", programSession.getUuid());
            jsonBody.put("session", programSession.getSessionId());
            jsonBody.put("session_exercise", sessionExercise.getUuid());


            JSONArray questionsJsonArray = new JSONArray();
            JSONArray questionChoicesJsonArray;

            // Adds exactly one entry per question, answered or not, in display order.
            for (Question question : questionArrayList) {
                JSONObject questionJsonObject = new JSONObject();
                boolean questionAnswered = false;

                for (StudentAnswer studentAnswer : studentAnswerArrayList) {
                    // Matched on question uuid; the first matching answer is used.
                    if (studentAnswer.getQuestionsId().equals(question.getUuid())) {
                        String answer = "";
                        String questionType = "";

                        QuestionType type = realm.where(QuestionType.class)
                                .equalTo("uuid", question.getQuestionType())
                                .findFirst();
                        if (type != null) {
                            // The answer text is the field that fits the type, or the chosen
                            // choice's uuid for the two choice types. An unknown type leaves both
                            // the answer and the type name empty.
                            switch (type.getName()) {
                                case "Enumeration":
                                    answer = studentAnswer.getEnumeration();
                                    questionType = type.getName();
                                    break;
                                case "Fill in the blank":
                                    answer = studentAnswer.getFillInTheBlanks();
                                    questionType = type.getName();
                                    break;
                                case "Identification":
                                    answer = studentAnswer.getIdentification();
                                    questionType = type.getName();
                                    break;
                                case "Multiple Choice":
                                    answer = studentAnswer.getQuestionsChoicesId();
                                    questionType = type.getName();
                                    break;
                                case "True or False":
                                    answer = studentAnswer.getQuestionsChoicesId();
                                    questionType = type.getName();
                                    break;
                                case "Essay":
                                    answer = studentAnswer.getEssay();
                                    questionType = type.getName();
                                    break;
                            }
                        }

                        // Takes this exercise's ExerciseQuestion row for the question uuid, as the
                        // same question can belong to other exercises. Without a row, the
                        // answered question is left out of the array.
                        ExerciseQuestion exerciseQuestion = realm.where(ExerciseQuestion.class).
                                equalTo("questionId", question.getUuid()).
                                equalTo("exerciseId", sessionExercise.getExerciseId()).
                                findFirst();
                        if (exerciseQuestion != null) {
                            JSONObject jsonObject = new JSONObject();
                            questionJsonObject.put("uuid", question.getUuid());
                            questionJsonObject.put("exercise_question", exerciseQuestion.getUuid());
                            questionJsonObject.put("answer", answer);
                            jsonObject.put("name", questionType);
                            questionJsonObject.put("question_type", jsonObject);
                            questionsJsonArray.put(questionJsonObject);
                        }

                        questionAnswered = true;
                        break;
                    }
                }

                // Unanswered questions are still sent, with their exercise question uuid and, for
                // choice types, the full list of choices.
                if (!questionAnswered) {
                    questionChoicesJsonArray = new JSONArray();
                    JSONObject answerJsonObject = new JSONObject();
                    JSONObject questionTypeObject = new JSONObject();
                    ExerciseQuestion exerciseQuestionObject = realm.where(ExerciseQuestion.class)
                            .equalTo("questionId", question.getUuid())
                            .equalTo("exerciseId", sessionExercise.getExerciseId())
                            .findFirst();
                    if (exerciseQuestionObject != null) {
                        Question realQuestion = realm.where(Question.class)
                                .equalTo("uuid", exerciseQuestionObject.getQuestionId())
                                .findFirst();
                        answerJsonObject.put("uuid", exerciseQuestionObject.getQuestionId());
                        answerJsonObject.put("exercise_question", exerciseQuestionObject.getUuid());
                        if (realQuestion != null) {

                            RealmResults<QuestionChoice> questionChoiceRealmResults = realm.where(QuestionChoice.class)
                                    .equalTo("questionId", realQuestion.getUuid())
                                    .findAll();

                            QuestionType type = realm.where(QuestionType.class)
                                    .equalTo("uuid", realQuestion.getQuestionType())
                                    .findFirst();
                            String questionType = "";
                            // The switch runs only when the question has choice rows and a type.
                            // Otherwise the entry carries an empty type name, no answer key and an
                            // empty choices array.
                            if (questionChoiceRealmResults.size() != 0 && type != null) {
                                switch (type.getName()) {
                                    case "Enumeration":
                                    case "Fill in the blank":
                                    case "Identification":
                                    case "Essay":
                                        answerJsonObject.put("answer", "");
                                        questionType = type.getName();
                                        break;
                                    case "Multiple Choice":
                                    case "True or False":
                                        // Lists each choice's uuid, name and question uuid; no
                                        // correctness flag is sent.
                                        for (QuestionChoice choice : questionChoiceRealmResults) {
                                            JSONObject choiceJsonObject = new JSONObject();
                                            choiceJsonObject.put("uuid", choice.getUuid());
                                            choiceJsonObject.put("name", choice.getName());
                                            choiceJsonObject.put("questionId", choice.getQuestionId());
                                            questionChoicesJsonArray.put(choiceJsonObject);
                                        }
                                        questionType = type.getName();
                                        break;
                                }
                            }

                            questionTypeObject.put("name", questionType);
                            answerJsonObject.put("question_type", questionTypeObject);
                            answerJsonObject.put("question_choices", questionChoicesJsonArray);
                        }
                    }

                    questionsJsonArray.put(answerJsonObject);
                }

                // Put again on every pass with the same array, so the body ends with all entries.
                // With no questions, the key is absent.
                jsonBody.put("questions", questionsJsonArray);
            }

            // Any exception above leaves the entity null, and that null is what UploadAnswer
            // receives.
            stringEntity = new StringEntity(jsonBody.toString());
        } catch (Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }
        return stringEntity;
    }

    /**
     * Posts the answers built by params() and, on success, stores the server's score as a synced
     * header. Once executed, it talks to the activity only through its outer fields and methods.
     */
    public class UploadAnswer extends AsyncTask<String, Integer, String> {
        private Context context;
        private StringEntity stringEntity;
        private String message = "";
        /**
         * Filled by the listener during uploadOnlineAnswers and read after doInBackground returns.
         * Only onFailure sets errCode.
         */
        private boolean isFailed;
        private int errCode;

        /**
         * Shown in onPreExecute and dismissed first thing in onPostExecute, so the student cannot
         * act while the upload runs.
         */
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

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
            // Shown before the background work starts and made non-cancelable, so it stays until
            // onPostExecute.
            loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");
            loadingDialogFragment.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // The result reaches this task only through these callbacks. Whatever they set
                // before uploadOnlineAnswers returns is what onPostExecute sees.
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
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onFailure(int statusCode, String responseMessage, String requestType) {
                        UploadAnswer.this.message = responseMessage;
                        isFailed = true;
                        errCode = statusCode;
                    }
                });

                // The request is made from the background thread that runs doInBackground.
                transactionData.uploadOnlineAnswers(stringEntity);


            } catch (Exception e) {
                // Reported as a failure, so onPostExecute shows the text ending in "FAILED".
                message += "FAILED";
                isFailed = true;
            }

            // The returned text is also the argument to onPostExecute.
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                loadingDialogFragment.dismiss();
                // For error code 2 the message is already the server's JSON error. Other failures
                // are wrapped as an object with an empty title and the message.
                JSONObject jsonObject = isFailed && errCode != 2
                        ? new JSONObject().put("title", "").put("message", message) : new JSONObject(message);
                // On failure nothing is saved locally and the student stays on the questionnaire.
                if (isFailed) {
                    Utility.showServerErrorDialog(context, jsonObject.toString());

                } else {
                    // The success path saves the answers under a new header uuid, then fills the
                    // header from the server's JSON.
                    final String answerHeaderId = UUID.randomUUID().toString();
                    saveStudentAnswer(answerHeaderId);
                    answerHeader.setUuid(answerHeaderId);
                    answerHeader.setEnrollmentId(enrollment.getId());
                    answerHeader.setCourseProgramUuid(courseProgram.getUuid());
                    answerHeader.setProgramSessionUuid(programSession.getUuid());
                    answerHeader.setSessionExerciseUuid(sessionExercise.getUuid());
                    // Every one of these keys must be in the response. A missing key throws, and
                    // the catch only logs it after the loading dialog is gone, so no header is
                    // saved and no score is shown.
                    answerHeader.setPercentage(jsonObject.getDouble("score_percentage"));
                    answerHeader.setPassed(jsonObject.getBoolean("passed"));
                    answerHeader.setTotalCorrect(jsonObject.getInt("total_correct"));
                    answerHeader.setTotalItems(jsonObject.getInt("total_items"));
                    answerHeader.setExerciseTotalPoints(jsonObject.getInt("exercise_total_points"));
                    answerHeader.setCorrectTotalPoints(jsonObject.getInt("correct_total_points"));
                    answerHeader.setEntranceExam(jsonObject.getBoolean("is_entrance_exam"));
                    answerHeader.setDisqualified(jsonObject.getBoolean("is_disqualified"));
                    answerHeader.setTimerExpired(jsonObject.getBoolean("is_timer_expired"));
                    answerHeader.setAssessmentTest(false);
                    // Marked synced because the server already holds this result, unlike an
                    // offline save.
                    answerHeader.setSynced(true);
                    answerHeader.save(answerHeader, realm);
                    // Cancels the timer and shows the server's points and percentage.
                    showScore();
                }

            } catch (Exception e) {
                // Errors here, such as a body that is not JSON, are only logged; the student sees
                // no message.
                Debugger.logD("Questionnaire Activity Upload Answer onPostExecute " + e.getMessage());
            }
        }
    }

}
