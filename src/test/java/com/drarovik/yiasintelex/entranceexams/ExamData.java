/*
 * Shared helpers for the exam tests. They copy the backend's seed tables into Realm as the app's
 * model objects, filter backend rows, collect a dialog's visible texts, and fetch a laid-out
 * RecyclerView row. toRealm uses Gson to turn each row into its model class. It then stores the
 * object either through the model's own save method or with a plain Realm insert. texts walks the
 * view tree depth-first, and row forces a fixed-size layout so that holders exist.
 */
package com.drarovik.yiasintelex.entranceexams;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import io.realm.Realm;

/** Test support for the exam screens: the seed's exam records in Realm, and what a dialog shows. */
class ExamData {

    /**
     * Lets load stay generic while each table picks how its objects are stored; a save may throw.
     */
    interface Saver<T> {
        void save(T item, Realm realm) throws Exception;
    }

    /** Puts the backend's exam records into Realm in the models' shapes, as the download does. */
    static void toRealm(Backend b) throws Exception {
        // The default Realm instance opened here is passed to every save and is not closed in this
        // method.
        Realm realm = Realm.getDefaultInstance();
        // Most models store themselves through save(x, r), passing the item as its own argument.
        // Courses and enrollments are instead inserted, each in its own transaction.
        load(b, realm, "schools", School.class, (x, r) -> x.save(x, r));
        load(b, realm, "courses", Course.class, (x, r) -> r.executeTransaction(t -> t.insert(x)));
        load(b, realm, "enrollments", Enrollment.class, (x, r) -> r.executeTransaction(t -> t.insert(x)));
        load(b, realm, "exercises", Exercise.class, (x, r) -> x.save(x, r));
        load(b, realm, "exercise_questions", ExerciseQuestion.class, (x, r) -> x.save(x, r));
        load(b, realm, "questions", Question.class, (x, r) -> x.save(x, r));
        load(b, realm, "question_choices", QuestionChoice.class, (x, r) -> x.save(x, r));
        load(b, realm, "question_types", QuestionType.class, (x, r) -> x.save(x, r));
        load(b, realm, "keywords", Keywords.class, (x, r) -> x.save(x, r));
        load(b, realm, "answer_headers", AnswerHeader.class, (x, r) -> x.save(x, r));
        load(b, realm, "student_answers", StudentAnswer.class, (x, r) -> x.save(x, r));
    }

    /**
     * Each JSON element of the table becomes a T through Gson and is handed to the saver; an empty
     * table stores nothing.
     */
    private static <T> void load(Backend b, Realm realm, String table, Class<T> type, Saver<T> saver) throws Exception {
        for (JsonElement e : b.table(table)) {
            saver.save(new Gson().fromJson(e, type), realm);
        }
    }

    /** The records of a backend table whose key equals value. */
    static List<JsonObject> rows(Backend b, String table, String key, Object value) {
        // Returns an empty list when no row matches.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.filter(table, key, value)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** Every text a dialog shows, title, message, buttons and custom views, one per line. */
    static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        // Starting from the decor view reaches the title, message, buttons and custom views alike.
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons and EditTexts are TextViews too, so their texts are included. Only the TextView
        // check tests visibility, so a hidden group's children are still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The row view at position, after laying the list out. */
    static View row(RecyclerView list, int position) {
        // An exact 1080 by 1920 size makes the list create holders for the positions that fit. For
        // a position beyond them the holder lookup returns null, and reading itemView then throws
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
