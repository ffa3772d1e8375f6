/*
 * Carries the login response (token, email, user) as Gson parses it, and persists session values
 * in the app's default SharedPreferences. Only saveUserSession writes instance data, and it stores
 * just the token under AUTHTOKEN, which getToken reads back; email and user stay in memory. The
 * static helpers keep an enrollment id, a school id and two quarter lists, the lists as JSON.
 * clearSession wipes the whole default preferences file, not only these keys.
 */
package com.drarovik.yiasintelex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.Quarter;
import com.drarovik.yiasintelex.models.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class UserSession {
    /**
     * The JSON key is token, not the field name.
     */
    @SerializedName("token")
    private String authToken;
    private String email;
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
   public String getAuthToken() {
        return  authToken;
    }
    public void setAuthToken(String authToken){
        this.authToken = authToken;
    }




    public static String getToken(Context c) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(c);
        // Returns null until saveUserSession has stored a token, and again after clearSession.
        return pref.getString("AUTHTOKEN", null);
    }

    public static boolean clearSession(Context context) {

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removes every key in the default preferences, not just the ones this class writes.
        edit.clear();
        // commit writes synchronously and reports success, unlike the apply used for the quarter
        // lists.
        return edit.commit();
    }
public boolean saveUserSession(Context context){

    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // Storing a null token leaves getToken returning null.
    edit.putString("AUTHTOKEN", this.getAuthToken());
    return edit.commit();
}

    public static void setEnrollmentId(Context context, int enrollmentId){
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("ENROLLMENT_ID_ENTRANCE_EXAM", enrollmentId);
        // The boolean from commit is discarded, so callers cannot learn whether the write
        // succeeded.
        edit.commit();
    }

    public static int getEnrollmentId(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 stands for no stored id, so a stored 0 cannot be told apart from none.
        return pref.getInt("ENROLLMENT_ID_ENTRANCE_EXAM",0);
    }

    public static void setSchoolId(Context context, int schoolId){
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The key SCHOOL_OBJECT holds only the int id, not a serialized object.
        edit.putInt("SCHOOL_OBJECT", schoolId);
        edit.commit();
    }

    public static int getSchoolId(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt("SCHOOL_OBJECT",0);
    }

    public static void setSelectedQuarterArrayList(Context context, ArrayList<Quarter> arrayList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        // The list becomes one JSON array string. A null list serializes as the JSON text null.
        String json = gson.toJson(arrayList);
        editor.putString("SELECTED_QUARTER_LIST", json);
        // apply writes to disk in the background and returns nothing. A later read in the same
        // process still sees the new value.
        editor.apply();
    }


    public static ArrayList<Quarter> getSelectedQuarterArrayList( Context c) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        Gson gson = new Gson();
        String json = pref.getString("SELECTED_QUARTER_LIST", null);
        Type type = new TypeToken<ArrayList<Quarter>>() {
        }.getType();
        // With nothing stored, json is null and Gson returns null, so callers must handle a null
        // list. The TypeToken keeps the element type, so entries come back as Quarter objects
        // rather than maps.
        return gson.fromJson(json, type);
    }

    public static void setUnSelectedQuarterArrayList(Context context, ArrayList<Quarter> arrayList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);
        // Kept under its own key, so setting this list does not touch the selected list.
        editor.putString("UNSELECTED_QUARTER_LIST", json);
        editor.apply();
    }

    public static ArrayList<Quarter> getUnSelectedQuarterArrayList( Context c) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        Gson gson = new Gson();
        String json = pref.getString("UNSELECTED_QUARTER_LIST", null);
        Type type = new TypeToken<ArrayList<Quarter>>() {
        }.getType();
        return gson.fromJson(json, type);
    }
}
