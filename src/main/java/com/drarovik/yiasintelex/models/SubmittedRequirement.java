/*
 * Holds one submitted requirement as Gson fills it from JSON by the serialized key names, and
 * passes it between Android components as a Parcelable. The Parcel constructor and writeToParcel
 * must handle the same seven fields in the same order: id, requirement id, file, approval flag,
 * name, remarks, file name. Adding or reordering a field means changing both in step, or values
 * land in the wrong fields.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SubmittedRequirement implements Parcelable{
    private int id;
    @SerializedName("requirement_id")
    private String requirementId;
    /**
     * Filled from the JSON key file_absolute_url. It is separate from fileName below, which comes
     * from the key filename.
     */
    @SerializedName("file_absolute_url")
    private String file;
    @SerializedName("is_approved")
    private boolean isApproved;
    /**
     * The JSON key has a double underscore, and Gson matches it exactly.
     */
    @SerializedName("requirement__name")
    private String requirementName;
    private String remarks;
    @SerializedName("filename")
    private String fileName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(String requirementId) {
        this.requirementId = requirementId;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isApproved() {
        return isApproved;
    }

    public void setApproved(boolean approved) {
        isApproved = approved;
    }

    public String getRequirementName() {
        return requirementName;
    }

    public void setRequirementName(String requirementName) {
        this.requirementName = requirementName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    protected SubmittedRequirement(Parcel in) {
        this.id = in.readInt();
        this.requirementId = in.readString();
        this.file = in.readString();
        // The flag travels as one byte. writeToParcel writes 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        this.isApproved = in.readByte() != 0;
        this.requirementName = in.readString();
        this.remarks = in.readString();
        this.fileName = in.readString();
    }
    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel. It must stay
     * public, static and named CREATOR.
     */
    public static final Creator<SubmittedRequirement> CREATOR = new Creator<SubmittedRequirement>() {
        @Override
        public SubmittedRequirement createFromParcel(Parcel in) {
            return new SubmittedRequirement(in);
        }

        @Override
        public SubmittedRequirement[] newArray(int size) {
            return new SubmittedRequirement[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.requirementId);
        parcel.writeString(this.file);
        parcel.writeByte((byte) (this.isApproved ? 1 : 0));
        parcel.writeString(this.requirementName);
        parcel.writeString(this.remarks);
        parcel.writeString(this.fileName);

    }

}
