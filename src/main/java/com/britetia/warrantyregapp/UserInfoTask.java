/*
 * Fetches warranty registration details for this device in the background and passes them on in
 * two ways. The background step reads the IMEI of slot 0, wraps it in a JSON object, encrypts and
 * URL-encodes it into a query string, and sends a GET request. On the main thread the response's
 * data field is decrypted, dispatched by status to the listener, then rewritten with renamed keys
 * and broadcast to one fixed package. The broadcast goes out whether or not the fetch succeeded,
 * carrying a Status 0 object on failure.
 */
package com.britetia.warrantyregapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.britetia.warrantyregapp.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters passed to execute are never read, because the request depends only on the device
 * IMEI.
 */
public class UserInfoTask extends AsyncTask<RegInfo, Void, String> {

    private static final String CLASS_TAG = UserInfoTask.class.getSimpleName();

    /**
     * mContext object
     */
    private Context mContext;

    /**
     * Status is read from the decrypted response and written into the failure payload, data names
     * the encrypted field of the response envelope, and IMEI names the identifier in the request
     * object.
     */
    private final String STATUS = "Status";
    private final String DATA = "data";
    private final String IMEI = "IMEI";

    private String warrantyInfoResponse = "";

    /**
     * warranty check listener to provide the warranty data
     */
    private WarrantyCheckListener mWarrantyListener;

    /**
     * Constructor to set the Context and warranty listener object
     *
     * @param context Context
     * @param obj Object of warranty listener
     */
    UserInfoTask(Context context, WarrantyCheckListener obj) {
        // The context is held for the task's lifetime and used for the telephony service, the base
        // URL, the network callback and the broadcast.
        mContext = context;
        mWarrantyListener = obj;
    }

    /**
     * Returns the raw response body. It returns an empty string when the query could not be built,
     * when the server answers with anything but 200, or when the connection throws, and
     * onPostExecute treats that empty string as failure.
     */
    @Override
    protected String doInBackground(RegInfo... params) {
        InputStream inputstream=null;
        String result = "";

        Log.d(CLASS_TAG, "doInBackground");
        String dataToSend = getDataValue();
        // An empty query means the IMEI could not be read or the encoding step failed, so no
        // request is made.
        if (dataToSend == null || (dataToSend.isEmpty())) {
            Log.d(CLASS_TAG, "doInBackground:Response is empty");
            return result;
        }
        // The three parts are joined with no separator, so getDataValue must supply the leading
        // question mark.
        String url = WarrantyApp.getBaseUrl(mContext) + WarrantyApp.WARRANTY_INFO_FETCH_URL + dataToSend;
        LogUtils.LOGD(CLASS_TAG, url);
        try {
            // Open connection and fetch the warranty info
            URL url_pass = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url_pass.openConnection();
            urlConnection.setRequestMethod(WarrantyApp.GET_METHOD);
            int rspCode = urlConnection.getResponseCode();
            Log.d(CLASS_TAG, "doInBackground:rspCode is" + rspCode);
            // Any other status code leaves inputstream null, which falls through to the empty
            // result below.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                inputstream = urlConnection.getInputStream();
            }
        } catch (ProtocolException protocolException) {
            LogUtils.LOGD(CLASS_TAG, "exception " + protocolException.getMessage());
        } catch (MalformedURLException malformedURLException) {
            LogUtils.LOGD(CLASS_TAG, "exception " + malformedURLException.getMessage());
        } catch (IOException iOException) {
            LogUtils.LOGD(CLASS_TAG, "exception " + iOException.getMessage());
        }

