package com.ixnebex.callblocker.database.model;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A number's local verdict. category holds the labels the screens compare: "-", "Likely Spam",
 * "Likely Fraud", "Likely Robocall" or "Likely Genuine". One row per stored number.
 */
@Entity(tableName = "reported_contacts", indices = {@Index(value = "contactNumber", unique = true)})
public class ReportedContact {

    @PrimaryKey(autoGenerate = true)
    private int id;
    private String contactName;
    private String contactNumber;
    private boolean isBlocked;
    private String category;
    private String subCategory;

    public ReportedContact(String contactName, String contactNumber, boolean isBlocked, String category, String subCategory) {
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.isBlocked = isBlocked;
        this.category = category;
        this.subCategory = subCategory;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public boolean getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }
}
