/*
 * Inserts a phone number into the platform's blocked-numbers provider through the ContentResolver
 * passed in at construction. The number is stored in COLUMN_ORIGINAL_NUMBER exactly as received.
 */
package com.ixnebex.callblocker.receivers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.BlockedNumberContract;

public class BlocklistManager {
    private final ContentResolver contentResolver;
    public BlocklistManager(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void addToBlocklist(String phoneNumber) {
        ContentValues values = new ContentValues();
        values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, phoneNumber);
        contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
    }
}
