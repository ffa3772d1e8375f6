/*
 * Holds one course attachment's name, which doubles as the saved file name, and its download URL.
 * It has only getters, so Gson sets the fields by reflection.
 */
package com.drarovik.yiasintelex.models;

/**
 * A learning material a teacher attached to a course. Gson fills it from JSON the app builds
 * itself, whose keys are the field names. lpName is also the file name the download is saved
 * under.
 */
public class TeacherAttachment {

    private String lpName;
    private String url;

    public String getLpName() {
        return lpName;
    }

    public String getUrl() {
        return url;
    }
}
