/*
 * Tests FuelStore against an SQLite database under Robolectric. It covers that failed saves and
 * restores store nothing, duplicate vehicle names, skipping duplicates on restore, and upgrades
 * from schema versions 1 and 2. legacyDatabase writes the older schemas by hand and is also used
 * by FileJobsTest.
 */
package com.lanrarex.fuellog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FuelStoreTest {
    private static final String DEFAULT = FuelStore.DEFAULT_VEHICLE;
    private FuelStore store;

    @Before
    public void open() {
        store = new FuelStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        store.close();
    }

    private static FuelLog.Entry entry(String id, int day, long odometer) {
        // Every test entry has the same amounts; only id, day and reading differ.
        return new FuelLog.Entry(id, LocalDate.of(2026, 1, day), odometer, 30000, 40000, true);
    }

    private static String id(int n) {
        // Gives n as eight zero-padded digits in a UUID-shaped id.
        return String.format("%08d-0000-0000-0000-000000000000", n);
    }

    private int restore(List<FuelLog.Entry> entries, boolean hasIds) {
        return store.restore(DEFAULT, new FuelFiles.ImportData(new ArrayList<>(entries), hasIds));
    }

    @Test
    public void failedSaveLeavesNothingBehind() {
        store.save(DEFAULT, entry(id(1), 2, 1000));
        store.save(DEFAULT, entry(id(2), 3, 2000));
        // Day 1 at 1500 km would come before day 2's 1000 km reading, so the save is refused.
        assertThrows(IllegalArgumentException.class, () -> store.save(DEFAULT, entry(id(3), 1, 1500)));
        // An edit is checked against the others without its stored copy.
        assertThrows(IllegalArgumentException.class, () -> store.save(DEFAULT, entry(id(2), 3, 900)));
        // Neither refused save changed what is stored.
        assertEquals(List.of(entry(id(1), 2, 1000), entry(id(2), 3, 2000)), store.entries(DEFAULT));
    }

    @Test
    public void vehicleNameThatExistsIsRefused() {
        store.saveVehicle(new FuelStore.Vehicle("second", "二号", "本田", "CGX150", 3000), false);
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> store.saveVehicle(
                new FuelStore.Vehicle(DEFAULT, "二号", "丰田", "凯美瑞", 10000), true));
        assertEquals("已存在同名车辆。", error.getMessage());
        // The refused rename leaves the default vehicle, first in garage(), with its old name.
        assertEquals("默认车辆", store.garage().get(0).vehicle().name());
    }

    @Test
    public void restoreSkipsDuplicatesByIdOrByValue() {
        store.save(DEFAULT, entry(id(1), 1, 1000));
        // Id 1 is skipped even though its values differ, and only id 2 is added.
        assertEquals(1, restore(List.of(entry(id(1), 5, 5000), entry(id(2), 2, 2000)), true));
        // Without ids, each stored copy matches one import of the same values.
        assertEquals(1, restore(List.of(entry(id(3), 1, 1000), entry(id(4), 1, 1000)), false));
        assertEquals(3, store.entries(DEFAULT).size());
    }

    @Test
    public void restoreThatBreaksTheOrderStoresNothing() {
        store.save(DEFAULT, entry(id(1), 5, 5000));
        assertThrows(IllegalArgumentException.class,
                () -> restore(List.of(entry(id(2), 6, 6000), entry(id(3), 7, 1000)), true));
        assertEquals(1, store.entries(DEFAULT).size());
    }

    @Test
    public void versions1And2UpgradeUnderTheDefaultVehicle() {
        for (int version = 1; version <= 2; version++) {
            // Closed so the next file can replace the open database; reopening then runs the
            // upgrade.
            store.close();
            legacyDatabase(version);
            store = new FuelStore(RuntimeEnvironment.getApplication());
            // Version 4 is what the store reaches after upgrading.
            assertEquals(4, store.getReadableDatabase().getVersion());
            List<FuelStore.VehicleData> garage = store.garage();
            assertEquals(1, garage.size());
            assertEquals(List.of(
                    new FuelLog.Entry("11111111-1111-1111-1111-111111111111", LocalDate.of(2026, 1, 2), 1000, 30000, 40000, true),
                    new FuelLog.Entry("22222222-2222-2222-2222-222222222222", LocalDate.of(2026, 1, 5), 2000, 30000, 40000, true)),
                    garage.get(0).entries());
            // The maintenance setting works on the upgraded default vehicle.
            store.saveMaintenance(DEFAULT, 500, 5000);
            assertEquals(Long.valueOf(500), store.garage().get(0).vehicle().lastMaintenanceKm());
        }
    }

    /** Writes fuel-log.db as schema version 1, 2 or 3 left it, with two entries. */
    static void legacyDatabase(int version) {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first removes any file left by an earlier test before the old schema is
        // written.
        context.deleteDatabase("fuel-log.db");
        File path = context.getDatabasePath("fuel-log.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        String columns = "id TEXT NOT NULL, day TEXT NOT NULL, odometer INTEGER NOT NULL, "
                + "cents INTEGER NOT NULL, milliliters INTEGER NOT NULL, full INTEGER NOT NULL";
        String first = "'11111111-1111-1111-1111-111111111111', '2026-01-02', 1000, 30000, 40000, 1";
        String second = "'22222222-2222-2222-2222-222222222222', '2026-01-05', 2000, 30000, 40000, 1";
        // Versions 1 and 2 have a single entries table, and version 2 adds the estimated column.
        if (version < 3) {
            db.execSQL("CREATE TABLE entries (" + columns + (version == 2 ? ", estimated INTEGER NOT NULL DEFAULT 0" : "")
                    + ", PRIMARY KEY (id))");
            db.execSQL("INSERT INTO entries (id, day, odometer, cents, milliliters, full) VALUES (" + first + "), (" + second + ")");
        } else {
            // Version 3 puts the second entry under vehicle 'second', which FileJobsTest switches
            // to.
            db.execSQL("CREATE TABLE vehicles (id TEXT PRIMARY KEY NOT NULL, name TEXT UNIQUE NOT NULL, "
                    + "brand TEXT NOT NULL, model TEXT NOT NULL, maintenance_km INTEGER NOT NULL CHECK(maintenance_km >= 0))");
            db.execSQL("INSERT INTO vehicles VALUES ('default', '默认车辆', '', '', 0), ('second', '二号', '本田', 'CGX150', 3000)");
            db.execSQL("CREATE TABLE entries (vehicle_id TEXT NOT NULL REFERENCES vehicles(id), " + columns
                    + ", estimated INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (vehicle_id, id))");
            db.execSQL("INSERT INTO entries (vehicle_id, id, day, odometer, cents, milliliters, full) VALUES ('default', "
                    + first + "), ('second', " + second + ")");
        }
        // Setting the old version number is what makes FuelStore upgrade the file when it opens
        // it.
        db.setVersion(version);
        db.close();
    }
}
