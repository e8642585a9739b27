/*
 * Records fuel purchases and baseline odometer readings, and summarizes them as totals,
 * full-to-full consumption cycles and a trend rating. Money is kept as cents and volume as
 * milliliters in long fields, so sums stay exact. positiveDecimal and scaled turn user text into
 * those units, and money and volume turn them back into text. cycles and checkOdometer assume the
 * entries are already sorted by ORDER. The output of cycles feeds efficiency and rating.
 */
package com.lanrarex.fuellog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class FuelLog {
    /**
     * These caps are the largest accepted entry values: 99,999,999 cents is 999,999.99 in
     * currency, and 999,999 mL is 999.999 L.
     */
    static final long MAX_CENTS = 99_999_999L;
    static final long MAX_MILLILITERS = 999_999L;
    static final long MAX_ODOMETER = 9_999_999L;
    /**
     * Same-day entries are ordered by reading, so an ordered list keeps the odometer
     * non-decreasing, which checkOdometer requires.
     */
    static final Comparator<Entry> ORDER = Comparator.comparing(Entry::day).thenComparingLong(Entry::odometer);

    record Entry(String id, LocalDate day, long odometer, long cents, long milliliters, boolean full, boolean estimated) {
        Entry(String id, LocalDate day, long odometer, long cents, long milliliters, boolean full) {
            this(id, day, odometer, cents, milliliters, full, false);
        }

        Entry {
            // A baseline entry has neither cost nor volume and must be a full, non-estimated fill.
            boolean baselineFields = cents == 0 && milliliters == 0;
            // Together with !baselineFields, this rejects an entry with exactly one of cost or
            // volume at zero, such as 500 cents with 0 mL.
            boolean purchaseFields = cents == 0 || milliliters == 0;
            if (odometer < 0 || odometer > MAX_ODOMETER ||
                    cents < 0 || cents > MAX_CENTS ||
                    milliliters < 0 || milliliters > MAX_MILLILITERS ||
                    (baselineFields && (!full || estimated)) || (purchaseFields && !baselineFields) ||
                    day.getYear() < 1900 || day.getYear() > 9999) {
                throw new IllegalArgumentException("日期、总里程、金额或加油量超出范围。");
            }
        }

        boolean baseline() {
            return cents == 0 && milliliters == 0;
        }

        double price() {
            // Price per liter is cents*10/mL. For example, 5000 cents for 7000 mL gives 50000/7000
            // ≈ 7.14 per liter.
            return baseline() ? 0 : cents * 10.0 / milliliters;
        }
    }

    record Cycle(LocalDate start, LocalDate end, long distance, long milliliters, long cents) {
        double consumption() {
            // Liters per 100 km is mL/(km*10). For example, 40000 mL over 500 km gives 8.0. cycles
            // only builds a Cycle when distance is above zero.
            return milliliters / (distance * 10.0);
        }
    }

    record Totals(int count, long cents, long milliliters) {
        String averagePrice() {
            if (milliliters == 0) {
                return "—";
            }
            return decimal(cents * 10.0 / milliliters, 2);
        }
    }

    record Efficiency(long distance, long milliliters, long cents) {
        String consumption() {
            if (distance == 0) {
                return "—";
            }
            return decimal(milliliters / (distance * 10.0), 2);
        }

        String costPerKm() {
            if (distance == 0) {
                return "—";
            }
            // Cents divided by 100 per kilometer gives currency per km.
            return decimal(cents / (distance * 100.0), 2);
        }
    }

    record Rating(double baseline, double difference) {
        String label() {
            // difference is relative to the baseline, so -0.05 means 5% below it.
            if (difference < -0.05) {
                return "较省油";
            }
            if (difference > 0.05) {
                return "油耗偏高";
            }
            return "接近常态";
        }
    }

    // A cycle runs from one full fill to the next full fill with a greater odometer reading.
    static List<Cycle> cycles(List<Entry> entries) {
        var result = new ArrayList<Cycle>();
        Entry start = null;
        long milliliters = 0;
        long cents = 0;
        for (Entry entry : entries) {
            // Entries before the first full fill are skipped, and their volume and cost are never
            // counted.
            if (start == null) {
                if (entry.full()) {
                    start = entry;
                }
                continue;
            }
            // The starting fill's own volume is excluded. Every later fill, including the one that
            // closes the cycle, is what refilled the distance driven.
            milliliters += entry.milliliters();
            cents += entry.cents();
            long distance = entry.odometer() - start.odometer();
            // A full fill at the same or a lower reading does not close the cycle. Its volume
            // rolls into the next cycle instead.
            if (entry.full() && distance > 0) {
                result.add(new Cycle(start.day(), entry.day(), distance, milliliters, cents));
                start = entry;
                milliliters = 0;
                cents = 0;
            }
        }
        return result;
    }

    static Totals totals(List<Entry> entries) {
        long cents = 0;
        long milliliters = 0;
        for (Entry entry : entries) {
            cents += entry.cents();
            milliliters += entry.milliliters();
        }
        // Baselines add zero to the sums but are left out of the purchase count.
        int count = (int) entries.stream().filter(entry -> !entry.baseline()).count();
        return new Totals(count, cents, milliliters);
    }

    static Efficiency efficiency(List<Cycle> cycles) {
        long distance = 0;
        long milliliters = 0;
        long cents = 0;
        for (Cycle cycle : cycles) {
            distance += cycle.distance();
            milliliters += cycle.milliliters();
            cents += cycle.cents();
        }
        return new Efficiency(distance, milliliters, cents);
    }

    static void checkOdometer(List<Entry> entries) {
        // Starting at -1 lets any first reading pass, since readings are at least 0. Equal
        // readings are allowed.
        long previous = -1;
        for (Entry entry : entries) {
            if (entry.odometer() < previous) {
                throw new IllegalArgumentException("总里程应随加油日期递增，请检查记录中的日期和里程。");
            }
            previous = entry.odometer();
        }
    }

    static BigDecimal positiveDecimal(String value, int scale) {
        // Accepts up to nine integer digits with at most scale decimals, or a bare fraction such
        // as ".5". With scale 2, "12.345" fails. Signs never match, so the next check only rejects
        // zero values such as "0.00".
        String pattern = "[0-9]{1,9}(\\.[0-9]{0," + scale + "})?|\\.[0-9]{1," + scale + "}";
        if (!value.matches(pattern)) {
            throw new IllegalArgumentException("请输入有效的数字，最多 " + scale + " 位小数。");
        }
        var number = new BigDecimal(value);
        if (number.signum() <= 0) {
            throw new IllegalArgumentException("金额、升数和单价须大于 0。");
        }
        return number;
    }

    static long scaled(BigDecimal value, int scale) {
        // For example, "12.5" with scale 2 becomes 1250. longValueExact throws if the result
        // leaves the long range.
        return value.setScale(scale, RoundingMode.HALF_UP).movePointRight(scale).longValueExact();
    }

    static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    static String volume(long milliliters) {
        // 40000 mL prints as "40", and 40500 mL prints as "40.5".
        return BigDecimal.valueOf(milliliters, 3).stripTrailingZeros().toPlainString();
    }

    static String decimal(double value, int scale) {
        return String.format(Locale.ROOT, "%." + scale + "f", value);
    }

    static String kilometers(long distance) {
        // Locale.ROOT gives comma grouping, so 12345 prints as "12,345".
        return String.format(Locale.ROOT, "%,d", distance);
    }

    // Compares the latest cycle with the average consumption of all earlier cycles.
    static Rating rating(List<Cycle> cycles) {
        // Requiring three cycles means the baseline covers at least two earlier cycles.
        if (cycles.size() < 3) {
            return null;
        }
        Efficiency previous = efficiency(cycles.subList(0, cycles.size() - 1));
        // The baseline pools total volume over total distance. Earlier cycles of 40 L/500 km and
        // 30 L/500 km give 7.0, and a latest cycle of 7.7 gives difference 0.1, labeled 油耗偏高.
        double baseline = previous.milliliters() / (previous.distance() * 10.0);
        double latest = cycles.get(cycles.size() - 1).consumption();
        return new Rating(baseline, latest / baseline - 1);
    }

}
