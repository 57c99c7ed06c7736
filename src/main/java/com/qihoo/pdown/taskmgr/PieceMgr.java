/*
 * Tracks, per piece, the owning connection and the bytes written, so HTTP ranges and P2P slices
 * never overlap. Before SetFileSize the piece arrays are null and m_nPieceNum is 0, so every
 * per-piece loop and index check does nothing. Only AllocRange's open range works then. Both write
 * paths feed Credit, which fills pieces and marks them done through SetDone. CancelCID and a
 * failed hash go through FreePiece, which takes a piece's bytes back. m_nErrcode holds the reason
 * for the last false from the alloc and write calls.
 */
package com.qihoo.pdown.taskmgr;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Shares a task's file among its connections. The file is cut into 256 KiB pieces; an HTTP
 * connection gets a byte range of whole pieces (end exclusive), a P2P connection gets 16 KiB
 * slices of a piece. A piece is done only when all its bytes are written; a cancelled
 * connection's unfinished pieces go back free whole. One PieceMgr a task, used under the engine
 * lock, so it is not thread-safe.
 */
public class PieceMgr {
	public static final int SLICE_SIZE = 16 * 1024;
	/**
	 * 16 slices a piece, so a piece's slice state fits in the low 16 bits of an int mask, and i *
	 * SLICES + s numbers a slice across the file.
	 */
	private static final int SLICES = PieceInfo.PIECE_SIZE / SLICE_SIZE;

	/** No piece or range to give. */
	public static final int ERR_NO_PIECE = 311;
	/** The slice is written already. */
	public static final int ERR_SLICE_DONE = 315;
	/** The connection's range, or its slices, are complete. */
	public static final int ERR_RANGE_DONE = 316;
	/** The connection holds no range or slice where the data falls. */
	public static final int ERR_NOT_ALLOC = 317;

	/**
	 * Owner value of an unheld piece; SetDone also sets done pieces back to it.
	 */
	private static final int FREE = -1;

	private int m_nTaskID;
	private int m_nErrcode = 0;
	private int m_nHttpMinPiece = 1;
	private int m_nP2pWinRange = 1;
	private int m_nMaxConnects = 1;

	private long m_lFileSize = 0L;
	private PieceInfo m_pieceInfo = new PieceInfo();
	private int m_nPieceNum = 0;
	// Per piece: the connection working on it (FREE when none), the bytes written, the P2P
	// slices written and asked for (bit masks), and whether it came from the resume file.
	private BitField m_finBits = null;
	private int[] m_owner;
	private int[] m_written;
	private int[] m_sliceDone;
	private int[] m_sliceReq;
	private boolean[] m_restored;
	/**
	 * Number of set bits in m_finBits, kept in step by SetDone and ClrPieceAvail so
	 * IsFileDownloaded needs no scan.
	 */
	private int m_nDoneCount = 0;

	private long m_lDownLen = 0L;
	private long m_lRestoreLen = 0L;
	/**
	 * m_lP2SLen and m_lP2PLen sum bytes taken in by WriteRange and WriteSlice; unlike m_lDownLen
	 * they are never reduced when a piece is freed.
	 */
	private long m_lP2SLen = 0L;
	private long m_lP2PLen = 0L;

	private CTorrent m_torrent = null;
	/**
	 * LinkedHashMap keeps first-insertion order, so AllocRange splits the earliest of equally long
	 * ranges and FindHungryP2P lists cids in that order.
	 */
	private LinkedHashMap<Integer, CidPcb> m_cids = new LinkedHashMap<Integer, CidPcb>();

	public PieceMgr(int nTaskID) {
		m_nTaskID = nTaskID;
	}

	public void Init() {
		// Only the connection table is cleared; piece owners and counters stay as they are.
		m_cids.clear();
	}

	public void UnInit() {
		CancelAllCID();
		m_cids.clear();
	}

	/** The smallest half, in pieces, that a split of a running range may leave. */
	public void SetHttpMinPiece(int nPieces) {
		m_nHttpMinPiece = Math.max(1, nPieces);
	}

