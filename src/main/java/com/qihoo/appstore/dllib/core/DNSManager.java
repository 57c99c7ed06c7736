package com.qihoo.appstore.dllib.core;

public class DNSManager {
    public static String getIPByHostname(String host, AndroidHttpClient client) { throw new UnsupportedOperationException("not written yet"); }
}
