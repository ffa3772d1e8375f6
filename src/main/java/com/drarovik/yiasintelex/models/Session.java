/*
 * Stores a session record with six string fields in Realm and lets it pass between Android
 * components as a Parcelable. The instance save method inserts whatever Session it is handed
 * inside a write transaction. The static deleteAll removes every stored Session in its own
 * transaction and only logs a failure. writeToParcel and the Parcel constructor carry four of the
 * six fields in one fixed order, so the two must change together.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import javax.annotation.ParametersAreNonnullByDefault;

public class Session extends RealmObject implements Parcelable {


    private String uuid;
    private String name;
    private String description;
    private String answeredExercises;
    private String exercisePercentage;
    private String quarter;

    /**
     * Realm creates managed instances through this no-argument constructor, so it has to stay even
     * though its body is empty.
     */
    public Session() {
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAnsweredExercises() {
        return this.answeredExercises;
    }

    public void setAnsweredExercises(String answeredExercises) {
        this.answeredExercises = answeredExercises;
    }

    public String getExercisePercentage() {
        return this.exercisePercentage;
    }

    public void setExercisePercentage(String exercisePercentage) {
        this.exercisePercentage = exercisePercentage;
    }

    public String getQuarter() {
        return this.quarter;
    }

    public void setQuarter(String quarter) {
        this.quarter = quarter;
    }

    /*REALM*/
    public void save(final Session session, final Realm realm) throws Exception {
        // Inserts the argument, not this instance, and insert leaves the passed object unmanaged.
        // executeTransaction commits when execute returns and cancels and rethrows when it throws,
        // and it also throws if a transaction is already open. Each of these failures is rethrown
        // here as a plain Exception that keeps only the original's text.
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    realm.insert(session);
                }
            });

        } catch (Exception e) {
            throw new Exception("Error saving session: " + e.toString());
        }
    }

    public static void deleteAll(final Realm realm) {

        try {

            // Every Session row is queried first and then deleted inside the transaction. Any
            // failure is only logged through Debugger, so the caller gets no signal that rows
            // remain.
            final RealmResults<Session> realmResults = realm.where(Session.class).findAll();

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

            Debugger.logD("Session Delete all " + e.toString());

        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * Reads uuid, name, description and quarter in the order writeToParcel writes them.
     * answeredExercises and exercisePercentage are not in the parcel, so an object rebuilt here
     * has both null.
     */
    protected Session(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        description = in.readString();
        quarter = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(quarter);
    }

}
