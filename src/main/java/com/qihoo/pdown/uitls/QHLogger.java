/*
 * Static pass-through: info and severe hand the message unchanged to MyLogger's methods of the
 * same name.
 */
package com.qihoo.pdown.uitls;

import com.qihoo.appstore.dllib.util.MyLogger;

/**
 * The engine's log, written through MyLogger.
 */
public class QHLogger {

	public static void info(String msg) {
		MyLogger.info(msg);
	}

	public static void severe(String msg) {
		MyLogger.severe(msg);
	}
}
