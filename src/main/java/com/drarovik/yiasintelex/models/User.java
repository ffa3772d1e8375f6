/*
 * Holds the signed-in student's profile in memory and keeps it as a single JSON string. The
 * Context constructor loads it, setters change fields in memory only, and save() writes the whole
 * object back. Gson maps the fields both ways through the @SerializedName keys. The Parcel
 * constructor and writeToParcel copy the same fields by position, so a User can travel in Intent
 * extras. A User built from a Parcel or by Gson has no context of its own; save() uses the static
 * one set by the last User(Context) call.
 */
package com.drarovik.yiasintelex.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in student's profile. It is not a Realm table: it is kept as one JSON string in the
 * default SharedPreferences under "USER", so logging out (which clears those preferences) also
 * removes it. The JSON keys are the ones of the profile response, so that response parses straight
 * into a User, and the same keys are used for the stored copy.
 *
 * Every String getter returns "" instead of null. Callers compare the values with "null" (the
 * text a JSON null becomes through org.json) and would fail on a Java null.
 */
public class User implements Parcelable {

    /**
     * Gson skips static fields by default, so neither this key nor appContext is ever written into
     * the stored JSON.
     */
    private static final String PREF_KEY = "USER";

    /**
     * Application context taken by the User(Context) constructor. It is static so that save() also
     * works on a User that came through a Parcel or from Gson, as long as some User(Context) was
     * built in this process before.
     */
    private static Context appContext;

    /**
     * Has no setter, so only loaded JSON or a Parcel sets it; it stays 0 when the JSON has no id.
     */
    private int id;
    private String username;
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("middle_name")
    private String middleName;
    @SerializedName("last_name")
    private String lastName;
    private String gender;
    @SerializedName("contact_number")
    private String contactNo;
    private String telephone;
    @SerializedName("date_of_birth")
    private String dateOfBirth;
    private String birthplace;
    private String nationality;
    private String religion;
    private String address;
    private String city;
    @SerializedName("fathers_name")
    private String fathersName;
    @SerializedName("fathers_contact_no")
    private String fathersContactNo;
    @SerializedName("mothers_name")
    private String mothersName;
    @SerializedName("mothers_contact_no")
    private String mothersContactNo;
    /**
     * A path relative to the server's media host, or a device path right after the user picked a
     * new picture.
     */
    @SerializedName("profile_image")
    private String image;
    /**
     * Has no setter, so it changes on the device only when a newer profile JSON is loaded; JSON
     * without the key leaves it false.
     */
    @SerializedName("is_confirmed")
    private boolean isConfirmed;
    /**
     * Unlike isConfirmed, this flag has a setter, so it can be cleared locally and kept with
     * save().
     */
    @SerializedName("is_first_time")
    private boolean isFirstTime;

    /**
     * Loads the stored profile. With nothing stored, every String getter returns "", getId
     * returns 0 and both flags are false.
     */
    public User(Context context) {
        // The application context is kept so that the static field does not hold on to an
        // Activity; the null check falls back to the context passed in.
        Context application = context.getApplicationContext();
        // Overwritten by every User(Context), so the last one built decides which context save()
        // uses.
        appContext = application != null ? application : context;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives null, and every field keeps its Java default.
        String json = pref.getString(PREF_KEY, null);
        if (json != null) {
            // Gson fills this instance rather than a new one.
            final User target = this;
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(User.class, new InstanceCreator<User>() {
                        @Override
                        public User createInstance(java.lang.reflect.Type type) {
                            return target;
                        }
                    })
                    .create();
            // Stored text that is not valid JSON makes Gson throw JsonSyntaxException here, so the
            // constructor fails instead of giving an empty profile.
            gson.fromJson(json, User.class);
        }
    }

