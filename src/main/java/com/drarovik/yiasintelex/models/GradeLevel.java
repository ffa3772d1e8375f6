/*
 * Pairs a grade level's uuid with its display name. Gson fills both, setName can replace the name,
 * and toString hands the name to spinners.
 */
package com.drarovik.yiasintelex.models;

/**
 * Gson-bound grade level a school offers. Spinners show it through toString.
 */
public class GradeLevel {

    private String uuid;
    private String name;

    public String getUuid() {
        return uuid;
    }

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
