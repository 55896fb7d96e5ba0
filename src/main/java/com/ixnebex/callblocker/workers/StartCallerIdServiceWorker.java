/*
 * Starts the caller ID popup service from background work, passing it the incoming number and
 * device ID read from the worker's input data. doWork reads both values and hands them to
 * startServiceWithParameters. That method stops the service if it is already running and then
 * starts it again as a foreground service carrying the new values.
 */
package com.ixnebex.callblocker.workers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixnebex.callblocker.services.CallerIdPopupService;

public class StartCallerIdServiceWorker extends Worker {
    public StartCallerIdServiceWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Scans the running services reported by ActivityManager and matches on fully qualified class
     * name. Integer.MAX_VALUE puts no limit on the list size.
     */
    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startServiceWithParameters(Context context, String number, String deviceId) {
        // Check if the service is already running
        if (isServiceRunning(context, CallerIdPopupService.class)) {
            // Service is already running, so stop it first
            Log.d("StartCallerIdServiceWorker", "Service is already running. Stopping it.");
            stopService(context, CallerIdPopupService.class);
        }
        // The extras use the same key names as the worker's input data.
        Intent serviceIntent = new Intent(context, CallerIdPopupService.class);
        serviceIntent.putExtra("INCOMING_NUMBER", number);
        serviceIntent.putExtra("DEVICE_ID", deviceId);
        // Starts the service as a foreground service through ContextCompat.
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    private void stopService(Context context, Class<?> serviceClass) {
        Intent stopIntent = new Intent(context, serviceClass);
        context.stopService(stopIntent);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Retrieve parameters from the input data
        String incomingNumber = getInputData().getString("INCOMING_NUMBER");
        // Either value is null if the key is absent from the input data, and the null is passed on
        // as an extra unchanged.
        String deviceId = getInputData().getString("DEVICE_ID");

        // Log the parameters for debugging
        Log.d("StartCallerIdServiceWorker", "Received parameters: " + incomingNumber + ", " + deviceId);

        // Start CallerIdPopupService with the parameters
        startServiceWithParameters(getApplicationContext(), incomingNumber, deviceId);
        // Reports success once the start request has been made, without checking that the service
        // actually started.
        return Result.success();
    }
}
