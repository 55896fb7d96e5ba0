/*
 * Shows the splash layout and starts two things at once: a server version check and a five-second
 * timer. When the timer fires, the user goes to PermissionsActivity if the permission screen has
 * not been marked shown, otherwise to MainActivity, and the splash finishes. If the server reports
 * a higher version code with the force flag "t", the timer is cancelled and a dialog with only an
 * Update button takes over. It opens the store page and closes the splash. A failed check is
 * ignored, so the timer still navigates.
 */
package com.ixnebex.callblocker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnebex.callblocker.MainActivity;
import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.utils.Constants.DialogParams;
import com.ixnebex.callblocker.utils.SharedPrefHandler;
import com.ixnebex.callblocker.utils.Utils;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Both this field and mContext hold this same activity. They are set in onCreate before
     * anything reads them.
     */
    SplashScreenActivity mSplashScreenActivity;
    Context mContext;
    SharedPrefHandler mSharedPrefHandler;
    Boolean isPermissionActivityShown;
    Handler mHandler;
    private Runnable mRunnable;
    private AlertDialog forceUpdateDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mContext = this;
        mSplashScreenActivity = this;
        mSharedPrefHandler = SharedPrefHandler.getInstance(this);
        // Read once here, so a change to the preference while this screen is open is not seen by
        // navigateToNextScreen.
        isPermissionActivityShown = mSharedPrefHandler.getPermissionShown();

        checkForUpdates();

        // Initialising Handler to open the next screen after 5 seconds
        setSplashHandler();
    }

    private void setSplashHandler() {
        // The no-argument Handler binds to the Looper of the calling thread, which is the main
        // thread in onCreate, so the navigation runs on the UI thread.
        mHandler = new Handler();
        // The Runnable is kept in a field so stopSplashHandler can remove exactly this callback.
        mRunnable = () -> {
            navigateToNextScreen();
        };
        mHandler.postDelayed(mRunnable, 5000); //5 sec
    }

    private void checkForUpdates() {

        ApiClient.getInstance().forceUpdate("android", new ApiClient.ForceUpdateCallback() {

            @Override
            public void onSuccess(String versionCode, String versionName, String forceUpdate) {

                final int appVersion = getAppVersion();
                Log.d("SplashScreenActivity", "checkForUpdates : API : onSuccess : versionCode : " + versionCode);
                Log.d("SplashScreenActivity", "checkForUpdates : API : onSuccess : versionName : " + versionName);
                Log.d("SplashScreenActivity", "checkForUpdates : API : onSuccess : forceUpdate : " + forceUpdate);
                Log.d("SplashScreenActivity", "checkForUpdates : onSuccess : appVersion : " + appVersion);

                // Example: appVersion 12, versionCode "14", forceUpdate "t" shows the dialog,
                // while "f", or versionCode "12", does not. A non-numeric versionCode makes
                // Integer.parseInt throw NumberFormatException.
                if (appVersion < Integer.parseInt(versionCode) && forceUpdate.equals("t")) {
                    // The timer is cancelled first so navigation can't finish the activity under
                    // the dialog. A reply that comes after this screen was left shows nothing.
                    stopSplashHandler();
                    if (!isFinishing() && !isDestroyed()) {
                        showDialogForForceUpdate();
                    }
                } else {
                    Log.d("SplashScreenActivity", "forceUpdate: No update required");
                }
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    /**
     * Returns 0 when the package lookup fails, so any positive server version code then counts as
     * newer.
     */
    private int getAppVersion() {
        PackageInfo pinfo = null;
        int versionNumber = 0;
        try {
            pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionNumber = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionNumber;
    }

    /**
     * Can be called before the timer exists or more than once. Removing a callback that already
     * ran or was already removed does nothing.
     */
    private void stopSplashHandler() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A user who leaves before the five seconds pass is not taken to the next screen.
        stopSplashHandler();
    }

    /**
     * Both branches call finish, so pressing BACK on the next screen does not return to the
     * splash.
     */
    private void navigateToNextScreen() {
        if (!isPermissionActivityShown) {

            // Start PermissionsActivity if this is the first time the app is being run
            Intent intent = new Intent(mSplashScreenActivity, PermissionsActivity.class);
            startActivity(intent);

            finish();
        } else {
            Intent intent = new Intent(mSplashScreenActivity, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void showDialogForForceUpdate() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(DialogParams.NEW_VERSION_UPDATE);
        builder.setMessage(DialogParams.EXPERIENCE_APP_WITH_ENHANCEMENTS);

        // This is the dialog's only button. The timer was already cancelled, so finishing here
        // ends the splash without going to either next screen.
        builder.setPositiveButton(DialogParams.UPDATE, (dialog, which) -> {
            // Go to play store
            Utils.openAppPageInPlayStore(mContext);
            finish();
        });

        forceUpdateDialog = builder.create();
        // Keep the dialog from being dismissed on outside touch or BACK button press
        forceUpdateDialog.setCanceledOnTouchOutside(false);
        // setCanceledOnTouchOutside covers only touches; this listener handles the BACK key.
        forceUpdateDialog.setOnKeyListener(new ForceUpdateKeyListener());
        forceUpdateDialog.show();

    }

    /**
     * Returns true only for a BACK key release, consuming it. A BACK press-down and every other
     * key return false and are left to the dialog's default handling.
     */
    public static boolean onForceUpdateKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Stop back button to perform any task
                return true;
            }
        }
        return false;
    }
}
