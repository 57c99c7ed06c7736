/*
 * Splits each /proc/mounts line on whitespace into device, mount point and file-system type.
 * IsDirFat then picks the entry whose mount point is the longest prefix of a path and matches its
 * type against the FAT family.
 */
package com.qihoo.pdown.uitls;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The mount table, read from /proc/mounts.
 */
public class Mntent {

	public static class mntent {
		public String mnt_fsname;
		public String mnt_dir;
		public String mnt_type;
	}

	public static List<mntent> queryAll() {
		List<mntent> list = new ArrayList<mntent>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Fields past the third (options and counters) are ignored, and lines with
					// fewer than three fields are skipped.
					String[] parts = line.split("\\s+");
					if (parts.length >= 3) {
						mntent ent = new mntent();
						ent.mnt_fsname = parts[0];
						ent.mnt_dir = parts[1];
						ent.mnt_type = parts[2];
						list.add(ent);
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
		}
		// Any read error is swallowed and the entries parsed so far are returned; an unreadable
		// file gives an empty list, so IsDirFat returns false.
		return list;
	}

	/**
	 * True when the mount holding path (the longest mnt_dir prefix) is a FAT file system.
	 */
	public static boolean IsDirFat(String path) {
		mntent best = null;
		for (mntent ent : queryAll()) {
			// The appended slash stops "/mnt/sd" from matching "/mnt/sdcard/x"; "/" already ends
			// in one, so it matches every absolute path and wins only when nothing longer does.
			String dir = ent.mnt_dir.endsWith("/") ? ent.mnt_dir : ent.mnt_dir + "/";
			if ((path.startsWith(dir) || path.equals(ent.mnt_dir))
					&& (best == null || ent.mnt_dir.length() > best.mnt_dir.length())) {
				best = ent;
			}
		}
		if (best == null) {
			return false;
		}
		// Lower-cased so "VFAT" and "vfat" both count.
		String type = best.mnt_type.toLowerCase();
		return type.equals("vfat") || type.equals("fat") || type.equals("exfat") || type.equals("msdos");
	}
}
