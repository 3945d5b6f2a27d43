/*
 * Reference-counts one shared SQLiteDatabase so that several callers can use it and it closes only
 * when the last caller releases it. Each open call must be paired with exactly one closeDatabase.
 * The first opener decides whether the handle is readable or writable, and later callers get that
 * same handle whichever open method they use.
 */
package family.locator.find.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;
    // Number of callers currently holding the database open
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    public synchronized static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            initialize(DatabaseHelper.getInstance(context));
        }
        return instance;
    }

    public synchronized static void initialize(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
        }
    }

    public synchronized void closeDatabase() {
        // For example, two opens followed by two closes take the count 2 to 1 to 0, and the
        // database closes only on the second close.
        int count = openCount.decrementAndGet();
        if (count == 0) {
            database.close();
        }
    }

    public synchronized SQLiteDatabase openReadDatabase() {
        int count = openCount.incrementAndGet();
        // A count of 1 means there was no other holder, so a fresh handle is fetched from the
        // helper.
        if (count == 1) {
            database = helper.getReadableDatabase();
        }
        return database;
    }


    public synchronized SQLiteDatabase openWriteDatabase() {
        int count = openCount.incrementAndGet();
        if (count == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }
}
