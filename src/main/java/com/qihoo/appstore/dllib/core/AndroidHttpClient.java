/*
 * Wraps a DefaultHttpClient behind a small API. newInstance builds the params with the user agent,
 * execute sends a GET over pooled connections, and close shuts down the connection manager, which
 * ends every connection it holds.
 */
package com.qihoo.appstore.dllib.core;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

/**
 * An HTTP client on httpclient 4.5. Its params carry the user agent; what callers set on
 * getParams() (proxy, timeouts, redirecting) applies to every later request.
 */
@SuppressWarnings("deprecation")
public class AndroidHttpClient {

    private final DefaultHttpClient mClient;

    private AndroidHttpClient(HttpParams params) {
        // A pooling manager, unlike the single-connection default, lets requests from several
        // threads share this client.
        mClient = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(params);
    }

    public HttpParams getParams() {
        return mClient.getParams();
    }

    public HttpResponse execute(HttpGet request) throws IOException {
        // The caller must consume or abort the response entity to give its connection back to the
        // pool, as DNSManager does with abort.
        return mClient.execute(request);
    }

    public void close() {
        mClient.getConnectionManager().shutdown();
    }
}
