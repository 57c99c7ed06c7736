/*
 * Drives one task's HTTP side as a small state machine per connection. AsyncStartHttpMgr parses
 * the URL and starts DNS, and AddHttpLink stores the addresses. AsyncStartConnect opens a socket,
 * and AsyncStartHttp sends a range request; the worker then posts header, data and release events,
 * which Task passes back into the OnNotify methods. Failures are counted by AddFail: after
 * MAX_FAILS in a row an error code sticks, and IsNeedConnect and AsyncStartConnect report it. Only
 * engine-thread calls touch the connection map, the addresses and the counters; a worker shares
 * only its own Conn.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.Traffic;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP side of a task: several connections, each a socket of its own whose connect and
 * transfer run on worker threads, sending plain HTTP/1.1 range requests. Task calls every method
 * on the engine thread; workers only post events, and stop posting once their connection is
 * stopped.
 */
public class HttpMgr {

	private static final int STATE_CONNECTING = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_HTTP = 2;

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/** A transfer without data for this long is bad (PickBadHttp). */
	private static final long BAD_HTTP_TIME = 20 * 1000L;
	/** Failures in a row after which connects are given up. */
	private static final int MAX_FAILS = 3;
	private static final int DATA_CHUNK = 32 * 1024;
	private static final int MAX_HEAD = 16 * 1024;

	private static final Pattern CONTENT_RANGE = Pattern
			.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");

	/** Connection ids are unique in the process, so a late event never meets a newer connection. */
	private static final AtomicInteger s_nNextCid = new AtomicInteger();
	/** The time until which the bytes handed on so far fill Base.NetworkLimitSpeed. */
	private static long s_lLimitTick = 0L;

	/** One connection; the worker writes the answer's fields before it posts the header. */
	private static class Conn {
		int cid;
		/**
		 * The state moves from CONNECTING to READY on the connect event, then to HTTP once a
		 * request is sent; a stopped connection leaves the map.
		 */
		int nState = STATE_CONNECTING;
		InetAddress addr;
		int nPort;
		/**
		 * The socket is created with the Conn, so Stop can close it from the engine thread and
		 * wake a worker blocked in connect or read.
		 */
		final Socket socket = new Socket();
		/**
		 * bStop is volatile so the worker sees the engine thread's stop and stops posting and
		 * reading.
		 */
		volatile boolean bStop = false;
		long lStart;
		String strUrl;
		String strRequest;
		/**
		 * The time of the last data event, used by PickBadHttp.
		 */
		long lDataTick;
		volatile int nHttpCode;
		volatile long lTotal;
		volatile String strContentType;
		volatile String strLocation;
		boolean bLocationGiven;
	}

	private int m_nTaskID;
	private String m_strProxyServer = null;
	private int m_nProxyPort = 0;

	private String m_strUrl = "";
	private String m_strHost = "";
	private int m_nPort = 80;
	private String m_strPath = "/";
	private String m_strAgent = null;
	private String m_strCookie = null;
	private String m_strRefer = null;

	private boolean m_bStart = false;
	/**
	 * Identifies the latest DNS lookup: a worker posts only if its token is still current, so
	 * stopping or restarting DNS silences older lookups.
	 */
	private volatile Object m_dnsToken = null;
	private final List<InetAddress> m_addrs = new ArrayList<InetAddress>();
	/**
	 * Addresses that failed to connect, in IpToInt form; AsyncStartConnect skips them until a new
	 * lookup or setTFWMode clears the set.
	 */
	private final Set<Integer> m_blocked = new HashSet<Integer>();
	private int m_nAddrIndex = 0;
	/**
	 * The map keeps insertion order, so PickReadyHttp and PickBadHttp find the oldest matching
	 * connection first.
	 */
	private final LinkedHashMap<Integer, Conn> m_conns = new LinkedHashMap<Integer, Conn>();

	private int m_nMaxConnects = 1;
	private int m_nTFWMode = 0;
	private int m_nErrCode = 0;
	/**
	 * Failures in a row; any data event resets the count to 0.
	 */
	private int m_nFailCount = 0;
	private long m_lFileLen = 0L;
	private String m_strContentType = "";
	private boolean m_bBreakPointValid = true;
	private boolean m_bNeedReDownload = false;
	private final Traffic m_traffic = new Traffic();

