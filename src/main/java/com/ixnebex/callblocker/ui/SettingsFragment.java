/*
 * Settings screen that shows the app version, expands or collapses a how-to-use panel, and opens
 * the store page, a share action or AppearOnTopActivity. onCreateView inflates the layout, then
 * finds the views, attaches click listeners and sets the version text, in that order. Overlay
 * permission is requested with startActivityForResult and OVERLAY_PERMISSION_REQUEST_CODE, and
 * onActivityResult checks it again to update the caller-ID status text.
 */
package com.ixnebex.callblocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.utils.Utils;

public class SettingsFragment extends Fragment {
    /**
     * This code is what ties the overlay-settings launch to its branch in onActivityResult.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1234;

    View mSettingsFragmentView;
    Context mContext;
    ConstraintLayout how_to_use_cl;
    LinearLayout how_to_use_details, rate_this_app, share_this_app, caller_id_not_visible_btn;
    TextView version_tv, tvCallerIdStatus;
    /**
     * Tracks whether the how-to-use panel is open. It starts false, so the first tap expands the
     * panel.
     */
    Boolean isVisible = false;
    View spacer_v;


    private void callMethods() {
        setVersion();
    }

    /**
     * When overlays are not allowed, this opens the system overlay-permission page for this
     * package, and the answer is read back in onActivityResult. When they are allowed, it only
     * updates the status text.
     */
    private void checkCallerIdOverlayPermission() {
        if (!Settings.canDrawOverlays(mContext)) {
            // If the permission is not granted, request it by showing a dialog/intent
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + mContext.getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        } else {
            tvCallerIdStatus.setText("Caller-ID is visible");
        }
    }
    /**
     * If the package lookup throws, this returns "Unknown", so setVersion shows "Version Unknown".
     */
    private String getAppVersionName() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    private void initializeVariables() {
        // Takes the hosting activity as the context. Every view lookup here goes through
        // mSettingsFragmentView, so this must run after inflation.
        mContext = getActivity();
        how_to_use_cl = mSettingsFragmentView.findViewById(R.id.how_to_use_cl);
        how_to_use_details = mSettingsFragmentView.findViewById(R.id.how_to_use_details_linear);
        rate_this_app = mSettingsFragmentView.findViewById(R.id.rate_this_app);
        share_this_app = mSettingsFragmentView.findViewById(R.id.share_this_app);
        version_tv = mSettingsFragmentView.findViewById(R.id.version_tv);
        spacer_v = mSettingsFragmentView.findViewById(R.id.spacer_v);
        caller_id_not_visible_btn = mSettingsFragmentView.findViewById(R.id.caller_id_not_visible_btn);
        tvCallerIdStatus = mSettingsFragmentView.findViewById(R.id.tv_caller_id_status);

    }

    private void onClickCallerIdNotVisible() {
        caller_id_not_visible_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppearOnTopActivity();
            }
        });
    }

    private void onClickHowToUse() {
        how_to_use_cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves the panel and the spacer in opposite directions: an open panel
                // hides the spacer, and a closed panel shows it.
                if (!isVisible) {
                    how_to_use_details.setVisibility(View.VISIBLE);
                    spacer_v.setVisibility(View.GONE);
                    isVisible = true;
                } else {
                    how_to_use_details.setVisibility(View.GONE);
                    spacer_v.setVisibility(View.VISIBLE);
                    isVisible = false;
                }
            }
        });
    }

    private void onClickRateThisApp() {
        rate_this_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openAppPageInPlayStore(mContext);
            }
        });
    }

    private void onClickShareThisApp() {
        share_this_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.shareApp(mContext);

            }
        });
    }

    private void runOnCreateMethods() {
        initializeVariables();
        setListeners();
        callMethods();
    }

    private void setListeners() {
        onClickHowToUse();
        onClickRateThisApp();
        onClickShareThisApp();
        onClickCallerIdNotVisible();
    }

    private void setVersion() {
        String appVersionName = getAppVersionName();
        version_tv.setText("Version " + appVersionName);
    }

    private void showAppearOnTopActivity() {
        Intent intent = new Intent(getActivity(), AppearOnTopActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted; canDrawOverlays is queried again directly. A refusal only
        // shows a short toast and leaves the status text unchanged.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Settings.canDrawOverlays(mContext)) {
                tvCallerIdStatus.setText("Caller-ID is visible");
            } else {
                Toast.makeText(mContext, "Caller ID permission is not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mSettingsFragmentView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Must run after the layout is inflated, because initializeVariables reads its views from
        // mSettingsFragmentView.
        runOnCreateMethods();

        return mSettingsFragmentView;
    }
}
