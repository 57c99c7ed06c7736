package com.qihoo.pdown.taskmgr;

/**
 * The torrent layout that PieceMgr.LoadTorrent reads: long file length, int piece size, then one
 * 20-byte SHA-1 a piece.
 */
public class CTorrent {
	public static final int TORRENT_MAX_SIZE = 1024 * 1024;
}