	public void InitHttpMgr(int nTaskID) {
		m_nTaskID = nTaskID;
		ProxyMgr proxyMgr = Engine.getProxyMgrInstance();
		if (proxyMgr.getIsProxy()) {
			m_strProxyServer = proxyMgr.getProxyServer();
			m_nProxyPort = proxyMgr.getProxyPort();
		}
	}

	public void UnInitHttpMgr() {
		RemoveHttpMgr();
	}

	/**
	 * Parses the URL and resolves its host (or the proxy's) on a worker, which posts
	 * OnNotifyHttpDns. False for a bad URL (GetErrCode 501) or an https one (20103, which Task's
	 * Timer reports).
	 */
	public boolean AsyncStartHttpMgr(String strUrl, long lFileLen, boolean bResume) {
		// Stopping first drops the connections and any DNS lookup of an earlier start, so their
		// late events are ignored.
		SyncStopHttpMgr();
		m_nErrCode = 0;
		m_nFailCount = 0;
		m_lFileLen = lFileLen;
		m_bBreakPointValid = true;
		m_bNeedReDownload = false;
		int nErr = ParseUrl(strUrl);
		if (nErr != 0) {
			// m_bStart stays false here, so IsNeedConnect asks for nothing and the code is only
			// visible through GetErrCode.
			m_nErrCode = (nErr == 20103) ? 20103 : 501;
			return false;
		}
		m_bStart = true;
		StartDns();
		return true;
	}

	public void SyncStopHttpMgr() {
		m_bStart = false;
		// Clearing the token keeps a pending DNS worker from posting its answer.
		m_dnsToken = null;
		// The loop works on a copy because Stop removes each connection from the map.
		for (Conn c : new ArrayList<Conn>(m_conns.values())) {
			Stop(c);
		}
	}

	public void RemoveHttpMgr() {
		SyncStopHttpMgr();
		m_addrs.clear();
	}

	public int GetErrCode() {
		return m_nErrCode;
	}

	public String getContentType() {
		return m_strContentType;
	}

	public int GetDownRate(long tick) {
		// Traffic computes the rate from the lengths that OnNotifyHttpData records, with window
		// argument 5.
		return m_traffic.GetDownloadRate(5, tick);
	}

	/** Data from speed-up sources; HttpMgr fetches only the task's URL, so there is none. */
	public long getSpeedUPDataLen() {
		return 0L;
	}

	/** Any mode but 0 streams on one connection; the switch gives connects a fresh start. */
	public void setTFWMode(int nMode) {
		m_nTFWMode = nMode;
		m_nFailCount = 0;
		m_nErrCode = 0;
		m_blocked.clear();
		// DNS runs again only when the manager is started and has no addresses; otherwise the old
		// addresses stay, now all unblocked.
		if (m_bStart && m_addrs.isEmpty()) {
			StartDns();
		}
	}

	public int getTFWMode() {
		return m_nTFWMode;
	}

	public void SetParam(String strName, String strValue, String[] strParam) {
		if (strName.equals("agent")) {
			m_strAgent = strValue;
		} else if (strName.equals("cookie")) {
			m_strCookie = strValue;
		} else if (strName.equals("refer")) {
			m_strRefer = strValue;
		} else if (strName.equals("maxconnect")) {
			// The same limit as Task's: 1 to 5, 1 when Base.MaxConnect is 1, kept under OOMState 2.
			if (Base.OOMState != 2) {
				// A non-number throws NumberFormatException; otherwise "8" becomes 5 and "0"
				// becomes 1.
				int n = (Base.MaxConnect == 1) ? 1 : Integer.parseInt(strValue);
				m_nMaxConnects = Math.max(1, Math.min(5, n));
			}
		}
	}

	/** The connection limit in force: 1 in TFW mode or when the server ignores Range. */
	public int OnTime(long tick) {
		if (m_nTFWMode != 0 || !m_bBreakPointValid) {
			return 1;
		}
		return m_nMaxConnects;
	}

