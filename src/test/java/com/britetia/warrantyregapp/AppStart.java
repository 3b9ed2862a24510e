/*
 * Stores the stub's base URL in preferences and gives the telephony shadow the shared test IMEI,
 * so the launch check can reach a server and read a device ID. It then resolves the launcher
 * activity from the package manager's launch intent. Next it polls the main looper every 50 ms
 * until a next activity starts or an alert appears. A started screen is built and its visible
 * texts are printed depth-first, an alert's message is printed, and the stub is stopped last.
 */
package com.britetia.warrantyregapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (mvn -B -q test -Dtest=AppStart): starts the stub warranty server on this
 * machine, launches the launcher activity as Android would and prints the screen the launch check
 * leads to. Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        WarrantyServerStub server = new WarrantyServerStub(0);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Set before the launch, because WarrantyApp.getBaseUrl reads this key from the default
        // shared preferences.
        WarrantyApp.setBaseUrl(app, server.baseUrl());
        // As LaunchCheckTest shows, without a readable IMEI the check ends on the failure screen.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, WarrantyTestBase.IMEI);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Warranty server stub at " + server.baseUrl() + "; launching " + launch.getComponent().getClassName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();
        Intent next = null;
        // Stops on the first of three outcomes: a started activity, a non-progress alert, or 200
        // rounds of a 50 ms sleep plus a looper idle, about 10 seconds. The sleep gives background
        // work time to post its result to the main looper.
        for (int wait = 0; next == null && wait < 200 && alert() == null; wait++) {
            Thread.sleep(50);
            shadowOf(app.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // If neither a screen nor an alert appeared within the wait, only the stub is stopped.
        if (next != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        }
        if (alert() != null) {
            System.out.println("Alert: " + shadowOf(alert()).getMessage());
        }
        server.stop();
    }

    /** The latest alert shown, leaving out the progress spinner. */
    private static AlertDialog alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog, so without this check the spinner alone would end the
        // wait loop.
        return alert instanceof ProgressDialog ? null : alert;
    }

    private static void print(View view) {
        // Only shown TextViews with text are printed. Buttons are TextViews, so their labels
        // appear too, and isShown hides views under a hidden parent.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
