/*
 * Stores an answer record in Realm, linked to an answer header, an exercise question, a question
 * and a choice id, with separate free-text strings for essay, enumeration, fill-in-the-blank and
 * identification answers. Gson fills it from JSON through the SerializedName keys. save inserts
 * the object it is given in a write transaction, and deleteAll clears every stored StudentAnswer.
 * Both Realm methods only log failures, so callers never receive an exception from them. All nine
 * string fields travel through the parcel in the order they are declared.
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

public class StudentAnswer extends RealmObject implements Parcelable {
    /**
     * uuid, essay and enumeration carry no SerializedName, so Gson matches JSON keys spelled
     * exactly as these field names.
     */
    private String uuid;
    /**
     * The JSON key answer_headers_id fills the singular answerHeaderId. The annotated JSON name,
     * not the field name, decides what Gson reads, so renaming fields here is harmless to parsing.
     */
    @SerializedName("answer_headers_id")
    private String answerHeaderId;
    @SerializedName("exercise_question_id")
    private String exerciseQuestionId;
    @SerializedName("question_id")
    private String questionsId;
    @SerializedName("question_choice_id")
    private String questionsChoicesId;
    private String essay;
    private String enumeration;
    @SerializedName("fill_in_the_blank_answer")
    private String fillInTheBlanks;
    @SerializedName("identification_answer")
    private String identification;

    /**
     * Realm creates managed instances through this public no-argument constructor, so it must
     * stay.
     */
    public StudentAnswer() {
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAnswerHeaderId() {
        return this.answerHeaderId;
    }

    public void setAnswerHeaderId(String answerHeaderId) {
        this.answerHeaderId = answerHeaderId;
    }

    public String getExerciseQuestionId() {
        return this.exerciseQuestionId;
    }

    public void setExerciseQuestionId(String exerciseQuestionId) {
        this.exerciseQuestionId = exerciseQuestionId;
    }

    public String getQuestionsId() {
        return this.questionsId;
    }

    public void setQuestionsId(String questionsId) {
        this.questionsId = questionsId;
    }

    public String getQuestionsChoicesId() {
        return this.questionsChoicesId;
    }

    public void setQuestionsChoicesId(String questionsChoicesId) {
        this.questionsChoicesId = questionsChoicesId;
    }

    public String getEssay() {
        return this.essay;
    }

    public void setEssay(String essay) {
        this.essay = essay;
    }

    public String getEnumeration() {
        return this.enumeration;
    }

    public void setEnumeration(String enumeration) {
        this.enumeration = enumeration;
    }

    public String getFillInTheBlanks() {
        return this.fillInTheBlanks;
    }

    public void setFillInTheBlanks(String fillInTheBlanks) {
        this.fillInTheBlanks = fillInTheBlanks;
    }

    public String getIdentification() {
        return this.identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    /*REALM*/
    public void save(final StudentAnswer studentAnswer, Realm realm) {
        // Inserts the argument rather than this instance, and declares no checked exception. A
        // failed body, or a call made while a transaction is already open, makes
        // executeTransaction cancel and throw, and the error is then only logged through Debugger.
        // The caller therefore cannot tell whether the row was written.
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    realm.insert(studentAnswer);
                }
            });

        } catch (Exception e) {

            Debugger.logD("Error saving studentAnswer: " + e.toString());

        }

    }

    public static void deleteAll(final Realm realm) {

        try {

            // Every StudentAnswer row is queried first and deleted inside the transaction. Errors
            // are logged and swallowed, leaving the stored rows in place.
            final RealmResults<StudentAnswer> realmResults = realm.where(StudentAnswer.class).findAll();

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

            Debugger.logD("StudentAnswer Delete all " + e.toString());

        }
    }

    /**
     * Reads the nine strings in exactly the order writeToParcel writes them, and a null that was
     * written comes back as null. Adding a field means adding it at the same position in both
     * methods.
     */
    protected StudentAnswer(Parcel in) {
        uuid = in.readString();
        answerHeaderId = in.readString();
        exerciseQuestionId = in.readString();
        questionsId = in.readString();
        questionsChoicesId = in.readString();
        essay = in.readString();
        enumeration = in.readString();
        fillInTheBlanks = in.readString();
        identification = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild an answer from a parcel and newArray to allocate
     * typed arrays during unparcelling. The Parcelable contract needs both.
     */
    public static final Creator<StudentAnswer> CREATOR = new Creator<StudentAnswer>() {
        @Override
        public StudentAnswer createFromParcel(Parcel in) {
            return new StudentAnswer(in);
        }

        @Override
        public StudentAnswer[] newArray(int size) {
            return new StudentAnswer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(answerHeaderId);
        dest.writeString(exerciseQuestionId);
        dest.writeString(questionsId);
        dest.writeString(questionsChoicesId);
        dest.writeString(essay);
        dest.writeString(enumeration);
        dest.writeString(fillInTheBlanks);
        dest.writeString(identification);
    }
}
