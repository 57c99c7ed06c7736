/*
 * Holds the shared constants of the download and install flow: status codes, engine error codes,
 * control and visibility values, intent actions and the string keys of stored task fields. The
 * static helpers classify a status by numeric band rather than by name, so where a new code is
 * placed decides how every helper reports it. The bands are 200–299 for success, 400–599 for
 * download errors, 1000–2000 for install results and 10000–20000 for extra final states, with
 * negative values treated as failures except DOWNLOAD_NOT_START.
 */
package com.qihoo.appstore.downloadresmgr;

public class Downloads {

    public static final String ACTION_DELETE_RECODE_BROCAST = "appstore_delete_download_pkg";

    /**
     * The APK entry is a complete MIME type while the others end in a slash, so a startsWith test
     * fits all four.
     */
    public static final String APK_MIMETPYE_PREFIX = "application/vnd.android.package-archive";
    public static final String PHOTO_MIMETYPE_PREFIX = "image/";
    public static final String RING_MIMETPYE_PREFIX = "audio/";
    public static final String VIDEO_MIMETPYE_PREFIX = "video/";

    public static final int MAX_RETRIES = 20;
    public static final int RETRY_FIRST_DELAY = 30;
    /**
     * In seconds: 24 * 60 * 60 = 86400, the upper bound paired with MIN_RETRY_AFTER's 30.
     */
    public static final int MAX_RETRY_AFTER = 24 * 60 * 60; // 24 hours
    public static final int MIN_RETRY_AFTER = 30; // 30s
    public static final int MAX_REDIRECTS = 5;

    /**
     * 16 * 1024 = 16384 bytes.
     */
    public static final int BUFFER_SIZE = 1024 * 16;
    public static final int MIN_PROGRESS_STEP = 4096;
    public static final long MIN_PROGRESS_TIME = 1000;

    /**
     * Install results run from 1000 to 1032, with 1012 unused; all lie in the 1000–2000 band that
     * isStatusCompleted and isDownloadSuccess accept, and every value above 1000 satisfies
     * isInstallError and needNormalInstall.
     */
    public static final int INSTALL_SUCCESS = 1000;
    public static final int INSTALL_FAILED_ALREADY_EXISTS = 1001;
    public static final int INSTALL_FAILED_INVALID_APK = 1002;
    public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = 1003;
    public static final int INSTALL_FAILED_DUPLICATE_PACKAGE = 1004;
    public static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = 1005;
    public static final int INSTALL_FAILED_OLDER_SDK = 1006;
    public static final int INSTALL_FAILED_NEWER_SDK = 1007;
    public static final int INSTALL_FAILED_MISSING_FEATURE = 1008;
    public static final int INSTALL_FAILED_MEDIA_UNAVAILABLE = 1009;
    public static final int INSTALL_PARSE_FAILED_NOT_APK = 1010;
    public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = 1011;
    public static final int SPACE_LEFT_ON = 1013;
    public static final int INSTALL_FAILED_NO_SHARED_USER = 1014;
    public static final int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = 1015;
    public static final int INSTALL_FAILED_MISSING_SHARED_LIBRARY = 1016;
    public static final int INSTALL_FAILED_REPLACE_COULDNT_DELETE = 1017;
    public static final int INSTALL_FAILED_DEXOPT = 1018;
    public static final int INSTALL_FAILED_CONFLICTING_PROVIDER = 1019;
    public static final int INSTALL_FAILED_TEST_ONLY = 1020;
    public static final int INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = 1021;
    public static final int INSTALL_FAILED_CONTAINER_ERROR = 1022;
    public static final int INSTALL_FAILED_INVALID_INSTALL_LOCATION = 1023;
    public static final int INSTALL_PARSE_FAILED_BAD_MANIFEST = 1024;
    public static final int INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = 1025;
    public static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = 1026;
    public static final int INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING = 1027;
    public static final int INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME = 1028;
    public static final int INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID = 1029;
    public static final int INSTALL_PARSE_FAILED_MANIFEST_MALFORMED = 1030;
    public static final int INSTALL_PARSE_FAILED_MANIFEST_EMPTY = 1031;
    public static final int INSTALL_FAILED_INTERNAL_ERROR = 1032;

