/*
 * Supplies the per-task callbacks that the core download thread calls through
 * DownloadThreadDelegate, working on the BaseResource inside each DefaultDownloadResInfo. onInit
 * resets per-run state. onServerResponsed compares the server's Content-Length with the stored
 * total, then either adopts the new length or flags the resource. onCurrentNetworkChanged decides
 * whether a task may keep running on the current network, and pauses it through the info's control
 * value when it may not. Several other callbacks are empty or return null or 0.
 */
package com.qihoo.appstore.downloadresmgr;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.game.preview.coc.Application;
import com.qihoo.appstore.dllib.bhadapter.BaseResource;
import com.qihoo.appstore.dllib.core.DefaultDownloadResInfo;
import com.qihoo.appstore.dllib.core.DownloadThreadDelegate;
import com.qihoo.appstore.dllib.core.StopRequest;
import com.qihoo.appstore.dllib.util.MyLogger;

import java.lang.reflect.Method;

public class BaseResourceDownloadThreadDelegate implements DownloadThreadDelegate{

    public static int DEBUG_FOR_CHOOSE_EXTSDCARD_DIR = -1;

    private boolean isMobileNet = false;
    private boolean haveSendLog;
    private PowerManager.WakeLock wakeLock;
    private long upperFileSizeAllowDownloadNoWifi;
    private long mBeginSize ;
    private String mDeletePathOnExit;

    private static final String TAG = "BaseResourceDownloadThreadDelegate";


    @Override
    public void onInit(DefaultDownloadResInfo info) {
        // Clears per-run state so values from an earlier run of the same task do not carry over;
        // mBeginSize records the bytes already downloaded when this run starts, e.g. 4096 for a
        // resumed file.
        mDeletePathOnExit = null;
        info.updateProgressNum = 0;
        BaseResource resource = info.mBaseRes;
        resource.clearDownLog();
        mBeginSize = info.getCurrentBytes();
        info.lastDownloadStartTime = System.currentTimeMillis(); //设置初始时间
        if(MyLogger.DEBUG)MyLogger.d(TAG,"init DownloadInfo == "+info.mBaseRes.toString());
    }

    @Override
    public void onStartDownload(DefaultDownloadResInfo info) {
        // no callback now
    }

    @Override
    public void onStatusChanged(DefaultDownloadResInfo info, boolean finished) {
    }

    @Override
    public int onProgressChanged(DefaultDownloadResInfo info, long downloadedBytes, long p2pDownloadedBytes) {
        return 0;
    }

    @Override
    public void onDownloadSucceed(DefaultDownloadResInfo info, String filename)
            throws StopRequest {
       // Sets STATUS_SUCCESS (200), which both Downloads.isDownloadSuccess and isStatusCompleted
       // accept.
       info.setDownloadStatus(Downloads.STATUS_SUCCESS);
    }

    @Override
    public void onExit(DefaultDownloadResInfo info) {
    }

    @Override
    public void onSaveLog(DefaultDownloadResInfo info, int dlEngine, String failInfo, String currentUrl,
                          String stackTrace,String redirectUrls, String otherParams) {

    }

    @Override
    public String chooseSavePath(DefaultDownloadResInfo info) throws StopRequest {
        return info.mBaseRes.getSavedPath();
    }

    @Override
    public String getPDownUrl(DefaultDownloadResInfo info) {
        return null;
    }

    @Override
    public String getUserAgent(DefaultDownloadResInfo info,String url) {
        // Falls back to Downloads.DEFAULT_USER_AGENT when the task has none, then passes the URL
        // and the agent to the core library's helper, whose result is returned.
        String userAgent = info.mUserAgent;

        if (userAgent == null) {
            userAgent = Downloads.DEFAULT_USER_AGENT;
        }

        return com.qihoo.appstore.dllib.core.Downloads
                .takeLeidianWallpaperDownloadAntileechUserAgentSuffix(url, userAgent);
    }

    private boolean mergeAppIsMaybeError(BaseResource baseRes, long serverContentLength)
    {
        // Returns true for every input, so every Content-Length mismatch that onServerResponsed
        // checks counts as a possible error.
        return true;
    }

