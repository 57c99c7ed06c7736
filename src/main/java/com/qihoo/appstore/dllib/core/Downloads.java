package com.qihoo.appstore.dllib.core;

/**
 * Column names, control values, status codes and helpers that classify them. Status ranges:
 * 100–199 are not yet finished, 200–299 are download success, 400–599 are errors, 1000–2000 are
 * install results, 10000 and up are extra local codes, and negative values are engine errors.
 */
public class Downloads {
	public static final String TAG = "Downloads";
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_resId = "resId";//外部即可以匹配的唯一id,也是标志一个下载job的唯一id

	public static final String COLUMN_mSavedPath = "mSavedPath";//已下载的文件在本地路径下的全路径名

	public static final String COLUMN_mControl = "mControl";
	public static final String COLUMN_mDownloadStatus = "mDownloadStatus";
	public static final String COLUMN_mCurrentBytes = "mCurrentBytes";
	public static final String COLUMN_mTotalBytes = "mTotalBytes";
	public static final String COLUMN_mETag = "mETag";
	public static final String COLUMN_mNoIntegrity = "mNoIntegrity";
	public static final String COLUMN_mNumFailed = "mNumFailed";


	public static final String COLUMN_mCreateTime = "mCreateTime";
	public static final String COLUMN_mExtras = "mExtras"; //头信息
	public static final String COLUMN_mMimeType = "mMimeType";
	public static final String COLUMN_mDestination = "mDestination";
	public static final String COLUMN_mHint = "mHint";
	public static final String COLUMN_mCookies = "mCookies";
	public static final String COLUMN_mRetryAfter = "mRetryAfter";
	public static final String COLUMN_mFormat = "mFormat";
	public static final String COLUMN_mVisibility = "mVisibility";

	/*=======适应原异步下载框架,持久化的列字段======*/
	public static final String COLUMN_mRedirectCount = "mRedirectCount";
	/**
	 * The stored column name is "mDownloadId", not the constant's name.
	 */
	public static final String COLUMN_otherFlag = "mDownloadId";
	public static final String COLUMN_mUserAgent = "mUserAgent";
	public static final String COLUMN_mReferer = "mReferer";

	/*=======适应AppInfo临时属性,持久化的列字段======*/
	public static final String COLUMN_id = "id";//基础信息中的id
	public static final String COLUMN_mid = "mid";
	public static final String COLUMN_name = "name";//应用程序名
	public static final String COLUMN_size = "size";

	public static final String COLUMN_lastModifTime = "lastModifTime";
	public static final String COLUMN_downloadCount = "downloadCount";
	public static final String COLUMN_downloadPath = "downloadPath";//下载的保存路径
	public static final String COLUMN_rating = "rating";//评分
	public static final String COLUMN_categoryCode = "categoryCode";
	public static final String COLUMN_categoryBrief = "categoryBrief";
	public static final String COLUMN_mAuditionUrl = "mAuditionUrl";
	public static final String COLUMN_mCanBeCut = "mCanBeCut";
	public static final String COLUMN_mFuzz = "mFuzz";
	public static final String COLUMN_iconPath = "iconPath";
	public static final String COLUMN_mClass = "mClass";
	public static final String COLUMN_bPackage = "bPackage";

	public static final String COLUMN_extra1 = "extra1";
	public static final String COLUMN_extra2 = "extra2";
	public static final String COLUMN_extra3 = "extra3";
	/*==============*/

	/**
	 * 版本号
	 */
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_FORMAT = "format";

	/**
	 * 应用程序签名md5的默认值
	 */
	public static final String APP_SIGNATURE_MD5_DEFALUT_VALUE = "sign_md5_default_value";

	/**
	 * The name of the column for downloadPath
	 */
	public static final String COLUMN_DSTPATH = "dstPath";

	/**
	 *This value of mControl indicates that the download should be paused.
	 */
	public static final int CONTROL_PAUSE = 1;

	/**
	 * This value of mControl indicates that the download should be canceled.
	 */
	public static final int CONTROL_CANCEL = 2;

	/**
	 *This download is allowed to run.
	 */
	public static final int CONTROL_RUN = 0;

	/**
	 * This download is visible and shows a notification.
	 */
	public static final int VISIBILITY_VISIBLE = 0;

	/**
	 * This download is visible and shows a notification when completed.
	 */
	public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;

	/**
	 * This download is hidden.
	 */
	public static final int VISIBILITY_HIDDEN = 2;

