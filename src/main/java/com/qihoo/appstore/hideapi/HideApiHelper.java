/*
 * Reaches platform methods that the public SDK hides by looking them up by name at run time. Every
 * failure turns into the fallback value and never into an exception: a missing class or method, a
 * denied access, or an exception thrown inside the call.
 */
package com.qihoo.appstore.hideapi;

import android.os.IBinder;

/**
 * Calls hidden platform methods by reflection.
 */
public class HideApiHelper {

    public static class FileUtils {
        /**
         * android.os.FileUtils.setPermissions; -1 when it can't be reached.
         */
        public static int setPermissions(String path, int mode, int uid, int gid) {
            try {
                Object result = Class.forName("android.os.FileUtils")
                        .getMethod("setPermissions", String.class, int.class, int.class, int.class)
                        .invoke(null, path, mode, uid, gid);
                // The hidden method returns an int, which invoke boxes as an Integer.
                return (Integer) result;
            } catch (Throwable e) {
                return -1;
            }
        }
    }

    public static class ServiceManager {
        /**
         * android.os.ServiceManager.getService; null when it can't be reached.
         */
        public static IBinder getService(String name) {
            try {
                // The result is also null when the service exists but the call returns none.
                return (IBinder) Class.forName("android.os.ServiceManager")
                        .getMethod("getService", String.class).invoke(null, name);
            } catch (Throwable e) {
                return null;
            }
        }
    }
}