    @Override
    public boolean onServerResponsed(DefaultDownloadResInfo info,String contentType, long contentLength) {
        boolean downloadIsNormal = true;

        // 如果服务器没有返回有效的Content-Length，则不对此次响应的contentlength进行处理
        if (contentLength == -1||info.mBaseRes.isSlientTask() || info.usingTFWModel || !info.mBaseRes.needVerifyContentLengthWhenDownload())
        {
        }
        //当设置要验证文件大小并且实际下载的大小与预期不符时
        else if(contentLength != info.getTotalBytes())
        {
            // Reached only when a length was sent, the task is neither silent nor in TFW mode,
            // verification is on, and the lengths differ; e.g. a stored total of 1000 against a
            // server value of 900 flags DOWNLOAD_ERROR_CONTENT_LENGTH and returns false.
            if (mergeAppIsMaybeError(info.mBaseRes, contentLength))
            {
                downloadIsNormal = false;
                info.mBaseRes.setDownloadMaybeError(BaseResource.DOWNLOAD_ERROR_CONTENT_LENGTH);
                if (MyLogger.DEBUG) {
                    MyLogger.d(TAG, "need Use TFW retry, content-length = " + contentLength + " , real-length = " + info.getTotalBytes());
                }
            }

        }

        // Adopts the server length only when it is real, no mismatch was flagged and the task is
        // not paused; e.g. a silent task with a total of 1000 and a server value of 900 ends with
        // a total of 900.
        if (contentLength != -1 && downloadIsNormal && info.getControl() != Downloads.CONTROL_PAUSE) {
            if (MyLogger.DEBUG) {
                MyLogger.d(TAG, "downloadIsNormal && info.getControl() != Downloads.CONTROL_PAUSE");
            }
            // 设置应用的实际文件大小
            info.setTotalBytes(contentLength);
        }

        return downloadIsNormal;
    }

    private static boolean isHotspotSsid(WifiInfo info){
        String ssid = info.getSSID();
        if (!TextUtils.isEmpty(ssid)){
            // endsWith is case-sensitive, and a null or empty SSID gives false.
            return ssid.endsWith("iphone");
        }
        return false;
    }

    private static boolean getMeteredHint(WifiInfo info){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // Uses reflection on JELLY_BEAN and newer; any failure, including unboxing a null
                // result, is caught and the method returns false.
                Method meteredHintMethod = WifiInfo.class.getMethod("getMeteredHint");
                meteredHintMethod.setAccessible(true);
                return (Boolean) meteredHintMethod.invoke(info);
            } catch (Exception e) {
            }
        }
        return false;
    }


    public static boolean isHotspot(Context appCtx){
        boolean isHotspot = false;
        if (null != appCtx){
            WifiManager wifiManager = (WifiManager) appCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo){
                isHotspot = getMeteredHint(wifiInfo) || isHotspotSsid(wifiInfo);
            }
        }
        return  isHotspot;
    }

    @Override
    //非普通任务在网络类型2或热点下暂停；普通任务在网络类型2下按大小和来源判断是否暂停
    public boolean onCurrentNetworkChanged(DefaultDownloadResInfo defaultDownloadResInfo,int networkType) {

        BaseResource info = defaultDownloadResInfo.mBaseRes;
        // Tasks that are not normal, or that are silent, pause on network type 2 or on a hotspot;
        // because || short-circuits, isHotspot runs only when the type is not 2. Returning false
        // tells the caller the task was paused.
        if (!(info.isNormalTask() && !info.isSlientTask()) && (networkType == 2 ||
                isHotspot(Application.getInstance()))){
            defaultDownloadResInfo.setControl(Downloads.CONTROL_PAUSE);
            if(MyLogger.DEBUG)MyLogger.d(TAG, "onCurrentNetworkChanged  pause 1" );
            return false;
        }

        if (networkType != 2)
        {
            return true;
        }

        // A limit of -1 turns this rule off; otherwise a resource that does not allow non-Wi-Fi
        // download and exceeds the limit, e.g. 12 MB against 10 MB, is marked and paused.
        if(upperFileSizeAllowDownloadNoWifi != -1 )
        {
            //文件类型本身不允许非wi-fi下载
            if(!info.isAllowDownloadUnderNoWifi())
            {
                if(info.getSize() > upperFileSizeAllowDownloadNoWifi)
                {
                    //标记为口袋普通任务
                    info.setNormalKouDaiTask();
                    defaultDownloadResInfo.setControl(Downloads.CONTROL_PAUSE);
                    if(MyLogger.DEBUG)MyLogger.d(TAG, "onCurrentNetworkChanged  pause 2" );
                    return false;
                }
            }
        }

        //本身是从PC端推送的
        if(info.firstTimeFromNetwork && info.isFromPC())
        {
            //标记为口袋普通任务
            info.setNormalKouDaiTask();
            // Clearing the flag limits this pause to the first such change, so a later change lets
            // the task run.
            info.firstTimeFromNetwork = false;
            defaultDownloadResInfo.setControl(Downloads.CONTROL_PAUSE);
            if(MyLogger.DEBUG)MyLogger.d(TAG, "onCurrentNetworkChanged  pause 3" );
            return false;
        }

        return true;
    }

    @Override
    public String[] getIpListByHostName(String hostName) {
        return null;
    }

}