	/**
	 * This download has started.
	 */
	public static final int STATUS_RUNNING = 192;

	/**
	 * This download has been paused.
	 */
	public static final int STATUS_PAUSED = 193;

	/**
	 * This download has been cancel
	 */
	public static final int STATUS_CANCELED = 490;

	/**
	 * This download has been started but not yet running
	 */
	public static final int STATUS_PENDING = 190;

	/**
	 * The network is not usable for this download
	 */
	public static final int STATUS_NETWORK_NOT_OK = 10495;

	/**
	 * Value 189 falls in the 100–199 range, so it counts as informational and not completed.
	 */
	public static final int STATUS_NEED_TFW = 189;

	/**
	 * This download is pausing
	 */
	public static final int STATUS_PAUSING = 196;

	/**
	 * This download was merging
	 */
	public static final int STATUS_MERGING = 197;

	/**
	 * The md5 of the downloaded apk is being examined
	 */
	public static final int STATUS_EXAMINING_APK_MD5 = 198;

	/**
	 * The safety of the downloaded apk is being examined
	 */
	public static final int STATUS_EXAMINING_APK_SAFE = 199;

	/**
	 * This download has completed.
	 * Use isDownloadSuccess() to capture the entire category.
	 */
	public static final int STATUS_SUCCESS = 200;

	/**
	 * An unhandled 206 response was received.
	 */
	public static final int STATUS_UNHANDLE_206 = 599;


	/** This request couldn't be parsed. This is also used when processing requests with unknown/unsupported URI schemes. */
	public static final int STATUS_BAD_REQUEST = 400;

	/** File type not supported. */
	public static final int STATUS_NOT_ACCEPTABLE = 406;

	/** We are required to do POST with length (required). */
	public static final int STATUS_LENGTH_REQUIRED = 411;

	/** Precondition failed. */
	public static final int STATUS_PRECONDITION_FAILED = 412;



	/**
	 * Service Unavailable.
	 */
	public static final int STATUS_SERVICE_UNAVAILABLE = 503;

	/**
	 * 获取应用信息失败
	 */
	public static final int STATUS_FETCH_APPINFO_ERROR = 481;


	/**
	 * Called if the storage device was not found.
	 */
	public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 487;

	/**
	 * Called if the device is reported to be out of space.
	 */
	public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 488;

	/**
	 * Called if the download can't be resumed.
	 */
	public static final int STATUS_CANNOT_RESUME = 489;

	/**
	 * Called if we got an error when trying to merge files after the download completes.
	 */
	public static final int STATUS_MERGE_ERROR = 493;

	/**
	 * Called if there was an error with a file, but we're not sure of the cause.
	 */
	public static final int STATUS_FILE_ERROR = 492;

	/** File Already Exists */
	public static final int STATUS_FILE_ALREADY_EXISTS_ERROR = 468;

	/**
	 * Called if the server sent an unhandled HTTP response code.
	 */
	public static final int STATUS_UNHANDLED_HTTP_CODE = 494;

	/**
	 * The maximum retry count has been reached.
	 */
	public static final int STATUS_MAX_RETRY_COUNT = 499;

	/**
	 * Called if we get a 301/302 redirect but no Location.
	 */
	public static final int STATUS_UNHANDLED_REDIRECT = 480;

	/**
	 * Called if an incorrect or unknown state is encountered during the download
	 */
	public static final int STATUS_UNKNOWN_ERROR = 491;

	/**
	 * 可能的下载错误
	 */
	public static final int STATUS_DOWNLOAD_MAYBE_ERROR = 10500;
	/**
	 * 连接创建失败
	 */
	public static final int STATUS_DOWNLOAD_CREATE_HTTPGET_FAILED = 10501;

	/**
	 * These 49x codes are covered by the 400–599 range in isStatusCompleted and isDownloadError.
	 */
	public static final int STATUS_TOO_MANY_REDIRECTS = 497;

	public static final int STATUS_HTTP_EXCEPTION = 496;

	public static final int STATUS_HTTP_DATA_ERROR = 495;

	public static final int STATUS_HTTP_HEADER_ERROR = 498;

	/**
	 * Negative, so it counts as both completed and an error.
	 */
	public static final int CREATE_TASK_FAILED = -10000;

	/**
	 * The only negative value excluded from isStatusCompleted and isDownloadError.
	 */
	public static final int DOWNLOAD_NOT_START = -2;

