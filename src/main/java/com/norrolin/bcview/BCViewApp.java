package com.norrolin.bcview;

import android.app.Application;

import androidx.work.Configuration;

/** Lets WorkManager.getInstance(context) set itself up on first use, for DownloadWorker. */
public class BCViewApp extends Application implements Configuration.Provider {
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
