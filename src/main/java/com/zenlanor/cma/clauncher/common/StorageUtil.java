/*
 * Finds mounted external storage paths and reports the free space under a path.
 * getAllExternalStorages picks one of three strategies by API level: the app's files directory on
 * each volume, hidden StorageManager methods called through reflection, or /proc/mounts
 * cross-checked against /system/etc/vold.fstab. Caught lookup failures are printed and leave an
 * empty or partial list.
 */
package com.zenlanor.cma.clauncher.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class StorageUtil {

	private static final String VOLUME_MOUNTED_STATE = "mounted";
	private static final int MAX_EXTERNAL_STORAGE_NUM = 4;

	public static ArrayList<String> getAllExternalStorages(Context context) {
		ArrayList<String> pathList = new ArrayList<String>(
				MAX_EXTERNAL_STORAGE_NUM);
		// API 19 and up use getExternalFilesDirs, API 15 to 18 use reflection, and API 14 and
		// below parse the mount files. Each branch replaces the list allocated above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			pathList = getExternalPaths(context);
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pathList = getVolumePaths(context);
		} else {
			pathList = filterExternalPaths();
		}
		return pathList;
	}

	public static long getAvailableSpace(String path) {
		StatFs statFs = new StatFs(path);
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		// Both factors are long, so the product cannot overflow an int: 4096-byte blocks times
		// 1,000,000 free blocks gives 4,096,000,000 bytes, above Integer.MAX_VALUE.
		long availableSize = blockSize * availableBlocks;
		return availableSize;
	}


	@SuppressLint("NewApi")
	private static ArrayList<String> getExternalPaths(Context context) {
		// Each entry is the app's own files directory on a volume, not the volume root. An entry
		// is null when that volume is unavailable, which is why nulls are skipped below.
		File[] externalFilesDirs = context.getExternalFilesDirs(null);
		int len = externalFilesDirs.length + 1;
		ArrayList<String> externalPathList = new ArrayList<String>(len);
		for (File file : externalFilesDirs) {
			if (file != null) {
				externalPathList.add(file.getPath());
			}
		}
		return externalPathList;
	}

	private static ArrayList<String> getVolumePaths(Context context) {
		StorageManager sm = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		ArrayList<String> pathList = new ArrayList<String>(
				MAX_EXTERNAL_STORAGE_NUM);
		try {
			// getVolumePaths and getVolumeState are hidden StorageManager methods reached through
			// reflection. If either one is missing or fails, the paths gathered so far are
			// returned.
			Method getListMethod = StorageManager.class
					.getMethod("getVolumePaths");
			String[] volumeList;
			try {
				volumeList = (String[]) getListMethod.invoke(sm);
				if (null == volumeList) {
					return pathList;
				}
				for (int i = 0; i < volumeList.length; i++) {
					Method volumeMethod = StorageManager.class.getMethod(
							"getVolumeState", String.class);
					String path = volumeList[i];
					String state = (String) volumeMethod.invoke(sm, path);
					// Only volumes whose state is exactly "mounted" are kept, and a path listed
					// twice is added once.
					if (VOLUME_MOUNTED_STATE.equals(state)
							&& !pathList.contains(path)) {
						pathList.add(path);
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return pathList;
	}

	private static ArrayList<String> filterExternalPaths() {
		ArrayList<String> procMountList = getProcMounts();
		List<String> mountPointList = getMountPoints();
		Iterator<String> iterator = procMountList.iterator();
		while (iterator.hasNext()) {
			String mountPoint = iterator.next();
			// Keeps only the /proc/mounts entries that vold.fstab also names. If vold.fstab cannot
			// be read, its list is empty and every entry is removed.
			if (!mountPointList.contains(mountPoint)) {
				iterator.remove();
			}
		}
		return procMountList;
	}

	private static ArrayList<String> getMountPoints() {
		ArrayList<String> mountPointList = new ArrayList<String>();
		File mountPointFile = new File("/system/etc/vold.fstab");
		Scanner scanner = null;
		try {
			scanner = new Scanner(new FileInputStream(mountPointFile));
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.startsWith("dev_mount")
						|| line.startsWith("fuse_mount")) {
					// The third whitespace-separated field is the mount point, and anything from
					// the first colon on is cut, so "/mnt/sdcard:opt" becomes "/mnt/sdcard".
					String mount = line.split("\\s+")[2];
					if (mount.contains(":")) {
						mount = mount.substring(0, mount.indexOf(":"));
					}
					mountPointList.add(mount);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return mountPointList;
	}

	private static ArrayList<String> getProcMounts() {
		ArrayList<String> procMountList = new ArrayList<String>();
		File procMountFile = new File("/proc/mounts");
		Scanner scanner = null;
		try {
			scanner = new Scanner(new FileInputStream(procMountFile));
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// Only block-device lines without "asec" are used. The second field is the mount
				// point, so "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0" yields "/mnt/sdcard",
				// and duplicates are skipped.
				if (line.startsWith("/dev/block") && !line.contains("asec")) {
					String procMount = line.split("\\s+")[1];
					if (!procMountList.contains(procMount)) {
						procMountList.add(procMount);
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return procMountList;
	}

  }
