/*
 * Stores a video entry for a session in Realm, filled from JSON by Gson and passed between Android
 * components as a Parcelable. The SerializedName annotations bind JSON keys to fields. save
 * inserts the object it is given in a write transaction and rethrows failures, and deleteAll
 * clears every stored SessionVideo and only logs errors. All five fields go through the parcel in
 * the order they are declared.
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

public class SessionVideo extends RealmObject implements Parcelable {

    /**
     * id has no SerializedName, so Gson matches the JSON key spelled exactly id.
     */
    private int id;
    @SerializedName("session_id")
    private String sessionId;
    /**
     * The JSON key embed_url lands in videoUrl, so renaming this Java field does not change which
     * key Gson reads.
     */
    @SerializedName("embed_url")
    private String videoUrl;
    @SerializedName("is_deleted")
    private boolean isDeleted;
    @SerializedName("is_active")
    private boolean isActive;

    public SessionVideo() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /*REALM*/
    public void save(final SessionVideo model, Realm realm) throws Exception {
        // Inserts the argument, not this instance. If the transaction fails or is opened while
        // another is active, executeTransaction cancels it and throws, and the error is rethrown
        // as a plain Exception carrying only the original's text.
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    realm.insert(model);
                }
            });

        } catch (Exception e) {

            throw new Exception("Error saving Session Video: " + e.toString());

        }

    }

    public static void deleteAll(final Realm realm) {

        try {

            // All SessionVideo rows are queried and then deleted in one transaction. A failure is
            // only logged through Debugger and is not reported to the caller.
            final RealmResults<SessionVideo> realmResults = realm.where(SessionVideo.class).findAll();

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

            Debugger.logD("SessionVideo Delete all " + e.toString());

        }
    }

    /**
     * Reads id, sessionId, videoUrl and then two flag bytes, in the order writeToParcel writes
     * them. Any nonzero byte becomes true, so a 1 written for isActive reads back as true.
     */
    public SessionVideo(Parcel in) {
        id = in.readInt();
        sessionId = in.readString();
        videoUrl = in.readString();
        isDeleted = in.readByte() != 0;
        isActive = in.readByte() != 0;
    }

    public static final Creator<SessionVideo> CREATOR = new Creator<SessionVideo>() {
        @Override
        public SessionVideo createFromParcel(Parcel in) {
            return new SessionVideo(in);
        }

        @Override
        public SessionVideo[] newArray(int size) {
            return new SessionVideo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(sessionId);
        dest.writeString(videoUrl);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeByte((byte) (isActive ? 1 : 0));
    }
}
