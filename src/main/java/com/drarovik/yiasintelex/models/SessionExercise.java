/*
 * Stores in Realm a record that pairs a string sessionId with an int exerciseId, together with
 * three submit and timer flags and a count of remaining seconds, and lets it travel between
 * Android components as a Parcelable. save inserts the object it is given inside a write
 * transaction and rethrows any failure. deleteAll removes every stored SessionExercise and only
 * logs errors. writeToParcel and the private Parcel constructor must handle all nine fields in the
 * same order, which differs from the order the fields are declared in.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import javax.annotation.ParametersAreNonnullByDefault;

public class SessionExercise extends RealmObject implements Parcelable {
    private String uuid;
    private String sessionId;
    private int exerciseId;
    private String dateEnabled;
    private String assessmentTypeName;
    private boolean isAutoSubmit;
    private boolean isTimerExpired;
    private boolean isPreventSubmit;
    private int remainingSeconds;

    /**
     * Realm creates managed instances through this no-argument constructor, so it must remain even
     * with an empty body.
     */
    public SessionExercise() {
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getExerciseId() {
        return this.exerciseId;
    }

    public void setExerciseId(int exerciseId) {
        this.exerciseId = exerciseId;
    }

    public String getDateEnabled() {
        return this.dateEnabled;
    }

    public void setDateEnabled(String dateEnabled) {
        this.dateEnabled = dateEnabled;
    }

    public String getAssessmentTypeName() {
        return this.assessmentTypeName;
    }

    public void setAssessmentTypeName(String assessmentTypeName) {
        this.assessmentTypeName = assessmentTypeName;
    }

    public boolean isAutoSubmit() {
        return this.isAutoSubmit;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        isAutoSubmit = autoSubmit;
    }

    public boolean isTimerExpired() {
        return this.isTimerExpired;
    }

    public void setTimerExpired(boolean timerExpired) {
        isTimerExpired = timerExpired;
    }

    public boolean isPreventSubmit() {
        return this.isPreventSubmit;
    }

    public void setPreventSubmit(boolean preventSubmit) {
        isPreventSubmit = preventSubmit;
    }

    public int getRemainingSeconds() {
        return this.remainingSeconds;
    }

    public void setRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    /*REALM*/
    public void save(final SessionExercise sessionExercise, Realm realm) throws Exception {
        // Inserts the argument rather than this instance, and the passed object stays unmanaged.
        // If the transaction body throws, or a transaction is already open on this Realm,
        // executeTransaction fails, and the failure is rethrown as a plain Exception holding only
        // the original's text.
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    realm.insert(sessionExercise);
                }
            });

        } catch (Exception e) {
            throw new Exception("Error saving sessionExercise: " + e.toString());
        }
    }

    public static void deleteAll(final Realm realm) {

        try {

            // Fetches every SessionExercise row and deletes it inside one transaction. A failure
            // is only logged through Debugger, so callers cannot tell whether anything was
            // removed.
            final RealmResults<SessionExercise> realmResults = realm.where(SessionExercise.class).findAll();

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

            Debugger.logD("SessionExercise Delete all " + e.toString());

        }
    }

    //Parcelable
    private SessionExercise(Parcel in) {
        // Reads uuid, then exerciseId, then sessionId, matching writeToParcel. Swapping the
        // readInt and readString calls here would shift every later read and corrupt the rebuilt
        // object.
        uuid = in.readString();
        exerciseId = in.readInt();
        sessionId = in.readString();
        dateEnabled = in.readString();
        assessmentTypeName = in.readString();
        // Each flag travels as one byte. Any nonzero byte reads as true, so a flag that
        // writeToParcel wrote as 1 comes back true and one written as 0 comes back false.
        isAutoSubmit = in.readByte() != 0;
        isTimerExpired = in.readByte() != 0;
        isPreventSubmit = in.readByte() != 0;
        remainingSeconds = in.readInt();
    }

    /**
     * Android uses createFromParcel to rebuild an instance from a parcel and newArray to allocate
     * typed arrays while unparcelling. The Parcelable contract needs both.
     */
    public static final Creator<SessionExercise> CREATOR = new Creator<SessionExercise>() {
        @Override
        public SessionExercise createFromParcel(Parcel in) {
            return new SessionExercise(in);
        }

        @Override
        public SessionExercise[] newArray(int size) {
            return new SessionExercise[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(exerciseId);
        dest.writeString(sessionId);
        dest.writeString(dateEnabled);
        dest.writeString(assessmentTypeName);
        dest.writeByte((byte) (isAutoSubmit ? 1 : 0));
        dest.writeByte((byte) (isTimerExpired ? 1 : 0));
        dest.writeByte((byte) (isPreventSubmit ? 1 : 0));
        dest.writeInt(remainingSeconds);
    }



}
