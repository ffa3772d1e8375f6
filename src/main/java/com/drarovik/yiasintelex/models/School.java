/*
 * Stores one school record, with a numeric id and several descriptive text fields including a
 * company type. Gson fills it from JSON, Realm keeps it in its database, and Parcel carries it
 * between Android components. Getters and setters route through realmGet$ and realmSet$, so the
 * same code reads fields on a plain instance and stored values on a managed one. save and
 * deleteAll each run one write transaction, while idsOfCompanyType queries stored schools and
 * collects their ids. toString returns the name, so a School turned into text shows its name.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_drarovik_yiasintelex_models_SchoolRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import javax.annotation.ParametersAreNonnullByDefault;

public class School extends RealmObject implements Parcelable, com_drarovik_yiasintelex_models_SchoolRealmProxyInterface {

    /**
     * An int id, unlike the string uuid of the question models; a missing JSON key leaves it 0.
     */
    private int id;
    private String name;
    private String logo;
    private String address;
    private String website;
    private String description;
    @SerializedName("company_type")
    private String companyType;

    public School() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String toString() {
        // Returns the name alone, or null when no name has been set.
        return getName();
    }

    //  getters & setters

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getLogo() {
        return realmGet$logo();
    }

    public void setLogo(String logo) {
        realmSet$logo(logo);
    }

    public String getAddress() {
        return realmGet$address();
    }

    public void setAddress(String address) {
        realmSet$address(address);
    }

    public String getWebsite() {
        return realmGet$website();
    }

    public void setWebsite(String website) {
        realmSet$website(website);
    }

    public String getDescription() {
        return realmGet$description();
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public String getCompanyType() {
        return realmGet$companyType();
    }

    public void setCompanyType(String companyType) {
        realmSet$companyType(companyType);
    }

    //  our methods

    public void save(final School learningCenter, Realm realm) throws Exception {
        // Inserts the school passed in, not this instance, in one write transaction. Failures
        // cancel it and come back as a plain Exception whose message holds the original's
        // toString.
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    realm.insert(learningCenter);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving learningCenter: " + e.toString());
        }
    }

    public static void deleteAll(final Realm realm) {
        try {
            // The rows are fetched before the transaction and deleted inside it. Errors are only
            // logged, which leaves any stored schools in place.
            final RealmResults<School> realmResults = realm.where(School.class).findAll();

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
            Debugger.logD("LearningCenter Delete all " + e.toString());
        }
    }

    /** The ids of the stored schools of one company type, to filter enrollments by companyId. */
    public static Integer[] idsOfCompanyType(Realm realm, String companyType) {
        // Matches the companyType field exactly; when no school matches, the method returns an
        // empty array.
        RealmResults<School> schools = realm.where(School.class).equalTo("companyType", companyType).findAll();
        // The array holds boxed Integer elements and is sized from the result count. For example,
        // stored schools of the requested type with ids 4 and 9 give [4, 9], in the query's result
        // order.
        Integer[] ids = new Integer[schools.size()];
        for (int i = 0; i < schools.size(); i++) {
            // Reads each id through the getter, so the value comes from the managed row.
            ids[i] = schools.get(i).getId();
        }
        return ids;
    }

    //  Parcelable methods

    protected School(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Reads in the order writeToParcel writes: id, name, logo, description, website, address,
        // companyType. That order differs from the field order above, so both lists must change
        // together.
        realmSet$id(in.readInt());
        realmSet$name(in.readString());
        realmSet$logo(in.readString());
        realmSet$description(in.readString());
        realmSet$website(in.readString());
        realmSet$address(in.readString());
        realmSet$companyType(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the int first and then the six strings, matching the Parcel constructor.
        dest.writeInt(realmGet$id());
        dest.writeString(realmGet$name());
        dest.writeString(realmGet$logo());
        dest.writeString(realmGet$description());
        dest.writeString(realmGet$website());
        dest.writeString(realmGet$address());
        dest.writeString(realmGet$companyType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds schools through the protected Parcel constructor.
     */
    public static final Creator<School> CREATOR = new Creator<School>() {
        @Override
        public School createFromParcel(Parcel in) {
            return new School(in);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };

	/**
	 * Plain field accessors for an unmanaged School; a managed proxy replaces them with database
	 * reads and writes.
	 */
	public String realmGet$address() {
		return address;
	}

	public String realmGet$companyType() {
		return companyType;
	}

	public String realmGet$description() {
		return description;
	}

	public int realmGet$id() {
		return id;
	}

	public String realmGet$logo() {
		return logo;
	}

	public String realmGet$name() {
		return name;
	}

	public String realmGet$website() {
		return website;
	}

	public void realmSet$address(String value) {
		address = value;
	}

	public void realmSet$companyType(String value) {
		companyType = value;
	}

	public void realmSet$description(String value) {
		description = value;
	}

	public void realmSet$id(int value) {
		id = value;
	}

	public void realmSet$logo(String value) {
		logo = value;
	}

	public void realmSet$name(String value) {
		name = value;
	}

	public void realmSet$website(String value) {
		website = value;
	}
}
