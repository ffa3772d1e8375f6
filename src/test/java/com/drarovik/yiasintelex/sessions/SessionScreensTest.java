/*
 * End-to-end Robolectric tests of the session screens: the session list, exercise list, quiz,
 * videos, session evaluation, pre-tests and their reviews. They read the Realm records that
 * SessionRecords.load() writes from the seed, and when online they also use a local backend
 * started from the same seed. Tests move between screens as a user would: tapSessionButton() and
 * startExercise() tap a row and return the Intent that screen started, and start() builds the next
 * screen from that Intent. saveHeader() and saveAnswer() put answered sheets into Realm
 * beforehand, while filedUnder(), backend.find and backend.filter read what the server received.
 * Tests that need scoring on the device call SessionRecords.offline() first; the others talk to
 * the backend.
 */
package com.drarovik.yiasintelex.sessions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.AssessmentExerciseActivity;
import com.drarovik.yiasintelex.activities.DownloadActivity;
import com.drarovik.yiasintelex.activities.ExercisesActivity;
import com.drarovik.yiasintelex.activities.QuestionnairesActivity;
import com.drarovik.yiasintelex.activities.ReviewAnsweredQuestionsActivity;
import com.drarovik.yiasintelex.activities.ReviewAssessmentActivity;
import com.drarovik.yiasintelex.activities.SessionActivity;
import com.drarovik.yiasintelex.activities.TakeAssessmentTestActivity;
import com.drarovik.yiasintelex.activities.VideoLinkActivity;
import com.drarovik.yiasintelex.activities.YourClassesActivity;
import com.drarovik.yiasintelex.adapters.SessionExpandableListAdapter;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.Backend;
import io.realm.Realm;

