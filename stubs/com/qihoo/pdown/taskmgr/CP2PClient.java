// Stand-in for the P2P network (tracker and peers), which cannot be reached here: it finds no
// peers, sends nothing and reports 0 rate and 0 peers, so a task downloads over HTTP alone.
package com.qihoo.pdown.taskmgr;

public class CP2PClient {
	public int m_nConnType;

	public int GetVersion() { return 0; }
}