	/**
	 * Negative, so the status helpers treat it as a finished error.
	 */
	public static final int DOWNLOAD_UNKNOWN = -1;

	public static boolean isStatusCompleted(int status) {
        // Examples: 200 true, 490 (canceled) true, 1003 true, 10495 true, 192 false, -2 false, -1
        // true.
        return (status >= 200 && status < 300) || (status >= 400 && status < 600) || (status >= 1000 && status <= 2000) || (status >= 10000 && status <= 20000) || (status < 0 && status != DOWNLOAD_NOT_START);
    }

	public static boolean isDownloadError(int status) {
		// Canceled (490) and an unhandled 206 (599) count as errors. 10500 does not, because the
		// range starts above it, but 10501 does. 10495 is listed on its own because it lies
		// outside that range. Install results 1001–2000 are not errors here; use isInstallError.
		return (status >= 400 && status < 600) || status == STATUS_NETWORK_NOT_OK || (status > 10500 && status <= 11000) || (status < 0 && status != DOWNLOAD_NOT_START);
	}

	/**
	 * Covers storage and file failures from both the positive status codes and the negative engine
	 * codes. Other negatives, such as -406, -407 or -503, are not disk errors.
	 */
	public static boolean isDiskError(int status){
		return status == STATUS_FILE_ALREADY_EXISTS_ERROR
				|| status == STATUS_FILE_ERROR
				|| status == STATUS_INSUFFICIENT_SPACE_ERROR
				|| status == STATUS_MERGE_ERROR
				|| status == STATUS_DEVICE_NOT_FOUND_ERROR
				|| status == NEW_DL_TASK_CREATE_FILE_FAILED
				|| status == NEW_DL_TASK_PARAM_ERROR
				|| status == NEW_DL_TASK_READ_FILE_FAILED
				|| status == NEW_DL_TASK_WRITE_FILE_FAILED
				|| status == NEW_DL_TASK_RENAME_FILE_FAILED
				|| status == NEW_DL_TASK_IO_ERROR
				|| status == NEW_DL_TASK_IO_DATA_ERROR;
	}

	/**
	 * Returns whether status is an informational status.
	 */
	public static boolean isStatusInformational(int status) {
		// Covers pending (190), running (192), paused (193), pausing (196) and the merging and
		// examining codes (197–199).
		return (status >= 100 && status < 200);
	}

	/**
	 * Returns whether status is a server error.
	 */
	public static boolean isStatusServerError(int status) {
		return (status >= 500 && status < 600);
	}

	public static boolean isDownloadSuccess(int status) {
		// Install results 1000–2000 also count. A downloaded package whose install failed, for
		// example with 1003, is still a download success.
		return (status >= 200 && status < 300) || (status >= 1000 && status <= 2000);
	}

	/**
	 * This download has started and is running
	 */
	public static boolean isStatusRunning(int status) {
		// Merging and the post-download checks count as running. Pending and pausing do not.
		return (status == STATUS_RUNNING) || (status == STATUS_EXAMINING_APK_MD5)
				|| (status == STATUS_EXAMINING_APK_SAFE) || (status == STATUS_MERGING);
	}

	public static boolean isStatusPaused(int status) {
		// Pausing (196) is not paused; only 193 is.
		return (status == STATUS_PAUSED);
	}

	public static boolean isStatusCancel(int status) {
		return status == STATUS_CANCELED;
	}

	/**
	 * The default extension for html files.
	 */
	public static final String DEFAULT_DL_HTML_EXTENSION = ".html";

	/**
	 * The default extension for text files.
	 */
	public static final String DEFAULT_DL_TEXT_EXTENSION = ".txt";

	/**
	 * The default extension for binary files.
	 */
	public static final String DEFAULT_DL_BINARY_EXTENSION = ".bin";

	/**
	 * The minimum amount of progress that has to be done before the
	 * progress bar gets updated
	 */
	public static final int MIN_PROGRESS_STEP = 4096;

	/**
	 * The minimum amount of time that has to elapse before the progress
	 * bar gets updated, in ms
	 */
	public static final long MIN_PROGRESS_TIME = 1000;


	/**
	 * Separator used in file name sequences
	 */
	public static final String FILENAME_SEQUENCE_SEPARATOR = "-";

	/**
	 * The buffer size used to stream the data
	 */
	public static int BUFFER_SIZE = 4096 * 4;

