/*
 * Holds the result summary of one exercise or exam attempt as a Realm record. The record covers
 * the enrollment, the student, the program, session and exercise uuids, the score, the pass and
 * exam flags, the points and the times. Gson can fill it from the JSON keys named in
 * @SerializedName, and Android can pass it between components as a Parcel. Every public getter and
 * setter goes through a matching realmGet$/realmSet$ accessor, which here touches the plain field
 * and which Realm's proxy subclass can override so that a managed object reads and writes the
 * database. save, saveEdit and deleteAll each write inside realm.executeTransaction on the Realm
 * they are given, so they must run on the thread where that Realm instance was opened.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_drarovik_yiasintelex_models_AnswerHeaderRealmProxyInterface;

import javax.annotation.ParametersAreNonnullByDefault;

public class AnswerHeader extends RealmObject implements Parcelable,
		com_drarovik_yiasintelex_models_AnswerHeaderRealmProxyInterface {
	/**
	 * Android calls createFromParcel to rebuild a header from a Parcel through the private
	 * constructor below, and it calls newArray when it unparcels an array of headers.
	 */
	public static final Creator<AnswerHeader> CREATOR = new Creator<AnswerHeader>() {
		@Override
		public AnswerHeader createFromParcel(Parcel parcel) {
			return new AnswerHeader(parcel);
		}

		@Override
		public AnswerHeader[] newArray(int size) {
			return new AnswerHeader[size];
		}
	};

	private String uuid;
	@SerializedName("enrollment_id")
	private int enrollmentId;
	@SerializedName("student_id")
	private int studentId;
	@SerializedName("course_program_id")
	private String courseProgramUuid;
	@SerializedName("program_session_id")
	private String programSessionUuid;
	@SerializedName("session_exercise_id")
	private String sessionExerciseUuid;
	@SerializedName("score_percentage")
	private double percentage;
	@SerializedName("student_passed")
	private boolean isPassed;
	@SerializedName("correct_answers_count")
	private int totalCorrect;
	@SerializedName("total_items")
	private int totalItems;
	@SerializedName("is_assessment_test")
	private boolean isAssessmentTest;
	/**
	 * No JSON key is given, so Gson maps it by its field name; saveEdit always sets it to true on
	 * the record it edits.
	 */
	private boolean isSynced;
	@SerializedName("is_entrance_exam")
	private boolean isEntranceExam;
	@SerializedName("is_disqualified")
	private boolean isDisqualified;
	@SerializedName("is_subject_entrance_exam")
	private boolean isSubjectEntranceExam;
	/**
	 * These point totals travel through JSON and parcels, but saveEdit does not copy them onto the
	 * stored record.
	 */
	@SerializedName("correct_total_points")
	private int correctTotalPoints;
	@SerializedName("exercise_total_points")
	private int exerciseTotalPoints;
	private String timeFinished;
	private String timeStart;
	private String timeEnd;
	@SerializedName("is_timer_expired")
	private boolean isTimerExpired;

	/**
	 * Realm needs a public no-argument constructor; a new instance starts with null strings, zero
	 * numbers and false flags.
	 */
	public AnswerHeader() {
	}

	// Getters and Setters
	public String getUuid() {
		// Reads through realmGet$ instead of the field, so that on a managed object Realm's proxy
		// supplies the stored value; every getter and setter below follows the same pattern.
		return realmGet$uuid();
	}

	public void setUuid(String uuid) {
		realmSet$uuid(uuid);
	}

	public int getEnrollmentId() {
		return realmGet$enrollmentId();
	}

	public void setEnrollmentId(int enrollmentId) {
		realmSet$enrollmentId(enrollmentId);
	}

	public int getStudentId() {
		return realmGet$studentId();
	}

	public void setStudentId(int studentId) {
		realmSet$studentId(studentId);
	}

	public String getCourseProgramUuid() {
		return realmGet$courseProgramUuid();
	}

	public void setCourseProgramUuid(String courseProgramUuid) {
		realmSet$courseProgramUuid(courseProgramUuid);
	}

	public String getProgramSessionUuid() {
		return realmGet$programSessionUuid();
	}

	public void setProgramSessionUuid(String programSessionUuid) {
		realmSet$programSessionUuid(programSessionUuid);
	}

	public String getSessionExerciseUuid() {
		return realmGet$sessionExerciseUuid();
	}

	public void setSessionExerciseUuid(String sessionExerciseUuid) {
		realmSet$sessionExerciseUuid(sessionExerciseUuid);
	}

	public double getPercentage() {
		return realmGet$percentage();
	}

	public void setPercentage(double percentage) {
		realmSet$percentage(percentage);
	}

	public boolean isPassed() {
		return realmGet$isPassed();
	}

	public void setPassed(boolean passed) {
		realmSet$isPassed(passed);
	}

	public int getTotalCorrect() {
		return realmGet$totalCorrect();
	}

	public void setTotalCorrect(int totalCorrect) {
		realmSet$totalCorrect(totalCorrect);
	}

	public int getTotalItems() {
		return realmGet$totalItems();
	}

	public void setTotalItems(int totalItems) {
		realmSet$totalItems(totalItems);
	}

	public boolean isAssessmentTest() {
		return realmGet$isAssessmentTest();
	}

	public void setAssessmentTest(boolean assessmentTest) {
		realmSet$isAssessmentTest(assessmentTest);
	}

	public boolean isSynced() {
		return realmGet$isSynced();
	}

	public void setSynced(boolean synced) {
		realmSet$isSynced(synced);
	}

	public boolean isEntranceExam() {
		return realmGet$isEntranceExam();
	}

	public void setEntranceExam(boolean entranceExam) {
		realmSet$isEntranceExam(entranceExam);
	}

	public boolean isDisqualified() {
		return realmGet$isDisqualified();
	}

	public void setDisqualified(boolean disqualified) {
		realmSet$isDisqualified(disqualified);
	}

	public boolean isSubjectEntranceExam() {
		return realmGet$isSubjectEntranceExam();
	}

	public void setSubjectEntranceExam(boolean subjectEntranceExam) {
		realmSet$isSubjectEntranceExam(subjectEntranceExam);
	}

	public int getCorrectTotalPoints() {
		return realmGet$correctTotalPoints();
	}

	public void setCorrectTotalPoints(int correctTotalPoints) {
		realmSet$correctTotalPoints(correctTotalPoints);
	}

	public int getExerciseTotalPoints() {
		return realmGet$exerciseTotalPoints();
	}

	public void setExerciseTotalPoints(int exerciseTotalPoints) {
		realmSet$exerciseTotalPoints(exerciseTotalPoints);
	}

	public String getTimeStart() {
		return realmGet$timeStart();
	}

	public void setTimeStart(String timeStart) {
		realmSet$timeStart(timeStart);
	}

	public String getTimeEnd() {
		return realmGet$timeEnd();
	}

	public void setTimeEnd(String timeEnd) {
		realmSet$timeEnd(timeEnd);
	}

	public String getTimeFinished() {
		return realmGet$timeFinished();
	}

	public void setTimeFinished(String timeFinished) {
		realmSet$timeFinished(timeFinished);
	}

	public boolean isTimerExpired() {
		return realmGet$isTimerExpired();
	}

	public void setTimerExpired(boolean timerExpired) {
		realmSet$isTimerExpired(timerExpired);
	}

	// Save single object
	public void save(final AnswerHeader answerHeader, Realm realm) throws Exception {
		// Inserts the header passed in, not this instance. insert does not hand back a managed
		// copy, so the passed object stays unmanaged afterwards. executeTransaction cancels the
		// write if execute throws. Any failure is rethrown as a plain Exception whose message
		// holds the original's toString; the original is not attached as a cause.
		try {
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				@ParametersAreNonnullByDefault
				public void execute(Realm realm) {
					realm.insert(answerHeader);
				}
			});
		} catch (Exception e) {
			throw new Exception("Error saving answerHeader: " + e.toString());
		}
	}

	// Save edited answerHeader
	public static void saveEdit(final boolean fromExercise, final AnswerHeader answerHeader, Realm realm) {
		try {
			// The lookup runs before the transaction on the same Realm. Only the first record with
			// a matching uuid is edited; if none matches, the transaction still runs but changes
			// nothing and nothing is inserted.
			final AnswerHeader answerHeaderResult = realm.where(AnswerHeader.class).equalTo("uuid", answerHeader.getUuid()).findFirst();
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				@ParametersAreNonnullByDefault
				public void execute(Realm realm) {
					if (answerHeaderResult != null) {
						// With fromExercise true, the course program, program session and session
						// exercise uuids are also copied. Neither branch copies studentId, the
						// subject entrance exam flag, the point totals or the three times. For
						// example, an edit with fromExercise false and percentage 80 sets the
						// stored percentage to 80 but keeps the stored sessionExerciseUuid.
						if (fromExercise) {
							// Writes back the same uuid the record was matched on, so the value
							// does not change.
							answerHeaderResult.setUuid(answerHeader.getUuid());
							answerHeaderResult.setEnrollmentId(answerHeader.getEnrollmentId());
							answerHeaderResult.setCourseProgramUuid(answerHeader.getCourseProgramUuid());
							answerHeaderResult.setProgramSessionUuid(answerHeader.getProgramSessionUuid());
							answerHeaderResult.setSessionExerciseUuid(answerHeader.getSessionExerciseUuid());
							answerHeaderResult.setPassed(answerHeader.isPassed());
							answerHeaderResult.setAssessmentTest(answerHeader.isAssessmentTest());
							answerHeaderResult.setEntranceExam(answerHeader.isEntranceExam());
							answerHeaderResult.setDisqualified(answerHeader.isDisqualified());
							answerHeaderResult.setTimerExpired(answerHeader.isTimerExpired());
							answerHeaderResult.setPercentage(answerHeader.getPercentage());
							answerHeaderResult.setTotalItems(answerHeader.getTotalItems());
							answerHeaderResult.setTotalCorrect(answerHeader.getTotalCorrect());
							answerHeaderResult.setSynced(true);
						} else {
							// The same copy as above, without the three parent uuids; this branch
							// likewise ends by marking the record synced.
							answerHeaderResult.setUuid(answerHeader.getUuid());
							answerHeaderResult.setEnrollmentId(answerHeader.getEnrollmentId());
							answerHeaderResult.setPassed(answerHeader.isPassed());
							answerHeaderResult.setAssessmentTest(answerHeader.isAssessmentTest());
							answerHeaderResult.setEntranceExam(answerHeader.isEntranceExam());
							answerHeaderResult.setDisqualified(answerHeader.isDisqualified());
							answerHeaderResult.setTimerExpired(answerHeader.isTimerExpired());
							answerHeaderResult.setPercentage(answerHeader.getPercentage());
							answerHeaderResult.setTotalItems(answerHeader.getTotalItems());
							answerHeaderResult.setTotalCorrect(answerHeader.getTotalCorrect());
							answerHeaderResult.setSynced(true);
						}
					}
				}
			});
		} catch (Exception e) {
			// Failures are only logged and not rethrown, so a caller cannot tell whether the edit
			// was applied.
			Debugger.logD("Error delete employeeAttendance: " + e.toString());
		}
	}

	// Delete all answerHeader objects
	public static void deleteAll(Realm realm) {
		try {
			// The query is built outside the transaction, but deleteAllFromRealm has to run inside
			// it because Realm allows deletes only during a write transaction.
			final RealmResults<AnswerHeader> realmResults = realm.where(AnswerHeader.class).findAll();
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
			// As in saveEdit, errors are logged and swallowed, so the caller gets no signal that
			// records were left in place.
			Debugger.logD("AnswerHeader Delete all " + e.toString());
		}
	}


	// Parcelable
	private AnswerHeader(Parcel in) {
		// Reads the values in exactly the order writeToParcel writes them. A Parcel carries no
		// field names, so changing one method without the other shifts every later value. Each
		// flag travels as one byte, and any nonzero byte reads back as true.
		this.realmSet$uuid(in.readString());
		this.realmSet$enrollmentId(in.readInt());
		this.realmSet$studentId(in.readInt());
		this.realmSet$courseProgramUuid(in.readString());
		this.realmSet$programSessionUuid(in.readString());
		this.realmSet$sessionExerciseUuid(in.readString());
		this.realmSet$percentage(in.readDouble());
		this.realmSet$isPassed(in.readByte() != 0);
		this.realmSet$totalCorrect(in.readInt());
		this.realmSet$totalItems(in.readInt());
		this.realmSet$isAssessmentTest(in.readByte() != 0);
		this.realmSet$isSynced(in.readByte() != 0);
		this.realmSet$isEntranceExam(in.readByte() != 0);
		this.realmSet$isDisqualified(in.readByte() != 0);
		this.realmSet$isSubjectEntranceExam(in.readByte() != 0);
		this.realmSet$correctTotalPoints(in.readInt());
		this.realmSet$exerciseTotalPoints(in.readInt());
		// The times are read in the order start, end, finished, which matches writeToParcel even
		// though the fields are declared in a different order.
		this.realmSet$timeStart(in.readString());
		this.realmSet$timeEnd(in.readString());
		this.realmSet$timeFinished(in.readString());
		this.realmSet$isTimerExpired(in.readByte() != 0);
	}

	@Override
	public int describeContents() {
		// Zero tells Android that the parcelled form holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Parcel's writeString and readString carry null, so a null uuid or time comes back as
		// null on the other side.
		parcel.writeString(this.realmGet$uuid());
		parcel.writeInt(this.realmGet$enrollmentId());
		parcel.writeInt(this.realmGet$studentId());
		parcel.writeString(this.realmGet$courseProgramUuid());
		parcel.writeString(this.realmGet$programSessionUuid());
		parcel.writeString(this.realmGet$sessionExerciseUuid());
		parcel.writeDouble(this.realmGet$percentage());
		// Example: isPassed true is written as byte 1, and the Parcel constructor turns it back
		// into true through the != 0 test.
		parcel.writeByte((byte) (this.realmGet$isPassed() ? 1 : 0));
		parcel.writeInt(this.realmGet$totalCorrect());
		parcel.writeInt(this.realmGet$totalItems());
		parcel.writeByte((byte) (this.realmGet$isAssessmentTest() ? 1 : 0));
		parcel.writeByte((byte) (this.realmGet$isSynced() ? 1 : 0));
		parcel.writeByte((byte) (this.realmGet$isEntranceExam() ? 1 : 0));
		parcel.writeByte((byte) (this.realmGet$isDisqualified() ? 1 : 0));
		parcel.writeByte((byte) (this.realmGet$isSubjectEntranceExam() ? 1 : 0));
		parcel.writeInt(this.realmGet$correctTotalPoints());
		parcel.writeInt(this.realmGet$exerciseTotalPoints());
		parcel.writeString(this.realmGet$timeStart());
		parcel.writeString(this.realmGet$timeEnd());
		parcel.writeString(this.realmGet$timeFinished());
		parcel.writeByte((byte) (this.realmGet$isTimerExpired() ? 1 : 0));
	}

	/**
	 * These accessors return the plain fields directly; the public getters above call them instead
	 * of reading the fields.
	 */
	public int realmGet$correctTotalPoints() {
		return this.correctTotalPoints;
	}

	public String realmGet$courseProgramUuid() {
		return this.courseProgramUuid;
	}

	public int realmGet$enrollmentId() {
		return this.enrollmentId;
	}

	public int realmGet$exerciseTotalPoints() {
		return this.exerciseTotalPoints;
	}

	public boolean realmGet$isAssessmentTest() {
		return this.isAssessmentTest;
	}

	public boolean realmGet$isDisqualified() {
		return this.isDisqualified;
	}

	public boolean realmGet$isEntranceExam() {
		return this.isEntranceExam;
	}

	public boolean realmGet$isPassed() {
		return this.isPassed;
	}

	public boolean realmGet$isSubjectEntranceExam() {
		return this.isSubjectEntranceExam;
	}

	public boolean realmGet$isSynced() {
		return this.isSynced;
	}

	public boolean realmGet$isTimerExpired() {
		return this.isTimerExpired;
	}

	public double realmGet$percentage() {
		return this.percentage;
	}

	public String realmGet$programSessionUuid() {
		return this.programSessionUuid;
	}

	public String realmGet$sessionExerciseUuid() {
		return this.sessionExerciseUuid;
	}

	public int realmGet$studentId() {
		return this.studentId;
	}

	public String realmGet$timeEnd() {
		return this.timeEnd;
	}

	public String realmGet$timeFinished() {
		return this.timeFinished;
	}

	public String realmGet$timeStart() {
		return this.timeStart;
	}

	public int realmGet$totalCorrect() {
		return this.totalCorrect;
	}

	public int realmGet$totalItems() {
		return this.totalItems;
	}

	public String realmGet$uuid() {
		return this.uuid;
	}

	/**
	 * The realmSet$ accessors only assign the field, with no checks or conversions, so null
	 * strings and negative or out-of-range numbers are stored exactly as given.
	 */
	public void realmSet$correctTotalPoints(int correctTotalPoints) {
		this.correctTotalPoints = correctTotalPoints;
	}

	public void realmSet$courseProgramUuid(String courseProgramUuid) {
		this.courseProgramUuid = courseProgramUuid;
	}

	public void realmSet$enrollmentId(int enrollmentId) {
		this.enrollmentId = enrollmentId;
	}

	public void realmSet$exerciseTotalPoints(int exerciseTotalPoints) {
		this.exerciseTotalPoints = exerciseTotalPoints;
	}

	public void realmSet$isAssessmentTest(boolean isAssessmentTest) {
		this.isAssessmentTest = isAssessmentTest;
	}

	public void realmSet$isDisqualified(boolean isDisqualified) {
		this.isDisqualified = isDisqualified;
	}

	public void realmSet$isEntranceExam(boolean isEntranceExam) {
		this.isEntranceExam = isEntranceExam;
	}

	public void realmSet$isPassed(boolean isPassed) {
		this.isPassed = isPassed;
	}

	public void realmSet$isSubjectEntranceExam(boolean isSubjectEntranceExam) {
		this.isSubjectEntranceExam = isSubjectEntranceExam;
	}

	public void realmSet$isSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	public void realmSet$isTimerExpired(boolean isTimerExpired) {
		this.isTimerExpired = isTimerExpired;
	}

	public void realmSet$percentage(double percentage) {
		this.percentage = percentage;
	}

	public void realmSet$programSessionUuid(String programSessionUuid) {
		this.programSessionUuid = programSessionUuid;
	}

	public void realmSet$sessionExerciseUuid(String sessionExerciseUuid) {
		this.sessionExerciseUuid = sessionExerciseUuid;
	}

	public void realmSet$studentId(int studentId) {
		this.studentId = studentId;
	}

	public void realmSet$timeEnd(String timeEnd) {
		this.timeEnd = timeEnd;
	}

	public void realmSet$timeFinished(String timeFinished) {
		this.timeFinished = timeFinished;
	}

	public void realmSet$timeStart(String timeStart) {
		this.timeStart = timeStart;
	}

	public void realmSet$totalCorrect(int totalCorrect) {
		this.totalCorrect = totalCorrect;
	}

	public void realmSet$totalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public void realmSet$uuid(String uuid) {
		this.uuid = uuid;
	}
}
