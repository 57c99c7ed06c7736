/*
 * Writes text log lines to a single file through java.util.logging, while also starting the
 * download engine during setup. Init builds the log-file path and, through setLogingProperties,
 * replaces any previous logger. A disabled setup leaves no logger, and then severe, info and
 * warning drop every message and return -1. The short tag-based methods prefix the tag and route
 * to info or warning. All state is held in static fields, so one configuration is shared by the
 * whole process.
 */
package com.qihoo.appstore.dllib.util;

import android.content.Context;

import com.qihoo.pdown.taskmgr.Engine;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyLogger {
	private static Logger logger = null;
	private static String LogFile;
    public static boolean DEBUG = false;
    public static String version = "v1.0";

	private static Level my_Level;

	public static boolean Init(Context context,String strLogPath,boolean bEnableLog,String version)
    {
        Engine engine = Engine.getEngineInstance();
        // Runs outside the try block, so an exception from the engine setup reaches the caller
        // instead of being logged.
        engine.Init(strLogPath,bEnableLog,version,context.getApplicationContext());
        try {
            DEBUG = bEnableLog;
            // An empty path leaves LogFile at its earlier value. "/sdcard/log" becomes
            // "/sdcard/log/ZSDLLog.txt", and "/sdcard/log/" gives the same result without doubling
            // the separator.
            if (strLogPath.length() > 0)
            {
                if (strLogPath.endsWith("\\") || strLogPath.endsWith("/")){
                    LogFile = strLogPath + "ZSDLLog.txt";
                }
                else
                {
                    LogFile = strLogPath + "/ZSDLLog.txt";
                }
            }

            if (bEnableLog)
            {
                setLogingProperties(LogFile, Level.FINE);
            }
            else{
                    setLogingProperties(LogFile, Level.OFF);
            }

        } catch (Exception ex) {
            StringWriter out = new StringWriter();
            ex.printStackTrace(new PrintWriter(out));
            severe("Engine Init exception!" + out.toString());
        }
        // Logs the version parameter, not the static version field, and the method returns true on
        // every path that reaches this line.
        info("ZSDLVer:" + version);
        return true;
    }


	public static synchronized int severe(String string)
	{
		// Returns -1 when the message is dropped. A return of 0 means the message was passed to
		// the logger, whose level may still filter it.
		if(logger == null || Level.OFF == my_Level || string == null || string.length() == 0){
			return (-1);
		}

		logger.severe(string);

		return (0);
	}

	public static synchronized int info(String string)
	{
		if(logger == null || Level.OFF == my_Level || string == null || string.length() == 0){
			return (-1);
		}

		logger.info(string);

		return (0);
	}

	public static synchronized int warning(String string)
	{
		if(logger == null || Level.OFF == my_Level || string == null || string.length() == 0){
			return (-1);
		}

		logger.warning(string);

		return (0);
	}

	public static synchronized void Uninit()
	{
		if(logger != null)
		{
			Handler[] handlerArray = logger.getHandlers();
		    for (Handler handler: handlerArray)
		    {
		      handler.close();
		      logger.removeHandler(handler);
		    }
		}

		logger = null;
	}

	public static synchronized void setLogingProperties(String logPath,Level logLevel)
	{
		// The file of an earlier call is released first, so a new call neither keeps it open nor
		// adds a second handler to the same logger.
		Uninit();
		my_Level = logLevel;
		// OFF leaves no logger, and the logging methods then drop everything.
		if(Level.OFF == my_Level){
			logger = null;
			return;
		}

		File fileOrg = new File(logPath);
		File fileParent = fileOrg.getParentFile();
		if(!fileParent.exists())
		{
			fileParent.mkdirs();
		}
		// Loggers are cached by name, so the same path yields the same logger object. This is why
		// Uninit has to strip the old handlers first.
		logger = Logger.getLogger(logPath);
		FileHandler fh;
		try
		{
			logger.setLevel(logLevel);
			// Uses a single file capped at 10 MiB and appends to any existing content instead of
			// truncating it.
			fh = new FileHandler(logPath, 10 * 1024 * 1024, 1, true);
			logger.addHandler(fh);
			fh.setFormatter(new MySimpleFormatter());
		}
		catch (SecurityException e)
		{
			// If the file handler cannot be created, the logger stays in place without it, and
			// this record goes only to the logger's parent handlers.
			logger.log(Level.SEVERE, "QHLogger SecurityException", e);
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "QHLogger IOException", e);
		}
	}

    /**
     * i, v and d all write at INFO level.
     */
    public static void i(String tag,String string)
    {
        info(tag+":\t"+string);
    }
    public static void v(String tag,String string)
    {
        info(tag+":\t"+string);
    }
    public static void d(String tag,String string)
    {
        info(tag+":\t"+string);
    }
    public static void w(String tag,String string)
    {
        warning(tag+":\t"+string);
    }
    public static void w(String tag,String string,Throwable e)
    {
        // The stack trace goes to standard error, while the log line carries only the throwable's
        // toString.
        e.printStackTrace();
        warning(tag + ":\t" + string+":\t"+e.toString());
    }
}
