/*
 * Holds one downloadable resource for the download library: its identity, URLs, progress counters,
 * a bit-packed flag word, and two ampersand-joined log strings. Byte counters are AtomicLongs, so
 * one thread can update progress while another reads it. setCurrentDownloadStatus updates status,
 * byte counts, total and saved path in one call. Several small fields travel together as a single
 * JSON string that getExtra3 builds and setExtra3 parses back. The saved path anchors every file
 * helper: the finished file sits at that path, and the engine's temp and meta files sit at the
 * path plus ".temp" and ".temp!".
 */
package com.qihoo.appstore.dllib.bhadapter;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.appstore.dllib.core.Downloads;
import com.qihoo.appstore.dllib.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Serializable so the whole task can be written out and restored. The AutoScrollViewPagerItem side
 * is satisfied only by getBannerImageUrl, which reuses the large icon URL.
 */
public class BaseResource implements Serializable, AutoScrollViewPagerItem {
    /**
     * Error bits OR-ed into mErrorType by setDownloadMaybeError. The values are 1 and 4, so both
     * can be set at once without clashing.
     */
    public static final int DOWNLOAD_ERROR_CONTENT_LENGTH = 1;// 文件大小与传过来的不一致
    public static final int DOWNLOAD_ERROR_MD5_WRONG = 1 << 2;// 文件MD5与目录中传过来的md5不一致
    /**
     * Sentinel marketId values for files that come from a PC. isFromPC accepts either one, and
     * setTaskTypeForPC chooses between them.
     */
    private static final String SHOW_IN_DOWNLOAD_LIST = "-1";
    private static final String SHOW_IN_RECEIVE_FILE_LIST = "-2";
    /**
     * Each constant below is a single bit of otherFlag. For example, IS_GAME is 2, SLIENT_TASK is
     * 128 and NEED_DECODE2 is 1024, so any mix of them can be stored in one long.
     */
    private static final long ALLOW_DOWNLOAD_UNDER_NOWIFI = 1;//允许Wifi之外的网络下载推荐资源
    private static final long IS_GAME = 1 << 1;// 指定是否是游戏类型
    private static final long DOWNLOAD_MAYBE_ERROR = 1 << 2;// 指定文件下载完成后是否可能存在下载错误。主要是容错处理
    private static final long FORCE_NORMAL_INSTALL = 1 << 3;// 强制使用普通安装
    private static final long HAVE_OPENED = 1 << 4;// 此app是否打开过
    private static final long IS_APKBOOK = 1 << 5;
    private static final long NEED_DECODE = 1 << 6;
    private static final long SLIENT_TASK = 1 << 7;
    private static final long NEED_DECODE2 = 1 << 10;
    private static final long serialVersionUID = 4276048938910854832L;
    public Object extraForParser;
    public String webSid;
    public boolean mProcessIsKilledWhenDownloading;
    /**
     * Saved and restored through the "dltimes" key of the extra3 JSON.
     */
    public int mDLTimes;// 下载的次数
    private boolean isZJBB = false;
    private boolean hasCid = false;// 当前的安装是否有360的Cid信息
    protected String categoryCode = "Apk";
    protected String mSavedPath = "";
    protected String mFileStatus;// 从目录返回的文件状态：如OK，PAUSE, ERROR，如果现实指定是ERROR则要重新下载这个apk文件
    protected int mDownloadStatus = Downloads.DOWNLOAD_NOT_START;
    /**
     * Atomic so progress writes and reads from different threads see whole values. The copy
     * constructor copies the number into this object's own AtomicLong rather than sharing the
     * instance.
     */
    protected AtomicLong mCurrentBytes = new AtomicLong();
    /**
     * Kept in step by setCurrentDownloadStatus, and also round-trips through the "p2pdownload" key
     * of the extra3 JSON.
     */
    protected AtomicLong mP2PDownloadedBytes = new AtomicLong(); // p2p 下载的字节数
    protected String downLoadFrom;
    /**
     * Bit set built from the private flag constants. setOtherFlag ignores -1, so a value with
     * every bit set cannot be stored through that setter.
     */
    protected long otherFlag = 0;
    /**
     * Grown only by appending: setLog joins pieces with "&", and getLog adds an "&engin=" entry
     * once.
     */
    protected String mLog = ""; // apk下载元素，以&符号分隔的数据：下载次数=1&....
    protected String mRef;// 应用的来源url，如果接下来的下载要在此驱动，则此是前一个页面的引用地址
    /**
     * -1 means the task was not started from a list position.
     */
    protected int positionInList = -1;
    public boolean usingWap = false;
    public boolean usingWiFiProxy = false;
    public int onbox = 0;
    protected String mExtName;
    protected boolean outInstall = false;// 安装完成后是否要调用外部截包提供下载参数
    protected boolean ForceShowDowloadToast = false;
    public boolean autoInstallIfRooted = false;// 若手机已经有Root的情况下直接进行安装
    public boolean isPlayGameOfGuessYouLike = false;
    public boolean isForceSavePath = false;// 文件保存路径是否被强制指定
    public boolean isSupportMobile = true;
    public String is_g = "0";
    public String is_history_version = "0";// 是否是历史版本
    /**
     * Null by default, but setExtra3 turns a missing key into "". getExtra3 writes it only when it
     * is non-empty.
     */
    public String self_dl_from = null;// 云控标记该资源需要单独的dl_from，直接获取
    public boolean forceDownloadSlient = false;//加速静默机制，静默切割文件
    public long orignalSize = -1;// 原始大小，从本次下载接受的响应得到的
    public String from = "";
    protected String iconPath;// icon下载地址
    protected String categoryBrief;// 分类简介
    protected String resId;
    protected String marketId;// 市场id:360市场为360market，互联网来源为from_internet，PC端 -1下载列表 -2 接收文件列表
    protected String marketName;// PC端资源的分组id也存放在此字段中
    protected int rating;// 评分
    protected int bPackage;// 是否是打包推荐
    protected long size;
    protected long mTotalBytes;
    protected long lastModifTime;
    protected long downloadCount;
    public int mId;
    protected String id;
    protected String name;
    protected String downloadPath;// 下载地址
    protected String desDownloadPath;// 下载的镜像地址
    protected String largeIconPath;// 大图标下载地址
    protected String engin;// 引擎分配情况：资源下载属于的分流的最终赢家
    protected String extra1;
    protected String extra2;
    protected String extra3;
    protected String mXz;//是否需要进行验证;
    private String mFromPCFileType;
    /**
     * Starts as true, so the completion notice counts as already shown until
     * setHaveShowNotifyForSuceedTask(false) is called.
     */
    private boolean mHaveShowNotifyForSuceedTask = true;
    private boolean haveShowNetworkNotOkDialog = false;
    private String origin = "";
    private String downLog = "";
    /**
     * 0 means a normal task, 1 a KouDai task and 2 a failed KouDai task. The value is saved as
     * "tasktype" in the extra3 JSON.
     */
    private int mTaskType = 0;
    private boolean mHaveShowNotifyForKouDai = false;
    private boolean mHaveShowToastForKouDai = false;
    private boolean mHaveLogedKDFT = false; // 是否添加过口袋任务失败log
    private int configForNetworkDialog = 0;// 配置是否显示网络不好提示对话框的标示
    protected int mSlientDownloadCount = 0;// 加速静默下载的次数


