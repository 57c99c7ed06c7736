/*
 * Robolectric test of start-up: the application built from the manifest is the instance
 * Application.getInstance returns, start-up has written log/ZSDLLog.txt under the files directory,
 * and the engine then accepts a task.
 */
package com.game.preview.coc;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.qihoo.pdown.taskmgr.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void startCreatesTheAppFromTheManifestAndWritesTheLog() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, Application.getInstance());
        assertTrue(new File(app.getFilesDir(), "log/ZSDLLog.txt").exists());
        // The engine takes tasks only once Init has run.
        Engine engine = Engine.getEngineInstance();
        // Nothing listens on port 1, but only a positive task id is checked; no transfer is
        // awaited.
        int id = engine.CreateTask("http://127.0.0.1:1/a.apk", new File(app.getFilesDir(), "a.apk").getPath());
        assertTrue(id > 0);
        // The task is removed so it outlives neither this test nor its file.
        engine.DeleteTask(id, true);
    }
}
