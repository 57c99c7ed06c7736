/*
 * Coordinates one download: it parses a descriptor string with PdownMgr, then enables transports
 * from the download-type bits (value 2 for HTTP through HttpMgr, value 1 for P2P through P2pMgr).
 * PieceMgr tracks which byte ranges and slices are allocated or finished, and DiskMgr performs
 * writes, reads, hash checks and the final rename. Callers run Init before StartTask, and most
 * public methods do nothing or return false until Init has set m_bInit. A periodic Timer opens
 * connections and hands out work, while OnNotify* callbacks from the network and disk layers feed
 * data and results back into the shared finish status, error code and error type. When the HTTP
 * layer reports reason 20506, the task switches to a single-stream fallback that runs on a pool
 * thread through HttpURLConnection.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.Mntent;
import com.qihoo.pdown.uitls.QHLogger;
import com.qihoo.pdown.uitls.Traffic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Task {

	public static int ERR_HTTP_BASE = 20000;
	/**
	 * Passed as the reason to httpMgr.OnNotifyHttpError when a connected cid cannot be registered
	 * (see OnNotifyHttpConnect).
	 */
	public static int ERR_HTTP_INVALID_URL = ERR_HTTP_BASE + 101;

	/**
	 * Values for m_nErrorType. Among the disk codes, only CREATE, WRITE, RENAME and FILEHASH are
	 * assigned in this class, each by the matching disk callback.
	 */
	public static int TASK_ERROR_DISK_CREATE = 1;
	public static int TASK_ERROR_DISK_WRITE = 2;
	public static int TASK_ERROR_DISK_READ = 3;
	public static int TASK_ERROR_DISK_RENAME = 4;
	public static int TASK_ERROR_DISK_PIECEHASH = 5;
	public static int TASK_ERROR_DISK_FILEHASH = 6;
	public static int TASK_ERROR_DISK_DELETE = 7;

	public static int TASK_ERROR_DOWN_INVALID = 16;
	public static int TASK_ERROR_NO_RESOURCE = 17;

	public static int TASK_ERROR_PROXY_AUTH_TYPE_UNKOWN = 32;
	public static int TASK_ERROR_PROXY_AUTH_TYPE_FAILED = 33;
	public static int TASK_ERROR_HTTPMGR_ERR = 48;
	public static int TASK_ERROR_TIMEOUT = 64;
	public static int TASK_ERROR_CANCEL = 65;
	public static int TASK_ERROR_CREATE_TEMP = 66;
	public static int TASK_ERROR_NOTSUPPORT_RANGE = 83;
	public static int TASK_ERROR_DISABLE_NAT = 84;

	/**
	 * Values for m_nFinishStatus. WORK means downloading is still allowed, and most handlers stop
	 * dispatching or cancel their cid once the status leaves WORK.
	 */
	public static int P2SP_TASK_INFO_FINISH_STATUS_WORK = 0;
	public static int P2SP_TASK_INFO_FINISH_STATUS_SUCESS = 1;
	public static int P2SP_TASK_INFO_FINISH_STATUS_FALI = 2;
	public static int P2SP_TASK_INFO_FINISH_STATUS_TIMEOUT = 3;
	/**
	 * Values for m_nStatus. Init sets UNKOWN, StartTask sets RUNNING, and StopTask or DeleteTask
	 * set PAUSE.
	 */
	public static int TASK_UNKOWN = 0;
	public static int TASK_PAUSE = 2;
	public static int TASK_RUNNING = 3;

	private String strPdown;
	private String strFileName;
	/**
	 * The presence of the ".temp" file makes CheckFile restore progress. ".temp!" holds the
	 * restore bitmap that LoadBitmap reads, and it is deleted after a successful rename.
	 */
	private String strTempFileName;
	private String strTempFileName1;
	/**
	 * Bitmask: (m_nDownType & 1) enables P2P and (m_nDownType & 2) enables HTTP. Init forces the
	 * value to 2 under memory pressure or an old OS version.
	 */
	private int m_nDownType;
	private int m_nTaskID;
	/**
	 * Volatile because the fallback thread writes it through Urldownload.
	 */
	private volatile int m_nErrCode;
	private int m_nErrorType;
	private volatile int m_nFinishStatus;
	private int m_nStatus;
	/**
	 * Stays 0 until a length arrives from the descriptor, the restore file, an HTTP header or a
	 * torrent. The fallback thread may store getContentLength here, which is -1 when the length is
	 * unknown.
	 */
	private volatile long m_lFileLen;
	/**
	 * Length recorded in the restore file. A value above 0 means the task is resuming, so an HTTP
	 * header that disagrees with it triggers a failure or a restart.
	 */
	private long m_lTempFileLen;
	/**
	 * Snapshot of finished plus restored bytes, taken in StopTask. OnNotifyHttpHeader reads it to
	 * decide whether a rejected header affects resumed data.
	 */
	private long m_lDownedLen;
	/**
	 * Time of the last observed progress. QueryTask refreshes it on traffic and measures the stall
	 * timeout from it.
	 */
	private long m_dwTick;
	private long m_dwTimeTick;
	private long m_dwStartTick;
	private long m_dwStopTick;
	/**
	 * Start of the 15-second window that Timer uses to fail the task when natModel is 0 and HTTP
	 * has no rate.
	 */
	private long m_dwNatStatusTick;
	private long m_dwCheckDataTick;
	private long m_dwCheckDataTime;
	/**
	 * 0 when P2P is off. 1 means P2P is on and verification is pending. 2 means verified, set by
	 * the disk check-status or file-hash callbacks. QueryTask reports nCheckData as 1 only for the
	 * value 2.
	 */
	private int m_nCheck;
	private int m_nCheckDataStatus;
	private boolean m_bDiskInit;
	private boolean m_bDiskHashInit;
	private boolean m_bIsRename;
	private String m_strLogInfo;
	private boolean m_bP2SFail;
	private boolean m_bP2PFail;
	/**
	 * Both ticks stay -1 until the first HTTP header or DNS result arrives, then hold milliseconds
	 * since m_dwStartTick. They are reported as S9 and S10 in the log string.
	 */
	private long m_dwDataTick;
	private long m_dwDNSTick;
	private String m_strDNSIP;
	/**
	 * Ordinal of TorrentStatus. While it is UNKNOWN no piece layout exists, so StartP2PDownloads
	 * sends nothing and no piece hashes are passed to disk.
	 */
	private int m_nTorrentStatus;
	private int m_nTorrentFileLen;
	private byte[] m_pTorrentBuffer;
	private boolean m_bWindows;
	private String strTorrentFile;
	/**
	 * Downloaded bytes, split by whether Base.natModel equals 4 at the moment the data arrives.
	 */
	private long m_I64WifiDataLen;
	private long m_I64NotWifiDataLen;
	/**
	 * Outcome code of the last OnNotifyHttpDns call (1 to 5), reported as S5.
	 */
	private int m_nDNSStat;
	/**
	 * Redirect locations collected from HTTP headers. getLocalLogInfo appends at most 21 of them.
	 */
	private List<String> m_ErrInfoLst = new ArrayList<String>();

	private DiskMgr diskMgr = Engine.getDiskMgrInstance();
	private ProxyMgr proxyMgr = Engine.getProxyMgrInstance();
	private boolean m_bInit = false;
	/**
	 * Controls whether DiskMgr verifies data. DiskInit clears it when P2P is off.
	 */
	private boolean m_bCheckData = true;
	private boolean m_bWriteFile = true;
	PdownMgr urlParser;
	private HttpMgr httpMgr = null;
	PieceMgr pieceMgr = null;
	private P2pMgr p2pMgr;

	/**
	 * Set once a DNS result has been added to httpMgr. Timer only opens and dispatches HTTP
	 * connections after that.
	 */
	private boolean m_dnsParse = false;

	private boolean m_bCheckFail = false;

	/**
	 * Fallback mode flag. It switches QueryTask and getLogInfo to m_urlDownloadLen, and Running
	 * makes Timer submit the fallback thread only once.
	 */
	private boolean m_urlDownload = false;
	private boolean m_urlDownloadRunning = false;
	/**
	 * Volatile so that StopTask and DeleteTask can end the fallback read loop running on another
	 * thread.
	 */
	private volatile boolean m_urlDownloadExit = false;
	private volatile long m_urlDownloadLen = 0L;
	private Traffic m_urlDownloadtraffic = null;
	private String m_urlDownloadCookie = null;
	private String m_urlDownloadAgent = null;
	private String m_urlDownloadRefer = null;

	/**
	 * Connection limit kept in the range 1 to 5 by SetParam, and later replaced by the value
	 * httpMgr.OnTime returns.
	 */
	private int m_nMaxConnects = 1;

	/**
	 * m_EnableTFW allows one switch of httpMgr's TFW mode, triggered by a stall in QueryTask or an
	 * HTTP error in SetErrorStatus. m_bSetTFWMode records that the switch already happened.
	 */
	private boolean m_bSetTFWMode = false;
	private boolean m_EnableTFW = false;

	/**
	 * Milliseconds after start at which ProcP2PParam enabled P2P, reported as S17.
	 */
	private long m_dwSetP2PTick = 0L;

	/**
	 * Builds all per-task state: it reserves a unique file name, derives the temp, restore and
	 * torrent paths, parses the descriptor, creates the managers enabled by the download type, and
	 * finally restores earlier progress through CheckFile. It always returns true; m_bInit is set
	 * last so callbacks that arrive earlier are ignored.
	 */
	public boolean Init(int nTaskID, String strPdown, String strFileName) {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + nTaskID + "] task init ...");
		}
		proxyMgr.ResetProxy();

		String strBuffer = strPdown.trim();
		m_nTaskID = nTaskID;
		this.strPdown = strBuffer;

		// setFileName may append a counter, so the derived names follow the chosen name. For
		// example, when "a.mp4" exists the task uses "a1.mp4" and "a1.mp4.temp".
		this.strFileName = setFileName(strFileName);
		strTempFileName = this.strFileName + ".temp";
		strTempFileName1 = this.strFileName + ".temp!";
		strTorrentFile = this.strFileName + ".trt";

		m_lFileLen = 0L;
		m_lTempFileLen = 0L;
		m_lDownedLen = 0L;
		urlParser = new PdownMgr();
		urlParser.ParsePdown(strBuffer);

		m_dwTick = System.currentTimeMillis();
		m_dwTimeTick = m_dwTick;
		m_dwStartTick = m_dwTick;
		m_dwStopTick = m_dwTick;
		m_dwNatStatusTick = m_dwTick;
		m_dwDataTick = -1L;
		m_dwDNSTick = -1L;
		m_nErrCode = 0;
		m_nErrorType = 0;
		m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_WORK;
		m_nStatus = TASK_UNKOWN;
		m_nTorrentStatus = TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal();
		m_nTorrentFileLen = 0;
		m_pTorrentBuffer = null;
		m_bDiskHashInit = false;

		m_nDownType = urlParser.GetDownloadType();
		// Under OOMState 2 or an OS version of 10 or lower, P2P is dropped and only HTTP is used.
		if (Base.OOMState == 2
				|| Base.Android_OSVersion <= 10) {
			m_nDownType = 2;
		}

		m_bDiskInit = false;
		m_bIsRename = false;
		m_strLogInfo = null;
		m_urlDownload = false;
		m_urlDownloadRunning = false;
		m_urlDownloadExit = false;
		m_urlDownloadLen = 0L;
		m_bP2SFail = false;
		m_bP2PFail = false;

		// m_bWindows comes from Mntent.IsDirFat. SetParam only passes a new connection limit to
		// pieceMgr when it is true.
		m_bWindows = Mntent.IsDirFat(strFileName);
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "]   m_bWindows: "
					+ m_bWindows);
		}
		httpMgr = new HttpMgr();
		p2pMgr = new P2pMgr();

		pieceMgr = new PieceMgr(m_nTaskID);

		if ((m_nDownType & 2) > 0) {
			httpMgr.InitHttpMgr(m_nTaskID);

			pieceMgr.SetHttpMinPiece(2);
		}
		// P2P starts with five torrent requests and a pending check (m_nCheck 1). Without P2P
		// there is nothing to verify, so m_nCheck is 0.
		if ((m_nDownType & 1) > 0) {
			p2pMgr.InitP2pMgr(urlParser.GetFileHash(),
					urlParser.GetFileLength(), nTaskID,
					urlParser.GetP2PMaxConn());
			p2pMgr.SetReqTorrentNum(5);
			m_nCheck = 1;
		} else {
			m_nCheck = 0;
		}
		pieceMgr.SetP2pWinRange(2);
		pieceMgr.Init();
		// A zero length from the descriptor leaves pieceMgr's size unset until a header, torrent
		// or restore file supplies one.
		m_lFileLen = urlParser.GetFileLength();
		if (m_lFileLen > 0L) {
			pieceMgr.SetFileSize(m_lFileLen);
		}

		// Runs after pieceMgr.Init because LoadBitmap writes the restored size and bitfield into
		// pieceMgr.
		CheckFile();

		m_bInit = true;

		return true;
	}

	/**
	 * Releases the HTTP and piece managers and returns the reserved file name to Base, so
	 * setFileName can choose it again. Both references are nulled, so any method that touches them
	 * needs Init first, as ReStartTask does. p2pMgr is left as is. The return value is always
	 * false.
	 */
	public boolean UnInit() throws IOException {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "] task Unint ...");
		}
		httpMgr.UnInitHttpMgr();
		pieceMgr.UnInit();
		Base.DeleteFileName(strFileName);
		httpMgr = null;

		pieceMgr = null;

		m_bInit = false;

		return false;
	}

	/**
	 * Starts the enabled transports unless the task already finished successfully. In that case
	 * m_nStatus is left unchanged and the method still returns true.
	 */
	public boolean StartTask() {
		boolean bRet = true;

		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID
					+ "] StartTask ....strPdown:" + strPdown + " FileName:"
					+ strFileName);
		}
		if (m_bInit == false) {
			bRet = false;
		} else {
			m_dwTick = System.currentTimeMillis();
			if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_SUCESS) {
				// The third argument tells HttpMgr whether a resume length exists. A start failure
				// goes through SetErrorStatus, which only changes state for codes 501 to 511.
				if ((m_nDownType & 2) > 0
						&& !httpMgr.AsyncStartHttpMgr(urlParser.GetHttpUrl(),
								m_lFileLen, m_lTempFileLen > 0L)) {
					SetErrorStatus(httpMgr.GetErrCode());
				}
				if ((m_nDownType & 1) > 0) {
					p2pMgr.AsyncStartP2pMgr();
				}

				// RUNNING is set even when the HTTP start failed. Equal start and stop ticks tell
				// QueryTask the task is live, so it measures the rate up to the present moment.
				m_nStatus = TASK_RUNNING;
				m_dwStartTick = System.currentTimeMillis();
				m_dwStopTick = m_dwStartTick;
			}
		}
		return bRet;
	}

	/**
	 * Pauses the task: P2P is stopped asynchronously and HTTP synchronously. Unfinished range
	 * allocations are cancelled so they can be handed out again after a restart.
	 */
	public boolean StopTask() {
		boolean bRet = true;
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "] StopTask ....");
		}
		if (m_bInit == false) {
			bRet = false;
		} else {
			if ((m_nDownType & 1) > 0) {
				p2pMgr.AsyncStopP2pMgr();
			}

			if ((m_nDownType & 2) > 0) {
				httpMgr.SyncStopHttpMgr();
			}
			if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_SUCESS) {
				pieceMgr.CancelAllCID();
			}

			m_nStatus = TASK_PAUSE;
			m_dwStopTick = System.currentTimeMillis();
			// Ends the fallback read loop if one is running.
			m_urlDownloadExit = true;

			m_lDownedLen = pieceMgr.GetDownLength()
					+ pieceMgr.GetRestoreLength();
		}

		return bRet;
	}

	/**
	 * Stronger than StopTask: HTTP connections are removed, and DiskMgr closes the file, deleting
	 * it when bDelete is true. The log string is built before the status changes to PAUSE.
	 */
	public boolean DeleteTask(boolean bDelete) {
		boolean bRet = true;
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "] DeleteTask .... DeleteFile:"
					+ bDelete);
		}
		if (m_bInit == false) {
			bRet = false;
		} else {
			if ((m_nDownType & 1) > 0) {
				p2pMgr.AsyncStopP2pMgr();
			}

			if ((m_nDownType & 2) > 0) {
				httpMgr.RemoveHttpMgr();
			}

			diskMgr.StopFile(m_nTaskID, bDelete);
			pieceMgr.CancelAllCID();

			String strLog = getLogInfo();
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "] DeleteTask ...." + strLog);
			}
			m_nStatus = TASK_PAUSE;
			m_dwStopTick = System.currentTimeMillis();
			m_urlDownloadExit = true;

		}

		return bRet;
	}

	public int getTaskStatus() {
		return m_nStatus;
	}

	/**
	 * Fills taskInfo from the fallback counters or from pieceMgr and the live managers, computes
	 * an average rate, and also detects stalls. Because the timeout is only checked here, a task
	 * that is never queried never times out.
	 */
	public boolean QueryTask(TaskInfo taskInfo) {
		boolean bRet = false;

		if (m_bInit) {

			long tick = System.currentTimeMillis();
			if (m_urlDownload) {
				taskInfo.I64CurDownload = m_urlDownloadLen;
				taskInfo.I64FileLen = m_lFileLen;
				taskInfo.I64P2PDownloadLen = 0L;
				taskInfo.I64P2SDownloadLen = m_urlDownloadLen;
				taskInfo.I64TotalDownloadLen = m_urlDownloadLen;
				taskInfo.I64UploadLen = 0L;
				taskInfo.nFinishStatus = m_nFinishStatus;
				taskInfo.nStatus = m_nStatus;
				taskInfo.strFileName = strFileName;
				taskInfo.strContentType = httpMgr.getContentType();
				taskInfo.nP2PDownloadRate = 0;
				taskInfo.I64WifiDownloadLen = m_I64WifiDataLen;
				taskInfo.I64NotWifiDownloadLen = m_I64NotWifiDataLen;

				// Rate over the last 5 units of the Traffic window, measured at the same tick as
				// the rest of the snapshot.
				taskInfo.nP2SDownloadRate = m_urlDownloadtraffic
						.GetDownloadRate(5, tick);

				taskInfo.nSliceSize = PieceMgr.SLICE_SIZE;
				taskInfo.nBitLen = 0;
				taskInfo.bBitmap = null;
				taskInfo.I64SpeedUpDataLen = 0L;

				taskInfo.dwCheckDataTime = m_dwCheckDataTime;
				taskInfo.nCheckDataStatus = m_nCheckDataStatus;
				taskInfo.nCheckData = (m_nCheck == 2) ? 1 : 0;
			} else {

				taskInfo.I64CurDownload = pieceMgr.GetDownLength();
				taskInfo.I64FileLen = pieceMgr.GetFileSize();
				taskInfo.I64P2PDownloadLen = pieceMgr.GetP2PDownLength();
				taskInfo.I64P2SDownloadLen = pieceMgr.GetP2SDownLength();
				taskInfo.I64TotalDownloadLen = pieceMgr.GetDownLength()
						+ pieceMgr.GetRestoreLength();
				taskInfo.I64UploadLen = 0L;
				taskInfo.nFinishStatus = m_nFinishStatus;
				taskInfo.nStatus = m_nStatus;
				taskInfo.strFileName = strFileName;
				taskInfo.strContentType = httpMgr.getContentType();
				taskInfo.I64WifiDownloadLen = m_I64WifiDataLen;
				taskInfo.I64NotWifiDownloadLen = m_I64NotWifiDataLen;
				taskInfo.nP2SDownloadRate = httpMgr.GetDownRate(tick);
				taskInfo.nP2PDownloadRate = p2pMgr.GetDownRate(tick);

				taskInfo.nSliceSize = PieceMgr.SLICE_SIZE;
				taskInfo.nBitLen = pieceMgr.GetBitLength();
				taskInfo.bBitmap = pieceMgr.GetFinBitfield();
				taskInfo.I64SpeedUpDataLen = httpMgr.getSpeedUPDataLen()
						+ taskInfo.I64P2PDownloadLen;

				taskInfo.dwCheckDataTime = m_dwCheckDataTime;
				taskInfo.nCheckDataStatus = m_nCheckDataStatus;
				taskInfo.nCheckData = (m_nCheck == 2) ? 1 : 0;
			}

			// While running, the start and stop ticks are equal and the rate is averaged up to
			// now. For example, 5,000,000 bytes over 10,000 ms gives 500,000 per second. After a
			// stop, the rate uses the interval from start to stop. A clock that moved backwards
			// resets all reference ticks to the current time.
			if (m_dwStartTick == m_dwStopTick) {
				if (tick > m_dwStartTick) {
					taskInfo.DownloadRate = (int) (taskInfo.I64CurDownload
							* 1000L / (tick - m_dwStartTick));
				} else {
					taskInfo.DownloadRate = 0;
					if (tick < m_dwStartTick) {
						m_dwTimeTick = tick;
						m_dwStartTick = tick;
						m_dwStopTick = tick;
						m_dwNatStatusTick = tick;
					}
				}
			} else {
				taskInfo.DownloadRate = (int) (taskInfo.I64CurDownload * 1000L / (m_dwStopTick - m_dwStartTick));
			}

			taskInfo.nTaskid = m_nTaskID;
			taskInfo.nUploadRate = 0;

			// Any nonzero rate, or a status other than RUNNING, counts as progress and restarts
			// the stall timer.
			if ((taskInfo.nP2SDownloadRate != 0)
					|| (taskInfo.nP2PDownloadRate != 0)
					|| (m_nStatus != TASK_RUNNING)) {
				m_dwTick = tick;
			}

			// Base.taskTimeout is in seconds, and 0 disables the check. For example, with 60, more
			// than 60,000 ms without progress on a file with unknown or unreached length moves the
			// task to TIMEOUT. A stall over 10 s first switches TFW mode once if it is enabled,
			// and OOMState 2 lowers the timeout to 10 s globally.
			if ((Base.taskTimeout != 0) && (m_nStatus == TASK_RUNNING)
					&& (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK)) {
				if (m_EnableTFW && !m_bSetTFWMode
						&& tick - m_dwTick > 10 * 1000) {
					httpMgr.setTFWMode(2);
					m_bSetTFWMode = true;
				}
				if (Base.OOMState == 2) {
					Base.taskTimeout = 10;
				}
				if ((tick - m_dwTick) > (Base.taskTimeout * 1000)
						&& ((taskInfo.I64FileLen > 0 && taskInfo.I64FileLen != taskInfo.I64TotalDownloadLen) || (taskInfo.I64FileLen == 0))) {
					m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_TIMEOUT;
					m_nErrorType = TASK_ERROR_TIMEOUT;
				}
			}

			bRet = true;
		}

		return bRet;
	}

	/**
	 * Every parameter is forwarded to httpMgr first, then the names known here update local or
	 * global state. Numeric values use Integer.parseInt, so text that is not a number throws
	 * NumberFormatException. The return value is always true.
	 */
	public boolean SetParam(String strName, String strValue, String strParam[]) {
		boolean bRet = true;

		httpMgr.SetParam(strName, strValue, strParam);
		if (strName.equals("agent")) {
			m_urlDownloadAgent = strValue;
		} else if (strName.equals("cookie")) {
			m_urlDownloadCookie = strValue;
		} else if (strName.equals("refer")) {
			m_urlDownloadRefer = strValue;
		} else if (strName.equals("checkdata")) {
			int nCheckData = Integer.parseInt(strValue);

			m_bCheckData = (nCheckData > 0);
		} else if (strName.equals("writefile")) {
			int nCheckData = Integer.parseInt(strValue);

			m_bWriteFile = (nCheckData > 0);
		} else if (strName.equals("tfw")) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]  TFWMode:" + strValue);
			}
			// A value of 1 switches TFW mode immediately. Any other positive value only enables
			// the later one-time switch.
			if (Integer.parseInt(strValue) == 1) {
				httpMgr.setTFWMode(1);
			} else {
				m_EnableTFW = Integer.parseInt(strValue) > 0;
			}
		} else if (strName.equals("maxconnect")) {
			// Under OOMState 2 the requested limit is ignored. Otherwise Base.MaxConnect of 1
			// forces 1, and other requests are clamped: "8" becomes 5 and "0" becomes 1.
			if (Base.OOMState == 2) {
			} else {
				if (Base.MaxConnect == 1) {
					m_nMaxConnects = 1;
				} else {
					m_nMaxConnects = Integer.parseInt(strValue);
					if (m_nMaxConnects <= 0) {
						m_nMaxConnects = 1;
					} else if (m_nMaxConnects > 5) {
						m_nMaxConnects = 5;
					}
				}
				if (m_bWindows) {
					pieceMgr.setMaxConnects(m_nMaxConnects);
				}
			}
		} else if (strName.equals("limitspeed")) {
			// Global speed limit. Values of 0 or less are replaced by 100*1024, which is 102,400.
			int nLimitSpeed = Integer.parseInt(strValue);
			if (nLimitSpeed <= 0) {
				nLimitSpeed = 100 * 1024;
			}
			Base.NetworkLimitSpeed = nLimitSpeed;
		} else if (strName.equals("pdown")) {
			ProcP2PParam(strValue);
		} else if (strName.equals("http")) {
			ProcHttpParam(strValue);
		}

		return bRet;
	}

	/**
	 * Replaces the descriptor only while paused, so the new HTTP URL takes effect at the next
	 * StartTask. A new descriptor is rejected when its length differs from the current
	 * descriptor's nonzero length, or from a known m_lFileLen when it states a length. For
	 * example, with a current descriptor length of 0 and m_lFileLen 1000, a new length of 2000 is
	 * rejected and a new length of 0 is accepted.
	 */
	private void ProcHttpParam(String strPdown) {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "]  ProcHttpParam start...");
		}
		if (m_nStatus != TASK_PAUSE) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]  ProcHttpParam 1111...");
			}
			return;
		} else {
			PdownMgr urlParserTemp = new PdownMgr();
			urlParserTemp.ParsePdown(strPdown);
			long lFileLen0 = urlParser.GetFileLength();
			long lFileLen1 = urlParserTemp.GetFileLength();
			if ((lFileLen0 != 0) && (lFileLen0 != lFileLen1)) {
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID
							+ "]   ProcHttpParam 2222...");
				}
				return;
			} else if ((m_lFileLen > 0) && (lFileLen1 > 0)
					&& (lFileLen1 != m_lFileLen)) {
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID
							+ "]  ProcHttpParam 3333...");
				}
				return;
			}

			String strBuffer = strPdown.trim();
			this.strPdown = strBuffer;
			urlParser.ParsePdown(strBuffer);
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID
						+ "]  ProcHttpParam   " + strPdown);
			}
		}
	}

	/**
	 * Adds P2P to a running HTTP-only task that is still working. The new descriptor must carry
	 * the identical HTTP URL and a consistent length, using the same length rules as
	 * ProcHttpParam. The P2P manager is then initialised and started exactly as Init would, and
	 * the delay since start is recorded.
	 */
	private void ProcP2PParam(String strPdown) {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "]  ProcP2PParam start...");
		}
		if (m_nStatus != TASK_RUNNING) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]  ProcP2PParam 1111...");
			}
			return;
		} else if ((m_nDownType & 1) > 0) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]  ProcP2PParam 222...");
			}
			return;
		} else if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_WORK) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]  ProcP2PParam 3333...");

			}
			return;
		}

		PdownMgr urlParserTemp = new PdownMgr();
		urlParserTemp.ParsePdown(strPdown);

		String strHttpTemp = urlParserTemp.GetHttpUrl();
		String strHttp = urlParser.GetHttpUrl();
		if (!strHttpTemp.equals(strHttp)) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]  ProcP2PParam http set error...");
			}
			return;
		}

		long lFileLen0 = urlParser.GetFileLength();
		long lFileLen1 = urlParserTemp.GetFileLength();
		if ((lFileLen0 != 0) && (lFileLen0 != lFileLen1)) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID
						+ "]  ProcP2PParam 55555...");
			}
			return;
		} else if ((m_lFileLen > 0) && (lFileLen1 > 0)
				&& (lFileLen1 != m_lFileLen)) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID
						+ "]  ProcP2PParam 66666...");
			}
			return;
		}

		urlParser.ParsePdown(strPdown);
		m_nDownType = urlParser.GetDownloadType();
		if ((m_nDownType & 1) > 0) {
			p2pMgr.InitP2pMgr(urlParser.GetFileHash(),
					urlParser.GetFileLength(), m_nTaskID,
					urlParser.GetP2PMaxConn());
			p2pMgr.SetReqTorrentNum(5);
			m_nCheck = 1;
		}

		if ((m_nDownType & 1) > 0) {
			p2pMgr.AsyncStartP2pMgr();
		}

		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "]  ProcP2PParam   " + strPdown);
		}

		m_dwSetP2PTick = System.currentTimeMillis() - m_dwStartTick;
	}

	/**
	 * Periodic driver that works only while the task is initialised, working and running. The
	 * failure checks run on every call, and the transport work is throttled to once per second.
	 * IsContinueDownload is also where completion handling such as the check or rename is started.
	 */
	public void Timer(long timetick) {
		if ((m_bInit == true)
				&& (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK && (m_nStatus == TASK_RUNNING))) {
			// https URLs are not supported
			if (urlParser.IsHttps()) {
				m_nErrCode = 20103;
				m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
				m_nErrorType = TASK_ERROR_DOWN_INVALID;
			}
			// The NAT window restarts on every Timer call where natModel is not 0. Once it is 0,
			// 15 s with no HTTP rate fails the task with DISABLE_NAT.
			if (Base.natModel == 0) {
				if (((timetick - m_dwNatStatusTick) > 15 * 1000)
						&& (httpMgr.GetDownRate(timetick) == 0)) {
					m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
					m_nErrorType = TASK_ERROR_DISABLE_NAT;
					m_nErrCode = 0x200;
				}
			} else {
				m_dwNatStatusTick = timetick;
			}

			if (IsContinueDownload()) {
				// The second condition handles a clock that moved backwards, so the work does not
				// stall until the clock catches up.
				if ((timetick - m_dwTimeTick) > 1000 || timetick < m_dwTimeTick) {
					if (m_urlDownload) {
						// On the first tick in fallback mode, the segmented HTTP state is
						// discarded and the partial disk file is stopped with delete set to true.
						// The single-stream thread is then submitted once, guarded by
						// m_urlDownloadRunning.
						if (!m_urlDownloadRunning) {
							httpMgr.RemoveHttpMgr();
							pieceMgr.CancelAllCID();

							diskMgr.StopFile(m_nTaskID, true);
							m_urlDownloadRunning = true;

							ExecutorService exec = Executors
									.newCachedThreadPool();
							UrldownloadThread urldownPlay = new UrldownloadThread();
							exec.submit(urldownPlay);
						}
					} else {
						// P2P upkeep: expired peers are dropped, and each cid that pieceMgr
						// reports as hungry gets new slice requests.
						if ((m_nDownType & 1) > 0) {
							p2pMgr.DelTimeoutPeers();
							p2pMgr.CheckTimeout();

							Vector<Integer> pHungryCidVec = pieceMgr
									.FindHungryP2P();
							for (int i = 0; i < pHungryCidVec.size(); i++) {
								int cid = pHungryCidVec.get(i);
								StartP2PDownloads(cid);
							}
						}
						if (m_dnsParse) {
							StartHttpConnects();
							StartHttpDownloads();
							PickBadHttps(timetick);
						}
						// httpMgr.OnTime returns its current connection limit, which is copied to
						// pieceMgr only when it changes.
						int nMaxConnects = httpMgr.OnTime(timetick);
						if (m_nMaxConnects != nMaxConnects) {
							pieceMgr.setMaxConnects(nMaxConnects);
							m_nMaxConnects = nMaxConnects;
						}
					}

					m_dwTimeTick = timetick;
				}
			}
		}
	}

	/**
	 * Opens as many connections as httpMgr asks for. The one-element arrays serve as output
	 * parameters. On the first failure the loop stops, and the failure becomes a task error only
	 * when no connection or active HTTP request is left.
	 */
	public void StartHttpConnects() {
		if ((m_bInit == true)
				&& (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK && (IsContinueDownload()))) {
			int[] nNeedNum = new int[1];
			if (httpMgr.IsNeedConnect(nNeedNum)) {
				int ulCid[] = new int[1];
				for (int i = 0; i < nNeedNum[0]; i++) {
					if (httpMgr.AsyncStartConnect(ulCid) != 0) {
						if (httpMgr.getConnectNum() + httpMgr.getHttpNum() == 0) {
							SetErrorStatus(httpMgr.GetErrCode());
						}

						break;
					}
				}
			}
		}
	}

	/**
	 * Pairs each ready connection with a byte range. The file size is filled in lazily from the
	 * HTTP layer when pieceMgr still has none, because AllocRange depends on it. If the range
	 * allocation fails the loop stops, and if no connection is ready the method returns.
	 */
	public void StartHttpDownloads() {
		if ((m_bInit == true)
				&& (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK && (IsContinueDownload()))) {
			int[] nNeedNum = new int[1];
			if (httpMgr.IsNeedStartHttp(nNeedNum)) {
				long[] i64Start = new long[1];
				long[] i64End = new long[1];
				for (int i = 0; i < nNeedNum[0]; i++) {
					ConnectInfo pConnectInfo = httpMgr.PickReadyHttp();
					if (pConnectInfo != null) {
						if (pieceMgr.GetFileSize() == 0L) {
							m_lFileLen = httpMgr.getFileLen();
							if (m_lFileLen > 0L) {
								pieceMgr.SetFileSize(m_lFileLen);
							}

						}

						if (!pieceMgr.AllocRange(pConnectInfo.ulCid, i64Start,
								i64End)) {
							if (Base.openlog) {
								QHLogger.info("TaskID:[" + m_nTaskID + "] cid:"
										+ pConnectInfo.ulCid
										+ " AllocRange fail ErrCode:"
										+ pieceMgr.getErrcode());
							}
							break;
						}

						if ((httpMgr.AsyncStartHttp(pConnectInfo, i64Start[0],
								i64End[0]) != 0)) {
							if (httpMgr.getConnectNum() + httpMgr.getHttpNum() == 0) {
								SetErrorStatus(httpMgr.GetErrCode());
							}

							break;
						}
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * Needs a known torrent for the piece layout, plus a running, working task. While the cid's
	 * control block reports it is hungry, the loop allocates a slice and requests it from the
	 * peer. A failed send cancels all of that cid's allocations so the slices can go to other
	 * connections.
	 */
	public void StartP2PDownloads(int cid) {
		if ((m_bInit == true)
				&& (m_nTorrentStatus != TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal())
				&& (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK && (IsContinueDownload()))
				&& (m_nStatus == TASK_RUNNING)) {
			CidPcb pcb = pieceMgr.GetCidPcbInfo(cid);
			if (pcb == null) {
				return;
			}

			while (pcb.IsHungry()) {
				int[] nStart = new int[1];
				int[] nEnd = new int[1];
				int[] nIndex = new int[1];
				if (!pieceMgr.AllocSlice(cid, nIndex, nStart, nEnd)) {
					if (Base.openlog) {
						QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
								+ "AllocSlice fail ErrCode:"
								+ pieceMgr.getErrcode());
					}
					break;
				}
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
							+ " SendRequest" + " Index:" + nIndex[0]
							+ " Start: " + nStart[0] + " End:" + nEnd[0]);
				}

				if (!p2pMgr.SendRequest(cid, nIndex[0], nStart[0], nEnd[0])) {
					pieceMgr.CancelCID(cid);
					break;
				}
			}
		}
	}

	/**
	 * Returns false once pieceMgr reports every byte done. On the first such call (still WORK, not
	 * yet renamed) it picks one finishing path. With P2P data from peers and m_nCheck 1, it asks
	 * DiskMgr for the check status, and since the rename flag stays unset this repeats until
	 * m_nCheck becomes 2. With checking on, P2P enabled, no torrent and less than 104,857,600
	 * bytes, it starts a whole-file hash. Otherwise it renames immediately and stops the
	 * transports.
	 */
	public boolean IsContinueDownload() {
		boolean bRet = true;
		if (pieceMgr.IsFileDownloaded()) {
			bRet = false;
			if ((m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK)
					&& (!m_bIsRename)) {
				if ((m_nCheck == 1)
						&& (m_nTorrentStatus == TorrentStatus.TORRENT_STATUS_EXIST_P2P.ordinal())) {
					if (Base.openlog) {
						QHLogger.info("TaskID:[" + m_nTaskID + "]   CheckDataStatus ");
					}
					diskMgr.CheckDataStatus(m_nTaskID);
				} else if ((m_bCheckData)
						&& ((m_nDownType & 1) > 0)
						&& (m_nTorrentStatus == TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal())
						&& (m_lFileLen < 100 * 1024 * 1024)) {
					CheckFileMsg();
					m_bIsRename = true;
				} else {
					RenameMsg();
					m_bIsRename = true;

					if ((m_nDownType & 1) > 0) {
						p2pMgr.AsyncStopP2pMgr();
					}

					if ((m_nDownType & 2) > 0) {
						httpMgr.RemoveHttpMgr();
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * Retires at most one slow connection per call. Its ranges are cancelled first so they can be
	 * reallocated, then the HTTP request is stopped.
	 */
	public void PickBadHttps(long tick) {
		if ((m_bInit == true) && (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK && (IsContinueDownload()))) {
			HttpInfo pHttp = httpMgr.PickBadHttp(tick);
			if (pHttp != null) {
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID + "] cid:"
							+ pHttp.ulCid + " Task PickBadHttps!");
				}
				pieceMgr.CancelCID(pHttp.ulCid);
				httpMgr.SyncStopHttp(pHttp);
			}
		}
	}

	public String getPdown() {
		return strPdown;
	}

	public String getFileName() {
		return strFileName;
	}

	public int GetDownloadType() {
		return m_nDownType;
	}

	public String GetFileHash() {
		return urlParser.GetFileHash();
	}

	public int getTaskID() {
		return m_nTaskID;
	}

	public int getErrorCode() {
		return m_nErrCode;
	}

	public int getErrorCodeType() {
		return m_nErrorType;
	}

	/**
	 * The condition i <= 20 caps the appended redirect entries at 21, with indices 0 to 20.
	 */
	public String getLocalLogInfo() {
		String strLocalLogInfo = getLogInfo();
		for (int i = 0; (i < m_ErrInfoLst.size()) && (i <= 20); i++) {
			strLocalLogInfo = strLocalLogInfo + ",LocationURL" + i + "|"
					+ m_ErrInfoLst.get(i);
		}
		return strLocalLogInfo;
	}

	/**
	 * Builds a comma-separated list of key|value pairs, where Tick is milliseconds since the last
	 * start, and caches the result in m_strLogInfo. Sources follow the same fallback/segmented
	 * split as QueryTask.
	 */
	public String getLogInfo() {
		long tick = System.currentTimeMillis() - m_dwStartTick;

		long DownLen;
		long TotalLen;
		long P2SLen;
		long P2PLen;

		if (m_urlDownload) {
			DownLen = m_urlDownloadLen;
			TotalLen = m_urlDownloadLen;
			P2SLen = m_urlDownloadLen;
			P2PLen = 0L;
		} else {
			DownLen = pieceMgr.GetDownLength();
			TotalLen = pieceMgr.GetDownLength() + pieceMgr.GetRestoreLength();
			P2SLen = pieceMgr.GetP2SDownLength();
			P2PLen = pieceMgr.GetP2PDownLength();
		}

		String strVer = Base.PdownVersion + "." + Base.MainVersion;
		m_strLogInfo = "Status|" + m_nStatus + "," + "FStatus|"
				+ m_nFinishStatus + "," + "ErrCode|" + m_nErrCode + ","
				+ "ErrorType|" + m_nErrorType + "," + "FileLen|" + m_lFileLen
				+ "," + "TotalDownLen|" + TotalLen + "," + "DownLen|"
				+ DownLen + "," + "Tick|" + tick + "," + "P2SLen|" + P2SLen
				+ "," + "P2PLen|" + P2PLen + "," + "Ver|" + strVer + "," + "S1|"
				+ Base.natModel;

		if (httpMgr.getIsProxy()) {
			m_strLogInfo += ",S2|" + httpMgr.getProxyServer();
			m_strLogInfo += ",S3|" + httpMgr.getProxyPort();
		}

		if (!m_urlDownload) {
			m_strLogInfo += ",Speed|"
					+ httpMgr.GetDownRate(System.currentTimeMillis());
			m_strLogInfo += ",S4|" + Base.sumDownLen;
		}

		m_strLogInfo += ",S5|" + m_nDNSStat;
		m_strLogInfo += ",S6|" + m_strDNSIP;
		m_strLogInfo += ",S7|" + Base.msgTimeout;
		m_strLogInfo += ",S8|" + Base.msgValue;
		m_strLogInfo += ",S9|" + m_dwDataTick;
		m_strLogInfo += ",S10|" + m_dwDNSTick;
		m_strLogInfo += ",S11|" + httpMgr.IsAddIPToHost();
		m_strLogInfo += ",S12|" + Base.MaxDiskDequeSize;
		m_strLogInfo += ",S13|" + Base.MaxTaskDequeSize;
		m_strLogInfo += ",S14|" + Base.MaxcacheDatasize;
		m_strLogInfo += ",S15|" + m_EnableTFW;
		m_strLogInfo += ",S16|" + httpMgr.getTFWMode();
		m_strLogInfo += ",S17|" + m_dwSetP2PTick;
		m_strLogInfo += ",S18|" + p2pMgr.GetPeerNum();
		m_strLogInfo += ",S22|" + Base.MaxConnect;

		// 1:check failed
		if (m_bCheckFail)
			m_strLogInfo += ",S19|1";
		else
			m_strLogInfo += ",S20|0";

		// Only failed tasks append Base.ExceptionMsg, and only they are cut to the first 600
		// characters.
		if (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_FALI) {
			m_strLogInfo += ",S21|" + Base.ExceptionMsg;
			if (m_strLogInfo.length() > 600) {
				m_strLogInfo = m_strLogInfo.substring(0, 600);
			}
		}

		return m_strLogInfo;
	}

	/**
	 * Records the first DNS latency, then stores an outcome in m_nDNSStat: 1 not initialised, 2
	 * finished, 3 complete, 4 link rejected, 5 added. After a successful add it enables HTTP work
	 * in Timer and starts connections and downloads at once. It returns false only before Init.
	 */
	public boolean OnNotifyHttpDns(String url, String hosts[], int ipnum) {
		boolean bRet = false;
		if (!m_bInit) {
			m_nDNSStat = 1;
		} else {
			if (m_dwDNSTick == -1L) {
				m_dwDNSTick = (System.currentTimeMillis() - m_dwStartTick);
			}

			if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_WORK) {
				m_nDNSStat = 2;
				bRet = true;
			} else if (!IsContinueDownload()) {
				m_nDNSStat = 3;
				bRet = true;
			} else {
				if (ipnum > 0) {
					m_strDNSIP = hosts[0];
				}

				if (!httpMgr.AddHttpLink(url, hosts, ipnum)) {
					m_nDNSStat = 4;
					SetErrorStatus(httpMgr.GetErrCode());
					bRet = true;
				} else {
					m_nDNSStat = 5;
					m_dnsParse = true;
					StartHttpConnects();
					StartHttpDownloads();

					bRet = true;
				}
			}
		}

		return bRet;
	}

	/**
	 * Registers a connected cid with pieceMgr under its IP and port 80, then hands it a range. If
	 * the IP cannot be read or registration fails, the error is reported to httpMgr as an
	 * invalid-URL error and the method returns false.
	 */
	public boolean OnNotifyHttpConnect(int cid) {
		boolean bRet = true;

		if (!m_bInit) {
			bRet = false;
		} else if ((m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_WORK)
				|| (!IsContinueDownload())) {
			bRet = true;
		} else if (!httpMgr.OnNotifyHttpConnect(cid)) {
			bRet = false;
		} else {
			String[] strIP = new String[1];
			if (!httpMgr.GetHttpStatInfo(cid, strIP)) {
				int APIErr[] = new int[1];
				int HttpCode[] = new int[1];
				httpMgr.OnNotifyHttpError(cid, ERR_HTTP_INVALID_URL, APIErr,
						HttpCode, strIP);
				bRet = false;
			} else if (!pieceMgr.InitCID(cid, strIP[0], 80)) {
				int APIErr[] = new int[1];
				int HttpCode[] = new int[1];
				httpMgr.OnNotifyHttpError(cid, ERR_HTTP_INVALID_URL, APIErr,
						HttpCode, strIP);
				bRet = false;
			} else {
				StartHttpDownloads();
			}
		}

		return bRet;
	}

	/**
	 * Records redirect locations and the first-header latency, then reacts to the header. When
	 * httpMgr rejects a header on a resumed task whose breakpoint is invalid or needs a fresh
	 * download, natModel 1 or 2 fails the task with NOTSUPPORT_RANGE, and any other natModel
	 * restarts from scratch.
	 */
	public boolean OnNotifyHttpHeader(int cid, int HttpCode) {
		boolean bRet = false;
		String strInfo = httpMgr.GetNewLocation(cid);
		if (strInfo.length() > 0) {
			m_ErrInfoLst.add(strInfo);
		}
		if (m_dwDataTick == -1L) {
			m_dwDataTick = (System.currentTimeMillis() - m_dwStartTick);
		}
		if (m_bInit) {
			if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_WORK) {
				pieceMgr.CancelCID(cid);
				httpMgr.OnNotifyHttpRelease(cid);
			} else if (!IsContinueDownload()) {
				pieceMgr.CancelCID(cid);
				httpMgr.OnNotifyHttpRelease(cid);
				bRet = true;
			} else if (!httpMgr.OnNotifyHttpHeader(cid, HttpCode)) {
				pieceMgr.CancelCID(cid);
				httpMgr.OnNotifyHttpRelease(cid);
				if ((m_lTempFileLen > 0L) || (m_lDownedLen > 0L)) {
					if ((!httpMgr.IsHttpBreakPointValid())
							|| (httpMgr.IsNeedReDownload())) {
						if ((Base.natModel == 1)
								|| (Base.natModel == 2)) {
							m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
							m_nErrorType = TASK_ERROR_NOTSUPPORT_RANGE;
						} else {
							ReStartTask();
							m_lTempFileLen = 0;
						}
						bRet = true;
					}
				}
			} else {
				if (pieceMgr.GetFileSize() == 0) {
					m_lFileLen = httpMgr.getFileLen();
					if (m_lFileLen > 0) {
						pieceMgr.SetFileSize(m_lFileLen);
					}
				}
				// Server length versus resume length. For example, a resume file recording
				// 1,000,000 bytes with a server reporting 1,200,000 leads to the same choice
				// between failing and restarting as above.
				if ((m_lTempFileLen > 0)
						&& (m_lTempFileLen != httpMgr.getFileLen())
						&& (httpMgr.getFileLen() > 0)) {
					if ((Base.natModel == 1)
							|| (Base.natModel == 2)) {
						m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
						m_nErrorType = TASK_ERROR_NOTSUPPORT_RANGE;
					} else {
						ReStartTask();
					}
				}

				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Traffic counters are updated before any check, so they include data that is later discarded.
	 * Accepted data passes through httpMgr, is queued to disk, and is then marked in pieceMgr as
	 * [offset, offset+len). For example, offset 4096 with len 1024 marks 4096 to 5120.
	 */
	public boolean OnNotifyHttpData(int cid, long offset, int len, byte[] data) {
		Base.sumDownLen += len;

		if (Base.natModel == 4) {
			m_I64WifiDataLen += len;
		} else {
			m_I64NotWifiDataLen += len;
		}
		boolean bRet;
		if (!m_bInit) {
			bRet = false;
		} else if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_WORK) {
			httpMgr.OnNotifyHttpRelease(cid);
			pieceMgr.CancelCID(cid);
			bRet = false;
		} else if (!IsContinueDownload()) {
			httpMgr.OnNotifyHttpRelease(cid);
			pieceMgr.CancelCID(cid);
			bRet = false;
		} else if (!httpMgr.OnNotifyHttpData(cid, offset, len, data)) {
			httpMgr.OnNotifyHttpRelease(cid);
			pieceMgr.CancelCID(cid);
			bRet = false;
		} else if (!PutDataMsg(offset, len, data)) {
			httpMgr.OnNotifyHttpRelease(cid);
			pieceMgr.CancelCID(cid);
			bRet = false;
		} else {
			if (!pieceMgr.WriteRange(cid, offset, offset + len)) {
				int nErr = pieceMgr.getErrcode();
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid + " offset:"
							+ offset + " len:" + len + "  " + "WriteRange faile!"
							+ " errcode:" + nErr);
				}
				httpMgr.OnNotifyHttpRelease(cid);
				pieceMgr.CancelCID(cid);
				// ERR_RANGE_DONE means the cid finished its range, so new connections and ranges
				// are started right away. The method still returns true because the data was
				// already queued to disk.
				if (nErr == PieceMgr.ERR_RANGE_DONE) {
					StartHttpConnects();
					StartHttpDownloads();
				}
			}
			bRet = true;
		}

		return bRet;
	}

	public boolean OnNotifyHttpError(int cid, int reason) {
		boolean bRet = false;
		if (!m_bInit) {
			bRet = false;
		} else {

			int APIErr[] = new int[1];
			int HttpCode[] = new int[1];
			String[] strIP = new String[1];
			APIErr[0] = httpMgr.GetHttpAPIErr(cid);
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid + " APIErr:" + APIErr[0] + " reason:"+ reason + " OnNotifyHttpError");
			}
			httpMgr.OnNotifyHttpError(cid, reason, APIErr, HttpCode, strIP);

			// Only the first error reason is kept. Reason 20103 overwrites it below.
			if (m_nErrCode == 0) {
				m_nErrCode = reason;
			}

			pieceMgr.CancelCID(cid);
			// Reason 20506, logged as chunked or gzip, switches the task to the single-stream
			// fallback, which Timer starts on its next tick. The Traffic meter is created once and
			// reused.
			if (reason == 20506) {
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
							+ "  chunked or gzip   ");
				}
				m_urlDownload = true;

				if (m_urlDownloadtraffic == null)
					m_urlDownloadtraffic = new Traffic();
			} else if (reason == 20103) {

				m_nErrCode = reason;
				m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
				m_nErrorType = TASK_ERROR_DOWN_INVALID;
			}

			bRet = true;
		}

		return bRet;
	}

	public boolean OnNotifyHttpRelease(int cid) {
		boolean bRet;
		if (!m_bInit) {
			bRet = false;
		} else {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid + " OnNotifyHttpError");
			}
			httpMgr.OnNotifyHttpRelease(cid);
			pieceMgr.CancelCID(cid);

			bRet = true;
		}

		return bRet;
	}

	public boolean OnNotifyHttpBlock(int cid, int hostip) {
		boolean bRet;
		if (!m_bInit) {
			bRet = false;
		} else {
			httpMgr.OnNotifyHttpBlock(cid, hostip);
			bRet = true;
		}

		return bRet;
	}

	/**
	 * P2P failure is taken from the peer-list result. When HTTP has also failed (m_bP2SFail), the
	 * task fails with NO_RESOURCE.
	 */
	public boolean OnNotifyP2PPeers(int nBufLen, byte[] pBuffer, int ip, int port, int cost) {
		boolean bRet = false;
		if (m_bInit) {
			m_bP2PFail = !p2pMgr.OnNotifyP2PPeers(nBufLen, pBuffer, ip, port, cost);

			if (m_bP2PFail && m_bP2SFail) {
				m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
				m_nErrorType = TASK_ERROR_NO_RESOURCE;
			}

			if (!m_bP2PFail) {
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * A tracker peer is registered to obtain its cid and then goes through the same path as a
	 * normal connect.
	 */
	public boolean OnNotifyP2PTrackerPeer(CP2PClient pclient) {
		boolean bRet = false;
		int[] nCid = new int[1];
		bRet = p2pMgr.OnNotifyP2PTrackerPeer(pclient, nCid);
		if (bRet) {
			bRet = OnNotifyP2PConnect(nCid[0]);
		}

		return bRet;
	}

	public boolean OnNotifyP2PConnect(int cid) {
		boolean bRet = false;

		if (m_bInit) {
			// With the torrent known, no more torrent requests are needed from peers.
			if (m_nTorrentStatus != TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal()) {
				p2pMgr.SetReqTorrentNum(0);
			}

			if (p2pMgr.OnNotifyP2PConnect(cid)) {
				if (m_nTorrentStatus != TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal()) {
					byte[] pBit = pieceMgr.GetFinBitfield();
					// Bitfield size in bytes, rounded up. For example, 20 pieces need (20+7)/8 = 3
					// bytes.
					int nBitLen = (pieceMgr.GetPieceNum() + 7) / 8;
					if (pBit != null) {
						p2pMgr.SendBitField(cid, pBit, nBitLen);
					}
				}

				// Returns true only when the connection info includes client details and pieceMgr
				// accepts the cid.
				P2pConnInfo pinfo = p2pMgr.GetConnInfo(cid);
				if (pinfo != null) {
					int ulIP = pinfo.m_ppeer.m_ip;

					if (pinfo.m_pclient != null) {
						int version = pinfo.m_pclient.GetVersion();
						bRet = pieceMgr.InitCID(cid, Base.intToIp(ulIP),
								pinfo.m_ppeer.m_port, null, 0,
								pinfo.m_pclient.m_nConnType, version);
					}
				}
			}
		}

		return bRet;
	}

	public boolean OnNotifyP2PBitfield(int cid, int len, byte[] bitmap) {
		boolean bRet = true;

		if (!m_bInit) {
			bRet = false;
		} else {
			p2pMgr.OnNotifyP2PBitfield(cid, len, bitmap);
			if (IsContinueDownload()) {
				pieceMgr.UpdateCID(cid, bitmap, len);

				StartP2PDownloads(cid);
			}
		}
		return bRet;
	}

	/**
	 * Validates a received block, queues it to disk, credits the peer, then marks the slice done.
	 */
	public boolean OnNotifyP2PData(int cid, int index, int begin, int len,
			byte[] pData) {
		boolean bRet = false;
		if (!m_bInit) {
			;
		} else if (!IsContinueDownload()) {
			;
		} else {
			// The cast to long keeps the product from overflowing int. For example, index 3 with a
			// piece size of 262,144 and begin 16,384 gives 802,816.
			long i64Offset = (long) index * pieceMgr.GetPieceSize() + begin;
			if ((index < 0) || (index >= pieceMgr.GetPieceNum())
					|| (begin < 0) || (len <= 0) || (pData == null)
					|| (len > pData.length)
					|| (i64Offset + len > pieceMgr.GetFileSize())) {
				pieceMgr.CancelCID(cid);
			} else if (!PutDataMsg(i64Offset, len, pData)) {
				pieceMgr.CancelCID(cid);
			} else {
				p2pMgr.OnNotifyP2PData(cid, len);
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
							+ "  OnNotifyP2PData" + " Index:" + index + " Start:"
							+ begin + "  len:" + len);
				}
				if (pieceMgr.WriteSlice(cid, index, begin, (begin + len)) == false) {
					int errcode = pieceMgr.getErrcode();
					// ERR_RANGE_DONE means the cid needs new slices. ERR_SLICE_DONE marks an
					// already-finished slice and is tolerated. Any other error cancels the cid.
					if (errcode == PieceMgr.ERR_RANGE_DONE) {
						StartP2PDownloads(cid);
					} else if (errcode != PieceMgr.ERR_SLICE_DONE) {
						pieceMgr.CancelCID(cid);
					}
				}

				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * Serves a peer's block request after checking its bounds. Invalid requests return false. When
	 * p2pMgr declines the request, the method returns true without reading. Otherwise a disk read
	 * is queued, and its data comes back through the disk layer.
	 */
	public boolean OnNotifyP2PDataReq(int cid, int nIndex, int nBeginPos,
			int nLength) {
		boolean bRet = false;
		if (!m_bInit) {
			;
		} else {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
						+ "  OnNotifyP2PDataReq  Index: " + nIndex + "  start:"
						+ nBeginPos + " Len:" + nLength);
			}
			if ((nIndex < 0) || (nIndex >= pieceMgr.GetPieceNum())) {
			} else if ((nLength <= 0) || (nBeginPos < 0)) {
			} else {
				long i64FileOffset = (long) nIndex * pieceMgr.GetPieceSize()
						+ nBeginPos;
				if (i64FileOffset + nLength > pieceMgr.GetFileSize()) {
				} else {
					if (p2pMgr.OnNotifyP2PDataReq(cid, nIndex, nBeginPos,
							nLength) == false) {
						bRet = true;
					} else {
						bRet = GetDataMsg(cid, i64FileOffset, nLength);
					}
				}
			}
		}

		return bRet;
	}

	public boolean OnNotifyP2PMetaFile(int cid, int nFileLen, byte[] pFileBuf) {
		boolean bRet = false;
		if (!m_bInit) {
			;
		} else {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
						+ "  OnNotifyP2PMetaFile :");
			}
			// A torrent is adopted only when none is known and its length is between 1 and
			// TORRENT_MAX_SIZE. It is copied into a private buffer so it can be served later
			// through OnNotifyP2PMetaReq. On a successful load, the length is passed to both
			// transports. The method returns true even when the load fails.
			if (m_nTorrentStatus == TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal()) {
				if ((nFileLen == 0) || (nFileLen > CTorrent.TORRENT_MAX_SIZE)
						|| (pFileBuf == null)) {
					return bRet;
				}
				m_nTorrentFileLen = nFileLen;
				if (m_pTorrentBuffer != null) {
					m_pTorrentBuffer = null;
				}

				m_pTorrentBuffer = new byte[nFileLen];
				System.arraycopy(pFileBuf, 0, m_pTorrentBuffer, 0, nFileLen);
				if (pieceMgr.LoadTorrent(m_pTorrentBuffer, m_nTorrentFileLen,
						GetFileHash())) {
					m_lFileLen = pieceMgr.GetFileSize();

					httpMgr.setFileLen(m_lFileLen);
					p2pMgr.SetFileLen(m_lFileLen);
					m_nTorrentStatus = TorrentStatus.TORRENT_STATUS_EXIST_P2P.ordinal();
				}
			}

			if (!IsContinueDownload()) {
				bRet = true;
			} else {
				StartP2PDownloads(cid);
				bRet = true;
			}
		}

		return bRet;
	}

	public boolean OnNotifyP2PMetaReq(int cid) {
		boolean bRet;
		if (!m_bInit) {
			bRet = false;
		} else {

			// The torrent is sent only when both its status and its buffer are available.
			if ((m_nTorrentStatus != TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal())
					&& (m_nTorrentFileLen != 0) && (m_pTorrentBuffer != null)) {
				p2pMgr.SendMetaFile(cid, m_pTorrentBuffer, m_nTorrentFileLen);
			}
			bRet = true;
		}

		return bRet;
	}

	public boolean OnNotifyP2PHave(int cid, int index) {
		boolean bRet = true;

		if (!m_bInit) {
			bRet = false;
		} else if (!IsContinueDownload()) {
		} else {
			p2pMgr.OnNotifyP2PHave(cid, index);
			pieceMgr.UpdateCID(cid, index);

			StartP2PDownloads(cid);
		}

		return bRet;
	}

	public boolean OnNotifyP2PCancel(int cid, int index, int begin, int length) {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
					+ "  OnNotifyP2PCancel  index:" + index + " begin:" + begin);
		}

		boolean bRet;
		if (!m_bInit) {
			bRet = false;
		} else {
			// The P2P manager receives the end offset begin+length rather than the length.
			bRet = p2pMgr.OnNotifyP2PCancel(cid, index, begin, begin + length);
		}

		return bRet;
	}

	public boolean OnNotifyP2PInterested(int cid) {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
					+ "  OnNotifyP2PInterested ");
		}
		boolean bRet;
		if (!m_bInit)
			bRet = false;
		else {
			bRet = p2pMgr.OnNotifyP2PInterested(cid);
		}

		return bRet;
	}

	public boolean OnNotifyP2PUnchoke(int cid) {
		boolean bRet = true;
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
					+ "  OnNotifyP2PUnchoke ");
		}
		if (!m_bInit) {
			bRet = false;
		} else if (!IsContinueDownload()) {
		} else {
			StartP2PDownloads(cid);
		}

		return bRet;
	}

	public boolean OnNotifyP2PError(int cid, int nReason) {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
					+ "  Reason " + nReason + "  OnNotifyP2PError ");
		}
		boolean bRet;
		if (!m_bInit) {
			bRet = false;
		} else {
			bRet = p2pMgr.OnNotifyP2PError(cid, nReason);
		}

		return bRet;
	}

	public boolean OnNotifyP2PRelease(int cid) {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "] cid:" + cid
					+ "  OnNotifyP2PRelease ");
		}
		boolean bRet;
		if (!m_bInit) {
			bRet = false;
		} else {
			bRet = p2pMgr.OnNotifyP2PRelease(cid);
		}

		return bRet;
	}

	public boolean OnNotifyP2PRelogin() {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "]  OnNotifyP2PRelogin ");
		}
		boolean bRet;
		if (!m_bInit) {
			bRet = false;
		} else if (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK) {
			bRet = p2pMgr.SendRequestPeers();
		} else {
			bRet = true;
		}

		return bRet;
	}

	/**
	 * For create and write results, 0 means failure. The disk error code then becomes the task's
	 * error.
	 */
	public boolean OnNotifyDiskCreateOps(int result, int errorcode) {
		if (result == 0) {
			m_nErrCode = errorcode;
			m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
			m_nErrorType = TASK_ERROR_DISK_CREATE;
		}
		return true;
	}

	public boolean OnNotifyDiskWriteOps(int sid, int result, int errorcode) {
		if (result == 0) {
			m_nErrCode = errorcode;
			m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
			m_nErrorType = TASK_ERROR_DISK_WRITE;
		}
		return true;
	}

	public boolean OnNotifyDiskCheckStatusOps(int result) {
		if (Base.openlog) {
			QHLogger.info("TaskID:[" + m_nTaskID + "]   OnNotifyDiskCheckStatusOps  result:"
					+ result);
		}
		// A positive result marks the data verified (2). Otherwise m_nCheck stays 1 and
		// IsContinueDownload asks again on a later call.
		m_nCheck = (result > 0) ? 2 : 1;
		return true;
	}

	/**
	 * Per-piece verdicts are ignored once the task has left WORK. A failed piece is cleared so it
	 * gets downloaded again, and the failure is reported as S19 in the log string.
	 */
	public boolean OnNotifyDiskCheckOps(int piece, int result, int errorcode) {
		if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_WORK) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]  Index:" + piece + " result:"+ result + " m_nFinishStatus:" + m_nFinishStatus);
			}
		} else if (result == 1) {
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]   OnNotifyDiskCheckOps  Index:" + piece);
			}
			pieceMgr.SetPieceAvail(piece);
		} else {
			pieceMgr.ClrPieceAvail(piece);
			m_nErrCode = errorcode;
			m_bCheckFail = true;
			if (Base.openlog) {
				QHLogger.info("TaskID:[" + m_nTaskID + "]  OnNotifyDiskCheckOps"
						+ " Index:" + piece + "  \u93cd\uffe0\u7359\u93c1\u7248\u5d41\u95bf\u6b12\ue1e4\u951b\ufffd");
			}
		}
		return true;
	}

	public boolean OnNotifyDiskReadOps(int sid, long offset, int len,
			byte[] pdata, int result, int errorcode) {
		return false;
	}

	public boolean OnNotifyDiskRenameOps(int result, int errorcode) {
		if (Base.openlog) {
			QHLogger.severe("TaskID:[" + m_nTaskID + "] RenameMsg end..");
		}
		// On success the restore file is no longer needed and the task is marked SUCESS.
		// Exceptions from the delete are ignored.
		if (result == 1) {
			try {
				File file = new File(strTempFileName1);
				file.delete();
			} catch (Exception ex) {
			}

			m_nErrCode = 0;
			m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_SUCESS;
		} else {
			m_nErrCode = errorcode;
			m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
			m_nErrorType = TASK_ERROR_DISK_RENAME;
		}
		return true;
	}

	/**
	 * Closes the whole-file hash started by CheckFileMsg by recording its duration. A pass
	 * continues with the rename, so the full sequence runs CheckFileMsg, this callback, RenameMsg
	 * and then OnNotifyDiskRenameOps.
	 */
	public boolean OnNotifyDiskFileHashOps(int result, int errorcode) {
		m_dwCheckDataTime = System.currentTimeMillis() - m_dwCheckDataTick;
		m_nCheckDataStatus = 2;
		m_nCheck = 2;

		if (Base.openlog) {
			QHLogger.severe("TaskID:[" + m_nTaskID + "] OnNotifyDiskFileHashOps end..");
		}
		if (result == 1) {
			RenameMsg();
		} else {
			m_nErrCode = errorcode;
			m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
			m_nErrorType = TASK_ERROR_DISK_FILEHASH;
		}
		return true;
	}

	public boolean CheckFileMsg() {
		if (Base.openlog) {
			QHLogger.severe("TaskID:[" + m_nTaskID + "] CheckFileMsg start..");
		}

		boolean bRet;
		// m_nCheckDataStatus stays 1 (in progress) until OnNotifyDiskFileHashOps sets it to 2.
		if (!DiskInit()) {
			bRet = false;
		} else {
			m_nCheckDataStatus = 1;
			m_dwCheckDataTick = System.currentTimeMillis();
			bRet = diskMgr.CheckFile(m_nTaskID, GetFileHash());
		}

		return bRet;
	}

	private boolean RenameMsg() {
		boolean bRet;
		if (!DiskInit()) {
			bRet = false;
		} else {
			if (Base.openlog) {
				QHLogger.severe("TaskID:[" + m_nTaskID + "] RenameMsg start.....");
			}
			bRet = diskMgr.RenameFile(m_nTaskID, strFileName);
		}

		return bRet;
	}

	/**
	 * Opens the disk file once, lazily. It needs a known size, so writes and reads fail while the
	 * size is 0. A task that already succeeded returns true without opening anything. The finished
	 * bitfield is passed so DiskMgr knows which pieces were restored.
	 */
	private boolean DiskInit() {
		if (!m_bDiskInit) {
			long i64FileLen = pieceMgr.GetFileSize();
			if (i64FileLen == 0) {
				return false;
			}

			if (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_SUCESS) {
				return true;
			}

			if ((m_nDownType & 1) == 0) {
				m_bCheckData = false;
			}

			byte[] bitmap = pieceMgr.GetFinBitfield();
			if (!diskMgr.StartFile(m_nTaskID, strFileName, i64FileLen, bitmap,
					bitmap.length, m_bWriteFile, m_bCheckData)) {
				return false;
			}

			m_bDiskInit = true;
		}

		return true;
	}

	private boolean GetDataMsg(int sid, long offset, int len) {
		boolean bRet;
		if (!DiskInit()) {
			bRet = false;
		} else {
			bRet = diskMgr.ReadData(m_nTaskID, sid, offset, len);
		}

		return bRet;
	}

	private boolean PutDataMsg(long offset, int len, byte[] data) {
		boolean bRet;
		if (!DiskInit()) {
			bRet = false;
		} else if (!diskMgr.WriteData(m_nTaskID, offset, data, len)) {
			bRet = false;
		} else {
			// After the first successful write with checking on and a torrent known, all piece
			// hashes are passed to DiskMgr once. If any piece hash is still missing, the method
			// returns true without setting the flag, so it tries again on the next write.
			if ((m_bCheckData) && (!m_bDiskHashInit)) {
				if (m_nTorrentStatus != TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal()) {
					int nNum = pieceMgr.GetPieceNum();
					if (nNum == 0) {
						return false;
					}

					byte[] pHashBuffer = new byte[nNum * CTorrent.HASH_SIZE];
					for (int i = 0; i < nNum; i++) {
						byte[] pHash = pieceMgr.GetPieceHash(i);
						if (pHash == null) {
							return true;
						}

						System.arraycopy(pHash, 0, pHashBuffer, i * CTorrent.HASH_SIZE, CTorrent.HASH_SIZE);
					}

					diskMgr.SetFileHash(m_nTaskID, pHashBuffer, nNum * CTorrent.HASH_SIZE);
					m_bDiskHashInit = true;
				}
			}

			bRet = true;
		}

		return bRet;
	}

	/**
	 * An existing final file marks the task finished, so StartTask starts nothing. Otherwise an
	 * existing ".temp" file triggers a restore from the bitmap.
	 */
	private boolean CheckFile() {
		File f = new File(strFileName);
		if (f.exists()) {
			m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_SUCESS;
		} else {
			File f1 = new File(strTempFileName);
			if (f1.exists() == false) {
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID + "] " + strTempFileName + " not exists");
				}
			} else {

				LoadBitmap();

				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID + "] FileLen:"
							+ pieceMgr.GetFileSize() + " RestoreLength:"
							+ pieceMgr.GetRestoreLength());
				}
			}
		}

		return true;
	}

	/**
	 * Loads the saved ".trt" torrent when none is known and the task is still working. A failed
	 * load clears the buffer, and a successful one marks the status EXIST_RESUME and passes the
	 * length to both transports.
	 */
	private boolean LoadTorrentmap() {
		boolean bRet = true;

		if (m_nTorrentStatus == TorrentStatus.TORRENT_STATUS_UNKNOWN.ordinal()) {
			if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_WORK) {
				bRet = false;
			} else {

				LoadTorrentFile();
				if ((m_nTorrentFileLen <= 0)
						|| (m_nTorrentFileLen > CTorrent.TORRENT_MAX_SIZE)) {
					bRet = false;
				} else {

					if (!pieceMgr.LoadTorrent(m_pTorrentBuffer,
							m_nTorrentFileLen, GetFileHash())) {
						m_nTorrentFileLen = 0;
						m_pTorrentBuffer = null;

						bRet = false;
					} else {
						httpMgr.setFileLen(pieceMgr.GetFileSize());
						p2pMgr.SetFileLen(pieceMgr.GetFileSize());
						m_nTorrentStatus = TorrentStatus.TORRENT_STATUS_EXIST_RESUME.ordinal();
					}
				}
			}
		}
		return bRet;
	}

	private boolean LoadBitmap() {
		boolean bRet;
		if (m_nFinishStatus != P2SP_TASK_INFO_FINISH_STATUS_WORK) {
			bRet = false;
		} else {

			int[] nBitLen = new int[1];

			// The bitmap size is the restore file length minus Base.MEMFILE_HEADER. A missing
			// restore file yields 0, which falls into the failure branch.
			nBitLen[0] = (int) getRestoreFileLen();

			nBitLen[0] -= Base.MEMFILE_HEADER;

			if (nBitLen[0] <= 0) {
				if (Base.openlog) {
					QHLogger.info("TaskID:[" + m_nTaskID + "]  LoadBitmap getRestoreFileLen <= 0");
				}
				bRet = false;
			} else {
				byte[] pBitmap = new byte[nBitLen[0]];
				long[] lFileLen = new long[1];
				int nRet = Base.LoadMemFile(strTempFileName1, pBitmap, nBitLen,
						lFileLen);
				// Result 1 gives a per-piece bitmap, from which the restored byte count is
				// computed. Result 2 copies the bitmap into pieceMgr unchanged. Any other result
				// fails.
				if (nRet == 1) {
					m_lFileLen = lFileLen[0];
					m_lTempFileLen = lFileLen[0];
					if (pieceMgr.GetFileSize() == 0L) {
						pieceMgr.SetFileSize(lFileLen[0]);
					}

					PieceInfo pieceInfo = new PieceInfo();

					BitField bfCheck = new BitField();
					bfCheck.BuildFrom(pBitmap, nBitLen[0]);

					pieceInfo.Reset(lFileLen[0]);
					long lRestoreLen;
					// The last piece may be short. For example, a 1,000,000-byte file with a piece
					// size of 262,144 has 4 pieces and a last piece of 213,568 bytes. With 3 done
					// including the last, the count is 2*262,144 + 213,568 = 737,856. Without the
					// last piece it is simply done*pieceSize.
					if (bfCheck.IsSet(pieceInfo.GetPieceNum() - 1)) {
						lRestoreLen = (long) (bfCheck.DoneCount() - 1)
								* pieceInfo.GetPieceSize();
						lRestoreLen += lFileLen[0]
								- (long) (pieceInfo.GetPieceNum() - 1)
								* pieceInfo.GetPieceSize();
					} else {
						lRestoreLen = (long) bfCheck.DoneCount()
								* pieceInfo.GetPieceSize();
					}

					pieceMgr.SetRestoreLength(lRestoreLen);

					for (int i = 0; i < pieceInfo.GetPieceNum(); i++) {
						if (bfCheck.IsSet(i)) {
							pieceMgr.RestoreBitfield(i);
						}

					}

				} else if (nRet == 2) {
					m_lFileLen = lFileLen[0];
					m_lTempFileLen = lFileLen[0];
					if (pieceMgr.GetFileSize() == 0L) {
						pieceMgr.SetFileSize(lFileLen[0]);
					}

					pieceMgr.RestoreBitfield(pBitmap, 0, nBitLen[0]);
				} else {
					return false;
				}
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Reads the whole torrent file into m_pTorrentBuffer and returns its length, or 0 when an
	 * exception occurs.
	 */
	private int LoadTorrentFile() {
		int nLen = 0;
		try {
			RandomAccessFile fFile = new RandomAccessFile(strTorrentFile, "r");
			fFile.seek(0L);
			m_nTorrentFileLen = (int) fFile.length();
			m_pTorrentBuffer = new byte[m_nTorrentFileLen];
			fFile.read(m_pTorrentBuffer, 0, m_nTorrentFileLen);
			fFile.close();
			nLen = m_nTorrentFileLen;
		} catch (Exception ex) {
			if (Base.openlog) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				QHLogger.severe("TaskID:[" + m_nTaskID + "] LoadTorrentFile throw exception!" + trace.toString());
			}
			nLen = 0;
		}

		return nLen;
	}

	private long getRestoreFileLen() {
		long len = 0L;
		try {
			RandomAccessFile bfFile = new RandomAccessFile(strTempFileName1,
					"r");
			len = bfFile.length();
			bfFile.close();
		} catch (Exception ex) {
			if (Base.openlog) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				QHLogger.severe("TaskID:[" + m_nTaskID + "] getRestoreFileLen throw exception!" + trace.toString());
			}
		}

		return len;
	}

	/**
	 * Splits the name at the last dot and inserts an increasing counter before the extension until
	 * a name is found that neither exists on disk nor is reserved in Base. The chosen name is then
	 * reserved. For example, "a.apk" becomes "a1.apk", then "a2.apk". A name without a dot gets
	 * the counter at its end.
	 */
	private String setFileName(String strFileName) {

		String strExt;
		String strFile;
		int nCount = 1;
		int nEndIndex = strFileName.lastIndexOf(".");

		if (nEndIndex >= 0) {
			strExt = strFileName.substring(nEndIndex);
			strFile = strFileName.substring(0, nEndIndex);
		} else {
			strExt = "";
			strFile = strFileName;
		}

		String strTempFile = strFile;
		while (true) {
			File f = new File(strFile + strExt);
			if (f.exists() == false
					&& (Base.IsExistFileName(strFile + strExt) == false)) {
				Base.AddFileName(strFile + strExt);
				return strFile + strExt;
			}

			strFile = strTempFile + nCount;
			nCount++;
		}
	}

	/**
	 * Discards everything and starts over with the same id, descriptor and name. Because UnInit
	 * releases the reserved name and the files are deleted, setFileName can choose the same name
	 * again. Exceptions during the teardown are ignored so the restart still runs.
	 */
	public void ReStartTask() {
		if (Base.openlog) {
			QHLogger.severe("TaskID:[" + m_nTaskID + "]  ReStartTask");
		}

		try {
			DeleteTask(true);
			UnInit();

			File file1 = new File(strFileName);
			File file2 = new File(strFileName + ".temp");
			File file3 = new File(strFileName + ".temp!");
			file1.delete();
			file2.delete();
			file3.delete();

		} catch (Exception ex) {

		}

		Init(m_nTaskID, strPdown, strFileName);
		StartTask();
	}

	/**
	 * Acts only while the task is WORK. An error of 0 means success. Codes outside 501 to 511 are
	 * ignored. A code in that range first uses up the one-time TFW switch if enabled. Otherwise it
	 * fails the task only when P2P is off or has already failed, so P2P can continue alone. In
	 * both cases HTTP is marked failed and the code is recorded.
	 */
	private void SetErrorStatus(int nError) {
		if (m_nFinishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK) {
			if (nError == 0) {
				m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_SUCESS;
				m_nErrCode = 0;
			} else if ((nError < 501) || (nError > 511))
				;
			else {
				if (m_EnableTFW && !m_bSetTFWMode) {
					httpMgr.setTFWMode(1);
					m_bSetTFWMode = true;
				} else if ((m_nDownType & 1) <= 0
						|| m_bP2PFail) {
					m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
				}

				m_nErrCode = nError;
				m_nErrorType = TASK_ERROR_HTTPMGR_ERR;
				m_bP2SFail = true;
			}
		}
	}

	/**
	 * This is the single-stream fallback. It writes to a "~" scratch file and renames it onto the
	 * task's file only after a complete transfer. It stops on m_urlDownloadExit, on reaching the
	 * expected length, or when read returns no data, which fails the task short of a known length.
	 * getContentLength gives -1 when the length is unknown, and the loop then reads until the
	 * stream ends.
	 */
	private boolean Urldownload(String strURL, String strFileName)
			throws Exception {
		URL url = new URL(strURL);
		HttpURLConnection httpConnection = (HttpURLConnection) url
				.openConnection();

		if (m_urlDownloadCookie != null) {
			httpConnection.setRequestProperty("Cookie", m_urlDownloadCookie);
		}

		if (m_urlDownloadAgent != null) {
			httpConnection.setRequestProperty("User-Agent", m_urlDownloadAgent);
		}

		if (m_urlDownloadRefer != null) {
			httpConnection.setRequestProperty("Referer", m_urlDownloadRefer);
		}
		httpConnection.connect();
		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream input = httpConnection.getInputStream();
			m_lFileLen = httpConnection.getContentLength();

			RandomAccessFile oSavedFile = new RandomAccessFile(strFileName,
					"rw");

			try {
				byte b[] = new byte[8 * 1024];
				int nRead;
				int offset = 0;
				while (!m_urlDownloadExit
						&& ((m_urlDownloadLen < m_lFileLen) || (m_lFileLen <= 0))) {
					// Reads up to 1024 bytes into an 8 KiB buffer and writes the buffer to the
					// file once another 1024 bytes might not fit. With full reads, offset reaches
					// 8192 after eight reads, and 8192+1024 > 8192 triggers the write.
					if ((nRead = input.read(b, offset, 1024)) > 0) {
						m_urlDownloadLen += nRead;
						m_urlDownloadtraffic.UpdateTraffic(nRead, true,
								System.currentTimeMillis());

						if (Base.natModel == 4) {
							m_I64WifiDataLen += nRead;
						} else {
							m_I64NotWifiDataLen += nRead;
						}
						offset += nRead;
						if (offset + 1024 > (8 * 1024)) {
							oSavedFile.write(b, 0, offset);
							offset = 0;
						}

					} else if (m_urlDownloadLen == 0) {
						m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
						m_nErrCode = 20506;
						break;
					} else if (m_lFileLen > 0) {
						// Short of the announced length: a read error, as HttpMgr reports it.
						m_nFinishStatus = P2SP_TASK_INFO_FINISH_STATUS_FALI;
						m_nErrCode = 20305;
						break;
					} else {
						m_lFileLen = m_urlDownloadLen;
						break;
					}
				}

				if (offset > 0) {
					oSavedFile.write(b, 0, offset);
				}
			} finally {
				httpConnection.disconnect();
				oSavedFile.close();
			}
			// Only a complete transfer moves the "~" file onto the task's file and marks success
			// through SetErrorStatus(0). The method returns true even for a partial transfer, and
			// the finish status carries the outcome.
			if (((m_lFileLen > 0) && (m_urlDownloadLen >= m_lFileLen))
					|| ((m_lFileLen == 0) && (m_urlDownloadLen > 0))) {
				if (m_lFileLen == 0) {
					m_lFileLen = m_urlDownloadLen;
				}
				File file = new File(this.strFileName);
				File file1 = new File(strFileName);
				file1.renameTo(file);

				SetErrorStatus(0);
			}
			if (Base.openlog) {
				QHLogger.severe("TaskID:[" + m_nTaskID + "] Urldownload"
						+ " lFileLen:" + m_lFileLen + " urlDownloadLen:"
						+ m_urlDownloadLen);
			}
			return true;
		} else {
			// A response other than 200 reports 510, which lies in SetErrorStatus's 501 to 511
			// range.
			SetErrorStatus(510);
			httpConnection.disconnect();
			return false;
		}
	}

	/**
	 * Runs the fallback on a pool thread, writing to the ".temp~" scratch file. Exceptions are
	 * logged when logging is on and are not rethrown.
	 */
	class UrldownloadThread implements Runnable {

		public void run() {
			try {
				Urldownload(urlParser.GetHttpUrl(), strTempFileName + "~");
			} catch (Exception ex) {
				if (Base.openlog) {
					StringWriter trace = new StringWriter();
					ex.printStackTrace(new PrintWriter(trace));
					QHLogger.severe("UrldownloadThread run exception!" + trace.toString());
				}
			}
		}
	}

}