        if (inputstream != null) {
            result = HttpUtils.convertInputStreamToString(inputstream);
            Log.i(CLASS_TAG, result);
            Log.d(CLASS_TAG, "doInBackground:Response is" + result);
        } else {
            Log.d(CLASS_TAG, "doInBackground:Response is empty");
        }
        return result;
    }

    /**
     * Builds "?data=" followed by the URL-encoded, encrypted JSON object holding the IMEI. It
     * returns an empty string if the IMEI cannot be read or if the JSON or encoding step throws.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private String getDataValue() {
        String imei;
        String returnData = "";
        // Without the permission to read the IMEI, the empty value skips the request.
        try {
            imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getImei(0);
        } catch (SecurityException e) {
            Log.e(CLASS_TAG, e.toString());
            return returnData;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(IMEI, imei);
            returnData = "?data=" + URLEncoder.encode(AESUtil.encrypt(jsonObject.toString().trim()), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(CLASS_TAG, e.toString());
        }
        return returnData;
    }

    /**
     * Runs on the main thread with the result of doInBackground. An empty result, a response
     * without a readable data field, or an empty decryption each report (0, null, false) to the
     * listener. A non-empty decryption goes to parseResponse instead.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        HttpUtils.unRegisterNetworkCallback(mContext);
        String decryptData = "";

        if (result == null || (result.isEmpty())) {
            mWarrantyListener.getWarrantyInfo(0, null, false);
        } else {
            try {
                JSONObject obj = new JSONObject(result);
                // A missing or unreadable data field throws JSONException here, which leaves
                // decryptData empty so the failure branch below runs.
                decryptData = AESUtil.decrypt(obj.getString(DATA));
            } catch (JSONException e1) {
                LogUtils.LOGD(CLASS_TAG, "exception " + e1.getMessage());
            }

            if (decryptData == null || (decryptData.isEmpty())) {
                mWarrantyListener.getWarrantyInfo(0, null, false);
            } else {
                parseResponse(decryptData);
                Log.i(CLASS_TAG, "onPostExecute: response parsed");
            }
        }

        // Every failure path leaves decryptData empty or null, so the broadcast always carries at
        // least {"Status":0}.
        if (TextUtils.isEmpty(decryptData)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(STATUS, 0);
                decryptData = jsonObject.toString();
            } catch (JSONException e1) {
                LogUtils.LOGD(CLASS_TAG, "exception " + e1.getMessage());
            }
        }
        sendBroadCastToScout(decryptData);
    }

    /**
     * Dispatches on the integer Status of the decrypted JSON. A status of 1 copies each listed key
     * that is present into a map, plus the whole text under FullResponse. Statuses -2 and 2 are
     * passed on with no map. Any other value, a missing Status or a parse error reports (0, null,
     * false). Keys absent from the response are left out of the map, and unlisted keys survive
     * only inside FullResponse.
     */
    private void parseResponse(String result) {
        try {
            JSONObject responseObject = new JSONObject(result);
            int status = responseObject.getInt(STATUS);

            if (status == 1) {
                HashMap<String, String> map = new HashMap<>();
                map.put("FullResponse", result);
                if (responseObject.has("IMEI")) {
                    map.put("IMEI", responseObject.getString("IMEI"));
                }
                if (responseObject.has("ExpDate")) {
                    map.put("ExpDate", responseObject.getString("ExpDate"));
                }
                if (responseObject.has("Email")) {
                    map.put("Email", responseObject.getString("Email"));
                }
                if (responseObject.has("FName")) {
                    map.put("FName", responseObject.getString("FName"));
                }
                if (responseObject.has("LName")) {
                    map.put("LName", responseObject.getString("LName"));
                }
                if (responseObject.has("Phone")) {
                    map.put("Phone", responseObject.getString("Phone"));
                }
                if (responseObject.has("Company")) {
                    map.put("Company", responseObject.getString("Company"));
                }
                if (responseObject.has("Address1")) {
                    map.put("Address1", responseObject.getString("Address1"));
                }
                if (responseObject.has("Address2")) {
                    map.put("Address2", responseObject.getString("Address2"));
                }
                if (responseObject.has("City")) {
                    map.put("City", responseObject.getString("City"));
                }
                if (responseObject.has("State")) {
                    map.put("State", responseObject.getString("State"));
                }
                if (responseObject.has("Country")) {
                    map.put("Country", responseObject.getString("Country"));
                }
                if (responseObject.has("Postcode")) {
                    map.put("Postcode", responseObject.getString("Postcode"));
                }
                if (responseObject.has("PurchaseDate")) {
                    map.put("PurchaseDate", responseObject.getString("PurchaseDate"));
                }
                if (responseObject.has("BootTime")) {
                    map.put("BootTime", responseObject.getString("BootTime"));
                }
                if (responseObject.has("DealerName")) {
                    map.put("DealerName", responseObject.getString("DealerName"));
                }
                mWarrantyListener.getWarrantyInfo(1, map, true);
            } else if (status == -2) {
                mWarrantyListener.getWarrantyInfo(-2, null, true);
            } else if (status == 2) {
                mWarrantyListener.getWarrantyInfo(2, null, true);
            } else {
                mWarrantyListener.getWarrantyInfo(0, null, false);
            }
        } catch (JSONException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
            mWarrantyListener.getWarrantyInfo(0, null, false);
        }
    }

    /**
     * Rewrites the payload's keys, then broadcasts it with a fixed action; setPackage limits
     * delivery to receivers in that one package. IsWarrantyInfoAvailable is always true, so
     * receivers must read Status inside WarrantyInfo to tell failure from success.
     */
    void sendBroadCastToScout(String warrantyInfo) {
        LogUtils.LOGD(CLASS_TAG, "sendBroadCastToScout()");
        String checkedResponse = correctTheKeys(warrantyInfo);
        Intent intent = new Intent();
        intent.setAction("com.sonim.scout.WARRANTY_INFO");
        intent.setPackage("com.sonim.scout");
        intent.putExtra("IsWarrantyInfoAvailable", true);
        intent.putExtra("WarrantyInfo", checkedResponse);
        mContext.sendBroadcast(intent);
    }

    /**
     * Only Status 1 payloads are rewritten. Company, the two address lines, Postcode, Phone and
     * ExpDate are trimmed and moved to new key names, PurchaseDate is reformatted in place, and
     * the device fields are dropped. Other statuses, or text that is not a JSON object with an
     * integer Status, are returned unchanged.
     */
    private String correctTheKeys(String warrantyResponse) {
        // this method changes the key names to the format expected by Scout
        try {
            JSONObject jsonObject = new JSONObject(warrantyResponse);
            if (1 == jsonObject.getInt(STATUS)) {
                jsonObject.put("CompanyName", jsonObject.optString("Company").trim());
                jsonObject.remove("Company");
                String address2 = jsonObject.optString("Address2").trim();
                // A blank Address2 or one holding the literal text null is treated as absent.
                if (TextUtils.isEmpty(address2) || "null".equalsIgnoreCase(address2)) {
                    address2 = "";
                }
                // The parts are joined with no separator, so a non-empty Address2 runs straight on
                // from Address1.
                String companyAddress = jsonObject.optString("Address1").trim() + address2;
                jsonObject.put("CompanyAddress", companyAddress);
                jsonObject.remove("Address1");
                jsonObject.remove("Address2");
                jsonObject.put("ZipCode", jsonObject.optString("Postcode").trim());
                jsonObject.remove("Postcode");
                jsonObject.put("PhoneNumber", jsonObject.optString("Phone").trim());
                jsonObject.remove("Phone");
                // An unparseable date comes back as the trimmed input, so the original text is
                // kept.
                jsonObject.put("PurchaseDate", changePurchaseDateFormat(jsonObject.optString("PurchaseDate").trim()));
                jsonObject.put("WarrantyExpiryDate", jsonObject.optString("ExpDate").trim());
                jsonObject.remove("ExpDate");
                jsonObject.remove("Model");
                jsonObject.remove("BootTime");
                jsonObject.remove("IMEI");
                jsonObject.remove("IMEI2");

                warrantyResponse = jsonObject.toString();
            }
        } catch (JSONException e1) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e1.getMessage());
        }
        return warrantyResponse;
    }


    /**
     * Converts a hyphen-separated day, English month abbreviation and four-digit year into eight
     * digits ordered year, month, day. Input that cannot be parsed is returned as given.
     */
    private String changePurchaseDateFormat(String purchasedDate) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Date purchasedDateFormat = simpleDateFormat.parse(purchasedDate);
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            purchasedDate = simpleDateFormat1.format(purchasedDateFormat).trim();
        } catch (ParseException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
        }
        return purchasedDate;
    }
}
