/*
 * Stores keywords in Realm, each tied to a question by a questionId string, and checks a free-text
 * answer against them. save inserts rows, allListedIn queries all rows for one question, and
 * deleteAll clears the whole table. The Parcelable side carries only the two strings.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class Keywords extends RealmObject implements Parcelable {

    /**
     * With no primary key declared, each insert adds a new row, so the same keyword saved twice
     * exists twice.
     */
    private String name, questionId ;


    /**
     * Public no-argument constructor, which Realm needs to create managed instances.
     */
    public Keywords() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    /**
     * Inserts the argument rather than this object, inside a blocking transaction on the given
     * Realm. A failure is only logged, so the caller cannot tell whether the row was saved.
     */
    public void save(final Keywords keywords, Realm realm) {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.insert(keywords);
                }
            });
        } catch (Exception e) {
            Debugger.logD("Error saving keywords: " + e.toString());
        }
    }

    /**
     * Whether an enumeration answer lists every keyword stored for the question, each found
     * anywhere in the answer, case-sensitively. False when the question has no keyword or there is
     * no answer.
     */
    public static boolean allListedIn(Realm realm, String questionId, String answer) {
        RealmResults<Keywords> keywords = realm.where(Keywords.class).equalTo("questionId", questionId).findAll();
        for (Keywords keyword : keywords) {
            // The match is a plain substring test, so the keyword "cat" is found in "concatenate"
            // as well as in "cat".
            if (answer == null || !answer.contains(keyword.getName())) {
                return false;
            }
        }
        // With no stored keywords the loop never runs, and this line returns false even when the
        // answer is null.
        return !keywords.isEmpty();
    }

    /**
     * The query runs before the transaction, and the results are deleted inside it; any error is
     * logged and not rethrown.
     */
    public static void deleteAll(Realm realm) {
        try {
            final RealmResults realmResults = realm.where(Keywords.class)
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
            Debugger.logD("Keywords Delete all "+e.toString());
        }
    }

    /**
     * Reads name, then questionId, the same order writeToParcel uses.
     */
    public Keywords(Parcel in) {
        name = in.readString();
        questionId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(questionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Keywords> CREATOR = new Creator<Keywords>() {
        @Override
        public Keywords createFromParcel(Parcel in) {
            return new Keywords(in);
        }

        @Override
        public Keywords[] newArray(int size) {
            return new Keywords[size];
        }
    };

}
