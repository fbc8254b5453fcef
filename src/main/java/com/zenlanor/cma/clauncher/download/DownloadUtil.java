/*
 * Static helpers for the download flow: they derive temp and config file names from a download
 * URL, check a file against an expected MD5, test free space and recent modification, and keep the
 * download state in the private "download_record" shared preferences. recordDownload writes that
 * state, and getApkFilePath and hasRecord read it back, so the map given to it must hold dst_file,
 * tmp_file and cfg_file for those readers to find anything.
 */
package com.zenlanor.cma.clauncher.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.MD5;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DownloadUtil {

	public static String getFilenameFromUrl(String url) {
		int pos = url.lastIndexOf('/');
		return pos > 0 ? url.substring(pos) : url;
	}

	/**
	 * Drops the text from the last dot on, so "/app.apk" becomes "/app". A name without a dot, an
	 * empty name or null is returned as is.
	 */
	public static String getFileBasename(String filename) {
		if (filename != null && filename.length() > 0) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length()))) {
				filename = filename.substring(0, dot);
			}
		}
		return filename;
	}

	public static String getTempFileName(String url) {
		String filename = getFilenameFromUrl(url);
		String basename = getFileBasename(filename);
		return new StringBuilder(basename).append(".tmp").toString();
	}

	public static String getCfgFileName(String url) {
		String filename = getFilenameFromUrl(url);
		String basename = getFileBasename(filename);
		return new StringBuilder(basename).append(".cfg").toString();
	}

	public static boolean contains(File file, String md5) {
		if (file == null || !file.exists())
			return false;
		String existMd5 = MD5.md5sum(file);
		return md5.equals(existMd5);
	}

	public static boolean chmod(String mode, String path) {
		int status = -1;
		try {
			String command = "chmod " + mode + " " + path;
			Process process = Runtime.getRuntime().exec(command);
			status = process.waitFor();
			process.destroy();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
		// True only when chmod ran and exited with 0. An IOException or an interrupt leaves status
		// at -1, so the method returns false.
		return status == 0;
	}

	/**
	 * 判断文件是否正在被下载任务使用，超过2秒未被更新文件修改时间则认为能被删除
	 * 
	 * @param file
	 * @return
	 */
	public static boolean inUse(File file) {
		boolean result = false;
		if (file != null && file.exists()) {

			long curTime = System.currentTimeMillis();
			long lastTime = file.lastModified();

			// A missing file is never in use. Both times are milliseconds on the same epoch clock,
			// so the difference compares directly with the interval.
			if (curTime - lastTime < Const.MODIFIED_INTERVAL) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 验证数据的有效性
	 * 
	 * @param downUrl
	 *            下载地址
	 * @param fileSize
	 *            文件大小
	 * @param fileMd5
	 *            文件MD5值
	 * @return
	 */
	public static boolean validateParams(String downUrl, int fileSize,
			String fileMd5) {
		return !TextUtils.isEmpty(downUrl) && fileSize > 0
				&& !TextUtils.isEmpty(fileMd5);
	}

	/**
	 * 检查磁盘空间
	 */
	public static boolean checkDiskSpace(String filePath, int minRemainSpace) {
		File f = new File(filePath);
		// remainSpace单位:字节(byte)
		long remainSpace = f.getUsableSpace() - minRemainSpace;
		// The check is strictly greater: 1000 usable bytes against a 1000-byte reserve gives 0 and
		// fails.
		return remainSpace > 0;
	}

	/**
	 * 记录数据
	 * 
	 * @param status
	 * @param dataMap
	 */
	public static void recordDownload(Context context, int status,
			Map<String, String> dataMap) {
		SharedPreferences sPref = context.getSharedPreferences(
				"download_record", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putInt("status", status);

		// Entries are written on top of what is already stored, so keys absent from dataMap keep
		// their old values. apply() writes to disk asynchronously.
		for (Map.Entry<String, String> entry : dataMap.entrySet())
			editor.putString(entry.getKey(), entry.getValue());

		editor.apply();
	}

	/**
	 * 获取apk的文件路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getApkFilePath(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(
				"download_record", Context.MODE_PRIVATE);
		int status = sPref.getInt("status", 0);
		if (status == DownloadStatus.COMPLETE) {
			String path = sPref.getString("dst_file", "");
			if (!TextUtils.isEmpty(path) && new File(path).exists())
				return path;
		}

		return "";
	}

	/**
	 * 判断是否有记录,结合判断文件是否存在
	 * 
	 */
	public static boolean hasRecord(Context context) {
		boolean result = false;
		SharedPreferences sPref = context.getSharedPreferences(
				"download_record", Context.MODE_PRIVATE);
		int status = sPref.getInt("status", 0);
		// Only a stopped or failed download whose partial file and config file are both still on
		// disk counts as a record.
		if (status == DownloadStatus.STOP || status == DownloadStatus.EXCEPTION) {
			String tmpPath = sPref.getString("tmp_file", "");
			String cfgPath = sPref.getString("cfg_file", "");
			if (new File(tmpPath).exists() && new File(cfgPath).exists())
				result = true;
		}

		return result;
	}
}
