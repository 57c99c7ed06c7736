/*
 * A 60-slot ring indexed by whole second: UpdateTraffic adds bytes to slot second % 60, and
 * GetDownloadRate sums the slots whose stored second falls in the window.
 */
package com.qihoo.pdown.uitls;

/**
 * Bytes counted per second over the last minute.
 */
public class Traffic {

	private static final int SLOTS = 60;
	private final long[] m_lBytes = new long[SLOTS];
	private final long[] m_lSecond = new long[SLOTS];

	public synchronized void UpdateTraffic(int nBytes, boolean bDown, long tick) {
		long second = tick / 1000;
		// Tick 125400 gives second 125 and slot 5; tick 185000 also lands in slot 5, and its new
		// second clears the old count.
		int i = (int) (second % SLOTS);
		if (m_lSecond[i] != second) {
			m_lSecond[i] = second;
			m_lBytes[i] = 0;
		}
		m_lBytes[i] += nBytes;
	}

	/**
	 * Bytes per second over the last nSeconds seconds before tick.
	 */
	public synchronized int GetDownloadRate(int nSeconds, long tick) {
		long second = tick / 1000;
		long sum = 0;
		for (int i = 0; i < SLOTS; i++) {
			if (m_lSecond[i] > second - nSeconds && m_lSecond[i] <= second) {
				sum += m_lBytes[i];
			}
		}
		// nSeconds must be positive; 0 throws ArithmeticException.
		return (int) (sum / nSeconds);
	}
}
