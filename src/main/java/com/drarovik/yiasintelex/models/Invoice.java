/*
 * Invoice model that Gson fills and that a Parcel carries between screens. One class serves two
 * shapes: a whole invoice uses uuid through remarks, and a statement line item uses particular,
 * price, quantity and total, leaving the rest null or zero. The Parcel constructor and
 * writeToParcel copy all twelve fields in one fixed order, so either shape survives the trip.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound invoice, passed between screens as the "INVOICE" extra. The billing statement's line
 * items are parsed into this class too; they fill particular, price, quantity and total.
 */
public class Invoice implements Parcelable {

    private String uuid;
    @SerializedName("reference_no")
    private String referenceNo;
    private String biller;
    /**
     * One of "Open", "Partially Paid" or "Fully Paid"; callers compare the exact text.
     */
    private String status;
    /**
     * For a line item, Gson takes total straight from the line, and nothing here checks it against
     * price times quantity. A quantity of 2 at 150.0 with a total of 290.0 stays 290.0.
     */
    private double total;
    @SerializedName("total_amount_paid")
    private double totalAmountPaid;
    private String date;
    @SerializedName("due_date")
    private String dueDate;
    private String remarks;
    private String particular;
    private double price;
    /**
     * An int, so a fractional quantity in the JSON makes Gson parsing fail.
     */
    private int quantity;

    public String getUuid() {
        return uuid;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public String getBiller() {
        return biller;
    }

    public String getStatus() {
        return status;
    }

    public double getTotal() {
        return total;
    }

    public double getTotalAmountPaid() {
        return totalAmountPaid;
    }

    public String getDate() {
        return date;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getParticular() {
        return particular;
    }

    public double getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    //  Parcelable methods

    /**
     * Reads the fields in declaration order, the same order writeToParcel writes them.
     */
    protected Invoice(Parcel in) {
        // The read layout is four strings, two doubles, four strings, a double and an int. A null
        // string written by writeString comes back as null.
        uuid = in.readString();
        referenceNo = in.readString();
        biller = in.readString();
        status = in.readString();
        total = in.readDouble();
        totalAmountPaid = in.readDouble();
        date = in.readString();
        dueDate = in.readString();
        remarks = in.readString();
        particular = in.readString();
        price = in.readDouble();
        quantity = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(referenceNo);
        dest.writeString(biller);
        dest.writeString(status);
        dest.writeDouble(total);
        dest.writeDouble(totalAmountPaid);
        dest.writeString(date);
        dest.writeString(dueDate);
        dest.writeString(remarks);
        dest.writeString(particular);
        dest.writeDouble(price);
        dest.writeInt(quantity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Invoice> CREATOR = new Creator<Invoice>() {
        @Override
        public Invoice createFromParcel(Parcel in) {
            return new Invoice(in);
        }

        @Override
        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };
}
