/*
 * Holds one event's integer id and data string. The nested EventEntry supplies the table and
 * column names that CyouDao uses for its statements.
 */
package com.zenlanor.mobile.dao;

import android.provider.BaseColumns;

public class EventModel {
    private int eventId;
    private String eventData;

    public EventModel() {

    }

    public EventModel(int id, String event) {
        eventId = id;
        eventData = event;
    }

    public int getId() {
        return eventId;
    }

    public void setId(int id) {
        eventId = id;
    }

    public String getData() {
        return eventData;
    }

    public void setData(String event) {
        eventData = event;
    }

    /**
     * Inherits the standard _ID and _COUNT names from BaseColumns. Being protected, it is visible
     * to CyouDao in the same package.
     */
    protected static class EventEntry implements BaseColumns {
        public static final String TABLE_NAME = "event";
        public static final String COLUMN_NAME_EVENT_ID = "eid";
        public static final String COLUMN_NAME_DATA = "data";
    }
}
