package com.ixnebex.callblocker.database.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A block request the server did not accept, kept until RetryFailedApiNumbersWorker replays it.
 * The number is the key, so storing the same number again replaces its row.
 */
@Entity(tableName = "failed_block_numbers")
public class FailedBlockNumber {

    @PrimaryKey
    @NonNull
    private String mobileNumber;
    private String callType;
    private String subType;
    private String name;

    public FailedBlockNumber(@NonNull String mobileNumber, String callType, String subType, String name) {
        this.mobileNumber = mobileNumber;
        this.callType = callType;
        this.subType = subType;
        this.name = name;
    }

    @NonNull
    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getCallType() {
        return callType;
    }

    public String getSubType() {
        return subType;
    }

    public String getName() {
        return name;
    }
}
