/*
 * Tests how PieceMgr hands out byte ranges, counted in pieces of PIECE_SIZE, to connection ids.
 * AllocRange first shares the free run among the connection limit, then splits the largest running
 * range. WriteRange reports progress and returns false with code 316 once a connection reaches its
 * range end. The tests also cover cancelling, restored bitfields and a file size that is unknown
 * at first.
 */
package com.qihoo.pdown.taskmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PieceMgrTest {
	private static final long P = PieceInfo.PIECE_SIZE;

	/**
	 * Order matters here: the minimum HTTP piece count of 2 is set before Init, and the size and
	 * connection limit after it.
	 */
	private static PieceMgr Mgr(long lSize, int nMaxConnects) {
		PieceMgr mgr = new PieceMgr(1);
		mgr.SetHttpMinPiece(2);
		mgr.Init();
		mgr.SetFileSize(lSize);
		mgr.setMaxConnects(nMaxConnects);
		return mgr;
	}

	/**
	 * InitCID must come before AllocRange; the returned pair is {start, end}, with end exclusive.
	 */
	private static long[] Alloc(PieceMgr mgr, int cid) {
		long[] start = new long[1];
		long[] end = new long[1];
		mgr.InitCID(cid, "127.0.0.1", 80);
		assertTrue(mgr.AllocRange(cid, start, end));
		return new long[] { start[0], end[0] };
	}

	@Test
	public void sharesFreeRunByLimitThenSplitsLargestRunningRange() {
		PieceMgr mgr = Mgr(30 * P, 3);
		// 30 pieces shared by 3 connections gives 10 pieces each.
		assertArrayEquals(new long[] { 0, 10 * P }, Alloc(mgr, 1));
		assertArrayEquals(new long[] { 10 * P, 20 * P }, Alloc(mgr, 2));
		assertArrayEquals(new long[] { 20 * P, 30 * P }, Alloc(mgr, 3));
		// Pieces left, the current one counted: cid 1 has 8, cid 2 has 7, cid 3 has 10.
		assertTrue(mgr.WriteRange(1, 0, 2 * P + 5));
		assertTrue(mgr.WriteRange(2, 10 * P, 13 * P));
		// cid 3 has the most pieces left (10), so its range is split in half: cid 4 gets pieces 25
		// to 29 and cid 3 keeps 20 to 24.
		assertArrayEquals(new long[] { 25 * P, 30 * P }, Alloc(mgr, 4));
		// After the split, cid 3's end is 25P, so a write up to 26P runs past it.
		assertFalse(mgr.WriteRange(3, 20 * P, 26 * P));
		assertEquals(316, mgr.getErrcode());

		// 3 pieces left are under 2 x min pieces: no split, nothing to give.
		PieceMgr small = Mgr(3 * P, 1);
		Alloc(small, 1);
		small.InitCID(2, "127.0.0.1", 80);
		assertFalse(small.AllocRange(2, new long[1], new long[1]));
		assertTrue(small.getErrcode() != 0);
	}

	@Test
	public void writeRangeEndsWith316AtRangeEndAndAfterSplit() {
		// The last piece is 100 bytes short, so the ranges end at 10P - 100.
		PieceMgr mgr = Mgr(10 * P - 100, 1);
		assertArrayEquals(new long[] { 0, 10 * P - 100 }, Alloc(mgr, 1));
		// 1.5 pieces written: piece 0 is done and piece 1 is in progress.
		assertTrue(mgr.WriteRange(1, 0, P + P / 2));
		// 9 pieces left from piece 1: cid 1 keeps 5 of them, cid 2 gets pieces 6..9.
		assertArrayEquals(new long[] { 6 * P, 10 * P - 100 }, Alloc(mgr, 2));
		// cid 1 writes past its end of 6P, so the call returns false; pieces 0 to 5 count as done
		// (6P).
		assertFalse(mgr.WriteRange(1, P + P / 2, 8 * P));
		assertEquals(316, mgr.getErrcode());
		assertEquals(6 * P, mgr.GetDownLength());
		assertFalse(mgr.IsFileDownloaded());
		assertFalse(mgr.WriteRange(2, 6 * P, 10 * P));
		assertEquals(316, mgr.getErrcode());
		// Once cid 2 reaches its end, all 10 pieces are done and the length is the true size.
		assertTrue(mgr.IsFileDownloaded());
		assertEquals(10 * P - 100, mgr.GetDownLength());
		// Bits go high bit first: pieces 0 to 7 give 0xFF, and pieces 8 and 9 give 0xC0.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xC0 }, mgr.GetFinBitfield());
	}

	@Test
	public void cancelFreesUnfinishedPiecesAndRestoredPiecesStayDone() {
		PieceMgr mgr = Mgr(4 * P, 1);
		byte[] bits = mgr.GetFinBitfield();
		// Marks piece 3 as done, so the first range stops at 3P.
		mgr.RestoreBitfield(3);
		assertArrayEquals(new long[] { 0, 3 * P }, Alloc(mgr, 1));
		// P + 10 bytes finish piece 0 and leave piece 1 partial.
		assertTrue(mgr.WriteRange(1, 0, P + 10));
		mgr.CancelCID(1);
		// Cancelling frees the partial piece 1; only piece 0 counts as done.
		assertEquals(P, mgr.GetDownLength());
		assertArrayEquals(new long[] { P, 3 * P }, Alloc(mgr, 2));
		// GetFinBitfield returns the same array each time; 0x90 is piece 0 (0x80) plus piece 3
		// (0x10).
		assertSame(bits, mgr.GetFinBitfield());
		assertEquals((byte) 0x90, bits[0]);
		// CancelAllCID frees cid 2's range, so cid 3 gets the same pieces.
		mgr.CancelAllCID();
		assertArrayEquals(new long[] { P, 3 * P }, Alloc(mgr, 3));
	}

	@Test
	public void openRangeWhileSizeUnknownBecomesWholeFile() {
		PieceMgr mgr = Mgr(0, 3);
		// With size 0 the first connection gets the open range {0, 0}, and no other connection
		// gets a range.
		assertArrayEquals(new long[] { 0, 0 }, Alloc(mgr, 1));
		mgr.InitCID(2, "127.0.0.1", 80);
		assertFalse(mgr.AllocRange(2, new long[1], new long[1]));
		mgr.SetFileSize(2 * P);
		assertTrue(mgr.WriteRange(1, 0, P));
		// Once the size is 2P, the open range ends there, so a write to 3P ends with 316 and the
		// file is complete.
		assertFalse(mgr.WriteRange(1, P, 3 * P));
		assertEquals(316, mgr.getErrcode());
		assertTrue(mgr.IsFileDownloaded());
		assertEquals(2 * P, mgr.GetDownLength());
	}
}
