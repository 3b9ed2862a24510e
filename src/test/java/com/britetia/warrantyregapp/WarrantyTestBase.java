package com.britetia.warrantyregapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Starts the stub server for each test, points the app at it and gives the phone an IMEI. */
@RunWith(RobolectricTestRunner.class)
public abstract class WarrantyTestBase {
    static final String IMEI = "356938035643809";
    WarrantyServerStub server;
    Application app;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new WarrantyServerStub(0);
        WarrantyApp.setBaseUrl(app, server.baseUrl());
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, IMEI);
        // Each AsyncTask's background work runs at execute(); its result waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
        // The app keeps its CBS network request in a static field, which outlives a test.
        HttpUtils.mNetworkCallback = null;
    }

    void idle() {
        shadowOf(app.getMainLooper()).idle();
    }

    /** Makes this phone a CBS product (XP5812) with no data network, and returns its ConnectivityManager. */
    ConnectivityManager cbsWithoutData() {
        ShadowBuild.setProduct("XP5812");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return connectivity;
    }

    /** Grants or denies the app the permission to read the IMEI. */
    void imeiReadable(boolean readable) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(readable);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("WarrantyRegApp", 0);
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static RegInfo regInfo(String purchaseDate) {
        RegInfo info = new RegInfo();
        info.setFirstName("Ada");
        info.setLastName("Lovelace");
        info.setCompany("Engines Ltd");
        info.setAddress1("12 Analytical Row");
        info.setCity("London");
        info.setState("Greater London");
        info.setCountry("UK");
        info.setPostCode("N1 9GU");
        info.setEmail("ada@example.com");
        info.setPhoneNum("0207 946 0000");
        info.setmDealerName("Babbage Phones");
        info.setPurchasedDate(purchaseDate);
        return info;
    }

    Uri popFile() throws IOException {
        File file = File.createTempFile("receipt", ".pdf");
        Files.write(file.toPath(), "receipt bytes".getBytes());
        return Uri.fromFile(file);
    }

    /**
     * Registers this phone with the stub through the app's own RegistrationReq, then clears the
     * app's state, as after a data reset: only the server knows of the registration.
     */
    void register(Uri popFile) {
        new RegistrationReq(app, (status, result, message) -> { }, popFile, popFile == null ? null : "receipt.pdf")
                .execute(regInfo("Mar 05,2024"));
        idle();
        prefs().edit().clear().commit();
    }
}
