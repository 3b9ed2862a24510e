/*
 * Decides which screen the app opens on. On creation it stores a first-boot time if the saved one
 * is older than a fixed epoch constant. If the locally stored "isregistered" flag is set, it goes
 * straight to UserInfoActivity. Otherwise it shows a spinner and asks HttpUtils which data path is
 * up. On the default data path the registration check starts at once; on the CBS path it waits for
 * icbsConnectivityListener, with a timer that alerts if no connection comes; with no data it shows
 * a blocking error. The check's result reaches onComplete, which picks the next screen by status
 * value.
 */
package com.britetia.warrantyregapp;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ALL")
public class LauncherActivity extends AppCompatActivity implements RegistrationCheckListener {
    private static final String CLASS_TAG = LauncherActivity.class.getSimpleName();
    private ProgressDialog mProgress;
    private RegistraionCheck mRegistraionCheck;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Loaded once in onCreate and passed to every RegistraionCheck this activity builds.
     */
    private Long firstBootTime;
    /**
     * Set once a check starts; startTimerTask schedules nothing while it is true.
     */
    private boolean isExecutedTask;
    /**
     * Written by icbsConnectivityListener and read by the timer task on the Timer's own thread.
     */
    private boolean isConnectedToCBS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(CLASS_TAG, "onCreate");
        getSupportActionBar().setTitle(getString(R.string.lable_name));
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notification 1001, the id LauncherService uses for its register and fetch-failed
        // notifications.
        notificationManager.cancel(1001);
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.please_wait));
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        // Not cancelable, so the spinner stays until a result, the timer task or onPause dismisses
        // it.
        mProgress.setCancelable(false);
        SharedPreferences pref = getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
        firstBootTime = pref.getLong("firstboottime", 0);
        // Only usrIsRegistered (key "isregistered") drives the flow; the other two flags are read
        // just for the log line. Preference keys are case-sensitive, so "isregistered" and
        // "isRegistered" are separate entries.
        Boolean usrIsRegistered = pref.getBoolean("isregistered", false);
        Boolean isAlreadyActivated = pref.getBoolean("isAlreadyActivated", false);
        Boolean isRegistered = pref.getBoolean("isRegistered", false);
        Log.i(CLASS_TAG, "onCreate: UserusrIsRegistered :" + usrIsRegistered + ", isAlreadyActivated :" + isAlreadyActivated + " ,isRegistered : " + isRegistered);
        SharedPreferences.Editor prefsEditor = pref.edit();
        // A missing value reads as 0, which is below the epoch constant, so a first launch or
        // cleared data stores the current time.
        if (firstBootTime < WarrantyApp.EPOCH_01_JANUARY_2017) {
            firstBootTime = System.currentTimeMillis();
            prefsEditor.putLong("firstboottime", firstBootTime);
            // commit writes synchronously, so the time is saved before any check that uses it is
            // started below.
            prefsEditor.commit();
            Log.d(CLASS_TAG, "After Clear data firstBootTime : " + firstBootTime);
        }

        if (!usrIsRegistered) {
            mProgress.show();
            // HttpUtils receives the listener here, so a CBS connection reported later reaches
            // connectedToCBS; the returned string is compared case-insensitively to pick the
            // branch.
            String dataConnectedTo = HttpUtils.dataConnectedTo(this, icbsConnectivityListener);
            // Cleared before branching, so the CBS path always schedules its timer on a fresh
            // create.
            isExecutedTask = false;
            if ("DefaultData".equalsIgnoreCase(dataConnectedTo)) {
                startRegistrationCheckTask();
            } else if ("CBS".equalsIgnoreCase(dataConnectedTo)) {
                startTimerTask();
            } else {
                // Any other answer counts as no data: the spinner goes and an uncancelable alert
                // finishes the activity when OK is pressed.
                if ((mProgress != null) && (mProgress.isShowing())) {
                    mProgress.dismiss();
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(R.string.internet_not_availble)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            Log.i(CLASS_TAG, "onCreate:User is registered locally");
            showThankx();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(CLASS_TAG, "onPause: Activity disappeared from view");
        // Leaving the screen dismisses the spinner and ends this activity, so the flow restarts
        // from onCreate next time; onDestroy then cancels a check that is still running.
        if (mProgress != null) {
            mProgress.dismiss();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the task and the Timer are cancelled, and the Timer is purged so its thread ends;
        // cancel(true) lets the AsyncTask interrupt its worker.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        if (mRegistraionCheck != null) {
            mRegistraionCheck.cancel(true);
        }
    }

    /**
     * Callback from RegistrationCheckListener; the activity passes itself as the listener to each
     * check. When status is false, no usable result came back: DialogScreenActivity shows the
     * fetch-failed message and this screen finishes. Clearing mRegistraionCheck lets
     * startRegistrationCheckTask build a new check.
     */
    public void onComplete(Boolean status, int isRegistered) {
        Log.i(CLASS_TAG, "onComplete");
        if ((mProgress != null) && (mProgress.isShowing())) {
            mProgress.dismiss();
        }
        if (status) {
            this.handleIsRegister(isRegistered);
        } else {
            Log.i(CLASS_TAG, "onComplete: result wrong, launching dialog screen.");
            Intent intent = new Intent(this, DialogScreenActivity.class);
            intent.putExtra("Message_Id", R.string.reg_info_fetch_failed);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        mRegistraionCheck = null;
    }

    /**
     * Routes by status value: 0 or 1 opens the question screen, 2 stores "isregistered" so later
     * launches skip the server, and 3 shows the verification-pending message. Any other value does
     * nothing, and the activity stays open with the spinner already dismissed.
     */
    private void handleIsRegister(int isRegistered) {
        switch (isRegistered) {
            case 0:
            case 1:
                Log.i(CLASS_TAG, "onComplete: IMEI not found on server, launching question screen.");
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case 2:
                SharedPreferences pref = getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isregistered", true);
                editor.commit();
                showThankx();
                break;
            case 3:
                Intent imei_pending_Intent = new Intent(this, MessageScreenActivity.class);
                imei_pending_Intent.putExtra("Message_Id", R.string.verification_pending);
                imei_pending_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(imei_pending_Intent);
                finish();
                break;
        }
    }

    private void showThankx() {
        Intent intent = new Intent(LauncherActivity.this, UserInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void startTimerTask() {
        // True only after a check has started, so no timeout is scheduled once one is running.
        if (isExecutedTask == false) {
            mTimerTask = new TimerTask() {
                public void run() {
                    Log.i(CLASS_TAG, "startTimerTask()..isConnectedToCBS: " + isConnectedToCBS);
                    if (!isConnectedToCBS) {
                        if ((mProgress != null) && (mProgress.isShowing())) {
                            mProgress.dismiss();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowDialog.showAlertDialog(LauncherActivity.this, getString(R.string.internet_not_availble));
                            }
                        });
                    }
                }
            };
            mTimer = new Timer();
            // Fires once, 30 seconds later, and shows the alert only if no CBS
            // connection was reported by then. TimerTask runs off the UI thread, hence
            // runOnUiThread.
            mTimer.schedule(mTimerTask, HttpUtils.CBS_REQUEST_WAIT_TIME);
        }
    }

    private void startRegistrationCheckTask() {
        Log.i(CLASS_TAG, "startRegistrationCheckTask: User not registered locally, contacting server...");
        // A new check is built only when none exists or the last one has finished, because an
        // AsyncTask runs once. This also stops a repeated CBS callback from starting a second
        // check.
        if ((mRegistraionCheck == null) || (mRegistraionCheck.getStatus() == AsyncTask.Status.FINISHED)) {
            isExecutedTask = true;
            mRegistraionCheck = new RegistraionCheck(firstBootTime, LauncherActivity.this, getApplicationContext());
            mRegistraionCheck.execute();
        }
    }

    /**
     * Handed to HttpUtils in onCreate. A true report cancels the pending timeout before the check
     * starts, so the no-internet alert cannot follow a connection. A false report only records the
     * state for the timer task to read.
     */
    private ICBSConnectivityListener icbsConnectivityListener = new ICBSConnectivityListener() {
        public void connectedToCBS(boolean connectedToCBS) {
            Log.d(CLASS_TAG, "connectedToCBS(), connectedToCBS: " + connectedToCBS);
            isConnectedToCBS = connectedToCBS;
            if (connectedToCBS) {
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                }
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                }
                startRegistrationCheckTask();
            }
        }
    };
}
