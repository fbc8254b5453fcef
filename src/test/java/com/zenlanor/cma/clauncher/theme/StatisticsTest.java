/*
 * Tests the statistics path. The user report is uploaded once and recorded in usr_record, and
 * failed event uploads stay in the CyouDao database until a later upload sends them. Every query
 * cursor the DAO opens is closed. CyouAgent does its work on its own HandlerThread, so each test
 * idles that thread's looper before checking results.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.HandlerThread;

import com.zenlanor.mobile.dao.CyouDao;
import com.zenlanor.mobile.dao.EventModel;
import com.zenlanor.mobile.statistics.CyouAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /** Waits until CyouAgent's thread has worked off all its messages. */
    private static void idleAgent() {
        // sHandlerThread is a private static field, read by reflection; idling its looper runs
        // every queued message at once.
        HandlerThread thread = ReflectionHelpers.getStaticField(CyouAgent.class, "sHandlerThread");
        shadowOf(thread.getLooper()).idle();
    }

    private static HashMap<String, String> content(String key, String value) {
        HashMap<String, String> content = new HashMap<String, String>();
        content.put(key, value);
        return content;
    }

    @Test
    public void reportsTheUserOnceTheServerTookIt() throws Exception {
        Host host = new Host();
        host.start();
        // The "valid" flag in usr_record turns true once the user report has been accepted.
        host.waitFor(() -> host.app.getSharedPreferences("usr_record", 0).getBoolean("valid", false));
        List<JSONObject> users = host.taken("user");
        assertEquals(1, users.size());
        JSONObject user = users.get(0);
        assertEquals("5461a2b3e4b0c8d9f0a1b2c3", user.getString("obj_id"));
        assertEquals(host.app.getPackageName(), user.getString("package"));
        assertEquals("1", user.getString("app_version"));
        for (String key : new String[] {"android_id", "locale", "density", "resolution", "model", "os_version", "network"}) {
            assertTrue(key, user.has(key));
            // Each device field sent must equal the value stored under the same key in usr_record.
            assertEquals(user.getString(key), host.app.getSharedPreferences("usr_record", 0).getString(key, null));
        }

        // Pausing and resuming the activity must not upload the user again; the count stays 1.
        host.controller.pause().resume();
        idleAgent();
        assertEquals(1, host.taken("user").size());
    }

    @Test
    public void keepsEventsUntilTheNextUpload() throws Exception {
        Host host = new Host();
        host.start();
        CyouDao dao = new CyouDao(host.app);
        String port = System.getProperty("http.proxyPort");
        // Per the proxy settings ThemeServer describes, pointing http.proxyPort at port 1 makes
        // every upload in this block fail; the finally block restores the old port.
        System.setProperty("http.proxyPort", "1");
        try {
            CyouAgent.onEvent(host.app, 502, content("kept", "yes"));
            CyouAgent.onEvent(host.app, 503, content("now", "unreachable"), true);
            idleAgent();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Both events, including 503 sent with the extra true argument, stay in the database in
        // insertion order when the upload fails.
        List<EventModel> kept = dao.queryAll();
        assertEquals(2, kept.size());
        assertEquals(502, kept.get(0).getId());
        assertEquals("yes", new JSONObject(kept.get(0).getData()).getString("kept"));

        // With the proxy restored, event 504 sent the same way goes out along with the kept 502,
        // and the database is emptied.
        CyouAgent.onEvent(host.app, 504, content("now", "reachable"), true);
        idleAgent();
        assertEquals("reachable", host.taken("504").get(0).getString("now"));
        assertEquals("yes", host.taken("502").get(0).getString("kept"));
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void closesTheCursorsOfItsQueries() throws Exception {
        CyouDao dao = new CyouDao(RuntimeEnvironment.getApplication());
        // Replaces mCursorFactory on the readable database by reflection, so each cursor the DAO
        // creates is recorded and can be checked afterwards.
        SQLiteOpenHelper helper = ReflectionHelpers.getStaticField(CyouDao.class, "sDbHelper");
        List<Cursor> cursors = new ArrayList<Cursor>();
        ReflectionHelpers.setField(helper.getReadableDatabase(), "mCursorFactory",
                (SQLiteDatabase.CursorFactory) (db, driver, table, query) -> {
                    Cursor cursor = new SQLiteCursor(driver, table, query);
                    cursors.add(cursor);
                    return cursor;
                });
        dao.insert(new EventModel(505, "{}"));
        assertEquals(505, dao.queryEntry(505).getId());
        assertNull(dao.queryEntry(506));
        assertEquals(1, dao.queryAll().size());
        // Exactly three cursors are expected: the insert opens none, and each of the two
        // queryEntry calls and queryAll opens one.
        assertEquals(3, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }
}
