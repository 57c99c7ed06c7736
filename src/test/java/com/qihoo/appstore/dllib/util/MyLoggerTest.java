/*
 * Tests MyLogger's file logging. Init with logging on creates ZSDLLog.txt in the given directory
 * and writes a version line first. Each level call then returns 0 when the line is written and -1
 * when it is dropped. With logging off, or after Uninit, every call is dropped. MyLogger keeps
 * static state, so each test calls Init itself.
 */
package com.qihoo.appstore.dllib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.preview.coc.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyLoggerTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void fileLogOnWritesEachLevelAndDropsEmptyText() throws Exception {
        File dir = new File(app.getFilesDir(), "log2");
        // A path ending in '/' names the same file as one without it.
        assertTrue(MyLogger.Init(app, dir.getPath() + "/", true, "v9"));
        // A return of 0 means the line was written to the file.
        assertEquals(0, MyLogger.info("i-line"));
        assertEquals(0, MyLogger.warning("w-line"));
        assertEquals(0, MyLogger.severe("s-line"));
        // Empty and null text both give -1 and are not written.
        assertEquals(-1, MyLogger.info(""));
        assertEquals(-1, MyLogger.severe(null));
        String log = new String(Files.readAllBytes(new File(dir, "ZSDLLog.txt").toPath()));
        // Init writes its version argument as "INFO ZSDLVer:v9".
        assertTrue(log, log.contains("INFO ZSDLVer:v9\n"));
        assertTrue(log, log.contains("INFO i-line\n") && log.contains("WARNING w-line\n")
                && log.contains("SEVERE s-line\n"));
        MyLogger.Uninit();
        // After Uninit, logging calls give -1.
        assertEquals(-1, MyLogger.warning("after"));
    }

    @Test
    public void fileLogOffDropsEverything() {
        File dir = new File(app.getFilesDir(), "log3");
        MyLogger.Init(app, dir.getPath(), false, "v9");
        // DEBUG follows the file-log flag passed to Init.
        assertFalse(MyLogger.DEBUG);
        assertEquals(-1, MyLogger.info("x"));
        assertEquals(-1, MyLogger.warning("x"));
        assertEquals(-1, MyLogger.severe("x"));
        assertFalse(new File(dir, "ZSDLLog.txt").exists());
    }
}
