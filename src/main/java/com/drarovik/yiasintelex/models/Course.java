/*
 * Realm-backed course record with one helper that writes a single course and one that wipes the
 * whole Course table. Both helpers run inside realm.executeTransaction, so they need an open Realm
 * from the caller and must not be called from inside another transaction on that Realm. With no
 * primary key, inserting the same course twice leaves two rows.
 */
package com.drarovik.yiasintelex.models;

import androidx.annotation.NonNull;

import com.drarovik.yiasintelex.utils.Debugger;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * A course (subject), stored in Realm. Queries name the fields uuid and isEntranceExam. Screens use
 * stored instances as HashMap keys, so equals and hashCode stay the identity ones. No primary key
 * is declared.
 */
public class Course extends RealmObject {

    /**
     * Matched by queries on uuid; without a primary key, Realm does not enforce that it is unique.
     */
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

    /**
     * Inserts the course passed in, not this instance. When the transaction fails, Realm cancels
     * it and the error is rethrown as a new Exception that carries only the cause's toString text.
     */
    public void save(final Course course, Realm realm) throws Exception {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.insert(course);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving course: " + e.toString());
        }
    }

    /**
     * Reads every stored Course, then deletes them all in one transaction. Any error is only
     * logged through Debugger, so the method returns normally whether or not the table was
     * cleared.
     */
    public static void deleteAll(Realm realm) {
        try {
            final RealmResults realmResults = realm.where(Course.class)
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
            Debugger.logD("Course Delete all "+e.toString());
        }
    }
}
