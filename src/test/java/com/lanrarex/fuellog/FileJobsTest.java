/*
 * Tests the 管理 tab's trend chart, export and import through the system file picker, opening an
 * older database, and the backup rules. Entries are seeded straight into the database before
 * launch, so the activity's first load reads them. App.pick taps the export menu, picks an item
 * and answers the started picker with a file URI. Outcomes are checked through toasts, the written
 * bytes and the store.
 */
package com.lanrarex.fuellog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 to 13, 15 and 16: the 管理 tab, export and import through the picker, upgrade and backup. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * Opened before the activity so seeding happens before launch; closed after each test.
     */
    private FuelStore store;
    private MainActivity app;

    @Before
    public void open() {
        store = new FuelStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        store.close();
    }

    /** Stores one 40 L fill every 30 days from 2025-01-01, every third one partial. */
    private List<FuelLog.Entry> log(int count) {
        List<FuelLog.Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++)
            entries.add(new FuelLog.Entry(UUID.randomUUID().toString(), LocalDate.of(2025, 1, 1).plusDays(30L * i),
                    1000 + 500L * i, 30000, 40000, i % 3 != 1));
        // Restoring with ids keeps the generated ids, so exports can be compared with them.
        store.restore(FuelStore.DEFAULT_VEHICLE, new FuelFiles.ImportData(new ArrayList<>(entries), true));
        return entries;
    }

    private void startOnData() {
        app = App.start().get();
        App.tap(app, App.screen(app), "管理");
    }

    /** Exports through the picker's menu item from the 管理 tab and returns the written file. */
    private File export(int item, int count) throws Exception {
        startOnData();
        // The picker's answer points at this empty temp file, and the activity writes into it.
        File file = File.createTempFile("fuel", null);
        App.pick(app, item, file);
        assertEquals("已导出 " + count + " 条记录。", App.toast());
        return file;
    }

    private String screen() {
        return App.all(App.screen(app));
    }

    @Test
    public void dataTabPansTheTrendAndTapsADay() throws Exception {
        // Twenty-four entries run to day 690, 2026-11-22, and the chart first shows the year
        // ending on that day.
        log(24);
        startOnData();
        assertTrue(screen(), screen().contains("综合趋势 | 2025-11-22 — 2026-11-22"));
        assertTrue(screen(), screen().contains("↔ 左右滑动查看历史 | 当日明细 | 11月22日 | 油耗 | 8.00"));
        // Entries 13 to 23 fall in 2026: 11 × 300 = 3300, 11 × 40 = 440 L, and 300 per 500 km
        // gives 0.60 per km.
        assertTrue(screen(), screen().contains("2026 年汇总 | 实付金额 | 3300.00 元 | 加油量 | 440 L | 每公里油费 | 0.60 元/km | 加油次数 | 11 次"));
        TrendView chart = App.views(App.screen(app), TrendView.class).get(0);
        // The phone draws the chart before a finger reaches it; the drawing sets its plot bounds.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        long time = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 320}, {MotionEvent.ACTION_UP, 320}})
            chart.dispatchTouchEvent(MotionEvent.obtain(time, time, step[0], step[1], 100, 0));
        assertTrue(screen(), screen().contains("综合趋势 | 2025-01-01 — 2026-01-01"));
        // A tap at the left end of the plot picks the first day, which closes no cycle.
        var plotLeft = TrendView.class.getDeclaredField("plotLeft");
        plotLeft.setAccessible(true);
        float left = plotLeft.getFloat(chart);
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, left, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, left, 100, 0));
        // The first entry closes no cycle, so it has no consumption; its price is 300 / 40 = 7.50.
        assertTrue(screen(), screen().contains("当日明细 | 1月1日 | 油耗 | — | 实际油价 | 7.50 元/L | 花费 | 300.00 元"));
    }

    @Test
    public void exportCsvThroughThePicker() throws Exception {
        List<FuelLog.Entry> entries = log(2);
        byte[] bytes = Files.readAllBytes(export(0, 2).toPath());
        // CSV export starts with the UTF-8 byte order mark.
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, java.util.Arrays.copyOf(bytes, 3));
        // 30000 cents prints as 300.00 and 40000 ml as 40, with the price at three decimals; entry
        // 1 is partial, so it reads 否. Rows end with CRLF.
        assertEquals("\ufeff日期,总里程(km),金额(元),加油量(L),实际单价(元/L),是否加满,记录类型,记录ID\r\n"
                + "2025-01-01,1000,300.00,40,7.500,是,实录," + entries.get(0).id() + "\r\n"
                + "2025-01-31,1500,300.00,40,7.500,否,实录," + entries.get(1).id() + "\r\n",
                new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    public void exportJsonBackupThroughThePicker() throws Exception {
        List<FuelLog.Entry> entries = log(3);
        try (FileInputStream input = new FileInputStream(export(1, 3))) {
            assertEquals(entries, FuelFiles.read(input).entries());
        }
    }

    @Test
    public void importIntoTheActiveVehicle() throws Exception {
        List<FuelLog.Entry> entries = log(3);
        store.saveVehicle(new FuelStore.Vehicle("second", "二号", "本田", "CGX150", 3000), false);
        // The second vehicle already holds entry 0, so importing all three adds two and skips one
        // by id.
        store.restore("second", new FuelFiles.ImportData(new ArrayList<>(entries.subList(0, 1)), true));
        File backup = File.createTempFile("fuel", ".json");
        try (FileWriter out = new FileWriter(backup, StandardCharsets.UTF_8)) {
            FuelFiles.writeBackup(out, entries);
        }
        app = App.start().get();
        // Switching makes 二号 the active vehicle, which receives the import.
        App.tap(app, App.screen(app), "切换到 二号");
        App.tap(app, App.screen(app), "管理");
        App.pick(app, 2, backup);
        assertEquals("已导入 2 条，跳过已有记录 1 条。", App.toast());
        assertEquals(3, store.entries("second").size());

        File bad = File.createTempFile("fuel", ".csv");
        Files.writeString(bad.toPath(), "日期,总里程(km),金额(元),加油量(L),实际单价(元/L),是否加满\r\n"
                + "2026-01-01,9000,300.00,40,7.5,是\r\n2026-01-02,9500,300.00,40,7.5,也许\r\n");
        App.pick(app, 2, bad);
        assertEquals("CSV 第 3 行记录无效。", App.toast());
        assertEquals(3, store.entries("second").size());
    }

    @Test
    public void version3DatabaseOpensWithItsVehicles() {
        // Closed first because legacyDatabase deletes and rewrites the database file.
        store.close();
        FuelStoreTest.legacyDatabase(3);
        app = App.start().get();
        assertTrue(screen(), screen().contains("| 默认车辆 | 本月花费"));
        App.tap(app, App.screen(app), "切换到 二号");
        assertTrue(screen(), screen().contains("总里程 2,000"));
    }

    @Test
    public void backupRulesIncludeTheDatabase() throws Exception {
        // The path is relative, so the test reads the manifest from the module directory it runs
        // in.
        String manifest = Files.readString(new File("src/main/AndroidManifest.xml").toPath());
        assertTrue(manifest.contains("android:fullBackupContent=\"@xml/backup_rules\""));
        XmlResourceParser rules = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.backup_rules);
        // Only the first include element is checked.
        while (rules.next() != XmlResourceParser.END_DOCUMENT) {
            if ("include".equals(rules.getName())) {
                assertEquals("database", rules.getAttributeValue(null, "domain"));
                assertEquals("fuel-log.db", rules.getAttributeValue(null, "path"));
                return;
            }
        }
        throw new AssertionError("no include rule");
    }
}
