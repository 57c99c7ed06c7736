/*
 * Downloads one resource over HTTP into a local file, resuming from a partial file with a Range
 * request, and reports each stage to a DownloadThreadDelegate. run() drives a retry loop: each
 * pass builds or reuses an AndroidHttpClient, picks the request URL (rewritten to an IP from
 * DNSManager after a timeout or lookup failure), and calls executeDownload, which prepares the
 * file, sends the request, checks the status, reads headers and copies the body. Attempts end by
 * exception: RetryDownload sends the loop round again after a pause, StopRequest ends the run with
 * its status, and a normal return marks the download finished. State carries the URL, redirect and
 * retry counts, failure text and the open output stream across attempts, while InnerState is
 * rebuilt for each attempt. Pause and cancel are polled from the shared info object under its
 * lock, and the final status is written back to that object.
 */
package com.qihoo.appstore.dllib.core;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo.appstore.dllib.util.MyLogger;
import com.qihoo.appstore.dllib.util.NetworkUtils;
import com.qihoo.appstore.dllib.util.Utils;
import com.qihoo.appstore.hideapi.HideApiHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.SyncFailedException;
import java.net.URI;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One instance serves one DefaultDownloadResInfo; run() is the entry point and every other method
 * is reached from it on the same thread.
 */
public class DownloadThread implements Runnable {

    private static final String TAG = "DownloadThread";

    /**
     * 重试的最大次数
     */
    private static final int MAX_RETRY_COUNT = 3;

    boolean continueProcess = true;

    /**
     * Becomes true the first time the proxy is applied, so the reset of the request URL to the
     * original happens only on that first proxied pass.
     */
    boolean haveUsedWapProxy = false;

    /**
     * Created lazily in run()'s failure handler the first time a failure is seen with no phone
     * call in progress; later read for the proxy host and port.
     */
    APNManager mApnManager;
    /**
     * Set after a failure on a proxy network; while true, every loop pass rebuilds the client with
     * the proxy, and a second failure is rethrown, so the proxy fallback is tried once per run.
     */
    private boolean useWapProxyAndRetry;

    /**
     * 目标下载地址，为空时使用原始下载地址
     * */
    String desDownloadUrl;

    /**
     * State of the current download.
     */
    private final State mState;
    private final Context mContext;
    /**
     * Also the lock object for checkPausedOrCanceled, and the place where State writes the final
     * status.
     */
    private final DefaultDownloadResInfo mInfo;

    /**
     * Placeholder that the constructor always overwrites with the caller's delegate; its answers
     * are neutral: null paths and URLs, and true from the two callbacks that can stop the
     * download.
     */
    private DownloadThreadDelegate mDownloadThreadDelegate = new DownloadThreadDelegate() {

        @Override
        public void onInit(DefaultDownloadResInfo info) {
        }

        @Override
        public String chooseSavePath(DefaultDownloadResInfo info) throws StopRequest {
            return null;
        }

        @Override
        public void onStartDownload(DefaultDownloadResInfo info) {
        }

        @Override
        public String[] getIpListByHostName(String url) {
            return null;
        }

        @Override
        public String getUserAgent(DefaultDownloadResInfo info, String currentUrl) {
            return null;
        }

        @Override
        public int onProgressChanged(DefaultDownloadResInfo info, long currentBytes, long totalBytes) {
            return 0;
        }

        @Override
        public void onDownloadSucceed(DefaultDownloadResInfo info, String savePath) {
        }

        @Override
        public void onStatusChanged(DefaultDownloadResInfo info, boolean isDataChanged) {
        }

        @Override
        public void onExit(DefaultDownloadResInfo info) {
        }

        @Override
        public String getPDownUrl(DefaultDownloadResInfo info) {
            return null;
        }

        // Returning false here makes readResponseHeaders stop with STATUS_NEED_TFW.
        @Override
        public boolean onServerResponsed(DefaultDownloadResInfo info, String mimeType, long contentLength) {
            return true;
        }

        // Returning false here makes transferData stop with STATUS_PAUSED and the message
        // WAIT_FOR_WIFI.
        @Override
        public boolean onCurrentNetworkChanged(DefaultDownloadResInfo info, int currentNetwork) {
            return true;
        }

        @Override
        public void onSaveLog(DefaultDownloadResInfo info, int dlEngine, String failInfo, String currentUrl,
                              String stackTrace, String redirectUrls, String otherParams) {
        }

    };

    /**
     * 是否能用HTTPDNS解析地址
     *
     * @param failedInfo
     * @return
     */
    private boolean canUseHttpDns(String failedInfo) {

        // 下载链接请求时遇到超时或域名无法解析
        return !TextUtils.isEmpty(failedInfo)
                && (failedInfo.contains("Timeout") || failedInfo.contains("No route")
                    || failedInfo.contains("timed out")
                    ||failedInfo.contains("UnknownHostException"));
    }

    /**
     * Downloads the URL contained in the specified requestUri to the
     * InfoFileName specified in the constructor.
     */
    public DownloadThread(Context context, DefaultDownloadResInfo info
            , DownloadThreadDelegate downloadThreadDelegate) {
        mContext = context;
        mInfo = info;

        // A non-empty target URL from the base resource overrides the info's download URL; null or
        // empty falls back to it.
        desDownloadUrl = mInfo.mBaseRes.getDesDownloadUrl();
        String downloadUrl = TextUtils.isEmpty(desDownloadUrl) ? mInfo.getDownloadUrl() : desDownloadUrl;

        // 标记使用旧下载引擎
        mInfo.usedOldEngine = true;
        // Building State also sets the info's status to STATUS_RUNNING, so the status changes at
        // construction time, before run() starts.
        mState = new State(info, downloadUrl);

        mDownloadThreadDelegate = downloadThreadDelegate;

        if (MyLogger.DEBUG) {
            MyLogger.i(TAG, info.getDownloadUrl());
        }
    }

