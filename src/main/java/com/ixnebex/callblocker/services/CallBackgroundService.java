/*
 * Listens for phone-state changes for as long as the service exists. It registers a
 * PhoneCallListener for ACTION_PHONE_STATE_CHANGED in onCreate and unregisters it in onDestroy. It
 * offers no binding, and its start handling is the default.
 */
package com.ixnebex.callblocker.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ixnebex.callblocker.receivers.PhoneCallListener;

public class CallBackgroundService extends Service {

    private PhoneCallListener mPhoneCallListener = null;
    Context mContext;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("Arpit : CallTest : CallBackgroundService : onCreate()");
        mContext = this;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // A single listener instance receives every broadcast during this service's lifetime, so
        // the context and intent it stores are overwritten on each call event.
        if (mPhoneCallListener == null) {
            System.out.println("Arpit : CallTest : CallBackgroundService : onCreate() : creating new MyPhoneCallListener()");
            mPhoneCallListener = new PhoneCallListener();
        }
        registerReceiver(mPhoneCallListener, intentFilter);
        Log.v("Call", "MyBgService onCreate.....................: myPhoneCallListener is registered.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the listener no longer receives broadcasts
        // once the service is destroyed.
        if (mPhoneCallListener != null) {
            unregisterReceiver(mPhoneCallListener);
            Log.v("Call", "MyBgService onDestroy.................: myPhoneCallListener is unregistered.");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
