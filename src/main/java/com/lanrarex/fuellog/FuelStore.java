/*
 * Stores vehicles and their fuel entries in SQLite, creating the schema on first open and
 * migrating older layouts forward. Reads turn cursor rows into Vehicle and FuelLog.Entry values,
 * and garage() pairs each vehicle with its entries. Writes that add entries (save and restore) run
 * in one transaction: they reload the vehicle's entries, merge in the new ones, sort them with
 * FuelLog.ORDER and pass them to FuelLog.checkOdometer before any row is written. If that check
 * throws, the transaction ends without being marked successful and the table is left as it was.
 */
package com.lanrarex.fuellog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FuelStore extends SQLiteOpenHelper {

    /**
     * Id of the vehicle row inserted whenever the vehicles table is created; entries from a
     * single-vehicle database are moved under it during migration.
     */
    static final String DEFAULT_VEHICLE = "default";

    /**
     * lastMaintenanceKm is null when the nullable last_maintenance_km column holds no value.
     */
    record Vehicle(String id, String name, String brand, String model, long maintenanceKm, Long lastMaintenanceKm) {

        Vehicle(String id, String name, String brand, String model, long maintenanceKm) {
            this(id, name, brand, model, maintenanceKm, null);
        }
    }

    record VehicleData(Vehicle vehicle, List<FuelLog.Entry> entries) {}

    FuelStore(Context context) {
        // Schema version 4; raising it needs a matching branch in onUpgrade.
        super(context, "fuel-log.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createVehicles(db);
        createEntries(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs on every open, before onCreate or onUpgrade, so REFERENCES vehicles(id) is enforced
        // and an entry for an unknown vehicle id is rejected.
        db.setForeignKeyConstraintsEnabled(true);
    }

    private void createVehicles(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE vehicles ("
                + "id TEXT PRIMARY KEY NOT NULL, "
                + "name TEXT UNIQUE NOT NULL, "
                + "brand TEXT NOT NULL, "
                + "model TEXT NOT NULL, "
                + "maintenance_km INTEGER NOT NULL CHECK(maintenance_km >= 0), "
                + "last_maintenance_km INTEGER CHECK(last_maintenance_km >= 0))");
        // Seeds the default vehicle with empty brand and model and a zero interval, so migrated
        // entries have a row to reference.
        db.execSQL("INSERT INTO vehicles (id, name, brand, model, maintenance_km) VALUES (?, ?, '', '', 0)",
                new Object[] {DEFAULT_VEHICLE, "默认车辆"});
    }

    private void createEntries(SQLiteDatabase db) {
        // The key (vehicle_id, id) makes entry ids unique only within one vehicle. day holds
        // LocalDate.toString() text, which entries() sorts on.
        db.execSQL("CREATE TABLE entries ("
                + "vehicle_id TEXT NOT NULL REFERENCES vehicles(id), "
                + "id TEXT NOT NULL, "
                + "day TEXT NOT NULL, "
                + "odometer INTEGER NOT NULL, "
                + "cents INTEGER NOT NULL, "
                + "milliliters INTEGER NOT NULL, "
                + "full INTEGER NOT NULL CHECK(full IN (0, 1)), "
                + "estimated INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (vehicle_id, id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables have no estimated column.
        if (oldVersion < 2)
            db.execSQL("ALTER TABLE entries ADD COLUMN estimated INTEGER NOT NULL DEFAULT 0");
        // The vehicles table created here already has last_maintenance_km, so the version-3 ALTER
        // below runs only for databases that were exactly at version 3.
        if (oldVersion < 3) {
            // Move the single-vehicle log under the default vehicle.
            createVehicles(db);
            // SQLite's ALTER TABLE cannot add the composite key, so the old table is renamed and
            // its rows copied into a new one.
            db.execSQL("ALTER TABLE entries RENAME TO legacy_entries");
            createEntries(db);
            // ORDER BY rowid keeps the old insertion order, which entries() uses as its last
            // tie-breaker.
            db.execSQL("INSERT INTO entries (vehicle_id, id, day, odometer, cents, milliliters, full, estimated) "
                    + "SELECT ?, id, day, odometer, cents, milliliters, full, estimated FROM legacy_entries ORDER BY rowid",
                    new Object[] {DEFAULT_VEHICLE});
            db.execSQL("DROP TABLE legacy_entries");
        } else if (oldVersion == 3)
            db.execSQL("ALTER TABLE vehicles ADD COLUMN last_maintenance_km INTEGER CHECK(last_maintenance_km >= 0)");
    }

    /**
     * Issues one extra entries query per vehicle, with vehicles in insertion order.
     */
    List<VehicleData> garage() {
        ArrayList<VehicleData> result = new ArrayList<>();
        try (var vehicles = getReadableDatabase().rawQuery(
                "SELECT id, name, brand, model, maintenance_km, last_maintenance_km FROM vehicles ORDER BY rowid", null)) {
            while (vehicles.moveToNext()) {
                Vehicle vehicle = new Vehicle(vehicles.getString(0), vehicles.getString(1),
                        vehicles.getString(2), vehicles.getString(3), vehicles.getLong(4),
                        vehicles.isNull(5) ? null : vehicles.getLong(5));
                result.add(new VehicleData(vehicle, entries(vehicle.id())));
            }
        }
        return result;
    }

    /**
     * Writes the maintenance odometer and the interval together. An unknown id changes no row and
     * raises no error.
     */
    void saveMaintenance(String vehicle, long odometer, long interval) {
        ContentValues values = new ContentValues();
        values.put("last_maintenance_km", odometer);
        values.put("maintenance_km", interval);
        getWritableDatabase().update("vehicles", values, "id = ?", new String[] {vehicle});
    }

    /**
     * With update true the row is rewritten by id and last_maintenance_km is left untouched. With
     * update false a new row is inserted under vehicle.id().
     */
    void saveVehicle(Vehicle vehicle, boolean update) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", vehicle.name());
        values.put("brand", vehicle.brand());
        values.put("model", vehicle.model());
        values.put("maintenance_km", vehicle.maintenanceKm());
        try {
            if (update)
                db.update("vehicles", values, "id = ?", new String[] {vehicle.id()});
            else {
                values.put("id", vehicle.id());
                db.insertOrThrow("vehicles", null, values);
            }
        } catch (SQLiteConstraintException exception) {
            // Any constraint failure here becomes this exception, whether it comes from the unique
            // name, the id key or the interval CHECK.
            throw new IllegalArgumentException("已存在同名车辆。", exception);
        }
    }

    /**
     * Sorted by day, then odometer, then rowid, so entries with the same day and odometer keep
     * their insertion order. An unknown vehicle gives an empty list.
     */
    List<FuelLog.Entry> entries(String vehicle) {
        ArrayList<FuelLog.Entry> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, day, odometer, cents, milliliters, full, estimated FROM entries "
                        + "WHERE vehicle_id = ? ORDER BY day, odometer, rowid",
                new String[] {vehicle})) {
            while (cursor.moveToNext()) {
                result.add(new FuelLog.Entry(
                        cursor.getString(0),
                        LocalDate.parse(cursor.getString(1)),
                        cursor.getLong(2),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        cursor.getInt(5) != 0,
                        cursor.getInt(6) != 0));
            }
        }
        return result;
    }

    void save(String vehicle, FuelLog.Entry entry) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<FuelLog.Entry> entries = entries(vehicle);
            // Drops the stored copy of an edited entry so the check sees only its replacement, not
            // both.
            entries.removeIf(other -> other.id().equals(entry.id()));
            entries.add(entry);
            entries.sort(FuelLog.ORDER);
            FuelLog.checkOdometer(entries);
            ContentValues values = values(vehicle, entry);
            // Update first. When zero rows change the id is new and is inserted; for example,
            // editing an existing id updates one row and skips the insert.
            if (db.update("entries", values, "vehicle_id = ? AND id = ?",
                    new String[] {vehicle, entry.id()}) == 0)
                db.insertOrThrow("entries", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletion runs no odometer check and no explicit transaction.
     */
    void delete(String vehicle, String id) {
        getWritableDatabase().delete("entries", "vehicle_id = ? AND id = ?", new String[] {vehicle, id});
    }

    /**
     * Returns how many entries were inserted; duplicates are skipped instead of rejected.
     */
    int restore(String vehicle, FuelFiles.ImportData data) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<FuelLog.Entry> existing = entries(vehicle);
            Set<String> ids = new HashSet<>();
            // Without ids in the import, entries already stored are matched by value, once per copy.
            Map<EntryValues, Integer> pending = new HashMap<>();
            for (FuelLog.Entry entry : existing) {
                ids.add(entry.id());
                // When the import carries ids, duplicates are found by id alone; without ids,
                // stored entries are counted per distinct value.
                if (!data.hasIds())
                    pending.merge(new EntryValues(entry), 1, Integer::sum);
            }
            ArrayList<FuelLog.Entry> imported = new ArrayList<>();
            for (FuelLog.Entry entry : data.entries()) {
                // Example: two identical stored entries and three matching imports leave the first
                // two imports skipped, and the third is inserted if its id is new.
                if (!data.hasIds()) {
                    EntryValues values = new EntryValues(entry);
                    int count = pending.getOrDefault(values, 0);
                    if (count > 0) {
                        if (count == 1)
                            pending.remove(values);
                        else
                            pending.put(values, count - 1);
                        continue;
                    }
                }
                // The id set also drops repeats within the import and any import whose id is
                // already stored.
                if (ids.add(entry.id()))
                    imported.add(entry);
            }
            existing.addAll(imported);
            existing.sort(FuelLog.ORDER);
            // The whole merged list is checked before the first insert, so a failure inserts
            // nothing.
            FuelLog.checkOdometer(existing);
            for (FuelLog.Entry entry : imported)
                db.insertOrThrow("entries", null, values(vehicle, entry));
            db.setTransactionSuccessful();
            return imported.size();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Booleans become 0 or 1 to satisfy the full CHECK, and day is written as LocalDate text.
     */
    private ContentValues values(String vehicle, FuelLog.Entry entry) {
        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicle);
        values.put("id", entry.id());
        values.put("day", entry.day().toString());
        values.put("odometer", entry.odometer());
        values.put("cents", entry.cents());
        values.put("milliliters", entry.milliliters());
        values.put("full", entry.full() ? 1 : 0);
        values.put("estimated", entry.estimated() ? 1 : 0);
        return values;
    }

    /**
     * Every entry field except id. Record equality and hashing make it the map key for value
     * matching in restore.
     */
    private record EntryValues(LocalDate day, long odometer, long cents, long milliliters,
                               boolean full, boolean estimated) {

        EntryValues(FuelLog.Entry entry) {
            this(entry.day(), entry.odometer(), entry.cents(), entry.milliliters(),
                    entry.full(), entry.estimated());
        }
    }
}
