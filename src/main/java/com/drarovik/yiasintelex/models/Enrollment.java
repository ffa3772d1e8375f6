/*
 * Realm-backed enrollment record that also travels between screens as a Parcelable. Gson fills it
 * from the API using the snake_case keys, Realm stores it under the Java field names, and the
 * Parcel pair copies every field, all seven flags included, into a new unmanaged instance. save
 * inserts a given enrollment and deleteAll clears the table, each in one transaction on a Realm
 * opened by the caller. courseId and companyId are plain values rather than Realm links, so
 * related rows are found by matching those values.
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
 * A student's enrollment in a course of a school, stored in Realm and passed between screens as the
 * "ENROLLMENT" extra. Queries name the fields courseId, companyId, isActive, isCourseFree,
 * isCourseBased and isSchoolEnrollment, so those field names must stay as they are. No primary key
 * is declared.
 */
public class Enrollment extends RealmObject implements Parcelable {

    /**
     * Plain int with no primary key, so Realm does not stop two rows from sharing an id; it stays
     * 0 until setId or Gson sets it.
     */
    private int id;
    /**
     * Course.uuid of the enrolled course.
     */
    @SerializedName("course_id")
    private String courseId;
    /**
     * School.id of the school that gives the course.
     */
    @SerializedName("company")
    private int companyId;
    private String code;
    @SerializedName("is_active")
    private boolean isActive;
    @SerializedName("is_course_free")
    private boolean isCourseFree;
    @SerializedName("is_course_based")
    private boolean isCourseBased;
    @SerializedName("is_school_enrollment")
    private boolean isSchoolEnrollment;
    @SerializedName("has_assessment_test")
    private boolean hasAssessmentTest;
    @SerializedName("has_taken_assessment_test")
    private boolean hasTakenAssessment;
    @SerializedName("is_expired")
    private boolean isExpired;

    public Enrollment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isHasAssessmentTest() {
        return hasAssessmentTest;
    }

    public void setHasAssessmentTest(boolean hasAssessmentTest) {
        this.hasAssessmentTest = hasAssessmentTest;
    }

    public boolean hasTakenAssessment() {
        return hasTakenAssessment;
    }

    public void setHasTakenAssessment(boolean hasTakenAssessment) {
        this.hasTakenAssessment = hasTakenAssessment;
    }

    public boolean isExpired() {
        return isExpired;
    }

    /**
     * Inserts the argument, not this, as a new row. If the transaction throws, Realm cancels it
     * and the error is wrapped in a new Exception whose message starts with "Error saving
     * enrollment".
     */
    public void save(final Enrollment enrollment, Realm realm) throws Exception {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.insert(enrollment);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving enrollment: " + e.toString());
        }
    }

    /**
     * Fetches all enrollments first, then deletes them inside the transaction; any error is logged
     * through Debugger and swallowed, so the table may be left unchanged without the caller
     * knowing.
     */
    public static void deleteAll(Realm realm) {
        try {
            final RealmResults realmResults = realm.where(Enrollment.class)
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
            Debugger.logD("Enrollment Delete all "+e.toString());
        }
    }

    //  Parcelable methods

    /**
     * Reads the fields in declaration order, the same order writeToParcel writes them. Each flag
     * is one byte, nonzero meaning true.
     */
    protected Enrollment(Parcel in) {
        id = in.readInt();
        courseId = in.readString();
        companyId = in.readInt();
        code = in.readString();
        // Trace for isActive: writeToParcel wrote 1 for true, so readByte returns 1, and 1 != 0
        // restores true; a 0 byte restores false.
        isActive = in.readByte() != 0;
        isCourseFree = in.readByte() != 0;
        isCourseBased = in.readByte() != 0;
        isSchoolEnrollment = in.readByte() != 0;
        hasAssessmentTest = in.readByte() != 0;
        hasTakenAssessment = in.readByte() != 0;
        isExpired = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is int, string, int, string, then seven bytes. Moving a write without moving
        // its read shifts every later read onto the wrong bytes, so all the values after it come
        // back wrong.
        dest.writeInt(id);
        dest.writeString(courseId);
        dest.writeInt(companyId);
        dest.writeString(code);
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeByte((byte) (isCourseFree ? 1 : 0));
        dest.writeByte((byte) (isCourseBased ? 1 : 0));
        dest.writeByte((byte) (isSchoolEnrollment ? 1 : 0));
        dest.writeByte((byte) (hasAssessmentTest ? 1 : 0));
        dest.writeByte((byte) (hasTakenAssessment ? 1 : 0));
        dest.writeByte((byte) (isExpired ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Enrollment> CREATOR = new Creator<Enrollment>() {
        @Override
        public Enrollment createFromParcel(Parcel in) {
            return new Enrollment(in);
        }

        @Override
        public Enrollment[] newArray(int size) {
            return new Enrollment[size];
        }
    };
}
