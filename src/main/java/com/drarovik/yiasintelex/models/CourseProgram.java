/*
 * Realm-backed link row between a course and a program, also Parcelable so that a screen can hand
 * one to the next. save and deleteAll write the CourseProgram table through
 * realm.executeTransaction on a Realm the caller has opened, while the Parcel constructor and
 * writeToParcel mirror each other field by field. An instance built from a Parcel is a new
 * unmanaged object, so changing it does not touch the stored row.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.drarovik.yiasintelex.utils.Debugger;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * Links a course to one of its programs. Stored in Realm (queried by courseId) and passed between
 * screens as the "COURSE_PROGRAM" extra. No primary key is declared.
 */
public class CourseProgram extends RealmObject implements Parcelable {

    private String uuid;
    /**
     * Course.uuid of the owning course.
     */
    @SerializedName("course_id")
    private String courseId;
    /**
     * Program.uuid of the linked program.
     */
    @SerializedName("program_id")
    private String programId;

    public CourseProgram() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getProgramId() {
        return programId;
    }

    /**
     * Inserts the row given as the argument, not this one; without a primary key, a second insert
     * of the same link adds a duplicate row. Errors come back as a new Exception holding the
     * cause's text.
     */
    public void save(final CourseProgram courseProgram, Realm realm) throws Exception {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.insert(courseProgram);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving course program: " + e.toString());
        }
    }

    /**
     * Deletes every link in a single transaction; failures are only logged, so the method returns
     * normally either way.
     */
    public static void deleteAll(Realm realm) {
        try {
            final RealmResults realmResults = realm.where(CourseProgram.class)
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
            Debugger.logD("CourseProgram Delete all "+e.toString());
        }
    }

    //  Parcelable methods

    /**
     * Reads the fields in declaration order, the same order writeToParcel writes them.
     */
    protected CourseProgram(Parcel in) {
        uuid = in.readString();
        courseId = in.readString();
        programId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All three values are strings, so swapping two writes here without swapping the matching
        // reads would raise no error; the fields would come back exchanged, for example courseId
        // holding the program's uuid.
        dest.writeString(uuid);
        dest.writeString(courseId);
        dest.writeString(programId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CourseProgram> CREATOR = new Creator<CourseProgram>() {
        @Override
        public CourseProgram createFromParcel(Parcel in) {
            return new CourseProgram(in);
        }

        @Override
        public CourseProgram[] newArray(int size) {
            return new CourseProgram[size];
        }
    };
}
