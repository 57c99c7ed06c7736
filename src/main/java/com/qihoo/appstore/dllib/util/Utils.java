/*
 * Static helpers for network lookups, file handling, storage checks and device information. Host
 * and DNS helpers resolve names through InetAddress, read system properties by running getprop
 * through runShellCommand, read Wi-Fi DHCP data, or ask a remote endpoint for the public address.
 * File helpers create, write and recursively delete paths, reporting failure as false rather than
 * throwing. The assets "conf" properties, the hashed device id and the version name are cached in
 * static fields on first use, and later calls reuse them without reloading.
 */
package com.qihoo.appstore.dllib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils {

    public static final String ENCODING = "UTF-8";

    /**
     * Cached lowercase MD5 of the device id; null until getImeiCode first runs, then reused for
     * every later call.
     */
    private static String AndroidImei = null;

    public static String getHostIp(String urlAddress) {
        String ip = "";

        try {
            InetAddress na = InetAddress.getByName(getHostUrl(urlAddress));
            ip = na.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

    public static String getHostUrl(String urlAddress) {
        int start = urlAddress.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = urlAddress.indexOf('/', start);

        if (end == -1) {
            return urlAddress.substring(start);
        }
        return urlAddress.substring(start, end);
    }

    /**
     * Polls once a second until the output stream is ready, then reads it to the end. A command
     * that prints nothing before waitMillis passes is treated as timed out: the process is
     * destroyed and the literal "timeout" is returned. With ignoreResult the lines are still
     * drained and logged, but the result is "".
     */
    public static String runShellCommand(String cmd, boolean ignoreResult, long waitMillis) throws IOException {

        if (MyLogger.DEBUG) {
            MyLogger.d("runShellCommand", "begin cmd: " + cmd);
        }

        Process shellProc = Runtime.getRuntime().exec(cmd);

        InputStream is = shellProc.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        StringBuilder strBuilder = new StringBuilder();

        long startTimeOut = System.currentTimeMillis();
        String line = null;
        while (!br.ready()) {

            if ((System.currentTimeMillis() - startTimeOut) > waitMillis) {
                br.close();
                shellProc.destroy();
                return "timeout";
            }

            // A start time later than now means the clock went backwards; this is treated as a
            // timeout so the loop cannot wait indefinitely.
            if (startTimeOut > System.currentTimeMillis()) {
                br.close();
                shellProc.destroy();
                return "timeout";
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }

        // readLine blocks until the process closes its output, so this part has no timeout of its
        // own.
        while ((line = br.readLine()) != null) {
            if (MyLogger.DEBUG) {
                MyLogger.d("runShellCommand", "\t" + line);
            }
            if (!ignoreResult) {
                strBuilder.append(line).append("\n");
            }
        }

        br.close();

        if (MyLogger.DEBUG) {
            MyLogger.d("runShellCommand", "end cmd: " + cmd);
        }

        return strBuilder.toString();
    }

    /**
     * The result is the raw getprop output with a trailing newline, "timeout" if nothing arrived
     * within 20 seconds, or null if the command could not be started.
     */
    public static String getDNS1() {
        String dns1 = null;
        try {
            dns1 = runShellCommand("getprop net.dns1", false, 20000);
        } catch (Exception e) {
            MyLogger.d("getDNS1", "getprop net.dns1");
        }
        return dns1;
    }

    public static String getDNS2() {
        String dns2 = null;
        try {
            dns2 = runShellCommand("getprop net.dns2", false, 20000);
        } catch (Exception e) {
            MyLogger.d("getDNS2", "getprop net.dns2");
        }
        return dns2;
    }

    /**
     * Fetches the endpoint and, only on HTTP 200, parses the body as JSON and takes the "ip"
     * member. Returns null on any other status, on any exception, or when "ip" is absent.
     */
    public static String getOutsideIp() {
        String ip = null;
        HttpURLConnection conn = null;
        try {
            String url = "http://update.appstore.example/index/client";
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int length = -1;
                StringBuffer sb = new StringBuffer();
                while ((length = in.read(buffer)) != -1) {
                    // Each chunk is decoded separately with the platform default charset.
                    sb.append(new String(buffer, 0, length));
                }
                JSONObject jb = new JSONObject(sb.toString());
                // A non-string "ip" value makes this cast throw, which the catch below turns into
                // a null result.
                ip = (String) jb.opt("ip");
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also releases the stream and the connection when reading or parsing fails.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ip;
    }

    /**
     * Returns whatever address the resolver gives for this fixed host name, or null if the lookup
     * fails.
     */
    public static String getQHDNSIP() {
        String qhIp = null;
        try {
            InetAddress inet = InetAddress.getByName("qdnsdbg.appstore.example");
            qhIp = inet.getHostAddress();
        } catch (Exception e) {
            //出错，不影响业务，忽略即可
        }
        return qhIp;
    }

    /**
     * Reads both DNS servers from the Wi-Fi DHCP info; any failure, such as a missing Wi-Fi
     * service, yields null instead of a pair.
     */
    public static Pair<String, String> getLocalDNSIP(Context context) {
        Pair<String, String> result = null;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo info = wifi.getDhcpInfo();
            result = new Pair<String, String>(intToIp(info.dns1), intToIp(info.dns2));
        } catch (Exception e) {
        }
        return result;
    }

    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Returns the first non-loopback address in the order the interfaces and their addresses are
     * enumerated, which may be IPv6 or link-local; null if none is found or the interface list
     * cannot be read.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    // 确保传入一个正常创建的路径
    public static boolean makeDir(String path) {
        boolean isSuccess = true;
        if (TextUtils.isEmpty(path)) {
            isSuccess = false;
        } else {
            File file = new File(path);
            if (!file.exists()) {
                isSuccess = file.mkdirs();
            }
        }
        return isSuccess;
    }

    /**
     * 确保传入的文件一定存在，不存在则创建
     */
    public static boolean makesureFileExist(String path) {
        // Returns true whenever the path already exists, whatever its type. Otherwise it creates
        // missing parent directories and then an empty file, returning false for a bare name with
        // no parent or when creation throws.
        File f = new File(path);

        if (f != null && !f.exists()) {
            if (f.isDirectory()) {
                return f.mkdirs();
            } else {
                File parentFile = f.getParentFile();
                if (parentFile == null) {
                    return false;
                } else if (!parentFile.exists()) {
                    // The mkdirs result is not checked; a failure shows up as an IOException from
                    // createNewFile.
                    parentFile.mkdirs();
                }

                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isExternalMediaMounted() {
        return (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED));
    }

    /**
     * Leaves four blocks of headroom: 1000 available blocks of 4096 bytes give 996 * 4096 =
     * 4,079,616. With fewer than four blocks free the result is negative.
     */
    public static long getAvailableBytes(File root) {
        StatFs stat = new StatFs(root.getPath());
        // put a bit of margin (in case creating the file grows the system by a
        // few blocks)
        long availableBlocks = (long) stat.getAvailableBlocks() - 4;
        // The long block count makes this multiplication run in long arithmetic.
        return stat.getBlockSize() * availableBlocks;
    }

    /**
     * Matches by plain string prefix, checking the download cache directory before external
     * storage; paths under neither throw IllegalArgumentException.
     */
    public static File getFilesystemRoot(String path) {
        File cache = Environment.getDownloadCacheDirectory();
        if (path.startsWith(cache.getPath())) {
            return cache;
        }
        File external = Environment.getExternalStorageDirectory();
        if (path.startsWith(external.getPath())) {
            return external;
        }
        throw new IllegalArgumentException("Cannot determine filesystem root for " + path);
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param sPath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteDirectory(String sPath) {
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        if (files == null) return false;
        // Deletion stops at the first entry that cannot be removed, so entries already deleted
        // stay deleted and the rest remain.
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } //删除子目录
            else {
                // Recurses for any entry that is not a regular file.
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        //删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除单个文件
     *
     * @param sPath 被删除文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteFile(String sPath) {
        // Returns false when the path is missing or is a directory.
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * Null or empty content returns false without creating or touching the file. isAppend picks
     * between appending and truncating. The writer uses the platform default charset, not
     * ENCODING.
     */
    public static boolean writeFile(String filepath, String content, boolean isAppend) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        FileWriter fWriter = null;
        try {
            // The result is ignored; if the file still cannot be created, the FileWriter
            // constructor throws and the method returns false.
            makesureFileExist(filepath);
            fWriter = new FileWriter(filepath, isAppend);
            fWriter.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fWriter != null) {
                try {
                    fWriter.close();
                } catch (IOException e) {
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Writes the strings back to back with no separator. An empty array still creates or truncates
     * the file and returns true. A null element throws inside the loop, returning false with
     * earlier strings already written.
     */
    public static boolean writeFile(String filepath, String[] content, boolean isAppend) {
        FileWriter fWriter = null;
        try {
            makesureFileExist(filepath);
            fWriter = new FileWriter(filepath, isAppend);
            for (String string : content) {
                fWriter.write(string);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fWriter != null) {
                try {
                    fWriter.close();
                } catch (IOException e) {
                } catch (Exception e) {
                }
            }
        }

        return false;
    }

    /**
     * Returns a ConnectivityManager network type constant, or -1 when there is no active network
     * (the null network info throws and is caught) or on any other failure.
     */
    public static int getNetworkType(Context context) {
        int type = -1;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            type = connectivityManager.getActiveNetworkInfo().getType();
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * 将时间戳转换为时间
     */
    public static String long2String(long timestampsecond, String dataFormat) {
        Date d = new Date(timestampsecond * 1000L);
        SimpleDateFormat s = new SimpleDateFormat(dataFormat);
        return s.format(d);
    }

    public static String getFromAssets(Context ctx) {
        return getValueFromAssetsConf(ctx, "cid");
    }

    /**
     * Loaded once from the "conf" asset and never reloaded, even if that load produced an empty
     * set.
     */
    private static Properties sProperties;

    /**
     * Loads the properties under a class lock with a second null check, so concurrent first calls
     * load them only once. Missing keys yield "".
     */
    public final static String getValueFromAssetsConf(Context context, String key) {
        if (sProperties == null) {
            synchronized (Utils.class) {
                if (sProperties == null) {
                    sProperties = getProperties(context, "conf");
                }
            }
        }
        return sProperties.getProperty(key, "");
    }

    /**
     * Any failure, including a missing asset, is caught and gives an empty or partly filled
     * Properties object, so callers see "" rather than an exception.
     */
    private static Properties getProperties(Context context, String assetName) {
        InputStream is = null;
        Properties properties = new Properties();
        try {
            is = context.getResources().getAssets().open(assetName);
            properties.load(is);
        } catch (Throwable t) {
            if (MyLogger.DEBUG) {
                t.printStackTrace();
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return properties;
    }

    /**
     * Only "t" in either case enables this; any other or missing value returns false.
     */
    public final static boolean isUseTestHost(Context context) {
        String server = getValueFromAssetsConf(context, "server");
        if ("t".equalsIgnoreCase(server)) {
            return true;
        }
        return false;
    }

    public final static boolean isUseLog(Context context) {
        String l = getValueFromAssetsConf(context, "l");
        if ("t".equalsIgnoreCase(l)) {
            return true;
        }
        return false;
    }

    /**
     * A null device id is hashed as the literal "deviceid=null", so a hash is still computed and
     * cached. Exceptions from the telephony call are not caught here.
     */
    public static String getImeiCode(Context context) {
        if (null != AndroidImei) {
            return AndroidImei;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imeiWithoutMd5 = tm.getDeviceId();
        if (imeiWithoutMd5 == null) {
            imeiWithoutMd5 = "deviceid=null";
        }
        AndroidImei = Md5Util.md5LowerCase(imeiWithoutMd5);
        return AndroidImei;
    }

    private static String versionName = null;

    /**
     * The name is cached after the first call, including "" after a NameNotFoundException, so a
     * failed lookup is never retried.
     */
    public static String getVersionName(Context context) {
        if (null != versionName) {
            return versionName;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = String.format("%s", packageInfo.versionName);
            if (null == versionName || 0 == versionName.length()) {
                return "";
            }
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = "";
        return "";
    }



    /**
     * Before Jelly Bean it parses the first /proc/meminfo line, which is in kB; "MemTotal: 2048000
     * kB" gives 2048000 * 1024 = 2,097,152,000 bytes. Newer versions read MemoryInfo.totalMem by
     * reflection. Any Exception or Error leaves 0.
     */
    public static long getTotalRAM(Context context) {
        long size = 0;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();
                // Get the Number value from the string
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(load);
                String value = "";
                // Keeps the last run of digits found on the line.
                while (m.find()) {
                    value = m.group(1);
                }
                reader.close();
                size = Long.parseLong(value) * 1024;
            } else {
                ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                Field memTotalField = ActivityManager.MemoryInfo.class.getDeclaredField("totalMem");
                size = memTotalField.getLong(memInfo);
            }
        } catch (Exception e) {
            if (MyLogger.DEBUG) {
                MyLogger.d("Utils", "getTotalRAM " + e.toString());
            }
        } catch (Error e) {
            if (MyLogger.DEBUG) {
                MyLogger.d("Utils", "getTotalRAM " + e.toString());
            }
        }
        if (MyLogger.DEBUG) {
            MyLogger.d("Utils", "getTotalRAM Ret: " + size);
        }
        return size;
    }

    /**
     * On Gingerbread and later it makes the file readable and executable for everyone and writable
     * by the owner only; the individual setter results are not checked. Returns true whenever the
     * file exists, false for null or missing files or on an exception.
     */
    public static boolean changeFilePermission755(File file) {
        try {
            if (file != null && file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    file.setReadable(true, false);
                    file.setExecutable(true, false);
                    file.setWritable(true, true);
                    if (MyLogger.DEBUG) {
                        MyLogger.d("changeFilePermission7551", file.getAbsolutePath() + " success");
                    }
                } else {
                    // Older versions run chmod 777 instead, discarding its output, with a
                    // 10-second wait.
                    Utils.runShellCommand("chmod 777 " + file.getAbsolutePath(), true, 10000);
                }
                return true;
            } else {
                return false;

            }
        } catch (Exception e) {
            if (MyLogger.DEBUG) {
                MyLogger.d("Utils", "changeFilePermission755: " + "path=" + file.getAbsolutePath() + " , exception=" + e.toString());
            }
            return false;
        }
    }
}
