/*
 * A broadcast receiver that handles two kinds of broadcast, both backed by the shared
 * "WarrantyRegApp" preferences. The repeating alarm action starts LauncherService while
 * "isregistered" and "never_option_clicked" are both false, and otherwise cancels the alarm. Any
 * other broadcast, including a null intent, advances "notification_dismiss_count", and at the
 * limit sets "never_option_clicked", which makes the next alarm cancel itself. setAlarm and
 * cancelAlarm build the same PendingIntent (request code 0, this receiver, the same action), so a
 * cancel matches the alarm that was scheduled.
 */
package com.britetia.warrantyregapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.britetia.warrantyregapp.utils.LogUtils;

public class Alarm extends BroadcastReceiver {
    static final String CLASS_TAG = Alarm.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LOGD(CLASS_TAG, "On received called");
        // The action compared here must be the one setAlarm puts on its intent; a null intent or a
        // null action skips this branch and is counted as a dismissal below.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("sonim.intent.action.Alarm")) {
            Log.d(CLASS_TAG, "onReceive: inside alarm");
            SharedPreferences loginPreferences = context.getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
            Boolean isRegistered = loginPreferences.getBoolean("isregistered", false);
            Boolean isNotification_Disabled = loginPreferences.getBoolean("never_option_clicked", false);

            //If DUT is not registered and reminders are not disabled, then starts launcher service. Else cancel the alarm.
            if (!isRegistered && !isNotification_Disabled) {
                LogUtils.LOGD(CLASS_TAG, "Starting launcher service");
                Intent intentLaunchService = new Intent(context,
                        LauncherService.class);
                // From Android O a background app may only start a service through
                // startForegroundService, and that service must then call startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentLaunchService);
                } else {
                    context.startService(intentLaunchService);
                }

            } else {
                LogUtils.LOGD(CLASS_TAG, "Cancelling alarm - either user not interested to remind for registration or DUT is registerd");
                cancelAlarm(context);
            }
        } else {
            Log.d(CLASS_TAG, "onReceive: inside notification checks");
            SharedPreferences pref = context.getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // A missing count reads as 1, so the first dismissal stores 2, the second stores 3 and
            // the third sets "never_option_clicked"; nothing in this class lowers the count again.
            int dismiss_count = pref.getInt("notification_dismiss_count", 1);
            if (dismiss_count < 3) {
                dismiss_count = dismiss_count + 1;
                editor.putInt("notification_dismiss_count", dismiss_count);
                // commit writes synchronously, so the value is stored before onReceive returns.
                editor.commit();
            } else {
                editor.putBoolean("never_option_clicked", true);
                editor.commit();
            }
        }
    }

    /**
     * This method is used to set pending intent and alarm for warranty alarm.
     * Next alarm will be set after 48 hours and repeats every 48 hours.
     * @param context Activity Context
     */
    public static void setAlarm(Context context) {
        LogUtils.LOGD(CLASS_TAG, "setAlarm:Inside Set Alarm");
        Intent alarmIntent = new Intent(context, Alarm.class);
        alarmIntent.setAction("sonim.intent.action.Alarm");
        // Flags 0 with request code 0 return the PendingIntent that matches any earlier one built
        // from an equal intent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first clears any schedule for this PendingIntent, so a repeat call moves the
        // first firing to 48 hours (172,800,000 ms) from now instead of keeping the old time.
        am.cancel(contentIntent);
        // First after 48 hours, then every 48 hours; RTC_WAKEUP follows wall-clock time and wakes
        // the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 48 * 60 * 60 * 1000L, 48 * 60 * 60 * 1000L, contentIntent);
        LogUtils.LOGD(CLASS_TAG, "setAlarm:Pending intent");
    }

    /**
     * This method cancels the warranty alarm.
     * @param context Activity Context
     */
    public void cancelAlarm(Context context) {
        Intent alarmIntent = new Intent(context, Alarm.class);
        alarmIntent.setAction("sonim.intent.action.Alarm");
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches by intent equality (action, component, data), so this removes the
        // alarm that setAlarm set even though it is a different PendingIntent object.
        am.cancel(contentIntent);
        LogUtils.LOGD(CLASS_TAG, "cancelAlarm: Alarm cancelled");
    }
}
