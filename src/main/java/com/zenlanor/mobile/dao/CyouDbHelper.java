/*
 * Creates the SQLite database that stores statistics events: a single table holding an integer
 * event id and its data as text.
 */
package com.zenlanor.mobile.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlanor.mobile.dao.EventModel.EventEntry;

public class CyouDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cyou_statistics.db";
    /**
     * Raising this number makes onUpgrade run on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    public CyouDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key or constraint is declared, so the same event id may appear in many rows.
        db.execSQL("CREATE TABLE " + EventEntry.TABLE_NAME + " ("
                + EventEntry.COLUMN_NAME_EVENT_ID + " INTEGER, "
                + EventEntry.COLUMN_NAME_DATA + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table and recreates it empty, so any stored events are lost.
        db.execSQL("DROP TABLE IF EXISTS " + EventEntry.TABLE_NAME);
        onCreate(db);
    }
}
