/*
 * Checks the status predicates of the core Downloads class and of the downloadresmgr one against
 * the same values, so the two copies must agree code by code. Each rule lists codes that must be
 * accepted and codes that must be rejected, mostly both ends of a range and the values just
 * outside it.
 */
package com.qihoo.appstore.dllib.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.IntPredicate;

/** The status rules of both Downloads classes, at the boundaries their comments give. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /** Checks the rule of each class (core, then downloadresmgr): true for yes, false for no. */
    private static void rule(String name, IntPredicate core, IntPredicate mgr, int[] yes, int[] no) {
        IntPredicate[] rules = {core, mgr};
        for (int i = 0; i < 2; i++) {
            // The null check sits in the loop condition, so a missing rule skips its class
            // entirely. s walks the yes array and then the no array as one sequence; for example,
            // with three yes values, s = 3 reads no[0] and expects false.
            for (int s = 0; rules[i] != null && s < yes.length + no.length; s++) {
                int status = s < yes.length ? yes[s] : no[s - yes.length];
                // The message carries the class index (0 for core, 1 for downloadresmgr), the rule
                // name and the status, so a failure shows which copy broke on which code.
                assertEquals(i + " " + name + " " + status, s < yes.length, rules[i].test(status));
            }
        }
    }

    /**
     * Varargs turn each list of codes into an int array inline.
     */
    private static int[] v(int... s) {
        return s;
    }

    @Test
    public void statusRules() {
        rule("completed", Downloads::isStatusCompleted,
                com.qihoo.appstore.downloadresmgr.Downloads::isStatusCompleted,
                v(200, 299, 400, 490, 599, 1000, 2000, 10000, 10495, 20000, -1, -405, -10000),
                v(189, 190, 192, 199, 300, 399, 600, 999, 2001, 9999, 20001, 0, -2));
        // The values pin 10495 as accepted while 10494 and 10496 are rejected, and -1 as accepted
        // while -2 is rejected.
        rule("error", Downloads::isDownloadError,
                com.qihoo.appstore.downloadresmgr.Downloads::isDownloadError,
                v(400, 490, 599, 10495, 10501, 11000, -1, -409, -20501),
                v(200, 399, 600, 1003, 10494, 10496, 10500, 11001, 0, -2));
        rule("success", Downloads::isDownloadSuccess,
                com.qihoo.appstore.downloadresmgr.Downloads::isDownloadSuccess,
                v(200, 299, 1000, 1003, 2000), v(199, 300, 999, 2001, 10000, -1));
        rule("informational", Downloads::isStatusInformational,
                com.qihoo.appstore.downloadresmgr.Downloads::isStatusInformational,
                v(100, 189, 199), v(99, 200));
        rule("server error", Downloads::isStatusServerError,
                com.qihoo.appstore.downloadresmgr.Downloads::isStatusServerError,
                v(500, 599), v(499, 600));
        rule("running", Downloads::isStatusRunning,
                com.qihoo.appstore.downloadresmgr.Downloads::isStatusRunning,
                v(192, 197, 198, 199), v(190, 193, 196, 200));
        rule("paused", Downloads::isStatusPaused,
                com.qihoo.appstore.downloadresmgr.Downloads::isStatusPaused, v(193), v(196, 192));
        rule("cancel", Downloads::isStatusCancel,
                com.qihoo.appstore.downloadresmgr.Downloads::isStatusCancel, v(490), v(193, 491));
        rule("disk", Downloads::isDiskError,
                com.qihoo.appstore.downloadresmgr.Downloads::isDiskError,
                v(468, 487, 488, 492, 493, -401, -402, -403, -404, -405, -408, -409),
                v(489, 490, 491, -406, -407, -503, -400, -410));
        rule("install error", Downloads::isInstallError,
                com.qihoo.appstore.downloadresmgr.Downloads::isInstallError,
                v(1001, 2000), v(1000, 2001, 200));
        rule("normal install", Downloads::needNormalInstall,
                com.qihoo.appstore.downloadresmgr.Downloads::needNormalInstall,
                v(1001, 2001, 10000), v(1000, 200));
        // Only the downloadresmgr class is checked for needUninstallOldApk, so the core slot is
        // null and skipped.
        rule("uninstall old", null, com.qihoo.appstore.downloadresmgr.Downloads::needUninstallOldApk,
                v(1001, 1005, 1007, 1104), v(1002, 1006, 1000));
    }
}