    /**
     * Values 190–199 and STATUS_NEED_TFW (189) lie outside every final band, so isStatusCompleted
     * reports them unfinished; only 192, 197, 198 and 199 count as running, which leaves pending
     * (190) and pausing (196) out.
     */
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_PAUSING = 196;
    public static final int STATUS_MERGING = 197;
    public static final int STATUS_EXAMINING_APK_MD5=198;
    public static final int STATUS_EXAMINING_APK_SAFE=199;
    public static final int STATUS_NEED_TFW = 189;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_NOT_ACCEPTABLE = 406;
    public static final int STATUS_LENGTH_REQUIRED = 411;
    public static final int STATUS_PRECONDITION_FAILED = 412;
    public static final int STATUS_UNHANDLED_HTTP_CODE = 494;

    /**
     * Each 4xx value named here, including codes with no HTTP meaning such as 468 or 499, lies in
     * 400–599, so it is both completed and a download error.
     */
    public static final int STATUS_MAX_RETRY_COUNT = 499;
    public static final int STATUS_CANCELED = 490;
    public static final int STATUS_CANNOT_RESUME = 489;
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 487;

    public static final int STATUS_UNHANDLED_REDIRECT = 480;
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 488;
    public static final int STATUS_HTTP_DATA_ERROR = 495;
    public static final int STATUS_TOO_MANY_REDIRECTS = 497;
    public static final int STATUS_HTTP_EXCEPTION = 496;
    public static final int STATUS_HTTP_HEADER_ERROR = 498;
    public static final int STATUS_FETCH_APPINFO_ERROR = 481;

    /**
     * 10500 is final for isStatusCompleted but is neither an error nor a success, because the
     * error band starts at 10501.
     */
    public static final int STATUS_DOWNLOAD_MAYBE_ERROR = 10500;

    /**
     * Also matched by isStatusServerError.
     */
    public static final int STATUS_SERVICE_UNAVAILABLE = 503;
    public static final int STATUS_FILE_ALREADY_EXISTS_ERROR = 468;
    public static final int STATUS_UNKNOWN_ERROR = 491;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_MERGE_ERROR = 493;
    public static final int STATUS_DOWNLOAD_CREATE_HTTPGET_FAILED = 10501;
    /**
     * 10495 lies below the 10501–11000 error band, so isDownloadError names it explicitly; 10501,
     * by contrast, is an error through the band.
     */
    public static final int STATUS_NETWORK_NOT_OK = 10495;

    //下载器引擎错误码
    public static final int NEW_DL_TASK_FAILED_DEFAULT = -500;
    /**
     * Every engine code is negative, so isStatusCompleted and isDownloadError treat each one as a
     * final error; the file-related ones (-401 to -405, -408, -409) are also listed in
     * isDiskError.
     */
    public static final int NEW_DL_TASK_UNINITED = -502;
    public static final int NEW_DL_TASK_URL_ERROR = -501;
    public static final int NEW_DL_TASK_OOM = -503;
    public static final int NEW_DL_TASK_OUT_USE_IP = -504;
    public static final int NEW_DL_TASK_HTTP_INIT_FAILED = -505;
    public static final int NEW_DL_TASK_AUTH_FAILED = -506;
    public static final int NEW_DL_TASK_CREATE_FILE_FAILED = -401;
    public static final int NEW_DL_TASK_PARAM_ERROR = -402;
    public static final int NEW_DL_TASK_READ_FILE_FAILED = -403;
    public static final int NEW_DL_TASK_WRITE_FILE_FAILED = -404;
    public static final int NEW_DL_TASK_RENAME_FILE_FAILED = -405;
    public static final int NEW_DL_TASK_UNKNOWN_ERROR = -406;
    public static final int NEW_DL_TASK_UNKNOWN_ERROR2 = -407;
    public static final int NEW_DL_TASK_IO_ERROR = -408;
    public static final int NEW_DL_TASK_IO_DATA_ERROR = -409;
    public static final int NEW_DL_ERROR_URL = -20101;
    public static final int NEW_DL_SOCKET_TIMEOUT1 = -20201;
    public static final int NEW_DL_SOCKET_TIMEOUT2 = -20205;
    public static final int NEW_DL_SOCKET_ERROR1 = -20301;
    public static final int NEW_DL_SOCKET_ERROR2 = -20305;
    public static final int NEW_DL_HTTP_SERVER_ERROR1 = -20501;
    public static final int NEW_DL_HTTP_SERVER_ERROR2 = -20507;
    public static final int NEW_DL_HTTP_AUTH_ERROR1 = -20601;
    public static final int NEW_DL_HTTP_AUTH_ERROR2 = -20603;

