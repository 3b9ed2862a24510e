/*
 * Shows a non-cancelable alert whose message comes from either a "GCMMessage" string extra or a
 * "Message_Id" string resource, and closes the activity when OK is pressed. A key listener on that
 * alert walks mKeyCount through DEBUG_KEYS and, once the whole sequence is entered, opens a second
 * dialog for editing the base URL held by WarrantyApp. Every branch of the listener returns false,
 * so the alert still handles each key normally.
 */
package com.britetia.warrantyregapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class DialogScreenActivity extends AppCompatActivity {
    private final int[] DEBUG_KEYS = {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6};
    /**
     * Besides marking the last index, this value (4) is the repeat count the final key must reach
     * before it counts.
     */
    private final int mKeyRepeatCount = DEBUG_KEYS.length - 1;
    private boolean mIsPatternMatch = false;
    /**
     * Index of the next expected key in DEBUG_KEYS; it reaches 5 only for the moment the sequence
     * completes.
     */
    private int mKeyCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.lable_name));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        if (getIntent().hasExtra("GCMMessage")) {
            alertDialogBuilder.setMessage(getIntent().getStringExtra("GCMMessage"));
        } else {
            // With no extra the default R.string.ok is used, so the alert shows the OK text as its
            // message; setMessage(int) treats the value as a string resource id.
            alertDialogBuilder.setMessage(getIntent().getIntExtra("Message_Id", R.string.ok));
        }
        alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogScreenActivity.this.finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        //For showing the change url dialog on the key sequence [7, 0, 6, 1, 6]
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back press resets progress; auto-repeats of a held back key have
                // a non-zero repeat count and leave it alone.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getRepeatCount() == 0) {
                        mKeyCount = 0;
                        mIsPatternMatch = false;
                    }
                } else if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (mKeyCount < (DEBUG_KEYS.length - 1)) && (DEBUG_KEYS[mKeyCount] == keyCode)) {
                    // Keys 7, 0, 6 and 1 advance on their first key-down; up events match no
                    // branch and change nothing.
                    ++mKeyCount;
                    mIsPatternMatch = true;
                } else if ((event.getRepeatCount() == mKeyRepeatCount)
                        && (mKeyCount == (DEBUG_KEYS.length - 1))
                        && (DEBUG_KEYS[mKeyCount] == keyCode)) {
                    // The last 6 advances only when the key is held until its fourth auto-repeat;
                    // its earlier down events fall through every branch because the key matches.
                    ++mKeyCount;
                    mIsPatternMatch = true;
                } else if ((event.getAction() != KeyEvent.ACTION_MULTIPLE)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (DEBUG_KEYS[mKeyCount] != keyCode) || keyCode == KeyEvent.KEYCODE_ENTER) {
                    mKeyCount = 0;
                    mIsPatternMatch = false;
                    return false;
                }
                // mKeyCount becomes 5 only through the branch above, so this opens the URL dialog
                // once and starts the count from zero.
                if ((mKeyCount == DEBUG_KEYS.length) && mIsPatternMatch) {
                    if (keyCode == DEBUG_KEYS[DEBUG_KEYS.length - 1]) {
                        mIsPatternMatch = false;
                        mKeyCount = 0;
                        changeUrlDialog();
                    }
                }
                return false;
            }
        };
        alertDialog.setOnKeyListener(onKeyListener);
    }

    /**
     * Opens a dialog with the current base URL already filled in; OK saves the trimmed text and
     * dismisses it.
     */
    private void changeUrlDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.url_dialog);
        final EditText urlEdittext = dialog.findViewById(R.id.url_edittext);
        urlEdittext.setText(WarrantyApp.getBaseUrl(this));
        Button okButton = dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEdittext.getText().toString().trim();
                // Blank or whitespace-only input keeps the stored URL.
                if (!url.isEmpty()) {
                    WarrantyApp.setBaseUrl(DialogScreenActivity.this, url);
                }
                Log.d("DialogScreenActivity", "Warranty url is :" + WarrantyApp.getBaseUrl(DialogScreenActivity.this) + WarrantyApp.WARRANTY_REG_URL);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
