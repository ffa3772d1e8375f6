/*
 * Holds one answer choice for a question: its text, an optional image, the id of the question it
 * belongs to and whether it is correct. Gson fills it from JSON keys such as question and
 * is_correct, Realm stores it, and Parcel carries it between Android components. Getters and
 * setters route through realmGet$ and realmSet$, so they work on both plain and managed instances.
 * save inserts one choice in a write transaction and deleteAll clears every stored choice. The
 * Parcel constructor must read the fields in the order writeToParcel writes them.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_drarovik_yiasintelex_models_QuestionChoiceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import javax.annotation.ParametersAreNonnullByDefault;

public class QuestionChoice extends RealmObject implements Parcelable,
        com_drarovik_yiasintelex_models_QuestionChoiceRealmProxyInterface {

    private String uuid;
    private String name;
    private String image;
    /**
     * The JSON key question carries the parent question's id as a string, so a choice is tied to
     * its question by value and not by a Realm object link.
     */
    @SerializedName("question")
    private String questionId;
    @SerializedName("is_correct")
    private boolean isCorrect;

    public QuestionChoice() {
        // Only a managed proxy passes this check and binds to its Realm context; a plain instance
        // starts with null strings and false.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //   getters & setters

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

    public String getImage() {
        return realmGet$image();
    }

    public void setImage(String image) {
        realmSet$image(image);
    }

    public String getQuestionId() {
        return realmGet$questionId();
    }

    public void setQuestionId(String questionId) {
        realmSet$questionId(questionId);
    }

    public boolean isCorrect() {
        return realmGet$isCorrect();
    }

    public void setCorrect(boolean correct) {
        realmSet$isCorrect(correct);
    }

    //  our methods

    public void save(final QuestionChoice questionChoice, Realm realm) throws Exception {
        // Inserts the choice passed in, not this instance, in one write transaction. A failure
        // cancels the transaction and comes back as a plain Exception carrying the original's
        // toString.
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    realm.insert(questionChoice);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving Questions Choice: " + e.toString());
        }
    }

    public static void deleteAll(final Realm realm) {
        try {
            // The rows are fetched before the transaction opens and deleted inside it. An empty
            // table makes this a no-op, and any error is only logged.
            final RealmResults<QuestionChoice> realmResults = realm.where(QuestionChoice.class).findAll();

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
            Debugger.logD("QuestionChoice Delete all " + e.toString());
        }
    }

    //  Parcelable methods

    protected QuestionChoice(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$uuid(in.readString());
        realmSet$name(in.readString());
        realmSet$image(in.readString());
        realmSet$questionId(in.readString());
        // The flag travels as one byte. true is written as 1, and any nonzero byte reads back as
        // true, so 1 becomes true and 0 becomes false.
        realmSet$isCorrect(in.readByte() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$uuid());
        dest.writeString(realmGet$name());
        dest.writeString(realmGet$image());
        dest.writeString(realmGet$questionId());
        dest.writeByte((byte) (realmGet$isCorrect() ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds choices through the protected Parcel constructor and sizes arrays with
     * newArray.
     */
    public static final Creator<QuestionChoice> CREATOR = new Creator<QuestionChoice>() {
        @Override
        public QuestionChoice createFromParcel(Parcel in) {
            return new QuestionChoice(in);
        }

        @Override
        public QuestionChoice[] newArray(int size) {
            return new QuestionChoice[size];
        }
    };

	/**
	 * Unmanaged instances use the fields directly; a managed proxy overrides these accessors with
	 * database reads and writes.
	 */
	public String realmGet$image() {
		return image;
	}

	public boolean realmGet$isCorrect() {
		return isCorrect;
	}

	public String realmGet$name() {
		return name;
	}

	public String realmGet$questionId() {
		return questionId;
	}

	public String realmGet$uuid() {
		return uuid;
	}

	public void realmSet$image(String value) {
		image = value;
	}

	public void realmSet$isCorrect(boolean value) {
		isCorrect = value;
	}

	public void realmSet$name(String value) {
		name = value;
	}

	public void realmSet$questionId(String value) {
		questionId = value;
	}

	public void realmSet$uuid(String value) {
		uuid = value;
	}
}
