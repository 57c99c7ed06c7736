package com.qihoo.appstore.dllib.bhadapter;

import static com.qihoo.appstore.dllib.util.MyLogger.DEBUG;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.Pair;

import com.qihoo.appstore.dllib.core.DefaultDownloadResInfo;
import com.qihoo.appstore.dllib.core.DownloadThread;
import com.qihoo.appstore.dllib.core.DownloadThreadDelegate;
import com.qihoo.appstore.dllib.core.Downloads;
import com.qihoo.appstore.dllib.core.NewDownloadThread;
import com.qihoo.appstore.dllib.util.DownloadUtils;
import com.qihoo.appstore.dllib.util.MyLogger;
import com.qihoo.appstore.dllib.util.NetworkUtils;
import com.qihoo.appstore.dllib.util.Utils;

public class SuperDownloadThread implements Runnable {

	private static final String TAG = "SuperDownloadThread";

	public static volatile int engineIndex = -1; //-1:use config 0:old new:1
	public static volatile int connecttionNum = -1;
	public static volatile int useChuangKou = 0;

	private final Context mContext;
	private final boolean mEnableNewDL;
    private final int mMaxConnectionNum;
    private final int mDnlCntNumOnFat;
	
	private final DownloadThreadDelegate mDownloadThreadDelegate;
	private final DefaultDownloadResInfo mDownloadResInfo;

	public SuperDownloadThread(Context context, DefaultDownloadResInfo downloadResInfo, DownloadThreadDelegate downloadThreadDelegate
	        , boolean enableNewDlEngine, int maxConnectionNum, int dnlCntNumOnFat) {
		super();
		mContext = context;
		mDownloadResInfo = downloadResInfo;
		mDownloadThreadDelegate = downloadThreadDelegate;
		mEnableNewDL = enableNewDlEngine;
		mMaxConnectionNum = maxConnectionNum;
		mDnlCntNumOnFat = dnlCntNumOnFat;
	}

