/*
 * Sends one statistics string as a single HTTP GET. The string is Base64-encoded and appended
 * after "para=" on the fixed stat path. The request runs on the caller's thread, and an empty
 * parameter sends nothing. The HTTP_OK result and any exception are only written to the debug log.
 */
package com.qihoo.appstore.dllib.dllog;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.appstore.dllib.util.MyLogger;
import com.qihoo.pdown.uitls.Base64;

import java.net.HttpURLConnection;
import java.net.URL;

class SendLogTask {

    private final Context mContext;

    /**
     * The encoded parameter is appended directly after "para=".
     */
    private static String UI_CLICK_NUM_STAT_PATH = "http://stat.example/box/c.html?para=";

    /**
     * Stays "" when the one-argument constructor is used, so execute then sends nothing.
     */
    String param = "";

    public static final String tag = "SendLogTask";

    public SendLogTask(Context context) {
        mContext = context;
    }

    public SendLogTask(Context context, String param) {
        mContext = context;
        this.param = param;
    }

    /**
     * Blocks the calling thread until the response arrives or an exception is caught.
     */
    protected void execute() {
        sendDownloadLogStat();
    }

    private void sendDownloadLogStat() {
        try {
            if (!TextUtils.isEmpty(param)) {
                // getBytes uses the platform default charset before encoding.
                final String getUrl = UI_CLICK_NUM_STAT_PATH + new String(Base64.encode(param.getBytes()));
                if (MyLogger.DEBUG) {
                    MyLogger.d(tag, param);
                }

                if (MyLogger.DEBUG) {
                    MyLogger.d(tag, getUrl);
                }

                if (MyLogger.DEBUG) {
                    // Logs the URL length, since the whole record travels in the query string.
                    MyLogger.d(tag, getUrl.length() + "");
                }

                URL url = new URL(getUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // getResponseCode is what sends the request; the boolean is only logged.
                boolean result = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                conn.disconnect();
                if (MyLogger.DEBUG) {
                    MyLogger.d(tag, "result = " + result);
                }
            }
        } catch (Exception e) {
            if (MyLogger.DEBUG) {
                MyLogger.d(tag, "stat manager" + e.getMessage());
            }
        }
    }
}