    public static final int NEW_DL_TASK_SOCKET_INIT_FAILED = -508;
    public static final int NEW_DL_TASK_SOKCET_EXCEPTION = -509;
    public static final int NEW_DL_TASK_FAIL_FETCH_FILESIZE = -510;
    public static final int NEW_DL_TASK_DNS_FAILED = -511;
    public static final int NEW_DL_TASK_NETWORK_OFF = -512;


    // 任务创建失败
    public static final int CREATE_TASK_FAILED = -10000;
    /**
     * 599 falls in the 500–599 band, so it is completed, a download error and a server error.
     */
    public static final int STATUS_UNHANDLE_206 = 599;

    /**
     * -2 is the negative value that isStatusCompleted and isDownloadError exclude, so an unstarted
     * task is neither finished nor failed; -1 is not excluded and counts as both.
     */
    public static final int DOWNLOAD_NOT_START = -2;
    public static final int DOWNLOAD_UNKNOWN = -1;


    public static final int DESTINATION_EXTERNAL = 0;
    public static final int DESTINATION_CACHE_PARTITION = 1;
    public static final int DESTINATION_CACHE_PARTITION_PURGEABLE = 2;
    public static final int DESTINATION_CACHE_PARTITION_NOROAMING = 3;
    public static final int VISIBILITY_VISIBLE = 0;
    public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;
    public static final int VISIBILITY_HIDDEN = 2;

    /**
     * BaseResourceDownloadThreadDelegate sets CONTROL_PAUSE to pause a task, and while it is set
     * skips adopting the server's total length.
     */
    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_PAUSE = 1;
    public static final int CONTROL_CANCEL = 2;

