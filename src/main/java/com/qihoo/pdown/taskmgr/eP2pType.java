/*
 * Two transport kinds as enum constants: HTTP, then TCP.
 */
package com.qihoo.pdown.taskmgr;

public enum eP2pType {
	eP2pTypeHttp, eP2pTypeTcp
}
