/*
 * A plain mutable holder of public fields with no methods or checks, so a reader gets whatever the
 * filler last wrote and untouched fields keep Java defaults (0, false, null).
 */
package com.qihoo.pdown.taskmgr;

/**
 * A task's state as Task.QueryTask fills it.
 */
public class TaskInfo {
	public int nTaskid;
	public int nStatus;
	public int nFinishStatus;
	public long I64FileLen;
	public long I64CurDownload;
	public long I64TotalDownloadLen;
	public long I64P2PDownloadLen;
	public long I64P2SDownloadLen;
	public long I64UploadLen;
	public long I64WifiDownloadLen;
	public long I64NotWifiDownloadLen;
	public long I64SpeedUpDataLen;
	public int DownloadRate;
	public int nP2SDownloadRate;
	public int nP2PDownloadRate;
	public int nUploadRate;
	public int nSliceSize;
	public int nBitLen;
	/**
	 * The array reference is held as given; nothing here ties its length to nBitLen.
	 */
	public byte[] bBitmap;
	public long dwCheckDataTime;
	public int nCheckDataStatus;
	public int nCheckData;
	public String strFileName;
	public String strContentType;
}
