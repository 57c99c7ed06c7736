/*
 * Checks two parts of DefaultDownloadResInfo. The first is the network check and its log messages,
 * driven by the fake active network from APNManagerTest. The second is the rule that decides
 * whether a download lives in cache storage, driven by the destination field and the saved path.
 */
package com.qihoo.appstore.dllib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.game.preview.coc.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DefaultDownloadResInfoTest {

    @Test
    public void networkCheckAndItsMessages() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        DefaultDownloadResInfo info = new DefaultDownloadResInfo();
        APNManagerTest.network(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(DefaultDownloadResInfo.NETWORK_OK, info.checkCanUseNetwork(app));
        assertEquals(Integer.valueOf(ConnectivityManager.TYPE_WIFI), info.getActiveNetworkType(app));
        // With no active network at all, the check reports no connection and the type lookup
        // returns null instead of throwing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(DefaultDownloadResInfo.NETWORK_NO_CONNECTION, info.checkCanUseNetwork(app));
        assertNull(info.getActiveNetworkType(app));

        assertEquals("no network connection available",
                info.getLogMessageForNetworkError(DefaultDownloadResInfo.NETWORK_NO_CONNECTION));
        assertEquals("download size exceeds limit for mobile network",
                info.getLogMessageForNetworkError(DefaultDownloadResInfo.NETWORK_UNUSABLE_DUE_TO_SIZE));
        assertEquals("download was requested to not use the current network type",
                info.getLogMessageForNetworkError(DefaultDownloadResInfo.NETWORK_TYPE_DISALLOWED_BY_REQUESTOR));
        // NETWORK_OK has no message of its own, so it gets the generic connectivity text.
        assertEquals("unknown error with network connectivity",
                info.getLogMessageForNetworkError(DefaultDownloadResInfo.NETWORK_OK));
    }

    @Test
    public void onCacheForCacheDestinationsOrAPathUnderData() {
        DefaultDownloadResInfo info = new DefaultDownloadResInfo();
        String data = Environment.getDataDirectory().getPath();
        // This path lies outside the data directory, so inside the loop only the destination can
        // make the answer true.
        info.setSavedPath("/elsewhere/a.apk");
        for (int d : new int[] {Downloads.DESTINATION_CACHE_PARTITION,
                Downloads.DESTINATION_CACHE_PARTITION_PURGEABLE, Downloads.DESTINATION_CACHE_PARTITION_NOROAMING}) {
            info.mDestination = d;
            assertTrue(info.isOnCache());
        }
        info.mDestination = Downloads.DESTINATION_EXTERNAL;
        assertFalse(info.isOnCache());
        // A path under the data directory counts as cache even with an external destination.
        info.setSavedPath(new File(data, "a.apk").getPath());
        assertTrue(info.isOnCache());
        // A null path with an external destination is not cache, and the check does not fail on
        // the null.
        info.setSavedPath(null);
        assertFalse(info.isOnCache());
    }
}
