/*
 * Tests SaveLogUtil and InstallLog: the download-completion log, the once-a-day post, the stored
 * log records and install logging. setUp starts a local TestServer and points the JVM's HTTP proxy
 * properties at it, so each stat GET lands in server.requests. sent() then pulls one Base64 query
 * value out of a recorded request and decodes it. tearDown clears both proxy properties before
 * closing the server, so the proxy setting does not leak into later tests in the same JVM.
 */
package com.qihoo.appstore.dllib.dllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.preview.coc.Application;
import com.game.preview.coc.TestServer;
import com.qihoo.appstore.dllib.bhadapter.BaseResource;
import com.qihoo.appstore.dllib.core.DefaultDownloadResInfo;
import com.qihoo.appstore.dllib.util.FileDiskCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Statistics: the stat host is reached through a proxy that points at the test server. */
@RunWith(RobolectricTestRunner.class)
public class SaveLogUtilTest {

    /**
     * The cast fails with ClassCastException if the test manifest names another application class.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Every stat request in these tests targets /box/c.html, so that path needs a registered
        // answer.
        server.text("/box/c.html", "ok");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
    }

    /** Decodes the Base64 value of query key from the request at index i. */
    private String sent(int i, String key) {
        // Requests are recorded in arrival order, so i = 0 is the first stat request of the test.
        String req = server.requests.get(i);
        assertTrue(req, req.startsWith("GET http://stat.example/box/c.html?" + key + "="));
        // The value runs from the first '=' to the first '|' of the recorded text. This works only
        // while the path and key hold no '=' of their own.
        String q = req.substring(req.indexOf('=') + 1, req.indexOf('|'));
        return new String(Base64.getDecoder().decode(q));
    }

    /**
     * Builds a task with the given status and a default BaseResource, which the kou-dai cases then
     * flag.
     */
    private DefaultDownloadResInfo info(int status) {
        DefaultDownloadResInfo info = new DefaultDownloadResInfo();
        info.mBaseRes = new BaseResource();
        // "[::1]" is no plain host, so no ping runs.
        info.setDownloadUrl("http://[::1]/a.apk");
        // The tests use 495 as a failed status and 200 as a finished one.
        info.setDownloadStatus(status);
        return info;
    }

    @Test
    public void failedDownloadWritesDownLogAndSendsOneGet() throws Exception {
        // The extra "k=v" argument lands just before the task counters in the sent parameters.
        SaveLogUtil.saveDownloadCompletedLog(app, 0, 100, info(495), "bad data", null, null,
                "Caused by: x", "k=v");
        File log = new File(FileDiskCache.getLogDir(app, "/360Log/DownLog/"), "down.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        // In the file, failInfo is URL-encoded ("bad data" becomes "bad+data"), while the trace is
        // stored raw.
        assertTrue(text, text.contains("&app_download_error_code=495&failInfo=bad+data"));
        assertTrue(text, text.contains("Caused by: x"));
        assertEquals(1, server.requests.size());
        String p = sent(0, "para");
        assertTrue(p, p.startsWith("&mid="));
        // Channel is the cid from the assets conf, which UtilsTest also expects to be 100000.
        assertTrue(p, p.contains("&Channel=100000&"));
        // The download URL goes out unencoded, while the trace below is URL-encoded ("Caused by:
        // x" becomes "Caused+by%3A+x").
        assertTrue(p, p.contains("&app_url=http://[::1]/a.apk&"));
        assertTrue(p, p.contains("&trace=Caused+by%3A+x"));
        assertTrue(p, p.contains("&k=v&ntsk=1&stsk=0&tfw=0&uoe=0&desStat=1&dlt=0&upn=0"));
    }

    @Test
    public void successSendsWithoutFileAndOtherTasksFailSilently() throws Exception {
        File log = new File(FileDiskCache.getLogDir(app, "/360Log/DownLog/"), "down.log");
        DefaultDownloadResInfo failedPocket = info(495);
        failedPocket.mBaseRes.setNormalKouDaiTask();
        // A failed kou-dai task produces no request at all; the count is still 0 afterwards.
        SaveLogUtil.saveDownloadCompletedLog(app, 1, 0, failedPocket, null, null, null, null, null);
        assertEquals(0, server.requests.size());
        DefaultDownloadResInfo done = info(200);
        done.mBaseRes.setNormalKouDaiTask();
        SaveLogUtil.saveDownloadCompletedLog(app, 1, 0, done, null, null, null, "Caused", null);
        // A successful task is sent but never written to down.log.
        assertFalse(log.exists());
        assertEquals(1, server.requests.size());
        String p = sent(0, "para");
        assertTrue(p, p.contains("&app_download_error_code=200&") && p.contains("&ntsk=0&"));
        // The trace argument "Caused" is passed here but is left out of a successful report.
        assertFalse(p, p.contains("&trace="));
    }

    @Test
    public void postLogSendsAtMostOnceADayUnlessTheUserAsks() {
        // Nothing has recorded a post day yet, so the first post goes out.
        SaveLogUtil.postLog(app, false, "&a=1");
        assertEquals(1, server.requests.size());
        assertEquals("&a=1", sent(0, "para"));
        SaveLogUtil.saveLastPostDay(app);
        // Once today is saved, a post the user did not ask for is dropped.
        SaveLogUtil.postLog(app, false, "&a=2");
        assertEquals(1, server.requests.size());
        SaveLogUtil.postLog(app, true, "&a=3");
        // A forced post still sends nothing for empty content, so only "&a=3" raises the count to
        // 2.
        SaveLogUtil.postLog(app, true, "");
        assertEquals(2, server.requests.size());
        assertEquals("&a=3", sent(1, "para"));
    }

    @Test
    public void logRecordsAddReadAndClear() {
        SaveLogUtil.addLogRecord(app, "&r=1");
        SaveLogUtil.addLogRecord(app, "&r=2");
        assertEquals(2, SaveLogUtil.getCurrentLogNum(app));
        // Records are joined in order with no separator.
        assertEquals("&r=1&r=2", SaveLogUtil.getLogContent(app));
        SaveLogUtil.clearLogContent(app);
        assertEquals(0, SaveLogUtil.getCurrentLogNum(app));
        assertEquals("", SaveLogUtil.getLogContent(app));
    }

    @Test
    public void installLogSendsMethodKeyOnItsOwnThread() throws Exception {
        InstallLog.logInstallCondition(app, "inst", "&pkg=x");
        // The install log is sent from another thread, so the test polls for up to 100 × 50 ms = 5
        // s.
        for (int i = 0; i < 100 && server.requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.requests.size());
        // The method argument "inst" becomes the query key in place of "para".
        String p = sent(0, "inst");
        assertTrue(p, p.startsWith("&mid=") && p.endsWith("&pkg=x"));
    }
}
