/*
 * Records whether a school, identified by its numeric id, has an entrance exam. Gson fills it from
 * the keys id and has_entrance_exam, and Parcel carries it between Android components. Unlike the
 * other models it is a plain object, not a Realm model, so it has no save or delete support.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SchoolEntranceInfo implements Parcelable {

    @SerializedName("id")
    private int schoolId;

    @SerializedName("has_entrance_exam")
    private boolean hasEntranceExam;

    //  getters & setters

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public boolean isHasEntranceExam() {
        return hasEntranceExam;
    }

    public void setHasEntranceExam(boolean hasEntranceExam) {
        this.hasEntranceExam = hasEntranceExam;
    }

    //  Parcelable methods

    protected SchoolEntranceInfo(Parcel in) {
        // Reads the int and then one byte, the order writeToParcel uses. The boolean travels as
        // that byte: true is written as 1, and any nonzero byte reads back as true.
        schoolId = in.readInt();
        hasEntranceExam = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(schoolId);
        dest.writeByte((byte) (hasEntranceExam ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SchoolEntranceInfo> CREATOR = new Creator<SchoolEntranceInfo>() {
        @Override
        public SchoolEntranceInfo createFromParcel(Parcel in) {
            return new SchoolEntranceInfo(in);
        }

        @Override
        public SchoolEntranceInfo[] newArray(int size) {
            return new SchoolEntranceInfo[size];
        }
    };
}
