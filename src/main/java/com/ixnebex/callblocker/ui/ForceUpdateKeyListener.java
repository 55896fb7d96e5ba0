/*
 * Passes each key event from a dialog to SplashScreenActivity.onForceUpdateKey, whose boolean
 * result tells the dialog whether the key was consumed.
 */
package com.ixnebex.callblocker.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class ForceUpdateKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return SplashScreenActivity.onForceUpdateKey(dialogInterface, keyCode, keyEvent);
    }
}