    public void run() {
        // Lowers this thread's scheduling priority so the transfer competes less with foreground
        // work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mDownloadThreadDelegate.onInit(mInfo);
        AndroidHttpClient client = null;
        boolean finished = false;
        String url = null;
        try {
            // Checking before choosing a path means a download paused or canceled before it
            // started creates no directories.
            checkPausedOrCanceled();
            // The delegate decides the path; a null path makes new File(null) throw
            // NullPointerException, which the outer Throwable handler records as
            // STATUS_UNKNOWN_ERROR.
            mState.mSavePath = mDownloadThreadDelegate.chooseSavePath(mInfo);
            Utils.makeDir(new File(mState.mSavePath).getParent());
            mDownloadThreadDelegate.onStartDownload(mInfo);

            if (MyLogger.DEBUG) {
                MyLogger.v(TAG, "initiating download for " + mInfo.getDownloadUrl());
            }
            // The loop below leaves only through the break on success or through an exception
            // reaching the outer catches.
            useWapProxyAndRetry = false;
            while (true) {
                // finished is set after executeDownload returns, so finalizing the file and
                // setting STATUS_SUCCESS happen at the top of the next pass, before any new client
                // would be made.
                if (finished) {
                    MyLogger.v(TAG, "download completed for " + mInfo.getDownloadUrl());
                    finalizeDestinationFile(mState);
                    mState.setFinalStatus(Downloads.STATUS_SUCCESS);
                    break;
                }
                // Set or unset proxy, which may have changed since last
                // GET
                // or redirection.
                if (client == null || useWapProxyAndRetry) {
                    // The old client is closed before a proxied replacement is built, so only one
                    // client is open at a time.
                    if (client != null) {
                        client.close();
                    }
                    // The user agent can depend on the current request URL, which redirects may
                    // have changed.
                    client = AndroidHttpClient.newInstance(mDownloadThreadDelegate
                            .getUserAgent(mInfo, mState.mRequestUri), mContext);
                    final HttpParams params = client.getParams();
                    if (useWapProxyAndRetry) {
                        MyLogger.i(TAG, "use wap proxy and retry");
                        String proxyHost = mApnManager.getProxy();
                        String proxyPort = mApnManager.getProxyPort();
                        // Integer.valueOf throws NumberFormatException for a non-numeric port;
                        // that happens outside the inner try, so it ends the run as
                        // STATUS_UNKNOWN_ERROR.
                        HttpHost proxy = new HttpHost(proxyHost, Integer.valueOf(proxyPort));
                        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                        if (!haveUsedWapProxy) {
                            // On the first proxied pass the request restarts from the original URL
                            // rather than the last redirect target.
                            mState.mRequestUri = mState.mOriginalUri;
                        }
                        haveUsedWapProxy = true;
                        mInfo.mBaseRes.usingWap = true;
                    }
                    // Both connect and read timeouts are 45,000 ms; a read that stalls longer
                    // surfaces as an IOException in readFromResponse.
                    HttpConnectionParams.setConnectionTimeout(params, 45000);// 连接超时时间
                    HttpConnectionParams.setSoTimeout(params, 45000);// 读数据超时时间
                    // Automatic redirects are off so 3xx responses reach handleRedirect, which
                    // counts them against MAX_REDIRECTS and records them in redirectUrls.
                    HttpClientParams.setRedirecting(params, false);
                }
                // Open connection and follow any redirects until we
                // have
                // a useful response with a 200 status.
                HttpGet request = null;
                MyLogger.i(TAG, "Initiating request for download " + mInfo.mId);
                url = mState.mRequestUri.trim().replaceAll(" ", "%20");

                // mFailedInfo holds the text the previous attempt left behind, e.g.
                // "retry:java.net.UnknownHostException: ..." from sendRequest, which contains
                // "UnknownHostException" and selects the IP path.
                if (canUseHttpDns(mState.mFailedInfo)) {

                    // 使用域名解析 重新拼 Request URL
                    URI uri = null;
                    String host = null;
                    try {
                        uri = new URI(url);
                        host = uri.getHost();
                    } catch (Exception e) {
                        if (MyLogger.DEBUG) {
                            e.printStackTrace();
                        }
                    }

                    // When the current URL cannot be parsed, the original URL is used instead; if
                    // that also fails to parse, the URISyntaxException escapes to the outer
                    // handler as STATUS_UNKNOWN_ERROR.
                    if (TextUtils.isEmpty(host)) {
                        mState.mRequestUri = mState.mOriginalUri;// 换回原url,不使用302后下载链接
                        url = mState.mRequestUri.trim().replaceAll(" ", "%20");
                        uri = new URI(url);
                        host = uri.getHost();
                    }

                    // An empty answer from DNSManager leaves request null, so the plain URL
                    // request below is used.
                    String ip = DNSManager.getIPByHostname(uri.getHost(), client);
                    if (!TextUtils.isEmpty(ip)) {
                        // 替换host获得 ip的url
                        URI ips = new URI(uri.getScheme(), uri.getUserInfo(), ip, uri.getPort(),
                                uri.getPath(), uri.getQuery(), uri.getFragment());
                        // The request targets the IP while keeping scheme, port, path and query,
                        // and the Host header carries the original name so the server still sees
                        // the intended host.
                        request = new HttpGet(ips);
                        request.addHeader("Host", uri.getHost());
                    }
                    if (MyLogger.DEBUG) {
                        MyLogger.d(TAG, "Use HTTP DNS, IP:" + ip + ", host: " + host + ", url: " + url);
                    }
                }

                // Used whenever the IP rewrite was not chosen or did not produce an address.
                if (request == null) {
                    request = new HttpGet(url);
                }

                try {
                    // Cleared before each attempt so the IP path is chosen again only if this
                    // attempt records a new matching failure.
                    mState.mFailedInfo = null;// 重置失败信息
                    executeDownload(mState, client, request);
                    finished = true;
                } catch (RetryDownload exc) {
                    // A retry first waits out any phone call and then sleeps 2 s; this also
                    // applies to redirects, which arrive here as RetryDownload.
                    checkCallPhoneAndWait();
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception ignored) {
                    }
                    // A pause or cancel found here throws StopRequest out of the catch block, past
                    // the loop, to the outer StopRequest handler.
                    checkPausedOrCanceled();
                    if (MyLogger.DEBUG) {
                        if (MyLogger.DEBUG) {
                            MyLogger.d(TAG, "RURLS: " + mState.redirectUrls);
                        }
                        if (MyLogger.DEBUG) {
                            MyLogger.d(TAG, "Current Retry Times: " + mState.mRetryCount);
                        }
                    }
                } catch (Throwable ex) {
                    if (MyLogger.DEBUG) {
                        MyLogger.i(TAG, "Exception: " + ex.toString());
                    }
                    // 通话结束后直接重试，否则仅在代理网络下改用wap代理重试一次
                    if (!checkCallPhoneAndWait()) {
                        // Reached only when no call had to be waited out; after a call ends the
                        // loop retries with unchanged settings. Cancel and pause are always passed
                        // straight out.
                        if (ex instanceof StopRequest) {
                            int errorCode = ((StopRequest) ex).mFinalStatus;
                            if (errorCode == Downloads.STATUS_CANCELED || errorCode == Downloads.STATUS_PAUSED) {
                                throw ex;
                            }
                        }
                        if (mApnManager == null) {
                            mApnManager = new APNManager(mContext);
                        }
                        // A failure while already on the proxy ends the run with that exception.
                        if (useWapProxyAndRetry) {
                            throw ex;
                        }
                        // The proxy fallback is used only when APNManager reports a proxy network;
                        // otherwise the failure ends the run.
                        useWapProxyAndRetry = mApnManager.isProxyNetwork();
                        if (!useWapProxyAndRetry) {
                            throw ex;
                        }
                    }
                } finally {
                    // Aborting releases the connection whether the attempt succeeded, retried or
                    // failed, before the next pass or exit.
                    request.abort();
                }
            }
        } catch (StopRequest e) {
            // The StopRequest message replaces any failure text set earlier, e.g.
            // "retry_too_many_time:..." is overwritten by the message carried in the exception.
            MyLogger.w(TAG, "下载失败 " + mInfo.mId + ": "
                    + e.getMessage() + ";status:" + e.mFinalStatus);
            MyLogger.w(TAG, "下载路径：" + mInfo.getSavedPath());
            mState.setFinalStatus(e.mFinalStatus);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            mState.mStackTrace = sw.toString();
            mState.mFailedInfo = e.getMessage();
        } catch (Throwable t) {
            MyLogger.w(TAG, "Exception for id " + mInfo.mId, t);
            mState.mFailedInfo = t.toString();

            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            mState.mStackTrace = sw.toString();
            mState.setFinalStatus(Downloads.STATUS_UNKNOWN_ERROR);
        } finally {
            // Cleanup runs on every exit: the client and file stream are closed, and
            // closeDestination deletes the file if the download was canceled.
            if (client != null) {
                client.close();
            }
            closeDestination(mState);
            // onSaveLog is called on success as well as failure, with engine code 0, the last
            // request URL, failure text, stack trace and redirect chain.
            mDownloadThreadDelegate.onSaveLog(mInfo, 0, url, mState.mFailedInfo, mState.mStackTrace, mState.redirectUrls, null);
            if (MyLogger.DEBUG) {
                try {
                    // 获取下载时的服务器的Ip地址
                    String server_ip_address = Utils.getHostIp(mState.mRequestUri);
                    String user_ip = Utils.getLocalIpAddress();
                    String msg = "========== 下载失败 ==========";
                    MyLogger.d(TAG, msg);
                    MyLogger.d(TAG, "server_ip_address: " + server_ip_address);
                    MyLogger.d(TAG, "user_ip: " + user_ip);
                    MyLogger.d(TAG, "exception trace: " + mState.mStackTrace);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // waits while a phone call is in progress; returns true if it had to wait
    private boolean checkCallPhoneAndWait() {
        TelephonyManager telephonyManager = null;
        try {
            // A missing service (null) or any exception from the call-state query is swallowed and
            // treated as no call.
            telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // Polls every 4 s with no upper bound; the method returns true only once the state
                // is idle again.
                for(;;) {
                    try {
                        Thread.sleep(4000L);
                    }catch (Exception ignored) {

                    }
                    int state = telephonyManager.getCallState();
                    if(state != TelephonyManager.CALL_STATE_IDLE) {
                        if (MyLogger.DEBUG) {
                            MyLogger.d("PhoneState", "state: " + state);
                        }
                        continue;
                    }
                    return true;
                }
            }
            return false;
        }catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Executes one download attempt.
     */
    private void executeDownload(State state, AndroidHttpClient client, HttpGet request)
            throws StopRequest, RetryDownload {
        // Rebuilt per attempt, so byte counts and resume flags are always re-derived from the file
        // on disk.
        InnerState innerState = new InnerState();
        byte data[] = new byte[Downloads.BUFFER_SIZE];

        setupDestinationFile(state, innerState);
        // If the file on disk already matches the known total, e.g. 5,000,000 bytes with
        // getTotalBytes() 5,000,000, success is reported without any request; the > 0 guard keeps
        // an empty file from counting as complete.
        if(innerState.mBytesSoFar > 0 && innerState.mBytesSoFar == mInfo.getTotalBytes()) {
            // has been downloaded complete
            MyLogger.i(TAG, "===========enter race line ==================1");
            // 0 marks that no request was sent; State starts it at -1.
            state.getResponseDuration = 0;
            handleDownloadSuccess(state, innerState);
            return;
        }
        addRequestHeaders(innerState, request);

        // check just before sending the request to avoid using an invalid
        // connection at all checking network begin
        checkConnectivity(state);
        // elapsedRealtime is monotonic, so the measured time to the response headers is not
        // affected by wall-clock changes.
        long getResponseStartTime = SystemClock.elapsedRealtime();
        HttpResponse response = sendRequest(state, client, request);
        state.getResponseDuration = SystemClock.elapsedRealtime() - getResponseStartTime;
        MyLogger.i(TAG, "getResponseDuration:" + state.mRequestUri + " | "
                + state.getResponseDuration);
        MyLogger.i(TAG, "===========enter race line ==================2");

        // Status is checked before headers: redirects and 503 leave here as exceptions, and only
        // the expected 200 or 206 continues.
        handleExceptionalStatus(state, innerState, response);

        MyLogger.v(TAG, "received response for " + mInfo.getDownloadUrl());

        // Checked before processResponseHeaders, which may truncate the file for a fresh download.
        checkPausedOrCanceled();
        processResponseHeaders(state, innerState, response);
        InputStream entityStream = openResponseEntity(state, response);
        // transferData returns only after end of stream and the success callbacks.
        transferData(state, innerState, data, entityStream);
    }

    private void checkConnectivity(State state) throws StopRequest {
        // Any result other than NETWORK_OK stops the attempt with STATUS_NETWORK_NOT_OK and the
        // info's own message for that result.
        int networkUsable = mInfo.checkCanUseNetwork(mContext);
        if (networkUsable != DefaultDownloadResInfo.NETWORK_OK) {
            throw new StopRequest(Downloads.STATUS_NETWORK_NOT_OK, mInfo.getLogMessageForNetworkError(networkUsable));
        }
    }

    /**
     * Transfer as much data as possible from the HTTP response to the
     * destination file.
     *
     * @param data
     *            buffer to use to read data
     * @param entityStream
     *            stream for reading the HTTP response entity
     */
    private void transferData(State state, InnerState innerState, byte[] data, InputStream entityStream)
            throws StopRequest, RetryDownload {

        /**上次回调时间*/
        long previousCallbackTime = 0;
        // Leaves only by returning at end of stream or by exception.
        while (true) {
            // 每3秒检查一次当前网络类型
            long now = SystemClock.elapsedRealtime();
            // Runs on the first iteration, since the previous time starts at 0, then every 3 s,
            // and also whenever the clock reads earlier than the last check.
            if ( now < previousCallbackTime || now  - previousCallbackTime > 3000) {
                previousCallbackTime =  now;
                int currentNetworkType;
                if (!NetworkUtils.isNetworkConnected(mContext)) {
                    // The delegate receives 0 with no connection, 4 on Wi-Fi and 2 on any other
                    // connected network.
                    currentNetworkType = 0;
                } else {
                    if (NetworkUtils.isNetworkInWiFI(mContext)) {
                        currentNetworkType = 4;
                    } else {
                        currentNetworkType = 2;
                    }
                }
                // A false answer pauses the download rather than failing it, using the
                // WAIT_FOR_WIFI message.
                boolean wifiOnly = mDownloadThreadDelegate.onCurrentNetworkChanged(mInfo, currentNetworkType);
                if (!wifiOnly) {
                    throw new StopRequest(Downloads.STATUS_PAUSED, "WAIT_FOR_WIFI");
                }
            }
            // An I/O error during the read does not return here; it becomes RetryDownload or
            // StopRequest inside readFromResponse.
            int bytesRead = readFromResponse(state, innerState, data, entityStream);
            if (bytesRead == -1) {
                // success, end of stream already reached
                handleDownloadSuccess(state, innerState);
                return;
            }

            // Pause and cancel are noticed between buffers, so at most one more buffer is read
            // after the control changes.
            checkPausedOrCanceled();

            writeDataToDestination(state, data, bytesRead);
            // Counted only after the write succeeded, so the total never includes bytes that
            // failed to reach the file.
            innerState.mBytesSoFar += bytesRead;

            reportProgress(state, innerState);
        }
    }

    /**
     * @param state
     * @param innerState
     * @throws StopRequest
     * @throws RetryDownload
     */
    private void handleDownloadSuccess(State state, InnerState innerState) throws StopRequest, RetryDownload {
        // The length check may throw RetryDownload, in which case neither success callback runs.
        handleEndOfStream(state, innerState);
        // Final progress is reported with the byte count and a total of 0; onDownloadSucceed runs
        // before the file is synced and its permissions set on the next loop pass.
        mDownloadThreadDelegate.onProgressChanged(mInfo, innerState.mBytesSoFar, 0);
        mDownloadThreadDelegate.onDownloadSucceed(mInfo, state.mSavePath);
    }

    /**
     * Report download progress through the delegate if necessary.
     */
    private void reportProgress(State state, InnerState innerState) {
        long now = SystemClock.elapsedRealtime();
        // && binds tighter than ||: progress is reported when the clock went backwards, or when
        // both more than MIN_PROGRESS_STEP bytes and more than MIN_PROGRESS_TIME ms have passed
        // since the last report.
        if(now < innerState.mTimeLastNotification
                || (innerState.mBytesSoFar - innerState.mBytesNotified) > Downloads.MIN_PROGRESS_STEP
                && (now - innerState.mTimeLastNotification) > Downloads.MIN_PROGRESS_TIME) {
            innerState.mBytesNotified = innerState.mBytesSoFar;
            innerState.mTimeLastNotification = now;
            mDownloadThreadDelegate.onProgressChanged(mInfo, innerState.mBytesSoFar, 0);
        }
    }

    /**
     * Finish writing the data to the destination file.
     */
    private void finalizeDestinationFile(State state) throws StopRequest {
        // Permissions are set through the helper before the data is synced to storage.
        HideApiHelper.FileUtils.setPermissions(state.mSavePath, 420, -1, -1);
        syncDestination(state);
    }

    /**
     * Sync the destination file's FD and close the stream.
     */
    private void syncDestination(State state) {
        FileOutputStream downOut = null;
        try {

            // With no open stream, the file is reopened in append mode so syncing never truncates
            // it.
            if (state.mStream == null) {
                downOut = new FileOutputStream(state.mSavePath, true);
            } else {
                downOut = state.mStream;
            }
            // Forces written data to the storage device; every failure below is only logged, so
            // the run still reports success.
            downOut.getFD().sync();
        } catch (FileNotFoundException ex) {
            if (MyLogger.DEBUG) {
                ex.printStackTrace();
                MyLogger.w(TAG, "file " + state.mSavePath + " not found: " + ex);
            }
        } catch (SyncFailedException ex) {
            if (MyLogger.DEBUG) {
                ex.printStackTrace();
                MyLogger.w(TAG, "file " + state.mSavePath + " sync failed: " + ex);
            }
        } catch (IOException ex) {
            if (MyLogger.DEBUG) {
                ex.printStackTrace();
                MyLogger.w(TAG, "IOException trying to sync " + state.mSavePath
                        + ": " + ex);
            }
        } catch (RuntimeException ex) {
            if (MyLogger.DEBUG) {
                ex.printStackTrace();
                MyLogger.w(TAG, "exception while syncing file: ", ex);
            }
        } finally {
            // Closes whichever stream was synced; state.mStream stays set, and the later close in
            // closeDestination is harmless because FileOutputStream allows closing twice.
            if (downOut != null) {
                try {

                    downOut.close();

                } catch (IOException ex) {
                    MyLogger.w(TAG, "IOException while closing synced file: ", ex);
                } catch (RuntimeException ex) {
                    MyLogger.w(TAG, "exception while closing file: ", ex);
                }
            }
        }
    }

    /**
     * Close the destination output stream.
     */
    private void closeDestination(State state) {
        try {
            // close the file
            if (state.mStream != null) {
                state.mStream.close();
                // Nulled so the next write or setup opens a fresh stream instead of using a closed
                // one.
                state.mStream = null;
            }

            // 下载被取消时删除已下载的文件
            if (mInfo.getControl() == Downloads.CONTROL_CANCEL) {
                try {
                    File savedFile = new File(state.mSavePath);
                    savedFile.delete();
                } catch (Exception ignored) {
                }
            }

        } catch (IOException ex) {
            if (MyLogger.DEBUG) {
                ex.printStackTrace();
                MyLogger.v(TAG, "exception when closing the file after download : " + ex);
            }
            // nothing can really be done if the file can't be closed
        }
    }

    /**
     * Check if the download has been paused or canceled, stopping the request
     * appropriately if it has been.
     */
    private void checkPausedOrCanceled() throws StopRequest {
        synchronized (mInfo) {
            // Cancel is tested first; any control value other than CONTROL_RUN then counts as a
            // pause.
            if (mInfo.getControl() == Downloads.CONTROL_CANCEL) {
                mState.mFailedInfo = "";
                throw new StopRequest(Downloads.STATUS_CANCELED, "download canceled");
            }
            // 是否被用户暂停
            if (mInfo.getControl() != Downloads.CONTROL_RUN) {
                mState.mFailedInfo = "";
                throw new StopRequest(Downloads.STATUS_PAUSED, "download paused by owner");
            }
        }
    }

    /**
     * Write a data buffer to the destination file.
     *
     * @param data
     *            buffer containing the data to write
     * @param bytesRead
     *            how many bytes to write from the buffer
     */
    private void writeDataToDestination(State state, byte[] data, int bytesRead) throws StopRequest {
        try {
            // Opened lazily in append mode, after making sure the file exists, when no earlier
            // step left a stream open.
            if (state.mStream == null) {
                Utils.makesureFileExist(state.mSavePath);
                state.mStream = new FileOutputStream(state.mSavePath, true);
            }
            state.mStream.write(data, 0, bytesRead);
        } catch (IOException ex) {
            // Failures are classified in order: storage not mounted (unless the download targets
            // the cache), then too little free space for this chunk, e.g. a 4,096-byte chunk with
            // 1,000 bytes free, then a generic file error.
            if (!mInfo.isOnCache() && !Utils.isExternalMediaMounted()) {
                throw new StopRequest(Downloads.STATUS_DEVICE_NOT_FOUND_ERROR,
                        "external media not mounted while writing destination file");
            }

            long availableBytes = Utils.getAvailableBytes(Utils.getFilesystemRoot(state.mSavePath));
            if (availableBytes < bytesRead) {
                throw new StopRequest(Downloads.STATUS_INSUFFICIENT_SPACE_ERROR,
                        "insufficient space while writing destination file", ex);
            }

            state.mFailedInfo = "write_destfile_failed:" + ex.toString();
            throw new StopRequest(Downloads.STATUS_FILE_ERROR, "while writing destination file: " + ex.toString(), ex);
        }
    }

    /**
     * Called after a successful completion to take any necessary action on the
     * downloaded file.
     */
    private void handleEndOfStream(State state, InnerState innerState)
            throws StopRequest, RetryDownload {
        // Checked only when a length is known, from the header or restored from the info on
        // resume; e.g. expected 1,000 but 800 received leads to checkRetryDownload.
        boolean lengthMismatched = (innerState.mHeaderContentLength != null)
                && (innerState.mBytesSoFar != Integer.parseInt(innerState.mHeaderContentLength));
        if (lengthMismatched) {
            checkRetryDownload(state, "closed socket before end of file");
        }
    }

    /**
     * Read some data from the HTTP response stream, handling I/O errors.
     *
     * @param data
     *            buffer to use to read data
     * @param entityStream
     *            stream for reading the HTTP response entity
     * @return the number of bytes actually read or -1 if the end of the stream
     *         has been reached or -2
     */
    private int readFromResponse(State state, InnerState innerState, byte[] data, InputStream entityStream)
            throws StopRequest, RetryDownload {
        try {
            // Fills at most data.length bytes; -1 means the server closed the stream normally.
            return entityStream.read(data);
        } catch (IOException ex) {
            // A read error mid-body goes through the shared retry budget; the next attempt resumes
            // from the bytes already on disk.
            checkRetryDownload(state, ex.toString());
        }
        return -2;
    }

    /**
     * 检查是否要重试下载
     *
     * @param state
     * @param ex
     * @throws StopRequest
     * @throws RetryDownload
     */
    private void checkRetryDownload(State state, String ex) throws StopRequest, RetryDownload {
        // The network is checked first, so a lost connection stops the run instead of using up
        // retries.
        if (mInfo.checkCanUseNetwork(mContext) != DefaultDownloadResInfo.NETWORK_OK) {
            state.mFailedInfo = "NETWORK_NOT_OK1";
            throw new StopRequest(Downloads.STATUS_NETWORK_NOT_OK, state.mFailedInfo);
        }
        // mRetryCount is shared with sendRequest and handleOtherStatus, so the three retries cover
        // all causes together in one run; e.g. at count 3 the next failure stops with
        // STATUS_MAX_RETRY_COUNT.
        if (state.mRetryCount < MAX_RETRY_COUNT) {
            state.mRetryCount++;
            state.mFailedInfo = "retry: " + ex;
            if (MyLogger.DEBUG) {
                MyLogger.d(TAG, state.mFailedInfo);
            }
            throw new RetryDownload();
        }
        throw new StopRequest(Downloads.STATUS_MAX_RETRY_COUNT, "The maximum number of retries :" + ex);
    }

    /**
     * Open a stream for the HTTP response entity, handling I/O errors.
     *
     * @return an InputStream to read the response entity
     */
    private InputStream openResponseEntity(State state, HttpResponse response) throws StopRequest {
        try {
            // A failure to open the body is not retried; its status comes from
            // getFinalStatusForHttpError.
            return response.getEntity().getContent();
        } catch (IOException ex) {
            state.mFailedInfo = "openResponsefailed:" + ex.toString();
            throw new StopRequest(getFinalStatusForHttpError(state), state.mFailedInfo);
        }
    }

    private void processResponseHeaders(State state, InnerState innerState, HttpResponse response) throws StopRequest, RetryDownload {
        // A resumed download keeps the append stream from setupDestinationFile and the length
        // restored from the info.
        if (innerState.mContinuingDownload) {
            // ignore response headers on resume requests
            return;
        }

        readResponseHeaders(state, innerState, response);
        try {
            // A fresh download opens without append, so any existing content is replaced from byte
            // 0.
            state.mStream = new FileOutputStream(state.mSavePath);
        } catch (FileNotFoundException exc) {
            state.mFailedInfo = "open_destfile_failed2:" + exc.toString() + "," + state.mSavePath;
            throw new StopRequest(Downloads.STATUS_FILE_ERROR,
                    "while opening destination file: " + exc.toString(), exc);
        }
        if (MyLogger.DEBUG) {
            MyLogger.v(TAG, "writing " + mInfo.getDownloadUrl() + " to " + state.mSavePath);
        }
        // check connectivity again now that we know the total size
        checkConnectivity(state);
    }

    /**
     * Read HTTP response headers and check with the delegate whether the
     * download may go on.
     */
    private void readResponseHeaders(State state, InnerState innerState, HttpResponse response) throws StopRequest {
        Header header = response.getFirstHeader("Content-Disposition");
        if (header != null) {
            innerState.mHeaderContentDisposition = header.getValue();
        }

        header = response.getFirstHeader("Content-Location");
        if (header != null) {
            innerState.mHeaderContentLocation = header.getValue();
        }

        // A MIME type already known from the info takes precedence over the server's Content-Type.
        if (state.mMimeType == null) {
            header = response.getFirstHeader("Content-Type");
            if (header != null) {
                state.mMimeType = sanitizeMimeType(header.getValue());
            }
        }

        header = response.getFirstHeader("ETag");
        if (header != null) {
            innerState.mHeaderETag = header.getValue();
        }

        String transferEncoding = null;
        header = response.getFirstHeader("Transfer-Encoding");
        if (header != null) {
            transferEncoding = header.getValue();
        }

        long totalBytes = -1;
        // Content-Length is ignored whenever any Transfer-Encoding header is present.
        if (transferEncoding == null) {
            header = response.getFirstHeader("Content-Length");
            if (header != null) {
                innerState.mHeaderContentLength = header.getValue();
                totalBytes = Long.parseLong(innerState.mHeaderContentLength);
            }
        }

        // 文件大小判断错误
        boolean normal = mDownloadThreadDelegate.onServerResponsed(mInfo, state.mMimeType, totalBytes);
        // totalBytes is -1 when no usable length was read; the delegate can reject the response
        // based on type and size.
        if (!normal) {
            throw new StopRequest(Downloads.STATUS_NEED_TFW, "length is error");
        }

        if (MyLogger.DEBUG) {
            MyLogger.v(TAG, "Content-Disposition: " + innerState.mHeaderContentDisposition);
            MyLogger.v(TAG, "Content-Length: " + innerState.mHeaderContentLength);
            MyLogger.v(TAG, "Content-Location: " + innerState.mHeaderContentLocation);
            MyLogger.v(TAG, "Content-Type: " + state.mMimeType);
            MyLogger.v(TAG, "ETag: " + innerState.mHeaderETag);
            MyLogger.v(TAG, "Transfer-Encoding: " + transferEncoding);
        }

        // Size counts as unknown only with no Content-Length and a non-chunked encoding; e.g.
        // chunked with no length passes, while neither header fails unless mNoIntegrity allows it.
        boolean noSizeInfo = innerState.mHeaderContentLength == null
                && (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"));
        if (!mInfo.mNoIntegrity && noSizeInfo) {
            state.mFailedInfo = "unknow_size_download";
            throw new StopRequest(Downloads.STATUS_HTTP_DATA_ERROR,
                    "can't know size of download, giving up");
        }
    }

    /**
     * Check the HTTP response status and handle anything unusual (e.g. not
     * 200/206).
     */
    private void handleExceptionalStatus(State state, InnerState innerState, HttpResponse response)
            throws StopRequest, RetryDownload {
        int statusCode = response.getStatusLine().getStatusCode();

        // 503 stops at once only while the info's failure count is below MAX_RETRIES; otherwise it
        // falls through to the generic status check below.
        if (statusCode == 503 && mInfo.mNumFailed < Downloads.MAX_RETRIES) {
            handleServiceUnavailable(state, response);
        }

        // 301：永久性转移 Moved Permanently
        // 302：暂时性转移 Moved Temporarily
        // 303：查看其它地址 See Other
        // 307：暂时重定向 Temporary Redirect
        if (statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307) {
            // handleRedirect throws whenever a Location header is present; without one it returns
            // and the status is handled by the check below.
            handleRedirect(state, response, statusCode);
        }

        // A resumed request must get 206 and a fresh one 200; e.g. a resume answered with 200 goes
        // to handleOtherStatus.
        int expectedStatus = innerState.mContinuingDownload ? 206 // Partial
                : // content
                200;
        if (statusCode != expectedStatus) {
            handleOtherStatus(state, innerState, statusCode);
        }
    }

    /**
     * Handle a status that we don't know how to deal with properly.
     */
    private void handleOtherStatus(State state, InnerState innerState, int statusCode)
            throws StopRequest, RetryDownload {
        int finalStatus;

        // Codes that Downloads.isDownloadError accepts become the final status unchanged.
        if (Downloads.isDownloadError(statusCode)) {
            finalStatus = statusCode;
        } else if (statusCode >= 300 && statusCode < 400) {
            finalStatus = Downloads.STATUS_UNHANDLED_REDIRECT;
        } else if (innerState.mContinuingDownload && statusCode == 200) {
            // 续传请求返回了200：在WIFI下删除已下载的文件后重新下载
            if (NetworkUtils.isNetworkInWiFI(mContext)) {
                // On Wi-Fi with retries left, the partial file is deleted so the next attempt
                // finds no file, sends no Range header and expects 200.
                if (state.mRetryCount < MAX_RETRY_COUNT) {
                    state.mRetryCount++;
                    // 确保不是续传
                    try {
                        File file = new File(state.mSavePath);
                        file.delete();
                    } catch (Exception ex) {
                    }
                    // Clearing the failure text keeps the next attempt off the IP rewrite path.
                    state.mFailedInfo = null;// 重置,retry直接跳回executeDownload
                    throw new RetryDownload();
                }
                // With the retry budget used up, or off Wi-Fi, a 200 on resume ends the run as
                // STATUS_UNHANDLE_206.
                finalStatus = Downloads.STATUS_UNHANDLE_206;
            } else {
                finalStatus = Downloads.STATUS_UNHANDLE_206;
            }
        } else {
            finalStatus = Downloads.STATUS_UNHANDLED_HTTP_CODE;
        }

        throw new StopRequest(finalStatus, "httperrorcode " + statusCode);
    }

    /**
     * Handle a 3xx redirect status.
     */
    private void handleRedirect(State state, HttpResponse response, int statusCode) throws StopRequest, RetryDownload {
        // 获得重定向的URL
        if (MyLogger.DEBUG) {
            MyLogger.d(TAG, "got HTTP redirect " + statusCode);
        }
        // The limit is checked before the Location header is read, so the redirect past
        // MAX_REDIRECTS stops the run.
        if (state.mRedirectCount >= Downloads.MAX_REDIRECTS) {
            throw new StopRequest(Downloads.STATUS_TOO_MANY_REDIRECTS, "too many redirects");
        }
        Header header = response.getFirstHeader("Location");
        if (header != null) {

            if (MyLogger.DEBUG) {
                String location = header.getValue();
                MyLogger.d(TAG, "Location :" + location);
            }

            String newUri = null;

            String str = header.getValue();

            state.redirectUrls = state.redirectUrls + str + "|";

            // Parsing is tried three ways: the header as received, then its characters
            // reinterpreted from ISO-8859-1 bytes as UTF-8, then from UTF-8 bytes as ISO-8859-1;
            // the first success is used.
            try {
                newUri = new URI(str.replaceAll(" ", "%20")).toString();
            } catch (Exception e) {
            }

            if (newUri == null) {
                try {
                    byte temp[] = str.getBytes("ISO-8859-1");
                    String decoded = new String(temp, "utf-8");
                    newUri = new URI(decoded.replaceAll(" ", "%20")).toString();
                } catch (Exception e) {
                }
            }

            if (newUri == null) {
                try {
                    byte temp[] = str.getBytes("utf-8");
                    String decoded = new String(temp, "ISO-8859-1");
                    newUri = new URI(decoded.replaceAll(" ", "%20")).toString();
                } catch (Exception e) {
                }
            }

            // A redirect raises mRedirectCount but not mRetryCount, so following redirects does
            // not use up the retry budget.
            if (newUri != null) {
                state.mRedirectCount++;
                state.mFailedInfo = "";// 重置,retry直接跳回执行
                state.mRequestUri = newUri;
                throw new RetryDownload();
            }

            // Reached only when all three parses failed.
            state.mFailedInfo = "resolve_redirect_URI_failed";
            throw new StopRequest(Downloads.STATUS_HTTP_DATA_ERROR, "Couldn't resolve redirect URI");
        }
    }

    /**
     * Handle a 503 Service Unavailable status.
     */
    private void handleServiceUnavailable(State state, HttpResponse response) throws StopRequest {
        // Ends the run with STATUS_SERVICE_UNAVAILABLE; no retry is made for 503 within this run.
        throw new StopRequest(Downloads.STATUS_SERVICE_UNAVAILABLE, "httperrorcode 503");
    }

    /**
     * Send the request to the server, handling any I/O exceptions.
     */
    private HttpResponse sendRequest(State state, AndroidHttpClient client, HttpGet request)
            throws StopRequest, RetryDownload {
        try {
            return client.execute(request);


        } catch (IllegalArgumentException ex) {
            // A request the client rejects as malformed is not retried.
            state.mFailedInfo = "illegalargument:" + ex.toString();
            throw new StopRequest(Downloads.STATUS_HTTP_DATA_ERROR,
                    "while trying to execute request: " + ex.toString(), ex);
        } catch (IOException ex) {
            if (MyLogger.DEBUG) {
                MyLogger.d(TAG, "execute exception: " + ex.toString());
            }
            // I/O failures such as timeouts or unknown hosts are retried; the recorded text is
            // what canUseHttpDns inspects on the next pass.
            if (state.mRetryCount < MAX_RETRY_COUNT) {
                state.mFailedInfo = "retry:" + ex.toString();
                state.mRetryCount++;
                throw new RetryDownload();
            }
            state.mFailedInfo = "retry_too_many_time:" + ex.toString();
            throw new StopRequest(getFinalStatusForHttpError(state), state.mFailedInfo);
        }
    }

    /**
     * @param state
     * @return error status
     */
    private int getFinalStatusForHttpError(State state) {
        // Defaults to STATUS_HTTP_DATA_ERROR and becomes STATUS_NETWORK_NOT_OK only when no
        // network is connected; reaching MAX_RETRIES only adds a log line.
        int finalStatus = Downloads.STATUS_HTTP_DATA_ERROR;
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            finalStatus = Downloads.STATUS_NETWORK_NOT_OK;
        } else if (mInfo.mNumFailed >= Downloads.MAX_RETRIES) {
            MyLogger.w(TAG, "reached max retries for " + mInfo.mId);
        }
        return finalStatus;
    }

    /**
     * Prepare the destination file to receive data. If the file already exists,
     * we'll set up appropriately for resumption.
     */
    private void setupDestinationFile(State state, InnerState innerState) throws StopRequest {
        // A retry opens its own stream, so the one an earlier attempt left open is closed first.
        closeDestination(state);
        // An empty path or missing file leaves the attempt as a fresh download.
        if (!TextUtils.isEmpty(state.mSavePath)) {
            File f = new File(state.mSavePath);
            if (f.exists()) {
                long fileLength = f.length();
                // A zero-length file is deleted and treated like a missing one, so no Range header
                // is sent.
                if (fileLength <= 0) {
                    if (MyLogger.DEBUG) {
                        MyLogger.d(TAG, "setupDestinationFile() -> delete:" + f.getName());
                    }
                    f.delete();
                } else {

                    try {
                        // Append mode keeps the existing bytes; new data is written after them.
                        state.mStream = new FileOutputStream(state.mSavePath, true);

                    } catch (FileNotFoundException exc) {
                        state.mFailedInfo = "open_destfile_failed1:" + exc.toString() + "," + state.mSavePath;
                        throw new StopRequest(Downloads.STATUS_FILE_ERROR, state.mFailedInfo);
                    }
                    innerState.mBytesSoFar = (int) fileLength;
                    // The known total stands in for Content-Length, because processResponseHeaders
                    // skips headers on resume and handleEndOfStream still needs a length to
                    // compare.
                    if (mInfo.getTotalBytes() != -1) {
                        innerState.mHeaderContentLength = Long.toString(mInfo.getTotalBytes());
                    }
                    // The stored ETag is sent as If-Match, so the range request applies only to
                    // the same entity on the server.
                    innerState.mHeaderETag = mInfo.mETag;
                    innerState.mContinuingDownload = true;
                }
            }
        }
    }

    /**
     * Add custom headers for this download to the HTTP request.
     */
    private void addRequestHeaders(InnerState innerState, HttpGet request) {
        if (innerState.mContinuingDownload) {
            if (innerState.mHeaderETag != null) {
                request.addHeader("If-Match", innerState.mHeaderETag);
            }
            // Requests everything after the bytes on disk, e.g. 1,048,576 bytes present gives
            // "Range: bytes=1048576-".
            request.addHeader("Range", "bytes=" + innerState.mBytesSoFar + "-");
        }
    }

    private static String sanitizeMimeType(String mimeType) {
        try {
            // e.g. " Application/X-Foo; charset=UTF-8" becomes "application/x-foo"; Locale.ENGLISH
            // keeps lowercasing independent of the device locale, and a null input returns null
            // through the caught NullPointerException.
            mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);

            final int semicolonIndex = mimeType.indexOf(';');
            if (semicolonIndex != -1) {
                mimeType = mimeType.substring(0, semicolonIndex);
            }
            return mimeType;
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Carries no data; run() catches it by type before its general Throwable handler and loops
     * again.
     */
    private class RetryDownload extends Throwable {
        private static final long serialVersionUID = -8677582355312008969L;
    }

    /**
     * State for the entire run() method.
     */
    private static class State {
        public DefaultDownloadResInfo mInfo;
        /**
         * The URL used for the next request; redirects replace it and the fallback paths reset it
         * to mOriginalUri.
         */
        public String mRequestUri;
        public String mOriginalUri;
        public String mResId;// add debug info
        public String mMimeType;
        /**
         * Compared against Downloads.MAX_REDIRECTS in handleRedirect.
         */
        public int mRedirectCount = 0;
        /**
         * The shared retry budget for the whole run, limited by MAX_RETRY_COUNT.
         */
        public int mRetryCount = 0;

        /**
         * -1 until a response arrives, 0 when a complete file skipped the request.
         */
        public long getResponseDuration = -1;
        /**
         * Read by canUseHttpDns at the start of each pass and passed to onSaveLog at exit.
         */
        public String mFailedInfo = "";

        // 循环跳转地址
        public String redirectUrls = "";

        /**
         * Null whenever no output stream is open; closeDestination resets it.
         */
        public FileOutputStream mStream;
        public String mSavePath;
        public String mStackTrace;

        public State(DefaultDownloadResInfo info, String uri) {
            mMimeType = sanitizeMimeType(info.mMimeType);
            mRequestUri = uri;
            mOriginalUri = uri;
            mResId = info.getResId();
            mInfo = info;
            mInfo.setDownloadStatus(Downloads.STATUS_RUNNING);
        }

        /**
         * The status lives on the info object, so other holders of the info see every change.
         */
        public int getFinalStatus() {
            return mInfo.getDownloadStatus();
        }

        public void setFinalStatus(int status) {
            mInfo.setDownloadStatus(status);
        }

        @Override
        public String toString() {
            return "DownloadThread.State -> [resId : " + mResId +
                    "][url : " + mRequestUri +
                    "][ResponseDuration : " + getResponseDuration +
                    "][FailedInfo : " + mFailedInfo +
                    "][savePath : " + mSavePath +
                    "][ErrorCode : " + getFinalStatus() + "]";
        }
    }

    /**
     * State within executeDownload()
     */
    private static class InnerState {
        /**
         * Bytes already on disk at attempt start plus bytes written since, held as an int.
         */
        public int mBytesSoFar = 0;
        public String mHeaderContentDisposition;
        public String mHeaderContentLocation;
        public String mHeaderETag;
        /**
         * Kept as text; null when unknown or when a Transfer-Encoding header was present.
         */
        public String mHeaderContentLength;
        /**
         * True only when setupDestinationFile found a non-empty file; it selects the Range header,
         * the expected 206 and skipping the header read.
         */
        public boolean mContinuingDownload = false;
        /**
         * Byte count and time of the last progress report, used by reportProgress to throttle
         * callbacks.
         */
        public int mBytesNotified = 0;
        public long mTimeLastNotification = 0;
    }
}
