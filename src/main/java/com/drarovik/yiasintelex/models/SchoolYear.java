/*
 * Holds a school year's uuid and name from Gson. toString and getName return the same string, so
 * spinner text matches getName exactly.
 */
package com.drarovik.yiasintelex.models;

/**
 * Gson-bound school year. The spinner shows it through toString, and the selected text is matched
 * back against getName.
 */
public class SchoolYear {

    private String uuid;
    private String name;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, which is what an ArrayAdapter shows for the item.
     */
    @Override
    public String toString() {
        return name;
    }
}
