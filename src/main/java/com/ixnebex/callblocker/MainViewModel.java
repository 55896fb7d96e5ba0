/*
 * Keeps a local copy of the device's phone contacts in step with the Contacts provider. The
 * constructor registers a content observer on phone data only when both contact permissions are
 * held. Each change notification, or a direct call to fetchContacts, reads every phone row on the
 * calling thread and builds two parallel lists. Each list goes to its own background thread
 * through DatabaseUpdateTask, which calls back into runPhoneContactsUpdate (mode 0) or
 * runReportedContactsUpdate (mode 1). The two threads start one after the other, and nothing
 * orders or joins them. onCleared removes the observer.
 */
package com.ixnebex.callblocker;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainViewModel extends AndroidViewModel {
    private static final String TAG = "MainViewModel";
    /**
     * Shared database handle used by both update passes, which fetchContacts runs on worker
     * threads.
     */
    private ContactsDatabase mContactsDatabase;
    private Context mContext;

    /**
     * The handler is bound to the main looper, so onChange, and with it the provider query in
     * fetchContacts, runs on the main thread.
     */
    private final ContentObserver contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // This method will be called whenever a change occurs
            Log.d(TAG, "Contacts changed, fetching new contacts.");
            fetchContacts(getApplication().getApplicationContext());
        }
    };

    public MainViewModel(@NonNull Application application) {
        super(application);
        mContext = application.getApplicationContext();
        // Initialize your database here
        mContactsDatabase = ContactsDatabase.getContactsDatabase(application.getApplicationContext());

        // Register the content observer if permissions are granted
        if (checkPermissions()) {
            Log.d(TAG, "Permissions granted, registering content observer.");
            // Passing true also reports changes on URIs beneath the phone content URI. Without
            // both permissions no observer exists, so the stored contacts change only through
            // direct fetchContacts calls.
            application.getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactsObserver);
        } else {
            Log.w(TAG, "Permissions not granted for reading/writing contacts.");
        }
    }

    /**
     * Both READ_CONTACTS and WRITE_CONTACTS are required; if either one is missing the result is
     * false.
     */
    private boolean checkPermissions() {
        boolean granted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "Permission check result: " + granted);
        return granted;
    }

    /**
     * Reads all phone rows, since projection, selection and sort are all null. Each row yields one
     * ReportedContact, not flagged and with "-" in its two trailing fields, and one Contacts
     * entry, so both lists keep the same length and order. An empty or null cursor still falls
     * through to both updates with empty lists, and the phone pass then deletes every stored
     * contact because none of them is matched.
     */
    public void fetchContacts(Context context) {
        Log.d(TAG, "Fetching contacts from device.");
        ArrayList<ReportedContact> phoneLog = new ArrayList<>();
        ArrayList<Contacts> phoneContacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String contactName = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME));
                String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));


                Log.d(TAG, "Fetched contact: " + contactName + " - " + contactNumber);
                ReportedContact reportedContact = new ReportedContact(contactName, contactNumber, false, "-", "-");
                Contacts contact = new Contacts(contactName, contactNumber);

                phoneLog.add(reportedContact);
                phoneContacts.add(contact);
            }
            cursor.close();
            Log.d(TAG, "Cursor closed after fetching contacts.");
        } else {
            if (cursor != null) cursor.close();
            Log.w(TAG, "No contacts found or cursor is null.");
        }

        Log.d(TAG, "Updating phone contacts database.");
        // Phone sync is started before the reported-contact insert, but each runs on its own
        // thread, so either may finish first.
        updatePhoneContactsDatabase(phoneContacts);
        Log.d(TAG, "Updating reported contacts database.");
        updateDatabase(phoneLog);
    }

    @Override
    public void onCleared() {
        super.onCleared();
        Log.d(TAG, "Unregistering content observer.");
        // Unregister the content observer when the ViewModel is cleared
        getApplication().getContentResolver().unregisterContentObserver(contactsObserver);
    }

    /**
     * Insert only: a row is added when no reported contact exists under its blank-stripped number,
     * and existing rows keep their data. The number is rewritten on the caller's object before
     * insertion, so the stored number is in the same stripped form the lookup uses.
     */
    void runReportedContactsUpdate(List<ReportedContact> phoneLog) {
        for (ReportedContact contact : phoneLog) {
            if (mContactsDatabase.reportedContactsDao().getContactByNumber(Utils.removeBlankSpaces(contact.getContactNumber())) == null) {
                contact.setContactNumber(Utils.removeBlankSpaces(contact.getContactNumber()));
                Log.d(TAG, "Inserting new reported contact into database: " + contact.getContactNumber());
                mContactsDatabase.reportedContactsDao().insert(contact);
            }
        }
    }

    /**
     * Runs in two passes. The first deletes stored contacts whose stripped number matches no phone
     * entry; it is a nested scan, so 200 stored and 300 phone entries take up to 60,000
     * comparisons. The second inserts phone entries that are not yet stored and renames stored
     * ones whose display name changed.
     */
    void runPhoneContactsUpdate(List<Contacts> phoneContacts) {
        List<Contacts> databaseContacts = mContactsDatabase.contactsDao().getAllContacts();
        Log.d(TAG, "Current database contacts count: " + databaseContacts.size());
        for (Contacts databaseContact : databaseContacts) {
            boolean isFound = false;
            for (Contacts contact : phoneContacts) {
                if (Utils.removeBlankSpaces(databaseContact.getContactNumber()).equals(Utils.removeBlankSpaces(contact.getContactNumber()))) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                Log.d(TAG, "Deleting contact from database: " + databaseContact.getContactName());
                mContactsDatabase.contactsDao().delete(databaseContact);
            }
        }

        for (Contacts contact : phoneContacts) {
            // The lookup uses the stripped number, so for a stored row only a name change triggers
            // an update, and its stored number is left as it is.
            Contacts databaseContact = mContactsDatabase.contactsDao().getPhoneContactByNumber(Utils.removeBlankSpaces(contact.getContactNumber()));
            if (databaseContact == null) {
                contact.setContactNumber(Utils.removeBlankSpaces(contact.getContactNumber()));
                Log.d(TAG, "Inserting new contact into database: " + contact.getContactName());
                mContactsDatabase.contactsDao().insert(contact);
            } else {
                if (!databaseContact.getContactName().equals(contact.getContactName())) {
                    databaseContact.setContactName(contact.getContactName());
                    Log.d(TAG, "Updating existing contact in database: " + databaseContact.getContactName());
                    mContactsDatabase.contactsDao().update(databaseContact);
                }
            }
        }
    }

    /**
     * Mode 1 routes the task to runReportedContactsUpdate.
     */
    public void updateDatabase(List<ReportedContact> phoneLog) {
        // Perform the database update in a background thread
        Log.d(TAG, "Starting reported contacts database update.");
        new Thread(new DatabaseUpdateTask(this, phoneLog, 1)).start();
    }

    public void updatePhoneContactsDatabase(List<Contacts> phoneContacts) {
        // Perform the database update in a background thread
        Log.d(TAG, "Starting phone contacts database update.");
        // Mode 0 routes the task to runPhoneContactsUpdate. The task keeps the list reference
        // itself, so the caller must not change the list while the thread runs.
        new Thread(new DatabaseUpdateTask(this, phoneContacts, 0)).start();
    }
}
