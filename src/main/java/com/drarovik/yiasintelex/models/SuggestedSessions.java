/*
 * Stores suggested sessions (uuid, name, description) as Realm objects and passes them between
 * components as Parcelables. The class implements the Realm proxy interface itself, so the public
 * getters and setters go through realmGet$/realmSet$ methods. A Realm-managed proxy subclass can
 * override those methods, while an unmanaged instance just uses the plain fields. save inserts one
 * object in its own transaction, and deleteAll removes every stored row; both run against the
 * Realm instance the caller passes in.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_drarovik_yiasintelex_models_SuggestedSessionsRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import javax.annotation.ParametersAreNonnullByDefault;

public class SuggestedSessions  extends RealmObject implements Parcelable,
        com_drarovik_yiasintelex_models_SuggestedSessionsRealmProxyInterface {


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

    public String getDescription() {
        return realmGet$description();
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }



    private String uuid;
    private String name;
    private String description;



    /**
     * Ignores the receiver and inserts the argument. Any failure, including one raised inside the
     * transaction, is rethrown as a plain Exception that carries only the cause's toString text.
     */
    public void save(final SuggestedSessions suggestedSessions, Realm realm) throws Exception {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    // insert writes the object without returning a managed copy, so the argument
                    // itself stays unmanaged.
                    realm.insert(suggestedSessions);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving Suggested Session: " + e.toString());
        }
    }

    public static void deleteAll(final Realm realm) {
        try {
            // Selects every stored row before the transaction starts. With an empty table the
            // results are empty and the delete removes nothing.
            final RealmResults<SuggestedSessions> realmResults = realm.where(SuggestedSessions.class).findAll();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    if (realmResults != null) {
                        realmResults.deleteAllFromRealm();
                    }
                }
            });
        }catch (Exception ex){
            // Errors are logged and swallowed, so callers get no signal that the delete did not
            // happen.
            Debugger.logD("SuggestedSessions Delete all " + ex.toString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order uuid, name, description must match the reads in the Parcel constructor.
        dest.writeString(realmGet$uuid());
        dest.writeString(realmGet$name());
        dest.writeString(realmGet$description());
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public SuggestedSessions() {
        // Only a proxy subclass created by Realm takes this branch. A plain new
        // SuggestedSessions() skips it and stays unmanaged.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
    protected SuggestedSessions(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Reads through the realmSet$ methods in the order writeToParcel wrote them. The rebuilt
        // object is unmanaged until it is saved.
        realmSet$uuid(in.readString());
        realmSet$name(in.readString());
        realmSet$description(in.readString());
    }
    public static final Creator<SuggestedSessions> CREATOR = new Creator<SuggestedSessions>() {
        @Override
        public SuggestedSessions createFromParcel(Parcel in) {
            return new SuggestedSessions(in);
        }
        @Override
        public SuggestedSessions[] newArray(int size) {
            return new SuggestedSessions[size];
        }
    };

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$uuid() {
        return uuid;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }
}
