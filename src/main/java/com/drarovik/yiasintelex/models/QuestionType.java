/*
 * Stores a question type as a uuid and a name, kept in a Realm database and passed between Android
 * components as a Parcel. Getters and setters go through realmGet$ and realmSet$, so a managed
 * instance reads the database. save inserts one type in a write transaction, and deleteAll removes
 * all stored types, logging a failure rather than throwing it.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_drarovik_yiasintelex_models_QuestionTypeRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import javax.annotation.ParametersAreNonnullByDefault;

public class QuestionType extends RealmObject implements Parcelable,
        com_drarovik_yiasintelex_models_QuestionTypeRealmProxyInterface {

    private String uuid;
    private String name;

    public QuestionType() {
        // Only a managed proxy subclass passes this check and binds to its Realm context; a plain
        // instance starts with a null uuid and a null name.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //  getters & setters

    public String getUuid() {
        return realmGet$uuid();
    }

    public void setUuid(String uuid) {
        realmSet$uuid(uuid);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    //  our methods

    public void save(final QuestionType questionType, Realm realm) throws Exception {
        // Inserts the type passed in, not this instance, inside executeTransaction. Any failure
        // cancels the transaction and is rethrown as a plain Exception with the original's
        // toString in its message.
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    realm.insert(questionType);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving questionType: " + e.toString());
        }
    }

    public static void deleteAll(final Realm realm) {
        try {
            // Every QuestionType row is fetched first and then deleted in one transaction; when
            // none are stored, the delete changes nothing.
            final RealmResults<QuestionType> realmResults = realm.where(QuestionType.class).findAll();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    if (realmResults != null) {
                        realmResults.deleteAllFromRealm();
                    }
                }
            });
        } catch (Exception e) {
            Debugger.logD("QuestionType Delete all " + e.toString());
        }
    }

    // Parcelable methods

    public QuestionType(Parcel in) {
        // This constructor is public, unlike the other models' Parcel constructors. It reads uuid
        // and then name, the order writeToParcel writes them.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$uuid(in.readString());
        realmSet$name(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$uuid());
        dest.writeString(realmGet$name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds types from a Parcel through the public constructor.
     */
    public static final Creator<QuestionType> CREATOR = new Creator<QuestionType>() {
        @Override
        public QuestionType createFromParcel(Parcel in) {
            return new QuestionType(in);
        }

        @Override
        public QuestionType[] newArray(int size) {
            return new QuestionType[size];
        }
    };

	/**
	 * Field-backed accessors for unmanaged use, overridden by the managed Realm proxy.
	 */
	public String realmGet$name() {
		return name;
	}

	public String realmGet$uuid() {
		return uuid;
	}

	public void realmSet$name(String value) {
		name = value;
	}

	public void realmSet$uuid(String value) {
		uuid = value;
	}
}
