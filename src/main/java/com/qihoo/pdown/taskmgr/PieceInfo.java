package com.qihoo.pdown.taskmgr;

public class PieceInfo {
	public void Reset(long lFileLen) { throw new UnsupportedOperationException("not written yet"); }
	public int GetPieceNum() { throw new UnsupportedOperationException("not written yet"); }
	public int GetPieceSize() { throw new UnsupportedOperationException("not written yet"); }
}
