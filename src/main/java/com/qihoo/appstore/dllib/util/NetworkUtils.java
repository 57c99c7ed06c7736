/*
 * Answers connectivity questions from the active network that ConnectivityManager reports; both
 * checks give false when the service or an active network is missing.
 */
package com.qihoo.appstore.dllib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * A connecting network counts as connected; no active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isNetworkInWiFI(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only the network type is tested, so a Wi-Fi network that is still connecting also
        // counts.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Some contexts may return no ConnectivityManager, so null is handled here and not in each
        // caller.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
