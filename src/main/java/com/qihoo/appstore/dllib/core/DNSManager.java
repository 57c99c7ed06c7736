/*
 * Looks up a host's address over HTTP instead of the system resolver. getIPByHostname sends one
 * GET through the caller's AndroidHttpClient, reads the text body and picks the first entry shaped
 * like a dotted quad.
 */
package com.qihoo.appstore.dllib.core;

import com.qihoo.appstore.dllib.util.MyLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;

/**
 * Resolves a host name through an HTTP DNS service: GET URL?dn=host answers plain text, the
 * addresses separated by ';'.
 */
public class DNSManager {

    /** The HTTP DNS service. */
    public static String URL = "http://httpdns.example/d";

    /**
     * Returns the first IPv4 address in the service's answer, or null on any failure.
     */
    public static String getIPByHostname(String host, AndroidHttpClient client) {
        HttpGet request = null;
        try {
            // The host is URL-encoded so that a name with reserved characters stays one query
            // value.
            request = new HttpGet(URL + "?dn=" + URLEncoder.encode(host, "UTF-8"));
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            for (String ip : EntityUtils.toString(response.getEntity()).split(";")) {
                ip = ip.trim();
                if (ip.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
                    return ip;
                }
            }
        } catch (Exception e) {
            MyLogger.w("DNSManager", "HTTP DNS failed for " + host + ": " + e);
        } finally {
            if (request != null) {
                // Aborting releases the connection whether or not the body was read, including
                // after the early return on a non-200 status.
                request.abort();
            }
        }
        return null;
    }
}