    /**
     * Leaves the field defaults in place: status DOWNLOAD_NOT_START, categoryCode "Apk",
     * positionInList -1 and an empty saved path.
     */
    public BaseResource() {
    }

    /**
     * Copies only the fields listed below. Others keep their defaults, including mLog, downLog,
     * origin, downLoadFrom, from, mTaskType, mErrorType and the KouDai flags. Because of that,
     * getLog and getExtra3 on a copy can differ from the source.
     */
    public BaseResource(BaseResource resource) {
        this.mId = resource.mId;
        this.id = resource.id;
        this.name = resource.name;
        this.categoryCode = resource.categoryCode;
        this.downloadPath = resource.downloadPath;
        this.desDownloadPath = resource.desDownloadPath;
        this.iconPath = resource.iconPath;
        this.largeIconPath = resource.largeIconPath;
        this.categoryBrief = resource.categoryBrief;
        this.resId = resource.resId;
        this.marketId = resource.marketId;
        this.marketName = resource.marketName;
        this.mSavedPath = resource.mSavedPath;
        this.rating = resource.rating;
        this.bPackage = resource.bPackage;
        this.mDownloadStatus = resource.mDownloadStatus;
        this.size = resource.size;
        // Copies the current value, not the AtomicLong, so later progress updates on one object do
        // not show up on the other.
        this.mCurrentBytes.set(resource.mCurrentBytes.get());
        this.mP2PDownloadedBytes.set(resource.mP2PDownloadedBytes.get());
        this.mTotalBytes = resource.mTotalBytes;
        this.lastModifTime = resource.lastModifTime;
        this.downloadCount = resource.downloadCount;
        this.otherFlag = resource.otherFlag;
        this.currentStep = resource.currentStep;
        this.firstTimeFromNetwork = resource.firstTimeFromNetwork;
        this.engin = resource.engin;
        this.positionInList = resource.positionInList;
        this.extra1 = resource.extra1;
        this.extra2 = resource.extra2;
        this.extra3 = resource.extra3;
        this.mXz = resource.mXz;
        this.isSupportMobile = resource.isSupportMobile;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isOutInstall() {
        return outInstall;
    }

    public boolean isForceShowDowloadToast() {
        return ForceShowDowloadToast;
    }

    public void setForceShowDowloadToast(boolean forceShowDowloadToast) {
        ForceShowDowloadToast = forceShowDowloadToast;
    }

    public void addDownLog(String key, String value) {
        // Always puts "&" in front and does not encode anything. For example, adding ("a","1") and
        // then ("b","2") to an empty log gives "&a=1&b=2".
        downLog += "&" + key + "=" + value;
    }

    public void clearDownLog() {
        downLog = "";
    }

    public String getDownLog() {
        return downLog;
    }

    public void setOutInstall(boolean outInstall) {
        this.outInstall = outInstall;
    }

    public boolean isHaveShowNetworkNotOkDialog() {
        return haveShowNetworkNotOkDialog;
    }

    public void haveShowNetworkNotOkDialog(boolean have) {
        haveShowNetworkNotOkDialog = have;
    }

    public boolean isHasCid() {
        return hasCid;
    }

    public void setHasCid(boolean hasCid) {
        this.hasCid = hasCid;
    }

    public boolean isZJBB() {
        return isZJBB;
    }

    public void setZJBB(boolean ZJBB) {
        isZJBB = ZJBB;
    }

    /**
     * 设置当前下载的apk在列表中的位置，-1标示此字段为无效字段，因为不是从列表传入的下载任务
     */
    public void setPositionInList(int positionInList) {
        this.positionInList = positionInList;
    }

    /**
     * 获取当前下载的apk在列表中的位置，-1标示此字段为无效字段，因为不是从列表传入的下载任务
     *
     * @return
     */
    public int getPositionInList() {
        return positionInList;
    }

    /**
     * Appends a URL-encoded "&engin=<value>" to mLog the first time it is read with a non-empty
     * engin. The contains check stops repeated calls from adding it again. If engin is "p2p", the
     * first call appends "&engin=p2p" and later calls return the same string.
     */
    public String getLog() {
        if (!TextUtils.isEmpty(engin)) {
            final String logTxt = "&engin=" + URLEncoder.encode(engin);
            if (!mLog.contains(logTxt)) {
                mLog += logTxt;
            }
        }
        return mLog;
    }

    public String getEngin() {
        return engin;
    }

    public void setEngin(String engin) {
        this.engin = engin;
    }

    public boolean isFreeDownload() {
        // Goes through getLog, so calling it may also append the engin entry to mLog as a side
        // effect.
        return getLog().contains("isfree=1");
    }

    public boolean isDownloadUrlEncrypt() {
        // Reads mLog directly, so unlike isFreeDownload it never appends the engin entry.
        return mLog.contains("isEncrypt=1");
    }

    /**
     * Null or empty input is ignored. A separator is added only when both sides need one. For
     * example, mLog "a=1" plus "b=2" gives "a=1&b=2". When mLog is empty, already ends with "&",
     * or the new piece starts with "&", the piece is appended as it is.
     */
    public void setLog(String log) {
        if (!TextUtils.isEmpty(log)) {
            String logTxt = log;
            if (mLog != null && mLog.length() > 0 && !mLog.endsWith("&") && !TextUtils.isEmpty(logTxt)
                    && !logTxt.startsWith("&")) {
                logTxt = "&" + log;
            }
            mLog += logTxt;
        }
    }

    public String getDownLoadFrom() {
        return downLoadFrom;
    }

    public void setDownLoadFrom(String downLoadFrom) {
        this.downLoadFrom = downLoadFrom;
    }

    public String getExtName() {
        return mExtName;
    }

    public void setExtName(String extName) {
        mExtName = extName;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    /**
     * Builds the JSON from the live fields and never returns the stored extra3 field. If any put
     * fails, the result is an empty string. "from" and "self_dl_from" are left out when empty;
     * every other key is always written.
     */
    public String getExtra3() {
        String extra3tmp = "";
        try {
            JSONObject jObjExtra3 = new JSONObject();
            if (!TextUtils.isEmpty(from))
                jObjExtra3.put("from", from);
            jObjExtra3.put("tasktype", mTaskType);
            jObjExtra3.put("notifykoudai", mHaveShowNotifyForKouDai);
            jObjExtra3.put("toastkoudai", mHaveShowToastForKouDai);
            jObjExtra3.put("lkdft", mHaveLogedKDFT);
            jObjExtra3.put("dltimes", mDLTimes);
            jObjExtra3.put("p2pdownload", mP2PDownloadedBytes.get());
            jObjExtra3.put("is_g", is_g);
            // 历史版本标记
            jObjExtra3.put("is_history_version", is_history_version);
            if (!TextUtils.isEmpty(self_dl_from)) {
                jObjExtra3.put("self_dl_from", self_dl_from);
            }
            extra3tmp = jObjExtra3.toString();
        } catch (Exception e) {
        }
        return extra3tmp;
    }

    /**
     * Does the reverse of getExtra3. Null or empty input changes nothing. If the JSON does not
     * parse, the constructor throws before any assignment, so all fields keep their old values.
     * The raw string itself is not kept.
     */
    public void setExtra3(String extra3) {
        if (!TextUtils.isEmpty(extra3)) {
            try {
                JSONObject jObjExtra3 = new JSONObject(extra3);
                // optString returns "" for a missing key, so JSON without "from" clears any
                // earlier value instead of keeping it. The same applies to is_history_version and
                // self_dl_from below.
                from = jObjExtra3.optString("from");
                mTaskType = jObjExtra3.optInt("tasktype", 0);
                mHaveShowNotifyForKouDai = jObjExtra3.optBoolean("notifykoudai", false);
                mHaveShowToastForKouDai = jObjExtra3.optBoolean("toastkoudai", false);
                mHaveLogedKDFT = jObjExtra3.optBoolean("lkdft", false);
                mDLTimes = jObjExtra3.optInt("dltimes", 0);
                mP2PDownloadedBytes.set(jObjExtra3.optLong("p2pdownload", 0));
                is_g = jObjExtra3.optString("is_g", "0");
                is_history_version = jObjExtra3.optString("is_history_version");
                self_dl_from = jObjExtra3.optString("self_dl_from");
            } catch (Exception e) {
            }
        }
    }

    public long getOtherFlag() {
        return otherFlag;
    }

    public String getRef() {
        return mRef;
    }

    public void setRef(String ref) {
        this.mRef = ref;
    }

    public String getFileStatus() {
        return mFileStatus;
    }

    public void setFileStatus(String fileStatus) {
        this.mFileStatus = fileStatus;
    }

    /**
     * Sets the maybe-error bit and accumulates error kinds. Calling it with
     * DOWNLOAD_ERROR_CONTENT_LENGTH and then DOWNLOAD_ERROR_MD5_WRONG leaves mErrorType at 1|4 =
     * 5. clearDownloadMaybeError resets both the bit and the error kinds.
     */
    public void setDownloadMaybeError(int errorType) {
        this.otherFlag |= DOWNLOAD_MAYBE_ERROR;
        mErrorType |= errorType;
    }

    public void setNeedDecode() {
        this.otherFlag |= NEED_DECODE;
    }

    public void setNeedDecode2() {
        this.otherFlag |= NEED_DECODE2;
    }

    public boolean isNeedDecode() {
        return (otherFlag & NEED_DECODE) != 0;
    }

    public boolean isNeedDecode2() {
        return (otherFlag & NEED_DECODE2) != 0;
    }

    public boolean isSlientTask() {
        return (otherFlag & SLIENT_TASK) != 0;
    }

    /**
     * 设置静默下载走静默弹通知的逻辑
     *
     * @param slientTask
     */
    public void setSlientFlag(boolean slientTask) {
        // Unlike setNeedDecode and setGameType, which can only set their bits, this can also clear
        // its bit.
        if (slientTask) {
            this.otherFlag |= SLIENT_TASK;
        } else {
            this.otherFlag &= ~SLIENT_TASK;
        }
    }

    public boolean downloadMaybeError() {
        return (otherFlag & DOWNLOAD_MAYBE_ERROR) != 0;
    }

    public void clearDownloadMaybeError() {
        this.otherFlag &= ~DOWNLOAD_MAYBE_ERROR;
        mErrorType = 0;
    }

    public boolean isAllowDownloadUnderNoWifi() {
        return (otherFlag & ALLOW_DOWNLOAD_UNDER_NOWIFI) != 0;
    }

    /**
     * Sets or clears the ALLOW_DOWNLOAD_UNDER_NOWIFI bit (value 1), leaving all other bits
     * untouched.
     */
    public void allowDownloadUnderNoWifi(boolean allowUnderNoNetWork) {
        if (allowUnderNoNetWork) {
            this.otherFlag |= ALLOW_DOWNLOAD_UNDER_NOWIFI;
        } else {
            this.otherFlag &= ~ALLOW_DOWNLOAD_UNDER_NOWIFI;
        }
    }

    public void forceNormalInstall() {
        this.otherFlag |= FORCE_NORMAL_INSTALL;
    }

    public boolean needNormalInstall() {
        return (otherFlag & FORCE_NORMAL_INSTALL) != 0;
    }

    public boolean isGameType() {
        return (otherFlag & IS_GAME) != 0;
    }

    public void setGameType() {
        this.otherFlag |= IS_GAME;
    }

    public boolean isApkBook() {
        return (otherFlag & IS_APKBOOK) != 0;
    }

    public void setApkBook() {
        this.otherFlag |= IS_APKBOOK;
    }

    public boolean haveOpened() {
        return (otherFlag & HAVE_OPENED) != 0;
    }

    public void setOpened() {
        this.otherFlag |= HAVE_OPENED;
    }

    /**
     * 资源的下载类型：常规任务、口袋任务、失败的口袋任务
     *
     * @return
     */
    public int getTaskType() {
        return mTaskType;
    }

    public boolean isNormalTask() {
        // The three task-type checks compare mTaskType with 0, 1 and 2. Any other stored value,
        // for example one restored from extra3, matches none of them.
        return mTaskType == 0;
    }

    public void setNormalTask() {
        mTaskType = 0;
    }

    public boolean isNormalKouDaiTask() {
        return mTaskType == 1;
    }

    public void setNormalKouDaiTask() {
        mTaskType = 1;
    }

    public boolean isFailedKouDaiTask() {
        return mTaskType == 2;
    }

    public void setFailedKouDaiTask() {
        mTaskType = 2;
    }

    public boolean isHaveShowNotifyForKouDai() {
        return mHaveShowNotifyForKouDai;
    }

    public void setHaveShowNotifyForKouDai(boolean haveShowNotify) {
        mHaveShowNotifyForKouDai = haveShowNotify;
    }

    public void setHaveShowToastForKouDai(boolean haveShowToastForKouDai) {
        mHaveShowToastForKouDai = haveShowToastForKouDai;
    }

    public boolean isHaveShowToastForKouDai() {
        return mHaveShowToastForKouDai;
    }

    /**
     * 设置已经弹出下载完成的Notify，主要是适用于口袋任务下载完成之后
     */
    public void setHaveShowNotifyForSuceedTask(boolean haveShowNotify) {
        mHaveShowNotifyForSuceedTask = haveShowNotify;
    }

    /**
     * 是否已经弹出下载完成的Notify，主要是适用于口袋任务下载完成之后
     */
    public boolean isHaveShowNotifyForSuceedTask() {
        return mHaveShowNotifyForSuceedTask;
    }

    /**
     * 下载完成时添加点通知
     */
    public void notifyDownloadFinish(Context context) {
    }

    /**
     * 设置下载状态及状态是进行的信息。
     *
     * @param downloadStatus
     * @param currentBytes   下载的字节数
     * @param p2pDownloadedBytes 从p2p服务器下载的字节数
     * @param totalBytes
     * @param savedPath      保存文件的路径
     */
    public void setCurrentDownloadStatus(int downloadStatus, long currentBytes, long p2pDownloadedBytes,
                                         long totalBytes, String savedPath) {
        // Updates status, both counters, the total and the path together. Unlike setTotalBytes, it
        // does not touch size, so size can differ from mTotalBytes afterwards.
        mDownloadStatus = downloadStatus;
        mCurrentBytes.set(currentBytes);
        mP2PDownloadedBytes.set(p2pDownloadedBytes);
        mTotalBytes = totalBytes;
        mSavedPath = savedPath;
    }

    /**
     * 原始的下载状态
     *
     * @return
     */
    public int getOriginalDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        mDownloadStatus = downloadStatus;
    }

    public String getSavedPath() {
        return mSavedPath;
    }

    public void setSavedPath(String savedPath) {
        mSavedPath = savedPath;
    }

    /**
     * 设置otherFlag 状态
     *
     * @param otherFlag
     */
    public void setOtherFlag(long otherFlag) {
        // -1 is treated as "leave unchanged", so callers can pass it to keep the current bits.
        if (otherFlag != -1) { // -1 时不修改
            this.otherFlag = otherFlag;
        }
    }

    public int getbPackage() {
        return bPackage;
    }

    public String getMarketName() {
        return marketName;
    }

    public void setMarketName(String name) {
        marketName = name;
    }

    public String getMarketId() {
        return marketId;
    }

    public void setMarketId(String marketId) {
        this.marketId = marketId;
    }

    public void setbPackage(int bPackage) {
        this.bPackage = bPackage;
    }

    public int bPackage() {
        return bPackage;
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        // setSize and setTotalBytes each write both fields, keeping size and mTotalBytes equal.
        mTotalBytes = size;
        this.size = size;
    }

    public long getCurrentBytes() {
        return mCurrentBytes.get();
    }

    public void setCurrentBytes(long currentBytes) {
        mCurrentBytes.set(currentBytes);
    }

    /**
     * 设置已经从p2p服务器下载的字节数
     *
     * @param p2pDownLoadedBytes
     */
    public void setP2PDownloadedBytes(long p2pDownLoadedBytes) {
        mP2PDownloadedBytes.set(p2pDownLoadedBytes);
    }

    public long getP2PDownloadedBytes() {
        return mP2PDownloadedBytes.get();
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        mTotalBytes = totalBytes;
        size = totalBytes;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String resCategoryCode) {
        categoryCode = resCategoryCode;
    }

    public long getLastModifTime() {
        return lastModifTime;
    }

    public void setLastModifTime(long lastModifTime) {
        this.lastModifTime = lastModifTime;
    }

    public String getDownloadUrl() {
        return downloadPath;
    }

    public void setDownloadUrl(String url) {
        this.downloadPath = url;
    }


    public String getDesDownloadUrl() {
        return desDownloadPath;
    }

    public void setDesDownloadUrl(String desdownloadPath) {
        this.desDownloadPath = desdownloadPath;
    }

    public String getIconUrl() {
        return iconPath;
    }

    public void setIconUrl(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getLargeIconUrl() {
        return largeIconPath;
    }

    public void setLargeIconUrl(String largeIconPath) {
        this.largeIconPath = largeIconPath;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getCategoryBrief() {
        return categoryBrief;
    }

    public void setCategoryBrief(String categoryBrief) {
        this.categoryBrief = categoryBrief;
    }

    public long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public boolean isFromPC() {
        // Calling equals on the constant is null-safe, so a resource with no marketId simply
        // reports false.
        return SHOW_IN_RECEIVE_FILE_LIST.equals(marketId) || SHOW_IN_DOWNLOAD_LIST.equals(marketId);
    }

    public String getPCResGroupId() {
        return marketName;
    }

    public void setPCResGroupId(String groupID) {
        marketName = groupID;
    }

    /**
     * 是否是团组文件
     *
     * @return
     */
    public boolean isGroupPCRes() {
        // marketName also serves as the PC group id, so any non-empty marketName makes the
        // resource count as a group file.
        return !TextUtils.isEmpty(marketName);
    }

    /**
     * @param taskType 为0表示显示在接收文件列表中，否则表示显示在下载列表中
     * @return
     */
    public static boolean isFileFromPc(int taskType) {
        // taskType 0 maps to the receive-file list; every other value maps to the download list.
        return taskType == 0;
    }

    public void setTaskTypeForPC(int taskType) {
        // For example, taskType 0 stores "-2" and taskType 3 stores "-1". The resource is also
        // marked as first seen from the network.
        marketId = isFileFromPc(taskType) ? SHOW_IN_RECEIVE_FILE_LIST : SHOW_IN_DOWNLOAD_LIST;
        firstTimeFromNetwork = true;
    }

    public boolean isShowInReceiveFileList() {
        return SHOW_IN_RECEIVE_FILE_LIST.equals(this.marketId);
    }

    public String getFromPCFileType() {
        return mFromPCFileType;
    }

    public void setFromPCFileType(String fromPCFileType) {
        mFromPCFileType = fromPCFileType;
    }

    public boolean isFromInternet() {
        return "from_internet".equals(this.marketId);
    }

    public boolean isUsingPDownUrl() {
        // Checks only the prefix, and a null URL gives false.
        return downloadPath != null && downloadPath.startsWith("pdown");
    }

    public boolean isFrom360Market() {
        return "360market".equals(this.marketId);
    }

    public String getUrlHost() {
        String host = null;
        try {
            // A null or unparsable URL throws inside the try and leaves host null. A URL that
            // parses but has no host also yields null.
            URI uri = new URI(downloadPath);
            host = uri.getHost();
        } catch (Exception e) {
        }
        return host;
    }


    /**
     * 设置口袋失败任务是否已上报的标志，返回原来的值
     *
     * @param logFlag
     * @return
     */
    public boolean getAndSetLogFlagForKouDaiFailedTask(boolean logFlag) {
        // Returns the previous value and stores the new one. The swap is plain field access, with
        // no locking.
        boolean oldFlag = mHaveLogedKDFT;
        mHaveLogedKDFT = logFlag;
        return oldFlag;
    }

    public String getTempFilePath() {
        // A saved path of "/sd/a.apk" gives "/sd/a.apk.temp". The meta file uses the same base
        // with ".temp!".
        return mSavedPath + ".temp";
    }

    /**
     * 删除下载引擎产生的临时文件和Meta信息文件
     */
    public void deleteTempFile() {
        try {
            // Deletes whichever of the two engine files exist. A failed delete or an exception is
            // swallowed silently, so callers cannot tell whether the files are gone.
            File tmpFile = new File(mSavedPath + ".temp");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            File metaFile = new File(mSavedPath + ".temp!");
            if (metaFile.exists()) {
                metaFile.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 新的DLEngine临时文件Meta信息文件路径
     */
    public String getNewDLTempMetaFilePath() {
        return mSavedPath + ".temp!";
    }

    public boolean haveNewDLEngineTempFile() {
        try {
            // Returns true when either the temp file or the meta file exists.
            File tmpFile = new File(mSavedPath + ".temp");
            if (tmpFile.exists()) {
                return true;
            }
            File metaFile = new File(mSavedPath + ".temp!");
            if (metaFile.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean haveOldDLEngineTempFile() {
        try {
            // Checks only the plain saved path, with no suffix.
            File tmpFile = new File(mSavedPath);
            return tmpFile.exists();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 是否需要文件下载完成后进行md5校验
     */
    public boolean needVerifyMd5WhenDownloadFinished() {
        // This base implementation turns off MD5 verification after download.
        return false;
    }

    /**
     * 是否需要验证文件大小
     */
    public boolean needVerifyContentLengthWhenDownload() {
        // This base implementation turns off size verification during download.
        return false;
    }

    /**
     * delete downloaded file meta-data from DownLoadProvider
     */
    public void removeSelfFromMediaLib() {

    }

    /**
     * delete downloaded file
     */
    public void deleteDownloadedFile() {
        // A directory at the saved path is removed through Utils.deleteDirectory, while a regular
        // file is deleted directly. removeSelfFromMediaLib runs only when something existed at the
        // path.
        try {
            File tmpFile = new File(mSavedPath);
            if (tmpFile.exists()) {
                if (tmpFile.isDirectory()) {
                    Utils.deleteDirectory(mSavedPath);
                } else {
                    tmpFile.delete();
                }
                removeSelfFromMediaLib();
            }
            // 同时删除临时文件
            deleteTempFile();
        } catch (Exception e) {
        }
    }

    @Override
    public String getBannerImageUrl() {
        // The banner image reuses the large icon URL.
        return getLargeIconUrl();
    }

    public int getConfigForNetwork() {
        return configForNetworkDialog;
    }

    public void setConfigForNetwork(int configForNetwork) {
        configForNetworkDialog = configForNetwork;
    }

    public boolean needFetchPDownUrl() {
        return false;
    }

    public int getSlientDownloadCount() {
        return mSlientDownloadCount;
    }

    public void setSlientDownloadCount(int count) {
        mSlientDownloadCount = count;
    }

    public void addSlientDownloadCount() {
        mSlientDownloadCount++;
    }

    public void setXz(String mXz) {
        this.mXz = mXz;
    }

    public String getXz() {
        return mXz;
    }

    /**
     * 是否是历史版本
     *
     * @return
     */
    public boolean isHistoryVersion() {
        return "1".equals(is_history_version);
    }

    public String getHistoryExtraKey() {
        // Applies only to history versions. For a resId of "123&abc" with is_history_version "1",
        // it returns "abc". Without a second "&" part, or for non-history resources, it returns
        // resId unchanged.
        if (!TextUtils.isEmpty(resId) && isHistoryVersion()) {
            String[] splits = resId.split("&");
            if (splits.length > 1 && splits[1] != null) {
                return splits[1];
            }
        }
        return resId;
    }

    // 标记当前所经历过的步骤
    public int currentStep = 0;
    /**
     * Set by setTaskTypeForPC and carried over by the copy constructor.
     */
    public boolean firstTimeFromNetwork = false;// 标记资源是第一次从网络发现获取的资源

    /**
     * Holds the DOWNLOAD_ERROR_* bits added by setDownloadMaybeError, and is reset to 0 by
     * clearDownloadMaybeError.
     */
    public int mErrorType = 0;
    public int reDownloadTimeForInstall = 0;// 文件无效的情况下的重下的次数
}
