/*
 * Creates and opens the local SQLite database Proximity.db through SQLiteOpenHelper, which calls
 * onCreate once, when the database does not yet exist. onCreate builds the device table, keyed by
 * a unique uuid, and a device_type table seeded with five types whose ids are 0 to 4. The
 * remaining methods insert a device row or store a type id in its did column.
 */
package tr.com.norlelio.MuNetas;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Proximity.db";

    DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Because uuid is unique, inserting a second row with the same uuid fails and insert returns
     * -1. Latitude, longitude and seen_at are NOT NULL, so every insert must supply them;
     * timestamp is filled in by SQLite.
     */
    private static final String CREATE_DEVICE =
            "CREATE TABLE device (" +
                    "id INTEGER PRIMARY KEY," +
                    "uuid text unique," +
                    "name text NOT NULL," +
                    "warning_time double," +
                    "warning_distance double," +
                    "warning_timestamp int, " +
                    "did int(11)," +
                    "latitude double NOT NULL," +
                    "longitude double NOT NULL," +
                    "seen_at text NOT NULL," +
                    "timestamp timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                    ");";

    private static final String CREATE_DEVICE_TYPE =
            "CREATE TABLE device_type (" +
                    "  id INTEGER PRIMARY KEY," +
                    "  name text NOT NULL," +
                    "  symbol text NOT NULL" +
                    ");";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DEVICE);
        db.execSQL(CREATE_DEVICE_TYPE);
        // Ids are set explicitly, so the types keep the fixed ids 0 to 4 that did values refer to.
        ContentValues cv1 = new ContentValues();
        cv1.put("id", 0);
        cv1.put("name", "general");
        cv1.put("symbol", "ble");
        db.insert("device_type", null, cv1);
        cv1 = new ContentValues();
        cv1.put("id", 1);
        cv1.put("name", "keychain");
        cv1.put("symbol", "keychain");
        db.insert("device_type", null, cv1);
        cv1 = new ContentValues();
        cv1.put("id", 2);
        cv1.put("name", "wallet");
        cv1.put("symbol", "wallet");
        db.insert("device_type", null, cv1);
        cv1 = new ContentValues();
        cv1.put("id", 3);
        cv1.put("name", "pc");
        cv1.put("symbol", "pc");
        db.insert("device_type", null, cv1);
        cv1 = new ContentValues();
        cv1.put("id", 4);
        cv1.put("name", "case");
        cv1.put("symbol", "case");
        db.insert("device_type", null, cv1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The parameters give warning_distance before warning_time, the reverse of the order
     * loadPeripherals reads them in; values are stored by column name, so only callers must keep
     * the order right.
     */
    public void addNewDevice(String name,
                             String uuid,
                             double warning_distance,
                             double warning_time,
                             int warning_timestamp,
                             int did,
                             double latitude,
                             double longitude,
                             String seen_at) {
        SQLiteDatabase db = getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("uuid", uuid);
        values.put("warning_distance", warning_distance);
        values.put("warning_time", warning_time);
        values.put("warning_timestamp", warning_timestamp);
        values.put("did", did);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("seen_at", seen_at);

        // Insert the new row
        db.insert("device", null, values);
    }

    public void addNewDeviceFromActivity(String name, String uuid) {
        // A device added from the activity gets zero warning thresholds, warning_timestamp -1,
        // type 0 ("general"), zero coordinates and a non-null seen_at.
        addNewDevice(name, uuid, 0, 0, -1,0, 0.0, 0.0, "");
    }

    public void changeDeviceType(String uuid, int typeID) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("did", typeID);

        // Sets the type of the row whose uuid matches; since uuid is unique, at most one row
        // changes.
        db.update(
                "device",
                cv,
                "uuid = ?",
                new String[] {uuid});
    }
}
