/*
 * Keeps one DiskFile per task id in a map guarded by the instance lock. StartFile must run first;
 * writes, reads and checks return false for a task without an entry. StopFile and RenameFile
 * remove the entry under the lock, then do their file work outside it. Failures store the
 * exception text in Base.ExceptionMsg and reach the task through Engine.PostEvent, so every result
 * is handled on the engine thread.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The disk side of all tasks, one instance shared by them: a task's data goes to name.temp, its
 * resume bitmap to name.temp! (Base's format). Results reach the task as engine events. Writes,
 * reads and the rename run inline; hashing runs on a worker thread.
 */
public class DiskMgr {
	public static final int ERR_CREATE = 401;
	public static final int ERR_READ = 403;
	public static final int ERR_WRITE = 404;
	public static final int ERR_RENAME = 405;
	public static final int ERR_PIECEHASH = 408;
	public static final int ERR_FILEHASH = 409;

	/**
	 * m_bitmap is the caller's own array and is not copied, so the task's later updates show up in
	 * what StopFile saves.
	 */
	private static class DiskFile {
		String m_strFileName;
		RandomAccessFile m_file;
		long m_lFileLen;
		// The task's live bitmap of done pieces, saved at StopFile.
		byte[] m_bitmap;
		int m_nBitLen;
		boolean m_bWriteFile;
		boolean m_bCheckData;
		byte[] m_hashes;
		boolean m_bChecking;
	}

	private final HashMap<Integer, DiskFile> m_files = new HashMap<Integer, DiskFile>();

