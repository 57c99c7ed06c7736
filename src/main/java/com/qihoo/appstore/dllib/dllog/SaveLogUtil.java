/*
 * Builds download statistics strings and sends them through SendLogTask. saveDownloadCompletedLog
 * leads to saveLog, which gathers extra query fields from the download info, network state and
 * optional DNS and ping output. It packs them into getDownloadAppStatData's error-code field and
 * sends the result. On a failed or maybe-erroneous download it also writes the record to a log
 * file. SharedPreferences file "postLog" holds the last post day, used by postLog and isSecondDay,
 * and a record count and text that the add and clear methods manage.
 */
package com.qihoo.appstore.dllib.dllog;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.appstore.dllib.core.DefaultDownloadResInfo;
import com.qihoo.appstore.dllib.core.Downloads;
import com.qihoo.appstore.dllib.util.FileDiskCache;
import com.qihoo.appstore.dllib.util.MyLogger;
import com.qihoo.appstore.dllib.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Pattern;

public class SaveLogUtil {

    private static final String TAG = "SaveLogUtil";

    /**
     * Two.
     */
    public static final int SAVE_LOG_NUM = 2;

    /**
     * The first character must be a letter or digit; the rest may also be '.', '_', ':', '/' or
     * '-'. So "cdn.host.com:8080" matches, but a host with a space or ';' does not.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:/-]*");

    /**
     * Gates the host before it is placed into the ping shell command; null or non-matching hosts
     * are skipped.
     */
    private static boolean isPlainHost(String host) {
        return host != null && HOST_PATTERN.matcher(host).matches();
    }

    public static void saveDownloadCompletedLog(Context ctx, int downloadEngine,
            long downloadSize,
            DefaultDownloadResInfo info, String failInfo, String redirectUrls,
            String logUrl, String throwableStack, String otherParams) {

        saveLog(ctx, downloadEngine, downloadSize, info, failInfo, redirectUrls, logUrl,
                throwableStack, otherParams);
    }

