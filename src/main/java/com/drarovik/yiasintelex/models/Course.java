package com.drarovik.yiasintelex.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A course (subject), stored in Realm. Queries name the fields uuid and isEntranceExam. Screens use
 * stored instances as HashMap keys, so equals and hashCode stay the identity ones. No primary key
 * is declared.
 */
public class Course extends RealmObject {

    private String uuid;
    private String name;
    private String description;
    private String section;
    /**
     * Set while an activation request for this course is pending; null otherwise.
     */
    @SerializedName("reference_no")
    private String referenceNo;
    @SerializedName("is_entrance_exam")
    private boolean isEntranceExam;

    public Course() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getSection() {
        return section;
    }

    public String getReferenceNo() {
        return referenceNo;
    }
}