    /**
     * Writes this profile to the default SharedPreferences, replacing the stored one. The write is
     * synchronous, so a new User(Context) made afterwards reads these values.
     *
     * @throws IllegalStateException if no User(Context) has been built in this process yet, so no
     *                               context is known to reach the preferences
     */
    public void save() {
        if (appContext == null) {
            throw new IllegalStateException("User.save() needs a User(Context) to have been built first");
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        // With Gson's default settings, null fields are left out of the JSON; on the next load
        // they stay null, and the getters turn them into "".
        edit.putString(PREF_KEY, new Gson().toJson(this));
        // commit(), unlike apply(), finishes the write before it returns.
        edit.commit();
    }

    /**
     * Only a Java null becomes ""; the text "null" and whitespace come back unchanged, for example
     * getCity() on " " returns " ".
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The "null" check is exact and applies to the untrimmed value. For example, " null" and
     * "NULL" are not blank, so getFullName would include them.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty() || value.equals("null");
    }

    /**
     * First and last name separated by a space. A part that is missing, empty or the text "null"
     * is left out, so an empty profile gives "".
     */
    public String getFullName() {
        // The middle name is never included. Example: first " A " and last "B" give "A B"; first
        // "null" and last "B" give "B"; first "A" and last "" give "A".
        StringBuilder fullName = new StringBuilder();
        if (!isBlank(firstName)) {
            fullName.append(firstName.trim());
        }
        if (!isBlank(lastName)) {
            // The space is added only when a first name was appended, so a profile with only a
            // last name gets no leading space.
            if (fullName.length() > 0) {
                fullName.append(' ');
            }
            fullName.append(lastName.trim());
        }
        return fullName.toString();
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return orEmpty(username);
    }

    public String getEmail() {
        return orEmpty(email);
    }

    /**
     * Setters, here and below, change only this object; nothing reaches the preferences until
     * save() is called.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return orEmpty(firstName);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return orEmpty(middleName);
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return orEmpty(lastName);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return orEmpty(gender);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getContactNo() {
        return orEmpty(contactNo);
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getTelephone() {
        return orEmpty(telephone);
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getDateOfBirth() {
        return orEmpty(dateOfBirth);
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getBirthplace() {
        return orEmpty(birthplace);
    }

    public void setBirthplace(String birthplace) {
        this.birthplace = birthplace;
    }

    public String getNationality() {
        return orEmpty(nationality);
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getReligion() {
        return orEmpty(religion);
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public String getAddress() {
        return orEmpty(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return orEmpty(city);
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFathersName() {
        return orEmpty(fathersName);
    }

    public void setFathersName(String fathersName) {
        this.fathersName = fathersName;
    }

    public String getFathersContactNo() {
        return orEmpty(fathersContactNo);
    }

    public void setFathersContactNo(String fathersContactNo) {
        this.fathersContactNo = fathersContactNo;
    }

    public String getMothersName() {
        return orEmpty(mothersName);
    }

    public void setMothersName(String mothersName) {
        this.mothersName = mothersName;
    }

    public String getMothersContactNo() {
        return orEmpty(mothersContactNo);
    }

    public void setMothersContactNo(String mothersContactNo) {
        this.mothersContactNo = mothersContactNo;
    }

    public String getImage() {
        return orEmpty(image);
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public boolean isFirstTime() {
        return isFirstTime;
    }

    public void setFirstTime(boolean firstTime) {
        this.isFirstTime = firstTime;
    }

    //  Parcelable methods

    /**
     * Reads the fields in declaration order, the same order writeToParcel writes them.
     */
    protected User(Parcel in) {
        // Must stay in step with writeToParcel field for field. A field added to one and not the
        // other shifts every later read and gives wrong values without an error.
        id = in.readInt();
        username = in.readString();
        email = in.readString();
        firstName = in.readString();
        middleName = in.readString();
        lastName = in.readString();
        gender = in.readString();
        contactNo = in.readString();
        telephone = in.readString();
        dateOfBirth = in.readString();
        birthplace = in.readString();
        nationality = in.readString();
        religion = in.readString();
        address = in.readString();
        city = in.readString();
        fathersName = in.readString();
        fathersContactNo = in.readString();
        mothersName = in.readString();
        mothersContactNo = in.readString();
        image = in.readString();
        // Each boolean is one byte, and any non-zero byte reads as true.
        isConfirmed = in.readByte() != 0;
        isFirstTime = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // writeString accepts null and readString returns it as null, so null fields survive the
        // round trip and the getters still give "".
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(lastName);
        dest.writeString(gender);
        dest.writeString(contactNo);
        dest.writeString(telephone);
        dest.writeString(dateOfBirth);
        dest.writeString(birthplace);
        dest.writeString(nationality);
        dest.writeString(religion);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(fathersName);
        dest.writeString(fathersContactNo);
        dest.writeString(mothersName);
        dest.writeString(mothersContactNo);
        dest.writeString(image);
        dest.writeByte((byte) (isConfirmed ? 1 : 0));
        dest.writeByte((byte) (isFirstTime ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel carries no file descriptors.
        return 0;
    }

    /**
     * The platform uses this to rebuild a User from a Parcel, such as Intent extras. It goes
     * through the Parcel constructor, which does not set appContext.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
