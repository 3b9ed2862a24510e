/*
 * Runs a warranty registration in the background: doInBackground reads both IMEI slots into
 * fields, builds a JSON body from a RegInfo, encrypts it with AESUtil and URL-encodes it as a
 * data= form value, then popUpload sends it. When a pop file Uri was given, the file is first
 * posted as multipart form data with the first IMEI, and the registration post follows only if
 * that upload's parsed status is 1; without a Uri the registration post is made alone. Both server
 * replies go through parseRegistrationResponse, which decrypts the data field and reads Status,
 * keeping Message when Status is 0. onPostExecute then hands the integer result to the listener on
 * the main thread.
 */
package com.britetia.warrantyregapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.britetia.warrantyregapp.utils.LogUtils;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the pop file and sends the registration data to registration api
 */
public class RegistrationReq extends AsyncTask<RegInfo, Void, Integer> {

    private static final String CLASS_TAG = RegistrationReq.class.getSimpleName();
    private Context mContext;
    private RegistrationReqListener mListener;
    private final String DATA = "data";
    private final String STATUS = "Status";
    private final String MESSAGE = "Message";
    /**
     * Sent as the filename of the multipart file part; when null, the upload is skipped, the
     * result stays 5 and no registration post is made.
     */
    private String fileName = "";
    /**
     * Content Uri of the pop file; null means popUpload posts only the registration data.
     */
    private Uri mSelectedUri = null;
    /**
     * Filled by getImeiSIM before any request is built; IMEI1 is also sent as the imei form field
     * of the file upload.
     */
    private String IMEI1="";
    private String IMEI2="";
    /**
     * Server text from the last reply whose Status was 0; it is never cleared, and it reaches the
     * listener only when the final result is 0.
     */
    private String message = "";
    /**
     * 1 and 0 are Status values read from the decrypted server reply, while 5 is the local default
     * kept when no parseable reply arrives; any other Status integer the server sends is passed
     * through unchanged.
     */
    private final int CONNECTION_ERROR = 5;
    private final int SUCCESS_RESPONSE = 1;
    private final int ERROR_RESPONSE = 0;

