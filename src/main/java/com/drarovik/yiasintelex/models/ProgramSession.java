/*
 * Stores in Realm which program session is enabled for which company: uuid, program and session
 * ids, an enable date kept as a String, and a company id. save inserts a given instance and throws
 * on failure, while deleteAll wipes the table and only logs errors. The Parcelable methods copy
 * the same five fields in one fixed order.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class ProgramSession extends RealmObject implements Parcelable {

    /**
     * Every id and the date are plain Strings; nothing here parses dateEnabled or checks that
     * programId or sessionId match existing rows.
     */
    private String uuid, programId, sessionId, dateEnabled ;

    /**
     * The company id is an int, unlike the String ids above, and is parceled last with writeInt.
     */
    private int companyId ;

    /**
     * Public no-argument constructor, which Realm needs to create managed instances.
     */
    public ProgramSession() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDateEnabled() {
        return dateEnabled;
    }

    public void setDateEnabled(String dateEnabled) {
        this.dateEnabled = dateEnabled;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    /**
     * Inserts the argument, not this, in a blocking transaction. Any failure becomes a new
     * Exception carrying only the original's text, so callers must catch it.
     */
    public void save(final ProgramSession programSession, Realm realm) throws Exception {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.insert(programSession);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving program session: " + e.toString());
        }
    }

    /**
     * The query runs before the transaction, and the deletion runs inside it. Errors are logged
     * rather than thrown, so a failed wipe goes unnoticed by the caller.
     */
    public static void deleteAll(Realm realm) {
        try {
            final RealmResults realmResults = realm.where(ProgramSession.class)
                    .findAll();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    if (realmResults != null) {
                        realmResults.deleteAllFromRealm();
                    }
                }
            });
        } catch (Exception e) {
            Debugger.logD("ProgramSession Delete all "+e.toString());
        }
    }

    /**
     * Writes four Strings, then the int company id. The constructor below must read them in
     * exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(programId);
        dest.writeString(sessionId);
        dest.writeString(dateEnabled);
        dest.writeInt(companyId);
    }

    /**
     * Mirrors writeToParcel: four readString calls, then readInt; reading the int earlier would
     * misread every field.
     */
    protected ProgramSession(Parcel in) {
        uuid = in.readString();
        programId = in.readString();
        sessionId = in.readString();
        dateEnabled = in.readString();
        companyId = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public static final Creator<ProgramSession> CREATOR = new Creator<ProgramSession>() {
        @Override
        public ProgramSession createFromParcel(Parcel in) {
            return new ProgramSession(in);
        }

        @Override
        public ProgramSession[] newArray(int size) {
            return new ProgramSession[size];
        }
    };
}
