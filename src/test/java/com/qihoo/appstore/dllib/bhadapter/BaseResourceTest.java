/*
 * Robolectric tests of BaseResource: flag bits packed in one long, the ampersand-joined log
 * string, the extra3 JSON round trip, the history key and PC task types, and finding and deleting
 * both engines' temp files.
 */
package com.qihoo.appstore.dllib.bhadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BaseResourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void flagsAreSeparateBits() {
        BaseResource r = new BaseResource();
        r.setSlientFlag(true);
        r.allowDownloadUnderNoWifi(true);
        r.setGameType();
        r.forceNormalInstall();
        r.setOpened();
        r.setApkBook();
        r.setNeedDecode();
        r.setNeedDecode2();
        r.setDownloadMaybeError(BaseResource.DOWNLOAD_ERROR_CONTENT_LENGTH);
        r.setDownloadMaybeError(BaseResource.DOWNLOAD_ERROR_MD5_WRONG);
        // The eight setters fill 0x4ff, bits 0 to 7 plus bit 10; with both error kinds set,
        // mErrorType is 5.
        assertEquals(0x4ffL, r.getOtherFlag());
        assertEquals(5, r.mErrorType);
        r.setSlientFlag(false);
        r.allowDownloadUnderNoWifi(false);
        r.clearDownloadMaybeError();
        assertFalse(r.isSlientTask() || r.isAllowDownloadUnderNoWifi() || r.downloadMaybeError());
        // Clearing the error also zeroes mErrorType.
        assertEquals(0, r.mErrorType);
        assertTrue(r.isGameType() && r.needNormalInstall() && r.haveOpened() && r.isApkBook()
                && r.isNeedDecode() && r.isNeedDecode2());
        r.setOtherFlag(-1);
        // setOtherFlag keeps only the 0x47a bits (1, 3, 4, 5, 6 and 10), so -1 comes back as
        // 0x47a.
        assertEquals(0x47aL, r.getOtherFlag());
        r.setOtherFlag(0);
        // Game type lives in the same long, so setOtherFlag(0) clears it.
        assertFalse(r.isGameType());
    }

    @Test
    public void logIsJoinedByAmpersandAndGetsEnginOnce() {
        BaseResource r = new BaseResource();
        r.setLog("a=1");
        r.setLog("b=2");
        r.setLog("&c=3&");
        r.setLog("d=4");
        r.setLog("");
        r.setLog(null);
        // Empty and null parts are skipped, and leading or trailing ampersands are trimmed, so no
        // "&&" appears.
        assertEquals("a=1&b=2&c=3&d=4", r.getLog());
        r.setEngin("x y");
        // engin is URL-encoded (space becomes '+'), and the identical second read shows it is
        // appended only once.
        assertEquals("a=1&b=2&c=3&d=4&engin=x+y", r.getLog());
        assertEquals("a=1&b=2&c=3&d=4&engin=x+y", r.getLog());
        assertFalse(r.isFreeDownload());
        r.setLog("isfree=1&isEncrypt=1");
        // The free and encrypted checks read isfree=1 and isEncrypt=1 from the log.
        assertTrue(r.isFreeDownload() && r.isDownloadUrlEncrypt());
    }

    @Test
    public void extra3CarriesTaskStateBothWays() {
        BaseResource r = new BaseResource();
        r.setFrom("home");
        r.setFailedKouDaiTask();
        r.setHaveShowNotifyForKouDai(true);
        r.getAndSetLogFlagForKouDaiFailedTask(true);
        r.mDLTimes = 3;
        // 1 << 33 is beyond int range, so the check shows the long survives the JSON trip.
        r.setP2PDownloadedBytes(1L << 33);
        r.is_g = "1";
        r.is_history_version = "1";
        r.self_dl_from = "self";
        BaseResource back = new BaseResource();
        back.setExtra3(r.getExtra3());
        assertEquals(r.getExtra3(), back.getExtra3());
        assertTrue(back.isFailedKouDaiTask() && back.isHaveShowNotifyForKouDai() && back.isHistoryVersion());
        // The toast flag was never set on r, so it stays false after the trip.
        assertFalse(back.isHaveShowToastForKouDai());
        assertEquals(1L << 33, back.getP2PDownloadedBytes());

        back.setExtra3("not json");
        back.setExtra3(null);
        // Text that is not JSON, and null, leave the earlier state intact.
        assertEquals(r.getExtra3(), back.getExtra3());
        back.setExtra3("{}");
        // "{}" resets every field to its default, written out in this key order.
        assertEquals("{\"tasktype\":0,\"notifykoudai\":false,\"toastkoudai\":false,\"lkdft\":false,"
                + "\"dltimes\":0,\"p2pdownload\":0,\"is_g\":\"0\",\"is_history_version\":\"\"}", back.getExtra3());
    }

    @Test
    public void historyKeyAndPcTaskTypes() {
        BaseResource r = new BaseResource();
        r.setResId("123&456");
        assertEquals("123&456", r.getHistoryExtraKey());
        r.is_history_version = "1";
        // With history version "1" the key is the part after '&'; an id without '&' is used whole.
        assertEquals("456", r.getHistoryExtraKey());
        r.setResId("789");
        assertEquals("789", r.getHistoryExtraKey());

        assertFalse(r.isFromPC());
        r.setTaskTypeForPC(0);
        // Type 0 marks a PC task that shows in the receive-file list and sets
        // firstTimeFromNetwork.
        assertTrue(r.isFromPC() && r.isShowInReceiveFileList() && r.firstTimeFromNetwork);
        r.setTaskTypeForPC(1);
        assertTrue(r.isFromPC());
        assertFalse(r.isShowInReceiveFileList());
        assertFalse(r.isGroupPCRes());
        r.setPCResGroupId("g");
        assertTrue(r.isGroupPCRes());
    }

    @Test
    public void tempFilesOfBothEnginesAreFoundAndDeleted() throws Exception {
        BaseResource r = new BaseResource();
        File f = new File(tmp.getRoot(), "a.apk");
        r.setSavedPath(f.getPath());
        assertFalse(r.haveNewDLEngineTempFile() || r.haveOldDLEngineTempFile());
        // The new engine's meta file alone counts as a new-engine temp file.
        new File(r.getNewDLTempMetaFilePath()).createNewFile();
        assertTrue(r.haveNewDLEngineTempFile());
        new File(r.getTempFilePath()).createNewFile();
        // deleteTempFile removes the new engine's meta file as well.
        r.deleteTempFile();
        assertFalse(r.haveNewDLEngineTempFile());
        new File(r.getTempFilePath()).createNewFile();
        // With both the temp file and the saved file present, the old-engine check is true.
        assertTrue(f.createNewFile() && r.haveOldDLEngineTempFile());
        r.deleteDownloadedFile();
        assertFalse(r.haveOldDLEngineTempFile() || r.haveNewDLEngineTempFile());
        assertTrue(new File(f, "sub").mkdirs());
        // A saved path that is a non-empty directory is removed too.
        r.deleteDownloadedFile();
        assertFalse(f.exists());
    }
}
