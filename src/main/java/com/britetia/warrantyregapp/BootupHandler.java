/*
 * On a boot-completed broadcast, clears the "bootparam" flag in the "WarrantyRegApp" preferences
 * if it is set; every other broadcast is ignored.
 */
package com.britetia.warrantyregapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.britetia.warrantyregapp.utils.LogUtils;

public class BootupHandler extends BroadcastReceiver {
    private static final String CLASS_TAG = BootupHandler.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (null != intent && null != intent.getAction() && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            String action = intent.getAction();
            LogUtils.LOGD(CLASS_TAG, "BootupHandler : " + action);
            SharedPreferences loginPreferences = context.getSharedPreferences(
                    "WarrantyRegApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor loginPrefsEditor = loginPreferences.edit();
            // Only a true flag is rewritten; commit still runs when nothing was changed, which
            // just writes the unchanged preferences.
            if (loginPreferences.getBoolean("bootparam", false)) {
                loginPrefsEditor.putBoolean("bootparam", false);
                LogUtils.LOGD(CLASS_TAG, "BootParam set to false");

            }
            loginPrefsEditor.commit();
            LogUtils.LOGD(CLASS_TAG, "BootUp end ");
        }
    }
}