    public static final String AUTHORITIES = "360appstoredownloads";
    public static final String TAG = "Downloads";
    /**
     * Returned by getUserAgent in the delegate whenever a task carries no agent of its own.
     */
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Nexus S 4G Build/JRO03C) AppleWebKit/537.9 " +
            "(KHTML, like Gecko) Chrome/23.0.1260.0 Mobile Safari/537.9, 360appstore";

    public static final String ACTION_DOWNLOAD_COMPLETED = "android.intent.action.360appstore_DOWNLOAD_COMPLETED";

    public static final String ACTION_NOTIFICATION_CLICKED = "android.intent.action.360appstore_DOWNLOAD_NOTIFICATION_CLICKED";

    public static final String DEFAULT_DL_BINARY_EXTENSION = ".bin";

    public static final String DEFAULT_DL_TEXT_EXTENSION = ".txt";

    public static final String DEFAULT_DL_HTML_EXTENSION = ".html";

    public static final String DEFAULT_DL_SUBDIR = "360Download";

    // 设置参差文件名称顺序码分隔符
    public static final String FILENAME_SEQUENCE_SEPARATOR = "-";

    /**
     * "_id" and the later "id" are separate keys; likewise "categoryCode" and "categorycode"
     * differ only in case, and "format"/"mFormat" and "auditionurl"/"mAuditionUrl" are distinct
     * keys, so choose a constant by its string value.
     */
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_mDestination = "mDestination";//保存的方式（是否保存到sd卡）

    public static final String COLUMN_mVisibility = "mVisibility";

    public static final String COLUMN_mControl = "mControl";//控制（暂停 、继续）

    public static final String COLUMN_mDownloadStatus = "mDownloadStatus";

    public static final String COLUMN_mCurrentBytes = "mCurrentBytes";//当前下载的大小

    public static final String COLUMN_mNumFailed = "mNumFailed";//失败次数

    public static final String COLUMN_mRedirectCount = "mRedirectCount";

    public static final String COLUMN_mTotalBytes = "mTotalBytes";//总共的大小

    public static final String COLUMN_mRetryAfter = "mRetryAfter";//重试时间

    public static final String COLUMN_mHint = "mHint";

    public static final String COLUMN_mCanBeCut = "mCanBeCut";//是否可以断点

    public static final String COLUMN_mClass = "mClass";

    public static final String COLUMN_mFuzz = "mFuzz";

    public static final String COLUMN_mReferer = "mReferer";

    public static final String COLUMN_mCookies = "mCookies";

    public static final String COLUMN_mETag = "mETag";

    public static final String COLUMN_mNoIntegrity = "mNoIntegrity";

    public static final String COLUMN_lastModifTime = "lastModifTime";

    public static final String COLUMN_downloadPath = "downloadPath";

    public static final String COLUMN_id = "id";

    public static final String COLUMN_extra1 = "extra1";

    public static final String COLUMN_extra2 = "extra2";

    public static final String COLUMN_extra3 = "extra3";


    public static final String COLUMN_mid = "mid";

    public static final String COLUMN_resId = "resId";//资源id

    public static final String COLUMN_name = "name";//应用(游戏)名

    public static final String COLUMN_VERSION = "version";//版本

    public static final String COLUMN_VERSIONCODE = "versioncode";//版本号

    public static final String COLUMN_size = "size";//文件大小

    public static final String COLUMN_rating = "rating";//评分

    public static final String COLUMN_BAIKE_NAME = "baike_name";

    public static final String COLUMN_NEWFEATURE = "newfeature";

    public static final String COLUMN_LABLE = "lable";

    public static final String COLUMN_FORMAT = "format";

    public static final String COLUMN_BRIEF = "brief";//描述

    public static final String COLUMN_DATE = "date";

    public static final String COLUMN_TAG = "tag";

    public static final String COLUMN_UPDATETIME = "updateTime";//更新时间

    public static final String COLUMN_marketId = "marketId";

    public static final String COLUMN_marketName = "marketName";

    public static final String COLUMN_categoryCode = "categoryCode";

    public static final String COLUMN_categoryBrief = "categoryBrief";//分类简介

    public static final String COLUMN_iconPath = "iconPath";

    public static final String COLUMN_APKMD5 = "apkmd5";//apkMD5码

    public static final String COLUMN_CATEGORYGROUP = "categorygroup";

    public static final String COLUMN_MD5H = "md5h";

    public static final String COLUMN_AUDITIONURL = "auditionurl";

    public static final String COLUMN_DSTPATH = "dstPath";//本地保存路径

    public static final String COLUMN_downloadCount = "downloadCount";

    public static final String COLUMN_LARGELOGOURL = "largelogourl";//大的logo链接

    public static final String COLUMN_ISSELECTED = "isselected";

    public static final String COLUMN_PROMOTE = "promote";

    public static final String COLUMN_PLAYTIME = "playtime";

    public static final String COLUMN_RINGTIME = "ringtime";

    public static final String COLUMN_CATEGORY_CODE = "categorycode";//分类code

    public static final String COLUMN_CATEGORY = "category";

    public static final String COLUMN_ISBIGBANNER = "isbigbanner";//是否大的banner

    public static final String COLUMN_SOFTORDER = "softorder";

    public static final String COLUMN_WHOLEAPKSIZE = "wholeapksize";//资源包的大小

    public static final String COLUMN_WHOLEAPKURL = "wholeapkurl";//资源包的url

    public static final String COLUMN_bPackage = "bPackage";//标记该应用是否是资源包，true,是的，false不是的

    public static final String COLUMN_mSavedPath = "mSavedPath";//应用保存路径

    /**
     * Not a column key: it is a default value kept among the keys.
     */
    public static final String APP_SIGNATURE_MD5_DEFALUT_VALUE = "sign_md5_default_value";//应用签名的md5 值

    public static final String COLUMN_mUserAgent = "mUserAgent";

    public static final String COLUMN_mMimeType = "mMimeType";

    /**
     * The constant's name differs from its key; stored data uses the string "mDownloadId".
     */
    public static final String COLUMN_otherFlag = "mDownloadId";

    public static final String COLUMN_AUTHOR = "author";

    public static final String COLUMN_mFormat = "mFormat";

    public static final String COLUMN_mCreateTime = "mCreateTime";

    public static final String COLUMN_mExtras = "mExtras";

    public static final String COLUMN_mAuditionUrl = "mAuditionUrl";//试听url

    /**
     * Only 490 matches; other final codes are not cancellations.
     */
    public static boolean isStatusCancel(int status) {
        return status == STATUS_CANCELED;
    }

    /**
     * Returns whether the status is a final one (success or error).
     */
    public static boolean isStatusCompleted(int status) {
        // E.g. 193 (paused) gives false, 10500 gives true, -1 gives true, -2 gives false, and the
        // install failure 1005 gives true.
        return (status >= 200 && status < 300) || (status >= 400 && status < 600) || (status >= 1000 && status <= 2000)
                || (status >= 10000 && status <= 20000) || (status < 0 && status != DOWNLOAD_NOT_START);
    }

    /**
     * Returns whether the status is a download error.
     */
    public static boolean isDownloadError(int status) {
        // Narrower than isStatusCompleted: the success and install bands are left out, and the
        // 10000 band shrinks to 10495 plus 10501–11000; e.g. 10500 and 1002 give false, while 468
        // and -404 give true.
        return (status >= 400 && status < 600) || status == STATUS_NETWORK_NOT_OK
                || (status > 10500 && status <= 11000)
                || status < 0 && status != DOWNLOAD_NOT_START;
    }

    public static boolean isDiskError(int status) {
        // Each listed code is also a download error under isDownloadError's bands, so this picks a
        // subset of those errors.
        return status == STATUS_FILE_ALREADY_EXISTS_ERROR || status == STATUS_FILE_ERROR
                || status == STATUS_INSUFFICIENT_SPACE_ERROR || status == STATUS_MERGE_ERROR || status == STATUS_DEVICE_NOT_FOUND_ERROR
                || status == Downloads.NEW_DL_TASK_CREATE_FILE_FAILED || status == Downloads.NEW_DL_TASK_PARAM_ERROR ||
                status == Downloads.NEW_DL_TASK_READ_FILE_FAILED || status == Downloads.NEW_DL_TASK_WRITE_FILE_FAILED ||
                status == Downloads.NEW_DL_TASK_RENAME_FILE_FAILED || status == Downloads.NEW_DL_TASK_IO_ERROR
                || status == Downloads.NEW_DL_TASK_IO_DATA_ERROR
                ;
    }

    public static boolean isStatusInformational(int status) {
        return status >= 100 && status < 200;
    }

    public static boolean isStatusServerError(int status) {
        // Includes 503 and 599.
        return status >= 500 && status < 600;
    }

    public static boolean isDownloadSuccess(int status) {
        // Install results count here, failures included; e.g. 1002 gives true.
        return (status >= 200 && status < 300) || (status >= 1000 && status <= 2000);
    }

    public static boolean isStatusPaused(int status) {
        return status == STATUS_PAUSED;
    }

    public static boolean isStatusRunning(int status) {
        return (status == STATUS_RUNNING || status == STATUS_MERGING || status == STATUS_EXAMINING_APK_MD5 || status == STATUS_EXAMINING_APK_SAFE);
    }

    public static boolean isInstallError(int status) {
        // Excludes 1000 itself, so only 1001–2000 match.
        return status > INSTALL_SUCCESS && status <= 2000;
    }

    public static boolean needNormalInstall(int status) {
        // Has no upper bound, unlike isInstallError: any value above 1000, such as 10495 or 10500,
        // gives true.
        return status > INSTALL_SUCCESS;
    }

    public static boolean needUninstallOldApk(int status) {
        // 1001, 1005, 1007 and the unnamed 1104 give true; 1104 lies within isInstallError's band
        // but has no constant here.
        return status == INSTALL_FAILED_ALREADY_EXISTS || status == INSTALL_FAILED_UPDATE_INCOMPATIBLE
                || status == INSTALL_FAILED_NEWER_SDK || status == 1104;
    }

}
