package com.lanrarex.fuellog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

public class FuelStoreTest {
    /** Writes fuel-log.db as schema version 1, 2 or 3 left it, with two entries. */
    static void legacyDatabase(int version) {
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("fuel-log.db");
        File path = context.getDatabasePath("fuel-log.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        String columns = "id TEXT NOT NULL, day TEXT NOT NULL, odometer INTEGER NOT NULL, "
                + "cents INTEGER NOT NULL, milliliters INTEGER NOT NULL, full INTEGER NOT NULL";
        String first = "'11111111-1111-1111-1111-111111111111', '2026-01-02', 1000, 30000, 40000, 1";
        String second = "'22222222-2222-2222-2222-222222222222', '2026-01-05', 2000, 30000, 40000, 1";
        if (version < 3) {
            db.execSQL("CREATE TABLE entries (" + columns + (version == 2 ? ", estimated INTEGER NOT NULL DEFAULT 0" : "")
                    + ", PRIMARY KEY (id))");
            db.execSQL("INSERT INTO entries (id, day, odometer, cents, milliliters, full) VALUES (" + first + "), (" + second + ")");
        } else {
            db.execSQL("CREATE TABLE vehicles (id TEXT PRIMARY KEY NOT NULL, name TEXT UNIQUE NOT NULL, "
                    + "brand TEXT NOT NULL, model TEXT NOT NULL, maintenance_km INTEGER NOT NULL CHECK(maintenance_km >= 0))");
            db.execSQL("INSERT INTO vehicles VALUES ('default', '默认车辆', '', '', 0), ('second', '二号', '本田', 'CGX150', 3000)");
            db.execSQL("CREATE TABLE entries (vehicle_id TEXT NOT NULL REFERENCES vehicles(id), " + columns
                    + ", estimated INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (vehicle_id, id))");
            db.execSQL("INSERT INTO entries (vehicle_id, id, day, odometer, cents, milliliters, full) VALUES ('default', "
                    + first + "), ('second', " + second + ")");
        }
        db.setVersion(version);
        db.close();
    }
}