	/**
	 * How many times can we retry the download until we give up
	 */
	public static final int MAX_RETRIES = 20;

    /**
	 * The first delay before retrying
	 */
    public static final int RETRY_FIRST_DELAY = 30;

	/**
	 * The minimum amount of time (in seconds) we want to wait before retrying, this is for 503 kind errors.
	 */
	public static final int MIN_RETRY_AFTER = 30;  // 30s

	/**
	 * The maximum amount of time (in seconds) we want to wait before retrying, this is for 503 kind errors.
	 */
	public static final int MAX_RETRY_AFTER = 24 * 60 * 60;  // 24h

	public static final int MAX_REDIRECTS = 5;

	/**
	 * These negative engine codes are all completed errors for the status helpers. Among -401 to
	 * -409, all except -406 and -407 are also disk errors.
	 */
	public static final int NEW_DL_TASK_AUTH_FAILED = -506;
	public static final int NEW_DL_TASK_URL_ERROR = -501;

	public static final int NEW_DL_TASK_UNINITED = -502;
	public static final int NEW_DL_TASK_FAILED_DEFAULT = -500;
	public static final int NEW_DL_TASK_OOM = -503;
	public static final int NEW_DL_TASK_OUT_USE_IP = -504;
	public static final int NEW_DL_TASK_HTTP_INIT_FAILED = -505;
	public static final int NEW_DL_TASK_CREATE_FILE_FAILED = -401;
	public static final int NEW_DL_TASK_PARAM_ERROR = -402;
	public static final int NEW_DL_TASK_READ_FILE_FAILED = -403;
	public static final int NEW_DL_TASK_WRITE_FILE_FAILED = -404;
	public static final int NEW_DL_TASK_RENAME_FILE_FAILED = -405;
	public static final int NEW_DL_TASK_UNKNOWN_ERROR = -406;
	public static final int NEW_DL_TASK_UNKNOWN_ERROR2 = -407;
	public static final int NEW_DL_TASK_IO_ERROR = -408;
	public static final int NEW_DL_TASK_IO_DATA_ERROR = -409;

	/**
	 * Also negative, so treated as completed errors.
	 */
	public static final int NEW_DL_SOCKET_TIMEOUT1 = -20201;
	public static final int NEW_DL_SOCKET_TIMEOUT2 = -20205;
	public static final int NEW_DL_ERROR_URL = -20101;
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

	/**
	 * 因网络连接问题,下载失败.
	 */
	public static final int NEW_DL_TASK_NETWORK_OFF = -512;

	/**
	 * <p>安装过程中的错误码<p>
	 */
	public static final int INSTALL_SUCCESS = 1000;//成功
	/**
	 * Every code above INSTALL_SUCCESS is an install error up to 2000. 1012 is not defined.
	 */
	public static final int INSTALL_FAILED_ALREADY_EXISTS = 1001;//重复安装
	public static final int INSTALL_FAILED_INVALID_APK = 1002;//非法的安装包
	public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = 1003;//空间不足(存储空间)
	public static final int INSTALL_FAILED_DUPLICATE_PACKAGE = 1004;//重复的包名
	public static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = 1005;//与已安装的包签名不一致
	public static final int INSTALL_FAILED_OLDER_SDK = 1006;//系统版本过低
	public static final int INSTALL_FAILED_NEWER_SDK = 1007;//系统版本过高
	public static final int INSTALL_FAILED_MISSING_FEATURE = 1008;//系统缺少特殊功能
	public static final int INSTALL_FAILED_MEDIA_UNAVAILABLE = 1009;//存储介质不可用
	public static final int INSTALL_PARSE_FAILED_NOT_APK = 1010;//不是有效的安装包
	public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = 1011;//安装包中的证书不一致
	public static final int SPACE_LEFT_ON = 1013;
	public static final int INSTALL_FAILED_NO_SHARED_USER = 1014;//系统中不存在指定的共享uid
	public static final int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = 1015;//共享uid中的签名不一致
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
	public static final int INSTALL_FAILED_INTERNAL_ERROR = 1032;//内部错误

	/**
	 * This download will be saved to the external storage.
	 * 缺省的存储位置，为SD卡路径
	 */
	public static final int DESTINATION_EXTERNAL = 0;

	/**
	 * This download will be saved to the cache partition.
	 * 下载到缓存分区(系统分区)
	 */
	public static final int DESTINATION_CACHE_PARTITION = 1;

