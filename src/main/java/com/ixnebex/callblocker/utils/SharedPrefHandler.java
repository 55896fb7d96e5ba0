/*
 * Wraps the app's default SharedPreferences in a lazily created singleton. Getters read keys from
 * Constants.SharedPrefKeys with fixed defaults, and writes go through getEditor.
 */
package com.ixnebex.callblocker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class SharedPrefHandler {
    private final SharedPreferences mSharedPref;
    /**
     * Holds the Context from the first getInstance call for as long as the singleton lives.
     */
    private Context mContext;
    private static SharedPrefHandler sharedPrefHandler;


    private SharedPrefHandler(Context context) {
        this.mContext = context;
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * synchronized so concurrent first calls create only one instance. After that, the context
     * argument is ignored.
     */
    public static synchronized SharedPrefHandler getInstance(Context context) {
        if (sharedPrefHandler == null) {
            sharedPrefHandler = new SharedPrefHandler(context);
        }
        return sharedPrefHandler;
    }

    public SharedPreferences.Editor getEditor() {
        // Each call returns a new Editor, and its changes are stored only after apply() or
        // commit().
        return mSharedPref.edit();
    }

    public String getDeviceId() {
        // Returns null when no device id has been stored.
        return mSharedPref.getString(Constants.SharedPrefKeys.DEVICE_ID, null);
    }

    public boolean getStateLocation() {
        return mSharedPref.getBoolean(Constants.SharedPrefKeys.STATE_LOCATION, false);
    }

    public boolean getWorkerState() {
        return mSharedPref.getBoolean(Constants.SharedPrefKeys.WORKER_STATE, false);
    }

    public boolean getScreenState() {
        // Defaults to true when unset, unlike the other boolean getters, which default to false.
        return mSharedPref.getBoolean(Constants.SharedPrefKeys.SCREEN_STATE, true);
    }

    public boolean getPermissionShown() {
        return mSharedPref.getBoolean(Constants.SharedPrefKeys.PERMISSION_SHOWN, false);
    }

    public boolean getAppearOnTopDialogStatus() {
        return mSharedPref.getBoolean(Constants.SharedPrefKeys.APPEAR_ON_TOP_DIALOG_STATUS, false);
    }

    public boolean isAllPermissionsGranted() {
        return mSharedPref.getBoolean(Constants.SharedPrefKeys.IS_ALL_PERMISSION_GRANTED, false);
    }

}
