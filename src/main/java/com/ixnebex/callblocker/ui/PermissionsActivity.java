/*
 * Runs the permission step before the main screen. Pressing the OK button requests the six
 * permissions in Defines.permissions when any is missing, then records the device ID and that the
 * screen was shown. When the request returns, the outcome is stored as IS_ALL_PERMISSION_GRANTED,
 * and both outcomes lead on to the draw-over-other-apps check. Without that overlay permission
 * AppearOnTopActivity is started; with it MainActivity is started and this activity finishes. Each
 * preference write goes through SharedPrefHandler's editor with apply.
 */
package com.ixnebex.callblocker.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixnebex.callblocker.MainActivity;
import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.services.CallBackgroundService;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Defines;
import com.ixnebex.callblocker.utils.SharedPrefHandler;
import com.ixnebex.callblocker.utils.Utils;

public class PermissionsActivity extends AppCompatActivity {
    /**
     * Always this activity; used as the Context for intents and as the Activity for the permission
     * request.
     */
    PermissionsActivity mPermissionsActivity;
    Context mContext;
    SharedPrefHandler mSharedPrefHandler;
    SharedPreferences.Editor mEditor;
    boolean isAllPermissionGranted = false;
    /**
     * Compared against in onActivityResult; results with any other code also get a toast there.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1234;

    LinearLayout okay_btn;
    ContactsDatabase mContactsDatabase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        mContext = this;
        mPermissionsActivity = this;
        runOnCreateMethods();
    }

    /**
     * MissingSuperCall is suppressed because super runs only on the refused branch.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Both branches go on to the overlay check, so the user moves on even after refusing
        // permissions. Only a result with every requested permission granted is stored as granted.
        if (requestCode == Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS && Utils.isEveryPermissionGranted(grantResults)) {
            System.out.println("SplashScreenActivity : Got all the Permissions");
            setAllPermissionGranted(true);
            checkCallerIdOverlayPermission();
        } else {
            setAllPermissionGranted(false);
            System.out.println("SplashScreenActivity : Something is fishy");
            Toast.makeText(mContext, "Kindly grant all required permissions", Toast.LENGTH_LONG).show();
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            checkCallerIdOverlayPermission();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result reaching this activity opens MainActivity and finishes; only codes other than
        // OVERLAY_PERMISSION_REQUEST_CODE show the caller ID toast.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            // Proceed to the next activity regardless of the permission outcome
            startMainActivity();
        } else {
            startMainActivity();
            Toast.makeText(this, "Caller ID permission is not granted", Toast.LENGTH_SHORT).show();
        }
    }

    private void callMethods() {}

    /**
     * Starts CallBackgroundService with a plain startService call.
     */
    private void callService() {
        Log.v("Call", "SplashScreenActivity : callService()");
        Intent callBackgroundServiceIntent = new Intent(mPermissionsActivity, CallBackgroundService.class);
        startService(callBackgroundServiceIntent);
    }

    /**
     * Reads the stored flag into isAllPermissionGranted; mSharedPrefHandler must already have been
     * set by one of the preference writers below.
     */
    private void checkAllPermissionGranted() {
        isAllPermissionGranted = mSharedPrefHandler.isAllPermissionsGranted();
    }

    /**
     * The draw-over-other-apps permission is granted from a settings screen, not through
     * requestPermissions, so it is checked separately here.
     */
    private void checkCallerIdOverlayPermission() {
        // Check if "appear on top" permission is granted
        if (!Settings.canDrawOverlays(mContext)) {
            // Permission is not granted, so request it
            startAppearOnTopActivity();
        } else {
            startMainActivity();
        }
    }

    /**
     * Same six checks as HomeFragment; if all are held, the overlay check runs at once and the
     * granted flag is stored afterwards.
     */
    private void checkForPermissions() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            // Request permissions.
            ActivityCompat.requestPermissions(mPermissionsActivity,
                    Defines.permissions, Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS);
        } else {
            System.out.println("SplashScreenActivity : Already have all the Permissions");
            checkCallerIdOverlayPermission();
            setAllPermissionGranted(true);
        }
    }

    // Getting the Unique Device ID
    private void getDeviceID() {
        System.out.println("SplashScreenActivity : getDeviceID()");
        // Constants.DEVICE_ID is a shared static value. While it is null, the ID is computed and
        // saved to the preferences; once it is set, it is replaced with the device ID stored in
        // the preferences.
        if (Constants.DEVICE_ID == null) {
            Constants.DEVICE_ID = Utils.getSecureAndroidID(mContext);
            setDeviceId(Constants.DEVICE_ID);
        } else {
            //Get Device Id saved in SharedPreference
            mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
            Constants.DEVICE_ID = mSharedPrefHandler.getDeviceId();
        }
    }

    private void initializeVariable() {
        okay_btn = findViewById(R.id.okay_btn);
    }

    private void runOnCreateMethods() {
        initializeVariable();
        setListener();
        callMethods();
    }

    /**
     * Stores the outcome under IS_ALL_PERMISSION_GRANTED with apply, so the in-memory value
     * changes at once and the disk write happens in the background.
     */
    private void setAllPermissionGranted(boolean flag) {
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        mEditor = mSharedPrefHandler.getEditor();
        mEditor.putBoolean("IS_ALL_PERMISSION_GRANTED", flag);
        mEditor.apply();
    }

    private void setDeviceId(String deviceId) {
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        mEditor = mSharedPrefHandler.getEditor();
        mEditor.putString("DEVICE_ID", deviceId);
        mEditor.apply();
    }

    private void setListener() {
        okay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() in the overlay check does not stop this handler, so when everything is
                // already granted, getDeviceID and setPermissionsShown still run after
                // MainActivity is started.
                checkForPermissions();
                getDeviceID();
                setPermissionsShown(true);
            }
        });
    }

    /**
     * Records under PERMISSION_SHOWN that the OK button was pressed, whatever the permission
     * outcome.
     */
    private void setPermissionsShown(boolean flag) {
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        mEditor = mSharedPrefHandler.getEditor();
        mEditor.putBoolean("PERMISSION_SHOWN", flag);
        mEditor.apply();
    }

    private void startAppearOnTopActivity() {
        // Opened with a plain startActivity; this activity stays on the back stack behind it.
        Intent intent = new Intent(mPermissionsActivity, AppearOnTopActivity.class);
        startActivity(intent);
    }

    private void startMainActivity() {
        Intent mainActivityIntent = new Intent(mPermissionsActivity, MainActivity.class);
        startActivity(mainActivityIntent);
        // Removes this screen from the back stack, so Back from MainActivity does not return here.
        finish();
    }
}