	/**
	 * isOnCache counts this destination as the cache partition.
	 */
	public static final int DESTINATION_CACHE_PARTITION_PURGEABLE = 2;

	/**
	 * isOnCache counts this destination as the cache partition.
	 */
	public static final int DESTINATION_CACHE_PARTITION_NOROAMING = 3;

	/**
	 * The URI authority for the ContentProvider used by the DownloadManager
	 */
	public static final String AUTHORITIES = "360appstoredownloads";

	/**
	 * Unlike the three entries below, which end in "/", this holds a full MIME type. A prefix
	 * match against it only accepts that type.
	 */
	public static final String APK_MIMETPYE_PREFIX = "application/vnd.android.package-archive";
	public static final String RING_MIMETPYE_PREFIX = "audio/";
	public static final String PHOTO_MIMETYPE_PREFIX = "image/";
	public static final String VIDEO_MIMETPYE_PREFIX = "video/";

	/**
	 * The default UA for handling common situation.
	 */
	public static final String DEFAULT_USER_AGENT =
			"Mozilla/5.0 (Linux; Android 4.1.1; Nexus S 4G Build/JRO03C) " +
					"AppleWebKit/537.9 (KHTML, like Gecko) Chrome/23.0.1260.0 Mobile Safari/537.9";

	/**
	 * Notification for the finished download mission is clicked
	 */
	public static final String ACTION_NOTIFICATION_CLICKED = "android.intent.action.360appstore_DOWNLOAD_NOTIFICATION_CLICKED";

	/**
	 * The download(s) is completed.
	 */
	public static final String ACTION_DOWNLOAD_COMPLETED = "android.intent.action.360appstore_DOWNLOAD_COMPLETED";

	/**
	 * 类别
	 */
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_CATEGORY_CODE = "categorycode";
	public static final String COLUMN_CATEGORYGROUP = "categorygroup";

	public static final String COLUMN_LABLE = "lable";

	/**
	 * 图标地址
	 */
	public static final String COLUMN_LARGELOGOURL = "largelogourl";

	public static final String COLUMN_WHOLEAPKURL = "wholeapkurl";
	public static final String COLUMN_WHOLEAPKSIZE = "wholeapksize";
	public static final String COLUMN_VERSIONCODE = "versioncode";

	public static final String COLUMN_AUTHOR = "author";

	public static final String COLUMN_BRIEF = "brief";
	public static final String COLUMN_BAIKE_NAME = "baike_name";

	public static final String COLUMN_ISSELECTED = "isselected";

	/*
	 * 应用市场名称
     * */
	public static final String COLUMN_marketName = "marketName";

	/** 应用市场id */
	public static final String COLUMN_marketId = "marketId";

	public static final String COLUMN_TAG = "tag";
	public static final String COLUMN_AUDITIONURL = "auditionurl";
	public static final String COLUMN_APKMD5 = "apkmd5";
	public static final String COLUMN_MD5H = "md5h";
	public static final String COLUMN_NEWFEATURE = "newfeature";
	public static final String COLUMN_UPDATETIME = "updateTime";

	public static final String COLUMN_PLAYTIME = "playtime";
	public static final String COLUMN_RINGTIME = "ringtime";

	// 是否是banner
	public static final String COLUMN_ISBIGBANNER = "isbigbanner";
	public static final String COLUMN_SOFTORDER = "softorder";
	public static final String COLUMN_DATE = "date";

	//推广应用
	public static final String COLUMN_PROMOTE = "promote";


	public static boolean needNormalInstall(int errorCode) {
		// There is no upper bound, so download status codes of 10000 and up also return true.
		return (errorCode > INSTALL_SUCCESS);
	}

	public static boolean isInstallError(int errorCode) {
		// 1001–2000; INSTALL_SUCCESS itself is excluded.
		return (errorCode > INSTALL_SUCCESS && errorCode <= 2000);
	}

	/*
	 * 为壁纸下载的防盗链UserAgent追加后缀
	 */
	public static String takeLeidianWallpaperDownloadAntileechUserAgentSuffix(String url, String defUA){
		// defUA must not be null, since the StringBuilder constructor throws on null. url must not
		// be null either.
		StringBuilder userAgent = new StringBuilder(defUA);
		// The suffix is added only when the URL contains this substring. Otherwise defUA comes
		// back unchanged.
		if (url.contains("images.example")){
			userAgent.append(",PICASSO@360");
		}
		return userAgent.toString();
	}


}
