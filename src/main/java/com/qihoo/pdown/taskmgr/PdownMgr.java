package com.qihoo.pdown.taskmgr;

/**
 * Parses a plain http(s) URL (download type 2) or a pdown:// link of key=value pairs joined by
 * '|': http (the URL), len, hash (SHA-1 hex of the whole file) and p2p (max peers). Bit 2 of the
 * type is HTTP, bit 1 is P2P, which needs hash and len.
 */
public class PdownMgr {
	private int m_nDownType = 0;
	private String m_strHttpUrl = "";
	private String m_strFileHash = "";
	private long m_lFileLen = 0L;
	private int m_nP2PMaxConn = 0;

	public boolean ParsePdown(String strPdown) {
		m_nDownType = 0;
		m_strHttpUrl = "";
		m_strFileHash = "";
		m_lFileLen = 0L;
		m_nP2PMaxConn = 0;
		// Only outer whitespace is trimmed, and the prefix test is case-sensitive, so any other
		// text becomes the URL as it stands.
		String s = strPdown.trim();
		if (!s.startsWith("pdown://")) {
			m_strHttpUrl = s;
		} else {
			for (String pair : s.substring("pdown://".length()).split("\\|")) {
				int eq = pair.indexOf('=');
				// A pair with no '=' or with an empty key is skipped; a repeated key overwrites
				// the earlier value.
				if (eq <= 0) {
					continue;
				}
				String key = pair.substring(0, eq).trim();
				String value = pair.substring(eq + 1).trim();
				// A len or p2p that is not a number is dropped, leaving that field at 0 while the
				// other pairs still parse.
				try {
					if (key.equals("http")) {
						m_strHttpUrl = value;
					} else if (key.equals("len")) {
						m_lFileLen = Long.parseLong(value);
					} else if (key.equals("hash")) {
						m_strFileHash = value.toLowerCase();
					} else if (key.equals("p2p")) {
						m_nP2PMaxConn = Integer.parseInt(value);
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		if (m_strHttpUrl.length() > 0) {
			m_nDownType |= 2;
		}
		// P2P needs both fields, so hash set with len=0 and no http gives type 0 and a false
		// return.
		if (m_strFileHash.length() > 0 && m_lFileLen > 0) {
			m_nDownType |= 1;
		}
		return m_nDownType != 0;
	}

	public int GetDownloadType() {
		return m_nDownType;
	}

	public String GetHttpUrl() {
		return m_strHttpUrl;
	}

	public boolean IsHttps() {
		return m_strHttpUrl.toLowerCase().startsWith("https:");
	}

	public String GetFileHash() {
		return m_strFileHash;
	}

	public long GetFileLength() {
		return m_lFileLen;
	}

	public int GetP2PMaxConn() {
		return m_nP2PMaxConn;
	}
}
