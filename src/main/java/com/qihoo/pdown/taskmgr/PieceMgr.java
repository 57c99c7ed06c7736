package com.qihoo.pdown.taskmgr;

import java.util.Vector;

public class PieceMgr {
	public PieceMgr(int nTaskID) { }
	public void Init() { throw new UnsupportedOperationException("not written yet"); }
	public void UnInit() { throw new UnsupportedOperationException("not written yet"); }
	public void SetHttpMinPiece(int nPieces) { throw new UnsupportedOperationException("not written yet"); }
	public void SetP2pWinRange(int nRange) { throw new UnsupportedOperationException("not written yet"); }
	public void setMaxConnects(int nMaxConnects) { throw new UnsupportedOperationException("not written yet"); }
	public void SetFileSize(long lFileSize) { throw new UnsupportedOperationException("not written yet"); }
	public long GetFileSize() { throw new UnsupportedOperationException("not written yet"); }
	public int GetPieceNum() { throw new UnsupportedOperationException("not written yet"); }
	public int GetPieceSize() { throw new UnsupportedOperationException("not written yet"); }
	public int GetBitLength() { throw new UnsupportedOperationException("not written yet"); }
	public byte[] GetFinBitfield() { throw new UnsupportedOperationException("not written yet"); }
	public long GetDownLength() { throw new UnsupportedOperationException("not written yet"); }
	public long GetRestoreLength() { throw new UnsupportedOperationException("not written yet"); }
	public void SetRestoreLength(long lRestoreLen) { throw new UnsupportedOperationException("not written yet"); }
	public long GetP2PDownLength() { throw new UnsupportedOperationException("not written yet"); }
	public long GetP2SDownLength() { throw new UnsupportedOperationException("not written yet"); }
	public void RestoreBitfield(int nIndex) { throw new UnsupportedOperationException("not written yet"); }
	public void RestoreBitfield(byte[] bitmap, int nStart, int nLen) { throw new UnsupportedOperationException("not written yet"); }
	public boolean IsFileDownloaded() { throw new UnsupportedOperationException("not written yet"); }
	public int getErrcode() { throw new UnsupportedOperationException("not written yet"); }
	public boolean InitCID(int cid, String strIP, int nPort) { throw new UnsupportedOperationException("not written yet"); }
	public boolean InitCID(int cid, String strIP, int nPort, byte[] peerID, int nPeerIDLen, int nConnType, int nVersion) { throw new UnsupportedOperationException("not written yet"); }
	public void CancelCID(int cid) { throw new UnsupportedOperationException("not written yet"); }
	public void CancelAllCID() { throw new UnsupportedOperationException("not written yet"); }
	public CidPcb GetCidPcbInfo(int cid) { throw new UnsupportedOperationException("not written yet"); }
	public boolean AllocRange(int cid, long[] i64Start, long[] i64End) { throw new UnsupportedOperationException("not written yet"); }
	public boolean WriteRange(int cid, long i64Start, long i64End) { throw new UnsupportedOperationException("not written yet"); }
	public boolean AllocSlice(int cid, int[] nIndex, int[] nStart, int[] nEnd) { throw new UnsupportedOperationException("not written yet"); }
	public boolean WriteSlice(int cid, int nIndex, int nStart, int nEnd) { throw new UnsupportedOperationException("not written yet"); }
	public void UpdateCID(int cid, byte[] bitmap, int nLen) { throw new UnsupportedOperationException("not written yet"); }
	public void UpdateCID(int cid, int nIndex) { throw new UnsupportedOperationException("not written yet"); }
	public Vector<Integer> FindHungryP2P() { throw new UnsupportedOperationException("not written yet"); }
	public boolean LoadTorrent(byte[] pBuffer, int nLen, String strFileHash) { throw new UnsupportedOperationException("not written yet"); }
	public byte[] GetPieceHash(int nIndex) { throw new UnsupportedOperationException("not written yet"); }
	public void SetPieceAvail(int nIndex) { throw new UnsupportedOperationException("not written yet"); }
	public void ClrPieceAvail(int nIndex) { throw new UnsupportedOperationException("not written yet"); }
}
