/*
 * Stores library events in one SQLite database through Android's SQLiteOpenHelper, and LogsTable
 * holds all of the SQL. Each IDatabase call opens the database with getReadableDatabase or
 * getWritableDatabase and passes it to a LogsTable static method. Event payloads become a JSON
 * string before they are inserted. A caller can invoke preSetup early so that the first open,
 * which runs onCreate or onUpgrade, happens on its own thread.
 */
package com.ixvoza.lib.sec.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.persistence.tables.LogsTable;
import com.ixvoza.lib.sec.utils.JsonUtils;

public final class DatabaseHelper extends SQLiteOpenHelper implements IDatabase
{

    // ==========================================
    // Private data
    // ==========================================

    private static final int VERSION = 2;
    public static final String DATABASE_NAME = "seclib_events.db";


    // ==========================================
    // Public methods
    // ==========================================

    public DatabaseHelper(Context context)
    {
        // VERSION drives SQLiteOpenHelper: a fresh install runs onCreate, and an existing version
        // 1 file runs onUpgrade(db, 1, 2).
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        LogsTable.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only the step from 1 to 2 is handled; any other version pair leaves the schema
        // untouched.
        if (oldVersion == 1 && newVersion == 2)
        {
            LogsTable.upgrade1to2(db);
        }
    }


    @Override
    public synchronized void logEvent(Event event) {
        // The payload map is stored as a single JSON string next to the event timestamp.
        LogsTable.insert(getWritableDatabase(), event.getTimestamp(), JsonUtils.mapToJsonString(event.getPayload()));
    }

    @Override
    public void setUser(String key) {
        // A null key is stored as the literal "Unknown", the same name Uploader sends for events
        // with no known user.
        if (key != null) {
            LogsTable.setUser(getReadableDatabase(), key);
        } else {
            LogsTable.setUser(getReadableDatabase(), "Unknown");
        }
    }

    @Override
    public String[] getUsers() {
        return LogsTable.getUsers(getReadableDatabase());
    }

    @Override
    public PersistedEvent[] getLogs(String key, int numberOfEvents) {
        return LogsTable.getLogs(getReadableDatabase(), key, numberOfEvents);
    }
    @Override
    public PersistedEvent[] getOldLogs(long timeSpan, int defaultEvents) {
        return LogsTable.getOldLogs(getReadableDatabase(), timeSpan, defaultEvents);
    }
    @Override
    public synchronized void deletePersistedEvents(PersistedEvent[] persistedEvents) {
        LogsTable.deletePersistedEvents(getWritableDatabase(), persistedEvents);
    }
    @Override
    public void deleteAllLogs() {
        LogsTable.deleteAll(getWritableDatabase());
    }
    @Override
    public void houseKeeping() {
        // Drop events older than ten days
        long daysAgo = SystemTime.currentTimeMillis() - 864000000L;
        // 864000000 ms is ten days (10 × 86,400,000), so rows from before now minus ten days are
        // removed first; deleteOldest is then called with 1000L.
        LogsTable.deleteOlderThan(getWritableDatabase(), daysAgo);
        LogsTable.deleteOldest(getWritableDatabase(), 1000L);
    }
    @Override
    public void preSetup() {
        // Opening the database writable forces creation or upgrade now; the handle is not kept
        // because SQLiteOpenHelper caches the open database itself.
        getWritableDatabase();
    }

}
