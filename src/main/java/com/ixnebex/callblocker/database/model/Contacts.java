package com.ixnebex.callblocker.database.model;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A phone-book entry mirrored from the device contacts, one row per phone number.
 */
@Entity(tableName = "contacts", indices = {@Index(value = "contactNumber", unique = true)})
public class Contacts {

    @PrimaryKey(autoGenerate = true)
    private int id;
    private String contactName;
    private String contactNumber;

    public Contacts(String contactName, String contactNumber) {
        this.contactName = contactName;
        this.contactNumber = contactNumber;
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
}
