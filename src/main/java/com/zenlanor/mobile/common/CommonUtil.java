/*
 * Reads network facts from the platform: the active network's type and subtype names, the JVM's
 * http.agent property, and the first non-loopback IPv4 address. Lookups that can fail return null
 * instead of throwing.
 */
package com.zenlanor.mobile.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网络相关信息的采集，取不到时返回null
 */
public class CommonUtil {

	private static NetworkInfo getActiveNetwork(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 网络类型，如WIFI、MOBILE
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? null : info.getTypeName();
	}

	/**
	 * 连接类型，如移动网络的LTE、UMTS
	 */
	public static String getConnType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? null : info.getSubtypeName();
	}

	/**
	 * The context is not used; the value comes from the JVM system property.
	 */
	public static String getUserAgent(Context context) {
		return System.getProperty("http.agent");
	}

	/**
	 * 本机第一个非回环的IPv4地址
	 */
	public static String getInetAddr(Context context) {
		try {
			// Interfaces and their addresses are checked in the order the platform lists them, so
			// on a device with several IPv4 addresses, the first one found is returned.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
