package com.ixnebex.callblocker.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.utils.Utils;

/**
 * Sends the phone contacts that MainViewModel mirrors into the database to the server, every three
 * days as MainActivity schedules it; a failed upload is retried later.
 */
public class UploadContactWorker extends Worker {

    public UploadContactWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean uploaded = ApiClient.getInstance().uploadContacts(Utils.getSecureAndroidID(getApplicationContext()),
                ContactsDatabase.getContactsDatabase(getApplicationContext()).contactsDao().getAllContacts());
        return uploaded ? Result.success() : Result.retry();
    }
}
