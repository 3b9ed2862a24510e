/*
 * Robolectric tests that drive the app's screens and check what they show. The message and dialog
 * screens look up a "Message_Id" string resource, and the dialog screen also shows raw
 * "GCMMessage" text and finishes on OK. The settings screen edits the stored base URL and the
 * file-logging flag. The type and editUrl helpers send key events to any screen through a Consumer
 * wrapping its dispatchKeyEvent, so one hidden key sequence is checked on four screens, each check
 * reading WarrantyApp.getBaseUrl afterwards.
 */
package com.britetia.warrantyregapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.britetia.warrantyregapp.utils.PreferenceUtils;

import java.util.List;
import java.util.function.Consumer;

public class ScreensTest extends WarrantyTestBase {

    @Test
    public void messageScreenShowsGivenMessage() {
        // The extra carries the int resource id, not text, so the screen must resolve it; the
        // expected string is resolved the same way through app.getString.
        Intent intent = new Intent().putExtra("Message_Id", R.string.verification_pending);
        Activity activity = Robolectric.buildActivity(MessageScreenActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.verification_pending), ((TextView) activity.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void dialogScreenShowsTextOrMessageIdAndOkCloses() {
        Robolectric.buildActivity(DialogScreenActivity.class, new Intent().putExtra("GCMMessage", "Service notice")).setup();
        assertEquals("Service notice", alertMessage());

        Intent intent = new Intent().putExtra("Message_Id", R.string.reg_info_fetch_failed);
        Activity activity = Robolectric.buildActivity(DialogScreenActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.reg_info_fetch_failed), alertMessage());
        // idle() runs any work the click posted to the main looper before isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** Presses the given keys, then holds the last until its fourth repeat. */
    private static void type(Consumer<KeyEvent> target, int... keys) {
        // Every key but the last gets a down and an up; keys must hold at least one code, since
        // the last is read as keys[keys.length - 1].
        for (int i = 0; i < keys.length - 1; i++) {
            target.accept(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            target.accept(new KeyEvent(KeyEvent.ACTION_UP, keys[i]));
        }
        for (int repeat = 0; repeat <= 4; repeat++) {
            // Only down events are sent, with repeat counts 0 to 4, so the key is never released;
            // for SECRET that is 7, 0, 6, 1 pressed and released, then 6 held.
            target.accept(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keys[keys.length - 1], repeat));
        }
    }

    private static final int[] SECRET = {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6};

    /** Types the secret keys and enters url in the dialog they open. */
    private void editUrl(Consumer<KeyEvent> target, String url) {
        // The sequence must leave the editor as the latest dialog; if nothing opens,
        // getLatestDialog gives null and the next line throws.
        type(target, SECRET);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.url_edittext);
        // The field opens with the current base URL, so in a loop each call also checks what the
        // previous edit saved.
        assertEquals(WarrantyApp.getBaseUrl(app), field.getText().toString());
        field.setText(url);
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void hiddenUrlEditorOnEveryScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity message = Robolectric.buildActivity(MessageScreenActivity.class).setup().get();
        Activity record = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The record screen raises its own alert after its fetch, so the looper is drained before
        // the dialog screen starts, and getLatestAlertDialog then returns the dialog screen's
        // alert.
        idle();
        Robolectric.buildActivity(DialogScreenActivity.class).setup();
        AlertDialog dialogScreen = ShadowAlertDialog.getLatestAlertDialog();
        List<Consumer<KeyEvent>> targets = List.of(main::dispatchKeyEvent, message::dispatchKeyEvent,
                record::dispatchKeyEvent, dialogScreen::dispatchKeyEvent);
        for (int i = 0; i < targets.size(); i++) {
            editUrl(targets.get(i), " http://localhost:" + (9000 + i) + " ");
            assertEquals("http://localhost:" + (9000 + i), WarrantyApp.getBaseUrl(app));
        }
    }

    @Test
    public void blankUrlKeepsOldAndWrongKeyStartsOver() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String old = WarrantyApp.getBaseUrl(app);
        editUrl(main::dispatchKeyEvent, "   ");
        assertEquals(old, WarrantyApp.getBaseUrl(app));

        // Clearing the dialog record lets the null check below see only dialogs opened after this
        // point.
        ShadowDialog.reset();
        // If the wrong 9 were skipped, the 6, 1, 6 typed next would complete 7, 0, 6, 1, 6 and
        // open the editor, so the null below shows a wrong key starts the sequence over.
        type(main::dispatchKeyEvent, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9);
        type(main::dispatchKeyEvent, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsShowAndChangeBaseUrl() {
        String serverUrl = WarrantyApp.getBaseUrl(app);
        // An address other than the server's is stored first, so the launch check can reach the
        // server only through the change below.
        WarrantyApp.setBaseUrl(app, "http://localhost:1");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditTextPreference baseUrl = (EditTextPreference) settings.findPreference("BaseUrl");
        assertEquals("http://localhost:1", baseUrl.getText());
        assertEquals("http://localhost:1", baseUrl.getSummary());

        // The listener is called directly with a padded value; true means the change is accepted,
        // and the summary shows the trimmed address.
        assertTrue(baseUrl.getOnPreferenceChangeListener().onPreferenceChange(baseUrl, " " + serverUrl + " "));
        assertEquals(serverUrl, baseUrl.getSummary());
        // The next launch check reaches the server at the new address.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());

        ((CheckBoxPreference) settings.findPreference("PREF_ENABLE_FILE_LOGGING")).setChecked(true);
        assertTrue(PreferenceUtils.isFileLoggingEnabled());
    }
}
