/*
 * Keeps one bit per piece, most significant bit first. Set grows the bitmap when an index is past
 * its end, and IsSet treats indexes past the end as clear.
 */
package com.qihoo.pdown.taskmgr;

import java.util.Arrays;

/**
 * A piece bitmap: piece i is bit (0x80 >> (i % 8)) of byte i / 8.
 */
public class BitField {
	private byte[] m_bits = new byte[0];

	public BitField() {
	}

	public BitField(int nPieces) {
		// Rounds up to whole bytes: 10 pieces need 2 bytes, and the last 6 bits go unused.
		m_bits = new byte[(nPieces + 7) / 8];
	}

	/** Copies the first nLen bytes of bitmap. */
	public void BuildFrom(byte[] bitmap, int nLen) {
		m_bits = new byte[nLen];
		System.arraycopy(bitmap, 0, m_bits, 0, nLen);
	}

	public boolean IsSet(int nIndex) {
		return nIndex >= 0 && nIndex / 8 < m_bits.length
				&& (m_bits[nIndex / 8] & (0x80 >> (nIndex % 8))) != 0;
	}

	/** Sets bit nIndex, growing the bitmap when it is shorter (a peer's bitmap may be). */
	public void Set(int nIndex) {
		if (nIndex / 8 >= m_bits.length) {
			m_bits = Arrays.copyOf(m_bits, nIndex / 8 + 1);
		}
		m_bits[nIndex / 8] |= (0x80 >> (nIndex % 8));
	}

	public void Clear(int nIndex) {
		m_bits[nIndex / 8] &= ~(0x80 >> (nIndex % 8));
	}

	public int DoneCount() {
		int nCount = 0;
		for (byte b : m_bits) {
			// Without the mask, byte 0x80 sign-extends to an int and counts as 25 bits instead of
			// 1.
			nCount += Integer.bitCount(b & 0xFF);
		}
		return nCount;
	}

	/** The bitmap itself, not a copy. */
	public byte[] GetBits() {
		return m_bits;
	}
}
