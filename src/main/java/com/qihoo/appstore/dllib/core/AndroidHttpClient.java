package com.qihoo.appstore.dllib.core;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;

import java.io.IOException;

public class AndroidHttpClient {
    public static AndroidHttpClient newInstance(String userAgent, Context context) { throw new UnsupportedOperationException("not written yet"); }
    public HttpParams getParams() { throw new UnsupportedOperationException("not written yet"); }
    public HttpResponse execute(HttpGet request) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public void close() { throw new UnsupportedOperationException("not written yet"); }
}
