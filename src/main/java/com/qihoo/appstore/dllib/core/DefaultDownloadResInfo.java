package com.qihoo.appstore.dllib.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.qihoo.appstore.dllib.bhadapter.BaseResource;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * State of one download job. Control and status are atomics, so another thread can read or change
 * them without a lock; the byte counters and speed history are plain fields.
 */
public class DefaultDownloadResInfo {
    private static final String TAG = "DefaultDownloadResInfo";

    public BaseResource mBaseRes;
    /**下载url，最终下载使用的url*/
    private String mDownloadUrl;
    /**资源Id*/
    private String mResId;
    /** File Name */
    private String mSaveFile;

    /** The ID of the download */
    public int mId;
    /** whether a download thread is active */
    public AtomicBoolean mHasActiveThread = new AtomicBoolean(false);
    /** current control flags set by the user, see Downloads.CONTROL_* */
    private AtomicInteger mControl = new AtomicInteger();
    /** current download status, see Downloads.STATUS_* */
    private AtomicInteger mDownloadStatus = new AtomicInteger();
    /** Number of failed attempts */
    public int mNumFailed;

    /** The time the download entry was created */
    public volatile long mCreateTime = System.currentTimeMillis();
    /** HTTP headers in the HttpConnection as server response */
    public String mExtras;
    /** MIME type of the downloaded data */
    public String mMimeType;
    /** Destination as requested by caller, either one of
     * Downloads.DESTINATION_* constants */
    public int mDestination;

    /** How many bytes have been downloaded */
    private long mCurrentBytes;
    /** How many bytes totally are to be downloaded */
    private long mTotalBytes;

    /** Information about the last HTTP status received
     * -- could come from response code or contained in headers. */
    public String mHint;

    /** Last HTTP ETag received */
    public String mETag;
    /** Information about last network failure */
    public String mLastFailedInfo;
    /** request cookie information */
    public String mCookies;
    /** the most recent instant speeds, newest first */
    private final LinkedList<Double> mHistorySpeeds = new LinkedList<Double>();

    public String getResId(){
        return mResId;
    }

    public int getControl() {
        return mControl.get();
    }

    public void setControl(int control) {
        mControl.set(control);
    }

    public void setDownloadStatus(int downloadStatus) {
        mDownloadStatus.set(downloadStatus);
    }

    public int getDownloadStatus() {
        return mDownloadStatus.get();
    }

    public void setCurrentBytes(long currentBytes) {
        mCurrentBytes = currentBytes;
    }

    /**
     * Only the baselines and mFinalSpeed are written here; the stored byte count is not.
     */
    protected void updateDownloaSpeed(Context ctx, long currentBytes) {
        long now = System.currentTimeMillis();
        // If the clock has not moved forward since the last sample, the baseline is pushed back
        // one MIN_PROGRESS_TIME. The interval is then 1000 ms, never zero or negative, so the
        // division below stays finite.
        if (this.lastUpdateProgressTime >= now) {
            this.lastUpdateProgressTime = now - Downloads.MIN_PROGRESS_TIME;
        }
        long startTimePoint = this.lastUpdateProgressTime;

        // If the byte count went backwards, the baseline drops to it. The increase is then 0
        // rather than a negative speed.
        if (this.lastDownloadBytes > currentBytes) {
            this.lastDownloadBytes = currentBytes;
        }
        long startBytesPoint = this.lastDownloadBytes;
        long timeInterval = now - startTimePoint;
        // The sample is bytes per ms scaled by MIN_PROGRESS_TIME (1000), which gives bytes/s. For
        // example, 50,000 bytes in 500 ms gives 100,000 bytes/s.
        long bytesIncrease = currentBytes - startBytesPoint;

        // bytes per second
        double instantSpeed = ((double) bytesIncrease / timeInterval) * Downloads.MIN_PROGRESS_TIME;
        mFinalSpeed = getAverageSpeed(instantSpeed);
        // The baselines advance only after the sample is taken, so the next call measures from
        // this point.
        this.lastUpdateProgressTime = now;
        this.lastDownloadBytes = currentBytes;
    }

    /**
     * Returns a moving average of the newest samples, at most 5. Non-positive samples are dropped
     * only while the history is empty, so a stalled start does not pull the average to zero. Once
     * one positive sample is stored, zeros count. Example: samples 100, 200, 300 average to 200.
     * While the history is still empty the average is 0.
     */
    private double getAverageSpeed(double instantSpeed) {
        if (instantSpeed > 0.0 || mHistorySpeeds.size() > 0) {
            mHistorySpeeds.addFirst(instantSpeed);
        }
        // At most one sample is added per call, so removing one from the tail keeps the size at 5.
        if (mHistorySpeeds.size() > 5) {
            mHistorySpeeds.removeLast();
        }
        double speedSum = 0.0;
        for (Double oldSpeed : mHistorySpeeds) {
            speedSum += oldSpeed;
        }
        return mHistorySpeeds.isEmpty() ? 0.0 : speedSum / mHistorySpeeds.size();
    }

    public long getCurrentBytes() {
        return mCurrentBytes;
    }

