/*
 * Sends one install-condition report to a fixed stat address on a new background thread, so the
 * caller never waits on the network. The query is the method name as the key and, as the value, a
 * Base64 form of the device header from SaveLogUtil.makePostLogParamHead followed by the caller's
 * parameter string. The response code is only written to the debug log, and any failure is
 * ignored.
 */
package com.qihoo.appstore.dllib.dllog;

import android.content.Context;

import com.qihoo.appstore.dllib.util.MyLogger;
import com.qihoo.pdown.uitls.Base64;

import java.net.HttpURLConnection;
import java.net.URL;

public class InstallLog {

    private static String UI_CLICK_NUM_STAT_PATH = "http://stat.example/box/c.html?";

    public static void logInstallCondition(final Context context, final String method,
            final String logParam) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The header starts with "&mid=", so the encoded value is "&mid=…&os=N" followed
                // by logParam, all encoded as one block.
                String head = SaveLogUtil.makePostLogParamHead(context);
                // For example, a method of "inst" gives a query of "inst=<Base64>" after the "?"
                // in the stat path; getBytes uses the platform default charset.
                final String getUrl = UI_CLICK_NUM_STAT_PATH + method + "=" +
                        new String(Base64.encode((head + logParam).getBytes()));

                if (MyLogger.DEBUG) {
                    MyLogger.d("InstallLog", "logInstallCondition: " + getUrl);
                }

                try {
                    URL url = new URL(getUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // getResponseCode is what sends the GET; the code is only logged and does not
                    // change anything.
                    int responseCode = conn.getResponseCode();
                    if (MyLogger.DEBUG) {
                        MyLogger.d("InstallLog", "logInstallCondition: " + responseCode);
                    }
                    conn.disconnect();

                } catch (Exception e) {
                }

            }
        }).start();

    }

}
