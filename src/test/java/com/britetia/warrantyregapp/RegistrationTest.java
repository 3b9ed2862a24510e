/*
 * End-to-end tests of registration against the stub server. openForm reaches the form the way a
 * user does, through the question screen's Now button, and fills it from the base class's sample
 * RegInfo. submit taps Submit, idles the looper so the request and its callback finish, and
 * returns the next started activity. The cases cover success with and without a proof-of-purchase
 * file, a file stream that reports nothing available, a server rejection, and failures from an
 * unreadable IMEI or a stopped server.
 */
package com.britetia.warrantyregapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class RegistrationTest extends WarrantyTestBase {

    /** Opens the form through the question screen's Now button and fills it. */
    private RegistrationFormActivity openForm(String purchaseDate) {
        MainActivity question = Robolectric.buildActivity(MainActivity.class).setup().get();
        question.findViewById(R.id.now).performClick();
        // The form is built from the intent recorded by the Now click, so it starts with whatever
        // extras the question screen gave it.
        RegistrationFormActivity form = Robolectric.buildActivity(RegistrationFormActivity.class, nextActivity()).setup().get();
        RegInfo info = regInfo(purchaseDate);
        // values and ids are parallel arrays: index i of each names the same field. Address2 is in
        // neither, so it stays empty.
        String[] values = {info.getFirstName(), info.getLastName(), info.getCompany(), info.getAddress1(), info.getCity(),
                info.getState(), info.getCountry(), info.getPostCode(), info.getEmail(), info.getPhoneNum(),
                info.getmDealerName(), info.getPurchasedDate()};
        int[] ids = {R.id.first_name, R.id.last_name, R.id.company, R.id.address1, R.id.city, R.id.state, R.id.country,
                R.id.postcode, R.id.email, R.id.phone, R.id.dealer_name, R.id.purchase_date};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        return form;
    }

    private Intent submit(RegistrationFormActivity form) {
        form.findViewById(R.id.submit).performClick();
        idle();
        return nextActivity();
    }

    @Test
    public void registersWithProofOfPurchase() throws Exception {
        RegistrationFormActivity form = openForm("Mar 05,2024");
        form.findViewById(R.id.choose_file).performClick();
        Intent pick = nextActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = popFile();
        // Delivers the picker's answer to onActivityResult with the request code of the recorded
        // pick intent.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));

        assertEquals(UserInfoActivity.class.getName(), submit(form).getComponent().getClassName());
        assertTrue(form.isFinishing());
        assertTrue(prefs().getBoolean("isregistered", false));
        // The stub keeps the uploaded bytes under the IMEI, and they must match the picked file's
        // content exactly.
        assertArrayEquals("receipt bytes".getBytes(), server.proofOfPurchase(IMEI));
        JSONObject record = server.registration(IMEI);
        assertEquals("Ada", record.getString("FName"));
        // The form's "Mar 05,2024" reaches the server as "05-Mar-24", so the date is reformatted
        // before it is sent.
        assertEquals("05-Mar-24", record.getString("PurchaseDate"));
    }

    @Test
    public void uploadsWholeFileWhoseStreamShowsNothingAvailable() {
        RegistrationFormActivity form = openForm("Mar 05,2024");
        form.findViewById(R.id.choose_file).performClick();
        Uri file = Uri.parse("content://downloads/receipt.pdf");
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 'r');
        // A 3000-byte stream whose available() reports 0 must still arrive whole, so the upload
        // cannot size its read from available().
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        shadowOf(form).receiveResult(nextActivity(), Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(UserInfoActivity.class.getName(), submit(form).getComponent().getClassName());
        assertArrayEquals(bytes, server.proofOfPurchase(IMEI));
    }

    @Test
    public void registersWithoutFile() throws Exception {
        RegistrationFormActivity form = openForm("Mar 05,2024");
        assertEquals(UserInfoActivity.class.getName(), submit(form).getComponent().getClassName());
        assertTrue(prefs().getBoolean("isregistered", false));
        assertNull(server.proofOfPurchase(IMEI));
        assertEquals("ada@example.com", server.registration(IMEI).getString("Email"));
    }

    @Test
    public void rejectionShowsServerMessage() {
        RegistrationFormActivity form = openForm("");
        // An empty purchase date is rejected: no screen opens, the server's message is shown, the
        // form stays open and nothing is stored.
        assertNull(submit(form));
        assertEquals("PurchaseDate is required", alertMessage());
        assertFalse(form.isFinishing());
        assertFalse(prefs().getBoolean("isregistered", false));
        assertNull(server.registration(IMEI));
    }

    @Test
    public void noConnectionOrImeiShowsError() {
        RegistrationFormActivity form = openForm("Mar 05,2024");
        imeiReadable(false);
        assertNull(submit(form));
        assertEquals(app.getString(R.string.registration_failed), alertMessage());
        assertNull(server.registration(IMEI));

        imeiReadable(true);
        server.stop();
        // Reset so the next check reads the alert from the second submit rather than the first.
        ShadowAlertDialog.reset();
        assertNull(submit(form));
        assertEquals(app.getString(R.string.registration_failed), alertMessage());
        // The typed text survives a failed submit, so the user can try again without refilling the
        // form.
        assertEquals("Ada", ((EditText) form.findViewById(R.id.first_name)).getText().toString());
    }
}
