/*
 * Resends block and mark-as-genuine requests whose earlier API calls failed, using rows stored in
 * the local contacts database. doWork first loads the database handle and the secure Android ID
 * into fields, then runs the block retry and then the mark-as-genuine retry; both retry methods
 * and their callbacks read those fields, so they must be set first. Each row is passed to
 * ApiClient with its own callback, and the success callback deletes that row. A failed resend only
 * logs, so its row stays stored for a later run of the worker.
 */
package com.ixnebex.callblocker.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.FailedBlockNumber;
import com.ixnebex.callblocker.database.model.FailedMarkAsGenuineNumber;
import com.ixnebex.callblocker.utils.Utils;

import java.util.List;

public class RetryFailedApiNumbersWorker extends Worker {

    /**
     * Secure Android ID sent with every retried request; null until doWork assigns it, so the
     * retry methods must not run before that.
     */
    String deviceId;
    /**
     * Database handle shared by both retry methods and their callbacks, which delete rows through
     * it.
     */
    ContactsDatabase mContactsDatabase;

    public RetryFailedApiNumbersWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Loads every stored failed block row and issues one blockNumber call per row with that row's
     * number, call type, sub type and name. An empty table makes no calls.
     */
    private void retryBlockedNumbers() {
        List<FailedBlockNumber> failedBlockNumberList = mContactsDatabase.failedBlockNumberDao().getAllFailedBlockNumbers();
        for(FailedBlockNumber failedBlockNumber : failedBlockNumberList) {
            ApiClient.getInstance().blockNumber(getApplicationContext(), deviceId, failedBlockNumber.getMobileNumber(), failedBlockNumber.getCallType(),
                    failedBlockNumber.getSubType(), failedBlockNumber.getName(), new ApiClient.BlockNumberCallback() {
                // Failure leaves the row in the table, so the same number is tried again the next
                // time the worker runs.
                @Override
                public void onFailure(String errorMessage) {
                    String TAG = "RetryFailedApiNumbersWorker";
                    Log.d(TAG, "retryBlockedNumbers() : onFailure : failedBlockNumber : mobNumber : " + failedBlockNumber.getMobileNumber());
                    Log.d(TAG, "retryBlockedNumbers() : onFailure : failedBlockNumber : deviceId : " + deviceId);
                    Log.d(TAG, "retryBlockedNumbers() : onFailure : failedBlockNumber : name : " + failedBlockNumber.getName());
                    Log.d(TAG, "retryBlockedNumbers() : onFailure : failedBlockNumber : callType : " + failedBlockNumber.getCallType());
                    Log.d(TAG, "retryBlockedNumbers() : onFailure : failedBlockNumber : subType : " + failedBlockNumber.getSubType());
                }

                @Override
                public void onSuccess() {
                    String TAG = "RetryFailedApiNumbersWorker";
                    Log.d(TAG, "retryBlockedNumbers() : onSuccess : failedBlockNumber : mobNumber : " + failedBlockNumber.getMobileNumber());
                    Log.d(TAG, "retryBlockedNumbers() : onSuccess : failedBlockNumber : deviceId : " + deviceId);
                    Log.d(TAG, "retryBlockedNumbers() : onSuccess : failedBlockNumber : name : " + failedBlockNumber.getName());
                    Log.d(TAG, "retryBlockedNumbers() : onSuccess : failedBlockNumber : callType : " + failedBlockNumber.getCallType());
                    Log.d(TAG, "retryBlockedNumbers() : onSuccess : failedBlockNumber : subType : " + failedBlockNumber.getSubType());
                    // Deletes exactly the row this callback was created for, because each
                    // anonymous callback captures its own loop variable; without this the number
                    // would be resent on every run.
                    mContactsDatabase.failedBlockNumberDao().delete(failedBlockNumber);
                }
            });
        }
    }

    /**
     * Same pattern as retryBlockedNumbers for numbers whose mark-as-genuine call failed, sending
     * only the number and name with the device ID.
     */
    private void retryMarkAsGenuine() {
        List<FailedMarkAsGenuineNumber> failedMarkAsGenuineNumbers = mContactsDatabase.failedMarkAsGenuineNumberDao().getAllFailedMarkAsGenuineNumbers();
        for(FailedMarkAsGenuineNumber failedMarkAsGenuineNumber: failedMarkAsGenuineNumbers) {
            ApiClient.getInstance().markNumberAsGenuine(getApplicationContext(), deviceId,
                    failedMarkAsGenuineNumber.getMobileNumber(), failedMarkAsGenuineNumber.getName(), new ApiClient.MarkNumberAsGenuineCallback() {
                @Override
                public void onSuccess() {
                    String TAG = "RetryFailedApiNumbersWorker";
                    Log.d(TAG, "retryMarkAsGenuine() : onSuccess : failedBlockNumber : mobNumber : " + failedMarkAsGenuineNumber.getMobileNumber());
                    Log.d(TAG, "retryMarkAsGenuine() : onSuccess : failedBlockNumber : deviceId : " + deviceId);
                    Log.d(TAG, "retryMarkAsGenuine() : onSuccess : failedBlockNumber : name : " + failedMarkAsGenuineNumber.getName());
                    // Removing the row on success is what stops the request from being repeated;
                    // on failure it stays queued.
                    mContactsDatabase.failedMarkAsGenuineNumberDao().delete(failedMarkAsGenuineNumber);
                }

                @Override
                public void onFailure(String errorMessage) {
                    String TAG = "RetryFailedApiNumbersWorker";
                    Log.d(TAG, "retryMarkAsGenuine() : onFailure : failedBlockNumber : mobNumber : " + failedMarkAsGenuineNumber.getMobileNumber());
                    Log.d(TAG, "retryMarkAsGenuine() : onFailure : failedBlockNumber : deviceId : " + deviceId);
                    Log.d(TAG, "retryMarkAsGenuine() : onFailure : failedBlockNumber : name : " + failedMarkAsGenuineNumber.getName());
                }
            });
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Both fields are filled here, before either retry method reads them.
        mContactsDatabase = ContactsDatabase.getContactsDatabase(getApplicationContext());
        deviceId = Utils.getSecureAndroidID(getApplicationContext());
        retryBlockedNumbers();
        retryMarkAsGenuine();
        // Success is reported whatever the individual calls return; failed rows are not lost,
        // since only successful ones are deleted.
        return Result.success();
    }
}