import static com.drarovik.yiasintelex.sessions.SessionRecords.OK;
import static com.drarovik.yiasintelex.sessions.SessionRecords.dialogShows;
import static com.drarovik.yiasintelex.sessions.SessionRecords.press;
import static com.drarovik.yiasintelex.sessions.SessionRecords.row;
import static com.drarovik.yiasintelex.sessions.SessionRecords.shows;
import static com.drarovik.yiasintelex.sessions.SessionRecords.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session screens, from the records a download put into Realm. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {

    /**
     * Started for each test and stopped in tearDown, so server records from one test never reach
     * the next.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start("sessions.json");
        TestBackend.loginAs("tok-e1");
        // Unlike ExerciseRulesTest, the network stays on here, and each test that needs offline
        // behaviour cuts it itself.
        SessionRecords.load("sessions.json");
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    private SessionActivity sessions() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionActivity.class);
        // Every test uses enrollment 11 and course program cp-math, and the list shows the
        // sessions of program p-alg.
        intent.putExtra("ENROLLMENT", SessionRecords.enrollment(11));
        intent.putExtra("PROGRAM_ID", "p-alg");
        intent.putExtra("COURSE_PROGRAM", SessionRecords.courseProgram("cp-math"));
        return Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
    }

    /** Taps a row's button on the session list and gives the screen it starts. */
    private Intent tapSessionButton(SessionActivity activity, int buttonId) {
        RecyclerView list = activity.findViewById(R.id.rvSessions);
        // Always taps the first session's row, which is Integers in the seed.
        row(list, 0).findViewById(buttonId).performClick();
        // getNextStartedActivity consumes the intent, and it returns null when the tap started no
        // activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass replaces whatever component the intent held, so a started intent or a bare one
        // can be built as the given screen.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Taps the exercise row and confirms the start dialog, giving the quiz's intent. */
    private Intent startExercise(AppCompatActivity list, int listId, int position) throws Exception {
        // Both waits are needed: confirming the start can involve the server before the quiz is
        // launched, so the intent is only peeked at until it appears and is then consumed.
        row(list.findViewById(listId), position).findViewById(R.id.cvExercises).performClick();
        TestBackend.waitFor(() -> dialogShows("start the timer"));
        press(OK);
        TestBackend.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Clicks every radio button whose label equals choice exactly; with no match, nothing is
     * selected and nothing fails.
     */
    private static void choose(Activity quiz, String choice) {
        RadioGroup group = quiz.findViewById(R.id.rgChoices);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(choice)) {
                button.performClick();
            }
        }
    }

    /**
     * Unlike ExerciseRulesTest's next(), this does not idle the looper, so callers wait for
     * dialogs with TestBackend.waitFor.
     */
    private static void next(Activity quiz) {
        Button next = quiz.findViewById(R.id.btnNext);
        next.setPressed(true);
        next.performClick();
        next.setPressed(false);
    }

    static void saveHeader(String json, boolean synced) throws Exception {
        // Gson's fromJson(String) reads leniently, so the single-quoted, unquoted-name JSON in the
        // tests parses.
        AnswerHeader header = new Gson().fromJson(json, AnswerHeader.class);
        // The synced flag is set after parsing, so a sheet can be stored as already uploaded
        // (true) or as waiting for upload (false).
        header.setSynced(synced);
        header.save(header, Realm.getDefaultInstance());
    }

    static void saveAnswer(String json) {
        StudentAnswer answer = new Gson().fromJson(json, StudentAnswer.class);
        answer.save(answer, Realm.getDefaultInstance());
    }

    /** The exercise questions the server filed the answer sheet's answers under. */
    private String filedUnder(String headerUuid) {
        StringBuilder out = new StringBuilder();
        // Joins the exercise_question_id values of the server's student_answers for that sheet
        // with spaces, in the order the backend returns them.
        for (JsonElement e : backend.filter("student_answers", "answer_headers_id", headerUuid)) {
            out.append(e.getAsJsonObject().get("exercise_question_id").getAsString()).append(' ');
        }
        return out.toString().trim();
    }

    private static AnswerHeader header(boolean assessment) {
        // Separates pre-test sheets from quiz sheets; returns null when none of that kind is
        // saved.
        return Realm.getDefaultInstance().where(AnswerHeader.class).equalTo("isAssessmentTest", assessment).findFirst();
    }

    @Test
    public void sessionListShowsTheProgramsSessionsAndSearchesByName() {
        SessionActivity activity = sessions();
        RecyclerView list = activity.findViewById(R.id.rvSessions);

        assertEquals("Algebra Basics", text(activity.getWindow().getDecorView(), R.id.tvProgramName));
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Integers", text(first, R.id.tvName));
        assertEquals("Quarter: 1st Quarter", text(first, R.id.tvQuarter));
        assertEquals("Subject: Mathematics 7", text(first, R.id.tvSubject));
        assertEquals("School: Northfield High School", text(first, R.id.tvSchool));
        // With no answered sheets, completion is 0.0%.
        assertEquals("Completion: 0.0%", text(first, R.id.tvAnswerPercentage));

        ((SearchView) activity.findViewById(R.id.etSearchView)).setQuery("EQUA", true);
        // Submitting "EQUA" leaves only Equations, so the search ignores case and matches part of
        // the name; the list is fetched again before counting.
        list = activity.findViewById(R.id.rvSessions);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Equations", text(row(list, 0), R.id.tvName));
    }

    @Test
    public void takeOpensTheSessionsExercisesAndStartsTheTimedQuiz() throws Exception {
        // Offline, no server timer is started, so the quiz gets the full time limit.
        SessionRecords.offline();
        Intent take = tapSessionButton(sessions(), R.id.btnTakeAssessmentTest);
        assertEquals(ExercisesActivity.class.getName(), take.getComponent().getClassName());

        ExercisesActivity exercises = start(ExercisesActivity.class, take);
        RecyclerView list = exercises.findViewById(R.id.rvExercises);
        assertEquals(3, list.getAdapter().getItemCount());
        View quiz = row(list, 0);
        assertEquals("Integers Quiz 1", text(quiz, R.id.tvName));
        assertEquals("Quiz", text(quiz, R.id.tvAssessmentTypeName));
        assertEquals("Points: Not yet answered", text(quiz, R.id.tvScore));
        assertEquals("Available on: 06/01/24", text(quiz, R.id.tvDateEnabled));
        // The second exercise is locked, so its lock icon shows.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imgLocked).getVisibility());

        Intent questionnaire = startExercise(exercises, R.id.rvExercises, 0);
        assertEquals(QuestionnairesActivity.class.getName(), questionnaire.getComponent().getClassName());
        assertEquals("10 minutes", questionnaire.getStringExtra("TIME_LIMIT"));
        // 10 minutes × 60 = 600 seconds: the whole limit, since nothing has run down yet.
        assertEquals(600, questionnaire.getIntExtra("REMAINING_SECONDS", 0));
        assertEquals("ps-1", ((com.drarovik.yiasintelex.models.ProgramSession) questionnaire.getParcelableExtra("PROGRAM_SESSION")).getUuid());
        assertEquals("se-1", ((com.drarovik.yiasintelex.models.SessionExercise) questionnaire.getParcelableExtra("SESSION_EXERCISE")).getUuid());
    }

    @Test
    public void watchListsTheSessionsVideos() {
        Intent watch = tapSessionButton(sessions(), R.id.btnWatchVideos);
        VideoLinkActivity videos = start(VideoLinkActivity.class, watch);

        RecyclerView list = videos.findViewById(R.id.rvVideoLinks);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, videos.findViewById(R.id.viewEmptyListIndicator).getVisibility());

        // Once its session is gone, a rebound row no longer downloads the earlier video.
        View download = row(list, 0).findViewById(R.id.btnSessionVideo);
        assertTrue(download.hasOnClickListeners());
        Realm.getDefaultInstance().executeTransaction(r -> r.where(Session.class).equalTo("uuid", "s-1").findAll().deleteAllFromRealm());
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
        // After session s-1 is deleted, rebinding row 0 must clear the earlier click listener
        // rather than leave the old download on the recycled view.
        assertFalse(download.hasOnClickListeners());
    }

    /** Groups are the program's sessions; Integers is also in a second program, ps-3. */
    @Test
    public void sessionGroupCountsItsOwnProgramSessionAndChildLocksFollowThePreviousScore() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // ps-3 puts session s-1 into a second program, p-geo, so the sheets below can belong to
        // the same session under a different program session.
        ProgramSession other = new Gson().fromJson("{uuid:'ps-3',programId:'p-geo',sessionId:'s-1'}", ProgramSession.class);
        other.save(other, realm);
        // Only h-1 is under ps-1; h-2 and h-3 are under ps-3 and must not count for this group,
        // which gives 1 of 3 answered.
        saveHeader("{uuid:'h-1',enrollment_id:11,program_session_id:'ps-1',session_exercise_id:'se-2',correct_answers_count:1}", true);
        saveHeader("{uuid:'h-2',enrollment_id:11,program_session_id:'ps-3',session_exercise_id:'se-1',correct_answers_count:1}", true);
        saveHeader("{uuid:'h-3',enrollment_id:11,program_session_id:'ps-3',session_exercise_id:'se-3',correct_answers_count:1}", true);
        ArrayList<Session> groups = new ArrayList<>(realm.copyFromRealm(realm.where(Session.class).findAll()));
        HashMap<Session, ArrayList<SessionExercise>> children = new HashMap<>();
        // All three session exercises go under the first group, and the second group gets none.
        children.put(groups.get(0), new ArrayList<>(realm.copyFromRealm(realm.where(SessionExercise.class).findAll())));
        children.put(groups.get(1), new ArrayList<>());
        SessionActivity activity = sessions();
        SessionExpandableListAdapter adapter = new SessionExpandableListAdapter(activity, groups, children, SessionRecords.enrollment(11),
                SessionRecords.courseProgram("cp-math"), realm.where(ProgramSession.class).findAll());
        FrameLayout parent = new FrameLayout(activity);

        View group = adapter.getGroupView(0, true, null, parent);
        assertEquals("1/3", text(group, R.id.tvAnsweredExercises));
        // 1/3 is shown as 33%, a whole-number percentage.
        assertEquals("33%", text(group, R.id.tvExercisesPercentage));
        // Bound down the list and then back up to the first child.
        for (int child : new int[] {0, 1, 2, 0}) {
            // No child shows a lock, and child 0 still has none when bound again after 1 and 2, so
            // state left in the adapter by earlier binds must not lock it.
            assertEquals(View.GONE, adapter.getChildView(0, child, false, null, parent).findViewById(R.id.imgLockExercises).getVisibility());
        }
    }

    @Test
    public void sessionEvaluationAveragesTheExercisesScores() throws Exception {
        // One sheet at 90 for se-1 out of the session's 3 exercises: completion is 1/3 = 33.33%,
        // and the evaluation's average is (90 + 0 + 0) / 3 = 30%.
        saveHeader("{uuid:'h-1',enrollment_id:11,course_program_id:'cp-math',program_session_id:'ps-1',"
                + "session_exercise_id:'se-1',score_percentage:90,student_passed:true}", true);
        SessionActivity activity = sessions();
        assertEquals("Completion: 33.33%", text(row(activity.findViewById(R.id.rvSessions), 0), R.id.tvAnswerPercentage));

        tapSessionButton(activity, R.id.btnViewSessionEvaluation);
        // The evaluation opens as a fragment tagged SESSION_EVALUATION, not as a new activity, so
        // the test waits for the fragment.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SESSION_EVALUATION") != null);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("SESSION_EVALUATION").getView();
        assertEquals("Integers", text(dialog, R.id.tvSessionName));
        assertEquals("30%", text(dialog, R.id.tvOverallAverage));
        RecyclerView exercises = dialog.findViewById(R.id.rvExercises);
        assertEquals("90%", text(row(exercises, 0), R.id.tvPercentage));
        // An exercise with no sheet counts as 0%, which is why the overall average is 30% and not
        // 90%.
        assertEquals("0%", text(row(exercises, 1), R.id.tvPercentage));
    }

    @Test
    public void answeringAQuestionnaireSavesTheAnswerSheet() throws Exception {
        SessionRecords.offline();
        ActivityController<ExercisesActivity> screen = Robolectric.buildActivity(ExercisesActivity.class,
                tapSessionButton(sessions(), R.id.btnTakeAssessmentTest)).setup();
        ExercisesActivity exercises = screen.get();
        QuestionnairesActivity quiz = start(QuestionnairesActivity.class, startExercise(exercises, R.id.rvExercises, 0));

        assertEquals("What is 2 + 3?", text(quiz.getWindow().getDecorView(), R.id.tvQuestionText));
        assertEquals("1 of 2", text(quiz.getWindow().getDecorView(), R.id.tvQuestionNo));
        // "5" is right, and "-4" below is the blank's right answer, so the sheet scores 100%.
        choose(quiz, "5");
        next(quiz);
        assertEquals("2 of 2", text(quiz.getWindow().getDecorView(), R.id.tvQuestionNo));
        ((EditText) quiz.findViewById(R.id.etInputText)).setText("-4");
        next(quiz);
        TestBackend.waitFor(() -> dialogShows("Click Cancel to Review."));
        press(OK);

        TestBackend.waitFor(() -> dialogShows("Quiz Completed. Well done!"));
        AnswerHeader header = header(false);
        assertEquals(100.0, header.getPercentage(), 0.001);
        assertTrue(header.isPassed());
        // Scored offline, the sheet stays marked as not uploaded.
        assertEquals(false, header.isSynced());
        List<StudentAnswer> answers = Realm.getDefaultInstance().where(StudentAnswer.class)
                .equalTo("answerHeaderId", header.getUuid()).findAll();
        assertEquals(2, answers.size());
        assertEquals("ch-1", answers.get(0).getQuestionsChoicesId());
        assertEquals("-4", answers.get(1).getFillInTheBlanks());

        // This second OK closes the score dialog and finishes the quiz.
        press(OK);
        assertTrue(quiz.isFinishing());
        // Pausing and resuming makes the list bind again from Realm, so the first row now reads
        // Passed and Not yet uploaded.
        screen.pause().resume();
        View row = row(exercises.findViewById(R.id.rvExercises), 0);
        assertEquals("Passed", text(row, R.id.tvAnswerStatus));
        assertEquals("Not yet uploaded", text(row, R.id.tvStatus));
    }

    @Test
    public void answeringAQuestionnaireOnlineUploadsTheAnswerSheet() throws Exception {
        ExercisesActivity exercises = start(ExercisesActivity.class, tapSessionButton(sessions(), R.id.btnTakeAssessmentTest));
        QuestionnairesActivity questionnaire = start(QuestionnairesActivity.class, startExercise(exercises, R.id.rvExercises, 0));
        // Online, starting the exercise registers one server timer for exercise 101.
        assertEquals(1, backend.filter("exercise_timers", "exercise_id", 101).size());
        choose(questionnaire, "6");
        next(questionnaire);
        ((EditText) questionnaire.findViewById(R.id.etInputText)).setText("-4");
        next(questionnaire);
        TestBackend.waitFor(() -> dialogShows("Click Cancel to Review."));

        // A session that has expired meanwhile: the server's plain-text refusal is shown and the
        // answers stay on the screen, to be sent again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(questionnaire);
        // The stored token is replaced with one the backend refuses; the refusal is shown and the
        // answers stay, so the next press of next brings the confirmation back.
        prefs.edit().putString("AUTHTOKEN", "tok-old").commit();
        press(OK);
        TestBackend.waitFor(() -> dialogShows("Invalid token."));
        press(OK);
        // The valid token is restored before submitting again.
        prefs.edit().putString("AUTHTOKEN", "tok-e1").commit();
        next(questionnaire);
        TestBackend.waitFor(() -> dialogShows("Click Cancel to Review."));
        press(OK);

        // The server scores the sheet by points: the blank (2 of 3) is right. The answers are
        // filed under this exercise's questions, though q-1 also belongs to exercise 102.
        TestBackend.waitFor(() -> dialogShows("Quiz Completed. Well done!"));
        // The server scores by points: "6" is wrong (1 point) and the blank is right (2 points),
        // so 2/3 = 66.67.
        assertTrue(dialogShows("2/3"));
        JsonObject sheet = backend.find("answer_headers", "session_exercise_id", "se-1");
        assertEquals(11, sheet.get("enrollment_id").getAsInt());
        assertEquals(66.67, sheet.get("score_percentage").getAsDouble(), 0.001);
        // Answers are filed under se-1's exercise questions eq-1 and eq-2, not under exercise
        // 102's, although q-1 also belongs to 102.
        assertEquals("eq-1 eq-2", filedUnder(sheet.get("uuid").getAsString()));
        AnswerHeader header = header(false);
        assertTrue(header.isSynced());
        assertEquals(66.67, header.getPercentage(), 0.001);
    }

    @Test
    public void anAnsweredExerciseOpensItsReview() throws Exception {
        // An uploaded, failed sheet at 33.33: sa-1 picks choice ch-1 and sa-2 fills the blank with
        // "4".
        saveHeader("{uuid:'h-1',enrollment_id:11,course_program_id:'cp-math',program_session_id:'ps-1',"
                + "session_exercise_id:'se-1',score_percentage:33.33,student_passed:false,correct_answers_count:1,"
                + "total_items:2,correct_total_points:1,exercise_total_points:3}", true);
        saveAnswer("{uuid:'sa-1',answer_headers_id:'h-1',exercise_question_id:'eq-1',question_id:'q-1',question_choice_id:'ch-1'}");
        saveAnswer("{uuid:'sa-2',answer_headers_id:'h-1',exercise_question_id:'eq-2',question_id:'q-2',fill_in_the_blank_answer:'4'}");
        ExercisesActivity exercises = start(ExercisesActivity.class, tapSessionButton(sessions(), R.id.btnTakeAssessmentTest));
        RecyclerView list = exercises.findViewById(R.id.rvExercises);
        // The row follows the saved sheet: student_passed false shows Failed, and synced shows
        // Uploaded.
        assertEquals("Failed", text(row(list, 0), R.id.tvAnswerStatus));
        assertEquals("Uploaded", text(row(list, 0), R.id.tvStatus));

        row(list, 0).findViewById(R.id.cvExercises).performClick();
        // Tapping an answered exercise opens its review directly, with no start dialog.
        Intent review = shadowOf(exercises).getNextStartedActivity();
        assertEquals(ReviewAnsweredQuestionsActivity.class.getName(), review.getComponent().getClassName());
        ReviewAnsweredQuestionsActivity screen = start(ReviewAnsweredQuestionsActivity.class, review);

        assertEquals("Integers Quiz 1", text(screen.getWindow().getDecorView(), R.id.tvExerciseName));
        // The points come from correct_total_points over exercise_total_points: 1/3.
        assertEquals("Points: 1/3", text(screen.getWindow().getDecorView(), R.id.tvScore));
        RecyclerView answers = screen.findViewById(R.id.rvAnsweredQuestions);
        assertEquals("Correct", text(row(answers, 0), R.id.tvCorrectWrongLabel));
        assertEquals("Wrong", text(row(answers, 1), R.id.tvCorrectWrongLabel));
        // "4" is the answer the student gave, marked Wrong.
        assertEquals("4", text(row(answers, 1), R.id.tvTextAnswers));
    }

    private AssessmentExerciseActivity preTests() {
        Intent intent = new Intent();
        // The pre-test list needs only the enrollment and the course program.
        intent.putExtra("ENROLLMENT", SessionRecords.enrollment(11));
        intent.putExtra("COURSE_PROGRAM", SessionRecords.courseProgram("cp-math"));
        return start(AssessmentExerciseActivity.class, intent);
    }

    /** Under a locale whose decimal separator is a comma. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void takingThePreTestSavesItsAnswerSheet() throws Exception {
        SessionRecords.offline();
        AssessmentExerciseActivity preTests = preTests();
        View row = row(preTests.findViewById(R.id.rvAssessmentExercises), 0);
        assertEquals("Math Pre-Test 1", text(row, R.id.tvName));
        assertEquals("PT-201", text(row, R.id.tvTransactionCode));

        Intent take = startExercise(preTests, R.id.rvAssessmentExercises, 0);
        assertEquals(TakeAssessmentTestActivity.class.getName(), take.getComponent().getClassName());
        // Offline, the pre-test gets its whole limit: 5 minutes × 60 = 300 seconds.
        assertEquals(300, take.getIntExtra("REMAINING_SECONDS", 0));
        TakeAssessmentTestActivity test = start(TakeAssessmentTestActivity.class, take);

        assertEquals("Zero is an integer.", text(test.getWindow().getDecorView(), R.id.tvQuestionText));
        // The first question's picture loads asynchronously, so the test waits until it shows.
        TestBackend.waitFor(() -> test.findViewById(R.id.ivQuestionImage).getVisibility() == View.VISIBLE);
        choose(test, "True");
        next(test);
        // The first question's picture does not stay on the second, which has none.
        assertEquals(View.GONE, test.findViewById(R.id.ivQuestionImage).getVisibility());
        // The loading bar must also be hidden on a question that has no picture.
        assertEquals(View.GONE, test.findViewById(R.id.pbDownloadingImage).getVisibility());
        ((EditText) test.findViewById(R.id.etInputText)).setText("one");
        next(test);
        TestBackend.waitFor(() -> dialogShows("Click Cancel to Review."));
        press(OK);

        // 50% is below the pre-test's passing grade of 60.
        TestBackend.waitFor(() -> dialogShows("Pre-Test Failed."));
        // "True" is right and "one" is wrong: 1/2 = 50%, below the passing grade of 60.
        assertTrue(dialogShows("1/2"));
        AnswerHeader header = header(true);
        assertEquals(50.0, header.getPercentage(), 0.001);
        assertFalse(header.isPassed());
        assertEquals(11, header.getEnrollmentId());
        assertEquals(2, Realm.getDefaultInstance().where(StudentAnswer.class).equalTo("answerHeaderId", header.getUuid()).findAll().size());

        // The time runs out under the score dialog: the sheet is not saved a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        // Idling 301 seconds passes the 300 given, so the timer fires under the score dialog;
        // there is still one sheet, and the screen is not closed.
        assertEquals(1, Realm.getDefaultInstance().where(AnswerHeader.class).findAll().size());
        assertFalse(test.isFinishing());
    }

    @Test
    public void aPreTestTakenOnlineRunsOnTheServersTimerAndShowsAsTakenAfterADownload() throws Exception {
        Intent take = startExercise(preTests(), R.id.rvAssessmentExercises, 0);
        assertEquals(TakeAssessmentTestActivity.class.getName(), take.getComponent().getClassName());
        assertEquals("5 minutes", take.getStringExtra("TIME_LIMIT"));
        // Online, the time left comes from the server's timer, which started a moment earlier, so
        // it can be slightly under 300.
        assertTrue(take.getIntExtra("REMAINING_SECONDS", 0) > 290);
        JsonObject timer = backend.find("exercise_timers", "exercise_id", 201);
        assertEquals(1, timer.get("student_id").getAsInt());
        // The server timer spans exactly 300000 ms, the 5-minute limit.
        assertEquals(300000, timer.get("ends_at").getAsLong() - timer.get("started_at").getAsLong());

        TakeAssessmentTestActivity test = start(TakeAssessmentTestActivity.class, take);
        choose(test, "True");
        next(test);
        ((EditText) test.findViewById(R.id.etInputText)).setText("zero");
        next(test);
        TestBackend.waitFor(() -> dialogShows("Click Cancel to Review."));
        press(OK);
        TestBackend.waitFor(() -> dialogShows("Pre-Test Passed!"));
        // The pre-test's answers are filed under its questions, eq-3 and eq-4.
        assertEquals("eq-3 eq-4", filedUnder(backend.find("answer_headers", "is_assessment_test", true).get("uuid").getAsString()));

        // Downloading everything brings the server's pre-test sheet into Realm, so the classes
        // screen afterwards offers View Pre-Test and enables it.
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        download.findViewById(R.id.btnDownloadAll).performClick();
        TestBackend.waitFor(() -> "You have successfully downloaded!".equals(ShadowToast.getTextOfLatestToast()));
        ExpandableListView courses = Robolectric.buildActivity(YourClassesActivity.class).setup().get().findViewById(R.id.elvCourses);
        Button preTest = courses.getExpandableListAdapter().getGroupView(0, false, null, courses).findViewById(R.id.btnViewAssessment);
        assertEquals("View Pre-Test", preTest.getText().toString());
        assertTrue(preTest.isEnabled());
    }

    @Test
    public void anAnsweredPreTestOpensItsReview() throws Exception {
        // A pre-test sheet has no program session or session exercise and is marked only by
        // is_assessment_test.
        saveHeader("{uuid:'h-2',enrollment_id:11,course_program_id:'cp-math',score_percentage:100,student_passed:true,"
                + "correct_answers_count:2,total_items:2,is_assessment_test:true}", true);
        saveAnswer("{uuid:'sa-3',answer_headers_id:'h-2',exercise_question_id:'eq-3',question_id:'q-3',question_choice_id:'ch-3'}");
        AssessmentExerciseActivity preTests = preTests();
        RecyclerView list = preTests.findViewById(R.id.rvAssessmentExercises);
        assertEquals("Passed", text(row(list, 0), R.id.tvAnswerStatus));

        row(list, 0).findViewById(R.id.cvExercises).performClick();
        Intent review = shadowOf(preTests).getNextStartedActivity();
        assertEquals(ReviewAssessmentActivity.class.getName(), review.getComponent().getClassName());
        ReviewAssessmentActivity screen = start(ReviewAssessmentActivity.class, review);

        assertEquals("Math Pre-Test", text(screen.getWindow().getDecorView(), R.id.tvExerciseName));
        assertEquals("Points: 2/2", text(screen.getWindow().getDecorView(), R.id.tvScore));
        View answer = row(screen.findViewById(R.id.rvAnsweredQuestions), 0);
        // The chosen answer is shown with its correct-answer mark somewhere in the row, matched
        // with shows() rather than by a single view.
        assertTrue(shows(answer, "True (Correct Answer)"));
        assertEquals("Correct", text(answer, R.id.tvCorrectWrongLabel));
    }
}
