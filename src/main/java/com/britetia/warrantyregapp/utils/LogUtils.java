/*
 * Wraps logcat with a shared tag prefix and, when file logging is on, also appends each message
 * with a timestamp to a text file in a folder on external storage. Every public method is gated by
 * the DEBUG constant and passes the message to fileLogging after logging it. The file-logging flag
 * is read from preferences once, when the class loads, and can be changed later through
 * setFileLogging.
 */
package com.britetia.warrantyregapp.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {
    // this class is used for Logging
    private static final long FILELEN = 10 * 1024 * 1024;//10MB
    private static final String TAG = "SonimWarranty-";
    private static final boolean DEBUG = true;//set false when production else true
    private static String mFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "//SonimWarranty";
    private static String mFileName = "//SonimWarrantyLogs.txt";
    //Log is stored into file sdcard if file logging is enabled from settings
    private static boolean mIsFileLoggingEnabled = PreferenceUtils.isFileLoggingEnabled();

    /**
     * The file copy gets only the message, not the tag.
     */
    public static void LOGD(final String tag, String message) {
        if (DEBUG) {
            Log.d(TAG + tag, message);
            if(mIsFileLoggingEnabled) {
                fileLogging(message);
            }
        }
    }

    /**
     * The throwable goes to logcat only; the file receives just the message text.
     */
    public static void LOGD(final String tag, String message,Throwable throwable) {
        if (DEBUG) {
            Log.d(TAG + tag, message, throwable);
            if(mIsFileLoggingEnabled) {
                fileLogging(message);
            }
        }
    }

    public static void LOGE(final String tag, String message) {
        if (DEBUG) {
            Log.e(TAG + tag, message);
            if(mIsFileLoggingEnabled) {
                fileLogging(message);
            }
        }
    }

    public static void LOGE(final String tag, String message,
                            Throwable throwable) {
        if (DEBUG) {
            Log.e(TAG + tag, message, throwable);
            if(mIsFileLoggingEnabled) {
                fileLogging(message);
            }
        }
    }

    public static void LOGV(final String tag, String message) {
        if (DEBUG) {
            Log.v(TAG + tag, message);
            if (mIsFileLoggingEnabled) {
                fileLogging(message);
            }
        }
    }

    public static void LOGV(final String tag, String message,
                            Throwable throwable) {
        if (DEBUG) {
            Log.v(TAG + tag, message, throwable);
            if (mIsFileLoggingEnabled) {
                fileLogging(message);
            }
        }
    }

    public static void LOGW(final String tag, String message) {
        if (DEBUG) {
            Log.w(TAG + tag, message);
            if(mIsFileLoggingEnabled) {
                fileLogging(message);
            }
        }
    }

    public static void LOGW(final String tag, String message,Throwable throwable) {
        if (DEBUG) {
            Log.w(TAG + tag, message, throwable);
            if(mIsFileLoggingEnabled) {
                fileLogging(message);
            }
        }
    }

    /**
     * Creates only the last folder level, then writes only when the file is missing or writable;
     * an existing read-only file is skipped silently.
     */
    private static void fileLogging(String message) {
        File folder = new File(mFolderName);
        if (!folder.exists()) {
            folder.mkdir();
        }
        if (folder.exists() && folder.isDirectory()) {
            File outFile = new File(mFolderName + mFileName);
            if (!outFile.exists() || outFile.canWrite()) {
                if (FILELEN < outFile.length())
                    outFile.delete();

                // Append mode recreates a file that was just deleted, and try-with-resources
                // closes the writer even when a write throws.
                try (FileWriter out = new FileWriter(outFile, true)) {
                    String logStr = stampDate("dd.MM.yyyy HH:mm:ss.SSS ") + message + "\n";
                    out.write(logStr);
                    // The extra newline leaves a blank line between entries.
                    out.write("\n");
                } catch (IOException e) {
                    Log.d(TAG,"exception " + e.getMessage() );
                }
            }
        }
    }

    /**
     * Formats the current time with the given pattern; Locale.US keeps digits and separators
     * independent of the device locale.
     */
    public static String stampDate(String format) {
        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat(format,
                Locale.US);
        return formatter.format(today);
    }

    /**
     * Replaces the flag cached at class load without writing it back to preferences.
     */
    public static void setFileLogging(boolean isEnable) {
        mIsFileLoggingEnabled = isEnable;
    }
}