	/** How many slice requests a P2P connection may have outstanding. */
	public void SetP2pWinRange(int nRange) {
		m_nP2pWinRange = Math.max(1, nRange);
	}

	public void setMaxConnects(int nMaxConnects) {
		m_nMaxConnects = Math.max(1, nMaxConnects);
	}

	/**
	 * Sets the size once; a later call is ignored. The open range given before it becomes
	 * [0, size), keeping the bytes written so far.
	 */
	public void SetFileSize(long lFileSize) {
		// Zero or negative sizes are ignored too.
		if (m_lFileSize > 0L || lFileSize <= 0L) {
			return;
		}
		m_lFileSize = lFileSize;
		m_pieceInfo.Reset(lFileSize);
		m_nPieceNum = m_pieceInfo.GetPieceNum();
		m_finBits = new BitField(m_nPieceNum);
		m_owner = new int[m_nPieceNum];
		Arrays.fill(m_owner, FREE);
		m_written = new int[m_nPieceNum];
		m_sliceDone = new int[m_nPieceNum];
		m_sliceReq = new int[m_nPieceNum];
		m_restored = new boolean[m_nPieceNum];
		// An open range (end -1) from the time the size was unknown now owns every piece. Its
		// bytes went straight into m_lDownLen, so they are taken off and credited again piece by
		// piece.
		for (CidPcb pcb : m_cids.values()) {
			if (pcb.m_bRange && pcb.m_lEnd < 0L) {
				pcb.m_lEnd = lFileSize;
				for (int i = 0; i < m_nPieceNum; i++) {
					m_owner[i] = pcb.m_nCid;
				}
				// Bytes past the size are dropped: pos 600000 with size 500000 credits 0..500000,
				// fills both pieces and leaves pos at 500000, so the next WriteRange reports range
				// done.
				long lPos = Math.min(pcb.m_lPos, lFileSize);
				m_lDownLen -= pcb.m_lPos;
				pcb.m_lPos = 0L;
				Credit(0L, lPos);
				pcb.m_lPos = lPos;
			}
		}
	}

	public long GetFileSize() {
		return m_lFileSize;
	}

	public int GetPieceNum() {
		return m_nPieceNum;
	}

	public int GetPieceSize() {
		return m_pieceInfo.GetPieceSize();
	}

	public int GetBitLength() {
		// One bit a piece, rounded up to whole bytes: 3 pieces need 1 byte, 9 need 2.
		return (m_nPieceNum + 7) / 8;
	}

	/** The live bitfield of done pieces (null while the size is unknown). */
	public byte[] GetFinBitfield() {
		return m_finBits == null ? null : m_finBits.GetBits();
	}

	/** Bytes written in this run and still counted (a freed piece's bytes are taken off). */
	public long GetDownLength() {
		return m_lDownLen;
	}

	public long GetRestoreLength() {
		return m_lRestoreLen;
	}

	public void SetRestoreLength(long lRestoreLen) {
		m_lRestoreLen = lRestoreLen;
	}

	public long GetP2PDownLength() {
		return m_lP2PLen;
	}

	public long GetP2SDownLength() {
		return m_lP2SLen;
	}

	/** Marks a piece of the resume file done; the caller sets the restore length. */
	public void RestoreBitfield(int nIndex) {
		// Out-of-range and already done indexes are skipped, so m_nDoneCount counts each piece
		// once.
		if (nIndex >= 0 && nIndex < m_nPieceNum && !m_finBits.IsSet(nIndex)) {
			SetDone(nIndex);
			// Lets ClrPieceAvail take this piece's length back off m_lRestoreLen if its hash later
			// fails.
			m_restored[nIndex] = true;
		}
	}

	/** Marks the pieces set in bitmap[nStart, nStart + nLen) done and adds their length. */
	public void RestoreBitfield(byte[] bitmap, int nStart, int nLen) {
		// Bits are read most significant first: 0x80 of the first byte is piece 0 and 0x01 is
		// piece 7. The loop stops at the piece count or at the nLen bytes, whichever comes first.
		for (int i = 0; i < m_nPieceNum && i / 8 < nLen; i++) {
			if ((bitmap[nStart + i / 8] & (0x80 >> (i % 8))) != 0 && !m_finBits.IsSet(i)) {
				RestoreBitfield(i);
				// The last piece adds its shorter length.
				m_lRestoreLen += PieceLen(i);
			}
		}
	}

