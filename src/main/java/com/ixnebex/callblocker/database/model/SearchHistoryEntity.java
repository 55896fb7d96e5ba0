package com.ixnebex.callblocker.database.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One searched number with the caller name and status its last search found.
 */
@Entity(tableName = "search_history")
public class SearchHistoryEntity {

    @PrimaryKey(autoGenerate = true)
    private int id;
    private String searchedNumber;
    private String callerName;
    private String status;

    public SearchHistoryEntity(String searchedNumber, String callerName, String status) {
        this.searchedNumber = searchedNumber;
        this.callerName = callerName;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSearchedNumber() {
        return searchedNumber;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
