/*
 * Checks that a user report is due when none is recorded or when the report_time saved in
 * usr_record is more than a day old: 23 hours ago is not due, 25 hours ago is.
 */
package com.zenlanor.mobile.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportTimeManagerTest {

    @Test
    public void aUserReportIsDueWhenNoneWasMadeOrTheLastIsADayOld() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences record = context.getSharedPreferences("usr_record", Context.MODE_PRIVATE);
        assertTrue(ReportTimeManager.needAddUsrReport(context));
        long hour = 60 * 60 * 1000L;
        record.edit().putLong("report_time", System.currentTimeMillis() - 23 * hour).commit();
        assertFalse(ReportTimeManager.needAddUsrReport(context));
        record.edit().putLong("report_time", System.currentTimeMillis() - 25 * hour).commit();
        assertTrue(ReportTimeManager.needAddUsrReport(context));
    }
}