	/**
	 * One connection until the file length is known. After connects were given up it asks for
	 * one, so that AsyncStartConnect reports the error.
	 */
	public boolean IsNeedConnect(int[] nNeedNum) {
		if (!m_bStart) {
			return false;
		}
		if (m_nErrCode != 0) {
			nNeedNum[0] = 1;
			return true;
		}
		if (m_addrs.isEmpty()) {
			return false;
		}
		// With limit 3 and one connection open, two more are wanted; before the length is known,
		// at most one connection is wanted.
		int nMax = (m_lFileLen > 0) ? OnTime(0) : 1;
		nNeedNum[0] = nMax - m_conns.size();
		return nNeedNum[0] > 0;
	}

	/** 0 and the new cid, or the error code when connects are given up. */
	public int AsyncStartConnect(int[] ulCid) {
		if (m_nErrCode != 0) {
			return m_nErrCode;
		}
		InetAddress addr = null;
		// Each address is tried once, starting at m_nAddrIndex, and the first one not blocked is
		// taken. With three addresses, index 1 and the second address blocked, the third address
		// is used and the index becomes 0.
		for (int i = 0; i < m_addrs.size() && addr == null; i++) {
			InetAddress a = m_addrs.get((m_nAddrIndex + i) % m_addrs.size());
			if (!m_blocked.contains(IpToInt(a))) {
				addr = a;
				m_nAddrIndex = (m_nAddrIndex + i + 1) % m_addrs.size();
			}
		}
		if (addr == null) {
			// The code stays until AsyncStartHttpMgr, setTFWMode or a data event clears it.
			m_nErrCode = 508;
			return m_nErrCode;
		}
		final Conn c = new Conn();
		c.cid = s_nNextCid.incrementAndGet();
		c.addr = addr;
		// Through a proxy, the resolved addresses belong to the proxy, so the proxy's port is
		// used.
		c.nPort = getIsProxy() ? m_nProxyPort : m_nPort;
		if (!StartWorker(new Runnable() {
			public void run() {
				Connect(c);
			}
		})) {
			m_nErrCode = 508;
			return m_nErrCode;
		}
		// The connection is added only after its worker started, so a failed thread leaves nothing
		// behind to stop.
		m_conns.put(c.cid, c);
		ulCid[0] = c.cid;
		return 0;
	}

	/** Connections connecting or connected and idle. */
	public int getConnectNum() {
		return m_conns.size() - getHttpNum();
	}

	/** Connections transferring. */
	public int getHttpNum() {
		int n = 0;
		for (Conn c : m_conns.values()) {
			if (c.nState == STATE_HTTP) {
				n++;
			}
		}
		return n;
	}

	public boolean IsNeedStartHttp(int[] nNeedNum) {
		int n = 0;
		for (Conn c : m_conns.values()) {
			if (c.nState == STATE_READY) {
				n++;
			}
		}
		nNeedNum[0] = n;
		return n > 0;
	}

	public ConnectInfo PickReadyHttp() {
		for (Conn c : m_conns.values()) {
			if (c.nState == STATE_READY) {
				ConnectInfo info = new ConnectInfo();
				info.ulCid = c.cid;
				return info;
			}
		}
		return null;
	}

	public long getFileLen() {
		return m_lFileLen;
	}

	public void setFileLen(long lFileLen) {
		m_lFileLen = lFileLen;
	}

	/**
	 * Sends GET with Range bytes=start-(end-1) on the connection's worker; end is exclusive, and
	 * an end not above start asks for the rest of the file.
	 */
	public int AsyncStartHttp(ConnectInfo pConnectInfo, long i64Start, long i64End) {
		final Conn c = m_conns.get(pConnectInfo.ulCid);
		if (c == null || c.nState != STATE_READY) {
			m_nErrCode = 505;
			return m_nErrCode;
		}
		// The default port is left out of Host; a proxy gets the absolute URL in the request line,
		// a direct server only the path.
		String strHost = (m_nPort == 80) ? m_strHost : m_strHost + ":" + m_nPort;
		StringBuilder sb = new StringBuilder();
		sb.append("GET ").append(getIsProxy() ? "http://" + strHost + m_strPath : m_strPath)
				.append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(strHost).append("\r\n");
		sb.append("Range: bytes=").append(i64Start).append('-');
		// Start 1000 with end 2000 sends bytes=1000-1999; end 0 sends bytes=1000-.
		if (i64End > i64Start) {
			sb.append(i64End - 1);
		}
		sb.append("\r\n");
		if (m_strAgent != null) {
			sb.append("User-Agent: ").append(m_strAgent).append("\r\n");
		}
		if (m_strCookie != null) {
			sb.append("Cookie: ").append(m_strCookie).append("\r\n");
		}
		if (m_strRefer != null) {
			sb.append("Referer: ").append(m_strRefer).append("\r\n");
		}
		// Connection: close means each socket carries exactly one request and its answer.
		sb.append("Accept: */*\r\nConnection: close\r\n\r\n");
		c.strRequest = sb.toString();
		c.strUrl = m_strUrl;
		// The start is kept for the header checks: a 206 must begin here, and a 200 is accepted
		// only when the start is 0.
		c.lStart = i64Start;
		if (!StartWorker(new Runnable() {
			public void run() {
				Fetch(c);
			}
		})) {
			m_nErrCode = 509;
			return m_nErrCode;
		}
		// The state is set after the thread starts; the worker's events are queued, not run, so
		// the task always sees the HTTP state before them.
		c.nState = STATE_HTTP;
		c.lDataTick = System.currentTimeMillis();
		return 0;
	}

