package com.qihoo.pdown.taskmgr;

public class DiskMgr {
	public boolean StartFile(int nTaskID, String strFileName, long lFileLen, byte[] bitmap, int nBitLen, boolean bWriteFile, boolean bCheckData) { throw new UnsupportedOperationException("not written yet"); }
	public boolean WriteData(int nTaskID, long offset, byte[] data, int len) { throw new UnsupportedOperationException("not written yet"); }
	public boolean ReadData(int nTaskID, int sid, long offset, int len) { throw new UnsupportedOperationException("not written yet"); }
	public void StopFile(int nTaskID, boolean bDelete) { throw new UnsupportedOperationException("not written yet"); }
	public boolean RenameFile(int nTaskID, String strFileName) { throw new UnsupportedOperationException("not written yet"); }
	public boolean CheckFile(int nTaskID, String strFileHash) { throw new UnsupportedOperationException("not written yet"); }
	public void SetFileHash(int nTaskID, byte[] pHashBuffer, int nLen) { throw new UnsupportedOperationException("not written yet"); }
	public void CheckDataStatus(int nTaskID) { throw new UnsupportedOperationException("not written yet"); }
}
