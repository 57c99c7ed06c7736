package com.qihoo.appstore.dllib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.game.preview.coc.Application;
import com.game.preview.coc.TestServer;
import com.qihoo.appstore.dllib.bhadapter.BaseResource;
import com.qihoo.appstore.dllib.bhadapter.SuperDownloadThread;
import com.qihoo.appstore.downloadresmgr.BaseResourceDownloadThreadDelegate;
import com.qihoo.pdown.uitls.Base;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/** The new engine end to end: SuperDownloadThread, the app's delegate, a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NewDownloadThreadTest {
    /**
     * Each test's files go into a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        wifi();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Called again by every download(), so each thread is built while wifi is the active network.
     */
    public static Application wifi() {
        APNManagerTest.network(ConnectivityManager.TYPE_WIFI, null);
        return (Application) RuntimeEnvironment.getApplication();
    }

    public static DefaultDownloadResInfo info(String url, File save) {
        BaseResource res = new BaseResource();
        res.setSavedPath(save.getPath());
        res.setDownloadUrl(url);
        DefaultDownloadResInfo info = new DefaultDownloadResInfo();
        info.mBaseRes = res;
        info.setDownloadUrl(url);
        return info;
    }

    public static Runnable download(DefaultDownloadResInfo info, int maxConnect) {
        // The true selects the new engine.
        return new SuperDownloadThread(wifi(), info, new BaseResourceDownloadThreadDelegate(), true,
                maxConnect, 1);
    }

    /** Starts the download on a thread and returns once Task has taken more than n bytes. */
    public static Thread startUntil(Runnable download, long n) throws InterruptedException {
        // Base.sumDownLen is a static running total shared by all downloads, so progress is
        // measured from its value at the start.
        long base = Base.sumDownLen;
        Thread t = new Thread(download);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        // Stops waiting once more than n new bytes have been counted, the thread has ended, or 20
        // s have passed.
        while (Base.sumDownLen - base <= n && t.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return t;
    }

    public static void assertDone(DefaultDownloadResInfo info, File save, byte[] body) throws Exception {
        assertEquals(200, info.getDownloadStatus());
        assertArrayEquals(body, Files.readAllBytes(save.toPath()));
        // Both working files must be gone once the rename to the saved path has happened.
        assertFalse(new File(save + ".temp").exists());
        assertFalse(new File(save + ".temp!").exists());
    }

    @Test
    public void downloadFollowsTheRedirectOnSeveralConnectionsAndRenames() throws Exception {
        byte[] body = TestServer.data(3 << 20);
        server.file("/f", body);
        server.redirect("/r", "/f");
        server.delayPerChunk = 15;
        File save = new File(tmp.getRoot(), "a.apk");
        DefaultDownloadResInfo info = info(server.url("/r"), save);
        final long[] progress = new long[1];
        new SuperDownloadThread(wifi(), info, new BaseResourceDownloadThreadDelegate() {
            @Override
            public int onProgressChanged(DefaultDownloadResInfo i, long bytes, long p2pBytes) {
                progress[0] = bytes;
                return 0;
            }
        }, true, 3, 1).run();

        assertDone(info, save, body);
        // The last progress report must equal the whole body length.
        assertEquals(body.length, progress[0]);
        // The first request goes to /r with bytes=0-, and every later one goes to /f with its own
        // range; more than one distinct range shows the body was split across requests.
        assertEquals("GET /r|bytes=0-|127.0.0.1:" + server.port(), server.requests.get(0));
        Set<String> ranges = new HashSet<String>();
        for (String r : server.requests.subList(1, server.requests.size())) {
            assertTrue(r, r.startsWith("GET /f|bytes="));
            ranges.add(r);
        }
        assertTrue(server.requests.toString(), ranges.size() > 1);
    }

    @Test
    public void pauseKeepsBothTempFilesAndTheNextRunResumesFromThem() throws Exception {
        byte[] body = TestServer.data(2 << 20);
        server.file("/f", body);
        server.delayPerChunk = 20;
        File save = new File(tmp.getRoot(), "a.apk");
        DefaultDownloadResInfo info = info(server.url("/f"), save);
        // One connection, paused once more than 300000 bytes have been counted.
        Thread t = startUntil(download(info, 1), 300000);
        info.setControl(Downloads.CONTROL_PAUSE);
        t.join(20000);
        assertEquals(193, info.getDownloadStatus());
        assertTrue(new File(save + ".temp").exists());
        assertTrue(new File(save + ".temp!").exists());
        // After a pause the final name is absent, and the data exists only in the two temp files.
        assertFalse(save.exists());

        server.requests.clear();
        server.delayPerChunk = 0;
        // Control 0 clears the pause so the second run goes ahead, and with no delay it finishes
        // quickly.
        info.setControl(0);
        download(info, 1).run();
        assertDone(info, save, body);
        assertFalse(server.requests.isEmpty());
        for (String r : server.requests) {
            // No request starts at byte 0, so the second run resumed from what the temp files
            // held.
            assertFalse(r, r.contains("bytes=0-"));
        }
    }

    @Test
    public void cancelWithDeleteCacheFileRemovesBothTempFiles() throws Exception {
        server.file("/f", TestServer.data(2 << 20));
        server.delayPerChunk = 20;
        File save = new File(tmp.getRoot(), "a.apk");
        DefaultDownloadResInfo info = info(server.url("/f"), save);
        // Asks for a cancel to remove the working files as well.
        info.mDeleteCacheFile = true;
        Thread t = startUntil(download(info, 1), 100000);
        info.setControl(Downloads.CONTROL_CANCEL);
        t.join(20000);
        // The status also reads 193 after this cancel; only the missing temp files tell it apart
        // from a pause.
        assertEquals(193, info.getDownloadStatus());
        assertFalse(new File(save + ".temp").exists());
        assertFalse(new File(save + ".temp!").exists());
        assertFalse(save.exists());
    }

    @Test
    public void pdownLinkIsCheckedAgainstItsHashBeforeTheRename() throws Exception {
        byte[] body = TestServer.data(600000);
        server.file("/f", body);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
            // Two lowercase hex digits per byte give the 40-character SHA-1 that the link's hash=
            // field carries.
            hash.append(String.format("%02x", b));
        }
        // The link names the http URL, the length and the expected hash, separated by bars.
        String link = "pdown://http=" + server.url("/f") + "|len=" + body.length + "|hash=";
        File good = new File(tmp.getRoot(), "good.apk");
        DefaultDownloadResInfo info = info(link + hash, good);
        // A pdown link takes the new engine even when the caller turned it off.
        new SuperDownloadThread(wifi(), info, new BaseResourceDownloadThreadDelegate(), false, 3, 1).run();
        assertDone(info, good, body);
        assertFalse(info.usedOldEngine);

        File bad = new File(tmp.getRoot(), "bad.apk");
        // reverse() changes the builder in place, so the hash no longer matches and the finished
        // file must be rejected with -409 before any rename.
        info = info(link + hash.reverse(), bad);
        download(info, 3).run();
        assertEquals(-409, info.getDownloadStatus());
        assertFalse(bad.exists());
    }

    @Test
    public void chunkedBodyIsFetchedWholeThroughTheFallback() throws Exception {
        byte[] body = TestServer.data(300000);
        server.chunked("/c", body);
        File save = new File(tmp.getRoot(), "a.apk");
        DefaultDownloadResInfo info = info(server.url("/c"), save);
        // The server answers in chunked form, which sends the task to its fallback that fetches
        // the whole body.
        download(info, 3).run();
        assertDone(info, save, body);
        // A pdown link's fallback fetches the link's http= URL.
        File link = new File(tmp.getRoot(), "b.apk");
        // A pdown link with only an http= part and no len or hash.
        info = info("pdown://http=" + server.url("/c"), link);
        download(info, 3).run();
        assertDone(info, link, body);
    }

    @Test
    public void fallbackEndingShortOfItsLengthFails() throws Exception {
        final byte[] body = TestServer.data(300000);
        final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // A ranged request gets a chunked answer, which sends the task to its fallback; the
        // fallback is promised the whole body and gets half of it before the server closes.
        new Thread(new Runnable() {
            public void run() {
                // Serves one connection at a time until accept throws, which happens after the
                // listener is closed in the finally below.
                while (true) {
                    try (Socket s = listener.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        boolean ranged = false;
                        // Reads header lines up to the blank line, noting whether any of them was
                        // a Range header.
                        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                            ranged |= line.toLowerCase().startsWith("range:");
                        }
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\n" + (ranged ? "Transfer-Encoding: chunked"
                                : "Content-Length: " + body.length) + "\r\nConnection: close\r\n\r\n").getBytes());
                        // A ranged request gets headers only. The unranged fallback gets half of
                        // its promised length before try-with-resources closes the socket.
                        out.write(body, 0, ranged ? 0 : body.length / 2);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }).start();
        File save = new File(tmp.getRoot(), "a.apk");
        DefaultDownloadResInfo info = info("http://127.0.0.1:" + listener.getLocalPort() + "/t", save);
        try {
            download(info, 3).run();
        } finally {
            listener.close();
        }
        // The short fallback ends in -20305, and nothing is left at the saved path.
        assertEquals(-20305, info.getDownloadStatus());
        assertFalse(save.exists());
    }

    @Test
    public void networkLimitSpeedCapsTheRate() throws Exception {
        byte[] body = TestServer.data(1 << 20);
        server.file("/f", body);
        File save = new File(tmp.getRoot(), "a.apk");
        DefaultDownloadResInfo info = info(server.url("/f"), save);
        // Base.NetworkLimitSpeed is static, so the finally resets it to 0 for the tests that
        // follow.
        Base.NetworkLimitSpeed = 400000;
        long start = System.currentTimeMillis();
        try {
            download(info, 3).run();
        } finally {
            Base.NetworkLimitSpeed = 0;
        }
        // Only a lower bound is checked: the capped run must take more than two seconds.
        assertTrue(System.currentTimeMillis() - start > 2000);
        assertDone(info, save, body);
    }
}
