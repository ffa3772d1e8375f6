/*
 * Quarters are built with setters, carried in a Bundle through Parcelable, and saved as Gson JSON
 * by UserSession, so one instance passes through three forms. Both the Parcel pair and Gson keep
 * all five fields, so selected survives either trip. Only selected has both a getter and a setter
 * for changes after the object is built.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A school quarter the user can pick to limit downloads. Built by hand from the quarters response,
 * passed in a Bundle, and stored by UserSession as Gson JSON whose keys are the field names.
 * equals stays the identity one: the quarter lists compared by the adapter hold the same
 * instances.
 */
public class Quarter implements Parcelable {

    private String uuid;
    private String name;
    private int companyId;
    private String companyName;
    /**
     * False by default, so a freshly built or parsed quarter starts unselected until
     * setSelected(true) is called.
     */
    private boolean selected;

    public Quarter() {
    }

    /**
     * This class has no getter for uuid or companyId; their values leave an instance only through
     * writeToParcel or Gson serialization.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    //  Parcelable methods

    /**
     * Reads the fields in declaration order, the same order writeToParcel writes them.
     */
    protected Quarter(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        companyId = in.readInt();
        companyName = in.readString();
        // selected=true was written as byte 1, and 1 != 0 brings back true.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeInt(companyId);
        dest.writeString(companyName);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Quarter> CREATOR = new Creator<Quarter>() {
        @Override
        public Quarter createFromParcel(Parcel in) {
            return new Quarter(in);
        }

        @Override
        public Quarter[] newArray(int size) {
            return new Quarter[size];
        }
    };
}
