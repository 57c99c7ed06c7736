/*
 * Keeps one HTTP proxy host and port, refreshed by ResetProxy from the JVM's standard proxy system
 * properties. The getters report the last refresh; every method locks the instance, so a reader
 * never sees a host from one refresh with a port from another.
 */
package com.qihoo.pdown.taskmgr;

/**
 * The current HTTP proxy, from the http.proxyHost and http.proxyPort system properties.
 */
public class ProxyMgr {
	private String m_strProxyServer = null;
	private int m_nProxyPort = 0;

	public synchronized void ResetProxy() {
		String host = System.getProperty("http.proxyHost");
		int port = 80;
		// Port falls back to 80 when the property is missing or not a number, and it is stored
		// even when no host is set.
		try {
			port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
		} catch (NumberFormatException e) {
		}
		m_strProxyServer = (host == null || host.length() == 0) ? null : host;
		m_nProxyPort = port;
	}

	public synchronized boolean getIsProxy() {
		return m_strProxyServer != null;
	}

	public synchronized String getProxyServer() {
		return m_strProxyServer;
	}

	public synchronized int getProxyPort() {
		return m_nProxyPort;
	}
}
