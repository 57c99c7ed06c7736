/*
 * Wraps one log string and hands it to SaveLogUtil.postLog as a non-user call, so it is sent only
 * when the stored post day differs from today's day of month. Any exception from sending is caught
 * and only written to the debug log.
 */
package com.qihoo.appstore.dllib.dllog;

import android.content.Context;

import com.qihoo.appstore.dllib.util.MyLogger;

class SaveLogTask {

    public static final String tag = "SaveLogTask";
    private final Context ctx;
    private final String log;

    public SaveLogTask(Context context, String log) {
        this.ctx = context;
        this.log = log;
    }

    /**
     * Runs on the caller's thread; no thread is started here.
     */
    protected void execute() {

        try {
            SaveLogUtil.postLog(ctx, false, log);
        } catch (Exception e) {
            if (MyLogger.DEBUG) {
                MyLogger.d(tag, "stat manager" + e.getMessage());
            }
        }

    }
}
