/*
 * Robolectric tests of the warranty record screen, UserInfoActivity, against the local warranty
 * server started for each test. The base class registers on the server and then wipes the app's
 * preferences, so the screen must fetch what it shows. open builds the screen and drains the main
 * looper, and then assertRecordShown checks the fields on screen and the JSON the app broadcasts
 * to "com.sonim.scout", which lastBroadcast reads back. Other tests cover Refresh for each server
 * status, a CBS product without data, and dates under another locale.
 */
package com.britetia.warrantyregapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

public class WarrantyRecordTest extends WarrantyTestBase {
    /** Nov 15, 2023, 12:00 UTC. */
    private static final long FIRST_BOOT = 1700049600000L;

    private UserInfoActivity open(Intent intent) {
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        // Idling delivers the fetch result, so fields, alerts and the broadcast are in place when
        // open returns.
        idle();
        return activity;
    }

    private String text(UserInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONObject lastBroadcast() throws Exception {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts; with none sent, get(-1) throws.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.sonim.scout.WARRANTY_INFO", last.getAction());
        assertEquals("com.sonim.scout", last.getPackage());
        return new JSONObject(last.getStringExtra("WarrantyInfo"));
    }

    private void assertRecordShown(UserInfoActivity activity) throws Exception {
        assertEquals("Ada Lovelace", text(activity, R.id.name_id));
        assertEquals("Engines Ltd", text(activity, R.id.company_name_id));
        assertEquals("12 Analytical Row, London, Greater London, UK- N1 9GU", text(activity, R.id.addres_id));
        assertEquals("0207 946 0000", text(activity, R.id.ph_number_id));
        assertEquals("ada@example.com", text(activity, R.id.email_id));
        assertEquals("Mar 05,2024", text(activity, R.id.purchase_time_id));
        assertEquals("Nov 15,2023", text(activity, R.id.activate_time_id));
        assertEquals("Mar 05,2026", text(activity, R.id.expire_time_id));
        assertEquals(IMEI, text(activity, R.id.device_user_id));
        assertEquals(android.os.Build.MODEL, text(activity, R.id.devicemodel_id));
        assertEquals("Babbage Phones", text(activity, R.id.delaer_nameTextview));
        JSONObject info = lastBroadcast();
        assertEquals("Engines Ltd", info.getString("CompanyName"));
        assertEquals("12 Analytical Row", info.getString("CompanyAddress"));
        assertEquals("N1 9GU", info.getString("ZipCode"));
        assertEquals("0207 946 0000", info.getString("PhoneNumber"));
        // Broadcast dates use yyyyMMdd, e.g. Mar 05,2024 becomes 20240305, and expiry is two years
        // later.
        assertEquals("20240305", info.getString("PurchaseDate"));
        assertEquals("20260305", info.getString("WarrantyExpiryDate"));
        // Server-side keys must not appear; company and expiry travel only as CompanyName and
        // WarrantyExpiryDate.
        assertFalse(info.has("IMEI") || info.has("Company") || info.has("ExpDate") || info.has("BootTime"));
    }

    @Test
    public void fetchesShowsAndKeepsRecord() throws Exception {
        register(null);
        // Written after register, because register clears the app's preferences.
        prefs().edit().putLong("firstboottime", FIRST_BOOT).commit();
        // The launch check sends the first boot time and finds the registration.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        assertRecordShown(open(nextActivity()));

        // A fresh screen must still show the record with the server gone, so the first fetch kept
        // it on the phone.
        server.stop();
        assertRecordShown(open(null));
    }

    @Test
    public void refreshFetchesAgainAndAlertsEachStatus() throws Exception {
        // Nothing is registered yet, so the fetch fails to sync and the broadcast carries Status
        // 0.
        UserInfoActivity activity = open(null);
        assertEquals(app.getString(R.string.message_error_unable_to_sync), alertMessage());
        assertEquals(0, lastBroadcast().getInt("Status"));

        // Sending a proof of purchase makes the server answer Status 2, pending verification.
        register(popFile());
        imeiReadable(false);
        // The next expected alert has the same text as the last, so old alerts are cleared to make
        // the check see a new one.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.menuRefresh);
        idle();
        assertEquals(app.getString(R.string.message_error_unable_to_sync), alertMessage());

        imeiReadable(true);
        shadowOf(activity).clickMenuItem(R.id.menuRefresh);
        idle();
        assertEquals(app.getString(R.string.verification_pending), alertMessage());
        assertEquals(2, lastBroadcast().getInt("Status"));

        server.block(IMEI);
        shadowOf(activity).clickMenuItem(R.id.menuRefresh);
        idle();
        assertEquals(app.getString(R.string.error_imei_blocked), alertMessage());
    }

    @Test
    public void cbsRefreshWithoutConnectionAlerts() {
        register(null);
        ConnectivityManager connectivity = cbsWithoutData();
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class).setup();
        UserInfoActivity activity = screen.get();
        // The first registered network callback is told a network is available, which lets the
        // waiting fetch go ahead.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        idle();
        assertEquals("Ada Lovelace", text(activity, R.id.name_id));

        // This time no CBS connection comes, and the 30-second timeout fires.
        shadowOf(activity).clickMenuItem(R.id.menuRefresh);
        ((TimerTask) ReflectionHelpers.getField(activity, "mTimerTask")).run();
        // Running the task directly replaces waiting on the timer; idling delivers the alert it
        // posts.
        idle();
        assertEquals(app.getString(R.string.internet_not_availble), alertMessage());
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(activity, "mProgress")).isShowing());
        screen.pause().stop().destroy();
    }

    @Test
    public void broadcastPurchaseDateIsFormattedInAnyLocale() throws Exception {
        register(null);
        Locale locale = Locale.getDefault();
        // German short month names differ, e.g. "Mär" for March, so the date must still come out
        // as 20240305.
        Locale.setDefault(Locale.GERMANY);
        try {
            open(null);
            assertEquals("20240305", lastBroadcast().getString("PurchaseDate"));
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }
}
