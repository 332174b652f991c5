/*
 * A SQLiteOpenHelper with two tables: properties, keyed by name, and events, ordered by an
 * autoincrement id. The static helpers take the database handle as an argument, so they run in
 * whatever connection and transaction the caller already holds. Events are read back in id order
 * and deleted from the front of the queue by count, so reading, uploading and deleting must keep
 * that order.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of the SDK: a key/value table of properties (cached configs and state) and a
 * queue of events kept until they are uploaded. Changes go through {@link ChangeListener}
 * sessions, one transaction each.
 */
public class LocalStore extends SQLiteOpenHelper {
    static final String TAG = LocalStore.class.getSimpleName();
    /**
     * Any change of this number runs onUpgrade, which drops and recreates both tables, so stored
     * properties and queued events are lost.
     */
    private static final int VERSION = 1;

    private final DatabaseOpener opener;
    /**
     * Checked by flush so that no further opener start is made while it is set; volatile so a
     * change made on another thread is seen.
     */
    volatile boolean openingDatabase = false;

    public LocalStore(Context context, String name) {
        super(context, name, null, VERSION);
        opener = new DatabaseOpener(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so setProperty's replace on conflict overwrites a property
        // instead of adding a second row.
        db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
        // AUTOINCREMENT never reuses a deleted id, so ORDER BY id stays insertion order even after
        // rows at the front are deleted.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: every version change discards all data before the tables are recreated.
        db.execSQL("DROP TABLE IF EXISTS properties");
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }

    /**
     * Opens a session (a transaction) on the store.
     */
    public ChangeListener openSession() {
        return new ChangeListener(this);
    }

    public ChangeListener open() {
        return openSession();
    }

    /**
     * Opens the database, creating or upgrading it, off the calling thread.
     */
    public void flush() {
        if (!openingDatabase) {
            opener.start();
        }
    }

    List<JSONObject> queryEvents(SQLiteDatabase db) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        Cursor cursor = db.rawQuery("SELECT data FROM events ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                try {
                    // A row that no longer parses is skipped with a warning but stays in the
                    // table, so it still counts in countEvents and in the LIMIT of deleteEvents.
                    result.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    AppLog.warning(TAG, "Skipping unreadable stored event", e);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    JSONObject queryJson(SQLiteDatabase db) {
        JSONObject result = new JSONObject();
        Cursor cursor = db.rawQuery("SELECT name, value FROM properties", null);
        try {
            while (cursor.moveToNext()) {
                // Values are read as text and put as strings, so a value that held JSON comes back
                // as an unparsed string.
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (JSONException e) {
            // A JSONException ends the loop; the properties read before it are still returned.
            AppLog.warning(TAG, "Cannot convert stored properties", e);
        } finally {
            cursor.close();
        }
        return result;
    }

    static String lookup(LocalStore owner, SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("SELECT value FROM properties WHERE name = ?", new String[]{key});
        try {
            // Null when no row has that name; since value is NOT NULL, null can only mean absence.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    static int countEvents(LocalStore owner, SQLiteDatabase db) {
        // queryNumEntries returns a long; the cast assumes fewer than 2^31 queued events.
        return (int) DatabaseUtils.queryNumEntries(db, "events");
    }

    // sets a property
    static void setProperty(LocalStore owner, SQLiteDatabase db, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // Replace on conflict makes this an upsert: an existing row with the same name is deleted
        // and the new one inserted.
        db.insertWithOnConflict("properties", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // removes a property
    static void removeProperty(LocalStore owner, SQLiteDatabase db, String name) {
        // Deleting a name that is not stored affects no rows and is not an error.
        db.delete("properties", "name = ?", new String[]{name});
    }

    // queues events for upload
    static void insertEvents(LocalStore owner, SQLiteDatabase db, List<Event> events) {
        for (Event event : events) {
            try {
                ContentValues values = new ContentValues();
                // Each event is stored as its JSON text, which queryEvents parses back.
                values.put("data", event.toJson().toString());
                db.insert("events", null, values);
            } catch (JSONException e) {
                // A failing event is dropped with a warning, and the loop goes on with the rest.
                AppLog.warning(TAG, "Cannot store event", e);
            }
        }
    }

    // removes events the server has received: the oldest stored rows, as many as were sent (the sent
    // copies may have been filtered, so they are not matched by content)
    static void deleteEvents(LocalStore owner, SQLiteDatabase db, List<JSONObject> received) {
        // Example: with rows 5, 6, 7 and 8 stored and three events received, the subquery picks 5,
        // 6 and 7, and 8 stays queued. An empty list gives LIMIT 0 and deletes nothing. Events
        // inserted after the upload was read have higher ids, so they are never removed here.
        db.execSQL("DELETE FROM events WHERE id IN (SELECT id FROM events ORDER BY id LIMIT ?)",
                   new Object[]{received.size()});
    }
}
