/*
 * Runs one real download by hand: it fakes a Wi-Fi network, wraps the url and save path from
 * system properties in a BaseResource and a DefaultDownloadResInfo, runs SuperDownloadThread on
 * the test thread, and prints the final status, file size and path.
 */
package com.game.preview.coc;

import android.net.ConnectivityManager;

import com.qihoo.appstore.dllib.bhadapter.BaseResource;
import com.qihoo.appstore.dllib.bhadapter.SuperDownloadThread;
import com.qihoo.appstore.dllib.core.APNManagerTest;
import com.qihoo.appstore.dllib.core.DefaultDownloadResInfo;
import com.qihoo.appstore.downloadresmgr.BaseResourceDownloadThreadDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Downloads -Durl= to -Dsave= with -Dengine=old|new, as the app does, on Wi-Fi. Run on request
 * only (the suite excludes it): see README.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Set before the thread is built, so it sees Wi-Fi from its first check.
        APNManagerTest.network(ConnectivityManager.TYPE_WIFI, null);

        String url = System.getProperty("url");
        // -Dsave is required: without it new File(null) throws NullPointerException.
        String path = new File(System.getProperty("save")).getAbsolutePath();
        BaseResource res = new BaseResource();
        res.setDownloadUrl(url);
        res.setSavedPath(path);
        DefaultDownloadResInfo info = new DefaultDownloadResInfo();
        info.mBaseRes = res;
        info.setDownloadUrl(url);
        // run() rather than start(), so the test blocks until the download ends; only -Dengine=new
        // selects the new engine, and any other or missing value selects the old one.
        new SuperDownloadThread(app, info, new BaseResourceDownloadThreadDelegate(),
                "new".equals(System.getProperty("engine")), 3, 1).run();

        // The thread may store a different final path in info, so size and path are taken from
        // there when it is set.
        if (info.getSavedPath() != null) {
            path = info.getSavedPath();
        }
        System.out.println("status " + info.getDownloadStatus() + ", size " + new File(path).length()
                + ", path " + path);
    }
}
