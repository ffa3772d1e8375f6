/*
 * Holds one required document's name, set by Gson or setName; toString returns that same name for
 * display.
 */
package com.drarovik.yiasintelex.models;

/**
 * Gson-bound document a school requires for enrollment. Spinners show it through toString.
 */
public class EnrollmentRequirements {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name, which is what an ArrayAdapter shows for the item.
     */
    @Override
    public String toString() {
        return name;
    }
}
