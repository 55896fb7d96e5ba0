package com.ixnebex.callblocker.database.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A mark-as-genuine request the server did not accept, kept until RetryFailedApiNumbersWorker
 * replays it. The number is the key, so storing the same number again replaces its row.
 */
@Entity(tableName = "failed_mark_as_genuine_numbers")
public class FailedMarkAsGenuineNumber {

    @PrimaryKey
    @NonNull
    private String mobileNumber;
    private String name;

    public FailedMarkAsGenuineNumber(@NonNull String mobileNumber, String name) {
        this.mobileNumber = mobileNumber;
        this.name = name;
    }

    @NonNull
    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }
}
