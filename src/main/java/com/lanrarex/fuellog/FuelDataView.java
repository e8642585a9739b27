/*
 * Builds the fuel statistics screen as a vertical stack: a trend chart card on top, then a summary
 * card for one calendar year. The chart card turns entries and cycles into three series:
 * consumption per cycle, price per non-baseline entry, and spend summed per day. It passes them to
 * TrendView, whose selection callback rewrites the range text, the aggregates of the visible
 * points, the selected day's values, and reports the new viewport position to the caller. Index
 * order 0–2 is shared by the label arrays, the series list and the text-view arrays.
 */
package com.lanrarex.fuellog;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

final class FuelDataView extends LinearLayout {
    /**
     * The three arrays are indexed in the same order as the list returned by series():
     * consumption, price, spend. aggregate(), UNITS[i] in the callback and the averages and detail
     * arrays all depend on that order.
     */
    private static final String[] NAMES = {"油耗", "实际油价", "花费"};
    private static final String[] TOTALS = {"平均油耗", "平均实际油价", "实付花费"};
    private static final String[] UNITS = {"L/100 km", "元/L", "元"};

    /**
     * The chart card is added first and the year title and summary card are appended after it, so
     * the chart always sits on top.
     */
    FuelDataView(MainActivity activity, List<FuelLog.Entry> entries, List<FuelLog.Cycle> cycles,
                 double requestedViewport, DoubleConsumer viewportConsumer) {
        super(activity);
        setOrientation(VERTICAL);
        addView(chartCard(activity, entries, cycles, requestedViewport, viewportConsumer));
        addYearSummary(activity, entries, cycles);
    }

