/*
 * Listens for SIM-state and time-set broadcasts to store a first-use timestamp under
 * "firstboottime" and then start LauncherService once. With a ready SIM the current time is stored
 * at once; otherwise HttpUtils reports the data connection, and a "DefaultData" result stores it
 * immediately while "CBS" waits for the listener callback or a timer fallback. Instance fields
 * hold preference copies and flags shared by onReceive, the Timer thread and the listener. The
 * launch is guarded by the "bootparam" preference, so it happens at most once.
 */
package com.britetia.warrantyregapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.britetia.warrantyregapp.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SimStateChangeReceive extends BroadcastReceiver {

    private static final String CLASS_TAG = SimStateChangeReceive.class.getSimpleName();

    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    /**
     * Copies of preference values reloaded on each matching broadcast; the helper methods read
     * these copies, not the preferences.
     */
    private Boolean isRegistered;
    private Boolean bootParam;
    private Long firstBootTime;
    private Boolean isNotification_Disabled;
    private Context mContext;
    /**
     * True once startTaskIfDataPresent has stored a time; startTimerTask schedules nothing while
     * it is true.
     */
    private boolean isExecutedTask;
    private boolean isConnectedToCBS;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Only set to true, by startTimerTask; afterwards onReceive leaves the launch to the timer or
     * listener.
     */
    private boolean isTimerTaskStarted = false;

    public void onReceive(Context context, Intent intent) {
        String action;
        if ((intent == null) || (intent.getAction() == null)) {
            return;
        }
        // Matched case-insensitively; any other action is ignored.
        if ((intent.getAction().equalsIgnoreCase("android.intent.action.SIM_STATE_CHANGED") || (intent.getAction().equalsIgnoreCase("android.intent.action.TIME_SET")))) {

            action = intent.getAction();
            LogUtils.LOGD(CLASS_TAG, "SimStateChangeReceive_action :  " + action);

            mContext = context;
            loginPreferences = context.getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
            isRegistered = loginPreferences.getBoolean("isregistered", false);
            bootParam = loginPreferences.getBoolean("bootparam", false);
            isNotification_Disabled = loginPreferences.getBoolean("never_option_clicked", false);
            firstBootTime = loginPreferences.getLong("firstboottime", 0);
            loginPrefsEditor = loginPreferences.edit();

            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            LogUtils.LOGD(CLASS_TAG, "Simstatecahnge");

            int simState = telMgr.getSimState();

            LogUtils.LOGD(CLASS_TAG, "firstboot time in Preferebces :  " + firstBootTime + ", simState: " + simState);


            if (simState == TelephonyManager.SIM_STATE_READY) {

                // A stored value below the constant, including the default 0 when nothing was
                // stored, counts as unset. For example, stored 0 and not registered means the
                // current time is written.
                if (firstBootTime < WarrantyApp.EPOCH_01_JANUARY_2017 && !isRegistered) {

                    firstBootTime = System.currentTimeMillis();

                    loginPrefsEditor.putLong("firstboottime", firstBootTime);
                    loginPrefsEditor.apply();
                    LogUtils.LOGD(CLASS_TAG, "firstboot time changed using SIM :  " + firstBootTime);

                }
            } else if (firstBootTime < WarrantyApp.EPOCH_01_JANUARY_2017 && !isRegistered) {

                // Without a ready SIM, the same unset condition makes the data connection decide
                // how the time is recorded.
                String connectedTo = HttpUtils.dataConnectedTo(mContext, icbsConnectivityListener);
                isExecutedTask = false;

                // Results other than these two store nothing here.
                if ("DefaultData".equalsIgnoreCase(connectedTo)) {

                    startTaskIfDataPresent();
                }else if("CBS".equalsIgnoreCase(connectedTo)){
                    startTimerTask();

                }
            }


            LogUtils.LOGD(CLASS_TAG, "onReceive(), isTimerTaskStarted: " + isTimerTaskStarted);
            // Skipped when a timer was scheduled, so a launch is not tried before a time may be
            // stored.
            if(!isTimerTaskStarted) {
                takeActionIrrespectiveOfDataConnected();
            }
        }
    }

    private void startTimerTask() {

        if(!isExecutedTask) {
            isTimerTaskStarted = true;
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    LogUtils.LOGD(CLASS_TAG, "startTimerTask(), isConnectedToCBS: " + isConnectedToCBS);
                    // Cancelling the Timer from its own task stops later tasks; this run still
                    // completes.
                    mTimer.cancel();
                    if (!isConnectedToCBS) {
                        isExecutedTask = false;
                        // Records the first-use time that the launch below needs.
                        startTaskIfDataPresent();
                        takeActionIrrespectiveOfDataConnected();
                    }
                }
            };
            mTimer = new Timer();
            // Fallback after 30 seconds: if the listener has not reported a CBS connection by
            // then, record the first-use time and act anyway. This runs on the Timer thread, which
            // ends after it.
            mTimer.schedule(mTimerTask, HttpUtils.CBS_REQUEST_WAIT_TIME);
        }
    }

    private void startTaskIfDataPresent() {

        // Set before storing so a later startTimerTask call on this instance schedules nothing.
        isExecutedTask = true;

        firstBootTime = System.currentTimeMillis();

        loginPrefsEditor.putLong("firstboottime", firstBootTime);
        // commit writes synchronously, so the value is on disk before the launch check that
        // usually follows.
        loginPrefsEditor.commit();
        LogUtils.LOGD(CLASS_TAG, "firstBoot time changed using data connection :  " + firstBootTime);

    }

    /**
     * Synchronized because the receiver thread, the Timer thread and the listener can all reach
     * it.
     */
    private synchronized void takeActionIrrespectiveOfDataConnected() {
        // Needs a recorded first-use time (nonzero). Setting bootparam before starting keeps later
        // broadcasts, and the timer or listener of this one, from launching again.
        if (!bootParam && !isRegistered && firstBootTime != 0 && !isNotification_Disabled) {

            bootParam = true;
            loginPrefsEditor.putBoolean("bootparam", true);
            loginPrefsEditor.commit();

            LogUtils.LOGD(CLASS_TAG, "...SimState Starting LauncherService...");
            final Intent intent = new Intent(mContext,
                    LauncherService.class);
            // From API 26 a service started from the background must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
        }

    }

    /**
     * Passed to HttpUtils.dataConnectedTo. A true report cancels any pending fallback and stores
     * the time; a false report stores nothing.
     */
    private ICBSConnectivityListener icbsConnectivityListener = new ICBSConnectivityListener() {
        @Override
        public void connectedToCBS(boolean connectedToCBS) {

            LogUtils.LOGD(CLASS_TAG, "connectedToCBS(), connectedToCBS: " + connectedToCBS);

            isConnectedToCBS = connectedToCBS;

            if (isConnectedToCBS) {

                // Both are cancelled so the fallback cannot store the time a second time. purge
                // drops the cancelled task from the queue.
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                }
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                }

                startTaskIfDataPresent();
            }

            // Runs for false reports too; it still launches only if a nonzero time is already
            // held.
            takeActionIrrespectiveOfDataConnected();

        }
    };

}
