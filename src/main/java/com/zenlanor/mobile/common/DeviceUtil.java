/*
 * Gathers device identifiers and properties. Only getUuid keeps state: an id generated on first
 * use and stored in private preferences, so it survives restarts but not clearing the app's data.
 * The other getters read platform services, display metrics, Build fields or the package's own
 * version, turning failures into null or 0.
 */
package com.zenlanor.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息的采集，平台拒绝提供的值（如缺少权限）返回null
 */
public class DeviceUtil {

	/**
	 * 设备识别id，第一次调用时生成，之后保持不变
	 */
	public static synchronized String getUuid(Context context) {
		// synchronized keeps two first calls in one process from each generating and storing a
		// different id.
		SharedPreferences preferences = context.getSharedPreferences("cyou_device", Context.MODE_PRIVATE);
		String uuid = preferences.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned.
			preferences.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMacSerial(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDeviceId(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static int getDeviceDpi(Context context) {
		// Density in dots per inch, e.g. 320 on an xhdpi screen.
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static String getDeviceResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width and height in pixels for the current orientation, joined by '*', e.g. 1080*1920.
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// 0 stands for the case where the app's own package cannot be found.
			return 0;
		}
	}
}
