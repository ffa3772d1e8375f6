/*
 * Holds a grade report that Gson fills from JSON through the @SerializedName keys, and that can be
 * passed between Android components as a Parcelable. The data nests three levels deep: an overall
 * grade with a list of PerAssessment entries, and each entry has a weight, point totals, a grade
 * and a list of Breakdown rows. The class only stores these values and computes none of them.
 * Parceling recurses down the levels. Each writeToParcel writes its own scalars and then its child
 * list through writeTypedList, and each parcel constructor reads back in the same order,
 * rebuilding the children through the child type's CREATOR.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GradesBreakdown implements Parcelable {

    /**
     * Filled from the JSON key "grade" under Gson's default field naming; a missing key leaves it
     * at 0.0.
     */
    private double grade;

    /**
     * May stay null if the JSON has no "per_assessment" key. Parcel's writeTypedList writes a
     * negative count for null, and createTypedArrayList turns that back into null, so null
     * survives a round trip unchanged.
     */
    @SerializedName("per_assessment")
    private ArrayList<PerAssessment> perAssessmentArrayList ;

    public double getGrade() {
        return grade;
    }

    public void setGrade(double grade) {
        this.grade = grade;
    }

    public ArrayList<PerAssessment> getPerAssessmentArrayList() {
        return perAssessmentArrayList;
    }

    public void setPerAssessmentArrayList(ArrayList<PerAssessment> perAssessmentArrayList) {
        this.perAssessmentArrayList = perAssessmentArrayList;
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them: the grade, then the list. It
     * is protected, so rebuilding from a parcel goes through CREATOR.
     */
    protected GradesBreakdown(Parcel in) {
        grade = in.readDouble();
        // writeTypedList stores no class names, so the reading side must be given
        // PerAssessment.CREATOR to know how to build each element.
        perAssessmentArrayList = in.createTypedArrayList(PerAssessment.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(grade);
        // Writes the element count, then calls each PerAssessment's own writeToParcel in turn,
        // which in turn writes its Breakdown rows.
        dest.writeTypedList(perAssessmentArrayList);
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the parceled fields hold file descriptors.
        return 0;
    }

    /**
     * The Parcelable framework looks up this static field by name to recreate instances; newArray
     * lets it build typed arrays of them.
     */
    public static final Creator<GradesBreakdown> CREATOR = new Creator<GradesBreakdown>() {
        @Override
        public GradesBreakdown createFromParcel(Parcel in) {
            return new GradesBreakdown(in);
        }

        @Override
        public GradesBreakdown[] newArray(int size) {
            return new GradesBreakdown[size];
        }
    };


    /**
     * One assessment type's share of the report. Its weight and grade are taken as given, and no
     * code here checks that they agree with the point totals.
     */
    public static class PerAssessment implements Parcelable {

        @SerializedName("assessment_type")
        private String assessmentType;

        @SerializedName("assessment_type_id")
        private String assessmentTypeId;

        /**
         * Filled from the JSON key "weight" by field name; no range is enforced here.
         */
        private double weight;

        /**
         * Held as an int, like correctTotalPoints below, and parceled with writeInt.
         */
        @SerializedName("exercise_total_points")
        private int exerciseTotalPoints;

        @SerializedName("correct_total_points")
        private int correctTotalPoints;

        private double grade;

        /**
         * The per-exercise rows behind this assessment; it may be null when the key is absent,
         * with the same null round trip as the outer list.
         */
        @SerializedName("breakdown")
        private ArrayList<Breakdown> breakdownArrayList;

        public String getAssessmentType() {
            return assessmentType;
        }

        public void setAssessmentType(String assessmentType) {
            this.assessmentType = assessmentType;
        }

        public String getAssessmentTypeId() {
            return assessmentTypeId;
        }

        public void setAssessmentTypeId(String assessmentTypeId) {
            this.assessmentTypeId = assessmentTypeId;
        }

        public double getWeight() {
            return weight;
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }

        public int getExerciseTotalPoints() {
            return exerciseTotalPoints;
        }

        public void setExerciseTotalPoints(int exerciseTotalPoints) {
            this.exerciseTotalPoints = exerciseTotalPoints;
        }

        public int getCorrectTotalPoints() {
            return correctTotalPoints;
        }

        public void setCorrectTotalPoints(int correctTotalPoints) {
            this.correctTotalPoints = correctTotalPoints;
        }

        public double getGrade() {
            return grade;
        }

        public void setGrade(double grade) {
            this.grade = grade;
        }

        public ArrayList<Breakdown> getBreakdownArrayList() {
            return breakdownArrayList;
        }

        public void setBreakdownArrayList(ArrayList<Breakdown> breakdownArrayList) {
            this.breakdownArrayList = breakdownArrayList;
        }

        /**
         * Same order rule as writeToParcel: two strings, weight, the two point totals, grade, then
         * the Breakdown rows. Changing a type or position on one side only shifts every later read.
         */
        protected PerAssessment(Parcel in) {
            assessmentType = in.readString();
            assessmentTypeId = in.readString();
            weight = in.readDouble();
            exerciseTotalPoints = in.readInt();
            correctTotalPoints = in.readInt();
            grade = in.readDouble();
            breakdownArrayList = in.createTypedArrayList(Breakdown.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(assessmentType);
            dest.writeString(assessmentTypeId);
            dest.writeDouble(weight);
            dest.writeInt(exerciseTotalPoints);
            dest.writeInt(correctTotalPoints);
            dest.writeDouble(grade);
            // The rows go after all the scalar fields, matching the last read in the constructor
            // above.
            dest.writeTypedList(breakdownArrayList);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PerAssessment> CREATOR = new Creator<PerAssessment>() {
            @Override
            public PerAssessment createFromParcel(Parcel in) {
                return new PerAssessment(in);
            }

            @Override
            public PerAssessment[] newArray(int size) {
                return new PerAssessment[size];
            }
        };

        /**
         * One exercise's result. It repeats the assessment_type and point-total keys that
         * PerAssessment also has, but the two copies are separate fields, and nothing keeps them
         * consistent.
         */
        public static class Breakdown implements Parcelable {
            private int id;

            @SerializedName("quarter_grade")
            private String quarterGrade;

            /**
             * Filled from the JSON key "answer_header" and held as a String.
             */
            @SerializedName("answer_header")
            private String answerHeaderId;

            /**
             * A double, taken as sent; nothing here derives it from correctAnswersCount and
             * totalItems.
             */
            @SerializedName("score_percentage")
            private double scorePercentage;

            @SerializedName("correct_answers_count")
            private int correctAnswersCount;

            @SerializedName("total_items")
            private int totalItems;

            @SerializedName("correct_total_points")
            private int correctTotalPoints;

            @SerializedName("exercise_total_points")
            private int exerciseTotalPoints;

            @SerializedName("assessment_type")
            private String assessmentType;

            @SerializedName("exercise_name")
            private String exerciseName;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getQuarterGrade() {
                return quarterGrade;
            }

            public void setQuarterGrade(String quarterGrade) {
                this.quarterGrade = quarterGrade;
            }

            public String getAnswerHeaderId() {
                return answerHeaderId;
            }

            public void setAnswerHeaderId(String answerHeaderId) {
                this.answerHeaderId = answerHeaderId;
            }

            public double getScorePercentage() {
                return scorePercentage;
            }

            public void setScorePercentage(double scorePercentage) {
                this.scorePercentage = scorePercentage;
            }

            public int getCorrectAnswersCount() {
                return correctAnswersCount;
            }

            public void setCorrectAnswersCount(int correctAnswersCount) {
                this.correctAnswersCount = correctAnswersCount;
            }

            public int getTotalItems() {
                return totalItems;
            }

            public void setTotalItems(int totalItems) {
                this.totalItems = totalItems;
            }

            public int getCorrectTotalPoints() {
                return correctTotalPoints;
            }

            public void setCorrectTotalPoints(int correctTotalPoints) {
                this.correctTotalPoints = correctTotalPoints;
            }

            public int getExerciseTotalPoints() {
                return exerciseTotalPoints;
            }

            public void setExerciseTotalPoints(int exerciseTotalPoints) {
                this.exerciseTotalPoints = exerciseTotalPoints;
            }

            public String getAssessmentType() {
                return assessmentType;
            }

            public void setAssessmentType(String assessmentType) {
                this.assessmentType = assessmentType;
            }

            public String getExerciseName() {
                return exerciseName;
            }

            public void setExerciseName(String exerciseName) {
                this.exerciseName = exerciseName;
            }

            /**
             * Ten reads of mixed int, String and double that must mirror writeToParcel one for
             * one. Swapping, say, the two String reads after id would silently exchange
             * quarterGrade and answerHeaderId, and changing a type would misalign every later
             * field.
             */
            protected Breakdown(Parcel in) {
                id = in.readInt();
                quarterGrade = in.readString();
                answerHeaderId = in.readString();
                scorePercentage = in.readDouble();
                correctAnswersCount = in.readInt();
                totalItems = in.readInt();
                correctTotalPoints = in.readInt();
                exerciseTotalPoints = in.readInt();
                assessmentType = in.readString();
                exerciseName = in.readString();
            }

            /**
             * The write order is id, two Strings, the score, four ints, then two Strings; any
             * change here needs the same change in the constructor.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(id);
                dest.writeString(quarterGrade);
                dest.writeString(answerHeaderId);
                dest.writeDouble(scorePercentage);
                dest.writeInt(correctAnswersCount);
                dest.writeInt(totalItems);
                dest.writeInt(correctTotalPoints);
                dest.writeInt(exerciseTotalPoints);
                dest.writeString(assessmentType);
                dest.writeString(exerciseName);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator<Breakdown> CREATOR = new Creator<Breakdown>() {
                @Override
                public Breakdown createFromParcel(Parcel in) {
                    return new Breakdown(in);
                }

                @Override
                public Breakdown[] newArray(int size) {
                    return new Breakdown[size];
                }
            };
        }
    }
}
