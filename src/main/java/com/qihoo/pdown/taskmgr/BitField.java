package com.qihoo.pdown.taskmgr;

public class BitField {
	public void BuildFrom(byte[] bitmap, int nLen) { throw new UnsupportedOperationException("not written yet"); }
	public boolean IsSet(int nIndex) { throw new UnsupportedOperationException("not written yet"); }
	public int DoneCount() { throw new UnsupportedOperationException("not written yet"); }
}