	@Override
	public void run() {

		mDownloadResInfo.mBaseRes.usingWap = false;
		mDownloadResInfo.mBaseRes.mProcessIsKilledWhenDownloading = false;

		boolean usingNewDownloadEngine = false;
		if ((mDownloadResInfo.mBaseRes.haveNewDLEngineTempFile()) ||
				((mDownloadResInfo.mBaseRes.getDownloadUrl() != null) && (mDownloadResInfo.mBaseRes.getDownloadUrl().startsWith("pdown://")))) {
			usingNewDownloadEngine = true;
		} else if (mDownloadResInfo.mBaseRes.haveOldDLEngineTempFile()) {
			long totalBytes = mDownloadResInfo.mBaseRes.getTotalBytes();
			long currentBytes = mDownloadResInfo.mBaseRes.getCurrentBytes();
			// With only an old-engine temp file, the new engine is picked just when that file is
			// already complete, e.g. 5000 of 5000 bytes; a partial file such as 3000 of 5000 stays
			// with the old engine.
			usingNewDownloadEngine = (totalBytes == currentBytes);
		} else {
			
			usingNewDownloadEngine = mEnableNewDL;
			if (engineIndex == 0) {
				usingNewDownloadEngine = false;
			} else if (engineIndex == 1) {
				usingNewDownloadEngine = true;
			}
		}
		
		if (DEBUG) {
			MyLogger.d(TAG, "start Download : " + mDownloadResInfo.mBaseRes.getResId()
					+ ", useNewDLEngine: " + usingNewDownloadEngine + ", url:"
					+ mDownloadResInfo.getDownloadUrl());
		}
		
		// 标记是否可以使用tfw模型
		boolean canUseTFWModel = canUseTFWModel();
		// Each pass counts one attempt in mDLTimes. The loop repeats only through the
		// rename-failure continue or an approved TFW restart. An approved restart sets
		// usingTFWModel, so the next check returns false and ends the loop unless that pass also
		// hits the rename failure.
		do {
			mDownloadResInfo.mBaseRes.mDLTimes++;
			mDownloadResInfo.setDownloadStatus(Downloads.STATUS_RUNNING);
			mDownloadResInfo.mLogRunnable = null;
			
			// Only a fresh start at zero bytes clears the possible-error mark. If the task was
			// already redownloaded for install and TFW is allowed, TFW is switched on before the
			// engine runs.
			if(mDownloadResInfo.getCurrentBytes() == 0) {
				mDownloadResInfo.mBaseRes.clearDownloadMaybeError();
				if(DEBUG) {
					MyLogger.d(TAG, "mDownloadResInfo.mBaseRes.reDownloadTimeForInstall =="+mDownloadResInfo.mBaseRes.reDownloadTimeForInstall+"  canUseTFWModel="+canUseTFWModel);	
				}
				if(mDownloadResInfo.mBaseRes.reDownloadTimeForInstall > 0 && canUseTFWModel) {
					mDownloadResInfo.usingTFWModel = true;
				}
			}
	
			boolean useOldModel = false;
			// A TFW run always goes through the new engine, even when the old engine was selected
			// above.
			if (usingNewDownloadEngine || mDownloadResInfo.usingTFWModel) {
				
				if (DEBUG) {
					MyLogger.d(TAG, "start Download with new DownloadEngine, tfw=" + mDownloadResInfo.usingTFWModel);
				}

				NewDownloadThread newDownloadThread = new NewDownloadThread(mContext, mDownloadResInfo, mDownloadThreadDelegate
				        , mMaxConnectionNum, mDnlCntNumOnFat, canUseTFWModel);
				// run() is called directly, so the engine works on this thread and the status read
				// below is the one it finished with.
				newDownloadThread.run();
			} else {
				// DownloadThread 里忽略了canUseTFWModel参数
				useOldModel = true;
				
				if (DEBUG) {
					MyLogger.d(TAG, "start Download with old DownloadEngine");
				}

				DownloadThread downloadThread = new DownloadThread(mContext, mDownloadResInfo, mDownloadThreadDelegate);
				downloadThread.run();
			}
			
			int status = mDownloadResInfo.getDownloadStatus();

			// 状态为-405时关闭tfw后重新下载
			if (status == Downloads.NEW_DL_TASK_RENAME_FILE_FAILED) {
				mDownloadResInfo.usingTFWModel = false;
				// continue jumps to the while(true) test, skipping the TFW check, so the next pass
				// keeps the same engine choice with TFW off.
				continue;
			} else if (!canUseTFWModel || !needUseTFWModelAndRestartDownload(useOldModel)) {
				break;
			}
				// Reached only when TFW is allowed and a restart was approved; the next pass then
				// runs the new engine in TFW mode.
				mDownloadResInfo.usingTFWModel = true;
		} while (true);

		// The two callbacks are guarded separately so an exception in onStatusChanged still lets
		// onExit run.
		try {
			mDownloadThreadDelegate.onStatusChanged(mDownloadResInfo, true);
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		try {
			mDownloadThreadDelegate.onExit(mDownloadResInfo);
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		
		// An engine run may leave a log runnable. It runs on its own background-priority thread so
		// this thread can finish, and the field is cleared afterwards even if the runnable throws.
		if (mDownloadResInfo.mLogRunnable != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					try {
						if (mDownloadResInfo.mLogRunnable != null) {
							mDownloadResInfo.mLogRunnable.run();
						}
					} catch (Exception e) {
						if (DEBUG) {
							e.printStackTrace();
						}
					} finally {
						mDownloadResInfo.mLogRunnable = null;
					}
				}
			}).start();
		}
	}
	
	
	/**
	 * Logs network diagnostics: active network type, the server's address, outside and DNS
	 * addresses, then runs ping and getprop shell commands. Each step catches its own exception so
	 * one failure does not stop the rest.
	 */
	private void printDownloadInfo() {
		
		try {
			ConnectivityManager manager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			String netType = networkInfo.getTypeName();
			String extraInfo = networkInfo.getExtraInfo();
			MyLogger.d(TAG, "NetInfo: " + netType + " , " + extraInfo);
		} catch (Exception e) {
			MyLogger.d(TAG, "GetNetInfoFailed: " + e.toString());
		}
		
		String server_ip_address = Utils.getHostIp(mDownloadResInfo.getDownloadUrl());
		MyLogger.d(TAG, "url: " + mDownloadResInfo.getDownloadUrl());
		MyLogger.d(TAG, "ServerIP: " + server_ip_address);
		
		String ip = Utils.getOutsideIp();
		MyLogger.d(TAG, "OutsideIP: " + ip);
		
		String qhDnsIP = Utils.getQHDNSIP();
		MyLogger.d(TAG, "QHDNSIP: " + qhDnsIP);
		
		Pair<String, String> dnsIp = Utils.getLocalDNSIP(mContext);
		if(dnsIp != null) {
			MyLogger.d(TAG, "WiFi, DNS1: " + dnsIp.first + " ,DNS2: " + dnsIp.second);
		}
		
		try {
			Utils.runShellCommand("ping -c 5 " + Utils.getHostUrl(mDownloadResInfo.getDownloadUrl()), false, 10000);
		} catch (Exception e) {
			MyLogger.d(TAG, "ping failed " + e.toString());
		}
		
		try {
			Utils.runShellCommand("ping -c 5 www.baidu.com", false, 10000);
		} catch (Exception e) {
			MyLogger.d(TAG, "ping failed " + e.toString());
		}
		
		try {
			Utils.runShellCommand("getprop net.dns1", false, 10000);
		} catch (Exception e) {
			MyLogger.d(TAG, "getprop net.dns1");
		}
		
		try {
			Utils.runShellCommand("getprop net.dns2", false, 10000);
		} catch (Exception e) {
			MyLogger.d(TAG, "getprop net.dns2");
		}	
	}
	

	/**
	 * Silent tasks and free downloads are never eligible for TFW; every other task is.
	 */
	private boolean canUseTFWModel() {
		
		boolean result = true;
		
		if (mDownloadResInfo.mBaseRes.isSlientTask()) {
			result = false;
			if (DEBUG) {
				MyLogger.d(TAG, "can not use tfw: isSlientTask");
			}
		} else if (mDownloadResInfo.mBaseRes.isFreeDownload()) {
			result = false;
			if (DEBUG) {
				MyLogger.d(TAG, "can not use tfw: isFreeDownload");
			}
		}
		
		return result;
	}
	
	/**
	 * Decides after an engine run whether to restart with TFW. It returns false when TFW was
	 * already on, on cancel, pause or disk error, when there is no network, or when the old engine
	 * already passed 1048576 bytes. Any other non-success status returns true.
	 */
	private boolean needUseTFWModelAndRestartDownload(boolean useOldModel) {
		int status = mDownloadResInfo.getDownloadStatus();

		if (mDownloadResInfo.usingTFWModel) {
			if (DEBUG) {
				MyLogger.d(TAG, "use tfw? usingTFWModel");
			}
			return false;
		}

		if (Downloads.isStatusCancel(status) || Downloads.isStatusPaused(status) || Downloads.isDiskError(status)) {
			if (DEBUG) {
				MyLogger.d(TAG, "use tfw? isStatusCancel | isStatusPaused | isDiskError");
			}
			return false;
		}

		if (!NetworkUtils.isNetworkConnected(mContext)) {
			if (DEBUG) {
				MyLogger.d(TAG, "use tfw? network is not Connected");
			}
			return false;
		}

		// 老引擎已经下载超过1M
		if (useOldModel && mDownloadResInfo.getCurrentBytes() > 1048576) {
			if (DEBUG) {
				MyLogger.d(TAG, "use tfw? download too many size");
			}
			return false;
		}

		boolean retValue = true;

		// A success triggers a restart only when it was flagged as possibly wrong, is under 1 MiB,
		// and the APK fails the integrity check. In that case the file, saved path, byte count and
		// flag are reset so the next pass starts again from zero.
		if (Downloads.isDownloadSuccess(mDownloadResInfo.getDownloadStatus())) {
			retValue = false;
			if (mDownloadResInfo.mBaseRes.downloadMaybeError() && mDownloadResInfo.getCurrentBytes() < (1024 * 1024)) {
				// 可能下载出错，并且当前大小小于1M，并且文件完整性检查失败，那么重新下载
				
				String savedPath = mDownloadResInfo.mBaseRes.getSavedPath();
				boolean isApkIntegrity = DownloadUtils.isApkIntegrity(savedPath, mContext);
				if (!isApkIntegrity) {
					
					if (DEBUG) {
						MyLogger.d(TAG, "apk is not integrity, use tfw redownload");
					}
					
					mDownloadResInfo.mBaseRes.deleteDownloadedFile();
					mDownloadResInfo.mBaseRes.setSavedPath("");
					mDownloadResInfo.mBaseRes.setCurrentBytes(0);
					mDownloadResInfo.mBaseRes.clearDownloadMaybeError();
					retValue = true;
				} else {

					if (DEBUG) {
						MyLogger.d(TAG, "use tfw? download is success");
					}
				}
			} else {
				if (DEBUG) {
					MyLogger.d(TAG, "use tfw? download is success");
				}
			}
		} else {
			if (DEBUG) {
				MyLogger.d(TAG, "use tfw? download is failed");
			}
		}
		return retValue;
	}
}