	public boolean IsFileDownloaded() {
		return m_lFileSize > 0L && m_nDoneCount == m_nPieceNum;
	}

	public int getErrcode() {
		return m_nErrcode;
	}

	public boolean InitCID(int cid, String strIP, int nPort) {
		// A known cid is cancelled first, so its unfinished pieces go free before the new record
		// replaces the old one.
		CancelCID(cid);
		m_cids.put(cid, new CidPcb(cid, eP2pType.eP2pTypeHttp, strIP, nPort, 0));
		return true;
	}

	public boolean InitCID(int cid, String strIP, int nPort, byte[] peerID, int nPeerIDLen,
			int nConnType, int nVersion) {
		CancelCID(cid);
		// The window size is passed as it is now; a later SetP2pWinRange does not reach this
		// record through this call.
		m_cids.put(cid, new CidPcb(cid, eP2pType.eP2pTypeTcp, strIP, nPort, m_nP2pWinRange));
		return true;
	}

	/** Frees the connection's unfinished pieces; the connection stays known. */
	public void CancelCID(int cid) {
		CidPcb pcb = m_cids.get(cid);
		if (pcb == null) {
			return;
		}
		// An open range's bytes sit only in m_lDownLen, with no piece holding them, so they come
		// off here; a sized range's bytes come off through FreePiece.
		if (pcb.m_bRange && pcb.m_lEnd < 0L) {
			m_lDownLen -= pcb.m_lPos;
		}
		pcb.m_bRange = false;
		pcb.m_slices.clear();
		// Done pieces already have owner FREE from SetDone, so finished work is never freed here.
		for (int i = 0; i < m_nPieceNum; i++) {
			if (m_owner[i] == cid) {
				FreePiece(i);
			}
		}
	}

	public void CancelAllCID() {
		for (Integer cid : m_cids.keySet()) {
			CancelCID(cid);
		}
	}

	public CidPcb GetCidPcbInfo(int cid) {
		return m_cids.get(cid);
	}

