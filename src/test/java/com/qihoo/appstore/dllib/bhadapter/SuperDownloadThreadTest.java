/*
 * Robolectric tests of how SuperDownloadThread retries in tfw mode, against a local TestServer.
 * Each case builds a DefaultDownloadResInfo with the NewDownloadThreadTest helpers, runs the
 * thread, then checks the final status, the attempt count in mBaseRes.mDLTimes and usingTFWModel.
 * A fresh server per test keeps each case's request log and handlers separate.
 */
package com.qihoo.appstore.dllib.bhadapter;

import static com.qihoo.appstore.dllib.core.NewDownloadThreadTest.download;
import static com.qihoo.appstore.dllib.core.NewDownloadThreadTest.info;
import static com.qihoo.appstore.dllib.core.NewDownloadThreadTest.startUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.preview.coc.TestServer;
import com.qihoo.appstore.dllib.core.DefaultDownloadResInfo;
import com.qihoo.appstore.dllib.core.NewDownloadThreadTest;
import com.qihoo.appstore.downloadresmgr.BaseResourceDownloadThreadDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The tfw retry of SuperDownloadThread on the new engine. */
@RunWith(RobolectricTestRunner.class)
public class SuperDownloadThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Faked before every test so the thread sees Wi-Fi when it starts.
        NewDownloadThreadTest.wifi();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        // Stops the server so its port and pool threads do not carry over.
        server.close();
    }

    @Test
    public void failedAttemptRestartsOnceInTfwModeAndAFailedTfwAttemptEndsTheLoop() throws Exception {
        // Every request to /e gets a 500.
        server.status("/e", 500);
        DefaultDownloadResInfo info = info(server.url("/e"), new File(tmp.getRoot(), "a.apk"));
        download(info, 3).run();
        // The first attempt fails, one restart runs in tfw mode, and its failure ends the loop
        // with -510 after two attempts.
        assertEquals(-510, info.getDownloadStatus());
        assertEquals(2, info.mBaseRes.mDLTimes);
        assertTrue(info.usingTFWModel);
    }

    @Test
    public void lengthMismatchRestartsInTfwModeOnEitherEngine() throws Exception {
        byte[] body = TestServer.data(300000);
        server.file("/f", body);
        for (boolean newEngine : new boolean[] {false, true}) {
            // A separate file per engine ("false.apk", then "true.apk") so the second run finds no
            // leftovers.
            File save = new File(tmp.getRoot(), newEngine + ".apk");
            DefaultDownloadResInfo info = info(server.url("/f"), save);
            // The anonymous subclass switches on content-length checking for this resource.
            info.mBaseRes = new BaseResource() {
                @Override
                public boolean needVerifyContentLengthWhenDownload() {
                    return true;
                }
            };
            info.mBaseRes.setSavedPath(save.getPath());
            info.mBaseRes.setDownloadUrl(server.url("/f"));
            // The expected total is one byte more than the 300000 served, so the first attempt
            // fails the length check and the tfw restart completes.
            info.setTotalBytes(body.length + 1);
            new SuperDownloadThread(NewDownloadThreadTest.wifi(), info,
                    new BaseResourceDownloadThreadDelegate(), newEngine, 1, 1).run();
            assertEquals(200, info.getDownloadStatus());
            assertEquals(2, info.mBaseRes.mDLTimes);
            assertTrue(info.usingTFWModel);
            // Compared byte for byte at the path info finally reports, which may differ from save.
            assertArrayEquals(body, Files.readAllBytes(new File(info.getSavedPath()).toPath()));
        }
    }

    @Test
    public void renameFailureRestartsWithTfwOff() throws Exception {
        byte[] body = TestServer.data(1 << 20);
        server.file("/f", body);
        // 20 ms per 16 KiB over 1 MiB (64 pieces) keeps the transfer running at least 1.28 s, time
        // enough to block the final name.
        server.delayPerChunk = 20;
        File save = new File(tmp.getRoot(), "a.apk");
        DefaultDownloadResInfo info = info(server.url("/f"), save);
        Thread t = startUntil(download(info, 1), 0);
        // A non-empty directory at the final name makes the rename fail (-405).
        assertTrue(new File(save, "x").mkdirs());
        // The delay is lifted so the rest of the body arrives quickly.
        server.delayPerChunk = 0;
        // Bounded wait, so a hung download fails the test instead of blocking it.
        t.join(20000);
        assertEquals(200, info.getDownloadStatus());
        assertEquals(2, info.mBaseRes.mDLTimes);
        // After the rename failure the restart runs with tfw off and still ends at 200.
        assertFalse(info.usingTFWModel);
        assertArrayEquals(body, Files.readAllBytes(new File(info.getSavedPath()).toPath()));
    }
}
