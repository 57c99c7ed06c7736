/*
 * Derives the piece count from a file length, rounding up so a partial last piece counts: 600000
 * bytes gives (600000 + 262143) / 262144 = 3 pieces.
 */
package com.qihoo.pdown.taskmgr;

/**
 * The piece layout of a file: 256 KiB pieces, the last one shorter.
 */
public class PieceInfo {
	public static final int PIECE_SIZE = 256 * 1024;

	private int m_nPieceNum = 0;

	public void Reset(long lFileLen) {
		m_nPieceNum = (int) ((lFileLen + PIECE_SIZE - 1) / PIECE_SIZE);
	}

	public int GetPieceNum() {
		return m_nPieceNum;
	}

	public int GetPieceSize() {
		return PIECE_SIZE;
	}
}