    // 保存失败日志，上报
    private static void saveLog(Context ctx, int downloadEngine, long downloadSize,
            DefaultDownloadResInfo info, String failedInfo, String redirectUrls,
            String currentUrl, String traceStack, String otherParams) {
        if (info.mBaseRes.isNormalTask()
                || Downloads.isDownloadSuccess(info.getDownloadStatus())) {
            if (MyLogger.DEBUG)
                MyLogger.d(TAG, "Download saveLog");
            // Appended to the resource id later, so the engine number travels in the
            // app_package_name field.
            String resType = "&dlengine=" + downloadEngine;
            final StringBuilder extraParams = new StringBuilder();

            if (!TextUtils.isEmpty(failedInfo)) {
                try {
                    extraParams.append("&failInfo=")
                            .append(URLEncoder.encode(failedInfo, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            try {
                // getActiveNetworkInfo returns null when there is no active network. The resulting
                // exception is caught, and both network fields are left out.
                ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                        .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                String netType = activeNetwork.getTypeName();
                String extraInfo = activeNetwork.getExtraInfo();
                extraParams.append("&nettypename=").append(netType)
                        .append("&netextroinfo=").append(extraInfo);
            } catch (Exception e) {
            }
            int status = info.getDownloadStatus();
            // A maybe-error download reports STATUS_DOWNLOAD_MAYBE_ERROR in place of its real
            // status, along with its error type as kycode.
            if (info.mBaseRes.downloadMaybeError()) {
                status = Downloads.STATUS_DOWNLOAD_MAYBE_ERROR;
                extraParams.append("&kycode=").append(info.mBaseRes.mErrorType);
            }

            if (!TextUtils.isEmpty(info.mBaseRes.getDownLog())) {
                // Appended as is, with no "&" added and no encoding.
                extraParams.append(info.mBaseRes.getDownLog());
            }

            if (!TextUtils.isEmpty(redirectUrls)) {
                try {
                    extraParams.append("&rurls=").append(
                            URLEncoder.encode(redirectUrls, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    extraParams.append("&rurls=").append(
                            "UnsupportedEncodingException");
                }
            }

            if (!TextUtils.isEmpty(currentUrl)) {
                try {
                    extraParams.append("&curl=").append(
                            URLEncoder.encode(currentUrl, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    extraParams.append("&curl=").append(
                            "UnsupportedEncodingException");
                }
            }

            // Only engine 0 attaches a stack trace.
            if (downloadEngine == 0) {
                if (!TextUtils.isEmpty(traceStack)) {
                    try {
                        // Keeps at most 500 characters, starting at the first "Caused" or at 0 if
                        // there is none. For example, "Caused" at index 120 in a 400-character
                        // trace gives substring(120, 400). A 1000-character trace with no "Caused"
                        // gives substring(0, 500).
                        int startIndex = traceStack.indexOf("Caused");
                        startIndex = startIndex < 0 ? 0 : startIndex;
                        int end = startIndex + 500;
                        end = end >= traceStack.length() ? traceStack.length() : end;
                        extraParams.append("&trace=").append(
                                URLEncoder.encode(
                                        traceStack.substring(startIndex, end),
                                        "utf-8"));
                    } catch (Throwable e) {
                        extraParams.append("&trace=").append(
                                "UnsupportedEncodingException");
                    }
                }
            }

            if (!TextUtils.isEmpty(otherParams)) {
                // Added raw after "&", so it must already be query-encoded.
                extraParams.append("&").append(otherParams);
            }

            if (info.mBaseRes.isNormalTask()) {
                extraParams.append("&ntsk=1");
            } else {
                extraParams.append("&ntsk=0");
            }

            if (info.mBaseRes.isSlientTask()) {
                extraParams.append("&stsk=1");
            } else {
                extraParams.append("&stsk=0");
            }

            if (info.usingTFWModel) {
                extraParams.append("&tfw=1");
            } else {
                extraParams.append("&tfw=0");
            }

            if (info.usedOldEngine) {
                extraParams.append("&uoe=1");
            } else {
                extraParams.append("&uoe=0");
            }

            String desDownloadUrl = info.mBaseRes.getDesDownloadUrl();
            if (TextUtils.isEmpty(desDownloadUrl)) {
                extraParams.append("&desStat=1");
            } else {
                extraParams.append("&desStat=0");
            }

            extraParams.append("&dlt=").append(info.mBaseRes.mDLTimes);
            extraParams.append("&upn=").append(info.updateProgressNum);

            // 如果有下载失败时，保存dns1和dns2的值
            // 如果最后一次下载成功，不需要打印

            if (info.mBaseRes.downloadMaybeError()
                    || !Downloads.isDownloadSuccess(info.getDownloadStatus())) {
                // Each DNS lookup runs a shell getprop with a ten-second limit. A failure skips
                // only that one field.
                try {
                    String dns1 = Utils.runShellCommand("getprop net.dns1", false, 10 * 1000L);
                    extraParams.append("&dns1=")
                            .append(URLEncoder.encode(dns1));
                } catch (Exception e) {
                    MyLogger.d(TAG, "getprop net.dns1");
                }
                try {
                    String dns2 = Utils.runShellCommand("getprop net.dns2", false, 10 * 1000L);
                    extraParams.append("&dns2=")
                            .append(URLEncoder.encode(dns2));
                } catch (Exception e) {
                    MyLogger.d(TAG, "getprop net.dns2");
                }
            }

            // Every extra field is packed into the error-code argument after the status number.
            // For example, status 490 gives "490&dlengine=…" as the value of
            // app_download_error_code. Bytes received so far are passed as currentSize, and the
            // caller's downloadSize as download_size.
            String log = getDownloadAppStatData(ctx,
                    info.getDownloadUrl(),
                    info.getResId() + resType,
                    status + extraParams.toString(),
                    info.getTotalBytes() + "", info.lastDownloadStartTime,
                    info.getCurrentBytes(), downloadSize);

            // 如果最后一次下载失败或错误，保存log
            if (info.mBaseRes.downloadMaybeError()
                    || !Downloads.isDownloadSuccess(info.getDownloadStatus())) {
                String pingRes = "";
                // 1:Ping 下载的url地址
                try {
                    // On failure, five pings are sent to the download host with a twenty-second
                    // limit. If the host fails the pattern, pingRes stays empty.
                    String host = Utils.getHostUrl(info.getDownloadUrl());
                    if (isPlainHost(host)) {
                        pingRes = Utils.runShellCommand(
                                "ping -c 5 " + host, false,
                                20 * 1000L);
                    }
                } catch (Exception e) {
                    MyLogger.d(TAG, "ping failed " + e.toString());
                }

                // 2：保存下载log到下载目录
                String[] contents = {
                        "\n\n", log, "\n", traceStack, "\n", pingRes, "\n"
                };
                // The file gets the record, the trace and the ping output, each separated by line
                // breaks.
                FileDiskCache.saveLogFile(ctx, contents, FileDiskCache.getLogDir(ctx, "/360Log/DownLog/"), "down.log", 259200000L);
            }

            // Sent whether the download succeeded or failed, on the caller's thread.
            new SendLogTask(ctx, log).execute();

        }
    }

    /**
     * Sends right away when isUserCall is true. Otherwise it sends only if isSecondDay is true. It
     * does not record the post day itself; saveLastPostDay does that.
     */
    public static void postLog(Context ctx, boolean isUserCall, String param) {
        if (isSecondDay(ctx) || isUserCall) {
            new SendLogTask(ctx, param).execute();
        } else if (MyLogger.DEBUG) {
            MyLogger.d(TAG, "不到上传下载问题分析打点的时间");
        }
    }

    /**
     * commit writes the day synchronously before returning.
     */
    public static void saveLastPostDay(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("postLog", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("save_day_post_log", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        edit.commit();
    }

    /**
     * Returns true when no day is stored (-1) or the stored day of month differs from today's.
     * Only the day-of-month number is compared.
     */
    public static boolean isSecondDay(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("postLog", Context.MODE_PRIVATE);
        Calendar c = Calendar.getInstance();
        int saveDay = preferences.getInt("save_day_post_log", -1);
        if (saveDay != c.get(Calendar.DAY_OF_MONTH)) {
            return true;
        } else {
            return false;
        }
    }

    private static SharedPreferences getSharePreferences(Context context) {
        return context.getSharedPreferences("postLog",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when nothing has been stored or after clearLogContent.
     */
    public static int getCurrentLogNum(Context context) {
        return getSharePreferences(context).getInt("total_log_num", 0);
    }

    public static String getLogContent(Context context) {
        return getSharePreferences(context).getString("log_content", "");
    }

    /**
     * Reads, increments and appends, then commits. The count and the text are updated in one edit.
     */
    public static void addLogRecord(Context context, String record) {
        SharedPreferences preferences = getSharePreferences(context);
        int num = preferences.getInt("total_log_num", 0) + 1;
        String content = preferences.getString("log_content", "") + record;
        preferences.edit().putInt("total_log_num", num)
                .putString("log_content", content).commit();
    }

    /**
     * Removes both keys, so the getters go back to their defaults of 0 and "".
     */
    public static void clearLogContent(Context context) {
        SharedPreferences preferences = getSharePreferences(context);
        preferences.edit().remove("log_content").remove("total_log_num")
                .commit();
    }

    /**
     * Values are appended without encoding, so any "&" or "=" inside them will split the query.
     * The start time is divided by 1000 before formatting, so long2String is given seconds.
     */
    public static String makePostLogParam(String app_url, String app_package_name,
            String app_download_error_code, String user_ip, String user_net_type,
            String server_ip_address, String app_size, long startDownloadTime, long currentSize,
            long app_download_speed, long app_download_size) {
        StringBuffer sb = new StringBuffer();
        sb.append("&app_url=").append(app_url);
        sb.append("&app_package_name=").append(app_package_name);
        sb.append("&app_download_error_code=").append(app_download_error_code);
        sb.append("&user_ip=").append(user_ip);
        sb.append("&nettype=").append(user_net_type);
        sb.append("&server_ip_address=").append(server_ip_address);
        sb.append("&app_size=").append(app_size);
        sb.append("&startDownloadTime=").append(Utils.long2String(startDownloadTime / 1000, "yyyy-MM-dd HH:mm:ss"));
        sb.append("&app_download_size=").append(app_download_size);
        sb.append("&app_download_speed=").append(app_download_speed);
        sb.append("&csize=").append(currentSize);
        return sb.toString();
    }

    /**
     * Device header that starts every record. It holds the device id, app version, channel, model
     * and SDK level.
     */
    public static String makePostLogParamHead(Context context) {
        StringBuffer sb = new StringBuffer();
        String mid = Utils.getImeiCode(context);
        String myversion = Utils.getVersionName(context);
        String channel = Utils.getFromAssets(context);
        sb.append("&mid=").append(mid);
        sb.append("&MyVersion=").append(myversion);
        sb.append("&Channel=").append(channel);
        sb.append("&AndroidModel=").append(Build.MODEL);
        sb.append("&os=").append(Build.VERSION.SDK_INT);
        return sb.toString();
    }

    /**
     * Synchronized on the class, so only one record is built at a time. Result: the header
     * followed by makePostLogParam's fields.
     */
    public static synchronized String getDownloadAppStatData(Context context,
            String app_url, String app_package_name, String app_download_error_code,
            String app_size, long startDownloadTime, long total_download_size,
            long download_size) {

        StringBuilder statLog = new StringBuilder();
        statLog.append(makePostLogParamHead(context));

        // Get downloadSpeed
        long app_download_time = System.currentTimeMillis() - startDownloadTime;
        long app_download_speed = 0L;

        // Avoids division by zero and negative speed when the start time is in the future or equal
        // to now. For example, 2,000,000 units over 4000 ms gives 500,000 units per second.
        if (app_download_time > 0) {
            app_download_speed = (download_size * 1000) / app_download_time;
        }

        // Get server_ip_address
        String server_ip_address = Utils.getHostIp(app_url);

        // Get NetType
        String user_net_type = String.valueOf(Utils.getNetworkType(context));

        // Get UserIp
        String user_ip = Utils.getLocalIpAddress();

        statLog.append(makePostLogParam(app_url, app_package_name,
                app_download_error_code, user_ip, user_net_type, server_ip_address, app_size,
                startDownloadTime, total_download_size,
                app_download_speed, download_size));
        return statLog.toString();
    }
}
