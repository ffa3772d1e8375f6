/*
 * Read-only holder for one entrance exam as the server describes it. Gson sets every field,
 * including the snake_case and capitalized flags, and nothing here computes or changes them. Each
 * flag is a separate boolean that is false when its key is absent.
 */
package com.drarovik.yiasintelex.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound entrance exam of a school, read from the "records" array of the entrance exam
 * response. Its values are sent back as they are when enrolling.
 */
public class EntranceExam {

    private String uuid;
    private String name;
    private String description;
    /**
     * A JSON number read into a double, so a value such as 1500.50 is kept with binary rounding.
     * It is stored and returned as given, with no currency or rounding applied.
     */
    private double price;
    private String code;
    @SerializedName("is_entrance_exam")
    private boolean isEntranceExam;
    @SerializedName("entrance_exam_required")
    private boolean entranceExamRequired;
    @SerializedName("entrance_exam_paid")
    private boolean entranceExamPaid;
    @SerializedName("has_assessment_test")
    private boolean hasAssessmentTest;
    /**
     * The server spells this key in capitals.
     */
    @SerializedName("ENROLL_BUTTON_AVAILABLE")
    private boolean enableButtonAvailable;
    @SerializedName("school_address")
    private String schoolAddress;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public String getCode() {
        return code;
    }

    public boolean isEntranceExam() {
        return isEntranceExam;
    }

    public boolean isEntranceExamRequired() {
        return entranceExamRequired;
    }

    public boolean isEntranceExamPaid() {
        return entranceExamPaid;
    }

    public boolean isHasAssessmentTest() {
        return hasAssessmentTest;
    }

    public boolean isEnableButtonAvailable() {
        return enableButtonAvailable;
    }

    public String getSchoolAddress() {
        return schoolAddress;
    }
}
