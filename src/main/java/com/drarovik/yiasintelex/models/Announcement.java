/*
 * Plain holder for one feed announcement, created with the no-argument constructor, filled field
 * by field through the setters, and read back through the getters. Nothing is validated or
 * converted, so dates, logos and paths stay the exact strings they were set to.
 */
package com.drarovik.yiasintelex.models;

/**
 * A message a school posted to the activity feed. Built by hand from the announcements response.
 */
public class Announcement {

    private String name;
    private String description;
    private String dateCreated;
    private String companyName;
    private String companyLogo;
    private String attachmentPath;
    /**
     * "" until an attachment is set, because the feed row builds a SpannableString from it, which
     * fails on null.
     */
    private String attachmentName = "";

    public Announcement() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public void setCompanyLogo(String companyLogo) {
        this.companyLogo = companyLogo;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    /**
     * attachmentPath has no default, so it stays null when no attachment is set, unlike
     * attachmentName.
     */
    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    /**
     * Passing null here undoes the empty-string default that the feed row depends on.
     */
    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }
}
