/*
 * Walks the user through granting the draw-over-other-apps permission that the caller-ID feature
 * needs. It shows three animated step images and an Allow button. onCreate finds the views, wires
 * the button and back arrow, and labels the button from the current permission state. Tapping
 * Allow opens the system overlay settings page for this package. When that page returns,
 * onActivityResult hands off to MainActivity and closes this screen, showing a toast if the
 * permission is still missing.
 */
package com.ixnebex.callblocker.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.ixnebex.callblocker.MainActivity;
import com.ixnebex.callblocker.R;

public class AppearOnTopActivity extends AppCompatActivity {
    LinearLayout backArrow;
    AppearOnTopActivity mAppearOnTopActivity;
    Context mContext;
    ImageView ivStep1, ivStep2, ivStep3;
    TextView tvAllow;
    /**
     * onActivityResult matches this code to recognise the return from the overlay settings screen,
     * so the two places must use the same value.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1234;

    /**
     * Enables Allow while overlays are denied and disables it with the granted message once they
     * are allowed, so a later visit offers nothing to tap.
     */
    private void callMethods() {
        if (!Settings.canDrawOverlays(mContext)) {
            tvAllow.setText("Allow");
            tvAllow.setEnabled(true);
        } else {
            tvAllow.setText("Caller-ID permission is granted");
            tvAllow.setEnabled(false);
        }
    }

    /**
     * Checks again at click time, because the permission may have changed since onCreate; if it is
     * already granted, only the label updates.
     */
    private void checkCallerIdOverlayPermission() {
        if (!Settings.canDrawOverlays(mContext)) {
            // The package URI opens this app's own entry in settings instead of the full app list.
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mContext.getPackageName()));
            startActivityForResult(myIntent, OVERLAY_PERMISSION_REQUEST_CODE);
        } else {
            tvAllow.setText("Caller-ID permission is granted");
            tvAllow.setEnabled(false);
        }
    }
    private void initializeVariables(){
        backArrow = findViewById(R.id.back_arrow);
        tvAllow = findViewById(R.id.tv_allow);
        ivStep1 = findViewById(R.id.iv_step1);
        ivStep2 = findViewById(R.id.iv_step2);
        ivStep3 = findViewById(R.id.iv_step3);
        Glide.with(mContext).load(R.drawable.gif_step1).into(ivStep1);
        Glide.with(mContext).load(R.drawable.gif_step2).into(ivStep2);
        Glide.with(mContext).load(R.drawable.gif_step3).into(ivStep3);
    }

    private void runOnCreateMethods() {
        initializeVariables();
        setListeners();
        callMethods();
    }
    private void setListeners(){
        tvAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCallerIdOverlayPermission();
            }
        });

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void startMainActivity(){
        Intent intent = new Intent(mAppearOnTopActivity, MainActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Both branches start MainActivity and finish this screen. Only the toast differs: it appears
     * when the request code does not match or overlays are still denied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE && Settings.canDrawOverlays(this)) {
            startMainActivity();
        } else {
            startMainActivity();
            Toast.makeText(this, "Caller ID permission is not granted", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appear_on_top);
        // Both fields must be set before runOnCreateMethods, because Glide and the permission
        // checks read mContext.
        mAppearOnTopActivity = this;
        mContext = this;
        runOnCreateMethods();
    }

}
