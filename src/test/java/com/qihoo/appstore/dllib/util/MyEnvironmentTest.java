/*
 * Checks MyEnvironment's storage lookups against Robolectric's ShadowEnvironment, the host's mount
 * table read through Mntent, and environment variables. Each expected value is computed from the
 * same sources the code reads, so the assertions hold on any host.
 */
package com.qihoo.appstore.dllib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.game.preview.coc.Application;
import com.qihoo.pdown.uitls.Mntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyEnvironmentTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void onlyMountedSdcardsAreListed() {
        String ext = Environment.getExternalStorageDirectory().getPath();
        // Both shadow values are set before the call, because the list is built from them at call
        // time.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<MyEnvironment.Sdcard> list = MyEnvironment.getMountedSdcardList(app);
        // Under Robolectric only the primary external storage shows up, giving one entry.
        assertEquals(1, list.size());
        MyEnvironment.Sdcard card = list.get(0);
        assertEquals(ext, card.path);
        assertEquals(Environment.MEDIA_MOUNTED, card.state);
        assertTrue(card.isEmulated);
        // The removable flag is compared with the platform's answer, not with a constant.
        assertEquals(Environment.isExternalStorageRemovable(), card.isRemovable);

        // After unmounting, getSdcardList still holds the card with its new state, while the
        // mounted list becomes empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Map<String, MyEnvironment.Sdcard> all = MyEnvironment.getSdcardList(app);
        assertEquals(Environment.MEDIA_UNMOUNTED, all.get(ext).state);
        assertTrue(MyEnvironment.getMountedSdcardList(app).isEmpty());
    }

    @Test
    public void appMovableSdcardIsTheFolderOfATmpfsSecureMount() {
        String expected = null;
        // The expected path comes from the first tmpfs mount whose directory ends in the
        // 16-character "/.android_secure", with that suffix cut off: "/mnt/sdcard/.android_secure"
        // gives "/mnt/sdcard". On a host with no such mount, expected stays null.
        for (Mntent.mntent m : Mntent.queryAll()) {
            if ("tmpfs".equals(m.mnt_fsname) && m.mnt_dir.endsWith("/.android_secure")
                    && m.mnt_dir.length() > 16) {
                expected = m.mnt_dir.substring(0, m.mnt_dir.length() - 16);
                break;
            }
        }
        assertFalse(Mntent.queryAll().isEmpty());
        assertEquals(expected, MyEnvironment.getAppMovableSdcardPath());
    }

    @Test
    public void legacyAndEmulatedFoldersFallBackToExternalStorage() {
        // The legacy folder is EXTERNAL_STORAGE when that variable is set, otherwise Environment's
        // external directory.
        String legacy = System.getenv("EXTERNAL_STORAGE");
        File ext = Environment.getExternalStorageDirectory();
        assertEquals(legacy != null ? new File(legacy) : ext, MyEnvironment.getLegacyExternalStorageDirectory());
        String source = System.getenv("EMULATED_STORAGE_SOURCE");
        // With a null source this is just the relative file "0"; the && below keeps exists() from
        // deciding anything in that case.
        File user0 = new File(source, "0");
        assertEquals(source != null && user0.exists() ? user0 : ext, MyEnvironment.getEmulatedStorageSource());
    }
}
