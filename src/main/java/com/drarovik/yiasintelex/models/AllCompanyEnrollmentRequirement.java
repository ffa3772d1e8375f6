/*
 * Gson binds each school entry of the requirements response to School: the "company__name" key
 * (with its double underscore) fills companyName, and the "requirements" array becomes a list of
 * EnrollmentRequirements, one per required document.
 */
package com.drarovik.yiasintelex.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Enrollment requirements grouped by school.
 */
public class AllCompanyEnrollmentRequirement {

    /**
     * One school with the documents it requires.
     */
    public static class School {

        @SerializedName("company__name")
        private String companyName;
        @SerializedName("requirements")
        private ArrayList<EnrollmentRequirements> companyRequirementsArrayList;

        public String getCompanyName() {
            return companyName;
        }

        /**
         * Returns the list as Gson filled it; it is null when the response has no "requirements"
         * key.
         */
        public ArrayList<EnrollmentRequirements> getCompanyRequirementsArrayList() {
            return companyRequirementsArrayList;
        }
    }
}
