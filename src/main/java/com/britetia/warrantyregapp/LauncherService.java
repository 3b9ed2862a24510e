/*
 * Runs registration checks in the background whenever a data connection appears. Each start
 * command briefly enters the foreground, then registers ConnectionChangeReceiver for connectivity
 * broadcasts and asks to be recreated if killed. When data is up, the receiver either runs a
 * RegistraionCheck with this service as listener or, if activation is already recorded in
 * preferences, calls handleIsRegistered directly. Results can post notification 1001, which opens
 * LauncherActivity, or store the "isregistered" flag on the listed device builds. The same
 * preferences file and notification id are shared with the activities.
 */
package com.britetia.warrantyregapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.britetia.warrantyregapp.utils.LogUtils;

public class LauncherService extends Service implements RegistrationCheckListener {
    private static final String CLASS_TAG = LauncherService.class.getSimpleName();
    private NotificationChannel mchannel;
    /**
     * Channel for the result notifications; creating it again with the same id does not add a
     * second channel.
     */
    public static final String Channel_Id = "Contact_Sharing_Channel";
    public static final String Channel_Name = "Contact_Sharing";
    public final int Importance = NotificationManager.IMPORTANCE_DEFAULT;
    /**
     * These status values match the cases in LauncherActivity.handleIsRegister: 0 and 1 lead to
     * the registration prompt, and 2 means registered.
     */
    private final int LAUNCH_APPLICATION = 0;
    private final int SHOW_NOTIFICATION = 1;
    private final int CONTACT_SONIM_FOR_REGISTRATION = 2;
    /**
     * Holds the latest check; it is set to null only in the failure path of onComplete.
     */
    private RegistraionCheck mRegistraionCheck;
    private ConnectionChangeReceiver connectionChangeReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundServiceForWarranty();
        LogUtils.LOGD(CLASS_TAG, "inside launcher service starting async task");
        // Work starts only when a CONNECTIVITY_CHANGE broadcast arrives; this method runs no check
        // itself.
        connectionChangeReceiver = new ConnectionChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionChangeReceiver, intentFilter);
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent, which is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the
        // receiver was not registered, for example if onStartCommand never ran; the catch lets
        // shutdown continue.
        try {
            unregisterReceiver(connectionChangeReceiver);
            LogUtils.LOGD(CLASS_TAG, "connection Reciver Destory");
        } catch (RuntimeException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onComplete(Boolean status, int isRegistered) {
        LogUtils.LOGD(CLASS_TAG, "onComplete imeiCount=" + isRegistered);
        if (status) {
            LogUtils.LOGD(CLASS_TAG, "onComplete Server response received correctly");
            handleIsRegistered(isRegistered);

        } else {
            if ((!Build.DEVICE.contains("XP5815")) && (!Build.PRODUCT.contains("XP8815"))
                    && (!SonimWarranty.getApplication().isAppInForeground())) {
                LogUtils.LOGD(CLASS_TAG, "onComplete Server response is not received correctly");
                Intent mainIntent = new Intent(LauncherService.this, LauncherActivity.class);

                // Channels exist only from API 26, where a notification needs one to be shown;
                // below that, the builder ignores the channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mchannel = new NotificationChannel(Channel_Id, Channel_Name, Importance);
                    mchannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.createNotificationChannel(mchannel);
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Tapping opens LauncherActivity; dismissing sends a broadcast to Alarm.
                Notification notify = new NotificationCompat.Builder(getApplicationContext(), Channel_Id).setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this, 0, mainIntent, 0))
                        .setContentText(getString(R.string.reg_info_fetch_failed))
                        .setSmallIcon(R.drawable.notify_icon)
                        .setContentTitle(getString(R.string.lable_name))
                        .setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), 0,
                                new Intent(getApplicationContext(), Alarm.class), 0))
                        .setTicker(getString(R.string.reg_info_fetch_failed)).setWhen(System.currentTimeMillis())
                        .build();
                // FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
                notify.flags = Notification.FLAG_NO_CLEAR;

                // Id 1001 is the one LauncherActivity and MainActivity cancel when they open, so a
                // newer post replaces an older one.
                notificationManager.notify(1001, notify);
                mRegistraionCheck = null;
                stopSelf();
            }
        }
    }

    private void handleIsRegistered(int isRegistered) {
        // stopSelf only requests the stop; the rest of this method still runs before onDestroy is
        // called.
        stopSelf();
        // The listed device builds never get a notification here: only value 2 is acted on, by
        // storing the same "isregistered" key that LauncherActivity reads to skip the server.
        if ((Build.DEVICE.contains("XP5815")) || (Build.PRODUCT.contains("XP8815"))
                || (Build.PRODUCT.equals("XP5808"))) {
            //Case for XP5815, XP5808 and XP8815
            if (isRegistered == CONTACT_SONIM_FOR_REGISTRATION) {
                SharedPreferences pref = getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isregistered", true);
                editor.commit();
            } else {
                LogUtils.LOGD(CLASS_TAG, "handleIsRegistered isRegistered=" + isRegistered);
            }
        } else if ((isRegistered == LAUNCH_APPLICATION) || (isRegistered == SHOW_NOTIFICATION)) {
            // On other devices, 0 or 1 posts the register prompt; 2 and any other value post
            // nothing.
            Intent mainIntent = new Intent(LauncherService.this, LauncherActivity.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mchannel = new NotificationChannel(Channel_Id, Channel_Name, Importance);
                mchannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mchannel);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notify = new NotificationCompat.Builder(getApplicationContext(), Channel_Id).
                    setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, mainIntent, 0))
                    .setContentTitle(getString(R.string.lable_name))
                    .setContentText(getString(R.string.register_your_device))
                    .setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), 0,
                            new Intent(getApplicationContext(), Alarm.class), 0))
                    .setSmallIcon(R.drawable.notify_icon)
                    .setTicker(getString(R.string.register_your_device))
                    .setWhen(System.currentTimeMillis())
                    .build();
            notificationManager.notify(1001, notify);
        }
    }

    public class ConnectionChangeReceiver extends BroadcastReceiver {

        private Context mContext;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Checks getAction for null before the case-insensitive compare with the filter's
            // action.
            if ((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))) {
                mContext = context;
                LogUtils.LOGD(CLASS_TAG, " connection onreceive");
                if (HttpUtils.isDataConnected(mContext)) {
                    LogUtils.LOGD(CLASS_TAG, " data conn available");

                    // Reads the same preferences file the activities use; a missing firstboottime
                    // gives 0. "isAlreadyActivated" and "isRegistered" are only read in this
                    // class, and "isRegistered" is a different key from the "isregistered" it
                    // writes, because keys are case-sensitive.
                    SharedPreferences pref = getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
                    Long firstBootTime = pref.getLong("firstboottime", 0);
                    Boolean isAlreadyActivated = pref.getBoolean("isAlreadyActivated", false);
                    Boolean isRegistered = pref.getBoolean("isRegistered", false);
                    if (!isAlreadyActivated) {
                        // Each data-connected broadcast without stored activation starts a fresh
                        // check, whose result arrives in onComplete.
                        mRegistraionCheck = new RegistraionCheck(firstBootTime, LauncherService.this, getApplicationContext());
                        mRegistraionCheck.execute();
                        Log.d(CLASS_TAG, " Contacting server to check result of registration");
                    } else {
                        // With activation recorded, no server call is made: the stored flag maps
                        // to 2 when registered and to 1 otherwise.
                        if (isRegistered)
                            handleIsRegistered(CONTACT_SONIM_FOR_REGISTRATION);
                        else
                            handleIsRegistered(SHOW_NOTIFICATION);
                    }
                } else {
                    LogUtils.LOGD(CLASS_TAG, " mRegistraionCheck is not null");
                }
            }
        }
    }

    /**
     * On API 26 and later, posts a blank notification in its own channel, enters the foreground
     * and at once leaves it, removing that notification. Below API 26 it does nothing. A service
     * started with startForegroundService must call startForeground promptly.
     */
    private void startForegroundServiceForWarranty() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Service_Channel";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Sonim_Warranty",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            @SuppressLint({"NewApi", "LocalSuppress"})
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(1, notification);
            stopForeground(true);
        }
    }

}
