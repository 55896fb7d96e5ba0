/*
 * Maps phone-state broadcasts to actions. Ringing enqueues a one-time WorkManager job carrying the
 * caller's number and a device id. Off-hook broadcasts a request to drop the caller-id popup, and
 * idle drops it and then asks for the post-call popup. Any other state stops CallerIdPopupService.
 * onReceive stores the context and intent in fields that onCallStateChanged reads, and
 * onCallStateChanged stores the number that initializeCallerId puts into the job, so the three
 * must run in that order.
 */
package com.ixnebex.callblocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.services.CallerIdPopupService;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Utils;
import com.ixnebex.callblocker.workers.StartCallerIdServiceWorker;

public class PhoneCallListener extends BroadcastReceiver {

    private Context mContext;
    private Intent mIntent;
    /**
     * Written by onCallStateChanged on every broadcast and read by initializeCallerId when the job
     * data is built.
     */
    private String incomingNo;
    ContactsDatabase mContactsDatabase;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        mContactsDatabase = ContactsDatabase.getContactsDatabase(context);
        System.out.println("CallTest : MyPhoneCallListener : onReceive() ");
        if(intent.getAction() != null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            onCallStateChanged();
    }



    private void initializePostCallerId() {
    }

    public void initializeCallerId(Context context, Intent intent) {
        System.out.println("CallTest : MyPhoneCallListener : initializeCallerId()");
        // Constants.DEVICE_ID is a shared static that ReportBottomSheetService also overwrites
        // from its start intent. It is set here before each ringing job is built, so the job
        // carries the value just read.
        Constants.DEVICE_ID = Utils.getSecureAndroidID(mContext);
        // These key names are the same extras that ReportBottomSheetService reads from its start
        // intent.
        Data dataForWorker = new Data.Builder()
                .putString("INCOMING_NUMBER", incomingNo)
                .putString("DEVICE_ID", Constants.DEVICE_ID)
                .build();
        OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(StartCallerIdServiceWorker.class)
                .setInputData(dataForWorker)
                .build();
        WorkManager.getInstance(context).enqueue(otwr);
        WorkManager.getInstance(mContext);
        if(!WorkManager.isInitialized())
            WorkManager.initialize(mContext, new Configuration.Builder().build());
    }

    public void onCallStateChanged() {
        String state = mIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
        incomingNo = mIntent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        System.out.println("CallTest : MyPhoneCallListener : onCallStateChanged()");
        System.out.println("CallTest : MyPhoneCallListener : onCallStateChanged() : incomingNo:" + incomingNo);
        // Both extras must be present. When the number extra is absent, no state is handled at
        // all, including idle and off-hook, so no popup broadcast is sent.
        if (state == null || incomingNo == null)
            return;
        if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            System.out.println("CallTest : MyPhoneCallListener : onCallStateChanged() : CALL_STATE_RINGING :");
            initializeCallerId(mContext, mIntent);
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // The removal and post-call requests are plain action strings with the state as an
            // extra, so only receivers registered for these exact strings respond.
            Intent removeCallerPopUp = new Intent("remove_caller_id_popup");
            removeCallerPopUp.putExtra("state", state);
            mContext.sendBroadcast(removeCallerPopUp);
            System.out.println("CallTest : MyPhoneCallListener : onCallStateChanged() : CALL_STATE_OFFHOOK");
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            Intent removeCallerPopUp = new Intent("remove_caller_id_popup");
            removeCallerPopUp.putExtra("state", state);
            mContext.sendBroadcast(removeCallerPopUp);
            // On idle, the removal broadcast goes out before the post-call request, so the in-call
            // popup is asked to close before the post-call one is asked to open.
            initializePostCallerId();
            Intent postCallerPopUp = new Intent("post_caller_id_popup");
            postCallerPopUp.putExtra("state", state);
            mContext.sendBroadcast(postCallerPopUp);
            System.out.println("CallTest : MyPhoneCallListener : onCallStateChanged() : CALL_STATE_IDLE");
        } else {
            // Reached for any state other than ringing, off-hook and idle; here the popup service
            // is stopped directly instead of being sent a broadcast.
            Intent intentService = new Intent(mContext, CallerIdPopupService.class);
            mContext.stopService(intentService);
        }
    }
}
