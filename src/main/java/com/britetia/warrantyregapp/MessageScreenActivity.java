/*
 * Shows a caller-chosen message and hides the action bar. onKeyDown counts progress through
 * DEBUG_KEYS in mKeyCount and restarts on a wrong key or Enter. When the whole sequence is seen,
 * it resets its state and opens changeUrlDialog, whose OK button saves a non-empty url through
 * WarrantyApp.
 */
package com.britetia.warrantyregapp;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows the message passed in the intent; a hidden key
 * sequence opens a dialog to change the base url.
 */
public class MessageScreenActivity extends AppCompatActivity {

    private static final String CLASS_TAG = MessageScreenActivity.class.getSimpleName();
    private final int[] DEBUG_KEYS = {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6};
    /**
     * Equals 4, the repeat count that the auto-repeat event of the last key must carry to finish
     * the sequence.
     */
    private final int mKeyRepeatCount = DEBUG_KEYS.length - 1;
    /**
     * True while the keys seen so far match; checked together with mKeyCount before the dialog
     * opens.
     */
    private boolean mIsPatternMatch = false;
    /**
     * Index into DEBUG_KEYS of the next expected key, from 0 up to 5.
     */
    private int mKeyCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_screen);
        getSupportActionBar().hide();

        TextView messageToShow = findViewById(R.id.text);
        // The extra holds a string resource id, not text, which setText(int) resolves; without the
        // extra the app name resource is shown.
        int message = getIntent().getIntExtra("Message_Id", R.string.app_name);
        messageToShow.setText(message);
    }

    // To show the dialog for changing the warranty registration url
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back clears progress only on its first down event, not on held repeats, and still
        // reaches super so normal back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                mKeyCount = 0;
                mIsPatternMatch = false;
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && mKeyCount < (DEBUG_KEYS.length - 1)
                && DEBUG_KEYS[mKeyCount] == keyCode) {
            // First four keys: each matching down event advances by one, so pressing 7, 0, 6, 1
            // takes mKeyCount from 0 to 4.
            mKeyCount++;
            mIsPatternMatch = true;
        } else if ((event.getRepeatCount() == mKeyRepeatCount && mKeyCount == DEBUG_KEYS.length - 1)
                && DEBUG_KEYS[mKeyCount] == keyCode) {
            // The last key must be held down: its first press and repeats 1 to 3 match no branch
            // and fall through unchanged, and only the event with repeat count 4 moves mKeyCount
            // to 5.
            mKeyCount++;
            mIsPatternMatch = true;
        } else if ((event.getAction() != KeyEvent.ACTION_MULTIPLE
                && event.getAction() == KeyEvent.ACTION_DOWN
                && DEBUG_KEYS[mKeyCount] != keyCode) || KeyEvent.KEYCODE_ENTER == keyCode) {
            // A wrong key on a down event, or Enter at any point, restarts the sequence and
            // returns false without calling super.
            mKeyCount = 0;
            mIsPatternMatch = false;
            return result;
        }

        // A count of 5 means the full sequence was seen; state is reset before the dialog so the
        // next attempt starts again from the first key.
        if (mKeyCount == DEBUG_KEYS.length && mIsPatternMatch
                && keyCode == DEBUG_KEYS[DEBUG_KEYS.length - 1]) {
            mIsPatternMatch = false;
            mKeyCount = 0;
            changeUrlDialog(); //To display the alert for reg url
        }
        result = super.onKeyDown(keyCode, event);

        return result;
    }

    // Alert to change the url
    private void changeUrlDialog() {

        // Title-less dialog prefilled with the current base url.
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
                // A blank entry keeps the stored url, and the dialog still closes.
                if (!url.isEmpty())
                    WarrantyApp.setBaseUrl(MessageScreenActivity.this, url);
                Log.d(CLASS_TAG,"Warranty url is :"
                        +WarrantyApp.getBaseUrl(MessageScreenActivity.this)+ WarrantyApp.WARRANTY_REG_URL );
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
