package com.britetia.warrantyregapp;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The alert the screens show for no internet, pending verification, a blocked IMEI and sync
 * errors; OK closes it.
 */
public class ShowDialog {
    public static void showAlertDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
