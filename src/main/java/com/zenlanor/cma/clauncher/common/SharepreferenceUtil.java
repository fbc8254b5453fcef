/*
 * Reads and writes two strings in private SharedPreferences files: the support launcher info and a
 * download package name. Writes use commit, which stores synchronously on the calling thread.
 * readNotNullSupportLauncherInfo falls back to the bundled asset properties through PropParser
 * when nothing is stored, and caches what it finds.
 */
package com.zenlanor.cma.clauncher.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharepreferenceUtil {
	public static void writeSupportLauncherInfo(Context context,
			String supportLauncherInfo) {
		SharedPreferences sPref = context.getSharedPreferences(
				Const.SUPPORT_LAUNCHER_PREF, 0);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString(Const.SUPPORT_LAUNCHER_INFO, supportLauncherInfo);
		editor.commit();
	}

	public static String readSupportLauncherInfo(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(
				Const.SUPPORT_LAUNCHER_PREF, 0);
		String supportLauncherInfo = sPref.getString(
				Const.SUPPORT_LAUNCHER_INFO, null);
		return supportLauncherInfo;
	}

	public static void writeDownLoadPackageName(Context context,
			String downLoadPackageName) {
		SharedPreferences sPref = context.getSharedPreferences(
				Const.DOWNLOAD_RECORD_PREF, 0);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString(Const.DOWNLOAD_PKG_NAME, downLoadPackageName);
		editor.commit();
	}

	public static String readDownLoadPackageName(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(
				Const.DOWNLOAD_RECORD_PREF, 0);
		String downLoadPackageName = sPref.getString(Const.DOWNLOAD_PKG_NAME,
				null);
		return downLoadPackageName;
	}

	public static String readNotNullSupportLauncherInfo(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(
				Const.SUPPORT_LAUNCHER_PREF, 0);
		String supportLauncherInfo = sPref.getString(
				Const.SUPPORT_LAUNCHER_INFO, null);
		// A null or empty stored value triggers the fallback. PropParser.get returns "" rather
		// than null for a missing key, so the result here is never null. An empty result is
		// written back and then refetched on the next call, because isEmpty treats "" as missing.
		if (TextUtils.isEmpty(supportLauncherInfo)) {
			PropParser supportParser = new PropParser(context);
			supportParser.load(Const.PROPERTIES_FILE_NAME);
			supportLauncherInfo = supportParser
					.get("support_launcher_info");
			if (supportLauncherInfo != null) {
				SharepreferenceUtil.writeSupportLauncherInfo(context,
						supportLauncherInfo);
			}
		}
		return supportLauncherInfo;

	}
}
