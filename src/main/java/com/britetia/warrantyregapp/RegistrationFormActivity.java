/*
 * Collects the form's text fields into a RegInfo, optionally remembers a file the user picks
 * through the system content picker, and hands both to RegistrationReq with this activity as its
 * listener. A submit shows a modal progress dialog that only handleUpdate dismisses. On success
 * the user info screen opens and this form finishes; otherwise an alert explains the failure and
 * the form stays open with its text. The picked Uri and its display name are held in fields
 * between the picker result and the submit, so a submit without a pick passes null for both.
 */
package com.britetia.warrantyregapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Registration form opened by "Now" on the question screen: fills a RegInfo and sends it, with an
 * optional proof-of-purchase file, through RegistrationReq.
 */
public class RegistrationFormActivity extends AppCompatActivity implements RegistrationReqListener {
    /**
     * Request code that ties the picker's answer in onActivityResult back to the choose-file
     * button.
     */
    private static final int PICK_POP_FILE = 1;
    private ProgressDialog mProgress;
    private Uri selectedUri;
    private String fileName;
    private Button mChooseFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_form);
        getSupportActionBar().setTitle(getString(R.string.lable_name));
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the user cannot close it and submit a second time while a request is
        // running.
        mProgress.setCancelable(false);
        mChooseFile = findViewById(R.id.choose_file);
        mChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted, but CATEGORY_OPENABLE limits the choice to content
                // that can be opened as a stream.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, PICK_POP_FILE);
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a Uri, leaves any earlier choice in place.
        if (requestCode == PICK_POP_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selectedUri = data.getData();
            fileName = displayName(selectedUri);
            mChooseFile.setText(fileName);
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    private void submit() {
        RegInfo regInfo = new RegInfo();
        regInfo.setFirstName(text(R.id.first_name));
        regInfo.setLastName(text(R.id.last_name));
        regInfo.setCompany(text(R.id.company));
        regInfo.setAddress1(text(R.id.address1));
        regInfo.setAddress2(text(R.id.address2));
        regInfo.setCity(text(R.id.city));
        regInfo.setState(text(R.id.state));
        regInfo.setCountry(text(R.id.country));
        regInfo.setPostCode(text(R.id.postcode));
        regInfo.setEmail(text(R.id.email));
        regInfo.setPhoneNum(text(R.id.phone));
        regInfo.setmDealerName(text(R.id.dealer_name));
        regInfo.setPurchasedDate(text(R.id.purchase_date));
        mProgress.show();
        new RegistrationReq(this, this, selectedUri, fileName).execute(regInfo);
    }

    /**
     * Trimmed, so a field holding only spaces is sent as an empty string.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void handleUpdate(Boolean status, int result, String message) {
        mProgress.dismiss();
        // A true status means the device was registered. Otherwise a result of 0 shows the
        // listener's message as it is, e.g. "PurchaseDate is required", and any other result shows
        // the generic registration_failed text.
        if (status) {
            startActivity(new Intent(this, UserInfoActivity.class));
            finish();
        } else if (result == 0) {
            ShowDialog.showAlertDialog(this, message);
        } else {
            ShowDialog.showAlertDialog(this, getString(R.string.registration_failed));
        }
    }
}
