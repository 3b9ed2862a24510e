/*
 * Publishes itself in a static field when the process creates it, sets file logging on or off from
 * the stored preference, and counts started activities through lifecycle callbacks. The count
 * rises in onActivityStarted and falls in onActivityStopped, so isAppInForeground is true while at
 * least one activity sits between start and stop. BackgroundTest relies on this: a failed
 * background check posts its failure notification only after the last screen has stopped.
 */
package com.britetia.warrantyregapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.britetia.warrantyregapp.utils.LogUtils;
import com.britetia.warrantyregapp.utils.PreferenceUtils;

/**
 * The app's Application: holds the app context for PreferenceUtils and LogUtils, and tells whether
 * one of the app's activities is started.
 */
public class SonimWarranty extends Application implements Application.ActivityLifecycleCallbacks {
    private static SonimWarranty sApplication;
    /**
     * Changed only by the started and stopped callbacks below.
     */
    private int mStartedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything logs: LogUtils reads the file-logging preference through it.
        sApplication = this;
        LogUtils.setFileLogging(PreferenceUtils.isFileLoggingEnabled());
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getAppContext() {
        // Callers get null rather than an exception when this runs before onCreate.
        return sApplication == null ? null : sApplication.getApplicationContext();
    }

    public static SonimWarranty getApplication() {
        return sApplication;
    }

    public boolean isAppInForeground() {
        return mStartedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
