/*
 * Names a stalled transfer that PickBadHttp returns for SyncStopHttp.
 */
package com.qihoo.pdown.taskmgr;

/**
 * A running transfer of HttpMgr, named by its connection id.
 */
public class HttpInfo {
	public int ulCid;
}
