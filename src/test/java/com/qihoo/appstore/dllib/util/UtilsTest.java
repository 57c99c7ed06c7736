/*
 * Tests the static helpers in Utils: URL host parsing, shell commands with a time limit, directory
 * and file writing and deletion, the assets conf, total RAM and the 755 permission change. File
 * tests work under a TemporaryFolder, so each test gets its own root. The @After hook resets
 * Utils' static sProperties by reflection, so a conf parsed in one test is not reused in the next.
 */
package com.qihoo.appstore.dllib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.game.preview.coc.Application;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = (Application) RuntimeEnvironment.getApplication();

    /**
     * Uses the platform default charset; the test data is ASCII.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @After
    public void clearConfCache() throws Exception {
        // If sProperties is renamed, every test in this class fails in teardown.
        Field f = Utils.class.getDeclaredField("sProperties");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void hostIsBetweenSchemeAndFirstSlash() {
        // The host is the text between "://" and the next '/', with any port kept; a URL with no
        // scheme works too.
        assertEquals("a.example", Utils.getHostUrl("http://a.example/x/y.apk"));
        assertEquals("a.example:8080", Utils.getHostUrl("http://a.example:8080"));
        assertEquals("a.example", Utils.getHostUrl("https://a.example/x/y.apk"));
        assertEquals("a.example", Utils.getHostUrl("a.example/x/y.apk"));
    }

    @Test
    public void shellCommandGivesOutputOrTimeout() throws Exception {
        // With the second argument false the call returns the command's output; with true it
        // returns "" for the same command.
        assertEquals("hi\n", Utils.runShellCommand("echo hi", false, 5000));
        assertEquals("", Utils.runShellCommand("echo hi", true, 5000));
        long start = System.currentTimeMillis();
        // A 3 s sleep under a 500 ms limit gives "timeout". The 2900 ms bound shows the call does
        // not wait for the process to end.
        assertEquals("timeout", Utils.runShellCommand("sleep 3", false, 500));
        assertTrue(System.currentTimeMillis() - start < 2900);
    }

    @Test
    public void filesAreMadeWrittenAndDeleted() throws Exception {
        File root = tmp.getRoot();
        // An empty path gives false.
        assertFalse(Utils.makeDir(""));
        File dir = new File(root, "a/b");
        assertTrue(Utils.makeDir(dir.getPath()));
        assertTrue(dir.isDirectory());
        // A directory that already exists still gives true.
        assertTrue(Utils.makeDir(dir.getPath()));
        File f = new File(root, "c/d/e.txt");
        // The missing parents c/d are created along the way.
        assertTrue(Utils.makesureFileExist(f.getPath()));
        assertTrue(f.isFile());

        assertTrue(Utils.writeFile(f.getPath(), "a", false));
        // The third argument appends: "a" then "b" gives "ab".
        assertTrue(Utils.writeFile(f.getPath(), "b", true));
        assertEquals("ab", read(f));
        // Empty text gives false and leaves the file as it was.
        assertFalse(Utils.writeFile(f.getPath(), "", false));
        assertEquals("ab", read(f));
        // Array elements are joined with no separator; false then overwrites the file with "z".
        assertTrue(Utils.writeFile(f.getPath(), new String[] {"x", "y"}, true));
        assertEquals("abxy", read(f));
        assertTrue(Utils.writeFile(f.getPath(), new String[] {"z"}, false));
        assertEquals("z", read(f));
        assertFalse(Utils.writeFile(f.getPath(), (String[]) null, true));
        File g = new File(root, "new/g.txt");
        // Appending to a file in a missing folder creates both the folder and the file.
        assertTrue(Utils.writeFile(g.getPath(), "g", true));
        assertEquals("g", read(g));

        // A plain file is not deleted and gives false.
        assertFalse(Utils.deleteDirectory(f.getPath()));
        assertTrue(f.exists());
        new File(dir, "c.txt").createNewFile();
        // A tree with a file inside is removed whole; a second call on the missing folder gives
        // false.
        assertTrue(Utils.deleteDirectory(new File(root, "a").getPath()));
        assertFalse(new File(root, "a").exists());
        assertFalse(Utils.deleteDirectory(new File(root, "a").getPath()));
    }

    @Test
    public void confAssetGivesChannelServerAndLog() throws Exception {
        // The cache is also cleared here, because a conf may already be cached from another class
        // in the same JVM.
        clearConfCache();
        assertEquals("100000", Utils.getValueFromAssetsConf(app, "cid"));
        assertEquals("100000", Utils.getFromAssets(app));
        // A missing key gives "", not null.
        assertEquals("", Utils.getValueFromAssetsConf(app, "missing"));
        assertTrue(Utils.isUseLog(app));
        assertFalse(Utils.isUseTestHost(app));
    }

    @Test
    public void totalRamIsTheMemoryInfoTotal() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 GiB, i.e. 3221225472 bytes.
        mi.totalMem = 3L << 30;
        shadowOf(am).setMemoryInfo(mi);
        assertEquals(3L << 30, Utils.getTotalRAM(app));
    }

    @Test
    public void permission755() throws Exception {
        File f = tmp.newFile("x.so");
        // The file starts at rw------- (600) and must end at rwxr-xr-x (755); a missing file gives
        // false.
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
        assertTrue(Utils.changeFilePermission755(f));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
        assertFalse(Utils.changeFilePermission755(new File(tmp.getRoot(), "none")));
    }
}
