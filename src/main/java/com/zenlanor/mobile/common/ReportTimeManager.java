/*
 * Decides whether a user report is due: it is due if no time was ever stored, and otherwise only
 * once a full day (86,400,000 ms) has passed since the stored time.
 */
package com.zenlanor.mobile.common;

import android.content.Context;

/**
 * 用户信息上报的时间管理：尚未上报过，或上次上报已满一天时需要上报
 */
public class ReportTimeManager {
	public static final String PREF_USR_RECORD = "usr_record";
	public static final String KEY_REPORT_TIME = "report_time";
	private static final long REPORT_INTERVAL = 24 * 60 * 60 * 1000L;

	public static boolean needAddUsrReport(Context context) {
		long last = context.getSharedPreferences(PREF_USR_RECORD, Context.MODE_PRIVATE)
				.getLong(KEY_REPORT_TIME, 0);
		// A clock set backwards makes the difference negative, which delays the next report.
		return last == 0 || System.currentTimeMillis() - last >= REPORT_INTERVAL;
	}
}