    public void setTotalBytes(long totalBytes) {
        mTotalBytes = totalBytes;
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

    public void setDownloadUrl(String sUrl){
        mDownloadUrl = sUrl;
    }

    public String getDownloadUrl(){
        return mDownloadUrl;
    }

    public String getSavedPath(){
        return mSaveFile;
    }

    public void setSavedPath(String strPathFile){
        mSaveFile = strPathFile;
    }

    @Override
    public String toString(){
        return "";
    }

    public String mUserAgent;
    public boolean mDeleteCacheFile = false;

    /** set to true if no integrity check is required for the file */
    public boolean mNoIntegrity;
    public volatile int updateProgressNum;
    /** callback for user to do something else */
    public Runnable mLogRunnable;
    /** if it is used streaming job */
    public boolean usingTFWModel = false;
    /** if it is used the old engine */
    public boolean usedOldEngine = false;
    /** use to calculate the time interval of download. */
    public volatile long lastDownloadStartTime = System.currentTimeMillis();
    /** the last updated time */
    private volatile long lastUpdateProgressTime;
    /** the last downloaded bytes */
    private volatile long lastDownloadBytes;
    /** the final speed: bytes/s */
    protected double mFinalSpeed;
    /**
     * The id of the download task, -1 if there is none.
     */
    public volatile int mTaskID = -1;




    /** The network is usable for this download. */
    public static final int NETWORK_OK = 1;

    /** The network is not available. */
    public static final int NETWORK_NO_CONNECTION = 2;

    /** The download exceeds the maximum size for this network type. */
    public static final int NETWORK_UNUSABLE_DUE_TO_SIZE = 3;

    /** the download exceeds the recommended maximum size for this network type. */
    public static final int NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE = 4;

    /**
     * The current connection is roaming, and the download can't proceed over a roaming connection.
     */
    public static final int NETWORK_CANNOT_USE_ROAMING = 5;

    /**
     * The user has disallowed this type.
     */
    public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;

    public Uri getAllDownloadsUri(){
        return null;
    }

    /**
     * Return value indicates whether the current network type can be used for
     * this download.
     *
     * @param ctx
     * @return NETWORK_OK or NETWORK_NO_CONNECTION
     */
    public int checkCanUseNetwork(Context ctx) {
        Integer netType = getActiveNetworkType(ctx);
        // Only NETWORK_OK or NETWORK_NO_CONNECTION come out of here. The size, roaming and
        // requestor codes are never produced by this check.
        return (netType == null) ? DefaultDownloadResInfo.NETWORK_NO_CONNECTION
                : DefaultDownloadResInfo.NETWORK_OK;
    }

    /**
     * Returns the active network type, or null if there is no active network.
     *
     * @param ctx
     */
    public Integer getActiveNetworkType(Context ctx) {
        // Returns null both when the service is unavailable and when no network is active. Callers
        // treat either as no connection.
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        }

        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        if (activeInfo == null) {
            return null;
        }
        // The value is one of the ConnectivityManager TYPE_* constants.
        return Integer.valueOf(activeInfo.getType());
    }

    public static final String EXTRA_IS_WIFI_REQUIRED = "isWifiRequired";






    /**
     * NETWORK_OK has no case and falls into the default text.
     */
    public String getLogMessageForNetworkError(int networkError) {
        switch (networkError) {
            case DefaultDownloadResInfo.NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE:
                return "download size exceeds recommended limit for mobile network";

            case DefaultDownloadResInfo.NETWORK_UNUSABLE_DUE_TO_SIZE:
                return "download size exceeds limit for mobile network";

            case DefaultDownloadResInfo.NETWORK_NO_CONNECTION:
                return "no network connection available";

            case DefaultDownloadResInfo.NETWORK_CANNOT_USE_ROAMING:
                return "download cannot use the current network connection because it is roaming";

            case DefaultDownloadResInfo.NETWORK_TYPE_DISALLOWED_BY_REQUESTOR:
                return "download was requested to not use the current network type";

            default:
                return "unknown error with network connectivity";
        }
    }

    /**
     * True for any of the three cache destinations. Otherwise it is true if the saved path lies
     * under the data directory, using "/data" when none is reported. This is a plain string prefix
     * test, so any path starting with those characters counts.
     */
    public boolean isOnCache(){
        boolean result = (mDestination == Downloads.DESTINATION_CACHE_PARTITION || mDestination == Downloads.DESTINATION_CACHE_PARTITION_NOROAMING || mDestination == Downloads.DESTINATION_CACHE_PARTITION_PURGEABLE);
        if(!result) {
            final String path = getSavedPath();
            File file = Environment.getDataDirectory();
            //添加在系统分区目录的下载算为在缓存分区下载
            final String dataDir = (file != null) ? file.getPath() : "/data";
            if (path != null) {
                result = path.startsWith(dataDir);
            }
        }
        return result;
    }

    /**
     * After clearing, non-positive samples are skipped again until a positive one arrives.
     */
    public void clearHistorySpeedCache() {
        mHistorySpeeds.clear();
    }
}
