/*
 * Chooses a folder for log files and appends log lines to a file there, starting the file afresh
 * once it has gone stale.
 */
package com.qihoo.appstore.dllib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileDiskCache {

    /**
     * The external storage folder plus sub when it is mounted, else the app's files folder plus sub.
     */
    public static String getLogDir(Context context, String sub) {
        File root = Utils.isExternalMediaMounted() ? Environment.getExternalStorageDirectory()
                : context.getFilesDir();
        // sub is appended with no separator, so it must begin with one, as in "/log".
        return root.getPath() + sub;
    }

    /**
     * Deletes dir/name when it is older than maxAgeMillis, then appends contents to it.
     */
    public static boolean saveLogFile(Context context, String[] contents, String dir, String name,
                                      long maxAgeMillis) {
        File file = new File(dir, name);
        // Age counts from the last write, so a file written more often than maxAgeMillis keeps
        // growing; with maxAgeMillis 0 an existing file is almost always replaced.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
            file.delete();
        }
        return Utils.writeFile(file.getPath(), contents, true);
    }
}