	public HttpInfo PickBadHttp(long tick) {
		for (Conn c : m_conns.values()) {
			// A transfer whose header never arrived also counts, since lDataTick starts when the
			// request is sent.
			if (c.nState == STATE_HTTP && tick - c.lDataTick > BAD_HTTP_TIME) {
				HttpInfo info = new HttpInfo();
				info.ulCid = c.cid;
				return info;
			}
		}
		return null;
	}

	public void SyncStopHttp(HttpInfo pHttp) {
		Conn c = m_conns.get(pHttp.ulCid);
		if (c != null) {
			Stop(c);
		}
	}

	public boolean getIsProxy() {
		return m_strProxyServer != null;
	}

	public String getProxyServer() {
		return m_strProxyServer;
	}

	public int getProxyPort() {
		return m_nProxyPort;
	}

	/** The Host header always names the URL's host, never an address. */
	public boolean IsAddIPToHost() {
		return false;
	}

	/** Keeps the resolved addresses; none means DNS failed (511). */
	public boolean AddHttpLink(String strUrl, String[] hosts, int ipnum) {
		if (ipnum <= 0) {
			m_nErrCode = 511;
			return false;
		}
		m_addrs.clear();
		m_blocked.clear();
		for (int i = 0; i < ipnum; i++) {
			try {
				// The entries are address strings, so getByName parses them without a lookup; an
				// entry that fails is skipped.
				m_addrs.add(InetAddress.getByName(hosts[i]));
			} catch (IOException e) {
				Base.ExceptionMsg = e.toString();
			}
		}
		if (m_addrs.isEmpty()) {
			m_nErrCode = 511;
			return false;
		}
		return true;
	}

	public boolean OnNotifyHttpConnect(int cid) {
		Conn c = m_conns.get(cid);
		// A late connect event for a connection already stopped is ignored.
		if (c == null || c.nState != STATE_CONNECTING) {
			return false;
		}
		c.nState = STATE_READY;
		return true;
	}

	public boolean GetHttpStatInfo(int cid, String[] strIP) {
		Conn c = m_conns.get(cid);
		if (c == null) {
			return false;
		}
		strIP[0] = c.addr.getHostAddress();
		return true;
	}

	/** Drops the connection and counts the failure. */
	public void OnNotifyHttpError(int cid, int reason, int[] APIErr, int[] HttpCode, String[] strIP) {
		Conn c = m_conns.get(cid);
		if (c == null) {
			return;
		}
		HttpCode[0] = c.nHttpCode;
		strIP[0] = c.addr.getHostAddress();
		Stop(c);
		int nErr;
		// The worker's reason is mapped to the code that sticks after MAX_FAILS: connect failures
		// give 508, read failures 509, authentication 506, bad answers 505, or 510 while the
		// length is still unknown.
		if (reason == 20201 || reason == 20301) {
			nErr = 508;
		} else if (reason == 20205 || reason == 20305) {
			nErr = 509;
		} else if (reason == 20601 || reason == 20603) {
			nErr = 506;
		} else if (reason > 20500 && reason < 20600) {
			nErr = (m_lFileLen > 0) ? 505 : 510;
		} else {
			nErr = 505;
		}
		AddFail(nErr);
	}

