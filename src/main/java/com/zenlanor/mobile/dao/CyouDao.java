/*
 * Stores EventModel records in the SQLite "event" table through a helper kept in a static field.
 * insert adds an eid/data row, update rewrites the data of matching eids, delete removes a batch
 * of eids, and the two queries turn rows back into EventModel objects. Each method asks the helper
 * for the database again and keeps it in mDatabase; only delete closes it.
 */
package com.zenlanor.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlanor.mobile.dao.EventModel.EventEntry;

import java.util.ArrayList;
import java.util.List;

public class CyouDao {

    /**
     * Overwritten by every method, so it only ever holds the handle from the latest call.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Static but reassigned in each constructor, so all instances use the helper from the most
     * recently built CyouDao.
     */
    private static CyouDbHelper sDbHelper;

    public CyouDao(Context context) {
        sDbHelper = new CyouDbHelper(context);
    }

    /**
     * Returns the new row id, or -1 if SQLite reports a failure.
     */
    public long insert(EventModel event) {
        mDatabase = sDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EventEntry.COLUMN_NAME_EVENT_ID, event.getId());
        values.put(EventEntry.COLUMN_NAME_DATA, event.getData());
        long rowId = mDatabase.insert(EventEntry.TABLE_NAME, null, values);
        return rowId;
    }

    /**
     * Writes only the data column, uses eid as the key and returns the number of rows changed.
     */
    public int update(EventModel event) {
        mDatabase = sDbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(EventEntry.COLUMN_NAME_DATA, event.getData());
        String where = EventEntry.COLUMN_NAME_EVENT_ID + " LIKE ?";
        String[] whereArgs = {String.valueOf(event.getId())};

        int rows = mDatabase.update(EventEntry.TABLE_NAME, values, where,
                whereArgs);
        return rows;
    }

    /**
     * Builds one "?" per id; for ids (3, 7) the text becomes "?,?," and then "?,?", giving "eid IN
     * (?,?)" with args {"3", "7"}.
     */
    public void delete(Integer... args) {
        int len = args.length;
        String[] whereArgs = new String[len];
        StringBuffer sb = new StringBuffer();

        if (len > 0) {
            for (int i = 0; i < len; i++) {
                sb.append('?').append(',');
                whereArgs[i] = args[i].toString();
            }
            // Drops the trailing comma left by the loop.
            sb.deleteCharAt(sb.length() - 1);
        }
        mDatabase = sDbHelper.getWritableDatabase();
        String where = EventEntry.COLUMN_NAME_EVENT_ID + " IN ("
                + sb.toString() + ")";
        mDatabase.delete(EventEntry.TABLE_NAME, where, whereArgs);
        // Later calls reopen the database through the helper.
        mDatabase.close();
    }

    /**
     * Returns the first row whose eid matches, or null when none does.
     */
    public EventModel queryEntry(Integer eventId) {
        mDatabase = sDbHelper.getReadableDatabase();
        String[] selectionArgs = {String.valueOf(eventId)};
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM event WHERE eid=?",
                selectionArgs);
        while (cursor.moveToNext()) {
            // Reads by position, so the table must list eid as column 0 and data as column 1.
            int eid = cursor.getInt(0);
            String data = cursor.getString(1);
            EventModel event = new EventModel(eid, data);
            // The loop returns on the first row, so the cursor is closed here and the close below
            // runs only when no row matched.
            cursor.close();
            return event;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns every row in cursor order, or an empty list for an empty table.
     */
    public List<EventModel> queryAll() {
        List<EventModel> events = new ArrayList<EventModel>();
        mDatabase = sDbHelper.getReadableDatabase();
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM event", null);
        while (cursor.moveToNext()) {
            int eid = cursor.getInt(0);
            String data = cursor.getString(1);
            EventModel event = new EventModel(eid, data);
            events.add(event);
        }
        cursor.close();
        return events;
    }

}
