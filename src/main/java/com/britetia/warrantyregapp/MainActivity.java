/*
 * Shows the registration prompt with three choices: Now opens RegistrationFormActivity, Later
 * schedules Alarm, and Never asks for confirmation and stores a "never_option_clicked" flag.
 * Leaving by Back or Home also schedules Alarm and finishes. onKeyDown also tracks a hidden key
 * sequence, and completing it opens a dialog that edits the server base URL kept by WarrantyApp.
 */
package com.britetia.warrantyregapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    private Button mBtNow, mBtNever, mBtLater;
    private NotificationManager notificationManager;
    private Typeface HelveticaNeue_Font;
    // Key sequence that opens the server URL dialog
    private final int[] DEBUG_KEYS = {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6};
    /**
     * Repeat count the last key must reach: one less than the number of keys.
     */
    private final int mKeyRepeatCount = DEBUG_KEYS.length - 1;
    /**
     * True while the keys typed so far match the sequence.
     */
    private boolean mIsPatternMatch = false;
    /**
     * Index of the next expected key in DEBUG_KEYS; it reaches DEBUG_KEYS.length only on a full
     * match and is reset right there.
     */
    private int mKeyCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_reg);
        HelveticaNeue_Font = Typeface.createFromAsset(getAssets(),
                WarrantyApp.HelveticaNeue);
        TextView text = findViewById(R.id.text);
        text.setTypeface(HelveticaNeue_Font);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notification 1001, which LauncherService posts to bring the user to registration.
        notificationManager.cancel(1001);
        getSupportActionBar().hide();

        mBtNow = findViewById(R.id.now);
        mBtLater = findViewById(R.id.later);
        mBtNever = findViewById(R.id.never);
        mBtLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alarm.setAlarm(MainActivity.this);
                MainActivity.this.finish();
            }
        });
        mBtNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,
                        RegistrationFormActivity.class);
                startActivity(intent);
                MainActivity.this.finish();
            }
        });
        mBtNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never does not finish the screen here; it closes only if the dialog's Yes is
                // chosen.
                alertDialogForNever();

            }
        });
    }

    public void alertDialogForNever() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Setting Dialog Message
        alertDialogBuilder.setMessage(getString(R.string.never_dialog_message))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(MainActivity.this,
                                        R.string.reg_over, Toast.LENGTH_SHORT)
                                        .show();
                                SharedPreferences pref = MainActivity.this
                                        .getSharedPreferences(
                                                "WarrantyRegApp", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // Written only here; commit saves it synchronously before the
                                // activity finishes.
                                editor.putBoolean("never_option_clicked", true);
                                editor.commit();
                                MainActivity.this.finish();
                            }
                        });
        // Setting Negative "NO" Button
        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No just closes the dialog and leaves the prompt open.
                        dialog.dismiss();
                    }
                });

        // Showing Alert Message
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Trace for 7,0,6,1,6: the first four matching ACTION_DOWN events take the first branch and
     * move mKeyCount from 0 to 4. The last 6 must then be held. Its events with repeat counts 0 to
     * 3 match no branch and go to super. The one with getRepeatCount() equal to 4 takes the second
     * branch, so mKeyCount becomes 5, which equals DEBUG_KEYS.length and opens changeUrlDialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        int action = event.getAction();
        boolean isConsumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("Test", "Back button pressed!");
            // Only the first Back event resets the sequence, not its auto-repeats; either way the
            // alarm is set, the screen finishes and the event still reaches super.
            if (event.getRepeatCount() == 0) {
                mKeyCount = 0;
                mIsPatternMatch = false;
            }
            Alarm.setAlarm(this);
            this.finish();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.d("Test", "Home button pressed!");
            Alarm.setAlarm(this);
            this.finish();
        } else if (action == KeyEvent.ACTION_DOWN
                && mKeyCount < DEBUG_KEYS.length - 1
                && DEBUG_KEYS[mKeyCount] == keyCode) {
            // The bound of length minus one keeps this branch from taking the final key, which
            // only the repeat-count branch below accepts.
            ++mKeyCount;
            mIsPatternMatch = true;
        } else if (event.getRepeatCount() == mKeyRepeatCount
                && mKeyCount == DEBUG_KEYS.length - 1
                && DEBUG_KEYS[mKeyCount] == keyCode) {
            ++mKeyCount;
            mIsPatternMatch = true;
        } else if ((action != KeyEvent.ACTION_MULTIPLE)
                && (action == KeyEvent.ACTION_DOWN)
                && (DEBUG_KEYS[mKeyCount] != keyCode) || (KeyEvent.KEYCODE_ENTER == keyCode)) {
            // Because && binds tighter than ||, KEYCODE_ENTER resets on any action,
            // while a wrong key resets only on ACTION_DOWN. Both return false without calling
            // super.
            mKeyCount = 0;
            mIsPatternMatch = false;
            return isConsumed;
        }
        // Reached by every key that was not reset; state is cleared before the dialog opens, so
        // the next press starts the sequence over.
        if ((mKeyCount == DEBUG_KEYS.length) && mIsPatternMatch
                && (keyCode == DEBUG_KEYS[DEBUG_KEYS.length - 1])) {
            mIsPatternMatch = false;
            mKeyCount = 0;
            changeUrlDialog();
        }
        // Matched keys are not consumed here: they still go to super, and super's result is
        // returned.
        isConsumed = super.onKeyDown(keyCode, event);

        return isConsumed;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The Home key reaches no onKeyDown; leaving by it is told here. Now and Never have finished
        // the screen already.
        if (!isFinishing()) {
            Alarm.setAlarm(this);
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Prefills the field with the current base URL. OK trims the text and saves it only if
     * something is left, so empty or all-space input keeps the old URL. The dialog closes either
     * way, and the log shows the base URL joined with WARRANTY_REG_URL.
     */
    private void changeUrlDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.url_dialog);

        TextView titleTexview = dialog.findViewById(R.id.url_titleId);
        titleTexview.setTypeface(HelveticaNeue_Font);
        final EditText urlEdittext = dialog.findViewById(R.id.url_edittext);
        urlEdittext.setTypeface(HelveticaNeue_Font);
        urlEdittext.setText(WarrantyApp.getBaseUrl(this));
        Button okButton = dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEdittext.getText().toString().trim();
                if(!url.isEmpty())
                    WarrantyApp.setBaseUrl(MainActivity.this,url);
                Log.d("Mainactivity","Warranty url is :"+WarrantyApp.getBaseUrl(MainActivity.this)+ WarrantyApp.WARRANTY_REG_URL);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
