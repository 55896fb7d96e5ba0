/*
 * Forwards a report request to ReportActivity. It copies the CONTACT_NAME and CONTACT_NUMBER
 * extras unchanged, so they are null when absent, and sets shouldExecuteMethod to true.
 */
package com.ixnebex.callblocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnebex.callblocker.ui.ReportActivity;

public class ReportBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract data from the intent
        String contactName = intent.getStringExtra("CONTACT_NAME");
        String contactNumber = intent.getStringExtra("CONTACT_NUMBER");

        // Start the ReportActivity
        Intent reportIntent = new Intent(context, ReportActivity.class);
        reportIntent.putExtra("CONTACT_NAME", contactName);
        reportIntent.putExtra("CONTACT_NUMBER", contactNumber);
        reportIntent.putExtra("shouldExecuteMethod", true);
        // A receiver's context is not an activity, so the new-task flag is required for
        // startActivity to launch from here.
        reportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(reportIntent);
    }
}
