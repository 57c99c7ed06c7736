// Stand-in for the P2P network (tracker and peers), which cannot be reached here: it finds no
// peers, sends nothing and reports 0 rate and 0 peers, so a task downloads over HTTP alone.
package com.qihoo.pdown.taskmgr;

public class P2pMgr {
	public void InitP2pMgr(String strFileHash, long lFileLen, int nTaskID, int nMaxConn) { }
	public void SetReqTorrentNum(int nNum) { }
	public void SetFileLen(long lFileLen) { }
	public void AsyncStartP2pMgr() { }
	public void AsyncStopP2pMgr() { }
	public void DelTimeoutPeers() { }
	public void CheckTimeout() { }
	public int GetDownRate(long tick) { return 0; }
	public int GetPeerNum() { return 0; }
	public boolean SendRequestPeers() { return false; }
	public boolean SendRequest(int cid, int nIndex, int nStart, int nEnd) { return false; }
	public void SendBitField(int cid, byte[] bitmap, int nLen) { }
	public void SendMetaFile(int cid, byte[] pBuffer, int nLen) { }
	public P2pConnInfo GetConnInfo(int cid) { return null; }
	public boolean OnNotifyP2PPeers(int nBufLen, byte[] pBuffer, int ip, int port, int cost) { return false; }
	public boolean OnNotifyP2PTrackerPeer(CP2PClient pclient, int[] nCid) { return false; }
	public boolean OnNotifyP2PConnect(int cid) { return false; }
	public void OnNotifyP2PBitfield(int cid, int len, byte[] bitmap) { }
	public void OnNotifyP2PData(int cid, int len) { }
	public boolean OnNotifyP2PDataReq(int cid, int nIndex, int nBegin, int nLength) { return false; }
	public void OnNotifyP2PHave(int cid, int nIndex) { }
	public boolean OnNotifyP2PCancel(int cid, int nIndex, int nBegin, int nEnd) { return false; }
	public boolean OnNotifyP2PInterested(int cid) { return false; }
	public boolean OnNotifyP2PError(int cid, int nReason) { return false; }
	public boolean OnNotifyP2PRelease(int cid) { return false; }
}
