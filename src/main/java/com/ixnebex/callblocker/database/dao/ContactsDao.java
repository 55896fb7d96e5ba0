package com.ixnebex.callblocker.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.ixnebex.callblocker.database.model.Contacts;

import java.util.List;

@Dao
public interface ContactsDao {

    /**
     * Compares the last ten digits of the stored number, with its spaces and the characters
     * + - ( ) dropped, with the last ten characters of :lastTenDigits.
     */
    String LAST_TEN_DIGITS_MATCH = "substr(replace(replace(replace(replace(replace(contactNumber, ' ', ''), '-', ''), "
            + "'+', ''), '(', ''), ')', ''), -10) = substr(:lastTenDigits, -10)";

    @Query("SELECT * FROM contacts")
    List<Contacts> getAllContacts();

    @Query("SELECT * FROM contacts WHERE contactNumber = :contactNumber LIMIT 1")
    Contacts getPhoneContactByNumber(String contactNumber);

    @Query("SELECT * FROM contacts WHERE " + LAST_TEN_DIGITS_MATCH + " LIMIT 1")
    Contacts getPhoneContactByLastTenDigits(String lastTenDigits);

    /**
     * MainViewModel's two contact refreshes at launch may race: a number already stored is left
     * as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(Contacts contact);

    @Update
    void update(Contacts contact);

    @Delete
    void delete(Contacts contact);
}
