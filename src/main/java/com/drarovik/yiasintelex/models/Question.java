/*
 * Holds one question record that Gson fills from JSON, Realm stores in its database and Android
 * passes between components as a Parcel. Public getters and setters go through the realmGet$ and
 * realmSet$ accessors, so the same calls read plain fields on a new instance and stored values on
 * a managed one. save and deleteAll each run one write transaction on the Realm they are given.
 * save inserts the question passed in, while deleteAll removes every stored question and only logs
 * a failure. The Parcel constructor must read the seven fields in the order writeToParcel writes
 * them.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_drarovik_yiasintelex_models_QuestionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import javax.annotation.ParametersAreNonnullByDefault;

public class Question extends RealmObject implements Parcelable,
        com_drarovik_yiasintelex_models_QuestionRealmProxyInterface {

    private String uuid;
    private String name;
    @SerializedName("default_image")
    private String image;
    @SerializedName("question_type")
    private String questionType;
    /**
     * Gson fills this from the equivalent_points key; when the key is missing the value stays 0,
     * as set by the no-arg constructor.
     */
    @SerializedName("equivalent_points")
    private int equivalentPoints;
    @SerializedName("fill_in_the_blank_answer")
    private String fillInTheBlankAnswer;
    @SerializedName("essay_keywords_hit_required")
    private String essayKeywordHitRequired;

    public Question() {
        // Only a managed proxy subclass passes this check and binds to its Realm context; on a
        // plain new Question it is false, and the fields start as null and 0.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //  getters & setters

    public String getUuid() {
        // Reads through the accessor rather than the field, so a managed instance returns the
        // stored value; every getter and setter here follows that pattern.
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

    public String getQuestionType() {
        return realmGet$questionType();
    }

    public void setQuestionType(String questionType) {
        realmSet$questionType(questionType);
    }

    public int getEquivalentPoints() {
        return realmGet$equivalentPoints();
    }

    public void setEquivalentPoints(int equivalentPoints) {
        realmSet$equivalentPoints(equivalentPoints);
    }

    public String getFillInTheBlankAnswer() {
        return realmGet$fillInTheBlankAnswer();
    }

    public void setFillInTheBlankAnswer(String fillInTheBlankAnswer) {
        realmSet$fillInTheBlankAnswer(fillInTheBlankAnswer);
    }

    public String getEssayKeywordHitRequired() {
        return realmGet$essayKeywordHitRequired();
    }

    public void setEssayKeywordHitRequired(String essayKeywordHitRequired) {
        realmSet$essayKeywordHitRequired(essayKeywordHitRequired);
    }

    //  our methods

    public void save(final Question question, Realm realm) throws Exception {
        // Inserts the question passed in, not this instance, inside one write transaction.
        // executeTransaction commits when the block returns and cancels if it throws. Any failure,
        // including an attempt to open a transaction while one is already open on this Realm, is
        // rethrown as a plain Exception whose message carries the original's toString.
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    realm.insert(question);
                }
            });
        } catch (Exception e) {
            throw new Exception("Error saving question: " + e.toString());
        }
    }

    public static void deleteAll(final Realm realm) {
        try {
            // The rows are queried before the transaction opens and deleted inside it; on an empty
            // table the delete does nothing.
            final RealmResults<Question> realmResults = realm.where(Question.class).findAll();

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
            // A failure is only logged and nothing is thrown, so the caller goes on as if the
            // delete had worked.
            Debugger.logD("Question Delete all " + e.toString());
        }
    }

    //  Parcelable methods

    private Question(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Reads four strings, then one int, then two strings, exactly as writeToParcel writes
        // them. Changing one list without the other shifts every later value into the wrong field.
        realmSet$uuid(in.readString());
        realmSet$name(in.readString());
        realmSet$image(in.readString());
        realmSet$questionType(in.readString());
        realmSet$equivalentPoints(in.readInt());
        realmSet$fillInTheBlankAnswer(in.readString());
        realmSet$essayKeywordHitRequired(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$uuid());
        dest.writeString(realmGet$name());
        dest.writeString(realmGet$image());
        dest.writeString(realmGet$questionType());
        // The only int in the stream sits fifth, matching the readInt in the Parcel constructor.
        dest.writeInt(realmGet$equivalentPoints());
        dest.writeString(realmGet$fillInTheBlankAnswer());
        dest.writeString(realmGet$essayKeywordHitRequired());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    /**
     * Android calls this to rebuild a Question from a Parcel through the private constructor and
     * to allocate arrays of them.
     */
    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

	/**
	 * These accessors reach the fields directly for an unmanaged instance; a managed Realm proxy
	 * overrides them to read and write the database instead.
	 */
	public int realmGet$equivalentPoints() {
		return equivalentPoints;
	}

	public String realmGet$essayKeywordHitRequired() {
		return essayKeywordHitRequired;
	}

	public String realmGet$fillInTheBlankAnswer() {
		return fillInTheBlankAnswer;
	}

	public String realmGet$image() {
		return image;
	}

	public String realmGet$name() {
		return name;
	}

	public String realmGet$questionType() {
		return questionType;
	}

	public String realmGet$uuid() {
		return uuid;
	}

	public void realmSet$equivalentPoints(int value) {
		equivalentPoints = value;
	}

	public void realmSet$essayKeywordHitRequired(String value) {
		essayKeywordHitRequired = value;
	}

	public void realmSet$fillInTheBlankAnswer(String value) {
		fillInTheBlankAnswer = value;
	}

	public void realmSet$image(String value) {
		image = value;
	}

	public void realmSet$name(String value) {
		name = value;
	}

	public void realmSet$questionType(String value) {
		questionType = value;
	}

	public void realmSet$uuid(String value) {
		uuid = value;
	}
}
