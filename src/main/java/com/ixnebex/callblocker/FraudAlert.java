package com.ixnebex.callblocker;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public class FraudAlert extends Application {
    @Override
    public void attachBaseContext(Context base) {

        Resources res = base.getResources();
        Configuration configuration = new Configuration(res.getConfiguration());
        // Fixes font scale at 1.0 for the whole app, so the system font-size setting is ignored;
        // other settings pass through.
        configuration.fontScale = 1.0f; // Setting default scale here

        super.attachBaseContext(base.createConfigurationContext(configuration));
    }
}