	/**
	 * Gives cid a range [i64Start[0], i64End[0]) of whole pieces: a share of the first free run,
	 * split among the connections the limit still allows, or, when nothing is free, the second
	 * half of the largest running range. While the size is unknown it gives the one open range,
	 * 0 to 0.
	 */
	public boolean AllocRange(int cid, long[] i64Start, long[] i64End) {
		m_nErrcode = 0;
		CidPcb pcb = m_cids.get(cid);
		if (pcb == null) {
			InitCID(cid, null, 0);
			pcb = m_cids.get(cid);
		}
		// Any earlier range or slices of this cid are released first, so the cid is never counted
		// in nRunning.
		CancelCID(cid);
		int nRunning = 0;
		for (CidPcb p : m_cids.values()) {
			if (p.m_bRange) {
				nRunning++;
			}
		}
		// With the size unknown, only one connection may run, and its record holds end -1 while 0
		// to 0 is returned.
		if (m_lFileSize == 0L) {
			if (nRunning > 0) {
				m_nErrcode = ERR_NO_PIECE;
				return false;
			}
			SetRange(pcb, 0L, -1L);
			i64Start[0] = 0L;
			i64End[0] = 0L;
			return true;
		}
		int nFirst = 0;
		while (nFirst < m_nPieceNum && !IsFree(nFirst)) {
			nFirst++;
		}
		int nEnd;
		if (nFirst < m_nPieceNum) {
			int nRunEnd = nFirst;
			while (nRunEnd < m_nPieceNum && IsFree(nRunEnd)) {
				nRunEnd++;
			}
			// Shares are rounded up. A 10-piece run with a limit of 4 and 1 running gives 3
			// shares, so (10 + 2) / 3 = 4 pieces.
			int nShares = Math.max(1, m_nMaxConnects - nRunning);
			nEnd = nFirst + (nRunEnd - nFirst + nShares - 1) / nShares;
		} else {
			// Split the running range with the most pieces left, counting its current piece.
			CidPcb best = null;
			int nBestLeft = 0;
			for (CidPcb p : m_cids.values()) {
				// m_lEnd > 0 leaves out the open range.
				if (p.m_bRange && p.m_lEnd > 0L) {
					int nLeft = PieceAt(p.m_lEnd - 1) + 1 - PieceAt(p.m_lPos);
					if (nLeft > nBestLeft) {
						best = p;
						nBestLeft = nLeft;
					}
				}
			}
			// Each half must keep at least m_nHttpMinPiece pieces, so a range with fewer than
			// twice that left is not split.
			if (best == null || nBestLeft < 2 * m_nHttpMinPiece) {
				m_nErrcode = ERR_NO_PIECE;
				return false;
			}
			// With pos in piece 4 and end in piece 13, 10 pieces are left and the split starts at
			// 4 + 5 = 9. The donor keeps pieces 4..8 and this cid gets 9..13.
			nFirst = PieceAt(best.m_lPos) + (nBestLeft + 1) / 2;
			nEnd = PieceAt(best.m_lEnd - 1) + 1;
			// The donor's shorter end makes its WriteRange clip at the split and report done
			// there; the loop below moves the pieces to cid.
			best.m_lEnd = (long) nFirst * GetPieceSize();
		}
		for (int i = nFirst; i < nEnd; i++) {
			m_owner[i] = cid;
		}
		SetRange(pcb, (long) nFirst * GetPieceSize(),
				Math.min((long) nEnd * GetPieceSize(), m_lFileSize));
		i64Start[0] = pcb.m_lStart;
		i64End[0] = pcb.m_lEnd;
		return true;
	}

	/**
	 * Records [i64Start, i64End) written by cid; bytes past its range end are ignored. Returns
	 * false with 316 once the range is complete.
	 */
	public boolean WriteRange(int cid, long i64Start, long i64End) {
		m_nErrcode = 0;
		CidPcb pcb = m_cids.get(cid);
		// Data may overlap bytes already counted but may not leave a gap after m_lPos; only the
		// part past m_lPos counts.
		if (pcb == null || !pcb.m_bRange || i64Start > pcb.m_lPos) {
			m_nErrcode = ERR_NOT_ALLOC;
			return false;
		}
		// For range [0, 524288) at pos 500000, a write of 500000..600000 counts only 24288 bytes.
		long lEnd = (pcb.m_lEnd < 0L) ? i64End : Math.min(i64End, pcb.m_lEnd);
		if (lEnd > pcb.m_lPos) {
			m_lP2SLen += lEnd - pcb.m_lPos;
			if (pcb.m_lEnd < 0L) {
				// An open range has no pieces yet, so only the running total grows.
				m_lDownLen += lEnd - pcb.m_lPos;
			} else {
				Credit(pcb.m_lPos, lEnd);
			}
			pcb.m_lPos = lEnd;
		}
		if (pcb.m_lEnd >= 0L && pcb.m_lPos >= pcb.m_lEnd) {
			m_nErrcode = ERR_RANGE_DONE;
			return false;
		}
		return true;
	}

