/*
 * A record for one connection with fields for both kinds; only the half that matches m_eType is
 * used. The fields are package-private, so classes of this package read and change them directly.
 */
package com.qihoo.pdown.taskmgr;

import java.util.ArrayList;

/**
 * One connection of a task as PieceMgr sees it: an HTTP connection holds a byte range, a P2P
 * connection holds the peer's pieces and the slices it has asked for.
 */
public class CidPcb {
	int m_nCid;
	eP2pType m_eType;
	String m_strIP;
	int m_nPort;

	// HTTP: the range [m_lStart, m_lEnd) and m_lPos, the next byte expected. m_lEnd is -1 for the
	// open range given while the file size is unknown.
	boolean m_bRange = false;
	long m_lStart;
	long m_lEnd;
	long m_lPos;

	// P2P: the peer's pieces, the slices asked for and not yet written (piece * 16 + slice), and
	// how many may be outstanding.
	BitField m_peerBits = new BitField();
	ArrayList<Integer> m_slices = new ArrayList<Integer>();
	int m_nWindow;

	CidPcb(int cid, eP2pType eType, String strIP, int nPort, int nWindow) {
		m_nCid = cid;
		m_eType = eType;
		m_strIP = strIP;
		m_nPort = nPort;
		m_nWindow = nWindow;
	}

	/** A P2P connection with room for more slice requests. */
	public boolean IsHungry() {
		// An HTTP connection is never hungry, since only eP2pTypeTcp is tested; with window 4 and
		// 4 slices pending, the connection is full.
		return m_eType == eP2pType.eP2pTypeTcp && m_slices.size() < m_nWindow;
	}
}
