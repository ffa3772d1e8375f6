/*
 * Support for the session tests: load() parses a seed JSON file from the test resources and writes
 * each table into the default Realm, and the other helpers find seeded records, cut the network,
 * lay out list rows and read or press dialogs. Tests call load() after starting the backend and
 * before building any screen, because the screens read these records when they are created. All
 * the dialog helpers act on ShadowDialog's latest dialog, so they only see the most recent one.
 */
package com.drarovik.yiasintelex.sessions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.Program;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.models.SessionVideo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import io.realm.Realm;
import io.realm.RealmModel;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the session screens: the seed's records put into Realm as a download would. */
class SessionRecords {

    /** Saves the seed's tables into the default Realm through the models' own save helpers. */
    static void load(String seed) throws Exception {
        // The seed must be on the test classpath under /seeds/; if it is not, getResource returns
        // null and this line throws.
        String path = SessionRecords.class.getResource("/seeds/" + seed).getPath();
        JsonObject db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), "UTF-8")).getAsJsonObject();
        Realm realm = Realm.getDefaultInstance();
        // Every table named here must be in the seed, because a missing one makes getAsJsonArray
        // return null and the loop throw.
        save(realm, db, "schools", School.class);
        save(realm, db, "programs", Program.class);
        save(realm, db, "program_sessions", ProgramSession.class);
        save(realm, db, "sessions", Session.class);
        save(realm, db, "session_exercises", SessionExercise.class);
        save(realm, db, "exercises", Exercise.class);
        save(realm, db, "exercise_questions", ExerciseQuestion.class);
        save(realm, db, "questions", Question.class);
        save(realm, db, "question_choices", QuestionChoice.class);
        save(realm, db, "question_types", QuestionType.class);
        save(realm, db, "keywords", Keywords.class);
        save(realm, db, "session_videos", SessionVideo.class);
        // These models have no save helper: the download inserts them itself.
        insert(realm, db, "courses", Course.class);
        insert(realm, db, "course_programs", CourseProgram.class);
        insert(realm, db, "enrollments", Enrollment.class);
        // Only this local instance is closed; callers open their own through getDefaultInstance.
        realm.close();
    }

    /**
     * Looks up a public save(T, Realm) method on the model by reflection and calls it on each
     * record, passing the record itself; a model without one throws NoSuchMethodException.
     */
    private static <T> void save(Realm realm, JsonObject db, String table, Class<T> type) throws Exception {
        for (JsonElement e : db.getAsJsonArray(table)) {
            T record = new Gson().fromJson(e, type);
            type.getMethod("save", type, Realm.class).invoke(record, record, realm);
        }
    }

    private static <T extends RealmModel> void insert(Realm realm, JsonObject db, String table, Class<T> type) {
        for (JsonElement e : db.getAsJsonArray(table)) {
            T record = new Gson().fromJson(e, type);
            // Each record is inserted in its own transaction.
            realm.executeTransaction(r -> r.insert(record));
        }
    }

    /**
     * Returns the managed record with that id, or null if the seed has none.
     */
    static Enrollment enrollment(int id) {
        return Realm.getDefaultInstance().where(Enrollment.class).equalTo("id", id).findFirst();
    }

    static CourseProgram courseProgram(String uuid) {
        return Realm.getDefaultInstance().where(CourseProgram.class).equalTo("uuid", uuid).findFirst();
    }

    static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes connectivity checks report no connection, which sends the
        // screens down their offline paths.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The row view at position, laid out. */
    static View row(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1080×4000 px makes the RecyclerView create holders;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Rows beyond the 4000 px laid out have no holder, and this line then throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    static void press(int which) {
        Dialog dialog = latestDialog();
        // Both the AppCompat and the platform AlertDialog are handled; any other latest dialog
        // fails with a ClassCastException.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // The looper is idled so the work the button's handler posts runs before the caller
        // continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Whether some text of the view tree (a dialog's window, a screen) contains text. */
    static boolean shows(View view, String text) {
        // Only visible TextViews count, so text that is hidden does not match; buttons match too,
        // since they are TextViews.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean dialogShows(String text) {
        Dialog dialog = latestDialog();
        // A latest dialog that has been dismissed returns false, so waitFor keeps waiting until a
        // new dialog shows the text.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
}
