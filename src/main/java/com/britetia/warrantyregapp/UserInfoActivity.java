/*
 * Shows the warranty registration record for this device and can refresh it from the server. On
 * first launch, when no activation date is stored, it picks a data route through HttpUtils and
 * runs a UserInfoTask, whose result comes back through getWarrantyInfo. That result is saved
 * through SaveRegData and SharedPreferences, then read back to fill the views. Later launches take
 * the stored record from SaveRegData without any network call. The progress dialog, the 30-second
 * timer and the connectivity listener share state, so a request over the CBS route either starts
 * the task or ends in a no-internet alert. A hidden key sequence opens a dialog that edits the
 * base URL.
 */
package com.britetia.warrantyregapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.britetia.warrantyregapp.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class UserInfoActivity extends AppCompatActivity implements WarrantyCheckListener {
    private static final String CLASS_TAG = UserInfoActivity.class.getSimpleName();
    private final String NULL = "null";
    /**
     * Written by icbsConnectivityListener and read by the timer thread after 30 seconds; a true
     * value stops the timer from showing the no-internet alert.
     */
    private boolean isConnectedToCBS = false;
    /**
     * Reset to false before each fetch attempt and set to true when a UserInfoTask starts, so
     * startTimerTask only schedules the timeout while no task has run in that attempt.
     */
    private boolean isExecutedTask = false;

    private Typeface HelveticaNeue_Font;
    private Typeface HelveticaNeue_Bold_Font;

    private TextView mUserInfoLable;
    private TextView mDeviceInfoLable;
    private TextView mDeviceTypeLable;
    private TextView mModelLable;
    private TextView mPurchasedDateLable;
    private TextView mActivationDateLable;
    private TextView mAddressLable;
    private TextView mExpiresDateLable;
    private TextView mDealerNameLable;
    private TextView mNameLable;
    private TextView mCompanyLable;
    private TextView mEmailLable;
    private TextView mPhoneNumberLable;
    private TextView mName;
    private TextView mCompany;
    private TextView mAddress;
    private TextView mPhoneNumber;
    private TextView mEmail;
    private TextView mPurchasedDate;
    private TextView mDeviceId;
    private TextView mModel;
    private TextView mActivationDate;
    private TextView mExpiresDate;
    private TextView mDealerName;

    private View mEmptyView;

    private ProgressDialog mProgress;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private UserInfoTask userInfo;

    // Key sequence that opens the base URL dialog
    private final int[] DEBUG_KEYS = {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6};
    /**
     * Equals 4 for the five debug keys, so the last key only counts when the event's repeat count
     * reaches 4, which means that key must be held down.
     */
    private final int mKeyRepeatCount = DEBUG_KEYS.length - 1;
    private boolean mIsPatternMatch = false;
    /**
     * Index of the next expected key in DEBUG_KEYS, from 0 to 5; it reaches 5 only for the moment
     * before onKeyDown resets it and opens the dialog.
     */
    private int mKeyCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The typefaces must load before findviewbyids, which applies them, and getPhoneType and
        // getModel must run after it because they write into the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        HelveticaNeue_Font = Typeface.createFromAsset(getAssets(), WarrantyApp.HelveticaNeue);
        HelveticaNeue_Bold_Font = Typeface.createFromAsset(getAssets(), WarrantyApp.HelveticaNeue_bold);
        findviewbyids();
        getSupportActionBar().setTitle(getString(R.string.lable_name));
        getPhoneType();
        getModel();
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.please_wait));
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        SharedPreferences mPrefs = getSharedPreferences("WarrantyRegApp", MODE_PRIVATE);
        String activation_date = mPrefs.getString("BootTime", "");
        Log.d(CLASS_TAG, "activation_date: " + activation_date);
        // A non-empty BootTime marks a record already saved by writeDates, so the stored data is
        // shown and broadcast without contacting the server. If the server returned no activation
        // time, the value stored is empty and the next launch fetches again.
        if (activation_date.length() != 0) {
            RegInfo userInfo = SaveRegData.readData(UserInfoActivity.this);
            UserInfoTask userInfoTask = new UserInfoTask(this, UserInfoActivity.this);
            userInfoTask.sendBroadCastToScout(userInfo.getFullResponse());
            readWarrantyInfo(userInfo);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mProgress.show();
            // The listener is passed in so that a CBS connection reported later can start the task
            // through connectedToCBS.
            String dataTo = HttpUtils.dataConnectedTo(this, icbsConnectivityListener);
            isExecutedTask = false;
            // DefaultData starts the request at once. CBS waits for the listener, with a 30-second
            // timeout. Any other result dismisses the spinner and reports no internet.
            if ("DefaultData".equalsIgnoreCase(dataTo)) {
                startUserInfoTask();
            } else if ("CBS".equalsIgnoreCase(dataTo)) {
                startTimerTask();
            } else {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                ShowDialog.showAlertDialog(this, getString(R.string.internet_not_availble));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                mKeyCount = 0;
                mIsPatternMatch = false;
            }
        } else if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (mKeyCount < DEBUG_KEYS.length - 1) &&
                (DEBUG_KEYS[mKeyCount] == keyCode)) {
            mKeyCount++;
            mIsPatternMatch = true;
        } else if ((event.getRepeatCount() == mKeyRepeatCount) &&
                (mKeyCount == DEBUG_KEYS.length - 1) &&
                (DEBUG_KEYS[mKeyCount] == keyCode)) {
            mKeyCount++;
            mIsPatternMatch = true;
        } else if (((event.getAction() != KeyEvent.ACTION_MULTIPLE) &&
                (event.getAction() == KeyEvent.ACTION_DOWN) && (DEBUG_KEYS[mKeyCount] != keyCode)) || (KeyEvent.KEYCODE_ENTER == keyCode)) {
            mKeyCount = 0;
            mIsPatternMatch = false;
            return isConsumed;
        }
        // All three checks hold only right after the third branch, and the count is cleared here
        // before the dialog opens, so the next key starts a fresh sequence.
        if (mKeyCount == DEBUG_KEYS.length && mIsPatternMatch && keyCode == DEBUG_KEYS[DEBUG_KEYS.length - 1]) {
            mIsPatternMatch = false;
            mKeyCount = 0;
            changeUrlDialog();
        }
        isConsumed = super.onKeyDown(keyCode, event);
        return isConsumed;
    }

    private void changeUrlDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.url_dialog);
        final EditText urlEdittext = dialog.findViewById(R.id.url_edittext);
        // The field is filled with the current base URL, so pressing OK unchanged stores the same
        // value.
        urlEdittext.setText(WarrantyApp.getBaseUrl(UserInfoActivity.this));
        Button okButton = dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEdittext.getText().toString().trim();
                // Blank or whitespace-only input keeps the old base URL; the log still prints the
                // URL in effect joined with the registration path.
                if (!url.isEmpty()) {
                    WarrantyApp.setBaseUrl(UserInfoActivity.this, url);
                }
                Log.d(CLASS_TAG, "Warranty url is :" + WarrantyApp.getBaseUrl(UserInfoActivity.this) + WarrantyApp.WARRANTY_REG_URL);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setUserData(RegInfo userInfo) {
        // The first and last names are joined with one space, so the name field shows a single
        // space when both are empty.
        mName.setText(userInfo.getFirstName() + " " + userInfo.getLastName());
        mCompany.setText(userInfo.getCompany());
        setAddress(userInfo);
        mPhoneNumber.setText(userInfo.getPhoneNum());
        mEmail.setText(userInfo.getEmail());
        mPurchasedDate.setText(userInfo.getPurchasedDate());
        mDeviceId.setText(userInfo.getDevId());
        mDealerName.setText(userInfo.getmDealerName());
    }

    private void setAddress(RegInfo userInfo) {
        // Address2 is added only when it is non-empty. For example, Address1 "A", empty Address2,
        // City "C", State "S", Country "N" and PostCode "P" give "A, C, S, N- P".
        String address = userInfo.getAddress1();
        if (userInfo.getAddress2().length() > 0) {
            address = address + ", " + userInfo.getAddress2();
        }
        address = address + ", " + userInfo.getCity() + ", " + userInfo.getState() + ", " + userInfo.getCountry() + "- " + userInfo.getPostCode();
        mAddress.setText(address);
    }

    private void getModel() {
        // The model comes from the build properties, not from the server record, so it is set once
        // in onCreate and never changes on refresh.
        mModel.setText(Build.MODEL);
    }

    private void findviewbyids() {
        mUserInfoLable = findViewById(R.id.userInformationLable);
        mUserInfoLable.setTypeface(HelveticaNeue_Bold_Font);
        mDeviceInfoLable = findViewById(R.id.deviceInformationLable);
        mDeviceInfoLable.setTypeface(HelveticaNeue_Bold_Font);
        mName = findViewById(R.id.name_id);
        mNameLable = findViewById(R.id.nameLable);
        mName.setTypeface(HelveticaNeue_Font);
        mNameLable.setTypeface(HelveticaNeue_Font);
        mCompany = findViewById(R.id.company_name_id);
        mCompanyLable = findViewById(R.id.companyLable);
        mCompany.setTypeface(HelveticaNeue_Font);
        mCompanyLable.setTypeface(HelveticaNeue_Font);
        mAddress = findViewById(R.id.addres_id);
        mAddressLable = findViewById(R.id.addressLable);
        mAddress.setTypeface(HelveticaNeue_Font);
        mAddressLable.setTypeface(HelveticaNeue_Font);
        mEmail = findViewById(R.id.email_id);
        mEmailLable = findViewById(R.id.emailLable);
        mEmail.setTypeface(HelveticaNeue_Font);
        mEmailLable.setTypeface(HelveticaNeue_Font);
        mPhoneNumber = findViewById(R.id.ph_number_id);
        mPhoneNumberLable = findViewById(R.id.phoneLable);
        mPhoneNumber.setTypeface(HelveticaNeue_Font);
        mPhoneNumberLable.setTypeface(HelveticaNeue_Font);
        mPurchasedDate = findViewById(R.id.purchase_time_id);
        mPurchasedDateLable = findViewById(R.id.purchedOnLable);
        mPurchasedDate.setTypeface(HelveticaNeue_Font);
        mPurchasedDateLable.setTypeface(HelveticaNeue_Font);
        mDeviceTypeLable = findViewById(R.id.device_idlable);
        mDeviceId = findViewById(R.id.device_user_id);
        mDeviceTypeLable.setTypeface(HelveticaNeue_Font);
        mDeviceId.setTypeface(HelveticaNeue_Font);
        mModel = findViewById(R.id.devicemodel_id);
        mModelLable = findViewById(R.id.deviceModelLable);
        mModel.setTypeface(HelveticaNeue_Font);
        mModelLable.setTypeface(HelveticaNeue_Font);
        mActivationDate = findViewById(R.id.activate_time_id);
        mActivationDateLable = findViewById(R.id.activatedOnLable);
        mActivationDate.setTypeface(HelveticaNeue_Font);
        mActivationDateLable.setTypeface(HelveticaNeue_Font);
        mExpiresDate = findViewById(R.id.expire_time_id);
        mExpiresDateLable = findViewById(R.id.expriesOnLable);
        mExpiresDate.setTypeface(HelveticaNeue_Font);
        mExpiresDateLable.setTypeface(HelveticaNeue_Font);
        mDealerName = findViewById(R.id.delaer_nameTextview);
        mDealerNameLable = findViewById(R.id.dealerLable);
        mDealerName.setTypeface(HelveticaNeue_Font);
        mDealerNameLable.setTypeface(HelveticaNeue_Font);
        mEmptyView = findViewById(R.id.emprtyID);
        // The placeholder view stays visible until a stored record is shown or a server reply
        // arrives.
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void getPhoneType() {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // GSM phones label the device ID as IMEI; every other phone type gets the MEID label.
        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            mDeviceTypeLable.setText(getString(R.string.imei));
        } else {
            mDeviceTypeLable.setText(getResources().getString(R.string.hex_meid));
        }
    }

    @Override
    public void getWarrantyInfo(int response, HashMap<String, String> obj, boolean status) {
        mProgress.dismiss();
        mEmptyView.setVisibility(View.GONE);
        if (response == 1) {
            if (obj != null && status) {
                if (obj.size() > 0) {
                    writeWarrantyInfo(obj);
                }
            }
        } else if (response == 2) {
            ShowDialog.showAlertDialog(this, getString(R.string.verification_pending));
        }else if(response==-2){
            ShowDialog.showAlertDialog(this, getString(R.string.error_imei_blocked));
        } else {
            ShowDialog.showAlertDialog(this, getString(R.string.message_error_unable_to_sync));
        }
    }

    private void writeWarrantyInfo(HashMap<String, String> map) {
        // Maps server keys to a RegInfo. Only PurchaseDate is reformatted, from dd-MMM-yyyy to MMM
        // dd,yyyy, and it becomes empty if it cannot be parsed.
        RegInfo user = new RegInfo();
        user.setFirstName(map.get("FName"));
        user.setLastName(map.get("LName"));
        user.setAddress1(map.get("Address1"));
        user.setAddress2(map.get("Address2"));
        user.setCity(map.get("City"));
        user.setState(map.get("State"));
        user.setCountry(map.get("Country"));
        user.setCompany(map.get("Company"));
        user.setPostCode(map.get("Postcode"));
        user.setEmail(map.get("Email"));
        user.setPhoneNum(map.get("Phone"));
        user.setDevId(map.get("IMEI"));
        user.setPurchasedDate(convertdateformate(map.get("PurchaseDate"), "dd-MMM-yyyy"));
        user.setmDealerName(map.get("DealerName"));
        user.setFullResponse(map.get("FullResponse"));
        // The record is saved and then read back through SaveRegData before display, so the screen
        // shows exactly what a later launch will load.
        SaveRegData.writeData(UserInfoActivity.this, user);
        // Writing BootTime here is what lets onCreate skip the network on later launches.
        writeDates(map.get("BootTime"), map.get("ExpDate"));
        RegInfo userInfo = SaveRegData.readData(this);
        readWarrantyInfo(userInfo);

    }

    private ICBSConnectivityListener icbsConnectivityListener=new ICBSConnectivityListener() {
        // Only a true value acts. It cancels the pending timeout and starts the task, so the
        // no-internet alert from the timer cannot follow a successful CBS connection.
        @Override
        public void connectedToCBS(boolean isCBS) {
            LogUtils.LOGD(CLASS_TAG, "connectedToCBS(), connectedToCBS: " + isCBS);
            isConnectedToCBS = isCBS;
            if (isConnectedToCBS) {
                if (mTimerTask != null)
                    mTimerTask.cancel();
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                }
                startUserInfoTask();
            }
        }
    };

    private void readWarrantyInfo(RegInfo userInfo) {
        setUserData(userInfo);
        readDates();
    }

    /**
     * Both values are stored already formatted for display, so readDates can copy them straight
     * into the views.
     */
    private void writeDates(String activationTime, String warrantyTime) {
        SharedPreferences mPrefs = getSharedPreferences("WarrantyRegApp", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        // activationTime is epoch milliseconds sent as text; ExpDate arrives as yyyyMMdd. Both
        // come out as MMM dd,yyyy.
        editor.putString("BootTime", convertLongToDate(activationTime));
        editor.putString("ExpDate", convertdateformate(warrantyTime, "yyyyMMdd"));
        editor.commit();
    }

    private String convertLongToDate(String activationTime) {
        Log.d(CLASS_TAG, "convertLongToDate: activationTime :" + activationTime);
        String dateString = "";
        // Null, empty and the literal text "null" all yield an empty string and leave the
        // activation date blank.
        if (activationTime!=null && !activationTime.isEmpty() && !activationTime.equals(NULL)) {
            Date date = new Date(Long.parseLong(activationTime));
            // No locale is given, so month names follow the device default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
            dateString = sdf.format(date);
        }
        Log.d(CLASS_TAG, "convertLongToDate: activationTime formatted :" + dateString);
        return dateString;
    }

    private void readDates() {
        SharedPreferences mPrefs = getSharedPreferences("WarrantyRegApp", MODE_PRIVATE);
        mActivationDate.setText(mPrefs.getString("BootTime", ""));
        mExpiresDate.setText(mPrefs.getString("ExpDate", ""));
    }

    private String convertdateformate(String datestr, String inputdateformat) {
        String outdatestr = "";
        if (datestr != null && !datestr.isEmpty()) {
            // Input is parsed with English month names, so dd-MMM-yyyy values such as "Mar" parse
            // on any device; the output uses the default locale. Null, empty or unparseable input
            // returns an empty string.
            SimpleDateFormat sf = new SimpleDateFormat(inputdateformat, Locale.ENGLISH);
            try {
                Date date = sf.parse(datestr);

                SimpleDateFormat sf1 = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
                outdatestr = sf1.format(date);
            } catch (ParseException e) {
                LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
            }
        }
        return outdatestr;
    }

    private void startTimerTask() {
        // Runs only when no UserInfoTask has started in this attempt. The task runs once after
        // 30 seconds and raises the no-internet alert only if the listener has not reported a CBS
        // connection by then.
        if (!isExecutedTask) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    LogUtils.LOGD(CLASS_TAG, "startTimerTask(), isConnectedToCBS: " + isConnectedToCBS);
                    if (!isConnectedToCBS) {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                        // Alert dialogs must be created on the UI thread, and the timer runs this
                        // code on its own thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowDialog.showAlertDialog(UserInfoActivity.this, getString(R.string.internet_not_availble));
                            }
                        });
                    }
                }
            };
            mTimer = new Timer();
            mTimer.schedule(mTimerTask, HttpUtils.CBS_REQUEST_WAIT_TIME);
        }
    }

    private void startUserInfoTask() {
        // Only one request runs at a time: a new task starts only when none exists or the last one
        // is FINISHED, so a refresh while a task is pending or running is ignored.
        if (userInfo==null || userInfo.getStatus() == AsyncTask.Status.FINISHED) {
            isExecutedTask = true;
            userInfo = new UserInfoTask(this, this);
            userInfo.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isReturn = false;
        switch (item.getItemId()) {
            case R.id.menuRefresh:
                mProgress.show();
                // Refresh follows the same three-way route choice as the first launch and always
                // consumes the menu event. A CBS connection reported for an earlier fetch does not
                // count for this one.
                isConnectedToCBS = false;
                String dataTo = HttpUtils.dataConnectedTo(this, icbsConnectivityListener);
                isExecutedTask = false;
                if ("DefaultData".equalsIgnoreCase(dataTo)) {
                    startUserInfoTask();
                } else if ("CBS".equalsIgnoreCase(dataTo)) {
                    startTimerTask();
                } else {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                    ShowDialog.showAlertDialog(this, getString(R.string.internet_not_availble));
                }
                isReturn = true;
                break;
        }
        // Only the refresh item is handled here; other items go to the superclass.
        return isReturn || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops a pending timeout alert from appearing after the activity is
        // gone, and the spinner is dismissed for the same reason.
        if (mTimerTask != null)
            mTimerTask.cancel();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}
