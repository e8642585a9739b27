/*
 * Checks FuelFiles reading and writing: CSV and JSON round trips, older CSV headers without ids,
 * and the message each refused file raises. read() feeds UTF-8 bytes to FuelFiles.read, and
 * message() returns the text of the IllegalArgumentException it must throw.
 */
package com.lanrarex.fuellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuelFilesTest {
    /**
     * The header without the record-type and id columns.
     */
    private static final String LEGACY = "日期,总里程(km),金额(元),加油量(L),实际单价(元/L),是否加满";
    /**
     * The first entry has zero amounts; the second uses the constructor with one extra flag, so
     * both kinds go through the round trip.
     */
    private static final List<FuelLog.Entry> ENTRIES = List.of(
            new FuelLog.Entry("00000000-0000-0000-0000-000000000001", LocalDate.of(2026, 1, 1), 900, 0, 0, true),
            new FuelLog.Entry("00000000-0000-0000-0000-000000000002", LocalDate.of(2026, 1, 2), 1000, 35050, 40123, false, true));

    private static FuelFiles.ImportData read(String text) throws Exception {
        return FuelFiles.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String message(String text) {
        return assertThrows(IllegalArgumentException.class, () -> read(text)).getMessage();
    }

    @Test
    public void csvAndJsonReadBackEqual() throws Exception {
        StringWriter csv = new StringWriter();
        FuelFiles.writeCsv(csv, ENTRIES);
        FuelFiles.ImportData fromCsv = read(csv.toString());
        assertEquals(ENTRIES, fromCsv.entries());
        // A CSV written with the id column reads back as having ids.
        assertTrue(fromCsv.hasIds());
        StringWriter json = new StringWriter();
        FuelFiles.writeBackup(json, ENTRIES);
        assertEquals(ENTRIES, read(json.toString()).entries());
    }

    @Test
    public void olderCsvHeadersAreReadWithoutIds() throws Exception {
        // Rows are given newest first but come back ordered, so get(0) is the zero-amount 900 km
        // row and get(1) holds 350.50, or 35050 cents.
        FuelFiles.ImportData legacy = read(LEGACY + "\r\n2026-01-02,1000,350.50,40.123,8.736,否\r\n2026-01-01,900,0,0,0,是\r\n");
        assertFalse(legacy.hasIds());
        assertTrue(legacy.entries().get(0).baseline());
        assertEquals(35050, legacy.entries().get(1).cents());
        // A quoted header cell and plain LF line ends are accepted.
        FuelFiles.ImportData typed = read("\"日期\",总里程(km),金额(元),加油量(L),实际单价(元/L),是否加满,记录类型\n"
                + "2026-01-02,1000,350.50,40.123,8.736,否,估算\n");
        assertTrue(typed.entries().get(0).estimated());
    }

    @Test
    public void badFilesAreRefusedWithTheirMessage() {
        assertEquals("请选择加油账本导出的 JSON 或 CSV 文件。", message("日期,金额\n"));
        assertEquals("CSV 第 2 行记录无效。", message(LEGACY + "\n2026-01-02,1000,350.5,0,8,否\n"));
        assertEquals("CSV 第 3 行记录无效。", message(LEGACY + ",记录类型\n2026-01-01,900,0,0,0,是,初始里程\n2026-01-02,1000,1.234,4,8,否,实录\n"));
        assertEquals("请选择加油账本导出的 JSON 备份文件。", message("{\"format\":\"other\",\"version\":1,\"entries\":[]}"));
        assertEquals("备份内容无效，请检查所选文件。", message("{\"format\":\"fuellog\",\"version\":1,\"entries\":[{\"id\":\"x\"}]}"));
        assertEquals("备份内容无效，请检查所选文件。", message("{\"format\":\"fuellog\",\"version\":1,\"entries\":[{\"id\":"
                + "\"00000000-0000-0000-0000-000000000001\",\"day\":\"2026-01-01\",\"odometer\":1000,\"cents\":100,"
                + "\"milliliters\":100,\"full\":\"true\"}]}"));
        assertEquals("总里程应随加油日期递增，请检查记录中的日期和里程。",
                message(LEGACY + "\n2026-01-02,900,10,1,10,是\n2026-01-01,1000,10,1,10,是\n"));
        // One byte over 8 MiB is refused before any parsing.
        assertEquals("备份文件过大。", message(" ".repeat(8 * 1024 * 1024 + 1)));
    }
}
