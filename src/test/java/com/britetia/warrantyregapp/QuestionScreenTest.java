/*
 * Tests of MainActivity, the question screen, and its four ways out. Now opens the registration
 * form and sets no reminder. Later, Home and Back each schedule a repeating reminder alarm and
 * finish the screen. Never asks for confirmation and, on yes, stores the choice and finishes
 * without an alarm. assertReminderSetAndClosed checks the alarm's action, its interval and that
 * the screen is finishing.
 */
package com.britetia.warrantyregapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class QuestionScreenTest extends WarrantyTestBase {

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void assertReminderSetAndClosed(MainActivity activity) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals("sonim.intent.action.Alarm", shadowOf(alarm.operation).getSavedIntent().getAction());
        // 48 hours is 48 × 60 × 60 × 1000 = 172,800,000 ms.
        assertEquals(48 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nowOpensRegistrationForm() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        activity.findViewById(R.id.now).performClick();
        assertEquals(RegistrationFormActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The question screen closes itself when it hands over to the form.
        assertTrue(activity.isFinishing());
        // Android tells the screen that it is left for the form: that sets no reminder.
        screen.userLeaving();
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void laterSetsReminder() {
        MainActivity activity = open();
        activity.findViewById(R.id.later).performClick();
        assertReminderSetAndClosed(activity);
    }

    @Test
    public void homeAndBackSetReminder() {
        // The Home key is not delivered to the screen: Android tells it that the user leaves.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.userLeaving();
        assertReminderSetAndClosed(screen.get());

        // The Home reminder is cancelled through Alarm, so the Back half can only pass on an alarm
        // set by Back.
        new Alarm().cancelAlarm(app);
        MainActivity activity = open();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertReminderSetAndClosed(activity);
    }

    @Test
    public void neverAsksAndYesStoresChoice() {
        MainActivity activity = open();
        activity.findViewById(R.id.never).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer keeps the screen open and stores nothing; the second tap below
        // confirms with the positive button.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertFalse(prefs().getBoolean("never_option_clicked", false));

        activity.findViewById(R.id.never).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("never_option_clicked", false));
        assertTrue(activity.isFinishing());
        // Choosing Never leaves no reminder scheduled.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
