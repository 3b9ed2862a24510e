/*
 * Robolectric tests of the work done without a screen. They cover the SIM and time receivers
 * recording first use and starting LauncherService, the boot receiver clearing the boot flag,
 * LauncherService's reminder and failure notifications, the Alarm receiver's rescheduling and
 * dismissal count, and file logging. Each test drives the app through broadcasts or direct calls,
 * then idles the main looper before it reads preferences, started services, notifications or
 * scheduled alarms.
 */
package com.britetia.warrantyregapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.britetia.warrantyregapp.utils.LogUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimerTask;

public class BackgroundTest extends WarrantyTestBase {

    /**
     * Idling after the send runs the receivers, and anything they post, before the test reads the
     * results.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Each call takes one recorded startService intent off the shadow's queue and returns null
     * once none are left.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void readySimRecordsFirstUseAndStartsServiceOnce() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        // Any value below the 2017 cutoff would count as unset, so the stored time must be at or
        // above it.
        assertTrue(prefs().getLong("firstboottime", 0) >= WarrantyApp.EPOCH_01_JANUARY_2017);
        assertTrue(prefs().getBoolean("bootparam", false));
        assertEquals(LauncherService.class.getName(), nextService().getComponent().getClassName());

        // Once first use is recorded, a second SIM broadcast must start no further service.
        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        assertNull(nextService());
    }

    @Test
    public void timeSetWithDataRecordsFirstUse() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(prefs().getLong("firstboottime", 0) >= WarrantyApp.EPOCH_01_JANUARY_2017);
        assertEquals(LauncherService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void timeSetWithoutCbsFallsBackAfterTimeout() {
        cbsWithoutData();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Built and called directly rather than broadcast, so the test can reach the receiver's
        // private mTimerTask.
        SimStateChangeReceive receiver = new SimStateChangeReceive();
        receiver.onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        // Without CBS data nothing starts at once; the service waits for the timer.
        assertNull(nextService());
        // No CBS connection comes, and the 30-second fallback fires.
        ((TimerTask) ReflectionHelpers.getField(receiver, "mTimerTask")).run();
        assertTrue(prefs().getLong("firstboottime", 0) >= WarrantyApp.EPOCH_01_JANUARY_2017);
        assertEquals(LauncherService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void registeredOrNeverStartsNothing() {
        // Each key on its own, with every other preference cleared, must be enough to stop the SIM
        // receiver from starting the service.
        for (String key : new String[]{"isregistered", "never_option_clicked"}) {
            prefs().edit().clear().putBoolean(key, true).commit();
            broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
            assertNull(nextService());
        }
    }

    @Test
    public void bootClearsBootParam() {
        prefs().edit().putBoolean("bootparam", true).commit();
        // An explicit intent to BootupHandler with a different action must leave the flag set;
        // only BOOT_COMPLETED clears it.
        broadcast(new Intent(app, BootupHandler.class).setAction(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(prefs().getBoolean("bootparam", false));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(prefs().getBoolean("bootparam", false));
    }

    /** Starts LauncherService and reports a connectivity change with data. */
    private Notification backgroundCheck() {
        // The service is started with flags 0 and start ID 1, and the connectivity broadcast then
        // gives it data; the result is read from notification ID 1001.
        Robolectric.buildService(LauncherService.class).create().startCommand(0, 1);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
    }

    @Test
    public void backgroundCheckRemindsUnregisteredUser() {
        Notification reminder = backgroundCheck();
        assertEquals(app.getString(R.string.register_your_device), shadowOf(reminder).getContentText());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Alarm.class.getName(), shadowOf(reminder.deleteIntent).getSavedIntent().getComponent().getClassName());
        // The server's answer is stored, which lets the second check below run after the stub is
        // stopped.
        assertTrue(prefs().getBoolean("isAlreadyActivated", false));

        // The stored answer is used without the server.
        server.stop();
        // Cancelling first means the next read can only find a notification posted by the second
        // check.
        app.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(app.getString(R.string.register_your_device), shadowOf(backgroundCheck()).getContentText());
    }

    @Test
    public void failedBackgroundCheckPostsFailureOutsideTheApp() {
        server.stop();
        // While MainActivity is started the app counts as in the foreground, and the failed check
        // posts nothing. After pause and stop the count is zero, and the same failure becomes a
        // notification.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(backgroundCheck());
        screen.pause().stop();
        assertEquals(app.getString(R.string.reg_info_fetch_failed), shadowOf(backgroundCheck()).getContentText());
    }

    @Test
    public void alarmStartsServiceWhileUnregistered() {
        Alarm.setAlarm(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // While the device is unregistered the fired alarm starts the service. After isregistered
        // is set, the same alarm starts nothing and leaves no alarm scheduled.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        assertEquals(LauncherService.class.getName(), nextService().getComponent().getClassName());

        prefs().edit().putBoolean("isregistered", true).commit();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        assertNull(nextService());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void thirdDismissalStopsReminders() {
        // Three alarm broadcasts without an action: the flag is false before each one and true
        // only after the third.
        for (int dismissal = 1; dismissal <= 3; dismissal++) {
            assertFalse(prefs().getBoolean("never_option_clicked", false));
            broadcast(new Intent(app, Alarm.class));
        }
        assertTrue(prefs().getBoolean("never_option_clicked", false));
    }

    @Test
    public void fileLoggingAppendsToLogFile() throws Exception {
        LogUtils.LOGD("Test", "logged before the setting");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_ENABLE_FILE_LOGGING", true).commit();
        // Running onCreate again makes the app reread the preference into LogUtils.
        app.onCreate();
        // LogUtils took the external storage folder when it was loaded, maybe in an earlier test,
        // whose storage Robolectric has removed since: the folder's parent is made again.
        Field folderName = LogUtils.class.getDeclaredField("mFolderName");
        folderName.setAccessible(true);
        File folder = new File((String) folderName.get(null));
        folder.getParentFile().mkdirs();
        LogUtils.LOGD("Test", "logged to the file");
        // The folder and file names are checked, as well as the text, so a log written elsewhere
        // would fail.
        assertEquals("SonimWarranty", folder.getName());
        File log = new File(folder, "SonimWarrantyLogs.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("logged to the file"));
    }
}
