/*
 * Checks a downloaded file before it is used as an APK: isApkIntegrity opens it as a zip, reads
 * every entry through, and reports whether the manifest entry was among them.
 */
package com.qihoo.appstore.dllib.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadUtils {

    /**
     * True when the file opens as a zip archive, every entry reads to its end (CRC checked) and
     * AndroidManifest.xml is among them.
     */
    public static boolean isApkIntegrity(String path, Context context) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
            boolean hasManifest = false;
            // The bytes read are thrown away; reading each entry to its end makes damaged entry
            // data raise an exception.
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if ("AndroidManifest.xml".equals(entry.getName())) {
                    hasManifest = true;
                }
                InputStream in = zip.getInputStream(entry);
                try {
                    while (in.read(buffer) != -1) {
                    }
                } finally {
                    in.close();
                }
            }
            return hasManifest;
        } catch (Exception e) {
            // Any failure counts as not intact, whether the file is not a zip, an entry is corrupt
            // or there is an I/O error.
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
