/*
 * Process-wide state as static fields, volatile so a write on one thread is seen on others, plus a
 * class-locked set of file names in use and two helpers. Callers register a name with AddFileName,
 * test it with IsExistFileName and release it with DeleteFileName. LoadMemFile reads the resume
 * header and bitmap and fills caller-supplied one-element arrays as out parameters.
 */
package com.qihoo.pdown.uitls;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

/**
 * The engine's shared settings and statistics, the registry of file names in use, and the
 * .temp! resume file format: int version (1), int bitmap length, long file length, then the
 * piece bitmap.
 */
public class Base {

	public static final int MEMFILE_VERSION = 1;
	/**
	 * Header size in bytes: int version (4) + int bitmap length (4) + long file length (8) = 16.
	 */
	public static final int MEMFILE_HEADER = 16;

	public static volatile boolean openlog = false;
	/** 2 after an OutOfMemoryError was caught. */
	public static volatile int OOMState = 0;
	public static volatile int Android_OSVersion = 0;
	/** Seconds without data before a task times out; 0 turns the check off. */
	public static volatile int taskTimeout = 0;
	public static volatile int natModel = 0;
	public static volatile int MaxConnect = 5;
	/** Bytes per second all HTTP transfers may take together; 0 means no limit. */
	public static volatile int NetworkLimitSpeed = 0;
	public static final String PdownVersion = "1.0";
	public static volatile String MainVersion = "";
	public static volatile long sumDownLen = 0L;
	/** Engine waits that ended without an event, and events delivered. */
	public static volatile int msgTimeout = 0;
	public static volatile int msgValue = 0;
	public static volatile int MaxDiskDequeSize = 0;
	public static volatile int MaxTaskDequeSize = 0;
	public static volatile int MaxcacheDatasize = 0;
	public static volatile String ExceptionMsg = "";

	/**
	 * A set, so adding a name twice stores it once and a single DeleteFileName removes it.
	 */
	private static final Set<String> s_FileNames = new HashSet<String>();

	public static synchronized void AddFileName(String strFileName) {
		s_FileNames.add(strFileName);
	}

	public static synchronized boolean IsExistFileName(String strFileName) {
		return s_FileNames.contains(strFileName);
	}

	public static synchronized void DeleteFileName(String strFileName) {
		s_FileNames.remove(strFileName);
	}

	/** The low byte is the first number: 0x0100007f gives "127.0.0.1". */
	public static String intToIp(int ip) {
		// Each & 0xFF drops sign bits from the arithmetic shift, so a negative int still gives
		// four parts from 0 to 255.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}

	/**
	 * Reads the .temp! file into bitmap; bitLen[0] gets the bitmap length and fileLen[0] the file
	 * length. Returns the version, 0 when the file is unreadable or malformed.
	 */
	public static int LoadMemFile(String strPath, byte[] bitmap, int[] bitLen, long[] fileLen) {
		try {
			RandomAccessFile file = new RandomAccessFile(strPath, "r");
			try {
				int version = file.readInt();
				int len = file.readInt();
				long length = file.readLong();
				// The bitmap must fit the caller's buffer, so the caller sizes bitmap before the
				// call; a zero or negative length in the header also rejects the file.
				if (version != MEMFILE_VERSION || len <= 0 || len > bitmap.length || length <= 0) {
					return 0;
				}
				// A file shorter than len makes readFully throw EOFException, which the outer
				// catch turns into 0.
				file.readFully(bitmap, 0, len);
				// The out arrays are written only on success; every failure path leaves them as
				// they were.
				bitLen[0] = len;
				fileLen[0] = length;
				return version;
			} finally {
				// Runs on the early return 0 as well, so a rejected header never leaves the file
				// open.
				file.close();
			}
		} catch (Exception e) {
			// Keeps the text of the last failure, for example a FileNotFoundException when no
			// resume file exists.
			ExceptionMsg = e.toString();
			return 0;
		}
	}
}
