package com.ixnebex.callblocker.database.helpers;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ixnebex.callblocker.database.dao.ContactsDao;
import com.ixnebex.callblocker.database.dao.FailedBlockNumberDao;
import com.ixnebex.callblocker.database.dao.FailedMarkAsGenuineNumberDao;
import com.ixnebex.callblocker.database.dao.ReportedContactsDao;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.FailedBlockNumber;
import com.ixnebex.callblocker.database.model.FailedMarkAsGenuineNumber;
import com.ixnebex.callblocker.database.model.ReportedContact;

/**
 * The app's local store: phone contacts, reported numbers and the server calls still to retry.
 * Screens and the caller ID service query it on the main thread, so main-thread queries are
 * allowed.
 */
@Database(entities = {Contacts.class, ReportedContact.class, FailedBlockNumber.class,
        FailedMarkAsGenuineNumber.class}, version = 1, exportSchema = false)
public abstract class ContactsDatabase extends RoomDatabase {

    private static ContactsDatabase contactsDatabase;

    public abstract ContactsDao contactsDao();

    public abstract ReportedContactsDao reportedContactsDao();

    public abstract FailedBlockNumberDao failedBlockNumberDao();

    public abstract FailedMarkAsGenuineNumberDao failedMarkAsGenuineNumberDao();

    public static synchronized ContactsDatabase getContactsDatabase(Context context) {
        if (contactsDatabase == null) {
            contactsDatabase = Room.databaseBuilder(context.getApplicationContext(), ContactsDatabase.class, "contacts_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return contactsDatabase;
    }
}
