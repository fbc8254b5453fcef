/*
 * Gathers device, screen, app and network details into fields and exposes them as a string map
 * with fixed key names. build() fills the fields through DeviceUtil, CommonUtil and the Context.
 * parse() reports the current field values, so it should follow build(); before that, the
 * formatted strings show "null" and the ints show "0". recover() reads the same keys from the
 * private "usr_record" preferences, so both maps share one key set and one placeholder.
 */
package com.zenlanor.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * DeviceInfo Class
 * contained collected device info.
 */
public class DeviceInfo implements ICollector {
	/**
	 * Used by build() for the lookups and by recover() to open the preferences.
	 */
	private Context mContext;

	private String uuid;
	private String androidId;
	private String macSerial;
	private String deviceId;
	private String locale;// 使用地区
	private int density; // 像素密度
	private String resolution;// 屏幕分辨率
	private String model;// 设备型号
	private String osVersion;// 系统版本
	private int appVersion; // 应用版本号
	private String networkType;// 网络类型
	private String connType;// 连接类型
	private String pkgName; // 应用包名
	private String userAgent;
	private String inetAddr;

	public DeviceInfo(Context context) {
		mContext = context;
	}

	@Override
	public HashMap<String, String> parse() {
		// A new map is built on each call, so callers can change it without affecting the fields.
		HashMap<String, String> maps = new HashMap<String, String>();

		// The uuid, package, user_agent and inet_addr values skip format(), so they can map to a
		// real null instead of the text "null".
		maps.put("uuid", uuid);
		maps.put("android_id", format(androidId));
		maps.put("mac_serial", format(macSerial));
		maps.put("device_id", format(deviceId));

		maps.put("locale", format(locale));
		// Integer.toString never gives an empty string, so format() returns it unchanged; before
		// build() this gives "0".
		maps.put("density", format(Integer.toString(density)));
		maps.put("resolution", format(resolution));
		maps.put("model", format(model));
		maps.put("os_version", format(osVersion));
		maps.put("app_version", format(Integer.toString(appVersion)));
		maps.put("network", format(networkType));
		maps.put("conn", format(connType));
		maps.put("package", pkgName);
		maps.put("user_agent", userAgent);
		maps.put("inet_addr", inetAddr);
		return maps;
	}

	@Override
	public HashMap<String, String> recover() {
		SharedPreferences preferences = mContext.getSharedPreferences("usr_record", Context.MODE_PRIVATE);

		HashMap<String, String> maps = new HashMap<String, String>();
		// An absent key yields the text "null", the same placeholder that format() produces.
		maps.put("uuid", preferences.getString("uuid", "null"));
		maps.put("android_id", preferences.getString("android_id", "null"));
		maps.put("mac_serial", preferences.getString("mac_serial", "null"));
		maps.put("device_id", preferences.getString("device_id", "null"));

		maps.put("locale", preferences.getString("locale", "null"));
		maps.put("density", preferences.getString("density", "null"));
		maps.put("resolution", preferences.getString("resolution", "null"));
		maps.put("model", preferences.getString("model", "null"));
		maps.put("os_version", preferences.getString("os_version", "null"));
		maps.put("app_version", preferences.getString("app_version", "null"));
		maps.put("network", preferences.getString("network", "null"));
		maps.put("conn", preferences.getString("conn", "null"));
		maps.put("package", preferences.getString("package", "null"));
		maps.put("user_agent", preferences.getString("user_agent", "null"));
		maps.put("inet_addr", preferences.getString("inet_addr", "null"));

		return maps;
	}

	/**
	 * Each call overwrites every field, so calling it again refreshes what parse() reports.
	 */
	public void build() {
		uuid = DeviceUtil.getUuid(mContext);
		androidId = DeviceUtil.getAndroidId(mContext);
		macSerial = DeviceUtil.getMacSerial(mContext);
		deviceId = DeviceUtil.getDeviceId(mContext);

		locale = DeviceUtil.getLocale();
		density = DeviceUtil.getDeviceDpi(mContext);
		resolution = DeviceUtil.getDeviceResolution(mContext);
		model = DeviceUtil.getDeviceModel();
		osVersion = DeviceUtil.getSysVersion();
		appVersion = DeviceUtil.getAppVersion(mContext);
		networkType = CommonUtil.getNetworkType(mContext);
		connType = CommonUtil.getConnType(mContext);
		pkgName = mContext.getPackageName();
		userAgent = CommonUtil.getUserAgent(mContext);
		inetAddr = CommonUtil.getInetAddr(mContext);
	}

	/**
	 * Turns both null and "" into the literal "null"; for example, format("") gives "null" and
	 * format("en") gives "en".
	 */
	private String format(String value) {
		if (TextUtils.isEmpty(value)) {
			return "null";
		}
		return value;
	}
}
