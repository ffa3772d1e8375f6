/*
 * Holds one exercise or test as it arrives in JSON, with Gson mapping each snake_case key onto a
 * field, and stores it locally through Realm. The same object can be handed between Android
 * components as a Parcel, so the Parcel constructor and writeToParcel form a pair whose field
 * orders must match. save inserts a given instance inside a transaction and throws on failure,
 * while deleteAll clears every stored Exercise and only logs failures. Duration is carried twice,
 * as text and as separate hour, minute and second counts, next to timer flags and a
 * remaining-seconds value.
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

public class Exercise extends RealmObject implements Parcelable {

    /**
     * No Realm primary key is declared here, so inserting the same exercise twice stores two rows.
     */
    @SerializedName("id")
    private int serverId;

    @SerializedName("name")
    private String name;

    @SerializedName("is_assessment_test")
    private boolean isAssessmentTest;

    /**
     * set_no, question_count and passing_grade stay strings, so any arithmetic on them needs
     * parsing by the caller.
     */
    @SerializedName("set_no")
    private String setNo;

    @SerializedName("question_count")
    private String questionCount;

    @SerializedName("is_post_test")
    private boolean isPostTest;

    @SerializedName("passing_grade")
    private String passingGrade;

    @SerializedName("transaction_code")
    private String transactionCode;

    @SerializedName("course")
    private String courseId;

    @SerializedName("company")
    private int companyId;

    @SerializedName("is_entrance_exam")
    private boolean isEntranceExam;

    @SerializedName("is_subject_entrance_exam")
    private boolean isSubjectEntranceExam;

    /**
     * Duration text, kept apart from the three numeric duration fields; nothing in this class
     * keeps them consistent.
     */
    @SerializedName("readable_duration")
    private String timeLimit;

    /**
     * Hours, minutes and seconds are separate counts; a caller wanting one total combines them,
     * e.g. 1, 30, 15 gives 1*3600 + 30*60 + 15 = 5415 seconds.
     */
    @SerializedName("duration_hrs")
    private int durationHours;

    @SerializedName("duration_mins")
    private int durationMinutes;

    @SerializedName("duration_secs")
    private int durationSeconds;

    @SerializedName("is_session_exercise")
    private boolean isSessionExercise;

    @SerializedName("is_exercise_only")
    private boolean isExerciseOnly;

    @SerializedName("session_exercise_pk")
    private String sessionExerciseId;

    /**
     * The three timer flags (auto-submit, expired, prevent-submit) are stored as sent, and no
     * combination of them is enforced here.
     */
    @SerializedName("is_test_auto_submit_on_timer_expiry")
    private boolean isAutoSubmit;

    @SerializedName("is_timer_expired")
    private boolean isTimerExpired;

    @SerializedName("is_test_prevent_submit_on_timer_expiry")
    private boolean isPreventSubmit;

    /**
     * Stored value only; nothing in this class counts it down.
     */
    @SerializedName("remaining_seconds")
    private int remainingSeconds;

    /**
     * Realm and Gson create instances through this no-argument constructor, leaving every field at
     * its Java default (0, false or null).
     */
    public Exercise() {
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAssessmentTest() {
        return isAssessmentTest;
    }

    public void setAssessmentTest(boolean assessmentTest) {
        isAssessmentTest = assessmentTest;
    }

    public String getSetNo() {
        return setNo;
    }

    public void setSetNo(String setNo) {
        this.setNo = setNo;
    }

    public String getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(String questionCount) {
        this.questionCount = questionCount;
    }

    public boolean isPostTest() {
        return isPostTest;
    }

    public void setPostTest(boolean postTest) {
        isPostTest = postTest;
    }

    public String getPassingGrade() {
        return passingGrade;
    }

    public void setPassingGrade(String passingGrade) {
        this.passingGrade = passingGrade;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public boolean isEntranceExam() {
        return isEntranceExam;
    }

    public void setEntranceExam(boolean entranceExam) {
        isEntranceExam = entranceExam;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public boolean isSubjectEntranceExam() {
        return isSubjectEntranceExam;
    }

    public void setSubjectEntranceExam(boolean subjectEntranceExam) {
        isSubjectEntranceExam = subjectEntranceExam;
    }

    public String getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(String timeLimit) {
        this.timeLimit = timeLimit;
    }

    public int getDurationHours() {
        return durationHours;
    }

    public void setDurationHours(int durationHours) {
        this.durationHours = durationHours;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public boolean isSessionExercise() {
        return isSessionExercise;
    }

    public void setSessionExercise(boolean sessionExercise) {
        isSessionExercise = sessionExercise;
    }

    public boolean isExerciseOnly() {
        return isExerciseOnly;
    }

    public void setExerciseOnly(boolean exerciseOnly) {
        isExerciseOnly = exerciseOnly;
    }

    public String getSessionExerciseId() {
        return sessionExerciseId;
    }

    public void setSessionExerciseId(String sessionExerciseId) {
        this.sessionExerciseId = sessionExerciseId;
    }

    public boolean isAutoSubmit() {
        return isAutoSubmit;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.isAutoSubmit = autoSubmit;
    }

    public boolean isTimerExpired() {
        return isTimerExpired;
    }

    public void setTimerExpired(boolean timerExpired) {
        this.isTimerExpired = timerExpired;
    }

    public boolean isPreventSubmit() {
        return isPreventSubmit;
    }

    public void setPreventSubmit(boolean preventSubmit) {
        this.isPreventSubmit = preventSubmit;
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    public void setRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    /**
     * Inserts the passed exercise, which need not be this instance, in a synchronous transaction;
     * Realm cancels the transaction if insert throws, so nothing partial is written. The failure
     * is rethrown as a plain Exception carrying only the original's toString text, not the
     * original as its cause.
     */
    public void save(final Exercise exercise, Realm realm) throws Exception {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm r) {
                    // insert copies the unmanaged object without returning a managed one, so later
                    // changes to exercise are not written to Realm.
                    r.insert(exercise);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving exercise: " + e.toString());
        }
    }

    /**
     * Removes every stored Exercise; an empty table simply deletes nothing. Exceptions are caught
     * and only logged, so callers cannot tell whether deletion happened.
     */
    public static void deleteAll(Realm realm) {
        try {

            // Queried before the transaction and captured by the anonymous class below, which is
            // why it is final.
            final RealmResults<Exercise> realmResults = realm.where(Exercise.class).findAll();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {

                    if (realmResults != null) {
                        // deleteAllFromRealm has to run inside a write transaction, which
                        // executeTransaction provides.
                        realmResults.deleteAllFromRealm();
                    }
                }
            });

        } catch (Exception e) {
            Debugger.logD("Exercise Delete all " + e.toString());
        }

    }

    /**
     * Parcelable implementation below
     */

    protected Exercise(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing the order on one
        // side only shifts every later read and corrupts the object.
        serverId = in.readInt();
        name = in.readString();
        setNo = in.readString();
        questionCount = in.readString();
        passingGrade = in.readString();
        // Each boolean travels as one byte: true is written as 1, and 1 != 0 restores true while 0
        // restores false.
        isAssessmentTest = in.readByte() != 0;
        isPostTest = in.readByte() != 0;
        transactionCode = in.readString();
        courseId = in.readString();
        companyId = in.readInt();
        isEntranceExam = in.readByte() != 0;
        isSubjectEntranceExam = in.readByte() != 0;
        timeLimit = in.readString();
        durationHours = in.readInt();
        durationMinutes = in.readInt();
        durationSeconds = in.readInt();
        isSessionExercise = in.readByte() != 0;
        isExerciseOnly = in.readByte() != 0;
        sessionExerciseId = in.readString();
        isAutoSubmit = in.readByte() != 0;
        isTimerExpired = in.readByte() != 0;
        isPreventSubmit = in.readByte() != 0;
        remainingSeconds = in.readInt();
    }

    /**
     * Writes all 23 fields in an order that differs from their declaration order (passingGrade
     * precedes the first flag); flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serverId);
        dest.writeString(name);
        dest.writeString(setNo);
        dest.writeString(questionCount);
        dest.writeString(passingGrade);
        dest.writeByte((byte) (isAssessmentTest ? 1 : 0));
        dest.writeByte((byte) (isPostTest ? 1 : 0));
        dest.writeString(transactionCode);
        dest.writeString(courseId);
        dest.writeInt(companyId);
        dest.writeByte((byte) (isEntranceExam ? 1 : 0));
        dest.writeByte((byte) (isSubjectEntranceExam ? 1 : 0));
        dest.writeString(timeLimit);
        dest.writeInt(durationHours);
        dest.writeInt(durationMinutes);
        dest.writeInt(durationSeconds);
        dest.writeByte((byte) (isSessionExercise ? 1 : 0));
        dest.writeByte((byte) (isExerciseOnly ? 1 : 0));
        dest.writeString(sessionExerciseId);
        dest.writeByte((byte) (isAutoSubmit ? 1 : 0));
        dest.writeByte((byte) (isTimerExpired ? 1 : 0));
        dest.writeByte((byte) (isPreventSubmit ? 1 : 0));
        dest.writeInt(remainingSeconds);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android rebuilds Exercise objects from a Parcel through CREATOR; newArray returns an array
     * of nulls of the requested size.
     */
    public static final Creator<Exercise> CREATOR = new Creator<Exercise>() {
        @Override
        public Exercise createFromParcel(Parcel in) {
            return new Exercise(in);
        }

        @Override
        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };
}
