/*
 * Tests DiskMgr's file handling. StartFile opens a ".temp" file of the given size, and WriteData
 * writes into it at an offset. StopFile(false) keeps that file and saves the live bitmap to a
 * ".temp!" file, which Base.LoadMemFile reads back; StopFile(true) after a new start deletes both
 * files. Plain JUnit, with files under a TemporaryFolder.
 */
package com.qihoo.pdown.taskmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qihoo.pdown.uitls.Base;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskMgrTest {
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	@Test
	public void stopFileSavesLiveBitmapForLoadMemFileAndDeleteRemovesBoth() throws Exception {
		String name = new File(m_dir.getRoot(), "a.apk").getPath();
		DiskMgr disk = new DiskMgr();
		byte[] bitmap = new byte[2];
		// The bitmap is changed after StartFile and the change appears in the saved file, so
		// DiskMgr keeps this array rather than a copy.
		assertTrue(disk.StartFile(7, name, 1000, bitmap, 2, true, false));
		// Only 2 of the 3 bytes are written at offset 10: bytes 1 and 2, while offset 12 stays 0.
		assertTrue(disk.WriteData(7, 10, new byte[] { 1, 2, 3 }, 2));
		bitmap[1] = (byte) 0x40;
		disk.StopFile(7, false);

		RandomAccessFile temp = new RandomAccessFile(name + ".temp", "r");
		assertEquals(1000, temp.length());
		temp.seek(10);
		// readShort is big-endian, so bytes 1, 2 read as 0x0102.
		assertEquals(0x0102, temp.readShort());
		assertEquals(0, temp.read());
		temp.close();
		byte[] loaded = new byte[4];
		int[] bitLen = new int[1];
		long[] fileLen = new long[1];
		// LoadMemFile returns 1 with a bitmap length of 2 and a file length of 1000, and fills the
		// first 2 bytes of the 4-byte buffer.
		assertEquals(1, Base.LoadMemFile(name + ".temp!", loaded, bitLen, fileLen));
		assertEquals(2, bitLen[0]);
		assertEquals(1000, fileLen[0]);
		assertArrayEquals(new byte[] { 0, 0x40, 0, 0 }, loaded);

		// The task is already stopped, so this call leaves ".temp!" in place; only a fresh
		// StartFile followed by StopFile(true) deletes both files.
		disk.StopFile(7, true);
		assertTrue(new File(name + ".temp!").exists());
		assertTrue(disk.StartFile(7, name, 1000, bitmap, 2, true, false));
		disk.StopFile(7, true);
		assertFalse(new File(name + ".temp").exists());
		assertFalse(new File(name + ".temp!").exists());
	}
}
