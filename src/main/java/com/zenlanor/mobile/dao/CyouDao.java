package com.zenlanor.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlanor.mobile.dao.EventModel.EventEntry;

import java.util.ArrayList;
import java.util.List;

public class CyouDao {

    private SQLiteDatabase mDatabase;
    private static CyouDbHelper mDbHelper;

    public CyouDao(Context context) {
        mDbHelper = new CyouDbHelper(context);
    }

    public long insert(EventModel event) {
        mDatabase = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EventEntry.COLUMN_NAME_EVENT_ID, event.getId());
        values.put(EventEntry.COLUMN_NAME_DATA, event.getData());
        long rowId = mDatabase.insert(EventEntry.TABLE_NAME, null, values);
        return rowId;
    }

    public int update(EventModel event) {
        mDatabase = mDbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(EventEntry.COLUMN_NAME_DATA, event.getData());
        String where = EventEntry.COLUMN_NAME_EVENT_ID + " LIKE ?";
        String[] whereArgus = {String.valueOf(event.getId())};

        int rows = mDatabase.update(EventEntry.TABLE_NAME, values, where,
                whereArgus);
        return rows;
    }

    public void delete(Integer... args) {
        int len = args.length;
        String[] whereArgs = new String[len];
        StringBuffer sb = new StringBuffer();

        if (len > 0) {
            for (int i = 0; i < len; i++) {
                sb.append('?').append(',');
                whereArgs[i] = args[i].toString();
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        mDatabase = mDbHelper.getWritableDatabase();
        String where = EventEntry.COLUMN_NAME_EVENT_ID + " IN ("
                + sb.toString() + ")";
        mDatabase.delete(EventEntry.TABLE_NAME, where, whereArgs);
        mDatabase.close();
    }

    public EventModel queryEntry(Integer args) {
        mDatabase = mDbHelper.getReadableDatabase();
        String[] args2 = {String.valueOf(args)};
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM event WHERE eid=?",
                args2);
        while (cursor.moveToNext()) {
            int eid = cursor.getInt(0);
            String data = cursor.getString(1);
            EventModel event = new EventModel(eid, data);
            cursor.close();
            return event;
        }
        cursor.close();
        return null;
    }

    public List<EventModel> queryAll() {
        List<EventModel> events = new ArrayList<EventModel>();
        mDatabase = mDbHelper.getReadableDatabase();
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
