package com.game.preview.coc;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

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
    }
}