    /**
     * This does not block main thread while perfoming io operations
     * Holds the context and listener upon successful service data creation will be sent back
     * Uri selectedUri which has to upload along with pop up info
     * fileName which need to upload along pop file info
     * @param context
     * @param listener
     * @param selectedUri
     * @param fileName
     */
    RegistrationReq(Context context, RegistrationReqListener listener, Uri selectedUri, String fileName) {
        mContext = context;
        mListener = listener;
        mSelectedUri = selectedUri;
        this.fileName =  fileName;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * This called on background thread to perform heavy operation
     * @param regInfo
     * @return
     */
    @Override
    protected Integer doInBackground(RegInfo... regInfo) {

        // Starts as 5 so that a failed IMEI read or an encoding error is reported as a connection
        // error.
        int status = CONNECTION_ERROR;
        // Must run before getRequestJson and popUpload, which read IMEI1 and IMEI2 from these
        // fields. Without the permission to read them, nothing is sent and a connection error is
        // reported.
        try {
            getImeiSIM();
        } catch (SecurityException e) {
            LogUtils.LOGD(CLASS_TAG, e.toString());
            return status;
        }
        // execute must be given at least one RegInfo; only the first is used.
        String data = getRequestJson(regInfo[0]);

        String dataToSend;
        try {
            // The encrypted text is URL-encoded because it is posted as a form value, e.g. a
            // cipher text of ab+c= would go out as data=ab%2Bc%3D.
            dataToSend = DATA + '=' + URLEncoder.encode(AESUtil.encrypt(data.trim()), "UTF-8");
            status = popUpload(dataToSend);
        } catch (UnsupportedEncodingException e) {
            LogUtils.LOGD(CLASS_TAG, e.toString());
        }

        LogUtils.LOGD(CLASS_TAG,"From doInBackground status result is :"+status);
        return status;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // Only a result of 1 counts as success; 0, 5 and any other code give false.
        boolean status = result == SUCCESS_RESPONSE;
        LogUtils.LOGD(CLASS_TAG, "onPostExecute: status="+status+", result="+result);
        // Runs on every outcome, before the listener is told.
        HttpUtils.unRegisterNetworkCallback(mContext);
        // The server message is forwarded only for a Status 0 reply; other codes send an empty
        // string.
        if(result == ERROR_RESPONSE)
            mListener.handleUpdate(status, result, message);
        else
            mListener.handleUpdate(status, result, "");
    }

    /**
     * Get sim slot IMEI information
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getImeiSIM()
    {
        // Slots 0 and 1 are read separately; if a slot returns null, JSONObject.put drops that key
        // from the request instead of sending it.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        IMEI1 = tm.getImei(0);
        IMEI2 = tm.getImei(1);
    }

    /**
     * Converts a date in "MMM dd,yyyy" format to "dd-MMM-yy" format
     * @param purchasedDate
     * @return
     */
    private String getDate(String purchasedDate) {

        String dateStr = "";
        Log.d(CLASS_TAG, "purchasedDate :" + purchasedDate);
        // Locale.ENGLISH makes the month abbreviation parse and print in English whatever the
        // device locale is.
        SimpleDateFormat sf = new SimpleDateFormat("MMM dd,yyyy", Locale.ENGLISH);
        try {
            Date d = sf.parse(purchasedDate);
            // The output pattern keeps day, abbreviated month and only the last two digits of the
            // year.
            sf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
            dateStr = sf.format(d);
        } catch (ParseException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
        }
        // Returned empty when parsing fails, so a badly formatted purchase date is sent as an
        // empty string rather than stopping the request.
        return dateStr;
    }

    /**
     * Forms message request format from warrantyData getting from building info
     * @param data
     * @return
     */
    private String getRequestJson(RegInfo data)
    {
        // Key names match those SaveRegData stores; the IMEI values come from the fields
        // getImeiSIM filled.
        JSONObject warrantyJson = new JSONObject();
        try
        {
            warrantyJson.put("IMEI",IMEI1);
            warrantyJson.put("IMEI2",IMEI2);
            warrantyJson.put("Model", Build.MODEL);
            warrantyJson.put("FName", data.getFirstName());
            warrantyJson.put("LName", data.getLastName());
            warrantyJson.put("Phone",data.getPhoneNum());
            warrantyJson.put("Company",data.getCompany());
            warrantyJson.put("Address1",data.getAddress1());
            warrantyJson.put("Address2",data.getAddress2());
            warrantyJson.put("City",data.getCity());
            warrantyJson.put("State",data.getState());
            warrantyJson.put("Country",data.getCountry());
            warrantyJson.put("Postcode",data.getPostCode());
            warrantyJson.put("PurchaseDate",getDate(data.getPurchasedDate()));
            warrantyJson.put("Email",data.getEmail());
            warrantyJson.put("DealerName",data.getmDealerName());
            // Channel is a fixed 4 in every request.
            warrantyJson.put("Channel", 4);
        }
        catch (JSONException e)
        {
            // On a JSONException the keys added so far are still returned as the request body.
            LogUtils.LOGD(CLASS_TAG,"getRequestJson: exceptio : "+e);
        }

        LogUtils.LOGD(CLASS_TAG, " json is :" + warrantyJson.toString());
        return warrantyJson.toString();
    }

    /**
     * File upload part
     *@param dataToSend
    *  first file upload will be called and send back resp to ui
    * Once file upload is success user data upload will call and send back resp to ui.
    * therefore sharing dataToSend
   */
    private int popUpload(String dataToSend)
    {
        // Stays 5 if the Uri cannot be opened or the file name or stream is null.
        int result = CONNECTION_ERROR;
        LogUtils.LOGD(CLASS_TAG, "popUpload called mSelectedUri = " + mSelectedUri);
        if (mSelectedUri != null) {
            try {
                InputStream inputStream = mContext.getContentResolver().openInputStream(mSelectedUri);
                if (fileName != null && inputStream != null)
                    result = uploadFile(WarrantyApp.getBaseUrl(mContext) + WarrantyApp.popUpFileUrl, IMEI1, fileName, inputStream);
                LogUtils.LOGD(CLASS_TAG, "file upload result value :" + result);
                // Registration depends on the file upload: only a parsed Status of 1 from the
                // upload reply lets the data post go ahead; otherwise the upload's own code is
                // returned.
                if (result == SUCCESS_RESPONSE)
                    result = registerUser(dataToSend);
                LogUtils.LOGD(CLASS_TAG, "register user result value :" + result);
            } catch (FileNotFoundException e) {
                LogUtils.LOGE(CLASS_TAG, e.getMessage());
            }
        }
        else
        {
            // No file selected, so the registration data is posted directly.
            result = registerUser(dataToSend);
        }
        return result;
    }
    /**
     * user data upload will call and send back resp to ui
     *@param dataToSend
     */
    private int registerUser(String dataToSend) {

        URL url;
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        // Remains 5 for non-200 codes, empty bodies and I/O errors.
        int status = CONNECTION_ERROR;
        try {
            String registrationUrl = WarrantyApp.getBaseUrl(mContext) + WarrantyApp.WARRANTY_REG_URL;
            url = new URL(registrationUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply counts as a non-200 failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(WarrantyApp.POST_METHOD);
            connection.setRequestProperty(WarrantyApp.CONTENT_TYPE, WarrantyApp.CONTENT_TYPE_VALUE);
            connection.setRequestProperty(WarrantyApp.CHARSET, "UTF-8");
            // The body is URL-encoded ASCII, so its byte count equals the number of bytes
            // writeBytes sends.
            connection.setRequestProperty(WarrantyApp.CONTENT_LENGTH, Integer.toString(dataToSend.getBytes().length));
            connection.connect();
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(dataToSend);
            outputStream.flush();
            int rspCode = connection.getResponseCode();

            if (rspCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                // convert inputstream to string
                if (inputStream != null) {
                    String resp = HttpUtils.convertInputStreamToString(inputStream);
                    if (resp != null && !resp.isEmpty()) {
                        status = parseRegistrationResponse(resp);
                        if (status == SUCCESS_RESPONSE) {
                            // Uses the same preferences file that SaveRegData.readData reads
                            // isregistered from; apply saves in the background.
                            SharedPreferences pref = mContext.getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("isregistered", true);
                            editor.apply();
                        }
                    } else
                        LogUtils.LOGD(CLASS_TAG, "doInBackground: Empty response from server");
                } else
                    LogUtils.LOGD(CLASS_TAG, "doInBackground: inputStream is empty");
            } else
                LogUtils.LOGD(CLASS_TAG, "doInBackground: HTTP post failed, rspCode=" + rspCode);
        } catch (ProtocolException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
        } catch (MalformedURLException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
        } catch (IOException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException exception) {
                LogUtils.LOGD(CLASS_TAG, "exception " + exception.getMessage());
            }
        }

        return status;
    }

    /**
    * method to upload file
    * @param urlString
    * @param imei
    * @param fileName
     * @param inputStream
     */

    private int uploadFile(String urlString, String imei, String fileName,InputStream inputStream) {

        URL connectURL;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Fixed multipart boundary: each part starts with --***** and the body ends with
        // --*****--.
        String boundary = "*****";
        int bytesRead, bytesAvailable;
        int result = CONNECTION_ERROR;
        int maxBufferSize = 1024;

        try
        {
            connectURL = new URL(urlString);
            conn = (HttpURLConnection) connectURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(WarrantyApp.POST_METHOD);
            conn.setRequestProperty(WarrantyApp.CONNECTION,WarrantyApp.ALIVE);
            conn.setRequestProperty(WarrantyApp.CONTENT_TYPE, "multipart/form-data;boundary=" + boundary);
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"imei\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(imei);
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // writeBytes keeps only the low byte of each char, so imei and fileName go out
            // correctly only when they are ASCII.
            dos.writeBytes("Content-Disposition: form-data; name=\"popfile\";filename=\""+ fileName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            bytesAvailable = inputStream.available();
            LogUtils.LOGD(CLASS_TAG,"bytesAvailable = "+bytesAvailable);
            // The file is copied in chunks of at most 1024 bytes until read() reports its end;
            // available() may be 0 before then.
            byte[] buffer = new byte[maxBufferSize];
            bytesRead = inputStream.read(buffer, 0, maxBufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer, 0, maxBufferSize);
            }
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            dos.flush();

            // Reading the reply waits for the server; a response code of 400 or more throws
            // IOException here and leaves the result at 5.
            InputStream is = conn.getInputStream();
            int ch;

            StringBuffer b = new StringBuffer();
            // Each byte is mapped to one char, which keeps ASCII replies intact.
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }
            String value = b.toString();
            LogUtils.LOGD("Response for file upload", value);
            // The upload reply uses the same encrypted data envelope as registration, so the same
            // parser yields its status.
            result = parseRegistrationResponse(value);
        }
        catch (MalformedURLException ex)
        {
            LogUtils.LOGD(CLASS_TAG, "URL error: " + ex.getMessage(), ex);
        }
        catch (IOException ioe)
        {
            LogUtils.LOGD(CLASS_TAG, "IO error: " + ioe.getMessage(), ioe);
        }
        finally
        {
            try {
                if (dos != null)
                    dos.close();
                // Closes the pop file stream opened in popUpload on every path through this
                // method.
                inputStream.close();
            } catch (IOException exception) {
                LogUtils.LOGD(CLASS_TAG, "exception " + exception.getMessage());
            }
        }
        return result;
    }

    /**
     * parse reg response with json data
     * @param resp
     * @return
     */
    private int parseRegistrationResponse(String resp) {

        // Stays 5 for a null reply, invalid JSON, a missing data or Status key, or empty decrypted
        // text.
        int status = CONNECTION_ERROR;
        Log.d(CLASS_TAG, "parseRegistrationResponse resp is:" + resp);
        if (resp != null) {
            try {

                JSONObject regResponse = new JSONObject(resp);
                // The outer JSON holds an encrypted string under data, the same key used for the
                // request form field.
                resp = regResponse.getString(DATA);
                resp = AESUtil.decrypt(resp);
                Log.d(CLASS_TAG, "parseRegistrationResponse decrypted resp is:" + resp);
                if (resp != null && !resp.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(resp);
                    status = jsonObject.getInt(STATUS);
                    // If Status is 0 but Message is missing, the 0 is still returned and message
                    // keeps its earlier value.
                    if(status == ERROR_RESPONSE)
                        message = jsonObject.getString(MESSAGE);
                }
            } catch (JSONException e) {
                LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
            }
        }
        return status;
    }

}