	/** The redirect's Location, once; then "". */
	public String GetNewLocation(int cid) {
		Conn c = m_conns.get(cid);
		if (c == null || c.strLocation == null || c.bLocationGiven) {
			return "";
		}
		c.bLocationGiven = true;
		return c.strLocation;
	}

	public void OnNotifyHttpRelease(int cid) {
		Conn c = m_conns.get(cid);
		if (c != null) {
			Stop(c);
		}
	}

	/**
	 * False ends the connection: a redirect (later connections use its Location), a 200 to a
	 * range not from 0 (the server ignores Range), or a length other than the one known.
	 */
	public boolean OnNotifyHttpHeader(int cid, int nHttpCode) {
		Conn c = m_conns.get(cid);
		if (c == null) {
			return false;
		}
		if (nHttpCode >= 300 && nHttpCode < 400) {
			// The connection ends in either case; Redirect decides whether later connects need a
			// new DNS lookup.
			Redirect(c);
			return false;
		}
		if (nHttpCode == 200) {
			// Any 200 means the server ignores Range, so from now on a single connection fetches
			// the file.
			m_bBreakPointValid = false;
			// A 200 is usable only for a request from byte 0, because its body is the whole file.
			if (c.lStart > 0) {
				AddFail(505);
				return false;
			}
		}
		// The first answer sets the length and later answers must agree with it: with 1000 known,
		// a total of 1200 fails with 510.
		if (m_lFileLen > 0 && c.lTotal != m_lFileLen) {
			m_bNeedReDownload = true;
			AddFail(510);
			return false;
		}
		m_lFileLen = c.lTotal;
		m_strContentType = c.strContentType;
		return true;
	}

	/** False once the server answered 200 to a range request. */
	public boolean IsHttpBreakPointValid() {
		return m_bBreakPointValid;
	}

	/** True once the server gave a length other than the one known. */
	public boolean IsNeedReDownload() {
		return m_bNeedReDownload;
	}

	public boolean OnNotifyHttpData(int cid, long offset, int len, byte[] data) {
		Conn c = m_conns.get(cid);
		if (c == null || c.nState != STATE_HTTP) {
			return false;
		}
		long now = System.currentTimeMillis();
		c.lDataTick = now;
		m_traffic.UpdateTraffic(len, true, now);
		// Any data shows the server works, so the failure count and the error start over.
		m_nFailCount = 0;
		m_nErrCode = 0;
		return true;
	}

	/** The HTTP status the connection's server answered, 0 before any. */
	public int GetHttpAPIErr(int cid) {
		Conn c = m_conns.get(cid);
		return (c == null) ? 0 : c.nHttpCode;
	}

	/** The address failed to connect: later connects use the others. */
	public void OnNotifyHttpBlock(int cid, int hostip) {
		// The set is keyed by address alone, so every later connect avoids that address.
		m_blocked.add(hostip);
	}

	private void AddFail(int nErr) {
		m_nFailCount++;
		// The error of the third failure in a row sticks: failures 508, 505 and 509 leave 509, and
		// a fourth failure changes nothing.
		if (m_nFailCount >= MAX_FAILS && m_nErrCode == 0) {
			m_nErrCode = nErr;
		}
	}

	/** 0, or 20101 for a bad URL and 20103 for https; the fields change only on success. */
	private int ParseUrl(String strUrl) {
		URL url;
		try {
			url = new URL(strUrl);
		} catch (MalformedURLException e) {
			Base.ExceptionMsg = e.toString();
			return 20101;
		}
		if (url.getProtocol().equalsIgnoreCase("https")) {
			return 20103;
		}
		if (!url.getProtocol().equalsIgnoreCase("http") || url.getHost().length() == 0) {
			return 20101;
		}
		m_strUrl = strUrl;
		m_strHost = url.getHost();
		// getPort is -1 when the URL names no port.
		m_nPort = (url.getPort() < 0) ? 80 : url.getPort();
		// getFile keeps the query string; spaces are escaped because they would split the request
		// line.
		m_strPath = (url.getFile().length() == 0) ? "/" : url.getFile().replace(" ", "%20");
		return 0;
	}

