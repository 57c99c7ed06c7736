package com.qihoo.pdown.taskmgr;

public class HttpMgr {
	public void InitHttpMgr(int nTaskID) { throw new UnsupportedOperationException("not written yet"); }
	public void UnInitHttpMgr() { throw new UnsupportedOperationException("not written yet"); }
	public boolean AsyncStartHttpMgr(String strUrl, long lFileLen, boolean bResume) { throw new UnsupportedOperationException("not written yet"); }
	public void SyncStopHttpMgr() { throw new UnsupportedOperationException("not written yet"); }
	public void RemoveHttpMgr() { throw new UnsupportedOperationException("not written yet"); }
	public int GetErrCode() { throw new UnsupportedOperationException("not written yet"); }
	public String getContentType() { throw new UnsupportedOperationException("not written yet"); }
	public int GetDownRate(long tick) { throw new UnsupportedOperationException("not written yet"); }
	public long getSpeedUPDataLen() { throw new UnsupportedOperationException("not written yet"); }
	public void setTFWMode(int nMode) { throw new UnsupportedOperationException("not written yet"); }
	public int getTFWMode() { throw new UnsupportedOperationException("not written yet"); }
	public void SetParam(String strName, String strValue, String[] strParam) { throw new UnsupportedOperationException("not written yet"); }
	public int OnTime(long tick) { throw new UnsupportedOperationException("not written yet"); }
	public boolean IsNeedConnect(int[] nNeedNum) { throw new UnsupportedOperationException("not written yet"); }
	public int AsyncStartConnect(int[] ulCid) { throw new UnsupportedOperationException("not written yet"); }
	public int getConnectNum() { throw new UnsupportedOperationException("not written yet"); }
	public int getHttpNum() { throw new UnsupportedOperationException("not written yet"); }
	public boolean IsNeedStartHttp(int[] nNeedNum) { throw new UnsupportedOperationException("not written yet"); }
	public ConnectInfo PickReadyHttp() { throw new UnsupportedOperationException("not written yet"); }
	public long getFileLen() { throw new UnsupportedOperationException("not written yet"); }
	public void setFileLen(long lFileLen) { throw new UnsupportedOperationException("not written yet"); }
	public int AsyncStartHttp(ConnectInfo pConnectInfo, long i64Start, long i64End) { throw new UnsupportedOperationException("not written yet"); }
	public HttpInfo PickBadHttp(long tick) { throw new UnsupportedOperationException("not written yet"); }
	public void SyncStopHttp(HttpInfo pHttp) { throw new UnsupportedOperationException("not written yet"); }
	public boolean getIsProxy() { throw new UnsupportedOperationException("not written yet"); }
	public String getProxyServer() { throw new UnsupportedOperationException("not written yet"); }
	public int getProxyPort() { throw new UnsupportedOperationException("not written yet"); }
	public boolean IsAddIPToHost() { throw new UnsupportedOperationException("not written yet"); }
	public boolean AddHttpLink(String strUrl, String[] hosts, int ipnum) { throw new UnsupportedOperationException("not written yet"); }
	public boolean OnNotifyHttpConnect(int cid) { throw new UnsupportedOperationException("not written yet"); }
	public boolean GetHttpStatInfo(int cid, String[] strIP) { throw new UnsupportedOperationException("not written yet"); }
	public void OnNotifyHttpError(int cid, int reason, int[] APIErr, int[] HttpCode, String[] strIP) { throw new UnsupportedOperationException("not written yet"); }
	public String GetNewLocation(int cid) { throw new UnsupportedOperationException("not written yet"); }
	public void OnNotifyHttpRelease(int cid) { throw new UnsupportedOperationException("not written yet"); }
	public boolean OnNotifyHttpHeader(int cid, int nHttpCode) { throw new UnsupportedOperationException("not written yet"); }
	public boolean IsHttpBreakPointValid() { throw new UnsupportedOperationException("not written yet"); }
	public boolean IsNeedReDownload() { throw new UnsupportedOperationException("not written yet"); }
	public boolean OnNotifyHttpData(int cid, long offset, int len, byte[] data) { throw new UnsupportedOperationException("not written yet"); }
	public int GetHttpAPIErr(int cid) { throw new UnsupportedOperationException("not written yet"); }
	public void OnNotifyHttpBlock(int cid, int hostip) { throw new UnsupportedOperationException("not written yet"); }
}