	/** Opens name.temp at the file's length; on failure posts create error 401. */
	public synchronized boolean StartFile(int nTaskID, String strFileName, long lFileLen,
			byte[] bitmap, int nBitLen, boolean bWriteFile, boolean bCheckData) {
		// Starting the same task a second time closes the earlier handle first, so that handle is
		// not leaked.
		DiskFile old = m_files.remove(nTaskID);
		if (old != null) {
			Close(old.m_file);
		}
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(strFileName + ".temp", "rw");
			// Opening with "rw" keeps the bytes of an existing file for a resume; setLength then
			// cuts or extends the file so that a write at any offset inside the file length lands
			// in it.
			file.setLength(lFileLen);
		} catch (IOException e) {
			Base.ExceptionMsg = e.toString();
			Close(file);
			// The failure is reported twice: by the false return now, and by an event handled
			// later on the engine thread.
			Engine.getEngineInstance().PostEvent(nTaskID,
					task -> task.OnNotifyDiskCreateOps(0, ERR_CREATE));
			return false;
		}
		DiskFile f = new DiskFile();
		f.m_strFileName = strFileName;
		f.m_file = file;
		f.m_lFileLen = lFileLen;
		f.m_bitmap = bitmap;
		f.m_nBitLen = nBitLen;
		f.m_bWriteFile = bWriteFile;
		f.m_bCheckData = bCheckData;
		m_files.put(nTaskID, f);
		return true;
	}

	/** Writes len bytes of data at offset; on failure posts write error 404. */
	public synchronized boolean WriteData(int nTaskID, long offset, byte[] data, int len) {
		DiskFile f = m_files.get(nTaskID);
		if (f == null) {
			return false;
		}
		if (!f.m_bWriteFile) {
			// With writing turned off, the data is dropped but reported as written.
			return true;
		}
		try {
			// Both steps run under the lock, so no other call can move this file's position
			// between the seek and the write.
			f.m_file.seek(offset);
			f.m_file.write(data, 0, len);
			return true;
		} catch (IOException e) {
			Base.ExceptionMsg = e.toString();
			Engine.getEngineInstance().PostEvent(nTaskID,
					task -> task.OnNotifyDiskWriteOps(0, 0, ERR_WRITE));
			return false;
		}
	}

	/** Reads len bytes at offset for the peer request sid and posts them. */
	public synchronized boolean ReadData(int nTaskID, int sid, long offset, int len) {
		DiskFile f = m_files.get(nTaskID);
		if (f == null) {
			return false;
		}
		// Each request gets a fresh buffer, because the event that holds it runs later on the
		// engine thread.
		byte[] data = new byte[len];
		boolean bOk;
		try {
			f.m_file.seek(offset);
			// readFully fails when the file ends before len bytes, and that is reported as error
			// 403 rather than as a short read.
			f.m_file.readFully(data);
			bOk = true;
		} catch (IOException e) {
			Base.ExceptionMsg = e.toString();
			bOk = false;
		}
		final int nResult = bOk ? 1 : 0;
		final int nErr = bOk ? 0 : ERR_READ;
		// The event is posted on success and on failure, so the task always gets an answer for
		// sid.
		Engine.getEngineInstance().PostEvent(nTaskID,
				task -> task.OnNotifyDiskReadOps(sid, offset, len, data, nResult, nErr));
		return bOk;
	}

	/**
	 * Closes name.temp and saves the bitmap to name.temp!, or, when bDelete, deletes both. Does
	 * nothing for a task that has no file open.
	 */
	public void StopFile(int nTaskID, boolean bDelete) {
		DiskFile f;
		synchronized (this) {
			// Only removing the entry needs the lock; closing the file and saving the bitmap
			// happen after it is released, so other tasks are not held up.
			f = m_files.remove(nTaskID);
		}
		if (f == null) {
			return;
		}
		Close(f.m_file);
		if (bDelete) {
			new File(f.m_strFileName + ".temp").delete();
			new File(f.m_strFileName + ".temp!").delete();
			return;
		}
		try {
			// The saved layout is a version int, a bitmap length int, a file length long and then
			// the bitmap bytes, with numbers big-endian as DataOutputStream writes them.
			DataOutputStream out = new DataOutputStream(
					new FileOutputStream(f.m_strFileName + ".temp!"));
			try {
				out.writeInt(Base.MEMFILE_VERSION);
				out.writeInt(f.m_nBitLen);
				out.writeLong(f.m_lFileLen);
				out.write(f.m_bitmap, 0, f.m_nBitLen);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed save only records the error text; the task is not told.
			Base.ExceptionMsg = e.toString();
		}
	}

	/** Closes name.temp and renames it to strFileName; posts the result (error 405). */
	public boolean RenameFile(int nTaskID, String strFileName) {
		DiskFile f;
		synchronized (this) {
			// Removing the entry ends the task's writes: any later WriteData finds no file and
			// returns false.
			f = m_files.remove(nTaskID);
		}
		if (f != null) {
			Close(f.m_file);
		}
		// The rename runs even when no entry was open, so a task whose file was already stopped
		// can still finish.
		boolean bOk = new File(strFileName + ".temp").renameTo(new File(strFileName));
		Engine.getEngineInstance().PostEvent(nTaskID,
				task -> task.OnNotifyDiskRenameOps(bOk ? 1 : 0, bOk ? 0 : ERR_RENAME));
		return bOk;
	}

	/** Hashes name.temp (SHA-1) on a worker and posts whether it matches strFileHash (409). */
	public synchronized boolean CheckFile(int nTaskID, String strFileHash) {
		DiskFile f = m_files.get(nTaskID);
		if (f == null) {
			return false;
		}
		String strPath = f.m_strFileName + ".temp";
		long lFileLen = f.m_lFileLen;
		Worker(() -> {
			byte[] hash = Sha1(strPath, 0L, lFileLen);
			// The comparison ignores case, so an upper-case expected hash matches Hex's lower-case
			// output.
			boolean bOk = hash != null && strFileHash != null
					&& strFileHash.equalsIgnoreCase(Hex(hash));
			Engine.getEngineInstance().PostEvent(nTaskID,
					task -> task.OnNotifyDiskFileHashOps(bOk ? 1 : 0, bOk ? 0 : ERR_FILEHASH));
		});
		return true;
	}

	/** Keeps the piece hashes, 20 bytes a piece, for CheckDataStatus. */
	public synchronized void SetFileHash(int nTaskID, byte[] pHashBuffer, int nLen) {
		DiskFile f = m_files.get(nTaskID);
		if (f != null) {
			f.m_hashes = Arrays.copyOf(pHashBuffer, nLen);
		}
	}

	/**
	 * Checks every done piece against its hash on a worker: posts OnNotifyDiskCheckOps for each,
	 * then OnNotifyDiskCheckStatusOps (1 when all passed). Without hashes or with checking off it
	 * answers 1 at once. A check already running is not started again.
	 */
	public synchronized void CheckDataStatus(int nTaskID) {
		DiskFile f = m_files.get(nTaskID);
		if (f == null || f.m_bChecking) {
			return;
		}
		if (f.m_hashes == null || !f.m_bCheckData) {
			Engine.getEngineInstance().PostEvent(nTaskID, task -> task.OnNotifyDiskCheckStatusOps(1));
			return;
		}
		f.m_bChecking = true;
		String strPath = f.m_strFileName + ".temp";
		byte[] hashes = f.m_hashes;
		// The bitmap is copied now, so pieces finished while the check runs are not checked this
		// time.
		BitField done = new BitField();
		done.BuildFrom(f.m_bitmap, f.m_nBitLen);
		int nPieceSize = PieceInfo.PIECE_SIZE;
		// Only pieces that have both a hash and file bytes are checked: for a file 2.5 pieces
		// long, 3 hashes give 3 pieces and 2 hashes give 2.
		int nPieces = (int) Math.min(hashes.length / CTorrent.HASH_SIZE,
				(f.m_lFileLen + nPieceSize - 1) / nPieceSize);
		Worker(() -> {
			int nResult = 1;
			for (int i = 0; i < nPieces; i++) {
				if (!done.IsSet(i)) {
					continue;
				}
				long lOffset = (long) i * nPieceSize;
				// The last piece may be short: for a file 2.5 pieces long, half a piece is hashed
				// at offset 2 * PIECE_SIZE.
				byte[] hash = Sha1(strPath, lOffset, Math.min(nPieceSize, f.m_lFileLen - lOffset));
				boolean bOk = hash != null && Arrays.equals(hash, Arrays.copyOfRange(hashes,
						i * CTorrent.HASH_SIZE, (i + 1) * CTorrent.HASH_SIZE));
				if (!bOk) {
					// One bad piece makes the final status 0, but the loop goes on so that every
					// piece is still reported.
					nResult = 0;
				}
				int nPiece = i;
				Engine.getEngineInstance().PostEvent(nTaskID, task -> task.OnNotifyDiskCheckOps(
						nPiece, bOk ? 1 : 0, bOk ? 0 : ERR_PIECEHASH));
			}
			int nStatus = nResult;
			// Cleared on the engine thread, after the piece results are delivered.
			Engine.getEngineInstance().PostEvent(nTaskID, task -> {
				// The manager lock is taken because CheckDataStatus reads this flag under it.
				synchronized (DiskMgr.this) {
					f.m_bChecking = false;
				}
				task.OnNotifyDiskCheckStatusOps(nStatus);
			});
		});
	}

	private static void Worker(Runnable r) {
		Thread thread = new Thread(r, "pdown-disk");
		thread.setDaemon(true);
		thread.start();
	}

	private static void Close(RandomAccessFile file) {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			Base.ExceptionMsg = e.toString();
		}
	}

	/** The SHA-1 of len bytes of the file at offset, or null when they can't be read. */
	private static byte[] Sha1(String strPath, long offset, long len) {
		try {
			RandomAccessFile file = new RandomAccessFile(strPath, "r");
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] buf = new byte[64 * 1024];
				file.seek(offset);
				while (len > 0) {
					// Each read takes at most a buffer or what is left; if the file ends before
					// offset + len, read returns -1 and the hash is null.
					int n = file.read(buf, 0, (int) Math.min(buf.length, len));
					if (n < 0) {
						return null;
					}
					md.update(buf, 0, n);
					len -= n;
				}
				return md.digest();
			} finally {
				file.close();
			}
		} catch (Exception e) {
			Base.ExceptionMsg = e.toString();
			return null;
		}
	}

	private static String Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes two lower-case hex digits, high nibble first, so 0x0A gives "0a".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
