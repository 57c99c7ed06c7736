/*
 * Formats java.util.logging records as single lines for the log files.
 */
package com.qihoo.appstore.dllib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, message.
 */
public class MySimpleFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe; the
        // time is shown in the device's default zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()));
        return time + " " + record.getLevel() + " " + formatMessage(record) + "\n";
    }
}