	/** The Location becomes the URL; a new host (without a proxy) needs its own addresses. */
	private void Redirect(final Conn c) {
		String strOldHost = m_strHost;
		int nOldPort = m_nPort;
		// The worker already resolved the Location against the old URL, and it now becomes the URL
		// for every later request.
		int nErr = ParseUrl(c.strLocation);
		if (nErr == 20103) {
			// The event is posted while c is still live, so the task gets the 20103 error for this
			// connection.
			Post(c, new Engine.Event() {
				public void Run(Task task) {
					task.OnNotifyHttpError(c.cid, 20103);
				}
			});
		} else if (nErr != 0) {
			AddFail(501);
		} else if (!getIsProxy() && (!m_strHost.equals(strOldHost) || m_nPort != nOldPort)) {
			// Idle and connecting connections point at the old host and are closed; transfers
			// already running go on.
			for (Conn other : new ArrayList<Conn>(m_conns.values())) {
				if (other.nState != STATE_HTTP) {
					Stop(other);
				}
			}
			StartDns();
		}
	}

	private void Stop(Conn c) {
		// bStop is set before the close, so a worker whose read fails because of the close posts
		// nothing.
		c.bStop = true;
		try {
			c.socket.close();
		} catch (IOException e) {
		}
		m_conns.remove(c.cid);
	}

	private void Post(Conn c, Engine.Event ev) {
		// Handlers look the cid up again, so an event posted just before a stop finds no
		// connection and does nothing.
		if (!c.bStop) {
			Engine.getEngineInstance().PostEvent(m_nTaskID, ev);
		}
	}

	private boolean StartWorker(Runnable r) {
		try {
			Thread t = new Thread(r, "pdown-http");
			t.setDaemon(true);
			t.start();
			return true;
		} catch (OutOfMemoryError e) {
			// A thread that can't be created for lack of memory sets OOMState 2, which also
			// freezes the maxconnect setting.
			Base.OOMState = 2;
			return false;
		}
	}

	/** Resolves the host to connect to (the proxy's when set) and posts its IPv4 addresses. */
	private void StartDns() {
		m_addrs.clear();
		m_blocked.clear();
		final Object token = new Object();
		m_dnsToken = token;
		final String strUrl = m_strUrl;
		final String strHost = getIsProxy() ? m_strProxyServer : m_strHost;
		final int nTaskID = m_nTaskID;
		StartWorker(new Runnable() {
			public void run() {
				List<String> list = new ArrayList<String>();
				try {
					for (InetAddress a : InetAddress.getAllByName(strHost)) {
						// Only IPv4 addresses are kept, because IpToInt and the blocked set handle
						// four bytes.
						if (a instanceof Inet4Address) {
							list.add(a.getHostAddress());
						}
					}
				} catch (IOException e) {
					Base.ExceptionMsg = e.toString();
				}
				final String[] hosts = list.toArray(new String[0]);
				// An empty answer is still posted, so the task learns that the lookup failed.
				if (m_dnsToken == token) {
					Engine.getEngineInstance().PostEvent(nTaskID, new Engine.Event() {
						public void Run(Task task) {
							task.OnNotifyHttpDns(strUrl, hosts, hosts.length);
						}
					});
				}
			}
		});
	}

	/** Worker: connects, or blocks the address and posts the error. */
	private void Connect(final Conn c) {
		try {
			c.socket.connect(new InetSocketAddress(c.addr, c.nPort), CONNECT_TIMEOUT);
			// A read blocks at most 30 s, then fails with SocketTimeoutException, which Fetch maps
			// to 20205.
			c.socket.setSoTimeout(READ_TIMEOUT);
			Post(c, new Engine.Event() {
				public void Run(Task task) {
					task.OnNotifyHttpConnect(c.cid);
				}
			});
		} catch (IOException e) {
			// A connect that failed because Stop closed the socket is not an error.
			if (c.bStop) {
				return;
			}
			Base.ExceptionMsg = e.toString();
			final int reason = (e instanceof SocketTimeoutException) ? 20201 : 20301;
			// The block event is posted before the error, so the address is already blocked when
			// the task handles the error.
			final int ip = IpToInt(c.addr);
			Post(c, new Engine.Event() {
				public void Run(Task task) {
					task.OnNotifyHttpBlock(c.cid, ip);
				}
			});
			PostError(c, reason);
		}
	}

