package com.qihoo.pdown.taskmgr;

public class CidPcb {
	public eP2pType getP2PType() { throw new UnsupportedOperationException("not written yet"); }
	public boolean IsHungry() { throw new UnsupportedOperationException("not written yet"); }
}
