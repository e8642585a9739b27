/*
 * Converts fuel entries to and from two file forms: a CSV table with a BOM and CRLF line endings,
 * and a JSON backup with a format/version envelope. read() loads at most MAX_BACKUP_CHARS
 * characters and strips a leading BOM. It picks JSON when the text starts with "{" and CSV
 * otherwise. For both forms it then sorts with FuelLog.ORDER and passes the result to
 * FuelLog.checkOdometer. ImportData.hasIds is true when record ids came from the file: always for
 * JSON, and for CSV only with the eight-column header.
 */
package com.lanrarex.fuellog;

import static com.lanrarex.fuellog.FuelLog.decimal;
import static com.lanrarex.fuellog.FuelLog.money;
import static com.lanrarex.fuellog.FuelLog.volume;

import com.lanrarex.fuellog.FuelLog.Entry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FuelFiles {
    /**
     * The limit counts decoded characters, not bytes.
     */
    private static final int MAX_BACKUP_CHARS = 8 * 1024 * 1024;
    /**
     * Three header generations are accepted on import. Each adds one column to the previous one:
     * record type, then record id.
     */
    private static final String CSV_LEGACY =
            "日期,总里程(km),金额(元),加油量(L),实际单价(元/L),是否加满";
    private static final String CSV_WITH_TYPE = CSV_LEGACY + ",记录类型";
    private static final String CSV_HEADER = CSV_WITH_TYPE + ",记录ID";
    private static final String FORMAT = "fuellog";

    static void writeCsv(Writer out, List<Entry> entries) throws IOException {
        out.write('\ufeff');
        out.write(CSV_HEADER);
        out.write("\r\n");
        for (Entry entry : entries) {
            // A baseline label takes precedence over the estimated flag when choosing the type
            // column.
            String kind = entry.baseline() ? "初始里程"
                    : entry.estimated() ? "估算" : "实录";
            // Fields are written unquoted. The day uses its ISO form, so readCsv can parse it with
            // LocalDate.parse.
            out.write(entry.day() + "," + entry.odometer() + "," + money(entry.cents())
                    + "," + volume(entry.milliliters()) + ","
                    + decimal(entry.price(), 3) + "," + (entry.full() ? "是" : "否")
                    + "," + kind + "," + entry.id() + "\r\n");
        }
    }

    static void writeBackup(Writer out, List<Entry> entries) throws IOException, JSONException {
        // The envelope is written by hand so that each entry can be streamed on its own line.
        // readJson requires exactly this format name and version 1.
        out.write("{\"format\":\"" + FORMAT + "\",\"version\":1,\"entries\":[");
        boolean first = true;
        for (Entry entry : entries) {
            if (!first) out.write(',');
            first = false;
            out.write("\n");
            out.write(new JSONObject()
                    .put("id", entry.id())
                    .put("day", entry.day().toString())
                    .put("odometer", entry.odometer())
                    .put("cents", entry.cents())
                    .put("milliliters", entry.milliliters())
                    .put("full", entry.full())
                    .put("estimated", entry.estimated())
                    .toString());
        }
        out.write("\n]}\n");
    }

    static ImportData read(InputStream input) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                // The check runs before appending, so the buffer never grows past the limit.
                if (builder.length() + count > MAX_BACKUP_CHARS) {
                    throw new IllegalArgumentException("备份文件过大。");
                }
                builder.append(buffer, 0, count);
            }
        }
        String text = builder.toString();
        // writeCsv emits a BOM, and the header would not match without removing it.
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        text = text.trim();
        ImportData data = text.startsWith("{")
                ? new ImportData(readJson(text), true)
                : readCsv(text);
        // Sorting happens before the odometer check, so the check sees entries in FuelLog.ORDER
        // regardless of their order in the file.
        data.entries().sort(FuelLog.ORDER);
        FuelLog.checkOdometer(data.entries());
        return data;
    }

    private static List<Entry> readJson(String text) {
        List<Entry> entries = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(text);
            // This IllegalArgumentException is not caught by the catch below, so its message
            // reaches the caller unchanged.
            if (!FORMAT.equals(root.getString("format"))
                    || integer(root, "version") != 1) {
                throw new IllegalArgumentException("请选择加油账本导出的 JSON 备份文件。");
            }
            JSONArray array = root.getJSONArray("entries");
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.getJSONObject(i);
                String id = record.getString("id");
                // Rejects non-UUID or duplicate ids. It also requires full, and estimated when
                // present, to be real JSON booleans rather than strings or numbers.
                if (!validId(id) || !ids.add(id)
                        || !(record.get("full") instanceof Boolean)
                        || record.has("estimated")
                        && !(record.get("estimated") instanceof Boolean)) {
                    throw new JSONException("Invalid record");
                }
                entries.add(new Entry(
                        id,
                        LocalDate.parse(record.getString("day")),
                        integer(record, "odometer"),
                        integer(record, "cents"),
                        integer(record, "milliliters"),
                        record.getBoolean("full"),
                        record.optBoolean("estimated", false)));
            }
            return entries;
        } catch (JSONException | DateTimeException error) {
            throw new IllegalArgumentException("备份内容无效，请检查所选文件。", error);
        }
    }

    private static ImportData readCsv(String text) throws IOException {
        List<Entry> entries = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            String headerLine = reader.readLine();
            String[] headers = csvFields(headerLine);
            // Fields are trimmed and unquoted, then rejoined with commas and compared exactly. An
            // empty file gives an empty header, which matches none of the three cases.
            int columns = switch (String.join(",", headers)) {
                case CSV_LEGACY -> 6;
                case CSV_WITH_TYPE -> 7;
                case CSV_HEADER -> 8;
                default ->
                        throw new IllegalArgumentException("请选择加油账本导出的 JSON 或 CSV 文件。");
            };
            boolean hasIds = columns == 8;
            String line;
            int number = 1;
            while ((line = reader.readLine()) != null) {
                number++;
                if (line.trim().isEmpty()) continue;
                try {
                    String[] fields = csvFields(line);
                    if (fields.length != columns) {
                        throw new IllegalArgumentException();
                    }
                    if (!fields[5].equals("是") && !fields[5].equals("否")) {
                        throw new IllegalArgumentException();
                    }
                    // Files without an id column get fresh random UUIDs, which are lowercase and
                    // pass validId.
                    String id = hasIds ? fields[7] : UUID.randomUUID().toString();
                    if (!validId(id) || !ids.add(id)) {
                        throw new IllegalArgumentException();
                    }
                    // Scale converts decimals to integer units. "350.5" becomes 35050 cents and
                    // "40.123" becomes 40123 mL, while "1.234" at scale 2 leaves a fraction and
                    // throws ArithmeticException.
                    long cents = csvNumber(fields[2], 2);
                    long milliliters = csvNumber(fields[3], 3);
                    // Six-column files have no type column, so zero amount and zero volume are
                    // read as a baseline.
                    String kind = columns >= 7 ? fields[6]
                            : cents == 0 && milliliters == 0 ? "初始里程" : "实录";
                    // The type must be one of the three labels, and it counts as a baseline
                    // exactly when both amount and volume are zero.
                    if ((!kind.equals("初始里程") && !kind.equals("估算")
                            && !kind.equals("实录"))
                            || kind.equals("初始里程") != (cents == 0 && milliliters == 0)) {
                        throw new IllegalArgumentException();
                    }
                    entries.add(new Entry(
                            id,
                            LocalDate.parse(fields[0]),
                            csvNumber(fields[1], 0),
                            cents,
                            milliliters,
                            fields[5].equals("是"),
                            kind.equals("估算")));
                } catch (IllegalArgumentException | ArithmeticException
                         | DateTimeException error) {
                    throw new IllegalArgumentException(
                            "CSV 第 " + number + " 行记录无效。", error);
                }
            }
            return new ImportData(entries, hasIds);
        }
    }

    private static String[] csvFields(String line) {
        // A plain split, so a comma inside quotes still splits the field. The limit of -1 keeps
        // trailing empty fields so the column count stays exact.
        String[] fields = line == null ? new String[0] : line.split(",", -1);
        for (int i = 0; i < fields.length; i++) {
            String value = fields[i].trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).trim();
            }
            fields[i] = value;
        }
        return fields;
    }

    private static long csvNumber(String value, int scale) {
        // Allows 1–9 integer digits and up to 3 decimals, with no sign. Longer values and negative
        // values are rejected before BigDecimal is used.
        if (!value.matches("[0-9]{1,9}(\\.[0-9]{1,3})?")) {
            throw new IllegalArgumentException();
        }
        return new BigDecimal(value).movePointRight(scale).longValueExact();
    }

    private static boolean validId(String id) {
        // Accepts only the lowercase 8-4-4-4-12 hex form.
        return id.matches(
                "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    private static long integer(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        // Doubles and numeric strings are rejected, so a value such as 12.0 or "12" fails.
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        throw new JSONException("Invalid integer: " + name);
    }

    record ImportData(List<Entry> entries, boolean hasIds) {
    }
}
