package com.obrarel.ekyc110;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The app. It gives WorkManager its configuration, so WorkManager starts on first use (no
 * manifest merger adds WorkManager's own initializer here).
 */
public class EkycApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The app runs in its package's process; WorkManager schedules work only there.
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
