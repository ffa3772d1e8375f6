/*
 * A Realm-stored program with a uuid, a name, a description and a price, which can also be passed
 * as a Parcelable. save inserts a given instance in a transaction and reports failure by throwing.
 * deleteAll clears every Program row and only logs errors.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class Program extends RealmObject implements Parcelable {

    private String uuid;
    private String name;
    private String description;
    /**
     * A plain double with no currency or scale attached.
     */
    private double price;

    /**
     * Public no-argument constructor, which Realm needs to create managed instances.
     */
    public Program() {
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

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Inserts the argument, not this. Unlike Keywords.save, a failure is rethrown as a plain
     * Exception whose message holds only the original's toString text.
     */
    public void save(final Program program, Realm realm) throws Exception {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.insert(program);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving program: " + e.toString());
        }
    }

    /**
     * Removes all Program rows; the query runs outside the transaction and the deletion inside it.
     */
    public static void deleteAll(Realm realm) {
        try {
            final RealmResults realmResults = realm.where(Program.class)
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
            Debugger.logD("Program Delete all "+e.toString());
        }
    }

    /**
     * Reads the price before the description, unlike the declaration order; this is correct only
     * because writeToParcel writes in this same order.
     */
    protected Program(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        price = in.readDouble();
        description = in.readString();
    }

    /**
     * The uuid, name, price, description order here must stay matched with the constructor above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Program> CREATOR = new Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel in) {
            return new Program(in);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };
}
