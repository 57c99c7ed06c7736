// Stand-in for the P2P network (tracker and peers), which cannot be reached here: it finds no
// peers, sends nothing and reports 0 rate and 0 peers, so a task downloads over HTTP alone.
package com.qihoo.pdown.taskmgr;

public class P2pConnInfo {
	public static class Peer {
		public int m_ip;
		public int m_port;
	}

	public Peer m_ppeer;
	public CP2PClient m_pclient;
}
