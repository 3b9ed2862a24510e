/*
 * Reads the file-logging flag, default false, from the app's default shared preferences. Every
 * read first checks that the application context exists and throws NullPointerException if it does
 * not.
 */
package com.britetia.warrantyregapp.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.britetia.warrantyregapp.SonimWarranty;

public class PreferenceUtils {
    private static void verify() {
        if (SonimWarranty.getAppContext() == null) {
            throw new NullPointerException("Context is NULL, PreferenceUtils.initialize(context) should be called first.");
        }
    }

    private static SharedPreferences getSharedPreferences() {
        verify();
        return PreferenceManager.getDefaultSharedPreferences(SonimWarranty.getAppContext());
    }

    public static boolean isFileLoggingEnabled(){
        return getSharedPreferences().getBoolean("PREF_ENABLE_FILE_LOGGING",false);
    }
}
