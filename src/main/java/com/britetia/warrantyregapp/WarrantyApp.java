package com.britetia.warrantyregapp;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The warranty server's address and protocol constants. The base URL is kept in the default
 * shared preferences under "BaseUrl", the key SettingActivity edits.
 */
public class WarrantyApp {
    private static final String BASE_URL_KEY = "BaseUrl";
    /** The warranty server on this machine (the stub in stubs/ listens here by default). */
    static final String DEFAULT_BASE_URL = "http://localhost:8089";

    static final String BOOTTIME_INFO_URL = "/warranty/bootinfo";
    static final String WARRANTY_REG_URL = "/warranty/register";
    static final String popUpFileUrl = "/warranty/popupload";
    static final String WARRANTY_INFO_FETCH_URL = "/warranty/info";

    static final String POST_METHOD = "POST";
    static final String GET_METHOD = "GET";
    static final String CONTENT_TYPE = "Content-Type";
    static final String CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
    static final String CHARSET = "Accept-Charset";
    static final String CONTENT_LENGTH = "Content-Length";
    static final String CONNECTION = "Connection";
    static final String ALIVE = "Keep-Alive";

    /** 2017-01-01T00:00:00Z in epoch milliseconds; earlier first-use times count as unset. */
    static final long EPOCH_01_JANUARY_2017 = 1483228800000L;

    static final String HelveticaNeue = "HelveticaNeue.ttf";
    static final String HelveticaNeue_bold = "HelveticaNeue_bold.ttf";

    static String getBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(BASE_URL_KEY, DEFAULT_BASE_URL);
    }

    static void setBaseUrl(Context context, String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(BASE_URL_KEY, baseUrl).apply();
    }
}
