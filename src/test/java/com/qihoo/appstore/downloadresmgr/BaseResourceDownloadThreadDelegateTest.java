/*
 * Tests whether onCurrentNetworkChanged lets a task go on (true) or pauses it (false, with control
 * set to CONTROL_PAUSE), depending on the task's size, flags, PC type and the current network. The
 * first test reaches the delegate through a real SuperDownloadThread loop against a local
 * TestServer. The others call the delegate directly, one network at a time.
 */
package com.qihoo.appstore.downloadresmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.game.preview.coc.Application;
import com.game.preview.coc.TestServer;
import com.qihoo.appstore.dllib.bhadapter.BaseResource;
import com.qihoo.appstore.dllib.bhadapter.SuperDownloadThread;
import com.qihoo.appstore.dllib.core.APNManagerTest;
import com.qihoo.appstore.dllib.core.DefaultDownloadResInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The network policy of onCurrentNetworkChanged (2 = mobile, 4 = Wi-Fi). */
@RunWith(RobolectricTestRunner.class)
public class BaseResourceDownloadThreadDelegateTest {

    /**
     * The delegate holds no per-task data here; each assertion passes the task in.
     */
    private final BaseResourceDownloadThreadDelegate delegate = new BaseResourceDownloadThreadDelegate();

    /**
     * Only the size is set; every flag keeps its default.
     */
    private static DefaultDownloadResInfo task(long size) {
        DefaultDownloadResInfo info = new DefaultDownloadResInfo();
        info.mBaseRes = new BaseResource();
        info.mBaseRes.setSize(size);
        return info;
    }

    @Test
    public void aLargeFileNotAllowedOffWifiPausesOnMobile() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // A helper from APNManagerTest puts connectivity on a mobile network.
        APNManagerTest.network(ConnectivityManager.TYPE_MOBILE, null);
        // the host's clock starts near 0; DownloadThread asks the delegate once it reads over 3 s
        ShadowSystemClock.advanceBy(10, TimeUnit.SECONDS);
        TestServer server = new TestServer();
        try {
            server.file("/a.apk", TestServer.data(100000));
            DefaultDownloadResInfo info = task(100000);
            info.setDownloadUrl(server.url("/a.apk"));
            info.mBaseRes.setDownloadUrl(server.url("/a.apk"));
            info.mBaseRes.setSavedPath(new File(app.getFilesDir(), "dl/a.apk").getPath());
            // run() works on the calling thread, so the asserts below see the final state.
            new SuperDownloadThread(app, info, delegate, false, 3, 1).run();

            assertEquals(193, info.getDownloadStatus());
            assertEquals(Downloads.CONTROL_PAUSE, info.getControl());
            // The delegate has turned the 100000-byte task into a kou-dai task on pausing it.
            assertTrue(info.mBaseRes.isNormalKouDaiTask());
        } finally {
            server.close();
        }
        // The same size passes on mobile once no-Wi-Fi download is allowed, and passes on Wi-Fi
        // without it.
        DefaultDownloadResInfo allowed = task(100000);
        allowed.mBaseRes.allowDownloadUnderNoWifi(true);
        assertTrue(delegate.onCurrentNetworkChanged(allowed, 2));
        assertTrue(delegate.onCurrentNetworkChanged(task(100000), 4));
    }

    @Test
    public void aPcTaskPausesOnMobileTheFirstTimeOnly() {
        DefaultDownloadResInfo info = task(100000);
        info.mBaseRes.allowDownloadUnderNoWifi(true);
        info.mBaseRes.setTaskTypeForPC(1);
        // A PC task of type 1 pauses on mobile even with no-Wi-Fi download allowed.
        assertFalse(delegate.onCurrentNetworkChanged(info, 2));
        assertEquals(Downloads.CONTROL_PAUSE, info.getControl());
        info.mBaseRes.setNormalTask(); // resumed by the user
        // After setNormalTask the same task passes on mobile.
        assertTrue(delegate.onCurrentNetworkChanged(info, 2));
    }

    @Test
    public void aTaskThatIsNotNormalPausesOnMobileOrAHotspot() {
        // Size 0 keeps the size rule out, so only the flags decide.
        DefaultDownloadResInfo pocket = task(0);
        pocket.mBaseRes.setNormalKouDaiTask();
        DefaultDownloadResInfo silent = task(0);
        silent.mBaseRes.setSlientFlag(true);
        // A kou-dai task passes on plain Wi-Fi, while a silent task pauses on mobile.
        assertTrue(delegate.onCurrentNetworkChanged(pocket, 4));
        assertFalse(delegate.onCurrentNetworkChanged(silent, 2));
        assertEquals(Downloads.CONTROL_PAUSE, silent.getControl());

        // setMeteredHint is hidden API, so it is called by reflection; a metered Wi-Fi connection
        // acts as a hotspot.
        WifiInfo hotspot = ShadowWifiInfo.newInstance();
        ReflectionHelpers.callInstanceMethod(hotspot, "setMeteredHint", ClassParameter.from(boolean.class, true));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(hotspot);
        // On the metered Wi-Fi the kou-dai task pauses, while a plain task still passes.
        assertFalse(delegate.onCurrentNetworkChanged(pocket, 4));
        assertEquals(Downloads.CONTROL_PAUSE, pocket.getControl());
        assertTrue(delegate.onCurrentNetworkChanged(task(0), 4));
    }
}
