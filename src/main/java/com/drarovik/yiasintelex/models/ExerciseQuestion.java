/*
 * Links one exercise id to one question id as a stored Realm row, with Gson filling the ids from
 * the "exercise" and "question" keys and a separate uuid string kept alongside. Saving, bulk
 * deletion and Parcel copying follow the same pattern as Exercise: save throws on failure,
 * deleteAll only logs, and the Parcel constructor reads uuid, exerciseId and questionId in the
 * order writeToParcel writes them.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import javax.annotation.ParametersAreNonnullByDefault;

public class ExerciseQuestion extends RealmObject implements Parcelable {

    private String uuid; //UUID
    @SerializedName("exercise")
    private int exerciseId;
    @SerializedName("question")
    private String questionId;

    public ExerciseQuestion() {

    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getExerciseId() {
        return exerciseId;
    }

    public void setExerciseId(int exerciseId) {
        this.exerciseId = exerciseId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    /**
     * Inserts the given row in a synchronous transaction; a failure cancels the write and surfaces
     * as a plain Exception holding only the original's text.
     */
    public void save(final ExerciseQuestion exerciseQuestion, Realm realm) throws Exception {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm r) {
                    r.insert(exerciseQuestion);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving exercise question: " + e.toString());
        }
    }

    /**
     * Deletes every stored ExerciseQuestion; errors are logged and swallowed, so the caller gets
     * no signal of failure.
     */
    public static void deleteAll(Realm realm) {
        try {

            final RealmResults<ExerciseQuestion> realmResults = realm.where(ExerciseQuestion.class).findAll();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {

                    if (realmResults != null) {
                        realmResults.deleteAllFromRealm();
                    }
                }
            });

        } catch (Exception e) {
            Debugger.logD("ExerciseQuestion Delete all " + e.toString());
        }

    }

    /**
     * Parcelable implementation below
     */

    protected ExerciseQuestion(Parcel in) {
        // Must mirror writeToParcel exactly: string, int, string.
        uuid = in.readString();
        exerciseId = in.readInt();
        questionId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(exerciseId);
        dest.writeString(questionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExerciseQuestion> CREATOR = new Creator<ExerciseQuestion>() {
        @Override
        public ExerciseQuestion createFromParcel(Parcel in) {
            return new ExerciseQuestion(in);
        }

        @Override
        public ExerciseQuestion[] newArray(int size) {
            return new ExerciseQuestion[size];
        }
    };
}
