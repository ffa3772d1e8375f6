/*
 * Runs a timed pre-test for one course. It reads the course's assessment exercise and its
 * questions from Realm, shows them one at a time with Prev and Next, and keeps the student's
 * answers in an in-memory list until submission. Intent extras supply the enrollment, the course
 * program, the schedule text and the seconds left; onCreate binds views and starts the countdown
 * before loading questions. questionIdx, currentExerciseQuestion and selectedChoice are shared
 * between the loaders and updateAnswers, so the answer on screen must be recorded before the index
 * moves. Submission either uploads a JSON body and stores the server's result as a synced header,
 * or scores locally and stores an unsynced one.
 */
package com.drarovik.yiasintelex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.ViewGroup;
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
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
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

/**
 * One instance holds one attempt: answers exist only in studentAnswerArrayList until
 * saveStudentAnswer writes them to Realm, so closing the screen before a submission keeps none of
 * them.
 */
public class TakeAssessmentTestActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the anonymous listeners, the timer callbacks and UploadAnswer
     * can build dialogs and check the network connection.
     */
    private Context context;
    private TextView tvQuestionText, tvQuestionNo, tvTimer, tvClockTimer;
    /**
     * Questions in the same order as exerciseQuestionRealmResults, so one questionIdx indexes both
     * lists. It is filled once in loadAssessmentQuestions, and an entry is null when findFirst
     * finds no Question for an exercise question.
     */
    private ArrayList<Question> questionArrayList = new ArrayList<>();

    /**
     * The exercise question row for the question on screen, reassigned by each loader.
     * updateAnswers and the add methods key every answer by its uuid, so it must still point at
     * the shown question when they run.
     */
    private ExerciseQuestion currentExerciseQuestion = new ExerciseQuestion();
    /**
     * One header per screen, given a fresh uuid by whichever submission path runs; showScore reads
     * its totals and flags afterwards.
     */
    private AnswerHeader answerHeader = new AnswerHeader();
    private Button btnNext, btnPrev;
    private ImageView ivQuestionImage;
    private ProgressBar pbDownloadingImage;
    private RadioGroup radioGroup;
    private EditText etInputText;
    /**
     * The choice checked on the current choice-type screen, or null. loadQuestionChoice clears it,
     * then the radio listeners or the restore of a saved answer set it.
     */
    private QuestionChoice selectedChoice;

    /**
     * questionIdx is the 0-based position in both question lists; remainingSeconds comes from the
     * REMAINING_SECONDS extra and seeds the countdown.
     */
    private int questionIdx = 0, remainingSeconds = 0;
    private Enrollment enrollment;
    private CourseProgram courseProgram;
    private Realm realm;
    private CountDownTimer mCountDownTimer;
    /**
     * Milliseconds still left, updated on each tick and formatted by updateCountDownText.
     */
    private long timeLeftInMillis;
    /**
     * Turns false only in onFinish. Both submission paths send its negation as the timer-expired
     * flag, and saveOfflineAnswers uses it to choose between finish() and showScore.
     */
    private boolean mTimerRunning;
    /**
     * Schedule text from the intent: timeStart and timeEnd are parsed only for display and copied
     * unchanged into the offline header, while timeLimit is shown as given.
     */
    private String timeStart, timeEnd, timeLimit;
    /**
     * At most one entry per exercise question, because updateAnswers removes the old entry before
     * adding a new one. Its size is the answered count compared with the question total when
     * validating.
     */
    private ArrayList<StudentAnswer> studentAnswerArrayList = new ArrayList<>();
    /**
     * Two decimal places for the stored percentage, with a decimal point whatever the device's
     * locale, so the text parses back as a double.
     */
    private DecimalFormat averageFormat = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * The assessment's exercise question rows; the loaders index it with questionIdx and
     * validateAnswers compares its size with the answer count.
     */
    private RealmResults<ExerciseQuestion> exerciseQuestionRealmResults;

    /**
     * Reads the extras, then builds the screen; missing extras leave the objects null and
     * remainingSeconds at 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questionnaire_activity);
        // The default Realm instance opened here serves every query and save on this screen and is
        // closed in onDestroy.
        realm = Realm.getDefaultInstance();
        context = this;
        if (getIntent() != null) {
            enrollment = getIntent().getParcelableExtra("ENROLLMENT");
            courseProgram = getIntent().getParcelableExtra("COURSE_PROGRAM");
            timeStart = getIntent().getStringExtra("TIME_START");
            timeEnd = getIntent().getStringExtra("TIME_END");
            timeLimit = getIntent().getStringExtra("TIME_LIMIT");
            remainingSeconds = getIntent().getIntExtra("REMAINING_SECONDS", 0);
        }
        // Views are bound and the timer started first, because loadAssessmentQuestions ends by
        // clicking Next, which writes to those views.
        initializeUI();
        loadAssessmentQuestions();

    }

    @Override
    protected void onDestroy() {
        // Realm objects read through this instance are unusable after it is closed, so the
        // countdown is stopped first.
        mCountDownTimer.cancel();
        realm.close();
        super.onDestroy();
    }

    /**
     * Binds the views, shows the schedule text and starts the countdown. Any exception is only
     * logged; if it happens before startTimer, the countdown is not started.
     */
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

            // The incoming text uses a 24-hour clock and is shown again with a 12-hour clock and
            // AM/PM, so 14:30 becomes 02:30 PM with the date part unchanged.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
            String formatedTimeStart = "", formatedTimeEnd = "";
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy hh:mm aa");
            // Both formatted values are assigned only after both strings parse, so if either
            // fails, both stay empty and the text shows bare labels.
            try {
                Date dateStart = sdf.parse(timeStart);
                Date dateEnd = sdf.parse(timeEnd);


                formatedTimeStart = format.format(dateStart);
                formatedTimeEnd = format.format(dateEnd);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Three labelled lines joined with newlines; timeLimit appears exactly as received.
            tvTimer.setText("Time limit:" + timeLimit + "\n" + "Time Start:" + formatedTimeStart + "\nTime End:" + formatedTimeEnd);
            startTimer();
        } catch (Exception e) {
            Debugger.logD("initializeUI Error " + e.getMessage());
        }
    }

    private void startTimer() {
        // For example, REMAINING_SECONDS 90 gives 90000 ms, ticking each second. A missing extra
        // gives 0, so onFinish runs right after start, and the flag is set before it.
        timeLeftInMillis = TimeUnit.SECONDS.toMillis(remainingSeconds);
        mTimerRunning = true;
        // The timer calls back on the thread that created it, the UI thread here, so onTick and
        // onFinish can touch views and this Realm instance directly.
        mCountDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Kept in the field so updateCountDownText formats the newest value.
                timeLeftInMillis = millisUntilFinished;
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                // Cleared first, so the upload body or offline header built below records the
                // timer as expired.
                mTimerRunning = false;

                // The same course and assessment lookup as loadAssessmentQuestions; with no such
                // exercise, expiry changes nothing beyond the flag.
                final Exercise exercise = realm.where(Exercise.class)
                        .equalTo("courseId", courseProgram.getCourseId())
                        .and()
                        .equalTo("isAssessmentTest", true)
                        .findFirst();
                // Captured once at expiry and used only if the answers end up saved offline, as
                // the header's finish time.
                final String timeFinished = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss",
                        Calendar.getInstance().getTime());
                if (exercise != null) {
                    if (exercise.isAutoSubmit()) {
                        // Captures the input on the current screen before it is uploaded or saved.
                        updateAnswers();
                        // Online, the body from params() goes to UploadAnswer, whose result
                        // decides saving and the score dialog. Offline, saveOfflineAnswers scores
                        // locally and, with the flag now false, closes the screen.
                        if (Utility.haveNetworkConnection(context)) {
                            new UploadAnswer(context, params()).execute();
                        } else {
                            saveOfflineAnswers(timeFinished);
                        }

                    } else {
                        // Without auto-submit the expiry is shown on the clock text; no further
                        // ticks arrive to overwrite it.
                        tvClockTimer.setText("Timer Expired");
                        tvClockTimer.setTextColor(context.getResources().getColor(R.color.colorRed));
                        // Runs the existing Next listener once to record the current screen's
                        // answer and redraw it, since this click is not pressed. After that the
                        // listener is replaced, so further taps only show the expiry message and
                        // its offline save.
                        btnNext.performClick();
                        btnNext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each later tap on Next shows this non-cancelable dialog, and
                                // Confirm saves the answers locally with the finish time captured
                                // at expiry.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Opps");
                                builder.setIcon(R.drawable.icon_wrong);
                                builder.setMessage("Timer expired. Unable to submit");
                                builder.setCancelable(false);

                                builder.setPositiveButton("Confirm",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // mTimerRunning is false here, so saveOfflineAnswers
                                                // ends by calling finish() instead of showing the
                                                // score.
                                                saveOfflineAnswers(timeFinished);
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                    }
                }
            }
        };
        // Kept before start(), which runs onFinish at once when no time is left; the auto-submit
        // there can throw on the still empty question list.
        mCountDownTimer.start();
    }

    private void updateCountDownText() {
        // For example, timeLeftInMillis 3725000 ms is 1 h, 2 min, 5 s, shown as "1:02:05"; 125000 ms is
        // shown as "02:05".
        int hours = (int) (timeLeftInMillis / 1000) / 3600;
        int minutes = (int) ((timeLeftInMillis / 1000) % 3600) / 60;
        int seconds = (int) (timeLeftInMillis / 1000) % 60;
        String timeLeftFormatted;

        if (hours > 0) {
            timeLeftFormatted = String.format(Locale.getDefault(),
                    "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeLeftFormatted = String.format(Locale.getDefault(),
                    "%02d:%02d", minutes, seconds);
        }
        // Tests only the minutes part, so 1:00:30 (hours 1, minutes 0) also turns red and blinks,
        // as does every tick of the final minute.
        if (minutes < 1) {
            tvClockTimer.setText("Remaining Time: " + timeLeftFormatted);
            tvClockTimer.setTextColor(context.getResources().getColor(R.color.colorRed));
            blinkTextView();
        }
        // Set in every case; the branch above only adds the red colour and the blink.
        tvClockTimer.setText("Remaining Time: " + timeLeftFormatted);
    }

    /**
     * Flips the clock's visibility once, about a second after the call, from a short-lived thread
     * that posts back through a Handler. Called on each tick in the red range, so the text
     * alternates roughly every second.
     */
    private void blinkTextView() {
        // Created on the calling UI thread, so it binds to that looper and the posted toggle runs
        // where views may be changed.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                // An interruption is ignored and the toggle is still posted.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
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

    /**
     * Finds the course's assessment exercise, builds the question list, wires Prev and Next, and
     * draws the first question through a click from code. With no matching exercise nothing loads
     * and the buttons get no listeners.
     */
    private void loadAssessmentQuestions() {

        final Exercise exercise = realm.where(Exercise.class)
                .equalTo("courseId", courseProgram.getCourseId())
                .and()
                .equalTo("isAssessmentTest", true)
                .findFirst();

        if (exercise != null) {
            // findAllAsync returns at once; load() below blocks until the query has finished, so
            // the results can be read on this thread straight away.
            exerciseQuestionRealmResults = realm.where(ExerciseQuestion.class)
                    .equalTo("exerciseId", exercise.getServerId())
                    .findAllAsync();

            exerciseQuestionRealmResults.load();
            // Points at the first exercise question, as questionIdx is still 0.
            currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);

            if (exerciseQuestionRealmResults.isLoaded()) {
                // One Question per exercise question, in the same order, so
                // questionArrayList.get(i) belongs with exerciseQuestionRealmResults.get(i).
                for (ExerciseQuestion exerciseQuestion : exerciseQuestionRealmResults) {
                    Question question = realm.where(Question.class)
                            .equalTo("uuid", exerciseQuestion.getQuestionId()).findFirst();
                    questionArrayList.add(question);
                }
            }

            // Records the current screen first, because updateAnswers reads questionIdx and
            // currentExerciseQuestion, which move once the index changes. On the first question a
            // tap only records it.
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateAnswers();
                    if (questionIdx != 0) {
                        questionIdx--;
                        // The same drawing order as Next: image, question text, answer widgets
                        // through loadByQuestionType, which also moves currentExerciseQuestion,
                        // then the position label.
                        loadQuestionsImage();
                        tvQuestionText.setText(Html.fromHtml(questionArrayList.get(questionIdx).getName()));
                        loadByQuestionType();
                        updateProgress(questionIdx, questionArrayList.size());
                    }
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateAnswers();
                    // On the last question a real tap goes to submission instead of paging; a
                    // click from code, such as the first render, only redraws it.
                    if (questionIdx < 0 || (questionIdx >= questionArrayList.size() - 1 && btnNext.isPressed())) {
                        // Counts stored StudentAnswer rows for the current exercise question;
                        // load() makes the async query finish before the size is read.
                        RealmResults<StudentAnswer> studentAnswerRealmResults = realm.where(StudentAnswer.class)
                                .equalTo("exerciseQuestionId", currentExerciseQuestion.getUuid())
                                .findAllAsync();
                        studentAnswerRealmResults.load();

                        if (studentAnswerRealmResults.isLoaded()) {
                            // When that count equals the number of questions the confirmation
                            // dialog shows at once; otherwise validateAnswers compares the
                            // in-memory answers with the question total.
                            if (questionArrayList.size() == studentAnswerRealmResults.size()) {
                                showConfirmationDialog();
                            } else {
                                validateAnswers();
                            }
                        }
                    } else {
                        // On question 3 of 10 (index 2), a tap moves to index 3 and the label
                        // becomes "4 of 10".
                        if (btnNext.isPressed()) {
                            questionIdx++;
                        }
                        loadQuestionsImage();
                        tvQuestionText.setText(Html.fromHtml(questionArrayList.get(questionIdx).getName()));
                        loadByQuestionType();
                        updateProgress(questionIdx, questionArrayList.size());
                    }
                }
            });

            // Draws the first question; updateAnswers inside finds nothing to record yet, since no
            // choice is selected and the text box is empty.
            btnNext.performClick();
        }

    }

    /**
     * Rebuilds the radio list for a Multiple Choice or True or False question from its
     * QuestionChoice rows and re-checks the choice recorded earlier for this exercise question.
     * Errors are logged and leave whatever buttons were already added.
     */
    private void loadQuestionChoice() {
        try {
            // Cleared before the buttons are built, so the restore step below can tell whether a
            // saved choice was already applied.
            selectedChoice = null;

            // Hides the question image even when loadQuestionsImage has just started a load; its
            // Glide callback shows the image again once the bitmap arrives.
            ivQuestionImage.setVisibility(View.GONE);
            radioGroup.setVisibility(View.VISIBLE);
            etInputText.setVisibility(View.GONE);

            // The old buttons go first, so their listeners can no longer change selectedChoice.
            radioGroup.removeAllViews();
            radioGroup.clearCheck();

            RealmResults<QuestionChoice> questionChoiceRealmResults = realm.where(QuestionChoice.class)
                    .equalTo("questionId", questionArrayList.get(questionIdx).getUuid())
                    .findAll();
            questionChoiceRealmResults.load();

            // Moved here too, so the next updateAnswers keys the selection to this question.
            currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);
            int idx = 0;
            for (final QuestionChoice questionChoice : questionChoiceRealmResults) {
                idx++;
                final RadioButton radioButton = new RadioButton(context);
                // Ids count from 1 per choice, giving 1, 2, 3 for three choices; RadioGroup uses
                // distinct ids to keep a single button checked.
                radioButton.setId(idx);
                radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                radioButton.setPadding(10, 10, 10, 10);
                radioButton.setTextSize(25);
                radioButton.setText(questionChoice.getName());
                // Choice images are Base64 text decoded to bytes for Glide; when the bitmap is
                // ready it is drawn 200 by 200 pixels to the left of the label.
                if (questionChoice.getImage() != null) {
                    byte[] choiceImageByteArray = Base64.decode(questionChoice.getImage(), Base64.DEFAULT);
                    Glide.with(this)
                            .asBitmap()
                            .load(choiceImageByteArray)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    Drawable dr = new BitmapDrawable(getResources(), resource);
                                    radioButton.setText(questionChoice.getName());
                                    dr.setBounds(0, 0, 200, 200);
                                    radioButton.setCompoundDrawables(dr, null, null, null);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }

                // A checked button makes its choice the selection; unchecking is ignored, because
                // checking another button in the group fires that button's listener with true.
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedChoice = questionChoice;
                        }
                    }
                });

                // Restores a recorded answer that matches both this exercise question and this
                // choice. The listener is already attached, so setChecked also sets selectedChoice
                // through it.
                if (selectedChoice == null) {
                    for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                        if (studentAnswer.getExerciseQuestionId().equals(exerciseQuestionRealmResults.get(questionIdx).getUuid()) && studentAnswer.getQuestionsChoicesId().equals(questionChoice.getUuid())) {
                            selectedChoice = questionChoice;
                            radioButton.setChecked(true);
                        }
                    }
                }
                radioGroup.addView(radioButton);
            }
        } catch (Exception e) {
            Debugger.logD("Error loading question choice: " + e.toString());
        }
    }

    /**
     * Picks the answer widgets by the name of the current question's QuestionType. Both choice
     * types share the radio list; the four text types share etInputText and differ only in which
     * StudentAnswer field they restore. An unknown name or missing type leaves the previous
     * widgets as they were.
     */
    private void loadByQuestionType() {
        final QuestionType questionType = realm.where(QuestionType.class)
                .equalTo("uuid", questionArrayList.get(questionIdx).getQuestionType()).findFirst();
        if (questionType != null) {
            switch (questionType.getName()) {
                case "Multiple Choice":
                    loadQuestionChoice();
                    break;
                case "True or False":
                    loadQuestionChoice();
                    break;
                case "Fill in the blank":
                    loadFillInTheBlankInputText();
                    break;
                case "Enumeration":
                    loadEnumerationInputText();
                    break;
                case "Essay":
                    loadEssayInputText();
                    break;
                case "Identification":
                    loadIdentificationInputText();
                    break;
            }
        }
    }

    /**
     * Shows an empty text box, then refills it with the fill-in-the-blank text recorded for this
     * exercise question, if any. Clearing first keeps the previous question's text from carrying
     * over.
     */
    private void loadFillInTheBlankInputText() {
        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);

        etInputText.setText("");

        // Also moves currentExerciseQuestion, so the next updateAnswers keys the typed text to
        // this question.
        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);
        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(studentAnswer.getFillInTheBlanks());
                break;
            }
        }
    }

    /**
     * The same steps as loadFillInTheBlankInputText, restoring the enumeration field instead.
     */
    private void loadEnumerationInputText() {
        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);

        etInputText.setText("");

        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);
        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(studentAnswer.getEnumeration());
                break;
            }
        }
    }

    /**
     * The same steps again for the essay field; the first matching answer wins.
     */
    private void loadEssayInputText() {
        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);

        etInputText.setText("");

        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);
        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(studentAnswer.getEssay());
                break;
            }
        }
    }

    /**
     * The same steps for the identification field; unlike loadQuestionChoice, it leaves the image
     * view as loadQuestionsImage set it.
     */
    private void loadIdentificationInputText() {
        etInputText.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);

        etInputText.setText("");

        currentExerciseQuestion = exerciseQuestionRealmResults.get(questionIdx);
        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                etInputText.setText(studentAnswer.getIdentification());
                break;
            }
        }
    }

    /**
     * Only questions with a non-empty Base64 image show the image views. The progress bar stays
     * visible until Glide delivers the bitmap.
     */
    private void loadQuestionsImage() {
        // The previous question's image goes first, so a question without one shows none.
        ivQuestionImage.setVisibility(View.GONE);
        pbDownloadingImage.setVisibility(View.GONE);
        if (questionArrayList.get(questionIdx).getImage() != null && !questionArrayList.get(questionIdx).getImage().isEmpty()) {
            ivQuestionImage.setVisibility(View.GONE);
            pbDownloadingImage.setVisibility(View.VISIBLE);
            // Decoded once; the same bytes feed Glide and the full-size viewer.
            final byte[] imageByteArray = Base64.decode(questionArrayList.get(questionIdx).getImage(), Base64.DEFAULT);

            // A tap on the image opens ViewImageDialogFragment with the decoded bytes under the
            // IMAGE_URL key.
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

            Glide.with(this)
                    .asBitmap()
                    .load(imageByteArray)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Swaps the spinner for the image once Glide has decoded the bitmap.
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
     * Turns the 0-based index into a 1-based label, so index 0 of 12 shows "1 of 12".
     */
    private void updateProgress(int progress, int max) {
        tvQuestionNo.setText((progress + 1) + " of " + max);
    }

    /**
     * Records what is on screen for the current question in studentAnswerArrayList, keeping at
     * most one entry per exercise question. For choice types a null selection changes nothing; for
     * text types empty text removes any earlier entry. An unchanged answer returns early and a
     * changed one replaces the old entry.
     */
    private void updateAnswers() {
        final QuestionType questionType = realm.where(QuestionType.class)
                .equalTo("uuid", questionArrayList.get(questionIdx).getQuestionType()).findFirst();
        if (questionType != null) {
            switch (questionType.getName()) {
                case "Multiple Choice":
                    // Nothing checked leaves any earlier entry for this question as it is.
                    if (selectedChoice == null)
                        return;
                    for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                        if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                            if (studentAnswer.getQuestionsChoicesId().equals(selectedChoice.getUuid())) {
                                return;
                            }
                            // The removal inside the for-each is followed at once by a return, so
                            // the loop never advances after the list changes.
                            studentAnswerArrayList.remove(studentAnswer);
                            // addChoicesAnswer reads selectedChoice, questionIdx and
                            // currentExerciseQuestion, so the new entry is keyed like the one
                            // removed.
                            addChoicesAnswer();
                            return;
                        }
                    }
                    addChoicesAnswer();
                    break;
                // The same rules as Multiple Choice.
                case "True or False":
                    if (selectedChoice == null)
                        return;
                    for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                        if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                            if (studentAnswer.getQuestionsChoicesId().equals(selectedChoice.getUuid())) {
                                return;
                            }
                            studentAnswerArrayList.remove(studentAnswer);
                            addChoicesAnswer();
                            return;
                        }
                    }
                    addChoicesAnswer();
                    break;
                case "Fill in the blank":
                    // matches("") is true only for empty text, so a box holding only spaces still
                    // counts as an answer.
                    if (!etInputText.getText().toString().matches("")) {
                        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                // A stored entry whose field is null counts as different and is
                                // replaced.
                                if (studentAnswer.getFillInTheBlanks() != null && studentAnswer.getFillInTheBlanks().equals(etInputText.getText().toString())) {
                                    return;
                                }
                                studentAnswerArrayList.remove(studentAnswer);
                                addFillInTheBlankAnswers();
                                return;
                            }
                        }
                        addFillInTheBlankAnswers();
                    } else {
                        // Emptied text deletes the stored answer, so the question counts as
                        // unanswered again.
                        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                studentAnswerArrayList.remove(studentAnswer);
                                return;
                            }
                        }
                    }
                    break;
                // The same pattern as Fill in the blank, on the enumeration field.
                case "Enumeration":
                    if (!etInputText.getText().toString().matches("")) {
                        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                if (studentAnswer.getEnumeration() != null && studentAnswer.getEnumeration().equals(etInputText.getText().toString())) {
                                    return;
                                }
                                studentAnswerArrayList.remove(studentAnswer);
                                addEnumerationAnswers();
                                return;
                            }
                        }
                        addEnumerationAnswers();
                    } else {
                        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                studentAnswerArrayList.remove(studentAnswer);
                                return;
                            }
                        }
                    }
                    break;
                // The same pattern, on the essay field.
                case "Essay":
                    if (!etInputText.getText().toString().matches("")) {
                        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                if (studentAnswer.getEssay() != null && studentAnswer.getEssay().equals(etInputText.getText().toString())) {
                                    return;
                                }
                                studentAnswerArrayList.remove(studentAnswer);
                                addEssayAnswers();
                                return;
                            }
                        }
                        addEssayAnswers();
                    } else {
                        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                studentAnswerArrayList.remove(studentAnswer);
                                return;
                            }
                        }
                    }
                    break;
                // The same pattern, on the identification field.
                case "Identification":
                    if (!etInputText.getText().toString().matches("")) {
                        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                if (studentAnswer.getIdentification() != null && studentAnswer.getIdentification().equals(etInputText.getText().toString())) {
                                    return;
                                }
                                studentAnswerArrayList.remove(studentAnswer);
                                addIdentificationAnswers();
                                return;
                            }
                        }
                        addIdentificationAnswers();
                    } else {
                        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                            if (studentAnswer.getExerciseQuestionId().equals(currentExerciseQuestion.getUuid())) {
                                studentAnswerArrayList.remove(studentAnswer);
                                return;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Appends a StudentAnswer with a random uuid that links the chosen choice, the question and
     * the exercise question. updateAnswers calls it only after checking selectedChoice; any error
     * is logged and nothing is added.
     */
    private void addChoicesAnswer() {
        try {
            final StudentAnswer studentAnswer = new StudentAnswer();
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
     * Stores the typed text exactly as entered, spaces included, in the fill-in-the-blank field;
     * the other text adders differ only in the field they set.
     */
    private void addFillInTheBlankAnswers() {
        try {
            final StudentAnswer studentAnswer = new StudentAnswer();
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
     * Like addFillInTheBlankAnswers, for the enumeration field.
     */
    private void addEnumerationAnswers() {
        try {
            final StudentAnswer studentAnswer = new StudentAnswer();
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
     * Like addFillInTheBlankAnswers, for the essay field.
     */
    private void addEssayAnswers() {
        try {
            final StudentAnswer studentAnswer = new StudentAnswer();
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
     * Like addFillInTheBlankAnswers, for the identification field.
     */
    private void addIdentificationAnswers() {
        try {
            final StudentAnswer studentAnswer = new StudentAnswer();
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
     * With fewer answers than exercise questions, such as 8 for 10, it shows a non-cancelable
     * notice whose Confirm jumps to the first unanswered question; with all answered it asks for
     * confirmation.
     */
    private void validateAnswers() {
        try {
            if (studentAnswerArrayList.size() < exerciseQuestionRealmResults.size()) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setTitle("Invalid submission");
                builder.setIcon(R.drawable.icon_wrong);
                builder.setMessage("Some question/s has no answer");
                builder.setCancelable(false);

                builder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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

    /**
     * Shows the first question, in list order, whose uuid no recorded answer carries. It moves
     * questionIdx without calling updateAnswers, since Next already recorded the screen before
     * validation began.
     */
    private void goToUnansweredQuestion() {
        try {
            for (int i = 0; i < questionArrayList.size(); i++) {
                boolean answered = false;
                for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                    // Matches by question uuid, while the loaders match by exercise question uuid.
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
     * Non-cancelable. Continue uploads when a network is available and otherwise scores and saves
     * locally with the current time as the finish time; Cancel only closes the dialog so the
     * student can keep reviewing.
     */
    private void showConfirmationDialog() {
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setTitle("Submit Answers?");
            builder.setIcon(R.drawable.ic_warning);
            builder.setMessage("Click Cancel to Review.");
            builder.setPositiveButton("Continue",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (Utility.haveNetworkConnection(context)) {
                                    // params() is built at tap time, so the body holds every
                                    // answer recorded so far.
                                    new UploadAnswer(context, params()).execute();
                                } else {
                                    final String timeFinished = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss",
                                            Calendar.getInstance().getTime());
                                    // The timer is still running here, so saveOfflineAnswers ends
                                    // by showing the score rather than closing the screen.
                                    saveOfflineAnswers(timeFinished);
                                }
                            } catch (Exception e) {
                                Utility.showError(getSupportFragmentManager(), "Error saving/uploading answers: " + e.toString());
                            }

                        }
                    });
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error showing confirmation dialog: " + e.toString());
        }
    }

    /**
     * Scores the recorded answers against local Realm data, fills answerHeader, and writes the
     * answers and the header as unsynced. Only recorded answers are scored, so unanswered
     * questions add neither correct nor incorrect. A thrown error is logged and shown, and if it
     * comes before saveStudentAnswer nothing is written.
     */
    private void saveOfflineAnswers(final String timeFinished) {
        try {
            int totalCorrect = 0;
            int totalIncorrect = 0;
            double totalScore = 0.0;
            // Also stamped on every answer by saveStudentAnswer, linking the rows to this header.
            final String answersHeaderUuid = UUID.randomUUID().toString();
            answerHeader.setUuid(answersHeaderUuid);
            answerHeader.setEnrollmentId(enrollment.getId());
            answerHeader.setCourseProgramUuid(courseProgram.getUuid());
            answerHeader.setTimeStart(timeStart);
            // The scheduled start and end from the intent; the real finish time is set separately
            // below.
            answerHeader.setTimeEnd(timeEnd);

            for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                final Question question = realm.where(Question.class)
                        .equalTo("uuid", studentAnswer.getQuestionsId())
                        .findFirst();

                if (question != null) {
                    QuestionType questionType;
                    questionType = realm.where(QuestionType.class)
                            .equalTo("uuid", question.getQuestionType())
                            .findFirst();

                    // A missing type maps to "", which matches no case, so that answer is not
                    // scored.
                    switch (questionType != null ? questionType.getName() : "") {
                        case "Multiple Choice":
                            RealmResults<QuestionChoice> questionChoiceRealmResults = realm.where(QuestionChoice.class)
                                    .equalTo("questionId", studentAnswer.getQuestionsId())
                                    .findAll();

                            // only the first correct choice is compared; no correct choice means the answer is not counted
                            QuestionChoice correctChoice = null;
                            for (final QuestionChoice questionChoice : questionChoiceRealmResults) {
                                if (questionChoice.isCorrect()) {
                                    correctChoice = questionChoice;
                                    break;
                                }
                            }
                            if (correctChoice != null) {
                                if (studentAnswer.getQuestionsChoicesId().equals(correctChoice.getUuid()))
                                    totalCorrect++;
                                else
                                    totalIncorrect++;
                            }
                            break;

                        // Scored the same way as Multiple Choice.
                        case "True or False":
                            RealmResults<QuestionChoice> trueFalseChoiceRealmResults = realm.where(QuestionChoice.class)
                                    .equalTo("questionId", studentAnswer.getQuestionsId())
                                    .findAll();

                            QuestionChoice trueFalseCorrectChoice = null;
                            for (final QuestionChoice questionChoice : trueFalseChoiceRealmResults) {
                                if (questionChoice.isCorrect()) {
                                    trueFalseCorrectChoice = questionChoice;
                                    break;
                                }
                            }
                            if (trueFalseCorrectChoice != null) {
                                if (studentAnswer.getQuestionsChoicesId().equals(trueFalseCorrectChoice.getUuid()))
                                    totalCorrect++;
                                else
                                    totalIncorrect++;
                            }
                            break;

                        case "Fill in the blank":
                            // An exact, case-sensitive comparison of the whole text, so "Paris"
                            // against "paris " counts as incorrect.
                            if (question.getFillInTheBlankAnswer().equals(studentAnswer.getFillInTheBlanks())) {
                                totalCorrect++;
                            } else {
                                totalIncorrect++;
                            }
                            break;

                        case "Enumeration":
                            // Correct when the answer lists every keyword of the question. With
                            // no keyword row, the answer is not scored.
                            final Keywords searchKeywordsEnumeration = realm.where(Keywords.class)
                                    .equalTo("questionId", studentAnswer.getQuestionsId())
                                    .findFirst();
                            if (searchKeywordsEnumeration != null) {
                                if (Keywords.allListedIn(realm, studentAnswer.getQuestionsId(), studentAnswer.getEnumeration())) {
                                    totalCorrect++;
                                } else {
                                    totalIncorrect++;
                                }
                            }
                            break;

                        // Counts keyword rows that occur as case-sensitive substrings of the
                        // essay. With 2 required and keywords A, B and C, an essay containing A
                        // and C is correct. A required count that is not a number throws, which
                        // the outer catch reports.
                        case "Essay":
                            final RealmResults<Keywords> keywordsRealmResults = realm.where(Keywords.class)
                                    .equalTo("questionId", studentAnswer.getQuestionsId())
                                    .findAll();
                            int required = Integer.parseInt(question.getEssayKeywordHitRequired());
                            int keywordHits = 0;

                            for (final Keywords keywords : keywordsRealmResults) {
                                if (studentAnswer.getEssay().contains(keywords.getName())) {
                                    keywordHits++;
                                }
                            }
                            if (keywordHits >= required) {
                                totalCorrect++;
                            } else {
                                totalIncorrect++;
                            }
                            break;

                        // Compares only with the first keyword row, exactly. A correct answer adds
                        // the question's equivalent points, so 3 points adds 3, while a wrong one
                        // adds 1 to incorrect; the percentage below uses these weighted counts, so
                        // 3 and 1 give 75.0.
                        case "Identification":
                            final Keywords searchKeywordsIdentification = realm.where(Keywords.class)
                                    .equalTo("questionId", studentAnswer.getQuestionsId())
                                    .findFirst();

                            if (searchKeywordsIdentification != null) {
                                if (searchKeywordsIdentification.getName().equals(studentAnswer.getIdentification())) {
                                    if (question.getEquivalentPoints() != 1) {
                                        totalCorrect += question.getEquivalentPoints();
                                    } else {
                                        totalCorrect++;
                                    }
                                } else {
                                    totalIncorrect++;
                                }
                            }
                            break;
                    }
                }
            }

            // The number of recorded answers, not of questions, so skipped questions are left out
            // of the total.
            answerHeader.setTotalItems(studentAnswerArrayList.size());
            // For example, 7 correct and 3 incorrect give 70.0. 2 and 1 give 66.666…, which is
            // formatted with "00.00" to "66.67" and parsed back. With nothing scored it is 0.
            double numerator = Double.parseDouble(String.valueOf(totalCorrect));
            double denominator = Double.parseDouble(String.valueOf(totalCorrect)) + Double.parseDouble(String.valueOf(totalIncorrect));
            totalScore = denominator == 0 ? 0 : (numerator / denominator) * 100;
            totalScore = Double.parseDouble(averageFormat.format(totalScore));
            answerHeader.setPercentage(totalScore);
            // Passed against the pre-test's passing grade, on the same 0–100 scale.
            final Exercise exercise = realm.where(Exercise.class)
                    .equalTo("courseId", courseProgram.getCourseId())
                    .and()
                    .equalTo("isAssessmentTest", true)
                    .findFirst();
            if (exercise != null) {
                // The passing grade is text; a grade that is not a number throws and is reported
                // before any answer is saved.
                answerHeader.setPassed(totalScore >= Double.parseDouble(exercise.getPassingGrade()));
            }

            // Every answer is saved with the header uuid before the header itself is saved.
            saveStudentAnswer(answersHeaderUuid);

            answerHeader.setTimeFinished(timeFinished);
            // True when the countdown has finished, as after an auto-submit in onFinish.
            answerHeader.setTimerExpired(!mTimerRunning);
            answerHeader.setTotalCorrect(totalCorrect);
            answerHeader.setAssessmentTest(true);
            // Marks a header stored without any upload, unlike the online path, which sets true.
            answerHeader.setSynced(false);
            answerHeader.save(answerHeader, realm);

            // After expiry the screen closes without a score dialog; otherwise showScore displays
            // the local result.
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

    /**
     * Stamps every recorded answer with the header uuid and saves each through StudentAnswer.save
     * on this screen's Realm. The two other setters store each id again with its current value.
     */
    private void saveStudentAnswer(final String answersHeaderUuid) {
        for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
            studentAnswer.setAnswerHeaderId(answersHeaderUuid);
            studentAnswer.setQuestionsId(studentAnswer.getQuestionsId());
            studentAnswer.setExerciseQuestionId(studentAnswer.getExerciseQuestionId());
            studentAnswer.save(studentAnswer, realm);
        }
    }

    /**
     * Shows correct over total and a bar at the percentage cut to an int, so 66.67 fills to 66,
     * with a message chosen by the expiry and pass flags.
     */
    private void showScore() {
        // The answers are in, so an expiry under the score dialog must not submit them again.
        mCountDownTimer.cancel();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.score, null);
        // Seven correct of ten items shows "7/10".
        String result = answerHeader.getTotalCorrect() + "/" + answerHeader.getTotalItems();
        ((TextView) customView.findViewById(R.id.tvScore)).setText(result);
        ((ProgressBar) customView.findViewById(R.id.pbScore)).setProgress((int) answerHeader.getPercentage());

        TextView tvSuccessMessage = customView.findViewById(R.id.tvSuccessMessage);

        // An expired timer takes precedence over the pass or fail message.
        if (answerHeader.isTimerExpired()) {
            tvSuccessMessage.setText("Timer expired. Results auto submitted and recorded.");
        } else {
            // The pass flag comes from the server online, or from the passing grade offline.
            String successMessage = answerHeader.isPassed()
                    ? "Pre-Test Passed! Well done! Keep it up!" : "Pre-Test Failed. Keep studying!";
            tvSuccessMessage.setText(successMessage);
        }

        // Non-cancelable, so Confirm, which runs onBackPressed to leave the screen, is the only
        // way out.
        new MaterialStyledDialog.Builder(this)
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.ribbon2)
                .setCustomView(customView)
                .setPositiveText("Confirm")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onBackPressed();
                    }
                }).setCancelable(false)
                .build()
                .show();
    }

    /**
     * Builds the upload body: the exercise's flags and ids, the enrollment, fixed mobile flags,
     * the timer-expired flag, and a "questions" array with one entry per question. If any step
     * throws, the error is logged and null is returned.
     */
    private StringEntity params() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonQuestionArray = new JSONArray();
        StringEntity entity = null;
        try {
            final Exercise exercise = realm.where(Exercise.class)
                    .equalTo("isAssessmentTest", true)
                    .equalTo("courseId", courseProgram.getCourseId())
                    .findFirst();
            // The exercise's flags and ids are sent only when the exercise is found.
            if (exercise != null) {
                jsonObject.put("is_entrance_exam", exercise.isEntranceExam());
                jsonObject.put("is_post_test", exercise.isPostTest());
                jsonObject.put("is_assessment_test", exercise.isAssessmentTest());
                jsonObject.put("is_auto_submit", exercise.isAutoSubmit());
                jsonObject.put("company", exercise.getCompanyId());
                jsonObject.put("is_exercise_only", exercise.isExerciseOnly());
                jsonObject.put("exercise_id", exercise.getServerId());
                jsonObject.put("is_session_exercise", exercise.isSessionExercise());
            }

            jsonObject.put("enrollment", enrollment.getId());
            // is_disqualified is sent as false, and from_mobile_offline as false because the body
            // is used only for uploads.
            jsonObject.put("is_disqualified", false);
            jsonObject.put("is_timer_expired", !mTimerRunning);
            jsonObject.put("from_mobile", true);
            jsonObject.put("from_mobile_offline", false);

            for (final Question question : questionArrayList) {
                // Reset for each question and filled from the first answer whose question uuid
                // matches.
                String chosenAnswer = "";
                String chosenAnswerQuestionType = "";
                boolean hasAnswer = false;
                // Answers part
                for (final StudentAnswer studentAnswer : studentAnswerArrayList) {
                    if (studentAnswer.getQuestionsId().equals(question.getUuid())) {
                        QuestionType questionType = realm.where(QuestionType.class)
                                .equalTo("uuid", question.getQuestionType())
                                .findFirst();
                        if (questionType != null) {
                            // Choice types send the chosen choice's uuid as the answer; text types
                            // send the typed text.
                            switch (questionType.getName()) {
                                case "Multiple Choice":
                                    chosenAnswer = studentAnswer.getQuestionsChoicesId();
                                    chosenAnswerQuestionType = questionType.getName();
                                    break;
                                case "True or False":
                                    chosenAnswer = studentAnswer.getQuestionsChoicesId();
                                    chosenAnswerQuestionType = questionType.getName();
                                    break;
                                case "Fill in the blank":
                                    chosenAnswer = studentAnswer.getFillInTheBlanks();
                                    chosenAnswerQuestionType = questionType.getName();
                                    break;
                                case "Enumeration":
                                    chosenAnswer = studentAnswer.getEnumeration();
                                    chosenAnswerQuestionType = questionType.getName();
                                    break;
                                case "Essay":
                                    chosenAnswer = studentAnswer.getEssay();
                                    chosenAnswerQuestionType = questionType.getName();
                                    break;
                                case "Identification":
                                    chosenAnswer = studentAnswer.getIdentification();
                                    chosenAnswerQuestionType = questionType.getName();
                                    break;
                            }
                        }
                        // This exercise's ExerciseQuestion row for the question uuid, as the same
                        // question can belong to other exercises. If none exists, the answer is
                        // left out of "questions".
                        final ExerciseQuestion exerciseQuestion = realm.where(ExerciseQuestion.class)
                                .equalTo("questionId", question.getUuid())
                                .equalTo("exerciseId", exercise.getServerId())
                                .findFirst();
                        if (exerciseQuestion != null) {
                            JSONObject questionJSONObject = new JSONObject();
                            JSONObject questionTypeJSONObject = new JSONObject();
                            questionJSONObject.put("uuid", question.getUuid());
                            questionJSONObject.put("exercise_question", exerciseQuestion.getUuid());
                            questionJSONObject.put("answer", chosenAnswer);
                            questionTypeJSONObject.put("name", chosenAnswerQuestionType);
                            questionJSONObject.put("question_type", questionTypeJSONObject);
                            jsonQuestionArray.put(questionJSONObject);
                        }
                        // Marks the question as answered even when no exercise question row was
                        // found, so it is not sent as skipped either.
                        hasAnswer = true;
                        break;
                    }
                }
                // Skipped Questions part

                if (!hasAnswer) {
                    // An unanswered question is sent with its uuid and exercise question uuid, a
                    // type name, and for choice types every choice's uuid, name and questionId;
                    // text types get an empty answer.
                    JSONArray jsonQuestionChoicesArray = new JSONArray();

                    JSONObject questionJSONObject = new JSONObject();
                    JSONObject questionTypeJSONObject = new JSONObject();

                    // Looked up by both question and exercise ids, as in the answered branch.
                    final ExerciseQuestion exerciseQuestion = realm.where(ExerciseQuestion.class)
                            .equalTo("questionId", question.getUuid())
                            .equalTo("exerciseId", exercise.getServerId())
                            .findFirst();

                    if (exerciseQuestion != null) {
                        final Question realmQuestion = realm.where(Question.class)
                                .equalTo("uuid", exerciseQuestion.getQuestionId())
                                .findFirst();
                        questionJSONObject.put("uuid", exerciseQuestion.getQuestionId());
                        questionJSONObject.put("exercise_question", exerciseQuestion.getUuid());

                        if (realmQuestion != null) {
                            RealmResults<QuestionChoice> questionChoiceRealmResults = realm.where(QuestionChoice.class)
                                    .equalTo("questionId", realmQuestion.getUuid())
                                    .findAll();

                            QuestionType questionType = realm.where(QuestionType.class)
                                    .equalTo("uuid", realmQuestion.getQuestionType())
                                    .findFirst();

                            String currentQuestionType = "";
                            // A question with no choice rows gets an empty type name and no answer
                            // key, even for text types, because the switch is skipped.
                            if (questionChoiceRealmResults.size() != 0 && questionType != null) {
                                switch (questionType.getName()) {
                                    case "Multiple Choice":
                                        currentQuestionType = questionType.getName();
                                        for (final QuestionChoice questionChoice : questionChoiceRealmResults) {
                                            JSONObject questionChoicesJSONObject = new JSONObject();
                                            questionChoicesJSONObject.put("uuid", questionChoice.getUuid());
                                            questionChoicesJSONObject.put("name", questionChoice.getName());
                                            questionChoicesJSONObject.put("questionId", questionChoice.getQuestionId());
                                            jsonQuestionChoicesArray.put(questionChoicesJSONObject);
                                        }
                                        break;
                                    case "True or False":
                                        currentQuestionType = questionType.getName();
                                        for (final QuestionChoice questionChoice : questionChoiceRealmResults) {
                                            JSONObject questionChoicesJSONObject = new JSONObject();
                                            questionChoicesJSONObject.put("uuid", questionChoice.getUuid());
                                            questionChoicesJSONObject.put("name", questionChoice.getName());
                                            questionChoicesJSONObject.put("questionId", questionChoice.getQuestionId());
                                            jsonQuestionChoicesArray.put(questionChoicesJSONObject);
                                        }
                                        break;
                                    case "Fill in the blank":
                                        currentQuestionType = questionType.getName();
                                        questionJSONObject.put("answer", "");
                                        break;
                                    case "Enumeration":
                                        currentQuestionType = questionType.getName();
                                        questionJSONObject.put("answer", "");
                                        break;
                                    case "Essay":
                                        currentQuestionType = questionType.getName();
                                        questionJSONObject.put("answer", "");
                                        break;
                                    case "Identification":
                                        currentQuestionType = questionType.getName();
                                        questionJSONObject.put("answer", "");
                                        break;
                                }
                            }
                            questionTypeJSONObject.put("name", currentQuestionType);
                            questionJSONObject.put("question_type", questionTypeJSONObject);
                            questionJSONObject.put("question_choices", jsonQuestionChoicesArray);
                        }
                    }
                    // Added even without an exercise question row, in which case the entry is an
                    // empty object.
                    jsonQuestionArray.put(questionJSONObject);
                }
                // Put again after every question with the same array, so the final value holds all
                // entries; with no questions the key is never added.
                jsonObject.put("questions", jsonQuestionArray);
            }

            entity = new StringEntity(jsonObject.toString());
        } catch (Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }
        return entity;
    }

    /**
     * Uploads the body with TransactionData off the UI thread behind a non-cancelable loading
     * dialog. Back on the UI thread it either shows the server error or stores the server's result
     * as a synced header and shows the score.
     */
    public class UploadAnswer extends AsyncTask<String, Integer, String> {
        private StringEntity entity;
        private Context context;
        private String message = "";
        private boolean isFailed;
        private int errCode;
        /**
         * Created per task, so each upload gets its own dialog.
         */
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

        private UploadAnswer(Context context, StringEntity entity) {
            this.context = context;
            this.entity = entity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows "Uploading..." until onPostExecute dismisses it.
            final Bundle data = new Bundle();
            data.putString("MESSAGE", "Uploading...");
            loadingDialogFragment.setArguments(data);
            loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");
            loadingDialogFragment.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // message and isFailed are read once uploadOnlineAnswers returns, so only a
                // callback that runs before then reaches onPostExecute.
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String responseMessage) {
                        // On success message holds the server's JSON result, parsed in
                        // onPostExecute.
                        message = responseMessage;
                        isFailed = false;
                    }

                    @Override
                    public void onFailure(int statusCode, String responseMessage, String requestType) {
                        message = responseMessage;
                        isFailed = true;
                        errCode = statusCode;
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }
                });
                transactionData.uploadOnlineAnswers(entity);
            } catch (Exception e) {
                // Reported as a failure, so onPostExecute shows the text ending in "FAILED".
                message = message + "FAILED";
                isFailed = true;
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                // Dismissed before any parsing, so the dialog closes even when the parse fails;
                // such errors are only logged.
                loadingDialogFragment.dismiss();
                // For error code 2 the message is already the server's JSON error. Other failures
                // are wrapped as an object with an empty title and the message.
                JSONObject result = isFailed && errCode != 2
                        ? new JSONObject().put("title", "").put("message", message) : new JSONObject(message);

                if (isFailed) {
                    // Nothing is saved on failure, and the recorded answers stay in memory.
                    Utility.showServerErrorDialog(context, result.toString());
                } else {
                    // A fresh uuid links the saved answers to this header, as in the offline path.
                    final String answersHeaderUuid = UUID.randomUUID().toString();
                    saveStudentAnswer(answersHeaderUuid);

                    answerHeader.setUuid(answersHeaderUuid);
                    answerHeader.setEnrollmentId(enrollment.getId());
                    // Score, pass flag and counts come from the server's response, not from a
                    // local score; a missing key throws and is only logged.
                    answerHeader.setPercentage(result.getDouble("score_percentage"));
                    answerHeader.setPassed(result.getBoolean("passed"));
                    answerHeader.setTotalCorrect(result.getInt("total_correct"));
                    answerHeader.setTotalItems(result.getInt("total_items"));
                    answerHeader.setEntranceExam(result.getBoolean("is_entrance_exam"));
                    answerHeader.setDisqualified(result.getBoolean("is_disqualified"));
                    answerHeader.setTimerExpired(result.getBoolean("is_timer_expired"));
                    answerHeader.setAssessmentTest(true);
                    answerHeader.setSynced(true);
                    answerHeader.save(answerHeader, realm);

                    showScore();
                }
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }
}
