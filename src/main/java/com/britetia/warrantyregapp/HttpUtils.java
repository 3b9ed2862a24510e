/*
 * Reads response streams into strings and decides which data path a request should use.
 * dataConnectedTo gives DEFAULT_DATA_CONNECTION when the active network is connected or
 * connecting; otherwise isConnectedToCBS returns CBS_CONNECTION on products matching
 * DEVICE_PRODUCT_XP5_ATT and NO_CONNECTION elsewhere. On those products a cellular network request
 * with the CBS capability is registered, and the caller's ICBSConnectivityListener hears
 * connectedToCBS(true) either at once or when that network becomes available. The static
 * mNetworkCallback is non-null while a request is registered, and unRegisterNetworkCallback
 * releases it.
 */
package com.britetia.warrantyregapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.britetia.warrantyregapp.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HttpUtils {
    static final String CLASS_TAG = HttpUtils.class.getSimpleName();
    private static final String DEVICE_PRODUCT_XP5_ATT = "XP5812";
    static final String CBS_CONNECTION = "CBS";
    private static final String NO_CONNECTION = "NoConnection";
    static final String DEFAULT_DATA_CONNECTION = "DefaultData";
    /**
     * How long a CBS connection is waited for before the no-connection fallback: 30 seconds.
     */
    static final int CBS_REQUEST_WAIT_TIME = 30 * 1000;
    static NetworkCallback mNetworkCallback = null;

    /**
     * Line terminators are dropped, so "a\nb" becomes "ab"; after an IOException the text read so
     * far is returned, and the stream is closed in every case.
     */
    public static String convertInputStreamToString(InputStream inputstream) {
        String result = "";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputstream));
        try {
            String line = "";

            while (null != (line = bufferedReader.readLine())) result += line;
        } catch (IOException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
        } finally {
            try {
                inputstream.close();
            } catch (IOException e) {
                LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * False when there is no active network.
     */
    static boolean isDataConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
        return null != networkinfo && networkinfo.isConnectedOrConnecting();
    }

    /**
     * The result reports the chosen path; with CBS_CONNECTION the network may still be pending and
     * is confirmed later through the listener.
     */
    static String dataConnectedTo(final Context context, ICBSConnectivityListener icbsConnectivityListener) {
        LogUtils.LOGD(CLASS_TAG, "....isDataConnected()....");
        NetworkInfo activeNetworkInfo = null;
        String dataConnectedTo = DEFAULT_DATA_CONNECTION;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                boolean isDataConnected = activeNetworkInfo.isConnectedOrConnecting();
                // A connected or connecting network keeps DEFAULT_DATA_CONNECTION and makes no CBS
                // request.
                if(!isDataConnected){
                    dataConnectedTo = isConnectedToCBS(context,icbsConnectivityListener);
                }
            } else {
                dataConnectedTo = isConnectedToCBS(context,icbsConnectivityListener);
            }
        } catch (RuntimeException e) {
            LogUtils.LOGD(CLASS_TAG, "exception " + e.getMessage());
            return dataConnectedTo;
        }
        LogUtils.LOGD(CLASS_TAG, "....isDataConnected(), before returning, dataConnectedTo: " + dataConnectedTo
                + ", activeNetworkInfo: " + activeNetworkInfo);
        return dataConnectedTo;
    }


    private static String isConnectedToCBS(final Context context, ICBSConnectivityListener icbsConnectivityListener ){
        LogUtils.LOGD(CLASS_TAG, "....isConnectedToCBS()...." + "Product: " + Build.PRODUCT + ", mNetworkCallback: "
                + mNetworkCallback);
        if (Build.PRODUCT.contains(DEVICE_PRODUCT_XP5_ATT)) {
            // An existing request counts as connected, so the listener is told true at once and
            // nothing is re-requested; with a null listener a new request replaces the old one.
            if (icbsConnectivityListener!=null && null != mNetworkCallback) {
                icbsConnectivityListener.connectedToCBS(true);
                return CBS_CONNECTION;
            } else {
                // The old callback is dropped first so that at most one CBS request stays
                // registered.
                unRegisterNetworkCallback(context);
                requestToCBS(context,icbsConnectivityListener);
                return CBS_CONNECTION;
            }
        }
        return NO_CONNECTION;
    }

    private static void requestToCBS(Context context, final ICBSConnectivityListener icbsConnectivityListener) {
        LogUtils.LOGD(CLASS_TAG, "....requestToCBS()....");
        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // request a cellular network with the CBS capability
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_CBS);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // onAvailable runs on a ConnectivityManager callback thread, not on the caller's thread.
        mNetworkCallback = new NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                LogUtils.LOGD(CLASS_TAG, "....requestToCBS(), onAvailable()....");
                // Binding the whole process makes later sockets from any part of the app use the
                // CBS network.
                connManager.bindProcessToNetwork(network);
                if (icbsConnectivityListener != null) {
                    icbsConnectivityListener.connectedToCBS(true);
                }
            }
        };
        connManager.requestNetwork(builder.build(), mNetworkCallback);
    }

    static void unRegisterNetworkCallback(Context context){
        LogUtils.LOGD(CLASS_TAG,"....unRegisterNetworkCallback....mNetworkCallback: "+ mNetworkCallback );
        if(mNetworkCallback !=null ){
            ConnectivityManager connManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connManager.unregisterNetworkCallback(mNetworkCallback);
        }
        // The field is cleared even when it was already null, so a second call does nothing else.
        mNetworkCallback = null;
    }
}
