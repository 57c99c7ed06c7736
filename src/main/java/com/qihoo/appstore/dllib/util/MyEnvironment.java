/*
 * Collects the device's storage volumes into Sdcard records keyed by mount path, and finds a few
 * special storage directories. getSdcardList fills one shared map with up to three
 * reflection-based strategies in turn: StorageManager, then the mount service, then the
 * external-storage default plus the mount table. A later strategy runs only when the earlier one
 * reports failure. getMountedSdcardList then filters that map to volumes whose state is "mounted".
 * The other public methods call hidden Environment methods by reflection and fall back to
 * Environment.getExternalStorageDirectory when those are absent or fail.
 */
package com.qihoo.appstore.dllib.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.qihoo.appstore.hideapi.HideApiHelper;
import com.qihoo.appstore.hideapi.ReflectHelper;
import com.qihoo.pdown.uitls.Mntent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyEnvironment {

    private static final String TAG = "MultiSdcardHelper";
    private static final boolean DEBUG = false;

    /***
     * 用于识别可移动 sd 卡的挂载目录后缀
     */
    private static final String MAGIC_STR = ".android_secure";
    /**
     * Names the environment variable that getEmulatedStorageSource(int) reads as the root of
     * per-user emulated storage.
     */
    private static final String ENV_EMULATED_STORAGE_SOURCE = "EMULATED_STORAGE_SOURCE";

    /**
     * sd 卡信息
     */
    public static class Sdcard {
        public String path; /* 挂载路径 */
        public String state; /* 挂载状态 */
        public boolean isEmulated; /* 是否为内置 Sdcard */
        public boolean isRemovable; /* 是否可拆卸 */
        public String filesystem;

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if (o instanceof Sdcard) {
                ret = TextUtils.equals(this.path, ((Sdcard) o).path);
            }
            return ret;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("path:").append(path).append(",").append("state:").append(state).append(",")
                    .append("isEmulated:").append(isEmulated).append(",").append("isRemovable:")
                    .append(isRemovable).append(",").append("filesystem:").append(filesystem);
            return sb.toString();
        }
    }

    /**
     * @return app还能安装上去的外置sd卡路径，如果没有则返回null
     */
    public static String getAppMovableSdcardPath() {
        String appMovableSdcardPath = null;
        List<Mntent.mntent> mounts = Mntent.queryAll();
        for (Mntent.mntent ent : mounts) {
            if (!"tmpfs".equalsIgnoreCase(ent.mnt_fsname) || TextUtils.isEmpty(ent.mnt_dir) || !ent.mnt_dir.endsWith(MAGIC_STR) || ent.mnt_dir.length() <= MAGIC_STR.length()) {
                continue;
            }
            // For the mount directory "/mnt/sdcard/.android_secure", cutting the suffix gives
            // "/mnt/sdcard/", and removing the trailing slash below gives "/mnt/sdcard".
            appMovableSdcardPath = ent.mnt_dir.substring(0, ent.mnt_dir.length() - MAGIC_STR.length());
            if (appMovableSdcardPath.endsWith("/")) {
                appMovableSdcardPath = appMovableSdcardPath.substring(0, appMovableSdcardPath.length() - 1);
            }
            break;
        }
        return appMovableSdcardPath;
    }


    /**
     * 获取状态是 mounted 的 Sdcard, 有的 Sdcard 是外置可拆卸的，有的是内置不可拆卸的
     *
     * @param ctx
     * @return 已经挂载的 sdcard list
     */
    public static List<Sdcard> getMountedSdcardList(Context ctx) {
        List<Sdcard> sdcards = new ArrayList<Sdcard>();

        Map<String, Sdcard> map = getSdcardList(ctx);
        for (Sdcard sdcard : map.values()) {
            // Uses Sdcard.equals, so a second card with an already-added path is skipped.
            if (sdcards.contains(sdcard)) {
                continue;
            }
            // Any state other than "mounted" (any letter case) excludes the card, including null
            // states.
            if ("mounted".equalsIgnoreCase(sdcard.state)) {
                sdcards.add(sdcard);
            }
        }
        return sdcards;
    }


    /**
     * 获取所有的 Sdcard, 有的 Sdcard 是外置可拆卸的，有的是内置不可拆卸的
     *
     * @param ctx
     * @return
     */
    public static Map<String, Sdcard> getSdcardList(Context ctx) {
        HashMap<String, Sdcard> sdcardMap = new HashMap<String, Sdcard>();

        // 方案一，这个方案成功后就不用同时跑另外两个方案了
        try {
            // Strategy 2 runs only if strategy 1 returns false, and 3 only if 2 does. Any
            // throwable leaves whatever entries were already added.
            if (!getAllSdcardFromStorageManager(ctx, sdcardMap)) {
                // 方案二
                if (!getAllSdcardFromMountService(sdcardMap)) {
                    // 方案三
                    getAllSdcardFromMountTable(sdcardMap);
                }
            }
        } catch (Throwable e) {
        }

        return sdcardMap;
    }

    public static File getLegacyExternalStorageDirectory() {
        try {
            Method methodFile = Environment.class
                    .getMethod("getLegacyExternalStorageDirectory");
            // The method is static, so the receiver passed to invoke is ignored. A null result or
            // a result of any other type falls through to the default directory below.
            Object result = methodFile.invoke(Environment.class);
            if (result instanceof File)
                return (File) result;
            if (result instanceof String)
                return new File((String) result);
        } catch (Throwable e) {
        }
        return Environment.getExternalStorageDirectory();
    }

    public static File getEmulatedStorageSource() {
        File file = null;
        try {
            try {
                Method methodFile = Environment.class.getMethod("getEmulatedStorageSource", int.class);
                // Returns at once when the reflected call yields a File or String. Another result
                // type skips the environment-variable lookup and ends at the default directory.
                Object result = methodFile.invoke(Environment.class, myUserId());
                if (result instanceof File)
                    return (File) result;
                if (result instanceof String)
                    return new File((String) result);
            } catch (Throwable e) {
                // Used only when the reflected call throws, for example because the method is
                // absent.
                file = getEmulatedStorageSource(myUserId());
                if (file != null)
                    return file;
            }
        } catch (Throwable e) {
        }
        return Environment.getExternalStorageDirectory();
    }

    private static File getEmulatedStorageSource(int userId) {
        String root = System.getenv(ENV_EMULATED_STORAGE_SOURCE);
        // With user id 10 the candidate is <root>/10. Null is returned when the variable is empty
        // or unset, or when that directory does not exist.
        File dir = new File(root, String.valueOf(userId));
        if (TextUtils.isEmpty(root) || !dir.exists()) {
            return null;
        }
        return dir;
    }

    private static int myUserId() {
        // Stays 0 when UserHandle.myUserId cannot be found or invoked.
        int userId = 0;
        try {
            Class<?> cls = Class.forName("android.os.UserHandle");
            Method method = cls.getMethod("myUserId");
            userId = (Integer) method.invoke(null);
        } catch (Exception e) {
        }

        return userId;
    }

    private static boolean isExternalStorageRemovable() {
        // Defaults to removable when the hidden method cannot be reached.
        boolean result = true;
        try {
            Method methodFile = Environment.class.getMethod("isExternalStorageRemovable");
            result = (Boolean) methodFile.invoke(null);
        } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return result;
    }

    private static boolean isExternalStorageEmulated() {
        // Defaults to not emulated when the hidden method cannot be reached.
        boolean result = false;
        try {
            Method methodFile = Environment.class.getMethod("isExternalStorageEmulated");
            result = (Boolean) methodFile.invoke(null);
        } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return result;
    }

    private static boolean getAllSdcardFromMountTable(HashMap<String, Sdcard> sdcardMap) {
        // The default external-storage directory is added before the mount table is read, so it
        // stays in the map even when this method returns false.
        try{
            File sdcardFile = Environment.getExternalStorageDirectory();
            String sdPathEx = sdcardFile != null ? sdcardFile.getPath() : null;
            if (sdPathEx != null && !sdcardMap.containsKey(sdPathEx)) {
                Sdcard sdcard = new Sdcard();
                sdcard.path = sdPathEx;
                sdcard.state = Environment.getExternalStorageState();
                sdcard.isEmulated = isExternalStorageEmulated();
                sdcard.isRemovable = isExternalStorageRemovable();
                sdcardMap.put(sdPathEx, sdcard);
            }
            // 读取挂载表
            List<Mntent.mntent> mounts = Mntent.queryAll();

            // True is returned only when the mount table has entries, even if none of them is
            // vfat. If the mount-service lookup below throws, the result is false.
            if (mounts != null && mounts.size() > 0) {
                Object mountService = ReflectHelper.stubAsInterface(
                        "android.os.storage.IMountService$Stub",
                        HideApiHelper.ServiceManager.getService("mount"));
                Method getVolumeState = mountService.getClass().getMethod("getVolumeState", String.class);
                for (Mntent.mntent mount : mounts) {
                    // Only vfat mounts are taken, excluding the secure ASEC directory and paths
                    // already present. Each is assumed removable and not emulated, and its state
                    // comes from the mount service.
                    if ("vfat".equalsIgnoreCase(mount.mnt_type) && !"/mnt/secure/asec".equalsIgnoreCase(mount.mnt_dir)
                            && !sdcardMap.containsKey(mount.mnt_dir)) {
                        try {
                            Sdcard sdcard = new Sdcard();
                            sdcard.path = mount.mnt_dir;
                            sdcard.state = (String) getVolumeState.invoke(mountService, mount.mnt_dir);
                            sdcard.isEmulated = false;
                            sdcard.isRemovable = true;
                            sdcardMap.put(mount.mnt_dir, sdcard);
                        } catch (Exception e) {
                        }
                    }
                }
                return true;
            }
        }
        catch (Throwable th)
        {
        }
        return false;
    }

    private static String getStorageVolumeState(Object mountService, Object sv, String path) {
        // Returned when both the volume's own getState and the mount service's getVolumeState
        // fail.
        String state = "unmountable";
        try {
            Class<?> svCls = sv.getClass();
            Method getStateMd = svCls.getMethod("getState");
            state = (String) getStateMd.invoke(sv);
        } catch (Exception e) {

            // 尝试用 mountService
            try {
                Class<?> msCls = mountService.getClass();
                Method getVolumeState = msCls.getMethod("getVolumeState", String.class);
                state = (String) getVolumeState.invoke(mountService, path);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return state;
    }

    private static boolean getAllSdcardFromMountService(HashMap<String, Sdcard> sdcardMap) {
        try {
            Object mountService = ReflectHelper.stubAsInterface(
                    "android.os.storage.IMountService$Stub",
                    HideApiHelper.ServiceManager.getService("mount"));
            Class<?> mountCls = mountService.getClass();
            // Returns false when the list is null or empty, or when anything up to the loop
            // throws.
            Method listMd = mountCls.getMethod("getVolumeList");
            Object[] list = (Object[]) listMd.invoke(mountService);
            if (list == null || list.length <= 0) {
                return false;
            }

            // The accessor methods are resolved once from the first volume's class and then
            // applied to every element.
            Class<?> svCls = list[0].getClass();
            Method getPathMd = svCls.getMethod("getPath");
            Method isEmulatedMd = svCls.getMethod("isEmulated");
            Method isRemovableMd = svCls.getMethod("isRemovable");

            for (Object sv : list) {
                String path = (String) getPathMd.invoke(sv);
                // Paths already in the map keep their earlier entry.
                if (sdcardMap.containsKey(path)) {
                    continue;
                }

                try {
                    Sdcard sdcard = new Sdcard();
                    sdcard.path = path;
                    sdcard.state = getStorageVolumeState(mountService, sv, sdcard.path);
                    sdcard.isEmulated = (Boolean) isEmulatedMd.invoke(sv);
                    sdcard.isRemovable = (Boolean) isRemovableMd.invoke(sv);
                    sdcardMap.put(path, sdcard);
                } catch (Exception e) {
                }
            }
            // True once the loop finishes, even if no volume could be added.
            return true;
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Returns false for a null context, an empty volume list or a thrown failure. The mount
     * service is fetched solely for the state fallback, but if fetching it throws, this whole
     * strategy fails.
     */
    private static boolean getAllSdcardFromStorageManager(Context ctx, HashMap<String, Sdcard> sdcardMap) {
        try {
            if (ctx == null) {
                return false;
            }

            Object mountService = ReflectHelper.stubAsInterface(
                    "android.os.storage.IMountService$Stub",
                    HideApiHelper.ServiceManager.getService("mount"));

            // 方案一
            Object sm = ctx.getSystemService(Context.STORAGE_SERVICE);
            // A null system service makes this call throw, which the outer catch turns into false.
            Class<?> smCls = sm.getClass();
            Method listMd = smCls.getMethod("getVolumeList");
            Object[] list = (Object[]) listMd.invoke(sm);

            if (list == null || list.length <= 0) {
                return false;
            }

            // As in the mount-service strategy, every volume is read through methods taken from
            // the first element's class.
            Class<?> svCls = list[0].getClass();
            Method getPathMd = svCls.getMethod("getPath");
            Method isEmulatedMd = svCls.getMethod("isEmulated");
            Method isRemovableMd = svCls.getMethod("isRemovable");

            for (Object sv : list) {
                String path = (String) getPathMd.invoke(sv);
                if (sdcardMap.containsKey(path)) {
                    continue;
                }

                try {
                    Sdcard sdcard = new Sdcard();
                    sdcard.path = path;
                    sdcard.state = getStorageVolumeState(mountService, sv, sdcard.path);
                    sdcard.isEmulated = (Boolean) isEmulatedMd.invoke(sv);
                    sdcard.isRemovable = (Boolean) isRemovableMd.invoke(sv);
                    sdcardMap.put(path, sdcard);
                } catch (Exception e) {
                }
            }
        } catch (Throwable th) {
            return false;
        }
        // Reached only after a non-empty list was walked, whether or not any entries were added.
        return true;
    }

}
