/*
 * Names a ready connection that PickReadyHttp hands to AsyncStartHttp.
 */
package com.qihoo.pdown.taskmgr;

/**
 * A connection of HttpMgr, named by its connection id.
 */
public class ConnectInfo {
	public int ulCid;
}