	/**
	 * Gives cid a 16 KiB slice [nStart[0], nEnd[0]) of piece nIndex[0] that the peer has: first
	 * in a piece the connection works on, else in a free piece.
	 */
	public boolean AllocSlice(int cid, int[] nIndex, int[] nStart, int[] nEnd) {
		// Set first, so every false return reports no piece.
		m_nErrcode = ERR_NO_PIECE;
		CidPcb pcb = m_cids.get(cid);
		if (pcb == null) {
			return false;
		}
		// Pass 0 looks only at pieces this cid owns and pass 1 at free ones, so a connection
		// finishes its pieces before taking new ones. Both passes need the peer to have the piece.
		for (int nPass = 0; nPass < 2; nPass++) {
			for (int i = 0; i < m_nPieceNum; i++) {
				if (!pcb.m_peerBits.IsSet(i) || m_owner[i] != (nPass == 0 ? cid : FREE)
						|| m_finBits.IsSet(i)) {
					continue;
				}
				// The lowest slice neither written nor asked for wins. A 100000-byte last piece
				// has slices 0..6, and slice 6 holds 1696 bytes.
				for (int s = 0; s * SLICE_SIZE < PieceLen(i); s++) {
					if (((m_sliceDone[i] | m_sliceReq[i]) & (1 << s)) == 0) {
						m_owner[i] = cid;
						m_sliceReq[i] |= 1 << s;
						pcb.m_slices.add(i * SLICES + s);
						nIndex[0] = i;
						nStart[0] = s * SLICE_SIZE;
						nEnd[0] = Math.min(nStart[0] + SLICE_SIZE, PieceLen(i));
						m_nErrcode = 0;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Records the slice [nStart, nEnd) of piece nIndex. Returns false with 315 when it is
	 * written already, with 316 when the connection has no slice left outstanding.
	 */
	public boolean WriteSlice(int cid, int nIndex, int nStart, int nEnd) {
		m_nErrcode = ERR_NOT_ALLOC;
		CidPcb pcb = m_cids.get(cid);
		// Only whole, aligned slices are taken: the end must equal the slice end AllocSlice gave,
		// so partial data returns 317.
		if (pcb == null || nIndex < 0 || nIndex >= m_nPieceNum || nStart < 0
				|| nStart % SLICE_SIZE != 0
				|| nEnd != Math.min(nStart + SLICE_SIZE, PieceLen(nIndex))) {
			return false;
		}
		int nBit = 1 << (nStart / SLICE_SIZE);
		// Tested before ownership, so a slice already written through another connection reports
		// 315 rather than 317.
		if (m_finBits.IsSet(nIndex) || (m_sliceDone[nIndex] & nBit) != 0) {
			m_nErrcode = ERR_SLICE_DONE;
			return false;
		}
		// A piece freed by CancelCID or held by another cid returns 317 and counts nothing.
		if (m_owner[nIndex] != cid) {
			return false;
		}
		m_sliceDone[nIndex] |= nBit;
		m_sliceReq[nIndex] &= ~nBit;
		pcb.m_slices.remove(Integer.valueOf(nIndex * SLICES + nStart / SLICE_SIZE));
		m_lP2PLen += nEnd - nStart;
		long lPieceStart = (long) nIndex * GetPieceSize();
		Credit(lPieceStart + nStart, lPieceStart + nEnd);
		// The slice is recorded and counted; false with 316 only signals that this cid has no
		// slice outstanding.
		if (pcb.m_slices.isEmpty()) {
			m_nErrcode = ERR_RANGE_DONE;
			return false;
		}
		m_nErrcode = 0;
		return true;
	}

	public void UpdateCID(int cid, byte[] bitmap, int nLen) {
		CidPcb pcb = m_cids.get(cid);
		if (pcb != null) {
			pcb.m_peerBits.BuildFrom(bitmap, nLen);
		}
	}

	public void UpdateCID(int cid, int nIndex) {
		CidPcb pcb = m_cids.get(cid);
		if (pcb != null && nIndex >= 0) {
			pcb.m_peerBits.Set(nIndex);
		}
	}

	public Vector<Integer> FindHungryP2P() {
		Vector<Integer> cids = new Vector<Integer>();
		for (CidPcb pcb : m_cids.values()) {
			if (pcb.IsHungry()) {
				cids.add(pcb.m_nCid);
			}
		}
		return cids;
	}

	/**
	 * Takes the torrent (CTorrent's layout) when it is well formed, has this engine's piece size
	 * and agrees with a known file size. strFileHash is not needed: the whole file is checked
	 * against it later (DiskMgr.CheckFile).
	 */
	public boolean LoadTorrent(byte[] pBuffer, int nLen, String strFileHash) {
		CTorrent torrent = CTorrent.Parse(pBuffer, nLen);
		// Piece hashes are looked up by this engine's piece index, so the torrent's piece size
		// must match.
		if (torrent == null || torrent.m_nPieceSize != GetPieceSize()
				|| (m_lFileSize > 0L && m_lFileSize != torrent.m_lFileLen)) {
			return false;
		}
		// Does nothing when the size is known already, and that size then equals the torrent's.
		SetFileSize(torrent.m_lFileLen);
		m_torrent = torrent;
		return true;
	}

	public byte[] GetPieceHash(int nIndex) {
		return m_torrent == null ? null : m_torrent.GetPieceHash(nIndex);
	}

	/** A piece whose hash checked out on disk counts as done. */
	public void SetPieceAvail(int nIndex) {
		if (nIndex >= 0 && nIndex < m_nPieceNum && !m_finBits.IsSet(nIndex)) {
			// Adds only the bytes not yet counted: 100000 written of 262144 adds 162144, so
			// m_lDownLen ends up holding the full piece.
			m_lDownLen += PieceLen(nIndex) - m_written[nIndex];
			m_written[nIndex] = PieceLen(nIndex);
			SetDone(nIndex);
		}
	}

	/** A piece whose hash failed is free again and fetched anew. */
	public void ClrPieceAvail(int nIndex) {
		if (nIndex < 0 || nIndex >= m_nPieceNum || !m_finBits.IsSet(nIndex)) {
			return;
		}
		m_finBits.Clear(nIndex);
		// Kept in step with the bit just cleared.
		m_nDoneCount--;
		if (m_restored[nIndex]) {
			m_restored[nIndex] = false;
			m_lRestoreLen -= PieceLen(nIndex);
		}
		// FreePiece subtracts m_written, which is the full length for a piece done by writes and 0
		// for a restored one.
		FreePiece(nIndex);
	}

	private int PieceLen(int nIndex) {
		// The last piece is shorter: with size 600000, piece 2 is 600000 - 524288 = 75712 bytes.
		return (int) Math.min(GetPieceSize(), m_lFileSize - (long) nIndex * GetPieceSize());
	}

	private int PieceAt(long lOffset) {
		return (int) (lOffset / GetPieceSize());
	}

	private boolean IsFree(int nIndex) {
		// Done pieces also have owner FREE, so the done bit tells them apart.
		return m_owner[nIndex] == FREE && !m_finBits.IsSet(nIndex);
	}

	private void SetRange(CidPcb pcb, long lStart, long lEnd) {
		pcb.m_bRange = true;
		pcb.m_lStart = lStart;
		pcb.m_lEnd = lEnd;
		pcb.m_lPos = lStart;
	}

	private void SetDone(int nIndex) {
		m_finBits.Set(nIndex);
		m_nDoneCount++;
		// A done piece drops its owner, so CancelCID never frees it.
		m_owner[nIndex] = FREE;
	}

	/** An unfinished piece goes back free whole; its bytes no longer count. */
	private void FreePiece(int nIndex) {
		if (m_finBits.IsSet(nIndex)) {
			return;
		}
		m_lDownLen -= m_written[nIndex];
		m_written[nIndex] = 0;
		m_sliceDone[nIndex] = 0;
		m_sliceReq[nIndex] = 0;
		m_owner[nIndex] = FREE;
	}

	/** Counts the bytes [lFrom, lTo) into their pieces; a piece whose bytes are all in is done. */
	private void Credit(long lFrom, long lTo) {
		while (lFrom < lTo) {
			int i = PieceAt(lFrom);
			// Each step stops at the end of the current piece: 250000..300000 adds 12144 to piece
			// 0 and 37856 to piece 1.
			long n = Math.min(lTo, (long) i * GetPieceSize() + PieceLen(i)) - lFrom;
			// Bytes for a piece already done are skipped, so a repeat write or restored piece is
			// not counted twice.
			if (!m_finBits.IsSet(i)) {
				m_written[i] += n;
				m_lDownLen += n;
				if (m_written[i] == PieceLen(i)) {
					SetDone(i);
				}
			}
			lFrom += n;
		}
	}
}
