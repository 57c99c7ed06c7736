/*
 * Runs one download on a shared native download engine and reports progress and results through a
 * delegate. run counts running instances in a static counter, calls _run, then saves a statistics
 * log and tears down the engine task. _run picks a save path, creates and starts the engine task,
 * then polls it in a loop. Each pass forwards progress, turns user pause or cancel into a
 * StopTask, and sends finished or paused states to handleForTaskNotWork, whose code decides
 * whether to exit, retry or finish. The engine task ID lives in mDefaultDownloadResInfo and is -1
 * when no engine task exists.
 */
package com.qihoo.appstore.dllib.core;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo.appstore.dllib.bhadapter.SuperDownloadThread;
import com.qihoo.appstore.dllib.util.MyLogger;
import com.qihoo.appstore.dllib.util.NetworkUtils;
import com.qihoo.appstore.dllib.util.Utils;
import com.qihoo.pdown.taskmgr.Engine;
import com.qihoo.pdown.taskmgr.Task;
import com.qihoo.pdown.taskmgr.TaskInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class NewDownloadThread implements Runnable {
    /**
     * Codes returned by handleForTaskNotWork: EXIT (0) returns from _run, RETRY (1) keeps polling
     * the recreated task, CONTINUE (2) breaks the loop into the success path.
     */
    private static final int DOWNLOAD_CONTROL_RETRY = 1;
    private static final int DOWNLOAD_CONTROL_CONTINUE = 2;
    private static final int DOWNLOAD_CONTROL_EXIT = 0;
    private static final String TAG = "NewDownloadThread";
    /**
     * Connection budget shared by all running instances, e.g. with two instances running each task
     * gets at most 4 / 2 = 2 connections.
     */
    private final static int DownloadConnectionMaxNum = 4;
    private final DownloadThreadDelegate mDownloadThreadDelegate;
    private final DefaultDownloadResInfo mDefaultDownloadResInfo;
    private final Engine engine;
    private final Context mContext;
    private final boolean mCanUseTFW;
    /**
     * Engine-side and resource-side byte counts from the last progress report, written to the
     * final log as lul1 and lul2.
     */
    private long lastUpdateLength1 = 0;
    private long lastUpdateLength2 = 0;
    private String mErrorInfo;
    private String mLocalErrorInfo;
    private String mUrl;
    private String mSavePath;
    /**
     * Number of instances currently inside run, shared across all download threads and used to
     * split the connection budget.
     */
    private final static AtomicInteger sCurrentDownloadTaskNum = new AtomicInteger();
    /**
     * Counter value at the last rebalance; when the live counter differs, the polling loop
     * recomputes the connection count.
     */
    private int mLastDownloadTaskNum;
    /**
     * Histogram of the index returned by onProgressChanged; the delegate must return 0 to 3, since
     * the index is used directly as the array slot.
     */
    private final int[] debugNum = new int[4];
    /**
     * Ensures onServerResponsed is asked only once, on the first query that reports a positive
     * file length.
     */
    private boolean reportServerResponse = false;
    private boolean needUseTfw;
    private int connecttionNum = 1;
    /**
     * Counts failed queries since the task was created; it is reset only in initAndStartDLTask,
     * not after a successful query.
     */
    int queryTaskFailedNum = 0;//查询任务失败次数

    /**
     * P2P bytes already fetched when the engine task was created, added to the engine's speed-up
     * length in each progress report.
     */
    private long mP2PDownloadLen = 0;
    /**
     * n1 counts normal progress reports and n2 counts successful engine queries; both go into the
     * final log.
     */
    private int n1;
    private int n2;
    /**
     * elapsedRealtime of the last network check, used to run that check at most about every 2
     * seconds.
     */
    private long lastCheckNetworkTime;

    /**
     * Set when the delegate asks for the tfw switch, so exitDownload deletes the temporary file
     * even when mDeleteCacheFile is false.
     */
    private boolean switchTfwModeDelTempFile = false;

    /**
     * Prefers the resource's des download URL and falls back to getDownloadUrl when that is empty;
     * onInit is called only after all fields are set.
     */
    public NewDownloadThread(Context context, DefaultDownloadResInfo downloadResInfo, DownloadThreadDelegate downloadThreadDelegate,
                             int connecttionNum, int dnlCntNumOnFat, boolean canUseTFW) {
        mContext = context.getApplicationContext();
        mDefaultDownloadResInfo = downloadResInfo;
        // Start timestamp used for the tt value in the log saved at the end of run.
        mDefaultDownloadResInfo.lastDownloadStartTime = System.currentTimeMillis();
        String desDownloadUrl = downloadResInfo.mBaseRes.getDesDownloadUrl();
        if (TextUtils.isEmpty(desDownloadUrl)) {
            desDownloadUrl = downloadResInfo.getDownloadUrl();
        }
        mUrl = desDownloadUrl;
        mDownloadThreadDelegate = downloadThreadDelegate;
        mCanUseTFW = canUseTFW;
        this.connecttionNum = connecttionNum;

        // The engine is a singleton, so the timeout set here and the nat_model set later apply to
        // every task on it, not just this one.
        engine = Engine.getEngineInstance();
        engine.SetConfigString("timeout", "60");//下载超时60s
        if (MyLogger.DEBUG) {
            MyLogger.d(TAG, "init NewDownloadThread url== " + mUrl);
        }
        if (mDownloadThreadDelegate != null) {
            mDownloadThreadDelegate.onInit(mDefaultDownloadResInfo);
        }
    }

    /**
     * Uses the global SuperDownloadThread override when it is positive. Otherwise it caps the
     * requested count at the budget divided by running instances, with a floor of 1. Example:
     * requested 3 with 1 running stays 3, with 3 running becomes 4 / 3 = 1, with 5 running becomes
     * 4 / 5 = 0, raised to 1.
     */
    private void updateDownloadConnectNum() {
        int chooseConnectNum;
        if (SuperDownloadThread.connecttionNum > 0) {
            chooseConnectNum = SuperDownloadThread.connecttionNum;
        } else {
            chooseConnectNum = connecttionNum;
            // Only called while this instance is counted, so the divisor is at least 1.
            if (chooseConnectNum > DownloadConnectionMaxNum / sCurrentDownloadTaskNum.get()) {
                chooseConnectNum = DownloadConnectionMaxNum / sCurrentDownloadTaskNum.get();
            }
            if (chooseConnectNum <= 1) {
                chooseConnectNum = 1;
            }
        }
        engine.SetParamTask(mDefaultDownloadResInfo.mTaskID, "maxconnect", "" + chooseConnectNum);
        if (MyLogger.DEBUG) {
            MyLogger.d("MultiDownload", mUrl + " ConnectNum: " + chooseConnectNum);
        }
    }

    /**
     * Deletes and recreates the task when setPdown is true, as on a retry after failure. The
     * delete passes false where exitDownload passes mDeleteCacheFile. It returns false if
     * CreateTask yields 0, otherwise the result of StartTask.
     */
    private boolean initAndStartDLTask(boolean setPdown) {
        if (setPdown && mDefaultDownloadResInfo.mTaskID > 0) {
            engine.DeleteTask(mDefaultDownloadResInfo.mTaskID, false);
            mDefaultDownloadResInfo.mTaskID = -1;
        }
        if (mDefaultDownloadResInfo.mTaskID == -1) {
            // Snapshot taken only when a new task is created, matching the engine's fresh speed-up
            // counter.
            mP2PDownloadLen = mDefaultDownloadResInfo.mBaseRes.getP2PDownloadedBytes();
            mDefaultDownloadResInfo.mTaskID = engine.CreateTask(mUrl, mSavePath);
            if (mDefaultDownloadResInfo.mTaskID == 0) {
                return false;
            }
            // A new task gets a fresh allowance of query failures.
            queryTaskFailedNum = 0;
            engine.SetParamTask(mDefaultDownloadResInfo.mTaskID, "agent",
                    mDownloadThreadDelegate.getUserAgent(mDefaultDownloadResInfo, mUrl));

            // Must follow CreateTask because the connection limit is set per task ID.
            updateDownloadConnectNum();

            // nat_model is engine-wide: 4 on Wi-Fi and 2 otherwise.
            boolean useWifiModel = NetworkUtils.isNetworkInWiFI(mContext);//wifi网络下使用不同的nat模式
            if (useWifiModel) {
                engine.SetConfigInt("nat_model", 4);
            } else {
                engine.SetConfigInt("nat_model", 2);
            }
        } else if (!TextUtils.isEmpty(mDefaultDownloadResInfo.mBaseRes.getDesDownloadUrl())) {
            if (MyLogger.DEBUG) {
                MyLogger.d(TAG, mUrl + " mDefaultDownloadResInfo.mBaseRes.getDesDownloadUrl()): "
                        + mDefaultDownloadResInfo.mBaseRes.getDesDownloadUrl());
            }
            engine.SetParamTask(mDefaultDownloadResInfo.mTaskID, "http",
                    mDefaultDownloadResInfo.mBaseRes.getDesDownloadUrl());
        }
        // tfw is 0 when not allowed, 1 when this resource is already in tfw mode, and 2 when
        // allowed but not in use; it is set on both the new and the reused path.
        String tfwParam;
        if (!mCanUseTFW) {
            tfwParam = "0";
        } else if (mDefaultDownloadResInfo.usingTFWModel) {
            tfwParam = "1";
        } else {
            tfwParam = "2";
        }
        engine.SetParamTask(mDefaultDownloadResInfo.mTaskID, "tfw", tfwParam);
        if (MyLogger.DEBUG) {
            MyLogger.d(TAG, "tfw mode = " + tfwParam);
        }
        return engine.StartTask(mDefaultDownloadResInfo.mTaskID);
    }

    /**
     * Returns true only if a call was active on entry and has since ended; it returns false if the
     * line was idle or any exception occurred. While a call lasts, it blocks in 4-second sleeps
     * with no time limit.
     */
    private boolean checkCallPhoneAndWait() {
        boolean hasCalling = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int phoneState = telephonyManager.getCallState();
            if (phoneState != TelephonyManager.CALL_STATE_IDLE) {
                while (true) {
                    try {
                        Thread.sleep(4000);
                    } catch (Exception e) {
                        //ignore
                    }
                    phoneState = telephonyManager.getCallState();
                    if (phoneState == TelephonyManager.CALL_STATE_IDLE) {
                        hasCalling = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return hasCalling;
    }

    /**
     * Negates the engine's log return value to get the status, using the default failure status
     * when it is 0, e.g. a return of -5 gives status 5. Both log texts are kept for onSaveLog.
     */
    private void handleDownloadFailed() {
        final String[] log = new String[1];
        int ret = engine.GetLogInfo(mDefaultDownloadResInfo.mTaskID, log);
        ret *= -1;
        if (ret == 0) {
            ret = Downloads.NEW_DL_TASK_FAILED_DEFAULT;
        }
        if (MyLogger.DEBUG) {
            MyLogger.d(TAG, "Download Failed: " + ret + " , " + log[0]);
        }
        mDefaultDownloadResInfo.setDownloadStatus(ret);
        mErrorInfo = log[0];
        String[] log2 = new String[1];
        engine.GetLocalLogInfo(mDefaultDownloadResInfo.mTaskID, log2);
        mLocalErrorInfo = log2[0];
    }

    /**
     * Keeps the remote and local log texts for the final log; the paused status itself is set by
     * the caller.
     */
    private void handleDownloadPaused() {
        final String[] log = new String[1];
        engine.GetLogInfo(mDefaultDownloadResInfo.mTaskID, log);
        mErrorInfo = log[0];
        String[] log2 = new String[1];
        engine.GetLocalLogInfo(mDefaultDownloadResInfo.mTaskID, log2);
        mLocalErrorInfo = log2[0];
    }

    private void handleDownloadSuccess() {
        final String[] log = new String[1];
        engine.GetLogInfo(mDefaultDownloadResInfo.mTaskID, log);
        mErrorInfo = log[0];
    }

    /**
     * Records a terminal status and its message, which replaces any log text gathered earlier.
     */
    private void handleFinishFailed(int status, String message) {
        mDefaultDownloadResInfo.setDownloadStatus(status);
        mErrorInfo = message;
    }

    /**
     * A paused, non-silent download with progress and no cache-deletion request keeps its engine
     * task and ID, so it can resume later. Otherwise the task is deleted and the ID reset to -1,
     * which makes the next initAndStartDLTask create a new task.
     */
    private void exitDownload() {
        if (Downloads.isStatusPaused(mDefaultDownloadResInfo.getDownloadStatus())
                && !mDefaultDownloadResInfo.mDeleteCacheFile
                && !mDefaultDownloadResInfo.mBaseRes.isSlientTask()
                && mDefaultDownloadResInfo.getCurrentBytes() != 0) {
            //暂停的时候不删除缓存
            return;
        }
        if (switchTfwModeDelTempFile) {
            //切换到tfw模式的时候，需要删除临时文件
            engine.DeleteTask(mDefaultDownloadResInfo.mTaskID, true);
        } else {
            engine.DeleteTask(mDefaultDownloadResInfo.mTaskID, mDefaultDownloadResInfo.mDeleteCacheFile);
        }
        switchTfwModeDelTempFile = false;
        mDefaultDownloadResInfo.mTaskID = -1;
    }

    @Override
    public void run() {
        try {
            // Incremented before _run, so rebalancing in this instance always counts itself.
            mLastDownloadTaskNum = sCurrentDownloadTaskNum.addAndGet(1);
            try {
                _run();
            } catch (Throwable throwable) {
                // Any Throwable, including the query-failure exceptions, becomes
                // STATUS_UNKNOWN_ERROR with its text as the log message.
                handleFinishFailed(Downloads.STATUS_UNKNOWN_ERROR, throwable.toString());
            }
        } finally {
            sCurrentDownloadTaskNum.decrementAndGet();
            if (mErrorInfo != null) {
                MyLogger.info(mErrorInfo);
            }
            // Elapsed time since the constructor stamped lastDownloadStartTime, not since run
            // began.
            long tt = System.currentTimeMillis() - mDefaultDownloadResInfo.lastDownloadStartTime;
            String debugNums = debugNum[0] + "-" + debugNum[1] + "-" + debugNum[2] + "-" + debugNum[3];
            mDownloadThreadDelegate.onSaveLog(mDefaultDownloadResInfo, 1, mErrorInfo, null, mLocalErrorInfo, null, "n1=" + n1 + "&n2=" +
                    n2 + "&tt=" + tt
                    + "&lul1=" + lastUpdateLength1 + "&lul2=" + lastUpdateLength2 +
                    "&dgn=" + debugNums + "&dlc=" + connecttionNum);
        }

        // Teardown happens after the log is saved, so the log still refers to the live task ID.
        exitDownload();
    }


    /**
     * A StopRequest from path selection ends the download with its status before onStartDownload
     * is called.
     */
    private void _run() throws Exception {
        try {
            chooseSavePath();
            if (MyLogger.DEBUG) {
                MyLogger.d(TAG, "SavedPath:" + mDefaultDownloadResInfo.getSavedPath());
            }
            if (MyLogger.DEBUG) {
                MyLogger.d(TAG, "ConnectionNum: " + connecttionNum);
            }
        } catch (StopRequest error) {
            handleFinishFailed(error.mFinalStatus, error.toString());
            return;
        }

        mDownloadThreadDelegate.onStartDownload(mDefaultDownloadResInfo);

        // If the task cannot be created or started, the loop never runs and the status becomes
        // CREATE_TASK_FAILED.
        boolean ret = initAndStartDLTask(false);
        if (ret) {
            TaskInfo taskInfo = new TaskInfo();
            boolean sendedCancelCmd = false;
            boolean sendedPauseCmd = false;
            int fileNameSeted = 0;
            int timeCheck = 0;//是否已经成功查询过任务信息
            boolean needFetchPDownUrl = false;
            // Decided once per run: a pdown URL is fetched only for non-pdown URLs, when the
            // resource asks for it, not in tfw mode, on API levels above GINGERBREAD_MR1, and not
            // for wap pages.
            if (!mDefaultDownloadResInfo.getDownloadUrl().startsWith("pdown")) {//pdown的下载，不需要提取pdown
                if (mDefaultDownloadResInfo.mBaseRes.needFetchPDownUrl() && !mDefaultDownloadResInfo.usingTFWModel) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        if (!mDefaultDownloadResInfo.mBaseRes.usingWap) {//下载的不是wap优化页的时候才要
                            needFetchPDownUrl = true;
                        }
                    }
                }
            }

            // ret is not changed inside the loop, so it ends only by break on success, by return,
            // or by an exception.
            while (ret) {
                try {
                    // Waiting on the resource info's monitor lets other threads notify it to wake
                    // the loop early; the wait is 500 ms before the first good query or while
                    // paused, otherwise 1000 ms.
                    synchronized (mDefaultDownloadResInfo) {
                        if (timeCheck > 0 && mDefaultDownloadResInfo.getControl() != Downloads.CONTROL_PAUSE) {
                            mDefaultDownloadResInfo.wait(1000);
                        } else {
                            mDefaultDownloadResInfo.wait(500);
                        }
                    }
                } catch (Exception ex) {
                   //ignore
                }

                // A task ID of 0 or less throws at once. Otherwise the post-increment check throws
                // on the 12th failure since creation, when the counter reads 11.
                if (!engine.QueryTask(mDefaultDownloadResInfo.mTaskID, taskInfo)) {
                    // 查询任务失败时重试，超过10次则抛出异常
                    if (MyLogger.DEBUG) {
                        MyLogger.d(TAG, "query task info fail!");
                    }
                    if (mDefaultDownloadResInfo.mTaskID <= 0) {
                        throw new Exception("init_task_failed1_" + mDefaultDownloadResInfo.mTaskID);
                    } else {
                        if (queryTaskFailedNum++ > 10) {
                            throw new Exception("init_task_failed2_" + mDefaultDownloadResInfo.mTaskID);
                        }
                    }
                    continue;
                } else {
                    n2++;
                    if (MyLogger.DEBUG) {
                        MyLogger.d(TAG, "taskInfo, nFinishStatus: " + taskInfo.nFinishStatus + " , nStatus: " + taskInfo.nStatus);
                    }
                    timeCheck = 1;

                    // The first non-empty file name the engine reports becomes the saved path;
                    // later names are ignored.
                    if (fileNameSeted == 0 && !TextUtils.isEmpty(taskInfo.strFileName)) {
                        fileNameSeted = 1;
                        mDefaultDownloadResInfo.setSavedPath(taskInfo.strFileName);
                    }
                    // A false answer from the delegate means switch to tfw. The task is stopped
                    // here, and _run returns once the engine reports it no longer working.
                    if (!reportServerResponse && taskInfo.I64FileLen > 0) {
                        needUseTfw = !mDownloadThreadDelegate.onServerResponsed(mDefaultDownloadResInfo, taskInfo.strContentType, taskInfo.I64FileLen);
                        reportServerResponse = true;
                    }
                    if (needUseTfw) {
                        switchTfwModeDelTempFile = true;
                        engine.StopTask(mDefaultDownloadResInfo.mTaskID);
                    }
                    // The task has finished, or the engine reports it paused, so this branch
                    // handles the terminal state.
                    if (taskInfo.nFinishStatus != Task.P2SP_TASK_INFO_FINISH_STATUS_WORK
                            || taskInfo.nStatus == Task.TASK_PAUSE) {
                        if (MyLogger.DEBUG) {
                            MyLogger.d(TAG, "FinishStatus:" + taskInfo.nFinishStatus + "  taskInfo.nStatus=" + taskInfo.nStatus);
                        }
                        // A final progress report is sent unless a stop was already issued by this
                        // thread.
                        if (!sendedCancelCmd && !sendedPauseCmd) {
                            int index = mDownloadThreadDelegate.onProgressChanged(mDefaultDownloadResInfo, taskInfo.I64TotalDownloadLen, mP2PDownloadLen + taskInfo.I64SpeedUpDataLen);
                            lastUpdateLength1 = taskInfo.I64TotalDownloadLen;//已下载的SDK端数据大小
                            lastUpdateLength2 = mDefaultDownloadResInfo.getCurrentBytes();//已下载的APK端数据大小
                            debugNum[index]++;
                            if (MyLogger.DEBUG) {
                                MyLogger.d(TAG, "lastUpdateLength1:" + lastUpdateLength1 + "  lastUpdateLength2=" + lastUpdateLength2);
                            }
                        }
                        // Returns without setting a status, so exitDownload runs with
                        // switchTfwModeDelTempFile set and deletes the temporary file.
                        if (needUseTfw) {
                            return;//切换到tfw模式，退出当前下载
                        }
                        int res = handleForTaskNotWork(taskInfo);
                        if (res == DOWNLOAD_CONTROL_CONTINUE) {
                            break;
                        } else if (res == DOWNLOAD_CONTROL_EXIT) {
                            return;
                        } else if (res == DOWNLOAD_CONTROL_RETRY) {
                            continue;
                        }
                    }
                }
                // Called on every pass that does not exit, after the finished-state handling.
                pauseDownloadIfNeed();
                // Each stop is sent once; a successful send sets a flag that suppresses later
                // progress reports and cancels any pending tfw switch.
                if (mDefaultDownloadResInfo.getControl() == Downloads.CONTROL_CANCEL && !sendedCancelCmd) {
                    sendedCancelCmd = engine.StopTask(mDefaultDownloadResInfo.mTaskID);
                    needUseTfw = false;//cancel的话，就不进入tfw模式了
                    if (MyLogger.DEBUG) {
                        MyLogger.d(TAG, "Cancel Download: " + sendedCancelCmd);
                    }
                } else if (mDefaultDownloadResInfo.getControl() == Downloads.CONTROL_PAUSE && !sendedPauseCmd) {
                    sendedPauseCmd = engine.StopTask(mDefaultDownloadResInfo.mTaskID);
                    needUseTfw = false;//pause 的话，就不进入tfw模式了
                    if (MyLogger.DEBUG) {
                        MyLogger.d(TAG, "Pause Download: " + sendedPauseCmd);
                    }
                } else if (!sendedCancelCmd && !sendedPauseCmd) {
                    n1++;
                    lastUpdateLength1 = taskInfo.I64TotalDownloadLen;//已下载的SDK端数据大小
                    int index = mDownloadThreadDelegate.onProgressChanged(mDefaultDownloadResInfo, taskInfo.I64TotalDownloadLen, mP2PDownloadLen + taskInfo.I64SpeedUpDataLen);
                    lastUpdateLength2 = mDefaultDownloadResInfo.getCurrentBytes();//已下载的APK端数据大小
                    debugNum[index]++;
                    if (mLastDownloadTaskNum != sCurrentDownloadTaskNum.get()) {
                        //正在下载任务的个数发生变化
                        mLastDownloadTaskNum = sCurrentDownloadTaskNum.get();
                        updateDownloadConnectNum();
                    }
                    // The fetch runs on its own thread so the delegate call cannot stall polling.
                    // The URL is applied to the task only if neither cancel nor pause is set when
                    // the fetch returns.
                    if (needFetchPDownUrl) {
                        needFetchPDownUrl = false; // 只获取一次
                        if (MyLogger.DEBUG) {
                            MyLogger.d(TAG, "fetch PdownUrl ? downloadspeed = " + taskInfo.DownloadRate);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String pdown = mDownloadThreadDelegate.getPDownUrl(mDefaultDownloadResInfo);
                                    if (MyLogger.DEBUG) {
                                        MyLogger.d(TAG, "fetched PdownUrl, pdown= " + pdown);
                                    }
                                    if (!TextUtils.isEmpty(pdown)) {
                                        mDefaultDownloadResInfo.mBaseRes.setDownloadUrl(pdown);
                                        if (mDefaultDownloadResInfo.getControl() != Downloads.CONTROL_CANCEL &&
                                                mDefaultDownloadResInfo.getControl() != Downloads.CONTROL_PAUSE) {
                                            if (!TextUtils.isEmpty(pdown)) {
                                                if (MyLogger.DEBUG) {
                                                    MyLogger.d(TAG, "set PdownUrl, pdown= " + pdown);
                                                }
                                                engine.SetParamTask(mDefaultDownloadResInfo.mTaskID, "pdown", pdown);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                   //ignore
                                }
                            }
                        }).start();
                    }
                }
            }
            // Reached only through CONTINUE; a StopRequest from onDownloadSucceed replaces the
            // success status with its own.
            try {
                notifyDownloadSucceed();
                mDefaultDownloadResInfo.setDownloadStatus(Downloads.STATUS_SUCCESS);
            } catch (StopRequest error) {
                handleFinishFailed(error.mFinalStatus, error.toString());
            }
        } else {
            mDefaultDownloadResInfo.setDownloadStatus(Downloads.CREATE_TASK_FAILED);
        }

    }

    /**
     * Throttled to about one check every 2 seconds and skipped while pause or cancel is requested.
     * It reports network state to the delegate as 0 when disconnected, 4 on Wi-Fi, and 2
     * otherwise.
     */
    public void pauseDownloadIfNeed() {
        boolean needRetry = false;
        if (mDefaultDownloadResInfo.getControl() != Downloads.CONTROL_PAUSE &&
                mDefaultDownloadResInfo.getControl() != Downloads.CONTROL_CANCEL) {
            long currentTime = SystemClock.elapsedRealtime();
            // The check also runs when the stored time is ahead of the current clock reading.
            if (currentTime < lastCheckNetworkTime || currentTime - lastCheckNetworkTime > 2000) {
                lastCheckNetworkTime = currentTime;
                int networkStatus;
                if (!NetworkUtils.isNetworkConnected(mContext)) {
                    networkStatus = 0;
                } else if (NetworkUtils.isNetworkInWiFI(mContext)) {
                    networkStatus = 4;
                } else {
                    networkStatus = 2;
                }
                needRetry = mDownloadThreadDelegate.onCurrentNetworkChanged(mDefaultDownloadResInfo, networkStatus);
            }
        }
    }

    /**
     * 处理下载任务已结束或已暂停的情况
     *
     * @param taskInfo
     * @return 0 : Fail/Error/Paused
     * 1 : Try Again
     * 2 : OK
     */
    private int handleForTaskNotWork(TaskInfo taskInfo) {
        // Pause takes priority over the finish status: an engine pause or a requested pause gives
        // STATUS_PAUSED even if the task has finished.
        if (MyLogger.DEBUG) {
            MyLogger.d(TAG, "handleForTaskNotWork   taskInfo.nStatus: " + taskInfo.nStatus
                    + "  mDefaultDownloadResInfo.getControl()=" + mDefaultDownloadResInfo.getControl()
                    + "   taskInfo.nFinishStatus=" + taskInfo.nFinishStatus);
        }
        int res;
        if (taskInfo.nStatus == Task.TASK_PAUSE
                || mDefaultDownloadResInfo.getControl() == Downloads.CONTROL_PAUSE) {
            handleDownloadPaused();
            mDefaultDownloadResInfo.setDownloadStatus(Downloads.STATUS_PAUSED);
            res = DOWNLOAD_CONTROL_EXIT;
        } else {
            // Success sets the status and returns CONTINUE so _run leaves the loop and calls
            // notifyDownloadSucceed.
            if (taskInfo.nFinishStatus == Task.P2SP_TASK_INFO_FINISH_STATUS_SUCESS) {
                //下载成功
                handleDownloadSuccess();
                mDefaultDownloadResInfo.setDownloadStatus(Downloads.STATUS_SUCCESS);
                res = DOWNLOAD_CONTROL_CONTINUE;
            } else {
                // A failed task is retried only after a phone call that was active has ended and
                // the task is recreated and started again; otherwise the engine's error becomes
                // the status.
                boolean hasCalling = checkCallPhoneAndWait();
                if (!hasCalling || !initAndStartDLTask(true)) {//只有等待通话结束后才重试
                    handleDownloadFailed();
                    res = DOWNLOAD_CONTROL_EXIT;
                } else {
                    res = DOWNLOAD_CONTROL_RETRY;
                }
            }
        }
        return res;
    }

    /**
     * The delegate picks the path and its parent directory is created before the engine writes to
     * it. The same path is later handed to CreateTask and onDownloadSucceed.
     */
    private void chooseSavePath() throws StopRequest {
        if (MyLogger.DEBUG) {
            MyLogger.d(TAG, "SavePath1: " + mSavePath);
        }
        mSavePath = mDownloadThreadDelegate.chooseSavePath(mDefaultDownloadResInfo);
        if (MyLogger.DEBUG) {
            MyLogger.d(TAG, "SavePath2: " + mSavePath);
        }
        File f = new File(mSavePath);
        Utils.makeDir(f.getParent());
    }

    /**
     * The delegate can reject the finished file by throwing StopRequest, which _run records as the
     * final status.
     */
    private void notifyDownloadSucceed() throws StopRequest {
        mDownloadThreadDelegate.onDownloadSucceed(mDefaultDownloadResInfo, mSavePath);
    }
}
