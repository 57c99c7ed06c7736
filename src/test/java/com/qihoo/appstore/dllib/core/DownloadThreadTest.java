/*
 * Runs downloads through the old engine end to end against a local TestServer, then asserts the
 * final status, the saved bytes and the exact requests the server recorded. Each recorded request
 * reads as its request line, its Range value and its host, joined by bars, so one string pins down
 * resume offsets, redirects and proxy use. Before each test, setUp installs wifi and a served
 * file, and tearDown restores the static DNSManager.URL that two tests repoint. The helpers build
 * a task, run it on the calling thread, or run it on a second thread and change its control once
 * the file has grown.
 */
package com.qihoo.appstore.dllib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.game.preview.coc.Application;
import com.game.preview.coc.TestServer;
import com.qihoo.appstore.dllib.bhadapter.BaseResource;
import com.qihoo.appstore.dllib.bhadapter.SuperDownloadThread;
import com.qihoo.appstore.downloadresmgr.BaseResourceDownloadThreadDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The old engine (new engine off) through SuperDownloadThread and the app's delegate. */
@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

    /**
     * Kept so that tearDown can undo the tests that point the static DNS lookup at the local
     * server.
     */
    private final String dnsUrl = DNSManager.URL;
    private final byte[] body = TestServer.data(300000);
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        server = new TestServer();
        server.file("/a.apk", body);
        APNManagerTest.network(ConnectivityManager.TYPE_WIFI, null);
        // the host's clock starts near 0; DownloadThread asks the delegate once it reads over 3 s
        ShadowSystemClock.advanceBy(10, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        server.close();
        DNSManager.URL = dnsUrl;
    }

    /**
     * Saves under the app's files directory in dl/, named after the URL's last segment, so /a.apk
     * lands in dl/a.apk.
     */
    private DefaultDownloadResInfo task(String url) {
        BaseResource res = new BaseResource();
        res.setDownloadUrl(url);
        res.setSavedPath(new File(app.getFilesDir(), "dl/" + new File(url).getName()).getPath());
        DefaultDownloadResInfo info = new DefaultDownloadResInfo();
        info.mBaseRes = res;
        info.setDownloadUrl(url);
        return info;
    }

    /**
     * The false keeps the new engine off, and run() is called directly, so the download has
     * finished before its status is read.
     */
    private static int run(DefaultDownloadResInfo info) {
        new SuperDownloadThread(Application.getInstance(), info, new BaseResourceDownloadThreadDelegate(),
                false, 3, 1).run();
        return info.getDownloadStatus();
    }

    /** Runs info on another thread and sets control once the file has grown past from bytes. */
    private static int runAndStop(final DefaultDownloadResInfo info, int control, long from) throws Exception {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                DownloadThreadTest.run(info);
            }
        });
        thread.start();
        File file = new File(info.mBaseRes.getSavedPath());
        // Polls every 5 ms; the isAlive check ends the wait if the download finishes or fails
        // before the file passes the given size.
        while (file.length() <= from && thread.isAlive()) {
            Thread.sleep(5);
        }
        info.setControl(control);
        // Waits at most 20 s, then returns whatever status the task holds at that point.
        thread.join(20000);
        return info.getDownloadStatus();
    }

    private static byte[] saved(DefaultDownloadResInfo info) throws Exception {
        return Files.readAllBytes(new File(info.mBaseRes.getSavedPath()).toPath());
    }

    @Test
    public void downloadsAFreshFile() throws Exception {
        DefaultDownloadResInfo info = task(server.url("/a.apk"));
        assertEquals(200, run(info));
        assertArrayEquals(body, saved(info));
    }

    @Test
    public void resumesAPartialFileWithRange() throws Exception {
        DefaultDownloadResInfo info = task(server.url("/a.apk"));
        File file = new File(info.mBaseRes.getSavedPath());
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(body, 0, 100000);
        out.close();
        // the sizes the app kept from the first run; equal counts would pick the new engine
        info.mBaseRes.setSize(body.length);
        info.setTotalBytes(body.length);

        assertEquals(200, run(info));
        assertArrayEquals(body, saved(info));
        // A single ranged request starting at the 100000 bytes already on disk shows the old
        // engine resumed instead of fetching the whole file again.
        assertEquals(Arrays.asList("GET /a.apk|bytes=100000-|127.0.0.1:" + server.port()), server.requests);
    }

    @Test
    public void followsARedirect() throws Exception {
        server.redirect("/old.apk", server.url("/a.apk"));
        DefaultDownloadResInfo info = task(server.url("/old.apk"));
        assertEquals(200, run(info));
        assertArrayEquals(body, saved(info));
        // The first request goes to /old.apk and the second to the redirect target.
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(1).startsWith("GET /a.apk|"));
    }

    @Test
    public void failuresEndInTheirStatus() {
        server.status("/missing.apk", 404);
        DefaultDownloadResInfo info = task(server.url("/missing.apk"));
        info.mBaseRes.setLog("isfree=1"); // a free download gets no tfw retry on the new engine
        assertEquals(404, run(info));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Without an active network the old engine ends with 10495, a code that DownloadsTest
        // counts as both completed and an error.
        assertEquals(10495, run(task(server.url("/a.apk"))));
    }

    @Test
    public void pauseKeepsThePartialFileAndCancelDeletesIt() throws Exception {
        byte[] big = TestServer.data(1 << 20);
        server.file("/big.apk", big);
        // Slows the served chunks so that the pause lands while the file is only partly written.
        server.delayPerChunk = 50;
        DefaultDownloadResInfo info = task(server.url("/big.apk"));
        info.mBaseRes.setSize(big.length);
        File file = new File(info.mBaseRes.getSavedPath());

        assertEquals(193, runAndStop(info, Downloads.CONTROL_PAUSE, 0));
        long part = file.length();
        assertTrue(part > 0 && part < big.length);

        // Resets the control before the second run; that run is then cancelled once the file grows
        // past the paused length.
        info.setControl(Downloads.CONTROL_RUN);
        assertEquals(490, runAndStop(info, Downloads.CONTROL_CANCEL, part));
        assertFalse(file.exists());
        // The resumed run asks for the bytes from the paused length on, so its Range starts at
        // part.
        assertTrue(server.requests.get(1).startsWith("GET /big.apk|bytes=" + part + "-|"));
    }

    @Test
    public void aFailureOnAWapApnIsRetriedThroughItsProxy() throws Exception {
        // A mobile network whose preferred APN names the main server as its proxy; the APN name
        // itself is not a WAP name.
        APNManagerTest.network(ConnectivityManager.TYPE_MOBILE, null);
        APNManagerTest.preferredApn("internet", "127.0.0.1", String.valueOf(server.port()));
        TestServer origin = new TestServer(); // refuses the direct request
        try {
            origin.status("/a.apk", 403);
            DefaultDownloadResInfo info = task(origin.url("/a.apk"));
            // Lets the task go ahead on the mobile network.
            info.mBaseRes.allowDownloadUnderNoWifi(true);

            assertEquals(200, run(info));
            assertArrayEquals(body, saved(info));
            assertTrue(info.mBaseRes.usingWap);
            assertEquals(1, origin.requests.size());
            // The proxy receives the full origin URL in its request line with the origin as host,
            // which is the usual form of a request sent through an HTTP proxy.
            assertEquals(Arrays.asList("GET " + origin.url("/a.apk") + "|null|127.0.0.1:" + origin.port()),
                    server.requests);
        } finally {
            origin.close();
        }
    }

    @Test
    public void anUnknownHostIsRetriedByItsHttpDnsAddress() throws Exception {
        server.text("/d", "127.0.0.1");
        DNSManager.URL = server.url("/d");
        // The .invalid domain never resolves, so the direct attempt fails and the task asks
        // DNSManager.URL for an address instead.
        DefaultDownloadResInfo info = task("http://nohost.invalid:" + server.port() + "/a.apk");

        assertEquals(200, run(info));
        assertArrayEquals(body, saved(info));
        assertEquals(Arrays.asList("GET /d?dn=nohost.invalid|null|127.0.0.1:" + server.port(),
                "GET /a.apk|null|nohost.invalid"), server.requests);
    }

    @Test
    public void httpDnsAnswersTheFirstIPv4OrNull() throws Exception {
        AndroidHttpClient client = AndroidHttpClient.newInstance("test", app);
        try {
            server.text("/d", "::1;127.0.0.2;127.0.0.1");
            server.text("/none", "none");
            DNSManager.URL = server.url("/d");
            assertEquals("127.0.0.2", DNSManager.getIPByHostname("a.example", client));
            DNSManager.URL = server.url("/none");
            // An answer with no address, a path the server was given nothing for, and a refused
            // connection each give null rather than an exception.
            assertNull(DNSManager.getIPByHostname("a.example", client));
            DNSManager.URL = server.url("/missing");
            assertNull(DNSManager.getIPByHostname("a.example", client));
            // https goes through httpclient 4.5's own TLS classes, not android-all's old ones
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            DNSManager.URL = "https://127.0.0.1:" + closed.getLocalPort() + "/d";
            assertNull(DNSManager.getIPByHostname("a.example", client));
        } finally {
            client.close();
        }
    }
}
