/*
 * Carries one pending enrollment as Gson reads it from JSON: the company name, the enrollment
 * status, the remaining whole-year bill and a code. It is Parcelable so it can be passed between
 * Android components. writeToParcel and the protected constructor use the same five-field order,
 * and CREATOR joins them for the framework.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PendingEnrollment implements Parcelable {
    /**
     * Filled from the JSON key "id" by field name; it stays 0 when the key is missing.
     */
    private int id ;

    /**
     * The JSON key contains a double underscore, and Gson matches it exactly as written.
     */
    @SerializedName("company__name")
    private String companyName;

    @SerializedName("enrollment_status")
    private String enrollmentStatus;

    /**
     * A double amount kept as sent; no currency or rounding is applied here.
     */
    @SerializedName("whole_year_billing_total_amount_remaining")
    private double remainingBill;

    private String code ;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEnrollmentStatus() {
        return enrollmentStatus;
    }

    public void setEnrollmentStatus(String enrollmentStatus) {
        this.enrollmentStatus = enrollmentStatus;
    }

    public double getRemainingBill() {
        return remainingBill;
    }

    public void setRemainingBill(double remainingBill) {
        this.remainingBill = remainingBill;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Reads an int, two Strings, a double and a String in the same order as writeToParcel; a
     * change on one side only shifts every later value.
     */
    protected PendingEnrollment(Parcel in) {
        id = in.readInt();
        companyName = in.readString();
        enrollmentStatus = in.readString();
        remainingBill = in.readDouble();
        code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(companyName);
        dest.writeString(enrollmentStatus);
        dest.writeDouble(remainingBill);
        dest.writeString(code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingEnrollment> CREATOR = new Creator<PendingEnrollment>() {
        @Override
        public PendingEnrollment createFromParcel(Parcel in) {
            return new PendingEnrollment(in);
        }

        @Override
        public PendingEnrollment[] newArray(int size) {
            return new PendingEnrollment[size];
        }
    };
}
