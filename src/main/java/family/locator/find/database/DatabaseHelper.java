/*
 * Creates and upgrades the app's local SQLite database, which has three tables: Regions, holding
 * circles given by latitude, longitude and radius; Notification_Config, holding per-user push-in
 * and push-out flags for a region under a text identity key; and bluetooth_device, keyed by device
 * address. getInstance lazily builds one shared helper. onCreate and onUpgrade use the same
 * bluetooth table statement, so a fresh install and an upgraded one end with the same schema.
 */
package family.locator.find.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed helper.
     */
    private static volatile DatabaseHelper instance = null;
    private static final String DATABASE_NAME = "iFinderDB";
    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade when the stored
     * one is lower, so any schema change needs this bumped.
     */
    private static final int VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    protected synchronized static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    // Only the first caller's context is kept; contexts passed on later calls are
                    // ignored.
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * There is no IF NOT EXISTS, so this runs only once per database: either on creation or on the
     * upgrade from version 1.
     */
    private void createBluetoothTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bluetooth_device (" +
                "address TEXT PRIMARY KEY," +
                "name TEXT," +
                "major_class INTEGER," +
                "class INTEGER," +
                "lost_notify INTEGER," +
                "found_notify INTEGER," +
                "type INTEGER," +
                "timestamp INTEGER" +
                " );");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Regions "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "gid TEXT,"
                + "region_id TEXT,"
                + "region_latitude DOUBLE,"
                + "region_longitude DOUBLE,"
                + "region_radius FLOAT,"
                + "region_name TEXT,"
                + "region_address TEXT,"
                + "region_type INTEGER"
                + " );");
        db.execSQL("CREATE TABLE Notification_Config "
                + "(identity TEXT PRIMARY KEY,"
                + "gid TEXT,"
                + "region_id TEXT,"
                + "uid TEXT,"
                + "username TEXT,"
                + "avatar_url TEXT,"
                + "region_push_in INTEGER,"
                + "region_push_out INTEGER"
                + " );"
        );
        createBluetoothTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 had no bluetooth_device table
        if (oldVersion == 1) {
            // A database created at version 2 already got this table in onCreate, so only an
            // upgrade from version 1 adds it.
            createBluetoothTable(db);
        }
    }
}
