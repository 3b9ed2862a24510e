/*
 * Sends the device's boot details to the server in the background and turns the reply into a
 * registration result. doInBackground reads both IMEIs and the model into fields, builds the JSON
 * from them, and posts it through bootInfoPost. On the "CBS" route it first spins until the
 * connectivity listener reports a connection or the timer ends the wait. bootInfoPost encrypts the
 * body and decrypts the reply's data field. On the UI thread, onPostExecute maps Status and
 * Registered to preference flags and a result code, unregisters the network callback and calls the
 * listener.
 */
package com.britetia.warrantyregapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.britetia.warrantyregapp.utils.LogUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistraionCheck extends AsyncTask<String,Void,String> {
    private static final String CLASS_TAG = RegistraionCheck.class.getSimpleName();
    private RegistrationCheckListener mListener;
    private Context mContext;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Result codes handed to the listener; onPostExecute uses -1 when no usable reply came back.
     */
    private final int LAUNCH_APPLICATION = 0;
    private final int SHOW_NOTIFICATION = 1;
    private final int CONTACT_SONIM_FOR_REGISTRATION = 2;
    private final int VERIFICATION_PENDING = 3;
    // written from other threads while doInBackground busy-waits on them
    private volatile boolean isConnectedToCBS;
    /**
     * Set by the connectivity listener once a connection is reported; startTimerTask reads it to
     * skip arming the timer.
     */
    private boolean isExecutedTask;
    /**
     * Ends the wait without a connection: set by the timer task after CBS_REQUEST_WAIT_TIME, or at
     * once by startTimerTask when the connection came first.
     */
    private volatile boolean isTimerStopped;
    private String model = "";
    private JSONObject jsonObject = null;
    private String IMEI1 = "";
    private String IMEI2 = "";
    private final String STATUS = "Status";
    private final String REGISTERED = "Registered";
    private final String DATA = "data";
    private final String BOOT_TIME = "BootTime";
    /**
     * Status 1 means the reply carries no stored boot time; Status -1 means it carries one under
     * BootTime.
     */
    private final int BOOT_INFO_NOT_AVAILABLE = 1;
    private final int BOOT_INFO_AVAILABLE = -1;
    /**
     * Registered value 1; onPostExecute treats 2 as pending and any other or missing value as not
     * registered.
     */
    private final int IMEI_REGISTERED = 1;
    private Long mFirstBootTime;

    /**
     * The context serves telephony, preferences and connectivity; the listener is called on the UI
     * thread from onPostExecute.
     */
    public RegistraionCheck(Long firstBootTime, RegistrationCheckListener listener, Context context) {
        mListener = listener;
        mFirstBootTime = firstBootTime;
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // An empty response makes onPostExecute report status false with code -1.
        String response = "";
        // Without the permission to read the IMEIs, nothing is posted and the response stays "".
        try {
            getImeiSIM();
        } catch (SecurityException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
            return response;
        }
        // The model must be set before getJsonObject, which copies it together with the IMEIs.
        model = Build.MODEL;
        try {
            // On a JSONException jsonObject stays null and nothing is posted.
            jsonObject = getJsonObject();
        } catch (JSONException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
        }

        if (jsonObject != null && jsonObject.length() > 0) {
            try {
                // Cleared before the listener is handed over, which may report a connection at
                // once. startTimerTask checks it to decide whether to arm the timer.
                isExecutedTask = false;
                // Only "DefaultData" and "CBS" lead to a post; any other value leaves the response
                // empty.
                String dataConnectedTo = HttpUtils.dataConnectedTo(mContext,icbsConnectivityListener);
                if ("DefaultData".equalsIgnoreCase(dataConnectedTo)) {
                    response = bootInfoPost(jsonObject.toString());
                } else if ("CBS".equalsIgnoreCase(dataConnectedTo)) {
                    // wait until connected to CBS or the timer expires
                    startTimerTask();
                    // Both flags are volatile, so this loop sees writes from the timer and
                    // listener threads; if the connection was reported before startTimerTask ran,
                    // the loop exits at once.
                    while (!(isConnectedToCBS) && !(isTimerStopped)) {

                    }

                    // Posts whether the wait ended by a connection or by the timeout.
                    response = bootInfoPost(jsonObject.toString());
                }
            } catch (IOException e) {
                // The response is assigned only after bootInfoPost returns, so a failed post
                // leaves it empty.
                LogUtils.LOGD(CLASS_TAG, "onHandleIntent: exceptionon api call" + e.toString());
            }
        }

        LogUtils.LOGD(CLASS_TAG, "boot info response is :" + response);
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        boolean status = false;
        int isRegistered =-1;
        // Registered defaults to 0 when the key is absent, which selects the not-registered
        // branch.
        int responseStatus, responseIsRegistered = 0;
        if (response != null && !response.isEmpty()) {
            SharedPreferences loginPreferences = mContext.getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor loginPrefsEditor = loginPreferences.edit();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing Status throws JSONException; nothing is applied, and the listener gets
                // false and -1.
                responseStatus = jsonObject.getInt(STATUS);
                if (jsonObject.has(REGISTERED)) {
                    responseIsRegistered = jsonObject.getInt(REGISTERED);
                }
                // Status 1: Registered 1 sets both registered keys and gives code 2, Registered 2
                // marks pending and gives code 3, and anything else gives code 0.
                if (responseStatus == BOOT_INFO_NOT_AVAILABLE) {
                    if (responseIsRegistered == IMEI_REGISTERED) {
                        loginPrefsEditor.putBoolean("isAlreadyActivated", true);
                        loginPrefsEditor.putBoolean("isRegistered", true);
                        loginPrefsEditor.putBoolean("isregistered", true);
                        isRegistered = CONTACT_SONIM_FOR_REGISTRATION;

                    } else if (responseIsRegistered == 2) {      //Verification pending
                        loginPrefsEditor.putBoolean("isAlreadyActivated", true);
                        loginPrefsEditor.putBoolean("isRegistered", false);
                        loginPrefsEditor.putBoolean("isPending", true);
                        isRegistered = VERIFICATION_PENDING;
                    } else {
                        loginPrefsEditor.putBoolean("isAlreadyActivated", true);
                        loginPrefsEditor.putBoolean("isRegistered", false);

                        isRegistered = LAUNCH_APPLICATION;
                    }
                    // Edits are saved only here or in the other branch, so a reply that fails
                    // parsing leaves the stored preferences untouched.
                    loginPrefsEditor.apply();
                    status = true;
                } else if (responseStatus == BOOT_INFO_AVAILABLE) {

                    // Example: with Status -1, BootTime "12345" and Registered 0, firstboottime
                    // becomes 12345, isRegistered false, the code is 1 and status is true.
                    String oldTimeStamp = jsonObject.getString(BOOT_TIME);
                    Long oldTimeStampLong = Long.parseLong(oldTimeStamp);
                    LogUtils.LOGD(CLASS_TAG, "response13");

                    loginPrefsEditor.putLong("firstboottime", oldTimeStampLong);
                    if (responseIsRegistered == IMEI_REGISTERED) {
                        loginPrefsEditor.putBoolean("isAlreadyActivated", true);
                        loginPrefsEditor.putBoolean("isRegistered", true);
                        loginPrefsEditor.putBoolean("isregistered", true);
                        isRegistered = CONTACT_SONIM_FOR_REGISTRATION;

                    } else if (responseIsRegistered == 2) {
                        loginPrefsEditor.putBoolean("isAlreadyActivated", true);
                        loginPrefsEditor.putBoolean("isRegistered", false);
                        loginPrefsEditor.putBoolean("isPending", true);
                        isRegistered = VERIFICATION_PENDING;
                    } else {
                        loginPrefsEditor.putBoolean("isAlreadyActivated", true);
                        loginPrefsEditor.putBoolean("isRegistered", false);

                        // Unlike the Status 1 branch, an unregistered device here gets code 1
                        // instead of 0.
                        isRegistered = SHOW_NOTIFICATION;
                    }
                    loginPrefsEditor.apply();
                    status = true;
                }
            } catch (JSONException e) {
                LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
            }
        }
        LogUtils.LOGD(CLASS_TAG, "onPostExecute: result=" + status + ", isRegistered=" + isRegistered);
        // Runs for every outcome, before the listener is told the result.
        HttpUtils.unRegisterNetworkCallback(mContext);
        mListener.onComplete(status,isRegistered);
    }

    private String bootInfoPost(String data) throws IOException {
        String response = "";
        // The trimmed JSON is encrypted and then URL-encoded, so the body is plain ASCII in the
        // form data=<value>.
        String encryptedData = AESUtil.encrypt(data.trim());
        String dataToSend;
        dataToSend = "data=" + URLEncoder.encode(encryptedData, "UTF-8");
        URL url = new URL(WarrantyApp.getBaseUrl(mContext) + WarrantyApp.BOOTTIME_INFO_URL);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply counts as a non-200 response and yields an
        // empty result.
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setRequestMethod(WarrantyApp.POST_METHOD);
        urlConnection.setRequestProperty(WarrantyApp.CONTENT_TYPE, WarrantyApp.CONTENT_TYPE_VALUE);
        urlConnection.setRequestProperty(WarrantyApp.CHARSET, "UTF-8");
        // Because the body is ASCII, its byte count equals its character count, matching the
        // single bytes writeBytes sends for each char.
        urlConnection.setRequestProperty(WarrantyApp.CONTENT_LENGTH, Integer.toString(dataToSend.getBytes().length));
        urlConnection.connect();
        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
        dos.writeBytes(dataToSend);
        dos.flush();
        dos.close();
        int responseCode = urlConnection.getResponseCode();
        // Only an HTTP 200 reply is read; any other code returns "".
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = urlConnection.getInputStream();

            if (inputStream != null) {
                String resp = HttpUtils.convertInputStreamToString(inputStream);
                if (resp != null && !resp.isEmpty()) {
                    response = getResponse(resp);
                }
            }
        }

        return response;
    }
    /**
     * Expects a JSON reply whose data field holds the encrypted payload, and returns its
     * decryption; a reply without that field gives "".
     */
    private String getResponse(String resp) {
        String result = "";
        Log.d(CLASS_TAG,"getResponse resp is:"+resp);
        if (resp != null) {
            try {
                JSONObject jsonObject = new JSONObject(resp);
                String encryptedData = jsonObject.getString(DATA);
                result = AESUtil.decrypt(encryptedData);
                Log.d(CLASS_TAG,"parseRegistrationResponse decrypted resp is:"+result);
            } catch (JSONException e) {
                LogUtils.LOGD(CLASS_TAG,"exception "+e.getMessage());
            }
        }
        return result;
    }

    /**
     * Relies on getImeiSIM and the model assignment having run first, since it copies those
     * fields.
     */
    private JSONObject getJsonObject() throws JSONException {
        JSONObject boottimeJsonObject = new JSONObject();
        boottimeJsonObject.put("IMEI", IMEI1);
        boottimeJsonObject.put("IMEI2", IMEI2);
        boottimeJsonObject.put("Model", model);
        boottimeJsonObject.put("Boot", mFirstBootTime);
        return boottimeJsonObject;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void getImeiSIM() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        IMEI1 = telephonyManager.getImei(0);
        IMEI2 = telephonyManager.getImei(1);
    }

    /**
     * Clears isTimerStopped, then either arms a one-shot timer or, if the connection was already
     * reported, ends the wait at once.
     */
    private void startTimerTask() {
        isTimerStopped = false;
        if (!isExecutedTask) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    LogUtils.LOGD(CLASS_TAG, "....startTimerTask()...isConnectedToCBSS " + isConnectedToCBS);
                    isTimerStopped = true;
                    // Cancelling its own Timer lets that timer's thread end after the task.
                    mTimer.cancel();
                }
            };
            mTimer = new Timer();
            // The upper bound on the CBS wait.
            mTimer.schedule(mTimerTask, HttpUtils.CBS_REQUEST_WAIT_TIME);
        } else {
            isTimerStopped = true;
        }

    }

    /**
     * A true report stops the pending timeout so it cannot fire later and records the connection;
     * a false report only clears the flag and the wait goes on.
     */
    private ICBSConnectivityListener icbsConnectivityListener = new ICBSConnectivityListener() {
        @Override
        public void connectedToCBS(boolean connectedToCBS) {
            Log.d(CLASS_TAG, "connectedToCBS(), connectedToCBS: " + connectedToCBS);
            isConnectedToCBS = connectedToCBS;
            if (connectedToCBS) {
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                }
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                }
                isExecutedTask = true;

            }
        }
    };
}
