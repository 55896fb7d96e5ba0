package com.ixnebex.callblocker.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.utils.Constants.CALLER_ID_PARAMS;

import java.util.List;

@Dao
public interface ReportedContactsDao {

    @Query("SELECT * FROM reported_contacts WHERE contactNumber = :contactNumber LIMIT 1")
    ReportedContact getContactByNumber(String contactNumber);

    @Query("SELECT * FROM reported_contacts WHERE " + ContactsDao.LAST_TEN_DIGITS_MATCH + " LIMIT 1")
    ReportedContact getContactByLastTenDigits(String lastTenDigits);

    @Query("SELECT * FROM reported_contacts WHERE category = :category")
    List<ReportedContact> getContactsByCategory(String category);

    default List<ReportedContact> getSpamContacts() {
        return getContactsByCategory(CALLER_ID_PARAMS.LIKELY_SPAM);
    }

    default List<ReportedContact> getFraudContacts() {
        return getContactsByCategory(CALLER_ID_PARAMS.LIKELY_FRAUD);
    }

    default List<ReportedContact> getRobocallContacts() {
        return getContactsByCategory(CALLER_ID_PARAMS.LIKELY_ROBOCALL);
    }

    /**
     * Sets the verdict of every row whose number ends in the same ten digits; returns how many
     * rows changed.
     */
    @Query("UPDATE reported_contacts SET category = :category, isBlocked = :isBlocked, subCategory = :subCategory WHERE "
            + ContactsDao.LAST_TEN_DIGITS_MATCH)
    int updateByLastTenDigits(String lastTenDigits, boolean isBlocked, String category, String subCategory);

    /**
     * A number already stored (the same text) is left as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(ReportedContact contact);

    @Update
    void update(ReportedContact contact);
}
