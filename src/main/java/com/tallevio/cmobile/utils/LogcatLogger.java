/*
 * Sends ILogger messages to Logcat under the tag C-Mobile: verb as verbose, log as debug, and both
 * error forms as error. A null message is printed as the text null.
 */
package com.tallevio.cmobile.utils;

import android.util.Log;

import com.normetec.its.common.logs.ILogger;

public class LogcatLogger implements ILogger {

    @Override
    public void verb(String log) {
        Log.v("C-Mobile", log != null ? log : "null");
    }

    @Override
    public void log(String log) {
        Log.d("C-Mobile", log != null ? log : "null");
    }

    @Override
    public void error(String log, Throwable tr) {
        Log.e("C-Mobile", log != null ? log : "null", tr);
    }

    @Override
    public void error(String log) {
        error(log, null);
    }
}