    private LinearLayout chartCard(MainActivity activity, List<FuelLog.Entry> entries,
                                   List<FuelLog.Cycle> cycles, double requestedViewport,
                                   DoubleConsumer viewportConsumer) {
        LinearLayout card = activity.card(activity.surface);
        card.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));

        LinearLayout header = activity.row();
        TextView title = activity.label("综合趋势", 19, activity.ink, true);
        header.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        card.addView(header);

        // Spend is the series tested because it gets a point for every non-baseline entry. When it
        // is empty the card keeps only its title and message, and the later entries.get(0) never
        // runs on an empty list.
        List<TrendView.Series> series = series(activity, entries, cycles);
        if (series.get(2).points().isEmpty()) {
            TextView empty = activity.label(
                    "有加油记录后即可查看趋势。", 15, activity.muted, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, activity.dp(13), 0, activity.dp(12));
            activity.append(card, empty, 4);
            return card;
        }
        // The range label is added only when there is data; weight 1 lets it take the header's
        // remaining width. It stays blank until the chart's first callback fills it.
        TextView range = activity.label("", 14, activity.muted, false);
        range.setGravity(Gravity.END);
        LayoutParams rangeParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        rangeParams.setMarginStart(activity.dp(7));
        header.addView(range, rangeParams);

        // These colours go to the detail row, one per series; the average row below is drawn
        // entirely in ink.
        int[] detailColors = {activity.accent, activity.positive, activity.spend};
        TextView[] averages = new TextView[3];
        LinearLayout averageRow = readingRow(activity, TOTALS, averages,
                new int[]{activity.ink, activity.ink, activity.ink}, 21, UNITS);
        averageRow.setPadding(activity.dp(3), activity.dp(8), activity.dp(3), activity.dp(8));
        averageRow.setBackground(activity.panel(activity.background, 13, true));
        activity.append(card, averageRow, 10);

        LinearLayout detailHeader = activity.row();
        detailHeader.addView(activity.label("当日明细", 14, activity.ink, true));
        TextView detailDate = activity.label("", 14, activity.muted, false);
        LayoutParams dateParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dateParams.setMarginStart(activity.dp(8));
        detailHeader.addView(detailDate, dateParams);

        TextView[] detailValues = new TextView[3];
        // Units are null here because each detail value is rendered with its unit through
        // activity.measure, whereas average cells show the unit on a separate line.
        LinearLayout detailRow = readingRow(activity, NAMES, detailValues, detailColors, 17, null);

        // The days of the first and last entries bound the chart's time range, and
        // requestedViewport is its starting position.
        TrendView chart = new TrendView(activity, series, entries.get(0).day(),
                entries.get(entries.size() - 1).day(), requestedViewport, selection -> {
            range.setText(selection.start() + " — " + selection.end());
            LocalDate day = selection.day();
            detailDate.setText(day == null
                    ? "这段时间没有加油记录"
                    : day.getMonthValue() + "月" + day.getDayOfMonth() + "日");

            // Lists in the selection are indexed like series, so i picks the same series for
            // visible points, selected point, label and unit.
            for (int i = 0; i < series.size(); i++) {
                averages[i].setText(aggregate(selection.visible().get(i), i));
                TrendView.Point value = selection.selected().get(i);
                // A null point means the selected day has no value in that series, so a dash is
                // shown instead.
                detailValues[i].setText(value == null
                        ? "—"
                        : activity.measure(FuelLog.decimal(value.value(), 2), UNITS[i]));
            }
            // The new position goes back through viewportConsumer; it is the same kind of value
            // the constructor accepts as requestedViewport.
            viewportConsumer.accept(selection.position());
        });
        chart.setBackground(activity.panel(activity.background, 13, true));
        // The height is at least 246 dp, and grows to 13 times the 14-sp text size when larger
        // font settings make that taller.
        int chartHeight = Math.max(activity.dp(246), Math.round(activity.textPx(14) * 13));
        chart.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, chartHeight));
        activity.append(card, chart, 11);
        // The swipe hint appears only when the chart reports that it can pan.
        if (chart.canPan()) {
            TextView navigation = activity.label("↔ 左右滑动查看历史", 14, activity.muted, false);
            navigation.setGravity(Gravity.END);
            activity.append(card, navigation, 3);
        }
        // The detail header and row were built before the chart so the callback could capture
        // their text views; they are attached only here so they sit below the chart and hint.
        activity.append(card, detailHeader, 10);
        activity.append(card, detailRow, 5);
        return card;
    }

    /**
     * Fills values[i] with each cell's value view as an out parameter, so callers can update the
     * text later. Cells share the width equally and are separated by 1-dp dividers. colors and
     * units must have at least labels.length items when given.
     */
    private static LinearLayout readingRow(MainActivity activity, String[] labels,
                                           TextView[] values, int[] colors, int size, String[] units) {
        LinearLayout row = activity.row();
        row.setGravity(Gravity.TOP);
        // Baseline alignment is off so that cells with and without a unit line align at their
        // tops.
        row.setBaselineAligned(false);
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(activity.stroke);
                row.addView(divider, new LayoutParams(activity.dp(1), LayoutParams.MATCH_PARENT));
            }
            LinearLayout cell = activity.column();
            cell.setPadding(activity.dp(6), 0, activity.dp(5), 0);
            cell.addView(activity.label(labels[i], 14, activity.muted, false));
            TextView value = activity.label("—", size, colors[i], true);
            values[i] = value;
            activity.append(cell, value, 2);
            if (units != null) {
                cell.addView(activity.label(units[i], 14, activity.muted, false));
            }
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    private void addYearSummary(MainActivity activity, List<FuelLog.Entry> entries, List<FuelLog.Cycle> cycles) {
        // The summary covers the year of the last entry, or the current year when there are no
        // entries. In that case both filtered lists stay empty.
        int year = entries.isEmpty() ? Year.now().getValue() : entries.get(entries.size() - 1).day().getYear();
        List<FuelLog.Entry> yearEntries = new ArrayList<>();
        List<FuelLog.Cycle> yearCycles = new ArrayList<>();
        for (FuelLog.Entry entry : entries) {
            if (entry.day().getYear() == year) yearEntries.add(entry);
        }
        for (FuelLog.Cycle cycle : cycles) {
            // Cycles are assigned by their end day, so a cycle that begins in December and ends in
            // January counts toward the later year.
            if (cycle.end().getYear() == year) yearCycles.add(cycle);
        }
        FuelLog.Totals totals = FuelLog.totals(yearEntries);
        TextView title = activity.label(year + " 年汇总", 19, activity.ink, true);
        activity.append(this, title, 18);

        LinearLayout card = activity.card(activity.surface);
        card.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        LinearLayout first = activity.row();
        activity.addFact(first, "实付金额", activity.measure(FuelLog.money(totals.cents()), "元"),
                activity.spend);
        activity.addFact(first, "加油量", activity.measure(FuelLog.volume(totals.milliliters()), "L"),
                activity.ink);
        card.addView(first);
        activity.append(card, activity.divider(), 5);
        LinearLayout second = activity.row();
        activity.addFact(second, "每公里油费",
                activity.measure(FuelLog.efficiency(yearCycles).costPerKm(), "元/km"), activity.ink);
        activity.addFact(second, "加油次数", activity.measure(Integer.toString(totals.count()), "次"),
                activity.ink);
        activity.append(card, second, 5);
        activity.append(this, card, 7);
    }

    /**
     * Price points carry distance 0 and spend points carry only cents. aggregate() therefore reads
     * only the fields that are meaningful for each series.
     */
    private static List<TrendView.Series> series(MainActivity activity, List<FuelLog.Entry> entries,
                                                 List<FuelLog.Cycle> cycles) {
        List<TrendView.Point> consumption = new ArrayList<>();
        for (FuelLog.Cycle cycle : cycles) {
            consumption.add(new TrendView.Point(cycle.end(), cycle.consumption(),
                    cycle.milliliters(), cycle.distance(), cycle.cents()));
        }
        List<TrendView.Point> price = new ArrayList<>();
        Map<LocalDate, Long> dailySpend = new LinkedHashMap<>();
        for (FuelLog.Entry entry : entries) {
            // Baseline entries are skipped for both price and spend, so a log holding only a
            // baseline produces an empty spend series and the empty chart message.
            if (entry.baseline()) continue;
            price.add(new TrendView.Point(entry.day(), entry.price(), entry.milliliters(), 0, entry.cents()));
            // Entries on the same day are summed into one point, and LinkedHashMap keeps
            // first-seen day order. For example, 15000 and 5000 cents on one day become a single
            // point of 200.0 with 20000 cents.
            dailySpend.merge(entry.day(), entry.cents(), Long::sum);
        }
        List<TrendView.Point> spend = new ArrayList<>();
        dailySpend.forEach((day, cents) -> spend.add(new TrendView.Point(
                day, cents / 100.0, 0, 0, cents)));
        return Arrays.asList(
                new TrendView.Series(NAMES[0], UNITS[0], activity.accent, false, consumption),
                new TrendView.Series(NAMES[1], UNITS[1], activity.positive, false, price),
                new TrendView.Series(NAMES[2], UNITS[2], activity.spend, true, spend));
    }

    /**
     * Averages come from summed totals, not from averaging per-point values, so each point is
     * weighted by its volume or distance.
     */
    private static String aggregate(List<TrendView.Point> points, int series) {
        if (points.isEmpty()) return "—";
        long milliliters = 0;
        long distance = 0;
        long cents = 0;
        for (TrendView.Point point : points) {
            milliliters += point.milliliters();
            distance += point.distance();
            cents += point.cents();
        }
        // Litres per 100 km is mL divided by distance times 10: 40000 mL over 500 gives 40000 /
        // 5000 = 8.00.
        if (series == 0) return FuelLog.decimal(milliliters / (distance * 10.0), 2);
        // Yuan per litre is cents times 10 divided by mL: 30000 cents for 40000 mL gives 7.50.
        if (series == 1) return FuelLog.decimal(cents * 10.0 / milliliters, 2);
        // The spend series shows the total amount for the visible range.
        return FuelLog.money(cents);
    }
}
