/*
 * Checks and holds a torrent blob. Parse reads the 12-byte header, requires the length to hold
 * exactly one hash per piece, and keeps the hash bytes; GetPieceHash copies one hash out.
 */
package com.qihoo.pdown.taskmgr;

import java.nio.ByteBuffer;

/**
 * The torrent layout that PieceMgr.LoadTorrent reads: long file length, int piece size, then one
 * 20-byte SHA-1 a piece (big-endian numbers).
 */
public class CTorrent {
	public static final int TORRENT_MAX_SIZE = 1024 * 1024;
	public static final int HASH_SIZE = 20;

	long m_lFileLen;
	int m_nPieceSize;
	int m_nPieceNum;
	byte[] m_hashes;

	/** Returns the torrent in the first nLen bytes of pBuffer, or null when it is malformed. */
	public static CTorrent Parse(byte[] pBuffer, int nLen) {
		if (pBuffer == null || nLen < 12 || nLen > TORRENT_MAX_SIZE || nLen > pBuffer.length) {
			return null;
		}
		ByteBuffer buf = ByteBuffer.wrap(pBuffer, 0, nLen);
		CTorrent torrent = new CTorrent();
		torrent.m_lFileLen = buf.getLong();
		torrent.m_nPieceSize = buf.getInt();
		if (torrent.m_lFileLen <= 0 || torrent.m_nPieceSize <= 0) {
			return null;
		}
		// Ceiling division: a 1000-byte file in 300-byte pieces has 4 pieces, so the blob must be
		// 12 + 4 * 20 = 92 bytes.
		long lPieces = (torrent.m_lFileLen + torrent.m_nPieceSize - 1) / torrent.m_nPieceSize;
		// This is computed in long so a huge piece count can't overflow before the comparison;
		// because nLen is at most 1 MB, a match also means the int cast below fits.
		if (12 + lPieces * HASH_SIZE != nLen) {
			return null;
		}
		torrent.m_nPieceNum = (int) lPieces;
		torrent.m_hashes = new byte[nLen - 12];
		buf.get(torrent.m_hashes);
		return torrent;
	}

	/** The SHA-1 of piece nIndex, or null when there is no such piece. */
	public byte[] GetPieceHash(int nIndex) {
		if (nIndex < 0 || nIndex >= m_nPieceNum) {
			return null;
		}
		byte[] hash = new byte[HASH_SIZE];
		System.arraycopy(m_hashes, nIndex * HASH_SIZE, hash, 0, HASH_SIZE);
		return hash;
	}
}
