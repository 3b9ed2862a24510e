/*
 * Robolectric tests of the launcher activity's check. Each launch builds LauncherActivity, idles
 * the main looper so the check's background work and callback finish, and returns the activity it
 * started next; message screens are also checked for their Message_Id extra. The cases cover an
 * unregistered device, a registered one, pending verification, a failing IMEI or server, leaving
 * early, no network, a locally stored registered flag, and a product that waits for a CBS network.
 */
package com.britetia.warrantyregapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class LaunchCheckTest extends WarrantyTestBase {

    /**
     * Returns null when the check started nothing, for example when it showed an alert instead.
     */
    private Intent launch() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        return nextActivity();
    }

    @Test
    public void notRegisteredOpensQuestionScreen() {
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        // The server now knows this phone: the second check gets its stored boot time back.
        long firstBoot = prefs().getLong("firstboottime", 0);
        // Moving the stored time by 1000 ms makes it visible that the second check replaces it
        // with the server's stored value.
        prefs().edit().putLong("firstboottime", firstBoot + 1000).commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(firstBoot, prefs().getLong("firstboottime", 0));
    }

    @Test
    public void registeredOpensRecordAndIsStored() {
        register(null);
        assertEquals(UserInfoActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(prefs().getBoolean("isregistered", false));
    }

    @Test
    public void pendingOpensMessageScreen() throws Exception {
        register(popFile());
        Intent next = launch();
        assertEquals(MessageScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.string.verification_pending, next.getIntExtra("Message_Id", 0));
    }

    @Test
    public void failedCheckOpensDialogScreen() {
        imeiReadable(false);
        // The first pass fails on the IMEI and the second on the stopped server; both must lead to
        // the same screen and message.
        for (int attempt = 0; attempt < 2; attempt++) {
            Intent next = launch();
            assertEquals(DialogScreenActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(R.string.reg_info_fetch_failed, next.getIntExtra("Message_Id", 0));
            // Then the IMEI can be read, but the server is down.
            imeiReadable(true);
            server.stop();
        }
    }

    @Test
    public void leavingDuringCheckOpensNothing() {
        List<Runnable> running = new ArrayList<>();
        // Background tasks are queued here instead of run, so the activity can be destroyed first;
        // running them afterwards must start no screen.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        // The screen is left, and so finished and destroyed, before the check is done.
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop().destroy();
        running.forEach(Runnable::run);
        idle();
        assertNull(nextActivity());
    }

    @Test
    public void noNetworkShowsAlert() {
        // A null active network stands for no connection at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(launch());
        assertEquals(app.getString(R.string.internet_not_availble), alertMessage());
    }

    @Test
    public void registeredLocallyAsksNoServer() {
        prefs().edit().putBoolean("isregistered", true).commit();
        // With the server stopped, the stored flag is the only way the check can reach
        // UserInfoActivity.
        server.stop();
        assertEquals(UserInfoActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void cbsProductWaitsForCbsNetwork() {
        ConnectivityManager connectivity = cbsWithoutData();
        assertNull(launch());
        // The launcher registered a network callback. onAvailable plays the CBS network coming up,
        // after which the check goes on and the callback is unregistered.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(7));
        idle();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
