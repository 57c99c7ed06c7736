/*
 * A checked exception that pairs a final download status with a message and an optional cause; it
 * is thrown to end a download.
 */
package com.qihoo.appstore.dllib.core;

/**
 * Ends a download with mFinalStatus as its status.
 */
public class StopRequest extends Exception {
    private static final long serialVersionUID = 1L;

    public int mFinalStatus;

    public StopRequest(int status, String message) {
        super(message);
        mFinalStatus = status;
    }

    public StopRequest(int status, String message, Throwable cause) {
        super(message, cause);
        mFinalStatus = status;
    }
}