	/** Worker: one request and its answer. */
	private void Fetch(Conn c) {
		int reason;
		try {
			reason = Receive(c);
		} catch (IOException e) {
			if (!c.bStop) {
				Base.ExceptionMsg = e.toString();
			}
			// Timeouts give 20205 and other I/O failures 20305; both count as 509 in
			// OnNotifyHttpError.
			reason = (e instanceof SocketTimeoutException) ? 20205 : 20305;
		} catch (OutOfMemoryError e) {
			Base.OOMState = 2;
			reason = 20305;
		}
		if (reason != 0) {
			PostError(c, reason);
		}
	}

	private void PostError(final Conn c, final int reason) {
		Post(c, new Engine.Event() {
			public void Run(Task task) {
				task.OnNotifyHttpError(c.cid, reason);
			}
		});
	}

	/**
	 * Sends the request, reads the header, posts it, then posts the body in chunks and a release
	 * at its end. Returns 0, or the reason to post as an error.
	 */
	private int Receive(final Conn c) throws IOException {
		OutputStream out = c.socket.getOutputStream();
		// ISO-8859-1 sends each char as one byte, the same way ReadHead reads the answer back.
		out.write(c.strRequest.getBytes("ISO-8859-1"));
		out.flush();
		InputStream in = new BufferedInputStream(c.socket.getInputStream(), DATA_CHUNK);
		String strHead = ReadHead(in);
		if (strHead == null) {
			return 20503;
		}
		// A server may end lines with LF alone, which ReadHead also accepts.
		String[] lines = strHead.split("\r?\n");
		String[] status = lines[0].split(" ");
		if (status.length < 2 || !status[0].startsWith("HTTP/")) {
			return 20503;
		}
		final int nCode;
		try {
			nCode = Integer.parseInt(status[1]);
		} catch (NumberFormatException e) {
			return 20503;
		}
		Map<String, String> head = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				// Names are lower-cased so the lookups below ignore case; a repeated header keeps
				// its last value.
				head.put(lines[i].substring(0, colon).trim().toLowerCase(),
						lines[i].substring(colon + 1).trim());
			}
		}
		c.nHttpCode = nCode;
		if (nCode >= 300 && nCode < 400) {
			String strLocation = head.get("location");
			if (strLocation == null) {
				return 20505;
			}
			try {
				// A relative Location such as "/b" keeps the scheme, host and port of this
				// request.
				c.strLocation = new URL(new URL(c.strUrl), strLocation).toString();
			} catch (MalformedURLException e) {
				return 20505;
			}
			PostHeader(c, nCode);
			return 0;
		}
		if (nCode == 401) {
			return 20601;
		}
		if (nCode == 407) {
			return 20603;
		}
		if (nCode != 200 && nCode != 206) {
			// Other statuses give 20502 for 5xx and 20501 otherwise; both count as 505, or as 510
			// while the length is unknown.
			return (nCode >= 500) ? 20502 : 20501;
		}
		String strEncoding = head.get("content-encoding");
		String strTransfer = head.get("transfer-encoding");
		// Chunked or compressed bodies are refused because the data is written at raw byte
		// offsets.
		if ((strTransfer != null && strTransfer.toLowerCase().contains("chunked"))
				|| (strEncoding != null && !strEncoding.equalsIgnoreCase("identity"))) {
			return 20506;
		}
		long lLen = -1L;
		try {
			if (head.get("content-length") != null) {
				lLen = Long.parseLong(head.get("content-length"));
			}
		} catch (NumberFormatException e) {
			return 20503;
		}
		long lStart = 0L;
		long lTotal = lLen;
		if (nCode == 206) {
			String strRange = head.get("content-range");
			Matcher m = (strRange == null) ? null : CONTENT_RANGE.matcher(strRange);
			if (m == null || !m.matches()) {
				return 20504;
			}
			// Given "bytes 100-199/1000" and no Content-Length, the start is 100, the length 100
			// and the total 1000.
			lStart = Long.parseLong(m.group(1));
			lTotal = m.group(3).equals("*") ? -1L : Long.parseLong(m.group(3));
			if (lLen < 0) {
				lLen = Long.parseLong(m.group(2)) - lStart + 1;
			}
			// A range starting anywhere else would put the data at the wrong offsets.
			if (lStart != c.lStart) {
				return 20504;
			}
		}
		// Without a length the body can only be read to its end, which Task's fallback does.
		if (lLen < 0 || lTotal <= 0) {
			return 20506;
		}
		c.lTotal = lTotal;
		c.strContentType = head.get("content-type");
		PostHeader(c, nCode);
		// A 200 to a range from byte n > 0 carries the whole file from byte 0, so the body is left
		// unread; OnNotifyHttpHeader then answers false for this connection.
		if (nCode == 200 && c.lStart > 0) {
			return 0;
		}
		byte[] buf = new byte[DATA_CHUNK];
		long lOffset = lStart;
		long lRemain = lLen;
		while (lRemain > 0 && !c.bStop) {
			int nLimit = Base.NetworkLimitSpeed;
			// Each pass reads at most one chunk, and under a limit at most one second's worth:
			// with limit 10000 and 50000 bytes left, it reads 10000.
			int nWant = (int) Math.min(lRemain, (nLimit > 0) ? Math.min(buf.length, nLimit) : buf.length);
			int n = 0;
			int r = 0;
			// The chunk is filled unless the stream ends, in which case r is left at -1.
			while (n < nWant && (r = in.read(buf, n, nWant - n)) >= 0) {
				n += r;
			}
			if (n > 0) {
				if (nLimit > 0) {
					// The wait comes before posting, so data reaches the task no faster than the
					// limit shared by all transfers.
					long wait = LimitWait(n, nLimit);
					if (wait > 0) {
						try {
							Thread.sleep(wait);
						} catch (InterruptedException e) {
							// An interrupt ends the transfer quietly, with neither a release nor
							// an error.
							return 0;
						}
					}
				}
				final long lOff = lOffset;
				final int nLen = n;
				// A copy is needed because buf is refilled before the engine thread runs the
				// event.
				final byte[] data = Arrays.copyOf(buf, n);
				Post(c, new Engine.Event() {
					public void Run(Task task) {
						task.OnNotifyHttpData(c.cid, lOff, nLen, data);
					}
				});
				lOffset += n;
				lRemain -= n;
			}
			// A stream that ends before lLen bytes is a broken transfer.
			if (r < 0) {
				return 20305;
			}
		}
		// The release is posted only after the whole range was read; after a stop the loop exits
		// and Post drops the release.
		Post(c, new Engine.Event() {
			public void Run(Task task) {
				task.OnNotifyHttpRelease(c.cid);
			}
		});
		return 0;
	}

	private void PostHeader(final Conn c, final int nCode) {
		Post(c, new Engine.Event() {
			public void Run(Task task) {
				task.OnNotifyHttpHeader(c.cid, nCode);
			}
		});
	}

	/** The header up to the empty line, or null when the answer ends first or is too long. */
	private static String ReadHead(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// A header over 16 KB is refused, so a server that never sends the blank line can't grow
		// the buffer without end.
		while (sb.length() < MAX_HEAD) {
			int b = in.read();
			if (b < 0) {
				return null;
			}
			sb.append((char) b);
			int n = sb.length();
			if ((n >= 4 && sb.substring(n - 4).equals("\r\n\r\n"))
					|| (n >= 2 && sb.substring(n - 2).equals("\n\n"))) {
				// trim removes the closing blank line, so the split gives no empty last line.
				return sb.toString().trim();
			}
		}
		return null;
	}

	/** Milliseconds to wait before handing on len bytes, so that all transfers keep the limit. */
	private static synchronized long LimitWait(int len, int nLimit) {
		// s_lLimitTick is the time by which the bytes already granted will have passed at the
		// limit; a tick in the past restarts from now, so idle time is not saved up.
		long now = System.currentTimeMillis();
		if (s_lLimitTick < now) {
			s_lLimitTick = now;
		}
		long wait = s_lLimitTick - now;
		// With limit 10000 and 5000 bytes granted at time T, the wait is 0 and the tick moves to
		// T+500, so a grant made right after waits 500 ms.
		s_lLimitTick += len * 1000L / nLimit;
		return wait;
	}

	/** The low byte is the first number, as Base.intToIp reads it. */
	private static int IpToInt(InetAddress addr) {
		byte[] b = addr.getAddress();
		return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
	}
}
